/*
 * Runs the bookshelf tab. It lays a list view over the shared BookIndex and draws a header row for
 * the most recently read book above it. Keys, soft keys, pointer taps and popup-menu commands are
 * turned into reading, deleting, downloading or unzipping books. Focus moves between the header
 * (inBookView true, list unfocused) and the list, and scrollOffset shifts both together once the
 * list scrolls past its visible rows. One static ProgressBar serves both update checks and unzip
 * jobs: while it is visible it takes most input, and paintContent moves it toward the progress
 * value that onResult writes. Most methods dereference the list view, adapter, menus and progress
 * bar that blur creates.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

public final class ShelfCanvas extends TabPage implements MenuHost, ResultListener, MenuListener, SoftKeyListener {
   /**
    * Pixel shift added to the header and list when drawing and hit-testing; the shown code sets it
    * to zero or to negative values, down to -itemHeight when the header is scrolled fully away.
    */
   private int scrollOffset = 0;
   /**
    * True while the recent-book header has focus; the paths that set it also set bookListView's
    * focus to the opposite value.
    */
   public boolean inBookView = false;
   /**
    * Row count from the list's own layout, kept as the baseline that adjustScroll widens
    * bookListView.visibleCount from and resetScroll restores.
    */
   private int visibleCount = 0;
   /**
    * Index handed to BookshelfStore.addOrUpdateBook; updateTaskIndex recomputes it before each
    * insert.
    */
   private int taskIndex = 0;
   private PopupMenu mainMenu;
   private PopupMenu bookMenu;
   public static PopupMenu helpMenu;
   public static ProgressBar progressBar = null;
   /**
    * Target value that paintContent moves the progress bar toward; onResult writes it during
    * unzip, and it is reset to 0 before each job.
    */
   public int progress = 0;
   /**
    * Maximum of the progress bar during an update check.
    */
   private int updateLength = 180;
   private HttpRequest updateInfo = null;
   /**
    * Cap on how far the update-check bar creeps while progress is still 0.
    */
   private int stepProgress = 30;
   /**
    * While set, paintContent repaints the whole page over a filled background; onResult clears it
    * after a successful unzip.
    */
   public static volatile boolean loading = false;
   /**
    * The three colour tables are indexed by AppConfig.skin, so the skin must stay in 0..2.
    */
   private int[] highlightColors = new int[]{13557993, 15524550, 2048839};
   private int[] textColors = new int[]{0, 5974537, 5996938};
   private int[] secondaryColors = new int[]{10592673, 9926988, 3102050};
   public ItemList bookListView;
   public TaskQueue shelfAdapter;
   public static BookIndex bookList;
   private UnzipTask unzipTask;
   public static FileBrowser localFinder;
   /**
    * topMargin is used as the list's x position, and both margins are subtracted from the page
    * width to size it.
    */
   private int topMargin = 2;
   private int bottomMargin = 5;
   /**
    * These three flags are set the first time help, about and the guide are extracted in this
    * instance; once all three are true, AppConfig.updateChannel is set to the channel constant,
    * and after that extraction runs only for missing files.
    */
   private boolean helpLoaded = false;
   private boolean aboutLoaded = false;
   private boolean operationLoaded = false;
   public static DownloadItem currentBook;
   /**
    * Height of the header row: two small-font lines plus 8 pixels, computed in blur.
    */
   private int itemHeight = 0;

   /**
    * Rebuilds all shelf state each time it runs: list view, task adapter, menus, progress bar and
    * the header's recent book.
    */
   public void blur() {
      try {
         super.blur();
         // The font height is floored at 16 so the two-line header never gets too short; with a
         // 12-pixel font it becomes 16 and itemHeight is (16<<1)+8 = 40.
         int fontHeight = AppConfig2.smallFont.getHeight();
         if (fontHeight < 16) {
            fontHeight = 16;
         }

         this.itemHeight = (fontHeight << 1) + 8;
         this.shelfAdapter = new TaskQueue();
         this.scrollOffset = 0;
         // The shelf is reloaded from the store, so edits made since the last blur show up.
         bookList = BookshelfStore.getBookshelf();
         // The list fills the space below the rowHeight band and the header: full width less both
         // margins, page height less itemHeight and rowHeight.
         this.bookListView = new ItemList(2, this.getWidth() - this.topMargin - this.bottomMargin, this.getHeight2() - this.itemHeight - this.rowHeight);
         this.bookListView.setX(this.topMargin);
         this.bookListView.setY(this.y + this.itemHeight + this.rowHeight);
         this.bookListView.dirty = false;
         this.bookListView.padding = 4;
         this.bookListView.layout();
         this.bookListView.model = bookList;
         this.visibleCount = this.bookListView.visibleCount;
         currentBook = null;
         AppConfig.pendingStatus = -1;
         // The recent book is looked up by the path kept in AppConfig.sourceTag; if it is no
         // longer on the shelf the list takes focus, otherwise the header does and pendingStatus
         // holds its shelf index.
         String recentPath = AppConfig.sourceTag;
         DownloadItem recentBook = BookIndex.getItem(recentPath);
         int recentIndex;
         if ((recentIndex = bookList.indexOf((Object)recentBook)) < 0) {
            currentBook = null;
            AppConfig.pendingStatus = -1;
            this.bookListView.setFocused(true);
            this.inBookView = false;
         } else {
            AppConfig.pendingStatus = recentIndex;
            currentBook = recentBook;
            this.inBookView = true;
            this.bookListView.setFocused(false);
         }

         // The list selection always starts at row 0, whichever part has focus.
         this.bookListView.setSelected(0);
         this.createMenus();
         // addBooks relies on the shelfAdapter created above, so it must come after it.
         this.addBooks();
         progressBar = new ProgressBar(false);
         progressBar.setWidth(this.getWidth());
         // The progress bar covers the bottom third of the page and stays hidden until an update
         // check or unzip starts.
         progressBar.setHeight(this.getHeight2() / 3);
         progressBar.setPosition(0, this.getY() + this.getHeight2() - progressBar.getHeight2());
         progressBar.setVisible(false);
         this.progress = 0;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Builds the three popup menus; each item's last argument is the command id that onMenuItem
    * receives, and -1 marks an entry that opens a submenu.
    */
   private void createMenus() {
      try {
         ShelfCanvas shelf = this;
         int screenWidth = shelf.getWidth();
         // Half the screen width is passed as the first PopupMenu argument for all three menus.
         int menuColumns = screenWidth / 2;
         shelf.bookMenu = new PopupMenu(menuColumns, AppConfig2.baseSize, shelf);
         // Both entries of the delete submenu lead to confirmation dialogs: 102 for the current
         // book, 304 for the whole shelf.
         shelf.bookMenu.addItem(-1, true, -1, false, "删除本书", null, true, 102);
         shelf.bookMenu.addItem(-1, true, -1, false, "清空书架", null, false, 304);
         helpMenu = new PopupMenu(menuColumns, AppConfig2.baseSize, shelf);
         helpMenu.addItem(-1, true, -1, false, "操作指南", null, true, 402);
         helpMenu.addItem(-1, true, -1, false, "检查更新", null, true, 405);
         helpMenu.addItem(-1, true, -1, false, "推荐好友", null, true, 406);
         helpMenu.addItem(-1, true, -1, false, "反馈建议", null, true, 403);
         helpMenu.addItem(-1, true, -1, false, "关于产品", null, true, 404);
         shelf.mainMenu = new PopupMenu(menuColumns, AppConfig2.baseSize, shelf);
         // Positions matter: onLeftSoftKey enables items 0, 1, 2, 7 and 8 by index, so inserting
         // an entry ahead of them changes which items it toggles.
         shelf.mainMenu.addItem(-1, true, -1, false, "阅读", null, true, 101);
         shelf.mainMenu.addItem(-1, true, -1, false, "开始", null, true, 104);
         shelf.mainMenu.addItem(-1, true, -1, false, "删除", shelf.bookMenu, true, -1);
         shelf.mainMenu.addItem(-1, true, -1, false, "查找本地", null, true, 202);
         shelf.mainMenu.addItem(-1, true, -1, false, "更换皮肤[0]", null, true, 602);
         shelf.mainMenu.addItem(-1, true, -1, false, "系统设置", null, true, 401);
         shelf.mainMenu.addItem(-1, true, -1, false, "帮助", helpMenu, false, -1);
         shelf.mainMenu.addItem(-1, true, -1, false, "登录", null, false, 1011);
         shelf.mainMenu.addItem(-1, true, -1, false, "个人中心", null, false, 1012);
         shelf.mainMenu.addItem(-1, true, -1, false, "退出", null, false, 501);
         shelf.mainMenu.setLocation(shelf.getX(), ((BaseScreen)shelf.getParent()).commandBar.getY(), null, 36);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Hands the task queue every shelf entry that is still a task, meaning its state is neither 105
    * nor 106; readable books are left out.
    */
   private void addBooks() {
      ShelfCanvas shelf = this;

      for(int i = 0; i < bookList.getCount(); ++i) {
         DownloadItem item;
         if ((item = (DownloadItem)bookList.getItem(i)) != null) {
            if (item.state != 105 && item.state != 106) {
               shelf.shelfAdapter.addItem(item);
            }
         }
      }

   }

   /**
    * Draws either the empty-shelf hint or the header, the list shifted by scrollOffset and a
    * scroll bar, then always the VIP status and any visible overlay on top.
    */
   public void paint(Graphics g) {
      if (bookList.getCount() == 0) {
         Graphics gfx = g;
         ShelfCanvas shelf = this;
         gfx.setColor(shelf.secondaryColors[AppConfig.skin]);
         gfx.setFont(AppConfig2.smallFont);
         int centerX = shelf.getX() + shelf.getWidth() / 2;
         // centerY is half the page height with no getY added; the three hint lines sit one
         // lineHeight apart around it.
         int centerY = shelf.getHeight2() >> 1;
         int lineHeight = shelf.font.getHeight() + 1;
         String emptyText = "无图书";
         int baseY = centerY;
         // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each line is centred on centerX.
         gfx.drawString(emptyText, centerX, baseY - lineHeight, 17);
         // The two hint lines are drawn only when their width fits the page; the first line is
         // always drawn.
         if (AppConfig2.smallFont.stringWidth("从\"菜单\"选择\"查找本地\"") < shelf.getWidth()) {
            gfx.drawString("从\"菜单\"选择\"查找本地\"", centerX, centerY, 17);
         }

         int nextY = centerY + lineHeight;
         if (AppConfig2.smallFont.stringWidth("可为您查找本地图书") < shelf.getWidth()) {
            gfx.drawString("可为您查找本地图书", centerX, nextY, 17);
         }
      } else {
         int offset = this.scrollOffset;
         Graphics gfx = g;
         int rowOffset = offset;
         ShelfCanvas shelf = this;
         int left = this.getX();
         int top = shelf.getY() + shelf.rowHeight;
         int rowWidth = shelf.getWidth();
         gfx.setFont(AppConfig2.smallFont);
         String subtitle = null;
         // recent book header above the list
         if (AppConfig.pendingStatus >= 0 && currentBook != null) {
            // A focused header uses this page's highlight colour; an unfocused one uses the shared
            // highlight palette.
            if (this.inBookView) {
               gfx.setColor(this.highlightColors[AppConfig.skin]);
            } else {
               gfx.setColor(AppConfig2.highlightPalette[AppConfig.skin]);
            }

            gfx.fillRect(left, top + rowOffset, rowWidth, this.itemHeight);
            gfx.setColor(this.textColors[AppConfig.skin]);
            gfx.drawString(currentBook.title, left + 5, top + rowOffset + 2, 20);
            gfx.setColor(this.secondaryColors[AppConfig.skin]);
            // A book with no lastLine gets an empty subtitle instead of a null string.
            subtitle = currentBook.lastLine == null?"":currentBook.lastLine;
            gfx.drawString(subtitle, left + 5, top + rowOffset + 2 + AppConfig2.smallFont.getHeight() + 2, 20);
         } else {
            gfx.setColor(this.secondaryColors[AppConfig.skin]);
            // With no recent book the header band shows a centred message, vertically centred
            // inside itemHeight.
            gfx.drawString("您没有最近阅读的图书", this.getX() + this.getWidth() / 2, top + rowOffset + (this.itemHeight - AppConfig2.smallFont.getHeight()) / 2, 17);
         }

         // The list is moved by scrollOffset only for this paint and then put back, so its stored
         // Y stays unshifted; onPointerPressed and paintContent shift it the same way.
         int listY = this.bookListView.getY();
         this.bookListView.setX(this.getX());
         this.bookListView.setY(listY + this.scrollOffset);
         this.bookListView.paint(g);
         this.bookListView.setY(listY);
         // The scroll position counts the header as two slots: with the list focused it is the
         // first selectable row plus 2, and with the header focused it is 0; total likewise adds 2
         // to the item count.
         int position = this.bookListView.getFirstSelectable() + 2;
         if (!this.bookListView.isFocused()) {
            position = 0;
         }

         int total = this.bookListView.getItemCount() + 2;
         int thumbPos = position;
         gfx = g;
         shelf = this;
         int areaX = shelf.getX();
         int areaY = shelf.getY();
         int areaWidth = shelf.getWidth();
         int areaHeight = shelf.getHeight2();
         // The scroll bar is drawn only when items exceed visibleCount. Example: 10 items,
         // visibleCount 6, height 300 gives total 12 and a thumb of 8*300/12 = 200 pixels; at
         // position 5 it sits at (300-200)*5/11 = 45.
         if (shelf.bookListView.getItemCount() > shelf.visibleCount) {
            int thumbHeight = (shelf.visibleCount + 2) * areaHeight / total;
            if (thumbHeight < 5) {
               thumbHeight = 5;
            }

            int barX = areaX + areaWidth - 3;
            int thumbY;
            // The last slot pins the thumb to the bottom so integer division cannot leave a gap
            // below it.
            if (thumbPos >= total - 1) {
               thumbY = areaHeight - thumbHeight;
            } else {
               thumbY = (areaHeight - thumbHeight) * thumbPos / (total - 1);
            }

            gfx.setColor(AppConfig2.tabPalette[AppConfig.skin]);
            gfx.fillRect(barX, areaY, 3, shelf.getHeight2());
            gfx.setColor(AppConfig2.buttonPalette[AppConfig.skin]);
            gfx.fillRect(barX, areaY + thumbY, 3, thumbHeight);
         }
      }

      this.drawVipStatus(g);
      if(AppContext.overlay != null && AppContext.overlay.isVisible()) {
         AppContext.overlay.paint(g);
      }

   }

   /**
    * Partial repaint hook that returns whether it drew anything; the progress bar, when visible,
    * is the only thing drawn.
    */
   public boolean paintContent(Graphics g) {
      if(progressBar.isVisible()) {
         int width = (int)progressBar.getProgress();
         int maxValue = (int)progressBar.getMax();
         int stepProgress = this.progress;
         // The update-check bar creeps 2 units per frame: while progress is still 0 it stops at
         // stepProgress (bar 10 → 12, bar 29 → 30), and after that it stops at progress. The unzip
         // bar jumps straight to progress, and any bar jumps to max once progress reaches it.
         if(stepProgress != maxValue) {
            if("正在检查更新...".equals(progressBar.getText())) {
               if(stepProgress == 0) {
                  stepProgress = width + 2;
                  if(stepProgress < this.stepProgress) {
                     width = stepProgress;
                  } else {
                     width = this.stepProgress;
                  }

                  stepProgress = width;
               } else {
                  stepProgress = width + 2;
                  if(stepProgress < this.progress) {
                     width = stepProgress;
                  } else {
                     width = this.progress;
                  }

                  stepProgress = width;
               }
            } else {
               stepProgress = this.progress;
            }
         } else {
            stepProgress = maxValue;
         }

         progressBar.setProgress((long)stepProgress);
         progressBar.paint(g);
         return true;
      } else {
         // An open dialog or menu draws itself, so nothing is drawn here and false is returned.
         BaseScreen screen = (BaseScreen)this.getParent();
         if(screen.dialog != null) {
            return false;
         } else if(screen.menu != null) {
            return false;
         } else if(loading) {
            // The clip is saved and then limited to the page so the full-page repaint cannot spill
            // onto the tabs or command bar.
            this.saveClip(g);
            g.setClip(this.getX(), this.getY(), this.getWidth(), this.getHeight2());
            g.setColor(AppConfig2.highlightPalette[AppConfig.skin]);
            g.fillRect(this.getX(), this.getY(), this.getWidth(), this.getHeight2());
            this.paint(g);
            this.restoreClip(g);
            return true;
         } else {
            // Otherwise only a focused list is redrawn, with the same scroll shift as paint; the
            // list's truncated flag is returned, and header focus returns false.
            boolean isTextVisible = false;
            if(!this.inBookView) {
               int scrollX = this.bookListView.getY();
               this.bookListView.setY(scrollX + this.scrollOffset);
               ItemList v = this.bookListView;
               Graphics g2 = g;
               v.draw(g2);
               v.setY(scrollX);
               isTextVisible = this.bookListView.truncated;
            }

            return isTextVisible;
         }
      }
   }

   /**
    * Key dispatch: a visible toast or progress bar swallows keys, and a visible overlay gets them
    * first and is dropped once it hides; keys 49, 51, 52 and 54 page or jump, and up, down and
    * fire move focus or select.
    */
   public boolean onKeyReleased(int i) {
      if (AppContext.toast.isVisible()) {
         return false;
      } else if (progressBar.isVisible()) {
         return false;
      } else if (AppContext.overlay != null && AppContext.overlay.isVisible()) {
         AppContext.overlay.onKeyReleased(i);
         if (!AppContext.overlay.isVisible()) {
            AppContext.overlay = null;
         }
         return true;
      } else {
         switch (i) {
            // Pages up by one screen of rows; reaching 0 falls through to scrollToStart, which
            // moves focus back to the header if there is a recent book. Example: top 7 with
            // visibleCount 5 becomes 2, while top 4 becomes 0.
            case 49:
               int prevTop;
               if ((prevTop = this.bookListView.top) > this.bookListView.visibleCount) {
                  prevTop -= this.bookListView.visibleCount;
               } else {
                  prevTop = 0;
               }

               if (prevTop == 0) {
                  this.scrollToStart();
               } else {
                  this.bookListView.top = prevTop;
                  this.bookListView.selected = prevTop;
                  this.bookListView.scrollOffset2 = 0;
               }
               return true;
            case 51:
               this.scrollToStart();
               return true;
            // Pages down; does nothing when everything fits, and jumps to the end once the new top
            // would reach the last page. Example: 20 items, visibleCount 5: top 0 becomes 5, but
            // top 10 gives 15 ≥ 15 and calls scrollToEnd.
            case 52:
               int nextTop = this.bookListView.top;
               int count;
               if ((count = this.bookListView.getItemCount()) <= this.visibleCount) {
                  return true;
               } else {
                  if ((nextTop += this.bookListView.visibleCount) >= count - this.bookListView.visibleCount) {
                     this.scrollToEnd();
                  } else {
                     this.bookListView.top = nextTop;
                     this.bookListView.selected = nextTop;
                     this.bookListView.setFocused(true);
                     this.bookListView.scrollOffset2 = 0;
                     this.adjustScroll();
                  }

                  this.inBookView = false;
                  return true;
               }
            case 54:
               this.scrollToEnd();
               return true;
            default:
               if (MainCanvas.isUpKey(i)) {
                  // With an empty list the key is used up without effect; with one item and no
                  // recent book it simply stays on that item.
                  if (this.bookListView.getItemCount() == 0) {
                     return true;
                  } else if (currentBook == null && AppConfig.pendingStatus == -1 && this.bookListView.getItemCount() == 1) {
                     this.bookListView.setSelected(0);
                     return true;
                  } else {
                     boolean leaveHeader = false;
                     int selectedIndex = this.bookListView.getFirstSelectable();
                     // Up from the header wraps to the end of the list, and so does up from an
                     // unscrolled first row when there is no recent book; this repeats
                     // scrollToEnd's steps without its emptiness check.
                     if (this.inBookView || selectedIndex == 0 && currentBook == null && AppConfig.pendingStatus == -1 && this.scrollOffset == 0) {
                        leaveHeader = true;
                     }

                     if (leaveHeader) {
                        this.adjustScroll();
                        this.bookListView.resetScroll();
                        this.bookListView.setFocused(true);
                        this.inBookView = false;
                     } else if (selectedIndex == 0) {
                        if (AppConfig.pendingStatus >= 0 && currentBook != null) {
                           this.inBookView = true;
                           this.bookListView.setFocused(false);
                        }

                        this.resetScroll();
                     } else {
                        this.bookListView.onKeyReleased(i);
                     }

                     return true;
                  }
               } else if (MainCanvas.isDownKey(i)) {
                  if (this.bookListView.getItemCount() == 0) {
                     return true;
                  } else if (currentBook == null && AppConfig.pendingStatus == -1 && this.bookListView.getItemCount() == 1) {
                     this.bookListView.setSelected(0);
                     return true;
                  } else {
                     boolean wrapToHeader = false;
                     int selectedIndex = this.bookListView.getFirstSelectable();
                     // Down from the last row wraps to the header, or keeps list focus when there
                     // is no recent book, and resets the scroll to the top.
                     if (!this.inBookView && selectedIndex == this.bookListView.getItemCount() - 1) {
                        wrapToHeader = true;
                     }

                     if (wrapToHeader) {
                        if (currentBook != null && AppConfig.pendingStatus != -1) {
                           this.bookListView.setFocused(false);
                           this.inBookView = true;
                        } else {
                           this.bookListView.setFocused(true);
                        }

                        this.resetScroll();
                     } else if (this.inBookView) {
                        if (this.bookListView.getItemCount() > 0) {
                           this.resetScroll();
                           this.bookListView.setFocused(true);
                           this.inBookView = false;
                        }
                     } else {
                        this.bookListView.setFocused(true);
                        // When the selection is on the last visible row and the header is not yet
                        // fully hidden, everything shifts up by one list row and the list shows
                        // one more row.
                        int headerHeight = this.itemHeight;
                        if (selectedIndex == this.bookListView.visibleCount - 1 && this.scrollOffset > -headerHeight) {
                           this.scrollOffset -= this.bookListView.itemHeight;
                           // Past the limit, scrollOffset is clamped to -itemHeight and the list's
                           // offset is recomputed as the part of a row that does not fit: a height
                           // of 310 with 40-pixel rows gives 310 % 40 = 30, so the offset is 10;
                           // an exact multiple gives 0.
                           if (this.scrollOffset < this.bookListView.offset - headerHeight) {
                              this.scrollOffset = -headerHeight;
                              int viewHeight = this.getHeight2();
                              int rowHeight = this.bookListView.itemHeight;
                              this.bookListView.offset = viewHeight % rowHeight == 0 ? 0 : rowHeight - viewHeight % rowHeight;
                           }

                           ++this.bookListView.visibleCount;
                        }

                        // The list still handles the key itself to move its own selection.
                        this.bookListView.onKeyReleased(i);
                     }

                     return true;
                  }
               } else if (MainCanvas.isFireKey(i)) {
                  return this.handleSelect();
               } else {
                  return super.onKeyReleased(i);
               }
         }
      }
   }

   /**
    * Fire or tap action. On the header it opens currentBook or offers to remove a missing file
    * (dialog 1, handled by removeCurrent). On the list it controls a task by its state, unzips a
    * zipped book or opens a readable one. Always returns true.
    */
   private boolean handleSelect() {
      if (this.inBookView) {
         if (BookshelfStore.bookFileExists(currentBook)) {
            // The bundled help file is extracted again once per instance until updateChannel
            // equals the channel constant; a failed extraction is only logged and the book still
            // opens.
            if (currentBook.filePath.equals(new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("help.txt").toString())) {
               if (!"qqreader_1.4.0.0014_java_common".equals(AppConfig.updateChannel) && !this.helpLoaded) {
                  this.helpLoaded = true;
                  if (this.helpLoaded && this.aboutLoaded && this.operationLoaded) {
                     AppConfig.updateChannel = "qqreader_1.4.0.0014_java_common";
                  }

                  try {
                     Util.extractResource("help.txt", "help.txt", true);
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }
            }

            // The screen switches only when reloadChapter reports success.
            if (ReadingScreen.getInstance().reloadChapter(currentBook)) {
               MainCanvas.getInstance().switchScreen(1);
            }
         } else {
            this.showDialog(1, "本书已不存在，无法打开\n是否从我的书架中删除?", "确定", "取消", this);
         }
      } else {
         DownloadItem item;
         if ((item = (DownloadItem)this.bookListView.getItem()) != null) {
            // States 100 and 101 pause the task, 102 starts it, 104 asks to restart (dialog 5
            // calls startItem), and 107 starts an unzip whose bar max is the item's startTime.
            if (item.state != 106 && item.state != 105) {
               if (item.state == 101 || item.state == 100) {
                  this.shelfAdapter.pauseItem(item);
               } else if (item.state == 102) {
                  this.shelfAdapter.startItem(item);
               } else if (item.state == 104) {
                  this.showDialog(5, "下载失败,确定要重新开始?", "确定", "取消", this);
               } else if (item.state == 107) {
                  this.progress = 0;
                  progressBar.setText("正在解压缩本书");
                  progressBar.setVisible(true);
                  progressBar.setProgress(0L);
                  progressBar.setMax(item.startTime);
                  if (this.unzipTask == null) {
                     this.unzipTask = new UnzipTask();
                  }

                  this.unzipTask.setListener(this);
                  this.unzipTask.start(item);
               }
            } else {
               // A zipped readable book clears the task queue and unzips with a bar max of twice
               // startTime, returning before any open; onResult opens it when the unzip finishes.
               if (item.zipped) {
                  this.shelfAdapter.clear();
                  this.progress = 0;
                  progressBar.setText("正在解压缩本书");
                  progressBar.setVisible(true);
                  progressBar.setProgress(0L);
                  progressBar.setMax(item.startTime << 1);
                  if (this.unzipTask == null) {
                     this.unzipTask = new UnzipTask();
                  }

                  this.unzipTask.setListener(this);
                  this.unzipTask.start(item);
                  return true;
               }

               String helpPath = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("help.txt").toString();
               if (item.filePath.equals(helpPath)) {
                  // Java's && binds tighter than ||, so help is extracted when its file is
                  // missing, or once per instance while the channel is not yet set.
                  if (!BookshelfStore.bookFileExists(item) || !"qqreader_1.4.0.0014_java_common".equals(AppConfig.updateChannel) && !this.helpLoaded) {
                     this.helpLoaded = true;
                     if (this.helpLoaded && this.aboutLoaded && this.operationLoaded) {
                        AppConfig.updateChannel = "qqreader_1.4.0.0014_java_common";
                     }

                     try {
                        Util.extractResource("help.txt", "help.txt", true);
                     } catch (Exception ex) {
                        ex.printStackTrace();
                     }
                  }

                  // The help entry opens even when its file existence check failed, since it was
                  // just extracted; other books must exist or a removal dialog is shown.
                  this.selectBook(item);
               } else if (BookshelfStore.bookFileExists(item)) {
                  this.selectBook(item);
               } else {
                  this.showDialog(1, "本书已不存在，无法打开\n是否从我的书架中删除?", "确定", "取消", this);
               }
            }
         }
      }

      return true;
   }

   /**
    * Scrolls the header away to show the end of a list longer than visibleCount. With 2 or more
    * hidden rows it hides the full header and recomputes the list's offset; with 1 it shifts by
    * that row's height plus the current offset. visibleCount grows by at most 2, so with
    * visibleCount 6: 7 items gives 7 visible rows, and 10 items gives 8.
    */
   private void adjustScroll() {
      int hiddenRows;
      if ((hiddenRows = this.bookListView.getItemCount() - this.visibleCount) > 0) {
         int headerHeight = this.itemHeight;
         this.scrollOffset = hiddenRows >= 2?-headerHeight:-(hiddenRows * this.bookListView.itemHeight + this.bookListView.offset);
         if (hiddenRows >= 2) {
            int viewHeight = this.getHeight2();
            int rowHeight = this.bookListView.itemHeight;
            this.bookListView.offset = viewHeight % rowHeight == 0?0:rowHeight - viewHeight % rowHeight;
         }

         this.bookListView.visibleCount = this.visibleCount + (hiddenRows > 2?2:hiddenRows);
      }

   }

   /**
    * Returns to the unscrolled layout with row 0 at the top and selected; unlike the key path, the
    * offset is derived from the list's own height rather than the page height.
    */
   public final void resetScroll() {
      this.scrollOffset = 0;

      try {
         this.bookListView.visibleCount = this.visibleCount;
         this.bookListView.scrollOffset2 = 0;
         this.bookListView.setSelected(0);
         this.bookListView.top = 0;
         int listHeight = this.bookListView.getHeight2();
         int rowHeight = this.bookListView.itemHeight;
         this.bookListView.offset = listHeight % rowHeight == 0?0:rowHeight - listHeight % rowHeight;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Focus goes to the header only when a recent book exists; otherwise the list keeps focus. Both
    * paths reset the scroll.
    */
   private void scrollToStart() {
      if (this.bookListView.getItemCount() == 0) {
         return;
      }

      if (currentBook != null && AppConfig.pendingStatus != -1) {
         this.bookListView.setFocused(false);
         this.inBookView = true;
      } else {
         this.bookListView.setFocused(true);
      }

      this.resetScroll();
   }

   /**
    * adjustScroll must run before the list's own resetScroll, because it widens the list's
    * visibleCount first.
    */
   private void scrollToEnd() {
      if (this.bookListView.getItemCount() == 0) {
         return;
      }

      this.adjustScroll();
      this.bookListView.resetScroll();
      this.bookListView.setFocused(true);
      this.inBookView = false;
   }

   /**
    * Makes the item the recent book, stamping its lastReadTime and putting focus on the header,
    * opens it, then resets the scroll so the shelf shows its top on return.
    */
   private void selectBook(DownloadItem item) {
      if(item == null) {
         return;
      }

      item.lastReadTime = System.currentTimeMillis();
      AppConfig.pendingStatus = bookList.indexOf((Object)item);
      currentBook = item;
      this.inBookView = true;
      this.bookListView.setFocused(false);
      if (ReadingScreen.getInstance().reloadChapter(item)) {
         MainCanvas.getInstance().switchScreen(1);
      }

      this.resetScroll();
   }

   /**
    * Confirms a visible overlay; otherwise, with no progress bar, it either picks the focused item
    * of an open menu or prepares and opens the main menu. Returns true in every case.
    */
   public boolean onLeftSoftKey() {
      if (AppContext.overlay != null && AppContext.overlay.isVisible()) {
         AppContext.overlay.confirm();
         AppContext.overlay = null;
         return true;
      } else {
         if (!progressBar.isVisible()) {
            BaseScreen screen = (BaseScreen)this.getParent();
            if (screen.menu == null) {
               ShelfCanvas shelf = this;
               if (bookList.getCount() > 0) {
                  boolean taskSelected = false;
                  DownloadItem item;
                  // A selected task (state neither 105 nor 106) enables item 1 and disables item
                  // 0; item 1's label switches between the two labels here depending on whether
                  // the state is 100.
                  if (!shelf.inBookView && shelf.bookListView.getItemCount() > 0) {
                     if((item = (DownloadItem)shelf.bookListView.getItem()).state != 106) {
                        if(item.state != 105) {
                           taskSelected = true;
                           MenuItem startItem = shelf.mainMenu.getItem(1);
                           if(item.state == 100) {
                              startItem.setLabel("暂停");
                           } else {
                              startItem.setLabel("开始");
                           }
                        }
                     }
                  }

                  shelf.mainMenu.setItemEnabled(0, !taskSelected);
                  shelf.mainMenu.setItemEnabled(1, taskSelected);
                  shelf.mainMenu.layout();
                  shelf.mainMenu.setItemEnabled(2, true);
               } else {
                  shelf.mainMenu.setItemEnabled(0, false);
                  shelf.mainMenu.setItemEnabled(1, false);
                  shelf.mainMenu.setItemEnabled(2, false);
               }

               // Items 7 and 8 are enabled by login state, so exactly one of them is active.
               shelf.mainMenu.setItemEnabled(7, !LoginScreen.hasSession());
               shelf.mainMenu.setItemEnabled(8, LoginScreen.hasSession());
               shelf.mainMenu.layout();
               screen.showMenu(shelf.mainMenu);
            } else {
               this.mainMenu.selectCurrent();
            }
         }

         return true;
      }
   }

   /**
    * Cancels a visible overlay, stops an update check or unzip behind the progress bar, or asks to
    * exit; with a menu open it does nothing. Returns true in every case.
    */
   public boolean onRightSoftKey() {
      if(AppContext.overlay != null && AppContext.overlay.isVisible()) {
         AppContext.overlay.cancel();
         AppContext.overlay = null;
         return true;
      } else {
         BaseScreen screen = (BaseScreen)this.getParent();
         if(screen.menu == null) {
            if(progressBar.isVisible()) {
               String text = progressBar.getText();
               if("正在检查更新...".equals(text)) {
                  // The update request is cancelled by its redirect count and the bar hidden right
                  // away; an unzip cancel waits for onResult to hide the bar.
                  ReportSender.getInstance().cancel(this.updateInfo.getRedirectCount());
                  progressBar.setVisible(false);
               } else if("正在解压缩本书".equals(text)) {
                  this.unzipTask.cancel(true);
               }
            } else {
               AppContext.getInstance().confirmExit();
            }
         }

         return true;
      }
   }

   /**
    * Priority is menu, then dialog, then progress bar (blank label), then overlay, then the
    * default menu label.
    */
   public String getLeftLabel() {
      String label = null;
      BaseScreen screen;
      if ((screen = (BaseScreen)this.getParent()).menu != null) {
         label = "选择";
      } else if (screen.dialog != null) {
         label = screen.dialog.getLeftLabel();
      } else if (progressBar.isVisible()) {
         label = "";
      } else if (AppContext.overlay != null && AppContext.overlay.isVisible()) {
         label = "保存";
      } else {
         label = "菜单";
      }

      return label;
   }

   /**
    * The cancel label is shown while a menu, progress bar or visible overlay is up; otherwise it
    * is the dialog's own label or exit.
    */
   public String getRightLabel() {
      String label = null;
      BaseScreen screen;
      if ((screen = (BaseScreen)this.getParent()).menu == null && !progressBar.isVisible() && (AppContext.overlay == null || !AppContext.overlay.isVisible())) {
         if (screen.dialog != null) {
            label = screen.dialog.getRightLabel();
         } else {
            label = "退出";
         }
      } else {
         label = "取消";
      }

      return label;
   }

   /**
    * Returns null only when neither the progress bar nor an application dialog is showing, and an
    * empty string otherwise.
    */
   public static String getCenterLabel() {
      if (!progressBar.isVisible()) {
         AppContext context;
         if ((context = AppContext.getInstance()).dialog == null) {
            return null;
         }
      }

      return "";
   }

   /**
    * Returns -1 when the item is already on the shelf, -2 when the count has reached size(), which
    * serves as the capacity, -3 on any exception and 0 on success. A new book is opened at once;
    * otherwise the list scrolls to its end and the config is saved.
    */
   public int addBook(DownloadItem item, boolean isNewBook) {
      try {
         if(bookList.contains(item)) {
            return -1;
         }

         if(bookList.getCount() >= bookList.size()) {
            return -2;
         }

         item.addedTime = System.currentTimeMillis();
         item.lastPosition = -1;
         if(isNewBook) {
            item.lastReadTime = System.currentTimeMillis();
         }

         int insertIndex = this.insertBook(item);
         if(isNewBook) {
            this.resetScroll();
            AppConfig.pendingStatus = insertIndex;
            currentBook = item;
            this.inBookView = true;
            this.bookListView.setFocused(false);
            if(ReadingScreen.getInstance().reloadChapter(item)) {
               MainCanvas.getInstance().switchScreen(1);
            }
         } else {
            this.scrollToEnd();
            this.bookListView.setFocused(true);
            this.inBookView = false;
            AppConfig.save();
         }

         return 0;
      } catch (Exception ex) {
         ex.printStackTrace();
         return -3;
      }
   }

   /**
    * Inserts at taskIndex with the flag true and moves taskIndex past the new entry; it is
    * synchronized with appendBook because both read and write taskIndex.
    */
   private synchronized int insertBook(DownloadItem item) {
      this.updateTaskIndex();
      int index = BookshelfStore.addOrUpdateBook(this.taskIndex, item, true);
      this.taskIndex = index + 1;
      return index;
   }

   /**
    * Same as insertBook but passes false to addOrUpdateBook; isNewBook is not read.
    */
   public synchronized int appendBook(DownloadItem item, boolean isNewBook) {
      this.updateTaskIndex();
      int index = BookshelfStore.addOrUpdateBook(this.taskIndex, item, false);
      this.taskIndex = index + 1;
      return index;
   }

   /**
    * Returns the header's book when it has focus (which may be null), or the list's selection, or
    * null when the list is empty.
    */
   private DownloadItem currentSelection() {
      if(this.inBookView) {
         return currentBook;
      } else {
         return this.bookListView.getItemCount() == 0?null:(DownloadItem)this.bookListView.getItem();
      }
   }

   /**
    * Deletes the focused book. For the header it then chooses a new recent book: index 0 when
    * AppConfig.attemptCount is 1, else the latest positive lastReadTime. Afterwards the scroll is
    * reset if the remaining books fit on one screen.
    */
   private void removeCurrent() {
      if (this.inBookView) {
         BookshelfStore.deleteBook(currentBook);
         currentBook = null;
         AppConfig.pendingStatus = -1;
         if (this.bookListView.getItemCount() > 0) {
            int recentIndex;
            if (AppConfig.attemptCount == 1) {
               recentIndex = 0;
            } else {
               // pick the most recently read book
               long latest = 0L;
               recentIndex = -1;

               // Because the comparison is strict, ties keep the earlier index; with times 0, 500
               // and 300 the choice is index 1, and all zeros give -1 and list focus.
               for(int i = 0; i < bookList.getCount(); ++i) {
                  DownloadItem item;
                  if((item = (DownloadItem)bookList.getItem(i)) != null && latest < item.lastReadTime) {
                     if(item.lastReadTime > 0L) {
                        latest = item.lastReadTime;
                        recentIndex = i;
                     }
                  }
               }
            }

            if (recentIndex == -1) {
               this.inBookView = false;
               this.bookListView.setFocused(true);
            } else {
               AppConfig.pendingStatus = recentIndex;
               this.inBookView = true;
               currentBook = (DownloadItem)bookList.getItem(recentIndex);
            }
         } else {
            this.inBookView = false;
            currentBook = null;
            AppConfig.pendingStatus = -1;
            this.bookListView.setFocused(true);
         }

         this.bookListView.setSelected(0);
      } else {
         DownloadItem item = (DownloadItem)this.bookListView.getItem();
         this.removeBook(item);
      }

      int remaining;
      if ((remaining = bookList.getCount()) > 0) {
         // Once the remaining books fit, the scroll is reset, but the current list selection is
         // kept.
         if (remaining <= this.visibleCount) {
            int selectedIndex = this.bookListView.getFirstSelectable();
            this.resetScroll();
            this.bookListView.setSelected(selectedIndex);
         }
      }
   }

   /**
    * The recent book is fetched before deletion so its index can be found again after the entries
    * shift; the item is also taken out of the task queue.
    */
   private void removeBook(DownloadItem item) {
      int selectedIndex = this.bookListView.getFirstSelectable();
      DownloadItem recent = (DownloadItem)bookList.getItem(AppConfig.pendingStatus);
      BookshelfStore.deleteBook(item);
      // When the list empties while a recent book exists, focus moves to the header and
      // pendingStatus becomes 0.
      if(this.bookListView.getItemCount() == 0) {
         if(AppConfig.pendingStatus >= 0) {
            this.inBookView = true;
            this.bookListView.setFocused(false);
            AppConfig.pendingStatus = 0;
         }

         this.bookListView.setSelected(0);
      } else {
         AppConfig.pendingStatus = bookList.indexOf((Object)recent);
         this.bookListView.setSelected(selectedIndex);
      }

      this.updateTaskIndex();
      this.shelfAdapter.removeItem(item);
   }

   /**
    * Sets taskIndex to the first shelf entry whose state is neither 105 nor 106, to the count when
    * there is none, and to 0 on any exception. Example: states 105, 106, 101 give 2; all readable
    * books give the count.
    */
   private void updateTaskIndex() {
      try {
         this.taskIndex = -1;

         int i1;
         for(i1 = 0; i1 < bookList.getCount(); ++i1) {
            DownloadItem item;
            if((item = (DownloadItem)bookList.getItem(i1)) != null) {
               if(item.state != 105 && item.state != 106 && this.taskIndex < 0) {
                  this.taskIndex = i1;
                  break;
               }
            }
         }

         if(i1 == bookList.getCount() && this.taskIndex < 0) {
            this.taskIndex = bookList.getCount();
         }
      } catch (Exception ex) {
         this.taskIndex = 0;
      }

   }

   /**
    * Handles the command ids that createMenus assigned.
    */
   public void onMenuItem(PopupMenu menu, int commandId) {
      switch (commandId) {
         case 101:
            // Commands 101 and 104 replay key code -5 through onKeyReleased, so the menu choice
            // acts like a key press.
            this.onKeyReleased(-5);
            MainCanvas.repaintNeeded = true;
            break;
         case 102:
            DownloadItem item = this.currentSelection();
            ShelfCanvas shelf = this;
            if (item != null) {
               try {
                  // The confirmation depends on state: 106 uses dialog 1, 104 is removed at once,
                  // 105 uses AlertDialog 7 whose check option toggles enabledB through onCommand,
                  // and any other task uses dialog 6, which also deletes the download.
                  if (item.state != 106) {
                     if (item.state == 104) {
                        shelf.removeBook(item);
                     } else if (item.state == 105) {
                        AlertDialog dialog = new AlertDialog(7, "确定从书架删除此书?", "同时删除实际文件", "确定", "取消", shelf);
                        BaseScreen screen = (BaseScreen)shelf.getParent();
                        screen.showDialog(dialog);
                     } else {
                        shelf.showDialog(6, "当前任务未下载完成，确定从书架中删除？", "确定", "取消", shelf);
                     }
                  } else {
                     shelf.showDialog(1, "确定从书架删除此书（不会删除实际文件）?", "确定", "取消", shelf);
                  }
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
            MainCanvas.repaintNeeded = true;
            break;
         case 104:
            this.onKeyReleased(-5);
            MainCanvas.repaintNeeded = true;
            break;
         case 202:
            // One static FileBrowser is created on first use and reused.
            if (localFinder == null) {
               localFinder = new FileBrowser();
            }
            localFinder.showRoots();
            break;
         case 304:
            this.showDialog(2, "确定清空我的书架？", "确定", "取消", this);
            MainCanvas.repaintNeeded = true;
            break;
         case 401:
            (new SettingsForm()).showPage(0);
            break;
         case 402:
            // The guide is opened from a temporary DownloadItem that is never added to the shelf,
            // after being extracted when missing or on first use as for help.
            DownloadItem op = new DownloadItem(1);
            op.filePath = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("ope.t").toString();
            op.title = "操作指南";
            op.startTime = 0L;
            op.errorCode = 4;
            op.readOffset = 0L;
            if (!BookshelfStore.bookFileExists(op) || !"qqreader_1.4.0.0014_java_common".equals(AppConfig.updateChannel) && !this.operationLoaded) {
               this.operationLoaded = true;
               if (this.helpLoaded && this.aboutLoaded && this.operationLoaded) {
                  AppConfig.updateChannel = "qqreader_1.4.0.0014_java_common";
               }

               try {
                  Util.extractResource("ope.txt", "ope.t", true);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }

            if (ReadingScreen.getInstance().openChapter(op)) {
               MainCanvas.getInstance().switchScreen(1);
            }
            break;
         case 403:
            (new FeedbackForm("反馈")).show();
            break;
         case 404:
            // Same as the guide but for the about text, guarded by aboutLoaded.
            DownloadItem about = new DownloadItem(1);
            about.filePath = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("about.t").toString();
            about.title = "关于产品";
            about.startTime = 0L;
            about.errorCode = 4;
            about.readOffset = 0L;
            if (!BookshelfStore.bookFileExists(about) || !"qqreader_1.4.0.0014_java_common".equals(AppConfig.updateChannel) && !this.aboutLoaded) {
               this.aboutLoaded = true;
               if (this.helpLoaded && this.aboutLoaded && this.operationLoaded) {
                  AppConfig.updateChannel = "qqreader_1.4.0.0014_java_common";
               }

               try {
                  Util.extractResource("about.txt", "about.t", true);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }

            if (ReadingScreen.getInstance().openChapter(about)) {
               MainCanvas.getInstance().switchScreen(1);
            }
            break;
         case 405:
            AppConfig.showDialogs = true;
            this.updateInfo = AppConfig.buildUpdateRequest();
            // The progress bar appears only when buildUpdateRequest returned a request;
            // onRightSoftKey uses updateInfo to cancel it.
            if (this.updateInfo != null) {
               this.progress = 0;
               progressBar.setText("正在检查更新...");
               progressBar.setVisible(true);
               progressBar.setProgress(0L);
               progressBar.setMax((long)this.updateLength);
            }
            break;
         case 406:
            (new ShareForm()).openScreen();
            break;
         case 501:
            AppContext.getInstance().confirmExit();
            MainCanvas.repaintNeeded = true;
            break;
         case 602:
            // The theme popup is built once: wide enough for a "1." prefix, the label measured
            // here and baseSize plus padding, three rows tall, centred above the command bar.
            if (AppContext.overlay == null) {
               AppContext.overlay = new ThemeMenu();
               int popupWidth = 2 + AppConfig2.smallFont.stringWidth("1.") + 2 + AppConfig2.smallFont.stringWidth("经典模式") + 2 + AppConfig2.baseSize + 8;
               AppContext.overlay.setWidth(popupWidth);
               AppContext.overlay.setHeight(3 * ThemeMenu.itemHeight);
               AppContext.overlay.setVisible(false);
               AppContext.overlay.setPosition((this.getWidth() - AppContext.overlay.getWidth()) / 2, ((BaseScreen)this.getParent()).commandBar.getY() - AppContext.overlay.getHeight2());
            }

            AppContext.overlay.setVisible(true);
            MainCanvas.repaintNeeded = true;
            break;
         case 1011:
            LoginScreen.getInstance().show(true);
            break;
         case 1012:
            BookReader reader;
            (reader = AppContext.getInstance().storeTab).showProfile();
            AppContext.getInstance().tabs.selectTab(1);
      }

   }

   /**
    * Acts on a confirmed dialog whose type is eventType. The selection is captured first because
    * removeCurrent changes it.
    */
   public boolean handleCommand(int eventType, Widget source) {
      DownloadItem selection = this.currentSelection();

      switch(eventType) {
         case 1:
            this.removeCurrent();
            break;
         case 2:
            try {
               // Clearing resets the list, header, task queue and taskIndex before the store is
               // wiped.
               this.bookListView.selected = 0;
               this.bookListView.top = 0;
               this.inBookView = false;
               currentBook = null;
               AppConfig.pendingStatus = -1;
               this.shelfAdapter.clear();
               this.resetScroll();
               this.taskIndex = 0;
               this.bookListView.setFocused(true);
               BookshelfStore.clearAll();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            break;
         case 4:
            MessageBox msgBox = (MessageBox)source;
            DownloadItem tagged;
            // Dialog 4 (read now) takes its book from the MessageBox tag: a zipped book is
            // unzipped first, and any other is opened and the tag cleared.
            if((tagged = (DownloadItem)msgBox.tag).zipped) {
               this.shelfAdapter.clear();
               this.progress = 0;
               progressBar.setText("正在解压缩本书");
               progressBar.setProgress(0L);
               progressBar.setMax(tagged.startTime << 1);
               progressBar.setVisible(true);
               if(this.unzipTask == null) {
                  this.unzipTask = new UnzipTask();
               }

               this.unzipTask.setListener(this);
               this.unzipTask.start(tagged);
            } else {
               this.selectBook((DownloadItem)msgBox.tag);
               msgBox.tag = null;
            }
            break;
         case 5:
            this.shelfAdapter.startItem(selection);
            break;
         case 6:
            this.shelfAdapter.deleteItem(selection);
            this.removeCurrent();
            break;
         case 7:
            // Dialog 7 deletes the download itself only when the check option toggled enabledB on;
            // the shelf entry is removed either way.
            if(AppConfig.enabledB) {
               this.shelfAdapter.deleteItem(selection);
            }

            this.removeCurrent();
      }

      return true;
   }

   /**
    * Type 7 comes from the AlertDialog's check option: it flips enabledB and keeps the dialog
    * open; every other event is treated as a confirmed dialog.
    */
   public boolean onCommand(int eventType, Widget source) {
      if(eventType == 7) {
         AppConfig.enabledB = !AppConfig.enabledB;
         source.closeOnAction = false;
         return true;
      } else {
         return this.handleCommand(eventType, source);
      }
   }

   /**
    * Adds or resumes a book by name, checking both the finished file and its .tmp partial file
    * under the store folder. Mode 3 is Connector.READ_WRITE. A finished file not yet on the shelf
    * is added as a readable book; a partial or missing file starts a download task; otherwise a
    * toast or read-now dialog explains the state.
    */
   public void downloadBook(String bookName, String url, int startType, boolean openAfter) {
      FileConnection bookFile = null;
      FileConnection tempFile = null;

      try {
         String bookPath = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append(bookName).append(".txt").toString();
         bookFile = (FileConnection)Connector.open(bookPath, 3);
         DownloadItem existing = BookIndex.getItem(bookPath);
         boolean inShelf = bookList.contains(existing);
         String tempPath = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append(bookName).append(".txt.tmp").toString();
         tempFile = (FileConnection)Connector.open(tempPath, 3);
         DownloadItem tempItem = BookIndex.getItem(tempPath);
         boolean tempInShelf = bookList.contains(tempItem);
         boolean bookExists = false;
         if(bookFile != null && bookFile.exists()) {
            bookExists = true;
         }

         // The finished file exists: add it as a state-105 entry when there is room, offer to read
         // it when it is already a readable entry, or report that it is downloading.
         if(bookExists) {
            if(!inShelf) {
               if(bookList.getCount() < bookList.size()) {
                  if(existing == null) {
                     existing = new DownloadItem(1);
                  }

                  existing.lastPosition = -1;
                  existing.title = existing.bookId = bookName;
                  existing.url = url;
                  existing.fileType = 1;
                  existing.isNew = false;
                  existing.filePath = bookPath;
                  existing.addedTime = System.currentTimeMillis();
                  existing.startTime = bookFile.fileSize();
                  existing.state = 105;
                  int index = this.insertBook(existing);
                  this.adjustScroll();
                  this.bookListView.setSelected(index);
                  // When the list is unshifted, has a partial-row offset and more than
                  // visibleCount+3 rows, it is shifted by -offset after jumping to the new entry.
                  if(this.bookListView.scrollOffset2 == 0 && this.bookListView.offset != 0 && this.bookListView.getItemCount() > this.visibleCount + 3) {
                     this.bookListView.scrollOffset2 = -this.bookListView.offset;
                  }

                  MessageBox box = new MessageBox(4, "本书已在书架中存在", "立即阅读", "取消", this);
                  box.tag = existing;
                  MainCanvas.getInstance().getCurrentScreen().showDialog(box);
               } else {
                  AppContext.toast.setMessage("已达到书架上限50个，请删除一些后重试");
                  AppContext.toast.setX(this.getX() + (this.getWidth() - AppContext.toast.getWidth()) / 2);
                  AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight2());
                  AppContext.toast.setVisible(true);
               }
            } else if(existing.state == 105) {
               MessageBox box = new MessageBox(4, "本书已在书架中存在", "立即阅读", "取消", this);
               box.tag = existing;
               MainCanvas.getInstance().getCurrentScreen().showDialog(box);
            } else {
               AppContext.toast.setMessage("已添加至书架，正在下载...");
               AppContext.toast.setX(this.getX() + (this.getWidth() - AppContext.toast.getWidth()) / 2);
               AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight2());
               AppContext.toast.setVisible(true);
            }
         } else {
            boolean tempExists = false;
            if(tempFile != null && tempFile.exists()) {
               tempExists = true;
            }

            // Only the partial file exists: a stale one not on the shelf is deleted and replaced
            // by a fresh task, a zipped shelf entry is offered for reading, and anything else is
            // reported as downloading.
            if(tempExists) {
               if(!tempInShelf) {
                  if(bookList.getCount() < bookList.size()) {
                     tempFile.delete();
                     // The connection is closed and nulled here so the finally block does not
                     // close it again.
                     if(tempFile != null) {
                        tempFile.close();
                        tempFile = null;
                     }

                     DownloadItem newItem;
                     (newItem = new DownloadItem(1)).title = newItem.bookId = bookName;
                     newItem.url = url;
                     newItem.fileType = 1;
                     newItem.isNew = false;
                     newItem.filePath = tempPath;
                     // New tasks get addedTime Long.MAX_VALUE and lastReadTime 0, so removeCurrent
                     // never picks them as the recent book.
                     newItem.addedTime = Long.MAX_VALUE;
                     newItem.lastReadTime = 0L;
                     newItem.state = 101;
                     BookshelfStore.addOrUpdateBook(-1, newItem, true);
                     this.inBookView = false;
                     this.bookListView.setFocused(true);
                     this.adjustScroll();
                     this.bookListView.resetScroll();
                     this.shelfAdapter.addItem(newItem);
                     this.shelfAdapter.startItem(newItem);
                     AppContext.toast.setMessage("已添加至书架，正在下载...");
                  } else {
                     AppContext.toast.setMessage("已达到书架上限50个，请删除一些后重试");
                  }
               } else if(tempItem != null && tempItem.zipped) {
                  MessageBox box = new MessageBox(4, "本书已在书架中存在", "立即阅读", "取消", this);
                  box.tag = tempItem;
                  MainCanvas.getInstance().getCurrentScreen().showDialog(box);
               } else {
                  AppContext.toast.setMessage("已添加至书架，正在下载...");
                  AppContext.toast.setX(this.getX() + (this.getWidth() - AppContext.toast.getWidth()) / 2);
                  AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight2());
                  AppContext.toast.setVisible(true);
               }
            } else if(tempInShelf && tempItem != null) {
               AppContext.toast.setMessage("已添加至书架，正在下载...");
               this.shelfAdapter.startItem(tempItem);
            } else if(bookList.getCount() < bookList.size()) {
               DownloadItem newItem;
               (newItem = new DownloadItem(1)).title = newItem.bookId = bookName;
               newItem.url = url;
               newItem.fileType = 1;
               newItem.isNew = false;
               newItem.filePath = tempPath;
               newItem.addedTime = Long.MAX_VALUE;
               newItem.lastReadTime = 0L;
               newItem.state = 101;
               BookshelfStore.addOrUpdateBook(-1, newItem, true);
               this.inBookView = false;
               this.bookListView.setFocused(true);
               this.adjustScroll();
               this.bookListView.resetScroll();
               this.shelfAdapter.addItem(newItem);
               this.shelfAdapter.startItem(newItem);
               AppContext.toast.setMessage("已添加至书架，正在下载...");
            } else {
               AppContext.toast.setMessage("已达到书架上限50个，请删除一些后重试");
            }

            // All branches of the missing-file case share this toast placement, centred above the
            // command bar.
            AppContext.toast.setX(this.getX() + (this.getWidth() - AppContext.toast.getWidth()) / 2);
            AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight2());
            AppContext.toast.setVisible(true);
         }
      } catch (SecurityException ex) {
         MainCanvas.showNotice();
         return;
      } catch (Exception ex) {
         ex.printStackTrace();
         AppContext.toast.setMessage("下载失败");
         AppContext.toast.setX(this.getX() + (this.getWidth() - AppContext.toast.getWidth()) / 2);
         AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight2());
         AppContext.toast.setVisible(true);
         return;
      } finally {
         try {
            if(bookFile != null) {
               bookFile.close();
            }

            if(tempFile != null) {
               tempFile.close();
            }
         } catch (Exception ignored) {
            ;
         }

      }
   }

   /**
    * Shows a MessageBox on the parent screen; construction or display errors are only logged.
    */
   private void showDialog(int type, String message, String confirmText, String cancelText, MenuHost menuHost) {
      try {
         MessageBox box = new MessageBox(type, message, confirmText, cancelText, menuHost);
         BaseScreen screen = (BaseScreen)this.getParent();
         screen.showDialog(box);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Uses dialog type 4 with the item as tag, so accepting runs handleCommand's read-now branch.
    */
   public void showDownloaded(DownloadItem item) {
      MessageBox box = new MessageBox(4, new StringBuffer().append(item.title).append("已下载完毕").toString(), "立即阅读", "取消", this);
      box.tag = item;
      BaseScreen screen = (BaseScreen)this.getParent();
      screen.showDialog(box);
   }

   /**
    * Receives unzip events: 2 cancelled, 1 progress in bytes copied, 0 finished with the output
    * path, 3 failed.
    */
   public void onResult(UnzipTask task, int event, String path) {
      if(event == 2) {
         this.unzipTask = null;
         progressBar.setVisible(false);
         MainCanvas.repaintNeeded = true;
      } else {
         if(event == 1) {
            this.progress = (int)task.getBytesCopied();
            return;
         }

         if(event == 0) {
            // Progress is set to the max so the next paintContent shows a full bar, and the short
            // sleep leaves time for it to show.
            this.progress = (int)progressBar.getMax();

            try {
               Thread.sleep(100L);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            DownloadItem item;
            // The index entry is removed before filePath changes and put back afterwards, so it
            // ends up keyed by the new path.
            BookIndex.removeItem(item = task.getItem());
            item.state = 105;
            // The item becomes a readable book whose startTime is the unzipped size, and is saved
            // back at the same shelf index before it opens.
            item.startTime = task.getBytesCopied();
            item.zipped = false;
            item.filePath = path;
            BookIndex.putItem(item);
            int index = bookList.indexOf((Object)item);
            BookshelfStore.saveBook(item);

            try {
               BookshelfStore.addOrUpdateBook(index, item, false);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            this.selectBook(item);
            progressBar.setVisible(false);
            loading = false;
            this.unzipTask = null;
            MainCanvas.requestRepaint();
         } else if(event == 3) {
            progressBar.setVisible(false);
            AppContext.toast.setMessage("解压缩图书失败");
            AppContext.toast.setX((AppContext.getInstance().getWidth() - AppContext.toast.getWidth()) / 2);
            AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight2());
            AppContext.toast.setVisible(true);
            this.unzipTask = null;
            MainCanvas.requestRepaint();
         }
      }

   }

   /**
    * Taps on a visible overlay go to it, and a tap elsewhere closes it. Otherwise the right tenth
    * acts as a scroll bar, the header band focuses or opens the recent book, and list rows are
    * hit-tested with the same scroll shift as paint.
    */
   public boolean onPointerPressed(int x, int y) {
      Component popup;
      if((popup = AppContext.overlay) != null && popup.isVisible()) {
         if(MainCanvas.isPointerInRect(popup.x, popup.y, popup.width, popup.height)) {
            return popup.onPointerPressed(x, y);
         }

         popup.setVisible(false);
         AppContext.overlay = null;
         return true;
      } else {
         int index;
         // taps in the rightmost tenth act as a scroll bar
         if(MainCanvas.pointerX >= this.width - this.width / 10) {
            if(this.bookListView.getItemCount() <= this.visibleCount) {
               return false;
            } else {
               // The tap's height is mapped onto item indices and clamped to the list: with height
               // 300 and 20 items, a tap 150 pixels down selects index 10.
               if((index = (MainCanvas.pointerY - this.y) * this.bookListView.getItemCount() / this.height) < 0) {
                  index = 0;
               } else if(index >= this.bookListView.getItemCount()) {
                  index = this.bookListView.getItemCount() - 1;
               }

               this.bookListView.setSelected(index);
               // Indices below 2 return to the top with header focus; others scroll to the end
               // when past visibleCount, or reset otherwise.
               if(index < 2) {
                  this.scrollToStart();
               } else {
                  this.inBookView = false;
                  this.bookListView.setFocused(true);
                  if(index > this.visibleCount) {
                     this.adjustScroll();
                  } else {
                     this.resetScroll();
                  }
               }

               return true;
            }
         } else {
            // The header band moves with scrollOffset; the first tap focuses it, and a tap while
            // it is focused opens the book.
            if(MainCanvas.isPointerInRect(this.x, this.y + this.rowHeight + this.scrollOffset, this.width, this.itemHeight)) {
               if(this.inBookView) {
                  return this.handleSelect();
               } else {
                  if(AppConfig.pendingStatus >= 0 && currentBook != null) {
                     this.bookListView.setFocused(false);
                     this.inBookView = true;
                  }

                  return true;
               }
            } else if(this.bookListView.getItemCount() <= 0) {
               return false;
            } else {
               int listY = this.bookListView.getY();
               this.bookListView.setY(listY + this.scrollOffset);
               ItemList list = this.bookListView;
               int left = list.getX();
               int top = list.getY() + list.scrollOffset2;
               // Rows from top through top+visibleCount+1 are checked, bounded by the model count;
               // a miss leaves hit at -1.
               int end = list.top + list.visibleCount + 2;
               int row = list.top;
               int hit;

               while(true) {
                  if(row < end && row < list.model.getCount()) {
                     if(MainCanvas.isPointerInRect(left, top + (row - list.top) * list.itemHeight, list.width, list.itemHeight)) {
                        hit = row;
                        break;
                     }

                     ++row;
                     continue;
                  }

                  hit = -1;
                  break;
               }

               this.bookListView.setY(listY);
               if(hit < 0) {
                  return false;
               } else {
                  this.inBookView = false;
                  Object previous = this.bookListView.getItem();
                  this.bookListView.setSelected(hit);
                  // Tapping the row that is already selected and focused opens it; any other row
                  // is only selected and focused.
                  if(previous == this.bookListView.getItem() && this.bookListView.isFocused()) {
                     return this.handleSelect();
                  } else {
                     this.bookListView.setFocused(true);
                     return true;
                  }
               }
            }
         }
      }
   }
}
