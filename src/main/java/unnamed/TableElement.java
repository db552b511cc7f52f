/*
 * Lays out a row of columns side by side. paint places each column at a running x, all at the
 * table's own y and height, then advances x by that column's width. Height is either an explicit
 * value or the largest summed child height of any column. Key handling first offers the key to the
 * focused column, then moves focus left or right across touchable columns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 页面中的<table>：一行并排的若干列 */
public final class TableElement extends Container {

	public TableElement() {
		// Key navigation here only focuses children whose isTouchable is true; the table itself is
		// marked otherwise.
		setTouchable(false);
	}

	public final void addColumn(WidgetPanel column) {
		if (column != null) {
			addChild(column);
		}
	}

	/** 未指定高度时取各列行高之和的最大值 */
	public final int getHeight2() {
		if (height > 0) {
			return height;
		}
		// Example: one column with children 20 and 30 high sums to 50, another sums to 40, so the
		// table is 50 high.
		int max = 0;
		for (int i = 0; i < children.size(); i++) {
			Container column = (Container) children.elementAt(i);
			int sum = 0;
			for (int j = 0; j < column.children.size(); j++) {
				sum += ((Component) column.children.elementAt(j)).getHeight2();
			}
			if (sum > max) {
				max = sum;
			}
		}
		return max;
	}

	public final void paint(Graphics g) {
		int cx = getX();
		int h = getHeight2();
		for (int i = 0; i < children.size(); i++) {
			Component column = (Component) children.elementAt(i);
			column.setPosition(cx, getY());
			// Every column gets the same height, so shorter columns are stretched to the tallest.
			column.setHeight(h);
			column.paint(g);
			cx += column.getWidth();
		}
	}

	public final boolean draw(Graphics g) {
		return focusedChild != null && focusedChild.draw(g);
	}

	/** 先交给聚焦的列，左右键在列之间移动 */
	public final boolean onKeyReleased(int keyCode) {
		if (super.onKeyReleased(keyCode)) {
			return true;
		}
		// step is +1 for right, -1 for left and 0 for any other key, which falls through to false.
		int step = MainCanvas.isRightKey(keyCode) ? 1 : MainCanvas.isLeftKey(keyCode) ? -1 : 0;
		if (step != 0) {
			// Scans from the focused index in the step direction, skipping columns that are not
			// touchable; running off either end returns false.
			for (int i = indexOfFocused() + step; i >= 0 && i < children.size(); i += step) {
				Component column = (Component) children.elementAt(i);
				if (column.isTouchable()) {
					setFocused(column);
					return true;
				}
			}
		}
		return false;
	}
}
