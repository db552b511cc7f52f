/*
 * A full-screen base container that stacks a soft-key bar, an optional popup menu and an optional
 * dialog over its own children, and sends input to whichever layer is on top. Key releases go to
 * the dialog first, then to the soft keys and the menu through handleMenuKey, and only then to the
 * container's children. Pointer presses check the menu before the dialog, then the soft-key areas.
 * paint draws the layers bottom to top so the dialog ends up uppermost. CommandBar reads its
 * labels back through getLeftLabel and getRightLabel, so init and setCommandBar must run before
 * keys or painting reach the label code, which dereferences commandBar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** 全屏界面：软键栏、状态栏、对话框和弹出菜单 */
public abstract class BaseScreen extends Container {
	/** 软键栏 */
	public CommandBar commandBar;
	/** 状态栏 */
	public StatusBar statusBar;
	/** 当前对话框 */
	public Widget dialog;
	/** 当前弹出菜单 */
	public PopupMenu menu;
	/** 软键栏中间的文字 */
	public String percentText;

	/** 全屏大小 */
	public void init() {
		MainCanvas canvas = MainCanvas.getInstance();
		setPosition(0, 0);
		setWidth(canvas.getScreenWidth());
		setHeight(canvas.getScreenHeight());
	}

	public final void setCommandBar(CommandBar bar) {
		this.commandBar = bar;
	}

	/** 显示对话框，null为移除 */
	public final void showDialog(Widget widget) {
		// No layout or focus setup happens here; the widget is painted as given and takes all key
		// and pointer input until it is cleared.
		this.dialog = widget;
		MainCanvas.requestRepaint();
	}

	/** 打开菜单，null为关闭 */
	public final void showMenu(PopupMenu container) {
		// Closing first unwinds every open submenu, since back returns true while one remains, so
		// the menu is reset to its top level before it is hidden.
		if (container == null && this.menu != null) {
			while (this.menu.back()) {
				// 关闭打开的子菜单
			}
			this.menu.setVisible(false);
		}
		this.menu = container;
		if (container != null) {
			// The flag is cleared because a menu object that closed itself earlier still has it
			// set and would close again on the first key.
			container.closeRequested = false;
			container.layout();
			container.setFocus(0);
			container.setVisible(true);
		}
		MainCanvas.requestRepaint();
	}

	/** 对话框关闭请求 */
	private void checkDialog(Widget widget) {
		// The dialog asks to close by setting dismissRequested. The flag is cleared so the same
		// widget can be shown again, and dialog is cleared only if the event did not already
		// replace it.
		if (widget.dismissRequested) {
			widget.dismissRequested = false;
			if (this.dialog == widget) {
				showDialog(null);
			}
		}
	}

	/** 先由对话框和菜单处理按键 */
	public final boolean handleMenuKey(int keyCode) {
		// A dialog is modal: it takes every key, soft keys included, and the menu never sees them.
		if (this.dialog != null) {
			Widget widget = this.dialog;
			widget.onKeyReleased(keyCode);
			checkDialog(widget);
			return true;
		}
		if (MainCanvas.isLeftSoftKey(keyCode)) {
			this.commandBar.getListener().onLeftSoftKey();
		} else if (MainCanvas.isRightSoftKey(keyCode)) {
			// With a menu open, the right soft key steps back one submenu level, and it closes the
			// menu only when no submenu is open.
			if (this.menu == null) {
				this.commandBar.getListener().onRightSoftKey();
			} else if (!this.menu.back()) {
				showMenu(null);
			}
		} else if (this.menu != null) {
			this.menu.onKeyReleased(keyCode);
		} else {
			// Returning false lets handleKey pass the key on to the container's children.
			return false;
		}
		// A leaf selection sets closeRequested inside the menu, and the menu is closed here after
		// the key has been handled.
		if (this.menu != null && this.menu.closeRequested) {
			showMenu(null);
		}
		return true;
	}

	public boolean handleKey(int keyCode) {
		return handleMenuKey(keyCode) || onKeyReleased(keyCode);
	}

	public boolean onPointerPressed(int x, int y) {
		// Pointer order differs from keys: an open menu is checked before the dialog, and every
		// tap is consumed, including a tap outside the menu, which asks the menu to close.
		if (this.menu != null) {
			this.menu.onPointerPressed(x, y);
			if (this.menu.closeRequested) {
				showMenu(null);
			}
			return true;
		}
		if (this.dialog != null) {
			Widget widget = this.dialog;
			widget.onPointerPressed(x, y);
			checkDialog(widget);
			return true;
		}
		// A tap in a soft-key area is turned into the key code -6 or -7 and run through the normal
		// key path.
		if (MainCanvas.isLeftSoftkeyArea(x, y)) {
			return handleKey(-6);
		}
		if (MainCanvas.isRightSoftkeyArea(x, y)) {
			return handleKey(-7);
		}
		return super.onPointerPressed(x, y);
	}

	public void paint(Graphics g) {
		// Background, children, bar, menu, then dialog: each later layer covers the earlier ones.
		g.setColor(AppConfig2.pageBgPalette[AppConfig.skin]);
		g.fillRect(getX(), getY(), getWidth(), getHeight2());
		super.paint(g);
		if (this.commandBar != null && this.commandBar.isVisible()) {
			this.commandBar.paint(g);
		}
		if (this.menu != null) {
			this.menu.paint(g);
		}
		if (this.dialog != null) {
			this.dialog.paint(g);
		}
	}

	public boolean paintOverlay(Graphics g) {
		return paintOverlays(g);
	}

	/** 离开界面时调用，由子类覆盖 */
	public void saveAndClose() {
	}

	/** 进入界面时调用，由子类覆盖 */
	public void onEnter() {
	}

	public String getLeftLabel() {
		if (this.dialog != null) {
			return this.dialog.getLeftLabel();
		}
		if (this.menu != null) {
			return "选择";
		}
		return this.commandBar.leftLabel;
	}

	public String getRightLabel() {
		if (this.dialog != null) {
			return this.dialog.getRightLabel();
		}
		if (this.menu != null) {
			return "取消";
		}
		return this.commandBar.rightLabel;
	}

	public String getCenterLabel() {
		return this.percentText;
	}

	/** 0键：循环更换皮肤 */
	public static boolean handleSkinKey(int keyCode) {
		if (keyCode != Canvas.KEY_NUM0) {
			return false;
		}
		// The skin index cycles 0, 1, 2 and indexes every palette; for example skin 2 becomes
		// (2+1)%3 = 0. It is saved at once.
		AppConfig.setSkin((AppConfig.skin + 1) % 3);
		AppConfig.save();
		return true;
	}
}
