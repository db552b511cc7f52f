/*
 * A popup menu of MenuItem rows, each with a parallel command id, that can open one nested submenu
 * at a time. Keys and taps go to the open submenu first. Choosing a leaf row sets closeRequested
 * and calls the listener with that row's id, and each parent copies the submenu's flag upward so
 * the screen sees it on the top menu. layout must run after the items and location are set and
 * before painting, because it positions every row. Hidden rows are skipped for size, placement and
 * focus.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** 弹出菜单，子对象为MenuItem，菜单项可带子菜单 */
public final class PopupMenu extends Container {
	/** 文字列的宽度 */
	public int maxLabelWidth = 0;
	/** 请求屏幕关闭菜单 */
	public boolean closeRequested = false;
	private int minWidth;
	private MenuListener listener;
	/** 与子对象对应的命令编号 */
	private Vector commands = new Vector();
	private int anchorX;
	private int anchorY;
	private int anchor;
	/** 打开着的子菜单 */
	private PopupMenu sub;

	public PopupMenu(int minWidth, int iconSize, MenuListener listener) {
		this.minWidth = minWidth;
		this.listener = listener;
		setVisible(false);
	}

	/** number为-1时按行号编号 */
	public final void addItem(int number, boolean showIndex, int index, boolean showCheck, String label, PopupMenu submenu, boolean showIcon, int commandId) {
		if (number == -1) {
			// Automatic numbers count the rows added so far, hidden ones included, starting at 1;
			// number-key selection matches against them.
			number = children.size() + 1;
		}
		int labelWidth = AppConfig2.smallFont.stringWidth(label);
		addChild(new MenuItem(number, showIndex, index, showCheck, label, labelWidth, this, submenu, showIcon));
		commands.addElement(new Integer(commandId));
		if (labelWidth > maxLabelWidth) {
			maxLabelWidth = labelWidth;
		}
	}

	public final MenuItem getItem(int i) {
		return (MenuItem) children.elementAt(i);
	}

	/** 显示或隐藏一行 */
	public final void setItemEnabled(int i, boolean on) {
		getItem(i).shown = on;
	}

	/**
	 * Only the anchor is stored; it takes effect at the next layout.
	 */
	public final void setLocation(int x, int y, PopupMenu parent, int anchor) {
		this.anchorX = x;
		this.anchorY = y;
		this.anchor = anchor;
	}

	/** 按可见行计算大小，并放到锚点处 */
	public final void layout() {
		int w = minWidth;
		// Height starts at 2 for the one-pixel border at top and bottom; width is the widest shown
		// row plus 2, but never below minWidth.
		int h = 2;
		for (int i = 0; i < children.size(); i++) {
			MenuItem item = getItem(i);
			if (item.shown) {
				w = Math.max(w, item.getWidth() + 2);
				h += item.getHeight2();
			}
		}
		setWidth(w);
		setHeight(h);
		// With BOTTOM in the anchor the menu grows upward from anchorY, and the top is clamped at
		// 0; for example anchorY 300 and height 120 give y 180.
		int top = (anchor & Graphics.BOTTOM) != 0 ? anchorY - h : anchorY;
		this.x = anchorX;
		this.y = Math.max(top, 0);
		int cy = this.y + 1;
		for (int i = 0; i < children.size(); i++) {
			MenuItem item = getItem(i);
			// Hidden rows still get a position, the same y as the next shown row, but they do not
			// advance it.
			item.setPosition(this.x + 1, cy);
			item.setWidth(w - 2);
			if (item.shown) {
				cy += item.getHeight2();
			}
		}
	}

	/** 从index起(循环)找第一个可见行，step为查找方向 */
	private void focusFrom(int index, int step) {
		int n = children.size();
		for (int s = 0; s < n; s++, index += step) {
			// The double modulo keeps the index in 0..n-1 when stepping backwards; for example
			// index -1 with n 5 gives 4. If no row is shown, focus stays as it was.
			MenuItem item = getItem((index % n + n) % n);
			if (item.shown) {
				setFocused(item);
				return;
			}
		}
	}

	public final void setFocus(int index) {
		focusFrom(index, 1);
	}

	public final void selectCurrent() {
		// Selection goes to the open submenu, and its close request is passed up.
		if (sub != null) {
			sub.selectCurrent();
			closeRequested = sub.closeRequested;
			return;
		}
		MenuItem item = (MenuItem) focusedChild;
		if (item == null) {
			return;
		}
		if (item.submenu != null) {
			// 打开子菜单
			sub = item.submenu;
			sub.closeRequested = false;
			sub.layout();
			item.layout();
			sub.setVisible(true);
		} else {
			closeRequested = true;
			// The flag is set before the listener runs. The id is looked up by focusIndex, the
			// position of the focused row.
			listener.onMenuItem(this, ((Integer) commands.elementAt(focusIndex)).intValue());
		}
	}

	/** 关闭最里层的子菜单，没有打开的子菜单时返回false */
	public final boolean back() {
		if (sub == null) {
			return false;
		}
		// The recursion closes only the deepest submenu; a submenu that has its own open child
		// closes just that child.
		if (!sub.back()) {
			sub.setVisible(false);
			sub = null;
		}
		return true;
	}

	public final boolean onKeyReleased(int keyCode) {
		// Left always goes back one level, closing the innermost submenu even while a submenu has
		// the key focus.
		if (MainCanvas.isLeftKey(keyCode)) {
			back();
		} else if (sub != null) {
			sub.onKeyReleased(keyCode);
			closeRequested = sub.closeRequested;
		} else if (MainCanvas.isUpKey(keyCode)) {
			focusFrom(focusIndex - 1, -1);
		} else if (MainCanvas.isDownKey(keyCode)) {
			focusFrom(focusIndex + 1, 1);
		} else if (MainCanvas.isRightKey(keyCode) || MainCanvas.isFireKey(keyCode)) {
			selectCurrent();
		} else if (keyCode >= 49 && keyCode <= 57) {
			// 数字键选择对应编号的行
			for (int i = 0; i < children.size(); i++) {
				MenuItem item = getItem(i);
				if (item.shown && item.number == keyCode - 48) {
					setFocused(item);
					selectCurrent();
					break;
				}
			}
		}
		return true;
	}

	public final boolean onPointerPressed(int px, int py) {
		// A tap on a shown row of this menu first closes every submenu and then selects that row.
		// A tap outside every row asks for the menu to close.
		if (sub != null && sub.containsPoint(px, py)) {
			sub.onPointerPressed(px, py);
			closeRequested = sub.closeRequested;
			return true;
		}
		for (int i = 0; i < children.size(); i++) {
			MenuItem item = getItem(i);
			if (item.shown && item.containsPoint(px, py)) {
				while (back()) {
					// 先关闭打开的子菜单
				}
				setFocused(item);
				selectCurrent();
				return true;
			}
		}
		closeRequested = true;
		return true;
	}

	public final void paint(Graphics g) {
		g.setColor(AppConfig2.toolbarPalette[AppConfig.skin]);
		g.fillRect(x, y, width, height);
		g.setColor(AppConfig2.menuPalette[AppConfig.skin]);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		for (int i = 0; i < children.size(); i++) {
			MenuItem item = getItem(i);
			if (item.shown) {
				item.paint(g);
			}
		}
		// The submenu is painted last so it lies over this menu.
		if (sub != null) {
			sub.paint(g);
		}
	}
}
