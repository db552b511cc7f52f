/*
 * A soft-key bar drawn along the bottom of its owner screen. It holds the default labels and a
 * listener, but paint asks the owner for the labels, so a dialog or menu on the owner can change
 * what is shown; the owner's handleMenuKey is what calls the listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 屏幕底部的软键栏 */
public final class CommandBar extends Component {
	private BaseScreen owner;
	/** 默认的左右软键文字 */
	String leftLabel;
	String rightLabel;
	/** 左软键调用isSelected，右软键调用isEnabled */
	private SoftKeyListener listener;

	public CommandBar(BaseScreen owner) {
		this.owner = owner;
		int h = AppConfig2.smallFont.getHeight() + 6;
		// The bar is placed once, from the owner's bounds at construction time, so the owner must
		// already be sized, for example by BaseScreen.init.
		setPosition(owner.getX(), owner.getY() + owner.getHeight2() - h);
		setWidth(owner.getWidth());
		setHeight(h);
	}

	public final void setLeftLabel(String label) {
		leftLabel = label;
	}

	public final void setRightLabel(String label) {
		rightLabel = label;
	}

	public final void setListener(SoftKeyListener listener) {
		this.listener = listener;
	}

	public final SoftKeyListener getListener() {
		return listener;
	}

	public final void paint(Graphics g) {
		g.setColor(AppConfig2.toolbarPalette[AppConfig.skin]);
		g.fillRect(x, y, width, height);
		g.setColor(AppConfig2.whitePalette[AppConfig.skin]);
		g.setFont(AppConfig2.smallFont);
		int ty = y + (height - AppConfig2.smallFont.getHeight()) / 2;
		String label = owner.getLeftLabel();
		if (label != null) {
			g.drawString(label, x + 3, ty, Graphics.TOP | Graphics.LEFT);
		}
		label = owner.getRightLabel();
		if (label != null) {
			g.drawString(label, x + width - 3, ty, Graphics.TOP | Graphics.RIGHT);
		}
		label = owner.getCenterLabel();
		// Empty center text is skipped, as well as null.
		if (label != null && label.length() > 0) {
			g.drawString(label, x + width / 2, ty, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
