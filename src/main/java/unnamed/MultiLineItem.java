/*
 * Groups MenuList children into one selectable entry. When unfocused, only the first child is
 * painted and measured; when focused, every child is stacked vertically at the container's width
 * under a single focus frame. getHeight2 follows the same split, so layout reserves either one
 * child's height or the sum of all of them. paint and getHeight2 cast each child to MenuList.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MultiLineItem extends Container implements Labeled
{	
  	
	private String title;
 	/**
 	 * The focused and unfocused heights are each computed on their first request and then reused;
 	 * 0 means not yet computed.
 	 */
 	private int cachedHeight = 0;
 	private int singleLineHeight = 0;
 	
   	public final void paint(Graphics g)
 	{
 	    if(isFocused())
 		 {
 			Theme selStyle = Theme.getStyle("focus");
 			
			int tlen=this.children.size();
 			if(tlen>1){
 				
	 			int dx = this.getX();
	 			int dy = this.getY();
	 			int dw = this.getWidth();
				
	 			g.setColor(selStyle.fillColor);
	 			// With several children the frame is tlen*(buttonHeight-3) tall. For example, 3
	 			// children with buttonHeight 30 give 81, and the fill is 2 pixels smaller.
	 			g.fillRoundRect(dx+1,dy+1,dw-2,tlen*(AppConfig2.buttonHeight-3)-2,5,5);
	 			g.setColor(selStyle.focusColor);
	 			g.drawRoundRect(dx,dy,dw-1,tlen*(AppConfig2.buttonHeight-3)-1,5,5);
			 
 			}
 			else {
 				
	 			int dx = this.getX();
	 			int dy = this.getY();
	 			int dw = this.getWidth();
				
	 			g.setColor(selStyle.fillColor);
	 			g.fillRoundRect(dx+1,dy+1,dw-2,AppConfig2.buttonHeight-2,5,5);
	 			g.setColor(selStyle.focusColor);
	 			g.drawRoundRect(dx,dy,dw-1,AppConfig2.buttonHeight-1,5,5);
 			}
	 			int cw = getWidth();
	 			
	 		   	int py = this.getY();
	 		   	for(int i=0;i<tlen;i++)
			  	 {
	 		 		MenuList obj = (MenuList) this.children.elementAt(i);
					{
			 			// Each child is repositioned before painting, so its place follows the
			 			// container's current origin.
			 			obj.setPosition(this.getX(), py);
			  			obj.setWidth(cw);
			 			obj.paint(g);
				  		py+=obj.getHeight2();
			  		}
			  			
			 	 }
  		 }
 		else
 		{
 				
  			 {
   	 			 MenuList obj = (MenuList) this.children.elementAt(0);					 
  	 			obj.setPosition(this.getX(), this.getY());
	  			obj.setWidth(this.getWidth());
  	 			obj.paint(g);
 			  }
 		 }
 	}
   	public final boolean draw(Graphics g)
 	 {
 		return false;
 	 }
 	
 	public final int getHeight2()
 	 {
 		
  		int newHeight = 0;
 		if(isFocused())
 		 {
 			if(cachedHeight>0)
 				newHeight = cachedHeight;
 			else
 		 	 {
 		 		int count = this.children.size();
 		 		for(int i=0;i<count;i++)
 		 		 {
 		 			MenuList obj = (MenuList) this.children.elementAt(i);
 		  			newHeight+=obj.getHeight2();
 		 		  }
 		 		cachedHeight = newHeight;
 		 	}
 		 }
 		else
 		 {
 			if(singleLineHeight>0)
 				newHeight = singleLineHeight;
 			else
 		 	 { 
 				MenuList obj = (MenuList) this.children.elementAt(0);
  	  			newHeight=obj.getHeight2();
 				singleLineHeight = newHeight;
 			}
 			
 		 }
		// Storing the result in height keeps that field in step with what getHeight2 reports.
		this.height = newHeight;
 		return this.height;
 	 }

 	public final String getHint()
  	 {
 		return this.title;
 	}
   	 final public void setTitle(String t)
 	 {
 		 this.title = t;
 	 }
    	public final String getLabel()
 	 {
 		return "mulline";
 	 } 	
 	public final void setSelectable(boolean selectable)
	 {
  		setTouchable(selectable);
	 }	
}
