/*
 * Runs the online book-store tab: it shows pages parsed from server XML, follows their links, runs
 * searches and page jumps, and downloads chapters into local files for the reading screen. blur
 * builds the panels and installs a cached or bundled index page through pageParser, and
 * loadCurrentPage swaps that page's component tree into pageView under a lock that paint also
 * takes. Links lead to loadUrl, which submits an HttpRequest; onComplete parses the reply and
 * branches on its cmd attribute, tagging the request with one of the state codes, and onProgress
 * and onFailure then act on that tag, chaining a second request that streams a chapter into a
 * file. A static history vector backs the back key, and the recent-reading list in
 * AppConfig.entries is rebuilt as rows of the index page.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * HTTP callbacks, popup menus, LCDUI form commands and soft keys all arrive on this one object, so
 * fields such as currentRequest, currentBook and searchUrl are shared between those paths.
 */
public final class BookReader extends TabPage implements MenuHost, MenuListener, CommandListener, SoftKeyListener, Listener {
  /**
   * The most recent request; its redirect count holds the value ReportSender.submit returned,
   * which onRightSoftKey passes to cancel, and handleCommand resends its URL on retry.
   */
  private HttpRequest currentRequest = null;
  private PageParser pageParser = null;
  private ScreenNavigator currentPage = null;
  private ScrollList pageView = null;
  private TextPanel retryBar = null;

  /**
   * Static, so every instance shares one stack of visited pages; the last element is the page on
   * screen, and only the two newest entries keep their component trees (see pushHistory).
   */
  private static Vector history = new Vector();

  /**
   * Progress added on top of the bar's own creep in paintContent; onProgress raises it and
   * waitForNetwork pins it to maxProgress before hiding the bar.
   */
  private int progressValue = 0;
  private int lineHeight = 30;
  /**
   * With lineHeight 30 this is 180, the bar maximum that loadUrl sets.
   */
  private int maxProgress = 6 * this.lineHeight;
  private FileConnection tempFile = null;
  private OutputStream tempStream = null;
  private DownloadItem currentBook = null;

  /**
   * Request state codes 100 to 104, stamped into HttpRequest.state so that onComplete, onProgress
   * and onFailure know which stage a reply belongs to.
   */
  private int stateChapter = 100;
  private int stateFile = this.stateChapter + 1;
  private int stateRetry = this.stateFile + 1;
  private int stateError = this.stateRetry + 1;
  private int statePage = this.stateError + 1;

  /**
   * Record store holding a single record: the last index page that was saved.
   */
  private String recordStoreName = "QQCity";
  /**
   * Page attribute that onComplete reads to choose between book download, online reading and a
   * plain page.
   */
  private String commandKey = "cmd";

  /**
   * One-shot guard so paint triggers at most one automatic index reload.
   */
  private boolean delayNoticeShown = false;
  private PopupMenu mainMenu;
  /**
   * Static lock shared by paint, paintContent and loadCurrentPage so pageView is not swapped while
   * it is being drawn.
   */
  private static final Object lock = new Object();

  private ChapterListPanel historyList = null;
  private PopupMenu historyMenu;

  /**
   * Base URL for the next search or page jump; null makes a search fall back to
   * AppConfig2.searchUrl.
   */
  private String searchUrl;

  /**
   * One text field reused by both the search form and the page-jump form; commandAction reads
   * whichever was built last.
   */
  private TextField inputField = null;
  private ChoiceGroup sortChoice = null;
  private Form searchForm = null;
  private Form pageJumpForm = null;
  private Form emptyForm = null;
  private Command submitCommand = null;

  /**
   * Builds the retry panel, history panel and main menu, then installs an index page and pushes it
   * as the first history entry; every failure is caught and printed so the tab still appears.
   */
  public final void blur()
  {
    super.blur();
    try {
      AppConfig2.smallFont.getHeight();
      this.pageParser = new PageParser();
      // The retry panel takes the bottom third of the tab and stays hidden until onFailure shows
      // it as a dialog.
      this.retryBar = new TextPanel(-1, "重试", "取消", this);
      this.retryBar.setWidth(getWidth());
      this.retryBar.setHeight(getHeight2() / 3);
      this.retryBar.setPosition(0, getY() + getHeight2() - this.retryBar.getHeight2());
      this.retryBar.setVisible(false);

      this.historyList = new ChapterListPanel(new RequestFactory());
      this.historyList.setWidth(getWidth());
      this.historyList.setHeight(this.height);
      this.historyList.setPosition(0, this.y + this.height - this.historyList.height);

      this.historyList.init();
      this.historyList.setVisible(false);
      this.progressValue = 0;
      this.currentBook = null;

      String str = AppConfig2.indexUrl;
      byte[] arrayOfByte = null;
      try {
        // On a first run the bundled index is used and stored, so later runs read it back from the
        // record store.
        if (AppConfig.firstRun)
        {
          arrayOfByte = readResource("/res/index.xml");
          saveToRecordStore(arrayOfByte);
        }
        else {
          arrayOfByte = loadFromRecordStore();
        }
      } catch (Exception localException1) {
        Exception localException2 = localException1;
        localException1.printStackTrace();
      }
      try
      {
        if (arrayOfByte != null) {
          this.pageParser.parse(arrayOfByte);
          // a cached page with too few children falls back to the bundled index
          if (this.pageParser.page.size() < 5) {
            arrayOfByte = readResource("/res/index.xml");
            this.pageParser.parse(arrayOfByte);
          }
        }
        else {
          // Nothing cached or readable: parse the bundled index directly.
          arrayOfByte = readResource("/res/index.xml");
          this.pageParser.parse(arrayOfByte);
        }
      } catch (Exception localException3) {
      }
      try {
        if (arrayOfByte != null)
        {
          // A first run starts with the user id set to a fixed placeholder until a page reply
          // supplies one.
          if (AppConfig.firstRun) {
            AppConfig.userId = "unknown";
          }
          // Installed without focus; the title is set to the index URL because goBack reloads
          // pages whose tree was dropped by fetching their title.
          loadCurrentPage(false);
          this.currentPage.setTitle(str);

          pushHistory(this.currentPage);
        }
      } catch (Exception localException4) {
      }
      // Item ids 603, 1011, 1012 and 1013 are handled in onMenuItem; the rest are passed on to the
      // bookshelf tab there.
      this.mainMenu = new PopupMenu(getWidth() / 2, AppConfig2.baseSize, this);
      this.mainMenu.addItem(-1, true, -1, false, "搜索", null, true, 603);
      this.mainMenu.addItem(-1, true, -1, false, "更换皮肤[0]", null, true, 602);
      this.mainMenu.addItem(-1, true, -1, false, "系统设置", null, true, 401);
      this.mainMenu.addItem(-1, true, -1, false, "帮助", ShelfCanvas.helpMenu, false, -1);
      this.mainMenu.addItem(-1, true, -1, false, "登录", null, false, 1011);
      this.mainMenu.addItem(-1, true, -1, false, "个人中心", null, false, 1012);
      this.mainMenu.addItem(-1, true, -1, false, "阅读历史", null, false, 1013);
      this.mainMenu.addItem(-1, true, -1, false, "退出", null, true, 501);
      this.mainMenu.setLocation(getX(), ((BaseScreen)getParent()).commandBar.getY(), null, 36);
    }
    catch (Exception localException5)
    {
      Exception localException6 = localException5;
      localException5.printStackTrace();
    }
  }

  public final void paint(Graphics paramGraphics) {
    // Held while drawing because loadCurrentPage replaces pageView under the same lock.
    synchronized (lock) {
      if (this.pageView != null) {
        // The page view sits one row below the tab's top edge, leaving room for the header row.
        this.pageView.setPosition(getX(), getY() + this.rowHeight);
        try {
          this.pageView.paint(paramGraphics);
        } catch (Exception localException1) {
          Exception localException2 = localException1;
          localException1.printStackTrace();
        }
      }
    }
    super.drawVipStatus(paramGraphics);

    // A visible overlay and the history panel are drawn after the page so they cover it.
    Component localChild = AppContext.overlay;
    if ((localChild != null) && (localChild.isVisible())) {
      localChild.paint(paramGraphics);
    }
    if (this.historyList.isVisible()) {
      this.historyList.paint(paramGraphics);
    }
    String str;
    try
    {
      // A page without a pageid leaves an empty string, which skips the refresh check below.
      str = this.currentPage.getAttribute("pageid").toString().toLowerCase();
    } catch (Exception localException3) {
      str = "";
    }
    if (!this.delayNoticeShown)
    {
      if (str.equals("index")) {
        Calendar localCalendar = Calendar.getInstance();
        // A non-positive stored time means the index was never fetched from the server, so it is
        // loaded at once.
        if (AppConfig.indexTime <= 0L) {
          this.delayNoticeShown = true;
          loadUrl(AppConfig2.indexUrl, "正在联网，请稍候", null, false);
          return;
        }
        // reload the index once the stored day has passed
        localCalendar.setTime(new Date(AppConfig.indexTime));
        // Builds a day key where any later calendar day gives a bigger number; for example month
        // index 3 day 31 adds 127 to the year term and month 4 day 1 adds 129, so the reload
        // fires.
        int i = localCalendar.get(1) * 400 + localCalendar.get(2) * 32 + localCalendar.get(5);
        localCalendar.setTime(new Date(System.currentTimeMillis()));
        int j = localCalendar.get(1) * 400 + localCalendar.get(2) * 32 + localCalendar.get(5);
        if (j >= i + 1) {
          this.delayNoticeShown = true;
          loadUrl(AppConfig2.indexUrl, "正在联网，请稍候", null, false);
        }
      }
    }
  }

  public final boolean paintContent(Graphics paramGraphics) {
    // While the progress bar is up it replaces the page, and true tells the caller the frame is
    // handled.
    if (ShelfCanvas.progressBar.isVisible()) {
      int i = (int)ShelfCanvas.progressBar.getProgress();
      int j;
      // For unzipping the bar shows the bookshelf tab's progress; both branches below end with j
      // equal to that value.
      if ("正在解压缩本书".equals(ShelfCanvas.progressBar.getText()))
      {
        int k = (int)ShelfCanvas.progressBar.getMax();
        if (AppContext.getInstance().bookshelfTab.progress == k)
          j = k;
        else
          j = AppContext.getInstance().bookshelfTab.progress;
      }
      else {
        // Otherwise the bar creeps one step per paint up to 150; once progressValue passes 150 it
        // is added to the current value, e.g. 140 plus 180 gives 320, which jumps the bar past its
        // maximum.
        int k = 5 * this.lineHeight;
        if (this.progressValue <= k)
          j = i + 1 < k ? i + 1 : k;
        else {
          j = i + this.progressValue;
        }
      }
      ShelfCanvas.progressBar.setProgress((long)j);
      ShelfCanvas.progressBar.paint(paramGraphics);
      return true;
    }

    BaseScreen localScreen = (BaseScreen)getParent();
    // The focused page is drawn only when no dialog or menu is open on the parent screen.
    if ((localScreen.dialog == null) && (localScreen.menu == null)) {
      synchronized (lock) {
        return this.pageView.paintFocused(paramGraphics);
      }
    }
    return false;
  }

  /**
   * Input goes to the first visible layer: progress bar and toast swallow keys, then the history
   * panel, then an overlay, then the page view.
   */
  public final boolean onKeyReleased(int paramInt) {
    try {
      if (ShelfCanvas.progressBar.isVisible()) {
        return true;
      }
      if ((AppContext.toast != null) && (AppContext.toast.isVisible())) {
        return true;
      }

      if (this.historyList.isVisible()) {
        if (MainCanvas.isFireKey(paramInt)) {
          this.historyList.setVisible(false);
          // The fire key opens the focused entry; the null URL means no network fallback if the
          // book cannot be reopened locally.
          openHistoryItem((String) null, this.historyList.listView.getFocusIndex());
          return true;
        }
        this.historyList.onKeyPressed(paramInt);
        return true;
      }

      Component localChild = AppContext.overlay;
      // An overlay that hid itself while handling the key is released so later keys reach the
      // page.
      if ((localChild != null) && (localChild.isVisible())) {
        localChild.onKeyReleased(paramInt);
        if (!localChild.isVisible()) {
          AppContext.overlay = null;
        }
        return true;
      }

      // Code 55 is the 7 key in MIDP; returning false leaves it to the caller.
      if (paramInt == 55) {
        return false;
      }
      if (this.pageView.isFocused())
      {
        if (MainCanvas.isFireKey(paramInt))
        {
          Component localObject;
          // Descends through nested containers until a Labeled component is reached; the focused
          // chain must end in one.
          for (localObject = this.pageView.getFocused(); !(localObject instanceof Labeled); localObject = ((Container)localObject).getFocused());
          handleLink((Labeled)localObject);
          return true;
        }
        // Keys the page view does not consume are still reported as handled, except the right soft
        // key, which the parent needs for back or cancel.
        if (this.pageView.handleKey(paramInt)) {
          return true;
        }

        if (MainCanvas.isRightSoftKey(paramInt)) {
          return false;
        }
        return true;
      }

      // Up, 6 or 4 (codes 54 and 52) move focus into the page view and reset its scroll.
      if ((MainCanvas.isUpKey(paramInt)) || (paramInt == 54) || (paramInt == 52))
      {
        this.pageView.setFocused(true);
        this.pageView.resetScrollAndFocus();
        return true;
      }

      if (MainCanvas.isRightSoftKey(paramInt)) {
        return false;
      }

      return super.onKeyReleased(paramInt);
    }
    catch (Exception localException)
    {
      Exception localException2 = localException;
      localException.printStackTrace();
    }return false;
  }

  /**
   * Command type 2 is BACK and 4 is OK in MIDP; BACK just clears the pending form.
   */
  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if (paramCommand.getCommandType() == 2) {
      MainCanvas.setPendingDisplay((Displayable)null);
      return;
    }
    if ((paramDisplayable.equals(null)) && (paramCommand.getCommandType() == 4))
    {
      try
      {
        loadUrl(AppConfig2.feedbackUrl, "正在联网，请稍候", this.inputField.getString().getBytes("utf-8"), false);
      }
      catch (UnsupportedEncodingException localUnsupportedEncodingException1) {
        localUnsupportedEncodingException1.printStackTrace();
      }
      MainCanvas.setPendingDisplay((Displayable)null);
      return;
    }
    if ((paramDisplayable.equals(this.searchForm)) && (paramCommand.getCommandType() == 4))
    {
      // An empty or blank query shows an error and keeps the form open.
      if ((this.inputField.getString() == null) || (this.inputField.getString().trim().length() == 0)) {
        MainCanvas.showError("搜索内容不能为空");
        return;
      }
      StringBuffer localStringBuffer1 = new StringBuffer();
      // The keyword joins with ? or & depending on whether the base URL already has a query
      // string.
      if (this.searchUrl == null) {
        localStringBuffer1.append(AppConfig2.searchUrl);
        localStringBuffer1.append("?keyword=");
      } else {
        localStringBuffer1.append(this.searchUrl);
        localStringBuffer1.append(this.searchUrl.indexOf("?") == -1 ? "?keyword=" : "&keyword=");
      }

      localStringBuffer1.append(UrlEncoder.encode(this.inputField.getString(), "UTF-8"));
      // The style parameter is the choice index, 0 for title search and 1 for author search.
      localStringBuffer1.append("&style=").append(this.sortChoice.getSelectedIndex());
      loadUrl(localStringBuffer1.toString(), "正在联网，请稍候", null, false);
      MainCanvas.setPendingDisplay((Displayable)null);
      return;
    }

    if ((paramDisplayable.equals(this.pageJumpForm)) && (paramCommand.getCommandType() == 4)) {
      if ((this.inputField.getString() == null) || (this.inputField.getString().trim().length() == 0)) {
        MainCanvas.showError("请输入跳转页码");
        return;
      }
      StringBuffer localStringBuffer2 = new StringBuffer();
      // The typed number is appended straight after searchUrl, so the link's hint must end where
      // the page number goes.
      localStringBuffer2.append(this.searchUrl);
      localStringBuffer2.append(UrlEncoder.encode(this.inputField.getString(), "UTF-8"));
      loadUrl(localStringBuffer2.toString(), "正在联网，请稍候", null, false);
      // Cleared so a later menu search does not reuse the jump URL.
      this.searchUrl = null;
      MainCanvas.setPendingDisplay((Displayable)null);
    }
  }

  /**
   * Dispatches a tapped or fired link by its label; any label not matched below is treated as a
   * URL to load.
   */
  private void handleLink(Labeled paramLabeled)
  {
    String str;
    int k;
    boolean bool = false;
    // For a hint like a$bid$c, i is 1 and k is 5, so the token $bid$ (dollar signs included) is
    // the attribute key; the hint needs a closing $ after the first one.
    int i = paramLabeled.getHint().indexOf("$");
    if (i >= 0)
    {
      // replace the $key$ placeholder with the page attribute of that name
      k = paramLabeled.getHint().indexOf("$", i + 1);
      str = paramLabeled.getHint().substring(i, k + 1);
      str = Util.replace(paramLabeled.getHint(), str, (String)this.currentPage.getAttribute(str));
    }
    else {
      str = paramLabeled.getHint();
    }if (paramLabeled.getLabel().equals("history")) {
      // History rows are inserted from currentIndex onward, so subtracting it turns the view's
      // focus index into a position in AppConfig.entries.
      openHistoryItem(str, this.pageView.getFocusIndex() - this.currentPage.currentIndex);
    }
    else if ("search".equals(paramLabeled.getLabel())) {
      this.searchUrl = str;
      showSearchForm();
    }
    else if ("jump-page".equals(paramLabeled.getLabel())) {
      String tstr1 = (String)this.currentPage.getAttribute("pageno");
      String tstr2 = (String)this.currentPage.getAttribute("pagetotal");
      String tpageCount = (tstr1 != null) && (tstr2 != null) ? "(" + tstr1 + "/" + tstr2 + ")" : "";
      this.searchUrl = str;
      // Constraint 2 is NUMERIC in MIDP, so only digits can be typed; the title shows page number
      // and total when the page has both.
      this.inputField = new TextField("请输入跳转页码" + tpageCount, "", 32, 2);
      this.inputField.setString("");
      this.submitCommand = new Command("提交", 4, 0);
      Command tcommand = new Command("返回", 2, 0);
      this.pageJumpForm = new Form("页码跳转");
      this.pageJumpForm.append(this.inputField);
      this.pageJumpForm.addCommand(tcommand);
      this.pageJumpForm.addCommand(this.submitCommand);

      this.pageJumpForm.setCommandListener(this);
      this.pageJumpForm.append(PageParser.pageInfo);
      MainCanvas.setPendingDisplay(this.pageJumpForm);
    }
    else if ("openvip".equals(paramLabeled.getLabel())) {
      this.searchUrl = str;
      if ((paramLabeled instanceof VipElement)) {
        VipElement localVipElement = (VipElement)paramLabeled;
        VipManager.getInstance().open(str, localVipElement.getPhoneNumber(), localVipElement.getVerifyCode(), localVipElement.getSmsContent());
      }
    }
    else if ("logout".equals(paramLabeled.getLabel())) {
      // Logging out clears the session, shows the login screen and, if possible, steps back from
      // the current page.
      if ((paramLabeled instanceof LogoutItem)) {
        LoginScreen.resetSession();
        LoginScreen.getInstance().show(true);
        if (canGoBack()) {
          try {
            goBack();
          } catch (Exception localException) {
            Exception localException2 = localException;
            localException.printStackTrace();
          }
        }
      }
    }
    else if ("login".equals(paramLabeled.getLabel())) {
      if ((paramLabeled instanceof LoginItem)) {
        LoginScreen.getInstance().show(true);
      }
    } else {
      if ((paramLabeled instanceof LabelItem)) {
        LabelItem localLabelItem = (LabelItem)paramLabeled;
        Object localObject = null;
        if (localObject != null)
          bool = true;
      }
      loadUrl(str, "正在联网，请稍候", null, bool);
    }
  }

  /**
   * The left key opens a context menu for whichever layer is on top, or selects in a menu that is
   * already open.
   */
  public final boolean onLeftSoftKey()
  {
    if (this.historyList.isVisible())
    {
      // The history menu is rebuilt on each press; its ids 200 and 201 come back through
      // onMenuItem.
      this.historyMenu = new PopupMenu(getWidth() / 2, AppConfig2.baseSize, this);
      this.historyMenu.addItem(-1, true, -1, false, "阅读", null, true, 200);
      this.historyMenu.addItem(-1, true, -1, false, "删除", null, true, 201);
      this.historyMenu.setLocation(getX(), ((BaseScreen)getParent()).commandBar.getY(), null, 36);

      if (((BaseScreen)getParent()).menu == null)
        ((BaseScreen)getParent()).showMenu(this.historyMenu);
      else {
        ((BaseScreen)getParent()).menu.selectCurrent();
      }

      return true;
    }

    Component localChild = AppContext.overlay;
    if ((localChild != null) && (localChild.isVisible()))
    {
      // With an overlay up, the left key confirms it and releases it.
      AppContext.overlay.confirm();
      AppContext.overlay = null;

      return true;
    }
    if (!ShelfCanvas.progressBar.isVisible()) {
      if (((BaseScreen)getParent()).menu == null)
      {
        // The two session-dependent entries are enabled opposite to each other, following whether
        // a login session exists.
        this.mainMenu.setItemEnabled(4, LoginScreen.hasSession() ? false : true);
        this.mainMenu.setItemEnabled(5, LoginScreen.hasSession());
        ((BaseScreen)getParent()).showMenu(this.mainMenu);
      } else {
        ((BaseScreen)getParent()).menu.selectCurrent();
      }

    }

    return true;
  }

  /**
   * The right key closes the top layer; with nothing open it cancels a running request, steps back
   * in history, or falls back to the previous tab.
   */
  public final boolean onRightSoftKey()
  {
    if (this.historyList.isVisible()) {
      this.historyList.setVisible(false);
      return true;
    }

    Component localChild = AppContext.overlay;
    if ((localChild != null) && (localChild.isVisible())) {
      AppContext.overlay.cancel();
      AppContext.overlay = null;

      return true;
    }

    if (((BaseScreen)getParent()).menu == null) {
      if (ShelfCanvas.progressBar.isVisible())
      {
        // Cancels by the value submit returned, which loadUrl stored in the request's redirect
        // count.
        if (this.currentRequest != null)
          ReportSender.getInstance().cancel(this.currentRequest.getRedirectCount());

        ShelfCanvas.progressBar.setVisible(false);

        this.progressValue = 0;
      }
      else if (canGoBack())
        try {
          goBack();
        } catch (Exception localException) {
          Exception localException2 = localException;
          localException.printStackTrace();
        }
      else {
        // Nothing to go back to, so the tab to the left is selected.
        AppContext.getInstance().tabs.selectTab(TabPanel.selectedTab - 1);
      }

    }

    return true;
  }

  /**
   * Ids not matched by the chain below, including 200 and 201 after the switch, are also forwarded
   * to the bookshelf tab.
   */
  public final void onMenuItem(PopupMenu localCh, int paramInt)
  {
    switch (paramInt) {
    case 200:
      this.historyList.setVisible(false);
      openHistoryItem((String) null, this.historyList.listView.getFocusIndex());
      break;
    case 201:
      if (AppConfig.entries.size() > 0)
      {
        // Removes the focused book and refills the panel from what is left, with focus back on the
        // first entry.
        AppConfig.entries.removeElementAt(this.historyList.listView.getFocusIndex());
        String[] arrayOfString = new String[AppConfig.entries.size()];
        for (int i = 0; i < AppConfig.entries.size(); i++) {
          arrayOfString[i] = ((DownloadItem)AppConfig.entries.elementAt(i)).title;
        }
        this.historyList.setItems(arrayOfString);
        this.historyList.setTitle("阅读历史");
        this.historyList.setSelectedIndex(0);
        this.historyList.setVisible(true);
      }

      break;
    }

    if (paramInt == 603) {
      this.searchUrl = null;
      showSearchForm();
    } else if (paramInt == 1011) {
      LoginScreen.getInstance().show(true);
    } else if (paramInt == 1012) {
      showProfile();
    } else if (paramInt == 1013)
      if ((AppConfig.entries == null) || (AppConfig.entries.size() == 0)) {
        AppContext.toast.setMessage("没有最近阅读历史");
        AppContext.toast.setX(getX() + (getWidth() - AppContext.toast.getWidth()) / 2);
        AppContext.toast.setY(AppContext.getInstance().commandBar.getY() - AppContext.toast.getHeight2());
        AppContext.toast.setVisible(true);
      }
      else {
        String[] arrayOfString = new String[AppConfig.entries.size()];
        for (int i = 0; i < AppConfig.entries.size(); i++)
          arrayOfString[i] = ((DownloadItem)AppConfig.entries.elementAt(i)).title;
        this.historyList.setItems(arrayOfString);
        this.historyList.setTitle("阅读历史");
        this.historyList.setSelectedIndex(0);
        this.historyList.setVisible(true);
      }
    else
      AppContext.getInstance().bookshelfTab.onMenuItem(localCh, paramInt);
  }

  /**
   * Checked in priority order: dialog, retry bar, overlay, progress bar, open menu, then the
   * default menu label.
   */
  public final String getLeftLabel()
  {
    if (((BaseScreen)getParent()).dialog != null)
      return ((BaseScreen)getParent()).dialog.getLeftLabel();
    if (this.retryBar.isVisible())
      return "重试";
    if ((AppContext.overlay != null) && (AppContext.overlay.isVisible()))
      return "保存";
    if (ShelfCanvas.progressBar.isVisible()) {
      return "";
    }
    if (((BaseScreen)getParent()).menu != null)
      return "选择";
    if (this.historyList.isVisible()) {
      return "菜单";
    }
    return "菜单";
  }

  public final String getRightLabel()
  {
    if (((BaseScreen)getParent()).dialog != null) {
      return ((BaseScreen)getParent()).dialog.getRightLabel();
    }
    if ((ShelfCanvas.progressBar.isVisible()) || (((BaseScreen)getParent()).menu != null) || ((AppContext.overlay != null) && (AppContext.overlay.isVisible())))
    {
      return "取消";
    }

    // The right label reads as back only when history holds more than one page.
    return !canGoBack() ? "退出" : "后退";
  }

  /**
   * Installs pageParser.page as the current page and its stack as pageView, sized to the tab below
   * the header row; the flag gives the new view focus.
   */
  private void loadCurrentPage(boolean paramBoolean) {
    try {
      this.currentPage = this.pageParser.page;

      String str = this.currentPage.getAttribute("pageid").toString().toLowerCase();

      // Only the index page carries the recent-reading rows, so they are rebuilt before layout.
      if (str.equals("index"))
        buildHistoryPage(this.currentPage);
      synchronized (lock) {
        this.pageView = this.currentPage.stack;
        if (paramBoolean) {
          this.pageView.setFocused(true);
        }
        if (this.pageView != null) {
          this.pageView.setPosition(getX(), getY() + this.rowHeight);
          this.pageView.setWidth(getWidth());
          this.pageView.setHeight(getHeight2() - this.rowHeight);
        }
        this.pageView.layoutItems();
        // If the view had no selection to clear, scroll and focus go back to the start.
        if (!this.pageView.clearSelection())
          this.pageView.resetScrollAndFocus();
      }
    }
    catch (Exception localException) {
      Exception localException2 = localException;
      localException.printStackTrace();
    }
  }

  private void showSearchForm() {
    this.inputField = new TextField("请输入图书或作者名", "", 32, 0);
    this.inputField.setString("");
    String[] arrayOfString = { "按图书名搜索", "按作者搜索" };
    // Choice type 1 is EXCLUSIVE, so exactly one search mode is selected and its index becomes the
    // style parameter.
    this.sortChoice = new ChoiceGroup("", 1, arrayOfString, null);
    this.submitCommand = new Command("搜索", 4, 0);
    Command localCommand = new Command("返回", 2, 0);
    this.searchForm = new Form("搜索图书");
    this.searchForm.append(this.inputField);
    this.searchForm.append(this.sortChoice);
    this.searchForm.addCommand(localCommand);
    this.searchForm.addCommand(this.submitCommand);
    this.searchForm.setCommandListener(this);
    MainCanvas.setPendingDisplay(this.searchForm);
  }

  /**
   * Opens a book from AppConfig.entries by position; out-of-range positions are ignored.
   */
  private void openHistoryItem(String paramString, int paramInt) {
    try {
      if ((paramInt < 0) || (paramInt >= AppConfig.entries.size())) {
        return;
      }
      DownloadItem localDownloadItem = (DownloadItem)AppConfig.entries.elementAt(paramInt);

      // A book reopened from its stored chapter is moved to the top and the reading screen is
      // shown; otherwise the link URL, if any, is loaded instead.
      if (ReadingScreen.getInstance().reloadChapter(localDownloadItem)) {
        if (paramInt > 0) {
          // move the opened book to the top of the history
          Object localObject = AppConfig.entries.elementAt(paramInt);
          AppConfig.entries.removeElement(localObject);
          AppConfig.entries.insertElementAt(localObject, 0);
          // The rows are rebuilt to match the new order, and the focus index is set again so the
          // view follows the relaid rows.
          buildHistoryPage(this.currentPage);
          this.pageView.layoutItems();
          this.pageView.setFocusIndex(this.pageView.getFocusIndex());
        }
        MainCanvas.getInstance().switchScreen(1);
      } else if ((paramString != null) && (!paramString.equals("")))
        loadUrl(paramString, "正在联网，请稍候", null, true);
    }
    catch (Exception localException) {
      Exception localException2 = localException;
      localException.printStackTrace();
    }
  }

  /**
   * Replaces the recent-reading rows of a page with one row per entry in AppConfig.entries, plus a
   * header row that is added or removed as the list fills or empties.
   */
  private static void buildHistoryPage(ScreenNavigator paramScreenNavigator) {
    try {
      // A negative currentIndex means the page has no slot for the rows, so it is left alone.
      if (paramScreenNavigator.currentIndex < 0) {
        return;
      }

      // remove the old history rows, remembering the focused one
      int i = 0;
      Component localFocused = null;
      Component localComponent;
      // Existing rows are MenuLists with clipToVisible set; at most five consecutive ones from
      // currentIndex are counted, and the focused one is kept for reuse.
      for (int m = 0; (m < 5) && ((localComponent = paramScreenNavigator.getScreen(paramScreenNavigator.currentIndex + m)) instanceof MenuList) && (((MenuList)localComponent).clipToVisible); m++) {
        if (localComponent.isFocused()) {
          localFocused = localComponent;
        }
        i = m + 1;
      }

      // Removal runs from the last row back so earlier indexes stay valid.
      for (; i > 0; i--) {
        paramScreenNavigator.remove(paramScreenNavigator.currentIndex + i - 1);
      }

      int n = AppConfig.entries.size();
      // A finished MenuList just before currentIndex (or at 0) is taken as the header already
      // being there.
      Component localPrevious = paramScreenNavigator.getScreen(paramScreenNavigator.currentIndex - 1 >= 0 ? paramScreenNavigator.currentIndex - 1 : 0);
      int i1 = 0;
      if (((localPrevious instanceof MenuList)) &&
        (((MenuList)localPrevious).isFinished())) {
        i1 = 1;
      }

      if (n != 0) {
        if (i1 == 0) {
          MenuList localMenuList = new MenuList();
          localMenuList.setFinished(true);
          localMenuList.setHeight(20);
          ParagraphElement localParagraphElement = new ParagraphElement();
          localParagraphElement.setValue("14-block-title");
          localParagraphElement.setText("书城阅读历史");
          localMenuList.addChild(localParagraphElement);
          // The header is a finished MenuList with a title paragraph, placed before currentIndex.
          paramScreenNavigator.insert(localMenuList, paramScreenNavigator.currentIndex - 1 >= 0 ? paramScreenNavigator.currentIndex - 1 : 0);
        }

        for (int i2 = 0; i2 < AppConfig.entries.size(); i2++) {
          DownloadItem localDownloadItem = (DownloadItem)AppConfig.entries.elementAt(i2);
          // The focused row is put back when its text matches this book's title, so focus survives
          // the rebuild.
          if (localFocused != null) {
            MenuList localMenuList = (MenuList)localFocused;
            LabelItem localCw = (LabelItem)localMenuList.children.elementAt(0);
            if (localDownloadItem.title.equals(localCw.getText())) {
              paramScreenNavigator.insert(localFocused, paramScreenNavigator.currentIndex + i2);
              localFocused = null;
              continue;
            }
          }

          MenuList localMenuList = new MenuList();
          localMenuList.clipToVisible = true;

          LabelItem localLabelItem = new LabelItem();
          localLabelItem.setValue("14-blue-p-link");
          localLabelItem.setPadding(3);
          localLabelItem.setType("history");
          localLabelItem.setWidthPercent("100%");
          localLabelItem.setPadding(9);
          localLabelItem.setLabel("left");
          // The row's hint is the book's URL, which handleLink passes to openHistoryItem as the
          // network fallback.
          localLabelItem.setHint(localDownloadItem.url);
          localLabelItem.setText(localDownloadItem.title);
          localMenuList.addChild(localLabelItem);
          paramScreenNavigator.insert(localMenuList, paramScreenNavigator.currentIndex + i2);
        }

        AppConfig.entries.size();
        return;
      }

      // With no entries left the header, if present, is removed too.
      if (i1 == 0)
        return;
      paramScreenNavigator.remove(paramScreenNavigator.currentIndex - 1 >= 0 ? paramScreenNavigator.currentIndex - 1 : 0);
    } catch (Exception localException) {
      Exception localException2 = localException;
      localException.printStackTrace();
    }
  }

  private void loadUrl(String paramString1, String paramString2, byte[] paramArrayOfByte, boolean paramBoolean) {
    if ((paramString1 == null) || (paramString1.length() == 0) || (paramString1.indexOf("http://") == -1)) {
      return;
    }
    try {
      // Records which page the request left from; history-row requests store the fixed marker that
      // handleCommand checks when retrying.
      if (this.currentPage != null) {
        String str = (String)this.currentPage.getAttribute("pageid");
        if (str != null)
        {
          if (!paramBoolean)
            AppConfig.prePageId = str.toLowerCase();
          else
            AppConfig.prePageId = "histo";
        }
        else {
          AppConfig.prePageId = null;
        }
      }

      this.currentRequest = new HttpRequest(paramString1, null, this, true);
      this.currentRequest.setOutputStream((OutputStream)null);
      // Reports the update-check flag to the server on every page request.
      this.currentRequest.setHeader(AppConfig2.checkVerParam, "" + AppConfig.updateChecked);

      if (paramArrayOfByte != null) {
        this.currentRequest.setBody(paramArrayOfByte);
        this.currentRequest.setMethod("POST");
      } else {
        this.currentRequest.setMethod("GET");
      }

      // The value from submit is kept on the request so the right soft key can cancel it.
      int i = ReportSender.getInstance().submit(this.currentRequest);

      this.currentRequest.setRedirectCount(i);
      this.progressValue = 0;
      ShelfCanvas.progressBar.setText(paramString2);

      // The bar restarts at 0 with maximum maxProgress; paintContent and onProgress advance it.
      ShelfCanvas.progressBar.setVisible(true);
      ShelfCanvas.progressBar.setProgress(0L);
      ShelfCanvas.progressBar.setMax((long)this.maxProgress);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Handles a finished reply by the page's cmd attribute: a book download, a chapter to read
   * online, or a page to display.
   */
  public final void onComplete(HttpRequest paramHttpRequest1, HttpRequest paramHttpRequest2)
  {
    try {
      String str;
      // File, error and code-51 requests need nothing from their body here; onProgress handles
      // them.
      if ((paramHttpRequest1.state == this.stateFile) || (paramHttpRequest1.state == this.stateError) || (paramHttpRequest1.state == 51))
      {
        return;
      }

      byte[] arrayOfByte = paramHttpRequest2.getBody();

      this.pageParser.parse(arrayOfByte);

      str = this.pageParser.page.getAttribute(this.commandKey).toString().toLowerCase();

      if (str.equals("downloadbook".toLowerCase()))
      {
        paramHttpRequest1.state = this.stateRetry;
        // Download requests are handed to the bookshelf tab with the unescaped title; stateRetry
        // routes the later progress call to simply hide the bar.
        AppContext.getInstance().bookshelfTab.downloadBook(Util.unescape(new StringBuffer(this.pageParser.page.getAttribute("book_title").toString())), paramHttpRequest1.getUrl(), 1, false);

        return;
      }if (str.equals("readonline".toLowerCase()))
      {
        String str1;
        try
        {
          str1 = (String)this.pageParser.page.getAttribute("down_url");
          // Without a download URL the bar is hidden and message box 100 is shown; handleCommand
          // receives that id.
          if ((str1 == null) || (str1.equals("")))
          {
            waitForNetwork(0);

            MessageBox localAj = new MessageBox(100, "后续章节属于vip章节，需要登录且开通VIP后才可以阅读，是否继续?", "确定", "取消", this);
            MainCanvas.getInstance().getCurrentScreen().showDialog(localAj);
            return;
          }
        }
        catch (Exception localException4) {
          return;
        }

        paramHttpRequest1.state = this.stateChapter;

        str1 = this.pageParser.page.getAttribute("book_id").toString();
        String str2 = Util.unescape(new StringBuffer(this.pageParser.page.getAttribute("book_title").toString()));

        int m = Integer.parseInt(this.pageParser.page.getAttribute("chapter_id").toString());

        String str3 = Util.unescape(new StringBuffer(this.pageParser.page.getAttribute("chapter_title").toString()));

        // A missing encode attribute counts as 0; fillBookInfo marks the book encoded only for the
        // value 1.
        Object localObject = this.pageParser.page.getAttribute("encode");
        String str5 = localObject != null ? localObject.toString() : "0";

        this.currentBook = null;
        // Looks for the book in reading history by id; a match is reused so its file path is
        // written over rather than a new file made.
        for (int i = 0; i < AppConfig.entries.size(); i++) {
          DownloadItem localDownloadItem = (DownloadItem)AppConfig.entries.elementAt(i);
          if (!localDownloadItem.bookId.equals(str1)) {
            continue;
          }
          this.currentBook = localDownloadItem;
          int k = 0;
          FileConnection localFileConnection = (FileConnection)Connector.open(this.currentBook.filePath, 3);
          if ((localFileConnection != null) && (localFileConnection.exists())) {
            k = 1;
          }
          if (localFileConnection != null) {
            localFileConnection.close();
          }
          // same chapter already stored: skip the download
          if ((this.currentBook.chapterIndex == m) && (k != 0)) {
            // stateFile sends this request to the finished-file branch of onProgress, which opens
            // the stored file without a new download.
            paramHttpRequest1.state = this.stateFile;
          } else {
            // A different chapter restarts reading at the start of the new text.
            this.currentBook.readOffset = 0L;
            fillBookInfo(paramHttpRequest1.getUrl(), str3, m, Integer.parseInt(this.pageParser.page.getAttribute("book_max_chapter").toString()), this.pageParser.page.getAttribute("down_url").toString(), str5);
          }

          break;
        }

        // Books not in history get a new entry; onProgress gives it a temporary file path before
        // downloading.
        if (this.currentBook == null) {
          this.currentBook = new DownloadItem(1);
          this.currentBook.state = 105;
          this.currentBook.title = str2;
          this.currentBook.bookId = str1;

          fillBookInfo(paramHttpRequest1.getUrl(), str3, m, Integer.parseInt(this.pageParser.page.getAttribute("book_max_chapter").toString()), this.pageParser.page.getAttribute("down_url").toString(), str5);
        }

        this.currentBook.online = true;
      }
      else if (str.equals("page".toLowerCase())) {
        // Index replies under 2048 bytes are ignored and the current page stays.
        String str6 = this.pageParser.page.getAttribute("pageid").toString().toLowerCase();
        if ((str6.equals("index".toLowerCase())) &&
          (arrayOfByte.length < 2048)) {
          return;
        }

        // A request already tagged statePage came from goBack, so the page being left is dropped
        // before the fetched one is pushed.
        if (paramHttpRequest1.state == this.statePage) {
          history.removeElementAt(history.size() - 1);
        }

        paramHttpRequest1.state = this.statePage;

        loadCurrentPage(true);
        // The URL becomes the page title so goBack can refetch it later.
        this.currentPage.setTitle(paramHttpRequest1.getUrl());
        pushHistory(this.currentPage);

        // A fresh index replaces the cached record and restarts the one-day timer used by paint.
        if (str6.equals("index".toLowerCase())) {
          saveToRecordStore(arrayOfByte);
          AppConfig.indexTime = System.currentTimeMillis();
        }

        AppConfig.userId = this.pageParser.page.getAttribute("userid").toString().toLowerCase();
      }
    }
    catch (Exception localException1)
    {
      Exception localException2 = localException1;
      localException1.printStackTrace();
    }
  }

  /**
   * Copies the chapter details from a readonline reply into currentBook; the caller must have set
   * currentBook first.
   */
  private void fillBookInfo(String paramString1, String paramString2, int paramInt1, int paramInt2, String paramString3, String paramString4)
  {
    this.currentBook.chapterTitle = paramString2;
    this.currentBook.url = paramString1;
    this.currentBook.chapterIndex = paramInt1;
    this.currentBook.chapterCount = paramInt2;
    this.currentBook.downUrl = paramString3;
    this.currentBook.encoded = "1".equals(paramString4);
  }

  /**
   * Closes the output stream before its file connection, each in its own try so one failure does
   * not stop the other, and clears both fields.
   */
  private void closeDownloadStreams()
  {
    try {
      if (this.tempStream != null) {
        this.tempStream.close();
        this.tempStream = null;
      }
    } catch (Exception localException1) {
      Exception localException2 = localException1;
      localException1.printStackTrace();
    }
    try
    {
      if (this.tempFile != null) {
        this.tempFile.close();
        this.tempFile = null;
      }
    } catch (Exception localException3) {
      Exception localException4 = localException3;
      localException3.printStackTrace();
    }
  }

  /**
   * On a failed request the bar is hidden, any partial chapter file is closed, and the retry panel
   * is shown unless the request is in the error state.
   */
  public final void onFailure(HttpRequest paramHttpRequest1, HttpRequest paramHttpRequest2) {
    if (paramHttpRequest1.state == this.statePage) {
      waitForNetwork(0);
    }

    if (paramHttpRequest1.state == this.stateFile) {
      closeDownloadStreams();
      waitForNetwork(0);
    }

    if (paramHttpRequest1.state != this.stateError) {
      ShelfCanvas.progressBar.setVisible(false);
      this.progressValue = 0;

      // The reply's cookie is appended to the timeout message.
      this.retryBar.setText("联网超时，请重试" + paramHttpRequest2.getCookie(), true);
      MainCanvas.getInstance().getCurrentScreen().showDialog(this.retryBar);
      MainCanvas.requestRepaint();
    }
  }

  /**
   * Takes progress code 7, code 6 and other step values; code 6 finishes the stage named by the
   * request state, and other values only move the bar.
   */
  public final boolean onProgress(HttpRequest paramHttpRequest1, HttpRequest paramHttpRequest2, int paramInt)
  {
    String str;
    // Code 7 only closes the streams of a file download.
    if (paramInt == 7) {
      if (paramHttpRequest1.state == this.stateFile) {
        closeDownloadStreams();
      }
      return true;
    }if (paramInt == 6) {
      if (paramHttpRequest1.state == this.statePage) {
        waitForNetwork(100);
        MainCanvas.requestRepaint();
      } else if (paramHttpRequest1.state != this.stateError) {
        if (paramHttpRequest1.state == this.stateChapter) {
          // A chapter reply with a download URL starts a second request that streams the chapter
          // into a local file.
          str = this.currentBook.downUrl;

          if ((str != null) && (!str.equals(""))) {
            try {
              closeDownloadStreams();

              // Books not in history yet get a new temporary file named with the current time.
              if (AppConfig.entries.indexOf(this.currentBook) == -1)
              {
                this.currentBook.filePath = (AppConfig.storePath + "QQReader/" + "tmp.read" + System.currentTimeMillis());
              }

              this.tempFile = ((FileConnection)Connector.open(this.currentBook.filePath, 3));
              if ((this.tempFile != null) && (this.tempFile.exists())) {
                // Any old file at the path is deleted so the new chapter is written into an empty
                // file.
                this.tempFile.delete();
              }
              this.tempFile.create();

              this.currentRequest = new HttpRequest(str, null, this, true);
              // The new request is tagged stateFile so its own code 6 call takes the finished-file
              // branch.
              this.currentRequest.state = this.stateFile;

              this.tempStream = this.tempFile.openOutputStream();

              this.currentRequest.setOutputStream(this.tempStream);

              this.currentRequest.setHeader("range", "bytes=--1");
              this.currentRequest.setMethod("GET");
              int i = ReportSender.getInstance().submit(this.currentRequest);

              this.currentRequest.setRedirectCount(i);
              // The bar stays up with new text while the chapter downloads.
              ShelfCanvas.progressBar.setText("正在获取内容...");
            } catch (SecurityException localSecurityException) {
              MainCanvas.showNotice();
            } catch (Exception localException1) {
              Exception localException2 = localException1;
              localException1.printStackTrace();
            }
          }

        }
        else
        {
          if (paramHttpRequest1.state == this.stateFile)
          {
            // The file is complete, so the bar is pinned to its maximum.
            this.progressValue = this.maxProgress;

            // Setting 50 means a later code 6 call for this request no longer matches stateFile.
            paramHttpRequest1.state = 50;
            try
            {
              closeDownloadStreams();

              paramHttpRequest1.setOutputStream((OutputStream)null);
            } catch (Exception localException3) {
              Exception localException4 = localException3;
              localException3.printStackTrace();
            }
            try {
              str = paramHttpRequest2.getHeader("Content-Encoding");
              boolean bool = this.currentBook.encoded;
              // The file is reopened when the reply was not zipped or when unzipping in place
              // succeeds; the encoded flag is passed on to Util.unzip.
              if ((str == null) || (str.indexOf("zip") == -1) || (Util.unzip(this.currentBook.filePath, this.currentBook.filePath, true, bool)))
              {
                // Only a book the reading screen can open is added to or moved to the front of
                // history.
                if (ReadingScreen.getInstance().reloadChapter(this.currentBook)) {
                  Vector localVector = AppConfig.entries;
                  if (localVector.indexOf(this.currentBook) == -1)
                  {
                    // history holds at most 10 books; drop the oldest and its file
                    if (localVector.size() >= 10)
                    {
                      DownloadItem localDownloadItem = (DownloadItem)localVector.lastElement();
                      try {
                        FileConnection localFileConnection = (FileConnection)Connector.open(localDownloadItem.filePath, 3);
                        if ((localFileConnection != null) && (localFileConnection.exists())) {
                          localFileConnection.delete();
                        }
                        localFileConnection.close();
                      } catch (Exception localException7) {
                        Exception localException8 = localException7;
                        localException7.printStackTrace();
                      }
                      // The dropped book's file is deleted first, even if that delete fails.
                      localVector.removeElement(localDownloadItem);
                    }
                    // New books go to the front, so the oldest is always last.
                    localVector.insertElementAt(this.currentBook, 0);
                  } else {
                    localVector.removeElement(this.currentBook);
                    localVector.insertElementAt(this.currentBook, 0);
                  }
                  MainCanvas.getInstance().switchScreen(1);
                }

              }
              else
              {
                // Failed unzip: hide the bar and stay on this tab.
                waitForNetwork(0);
                MainCanvas.requestRepaint();

                return true;
              }
            } catch (SecurityException localSecurityException2) {
              MainCanvas.showNotice();
            } catch (Exception localException5) {
              Exception localException6 = localException5;
              localException5.printStackTrace();
            }
            waitForNetwork(0);
            MainCanvas.requestRepaint();

            return true;
          }
          if (paramHttpRequest1.state == this.stateRetry) {
            waitForNetwork(0);
            MainCanvas.requestRepaint();
          } else {
            waitForNetwork(0);
            MainCanvas.requestRepaint();
          }
        }

      }

    }
    else if (ShelfCanvas.progressBar.isVisible()) {
      // Each step adds 30 up to the maximum of 180; chapter requests are capped at 90, e.g. step 4
      // gives 120 but shows 90, and file requests never move backwards.
      int j = paramInt * this.lineHeight < this.maxProgress ? paramInt * this.lineHeight : this.maxProgress;

      if (paramHttpRequest1.state == this.stateChapter)
        this.progressValue = (j < this.maxProgress / 2 ? j : this.maxProgress / 2);
      else if ((paramHttpRequest1.state != this.stateFile) || (this.progressValue < j)) {
        this.progressValue = j;
      }
    }

    return true;
  }

  /**
   * Does nothing unless the bar is visible; it fills the bar, optionally waits the given
   * milliseconds so the full bar is seen, then hides it and resets progress.
   */
  private void waitForNetwork(int paramInt) {
    try {
      if (ShelfCanvas.progressBar.isVisible()) {
        this.progressValue = this.maxProgress;
        if (paramInt > 0) {
          Thread.sleep(paramInt);
        }
        ShelfCanvas.progressBar.setVisible(false);

        this.progressValue = 0;
      }
    }
    catch (Exception localException1) {
      Exception localException2 = localException1;
      localException1.printStackTrace();
    }
  }

  /**
   * Appends a page to history; the entry two places before the new one loses its component tree,
   * so goBack must refetch it by its title URL.
   */
  private static void pushHistory(ScreenNavigator paramScreenNavigator) {
    if (history.size() > 1) {
      ((ScreenNavigator)history.elementAt(history.size() - 1 - 1)).stack = null;
    }

    // a page with the same id replaces the last entry
    if (history.size() > 0) {
      // Page ids are compared case-insensitively, and both pages must have a pageid or the
      // toString call throws.
      ScreenNavigator localq2 = (ScreenNavigator)history.lastElement();
      if (localq2.getAttribute("pageid").toString().toLowerCase().equals(paramScreenNavigator.getAttribute("pageid").toString().toLowerCase()))
      {
        localq2.stack = null;
        history.removeElement(localq2);
      }
    }

    history.addElement(paramScreenNavigator);
  }

  /**
   * Steps back one page; a target that still has its tree is shown at once, otherwise it is
   * refetched and the pop happens in onComplete.
   */
  private boolean goBack() {
    if (history.size() > 1) {
      ScreenNavigator localq1 = (ScreenNavigator)history.elementAt(history.size() - 2);
      if (localq1.stack == null) {
        loadUrl(localq1.getTitle(), "正在联网，请稍候", null, false);
        // Tagged statePage so onComplete removes the page being left before pushing the refetched
        // one.
        this.currentRequest.state = this.statePage;
      } else {
        this.currentPage = localq1;
        this.pageView = this.currentPage.stack;

        String str = localq1.getAttribute("pageid").toString().toLowerCase();

        if (str.equals("index".toLowerCase())) {
          buildHistoryPage(localq1);
          Component localChild = this.pageView.getFocused();
          boolean bool = false;
          // A focused multi-line item is unfocused during layout and refocused afterwards.
          if ((localChild instanceof MultiLineItem)) {
            bool = true;
            localChild.setFocused(false);
          }

          this.pageView.layoutItems();

          if (bool) {
            localChild.setFocused(true);
          }

          int i = this.pageView.getFocusIndex();
          if (i >= 0) {
            this.pageView.setFocusIndex(i);
          }
        }
        // The page being left loses its tree before it is popped.
        ScreenNavigator localq2 = (ScreenNavigator)history.lastElement();
        if (localq2 != null) {
          localq2.stack = null;
        }

        // The parser's page is cleared so it no longer refers to the page just left.
        this.pageParser.page = null;

        history.removeElementAt(history.size() - 1);
      }

      return true;
    }

    return false;
  }

  /**
   * True while history holds more than one page.
   */
  private static boolean canGoBack() {
    if (history.size() > 1) {
      return true;
    }
    return false;
  }

  /**
   * Stores a page body as record 1 of the record store, overwriting it when the store already has
   * records; failures are printed and the store is closed.
   */
  private void saveToRecordStore(byte[] paramArrayOfByte) {
    if ((this.recordStoreName == null) || (this.recordStoreName.equals(""))) {
      return;
    }
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    RecordStore localRecordStore = null;
    try {
      localDataOutputStream.write(paramArrayOfByte, 0, paramArrayOfByte.length);
    } catch (Exception localException1) {
      Exception localException2 = localException1;
      localException1.printStackTrace();
    }
    try
    {
      localDataOutputStream.flush();
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localRecordStore = RecordStore.openRecordStore(this.recordStoreName, true);
      if (localRecordStore != null)
      {
        if (localRecordStore.getNumRecords() > 0) {
          localRecordStore.setRecord(1, paramArrayOfByte, 0, paramArrayOfByte.length);
        }
        else {
          localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
        }
        localRecordStore.closeRecordStore();
      }
    } catch (Exception localException3) {
      Exception localException4 = localException3;
      localException3.printStackTrace();
      try {
        localRecordStore.closeRecordStore();
      } catch (Exception localException7) {
      }
    } finally {
      try {
        localByteArrayOutputStream.close();
      }
      catch (Exception localException5) {
      }
      try {
        localDataOutputStream.close();
      }
      catch (Exception localException6)
      {
      }
    }
  }

  /**
   * Returns record 1 of the record store, or null when the store is empty, unnamed or cannot be
   * read.
   */
  private byte[] loadFromRecordStore()
  {
    if ((this.recordStoreName == null) || (this.recordStoreName.equals("")))
      return null;
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(this.recordStoreName, true);
      if (localRecordStore.getNumRecords() == 0) {
        localRecordStore.closeRecordStore();
        return null;
      }
      byte[] arrayOfByte1 = localRecordStore.getRecord(1);
      localRecordStore.closeRecordStore();
      return arrayOfByte1;
    } catch (Exception localException) {
       Exception localException2 = localException;
       localException.printStackTrace();
       try {
         localRecordStore.closeRecordStore();
       } catch (Exception localException3) {
       }
    }return null;
  }

  /**
   * Reads a bundled resource fully into a byte array; any failure gives null, and the stream is
   * closed either way.
   */
  private byte[] readResource(String paramString)
  {
    InputStream localInputStream = null;
    try
    {
      localInputStream = getClass().getResourceAsStream(paramString);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      Util.copy(localInputStream, localByteArrayOutputStream);

      return localByteArrayOutputStream.toByteArray();
    } catch (Exception localException1) {
    }
    finally {
      try {
        if (localInputStream != null) {
          localInputStream.close();
        }
      }
      catch (Exception localException4)
      {
      }
    }
    return null;
  }

  /**
   * An empty subtitle is returned while the bar or a dialog is up; otherwise null.
   */
  public final String getSubtitle()
  {
    if ((!ShelfCanvas.progressBar.isVisible()) && (((BaseScreen)getParent()).dialog == null)) {
      return null;
    }

    return "";
  }

  /**
   * Id 100 matches the VIP message box from onComplete and leads to the profile page or the login
   * screen; any other id resends the current request's URL.
   */
  public final boolean handleCommand(int paramInt, Widget paramWidget)
  {
    if (paramInt == 100) {
      if (LoginScreen.hasSession())
        showProfile();
      else
        LoginScreen.getInstance().show(false);
    }
    else {
      boolean bool = false;
      // The history marker is kept on retry, so the repeated request is again recorded as coming
      // from history.
      if ("histo".equals(AppConfig.prePageId)) {
        bool = true;
      }
      loadUrl(this.currentRequest.getUrl(), "正在联网，请稍候", null, bool);
    }
    return true;
  }

  /**
   * Routes to handleCommand.
   */
  public final boolean onCommand(int paramInt, Widget paramWidget) {
    return handleCommand(paramInt, paramWidget);
  }

  /**
   * Taps are ignored while loading; an open overlay takes taps inside it and is closed by taps
   * outside it.
   */
  public final boolean onPointerPressed(int paramInt1, int paramInt2) {
    if (ShelfCanvas.progressBar.isVisible()) {
      return false;
    }

    Component localChild = AppContext.overlay;
    if ((localChild != null) && (localChild.isVisible()))
    {
      boolean bool = MainCanvas.isPointerInRect(localChild.x, localChild.y, localChild.width, localChild.height);
      if (bool)
        return localChild.onPointerPressed(paramInt1, paramInt2);
      localChild.setVisible(false);
      if (!localChild.isVisible()) {
        AppContext.overlay = null;
      }
      return true;
    }

    // A tap in the page view focuses it and follows the link under the pointer, if any.
    if (MainCanvas.isPointerInRect(this.pageView.x, this.pageView.y, this.pageView.width, this.pageView.height))
    {
      this.pageView.setFocused(true);
      Object localObject = this.pageView.pointerInput();
      System.out.println("-----------------------------------------");

      if ((localObject instanceof Labeled)) {
        handleLink((Labeled)localObject);
      }

      return true;
    }
    // Taps in the history list follow its rows through handleLink, which routes history labels to
    // openHistoryItem.
    if (MainCanvas.isPointerInRect(this.historyList.listView.x, this.historyList.listView.y, this.historyList.listView.width, this.historyList.listView.height))
    {
      this.historyList.listView.setFocused(true);
      Object localObject = this.historyList.listView.pointerInput();
      System.out.println("-----------------------------------------");

      if ((localObject instanceof Labeled)) {
        handleLink((Labeled)localObject);
      }
      return true;
    }
    return false;
  }

  /**
   * Shows the bundled profile page, using its VIP version when a login session exists, and pushes
   * it onto history under the profile URL so back navigation can refetch it.
   */
  public final void showProfile() { byte[] arrayOfByte = readResource("/res/profile" + (LoginScreen.hasSession() ? "vip.xml" : ".xml"));
    this.pageParser.parse(arrayOfByte);

    loadCurrentPage(true);
    this.currentPage.setTitle(AppConfig2.profileUrl);

    pushHistory(this.currentPage); }

}
