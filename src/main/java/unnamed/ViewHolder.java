/*
 * Owns the reader's single PageView and forwards navigation, zoom, scrolling and painting to it.
 * open or load creates a TextPager on first use and opens the book in it with AppConfig sizes and
 * colours chosen by skin. release drops the view, so the next open builds a fresh one. Most
 * forwarding methods skip the call when no view exists and print and swallow exceptions. The
 * colour, zoom, scrollBy and paint methods call the view directly, so open or load must run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ViewHolder 
 {
 	private PageView mtv = null;
 	
 	public final boolean open(DownloadItem book,int width,int height)
 	 {
 		if(book==null) return false;
 		boolean returnBool = false;
 		
 		try
 		 {
 			// Only fileType 1 gets a view. Any other type reports success without creating one, so
 			// the guarded calls that follow do nothing.
 			switch(book.fileType)
 			  {
 			  	case 1:
 			  	 {
 			  	 	if(mtv == null)
 		  			 	mtv = new TextPager();	
  		  			// The text colour comes from the night palette at getHashOdd(skin) and the
  		  			// background from the day palette at getHashEven(skin), in PageView.open's
  		  			// parameter order.
  		  			returnBool = mtv.open(book,AppConfig.mode,AppConfig.limit,AppConfig2.nightPalette[AppConfig.getHashOdd(AppConfig.skin)],AppConfig2.dayPalette[AppConfig.getHashEven(AppConfig.skin)],width,height);
 		   	  	  	break;
 			  	 }
				default:
					returnBool = true;
 			  }
 			 	
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
			returnBool = false;
 		 }
 		return returnBool;
 	 }
 	public final void start()
  	 {
 		try
 		 {
 			if(mtv!=null)
 				mtv.start();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }
 	public final void release()
   	 {
 		try
 		 {
 			if(mtv!=null)
 			{
 				mtv.release();
 				// Clearing the field after release keeps later calls from reaching the released
 				// view.
 				mtv = null;
 			}
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }

	public void clearCache()
  	 {
 		try
 		 {
 			if(mtv!=null)
 				mtv.clearCache();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }
	public void pageDown()
 	 {
 		try
 		 {
 			if(mtv!=null)
 				mtv.pageDown();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }
	public void firstPage()
	 {
 		try
 		 {
 			if(mtv!=null)
 				mtv.firstPage();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }
	public void lastPage()
	 {
 		try
 		 {
 			if(mtv!=null)
 				mtv.lastPage();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }	
	public void pageUp()
	 {
 		try
 		 {
 			if(mtv!=null)
 				mtv.pageUp();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }
	public void lineDown()
 	 {
 		try
 		 {
 			if(mtv!=null)
 				mtv.lineDown();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }	
	public void lineUp()
 	 {
 		try
 		 {
 			if(mtv!=null)
 				mtv.lineUp();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }
	public final boolean isAtTop()
     {
 		try
 		 {
 			if(mtv==null) return false;
  			return mtv.isAtTop();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 			return false;
 		 }
 	 }
	public final boolean isAtBottom()
 	 {
  		try
 		 {
  			if(mtv==null) return  false;
 			return mtv.isAtBottom();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 			
 			return false;
 		 }
 	 }
	public void setCursor(int x,int y)
  	 {
 		try
 		 {
 			if(mtv!=null)
 				mtv.setCursor(x,y);
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }
	public void scrollTo(boolean isGlobal,int type,int maxLength)
  	 {
 		try
 		 {
 			if(mtv!=null)
 				mtv.scrollTo(isGlobal,type,maxLength);
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }
	
	public final int getTextColor()
  	 {
 		return mtv.getTextColor();
 	 }
  	public final int getBackgroundColor()
 	 {
 		return mtv.getBackgroundColor();		
 	 }
	
	public void zoomTo(int dir,int h)
     {
 		try
 		 {
 			if(mtv!=null)
 				mtv.zoomTo(dir,h);
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 		 }
 	 }
  	/**
  	 * The arguments are passed through in order as changePic, w and h.
  	 */
  	public void animateTo(boolean direction,int limit,int speed) 
  	 {
  		try
		 {
  			if(mtv!=null)
 				mtv.animateTo(direction,limit,speed);
		 }
		catch(Exception ex)
		 {
			ex.printStackTrace();
		 }
 	 }
	
   	public final long getOffset() 
  	 {
  		try
		 {
  			// -1 means no offset is available, either because there is no view or because the view
  			// threw.
  			if(mtv==null) return -1;
 			return mtv.getOffset();
		 }
		catch(Exception ex)
		 {
			ex.printStackTrace();
			return -1;
		 }
 	 }
  	public final String getTitle()
 	 {
 		try
 		 {
 			// Returns "unknown" when no view exists, but null when the view throws.
 			if(mtv==null) return "unknown";
 			return mtv.getTitle();
 		 }
 		catch(Exception ex)
 		 {
 			ex.printStackTrace();
 			return null;
 		 }
 	 }

 	public final void setZoom(float f) 
   	 {
		mtv.setZoom(f);;
 	 }
   	
 	public final float getZoom()
	 {
		return mtv.getZoom();
	 }
   	
  	//scroll
 	public final void scrollBy(int keyCode, int gameCode, boolean isRepeat)
 	 {
 		// Forwards keyCode and gameCode as the x and y arguments and always passes true for force,
 		// whatever isRepeat is.
 		mtv.scrollBy(keyCode,gameCode,true);
	}	
   	/**
   	 * Sets up the view and calls open just as open does, but with no fileType check and no
   	 * exception handling, and the result of open is discarded.
   	 */
   	public final void load(DownloadItem book,int width,int height)
  	 	 {
 		if(mtv == null)
 			mtv = new TextPager();	
 		mtv.open(book,AppConfig.mode,AppConfig.limit,AppConfig2.nightPalette[AppConfig.getHashOdd(AppConfig.skin)],AppConfig2.dayPalette[AppConfig.getHashEven(AppConfig.skin)],width,height);
	}
	final public void paint(Graphics g,int offset) 
 	 {
 		mtv.paint(g,offset);
 		
	}
 }
