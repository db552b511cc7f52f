/*
 * Holds the settings of a network request through plain accessors: url, method, headers, cookie,
 * body, redirect count, output stream and offset. Separately, static helpers keep lists of
 * ShelfItem in two RMS record stores, "marker" and "chapter". createStores must run first: it adds
 * one record to each store and saves the record ids in the Triplet's first and second slots, which
 * every later read and write reuses. The third slot holds the index of the last marker. Each
 * record is an int count followed, per item, by three UTF strings (name, author, cover) and a long
 * timestamp.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HttpRequest {
	int state;
	
	public int timeout;
	
	private String cookie;
	
	private String url;
	
	private String baseUrl;
	
	private String method;
	
	private int redirectCount;
	
	public Listener callback;
	
	private byte[] body;
	//请求头
	private Hashtable headers;
	
	private boolean keepAlive;
	
	private OutputStream outputStream;
	
	long contentLength;
	
	long timestamp;
	
	private long offset;
	

	public HttpRequest(){
	}
	
	/**
	 * Passes null for the body and false for keepAlive to the four-argument constructor.
	 */
	public HttpRequest(String _url, byte[] _body, Listener _callback)
	{
		this(_url, null, _callback, false);
	}

	public HttpRequest(String _url, byte[] _body, Listener _callback, boolean _keepAlive)
	{
		state = 1;
		timeout = 50;
		cookie = null;
		method = "GET";
		redirectCount = 0;
		headers = new Hashtable();
		keepAlive = false;
		outputStream = null;
		contentLength = 0;
		timestamp = 0;
		offset = 0;
		url = _url;
		// baseUrl starts as the whole url, so it equals getUrl() until setBaseUrl changes it.
		if (_url != null)
			baseUrl = _url.substring(0, _url.length());
		else
			baseUrl = null;
			
		callback = _callback;
		if (_body==null)
			body = null;
		else
		{
			body = new byte[_body.length];
			System.arraycopy(_body, 0, body, 0, body.length);
		}
		body = null;
	}
	
	
	
	public final String getUrl(){
		return url;
	}
	
	public final void setBaseUrl(String _baseUrl){
		baseUrl = _baseUrl;
	}
	
	public final String getBaseUrl(){
		return baseUrl;
	}
	
	public final byte[] getBody(){
		return body;
	}
	
	public final void setBody(byte[] _body){
		body = _body;
	}
	
	public final void setKeepAlive(boolean _keepAlive){
		keepAlive = _keepAlive;
	}
	
	public final boolean isKeepAlive(){
		return keepAlive;
	}
	
	public final int getRedirectCount(){
		return redirectCount;
	}
	
	public final void setRedirectCount(int _count){
		redirectCount = _count;
	}
	
	public final void setCookie(String _cookie){
		cookie = _cookie;
	}
	
	public final String getCookie(){
		return cookie;
	}
	
	public final String getMethod(){
		return method;
	}
	
	public final void setMethod(String _method){
		method = _method;
	}
	
	public final int getState(){
		return state;
	}
	
	public final long getContentLength(){
		return contentLength;
	}
	
	public final long getTimestamp(){
		return timestamp;
	}

	public final void setHeader(String key/*信息头属性*/, String val/*信息头数据*/){
		headers.put(key, val);
	}
	
	public final String getHeader(String key){
		String value = (String)headers.get(key);
		return value;
	}
	
	public final Enumeration getHeaders(){
		return headers.keys();
	}
	
	public final OutputStream getOutputStream(){
		return outputStream;
	}
	
	public final void setOutputStream(OutputStream _outputStream){
		// Only the first stream is kept: once outputStream is non-null, later calls are ignored,
		// including calls with null.
		if (outputStream == null)
			outputStream = _outputStream;
	}
	
	public final long getOffset(){
		return offset;
	}
	
	public final void setOffset(long _offset){
		offset = _offset;
	}
	
	/**
	 * Seeds the marker store with one ShelfItem flagged recent and the chapter store with an empty
	 * list (count 0). It resets the last-marker index to 0 and records both new record ids in the
	 * Triplet.
	 */
	public static void createStores(Triplet category) throws RecordStoreException
	{
		ShelfItem marker = new ShelfItem();
		marker.markRecent(true);
		category.setThird(0);
		//创建marker存储
		RecordStore store_marker = RecordStore.openRecordStore("marker", true);
		byte[] data = serialize(new ShelfItem[] { marker });
		category.setFirst(store_marker.addRecord(data, 0, data.length));
		store_marker.closeRecordStore();
		//创建chapter存储
		RecordStore store_chapter = RecordStore.openRecordStore("chapter", true);
		data = serialize(null);
		category.setSecond(store_chapter.addRecord(data, 0, data.length));
		store_chapter.closeRecordStore();
	}
	
	/**
	 * Any failure, including a missing store or a bad record id, is printed and turned into a null
	 * return.
	 */
	public static ShelfItem[] loadChapters(Triplet category)
	{
		try //加载章节
		{
			return readRecords("chapter", category.getSecond(), category);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static ShelfItem[] loadMarker(Triplet category)
	{
		try {
			ShelfItem[] markers = readRecords("marker", category.getFirst(), category); //加载marker
			// Slot 0 of the marker list is always re-flagged as recent after loading. If
			// readRecords returns null, the NullPointerException here is caught and null is
			// returned.
			markers[0].markRecent(true);
			return markers;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**读取存储好的函数**/
	private static ShelfItem[] readRecords(String recordStoreName, int index, Triplet category) throws RecordStoreException, IOException 
	{
		ShelfItem[] items;
		{
			// When AppConfig.validFlag is false, this returns null before any store is opened, so
			// callers must handle null.
			if (!AppConfig.validFlag) return null;
			RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
			
			byte[] data = store.getRecord(index);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			// The read order must match serialize exactly: count first, then per item name,
			// author, cover and timestamp.
			items = new ShelfItem[dis.readInt()];
			for (int i=0; i<items.length; i++)
			{
				ShelfItem si = new ShelfItem();
				si.setName(dis.readUTF());
				si.setAuthor(dis.readUTF());
				si.setCover(dis.readUTF());
				si.setTimestamp(dis.readLong()); //时间
				items[i] = si; //放入列表
			}
			dis.close();
			bais.close();
			
			// Every loaded item is tied to the Triplet it was read through.
			for (int i=0; i<items.length; i++)
				items[i].setCategory(category);

			store.closeRecordStore();
		}
		return items;
	}
	
	/**
	 * Loads the whole marker list, replaces element 0 with item and writes the full list back to
	 * the same record.
	 */
	public static void setMarker(Triplet category, ShelfItem item)
	{
		ShelfItem[] markers =loadMarker(category); //加载marker
		markers[0] = item; //设置marker
		writeMarker(category, markers); //写入列表

	}
	
	/* 返回值：已满 3，重复 0，失败 2，成功 4 */
	public static int addBookmark(Triplet category, ShelfItem item)
	{
		// The third slot is the last marker index, so 10 means slot 0 plus ten added entries; the
		// list is full and nothing is read.
		if (category.getThird()==10)
		{
			return 3;
		}
		
		try {
			// A null from loadMarker makes the loop throw, which the catch below reports as
			// failure (2).
			ShelfItem[] chapters = loadMarker(category); //加载marker
			
			//防止重复添加
			for (int i=0; i<chapters.length; i++)
			{
				// The duplicate check compares trimmed display names against every stored entry,
				// including slot 0.
				if (chapters[i].getDisplayName().trim().equals(item.getDisplayName().trim()))
				{
					return 0;
				}
			}
			
			ShelfItem[] newChapters = new ShelfItem[chapters.length + 1]; //数组长度加一
			for (int i=0; i<chapters.length; i++) //复制原列表
			{
				newChapters[i] = chapters[i];
			}
			
			newChapters[chapters.length] = item; //新项放在末尾
			
			writeMarker(category, newChapters); //写入列表
			// For example, a list holding only slot 0 (index 0) grows to length 2, so the stored
			// index becomes 1.
			category.setThird(newChapters.length - 1); //记录末项下标
			return 4;
		} catch (Exception e) {
			return 2;
		}
	}
	
	public static void writeChapters(Triplet category, ShelfItem[] items)
	{
		try {
			RecordStore store = RecordStore.openRecordStore("chapter", false);
			byte[] data = serialize(items);
			store.setRecord(category.getSecond(), data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null array is written as a count of 0, which is how createStores makes the empty chapter
	 * record. IOException is rethrown unchecked, so callers see it as a RuntimeException.
	 */
	private static byte[] serialize(ShelfItem[] items)
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			final int length = items==null?0:items.length;
			dos.writeInt(length);
			for (int i=0; i<length; i++)
			{
				ShelfItem item = items[i];
				dos.writeUTF(item.getDisplayName());
				dos.writeUTF(item.getAuthor());
				dos.writeUTF(item.getCover());
				dos.writeLong(item.getTimestamp());
			}
			
			dos.close();
			baos.close();
			byte[] data = baos.toByteArray();
			return data;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	
	/**
	 * Overwrites the record whose id was saved in the first slot by createStores; errors are only
	 * printed.
	 */
	private static void writeMarker(Triplet category, ShelfItem[] items)
	{
		try {
			RecordStore store = RecordStore.openRecordStore("marker", false);
			byte[] data = serialize(items);

			store.setRecord(category.getFirst(), data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
