/*
 * Paints a three-layer framed box with an optional centered caption and a bar below it. When the
 * indeterminate flag is false, the bar is filled with 4 px segments in proportion to progress over
 * max. Otherwise five thin stripes are drawn, and they shift 3 px to the right on every paint
 * call, so repeated repaints animate them. All colors come from tables indexed by AppConfig.skin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Component {
	private boolean indeterminate = false;
	
	private static int[] trackColors = {
		0xFFFFFF,0xDED3BB,0x143438
	};
	
	private static int[] fillColors = {
		0xFF7E00,0x8A6226,0x010F12
	};
	
	private static int[] indeterminateTrackColors = {
		0xF6FBFE,0xDED3BB,0x143438
	};
	
	private static int[] indeterminateFillColors = {
		0xFF7500,0x8A6226,0x010F12
	};
	
	private String text = null;

	private long max = 0;
	
	private long progress = 0;

	private int offset = 0;
	
	static{
		AppConfig2.smallFont.getHeight();
	}

	public ProgressBar(boolean _indeterminate){
		indeterminate = false;
	}
	
	public final void setText(String _text){
		text = _text;
	}
	
	public final String getText(){
		return text;
	}

	public final void setMax(long _max){
		max = _max;
	}
	
	public final long getMax(){
		return max;
	}
	
	public final void setProgress(long _progress){
		// Progress is clamped so it never exceeds max; it is not clamped below zero.
		progress = Math.min(max, _progress);
	}
	
	public final long getProgress(){
		return progress;
	}
	
	public final void paint(Graphics g){
		g.setColor(AppConfig2.toolbarPalette[AppConfig.skin]);
		g.fillRect(x, y, getWidth(), getHeight2());
		g.setColor(AppConfig2.menuPalette[AppConfig.skin]);
		g.fillRect(x+1, y+1, getWidth()-2, getHeight2()-2);
		g.setColor(AppConfig2.progressPalette[AppConfig.skin]);
		g.fillRect(x+2, y+2, getWidth()-4, getHeight2()-4);
		if (text != null && text.length() > 0) {
			int px = (x + getWidth() / 2);
			int py = y + 8;
			g.setColor(AppConfig2.sepiaPalette[AppConfig.skin]);
			g.setFont(AppConfig2.smallFont);
			g.drawString(text, px, py, Graphics.TOP | Graphics.HCENTER);
		}
		if(!indeterminate){
			//Progress
			int progressX = x;
			int progressY = y + ((getHeight2() - 12) / 2);
			int progressWidth = getWidth() - 22;
			int progressHeight = 12;
			int adjust = 5;
			int distance = 5;
			if (text != null && text.length() > 0) {
				// With a caption, the bar is centered in the space left below the caption line
				// (font height plus 16 px).
				progressY = y + (font.getHeight() + 16) + (getHeight2() - (font.getHeight() + 16) - 12) / 2;
			}
			progressX += 11;
			g.setColor(trackColors[AppConfig.skin]);

			g.fillRoundRect(progressX, progressY, progressWidth, progressHeight, 5, 5);

			// max must be non-zero here, since long division by zero throws. For example, a 200 px
			// box gives a 178 px track and 174 px inside it, so 50 of 100 fills 87 px.
			int progressSize = (int)((progressWidth - 4) * progress / max);
			progressX += 2;
			progressY += 2;
			progressWidth -= 4;
			int color = fillColors[AppConfig.skin];
			
			int minX = progressX;
			final int maxX = progressX + progressSize;
			// Segments are 4 px wide at a 5 px pitch, which leaves 1 px gaps. For 87 px, segments
			// start at 0, 5, … 85, making 18 of them, and the last is clipped to 2 px.
			int effWidth = adjust - 1;
			int len = 0;
			while(minX < maxX){
				len = Math.min(maxX - minX, effWidth);
				g.setColor(color);
				g.fillRect(minX, progressY, len, progressHeight-4);
				minX += distance;
			}
		}
		else{
			//Progress
			int progressWidth = width - 22;
			int progressHeight = 12;
			
			g.setColor(indeterminateTrackColors[AppConfig.skin]);
			
			// The indeterminate track sits with its bottom 8 px above the box's bottom edge.
			int _y = y + height - 8 - progressHeight;
			
			g.fillRoundRect(x+11, _y, progressWidth, progressHeight, 5, 5);
			
			g.setColor(indeterminateFillColors[AppConfig.skin]);
			
			for (int i=0; i<5; i++)
				g.fillRect(x+11 + (i<<2) + offset, _y + 2, 3, progressHeight-4);
			
			// The offset wraps to 0 once it passes the track width minus 20, so the stripes stay
			// inside the track.
			offset += 3;
			if (offset > progressWidth - 20)
				offset = 0;
		}
	}
}
