/*
 * Builds and draws a notice panel docked at the bottom of the screen, with a title block and a
 * check-box line. The constructor wraps both strings to the screen width, sizes the panel from the
 * number of wrapped lines and places it just above the current screen's command bar. paint then
 * centres the text block and draws the box beside the second block, filling it when
 * AppConfig.enabledB is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AlertDialog  extends Widget 
 {
	private String[] alertLines = null;
	/**
	 * Extra pixels under each text line; the height estimate and paint both step by font height
	 * plus this value per line.
	 */
	private int spacing = 2;
	/**
	 * w and h are the check box size; the second text block is wrapped and drawn w+2 pixels
	 * further right to leave room for the box.
	 */
	private int w=10;
	private int h = 10;
	private String[] warningLines;
	public AlertDialog(int kind,String title,String checkText,String leftLabel,String rightLabel,MenuHost menuHost)
	 {
		this.kind = 7;
		this.menuHost = menuHost;
	 	BaseScreen frame = MainCanvas.getInstance().getCurrentScreen();
	 	this.setWidth(frame.getWidth());
		if(title==null || title.equals(""))
		{
			title= "error" ;
			
		}
		warningLines = TextUtil.wrapText(title, AppConfig2.smallFont, getWidth()-10,true);
		if(checkText==null || checkText.equals("")) checkText="error";
		// Wrapped 2 pixels narrower than the title, plus the box width, to match the x offset
		// paint gives these lines.
		this.alertLines = TextUtil.wrapText(checkText, AppConfig2.smallFont, getWidth()-12-w,true);
		int k = warningLines.length+alertLines.length;
		int dy = (AppConfig2.smallFont.getHeight()+this.spacing)*k;
		// Example: three lines of a 14-pixel font need (14+2)*3+2 = 50, so on a screen whose
		// getHeight2() is 320 the panel takes the quarter-height floor of 80.
		this.setHeight(Math.max(frame.getHeight2()/4,dy+this.spacing));
		this.setX(0);
		// Y is set after the height so the panel's bottom edge lands on the command bar's top
		// edge.
		this.setY(frame.commandBar.getY()-this.getHeight2());
 		this.setLeftLabel(leftLabel);
 		this.setRightLabel(rightLabel);
	}
 	
 	public final void paint(Graphics g)
 	 {
 		g.setColor(AppConfig2.shelfPalette[AppConfig.skin]);
 		g.fillRect(this.getX(), this.getY(), this.getWidth(), this.getHeight2());
 		if(warningLines==null) return;
 		g.setColor(AppConfig2.sepiaPalette[AppConfig.skin]);
 		g.setFont(AppConfig2.smallFont);
 		int maxWidth = 0;
 		for(int i=0;i<warningLines.length;i++)
 		 {
 			int _w = AppConfig2.smallFont.stringWidth(warningLines[i]);
 			if(_w>maxWidth) maxWidth=_w;
 		 }
 		for(int i=0;i<alertLines.length;i++)
  		 {
  			int _w = AppConfig2.smallFont.stringWidth(alertLines[i]);
  			if(_w>maxWidth) maxWidth=_w;
  		 }
   		int j = (warningLines.length+alertLines.length)*(AppConfig2.smallFont.getHeight()+this.spacing);
  		int dy = (this.getHeight2()-j)/2+ this.getY();
  		// Centring on the widest line of either block keeps both blocks and the box on one left
  		// edge.
  		int left = (this.getWidth()-maxWidth)/2+this.getX();
 		for(int i=0;i<(warningLines.length);i++) 	  g.drawString(warningLines[i], left, dy+i*(AppConfig2.smallFont.getHeight()+this.spacing), Graphics.TOP|Graphics.LEFT);
 		dy +=warningLines.length*(AppConfig2.smallFont.getHeight()+this.spacing);
 		
  		// draw text
  		int x = left+this.w+2;
  		for(int i=0;i<alertLines.length;i++) 	  g.drawString(alertLines[i], x, dy+i*(AppConfig2.smallFont.getHeight()+this.spacing),Graphics.TOP| Graphics.LEFT);		 	
   		// dy now points at the first check line; shifting it by half the gap between line height
   		// and box height centres the box beside that line.
   		dy +=(AppConfig2.smallFont.getHeight()-this.h)/2;
   		// check box
   		g.setColor(AppConfig2.readerPalette[AppConfig.skin]);
   		g.drawRect(left, dy, this.w-1, this.h-1);
   		g.setColor(AppConfig2.pageBgPalette[AppConfig.skin]);
   		g.fillRect(left+1,dy+1,this.w-2, this.h-2);
   		if(AppConfig.enabledB)
   			{
   				g.setColor(AppConfig2.readerPalette[AppConfig.skin]);
   				g.fillRect(left+2,dy+2,this.w-4, this.h-4);
   			}
   		 
   	}
 	
 }
