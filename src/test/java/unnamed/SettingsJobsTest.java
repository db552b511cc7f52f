package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tencent.mqqreader.MQQReader;

/** A5 skins, A6 settings, A7 tabs, E2 sharing by SMS (through the stand-in stubs/sms/SmsOutbox). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest {
	private static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT;

	@BeforeClass
	public static void start() throws Exception {
		StringBuffer b = new StringBuffer();
		for (int i = 1; i < 60; i++) {
			b.append("第" + i + "章 测试\n这是一段用来翻页的测试文字，第" + i + "段。这是一段用来翻页的测试文字。\n");
		}
		Emulator.file("longbook.txt", b.toString().getBytes("UTF-8"));
		// a5 opens the store and waits for its home page to load.
		Emulator.startWithServer();
	}

	static Displayable current() {
		return MQQReader.display.getCurrent();
	}

	static void waitForDisplay(final Class<?> c) throws Exception {
		Emulator.waitFor(c.getSimpleName(), new Emulator.Condition() {
			public boolean holds() {
				return c.isInstance(current());
			}
		});
	}

	/** 查找本地 → c/ → longbook.txt 打开: the reader at its first page (the position of a book on the shelf is kept). */
	static void openBook() throws Exception {
		Emulator.press(L, '4');
		waitForDisplay(javax.microedition.lcdui.List.class);
		// At the roots the first entry is c/; otherwise it is the folder shown last.
		if (((javax.microedition.lcdui.List) current()).getString(0).equals("c/")) { // the roots, else the folder shown last
			Emulator.command("c/", "打开");
		}
		Emulator.command("longbook.txt", "打开");
		Emulator.waitFor("the reader", new Emulator.Condition() {
			public boolean holds() {
				// Both must hold: the reader is the current screen and the canvas is on display.
				return MainCanvas.getInstance().getCurrentScreen() == ReadingScreen.getInstance() && current() instanceof MainCanvas;
			}
		});
	}

	/** 返回: to the file browser it came from (then 取消), or to the home screen once a preview reloaded the book. */
	static void closeBook() throws Exception {
		Emulator.press(R);
		if (current() instanceof javax.microedition.lcdui.List) {
			Emulator.command(null, "取消");
		}
		waitForDisplay(MainCanvas.class);
		assertSame(AppContext.getInstance(), MainCanvas.getInstance().getCurrentScreen());
	}

	static int line() throws Exception {
		return ((Integer) Emulator.get(Emulator.get(Emulator.get(ReadingScreen.getInstance(), "readEngine"), "mtv"), "lineIndex")).intValue();
	}

	/** The saved record gives back what the program holds now (a new start runs AppConfig.load). */
	static void assertSaved(int skin) {
		// (skin + 1) % 3 always differs from skin, so load must really change the value back.
		AppConfig.skin = (skin + 1) % 3;
		AppConfig.load();
		assertEquals(skin, AppConfig.skin);
	}

	/** A5: 更换皮肤 on the shelf, in the store and in the reader: live preview, 取消 restores, 保存 keeps; key 0 changes the skin too. */
	@Test
	public void a5_skinChooser() throws Exception {
		AppContext home = AppContext.getInstance();
		// a5 runs first in name order and expects the first-run skin 0.
		assertEquals(0, AppConfig.skin);
		Emulator.press(L, '5', Emulator.DOWN); // shelf: 菜单 → 5.更换皮肤[0], then 古典风格
		assertTrue(AppContext.overlay.isVisible());
		assertEquals("保存", home.getLeftLabel());
		assertEquals(1, AppConfig.skin);
		Emulator.press(R); // 取消
		assertNull(AppContext.overlay);
		assertEquals(0, AppConfig.skin);

		// Key 9 selects the store tab. Keys wait until its progress bar is hidden.
		Emulator.press('9');
		Emulator.waitFor("the store's home page", new Emulator.Condition() {
			public boolean holds() {
				return !ShelfCanvas.progressBar.isVisible();
			}
		});
		Emulator.press(L, '2', Emulator.UP, L); // store: 菜单 → 2.更换皮肤[0], 夜间模式, 保存
		assertEquals(1, TabPanel.selectedTab);
		assertNull(AppContext.overlay);
		assertSaved(2);
		// Key 0 cycles the skin from 2 back to 0.
		Emulator.press('0'); // the hotkey cycles to the next skin and keeps it
		assertSaved(0);

		// Key 7 returns to the shelf tab before a book is opened. There, key 0 cycles the skin
		// from 0 to 1.
		Emulator.press('7');
		openBook();
		Emulator.press('0');
		assertSaved(1);
		Emulator.press(L, '8', Emulator.DOWN); // reader: 菜单 → 8.更换皮肤[0], 夜间模式
		assertEquals(2, AppConfig.skin);
		assertEquals("取消", ReadingScreen.getInstance().getRightLabel());
		// R in the reader cancels the preview and restores skin 1.
		Emulator.press(R);
		assertEquals(1, AppConfig.skin);
		Emulator.press(L, '8', Emulator.UP, L); // 经典蓝色, 保存
		assertNull(AppContext.overlay);
		assertSaved(0);
		closeBook();
	}

	/** A6: 系统设置 shows the first-run defaults, saves the access point (applied to the network front), notice and update flags; 恢复默认设置 and 返回; 阅读设置 changes the reading keys and the kept line in the reader. */
	@Test
	public void a6_settingsForms() throws Exception {
		Emulator.press(L, '6');
		waitForDisplay(SettingsForm.class);
		Form f = (Form) current();
		assertEquals("系统设置", f.getTitle());
		// The Form's items in order: access point, notice after download, update check.
		ChoiceGroup net = (ChoiceGroup) f.get(0), notify = (ChoiceGroup) f.get(1), update = (ChoiceGroup) f.get(2);
		assertEquals("wap", net.getString(net.getSelectedIndex()));
		assertEquals(0, notify.getSelectedIndex());
		assertEquals(0, update.getSelectedIndex());
		net.setSelectedIndex(0, true); // net
		notify.setSelectedIndex(1, true); // 关
		update.setSelectedIndex(1, true);
		Emulator.command(null, "保存");
		waitForDisplay(MainCanvas.class);
		assertEquals(HttpCommunicator.MODE_DIRECT, AppConfig.connectionMode);
		// Saving also sets the connection mode in the ReportSender's buffer.
		assertEquals(HttpCommunicator.MODE_DIRECT, Emulator.get(Emulator.get(ReportSender.getInstance(), "buffer"), "connectionMode"));
		assertEquals(0, AppConfig.remindAfterDownload);
		assertEquals(0, AppConfig.autoUpdate);

		Emulator.press(L, '6');
		waitForDisplay(SettingsForm.class);
		f = (Form) current();
		net = (ChoiceGroup) f.get(0);
		notify = (ChoiceGroup) f.get(1);
		update = (ChoiceGroup) f.get(2);
		assertEquals("net", net.getString(net.getSelectedIndex()));
		assertEquals(1, notify.getSelectedIndex());
		Emulator.command(null, "恢复默认设置");
		assertEquals("wap", net.getString(net.getSelectedIndex()));
		assertEquals(0, notify.getSelectedIndex());
		assertEquals(0, update.getSelectedIndex());
		// 返回 discards the defaults just shown. After the fields are set to -1, load must yield the
		// values saved earlier.
		Emulator.command(null, "返回"); // nothing saved
		waitForDisplay(MainCanvas.class);
		AppConfig.connectionMode = AppConfig.remindAfterDownload = AppConfig.autoUpdate = -1;
		AppConfig.load();
		assertEquals(HttpCommunicator.MODE_DIRECT, AppConfig.connectionMode);
		assertEquals(0, AppConfig.remindAfterDownload);
		assertEquals(0, AppConfig.autoUpdate);

		openBook();
		int lpp = ((Integer) Emulator.get(Emulator.get(Emulator.get(ReadingScreen.getInstance(), "readEngine"), "mtv"), "linesPerPage")).intValue();
		Emulator.press('4'); // first-run style 1,4翻页 with 翻页保留一行
		// With 翻页保留一行 on, a page forward moves the top line by linesPerPage - 1.
		assertEquals(lpp - 1, line());
		Emulator.press('1');
		assertEquals(0, line());
		Emulator.press(L, '7');
		waitForDisplay(SettingsForm.class);
		f = (Form) current();
		assertEquals("阅读设置", f.getTitle());
		Emulator.command(null, "恢复默认设置");
		assertEquals("4,6翻页", ((ChoiceGroup) f.get(0)).getString(((ChoiceGroup) f.get(0)).getSelectedIndex()));
		((ChoiceGroup) f.get(1)).setSelectedIndex(1, true); // 翻页保留一行: 关
		Emulator.command(null, "保存");
		waitForDisplay(MainCanvas.class);
		AppConfig.pageKeys14 = AppConfig.keepLine = -1;
		AppConfig.load();
		assertEquals(0, AppConfig.pageKeys14);
		assertEquals(0, AppConfig.keepLine);
		Emulator.press('6');
		// With the kept line off, a page moves by the full linesPerPage.
		assertEquals(lpp, line());
		Emulator.press('1'); // no longer a page key
		assertEquals(lpp, line());
		Emulator.press('4');
		assertEquals(0, line());
		closeBook();
	}

	/** A7: left/right, 7/9 and taps on the tab bar switch tabs; the store keeps its focused row meanwhile. */
	@Test
	public void a7_tabs() throws Exception {
		assertEquals(0, TabPanel.selectedTab);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, TabPanel.selectedTab);
		Emulator.press(Emulator.DOWN, Emulator.DOWN);
		Object page = Emulator.get(AppContext.getInstance().storeTab, "pageView");
		// Two downs leave the focus past row 0; it must survive switching tabs.
		int focus = ((ScrollList) page).getFocusIndex();
		assertTrue(focus > 0);
		Emulator.press('7');
		assertEquals(0, TabPanel.selectedTab);
		Emulator.press('9');
		assertEquals(1, TabPanel.selectedTab);
		assertEquals(focus, ((ScrollList) page).getFocusIndex());
		int w = MainCanvas.getInstance().getScreenWidth();
		// Taps at y = 4 hit the tab bar: the left quarter is 我的书架 and the right quarter is QQ书城.
		MainCanvas.getInstance().pointerPressed(w / 4, 4);
		Emulator.waitFor("tap on 我的书架", new Emulator.Condition() {
			public boolean holds() {
				return TabPanel.selectedTab == 0;
			}
		});
		MainCanvas.getInstance().pointerPressed(w * 3 / 4, 4);
		Emulator.waitFor("tap on QQ书城", new Emulator.Condition() {
			public boolean holds() {
				return TabPanel.selectedTab == 1;
			}
		});
		assertEquals(focus, ((ScrollList) page).getFocusIndex());
		Emulator.press('7');
		assertEquals(0, TabPanel.selectedTab);
	}

	/** E2: 帮助 → 推荐好友: the form refuses an empty number or text, then sends the text to sms://<number>. */
	@Test
	public void e2_shareBySms() throws Exception {
		final AppContext h = AppContext.getInstance();
		Emulator.press(L, '7'); // 菜单 → 7.帮助
		Emulator.waitFor("the 帮助 menu", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return h.menu != null && Emulator.get(h.menu, "sub") != null;
			}
		});
		Emulator.press('3'); // 3.推荐好友
		waitForDisplay(ShareForm.class);
		final Form f = (Form) current();
		TextField number = (TextField) f.get(0), text = (TextField) f.get(1);
		assertTrue(text.getString().indexOf("http://") > 0);
		Emulator.command(null, "发送");
		waitForDisplay(Alert.class);
		assertEquals("收件人不能为空", ((Alert) current()).getString());
		MQQReader.display.setCurrent(f); // the alert's OK
		waitForDisplay(ShareForm.class);
		number.setString("13800138000");
		text.setString("");
		Emulator.command(null, "发送");
		waitForDisplay(Alert.class);
		assertEquals("发送内容不能为空", ((Alert) current()).getString());
		MQQReader.display.setCurrent(f);
		waitForDisplay(ShareForm.class);
		text.setString("来QQ阅读看书吧");
		Emulator.command(null, "发送");
		final File outbox = new File(Emulator.home, "sms-outbox.txt");
		waitForDisplay(MainCanvas.class);
		// The outbox holds the number, a tab, then the text.
		assertEquals("13800138000\t来QQ阅读看书吧", new String(Files.readAllBytes(outbox.toPath()), "UTF-8").trim());
	}

	/** The rules under the jobs: the saved 自动检查更新 flag gates the weekly update check (GAPS 7.4); each skin paints its own palette. */
	@Test
	public void rules() throws Exception {
		java.lang.reflect.Field last = AppConfig.class.getDeclaredField("lastCheckTime");
		last.setAccessible(true);
		// 8 days ago is more than a week, so only the autoUpdate flag decides.
		last.setLong(null, System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		AppConfig.autoUpdate = 0;
		AppConfig.checkWeekly();
		assertFalse(AppConfig.weeklyDue);
		AppConfig.autoUpdate = AppConfig2.on;
		AppConfig.checkWeekly();
		assertTrue(AppConfig.weeklyDue);

		int[] tabBar = { 1653852, 4069379, 0 }; // TabPanel's bar colour per skin, at its left edge
		for (int skin = 0; skin < 3; skin++) {
			AppConfig.setSkin(skin);
			MainCanvas c = MainCanvas.getInstance();
			Image img = Image.createImage(c.getScreenWidth(), c.getScreenHeight());
			c.paint(img.getGraphics());
			int[] px = new int[1];
			// Reads the one pixel at (1, 2).
			img.getRGB(px, 0, 1, 1, 2, 1, 1);
			// getRGB gives ARGB, so alpha is masked off before comparing.
			assertEquals(tabBar[skin], px[0] & 0xFFFFFF);
		}
	}
}
