/*
 * A book or online-chapter record that writes itself to a flat byte array for storage and restores
 * itself from one. getData writes a leading version int and then every field in a fixed order,
 * with each nullable string prefixed by a presence flag. setData reads the fields back in exactly
 * that order, so a new field has to be appended at the end of both methods. The Triplet accessors
 * expose three private record counters, and getProgressText turns the state code into the short
 * text shown in a list row.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** 书籍条目（书架、下载任务、在线阅读历史） */
public class DownloadItem extends BookDownloadInfo implements Triplet, ByteSerializable {

	/** 文本文件路径 */
	public String filePath = null;

	/** 阅读器类型：1 文本 */
	public int fileType;

	/** 文本编码，<= 0 表示未知 */
	public int errorCode = 0;

	/** 打开失败时的提示 */
	public String errorText = null;

	/** 文件大小 */
	public long startTime = 0;

	/** 阅读位置 */
	public long readOffset = 0;

	/** 在 myShelvesBooksDB 中的记录号 */
	public int recordId = -1;

	/** 最后阅读的一行 */
	public String lastLine = null;

	/** 最后阅读时间 */
	public long lastReadTime = 0;

	/** 添加（或下载完成）时间 */
	public long addedTime = 0;

	public int lastPosition = 0;

	public boolean isNew = false;

	/** 仍是 gzip，阅读前须解压 */
	public boolean zipped = false;

	/** 在线章节（阅读历史），不是书架上的书 */
	public boolean online = false;

	/** 在线章节号 */
	public int chapterIndex = 0;

	/** 总章节数 */
	public int chapterCount = 0;

	public String chapterTitle = null;

	/** 章节正文地址 */
	public String downUrl = null;

	/** encode == "1" */
	public boolean encoded = false;

	/** 书签记录号、章节记录号、书签数 */
	private int bookmarkRecord = 0;
	private int chapterRecord = 0;
	private int bookmarkCount = 0;

	/**
	 * These are the starting values for a new item; setData overwrites them with whatever a stored
	 * record holds.
	 */
	public DownloadItem(int fileType) {
		this.fileType = fileType;
		this.state = 106;
		this.recordId = -1;
		this.totalChunks = 1;
	}

	public int getFirst() {
		return bookmarkRecord;
	}

	public void setFirst(int bookmarkRecord) {
		this.bookmarkRecord = bookmarkRecord;
	}

	public int getSecond() {
		return chapterRecord;
	}

	public void setSecond(int chapterRecord) {
		this.chapterRecord = chapterRecord;
	}

	public int getThird() {
		return bookmarkCount;
	}

	public void setThird(int bookmarkCount) {
		this.bookmarkCount = bookmarkCount;
	}

	private static void writeStr(DataOutputStream out, String s) throws IOException {
		// The flag goes first so that null comes back as null and not as an empty string; writeUTF
		// cannot write null.
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	private static String readStr(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	public byte[] getData() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			// Format version 1, which setData reads and discards without checking.
			out.writeInt(1);
			out.writeInt(fileType);
			out.writeInt(state);
			writeStr(out, title);
			writeStr(out, filePath);
			writeStr(out, url);
			writeStr(out, bookId);
			writeStr(out, lastLine);
			out.writeInt(errorCode);
			out.writeLong(startTime);
			out.writeLong(readOffset);
			out.writeInt(recordId);
			out.writeLong(lastReadTime);
			out.writeLong(addedTime);
			out.writeBoolean(zipped);
			out.writeBoolean(usesLocalName);
			out.writeBoolean(gzipped);
			out.writeBoolean(byChapter);
			out.writeInt(downloadedChunks);
			out.writeInt(totalChunks);
			out.writeLong(totalBytes);
			out.writeLong(downloadedBytes);
			out.writeInt(bookmarkRecord);
			out.writeInt(chapterRecord);
			out.writeInt(bookmarkCount);
			out.writeBoolean(online);
			out.writeInt(chapterIndex);
			out.writeInt(chapterCount);
			writeStr(out, chapterTitle);
			writeStr(out, downUrl);
			out.writeBoolean(encoded);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bout.toByteArray();
	}

	public void setData(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			in.readInt();
			fileType = in.readInt();
			state = in.readInt();
			title = readStr(in);
			filePath = readStr(in);
			url = readStr(in);
			bookId = readStr(in);
			lastLine = readStr(in);
			errorCode = in.readInt();
			startTime = in.readLong();
			readOffset = in.readLong();
			recordId = in.readInt();
			lastReadTime = in.readLong();
			addedTime = in.readLong();
			zipped = in.readBoolean();
			usesLocalName = in.readBoolean();
			gzipped = in.readBoolean();
			byChapter = in.readBoolean();
			downloadedChunks = in.readInt();
			totalChunks = in.readInt();
			totalBytes = in.readLong();
			downloadedBytes = in.readLong();
			bookmarkRecord = in.readInt();
			chapterRecord = in.readInt();
			bookmarkCount = in.readInt();
			online = in.readBoolean();
			chapterIndex = in.readInt();
			chapterCount = in.readInt();
			chapterTitle = readStr(in);
			downUrl = readStr(in);
			encoded = in.readBoolean();
		} catch (EOFException e) {
			// 旧记录：其余字段保持默认值
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Image getIcon() {
		return ImageCache.loadCachedImage("/res/file.png");
	}

	/** 列表行右侧的文字 */
	public String getProgressText() {
		// Text comes only from states 100, 101, 102, 104, 105 and 107. State 105 falls through to
		// null when not zipped, as every other state does. For example, state 100 returns the
		// progress followed by "%".
		switch (state) {
		case 100:
			return getProgress() + "%";
		case 101:
			return "等待";
		case 102:
			return "暂停";
		case 104:
			return "失败";
		case 107:
			return "未解压";
		case 105:
			if (zipped) {
				return "未解压";
			}
		}
		return null;
	}
}
