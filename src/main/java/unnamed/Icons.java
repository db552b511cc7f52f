/*
 * Draws a tiny right-pointing triangle in the current color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Icons {

	/** 子菜单箭头：宽3高5的右向三角，用当前颜色 */
	public static void drawArrow(Graphics g, int x, int y) {
		// Column i runs from y+i to y+4-i, giving lengths of 5, 3 and 1.
		for (int i = 0; i < 3; i++) {
			g.drawLine(x + i, y + i, x + i, y + 4 - i);
		}
	}
}
