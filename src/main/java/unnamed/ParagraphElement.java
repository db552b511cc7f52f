/*
 * A non-focusable text widget that wraps its text to its width and paints the lines in the font
 * and colors of the style named by its value. getLineCount wraps the text once and caches the
 * lines until setText clears them. getHeight2 and paint both use that cache, and paint aligns the
 * text according to getLabel2.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 页面中的<p>静态文本，可折成多行 */
public final class ParagraphElement extends AbstractWidget {
	private String text;
	/** 折行后的行间距 */
	private int span;
	private String[] lines;

	public ParagraphElement() {
		setTouchable(false);
	}

	public final void setSpan(int span) {
		this.span = span < 0 ? 0 : span;
	}

	public final void setText(String text) {
		this.text = text;
		this.lines = null;
	}

	public final String getText() {
		return this.text;
	}

	/** 按参考宽度折行，结果缓存 */
	public final int getLineCount() {
		// With no parent yet, a temporary container of screen width minus 12 is attached only long
		// enough for getWidth to give a width. It is then detached and the width field is put
		// back.
		if (lines == null) {
			Container parent = getParent();
			int oldWidth = width;
			if (parent == null) {
				// 解析时尚无父对象：以屏幕宽度减去列表边距为参考
				Container ref = new Container();
				ref.setWidth(MainCanvas.getInstance().getScreenWidth() - 12);
				setParent(ref);
			}
			// The wrap width is the element width minus the indent from getIndex and 4 pixels of
			// padding; for example, 228 wide with index 10 gives 214.
			int w = getWidth() - getIndex() - 4;
			if (parent == null) {
				setParent(null);
				width = oldWidth;
			}
			lines = TextUtil.wrapText(text, Theme.getStyle(getValue()).font, w, true);
		}
		return lines.length;
	}

	public final int getHeight2() {
		if (getLineCount() > 1) {
			// Multi-line height is lines × (font height + span) + 4; three lines of a 14-pixel
			// font with span 2 give 52. A single line keeps the stored height.
			return lines.length * (Theme.getStyle(getValue()).font.getHeight() + span) + 4;
		}
		return height;
	}

	public final int measureWidth() {
		int maxX = getParent().getWidth();
		// A lone child takes the parent's full width. Otherwise the width is the text width plus
		// the indent and 4, capped at the parent's width.
		if (getParent().children.size() == 1) {
			return maxX;
		}
		int w = Theme.getStyle(getValue()).font.stringWidth(text == null ? "" : text) + getIndex() + 4;
		return w > maxX ? maxX : w;
	}

	public final void paint(Graphics g) {
		Theme style = Theme.getStyle(getValue());
		Font f = style.font;
		int dx = getX() + getIndex();
		int dw = getWidth();
		int h = getHeight2();
		// This style value also gets a background band reaching 5 pixels left and 7 pixels right
		// of the element.
		if ("14-block-title".equals(getValue())) {
			g.setColor(style.backColor);
			g.fillRect(getX() - 5, getY(), dw + 12, h);
		}
		String align = getLabel2();
		int rx = dx + 2;
		int anchor = Graphics.LEFT | Graphics.TOP;
		if ("middle".equals(align)) {
			rx = dx + dw / 2;
			anchor = Graphics.HCENTER | Graphics.TOP;
		} else if ("right".equals(align)) {
			rx = dx + dw - 2;
			anchor = Graphics.RIGHT | Graphics.TOP;
		}
		int n = getLineCount();
		// A single line is centered vertically; several lines start 2 pixels down, each spaced by
		// font height plus span.
		int ry = n > 1 ? getY() + 2 : getY() + (h - f.getHeight()) / 2;
		g.setColor(style.textColor);
		g.setFont(f);
		for (int i = 0; i < n; i++) {
			g.drawString(lines[i], rx, ry, anchor);
			ry += f.getHeight() + span;
		}
	}

	/** 不会获得焦点 */
	public final boolean draw(Graphics g) {
		return false;
	}
}
