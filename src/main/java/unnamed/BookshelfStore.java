/*
 * Keeps the bookshelf as one static BookIndex and keeps it in step with RMS records,
 * marker/chapter record stores and book files. initBookshelf must run first, because every other
 * method uses the bookshelf field. Changes go to the in-memory index first and then to persistent
 * storage: saveRecord for the index entry, and createStores or deletes on marker/chapter for items
 * in state 106 or 105. Storage errors are printed and not passed on to the caller.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

public final class BookshelfStore {

    private static BookIndex bookshelf; // 书架数据索引库

    /**
     * 初始化书架
     * 打开 RMS 索引库，必要时添加帮助书
     */
    public static void initBookshelf() {
        // MainCanvas.run calls this in init step 3, after step 2 has run
        // AppConfig.findStorageRoot, so storePath is ready when the first-run help path is built.
        bookshelf = new BookIndex("myShelvesBooksDB", 50);
        bookshelf.load();
        if (AppConfig.firstRun) {
            String helpPath = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("help.txt").toString();
            DownloadItem helpBook = new DownloadItem(1);
            helpBook.title = "新手提示";
            helpBook.lastLine = "新手提示";
            helpBook.errorCode = 4;
            helpBook.filePath = helpPath;
            helpBook.startTime = 2128L;
            helpBook.addedTime = System.currentTimeMillis();
            // The help entry is put into the in-memory index, then saved with record id -1, then
            // given its stores; if store creation fails the error is only printed and the entry
            // stays on the shelf.
            bookshelf.addIfAbsent(helpBook);
            BookIndex.saveRecord(-1, helpBook);
            try {
                HttpRequest.createStores(helpBook);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static BookIndex getBookshelf() {
        return bookshelf;
    }

    public static void saveAllBooks() {
        // getCount is read again on every pass, and each entry is saved under its own recordId.
        for (int i = 0; i < bookshelf.getCount(); i++) {
            DownloadItem item = (DownloadItem) bookshelf.getItem(i);
            BookIndex.saveRecord(item.recordId, item);
        }
    }

    public static void saveBook(DownloadItem item) {
        BookIndex.saveRecord(item.recordId, item);
    }

    /**
     * A mode of -1 calls addIfAbsent, and any other mode is passed to insertAt as the position;
     * the return value comes straight from the index. With needInit false, only the in-memory
     * shelf changes.
     */
    public static int addOrUpdateBook(int mode, DownloadItem item, boolean needInit) {
        int result;
        if (mode == -1) {
            result = bookshelf.addIfAbsent(item);
        } else {
            result = bookshelf.insertAt(mode, item);
        }
        if (needInit) {
            BookIndex.saveRecord(item.recordId, item);
            // Only states 106 and 105 get stores, the same two states that deleteBook cleans up.
            if (item.state == 106 || item.state == 105) {
                try { HttpRequest.createStores(item); } catch (Exception e) { e.printStackTrace(); }
            }
        }
        return result;
    }

    /**
     * The entry leaves the index and its record is deleted before the state check, so items in
     * other states are fully removed here.
     */
    public static void deleteBook(DownloadItem item) {
        bookshelf.remove(item);
        BookIndex.deleteRecord(item.recordId);
        if (item.state != 106 && item.state != 105) {
            return;
        }
        try {
            // The first and second values of the Triplet are used as record ids in "marker" and
            // "chapter". Both stores are opened without creating them. An exception in the marker
            // step skips the chapter step, and the exception is only printed.
            Triplet triplet = item;
            RecordStore rs1 = RecordStore.openRecordStore("marker", false);
            rs1.deleteRecord(triplet.getFirst());
            rs1.closeRecordStore();
            RecordStore rs2 = RecordStore.openRecordStore("chapter", false);
            rs2.deleteRecord(triplet.getSecond());
            rs2.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears memory, then the index store, then the two record stores. If deleting "marker"
     * throws, "chapter" is not deleted.
     */
    public static void clearAll() {
        bookshelf.clear();
        BookIndex.clearStore();
        try {
            RecordStore.deleteRecordStore("marker");
            RecordStore.deleteRecordStore("chapter");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The method returns true only when the read-only connection opens and the file exists; every
     * failure returns false. A SecurityException also raises the permission notice. The finally
     * block closes the connection on the true path as well.
     */
    public static boolean bookFileExists(DownloadItem item) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(item.filePath, Connector.READ);
            if (fc == null || !fc.exists()) {
                return false;
            }
            return true;
        } catch (SecurityException e) {
            MainCanvas.showNotice();
        } catch (Exception e) {
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
