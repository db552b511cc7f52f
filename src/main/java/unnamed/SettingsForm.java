/*
 * Shows one of two settings pages in a single reused Form: page 0 for connection mode, download
 * reminder and update checks, and page 1 for page-turn keys and line keeping. showPage copies the
 * current AppConfig values into the choice groups and makes the form pending for display. The save
 * command writes the choices back, persists them with AppConfig.save and closes the form. In every
 * choice group, index 0 stands for on (or the direct connection mode) and index 1 for off (or
 * proxy).
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** 设置界面 */
public final class SettingsForm extends Form implements CommandListener {

    /** 当前的设置页号 */
    private int currentPage = 0;

    /** 接入点选择组 */
    private ChoiceGroup connectionGroup = new ChoiceGroup("选择接入点",
            Choice.POPUP, new String[] { "net", "wap" }, null);

    /** 下载完成后通知选择组 */
    private ChoiceGroup notifyGroup = new ChoiceGroup("下载完成后提醒阅读",
            Choice.POPUP, new String[] { "开", "关" }, null);

    /** 软件更新选择组 */
    private ChoiceGroup autoUpdateGroup = new ChoiceGroup("自动检查更新",
            Choice.POPUP, new String[] { "开", "关" }, null);

    /** 阅读页面快捷键风格选择组. */
    private ChoiceGroup shortcutGroup = new ChoiceGroup("阅读页面快捷键风格",
            Choice.POPUP, new String[] { "1,4翻页", "4,6翻页" }, null);

    /** 翻页时是否留一行 */
    private ChoiceGroup keepLineGroup = new ChoiceGroup("翻页保留一行",
            Choice.POPUP, new String[] { "开", "关" }, null);

    /** 保存命令 */
    private Command saveCommand = new Command("保存", Command.OK, 0);

    /** 返回命令 */
    private Command backCommand = new Command("返回", Command.BACK, 0);

    /** 恢复默认设置命令 */
    private Command restoreCommand = new Command("恢复默认设置",
            Command.HELP, 0);

    public SettingsForm() {
        super(" ");

        this.addCommand(saveCommand);
        this.addCommand(backCommand);
        this.addCommand(restoreCommand);
        this.setCommandListener(this);
    }

    /** 显示设置页（0：系统设置，1：阅读设置） */
    public final void showPage(int page) {
        // Pages outside 0..1 are ignored, leaving both the current page and the display unchanged.
        if ((page >= 0) && (page <= 1)) {
            this.currentPage = page;
        } else {
            return;
        }
        switch (page) {
        case 0:
            if (AppConfig.connectionMode == HttpCommunicator.MODE_DIRECT) {
                this.connectionGroup.setSelectedIndex(0, true);
            } else {
                this.connectionGroup.setSelectedIndex(1, true);
            }
            this.notifyGroup.setSelectedIndex(AppConfig.remindAfterDownload == AppConfig2.on ? 0 : 1, true);
            this.autoUpdateGroup.setSelectedIndex(AppConfig.autoUpdate == AppConfig2.on ? 0 : 1, true);

            // deleteAll removes the other page's groups, so switching pages never shows both sets
            // at once.
            this.deleteAll();

            this.setTitle("系统设置");
            this.append(connectionGroup);
            this.append(notifyGroup);
            this.append(autoUpdateGroup);
            break;
        case 1:
            this.shortcutGroup.setSelectedIndex(AppConfig.pageKeys14 == AppConfig2.on ? 0 : 1, true);
            this.keepLineGroup.setSelectedIndex(AppConfig.keepLine == AppConfig2.on ? 0 : 1, true);

            this.deleteAll();

            this.setTitle("阅读设置");
            this.append(shortcutGroup);
            this.append(keepLineGroup);
            break;
        }
        MainCanvas.setPendingDisplay(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Save is recognised by command type, and only a page shown through showPage is written.
        if (command.getCommandType() == Command.OK) {
            if ((currentPage >= 0) && (currentPage <= 1)) {
                switch (currentPage) {
                case 0:
                    // 设置接入点
                    AppConfig.connectionMode = this.connectionGroup.getSelectedIndex() == 0 ? HttpCommunicator.MODE_DIRECT : HttpCommunicator.MODE_PROXY;
                    ReportSender.getInstance().setConnectionMode(AppConfig.connectionMode);

                    // Turning an option off stores the literal 0, which equals AppConfig2.off.
                    AppConfig.remindAfterDownload = this.notifyGroup.getSelectedIndex() == 0 ? AppConfig2.on : 0;

                    AppConfig.autoUpdate = this.autoUpdateGroup.getSelectedIndex() == 0 ? AppConfig2.on : 0;
                    break;
                case 1:
                    AppConfig.pageKeys14 = this.shortcutGroup.getSelectedIndex() == 0 ? AppConfig2.on : 0;

                    AppConfig.keepLine = this.keepLineGroup.getSelectedIndex() == 0 ? AppConfig2.on : 0;
                    break;
                }
                // Resetting the page to -1 means a second save, before showPage is called again,
                // skips the write and only closes the form.
                currentPage = -1;

                AppConfig.save();
            }
        } else if (command == this.restoreCommand) {
            // Restoring defaults changes only the on-screen choices: proxy mode, reminder and
            // update checks on, the second key style, and line keeping on. Nothing is stored until
            // save, and returning early keeps the form open.
            if (currentPage == 0) {
                this.connectionGroup.setSelectedIndex(1, true);
                this.notifyGroup.setSelectedIndex(0, true);
                this.autoUpdateGroup.setSelectedIndex(0, true);
            } else if (currentPage == 1) {
                this.shortcutGroup.setSelectedIndex(1, true);
                this.keepLineGroup.setSelectedIndex(0, true);
            }
            return;
        }
        // Reached by back, which discards the choices, and by save after writing; both clear the
        // pending display.
        MainCanvas.setPendingDisplay(null);
    }
}
