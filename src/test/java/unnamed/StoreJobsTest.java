package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tencent.mqqreader.MQQReader;

/** C1-C4, C7, C8, B7: the store tab (BookReader) against the book server's stand-in; then the rules they rest on. In name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreJobsTest {
	static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT, FIRE = Emulator.FIRE;

	@BeforeClass
	public static void start() throws Exception {
		// The server starts once for the class. Each test picks up the page and session the
		// earlier ones left, in name order.
		Emulator.startWithServer();
	}

	static BookReader store() {
		return AppContext.getInstance().storeTab;
	}

	static ScreenNavigator page() throws Exception {
		// Emulator.get reads the store's private field.
		return (ScreenNavigator) Emulator.get(store(), "currentPage");
	}

	static ScreenNavigator waitPage(String pageid) throws Exception {
		return waitPage(pageid, null);
	}

	/** Waits until the store shows the page {@code pageid} (and {@code pageno}, unless null) and no request runs. */
	static ScreenNavigator waitPage(final String pageid, final String pageno) throws Exception {
		Emulator.waitFor("page " + pageid + " " + pageno, new Emulator.Condition() {
			public boolean holds() throws Exception {
				// Waiting for the progress bar to hide keeps a running request from changing the
				// rows after they are read.
				return pageid.equals(page().getAttribute("pageid")) && (pageno == null || pageno.equals(page().getAttribute("pageno")))
						&& !ShelfCanvas.progressBar.isVisible();
			}
		});
		return page();
	}

	/** A row as text: links as [kind:text], paragraphs as their text. */
	static String text(Component c) {
		if (c instanceof LabelItem) {
			return "[" + ((LabelItem) c).getLabel() + ":" + ((LabelItem) c).getText() + "]";
		}
		if (c instanceof ParagraphElement) {
			return ((ParagraphElement) c).getText();
		}
		String s = "";
		// A component that is neither a label, a paragraph nor a container reads as "".
		for (int i = 0; c instanceof Container && i < ((Container) c).children.size(); i++) {
			s += text((Component) ((Container) c).children.elementAt(i));
		}
		return s;
	}

	/** The rows of the shown page, one a line. */
	static String rows() throws Exception {
		String s = "";
		for (int i = 0; i < page().stack.children.size(); i++) {
			s += text((Component) page().stack.children.elementAt(i)) + "\n";
		}
		return s;
	}

	static String focused() throws Exception {
		return text((Component) page().stack.children.elementAt(page().stack.getFocusIndex()));
	}

	/** Moves the focus up or down, as the user would, to the row holding {@code s}. */
	static void moveTo(String s) throws Exception {
		// The row index is the number of newlines before the match. For "a\nb\nc\n" and "c" the
		// prefix "a\nb\n" splits into 3 parts, giving row 2. The -1 limit keeps the trailing empty
		// part.
		int row = rows().substring(0, rows().indexOf(s)).split("\n", -1).length - 1;
		// Twelve steps at most; each step moves toward the target row from the current focus.
		for (int i = 0; i < 12 && !focused().contains(s); i++) {
			Emulator.press(page().stack.getFocusIndex() > row ? Emulator.UP : Emulator.DOWN);
		}
		assertTrue(focused(), focused().contains(s));
	}

	static void waitForDisplay(final Class<?> c) throws Exception {
		Emulator.waitFor(c.getSimpleName(), new Emulator.Condition() {
			public boolean holds() {
				return c.isInstance(MQQReader.display.getCurrent());
			}
		});
	}

	static Form form() throws Exception {
		waitForDisplay(Form.class);
		return (Form) MQQReader.display.getCurrent();
	}

	static void toastGone() throws Exception {
		Emulator.waitFor("the toast to go", new Emulator.Condition() {
			public boolean holds() {
				return !AppContext.toast.isVisible();
			}
		});
	}

	static Widget waitForDialog() throws Exception {
		Emulator.waitFor("a dialog", new Emulator.Condition() {
			public boolean holds() {
				return AppContext.getInstance().dialog != null;
			}
		});
		return AppContext.getInstance().dialog;
	}

	/** Types the number and the password into the QQ登录 form and chooses 登录. */
	static void login(String qq, String pwd) throws Exception {
		// The password goes straight into the form's item 1; the number travels with the 登录
		// command.
		waitForDisplay(LoginScreen.class);
		((TextField) form().get(1)).setString(pwd);
		Emulator.command(qq, "登录");
	}

	/** C1: the store starts on the bundled index; shown, it fetches index.sc once and keeps it in RMS "QQCity". At the next
	 * start a kept index without rows gives way to the bundled one; one fetched on this day last month is fetched again. */
	@Test
	public void c1_homePage() throws Exception {
		// indexTime 0 means the index has never been fetched, so the rows come from the bundled
		// index.
		assertEquals(0, AppConfig.indexTime);
		assertTrue(rows(), rows().contains("[a:水浒传]")); // /res/index.xml
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, TabPanel.selectedTab);
		Emulator.waitFor("the fetched index", new Emulator.Condition() {
			public boolean holds() {
				return AppConfig.indexTime > 0;
			}
		});
		waitPage("index");
		assertEquals("[login:登录]\n[search:搜索]\n精品推荐\n西游记作者：吴承恩 · 古典名著\n水浒传作者：施耐庵 · 古典名著\n儒林外史作者：吴敬梓 · 古典名著\n"
				+ "[a:全部图书]1[jump-page:跳页]\n[a:刷新]\n", rows());
		RecordStore rs = RecordStore.openRecordStore("QQCity", false);
		String kept = new String(rs.getRecord(1), "UTF-8");
		rs.closeRecordStore();
		assertTrue(kept.length() >= 2048 && kept.contains("全部图书"));
		rs = RecordStore.openRecordStore("QQCity", false);
		// A kept index with a pageid but no rows, for the next start to replace with the bundled
		// one.
		byte[] bare = "<page><cmd>page</cmd><data><pageid>index</pageid></data></page>".getBytes("UTF-8");
		rs.setRecord(1, bare, 0, bare.length);
		rs.closeRecordStore();
		java.lang.reflect.Field shown = BookReader.class.getDeclaredField("delayNoticeShown");
		shown.setAccessible(true);
		shown.setBoolean(store(), false); // as a new BookReader has it
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// Exactly one month back; this must still count as due for a new fetch.
		AppConfig.indexTime = lastMonth.getTimeInMillis();
		store().blur(); // the store's set-up at a start (TabPanel.addTab)
		assertTrue(rows(), rows().contains("[a:水浒传]")); // /res/index.xml
		Emulator.waitFor("the index fetched again", new Emulator.Condition() {
			public boolean holds() {
				// A time within the last minute can only come from a fetch in this run.
				return AppConfig.indexTime > System.currentTimeMillis() - 60000;
			}
		});
		waitPage("index");
	}

	/** C2: a multi-line row opens the book page, a link its chapter list, 后退 goes back; the 刷新 button fetches the index again.
	 * By taps: the icon of the 登录 row takes the focus, then a tap focuses 西游记 and the next opens it. */
	@Test
	public void c2_linksButtonsAndBack() throws Exception {
		ScrollList view = (ScrollList) Emulator.get(store(), "pageView");
		// Five pixels below the view's top, at x 20, is the icon of row 0.
		Emulator.tap(20, view.y + 5);
		assertEquals(0, view.getFocusIndex());
		int row = rows().substring(0, rows().indexOf("西游记")).split("\n", -1).length - 1;
		// Row y is relative to the view, so view.y is added; +10 lands inside the row.
		int y = view.y + ((Component) page().stack.children.elementAt(row)).y + 10;
		Emulator.tap(60, y);
		assertEquals(row, view.getFocusIndex());
		// A second tap on the focused row opens it.
		Emulator.tap(60, y);
		assertTrue(waitPage("bookinfo") != null && rows().startsWith("西游记\n作者：吴承恩\n"));
		Emulator.press(Emulator.RIGHT_SOFT);
		waitPage("index");
		moveTo("西游记");
		Emulator.press(FIRE);
		assertTrue(waitPage("bookinfo") != null && rows().startsWith("西游记\n作者：吴承恩\n"));
		moveTo("章节目录");
		Emulator.press(FIRE);
		waitPage("chapterlist");
		assertTrue(rows(), rows().contains("西游记 - 目录\n[a:第1章 灵根孕育源流出]\n"));
		Emulator.press(R);
		waitPage("bookinfo");
		Emulator.press(R);
		waitPage("index");
		// At the root the right soft key reads 退出 instead of 后退.
		assertEquals("退出", store().getRightLabel());
		moveTo("刷新");
		// The value before the button is pressed; any new fetch changes it.
		final long fetched = AppConfig.indexTime;
		Emulator.press(FIRE);
		Emulator.waitFor("the index again", new Emulator.Condition() {
			public boolean holds() {
				return AppConfig.indexTime != fetched;
			}
		});
		waitPage("index");
	}

	/** C2: with the server down a link gives 联网超时，请重试 with 重试/取消; 重试 once it is up loads the page. */
	@Test
	public void c2_networkError() throws Exception {
		moveTo("水浒传");
		Emulator.serverUp(false);
		Emulator.press(FIRE);
		Widget d = waitForDialog();
		// The message and the error code are joined without a space; -1 with the server down.
		assertEquals("联网超时，请重试error code -1", Emulator.text(d));
		assertEquals("重试取消", AppContext.getInstance().getLeftLabel() + AppContext.getInstance().getRightLabel());
		Emulator.serverUp(true);
		Emulator.press(L);
		waitPage("bookinfo");
		assertTrue(rows().startsWith("水浒传\n"));
		assertNull(AppContext.getInstance().dialog);
		Emulator.press(R);
		waitPage("index");
	}

	/** C3: the search element opens 搜索图书 (by title), and so does 菜单 → 搜索 (here by author) → the results page. */
	@Test
	public void c3_search() throws Exception {
		moveTo("search");
		Emulator.press(FIRE);
		Emulator.command("西游", "搜索");
		waitPage("search");
		assertTrue(rows(), rows().startsWith("按书名搜索：西游\n西游记作者：吴承恩\n1[jump-page:跳页]"));
		// The left soft key opens the menu and '1' picks 搜索.
		Emulator.press(L, '1');
		assertEquals("搜索图书", form().getTitle());
		((ChoiceGroup) form().get(1)).setSelectedIndex(1, true); // 按作者搜索
		Emulator.command("施耐庵", "搜索");
		Emulator.waitFor("the author search", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return rows().startsWith("按作者搜索：施耐庵\n水浒传作者：施耐庵\n1[jump-page:跳页]");
			}
		});
	}

	/** C4: the page-jump element opens 页码跳转 with the page counter; 2 → the list's second page. The form left with 返回,
	 * 菜单 → 搜索 still searches the books, not that page. */
	@Test
	public void c4_pageJump() throws Exception {
		Emulator.press(R);
		waitPage("index");
		moveTo("跳页");
		Emulator.press(Emulator.RIGHT, FIRE);
		assertEquals("页码跳转", form().getTitle());
		// "1/2" shows the full book list has two pages.
		assertEquals("当前页/总页数：1/2", ((StringItem) form().get(1)).getText());
		Emulator.command("2", "提交");
		waitPage("booklist", "2");
		assertEquals("全部图书\n儒林外史作者：吴敬梓\n[a:上一页]2[jump-page:跳页]\n", rows());
		moveTo("跳页");
		Emulator.press(Emulator.RIGHT, FIRE);
		Emulator.command(null, "返回");
		waitForDisplay(MainCanvas.class);
		// Leaving the jump form must not make the next search use that page's target.
		Emulator.press(L, '1');
		Emulator.command("西游", "搜索");
		waitPage("search");
		assertTrue(rows(), rows().startsWith("按书名搜索：西游\n西游记作者：吴承恩\n"));
		Emulator.press(R);
		// 后退 from the search results returns to page 2 of the list.
		waitPage("booklist", "2");
	}

	/** C7: 阅读历史 is empty at first; a chapter read online shows there and on the index; 阅读 opens it, 删除 removes it. */
	@Test
	public void c7_readingHistory() throws Exception {
		Emulator.press(R);
		waitPage("index");
		Emulator.press(L, '7');
		assertEquals("没有最近阅读历史", Emulator.text(AppContext.toast));
		toastGone();
		moveTo("西游记");
		Emulator.press(FIRE);
		waitPage("bookinfo");
		// RIGHT moves the focus onto the 在线阅读 button.
		Emulator.press(Emulator.RIGHT, FIRE); // the 在线阅读 button
		Emulator.waitFor("the reader", new Emulator.Condition() {
			public boolean holds() {
				return MainCanvas.getInstance().getCurrentScreen() == ReadingScreen.getInstance();
			}
		});
		Emulator.press(R, R); // the reader's 返回, then 后退
		waitPage("index");
		assertTrue(rows(), rows().contains("[a:全部图书]1[jump-page:跳页]\n书城阅读历史\n[history:西游记]\n[a:刷新]"));
		ChapterListPanel list = (ChapterListPanel) Emulator.get(store(), "historyList");
		Emulator.press(L, '7');
		assertTrue(list.isVisible());
		assertEquals("西游记", list.getItem(0));
		Emulator.press(L, '1'); // 阅读
		assertSame(ReadingScreen.getInstance(), MainCanvas.getInstance().getCurrentScreen());
		Emulator.press(R);
		Emulator.press(L, '7', L, '2'); // 删除
		// Deleting removes the chapter from AppConfig.entries, not just from the list.
		assertEquals(0, AppConfig.entries.size());
		assertEquals(0, list.getCount());
		Emulator.press(R);
		assertFalse(list.isVisible());
		Emulator.press(L, '7');
		assertEquals("没有最近阅读历史", Emulator.text(AppContext.toast));
		toastGone();
	}

	/** B7: on the shelf, 菜单 → 登录 → the QQ登录 form signs in (kept in RMS); 菜单 → 个人中心 → the profile page in the store tab. */
	@Test
	public void c8a_loginAndProfileFromTheMenu() throws Exception {
		// '7' brings up the shelf tab (0) and '9' the store tab (1).
		Emulator.press('7');
		assertEquals(0, TabPanel.selectedTab);
		Emulator.press(L, '8');
		login("10001", "secret");
		Emulator.waitFor("the session", new Emulator.Condition() {
			public boolean holds() {
				return LoginScreen.hasSession();
			}
		});
		assertEquals("10001", LoginScreen.getNickname());
		assertFalse(LoginScreen.isVip());
		RecordStore rs = RecordStore.openRecordStore("userSession", false);
		// Record 1 of "userSession" starts with the usid written as a UTF string.
		assertEquals(LoginScreen.getUsid(), new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF());
		rs.closeRecordStore();
		waitForDisplay(MainCanvas.class);
		Emulator.press(L, '9');
		assertEquals(1, TabPanel.selectedTab);
		assertEquals("个人中心\n[openvip:短信开通]\n[logout:退出登录]\n", rows());
		Emulator.press(L); // the store's menu, signed in: 个人中心 and not 登录
		PopupMenu menu = (PopupMenu) Emulator.get(store(), "mainMenu");
		// Menu items 4 and 5 are 登录 and 个人中心; signing in hides the one and shows the other.
		assertFalse(menu.getItem(4).shown);
		assertTrue(menu.getItem(5).shown);
		Emulator.press(R);
	}

	/** C8: 短信开通 sends the SMS, the billing stand-in answers unpaid; 退出登录 ends the session; the login element signs in again. */
	@Test
	public void c8b_vipLogoutAndLoginElements() throws Exception {
		moveTo("openvip");
		Emulator.press(FIRE);
		assertEquals("短信开通", form().getTitle());
		Emulator.command(null, "发送");
		waitForDisplay(MainCanvas.class); // closed by the billing answer
		// The outbox holds one line per SMS: number, tab, text.
		assertEquals("10661234\tKT\n", new String(Files.readAllBytes(new File(Emulator.home, "sms-outbox.txt").toPath()), "UTF-8"));
		assertFalse(LoginScreen.isVip());
		moveTo("logout");
		Emulator.press(FIRE);
		assertFalse(LoginScreen.hasSession());
		waitForDisplay(LoginScreen.class);
		// Logging out drops the profile page; the login form opens over the index.
		waitPage("index"); // one page back
		Emulator.command(null, "返回");
		moveTo("login");
		Emulator.press(FIRE);
		login("10002", "pw");
		waitForDisplay(MainCanvas.class);
		assertEquals("10002", LoginScreen.getNickname());
		assertEquals("index", page().getAttribute("pageid"));
	}

	/** History: one step back shows the kept page, further steps refetch; a page with the same pageid replaces the last; 退出 at the root goes to the shelf. */
	@Test
	public void r1_historyAndBack() throws Exception {
		ScreenNavigator index = page();
		moveTo("西游记");
		Emulator.press(FIRE);
		waitPage("bookinfo");
		Emulator.press(R);
		assertSame(index, waitPage("index"));
		Emulator.press(FIRE);
		waitPage("bookinfo");
		moveTo("章节目录");
		Emulator.press(FIRE);
		waitPage("chapterlist");
		moveTo("下一页");
		Emulator.press(FIRE);
		waitPage("chapterlist", "2");
		// Three pages: index, bookinfo, chapterlist. Page 2 of the chapter list shares its pageid
		// and replaced page 1.
		assertEquals(3, ((java.util.Vector) Emulator.get(store(), "history")).size());
		Emulator.press(R);
		waitPage("bookinfo");
		Emulator.press(R);
		// Only one step back reuses the kept page, so the index two steps back is fetched again as
		// a new object.
		assertNotSame(index, waitPage("index"));
		assertEquals("退出", store().getRightLabel());
		Emulator.press(R);
		assertEquals(0, TabPanel.selectedTab);
		Emulator.press('9');
		assertEquals(1, TabPanel.selectedTab);
	}

	static void refused(String message) throws Exception {
		waitForDisplay(Alert.class);
		assertEquals(message, ((Alert) MQQReader.display.getCurrent()).getString());
		// Once the alert is dismissed the form is shown again, then 返回 leaves it.
		form();
		Emulator.command(null, "返回");
		waitForDisplay(MainCanvas.class);
	}

	/** The forms refuse empty input; 取消 on a network error keeps the page; a session the server no longer knows ends. */
	@Test
	public void r2_refusalsAndErrors() throws Exception {
		moveTo("search");
		Emulator.press(FIRE);
		Emulator.command("", "搜索");
		refused("搜索内容不能为空");
		moveTo("跳页");
		Emulator.press(Emulator.RIGHT, FIRE);
		Emulator.command("", "提交");
		refused("请输入跳转页码");
		moveTo("login");
		Emulator.press(FIRE);
		login("10003", "");
		refused("密码不能为空");
		ScreenNavigator index = page();
		moveTo("西游记");
		Emulator.serverUp(false);
		Emulator.press(FIRE);
		waitForDialog();
		Emulator.press(R);
		assertNull(AppContext.getInstance().dialog);
		assertSame(index, page());
		assertTrue(LoginScreen.hasSession());
		Emulator.serverUp(true); // a new server process: it knows no session
		Emulator.press(FIRE);
		waitPage("bookinfo");
		// The server no longer knows the session, so its answer ends it on the client.
		assertFalse(LoginScreen.hasSession());
	}
}
