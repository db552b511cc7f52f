package unnamed;

import static org.junit.Assert.*;
import static unnamed.ReaderJobsTest.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.mqqreader.MQQReader;

/** The rules the reader's jobs rest on, on books bigger than one read of TextPager (4 KB + 1 KB overlap). */
public class ReaderRulesTest {
	/**
	 * Built once in start; the books and assertShown both compare against it.
	 */
	static String text = "";
	static final String[][] BOOKS = { { "big_gbk", "GBK" }, { "big_utf8", "UTF-8" }, { "big_utf16", "UTF-16LE" }, { "big_utf16be", "UTF-16BE" } };

	@BeforeClass
	public static void start() throws Exception {
		// 22 chapters of 6 lines each, ending in \r\n, make a book bigger than the 5120 bytes
		// checked below.
		for (int c = 1; c <= 22; c++) {
			text += "第" + c + "章 标题" + c + "\r\n";
			for (int p = 1; p <= 5; p++) {
				text += "　　第" + p + "段：中文English混排的文字（第" + c + "部之" + p + "）。\r\n";
			}
		}
		for (String[] b : BOOKS) {
			// Only the UTF-16 books start with a BOM.
			Emulator.file(b[0] + ".txt", ((b[1].startsWith("UTF-16") ? "\ufeff" : "") + text).getBytes(b[1]));
		}
		Emulator.start();
	}

	static void assertShown() throws Exception {
		// The BOM is stripped because the first line may carry it.
		String line = engine().getTitle().replace("\ufeff", "").trim();
		assertTrue(line, line.length() > 0 && text.contains(line));
	}

	/** Pages forward to the end and back to the start move every time and show only lines of the text; the walk back ends at the very first byte (a GBK book read back from a later block used to lose the bytes before its first ASCII character), as 首页 does. The UTF-16 book walks back from 尾页. */
	@Test
	public void pagesWalkTheWholeBookBothWays() throws Exception {
		// k takes the values 0 and 2, the GBK and the UTF-16LE books. Only GBK also walks forward.
		for (int k = 0; k < 3; k += 2) {
			open(BOOKS[k][0]);
			assertTrue(book().startTime > 5120);
			long last = -1;
			while (k == 0 && !engine().isAtBottom()) {
				assertTrue(offset() > last);
				assertShown();
				last = offset();
				Emulator.press(Emulator.RIGHT);
			}
			Emulator.press(L, '4', '3'); // 尾页
			last = offset();
			while (!engine().isAtTop()) {
				Emulator.press(Emulator.LEFT);
				// Offset 0 is allowed so the last step back can end at the start.
				assertTrue(offset() < last || offset() == 0);
				assertShown();
				last = offset();
			}
			assertEquals(0, offset());
			assertTrue(engine().getTitle().contains("第1章 标题1"));
			Emulator.press(L, '4', '3', L, '4', '2'); // 尾页, 首页
			assertTrue(engine().getTitle().contains("第1章 标题1"));
		}
	}

	/** 智能断章 keeps each 第…章 title, clean, with the byte offset of its line in the book's own encoding (UTF-16 in either
	 * byte order, after its BOM); the list opens the book at that title. */
	@Test
	public void chapterSplitKeepsByteOffsets() throws Exception {
		for (String[] b : BOOKS) {
			open(b[0]);
			Emulator.press(L, '3', L); // 章节目录, 确定
			Emulator.waitFor("the split", () -> panel("chapterListPanel") != null || rs().dialog != null);
			ShelfItem[] chapters = listed();
			assertEquals(22, chapters.length);
			// ISO-8859-1 maps each byte to one char, so indexOf on this string gives byte offsets.
			String bytes = new String(((b[1].startsWith("UTF-16") ? "\ufeff" : "") + text).getBytes(b[1]), "ISO-8859-1");
			for (int c = 0; c < chapters.length; c++) { // the first line starts at byte 0, with the BOM (not drawn)
				assertEquals("第" + (c + 1) + "章 标题" + (c + 1), chapters[c].getDisplayName().replace("\ufeff", ""));
				// Chapter 1 is expected at 0, before the BOM, not after it.
				assertEquals(c == 0 ? 0 : bytes.indexOf(new String(("第" + (c + 1) + "章").getBytes(b[1]), "ISO-8859-1")), chapters[c].getTimestamp());
			}
			Emulator.press(Emulator.DOWN);
			int at = ((ChapterListPanel) panel("chapterListPanel")).listView.getFocusIndex();
			Emulator.press(Emulator.FIRE);
			assertEquals(chapters[at].getTimestamp(), offset());
			assertEquals(chapters[at].getDisplayName(), engine().getTitle().trim());
		}
	}

	/** The position is kept for the next start: the shelf record written at exit holds it, and the stored book opens there; a percent typed in the 百分比 Form (a tap on the panel) must be below 100. */
	@Test
	public void positionIsRestored() throws Exception {
		open("big_utf8");
		int w = MainCanvas.getInstance().getScreenWidth();
		Emulator.press('2');
		// A tap near the bottom of the panel opens the 百分比 Form. 120 is refused with an Alert,
		// then the Form returns.
		Emulator.tap(w / 2, MainCanvas.getInstance().getScreenHeight() - 30);
		Emulator.command("120", "确定");
		assertEquals("输入内容错误", ((Alert) MQQReader.display.getCurrent()).getString());
		Emulator.waitFor("the Form again", () -> MQQReader.display.getCurrent() instanceof Form);
		Emulator.command("60", "确定");
		assertNotNull(panel("percentPanel"));
		Emulator.press(Emulator.FIRE);
		assertEquals(60, engine().getZoom(), 2);
		long at = offset();
		DownloadItem b = book();
		Emulator.press(R);
		MQQReader.instance.saveApp(); // as 退出 does
		assertEquals(b.filePath, AppConfig.sourceTag);
		RecordStore store = RecordStore.openRecordStore("myShelvesBooksDB", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(b.recordId)));
		// The record starts with an int giving the length of the book's data.
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		store.closeRecordStore();
		DownloadItem stored = new DownloadItem(1);
		stored.setData(data);
		assertEquals(at, stored.readOffset);
		ViewHolder again = new ViewHolder();
		// A new ViewHolder opened on the stored item must start at the kept offset.
		assertTrue(again.open(stored, w, 200));
		assertEquals(at, again.getOffset());
	}
}
