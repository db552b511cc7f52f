/*
 * Shows one book or chapter through a ViewHolder engine as a single shared screen. Keys, taps,
 * softkeys and popup-menu picks go either to whichever modal panel is visible (seek, color,
 * percent, chapter list, loading bar, theme overlay) or to page and line navigation. For online
 * books the next or previous chapter is fetched in two HTTP stages: an info request whose reply
 * onComplete parses, then a download streamed into a temporary file that onProgress swaps in for
 * the chapter file and reopens. loadState gates that sequence and blocks further page-edge jumps
 * or chapter loads while it runs. For local books, chapter lists and bookmarks come from
 * HttpRequest helpers or from a TextLoader auto-split, and saveProgress writes the reading
 * position back into the DownloadItem.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ReadingScreen extends BaseScreen implements MenuHost, MenuListener, CommandListener, SelectionListener, SoftKeyListener, Listener {

    /**
     * Holds the single screen; release() clears it, so the next getInstance() call builds and
     * initialises a fresh one.
     */
    private static ReadingScreen instance = null;

    /**
     * Item being read; its online flag switches navigation between URL-based chapter fetching and
     * local chapter lists and bookmarks.
     */
    private DownloadItem currentChapter = null;
    private ViewHolder readEngine = null;

    private SeekPanel seekPanel = null;
    private ColorSettingsPanel colorPanel = null;
    private PercentPanel percentPanel = null;
    private ChapterListPanel chapterListPanel = null;
    private ProgressBar loadingPanel = null;
    private Toast toastPanel = null;

    private PopupMenu mainMenu = null;
    private PopupMenu pageMenu = null;
    private PopupMenu styleMenu = null;
    private TextLoader autoSplitTask = null;

    /**
     * Tab index of the main canvas captured whenever a chapter opens; onRightSoftKey treats 3
     * specially (close, then show file roots) and resets it to 0 afterwards.
     */
    public int savedState = -1;

    private HttpRequest httpRequest = null;
    /**
     * Value the loading bar is driven towards, from 0 to maxProgress; written by onProgress for
     * network fetches and by onSelect for auto-split.
     */
    private int scrollProgress = 0;

    /**
     * Each transfer event step is worth unitSize units, so maxProgress is 6 * 30 = 180 and a fully
     * finished download shows 180.
     */
    private int unitSize = 30;
    private int maxProgress = 6 * unitSize;
    /**
     * progressLimit (100) and progressLimitAlt (101) serve only as loadState markers: 100 while
     * the chapter-info request runs, 101 while the chapter file downloads.
     */
    private int progressLimit = 100;
    private int progressLimitAlt = progressLimit + 1;
    /**
     * -1 means idle; while it equals 100 or 101, down-key scrolling past the edge, gotoPrevPage,
     * gotoNextPage and loadChapter all return early.
     */
    private int loadState = -1;

    /**
     * Temporary download target and its stream, held from the info-stage completion until the
     * download finishes or fails; closeStreams releases both.
     */
    private FileConnection tempFile;
    private OutputStream tempOutput;
    /**
     * Set by openChapter and cleared by reloadChapter; while true, saveAndClose only releases the
     * engine, the menu and shortcut keys are disabled, scrolling does not save progress, and paint
     * keeps the status-bar offset even in full screen.
     */
    private boolean busy = false;
    /**
     * Copy of AppConfig.hashCodes taken when the color panel opens, so cancelling the panel can
     * undo its live previews.
     */
    private String skinBackup = null;

    /**
     * Last delta given to loadChapter (6 previous, 7 next), replayed when the retry dialog reports
     * choice 8.
     */
    private int pendingChapterAction = -1;

    /**
     * okCommand and percentOkCommand share a label but are separate objects, because commandAction
     * tells the bookmark form from the percent form by object identity.
     */
    private Command okCommand = new Command("确定", Command.OK, 0);
    private Command percentOkCommand = new Command("确定", Command.OK, 0);
    private Command backCommand = new Command("返回", Command.BACK, 0);
    private TextField titleField = null;
    private TextField percentField = null;

    private ReadingScreen() {
    }

    /**
     * The instance is stored before init() runs, so a getInstance() call made during init returns
     * this screen instead of building a second one.
     */
    public static ReadingScreen getInstance() {
        if (instance == null) {
            ReadingScreen screen = new ReadingScreen();
            instance = screen;
            screen.init();
        }
        return instance;
    }

    /**
     * Builds the engine, both bars and three popup menus. The last addItem argument is the id
     * onMenuItem switches on; entries that open a submenu pass -1, which onMenuItem has no case
     * for.
     */
    public final void init() {
        super.init();
        readEngine = new ViewHolder();
        statusBar = new StatusBar(null);
        statusBar.setVisible(true);
        commandBar = new CommandBar(this);
        commandBar.setLeftLabel("菜单");
        commandBar.setRightLabel("返回");
        commandBar.setListener(this);
        setCommandBar(commandBar);
        // Overrides the unconditional setVisible(true) calls above: in full-screen mode both bars
        // start hidden.
        super.statusBar.setVisible(!AppConfig.fullScreen);
        super.commandBar.setVisible(!AppConfig.fullScreen);
        super.statusBar.enableClock(true);

        // Each popup menu is half the screen wide; pageMenu and styleMenu are attached as submenus
        // of mainMenu below.
        pageMenu = new PopupMenu(getWidth() / 2, AppConfig2.baseSize, this);
        pageMenu.addItem(-1, true, -1, false, "百分比[2]", null, true, 9);
        pageMenu.addItem(-1, true, -1, false, "首页", null, true, 10);
        pageMenu.addItem(-1, true, -1, false, "尾页", null, true, 11);
        pageMenu.addItem(-1, true, -1, false, "上一章节", null, true, 7);
        pageMenu.addItem(-1, true, -1, false, "下一章节", null, true, 8);

        styleMenu = new PopupMenu(getWidth() / 2, AppConfig2.baseSize, this);
        styleMenu.addItem(-1, true, -1, false, "背景配色", null, true, 1);
        styleMenu.addItem(-1, true, -1, false, "文字大小", null, true, 0);

        mainMenu = new PopupMenu(getWidth() / 2, AppConfig2.baseSize, this);
        mainMenu.addItem(-1, true, -1, false, "添加书签[5]", null, true, 5);
        mainMenu.addItem(-1, true, -1, false, "查看书签", null, true, 6);
        mainMenu.addItem(-1, true, -1, false, "章节目录", null, true, 2);
        mainMenu.addItem(-1, true, -1, false, "全文跳转", pageMenu, true, -1);
        mainMenu.addItem(-1, true, 0, false, "全屏阅读[ok]", null, true, 12);
        mainMenu.addItem(-1, true, -1, false, "背景文字", styleMenu, true, -1);
        mainMenu.addItem(-1, true, -1, false, "阅读设置", null, true, 201);
        mainMenu.addItem(-1, true, -1, false, "更换皮肤[0]", null, true, 602);

        int x = getX();
        // Anchors the main menu at the command bar's y so it pops up from the softkey row.
        mainMenu.setLocation(x, super.commandBar.getY(), null, 36);
    }

    /**
     * Stops and releases the engine and drops the singleton. readEngine is null afterwards, so
     * this object must not paint or handle keys again; callers go back through getInstance().
     */
    private void release() {
        readEngine.start();
        readEngine.release();
        readEngine = null;
        instance = null;
    }

    /**
     * Height left for text: the whole height in full screen, otherwise minus both bars. For
     * example 320 - 20 (status) - 30 (command) = 270.
     */
    private int availableHeight() {
        if (AppConfig.fullScreen) {
            return getHeight2();
        }
        int height = getHeight2();
        int contentHeight = height - super.statusBar.getHeight2();
        return contentHeight - super.commandBar.getHeight2();
    }

    /**
     * Closes the reader. A busy screen is just released. For a local book it first saves the
     * offset, makes this book the shelf's current book, returns the shelf to its book view, and
     * stores a "recent" marker holding the zoom percentage and offset. Exceptions are printed, not
     * thrown.
     */
    public final void saveAndClose() {
        try {
            if (busy) {
                release();
                busy = false;
                return;
            }
            if (!currentChapter.online) {
                saveProgress();
                ShelfCanvas shelfCanvas = AppContext.getInstance().bookshelfTab;

                if (currentChapter != null && ShelfCanvas.currentBook != currentChapter) {
                    ShelfCanvas.currentBook = currentChapter;
                    // Keeps pendingStatus pointing at this book's position in the shelf list
                    // whenever the shelf's current book changes.
                    AppConfig.pendingStatus = ShelfCanvas.bookList.indexOf((Object) currentChapter);
                }

                shelfCanvas.inBookView = true;
                shelfCanvas.resetScroll();
                shelfCanvas.bookListView.setFocused(false);
                // A negative offset means the engine has no valid position, so no marker is
                // written.
                if (this.readEngine.getOffset() >= 0L) {
                    ShelfItem item = new ShelfItem();
                    item.setCover(new StringBuffer().append(String.valueOf(this.readEngine.getZoom())).append("%").toString());
                    item.setTimestamp(this.readEngine.getOffset());
                    item.markRecent(true);
                    HttpRequest.setMarker(currentChapter, item);
                }
            }
            currentChapter = null;
            release();
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Opens a chapter with the text area always sized below both bars, whatever the full-screen
     * setting, and marks the screen busy. currentChapter and savedState change only when the
     * engine's open succeeds; a null chapter or an exception gives false.
     */
    public final boolean openChapter(DownloadItem chapter) {
        if (chapter == null) {
            return false;
        }
        try {
            busy = true;
            ViewHolder readEngine = this.readEngine;
            int width = getWidth();
            int height = getHeight2();
            int contentHeight = height - super.statusBar.getHeight2();
            boolean ok;
            // Height passed is total minus status bar minus command bar, matching the
            // non-full-screen branch of availableHeight().
            if (ok = readEngine.open(chapter, width, contentHeight - super.commandBar.getHeight2())) {
                savedState = MainCanvas.getInstance().tabIndex;
                this.currentChapter = chapter;
                statusBar.setText(chapter.title);
                statusBar.setVisible(true);
                commandBar.setVisible(true);
            }
            return ok;
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reopens a chapter in normal reading mode: clears busy, sizes the text to availableHeight(),
     * and shows the online chapter title or, for local books, the book title plus an updated
     * lastReadTime. Called after layout, theme and download changes so the engine repaginates.
     */
    public final boolean reloadChapter(DownloadItem chapter) {
        if (chapter == null) {
            return false;
        }
        try {
            busy = false;
            ViewHolder readEngine = this.readEngine;
            boolean ok;
            if (ok = readEngine.open(chapter, getWidth(), availableHeight())) {
                savedState = MainCanvas.getInstance().tabIndex;
                this.currentChapter = chapter;
                if (this.currentChapter.online) {
                    super.statusBar.setText(chapter.chapterTitle);
                } else {
                    chapter.lastReadTime = System.currentTimeMillis();
                    super.statusBar.setText(chapter.title);
                }
                // Bars follow the full-screen setting here, unlike openChapter, which always shows
                // them.
                super.statusBar.setVisible(!AppConfig.fullScreen);
                super.commandBar.setVisible(!AppConfig.fullScreen);
            }
            return ok;
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Acts on ids from the three popup menus and on the digit shortcuts from handleKey. Panels are
     * built on first use, sized to a fraction of the height, and placed just above the command bar
     * at y = height - commandBarHeight - panelHeight; for example 320 - 30 - 160 = 130 for a
     * half-height panel.
     */
    public final void onMenuItem(PopupMenu menu, int itemId) {
        switch (itemId) {
            case 0:
                if (this.seekPanel == null) {
                    this.seekPanel = new SeekPanel();
                    this.seekPanel.setWidth(getWidth());
                    this.seekPanel.setHeight(getHeight2() / 2);
                    SeekPanel seekPanel = this.seekPanel;
                    int height = getHeight2();
                    seekPanel.setPosition(0, height - super.commandBar.getHeight2() - this.seekPanel.getHeight2());
                    this.seekPanel.setVisible(false);
                }
                // Loaded from AppConfig each time the panel opens, so cancelling in handleKey can
                // restore these saved values.
                this.seekPanel.setStart(AppConfig.mode);
                this.seekPanel.setLimit(AppConfig.limit);
                this.seekPanel.setVisible(true);
                break;
            case 1:
                if (this.colorPanel == null) {
                    this.colorPanel = new ColorSettingsPanel();
                    this.colorPanel.setWidth(getWidth());
                    this.colorPanel.setHeight(getHeight2() / 2);
                    ColorSettingsPanel colorPanel = this.colorPanel;
                    int height = getHeight2();
                    colorPanel.setPosition(0, height - super.commandBar.getHeight2() - this.colorPanel.getHeight2());
                    this.colorPanel.setVisible(false);
                }
                this.colorPanel.setBackgroundColor(this.readEngine.getBackgroundColor());
                this.colorPanel.setTextColor(this.readEngine.getTextColor());
                this.colorPanel.setVisible(true);
                // Snapshot for cancel: the panel's live previews rewrite AppConfig.hashCodes.
                skinBackup = AppConfig.hashCodes;
                break;
            case 2: {
                ReadingScreen screen = this;
                try {
                    ShelfItem[] items;
                    // With no stored chapter list, offers auto-split; the dialog's id 3 is what
                    // handleCommand case 3 reacts to.
                    if ((items = HttpRequest.loadChapters(screen.currentChapter)) != null && items.length != 0) {
                        // Math.max guards the -1 that findChapterIndex returns when the position
                        // lies before the first chapter.
                        screen.showChapterList("章节目录", items, Math.max(0, screen.findChapterIndex(items)));
                        break;
                    } else {
                        screen.showDialog(new MessageBox(3, "本书暂时没有章节目录，是否进行智能断章?", "确定", "取消", screen));
                        MainCanvas.repaintNeeded = true;
                        break;
                    }
                } catch (Exception ex) {
                    Exception err = ex;
                    ex.printStackTrace();
                    return;
                }
            }
            case 5:
                // Only a valid (non-negative) engine offset can be bookmarked.
                if (this.readEngine.getOffset() >= 0L) {
                    ViewHolder readEngine;
                    addBookmark((readEngine = this.readEngine).getTitle(), this.readEngine.getZoom(), this.readEngine.getOffset());
                    break;
                }
                break;
            case 6: {
                ReadingScreen screen = this;
                ShelfItem[] items;
                if ((items = HttpRequest.loadMarker(currentChapter)) != null && items.length != 0) {
                    screen.showChapterList("书签目录", items, 0);
                    break;
                }
                // Dialog id 2 is consumed by handleCommand without further action.
                screen.showDialog(new MessageBox(2, "您没有给本书添加过书签", "确定", "", screen));
                MainCanvas.repaintNeeded = true;
                break;
            }
            case 7: {
                if (currentChapter.online) {
                    // Online books number chapters from 1, so index 1 or lower has no previous
                    // chapter; otherwise loadChapter(6) fetches index - 1.
                    if (currentChapter.chapterIndex <= 1) {
                        showToast("已至本书第一章");
                        break;
                    } else {
                        loadChapter(6);
                        break;
                    }
                } else {
                    // Local books step through the stored list; if the position lies before the
                    // first chapter, findChapterIndex gives -1, so -2 is passed and jumpToChapter
                    // shows the first-chapter toast.
                    ShelfItem[] items = HttpRequest.loadChapters(currentChapter);
                    jumpToChapter(items, findChapterIndex(items) - 1);
                    break;
                }
            }
            case 8: {
                if (currentChapter.online) {
                    // chapterCount comes from the info response parsed in onComplete, so the last
                    // online chapter has index equal to that count.
                    if (currentChapter.chapterIndex >= currentChapter.chapterCount) {
                        showToast("已至本书最后一章");
                        break;
                    } else {
                        loadChapter(7);
                        break;
                    }
                } else {
                    ShelfItem[] items = HttpRequest.loadChapters(currentChapter);
                    jumpToChapter(items, findChapterIndex(items) + 1);
                    break;
                }
            }
            case 9:
                if (this.percentPanel == null) {
                    this.percentPanel = new PercentPanel();
                    this.percentPanel.setWidth(getWidth());
                    // The percent panel is a third of the height and starts at the engine's
                    // current zoom percentage.
                    this.percentPanel.setHeight(getHeight2() / 3);
                    PercentPanel percentPanel = this.percentPanel;
                    int height = getHeight2();
                    percentPanel.setPosition(0, height - super.commandBar.getHeight2() - this.percentPanel.getHeight2());
                }
                try {
                    this.percentPanel.setValue(this.readEngine.getZoom());
                } catch (Exception ex) {
                    Exception err = ex;
                    ex.printStackTrace();
                }
                this.percentPanel.setVisible(true);
                break;
            case 10:
                this.readEngine.firstPage();
                break;
            case 11:
                this.readEngine.lastPage();
                break;
            case 12:
                setFullScreen(!AppConfig.fullScreen);
                break;
            case 201:
                new SettingsForm().showPage(1);
                break;
            case 602:
                if (AppContext.overlay == null) {
                    AppContext.overlay = new ThemeMenu();
                    // Width is built from paddings plus the widths of a list number ("1.") and a
                    // sample label in the small font plus one baseSize unit; height fits three
                    // rows. The overlay is centred horizontally, and its y equals its own height.
                    int i1 = 2 + AppConfig2.smallFont.stringWidth("1.") + 2 + AppConfig2.smallFont.stringWidth("经典模式") + 2 + AppConfig2.baseSize + 8;
                    AppContext.overlay.setWidth(i1);
                    AppContext.overlay.setHeight(3 * ThemeMenu.itemHeight);
                    AppContext.overlay.setPosition((getWidth() - AppContext.overlay.getWidth()) / 2, AppContext.overlay.getHeight2());
                    AppContext.overlay.setVisible(true);
                }
                MainCanvas.repaintNeeded = true;
                break;
        }
    }

    /**
     * The left softkey is swallowed while busy. With no menu open it opens the main menu, enabling
     * its first three entries only for local books, since bookmarks and chapter lists do not apply
     * to online reading. With a menu open it selects the current entry.
     */
    public final boolean onLeftSoftKey() {
        try {
            if (busy) {
                return true;
            }
            if (super.menu == null) {
                if (currentChapter.online) {
                    this.mainMenu.setItemEnabled(0, false);
                    this.mainMenu.setItemEnabled(1, false);
                    this.mainMenu.setItemEnabled(2, false);
                } else {
                    this.mainMenu.setItemEnabled(0, true);
                    this.mainMenu.setItemEnabled(1, true);
                    this.mainMenu.setItemEnabled(2, true);
                }
                // Layout is redone because enabling or disabling entries may change the menu's
                // size.
                this.mainMenu.layout();
                showMenu(mainMenu);
            } else {
                super.menu.selectCurrent();
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Only acts when no menu is open, but returns true either way, so the key is always consumed.
     * Tab 3 closes the reader and returns to tab 0 showing the file roots; any other tab just
     * switches the canvas back to screen 0.
     */
    public final boolean onRightSoftKey() {
        try {
            if (super.menu == null) {
                if (savedState == 3) {
                    saveAndClose();
                    MainCanvas.getInstance().tabIndex = 0;
                    ShelfCanvas.localFinder.showRoots();
                } else {
                    MainCanvas.getInstance().switchScreen(0);
                }
                savedState = 0;
            }
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Paints back to front: engine text, status bar, command bar, then either the menu or the
     * dialog (each ends painting), otherwise at most one panel in the order seek, color, percent,
     * chapter list, and finally the theme overlay.
     */
    public final void paint(Graphics graphics) {
        ViewHolder readEngine = this.readEngine;
        int offsetY;
        // The text starts below the status bar unless full-screen mode is on and the screen is not
        // busy.
        if (busy || !AppConfig.fullScreen) {
            offsetY = super.statusBar.getHeight2();
        } else {
            offsetY = 0;
        }
        readEngine.paint(graphics, offsetY);
        String zoomText = String.valueOf(this.readEngine.getZoom());
        String text = (zoomText == null ? "" : new StringBuffer().append(zoomText).append("%").toString());
        // The status bar shows the zoom value with a percent sign, for example "42.5%".
        super.percentText = text;
        if (statusBar != null && statusBar.isVisible()) {
            statusBar.paint(graphics);
        }
        if (commandBar != null) {
            // A hidden command bar is still drawn when any menu, panel, loading bar or overlay is
            // showing, so their softkey labels stay reachable in full screen; with none of these,
            // it is drawn only under a dialog.
            if (!commandBar.isVisible() && menu == null && (loadingPanel == null || !loadingPanel.isVisible()) && (seekPanel == null || !seekPanel.isVisible()) && (colorPanel == null || !colorPanel.isVisible()) && (percentPanel == null || !percentPanel.isVisible()) && (chapterListPanel == null || !chapterListPanel.isVisible()) && (AppContext.overlay == null || !AppContext.overlay.isVisible())) {
                if (super.dialog != null) {
                    commandBar.paint(graphics);
                }
            } else {
                commandBar.paint(graphics);
            }
        }
        if (menu != null) {
            menu.paint(graphics);
            return;
        }
        if (dialog != null) {
            dialog.paint(graphics);
            return;
        }
        if (seekPanel != null && seekPanel.isVisible()) {
            seekPanel.paint(graphics);
        } else if (colorPanel != null && colorPanel.isVisible()) {
            colorPanel.paint(graphics);
        } else if (percentPanel != null && percentPanel.isVisible()) {
            percentPanel.paint(graphics);
        } else if (chapterListPanel != null && chapterListPanel.isVisible()) {
            chapterListPanel.paint(graphics);
        }
        if (AppContext.overlay != null && AppContext.overlay.isVisible()) {
            AppContext.overlay.paint(graphics);
        }
    }

    /**
     * Draws the toast and the loading bar above everything else; when neither is drawn, the base
     * class gets the chance.
     */
    public final boolean paintOverlay(Graphics graphics) {
        boolean drawn = false;
        if (toastPanel != null && toastPanel.isVisible()) {
            toastPanel.paint(graphics);
            drawn = true;
        } else {
            // A hidden toast is discarded, so the next showToast builds a new one.
            toastPanel = null;
        }
        if (loadingPanel != null && loadingPanel.isVisible()) {
            // For chapter fetches the bar eases forward by 2 units per paint instead of jumping.
            // With scrollProgress 0 it creeps up to unitSize (30); with a target in between, bar
            // 10 and target 90 becomes 12; a finished download (180) snaps straight to full.
            if (loadingPanel.getText().equals("正在获取上一章...") || loadingPanel.getText().equals("正在获取下一章...")) {
                int progress = (int) loadingPanel.getProgress();
                int target;
                int next;
                if (scrollProgress == maxProgress) {
                    target = maxProgress;
                    next = target;
                } else if (scrollProgress == 0) {
                    next = progress + 2 < unitSize ? progress + 2 : unitSize;
                } else {
                    target = progress + 2 < scrollProgress ? progress + 2 : scrollProgress;
                    next = target;
                }
                loadingPanel.setProgress((long) next);
            } else {
                // Auto-split progress is shown directly, measured against the max set in
                // showLoading.
                loadingPanel.setProgress((long) scrollProgress);
            }
            loadingPanel.paint(graphics);
            drawn = true;
        }
        if (!drawn) {
            return super.paintOverlay(graphics);
        }
        return true;
    }

    /**
     * Dialog choice 1 (the bookmark-limit notice) is consumed here; every other choice goes to
     * handleCommand.
     */
    public final boolean onCommand(int choice, Widget widget) {
        switch (choice) {
            case 1:
                return true;
            default:
                return handleCommand(choice, widget);
        }
    }

    /**
     * Reacts to dialog and panel choices by their ids: 0 duplicate bookmark name, 9 VIP prompt, 2
     * and 4 plain notices, 3 start auto-split, 8 retry a chapter fetch. Returns false for unknown
     * ids.
     */
    public final boolean handleCommand(int choice, Widget widget) {
        switch (choice) {
            case 0: {
                ViewHolder readEngine;
                String name = (readEngine = this.readEngine).getTitle();
                // The rename form is pre-filled with the engine's title and limited to 50
                // characters; okCommand in commandAction retries the bookmark with the typed name.
                this.titleField = new TextField("请输入书签名：", name, 50, TextField.ANY);
                Form form = new Form("更改书签");
                form.append(this.titleField);
                form.addCommand(this.okCommand);
                form.addCommand(this.backCommand);
                form.setCommandListener(this);
                MainCanvas.setPendingDisplay(form);
                return true;
            }
            case 9:
                // Logged-in users go to the profile in tab 1; others get the login screen.
                if (LoginScreen.hasSession()) {
                    AppContext.getInstance().storeTab.showProfile();
                    AppContext.getInstance().tabs.selectTab(1);
                    MainCanvas.getInstance().switchScreen(0);
                } else {
                    LoginScreen.getInstance().show(false);
                }
                return true;
            case 2:
                return true;
            case 3:
                scrollProgress = 0;
                // The bar's max is the chapter's startTime, the same scale onSelect uses when it
                // copies the loader position into scrollProgress.
                showLoading(scrollProgress, currentChapter.startTime, "正在进行智能断章");
                this.readEngine.start();
                // The split task is reused while it exists and reports back through onSelect,
                // which sets it to null when it finishes.
                if (autoSplitTask == null) {
                    autoSplitTask = new TextLoader();
                    autoSplitTask.setListener(this);
                }
                autoSplitTask.start2(currentChapter);
                return true;
            case 4:
                return true;
            case 8:
                // Retries with whichever direction the failed fetch used.
                loadChapter(pendingChapterAction);
                return true;
            default:
                return false;
        }
    }

    /**
     * Offers the key to one handler in a fixed priority order: theme overlay, skin hotkey, visible
     * toast (swallows all keys), seek, color, percent and chapter-list panels, loading bar, the
     * base class, then reading navigation and shortcuts. The first matching branch returns, so
     * only one handler sees each key.
     */
    public final boolean handleKey(int keyCode) {
        if (AppContext.overlay != null && AppContext.overlay.isVisible()) {
            AppContext.overlay.onKeyReleased(keyCode);
            if (!AppContext.overlay.isVisible()) {
                AppContext.overlay = null;
            }
            // The chapter is reloaded after every overlay key so a theme change takes effect at
            // once.
            reloadChapter(currentChapter);
            return true;
        } else if (percentPanel == null && BaseScreen.handleSkinKey(keyCode)) {
            // Only checked when no percent panel exists. The engine is recoloured with palette
            // entries chosen from the current skin.
            readEngine.animateTo(true, AppConfig2.nightPalette[AppConfig.getHashOdd(AppConfig.skin)], AppConfig2.dayPalette[AppConfig.getHashEven(AppConfig.skin)]);
            return true;
        } else if (toastPanel != null && toastPanel.isVisible()) {
            return true;
        } else {
            if (seekPanel != null && seekPanel.isVisible()) {
                if (seekPanel.onKeyPressed(keyCode)) {
                    // Left and right adjust the values and preview them live through setCursor;
                    // nothing is saved until the panel is confirmed.
                    if (MainCanvas.isLeftKey(keyCode) || MainCanvas.isRightKey(keyCode)) {
                        int start = seekPanel.getValue();
                        int limit = seekPanel.getValue2();
                        readEngine.setCursor(start, limit);
                    }
                    MainCanvas.repaintNeeded = true;
                } else if (MainCanvas.isRightSoftKey(keyCode)) {
                    // Cancel restores the saved mode and limit in the engine.
                    readEngine.scrollTo(false, AppConfig.mode, AppConfig.limit);
                    seekPanel.setVisible(false);
                    seekPanel = null;
                } else if (MainCanvas.isLeftSoftKey(keyCode) || MainCanvas.isFireKey(keyCode)) {
                    // Confirm stores the values globally and reloads the chapter so the new layout
                    // is applied.
                    AppConfig.mode = seekPanel.getValue();
                    AppConfig.limit = seekPanel.getValue2();
                    readEngine.scrollTo(true, AppConfig.mode, AppConfig.limit);
                    seekPanel.setVisible(false);
                    seekPanel = null;
                    reloadChapter(currentChapter);
                }
                return true;
            } else if (colorPanel != null && colorPanel.isVisible()) {
                if (colorPanel.onKeyPressed(keyCode)) {
                    if (MainCanvas.isLeftKey(keyCode) || MainCanvas.isRightKey(keyCode)) {
                        int start = colorPanel.getTextColor();
                        int limit = colorPanel.getBackgroundColor();
                        readEngine.zoomTo(start, limit);
                        // hashCodes holds two characters per skin: at 2*skin the background index
                        // and at 2*skin+1 the text index, each stored as '0' + index. For skin 2
                        // with background 3 and text 5, characters 4 and 5 become '3' and '5'.
                        char[] chars = AppConfig.hashCodes.toCharArray();
                        chars[AppConfig.skin << 1] = (char) (colorPanel.getBackgroundIndex() + 48);
                        chars[(AppConfig.skin << 1) + 1] = (char) (colorPanel.getTextIndex() + 48);
                        AppConfig.hashCodes = new String(chars);
                    }
                    MainCanvas.repaintNeeded = true;
                } else if (MainCanvas.isRightSoftKey(keyCode)) {
                    readEngine.animateTo(false, 0, 0);
                    colorPanel.setVisible(false);
                    colorPanel = null;
                    // Cancel undoes both the engine preview and the string edits by restoring the
                    // snapshot from onMenuItem.
                    AppConfig.hashCodes = skinBackup;
                } else if (MainCanvas.isLeftSoftKey(keyCode) || MainCanvas.isFireKey(keyCode)) {
                    int start = colorPanel.getTextColor();
                    int limit = colorPanel.getBackgroundColor();
                    readEngine.animateTo(true, start, limit);
                    colorPanel.setVisible(false);
                    AppConfig.maxLevel = colorPanel.getTextIndex();
                    AppConfig.level = colorPanel.getBackgroundIndex();
                    char[] chars = AppConfig.hashCodes.toCharArray();
                    chars[AppConfig.skin << 1] = (char) (colorPanel.getBackgroundIndex() + 48);
                    chars[(AppConfig.skin << 1) + 1] = (char) (colorPanel.getTextIndex() + 48);
                    AppConfig.hashCodes = new String(chars);
                    colorPanel = null;
                }
                return true;
            } else if (percentPanel != null && percentPanel.isVisible()) {
                if (percentPanel.onKeyPressed(keyCode)) {
                    MainCanvas.repaintNeeded = true;
                } else if (MainCanvas.isRightSoftKey(keyCode)) {
                    percentPanel.setVisible(false);
                    percentPanel = null;
                } else if (MainCanvas.isLeftSoftKey(keyCode) || MainCanvas.isFireKey(keyCode)) {
                    // Jumps the engine to the chosen percentage and records the new position.
                    readEngine.setZoom(percentPanel.getValue());
                    percentPanel.setVisible(false);
                    saveProgress();
                    percentPanel = null;
                }
                return true;
            } else if (chapterListPanel != null && chapterListPanel.isVisible()) {
                // Softkeys act only when the list itself did not consume the key.
                if (!chapterListPanel.onKeyPressed(keyCode)) {
                    if (MainCanvas.isRightSoftKey(keyCode)) {
                        chapterListPanel.setVisible(false);
                        // Clearing the items drops the panel's reference to the array before the
                        // panel is discarded.
                        chapterListPanel.setItems((Object[]) null);
                        chapterListPanel = null;
                    } else if (MainCanvas.isLeftSoftKey(keyCode) || MainCanvas.isFireKey(keyCode)) {
                        chapterListPanel.setVisible(false);
                        ShelfItem item = (ShelfItem) chapterListPanel.getSelectedItem();
                        // The selected entry's category is the book item to open, and its
                        // timestamp is the text offset to start from.
                        openChapterItem(item.getCategory(), item.getTimestamp());
                        chapterListPanel.setItems((Object[]) null);
                        chapterListPanel = null;
                    }
                }
                return true;
            } else if (loadingPanel != null && loadingPanel.isVisible()) {
                if (MainCanvas.isRightSoftKey(keyCode)) {
                    // During auto-split (neither network state), cancel stops the split task.
                    // During a fetch it cancels the queued request by the id stored in its
                    // redirect count, hides the bar, and clears the engine cache unless the
                    // download had already reached full progress.
                    if (loadState != progressLimit && loadState != progressLimitAlt) {
                        if (autoSplitTask != null) {
                            autoSplitTask.cancel(true);
                        }
                    } else {
                        loadState = -1;
                        ReportSender.getInstance().cancel(httpRequest.getRedirectCount());
                        loadingPanel.setVisible(false);
                        if (scrollProgress != maxProgress) {
                            readEngine.clearCache();
                        }
                    }
                    return true;
                }
                // Other keys are not consumed while the loading bar shows, and they reach no later
                // handler.
                return false;
            }
            else if (super.handleKey(keyCode)) {
                return true;
            } else if (MainCanvas.isUpKey(keyCode)) {
                // At the top edge, up asks for the previous chapter or shows the first-page toast;
                // otherwise it scrolls one line.
                if (readEngine.isAtTop()) {
                    gotoPrevPage();
                } else {
                    readEngine.lineUp();
                    if (!busy) {
                        saveProgress();
                    }
                }
                return true;
            } else if (MainCanvas.isDownKey(keyCode)) {
                // While a fetch runs, down is swallowed so no second chapter jump starts.
                if (loadState == progressLimitAlt || loadState == progressLimit) {
                    return true;
                } else if (readEngine.isAtBottom()) {
                    gotoNextPage();
                } else {
                    readEngine.lineDown();
                    if (!busy) {
                        saveProgress();
                    }
                }
                return true;
            }
            else if (MainCanvas.isLeftKey(keyCode) || (AppConfig.pageKeys14 == AppConfig2.on && keyCode == Canvas.KEY_NUM1) || (AppConfig.pageKeys14 == 0 && keyCode == Canvas.KEY_NUM4)) {
                if (readEngine.isAtTop()) {
                    gotoPrevPage();
                } else {
                    readEngine.pageUp();
                    if (!busy) {
                        saveProgress();
                    }
                }
                return true;
            } else if (MainCanvas.isRightKey(keyCode) || (AppConfig.pageKeys14 == AppConfig2.on && keyCode == Canvas.KEY_NUM4) || (AppConfig.pageKeys14 == 0 && keyCode == Canvas.KEY_NUM6)) {
                if (readEngine.isAtBottom()) {
                    gotoNextPage();
                } else {
                    readEngine.pageDown();
                    if (!busy) {
                        saveProgress();
                    }
                }
                return true;
            } else if (busy) {
                return false;
            } else if (MainCanvas.isFireKey(keyCode)) {
                setFullScreen(!AppConfig.fullScreen);
                return true;
            } else if (keyCode == 53) {
                if (currentChapter != null && !currentChapter.online) {
                    onMenuItem(mainMenu, 5);
                }
                return true;
            } else if (keyCode == 50) {
                onMenuItem(mainMenu, 9);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Runs when scrolling back at the top. During a fetch it does nothing; an online chapter after
     * the first loads the previous one; otherwise a first-page toast shows, so local books never
     * change chapter here.
     */
    private void gotoPrevPage() {
        if (readEngine.isAtTop()) {
            if (loadState == progressLimitAlt || loadState == progressLimit) {
                return;
            }
            if (currentChapter != null && currentChapter.online && currentChapter.chapterIndex > 1) {
                loadChapter(6);
                return;
            }
            showToast("已至本书首页");
        }
    }

    /**
     * Mirror of gotoPrevPage for the bottom edge, loading the next online chapter while
     * chapterIndex is below chapterCount.
     */
    private void gotoNextPage() {
        if (readEngine.isAtBottom()) {
            if (loadState == progressLimitAlt || loadState == progressLimit) {
                return;
            }
            if (currentChapter != null && currentChapter.online && currentChapter.chapterIndex < currentChapter.chapterCount) {
                loadChapter(7);
                return;
            }
            showToast("已至本书尾页");
        }
    }

    /**
     * Reuses the toast if one exists; it is centred horizontally and sits right on top of the
     * command bar.
     */
    private void showToast(String text) {
        if (toastPanel == null) {
            toastPanel = new Toast();
        }
        toastPanel.setMessage(text);
        toastPanel.setX(getX() + (getWidth() - toastPanel.getWidth()) / 2);
        toastPanel.setY(super.commandBar.getY() - toastPanel.getHeight2());
        toastPanel.setVisible(true);
    }

    /**
     * Resets max, progress and text, and re-sizes and re-positions the bar to a quarter of the
     * height above the command bar on every call.
     */
    private void showLoading(long progress, long max, String text) {
        if (loadingPanel == null) {
            loadingPanel = new ProgressBar(false);
        }
        loadingPanel.setMax(max);
        loadingPanel.setProgress(progress);
        loadingPanel.setText(text);
        loadingPanel.setWidth(getWidth());
        loadingPanel.setHeight(getHeight2() / 4);
        ProgressBar loadingPanel = this.loadingPanel;
        int height = getHeight2();
        loadingPanel.setPosition(0, height - super.commandBar.getHeight2() - loadingPanel.getHeight2());
        loadingPanel.setVisible(true);
    }

    /**
     * Copies the engine's offset and title into the current item so the shelf can resume there; a
     * negative offset leaves the stored values unchanged.
     */
    private void saveProgress() {
        try {
            if (currentChapter != null) {
                long offset;
                if ((offset = readEngine.getOffset()) >= 0L) {
                    currentChapter.readOffset = offset;
                    currentChapter.lastLine = readEngine.getTitle();
                }
            }
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Starts fetching the adjacent online chapter; 6 means previous, 7 means next, and any other
     * value does nothing. The URL must contain "chapterid" in any letter case; the prefix up to
     * indexOf + 10 (the 9-letter key plus one separator) is kept and the new index appended. For
     * example "...chapterId=12" with delta 7 becomes "...chapterId=13". chapterIndex itself
     * changes only in onProgress once the download finishes.
     */
    private void loadChapter(int chapterDelta) {
        if (loadState == progressLimitAlt || loadState == progressLimit) {
            return;
        }
        try {
            // Saved before any early return, so the retry dialog can replay the same direction.
            pendingChapterAction = chapterDelta;
            readEngine.start();
            String chapterUrl = currentChapter.url;
            int indexOf;
            if ((indexOf = chapterUrl.toLowerCase().indexOf("chapterid")) == -1) {
                return;
            }
            if (chapterDelta != 6) {
                if (chapterDelta == 7 && currentChapter != null) {
                    currentChapter.url = new StringBuffer().append(chapterUrl.substring(0, indexOf + 10)).append(currentChapter.chapterIndex + 1).toString();
                    fetchChapter(currentChapter.url, "正在获取下一章...");
                }
                return;
            } else if (currentChapter == null) {
                return;
            } else {
                currentChapter.url = new StringBuffer().append(chapterUrl.substring(0, indexOf + 10)).append(currentChapter.chapterIndex - 1).toString();
                fetchChapter(currentChapter.url, "正在获取上一章...");
                return;
            }
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Sends the chapter-info request. The id returned by submit is kept in the request's redirect
     * count so the loading bar's cancel can pass it back to ReportSender, and the bar starts at 0
     * out of 180.
     */
    private void fetchChapter(String url, String text) {
        if (url == null || url.equals("")) {
            return;
        }
        try {
            loadState = progressLimit;
            httpRequest = new HttpRequest(url, null, this, true);
            httpRequest.setOutputStream((OutputStream) null);
            httpRequest.setMethod("GET");
            int code = ReportSender.getInstance().submit(httpRequest);
            httpRequest.setRedirectCount(code);
            scrollProgress = 0;
            showLoading(0L, maxProgress, text);
            loadingPanel.setVisible(true);
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Drives both fetch stages. Event 6 ends a stage, event 7 closes the download streams, and any
     * other event is treated as a step count for the bar. Always returns true.
     */
    public final boolean onProgress(HttpRequest request, HttpRequest response, int transferEvent) {
        if (transferEvent == 6) {
            if (loadState == progressLimit) {
                // chapter info received, now download the chapter file into a temporary file
                loadState = progressLimitAlt;
                // Uses the down URL that onComplete stored from the info reply; when it is null or
                // empty no download is started, though loadState has already moved to 101.
                String downUrl = currentChapter.downUrl;
                if (downUrl != null && !downUrl.equals("")) {
                    try {
                        closeStreams();
                        // Any leftover temporary file is deleted and recreated empty before
                        // streaming into it.
                        tempFile = (FileConnection) Connector.open(new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("tmp.down").toString(), Connector.READ_WRITE);
                        if (tempFile != null && tempFile.exists()) {
                            tempFile.delete();
                        }
                        tempFile.create();
                        httpRequest = new HttpRequest(downUrl, null, this, true);
                        tempOutput = tempFile.openOutputStream();
                        httpRequest.setOutputStream(tempOutput);
                        httpRequest.setHeader("range", "bytes=--1");
                        httpRequest.setMethod("GET");
                        int code = ReportSender.getInstance().submit(httpRequest);
                        httpRequest.setRedirectCount(code);
                    } catch (SecurityException ex) {
                        // A SecurityException from file access shows the canvas notice instead of
                        // a stack trace.
                        MainCanvas.showNotice();
                    } catch (Exception ex) {
                        Exception err = ex;
                        ex.printStackTrace();
                    }
                }
            } else if (loadState == progressLimitAlt) {
                // download finished: replace the chapter file and reopen it
                scrollProgress = maxProgress;
                try {
                    String chapterUrl = currentChapter.url;
                    int indexOf = chapterUrl.toLowerCase().indexOf("chapterid");
                    // The loading text records the direction, so the index is moved and the URL
                    // rebuilt with the same prefix rule as loadChapter.
                    if (loadingPanel.getText().equals("正在获取上一章...")) {
                        currentChapter.chapterIndex--;
                        currentChapter.url = new StringBuffer().append(chapterUrl.substring(0, indexOf + 10)).append(currentChapter.chapterIndex).toString();
                    }
                    if (loadingPanel.getText().equals("正在获取下一章...")) {
                        currentChapter.chapterIndex++;
                        currentChapter.url = new StringBuffer().append(chapterUrl.substring(0, indexOf + 10)).append(currentChapter.chapterIndex).toString();
                    }
                } catch (Exception ex) {
                    Exception err = ex;
                    ex.printStackTrace();
                }
                // The new chapter starts from the beginning, and startTime is reset as well.
                currentChapter.startTime = 0L;
                currentChapter.readOffset = 0L;
                // 47 is the character code of '/', so this is the bare file name after the last
                // slash, as FileConnection.rename expects.
                String fileName = currentChapter.filePath.substring(currentChapter.filePath.lastIndexOf(47) + 1, currentChapter.filePath.length());
                try {
                    FileConnection connection;
                    if ((connection = (FileConnection) Connector.open(currentChapter.filePath, Connector.READ_WRITE)) != null) {
                        try {
                            if (connection.exists()) {
                                connection.delete();
                            }
                        } finally {
                            connection.close();
                        }
                    }
                    // The stream must be closed before the file is renamed, so the full download
                    // is on disk under the new name.
                    if (tempOutput != null) {
                        tempOutput.close();
                        tempOutput = null;
                    }
                } catch (SecurityException ex) {
                    MainCanvas.showNotice();
                } catch (Exception ex) {
                    Exception err = ex;
                    ex.printStackTrace();
                }
                try {
                    if (tempFile != null) {
                        tempFile.rename(fileName);
                        tempFile.close();
                        tempFile = null;
                    }
                } catch (Exception ex) {
                    Exception err = ex;
                    ex.printStackTrace();
                    try {
                        if (tempFile != null) {
                            tempFile.close();
                            tempFile = null;
                        }
                    } catch (Exception closeError) {
                    }
                    // If renaming fails, the connection is closed and the file is moved by path
                    // from the temporary file into the store directory under the chapter's file
                    // name.
                    Util.moveFile(new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("tmp.down").toString(), new StringBuffer().append(AppConfig.storePath).append("QQReader/").append(fileName).toString());
                }
                String encoding = response.getHeader("Content-Encoding");
                boolean isVerified = currentChapter.encoded;
                // Replies whose Content-Encoding mentions "zip" are unpacked in place, passing the
                // chapter's encode flag; if unpacking fails, the bar is hidden and the chapter is
                // not reopened.
                if (encoding != null && encoding.indexOf("zip") != -1 && !Util.unzip(currentChapter.filePath, currentChapter.filePath, true, isVerified)) {
                    loadingPanel.setVisible(false);
                    MainCanvas.requestRepaint();
                    return true;
                }
                reloadChapter(currentChapter);
                if (loadingPanel.getText().equals("正在获取上一章...")) {
                    // Going backwards continues from the end of the previous chapter rather than
                    // its start.
                    readEngine.lastPage();
                }
                loadState = -1;
                loadingPanel.setVisible(false);
            }
            MainCanvas.requestRepaint();
        } else if (transferEvent == 7) {
            closeStreams();
        } else {
            // Each step is worth 30 units, capped at 180. In the info stage the bar stops at half:
            // event 2 gives 60, event 4 gives 120, capped to 90. In the download stage the value
            // only ever rises; when idle it is taken as is.
            int progress = transferEvent * unitSize < maxProgress ? transferEvent * unitSize : maxProgress;
            if (loadState == progressLimit) {
                scrollProgress = progress < maxProgress / 2 ? progress : maxProgress / 2;
            } else if (loadState != progressLimitAlt || scrollProgress < progress) {
                scrollProgress = progress;
            }
        }
        return true;
    }

    /**
     * Closes the stream before its connection, ignores close errors and nulls both, so it can be
     * called repeatedly.
     */
    private void closeStreams() {
        try {
            if (tempOutput != null) {
                tempOutput.close();
                tempOutput = null;
            }
        } catch (Exception ex) {
        }
        try {
            if (tempFile != null) {
                tempFile.close();
                tempFile = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only the info stage is parsed. The reply's cmd attribute must be "readonline"; a missing
     * down_url means the next chapter is restricted, so loading stops and the VIP dialog (id 9)
     * opens. Otherwise the chapter title, maximum chapter count, down URL and encode flag ("1"
     * means true) are copied into the current item for onProgress to use.
     */
    public final void onComplete(HttpRequest request, HttpRequest response) {
        try {
            if (loadState == progressLimit) {
                PageParser parser = new PageParser();
                parser.parse(response.getBody());
                String cmd;
                if ((cmd = parser.page.getAttribute((Object) "cmd").toString().toLowerCase()).equals("readonline")) {
                    try {
                        String downUrl;
                        if ((downUrl = (String) parser.page.getAttribute((Object) "down_url")) == null || downUrl.equals("")) {
                            loadState = -1;
                            loadingPanel.setVisible(false);
                            MessageBox vipBox = new MessageBox(9, "后续章节属于vip章节，需要登录且开通VIP后才可以阅读，是否继续?", "确定", "取消", this);
                            MainCanvas.getInstance().getCurrentScreen().showDialog(vipBox);
                            return;
                        }
                    } catch (Exception ex) {
                        return;
                    }
                    currentChapter.chapterTitle = parser.page.getAttribute((Object) "chapter_title").toString();
                    // A non-numeric count throws NumberFormatException, which the outer catch
                    // prints, leaving the remaining fields unset.
                    currentChapter.chapterCount = Integer.parseInt(parser.page.getAttribute((Object) "book_max_chapter").toString());
                    currentChapter.downUrl = parser.page.getAttribute((Object) "down_url").toString();
                    Object encodeValue = parser.page.getAttribute((Object) "encode");
                    boolean verified = encodeValue != null ? encodeValue.toString().equals("1") : false;
                    currentChapter.encoded = verified;
                }
            }
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Any failed request ends the fetch: streams closed, bar hidden, state idle, and a retry panel
     * with id 8 is shown, which handleCommand maps back to loadChapter(pendingChapterAction). The
     * response cookie value is appended to the timeout message.
     */
    public final void onFailure(HttpRequest request, HttpRequest response) {
        closeStreams();
        loadingPanel.setVisible(false);
        loadState = -1;
        TextPanel retryDialog = new TextPanel(8, "重试", "取消", this);
        retryDialog.setWidth(getWidth());
        retryDialog.setHeight(getHeight2() / 4);
        int height = getHeight2();
        retryDialog.setPosition(0, height - super.commandBar.getHeight2() - retryDialog.getHeight2());
        retryDialog.setText(new StringBuffer().append("联网超时，请重试").append(response.getCookie()).toString(), true);
        showDialog(retryDialog);
        MainCanvas.requestRepaint();
    }

    /**
     * The flag is stored first because availableHeight() reads it; the engine is then re-laid out
     * to the new height and both bars are shown or hidden to match.
     */
    private void setFullScreen(boolean enabled) {
        AppConfig.fullScreen = enabled;
        if (enabled) {
            readEngine.scrollBy(getWidth(), availableHeight(), true);
            statusBar.setVisible(false);
            commandBar.setVisible(false);
        } else {
            readEngine.scrollBy(getWidth(), availableHeight(), true);
            statusBar.setVisible(true);
            commandBar.setVisible(true);
        }
    }

    /**
     * Opens list entry index, with toasts when the index falls before the first or past the last
     * entry; a null or empty list offers auto-split instead.
     */
    private void jumpToChapter(ShelfItem[] items, int index) {
        if (items != null && items.length != 0) {
            if (index < 0) {
                showToast("已至本书第一章");
            } else if (index >= items.length) {
                showToast("已至本书最后一章");
            } else {
                openChapterItem(items[index].getCategory(), items[index].getTimestamp());
            }
        } else {
            showDialog(new MessageBox(3, "本书暂时没有章节目录，是否进行智能断章?", "确定", "取消", this));
            MainCanvas.repaintNeeded = true;
        }
    }

    /**
     * Treats entry timestamps as ascending chapter start offsets and returns the last entry
     * starting at or before the engine offset. With starts 0, 500 and 1200 and offset 700, the
     * loop stops at 2 and returns 1. An offset before the first start gives -1, a negative offset
     * gives the last index, and an empty list gives 0.
     */
    private int findChapterIndex(ShelfItem[] items) {
        if (items != null && items.length != 0) {
            int index = 0;
            while (true) {
                if (index < items.length) {
                    if (readEngine.getOffset() >= 0L && readEngine.getOffset() < items[index].getTimestamp()) {
                        break;
                    }
                    index++;
                } else {
                    return items.length - 1;
                }
            }
            return index - 1;
        }
        return 0;
    }

    /**
     * Builds a bookmark with name, zoom percentage, offset and a formatted creation time, then
     * reacts to the store's result code: 0 duplicate name (dialog 0 leads to the rename form), 1
     * book not found, 2 save error, 3 limit reached (dialog 1), 4 success.
     */
    private void addBookmark(String name, float zoom, long offset) {
        ShelfItem item = new ShelfItem();
        item.setName(name);
        item.setCover(new StringBuffer().append(String.valueOf(zoom)).append("%").toString());
        item.setTimestamp(offset);
        item.setAuthor(AppConfig.formatDate(System.currentTimeMillis()));
        switch (HttpRequest.addBookmark(currentChapter, item)) {
            case 0:
                showDialog(new MessageBox(0, "此书签名已存在，需重新命名才能添加，是否继续?", "确定", "取消", this));
                MainCanvas.repaintNeeded = true;
                break;
            case 1:
                showToast("没有找到书");
                break;
            case 2:
                showToast("保存书签错误");
                break;
            case 3:
                showDialog(new MessageBox(1, "已达到书签上限10个", "", "取消", this));
                MainCanvas.repaintNeeded = true;
                break;
            case 4:
                showToast("书签添加成功");
                break;
        }
    }

    /**
     * Built once at two thirds of the height: (h / 3) << 1, so 320 gives 106 * 2 = 212. Title,
     * items and selection are reset on every call because the same panel shows both chapters and
     * bookmarks.
     */
    private void showChapterList(String title, ShelfItem[] items, int index) {
        if (chapterListPanel == null) {
            chapterListPanel = new ChapterListPanel(new RequestFactory());
            chapterListPanel.setWidth(getWidth());
            chapterListPanel.setHeight(getHeight2() / 3 << 1);
            ChapterListPanel chapterListPanel = this.chapterListPanel;
            int height = getHeight2();
            chapterListPanel.setPosition(0, height - super.commandBar.getHeight2() - chapterListPanel.getHeight2());
            chapterListPanel.init();
        }
        chapterListPanel.setTitle(title);
        chapterListPanel.setItems(items);
        chapterListPanel.setSelectedIndex(index);
        chapterListPanel.setVisible(true);
    }

    /**
     * The entry's category must be a DownloadItem; any other type fails the cast and is only
     * printed. It loads through the engine's load rather than open, starting at the given offset,
     * and leaves the busy flag as it was.
     */
    private void openChapterItem(Triplet item, long offset) {
        try {
            DownloadItem chapterItem;
            (chapterItem = (DownloadItem) item).readOffset = offset;
            chapterItem.lastReadTime = System.currentTimeMillis();
            savedState = MainCanvas.getInstance().tabIndex;
            ViewHolder readEngine = this.readEngine;
            readEngine.load(chapterItem, getWidth(), availableHeight());
            currentChapter = chapterItem;
            super.statusBar.setText(chapterItem.title);
            super.statusBar.setVisible(!AppConfig.fullScreen);
            super.commandBar.setVisible(!AppConfig.fullScreen);
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Receives auto-split events. 3 means out of memory (toast); 1 means progress (copied into
     * scrollProgress); 0 means finished, with either a not-found notice (dialog 4) or saved and
     * displayed results; 2 only cleans up. Other values are ignored. Events 0, 2 and 3 all clear
     * the cache, hide the bar and drop the task.
     */
    public final void onSelect(TextLoader loader, int event) {
        if (event == 3) {
            readEngine.clearCache();
            loadingPanel.setVisible(false);
            autoSplitTask = null;
            showToast("内存过少，无法进行智能断章");
            MainCanvas.repaintNeeded = true;
            return;
        }
        if (event != 2) {
            if (event == 1) {
                scrollProgress = (int) loader.getPosition();
                return;
            } else if (event != 0) {
                return;
            } else {
                if (loader.getEntries().size() == 0) {
                    showDialog(new MessageBox(4, "未找到章节信息", "确定", "", this));
                } else {
                    // The bar is filled to its max before the list replaces it.
                    loadingPanel.setProgress(loadingPanel.getMax());
                    ShelfItem[] items = new ShelfItem[loader.getEntries().size()];
                    loader.getEntries().copyInto(items);
                    // Entries are copied into an array before clear(), so the saved list survives
                    // the loader being emptied.
                    loader.clear();
                    HttpRequest.writeChapters(currentChapter, items);
                    showChapterList("章节目录", items, Math.max(0, findChapterIndex(items)));
                }
            }
        }
        readEngine.clearCache();
        loadingPanel.setVisible(false);
        autoSplitTask = null;
        MainCanvas.repaintNeeded = true;
    }

    /**
     * Label priority follows handleKey's: dialog, menu, loading bar (none), overlay ("save"), open
     * panels ("confirm"), busy (none), and the menu label otherwise.
     */
    public final String getLeftLabel() {
        if (super.dialog != null) {
            return super.dialog.getLeftLabel();
        }
        if (super.menu != null) {
            return "选择";
        }
        if (loadingPanel != null && loadingPanel.isVisible()) {
            return "";
        }
        if (AppContext.overlay != null && AppContext.overlay.isVisible()) {
            return "保存";
        }
        if ((seekPanel != null && seekPanel.isVisible()) || (colorPanel != null && colorPanel.isVisible()) || (chapterListPanel != null && chapterListPanel.isVisible()) || (percentPanel != null && percentPanel.isVisible())) {
            return "确定";
        }
        if (busy) {
            return "";
        }
        return "菜单";
    }

    /**
     * Same priority as getLeftLabel; the loading bar, open panels and the overlay all show a
     * cancel label.
     */
    public final String getRightLabel() {
        if (super.dialog != null) {
            return super.dialog.getRightLabel();
        }
        if (super.menu != null) {
            return "取消";
        }
        if (loadingPanel != null && loadingPanel.isVisible()) {
            return "取消";
        }
        if ((seekPanel != null && seekPanel.isVisible()) || (colorPanel != null && colorPanel.isVisible()) || (chapterListPanel != null && chapterListPanel.isVisible()) || (percentPanel != null && percentPanel.isVisible()) || (AppContext.overlay != null && AppContext.overlay.isVisible())) {
            return "取消";
        }
        return "返回";
    }

    /**
     * Maps a tap to the same actions as keys. The menu and dialog come first and close when they
     * ask to, then each visible panel. Softkey areas become -6 (left) and -7 (right) through
     * handleKey; a tap on the page itself pages back in the left third, forward in the right
     * third, and toggles full screen in the middle.
     */
    public final boolean onPointerPressed(int x, int y) {
        if (menu != null && menu.onPointerPressed(x, y)) {
            if (menu.closeRequested) {
                menu.closeRequested = false;
                showMenu(null);
            }
            return true;
        } else if (dialog != null && dialog.onPointerPressed(x, y)) {
            if (dialog.dismissRequested) {
                dialog.dismissRequested = false;
                showDialog((Widget) null);
            }
            return true;
        } else if (seekPanel != null && seekPanel.isVisible()) {
            if (seekPanel.isSliderTouched()) {
                int start = seekPanel.getValue();
                int limit = seekPanel.getValue2();
                readEngine.setCursor(start, limit);
                return true;
            } else if (MainCanvas.isLeftSoftkeyArea(x, y)) {
                return handleKey(-6);
            } else if (MainCanvas.isRightSoftkeyArea(x, y)) {
                return handleKey(-7);
            } else {
                return false;
            }
        } else if (colorPanel != null && colorPanel.isVisible()) {
            if (colorPanel.selectAtPointer()) {
                int start = colorPanel.getTextColor();
                int limit = colorPanel.getBackgroundColor();
                readEngine.zoomTo(start, limit);
                char[] chars = AppConfig.hashCodes.toCharArray();
                chars[AppConfig.skin << 1] = (char) (colorPanel.getBackgroundIndex() + 48);
                chars[(AppConfig.skin << 1) + 1] = (char) (colorPanel.getTextIndex() + 48);
                AppConfig.hashCodes = new String(chars);
                return true;
            } else if (MainCanvas.isLeftSoftkeyArea(x, y)) {
                return handleKey(-6);
            } else if (MainCanvas.isRightSoftkeyArea(x, y)) {
                return handleKey(-7);
            } else {
                return false;
            }
        } else if (percentPanel != null && percentPanel.isVisible()) {
            PercentPanel percentPanelRef;
            // Tapping inside the percent panel opens a form allowing 4 decimal characters,
            // pre-filled with the current value; commandAction checks the typed number.
            if (MainCanvas.isPointerInRect((percentPanelRef = this.percentPanel).x, percentPanelRef.y, percentPanelRef.width, percentPanelRef.height)) {
                percentField = new TextField("请输入百分比 \n", "", 4, TextField.DECIMAL);
                percentField.setString(new StringBuffer().append("").append(percentPanel.getValue()).toString());
                Form form = new Form("百分比");
                form.append(percentField);
                form.addCommand(percentOkCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                MainCanvas.setPendingDisplay(form);
                return true;
            } else if (MainCanvas.isLeftSoftkeyArea(x, y)) {
                return handleKey(-6);
            } else if (MainCanvas.isRightSoftkeyArea(x, y)) {
                return handleKey(-7);
            } else {
                return false;
            }
        } else if (chapterListPanel != null && chapterListPanel.isVisible()) {
            if (MainCanvas.isLeftSoftkeyArea(x, y)) {
                return handleKey(-6);
            } else if (MainCanvas.isRightSoftkeyArea(x, y)) {
                return handleKey(-7);
            } else {
                Object selected;
                if ((selected = chapterListPanel.listView.pointerInput()) == null) {
                    return false;
                }
                // A Component from the list acts like confirming the selection; Integer 0 is
                // consumed with no further action.
                if (selected instanceof Component) {
                    return handleKey(-6);
                }
                if (((Integer) selected).intValue() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (commandBar != null && MainCanvas.isLeftSoftkeyArea(x, y + (AppConfig.fullScreen ? this.y : 0))) {
            if (commandBar.getListener() != null) {
                commandBar.getListener().onLeftSoftKey();
                MainCanvas.requestRepaint();
                return true;
            }
            return false;
        } else if (commandBar != null && MainCanvas.isRightSoftkeyArea(x, y + (AppConfig.fullScreen ? this.y : 0))) {
            if (commandBar.getListener() != null) {
                commandBar.getListener().onRightSoftKey();
                MainCanvas.requestRepaint();
                return true;
            }
            return false;
        } else if (x < width / 3) {
            return handleKey(-3);
        } else if (x > (width << 1) / 3) {
            return handleKey(-4);
        } else {
            if (!busy) {
                setFullScreen(!AppConfig.fullScreen);
            }
            return true;
        }
    }

    /**
     * Handles the bookmark-name and percent forms. Back simply dismisses the form. OK adds the
     * renamed bookmark only while the offset is valid; otherwise the form stays. The percent value
     * must parse and lie in [0, 100), and it only updates the panel; the engine jumps when the
     * panel is confirmed.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            MainCanvas.setPendingDisplay((Displayable) null);
            return;
        }
        if (command == okCommand) {
            if (readEngine.getOffset() >= 0L) {
                addBookmark(titleField.getString(), readEngine.getZoom(), readEngine.getOffset());
                MainCanvas.setPendingDisplay((Displayable) null);
                return;
            }
        } else if (command == percentOkCommand) {
            float parseFloat;
            try {
                parseFloat = Float.parseFloat(percentField.getString());
            } catch (Exception ex) {
                parseFloat = -1.0F;
            }
            if (parseFloat < 0.0F || parseFloat >= 100.0F) {
                MainCanvas.showError("输入内容错误");
            } else {
                percentPanel.setValue(parseFloat);
                MainCanvas.setPendingDisplay((Displayable) null);
            }
        }
    }
}
