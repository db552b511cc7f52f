/*
 * Scans a downloaded text file on a background thread for chapter headings and collects each one
 * as a ShelfItem holding its title and start byte offset. start2 launches run, which picks a
 * MATCHES row and a character width from the book's errorCode and splits the bytes into lines. A
 * line is kept when its leading bytes match the chosen row and its decoded text matches pattern1.
 * The SelectionListener receives 1 after every byte and then one final code: 2 on cancel or
 * failure, 3 on low memory, 0 otherwise. The entry vector is emptied right after that final call,
 * so getEntries must be read inside it.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import org.apache.regexp.RE;

public final class TextLoader implements Runnable// txt catalogue parser
 {
  	private String pattern1="\u7b2c\\s{0,6}([\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u96f6\u767e\u58f9\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u62fe0-9\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19\uff10]{1,6})\\s{0,6}[\u7ae0\u8282\u56de\u5377\u7bc7]";
  	private int[][] MATCHES = {
  		  {0xE7-256,0xAC-256,0xAC-256},// 第 in UTF-8
  		  {'{',',',},// 第 in UTF-16BE
   		  {0xB5-256,0xDA-256},// 第 in GB2312
  		  {',','{'},// 第 in UTF-16LE
  		
 	};
    	
	/**
	 * Tracks how far the current line's bytes have matched the chosen MATCHES row; it must equal
	 * the row length when the line ends for the line to be tested.
	 */
	private int matchCount = 0;
 	private DownloadItem theBook = null;
	private SelectionListener _listener = null;
 	
	private Vector lvslt = new Vector();
 	/**
 	 * Checked before each byte, so cancel stops the scan at the next byte; start2 resets it.
 	 */
 	private boolean cancelled = false;
 	private RE rm = null;
 	
  	public TextLoader()
 	 {
  	  	rm = new RE(pattern1);
 	  }
  	
 	
  	public final long getPosition()
 	 {
 		return currentPos;
 	}
	private long currentPos = 0;
  	public final Vector getEntries()
 	 {
 		return lvslt;
 	}
	
	public final void cancel(boolean isActive) 
   	 {
 		this.cancelled= true;
 	 }
	public final void setListener(SelectionListener listener)
     {
 		this._listener = listener;
 	 }
  	public final void start2(DownloadItem theBook)
   	 {
 		this.theBook = theBook;
 		this.cancelled  =false;
  		(new Thread(this)).start();
 	 }
  	
  	public final void run()
  	 {
  		//locate which pattern to use
  		int match2 = 0, unit = 1;// unit: bytes of a character, 2 in UTF-16
  		switch(theBook.errorCode)
		 {
 		  case 8:
  		  case 1:
 		   // errorCode 8 joins byte pairs high-then-low and uses row 1; errorCode 1 joins them
 		   // low-then-high and uses row 3. Codes not listed keep row 0 and one byte per character.
 		   match2 = theBook.errorCode == 8 ? 1 : 3; unit = 2;
  		   break;
  		  case 2:
  		  case 12:
  		  case 14:
 		   match2 = 2;
   		   break; 
  		  case 10:
  		  case 4:
   		   match2 = 0;
   		   break;
  			
		 }
  		FileConnection fc = null;
 		InputStream is = null; boolean lowMemory = false;
 		try
 		 {
 			fc = (FileConnection) Connector.open(theBook.filePath,Connector.READ);
 			is = fc.openInputStream();
 			long entryOffset=0;
			long count = 0;
			int len1 = 0;
			byte[] b1 = new byte[60];
			int prev = 0;// the byte before: a UTF-16 character is it and this one
 			currentPos = 0;
 			// The read buffer is capped at a third of free memory and at theBook.startTime, which
 			// is also the byte count where reading stops.
 			long  maxRead = Runtime.getRuntime().freeMemory()/3;
 			if(maxRead<=3){
 				lowMemory = true;//Out of Memory
 				return ;
 			 }
				
 			
 			byte[] buf = new byte[Math.min((int)theBook.startTime, (int) maxRead)];
 			while(count<theBook.startTime)
 			 {
 				int len = (int) Math.min(buf.length,theBook.startTime-count);
 				if((len = is.read(buf,0,len)) < 0) break;
 				count+= len;
 				for(int i=0;i<len;i++)
 				 {
 					if(cancelled) return;
 					// For two-byte units, the value joins the previous byte with this one in the
 					// order the row needs. A line break counts only at odd positions, where a pair
 					// is complete.
 					int code = unit == 1 ? buf[i] : match2 == 1 ? prev << 8 | buf[i] & 0xFF : buf[i] << 8 | prev;
 					prev = buf[i] & 0xFF;
 					if(code=='\n' && (unit == 1 || (currentPos & 1) == 1))
 					 {
 						len1 -= unit - 1;// the first byte of a UTF-16 line break is not the title's
 						//entry 
  						//check
  						if(len1<b1.length && len1>1 && matchCount == MATCHES[match2].length)
  						 {
   							byte[] b = new byte[len1];
  		  					System.arraycopy(b1, 0, b, 0, b.length);
   							String title = TextDecoder.decode(b,theBook.errorCode);
 							//check if it's title!
  							TextCursor tc = new TextCursor(title);
  							if(rm.match( tc, 0)
   							 	)
  							 {
   								ShelfItem e = new ShelfItem();
									e.setName(title);							
	 							e.setCategory(theBook);
	  							e.setTimestamp(entryOffset);//chapter start
								
								// remove leading spaces
  								String safeTitle = e.getDisplayName();
 								int n = 0;
 		   				  		char ch;
 		   				  		// Strips leading ASCII and full-width spaces before the trim,
 		   				  		// because String.trim only removes characters up to U+0020.
 		   				  		while((ch=safeTitle.charAt(n))==' ' || ch=='　'){
	  		   				  		n++;
   		   				  	
  		   				  		}
    		   				  safeTitle = safeTitle.substring(n, safeTitle.length()).trim();
									e.setName(safeTitle);							
	   												
  		   								

								//add
	  							lvslt.addElement(e);
  							  	// Stops after 100 chapters; the finally block still reports 0 to
  							  	// the listener.
  							  	if(lvslt.size()>=100)					
	  		   				  					return;
  							}
 						 }			
 					  matchCount=0;
 					  len1 = 0;
  					  // The next line starts one byte after the break. Example: with one-byte
  					  // units, a break at position 3 makes the next entry start at 4.
  					  entryOffset =1+this.currentPos;
 					 }else{
 					
  					if(len1<b1.length)
 		   				  { 
  		   				  	
  		   					//entry
   							if( matchCount<MATCHES[match2].length &&  MATCHES[match2][matchCount]==buf[i])
  		   				  		matchCount++;
  	   						else if( matchCount<MATCHES[match2].length && matchCount>0)
 		   				  		matchCount--;
  	   						b1[len1] = buf[i];
   		   				  }
  		   				  len1++;
 		   				  
 					 }
 					
 				 	// Progress is reported once per byte, before currentPos moves past that byte.
 				 	_listener.onSelect(this, 1);
 				 	 	 	
 				 	currentPos++;
 				 }
  			 }
   		 }
 		 catch(SecurityException ex)
 		  {
  			MainCanvas.showNotice();
 		  }
 		 catch(Exception ex )
 		 {
 			ex.printStackTrace();
 			cancelled = true;// no chapter list from a book that could not be read
  		 }
 		 finally
 		 {
 			try
 			 {
 				if(is!=null) is.close();
  				if(fc!=null) fc.close();
 			 }
 			catch(Exception ex){}
 			finally
 			 {
 				if(cancelled) _listener.onSelect(this, 2);
				else	_listener.onSelect(this, lowMemory ? 3 : 0);  			
 				clear();
 			 }
 		 }
   	  }
   	 
  	public final void clear()
 	 {
 		lvslt.removeAllElements();
  		lvslt.setSize(0);
 	 }
  	
	
 }
