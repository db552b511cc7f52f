/*
 * Bottom-anchored message panel. It wraps the text in the small font to the screen width minus 10
 * and gives itself a height of at least a quarter of the screen. It then sits directly above the
 * screen's command bar. paint draws three nested rectangles as a border and centres the wrapped
 * block of lines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox extends Widget {
	private String[] lines;
	private int lineH = 2;
	public Object tag = null;

	/**
	 * Null or empty text becomes "error". Height example: 12-pixel font, lineH 2 and 3 lines give
	 * 42, plus 2 is 44, against a 320-pixel screen whose quarter is 80, so the height is 80. Any
	 * layout exception is printed and leaves whatever sizes were already set.
	 */
	public MessageBox(int type, String text, String leftLabel, String rightLabel, MenuHost handler) {
		super(leftLabel, rightLabel);
		this.kind = type;
		this.menuHost = handler;

		try {
			BaseScreen screen = MainCanvas.getInstance().getCurrentScreen();

			int width = screen.getWidth();
			setWidth(width);

			if (text == null || text.equals("")) {
				text = "error";
			}
			lines = TextUtil.wrapText(text, AppConfig2.smallFont, getWidth() - 10, true);
			int textHeight = (AppConfig2.smallFont.getHeight() + lineH) * lines.length;
			setHeight(Math.max(screen.getHeight2() / 4, textHeight + lineH));
			setX(0);
			setY(screen.commandBar.getY() - getHeight2());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void paint(Graphics g) {
		int x = getX();
		int y = getY();
		int w = getWidth();
		int h = getHeight2();

		g.setColor(AppConfig2.toolbarPalette[AppConfig.skin]);
		g.fillRect(x, y, w, h);
		g.setColor(AppConfig2.menuPalette[AppConfig.skin]);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(AppConfig2.progressPalette[AppConfig.skin]);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(AppConfig2.sepiaPalette[AppConfig.skin]);
		g.setFont(AppConfig2.smallFont);

		if (lines == null) {
			return;
		}
		int maxW = 0;
		int tmpW = 0;
		for (int i = 0; i < lines.length; i++) {
			tmpW = AppConfig2.smallFont.stringWidth(lines[i]);
			if (tmpW > maxW)
				maxW = tmpW;
		}
		// The block is centred vertically. TX centres the widest line, and every line shares that
		// left edge.
		int TY = (AppConfig2.smallFont.getHeight() + lineH) * lines.length;
		TY = (getHeight2() - TY) / 2 + getY();
		int TX = (getWidth() - maxW) / 2 + getX();

		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], TX, TY + i * (AppConfig2.smallFont.getHeight() + lineH),
					Graphics.LEFT | Graphics.TOP);
		}
	}
}
