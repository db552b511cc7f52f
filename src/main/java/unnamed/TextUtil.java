/*
 * Text layout helpers over an LCDUI Font. wrapText splits on newlines, then greedily fills each
 * line to a pixel width. ellipsize trims text to fit and appends an ellipsis. scrollText draws one
 * marquee frame under a temporary clip and returns the offset the caller passes back on the next
 * call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文本工具：折行、省略、滚动显示
 */
public final class TextUtil {

	private TextUtil() {
	}

	/**
	 * 按宽度折行：先按 '\n' 分段，再逐字填满每行
	 * @param breakWords false 时优先在空格处断行
	 * @return 至少一行，不返回 null
	 */
	public static String[] wrapText(String text, Font font, int width, boolean breakWords) {
		Vector lines = new Vector();
		if (text == null) {
			text = "";
		}
		int start = 0;
		while (true) {
			int end = text.indexOf('\n', start);
			String para = end < 0 ? text.substring(start) : text.substring(start, end);
			// An empty paragraph, from two consecutive '\n' or from null or empty text, still
			// yields one empty line.
			if (para.length() == 0) {
				lines.addElement(para);
			}
			int from = 0;
			while (from < para.length()) {
				// A line always takes at least one character, even one wider than width, so the
				// loop always advances.
				int to = from + 1;
				// 逐字增加，直到超出宽度
				while (to < para.length() && font.substringWidth(para, from, to + 1 - from) <= width) {
					to++;
				}
				if (!breakWords && to < para.length()) {
					// Searches back from the last fitting character. A space found after from
					// moves the break just past it, so the space ends this line. Example: "ab cd"
					// where only "ab c" fits breaks as "ab " and "cd".
					int sp = para.lastIndexOf(' ', to - 1);
					if (sp > from) {
						to = sp + 1;
					}
				}
				lines.addElement(para.substring(from, to));
				from = to;
			}
			if (end < 0) {
				break;
			}
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * 超出宽度时截断并加 "..."
	 */
	public static String ellipsize(String text, int width, Font font) {
		if (font.stringWidth(text) <= width) {
			return text;
		}
		// If avail is zero or negative, n drops to 0 and only the ellipsis is returned.
		int avail = width - font.stringWidth("...");
		int n = text.length();
		while (n > 0 && font.substringWidth(text, 0, n) > avail) {
			n--;
		}
		return text.substring(0, n) + "...";
	}

	/**
	 * 跑马灯：在宽度 width 的裁剪区内绘制偏移后的文本
	 * @return 下一次的偏移，整段文字移出后归 0
	 */
	public static int scrollText(Graphics g, String text, int x, int y, int width, int offset, Font font) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// clipRect only narrows the current clip, so the caller's clip is saved above and restored
		// after drawing.
		g.clipRect(x, y, width, font.getHeight());
		g.setFont(font);
		g.drawString(text, x - offset, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(cx, cy, cw, ch);
		// Advances 2 pixels per call; once the offset reaches the text's full width it wraps to 0
		// and the text starts over.
		offset += 2;
		if (offset >= font.stringWidth(text)) {
			offset = 0;
		}
		return offset;
	}
}
