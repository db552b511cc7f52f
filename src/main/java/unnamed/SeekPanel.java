/*
 * A settings panel with two sliders, font size 0..2 and line spacing 0..10, moved by keys or by
 * touch. Values come in through setStart and setLimit and go out through getValue and getValue2,
 * and every change passes through clamp, so each value stays in its row's range. Layout is
 * computed on demand from the position, width and height: a title row, then a label row and a
 * track row for each slider, centered in the space below the title. paint and the touch test share
 * the same geometry helpers, so touch areas match what is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 文字大小面板：字号与行距两个滑块 */
public final class SeekPanel extends Component {
	private int minRowHeight = 16;
	private int rowHeight = ((AppConfig2.smallFont.getHeight() < minRowHeight) ? minRowHeight : AppConfig2.smallFont.getHeight()) + 4;
	private int margin = 6;
	private int gap = 6;
	private int textPadding = margin + 4;

	private String titleText = "文字大小";
	private String[] sizeNames = { "小", "中", "大" };

	private int focusedRow = 0;
	// 当前值：字号 0..2，行距 0..10
	private int[] values = new int[2];
	private int[] maxValues = { 2, 10 };

	public final void setHeight(int height) {
		// Height never drops below six rows; for example, a row height of 20 forces at least 120.
		if (height < 6 * this.rowHeight) {
			this.height = 6 * this.rowHeight;
		} else {
			this.height = height;
		}
	}

	public final void setStart(int mode) {
		this.values[0] = clamp(mode, 0);
	}

	public final void setLimit(int limit) {
		this.values[1] = clamp(limit, 1);
	}

	public final int getValue() {
		return this.values[0];
	}

	public final int getValue2() {
		return this.values[1];
	}

	private int clamp(int v, int row) {
		return v < 0 ? 0 : (v > this.maxValues[row] ? this.maxValues[row] : v);
	}

	private int getStartY() {
		// The four slider rows are centered under the title row and gap. For example, with y 0,
		// row 20, gap 6 and height 150: 26 + (150-26-80)/2 = 48.
		return this.y + this.rowHeight + this.gap + (getHeight2() - this.rowHeight - this.gap - (this.rowHeight << 2)) / 2;
	}

	private int getTrackX() {
		// The track starts 17 pixels in and is 34 narrower than the panel, which leaves 17 pixels
		// on each side.
		return this.x + 5 + 12;
	}

	private int getTrackWidth() {
		return getWidth() - 10 - 24;
	}

	public final boolean onKeyPressed(int key) {
		if (MainCanvas.isUpKey(key) || MainCanvas.isDownKey(key)) {
			// Up and Down both toggle between the two rows.
			this.focusedRow = (this.focusedRow + 1) % 2;
			return true;
		}
		if (MainCanvas.isLeftKey(key)) {
			this.values[this.focusedRow] = clamp(this.values[this.focusedRow] - 1, this.focusedRow);
			return true;
		}
		if (MainCanvas.isRightKey(key)) {
			this.values[this.focusedRow] = clamp(this.values[this.focusedRow] + 1, this.focusedRow);
			return true;
		}
		return false;
	}

	/** 触摸滑轨：聚焦该行并按横坐标设置数值 */
	public final boolean isSliderTouched() {
		int startY = getStartY();
		int trackX = getTrackX();
		int trackW = getTrackWidth();
		for (int i = 0; i < 2; i++) {
			// Row i's track lies at startY + (2i+1) rows, just under its label row at startY + 2i
			// rows.
			int sectionY = startY + (1 + (i << 1)) * this.rowHeight;
			if (MainCanvas.isPointerInRect(this.x + 5, sectionY, getWidth() - 10, this.rowHeight)) {
				this.focusedRow = i;
				// Pointer x is rounded to the nearest step. For example, on a 100-wide track
				// starting at 17 with max 10, a pointer at 62 gives (45*10+50)/100 = 5. Points
				// left of the track clamp to 0.
				this.values[i] = clamp(((MainCanvas.pointerX - trackX) * this.maxValues[i] + (trackW >> 1)) / trackW, i);
				return true;
			}
		}
		return false;
	}

	public final void paint(Graphics g) {
		int width = getWidth();
		g.setColor(AppConfig2.shelfPalette[AppConfig.skin]);
		g.fillRect(this.x, this.y, width, getHeight2());

		int rowY = this.y + this.gap;
		g.setColor(AppConfig2.listPalette[AppConfig.skin]);
		g.fillRoundRect(this.x + this.margin, rowY, width - (this.margin << 1), this.rowHeight, 8, 8);
		int textX = this.x + this.textPadding;
		g.setFont(this.font);
		g.setColor(AppConfig2.whitePalette[AppConfig.skin]);
		g.drawString(this.titleText, textX, rowY + (this.rowHeight - this.font.getHeight()) / 2, 20);

		int startY = getStartY();
		int panelWidth = width - 10;
		int offset = this.x + 5;
		int trackX = getTrackX();
		int trackW = getTrackWidth();
		for (int i = 0; i < 2; i++) {
			// sizeNames is indexed by the font-size value, so its three names cover the 0..2
			// range.
			String label = (i == 0) ? "字号 " + this.sizeNames[this.values[0]] : "行距 " + this.values[1];
			g.setColor(AppConfig2.grayPalette[AppConfig.skin]);
			g.drawString(label, textX, startY + (i << 1) * this.rowHeight + (this.rowHeight - this.font.getHeight()) / 2, 20);

			int sectionY = startY + (1 + (i << 1)) * this.rowHeight;
			if (this.focusedRow == i) {
				g.setColor(AppConfig2.pageBgPalette[AppConfig.skin]);
				g.fillRoundRect(offset, sectionY, panelWidth, this.rowHeight, 4, 4);
			}
			// 滑轨与滑块
			int midY = sectionY + (this.rowHeight >> 1);
			g.setColor(AppConfig2.grayPalette[AppConfig.skin]);
			g.fillRect(trackX, midY - 1, trackW, 3);
			// The thumb position scales the value across the track. For example, 5 of 10 on a
			// 100-wide track is 50 pixels in, and the 9-pixel thumb is centered there.
			int thumbX = trackX + trackW * this.values[i] / this.maxValues[i];
			g.setColor(AppConfig2.listPalette[AppConfig.skin]);
			g.fillRoundRect(thumbX - 4, midY - 6, 9, 13, 4, 4);
		}
	}
}
