/*
 * Records the progress of one book download and derives from it the file paths the download writes
 * and a percentage for display. Paths come from the book ID or, when usesLocalName is false, from
 * the bookId and type parameters of the download URL. getTempFilePath and getFilePath build the
 * same name and differ only by a trailing .tmp, so a partial file and its finished counterpart
 * stay paired.
 */
package unnamed;

/** 下载信息 */
public class BookDownloadInfo {

    /** 书籍ID（一般即为文件名称） */
    public String bookId = null;

    /** 书籍标题 */
    public String title = null;

    /** 下载状态 */
    public int state = 101;

    /** 下载地址 */
    public String url = null;

    /** 已下载的分块数量 */
    public int downloadedChunks = 0;

    /** 分块的总数量 */
    public int totalChunks = 0;

    /** 文件总大小 */
    public long totalBytes = 0;

    /** 已下载的大小 */
    public long downloadedBytes = 0;

    /** 是否按章节分块下载 */
    public boolean byChapter = false;

    /** 服务器是否以 gzip 发送（下载的文件须解压） */
    public boolean gzipped = false;

    /** 是否使用本地ID作为文件名称 */
    public boolean usesLocalName = true;

    public BookDownloadInfo() {
        this.state = 101;
    }

    /** 获取缓存临时文件路径
     * 
     * @return 临时文件路径 */
    public final String getTempFilePath() {
        // Without a local name, the file is named after the URL: for ...?bookId=123&type=1 the
        // prefix is "bookId=123" and the type is '1', giving bookId=1231.txt.tmp under the store
        // directory.
        if (usesLocalName) {
            return AppConfig.storePath + "QQReader/" + bookId + ".txt.tmp";
        } else {
            char type = '0';
            int pos = url.indexOf("type=");
            try {
                if (pos != -1) {
                    type = url.charAt(pos + 5);
                }
            } catch (Exception ex) {
            }

            String prefix = "bookId";
            pos = url.indexOf("bookId=");
            try {
                if (pos != -1) {
                    // If no '&' follows bookId, indexOf yields -1, substring throws, and the
                    // default prefix "bookId" is kept.
                    prefix = url.substring(pos, url.indexOf("&", pos));
                }
            } catch (Exception ex) {
            }
            return AppConfig.storePath + "QQReader/" + prefix + type + ".txt.tmp";
        }
    }

    /** 获取缓存文件路径
     * 
     * @return 缓存文件路径 */
    public final String getFilePath() {
        if (usesLocalName) {
            return AppConfig.storePath + "QQReader/" + bookId + ".txt";
        } else {
            char type = '0';
            int pos = url.indexOf("type=");
            try {
                if (pos != -1) {
                    type = url.charAt(pos + 5);
                }
            } catch (Exception ex) {
            }

            String prefix = "bookId";
            pos = url.indexOf("bookId=");
            try {
                if (pos != -1) {
                    prefix = url.substring(pos, url.indexOf("&", pos));
                }
            } catch (Exception ex) {
            }
            return AppConfig.storePath + "QQReader/" + prefix + type + ".txt";
        }
    }

    /** 获取下载进度
     * 
     * @return 下载进度值（百分率值，0到100） */
    public final int getProgress() {
        int progress = 0;

        char type = 0;
        // This search is for "type" without '=', and pos+5 skips the four letters and the
        // separator; a URL with no type leaves type as char 0, which selects the chunked branch.
        int pos = url.indexOf("type");
        if (pos != -1) {
            type = url.charAt(pos + 5);
        }

        if (type == '0') {// 一次下载
            if (totalBytes > 0) {
                // Single-file download: 250 of 1000 bytes gives 25.
                progress = (int) (downloadedBytes * 100 / totalBytes);
            }
        } else {// 分块下载
            if (this.downloadedChunks == this.totalChunks) {
                progress = 100;
            } else if (totalBytes > 0) {
                // Each finished chunk counts fully, and the bytes of the current chunk add a
                // fraction of one chunk's share: 2 of 5 chunks with 300 of 1000 bytes gives 40 +
                // 30000/5000 = 46.
                progress = (int) (this.downloadedChunks * 100 / this.totalChunks + downloadedBytes * 100 / (this.totalBytes * this.totalChunks));
            } else {
                progress = (int) (this.downloadedChunks * 100 / this.totalChunks);
            }
        }
        return progress;
    }
}
