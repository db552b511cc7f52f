/*
 * Non-touchable container that stacks its children vertically at its own x and width. Up and down
 * keys move focus among its touchable children. paint casts every child to MenuList.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetPanel extends Container {
	private String widthPercent;

	public WidgetPanel() {
		setTouchable(false);
	}

	public final boolean draw(Graphics g) {
		if (focusedChild != null) {
			return focusedChild.draw(g);
		}
		return false;
	}

	/**
	 * A single child is stretched to the panel's height. Children are stacked top to bottom:
	 * heights 40 and 60 from y=10 are placed at 10 and 50.
	 */
	public final void paint(Graphics g) {
		int count = children.size();
		if (count == 1) {
			MenuList list = (MenuList)children.elementAt(0);
			list.setHeight(getHeight2());
		}

		int y = getY();
		for (int i = 0; i < count; i++) {
			MenuList list = (MenuList) children.elementAt(i);
			list.setPosition(getX(), y);
			list.setWidth(getWidth());
			list.paint(g);
			y += list.getHeight2();
		}
	}

	/**
	 * Same lazy rule as a percentage width, but defaults to the parent's full width. The value is
	 * cached once positive.
	 */
	public final int getWidth() {
		if (width <= 0) {
			if (widthPercent == null) {
				width = getParent().getWidth();
			} else {
				width = getParent().getWidth() * Integer.parseInt(widthPercent) / 100;
			}
		}
		return width;
	}

	/**
	 * The superclass gets the key first. Down searches forward from focusIndex+1, and Up searches
	 * backward, for the nearest touchable child, skipping the rest. With none found, focus stays
	 * put and false is returned.
	 */
	public final boolean onKeyReleased(int keyCode) {
		boolean handled = super.onKeyReleased(keyCode);
		if (handled) {
			return true;
		}

		int count;
		Component next;
		if (MainCanvas.isDownKey(keyCode)) {
			count = children.size();
			for (int i = focusIndex + 1; i < count; i++) {
				next = (Component)children.elementAt(i);
				if (next.isTouchable()) {
					((Component)children.elementAt(focusIndex)).setFocused(false);
					next.setFocused(true);
					focusIndex = i;
					focusedChild = next;
					handled = true;
					break;
				}
			}
		} else if (MainCanvas.isUpKey(keyCode)) {
			for (int i = focusIndex - 1; i >= 0; i--) {
				next = (Component)children.elementAt(i);
				if (next.isTouchable()) {
					((Component)children.elementAt(focusIndex)).setFocused(false);
					next.setFocused(true);
					focusIndex = i;
					focusedChild = next;
					handled = true;
					break;
				}
			}
		}

		return handled;
	}

	/**
	 * "40%" stores a percentage, while "40" also fixes width at once.
	 */
	public final void setWidthPercent(String width) {
		if (width != null) {
			if (width.endsWith("%")) {
				this.widthPercent = width.substring(0, width.length() - 1);
			} else {
				this.widthPercent = width;
				this.width = Integer.parseInt(width);
			}
		}
	}
}
