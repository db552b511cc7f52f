package unnamed;

/** 菜单项选中的回调 */
public interface ScreenListener {
	void onMenuItem(PopupMenu menu, int commandId);
}
