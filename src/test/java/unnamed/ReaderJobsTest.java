package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tencent.mqqreader.MQQReader;

/** The reader's jobs D1-D8, on the sample books of stubs/samples opened through 查找本地 (the FileBrowser). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderJobsTest {
	/**
	 * L opens the menu, whose items are then picked by digit; R is 返回 or 取消, as the methods below
	 * press them.
	 */
	static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT;

	@BeforeClass
	public static void start() throws Exception {
		for (String s : new String[] { "xiyouji_gbk", "shuihu_utf8", "rulin_utf16" }) {
			// The three sample books are registered as files before the emulator starts, so the
			// FileBrowser lists them under c/.
			Emulator.file(s + ".txt", Files.readAllBytes(new File("stubs/samples/" + s + ".txt").toPath()));
		}
		Emulator.start();
	}

	static ReadingScreen rs() {
		return ReadingScreen.getInstance();
	}

	static ViewHolder engine() throws Exception {
		// Fields are read by name, so renaming readEngine or mtv breaks these helpers only when
		// the tests run, not when they compile.
		return (ViewHolder) Emulator.get(rs(), "readEngine");
	}

	static TextPager pager() throws Exception {
		return (TextPager) Emulator.get(engine(), "mtv");
	}

	static DownloadItem book() throws Exception {
		return (DownloadItem) Emulator.get(rs(), "currentChapter");
	}

	static long offset() throws Exception {
		return engine().getOffset();
	}

	static Component panel(String name) throws Exception {
		Component c = (Component) Emulator.get(rs(), name);
		// A hidden panel counts as absent, so assertNull(panel(...)) holds both for a closed panel
		// and for one never made.
		return c != null && c.isVisible() ? c : null;
	}

	/** The toast the reader shows (it takes no keys while shown), or null. */
	static String toast() throws Exception {
		Component t = (Component) Emulator.get(rs(), "toastPanel");
		return t == null || !t.isVisible() ? null : Emulator.text(t);
	}

	static void noToast() throws Exception {
		// Keys pressed while a toast is up are dropped, so every press that follows a toast waits
		// here first.
		Emulator.waitFor("the toast to go", () -> toast() == null);
	}

	/** Opens c/name.txt as a user does: 返回 from the reader, or 菜单 → 查找本地 on the shelf, then the FileBrowser's 打开. */
	static void open(String name) throws Exception {
		// Tab 1 is the reader; R leaves it for the place the book came from. The toast is waited
		// out first or R would be lost.
		if (MainCanvas.getInstance().tabIndex == 1) {
			noToast();
			Emulator.press(R);
		}
		if (!(MQQReader.display.getCurrent() instanceof List)) {
			Emulator.press(L, '4');
		}
		Emulator.waitFor("the FileBrowser", () -> MQQReader.display.getCurrent() instanceof List);
		// At the roots there is no ".." entry, so c/ must be entered. Inside a folder, c/ from an
		// earlier open is shown again.
		if (!((List) MQQReader.display.getCurrent()).getString(0).startsWith("..")) {
			Emulator.command("c/", "打开");
		}
		Emulator.command(name + ".txt", "打开");
		Emulator.waitFor("the reader", () -> MainCanvas.getInstance().tabIndex == 1);
		// The book's title is the file name without .txt.
		assertEquals(name, book().title);
	}

	/** The text of the MessageBox shown, its wrapped lines joined. */
	static String dialog() throws Exception {
		// MessageBox wraps its text into lines; joining them with nothing rebuilds the whole
		// message to compare.
		return rs().dialog == null ? null : String.join("", (String[]) Emulator.get(rs().dialog, "lines"));
	}

	static boolean marked(String name) throws Exception {
		for (ShelfItem m : HttpRequest.loadMarker(book())) {
			// Both sides are trimmed, since a name taken from a page's first line may carry
			// spaces.
			if (m.getDisplayName().trim().equals(name.trim())) {
				return true;
			}
		}
		return false;
	}

	static ShelfItem[] listed() throws Exception {
		return (ShelfItem[]) Emulator.get(panel("chapterListPanel"), "items");
	}

	/** D1: arrows page (left/right) and scroll a line (up/down), 1/4 or 4/6 by the setting, taps on the thirds; toasts at the ends. */
	@Test
	public void d1PageThroughABook() throws Exception {
		open("xiyouji_gbk");
		// Tests run in name order, so d1 opens this book first and it has no kept position yet.
		assertEquals(0, offset());
		Emulator.press(Emulator.LEFT);
		assertEquals("已至本书首页", toast());
		noToast();
		Emulator.press(Emulator.RIGHT);
		long page2 = offset();
		assertTrue(page2 > 0);
		Emulator.press('4'); // 1,4翻页 (the first-run setting)
		long page3 = offset();
		assertTrue(page3 > page2);
		Emulator.press('1');
		assertEquals(page2, offset());
		// Up scrolls one line back, so the offset lands strictly between 0 and page2.
		Emulator.press(Emulator.UP);
		long line = offset();
		assertTrue(line < page2 && line > 0);
		Emulator.press(Emulator.DOWN);
		assertEquals(page2, offset());
		// Index 1 is 4,6翻页 and index 0 is 1,4翻页. The loop ends on 0, leaving the first-run keys
		// for later tests.
		for (int style = 1; style >= 0; style--) { // 阅读设置: 4,6翻页, then 1,4 again
			Emulator.press(L, '7');
			Emulator.waitFor("阅读设置", () -> MQQReader.display.getCurrent() instanceof Form);
			((ChoiceGroup) ((Form) MQQReader.display.getCurrent()).get(0)).setSelectedIndex(style, true);
			Emulator.command(null, "保存");
			Emulator.press(style == 1 ? '6' : '4');
			assertEquals(page3, offset());
			Emulator.press(style == 1 ? '4' : '1');
			assertEquals(page2, offset());
		}
		int w = MainCanvas.getInstance().getScreenWidth(), h = MainCanvas.getInstance().getScreenHeight();
		// Taps land in the left and right thirds. With w = 240 that is x = 40 and x = 200, both
		// above the soft-key band.
		assertTrue(AppConfig.fullScreen); // 全屏阅读, the first-run setting: only the band at the bottom is the soft keys
		for (int y : new int[] { 100, h / 2 - 1 }) {
			Emulator.tap(w / 6, y);
			// Taps are handled asynchronously, hence the waits. The right tap must return exactly
			// to page2.
			Emulator.waitFor("a tap on the left third", () -> offset() < page2);
			Emulator.tap(w * 5 / 6, y);
			Emulator.waitFor("a tap on the right third", () -> offset() == page2);
		}
		// At most 30 pages forward. The first toast must be the last-page one, so the sample must
		// be under 30 pages long.
		for (int i = 0; i < 30 && toast() == null; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		assertEquals("已至本书尾页", toast());
		assertTrue(engine().isAtBottom());
	}

	/** D2: 全屏阅读 (menu, FIRE, a tap in the centre) hides and shows the status and command bars; the page keeps its place. */
	@Test
	public void d2FullScreen() throws Exception {
		open("xiyouji_gbk");
		Emulator.press(Emulator.RIGHT);
		long at = offset();
		// This works from either starting state because every check is made against the value read
		// here.
		boolean full = AppConfig.fullScreen;
		Emulator.press(L, '5');
		assertEquals(!full, AppConfig.fullScreen);
		assertEquals(full, rs().statusBar.isVisible());
		assertEquals(full, rs().commandBar.isVisible());
		Emulator.press(Emulator.FIRE);
		assertEquals(full, AppConfig.fullScreen);
		assertEquals(!full, rs().statusBar.isVisible());
		Emulator.tap(MainCanvas.getInstance().getScreenWidth() / 2, 100);
		Emulator.waitFor("a tap in the centre", () -> AppConfig.fullScreen != full);
		assertEquals(at, offset());
		// Lines are counted in the state the tap left. FIRE then returns to full, so the
		// comparison's direction follows full.
		int lines = (Integer) Emulator.get(pager(), "linesPerPage");
		Emulator.press(Emulator.FIRE);
		assertEquals("full screen has more lines", full, (Integer) Emulator.get(pager(), "linesPerPage") > lines);
	}

	/** D3: 添加书签 (key 5 and menu), a name already used asks for another in the 更改书签 Form; 查看书签 lists them and opens one; ten at most. */
	@Test
	public void d3Bookmarks() throws Exception {
		open("shuihu_utf8");
		Emulator.press(Emulator.RIGHT);
		long marked = offset();
		Emulator.press('5');
		assertEquals("书签添加成功", toast());
		noToast();
		// The menu's 添加书签 on the same page yields the same name, so the rename dialog appears; L
		// accepts and opens 更改书签.
		Emulator.press(L, '1');
		assertEquals("此书签名已存在，需重新命名才能添加，是否继续?", dialog());
		Emulator.press(L);
		Emulator.command("好汉", "确定");
		assertEquals("书签添加成功", toast());
		ShelfItem[] marks = HttpRequest.loadMarker(book());
		// New bookmarks are appended. The renamed one is last and keeps the page's offset.
		assertEquals(3, marks.length);
		assertEquals("好汉", marks[2].getDisplayName());
		assertEquals(marked, marks[2].getTimestamp());
		noToast();
		// Two pages on first, so opening the mark must move the page back; DOWN twice focuses 好汉,
		// the third entry.
		Emulator.press(Emulator.RIGHT, Emulator.RIGHT, L, '2');
		assertEquals("书签目录", Emulator.get(panel("chapterListPanel"), "title"));
		assertEquals(3, listed().length);
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		assertNull(panel("chapterListPanel"));
		assertEquals(marked, offset());
		// Eight more make the eleven records at which adding is refused.
		for (int i = 0; i < 8; i++) {
			do { // a bookmark is named by the page's first line: down to one not named yet, wherever the lines wrap
				Emulator.press(Emulator.DOWN);
			} while (marked(engine().getTitle()) && !engine().isAtBottom());
			Emulator.press('5');
			assertEquals("书签添加成功", toast());
			noToast();
		}
		Emulator.press(Emulator.DOWN, '5');
		assertEquals("已达到书签上限10个", dialog());
		assertEquals(11, HttpRequest.loadMarker(book()).length);
		// R dismisses the dialog without adding a bookmark.
		Emulator.press(R);
		assertNull(rs().dialog);
	}

	/** D4: 章节目录 on a book without chapters offers 智能断章, which finds the 第…章 titles; the list opens a chapter; 上一章节/下一章节 step. */
	@Test
	public void d4Chapters() throws Exception {
		open("xiyouji_gbk");
		Emulator.press(L, '4', '2', L, '3'); // 首页, 章节目录
		assertEquals("本书暂时没有章节目录，是否进行智能断章?", dialog());
		Emulator.press(L);
		Emulator.waitFor("the chapter list", () -> panel("chapterListPanel") != null);
		assertEquals("章节目录", Emulator.get(panel("chapterListPanel"), "title"));
		ShelfItem[] chapters = listed();
		assertEquals(4, chapters.length);
		assertEquals("第1章 灵根孕育源流出", chapters[0].getDisplayName());
		assertEquals("第4章 官封弼马心何足", chapters[3].getDisplayName());
		// The split is stored with the book, not only listed.
		assertEquals(4, HttpRequest.loadChapters(book()).length);
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		assertEquals(chapters[2].getTimestamp(), offset());
		assertEquals("第3章 四海千山皆拱伏", engine().getTitle().trim());
		// 4,5 is 下一章节 and 4,4 is 上一章节. From the last chapter, 下一章节 only toasts.
		Emulator.press(L, '4', '5');
		assertEquals(chapters[3].getTimestamp(), offset());
		Emulator.press(L, '4', '5');
		assertEquals("已至本书最后一章", toast());
		noToast();
		Emulator.press(L, '4', '4');
		assertEquals(chapters[2].getTimestamp(), offset());
		Emulator.press(L, '3'); // now the list opens at once, on the chapter being read
		assertNull(rs().dialog);
		// Focus 2 is the third chapter, the one being read.
		assertEquals(2, ((ChapterListPanel) panel("chapterListPanel")).listView.getFocusIndex());
		Emulator.press(R);
		assertNull(panel("chapterListPanel"));
	}

	/** D5: 百分比 (key 2, menu) takes digits in PercentPanel and jumps there; 首页 and 尾页. */
	@Test
	public void d5Jump() throws Exception {
		open("rulin_utf16");
		Emulator.press('2');
		assertNotNull(panel("percentPanel"));
		Emulator.press('5', '0', '0', Emulator.FIRE);
		assertNull(panel("percentPanel"));
		// The jump is checked to within 5 points of 50, not exactly; the kept readOffset must
		// follow it.
		assertEquals(50, engine().getZoom(), 5);
		assertEquals(offset(), book().readOffset);
		Emulator.press(L, '4', '2');
		assertEquals(0, offset());
		assertTrue(engine().isAtTop());
		Emulator.press(L, '4', '3');
		assertTrue(engine().isAtBottom());
		assertEquals(100, engine().getZoom(), 0);
		// 百分比 from the menu, two digits, then R: nothing jumps and the page stays at 100.
		Emulator.press(L, '4', '1', '2', '5', R);
		assertNull(panel("percentPanel"));
		assertEquals(100, engine().getZoom(), 0);
	}

	/** D6: 背景配色 previews colours live and keeps them on 确定; 文字大小 previews font size and line spacing; both are saved with the settings. */
	@Test
	public void d6Appearance() throws Exception {
		open("xiyouji_gbk");
		TextPager p = pager();
		int text = (Integer) Emulator.get(p, "textColor"), back = (Integer) Emulator.get(p, "backgroundColor");
		Emulator.press(L, '6', '1');
		assertNotNull(panel("colorPanel"));
		Emulator.press(Emulator.RIGHT, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT);
		// Keys in the colour panel only preview through the alternate colours; textColor is
		// unchanged until L confirms.
		assertEquals(true, Emulator.get(p, "useAltColors"));
		int text2 = (Integer) Emulator.get(p, "altTextColor"), back2 = (Integer) Emulator.get(p, "altBackgroundColor");
		assertTrue(text2 != text && back2 != back);
		assertEquals(text, Emulator.get(p, "textColor"));
		Emulator.press(L);
		assertNull(panel("colorPanel"));
		assertEquals(text2, Emulator.get(pager(), "textColor"));
		assertEquals(back2, Emulator.get(pager(), "backgroundColor"));
		String colours = AppConfig.hashCodes;
		assertEquals(AppConfig2.nightPalette[AppConfig.getHashOdd(AppConfig.skin)], text2);
		assertEquals(AppConfig2.dayPalette[AppConfig.getHashEven(AppConfig.skin)], back2);

		int size = AppConfig.mode, spacing = AppConfig.limit;
		Emulator.press(L, '6', '2');
		assertNotNull(panel("seekPanel"));
		// The direction is chosen so the size stays in range; DOWN then RIGHT raises the spacing
		// by one.
		Emulator.press(size < 2 ? Emulator.RIGHT : Emulator.LEFT, Emulator.DOWN, Emulator.RIGHT);
		assertEquals(true, Emulator.get(pager(), "previewing"));
		// R cancels the preview and restores the size.
		Emulator.press(R);
		assertEquals(size, AppConfig.mode);
		assertEquals(false, Emulator.get(pager(), "previewing"));
		Emulator.press(L, '6', '2', size < 2 ? Emulator.RIGHT : Emulator.LEFT, Emulator.DOWN, Emulator.RIGHT, L);
		assertNull(panel("seekPanel"));
		int size2 = AppConfig.mode, spacing2 = AppConfig.limit;
		assertTrue(size2 != size && spacing2 == spacing + 1);
		assertEquals(Util.createFont(size2), Emulator.get(pager(), "font"));
		assertEquals(spacing2, Emulator.get(pager(), "lineSpacing"));

		// The in-memory values are reset to the old ones, so load must bring the saved ones back
		// from the record.
		AppConfig.save(); // as 退出 does; the next start loads them
		AppConfig.hashCodes = null;
		AppConfig.mode = size;
		AppConfig.limit = spacing;
		AppConfig.load();
		assertEquals(colours, AppConfig.hashCodes);
		assertEquals(size2, AppConfig.mode);
		assertEquals(spacing2, AppConfig.limit);
	}

	/** D7: 返回 saves the position as 最近阅读 and goes back where the book came from: the FileBrowser, or the shelf, which reopens it there. */
	@Test
	public void d7Back() throws Exception {
		open("shuihu_utf8");
		DownloadItem b = book();
		Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN);
		long at = offset();
		// Opened from the FileBrowser, 返回 goes back to that List with the shelf tab selected.
		Emulator.press(R);
		assertTrue(MQQReader.display.getCurrent() instanceof List);
		assertEquals(0, MainCanvas.getInstance().tabIndex);
		assertEquals(at, b.readOffset);
		ShelfItem recent = HttpRequest.loadMarker(b)[0];
		assertEquals("最近阅读", recent.getDisplayName());
		assertEquals(at, recent.getTimestamp());
		assertSame(b, ShelfCanvas.currentBook);
		// pendingStatus holds the book's index on the shelf.
		assertEquals(ShelfCanvas.bookList.indexOf(b), AppConfig.pendingStatus);
		Emulator.command(null, "取消");
		Emulator.waitFor("the shelf", () -> MQQReader.display.getCurrent() == MainCanvas.getInstance());
		assertTrue(AppContext.getInstance().bookshelfTab.inBookView);
		// FIRE on the shelf opens the focused book, which is this one, at its kept offset.
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the reader", () -> MainCanvas.getInstance().tabIndex == 1);
		assertSame(b, book());
		assertEquals(at, offset());
		// Opened from the shelf this time, 返回 goes to the home screen instead.
		Emulator.press(R);
		assertSame(AppContext.getInstance(), MainCanvas.getInstance().getCurrentScreen());
		assertSame(MainCanvas.getInstance(), MQQReader.display.getCurrent());
	}

	/** D8: GBK, UTF-8 and UTF-16 (BOM) books show the text of their source, at the start and after jumps into the middle. */
	@Test
	public void d8Encodings() throws Exception {
		// Each row gives the sample's name, its source under stubs/books and the expected
		// errorCode.
		String[][] books = { { "xiyouji_gbk", "1001", "12" }, { "shuihu_utf8", "1002", "4" }, { "rulin_utf16", "1003", "1" } };
		for (String[] b : books) {
			open(b[0]);
			assertEquals(Integer.parseInt(b[2]), book().errorCode);
			String source = new String(Files.readAllBytes(new File("stubs/books/" + b[1] + ".txt").toPath()), "UTF-8");
			Emulator.press(L, '4', '2');
			assertTrue(engine().getTitle().contains(source.substring(0, source.indexOf('\n')))); // after a BOM (U+FEFF, not drawn)
			// 百分比, then digits and FIRE, then a page and a line on, so the line checked comes from
			// the middle of the book.
			Emulator.press('2', '4', '5', '5', Emulator.FIRE, Emulator.RIGHT, Emulator.DOWN);
			String line = engine().getTitle().trim();
			// Longer than 3 characters, so a near-empty line cannot pass.
			assertTrue(line, line.length() > 3 && source.contains(line));
		}
	}
}
