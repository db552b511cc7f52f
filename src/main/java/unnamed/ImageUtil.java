/*
 * Draws an image stretched horizontally from a left cap, a repeated one-pixel column and a
 * right-cap image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {

	/** 拉伸绘制：左端取img的(srcX,srcY,capW,h)，中间重复第srcX+capW列，右端rightImg靠x+w右对齐 */
	public static void drawImagePart(Graphics g, Image img, int srcX, int srcY, int h, int x, int y, int capW, int w, Image rightImg) {
		g.drawRegion(img, srcX, srcY, capW, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
		int end = x + w - rightImg.getWidth();
		// The middle columns stop where the right cap begins. If w is below capW plus the right
		// cap's width, the loop does not run.
		for (int cx = x + capW; cx < end; cx++) {
			g.drawRegion(img, srcX + capW, srcY, 1, h, 0, cx, y, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(rightImg, x + w, y, Graphics.TOP | Graphics.RIGHT);
	}
}
