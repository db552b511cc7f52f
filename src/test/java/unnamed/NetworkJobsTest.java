package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.mqqreader.MQQReader;

/** A4, E1, E3 against the book server's stand-in (stubs/BookServer.java, no newer version). */
public class NetworkJobsTest {
	@BeforeClass
	public static void start() throws Exception {
		// One stub server for the whole class; Emulator.start runs the MIDlet only once per JVM.
		Emulator.startWithServer();
	}

	static String toast() throws Exception {
		// Null while no toast shows, so waits can compare against a text.
		return AppContext.toast.isVisible() ? Emulator.text(AppContext.toast) : null;
	}

	static String serverLog(String name) throws Exception {
		File f = new File(Emulator.serverData, name);
		// A log the server has not written yet reads as "", so waits can poll before the first
		// request.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	/** A4: 菜单 → 帮助 → 检查更新 → "当前版本为最新版". */
	@Test
	public void checkForUpdates() throws Exception {
		// Waits for any earlier toast to go, so the toast awaited next is this check's answer.
		Emulator.waitFor("no toast", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return toast() == null;
			}
		});
		Emulator.press(Emulator.LEFT_SOFT, '7', '2');
		Emulator.waitFor("the answer", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return "当前版本为最新版".equals(toast());
			}
		});
		assertFalse(ShelfCanvas.progressBar.isVisible());
	}

	/** E1: 菜单 → 帮助 → 反馈建议: 发送 with no content is refused by the form; then the three fields reach the server. */
	@Test
	public void sendFeedback() throws Exception {
		Emulator.press(Emulator.LEFT_SOFT, '7', '4');
		Emulator.command(null, "发送");
		Emulator.waitFor("the refusal", new Emulator.Condition() {
			public boolean holds() {
				return MQQReader.display.getCurrent() instanceof Alert;
			}
		});
		assertEquals("反馈内容不能为空", ((Alert) MQQReader.display.getCurrent()).getString());
		// The form the Alert returns to once it closes.
		final Form form = (Form) MainCanvas.pendingDisplay;
		Emulator.waitFor("the form again", new Emulator.Condition() {
			public boolean holds() {
				return MQQReader.display.getCurrent() == form;
			}
		});
		((TextField) form.get(0)).setString("1380013"); // MicroEmulator's numeric field stops at an int
		((TextField) form.get(1)).setString("10001");
		((TextField) form.get(2)).setString("很好用");
		Emulator.command(null, "发送");
		Emulator.waitFor("the feedback at the server", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return serverLog("feedback.log").length() > 0;
			}
		});
		// The fields come in this order: version, mobileNo, qqNo, content. Each entry in the log
		// ends with "\n----\n".
		assertEquals("version=qqreader_1.4.0.0014_java_common&mobileNo=1380013&qqNo=10001&content=很好用\n----\n",
				serverLog("feedback.log"));
		Emulator.command(null, "返回");
		Emulator.waitFor("the home screen", new Emulator.Condition() {
			public boolean holds() {
				return MQQReader.display.getCurrent() == MainCanvas.getInstance();
			}
		});
	}

	/** E3: a run's START/END is kept in RMS at its end and posted in front of the next request, then cleared. */
	@Test
	public void usageStatistics() throws Exception {
		UserStatStore.getInstance().saveStats(); // the end of a run (AppContext.onExit)
		RecordStore store = RecordStore.openRecordStore("userStat", false);
		// Record 1 holds the log as a single writeUTF string.
		String kept = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
		store.closeRecordStore();
		// Matches, for example, "2024-01-31 09:05:07\r\n": a date and a time, each line ending in
		// CRLF.
		String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\r\n";
		assertTrue(kept, kept.matches("START=" + time + "END=" + time));
		Emulator.press(Emulator.LEFT_SOFT, '7', '2');
		Emulator.waitFor("the report", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// statLog is emptied only after the report has been posted.
				return UserStatStore.statLog.equals("");
			}
		});
		assertEquals(kept + "\n----\n", serverLog("report.log"));
	}
}
