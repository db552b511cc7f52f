/*
 * Keeps the list of DownloadItem tasks and forwards start, pause, delete and clear to a
 * DownloadQueue created with it. It also receives state changes as that queue's TaskListener.
 * State 4 moves a finished item to the bookshelf: it is removed from the list, its file path is
 * fixed, and it is recorded in BookIndex and BookshelfStore. It may then be shown to the user.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class TaskQueue implements TaskListener {
	private Vector items = new Vector();
	public DownloadQueue scheduler = new DownloadQueue(this);

	public int size() {
		return items.size();
	}

	public BookDownloadInfo getItem(int i) {
		return (BookDownloadInfo) items.elementAt(i);
	}

	public TaskQueue() {
		scheduler.setTaskList(this);
	}

	/**
	 * State 0 sets the loading flag. State 3 marks the item 104 and sets loading. States 1 and 5,
	 * and any other code, do nothing. Exceptions are printed.
	 */
	public void onStateChanged(BookDownloadInfo task,int state) {
		try {
			DownloadItem item = (DownloadItem) task;
			switch (state) {
			case 0:
				ShelfCanvas.loading = true;
				break;
			case 3:
				item.state = 104;
				ShelfCanvas.loading = true;
				break;
			case 4:
				items.removeElement(item);
				item.addedTime = System.currentTimeMillis();
				if (item.gzipped) {
					item.zipped = true;
				}
				if (!item.usesLocalName) {
					BookIndex.removeItem(item);
					item.filePath = task.getTempFilePath();
				}
				// Renaming drops the last four characters of the file name. For example,
				// "/books/a.txt.tmp" becomes "a.txt" with the path "/books/a.txt". Rename errors
				// are ignored, and the connection is closed in finally.
				if (!item.gzipped) {
					BookIndex.removeItem(item);
					FileConnection fc = null;
					try {
						fc = (FileConnection) Connector.open(item.filePath,
								Connector.READ_WRITE);
						if (fc != null && fc.exists()) {
							fc.rename(item.filePath.substring(
									item.filePath.lastIndexOf('/') + 1,
									item.filePath.length() - 4));
							item.filePath = item.filePath.substring(0,
									item.filePath.length() - 4);
						}
					} catch (Exception e) {

					} finally {
						if (fc != null)
							fc.close();
					}
				}
				AppContext.getInstance().bookshelfTab.appendBook(item, false);
				HttpRequest.createStores(item);
				item.state = 105;
				item.startTime = task.totalBytes;

				if (!item.gzipped) {
					BookIndex.putItem(item);
				}

				if (!item.usesLocalName) {
					BookIndex.putItem(item);
				}

				BookshelfStore.saveBook(item);

				// Shows the book only on tab 0, with no pending display and the reminder setting
				// on.
				if (MainCanvas.getInstance().tabIndex == 0
						&& MainCanvas.pendingDisplay == null
						&& AppConfig.remindAfterDownload == AppConfig2.on) {

					AppContext context = AppContext.getInstance();
					if (ShelfCanvas.progressBar.isVisible()) {
						// keep the loading flag set and skip the repaint
						break;
					}

					if (context.overlay != null) {
						AppContext.overlay.cancel(); AppContext.overlay = null;
					}
					AppContext.getInstance().bookshelfTab
							.showDownloaded(item);

				}
				ShelfCanvas.loading = false;
				MainCanvas.requestRepaint();
				break;

			case 1:
			case 5:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets extraInfo, then scans the list. An item in state 100 returns true at once, and sets
	 * extraInfo to its path only if haspending is true. Otherwise any item in state 101 makes the
	 * result true, with extraInfo holding the first such path. An exception returns false.
	 */
	public boolean hasPendingItems(boolean haspending) {

		try {
			boolean pending = false;
			DownloadItem item = null;
			AppConfig.extraInfo = null;
			for (int i = 0; i < items.size(); i++) {
				item = (DownloadItem) items.elementAt(i);
				if (item.state == 101) {
					pending = true;
					if (AppConfig.extraInfo == null) {
						AppConfig.extraInfo = item.filePath;
					}
				}
				if (item.state == 100) {
					if (haspending) {
						AppConfig.extraInfo = item.filePath;
					}
					return true;
				}
			}
			return pending;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void addItem(DownloadItem item) {
		items.addElement(item);
	}

	public void removeItem(DownloadItem item) {
		items.removeElement(item);
	}

	public void startItem(DownloadItem item) {
		scheduler.resumeTask(item);
	}

	public void pauseItem(DownloadItem item) {
		scheduler.cancelTask(item);
	}

	public void clear() {
		try {
			scheduler.cancelAll();
			AppConfig.extraInfo = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteItem(DownloadItem item) {
		scheduler.deleteTask(item);
	}
}
