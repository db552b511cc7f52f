package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tencent.mqqreader.MQQReader;

/** C5, C6, B5, B8, A3 against the book server's stand-in (stubs/BookServer.java): downloads to the shelf and online chapters. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadJobsTest {
	static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT;

	/**
	 * One emulator and server serve the whole class and the tests share their state, hence the
	 * name order: b5UnzipGzipBook needs the gzip file that b5PauseRetry leaves behind.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Emulator.startWithServer();
	}

	static BookReader store() {
		return AppContext.getInstance().storeTab;
	}

	static ShelfCanvas shelf() {
		return AppContext.getInstance().bookshelfTab;
	}

	static String pageId() throws Exception {
		ScreenNavigator p = (ScreenNavigator) Emulator.get(store(), "currentPage");
		// null while no store page is shown.
		return p == null ? null : (String) p.getAttribute("pageid");
	}

	/** The text of the MessageBox the current screen shows, or null. */
	static String dialog() throws Exception {
		Widget w = MainCanvas.getInstance().getCurrentScreen().dialog;
		// Joins the wrapped lines so the text compares the same whatever the line breaks.
		return w instanceof MessageBox ? String.join("", (String[]) Emulator.get(w, "lines")) : null;
	}

	static String toast() throws Exception {
		return AppContext.toast.isVisible() ? Emulator.text(AppContext.toast) : null;
	}

	static void waitDialog(final String text) throws Exception {
		Emulator.waitFor(text, () -> text.equals(dialog()));
	}

	static ReadingScreen reader() throws Exception {
		assertSame(ReadingScreen.getInstance(), MainCanvas.getInstance().getCurrentScreen());
		return ReadingScreen.getInstance();
	}

	/** The first line of the page the reader shows. */
	static String readerTitle() throws Exception {
		return ((ViewHolder) Emulator.get(reader(), "readEngine")).getTitle().trim();
	}

	static DownloadItem readerBook() throws Exception {
		return (DownloadItem) Emulator.get(reader(), "currentChapter");
	}

	static DownloadItem onShelf(String name) {
		return BookIndex.getItem(AppConfig.storePath + "QQReader/" + name);
	}

	/** The bytes the server sends for book {@code id}: its chapters from "第1章" on, lines ended by CR LF, in the book's encoding. */
	static byte[] book(String id, String charset) throws Exception {
		String text = new String(Files.readAllBytes(new File("stubs/books/" + id + ".txt").toPath()), "UTF-8");
		// Drops everything before the first chapter. Ends go to LF first so existing CR LF pairs
		// do not become CR CR LF.
		text = text.substring(text.indexOf("第1章")).replace("\r\n", "\n").replace("\n", "\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (charset.equals("UTF-16LE")) {
			// getBytes("UTF-16LE") writes no byte order mark, so FF FE is added to match what the
			// server sends.
			out.write(new byte[] { (byte) 0xFF, (byte) 0xFE });
		}
		out.write(text.getBytes(charset));
		return out.toByteArray();
	}

	static String serverLog(String name) throws Exception {
		File f = new File(Emulator.serverData, name);
		// A missing log reads as "" so the assertion fails with a comparison instead of an
		// exception.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	/** From wherever the last test left it, back to the store's home page; then onto book {@code n} (1-3) of its list. */
	static void openBook(int n) throws Exception {
		if (MainCanvas.getInstance().tabIndex == 1) {
			Emulator.press(R); // 返回 from the reader
		}
		if (TabPanel.selectedTab == 0) {
			Emulator.press(Emulator.RIGHT);
		}
		// Bounded so a stuck screen fails in waitFor instead of looping forever.
		for (int i = 0; i < 5 && !"index".equals(pageId()); i++) {
			Emulator.press(R); // 后退
		}
		Emulator.waitFor("the home page", () -> "index".equals(pageId()) && "u10001".equals(AppConfig.userId)
				&& !ShelfCanvas.progressBar.isVisible());
		ScrollList page = (ScrollList) Emulator.get(store(), "pageView");
		// Book n sits at list row 2 + n, e.g. book 1 at row 3.
		for (int i = 0; i < 8 && page.getFocusIndex() != 2 + n; i++) {
			Emulator.press(page.getFocusIndex() < 2 + n ? Emulator.DOWN : Emulator.UP);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the book page", () -> "bookinfo".equals(pageId()) && !ShelfCanvas.progressBar.isVisible());
	}

	/** An unfinished download as the last run left it on the shelf (restored by ShelfCanvas.blur/addBooks): its state and the
	 * bytes already in QQReader/<title>.txt.tmp. */
	static DownloadItem leftover(String id, String title, int state, byte[] received) throws Exception {
		// Writes the partial file first, then registers the item both in the store and in the
		// shelf list, as a restored entry would be.
		Emulator.file("QQReader/" + title + ".txt.tmp", received);
		DownloadItem item = new DownloadItem(1);
		item.title = item.bookId = title;
		item.url = "http://books.example/book/download.sc?bookId=" + id + "&type=0";
		item.filePath = AppConfig.storePath + "QQReader/" + title + ".txt.tmp";
		item.state = state;
		BookshelfStore.addOrUpdateBook(-1, item, true);
		shelf().shelfAdapter.addItem(item);
		return item;
	}

	/** A3 + ranged resume: at start a download left running asks "当前有未完成的任务，是否继续下载？"; 确定 asks the server for the
	 * rest from the size of the .tmp file (range) and finishes the book. */
	@Test
	public void a3ResumeAtStart() throws Exception {
		byte[] whole = book("1002", "GBK");
		// Exactly 1000 bytes received, so the resumed request must start its range at 1000.
		DownloadItem item = leftover("1002", "水浒传", 100, Arrays.copyOf(whole, 1000));
		AppConfig.extraInfo = item.filePath; // what 退出 keeps (AppContext.onExit → hasPendingItems)
		Field check = AppContext.class.getDeclaredField("pendingTaskCheck");
		check.setAccessible(true);
		// Reflection stands in for the flag the start sequence sets.
		check.setBoolean(AppContext.getInstance(), true); // set by AppContext.init at a start
		MainCanvas.getInstance().switchScreen(0); // the start's last step
		waitDialog("当前有未完成的任务，是否继续下载？");
		Emulator.press(L); // 确定
		waitDialog("水浒传已下载完毕");
		Emulator.press(R); // 取消
		assertEquals(105, item.state);
		assertSame(item, onShelf("水浒传.txt"));
		assertArrayEquals(whole, Files.readAllBytes(new File(Emulator.root, "QQReader/水浒传.txt").toPath()));
		assertEquals("1002.txt bytes=1000-154600\n", serverLog("files.log"));
	}

	/** B5: 开始 (104) on a paused task starts it; on a slow network 暂停 stops it; with the server gone it fails ("失败"); FIRE on it
	 * offers "下载失败,确定要重新开始?" and 确定 downloads it. With 下载完成后提醒阅读 off (B8) no "已下载完毕" shows. */
	@Test
	public void b5PauseRetry() throws Exception {
		DownloadItem item = leftover("1003", "儒林外史", 102, new byte[0]);
		AppConfig.remindAfterDownload = 0; // 系统设置: 下载完成后提醒阅读 关
		selectRow(item);
		// The stall keeps the download running long enough to hit 暂停; the finally block lifts it
		// so later tests run at normal speed.
		Emulator.stall(true);
		try {
			Emulator.press(L, '2'); // 开始
			assertEquals(100, item.state);
			Emulator.press(L);
			assertEquals("暂停", Emulator.get(((PopupMenu) Emulator.get(shelf(), "mainMenu")).getItem(1), "label"));
			Emulator.press('2');
			assertEquals(102, item.state);
		} finally {
			Emulator.stall(false);
		}
		// With the server down, the next 开始 must end in the failure state.
		Emulator.serverUp(false);
		Emulator.press(L, '2');
		Emulator.waitFor("the failure", () -> item.state == 104);
		assertEquals("失败", item.getProgressText());
		Emulator.serverUp(true);
		Emulator.press(Emulator.FIRE);
		assertEquals("下载失败,确定要重新开始?", dialog());
		Emulator.press(L);
		Emulator.waitFor("the download", () -> item.state == 105);
		// Restored before the assertion so a failure does not carry the setting into later tests.
		AppConfig.remindAfterDownload = AppConfig2.on;
		assertNull(dialog());
		assertTrue(item.zipped); // sent gzip: "未解压"
	}

	/** C5 + B8: 下载全本 → "已添加至书架，正在下载..." → QQReader/西游记.txt → "西游记已下载完毕" → 立即阅读 opens it. A paused entry
	 * of the book whose .tmp file is gone is the one that downloads, not a second entry. */
	@Test
	public void c5DownloadBook() throws Exception {
		DownloadItem paused = leftover("1001", "西游记", 102, new byte[0]);
		// The paused entry now has no file; the download must reuse that entry, which the count
		// check below confirms.
		assertTrue(new File(Emulator.root, "QQReader/西游记.txt.tmp").delete());
		int books = ShelfCanvas.bookList.getCount();
		openBook(1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the download", () -> "西游记已下载完毕".equals(dialog()));
		assertEquals("已添加至书架，正在下载...", Emulator.text(AppContext.toast)); // the last toast shown
		DownloadItem item = onShelf("西游记.txt");
		assertSame(paused, item);
		assertEquals(books, ShelfCanvas.bookList.getCount());
		assertEquals(105, item.state);
		assertTrue(ShelfCanvas.bookList.contains(item));
		assertArrayEquals(book("1001", "UTF-8"), Files.readAllBytes(new File(Emulator.root, "QQReader/西游记.txt").toPath()));
		assertFalse(new File(Emulator.root, "QQReader/西游记.txt.tmp").exists());
		Emulator.press(L); // 立即阅读
		assertSame(item, readerBook());
		assertEquals("第1章 灵根孕育源流出", readerTitle());
	}

	/** C6: 在线阅读 opens chapter 1 in the reader; 下一章节 / 上一章节 fetch chapter 2 and 1 again from the server, and so does paging at a chapter's end. */
	@Test
	public void c6ReadOnline() throws Exception {
		openBook(1);
		Emulator.press(Emulator.RIGHT, Emulator.FIRE); // 在线阅读
		Emulator.waitFor("the reader", () -> MainCanvas.getInstance().tabIndex == 1);
		DownloadItem chapter = readerBook();
		assertTrue(chapter.online);
		assertEquals(1, chapter.chapterIndex);
		assertEquals("第1章 灵根孕育源流出", readerTitle());
		Emulator.press(L, '4', '5'); // 全文跳转 → 下一章节
		Emulator.waitFor("chapter 2", () -> chapter.chapterIndex == 2 && loaded());
		assertEquals("第2章 悟彻菩提真妙理", readerTitle());
		Emulator.press(L, '4', '4'); // 上一章节: chapter 1 again, opened at its end
		Emulator.waitFor("chapter 1", () -> chapter.chapterIndex == 1 && loaded());
		assertEquals("第1章 灵根孕育源流出", chapter.chapterTitle);
		assertEquals(100, ((ViewHolder) Emulator.get(reader(), "readEngine")).getZoom(), 0);
		assertSame(chapter, AppConfig.entries.elementAt(0)); // 书城阅读历史
		Emulator.press(Emulator.RIGHT); // D1: paging on at the chapter's end fetches the next one
		Emulator.waitFor("chapter 2 by paging", () -> chapter.chapterIndex == 2 && loaded());
	}

	static boolean loaded() throws Exception {
		Component p = (Component) Emulator.get(reader(), "loadingPanel");
		return p == null || !p.isVisible();
	}

	/** C6 rule: a VIP chapter (empty down_url) prompts; 确定 asks for the login, then, logged in, opens 个人中心. */
	@Test
	public void c6VipChapter() throws Exception {
		openBook(2);
		Emulator.press(Emulator.RIGHT, Emulator.FIRE);
		Emulator.waitFor("the reader", () -> MainCanvas.getInstance().tabIndex == 1);
		final DownloadItem chapter = readerBook();
		Emulator.press(L, '4', '5');
		Emulator.waitFor("chapter 2", () -> chapter.chapterIndex == 2 && loaded());
		Emulator.press(L, '4', '5');
		waitDialog("后续章节属于vip章节，需要登录且开通VIP后才可以阅读，是否继续?");
		Emulator.press(L); // 确定
		Emulator.waitFor("the login form", () -> MQQReader.display.getCurrent() == LoginScreen.getInstance());
		((TextField) LoginScreen.getInstance().get(1)).setString("secret");
		Emulator.command("10001", "登录");
		Emulator.waitFor("个人中心", () -> MainCanvas.getInstance().tabIndex == 0 && "profile".equals(pageId()));
		assertTrue(LoginScreen.hasSession());
		assertFalse(LoginScreen.isVip()); // the billing stand-in never makes a VIP
		assertEquals(2, chapter.chapterIndex);
		openBook(2); // the store's own prompt, from the chapter list: logged in, it leads to 个人中心
		Emulator.press(Emulator.DOWN, Emulator.FIRE); // 章节目录
		Emulator.waitFor("the chapter list", () -> "chapterlist".equals(pageId()) && !ShelfCanvas.progressBar.isVisible());
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE); // 下一页
		Emulator.waitFor("page 2", () -> "2".equals(((ScreenNavigator) Emulator.get(store(), "currentPage")).getAttribute("pageno")));
		Emulator.press(Emulator.UP, Emulator.UP, Emulator.FIRE); // 第3章(VIP)
		waitDialog("后续章节属于vip章节，需要登录且开通VIP后才可以阅读，是否继续?");
		Emulator.press(L);
		Emulator.waitFor("个人中心", () -> "profile".equals(pageId()) && !ShelfCanvas.progressBar.isVisible());
		assertSame(MainCanvas.getInstance(), MQQReader.display.getCurrent());
	}

	/** Back to the shelf tab, and the list's focus onto {@code item}'s row. */
	static void selectRow(DownloadItem item) throws Exception {
		Emulator.waitFor("the toast to go", () -> toast() == null); // a toast takes the keys while it shows
		if (MainCanvas.getInstance().tabIndex == 1) {
			Emulator.press(R);
		}
		if (TabPanel.selectedTab == 1) {
			Emulator.press('7');
		}
		// Bounded at 12 presses; the assertion below reports a row that was never reached.
		for (int i = 0; i < 12 && !(shelf().bookListView.isFocused() && shelf().bookListView.getItem() == item); i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertSame(item, shelf().bookListView.getItem());
	}

	/** B5: the gzip book b5PauseRetry left (Content-Encoding: gzip, "未解压") unzips on FIRE ("正在解压缩本书") and opens; a damaged
	 * file fails first: "解压缩图书失败", and the file is kept. */
	@Test
	public void b5UnzipGzipBook() throws Exception {
		DownloadItem item = onShelf("儒林外史.txt.tmp");
		assertEquals("未解压", item.getProgressText());
		File tmp = new File(Emulator.root, "QQReader/儒林外史.txt.tmp");
		byte[] gzip = Files.readAllBytes(tmp.toPath());
		// 0x1f is the first byte of the gzip magic number, so the server did send gzip.
		assertEquals(0x1f, gzip[0] & 0xff);
		selectRow(item);
		// The damaged content replaces the file; the original bytes are written back below for the
		// second attempt.
		Emulator.file("QQReader/儒林外史.txt.tmp", "damaged".getBytes());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the failure", () -> "解压缩图书失败".equals(toast()));
		assertTrue(tmp.exists());
		assertTrue(item.zipped);
		Emulator.file("QQReader/儒林外史.txt.tmp", gzip);
		// Selected again because the failure toast holds the keys until it goes.
		selectRow(item);
		Emulator.press(Emulator.FIRE);
		assertEquals("正在解压缩本书", ShelfCanvas.progressBar.getText());
		Emulator.waitFor("the reader", () -> MainCanvas.getInstance().tabIndex == 1);
		assertSame(item, readerBook());
		assertEquals("\uFEFF第1章 说楔子敷陈大义", readerTitle()); // after the BOM (not drawn)
		assertFalse(item.zipped);
		assertSame(item, onShelf("儒林外史.txt"));
		assertFalse(tmp.exists());
		assertArrayEquals(book("1003", "UTF-16LE"), Files.readAllBytes(new File(Emulator.root, "QQReader/儒林外史.txt").toPath()));
	}
}
