/*
 * Full-width top bar showing one line of text in the small font. Its colours are picked by
 * AppConfig.skin, and an HH:MM clock can be drawn at the right edge. Text is truncated once when
 * set, in fitText, rather than on each paint.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StatusBar extends Component {
	private String text = null;


	/**
	 * Indexed by AppConfig.skin, so the skin must be 0, 1 or 2.
	 */
	private int[] bgColors= {0x217BCD, 0x491B02, 0};
	private int[] fgColors= {0xFFFFFF, 0xCBA64E, 0x87BDC9};

	private boolean showClock = false;
	private String separator = ":";

	/**
	 * Reserves space for padding, plus the sample "88:88" when the clock is on. Overlong text is
	 * cut to the free width divided by one CJK character's width, then "..." is appended. Example:
	 * a 240-pixel bar with a 60-pixel reserve and 12-pixel characters keeps 15 characters. If
	 * substring throws, the text is stored uncut. Text fitted before enableClock(true) keeps the
	 * smaller reserve.
	 */
	private void fitText(String newText)
	{
		Font font = AppConfig2.smallFont;
		int charWidth = font.charWidth('中'); 
		int width = 0;
		if (showClock) {
			width += font.stringWidth("..  88:88"); //leave enough space for clock
		} else {
			width += font.stringWidth("..  "); 
		}
		
		try{			
			//if text won't fit, truncate it
			if (newText != null && !newText.equals("")) 
			{
				if (font.stringWidth(newText) > getWidth() - width) 
				{
					int maxWidth = getWidth() - width;
					int maxLength = maxWidth / charWidth;
					newText = newText.substring(0, maxLength);
					newText += "...";
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		text = newText;
	}

	public StatusBar(String text) {
		setX(0);
		setY(0);
		setWidth(MainCanvas.getInstance().getScreenWidth());
		setHeight(AppConfig2.smallFont.getHeight() + 4);
		fitText(text);
	}

	public final void setText(String text) {
		fitText(text);
	}

	public final void paint(Graphics g) {
		int x = getX();
		int y = getY();

		int w = getWidth();
		int h = getHeight2();

		int bg = bgColors[AppConfig.skin];
		int fg = fgColors[AppConfig.skin];

		g.setColor(bg);
		g.fillRect(x, y, w, h);

		g.setColor(fg);
		g.setFont(AppConfig2.smallFont);
		if (text != null && !text.equals("")) {
			// The text is centred vertically within the bar's height.
			int textY = y + (getHeight2() - AppConfig2.smallFont.getHeight()) / 2;
			g.drawString(text, x + 5, textY, Graphics.LEFT | Graphics.TOP);
		}
		if (showClock)
		{
			// The clock is right-anchored 4 pixels in from the bar's right edge.
			x = x + getWidth() - 4;	
			y = y + (getHeight2() - AppConfig2.smallFont.getHeight()) / 2;
			drawClock(g, AppConfig2.smallFont, x, y, Graphics.RIGHT | Graphics.TOP);
		}
	}

	// draws the current time as HH:MM in white
	private void drawClock(Graphics g, Font font, int x, int y, int anchor) {
		// Single digits are zero-padded, so 9:05 becomes "09:05".
		Calendar calendar = Calendar.getInstance();
		StringBuffer sb = new StringBuffer();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour < 10) {
			sb.append(0);
		}
		sb.append(hour);
		sb.append(separator);
		int minute = calendar.get(Calendar.MINUTE);
		if (minute < 10) {
			sb.append(0);
		}
		sb.append(minute);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(sb.toString(), x, y, anchor);
	}

	public final void enableClock(boolean show) {
		showClock = show;
	}
}
