/*
 * Singleton root screen of the reader. init builds a command bar, a two-tab panel (bookshelf at
 * index 0, store at index 1) and a hidden toast. The other methods route keys, soft keys, labels
 * and painting to whichever tab is current. Dialogs raised by confirmExit and onEnter carry
 * command ids 100 and 101, which come back through onCommand into handleCommand to stop the app or
 * resume a download. init must run before the other methods, since tabs, both tab fields and toast
 * are null until then.
 */
package unnamed;

import com.tencent.mqqreader.MQQReader;

import javax.microedition.lcdui.Graphics;

public final class AppContext extends BaseScreen implements MenuHost, SoftKeyListener {
	/** 当前界面 */
	public TabPanel tabs = null;
	/** 我的书架 */
	public ShelfCanvas bookshelfTab;
	/** QQ书城 */
	public BookReader storeTab;
	
	/** 标记为有待处理的任务等待检查是否存在其他的下载任务 */
	private boolean pendingTaskCheck = false;
	/** 消息提示框 */
	public static Toast toast = null;
	
	public static ThemeMenu overlay;
	
	private static AppContext instance = null;
	
	private AppContext(){}
	
	/**
	 * Creates the single instance on the first call; the private constructor keeps other code from
	 * making more.
	 */
	public static AppContext getInstance() {
		if (instance == null)
			instance = new AppContext();
		return instance;
	}
	
	public final void init(){    /* GUI */
		super.init();
		this.commandBar = new CommandBar(this);
		this.commandBar.setLeftLabel("菜单");
		this.commandBar.setRightLabel("退出");
		this.commandBar.setListener(this);
		setCommandBar(this.commandBar);
		// The panel fills the screen above the command bar, so the bar must be built first to
		// supply its height.
		tabs = new TabPanel(getX(), getY(), getWidth(), getHeight2() - this.commandBar.getHeight2());
		bookshelfTab = new ShelfCanvas();
		storeTab = new BookReader();
		// Both tabs take the singleton as parent, so init must be called on the instance returned
		// by getInstance.
		bookshelfTab.setParent(instance);
		storeTab.setParent(instance);
		tabs.addTab(bookshelfTab, "我的书架", 0);
		tabs.addTab(storeTab, "QQ书城", 1);
		addChild(tabs);
		this.setFocused(tabs);

		// 需要检查当前是否有正在进行下载的任务
		this.pendingTaskCheck = true;
		
		// 创建MessageBox
		toast = new Toast();
		// Centres the toast horizontally and places it just above the command bar, e.g. screen x
		// 0, width 240, toast width 200 gives x 20.
		toast.setX(this.getX() + (this.getWidth() - toast.getWidth()) / 2);
		toast.setY(this.commandBar.getY() - toast.getHeight2());
		toast.setVisible(false);
	}

	/** 按键处理，先交给菜单处理 */
	public final boolean handleKey(int keyCode) {
		// Order matters: an open menu takes keys first, skin keys are tried only while no overlay
		// menu is showing, and anything left falls through to the base screen.
		if (this.handleMenuKey(keyCode)) {
			return true;
		}
		if ((overlay == null || !overlay.isVisible()) && handleSkinKey(keyCode)) {
			return true;
		}
		return super.handleKey(keyCode);
	}

	/* @see unnamed.SoftKeyListener#onLeftSoftKey() */
	public final boolean onLeftSoftKey() {
		// The current tab must implement SoftKeyListener or this cast throws.
		return ((SoftKeyListener) tabs.getCurrentTab()).onLeftSoftKey();
	}

	/** @see unnamed.SoftKeyListener#onRightSoftKey() */
	public final boolean onRightSoftKey() {
		return ((SoftKeyListener) tabs.getCurrentTab()).onRightSoftKey();
	}
	
	/* @see unnamed.MenuHost#onCommand(int, unnamed.Widget) */
	public final boolean onCommand(int cmd, Widget sel) {
		return handleCommand(cmd, sel);
	}
	
	/* @see unnamed.MenuHost#handleCommand(int, unnamed.Widget) */
	public final boolean handleCommand(int cmd, Widget sel) {
		// These ids match the MessageBox ids in confirmExit (100) and onEnter (101); every
		// command, known or not, is reported as handled.
		switch (cmd) {
		case 100: /* 退出 */
			MainCanvas.stopRunning();
			break;
		case 101:
			// The item is looked up again from AppConfig.extraInfo instead of reusing the one
			// found in onEnter.
			DownloadItem book = BookIndex.getItem(AppConfig.extraInfo);
			this.bookshelfTab.shelfAdapter.startItem(book);
			break;
		default:
			break;
		}
		return true;
	}
	
	public final boolean paintOverlay(Graphics g){
		// While the toast is visible it takes over the overlay pass. It paints only when no dialog
		// is open, an open dialog hides it, and the current tab's overlay is skipped for that
		// frame.
		if(toast.isVisible()) {
			if (dialog==null) {
				toast.paint(g);
			}else {
				toast.setVisible(false);
			}
			return true;
		}
		return tabs.paintCurrent(g);
	}
	
	/** 确认是否要退出 */
	public final void confirmExit(){
		// hasPendingItems(false) selects the wording here, while onExit calls it with true to
		// record unfinished tasks.
		try {
			// 弹出确认提示框
			MessageBox box = new MessageBox(100, 
					this.bookshelfTab.shelfAdapter.hasPendingItems(false) ? "当前有未完成的下载任务，确定要退出QQ阅读？" : "确定要退出QQ阅读？", "确定",
					"取消", this);
			showDialog(box);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 应用关闭时的处理 */
	public final void onExit(){
		// 保存会话
		LoginScreen.saveSession();
		
		// 记录尚未完成的下载任务
		if (bookshelfTab != null)
			this.bookshelfTab.shelfAdapter.hasPendingItems(true);
		// The reset is skipped when the reporter was never created, so exiting does not create
		// one.
		if(ReportSender.isInstantiated())
			ReportSender.getInstance().reset();
		
		MQQReader.instance.saveApp();
		
		// 保存信息统计
		try {
			// Statistics are saved last, and a failure is only printed, so the earlier exit steps
			// still complete.
			UserStatStore.getInstance().saveStats();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 检查当前是否有正在进行下载的任务 */
	public final void onEnter() {
		try {
			DownloadItem book = BookIndex.getItem(AppConfig.extraInfo);
			// The prompt appears only if that item is on the shelf list; the flag is cleared
			// before the dialog, so later entries do not ask again.
			if (ShelfCanvas.bookList.contains(book)) {
				if (pendingTaskCheck) {
					pendingTaskCheck = false;
					MessageBox box = new MessageBox(101, "当前有未完成的任务，是否继续下载？", "确定",
							"取消", this);
					showDialog(box);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final String getLeftLabel() { /* GUI */
		// TabPanel.selectedTab is static; 0 selects the bookshelf and any other value falls
		// through to the store tab.
		int selected = TabPanel.selectedTab;
		switch (selected) {
		case 0:
			return bookshelfTab.getLeftLabel();
		default:
			return storeTab.getLeftLabel();
		}
	}
	
	public final String getRightLabel() { /* GUI */
		int selected = TabPanel.selectedTab;
		switch (selected) {
		case 0:
			return bookshelfTab.getRightLabel();
		default:
			return storeTab.getRightLabel();
		}
	}

	public final String getCenterLabel() { /* GUI */
		int selected = TabPanel.selectedTab;
		switch (selected) {
		case 0:
			// The bookshelf's centre label comes from a static method, while the store tab shows
			// its subtitle.
			return ShelfCanvas.getCenterLabel();
		default:
			return storeTab.getSubtitle();
		}
	}

}
