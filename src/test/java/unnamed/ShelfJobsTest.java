package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tencent.mqqreader.MQQReader;

/** The shelf jobs A2, B1-B4, B6, driven through keys, taps, menus and the file browser. The exit (A2) runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShelfJobsTest {
	/**
	 * Key codes are the character codes of the digit keys, '0' = 48 up to '6' = 54. Tests that
	 * press 50, 51 or 55 directly mean '2', '3' or '7'.
	 */
	static final int KEY0 = 48, KEY1 = 49, KEY3 = 51, KEY4 = 52, KEY5 = 53, KEY6 = 54;

	/**
	 * Every helper that reaches the shelf comes through here, so Emulator.start() always runs
	 * before the shelf tab is read.
	 */
	static ShelfCanvas shelf() throws Exception {
		Emulator.start();
		return AppContext.getInstance().bookshelfTab;
	}

	/** A local book as FileBrowser makes it, put on the shelf the way 添加到书架 does. */
	static DownloadItem addBook(String name) throws Exception {
		// The file's name matches the filePath set below. Here errorCode 10 goes with UTF-8 text;
		// the GBK books in these tests carry 12.
		Emulator.file(name + ".txt", ("第一章 " + name + "\n正文。").getBytes("UTF-8"));
		DownloadItem item = new DownloadItem(1);
		item.title = name;
		item.filePath = "file:///c/" + name + ".txt";
		item.errorCode = 10;
		item.startTime = 20;
		// 0 means the book was added. ShelfRulesTest expects -1 for a duplicate and -2 for a full
		// shelf.
		assertEquals(0, shelf().addBook(item, false));
		return item;
	}

	/**
	 * The declaring class has to be passed because getDeclaredField does not search superclasses,
	 * as with MIDlet's "destroyed".
	 */
	static Object field(Object o, Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The book the reader shows, when it is the current screen. */
	static DownloadItem readerBook() throws Exception {
		// The screen is checked first so that a book left in the field from an earlier reading
		// cannot pass for the one just opened.
		assertSame(ReadingScreen.getInstance(), MainCanvas.getInstance().getCurrentScreen());
		return (DownloadItem) field(ReadingScreen.getInstance(), ReadingScreen.class, "currentChapter");
	}

	static DownloadItem selected() throws Exception {
		return (DownloadItem) shelf().bookListView.getItem();
	}

	static String dialogText() throws Exception {
		return Emulator.text(AppContext.getInstance().dialog);
	}

	static Displayable current() {
		return MQQReader.display.getCurrent();
	}

	/** B1: up/down with the "最近阅读" header, 1/4 page, 3/6 top and bottom, taps on rows and the header, the scroll bar. */
	@Test
	public void b1Navigate() throws Exception {
		ShelfCanvas shelf = shelf();
		for (int i = 0; i < 11; i++) {
			addBook("nav" + i);
		}
		ItemList list = shelf.bookListView;
		int count = list.getItemCount();
		// There must be more rows than fit, so that the page key and the scroll bar move the
		// selection past the first rows.
		assertTrue(count > shelf.bookListView.visibleCount + 2);
		Emulator.press(KEY3);
		assertEquals(0, list.getFirstSelectable());
		Emulator.press(KEY6);
		assertEquals("nav10", selected().title);
		Emulator.press(Emulator.DOWN); // wraps to the top: no recent book yet
		assertEquals(0, list.getFirstSelectable());
		Emulator.press(Emulator.UP); // and back to the bottom
		assertEquals(count - 1, list.getFirstSelectable());
		// KEY3 first puts the selection on row 0, so the page down is measured from the top.
		Emulator.press(KEY3, KEY4); // a page down
		int page = list.getFirstSelectable();
		assertTrue(page > 1);
		Emulator.press(KEY1);
		assertEquals(0, list.getFirstSelectable());
		// a tap selects the third row, a second tap on it opens it
		int rowY = list.getY() + 2 * list.itemHeight + list.itemHeight / 2;
		Emulator.tap(40, rowY);
		assertEquals("nav1", selected().title);
		assertSame(AppContext.getInstance(), MainCanvas.getInstance().getCurrentScreen());
		Emulator.tap(40, rowY);
		assertEquals("nav1", readerBook().title);
		Emulator.press(Emulator.RIGHT_SOFT); // back: nav1 is now the "最近阅读" header, which has the focus
		assertSame(AppContext.getInstance(), MainCanvas.getInstance().getCurrentScreen());
		assertEquals("nav1", ShelfCanvas.currentBook.title);
		assertTrue(shelf.inBookView);
		// Once nav1 is the header it is no longer a list row, so the list is one shorter.
		assertEquals(count - 1, list.getItemCount());
		Emulator.press(Emulator.DOWN);
		assertFalse(shelf.inBookView);
		assertEquals(0, list.getFirstSelectable());
		Emulator.press(Emulator.UP);
		assertTrue(shelf.inBookView);
		Emulator.press(KEY6, Emulator.DOWN); // from the bottom down wraps to the header
		assertTrue(shelf.inBookView);
		// the scroll bar: a tap at its foot selects the last row; a tap on the header's lower half focuses the header
		Emulator.tap(shelf.getWidth() - 2, shelf.getY() + shelf.getHeight2() - 2);
		assertFalse(shelf.inBookView);
		assertEquals("nav10", selected().title);
		Emulator.press(KEY3, Emulator.DOWN);
		// Three pixels above the list's top falls in the lower half of the header.
		Emulator.tap(40, list.getY() - 3);
		assertTrue(shelf.inBookView);
	}

	/** B2: FIRE on a row and 阅读 (101) on the header open the chosen book in the reader. */
	@Test
	public void b2OpenBook() throws Exception {
		ShelfCanvas shelf = shelf();
		DownloadItem book = addBook("open");
		// KEY6 selects the last row, which is the book added last.
		Emulator.press(KEY6);
		assertSame(book, selected());
		Emulator.press(Emulator.FIRE);
		assertSame(book, readerBook());
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(shelf.inBookView);
		assertSame(book, ShelfCanvas.currentBook);
		Emulator.press(Emulator.LEFT_SOFT, KEY1); // 菜单 → 1.阅读
		assertSame(book, readerBook());
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	/** B3: 查找本地 → the file roots → c/ → 添加到书架 puts the book on the shelf; 打开 adds and reads another. */
	@Test
	public void b3FindLocal() throws Exception {
		ShelfCanvas shelf = shelf();
		Emulator.file("local1.txt", "第一章 本地\n正文".getBytes("UTF-8"));
		Emulator.file("local2.txt", "第一章 本地二\n正文".getBytes("GBK"));
		Emulator.press(Emulator.LEFT_SOFT, KEY4); // 菜单 → 4.查找本地
		Emulator.command("c/", "打开");
		Emulator.command("local1.txt", "添加到书架");
		assertEquals("已添加至书架", ((Alert) current()).getString());
		DownloadItem added = BookIndex.getItem("file:///c/local1.txt");
		assertTrue(ShelfCanvas.bookList.contains(added));
		assertEquals("local1", added.title);
		// 106 is the state of a book added from a local file. The downloads in ShelfRulesTest use
		// 101, 104 and 105.
		assertEquals(106, added.state);
		// The alert covers the file list, so the test waits for the list before giving it the next
		// command.
		Emulator.waitFor("the file list", () -> current() instanceof javax.microedition.lcdui.List);
		Emulator.command("local2.txt", "打开");
		Emulator.waitFor("the reader", () -> current() == MainCanvas.getInstance());
		DownloadItem opened = readerBook();
		assertEquals("file:///c/local2.txt", opened.filePath);
		assertEquals(12, opened.errorCode); // GB text
		assertTrue(ShelfCanvas.bookList.contains(opened));
		Emulator.press(Emulator.RIGHT_SOFT); // back to the file browser it came from
		Emulator.command(null, "取消");
		assertSame(shelf, AppContext.getInstance().tabs.getCurrentTab());
		assertSame(opened, ShelfCanvas.currentBook);
	}

	/** B4: 删除 → 删除本书 on a local book keeps its file; 删除 → 清空书架 empties the shelf and its records. */
	@Test
	public void b4Delete() throws Exception {
		ShelfCanvas shelf = shelf();
		DownloadItem book = addBook("gone");
		Emulator.press(KEY6);
		assertSame(book, selected());
		// 51 is the '3' key.
		Emulator.press(Emulator.LEFT_SOFT, 51, KEY1); // 菜单 → 3.删除 → 1.删除本书
		assertEquals("确定从书架删除此书（不会删除实际文件）?", dialogText());
		Emulator.press(Emulator.LEFT_SOFT);
		assertNull(AppContext.getInstance().dialog);
		assertFalse(ShelfCanvas.bookList.contains(book));
		assertTrue(new File(Emulator.root, "gone.txt").exists());
		// 51 and 50 are the '3' and '2' keys.
		Emulator.press(Emulator.LEFT_SOFT, 51, 50); // 菜单 → 3.删除 → 2.清空书架
		assertEquals("确定清空我的书架？", dialogText());
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals(0, ShelfCanvas.bookList.getCount());
		assertNull(ShelfCanvas.currentBook);
		// open.txt was added by b2OpenBook, which runs earlier in name order. Clearing the shelf
		// also drops its index entry.
		assertNull(BookIndex.getItem("file:///c/open.txt"));
		// A new BookIndex on the same record store checks what was saved, not just what is in
		// memory.
		BookIndex reloaded = new BookIndex("myShelvesBooksDB", 50);
		reloaded.load();
		assertEquals(0, reloaded.getCount());
		assertFalse(shelf.inBookView);
	}

	/** B6: 帮助 → 操作指南 and 关于产品 open the bundled texts in the reader; 反馈建议 and 推荐好友 open their forms. */
	@Test
	public void b6Help() throws Exception {
		shelf();
		// 55 is the '7' key.
		Emulator.press(Emulator.LEFT_SOFT, 55, KEY1); // 菜单 → 7.帮助 → 1.操作指南
		DownloadItem doc = readerBook();
		assertEquals("操作指南", doc.title);
		assertTrue(doc.filePath.endsWith("QQReader/ope.t"));
		// The reader opens the help text by path, so the bundled text has to exist as a file under
		// the root.
		assertTrue(new File(Emulator.root, "QQReader/ope.t").length() > 100);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.LEFT_SOFT, 55, KEY5); // 7.帮助 → 5.关于产品
		doc = readerBook();
		assertEquals("关于产品", doc.title);
		assertTrue(new File(Emulator.root, "QQReader/about.t").length() > 10);
		// Help texts are read without being put on the shelf.
		assertFalse(ShelfCanvas.bookList.contains(doc));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.LEFT_SOFT, 55, KEY4); // 7.帮助 → 4.反馈建议
		Emulator.waitFor("the feedback form", () -> current() instanceof FeedbackForm);
		Emulator.command(null, "返回");
		Emulator.waitFor("the shelf", () -> current() == MainCanvas.getInstance());
		Emulator.press(Emulator.LEFT_SOFT, 55, 51); // 7.帮助 → 3.推荐好友
		Emulator.waitFor("the share form", () -> current() instanceof ShareForm);
		Emulator.command(null, "返回");
		Emulator.waitFor("the shelf", () -> current() == MainCanvas.getInstance());
	}

	/** A2: 退出 → "确定要退出QQ阅读？" → 确定 saves and ends the MIDlet; what the next start loads is what was there. */
	@Test
	public void zExit() throws Exception {
		ShelfCanvas shelf = shelf();
		Emulator.file("xiyouji.txt", Files.readAllBytes(new File("stubs/samples/xiyouji_gbk.txt").toPath()));
		addBook("first");
		DownloadItem book = new DownloadItem(1);
		book.title = "西游记";
		book.filePath = "file:///c/xiyouji.txt";
		book.errorCode = 12;
		book.startTime = new File(Emulator.root, "xiyouji.txt").length();
		shelf.addBook(book, false);
		Emulator.press(KEY6, Emulator.FIRE); // read a few pages, set a bookmark, back
		assertSame(book, readerBook());
		Emulator.press(Emulator.RIGHT, Emulator.RIGHT, KEY5);
		// The next key is pressed only once the bookmark toast panel has been cleared.
		Emulator.waitFor("书签添加成功 to go", () -> field(ReadingScreen.getInstance(), ReadingScreen.class, "toastPanel") == null);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(KEY0); // another skin
		int skin = AppConfig.skin;
		// Skin 1 differs from the 0 set before the reload, so an equal value afterwards must come
		// from the saved records.
		assertEquals(1, skin);
		// Titles are taken in shelf order before the exit, to compare with the order after the
		// reload.
		String[] titles = new String[ShelfCanvas.bookList.getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((DownloadItem) ShelfCanvas.bookList.getItem(i)).title;
		}
		DownloadItem online = new DownloadItem(1); // an entry of the online reading history
		online.online = true;
		online.title = "在线章节";
		// An online entry is added by hand; it must come back as the last entry after the save.
		AppConfig.entries.addElement(online);
		Emulator.press(Emulator.RIGHT_SOFT); // 退出
		assertEquals(100, AppContext.getInstance().dialog.kind);
		assertEquals("确定要退出QQ阅读？", dialogText());
		Emulator.press(Emulator.LEFT_SOFT); // 确定
		// "destroyed" is declared on MIDlet itself, so that class is passed to field().
		Emulator.waitFor("the MIDlet to end", () -> (Boolean) field(MQQReader.instance, javax.microedition.midlet.MIDlet.class, "destroyed"));
		assertFalse(MainCanvas.running);
		// the next start: init steps 0 and 3 read the records back
		AppConfig.skin = 0;
		AppConfig.sourceTag = null;
		AppConfig.load();
		assertEquals(skin, AppConfig.skin);
		assertEquals("在线章节", ((DownloadItem) AppConfig.entries.lastElement()).title);
		assertEquals("file:///c/xiyouji.txt", AppConfig.sourceTag);
		BookshelfStore.initBookshelf();
		BookIndex loaded = BookshelfStore.getBookshelf();
		assertEquals(titles.length, loaded.getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((DownloadItem) loaded.getItem(i)).title);
		}
		// sourceTag holds the path of the last book read; the saved index must still know it.
		DownloadItem again = BookIndex.getItem(AppConfig.sourceTag);
		assertEquals(12, again.errorCode);
		ShelfItem[] marks = HttpRequest.loadMarker(again);
		assertEquals(2, marks.length); // 最近阅读 and the bookmark
		assertTrue(marks[0].getTimestamp() > 0);
		// Both markers must carry the same nonzero timestamp.
		assertEquals(marks[0].getTimestamp(), marks[1].getTimestamp());
	}
}
