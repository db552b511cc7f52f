/*
 * Button labelled "login" that fills its parent's width, paints as the base button with no extra
 * draw pass, and falls back to AppConfig2.indexUrl as its hint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoginItem extends ButtonWidget
{
 	
 	public final int getHeight2()
 	 {
 		return super.getHeight2();
	}
 	 
	public final void paint(Graphics g) 
 	{
 		super.paint(g);
 	 }
	public final boolean draw(Graphics g)
 	 {
 		return false;
 	}

	public final String getLabel()
	 {
		return "login";
	}
	
	public final int measureWidth()
	 {
		return getParent().getWidth();
	 }	 
	public final String getHint()
 	{
	 	String s = super.getHint();
	 	if(s==null) s = AppConfig2.indexUrl;
 		return s;
	 }
	
	
}
