/*
 * Keeps the reader's settings as static fields, saves them to a single record-store record, and
 * finds a writable storage folder. save() writes the fields in a fixed order, and load() must read
 * them back in exactly that order, so a new field has to go at the same position in both. load()
 * checks value ranges. When a read fails, it resets only the part of the record it could not read.
 * The singleton instance is the listener for update-check requests, and parseUpdateInfo turns the
 * server's reply into a dialog or a toast.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileSystemRegistry;

public final
class AppConfig
implements Listener
{
	/**
	 * Record store name; save() and load() return without doing anything when it is null or empty.
	 */
	private static String storeName = "SystemContext";
	private static javax.microedition.rms.RecordStore recordStore = null;
	public static int pendingStatus = -1;
	public static String sourceTag = null;
	public static boolean firstRun = true;
	public static int attemptCount = 0;
	public static boolean fullScreen = true;
	private static int defaultMode = 1;
	private static int defaultLimit = 5;
	public static int mode;
	private static boolean stateFlag;
	public static int limit;
	public static int maxLevel;
	public static int level;
	private static boolean pendingFlag;
	private static int retryCount;
	public static String extraInfo;
	private static boolean checkedFlag;
	private static int offsetValue;
	private static int counterValue;
	private static int initialCounter;
	public static int connectionMode;
	public static int remindAfterDownload;
	public static int netCodeC;
	public static int autoUpdate;
	public static int pageKeys14;
	private static int lastType;
	public static int keepLine;
	public static boolean enabledB;
	/**
	 * Root path last tried by tryStorageDir; after a successful search it holds the accepted
	 * candidate.
	 */
	public static String storePath;
	/**
	 * Saved download entries; each is stored as its getData() bytes with a length prefix, and
	 * load() rebuilds each one as an online DownloadItem.
	 */
	public static Vector entries;
	/**
	 * Time in ms of the last update check; checkWeekly never fires while it is 0.
	 */
	private static long lastCheckTime;
	public static boolean weeklyDue;
	public static String userId;
	public static String prePageId;
	public static int updateType;
	private static int errorCode;
	private static String updateIntro;
	public static String updateUrl;
	private static String updateVersion;
	public static int updateChecked;
	public static String modelName;
	public static boolean showDialogs;
	public static long indexTime;
	public static int skin;
	public static int savedSkin;
	/**
	 * Six-digit string that getHashEven and getHashOdd read two characters per index.
	 */
	public static String hashCodes;
	/**
	 * Progress markers for load(): loadedOk is set after the entries list, loadedFull after
	 * hashCodes and loadedNew after the channel check; the catch block uses them to decide how
	 * much to reset.
	 */
	private static boolean loadedOk;
	private static boolean loadedNew;
	private static boolean loadedFull;
	private static AppConfig instance;
	public static String updateChannel;
	public static boolean validFlag;

	static {
		mode = defaultMode;
		stateFlag = false;
		limit = defaultLimit;
		maxLevel = 6;
		level = 0;
		pendingFlag = false;
		retryCount = 0;
		extraInfo = null;
		checkedFlag = false;
		offsetValue = 0;
		counterValue = 0;
		initialCounter = 5;
		connectionMode = HttpCommunicator.DEFAULT_TYPE;
		remindAfterDownload = AppConfig2.on;
		netCodeC = AppConfig2.on;
		autoUpdate = AppConfig2.on;
		pageKeys14 = AppConfig2.on;
		lastType = 0;
		keepLine = AppConfig2.on;
		enabledB = true;
		entries = null;
		lastCheckTime = 0L;
		weeklyDue = false;
		userId = null;
		prePageId = null;
		updateType = 0;
		errorCode = 0;
		updateIntro = null;
		updateUrl = null;
		updateVersion = null;
		updateChecked = 1;
		modelName = null;
		showDialogs = false;
		indexTime = 0L;
		skin = 0;
		savedSkin = -1;
		hashCodes = null;
		loadedOk = false;
		loadedNew = false;
		loadedFull = false;
		instance = null;
		updateChannel = null;
		validFlag = true;
		int[] defaults = {0, 1, 2, 2, 0, 0, 1};
	}

	/**
	 * Only getInstance calls this, so these values are applied once, when the instance is first
	 * requested.
	 */
	private AppConfig() {
		updateType = 0;
		errorCode = 0;
		updateIntro = null;
		updateUrl = null;
		updateVersion = null;
		entries = null;
		userId = "unknown";
		prePageId = null;
		counterValue = initialCounter;
		offsetValue = 0;
		pageKeys14 = AppConfig2.on;
		lastType = 0;
		hashCodes = "001122";
		autoUpdate = AppConfig2.on;
	}

	/**
	 * Creates the single instance on first use; on a first run it also stamps lastCheckTime with
	 * the current time, so the weekly check counts from first launch instead of being skipped
	 * because the time is 0.
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
			if (firstRun)
				lastCheckTime = System.currentTimeMillis();
		}
		return instance;
	}

	/**
	 * Restores most settings to their defaults and gives entries a fresh empty Vector; used when
	 * saving throws or when load() fails before the entries were read.
	 */
	private static void reset() {
		updateType = 0;
		errorCode = 0;
		sourceTag = null;
		checkedFlag = false;
		firstRun = true;
		attemptCount = 0;
		fullScreen = true;
		maxLevel = 6;
		level = 0;
		mode = defaultMode;
		stateFlag = false;
		limit = defaultLimit;
		pendingFlag = false;
		retryCount = 0;
		extraInfo = null;
		entries = new Vector();
		lastCheckTime = 0L;
		userId = "unknown";
		prePageId = null;
		counterValue = initialCounter;
		offsetValue = 0;
		indexTime = 0L;
		pageKeys14 = AppConfig2.on;
		lastType = 0;
		keepLine = AppConfig2.on;
		skin = 0;
		hashCodes = "001122";
		updateChannel = null;
		autoUpdate = AppConfig2.on;
	}

	/**
	 * Builds the whole record in memory first, so nothing reaches the store unless every field was
	 * written.
	 */
	public static void save() {
		if (storeName == null || storeName.equals("")) {
			return;
		}

		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream dataOut = new java.io.DataOutputStream(out);

		try {
			writeString(userId, dataOut);

			// sourceTag is refreshed from the book currently open, not kept from the last load.
			if (ShelfCanvas.currentBook == null) {
				sourceTag = null;
			} else {
				DownloadItem di = ShelfCanvas.currentBook;
				sourceTag = di.filePath;
			}

			writeString(sourceTag, dataOut);
			dataOut.writeBoolean(checkedFlag);
			dataOut.writeBoolean(firstRun);
			dataOut.writeInt(attemptCount);
			dataOut.writeBoolean(fullScreen);
			dataOut.writeInt(maxLevel);
			dataOut.writeInt(level);
			dataOut.writeInt(mode);
			dataOut.writeBoolean(stateFlag);
			dataOut.writeInt(limit);
			dataOut.writeBoolean(pendingFlag);
			dataOut.writeInt(retryCount);
			dataOut.writeLong(lastCheckTime);
			dataOut.writeInt(connectionMode);
			dataOut.writeInt(remindAfterDownload);
			dataOut.writeInt(errorCode);
			writeString(updateUrl, dataOut);
			writeString(extraInfo, dataOut);

			// The entry count comes before the entries so load() knows how many length-prefixed
			// blocks follow; an empty list writes just 0.
			int count = entries.size();
			dataOut.writeInt(count);

			if (entries.size() > 0) {
				for (int i = 0; i < entries.size(); i++) {
					DownloadItem di = (DownloadItem) entries.elementAt(i);
					byte[] data = (byte[]) di.getData();
					dataOut.writeInt(data.length);
					dataOut.write(data, 0, data.length);
				}
			}

			dataOut.writeInt(offsetValue);
			dataOut.writeInt(counterValue);
			dataOut.writeLong(indexTime);
			dataOut.writeInt(pageKeys14);
			dataOut.writeInt(lastType);
			dataOut.writeInt(keepLine);
			dataOut.writeInt(skin);
			writeString(hashCodes, dataOut);
			// Written where load() reads updateChannel; load() accepts the record only if this
			// string contains "common" and does not contain "java_beta".
			writeString("qqreader_1.4.0.0014_java_common", dataOut);
			dataOut.writeInt(autoUpdate);

		} catch (Exception e) {
			e.printStackTrace();
			reset();
			return; // a half-written buffer would replace the stored settings
		}

		try {
			dataOut.flush();
			byte[] packed = out.toByteArray();

			// Opened with create set to true, so the first save creates the store.
			if (recordStore == null) {
				recordStore = javax.microedition.rms.RecordStore.openRecordStore(
						storeName, true);
			}

			// The store holds one settings record with id 1, which load() reads; it is overwritten
			// when present and added when the store is empty.
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, packed, 0, packed.length);
			} else {
				recordStore.addRecord(packed, 0, packed.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The store is closed after each save and the field cleared, so the next save or load
			// reopens it.
			try { out.close(); } catch (Exception e) {}
			try { dataOut.close(); } catch (Exception e) {}
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
					recordStore = null;
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * entries is replaced before anything else, so callers get a usable, possibly empty, list even
	 * when the store is missing or empty.
	 */
	public static void load() {
		entries = new Vector();

		if (storeName == null || storeName.equals("")) {
			return;
		}

		java.io.DataInputStream dataIn = null;
		java.io.ByteArrayInputStream inStream = null;

		try {
			if (recordStore == null) {
				recordStore = javax.microedition.rms.RecordStore.openRecordStore(
						storeName, true);
			}

			// A new or empty store leaves every field at its current value; the finally block
			// still closes the store.
			if (recordStore.getNumRecords() == 0) {
				return;
			}

			byte[] data = recordStore.getRecord(1);
			inStream = new java.io.ByteArrayInputStream(data);
			dataIn = new java.io.DataInputStream(inStream);

			userId = readString(dataIn);
			if (userId == null || userId.equals("")) {
				userId = "unknown";
			}

			sourceTag = readString(dataIn);
			checkedFlag = dataIn.readBoolean();
			firstRun = dataIn.readBoolean();

			attemptCount = dataIn.readInt();
			// Values above these limits are treated as a corrupt record and sent to the catch
			// block: attemptCount above 1, maxLevel and level above 6, remindAfterDownload above
			// 1.
			if (attemptCount > 1) {
				loadedOk = loadedFull = false;
				// division by zero forces the recovery path below
				attemptCount = 1 / 0;
			}

			fullScreen = dataIn.readBoolean();
			maxLevel = dataIn.readInt();

			if (maxLevel > 6) {
				loadedOk = loadedFull = false;
				maxLevel = 1 / 0;
			}

			level = dataIn.readInt();
			if (level > 6) {
				loadedOk = loadedFull = false;
				maxLevel = 1 / 0;
			}

			mode = dataIn.readInt();
			stateFlag = dataIn.readBoolean();
			limit = dataIn.readInt();
			pendingFlag = dataIn.readBoolean();
			retryCount = dataIn.readInt();
			lastCheckTime = dataIn.readLong();
			connectionMode = dataIn.readInt();

			remindAfterDownload = dataIn.readInt();
			if (remindAfterDownload > 1) {
				loadedOk = loadedFull = false;
				maxLevel = 1 / 0;
			}

			errorCode = dataIn.readInt();
			updateUrl = readString(dataIn);
			extraInfo = readString(dataIn);

			int count = dataIn.readInt();
			// More than 10 entries marks the record invalid, but reading continues.
			if (count > 10) {
				validFlag = false;
			}

			if (count > 0) {
				for (int i = 0; i < count; i++) {
					int size = dataIn.readInt();
					// Each block is an int length followed by that many bytes, matching the layout
					// save() writes.
					byte[] packed = new byte[size];
					dataIn.read(packed, 0, size);

					DownloadItem item = new DownloadItem(1);
					item.online = true;
					item.setData(packed);
					entries.addElement(item);
				}
			}

			// From here on, a failure no longer discards the fields read above.
			loadedOk = true;

			offsetValue = dataIn.readInt();
			counterValue = dataIn.readInt();
			indexTime = dataIn.readLong();
			pageKeys14 = dataIn.readInt();
			lastType = dataIn.readInt();
			keepLine = dataIn.readInt();
			skin = dataIn.readInt();
			hashCodes = readString(dataIn);
			loadedFull = true;
			updateChannel = readString(dataIn);

			// A record written under a different channel string is flagged invalid and its
			// progress markers are cleared, so a failure on the following read triggers a full
			// reset.
			if (updateChannel != null
					&& updateChannel.indexOf("common") != -1
					&& updateChannel.indexOf("java_beta") == -1) {
				validFlag = true;
			} else {
				validFlag = false;
				loadedOk = loadedFull = false;
			}

			loadedNew = true;
			autoUpdate = dataIn.readInt();

			recordStore.closeRecordStore();
			recordStore = null;

		} catch (Exception e) {
			// Three cases follow. If only the final autoUpdate read fails after a matching
			// channel, loadedFull is true and just updateChannel is dropped. If reading stops in
			// the block after the entries, those fields revert to defaults and entries is emptied.
			// A failure before the entries finish resets everything.
			if (loadedFull) {
				updateChannel = null;
			} else if (!loadedOk) {
				reset();
			} else if (!loadedNew) {
				counterValue = initialCounter;
				offsetValue = 0;
				indexTime = 0L;
				pageKeys14 = AppConfig2.on;
				lastType = 0;
				keepLine = AppConfig2.on;
				skin = 0;
				entries.removeAllElements();
			} else {
				autoUpdate = AppConfig2.on;
			}
		} finally {
			try { dataIn.close(); } catch (Exception e) {}
			try { inStream.close(); } catch (Exception e) {}
			try {
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (Exception e) {}
		}
	}

	/**
	 * Null and empty both become the marker "unknown", which readString turns back into null, so
	 * an empty string comes back as null; write errors are only printed.
	 */
	private static void writeString(String data, java.io.DataOutputStream stream) {
		try {
			if (data == null || data.equals("")) {
				stream.writeUTF("unknown");
			} else {
				stream.writeUTF(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The match ignores case, so any stored casing of the marker reads as null; a read error also
	 * returns null instead of throwing, which lets load() continue with a null field.
	 */
	private static String readString(java.io.DataInputStream stream) {
		try {
			String value = stream.readUTF();
			if (value.toLowerCase().equals("unknown")) {
				return null;
			}
			return value;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes the memory-card directory from the system property, or a fixed drive path when it is
	 * unset. It uses that path only if it exists, is open and writable, and tryStorageDir accepts
	 * it; any other outcome, including exceptions, falls back to searchStorageRoots.
	 */
	public static void findStorageRoot() {
		javax.microedition.io.file.FileConnection fc = null;

		try {
			String path = System.getProperty("fileconn.dir.memorycard");
			if (path == null || path.equals("")) {
				path = "file:///e:/";
			}

			fc = (javax.microedition.io.file.FileConnection) Connector.open(
					path, Connector.READ_WRITE);
			if (fc == null || !fc.exists() || !fc.isOpen() || !fc.canWrite()) {
				if (fc != null) {
					fc.close();
					fc = null;
				}
				searchStorageRoots();
				return;
			}

			fc.close();
			fc = null;

			try {
				if (!tryStorageDir(path)) {
					searchStorageRoots();
				}
			} catch (Exception e) {
				searchStorageRoots();
			}
		} catch (Exception e) {
			searchStorageRoots();
			try {
				if (fc != null) {
					fc.close();
					fc = null;
				}
			} catch (Exception closeError) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Tries candidates in order and stops at the first that tryStorageDir accepts: two fixed drive
	 * paths, then the graphics, photos and music directory properties (unset ones skipped), then
	 * each file-system root and, for a root that fails, the first of its entries that is a
	 * readable, writable directory.
	 */
	private static void searchStorageRoots() {
		try {
			Vector candidates = new Vector();
			candidates.addElement("file:///c:/");
			candidates.addElement("file:///c:/other/");
			candidates.addElement(System.getProperty("fileconn.dir.graphics"));
			candidates.addElement(System.getProperty("fileconn.dir.photos"));
			candidates.addElement(System.getProperty("fileconn.dir.music"));

			for (int i = 0; i < candidates.size(); i++) {
				Object obj = candidates.elementAt(i);
				if (obj != null) {
					String path = obj.toString();
					if (path != null && path.length() > 0) {
						if (tryStorageDir(path)) {
							return;
						}
					}
				}
			}

			Enumeration roots = FileSystemRegistry.listRoots();
			while (roots.hasMoreElements()) {
				String root = "file:///" + roots.nextElement().toString();
				try {
					javax.microedition.io.file.FileConnection fc2 =
							(javax.microedition.io.file.FileConnection) Connector.open(
									root, Connector.READ_WRITE);
					if (tryStorageDir(root)) {
						fc2.close();
						return;
					}

					Enumeration files;
					try {
						files = fc2.list();
					} finally {
						fc2.close();
					}

					while (files.hasMoreElements()) {
						String file = files.nextElement().toString();
						try {
							javax.microedition.io.file.FileConnection fc3 =
									(javax.microedition.io.file.FileConnection) Connector.open(
											root + file, Connector.READ_WRITE);
							if (fc3 == null || !fc3.isDirectory()
									|| !fc3.canWrite() || !fc3.canRead()) {
								if (fc3 != null) {
									fc3.close();
								}
							} else {
								fc3.close();
								if (tryStorageDir(root + file)) {
									return;
								}
								// Whatever tryStorageDir returns, only the first usable
								// subdirectory of a root is tried before moving on to the next
								// root.
								break;
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets storePath to the candidate, then opens the app folder under it, creating it or
	 * replacing a plain file of that name with a directory; returns true only when the folder then
	 * exists and is writable, and false on any exception.
	 */
	private static boolean tryStorageDir(String path) {
		storePath = path;
		javax.microedition.io.file.FileConnection fc = null;

		try {
			fc = (javax.microedition.io.file.FileConnection) Connector.open(
					path + "QQReader/", Connector.READ_WRITE);

			if (!fc.exists()) {
				fc.mkdir();
			} else if (!fc.isDirectory()) {
				fc.delete();
				fc.mkdir();
			}

			if (fc != null && fc.exists() && fc.canWrite()) {
				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Formats as year-month-day, two spaces, then hour:minute, padding single digits with a zero,
	 * so month 3 becomes 03 and hour 9 becomes 09.
	 */
	public static String formatDate(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new java.util.Date(time));

		StringBuffer buf = new StringBuffer();
		buf.append(calendar.get(Calendar.YEAR));
		buf.append("-");

		int month = calendar.get(Calendar.MONTH) + 1;
		if (month < 10) buf.append(0);
		buf.append(month);
		buf.append("-");

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (day < 10) buf.append(0);
		buf.append(day);
		buf.append("  ");

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour < 10) buf.append(0);
		buf.append(hour);
		buf.append(":");

		int minute = calendar.get(Calendar.MINUTE);
		if (minute < 10) buf.append(0);
		buf.append(minute);

		return buf.toString();
	}

	/**
	 * Same padding as formatDate, but with one space before the time and seconds added, giving
	 * year-month-day hour:minute:second.
	 */
	public static String formatDateTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new java.util.Date(time));

		StringBuffer buf = new StringBuffer();
		buf.append(calendar.get(Calendar.YEAR));
		buf.append("-");

		int month = calendar.get(Calendar.MONTH) + 1;
		if (month < 10) buf.append(0);
		buf.append(month);
		buf.append("-");

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (day < 10) buf.append(0);
		buf.append(day);
		buf.append(" ");

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour < 10) buf.append(0);
		buf.append(hour);
		buf.append(":");

		int minute = calendar.get(Calendar.MINUTE);
		if (minute < 10) buf.append(0);
		buf.append(minute);
		buf.append(":");

		int second = calendar.get(Calendar.SECOND);
		if (second < 10) buf.append(0);
		buf.append(second);

		return buf.toString();
	}

	public final void onComplete(HttpRequest request, HttpRequest response) {
	}

	/**
	 * Hides the shelf progress bar on a failed request and repaints so the bar disappears at once.
	 */
	public final void onFailure(HttpRequest request, HttpRequest response) {
		if (ShelfCanvas.progressBar != null) {
			ShelfCanvas.progressBar.setVisible(false);
			MainCanvas.requestRepaint();
		}
	}

	/**
	 * Acts only on command 6 and returns true for every command. The toast is shown when dialogs
	 * are enabled and no update was reported. It is centred horizontally, so a 240-wide screen
	 * with a 100-wide toast gives x 70, and it is raised by getHeight2() above the command bar's
	 * y.
	 */
	public final boolean onProgress(HttpRequest request, HttpRequest response, int cmd) {
		if (cmd == 6 && ShelfCanvas.progressBar != null) {
			ShelfCanvas.progressBar.setVisible(false);

			if (showDialogs && updateType == 0) {
				AppContext.toast.setMessage("当前版本为最新版");
				AppContext.toast.setX(
						(AppContext.getInstance().getWidth() - AppContext.toast.getWidth()) / 2);
				AppContext.toast.setY(
						AppContext.getInstance().commandBar.getY()
								- AppContext.toast.getHeight2());
				AppContext.toast.setVisible(true);
			}

			MainCanvas.requestRepaint();
		}
		return true;
	}

	/**
	 * Each attribute is parsed in its own try, so a missing or malformed one keeps that field's
	 * previous value while the others still update.
	 */
	public static void parseUpdateInfo(PageParser result) {
		try {
			try {
				updateType = Integer.parseInt(
						result.page.getAttribute((Object) "update_type").toString());
			} catch (Exception e) {
			}

			try {
				updateIntro = result.page.getAttribute((Object) "update_intro").toString();
			} catch (Exception e) {
			}

			try {
				updateUrl = result.page.getAttribute((Object) "update_url").toString();
			} catch (Exception e) {
			}

			try {
				updateVersion = result.page.getAttribute((Object) "update_version").toString();
			} catch (Exception e) {
			}

			// A positive updateType opens a dialog. It shows updateIntro when the server sent one;
			// otherwise type 1 gets its own fixed text and button labels, and other types get a
			// text that includes updateVersion.
			if (updateType > 0) {
				MessageBox messageBox = new MessageBox(
						-1,
						updateIntro == null
								? (updateType == 1
										? "检查到有新版本，需要您升级后才能继续使用"
										: ("检查到有新版本：" + updateVersion
												+ "是否立即下载？"))
								: updateIntro,
						updateType == 1 ? "立即升级" : "确定",
						updateType == 1 ? "退出" : "下一次",
						null);
				MainCanvas.getInstance().getCurrentScreen().showDialog(messageBox);
			} else {
				// No update: updateChecked drops to 0 and, if dialogs are enabled, a toast shows
				// updateIntro or a default text.
				updateChecked = 0;

				if (ShelfCanvas.progressBar != null) {
					ShelfCanvas.progressBar.setVisible(false);
				}

				if (showDialogs) {
					if (updateIntro == null || updateIntro.equals("")) {
						AppContext.toast.setMessage("当前版本为最新版");
					} else {
						AppContext.toast.setMessage(updateIntro);
					}

					AppContext.toast.setX(
							(AppContext.getInstance().getWidth() - AppContext.toast.getWidth()) / 2);
					AppContext.toast.setY(
							AppContext.getInstance().commandBar.getY()
									- AppContext.toast.getHeight2());
					AppContext.toast.setVisible(true);
				}
			}

			// Recorded for both outcomes, which restarts the weekly timer that checkWeekly uses.
			lastCheckTime = System.currentTimeMillis();
			MainCanvas.requestRepaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to a fixed default model string when modelName is unset or empty.
	 */
	public static String getModel() {
		if (modelName == null || modelName.equals("")) {
			return "nokia s40 3.0";
		}
		return modelName;
	}

	/**
	 * Reads the digit at position 2*index, so with the default "001122", index 2 reads charAt(4)
	 * and returns 2; an index outside 0 to 2 or a digit outside 0 to 7 gives 0.
	 */
	public static int getHashEven(int index) {
		if (index >= 0 && index <= 2) {
			char ch = hashCodes.charAt(index << 1);
			int value = Character.digit(ch, 10);

			if (value < 0 || value > 7) {
				return 0;
			}
			return value;
		}
		return 0;
	}

	/**
	 * Same as getHashEven but at position 2*index+1; with "001122", index 1 reads charAt(3) and
	 * returns 1.
	 */
	public static int getHashOdd(int index) {
		if (index >= 0 && index <= 2) {
			char ch = hashCodes.charAt((index << 1) + 1);
			int value = Character.digit(ch, 10);

			if (value < 0 || value > 7) {
				return 0;
			}
			return value;
		}
		return 0;
	}

	/**
	 * The image cache is cleared only when the skin actually changes, so re-selecting the current
	 * skin keeps cached images.
	 */
	public static void setSkin(int index) {
		if (skin != index) {
			skin = index;
			ImageCache.clearCache();
		}
	}

	/**
	 * weeklyDue is cleared first and set only when buildUpdateRequest is called. That requires
	 * more than 604800000 ms (7 days) since a recorded check, with auto update on. A check 8 days
	 * ago passes; a lastCheckTime of 0 never does.
	 */
	public static void checkWeekly() {
		try {
			weeklyDue = false;
			long now = System.currentTimeMillis();

			if (now - lastCheckTime > 604800000L && lastCheckTime > 0L
					&& autoUpdate == AppConfig2.on) {
				buildUpdateRequest();
				weeklyDue = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a GET request to the update URL with the version-check header and the singleton as
	 * listener, then submits it through ReportSender. The value submit returns is stored with
	 * setRedirectCount, and QueueWorker later copies it into queueIndex. Returns null if any step
	 * throws.
	 */
	public static HttpRequest buildUpdateRequest() {
		try {
			HttpRequest request = new HttpRequest(AppConfig2.updateUrl, null,
					getInstance(), true);
			request.setOutputStream((OutputStream) null);
			request.setMethod("GET");
			request.setHeader(AppConfig2.checkVerParam, "1");
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			request.setRedirectCount(ReportSender.getInstance().submit(request));
			return request;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
