/*
 * Keeps an ordered list of DownloadItem objects, capped by maxSize, and saves items to an RMS
 * record store. All instances share static state: the store name set by the latest constructor, a
 * RecordStore that each storage method opens and closes again, and a Hashtable keyed by filePath
 * that insertAt, addIfAbsent, remove, clear and load keep alongside the list. Each record is a
 * 4-byte length followed by the item's getData bytes; saveRecord writes this layout and load reads
 * it back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BookIndex implements BookList {
	private Vector items;
	private int maxSize;

	private static String storeName;
	private static RecordStore store = null;
	/**
	 * Shared by all instances; a later put with the same filePath replaces the earlier item.
	 */
	private static Hashtable itemsByName;

	public BookIndex(String name, int maxSize) {
		BookIndex.storeName = name;
		this.items = new Vector();
		this.maxSize = 50;
		
		if (itemsByName == null)
			itemsByName = new Hashtable();
	}

	/**
	 * Returns -2 when full, which is checked first, so even moving an item already held is
	 * refused; -1 for a negative position; otherwise the item's final index. On [A,B,C],
	 * insertAt(5, D) appends and returns 3, and insertAt(0, C) moves C to give [C,A,B] and returns
	 * 0. A move does not touch the name map.
	 */
	public final int insertAt(int position, DownloadItem item) {
		if (maxSize != -1 && items.size() >= maxSize)
			return -2;

		if (position < 0)
			return -1;

		int pos = items.indexOf(item);
		if (items.size() == 0) {
			items.addElement(item);
			putItem(item);
			return 0;
		} else if (pos == -1) {
			if (position >= items.size()) {
				items.addElement(item);
				pos = items.size() - 1;
			} else {
				items.insertElementAt(item, position);
				pos = position;
			}
			
			putItem(item);
			return pos;
		} else if (position != pos) {
			items.removeElement(item);

			// After the removal the list is one shorter, so a position equal to the old last index
			// now appends.
			if (position >= items.size()) {
				items.addElement(item);
				return items.size() - 1;
			}
			items.insertElementAt(item, position);

			return position;
		}

		return position;
	}

	/**
	 * Returns -2 when full, the existing index if the item is already held, or the new last index
	 * after appending.
	 */
	public final int addIfAbsent(DownloadItem item) {
		if (maxSize != -1 && items.size() >= maxSize)
			return -2;

		int pos;
		if ((pos = items.indexOf(item)) == -1) {
			items.addElement(item);
			putItem(item);
			return items.size() - 1;
		}

		return pos;
	}

	/**
	 * Returns the item's former index, or -1 if it is absent or null or the list is empty; the
	 * name mapping is dropped before the list element.
	 */
	public final int remove(DownloadItem item) {
		try {
			if (item == null || items == null || items.size() == 0)
				return -1;

			int pos;
			if ((pos = items.indexOf(item)) != -1) {
				removeItem((DownloadItem)items.elementAt(pos));
				items.removeElement(item);
			}
			
			return pos;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	public final void clear() {
		items.removeAllElements(); itemsByName.clear();
	}

	public final Object getItem(int position) {
		try {
			if (items == null)
				return null;
			else if (position < 0 || position >= items.size() || items.size() == 0)
				return null;
			else
				return items.elementAt(position);
		} catch (Exception e2) {
			e2.printStackTrace();
			return null;
		}
	}

	/**
	 * Returning -2 for null keeps that case apart from the -1 of an absent item.
	 */
	public final int indexOf(Object item) {
		if (item == null)
			return -2;
		else
			return items.indexOf(item);
	}

	public final int getCount() {
		return items.size();
	}

	public static void deleteRecord(int recordID) {
		if (storeName == null || storeName.equals(""))
			return;
		
		try {
			if (store == null)
				store = RecordStore.openRecordStore(storeName, true);

			store.deleteRecord(recordID);

		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
			} catch (Exception e2) {}
		}
	}
	
	public static void clearStore() {
		if (storeName == null || storeName.equals(""))
			return;

		try {
			if (store == null)
				store = RecordStore.openRecordStore(storeName, true);
			
			if (store == null || store.getNumRecords() == 0)
				return;
			
			// The name is read before closing because deleteRecordStore needs the store closed;
			// setting store to null afterwards keeps finally from closing it a second time.
			String name = store.getName();
			store.closeRecordStore();
			RecordStore.deleteRecordStore(name);
			store = null;

		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * A recordID of -1 means a new record: item.recordId is taken from getNextRecordID before
	 * addRecord, so it matches the id the record receives. Ids below -1 are ignored, and an empty
	 * store always gets addRecord.
	 */
	public static void saveRecord(int recordID, DownloadItem item) {
		if (storeName == null || storeName.equals(""))
			return;

		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		
		try {
			if (store == null)
				store = RecordStore.openRecordStore(storeName, true);

			if (store == null)
				return;
			else if (recordID < -1)
				return;

			byte[] data;
			if (recordID == -1)
				item.recordId = store.getNextRecordID();
			
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			data = (byte[])item.getData();
			dos.writeInt(data.length);
			dos.write(data, 0, data.length);
			dos.flush();

			if (store.getNumRecords() == 0 || recordID == -1) {
				data = baos.toByteArray();
				store.addRecord(data, 0, data.length);
			} else
				store.setRecord(recordID, data = baos.toByteArray(), 0, data.length);

		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			try {
				if (baos != null) baos.close();
				if (dos != null) dos.close();

				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each record's length prefix sizes the buffer, and insertAt(0) puts every item at the front,
	 * so records come out in reverse enumeration order: A, B, C end up as [C,B,A].
	 */
	public final void load() {
		if (storeName == null || storeName.equals(""))
			return;
		
		// 标志未设置时，不从磁盘加载书籍
		if (!AppConfig.validFlag)
			return;

		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		
		try {
			if (store == null)
				store = RecordStore.openRecordStore(storeName, true);

			if (store == null || store.getNumRecords() == 0)
				return;

			byte[] data;
			RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
			while (enumeration.hasNextElement()) {
				data = enumeration.nextRecord();
				
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				data = new byte[dis.readInt()];
				dis.read(data, 0, data.length);
				DownloadItem item;
				(item = new DownloadItem(1)).setData(data);
				insertAt(0, item);
				putItem(item);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) dis.close();
				if (bais != null) bais.close();

				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Looks up the shared map by filePath; a null or empty path gives null.
	 */
	public static DownloadItem getItem(String filePath) {
		if (filePath == null || filePath.equals(""))
			return null;
		else if (itemsByName.containsKey(filePath))
			return (DownloadItem)itemsByName.get(filePath);
		else
			return null;
	}
	
	public static void putItem(DownloadItem item) {
		if (item == null)
			return;
		
		itemsByName.put(item.filePath, item);
	}
	
	public static void removeItem(DownloadItem item) {
		if (item == null)
			return;
		
		if (itemsByName.containsKey(item.filePath))
			itemsByName.remove(item.filePath);
	}

	public final boolean contains(DownloadItem item) {
		return items.contains(item);
	}
	
	public final int size() {
		return this.maxSize;
	}
}
