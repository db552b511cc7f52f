/*
 * Callback pair through which menus and dialogs pass a chosen command id and the widget it came
 * from.
 */
package unnamed;

public interface MenuHost {
	
	public abstract boolean onCommand(int sel, Widget menu);
	
	public abstract boolean handleCommand(int cmd, Widget menu);
	
}
