/*
 * LabelItem labelled "logout" that spans its parent's width, never runs the focused draw pass, and
 * uses AppConfig2.indexUrl when no hint is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LogoutItem extends LabelItem
{
 	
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
		return "logout";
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
