/*
 * Paints a one-line, touchable text label. Its look comes from the Theme style named by
 * getValue(), and its alignment comes from getLabel2(): "left", "middle" or "right", with left
 * used when the value is null. paint draws the focus frame, an optional marker and the text
 * clipped to the widget. Text too wide for its slot scrolls through TextUtil.scrollText while the
 * label is focused and is ellipsized otherwise. draw repaints only the focused, overflowing case
 * and reports whether it did. measureWidth sizes the label for its parent's layout.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LabelItem extends AbstractWidget implements Labeled 
 {
  	
	private String label2 = null;
	private String text = null;
	private int bgColor = 0x2c87c6;
	private String type;
	/**
	 * Left inset for left-aligned text; it is also added in measureWidth and subtracted from the
	 * width the text may use.
	 */
	private int padding = 9;
	private String hint;
	/**
	 * Ellipsized copy of text, built on the first unfocused overflow paint and reused on later
	 * paints.
	 */
	private String wrappedText;
	public LabelItem()
	 {
 		
		this.setTouchable(true);
	  }
  	public final void setText(String txt)
	 {
		this.text = txt;
		
	 }
 	public String getText()
 	 {
 		return this.text;
 	 }
   	 
   	public void paint(Graphics g) 
 	 {
  		boolean isFocused = this.isFocused();
 		String txt = this.text;
 		int dx = getX()+getIndex();
 	 	int dw = getWidth();
 		if(txt==null || txt.equals("")) return;
 		//styles
 		Theme style = Theme.getStyle(getValue());
 		Font f0 = style.font;
  		font = f0;
 		int col = style.textColor;
 			
		 		//selectable
		 		if(isFocused){
		 			Theme selStyle = Theme.getStyle("focus");
		 			g.setColor(selStyle.fillColor);
		 			// The focus frame is AppConfig2.buttonHeight tall and centred vertically in
		 			// the item, whatever the item's own height.
		 			g.fillRoundRect(dx+1,this.getY()+(this.getHeight2()- AppConfig2.buttonHeight)/2 +1,dw-2,AppConfig2.buttonHeight-2,5,5);
		 			g.setColor(selStyle.focusColor);
		 			g.drawRoundRect(dx,this.getY()+(this.getHeight2()- AppConfig2.buttonHeight)/2,dw-1,AppConfig2.buttonHeight-1,5,5);
		 			col = style.linkColor;//focused item's color is linkcolor
		 		
		 		}
		 		//label2 
		 		LabelItem item = this;
		 		int h = item.padding;
		 		int rx = item.getX() + h + this.getIndex(), ry;
		 		String align = this.getLabel2();
		 		if(align==null) align = "left";
		 		int anchor=Graphics.HCENTER|Graphics.TOP;
		 		// t is the width the text may take before it counts as overflowing.
		 		int t = 0;
		 		if("left".equals(align))
		 		 { 
		 			t = dw-h;
		 			anchor = Graphics.LEFT|Graphics.TOP;
		 			if("14-blue-p-link".equals(value))
		 				rx = dx;
		 		 }
		 		else if("middle".equals(align))
		 		 {
		 			t = dw;
		 			rx = dx +  dw/2 ;
		 			anchor = Graphics.HCENTER|Graphics.TOP;
		 		 }
		 		else if("right".equals(align))
		 		 {
		 			t = dw-1;
		 			rx = dx +   dw - 1;
		 			anchor = Graphics.RIGHT|Graphics.TOP;
		 		 }		 		
		 		ry = this.y+ (item.getHeight2()-f0.getHeight())/2;
		 		
		 	 	// marker for the p-link style
	 		 	if("14-blue-p-link".equals(value))
	 		 	{
	 		 		g.setColor(Theme.getListTextColor());
	 		 		// The marker is style.padding wide and style.margin tall, centred vertically 3
	 		 		// pixels right of rx. Left-aligned text then moves 6+padding to the right, and
	 		 		// every alignment loses 3+padding of usable width.
	 		 		g.fillRect(rx+3,this.getY()+(this.getHeight2()- style.margin)/2,style.padding,style.margin);
	 		 		if("left".equals(align))
	 		 			rx += 6+ style.padding;;
	 		 		t -= 3 + style.padding;
	 		 	}
		 		
		 		g.setColor(col);
		 		g.setFont(f0);
		 		 
		 		//scroll content
		 		saveClip(g);
		 		// Clipping to the item keeps scrolled or long text inside its box; restoreClip
		 		// afterwards puts the caller's clip back.
		 		g.setClip(dx, this.getY(), dw, this.getHeight2());
		 		if(g.getFont().stringWidth(text)>t && isFocused)
		 		 {
		 			// scrollText returns the next offset, which is stored so that each repaint
		 			// advances the scroll.
		 			scrollOffset = TextUtil.scrollText(g,text,dx+h,ry,t,scrollOffset,f0);
		 		 }
		 		else
		 		 {
		 			if(g.getFont().stringWidth(text)>t){
		 				if(wrappedText==null)
		 					wrappedText = TextUtil.ellipsize(text,this.getWidth(),f0);
		 				g.drawString(wrappedText, rx, ry, anchor);
		 				}
		 				else
		 					g.drawString(text, rx, ry, anchor);
		 		 }
		 		this.restoreClip(g);		 			
		 	}	
   	public boolean draw(Graphics g)
 	{
   		// Returns true only when it painted, which happens when the item is focused and its text
   		// is wider than t.
   		boolean isFocused = false;
 		String txt = this.text;
 		int dx = getX()+getIndex();
	 	int dw = getWidth();
	 	if(txt==null || txt.equals("")) return isFocused ;
  		//label2 
 		LabelItem item = this;
 		int h = item.padding;
 		int rx = item.getX() + h + this.getIndex(), ry;
 		String align = this.getLabel2();
 		if(align==null) align = "left";
 		int t = 0;
 		if("left".equals(align))
 		 { 
 			t = dw-h;
 			
 		 }
 		else if("middle".equals(align))
 		 {
 			t = dw-1;
 			rx = dx + 1;
 			
 		 }
 		else if("right".equals(align))
 		 {
 			t = dw-1;
 			rx = dx + 1;
 			
 		 }		 		
 
		
 		//font style
 		String valStyle = this.getValue();
 		Theme style = Theme.getStyle(valStyle);
 		Font f0 = style.font;
 		font  = f0;
 		g.setFont(f0);
 		ry = this.y+ (item.getHeight2()-f0.getHeight())/2;
   		if(g.getFont().stringWidth(txt)>t && isFocused())
 		 {
   			isFocused=true;
 			//rect
 			Theme selStyle = Theme.getStyle("focus");
 			g.setColor(selStyle.fillColor);
 			g.fillRoundRect(dx + 1,this.getY()+(this.getHeight2() - AppConfig2.buttonHeight)/2+1,dw-2, AppConfig2.buttonHeight-2,5,5);
 			g.setColor(selStyle.focusColor);
 			g.drawRoundRect(dx,this.getY()+(this.getHeight2()- AppConfig2.buttonHeight)/2,dw-1, AppConfig2.buttonHeight-1,5,5);
 			g.setColor(style.linkColor);
 			scrollOffset = TextUtil.scrollText(g,txt,rx,ry,t,scrollOffset,f0);		 			
 		}	
   		return isFocused;
 	 }
 	 	 
   	
  	public int measureWidth()
	 {	 
		// A sole child takes the whole parent width. Otherwise the width is text width plus
		// padding plus index, capped at the parent width. Example: 100-pixel text with padding 9
		// and index 0 in a 240-pixel parent gives 109.
		int maxX = this.getParent().getWidth();
		if(this.getParent().children.size()==1)
			return maxX;
		
		int dx = this.font.stringWidth(this.text);
		dx+=this.padding+this.getIndex();
		if(dx>maxX) dx=maxX;
		return dx;
	 }
  	
 	public String getHint()
 	 {
	 	 return hint;
	 }
	final public void setHint(String hint)
 	 {
		this.hint = hint;
	 }
 	public String getLabel()
 	 {
 		if(type!=null)
 			return type;
 		// Falls back to "a" when no type was set.
 		return "a";
 	 }
  	public final void setType(String t)
 	 {
 		 this.type = t;
	 }	
   	public String getValue()
 	 {
	  	String newValue = super.getValue();
		// With no value set, the "14-blue-link" style is used.
		if(newValue==null) newValue ="14-blue-link";
		return newValue;
	 }  	
  	public final void setPadding(int i)
 	 {
 		// A negative padding is ignored and the previous value kept.
 		if(i>=0) this.padding = i;
	 }
 }
