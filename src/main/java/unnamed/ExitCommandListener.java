/*
 * Handles the exit command by saving configuration and then stopping the main loop. Any other
 * command, compared by identity, is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** 关闭命令的监听者 */
final class ExitCommandListener implements CommandListener {
	
	private final Command exitCommand;
	
	ExitCommandListener(Command cmd){ this.exitCommand = cmd; }
	
	public final void commandAction(Command command, Displayable displayable) {
		if(command == this.exitCommand){
			AppConfig.save(); //保存数据
			MainCanvas.stopRunning();
		}
	}
}
