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
        bookshelf = new BookIndex("myShelvesBooksDB", 50);
        bookshelf.open();
        if (AppConfig.autoCheckEnabled) {
            String helpPath = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("help.txt").toString();
            DownloadItem helpBook = new DownloadItem(1);
            helpBook.title = "新手提示";
            helpBook.url2 = "新手提示";
            helpBook.errorCode = 4;
            helpBook.filePath = helpPath;
            helpBook.startTime = 2128L;
            helpBook.downloadedSize = System.currentTimeMillis();
            bookshelf.add(helpBook);
            BookIndex.store(-1, helpBook);
            try {
                HttpRequest.createStores(helpBook);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static BookCollection getBookshelf() {
        return bookshelf;
    }

    public static void saveAllBooks() {
        for (int i = 0; i < bookshelf.size(); i++) {
            DownloadItem item = (DownloadItem) bookshelf.get(i);
            BookIndex.store(item.lastErrorCode, item);
        }
    }

    public static void saveBook(DownloadItem item) {
        BookIndex.store(item.lastErrorCode, item);
    }

    public static int addOrUpdateBook(int mode, DownloadItem item, boolean needInit) {
        int result;
        if (mode == -1) {
            result = bookshelf.add(item);
        } else {
            result = bookshelf.replace(mode, item);
        }
        if (needInit) {
            BookIndex.store(item.lastErrorCode, item);
            if (item.type == 106 || item.type == 105) {
                HttpRequest.createStores(item);
            }
        }
        return result;
    }

    public static void deleteBook(DownloadItem item) {
        bookshelf.removeItem(item);
        BookIndex.remove(item.lastErrorCode);
        if (item.type != 106 && item.type != 105) {
            return;
        }
        try {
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

    public static void clearAll() {
        bookshelf.removeAll();
        BookIndex.clearStore();
        try {
            RecordStore.deleteRecordStore("marker");
            RecordStore.deleteRecordStore("chapter");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean bookFileExists(DownloadItem item) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(item.filePath, Connector.READ);
            if (fc == null || !fc.exists()) {
                return false;
            }
            return true;
        } catch (SecurityException e) {
            ErrorReporter.handleSecurityException();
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
