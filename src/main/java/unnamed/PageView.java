/*
 * Abstract contract for a paged book view. open loads a book with font, spacing, colour and
 * viewport settings, start begins display and paint renders it. The other methods move by page or
 * line, zoom, scroll and report position. ViewHolder holds one instance, creates a TextPager for
 * it and forwards its calls here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PageView
 {
  	public abstract boolean open(DownloadItem book,int fontSize,int spacing,int textColor,int backgroundColor,int width,int height);
	public abstract void paint(Graphics g,int state);
   	public abstract void firstPage();
   	public abstract void pageDown();
   	public abstract void lastPage(); 
  	public abstract void pageUp();
  	public abstract void lineDown();
  	public abstract void lineUp();
  	public abstract void zoomTo(int dir,int w);
   	public abstract void clearCache();
  	public abstract float getZoom();
  	public abstract void setZoom(float f);
  	public abstract void scrollBy(int x,int y,boolean force);
  	public abstract void setCursor(int x,int y);
  	public abstract void scrollTo(boolean is_global,int x,int y);
  	public abstract void animateTo(boolean changePic,int w,int h);
   	public abstract long getOffset();
   	public abstract boolean start();
   	public abstract int getBackgroundColor();
   	public abstract int getTextColor();
  	public abstract String getTitle();
 	public abstract boolean release();
  	public abstract boolean isAtBottom();
   	public abstract boolean isAtTop();
 }
