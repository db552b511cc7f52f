/*
 * Draws a framed popup for choosing a percentage and edits it with keys. The value is held in the
 * char buffer "00.0%", and digitSlots maps the selection 0..2 to buffer positions 0, 1 and 3,
 * skipping '.' and '%'. Painting, key handling and the value methods all go through this mapping.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PercentPanel extends Component {
	private int minHeight, rowHeight, padX, padY, textX;
	private String label;
	private char[] digits;
	private int[] activeColors, inactiveColors, textColors;
	private int selected;
	private final int[] digitSlots = new int[] {0, 1, 3};

	public PercentPanel() {
		this.minHeight = 16;
		this.rowHeight = (AppConfig2.smallFont.getHeight() < minHeight
				? minHeight : AppConfig2.smallFont.getHeight()) + 4;

		this.padX = 6;
		this.padY = 6;
		this.textX = this.padX + 4;
		this.label = "跳转至百分比";
		this.digits = new char[] {'0', '0', '.', '0', '%'};
		this.selected = 0;
		// These colour arrays are indexed by AppConfig.skin, so skin must stay within 0..2.
		this.activeColors = new int[] {2197180, 9069094, 0};
		this.inactiveColors = new int[] {0, 5974537, 3102050};
		this.textColors = new int[] {16777215, 16777215, 5996938};
	}

	public final void paint(Graphics g) {
		int availableHeight;

		// Three fills, each inset by one pixel, leave a two-pixel frame around the body.
		g.setColor(AppConfig2.toolbarPalette[AppConfig.skin]);
		g.fillRect(this.x, this.y, this.getWidth(), this.getHeight2());

		g.setColor(AppConfig2.menuPalette[AppConfig.skin]);
		g.fillRect(this.x + 1, this.y + 1, this.getWidth() - 2, this.getHeight2() - 2);

		g.setColor(AppConfig2.progressPalette[AppConfig.skin]);
		g.fillRect(this.x + 2, this.y + 2, this.getWidth() - 4, this.getHeight2() - 4);
		availableHeight = rowHeight;
		int titleY = y + padY;
		g.setColor(AppConfig2.scrollPalette[AppConfig.skin]);
		g.fillRoundRect(x + padX, titleY, this.getWidth() - (padX << 1), availableHeight, 8, 8);
		g.setColor(AppConfig2.whitePalette[AppConfig.skin]);
		g.drawString(label, x + textX, titleY + (availableHeight - font.getHeight()) / 2, 20);
		// This is the y of the digit field, centred below the title row: with y=0, padY=6,
		// rowHeight=20 and height 80 it is 6+20+(80-32-20)/2 = 40.
		int fieldHeight = y + padY + rowHeight + (getHeight2() - ((padY << 1) + rowHeight) - rowHeight) / 2;
		g.setColor(AppConfig2.pageBgPalette[AppConfig.skin]);
		g.fillRoundRect(x + 9, fieldHeight, this.width - 18, rowHeight, 4, 4);
		// Centres the digits, counting the 2-pixel gap added after each character.
		int charX = x + 9 + (width - 18 - (font.charsWidth(digits, 0, digits.length) + (digits.length << 1))) / 2;
		int fieldTextY = fieldHeight + (availableHeight - font.getHeight()) / 2;
		int rowH = availableHeight - 6;
		int rowY = fieldHeight + (availableHeight - rowH) / 2;

		for (int i = 0; i < digits.length; i++) {
			if (i == digitSlots[selected]) {
				g.setColor(activeColors[AppConfig.skin]);
				g.fillRect(charX - 1, rowY, font.charWidth(digits[i]) + 1, rowH);
				g.setColor(textColors[AppConfig.skin]);
				g.drawChar(digits[i], charX, fieldTextY, 20);
			} else {
				g.setColor(inactiveColors[AppConfig.skin]);
				g.drawChar(digits[i], charX, fieldTextY, 20);
			}

			charX += font.charWidth(digits[i]) + 2;
		}

	}

	/**
	 * Up lowers the selected digit and Down raises it, wrapping 0 to 9 and 9 to 0. Left and Right
	 * cycle the selection. Key codes 48..57 set the digit and then advance. Returns false only for
	 * keys it does not handle.
	 */
	public final boolean onKeyPressed(int key) {
		int digit;

		if (MainCanvas.isUpKey(key)) {
			if ((digit = this.getCurrentDigit() - 1) == -1) {
				digit = 9;
			}

			this.setCurrentDigit(digit);
			return true;
		} else if (MainCanvas.isDownKey(key)) {
			if ((digit = this.getCurrentDigit() + 1) == 10) {
				digit = 0;
			}

			this.setCurrentDigit(digit);
			return true;
		} else if (MainCanvas.isLeftKey(key)) {
			--this.selected;
			if (this.selected == -1) {
				this.selected = this.digitSlots.length - 1;
			}

			return true;
		} else if (MainCanvas.isRightKey(key)) {
			++this.selected;
			if (this.selected == this.digitSlots.length) {
				this.selected = 0;
			}

			return true;
		} else if (key >= 48 && key <= 57) {
			digit = Math.abs(key - 48);
			this.setCurrentDigit(digit);
			++this.selected;
			if (this.selected == this.digitSlots.length) {
				this.selected = 0;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Assumes 0 <= percent < 100. For example, 37.5 gives 3, 7 and 375%10 = 5, so the buffer reads
	 * "37.5%".
	 */
	public final void setValue(float percent) {
		this.digits[0] = String.valueOf((int)(percent / 10.0F)).charAt(0);
		this.digits[1] = String.valueOf((int)(percent % 10.0F)).charAt(0);
		this.digits[3] = String.valueOf((int)(percent * 10.0F % 10.0F)).charAt(0);
	}

	public final float getValue() {
		// Drops the trailing '%' before parsing, so "37.5%" gives 37.5.
		return Float.parseFloat(String.valueOf(this.digits, 0, this.digits.length - 1));
	}

	private int getCurrentDigit() {
		return Integer.parseInt(String.valueOf(this.digits[this.digitSlots[this.selected]]));
	}

	private void setCurrentDigit(int v) {
		this.digits[this.digitSlots[this.selected]] = String.valueOf(v).charAt(0);
	}
}
