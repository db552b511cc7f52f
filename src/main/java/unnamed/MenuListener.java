/*
 * Receives the command id of the chosen leaf row, together with the menu, or submenu, that holds
 * it.
 */
package unnamed;

/** 菜单项选中的回调 */
public interface MenuListener {
	void onMenuItem(PopupMenu menu, int commandId);
}
