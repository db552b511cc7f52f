package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bordered text box: three nested fills, then wrapped lines with 1 pixel spacing and a 4 pixel
 * inset.
 */
public final class TextPanel extends Widget
 {
  	private String[] lines = null;
 	private boolean changed = false;
 	
 	public TextPanel()
 	 {	
	  }
 	
  	public TextPanel(int panelKind,String title,String content,MenuHost menuHost) 
  	 {
  		super(title,content);
  		this.kind = panelKind;
  		this.menuHost = menuHost;	
  	 }
	public final void setText(String text,boolean extra) 
  	 {
		// 8 = 4 pixels of inset on each side.
		int txW = this.getWidth()-8;
		this.lines=TextUtil.wrapText(text,AppConfig2.smallFont,txW,true);
		// e.g. 3 lines of a 12 px font: 3*13+8 = 47.
		int h = lines.length*(AppConfig2.smallFont.getHeight()+1)+8;//line spacing is 1
		if(getHeight2()<h)
			setHeight(h);			
	  }

	
	public final void paint(Graphics g) 
	 {
		// paint border
	    g.setColor(AppConfig2.toolbarPalette[AppConfig.skin]);
	    g.fillRect(getX(), getY(), getWidth(), getHeight2());
	    g.setColor(AppConfig2.menuPalette[AppConfig.skin]);
	    g.fillRect(getX() + 1, getY() + 1, getWidth() - 2, getHeight2() - 2);
	    g.setColor(AppConfig2.progressPalette[AppConfig.skin]);
	    g.fillRect(getX() + 2, getY() + 2, getWidth() - 4, getHeight2() - 4);
	    //start draw
	    int rx = this.x+4;
	    // lines is null until setText runs, so setText must come before paint.
	    int th = lines.length*(this.font.getHeight()+1);
	    int ry = this.y + (this.getHeight2() - th)/2;
	    g.setColor(AppConfig2.sepiaPalette[AppConfig.skin]);
	    for(int i =0;i<lines.length;i++)
	    	g.drawString(TextUtil.ellipsize(lines[i], this.getWidth()-8, this.font), rx,ry+ i*(this.font.getHeight()+1),20);
	    
	}		
	/**
	 * Height only grows; smaller values are ignored.
	 */
	public final void setHeight(int h)
	 {
		if(this.getHeight2()<h)
			super.setHeight(h);
	}
	
	
}
