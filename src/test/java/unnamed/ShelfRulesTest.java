package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tencent.mqqreader.MQQReader;

/** The shelf's rules: a missing file, delete by state with the unfinished-download warning, duplicates and the limit of 50. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShelfRulesTest {
	/**
	 * Each test sets this before calling task, done or select, since they all read it.
	 */
	static ShelfCanvas shelf;

	/** A download entry in the given state, as ShelfCanvas.downloadBook makes it (without starting it). */
	static DownloadItem task(String name, int state) throws Exception {
		DownloadItem item = new DownloadItem(1);
		item.title = item.bookId = name;
		item.filePath = "file:///c/QQReader/" + name + ".txt.tmp";
		item.state = state;
		// The item goes into both the store and the shelf's adapter. The delete by state and
		// hasPendingItems are checked against the adapter.
		BookshelfStore.addOrUpdateBook(-1, item, true);
		shelf.shelfAdapter.addItem(item);
		return item;
	}

	/** A finished download: the file is in QQReader/ and the store's 下载 puts it on the shelf ("本书已在书架中存在", 取消). */
	static DownloadItem done(String name) throws Exception {
		Emulator.file("QQReader/" + name + ".txt", "第一章\n完".getBytes("UTF-8"));
		// The file already exists in QQReader/, so downloadBook shows "本书已在书架中存在" and RIGHT_SOFT
		// chooses 取消.
		shelf.downloadBook(name, "http://books.example/d?id=1", 0, false);
		Emulator.press(Emulator.RIGHT_SOFT);
		DownloadItem item = BookIndex.getItem("file:///c/QQReader/" + name + ".txt");
		assertEquals(105, item.state);
		return item;
	}

	static void select(DownloadItem item) throws Exception {
		Emulator.press(ShelfJobsTest.KEY3);
		// At most 60 steps, more than the 50-book limit, so a book that is not on the shelf fails
		// the assert instead of looping.
		for (int i = 0; i < 60 && ShelfJobsTest.selected() != item; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertSame(item, ShelfJobsTest.selected());
	}

	/** 菜单 → 3.删除 → 1.删除本书 on the book. */
	static void delete(DownloadItem item) throws Exception {
		select(item);
		Emulator.press(Emulator.LEFT_SOFT, 51, ShelfJobsTest.KEY1);
	}

	/** B2: a book whose file is gone → MessageBox 1 offers to remove it; 确定 removes it. */
	@Test
	public void aMissingFile() throws Exception {
		shelf = ShelfJobsTest.shelf();
		DownloadItem book = ShelfJobsTest.addBook("lost");
		// The entry stays on the shelf while its file is gone.
		new File(Emulator.root, "lost.txt").delete();
		select(book);
		Emulator.press(Emulator.FIRE);
		assertSame(AppContext.getInstance(), MainCanvas.getInstance().getCurrentScreen());
		assertEquals(1, AppContext.getInstance().dialog.kind);
		assertEquals("本书已不存在，无法打开是否从我的书架中删除?", ShelfJobsTest.dialogText());
		Emulator.press(Emulator.LEFT_SOFT);
		assertFalse(ShelfCanvas.bookList.contains(book));
	}

	/** B4 by state: failed at once; unfinished (after the exit warning) with its temp file; done with "同时删除实际文件" ticked and unticked. */
	@Test
	public void bDeleteByState() throws Exception {
		shelf = ShelfJobsTest.shelf();
		DownloadItem failed = task("failed", 104);
		delete(failed);
		assertNull(AppContext.getInstance().dialog);
		assertFalse(ShelfCanvas.bookList.contains(failed));

		File part = Emulator.file("QQReader/part.txt.tmp", new byte[100]);
		DownloadItem waiting = task("part", 101);
		// A state-101 task counts as unfinished, so 退出 asks with the download warning; RIGHT_SOFT
		// is 取消.
		Emulator.press(Emulator.RIGHT_SOFT); // 退出 warns of the download, 取消 stays
		assertEquals("当前有未完成的下载任务，确定要退出QQ阅读？", ShelfJobsTest.dialogText());
		Emulator.press(Emulator.RIGHT_SOFT);
		assertNull(AppContext.getInstance().dialog);
		assertTrue(MainCanvas.running);
		delete(waiting);
		assertEquals("当前任务未下载完成，确定从书架中删除？", ShelfJobsTest.dialogText());
		Emulator.press(Emulator.LEFT_SOFT);
		assertFalse(ShelfCanvas.bookList.contains(waiting));
		// Deleting an unfinished task also removes its .tmp file.
		assertFalse(part.exists());
		assertFalse(shelf.shelfAdapter.hasPendingItems(false));

		DownloadItem removed = done("removed");
		delete(removed);
		assertEquals(7, AppContext.getInstance().dialog.kind);
		assertTrue(AppConfig.enabledB); // "同时删除实际文件" is ticked at first
		Emulator.press(Emulator.LEFT_SOFT);
		assertFalse(ShelfCanvas.bookList.contains(removed));
		assertFalse(new File(Emulator.root, "QQReader/removed.txt").exists());

		DownloadItem kept = done("kept");
		delete(kept);
		// FIRE toggles the checkbox instead of confirming the dialog.
		Emulator.press(Emulator.FIRE); // unticks it; the dialog stays
		assertFalse(AppConfig.enabledB);
		assertEquals(7, AppContext.getInstance().dialog.kind);
		Emulator.press(Emulator.LEFT_SOFT);
		assertFalse(ShelfCanvas.bookList.contains(kept));
		assertTrue(new File(Emulator.root, "QQReader/kept.txt").exists());
	}

	/** B3: a book already on the shelf is refused (-1); at 50 books the shelf is full (-2). */
	@Test
	public void cDuplicateAndLimit() throws Exception {
		shelf = ShelfJobsTest.shelf();
		ShelfJobsTest.addBook("twice");
		Emulator.file("full.txt", "第一章\n满".getBytes("UTF-8"));
		Emulator.press(Emulator.LEFT_SOFT, ShelfJobsTest.KEY4); // 菜单 → 4.查找本地
		Emulator.command("c/", "打开");
		int count = ShelfCanvas.bookList.getCount();
		Emulator.command("twice.txt", "添加到书架");
		assertEquals("本书已在书架中存在", ((Alert) MQQReader.display.getCurrent()).getString());
		assertEquals(count, ShelfCanvas.bookList.getCount());
		// Each name uses the current count, so no filler book repeats and none is refused as a
		// duplicate.
		while (ShelfCanvas.bookList.getCount() < 50) {
			ShelfJobsTest.addBook("fill" + ShelfCanvas.bookList.getCount());
		}
		// The duplicate alert covers the file list, so the test waits for the list to return.
		Emulator.waitFor("the file list", () -> MQQReader.display.getCurrent() instanceof javax.microedition.lcdui.List);
		Emulator.command("full.txt", "添加到书架");
		assertEquals("已达到书架上限50个，请删除一些后重试", ((Alert) MQQReader.display.getCurrent()).getString());
		assertEquals(50, ShelfCanvas.bookList.getCount());
		assertFalse(ShelfCanvas.bookList.contains(BookIndex.getItem("file:///c/full.txt")));
	}
}
