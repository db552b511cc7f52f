package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

public final class ShelfCanvas extends Panel implements MenuHost, UnzipListener, ScreenListener, Checkable {
   private int scrollOffset = 0;
   public boolean inBookView = false;
   private int visibleCount = 0;
   private int taskIndex = 0;
   private Container2 mainMenu;
   private Container2 bookMenu;
   public static Container2 helpMenu;
   public static ProgressBar progressBar = null;
   public int progress = 0;
   private int updateLength = 180;
   private HttpRequest updateInfo = null;
   private int stepProgress = 30;
   public static volatile boolean loading = false;
   private int[] highlightColors = new int[]{13557993, 15524550, 2048839};
   private int[] textColors = new int[]{0, 5974537, 5996938};
   private int[] secondaryColors = new int[]{10592673, 9926988, 3102050};
   public ItemList bookListView;
   public TaskQueue shelfAdapter;
   public static BookList bookList;
   private UnzipTask unzipTask;
   public static FileBrowser localFinder;
   private int topMargin = 2;
   private int bottomMargin = 5;
   private boolean helpLoaded = false;
   private boolean aboutLoaded = false;
   private boolean operationLoaded = false;
   public static DownloadItem currentBook;
   private int itemHeight = 0;

   public void initView() {
      try {
         super.initView();
         int fontHeight = AppConfig2.smallFont.getHeight();
         if (fontHeight < 16) {
            fontHeight = 16;
         }

         this.itemHeight = (fontHeight << 1) + 8;
         this.shelfAdapter = new TaskQueue();
         this.scrollOffset = 0;
         bookList = BookshelfStore.getBookshelf();
         this.bookListView = new ItemList(2, this.getWidth() - this.topMargin - this.bottomMargin, this.getHeight() - this.itemHeight - this.topInset);
         this.bookListView.setX(this.topMargin);
         this.bookListView.setY(this.y + this.itemHeight + this.topInset);
         this.bookListView.dirty = false;
         this.bookListView.padding = 4;
         this.bookListView.layout();
         this.bookListView.model = bookList;
         this.visibleCount = this.bookListView.visibleRows;
         currentBook = null;
         AppConfig.pendingStatus = -1;
         String recentPath = AppConfig.sourceTag;
         DownloadItem recentBook = BookIndex.findByPath(recentPath);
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

         this.bookListView.setSelectedIndex(0);
         this.createMenus();
         this.addBooks();
         progressBar = new ProgressBar(false);
         progressBar.setWidth(this.getWidth());
         progressBar.setHeight(this.getHeight() / 3);
         progressBar.setPosition(0, this.getY() + this.getHeight() - progressBar.getHeight());
         progressBar.setVisible(false);
         this.progress = 0;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private void createMenus() {
      try {
         ShelfCanvas shelf = this;
         int screenWidth = shelf.getWidth();
         int menuColumns = screenWidth / 2;
         shelf.bookMenu = new Container2(menuColumns, AppConfig2.baseSize, shelf);
         shelf.bookMenu.addItem(-1, true, -1, false, "删除本书", (Container2)null, true, 102);
         shelf.bookMenu.addItem(-1, true, -1, false, "清空书架", (Container2)null, false, 304);
         helpMenu = new Container2(menuColumns, AppConfig2.baseSize, shelf);
         helpMenu.addItem(-1, true, -1, false, "操作指南", (Container2)null, true, 402);
         helpMenu.addItem(-1, true, -1, false, "检查更新", (Container2)null, true, 405);
         helpMenu.addItem(-1, true, -1, false, "推荐好友", (Container2)null, true, 406);
         helpMenu.addItem(-1, true, -1, false, "反馈建议", (Container2)null, true, 403);
         helpMenu.addItem(-1, true, -1, false, "关于产品", (Container2)null, true, 404);
         shelf.mainMenu = new Container2(menuColumns, AppConfig2.baseSize, shelf);
         shelf.mainMenu.addItem(-1, true, -1, false, "阅读", (Container2)null, true, 101);
         shelf.mainMenu.addItem(-1, true, -1, false, "开始", (Container2)null, true, 104);
         shelf.mainMenu.addItem(-1, true, -1, false, "删除", shelf.bookMenu, true, -1);
         shelf.mainMenu.addItem(-1, true, -1, false, "查找本地", (Container2)null, true, 202);
         shelf.mainMenu.addItem(-1, true, -1, false, "更换皮肤[0]", (Container2)null, true, 602);
         shelf.mainMenu.addItem(-1, true, -1, false, "系统设置", (Container2)null, true, 401);
         shelf.mainMenu.addItem(-1, true, -1, false, "帮助", helpMenu, false, -1);
         shelf.mainMenu.addItem(-1, true, -1, false, "登录", (Container2)null, false, 1011);
         shelf.mainMenu.addItem(-1, true, -1, false, "个人中心", (Container2)null, false, 1012);
         shelf.mainMenu.addItem(-1, true, -1, false, "退出", (Container2)null, false, 501);
         shelf.mainMenu.setAnchor(shelf.getX(), ((BaseScreen)shelf.getScreen()).commandBar.getY(), null, 36);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private void addBooks() {
      ShelfCanvas shelf = this;

      for(int i = 0; i < bookList.size(); ++i) {
         DownloadItem item;
         if ((item = (DownloadItem)bookList.elementAt(i)) != null) {
            if (item.status != 105 && item.status != 106) {
               shelf.shelfAdapter.addItem(item);
            }
         }
      }

   }

   public void paint(Graphics g) {
      if (bookList.size() == 0) {
         Graphics gfx = g;
         ShelfCanvas shelf = this;
         gfx.setColor(shelf.secondaryColors[AppConfig.checkCount]);
         gfx.setFont(AppConfig2.smallFont);
         int centerX = shelf.getX() + shelf.getWidth() / 2;
         int centerY = shelf.getHeight() >> 1;
         int lineHeight = shelf.titleFont.getHeight() + 1;
         String emptyText = "无图书";
         int baseY = centerY;
         gfx.drawString(emptyText, centerX, baseY - lineHeight, 17);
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
         int top = shelf.getY() + shelf.topInset;
         int rowWidth = shelf.getWidth();
         gfx.setFont(AppConfig2.smallFont);
         String subtitle = null;
         // recent book header above the list
         if (AppConfig.pendingStatus >= 0 && currentBook != null) {
            if (this.inBookView) {
               gfx.setColor(this.highlightColors[AppConfig.checkCount]);
            } else {
               gfx.setColor(AppConfig2.highlightPalette[AppConfig.checkCount]);
            }

            gfx.fillRect(left, top + rowOffset, rowWidth, this.itemHeight);
            gfx.setColor(this.textColors[AppConfig.checkCount]);
            gfx.drawString(currentBook.title, left + 5, top + rowOffset + 2, 20);
            gfx.setColor(this.secondaryColors[AppConfig.checkCount]);
            subtitle = currentBook.url2 == null?"":currentBook.url2;
            gfx.drawString(subtitle, left + 5, top + rowOffset + 2 + AppConfig2.smallFont.getHeight() + 2, 20);
         } else {
            gfx.setColor(this.secondaryColors[AppConfig.checkCount]);
            gfx.drawString("您没有最近阅读的图书", this.getX() + this.getWidth() / 2, top + rowOffset + (this.itemHeight - AppConfig2.smallFont.getHeight()) / 2, 17);
         }

         int listY = this.bookListView.getY();
         this.bookListView.setX(this.getX());
         this.bookListView.setY(listY + this.scrollOffset);
         this.bookListView.paint(g);
         this.bookListView.setY(listY);
         int position = this.bookListView.getSelectedIndex() + 2;
         if (!this.bookListView.isFocused()) {
            position = 0;
         }

         int total = this.bookListView.getCount() + 2;
         int thumbPos = position;
         gfx = g;
         shelf = this;
         int areaX = shelf.getX();
         int areaY = shelf.getY();
         int areaWidth = shelf.getWidth();
         int areaHeight = shelf.getHeight();
         if (shelf.bookListView.getCount() > shelf.visibleCount) {
            int thumbHeight = (shelf.visibleCount + 2) * areaHeight / total;
            if (thumbHeight < 5) {
               thumbHeight = 5;
            }

            int barX = areaX + areaWidth - 3;
            int thumbY;
            if (thumbPos >= total - 1) {
               thumbY = areaHeight - thumbHeight;
            } else {
               thumbY = (areaHeight - thumbHeight) * thumbPos / (total - 1);
            }

            gfx.setColor(AppConfig2.tabPalette[AppConfig.checkCount]);
            gfx.fillRect(barX, areaY, 3, shelf.getHeight());
            gfx.setColor(AppConfig2.buttonPalette[AppConfig.checkCount]);
            gfx.fillRect(barX, areaY + thumbY, 3, thumbHeight);
         }
      }

      this.drawFocusRing(g);
      if(AppContext.popup != null && AppContext.popup.isVisible()) {
         AppContext.popup.paint(g);
      }

   }

   public boolean paintScreen(Graphics g) {
      if(progressBar.isVisible()) {
         int width = (int)progressBar.getValue();
         int maxValue = (int)progressBar.getMax();
         int stepProgress = this.progress;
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

         progressBar.setValue((long)stepProgress);
         progressBar.paint(g);
         return true;
      } else {
         BaseScreen screen = (BaseScreen)this.getScreen();
         if(screen.activeDialog != null) {
            return false;
         } else if(screen.activeMenu != null) {
            return false;
         } else if(loading) {
            this.paintBackground(g);
            g.setClip(this.getX(), this.getY(), this.getWidth(), this.getHeight());
            g.setColor(AppConfig2.highlightPalette[AppConfig.checkCount]);
            g.fillRect(this.getX(), this.getY(), this.getWidth(), this.getHeight());
            this.paint(g);
            this.paintOverlay(g);
            return true;
         } else {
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

   public boolean handleKey(int i) {
      if (AppContext.toast.isVisible()) {
         return false;
      } else if (progressBar.isVisible()) {
         return false;
      } else if (AppContext.popup != null && AppContext.popup.isVisible()) {
         AppContext.popup.handleKey(i);
         if (!AppContext.popup.isVisible()) {
            AppContext.popup = null;
         }
         return true;
      } else {
         switch (i) {
            case 49:
               int prevTop;
               if ((prevTop = this.bookListView.top) > this.bookListView.visibleRows) {
                  prevTop -= this.bookListView.visibleRows;
               } else {
                  prevTop = 0;
               }

               if (prevTop == 0) {
                  this.scrollToStart();
               } else {
                  this.bookListView.top = prevTop;
                  this.bookListView.selected = prevTop;
                  this.bookListView.pixelOffset = 0;
               }
               return true;
            case 51:
               this.scrollToStart();
               return true;
            case 52:
               int nextTop = this.bookListView.top;
               int count;
               if ((count = this.bookListView.getCount()) <= this.visibleCount) {
                  return true;
               } else {
                  if ((nextTop += this.bookListView.visibleRows) >= count - this.bookListView.visibleRows) {
                     this.scrollToEnd();
                  } else {
                     this.bookListView.top = nextTop;
                     this.bookListView.selected = nextTop;
                     this.bookListView.setFocused(true);
                     this.bookListView.pixelOffset = 0;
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
                  if (this.bookListView.getCount() == 0) {
                     return true;
                  } else if (currentBook == null && AppConfig.pendingStatus == -1 && this.bookListView.getCount() == 1) {
                     this.bookListView.setSelectedIndex(0);
                     return true;
                  } else {
                     boolean leaveHeader = false;
                     int selectedIndex = this.bookListView.getSelectedIndex();
                     if (this.inBookView || selectedIndex == 0 && currentBook == null && AppConfig.pendingStatus == -1 && this.scrollOffset == 0) {
                        leaveHeader = true;
                     }

                     if (leaveHeader) {
                        this.adjustScroll();
                        this.bookListView.selectLast();
                        this.bookListView.setFocused(true);
                        this.inBookView = false;
                     } else if (selectedIndex == 0) {
                        if (AppConfig.pendingStatus >= 0 && currentBook != null) {
                           this.inBookView = true;
                           this.bookListView.setFocused(false);
                        }

                        this.resetScroll();
                     } else {
                        this.bookListView.handleKey(i);
                     }

                     return true;
                  }
               } else if (MainCanvas.isDownKey(i)) {
                  if (this.bookListView.getCount() == 0) {
                     return true;
                  } else if (currentBook == null && AppConfig.pendingStatus == -1 && this.bookListView.getCount() == 1) {
                     this.bookListView.setSelectedIndex(0);
                     return true;
                  } else {
                     boolean wrapToHeader = false;
                     int selectedIndex = this.bookListView.getSelectedIndex();
                     if (!this.inBookView && selectedIndex == this.bookListView.getCount() - 1) {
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
                        if (this.bookListView.getCount() > 0) {
                           this.resetScroll();
                           this.bookListView.setFocused(true);
                           this.inBookView = false;
                        }
                     } else {
                        this.bookListView.setFocused(true);
                        int headerHeight = this.itemHeight;
                        if (selectedIndex == this.bookListView.visibleRows - 1 && this.scrollOffset > -headerHeight) {
                           this.scrollOffset -= this.bookListView.rowHeight;
                           if (this.scrollOffset < this.bookListView.partialOffset - headerHeight) {
                              this.scrollOffset = -headerHeight;
                              int viewHeight = this.getHeight();
                              int rowHeight = this.bookListView.rowHeight;
                              this.bookListView.partialOffset = viewHeight % rowHeight == 0 ? 0 : rowHeight - viewHeight % rowHeight;
                           }

                           ++this.bookListView.visibleRows;
                        }

                        this.bookListView.handleKey(i);
                     }

                     return true;
                  }
               } else if (MainCanvas.isFireKey(i)) {
                  return this.handleSelect();
               } else {
                  return super.handleKey(i);
               }
         }
      }
   }

   private boolean handleSelect() {
      if (this.inBookView) {
         if (BookshelfStore.bookFileExists(currentBook)) {
            if (currentBook.path.equals(new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("help.txt").toString())) {
               if (!"qqreader_1.4.0.0014_java_common".equals(AppConfig.updateChannel) && !this.helpLoaded) {
                  this.helpLoaded = true;
                  if (this.helpLoaded && this.aboutLoaded && this.operationLoaded) {
                     AppConfig.updateChannel = "qqreader_1.4.0.0014_java_common";
                  }

                  try {
                     ErrorReporter.extractResource("help.txt", "help.txt", true);
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }
            }

            if (ReadingScreen.getInstance().reloadChapter(currentBook)) {
               MainCanvas.getInstance().switchScreen(1);
            }
         } else {
            this.showDialog(1, "本书已不存在，无法打开\n是否从我的书架中删除?", "确定", "取消", this);
         }
      } else {
         DownloadItem item;
         if ((item = (DownloadItem)this.bookListView.getSelectedItem()) != null) {
            if (item.status != 106 && item.status != 105) {
               if (item.status == 101 || item.status == 100) {
                  this.shelfAdapter.submitItem(item);
               } else if (item.status == 102) {
                  this.shelfAdapter.cancelItem(item);
               } else if (item.status == 104) {
                  this.showDialog(5, "下载失败,确定要重新开始?", "确定", "取消", this);
               } else if (item.status == 107) {
                  this.progress = 0;
                  progressBar.setText("正在解压缩本书");
                  progressBar.setVisible(true);
                  progressBar.setValue(0L);
                  progressBar.setMax(item.startTime);
                  if (this.unzipTask == null) {
                     this.unzipTask = new UnzipTask();
                  }

                  this.unzipTask.setListener(this);
                  this.unzipTask.start(item);
               }
            } else {
               if (item.finished) {
                  this.shelfAdapter.clear();
                  this.progress = 0;
                  progressBar.setText("正在解压缩本书");
                  progressBar.setVisible(true);
                  progressBar.setValue(0L);
                  progressBar.setMax(item.startTime << 1);
                  if (this.unzipTask == null) {
                     this.unzipTask = new UnzipTask();
                  }

                  this.unzipTask.setListener(this);
                  this.unzipTask.start(item);
                  return true;
               }

               String helpPath = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("help.txt").toString();
               if (item.path.equals(helpPath)) {
                  if (!BookshelfStore.bookFileExists(item) || !"qqreader_1.4.0.0014_java_common".equals(AppConfig.updateChannel) && !this.helpLoaded) {
                     this.helpLoaded = true;
                     if (this.helpLoaded && this.aboutLoaded && this.operationLoaded) {
                        AppConfig.updateChannel = "qqreader_1.4.0.0014_java_common";
                     }

                     try {
                        ErrorReporter.extractResource("help.txt", "help.txt", true);
                     } catch (Exception ex) {
                        ex.printStackTrace();
                     }
                  }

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

   private void adjustScroll() {
      int hiddenRows;
      if ((hiddenRows = this.bookListView.getCount() - this.visibleCount) > 0) {
         int headerHeight = this.itemHeight;
         this.scrollOffset = hiddenRows >= 2?-headerHeight:-(hiddenRows * this.bookListView.rowHeight + this.bookListView.partialOffset);
         if (hiddenRows >= 2) {
            int viewHeight = this.getHeight();
            int rowHeight = this.bookListView.rowHeight;
            this.bookListView.partialOffset = viewHeight % rowHeight == 0?0:rowHeight - viewHeight % rowHeight;
         }

         this.bookListView.visibleRows = this.visibleCount + (hiddenRows > 2?2:hiddenRows);
      }

   }

   public final void resetScroll() {
      this.scrollOffset = 0;

      try {
         this.bookListView.visibleRows = this.visibleCount;
         this.bookListView.pixelOffset = 0;
         this.bookListView.setSelectedIndex(0);
         this.bookListView.top = 0;
         int listHeight = this.bookListView.getHeight();
         int rowHeight = this.bookListView.rowHeight;
         this.bookListView.partialOffset = listHeight % rowHeight == 0?0:rowHeight - listHeight % rowHeight;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private void scrollToStart() {
      if (this.bookListView.getCount() == 0) {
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

   private void scrollToEnd() {
      if (this.bookListView.getCount() == 0) {
         return;
      }

      this.adjustScroll();
      this.bookListView.selectLast();
      this.bookListView.setFocused(true);
      this.inBookView = false;
   }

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

   public boolean isSelected() {
      if (AppContext.popup != null && AppContext.popup.isVisible()) {
         AppContext.popup.confirm();
         AppContext.popup = null;
         return true;
      } else {
         if (!progressBar.isVisible()) {
            BaseScreen screen = (BaseScreen)this.getScreen();
            if (screen.activeMenu == null) {
               ShelfCanvas shelf = this;
               if (bookList.size() > 0) {
                  boolean taskSelected = false;
                  DownloadItem item;
                  if (!shelf.inBookView && shelf.bookListView.getCount() > 0) {
                     if((item = (DownloadItem)shelf.bookListView.getSelectedItem()).status != 106) {
                        if(item.status != 105) {
                           taskSelected = true;
                           MenuItem startItem = shelf.mainMenu.getItem(1);
                           if(item.status == 100) {
                              startItem.setLabel("暂停");
                           } else {
                              startItem.setLabel("开始");
                           }
                        }
                     }
                  }

                  shelf.mainMenu.setItemEnabled(0, !taskSelected);
                  shelf.mainMenu.setItemEnabled(1, taskSelected);
                  shelf.mainMenu.relayout();
                  shelf.mainMenu.setItemEnabled(2, true);
               } else {
                  shelf.mainMenu.setItemEnabled(0, false);
                  shelf.mainMenu.setItemEnabled(1, false);
                  shelf.mainMenu.setItemEnabled(2, false);
               }

               shelf.mainMenu.setItemEnabled(7, !LoginScreen.hasSession());
               shelf.mainMenu.setItemEnabled(8, LoginScreen.hasSession());
               shelf.mainMenu.relayout();
               screen.showMenu(shelf.mainMenu);
            } else {
               this.mainMenu.selectCurrent();
            }
         }

         return true;
      }
   }

   public boolean isEnabled() {
      if(AppContext.popup != null && AppContext.popup.isVisible()) {
         AppContext.popup.cancel();
         AppContext.popup = null;
         return true;
      } else {
         BaseScreen screen = (BaseScreen)this.getScreen();
         if(screen.activeMenu == null) {
            if(progressBar.isVisible()) {
               String text = progressBar.getText();
               if("正在检查更新...".equals(text)) {
                  ReportSender.getInstance().submit(this.updateInfo.getRedirectCount());
                  progressBar.setVisible(false);
               } else if("正在解压缩本书".equals(text)) {
                  this.unzipTask.setCancelled(true);
               }
            } else {
               AppContext.getInstance().exit();
            }
         }

         return true;
      }
   }

   public String getLeftLabel() {
      String label = null;
      BaseScreen screen;
      if ((screen = (BaseScreen)this.getScreen()).activeMenu != null) {
         label = "选择";
      } else if (screen.activeDialog != null) {
         label = screen.activeDialog.getLeftLabel();
      } else if (progressBar.isVisible()) {
         label = "";
      } else if (AppContext.popup != null && AppContext.popup.isVisible()) {
         label = "保存";
      } else {
         label = "菜单";
      }

      return label;
   }

   public String getRightLabel() {
      String label = null;
      BaseScreen screen;
      if ((screen = (BaseScreen)this.getScreen()).activeMenu == null && !progressBar.isVisible() && (AppContext.popup == null || !AppContext.popup.isVisible())) {
         if (screen.activeDialog != null) {
            label = screen.activeDialog.getRightLabel();
         } else {
            label = "退出";
         }
      } else {
         label = "取消";
      }

      return label;
   }

   public static String getCenterLabel() {
      if (!progressBar.isVisible()) {
         AppContext context;
         if ((context = AppContext.getInstance()).activeDialog == null) {
            return null;
         }
      }

      return "";
   }

   public int addBook(DownloadItem item, boolean isNewBook) {
      try {
         if(bookList.contains(item)) {
            return -1;
         }

         if(bookList.size() >= bookList.capacity()) {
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

   private synchronized int insertBook(DownloadItem item) {
      this.updateTaskIndex();
      int index = BookshelfStore.addOrUpdateBook(this.taskIndex, item, true);
      this.taskIndex = index + 1;
      return index;
   }

   public synchronized int appendBook(DownloadItem item, boolean isNewBook) {
      this.updateTaskIndex();
      int index = BookshelfStore.addOrUpdateBook(this.taskIndex, item, false);
      this.taskIndex = index + 1;
      return index;
   }

   private DownloadItem currentSelection() {
      if(this.inBookView) {
         return currentBook;
      } else {
         return this.bookListView.getCount() == 0?null:(DownloadItem)this.bookListView.getSelectedItem();
      }
   }

   private void removeCurrent() {
      if (this.inBookView) {
         BookshelfStore.deleteBook(currentBook);
         currentBook = null;
         AppConfig.pendingStatus = -1;
         if (this.bookListView.getCount() > 0) {
            int recentIndex;
            if (AppConfig.attemptCount == 1) {
               recentIndex = 0;
            } else {
               // pick the most recently read book
               long latest = 0L;
               recentIndex = -1;

               for(int i = 0; i < bookList.size(); ++i) {
                  DownloadItem item;
                  if((item = (DownloadItem)bookList.elementAt(i)) != null && latest < item.lastReadTime) {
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
               currentBook = (DownloadItem)bookList.elementAt(recentIndex);
            }
         } else {
            this.inBookView = false;
            currentBook = null;
            AppConfig.pendingStatus = -1;
            this.bookListView.setFocused(true);
         }

         this.bookListView.setSelectedIndex(0);
      } else {
         DownloadItem item = (DownloadItem)this.bookListView.getSelectedItem();
         this.removeBook(item);
      }

      int remaining;
      if ((remaining = bookList.size()) > 0) {
         if (remaining <= this.visibleCount) {
            int selectedIndex = this.bookListView.getSelectedIndex();
            this.resetScroll();
            this.bookListView.setSelectedIndex(selectedIndex);
         }
      }
   }

   private void removeBook(DownloadItem item) {
      int selectedIndex = this.bookListView.getSelectedIndex();
      DownloadItem recent = (DownloadItem)bookList.elementAt(AppConfig.pendingStatus);
      BookshelfStore.deleteBook(item);
      if(this.bookListView.getCount() == 0) {
         if(AppConfig.pendingStatus >= 0) {
            this.inBookView = true;
            this.bookListView.setFocused(false);
            AppConfig.pendingStatus = 0;
         }

         this.bookListView.setSelectedIndex(0);
      } else {
         AppConfig.pendingStatus = bookList.indexOf((Object)recent);
         this.bookListView.setSelectedIndex(selectedIndex);
      }

      this.updateTaskIndex();
      this.shelfAdapter.removeItem(item);
   }

   private void updateTaskIndex() {
      try {
         this.taskIndex = -1;

         int i1;
         for(i1 = 0; i1 < bookList.size(); ++i1) {
            DownloadItem item;
            if((item = (DownloadItem)bookList.elementAt(i1)) != null) {
               if(item.status != 105 && item.status != 106 && this.taskIndex < 0) {
                  this.taskIndex = i1;
                  break;
               }
            }
         }

         if(i1 == bookList.size() && this.taskIndex < 0) {
            this.taskIndex = bookList.size();
         }
      } catch (Exception ex) {
         this.taskIndex = 0;
      }

   }

   public void onMenuCommand(Container2 menu, int commandId) {
      switch (commandId) {
         case 101:
            this.handleKey(-5);
            MainCanvas.repaintNeeded = true;
            break;
         case 102:
            DownloadItem item = this.currentSelection();
            ShelfCanvas shelf = this;
            if (item != null) {
               try {
                  if (item.status != 106) {
                     if (item.status == 104) {
                        shelf.removeBook(item);
                     } else if (item.status == 105) {
                        AlertDialog dialog = new AlertDialog(7, "确定从书架删除此书?", "同时删除实际文件", "确定", "取消", shelf);
                        BaseScreen screen = (BaseScreen)shelf.getScreen();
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
            this.handleKey(-5);
            MainCanvas.repaintNeeded = true;
            break;
         case 202:
            if (localFinder == null) {
               localFinder = new FileBrowser();
            }
            localFinder.show();
            break;
         case 304:
            this.showDialog(2, "确定清空我的书架？", "确定", "取消", this);
            MainCanvas.repaintNeeded = true;
            break;
         case 401:
            (new SettingsForm()).show(0);
            break;
         case 402:
            DownloadItem op = new DownloadItem(1);
            op.path = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("ope.t").toString();
            op.title = "操作指南";
            op.startTime = 0L;
            op.errorCode = 4;
            op.endTime = 0L;
            if (!BookshelfStore.bookFileExists(op) || !"qqreader_1.4.0.0014_java_common".equals(AppConfig.updateChannel) && !this.operationLoaded) {
               this.operationLoaded = true;
               if (this.helpLoaded && this.aboutLoaded && this.operationLoaded) {
                  AppConfig.updateChannel = "qqreader_1.4.0.0014_java_common";
               }

               try {
                  ErrorReporter.extractResource("ope.txt", "ope.t", true);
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
            DownloadItem about = new DownloadItem(1);
            about.path = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append("about.t").toString();
            about.title = "关于产品";
            about.startTime = 0L;
            about.errorCode = 4;
            about.endTime = 0L;
            if (!BookshelfStore.bookFileExists(about) || !"qqreader_1.4.0.0014_java_common".equals(AppConfig.updateChannel) && !this.aboutLoaded) {
               this.aboutLoaded = true;
               if (this.helpLoaded && this.aboutLoaded && this.operationLoaded) {
                  AppConfig.updateChannel = "qqreader_1.4.0.0014_java_common";
               }

               try {
                  ErrorReporter.extractResource("about.txt", "about.t", true);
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
            if (this.updateInfo != null) {
               this.progress = 0;
               progressBar.setText("正在检查更新...");
               progressBar.setVisible(true);
               progressBar.setValue(0L);
               progressBar.setMax((long)this.updateLength);
            }
            break;
         case 406:
            (new ShareForm()).openScreen();
            break;
         case 501:
            AppContext.getInstance().exit();
            MainCanvas.repaintNeeded = true;
            break;
         case 602:
            if (AppContext.popup == null) {
               AppContext.popup = new ThemeMenu();
               int popupWidth = 2 + AppConfig2.smallFont.stringWidth("1.") + 2 + AppConfig2.smallFont.stringWidth("经典模式") + 2 + AppConfig2.baseSize + 8;
               AppContext.popup.setWidth(popupWidth);
               AppContext.popup.setHeight(3 * ThemeMenu.itemHeight);
               AppContext.popup.setVisible(false);
               AppContext.popup.setPosition((this.getWidth() - AppContext.popup.getWidth()) / 2, ((BaseScreen)this.getScreen()).commandBar.getY() - AppContext.popup.getHeight());
            }

            AppContext.popup.setVisible(true);
            MainCanvas.repaintNeeded = true;
            break;
         case 1011:
            LoginScreen.getInstance().show(true);
            break;
         case 1012:
            BookReader reader;
            (reader = AppContext.getInstance().bookReader).showProfile();
            AppContext.getInstance().navigator.showPage(1);
      }

   }

   public boolean onEvent(int eventType, Widget source) {
      DownloadItem selection = this.currentSelection();

      switch(eventType) {
         case 1:
            this.removeCurrent();
            break;
         case 2:
            try {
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
            if((tagged = (DownloadItem)msgBox.tag).finished) {
               this.shelfAdapter.clear();
               this.progress = 0;
               progressBar.setText("正在解压缩本书");
               progressBar.setValue(0L);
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
            this.shelfAdapter.cancelItem(selection);
            break;
         case 6:
            this.shelfAdapter.retryItem(selection);
            this.removeCurrent();
            break;
         case 7:
            if(AppConfig.enabledB) {
               this.shelfAdapter.retryItem(selection);
            }

            this.removeCurrent();
      }

      return true;
   }

   public boolean onEventTop(int eventType, Widget source) {
      if(eventType == 7) {
         AppConfig.enabledB = !AppConfig.enabledB;
         source.closeOnAction = false;
         return true;
      } else {
         return this.onEvent(eventType, source);
      }
   }

   public void downloadBook(String bookName, String url, int startType, boolean openAfter) {
      FileConnection bookFile = null;
      FileConnection tempFile = null;

      try {
         String bookPath = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append(bookName).append(".txt").toString();
         bookFile = (FileConnection)Connector.open(bookPath, 3);
         DownloadItem existing = BookIndex.findByPath(bookPath);
         boolean inShelf = bookList.contains(existing);
         String tempPath = new StringBuffer().append(AppConfig.storePath).append("QQReader/").append(bookName).append(".txt.tmp").toString();
         tempFile = (FileConnection)Connector.open(tempPath, 3);
         DownloadItem tempItem = BookIndex.findByPath(tempPath);
         boolean tempInShelf = bookList.contains(tempItem);
         boolean bookExists = false;
         if(bookFile != null && bookFile.exists()) {
            bookExists = true;
         }

         if(bookExists) {
            if(!inShelf) {
               if(bookList.size() < bookList.capacity()) {
                  if(existing == null) {
                     existing = new DownloadItem(1);
                  }

                  existing.lastPosition = -1;
                  existing.title = bookName;
                  existing.url = url;
                  existing.sourceType = 1;
                  existing.isNew = false;
                  existing.path = bookPath;
                  existing.addedTime = System.currentTimeMillis();
                  existing.startTime = bookFile.fileSize();
                  existing.status = 105;
                  int index = this.insertBook(existing);
                  this.adjustScroll();
                  this.bookListView.setSelectedIndex(index);
                  if(this.bookListView.pixelOffset == 0 && this.bookListView.partialOffset != 0 && this.bookListView.getCount() > this.visibleCount + 3) {
                     this.bookListView.pixelOffset = -this.bookListView.partialOffset;
                  }

                  MessageBox box = new MessageBox(4, "本书已在书架中存在", "立即阅读", "取消", this);
                  box.tag = existing;
                  MainCanvas.getInstance().getCurrentScreen().showDialog(box);
               } else {
                  AppContext.toast.setText("已达到书架上限50个，请删除一些后重试");
                  AppContext.toast.setX(this.getX() + (this.getWidth() - AppContext.toast.getWidth()) / 2);
                  AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight());
                  AppContext.toast.setVisible(true);
               }
            } else if(existing.status == 105) {
               MessageBox box = new MessageBox(4, "本书已在书架中存在", "立即阅读", "取消", this);
               box.tag = existing;
               MainCanvas.getInstance().getCurrentScreen().showDialog(box);
            } else {
               AppContext.toast.setText("已添加至书架，正在下载...");
               AppContext.toast.setX(this.getX() + (this.getWidth() - AppContext.toast.getWidth()) / 2);
               AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight());
               AppContext.toast.setVisible(true);
            }
         } else {
            boolean tempExists = false;
            if(tempFile != null && tempFile.exists()) {
               tempExists = true;
            }

            if(tempExists) {
               if(!tempInShelf) {
                  if(bookList.size() < bookList.capacity()) {
                     tempFile.delete();
                     if(tempFile != null) {
                        tempFile.close();
                        tempFile = null;
                     }

                     DownloadItem newItem;
                     (newItem = new DownloadItem(1)).title = bookName;
                     newItem.url = url;
                     newItem.sourceType = 1;
                     newItem.isNew = false;
                     newItem.path = tempPath;
                     newItem.addedTime = Long.MAX_VALUE;
                     newItem.lastReadTime = 0L;
                     newItem.status = 101;
                     BookshelfStore.addOrUpdateBook(-1, newItem, true);
                     this.inBookView = false;
                     this.bookListView.setFocused(true);
                     this.adjustScroll();
                     this.bookListView.selectLast();
                     this.shelfAdapter.addItem(newItem);
                     this.shelfAdapter.cancelItem(newItem);
                     AppContext.toast.setText("已添加至书架，正在下载...");
                  } else {
                     AppContext.toast.setText("已达到书架上限50个，请删除一些后重试");
                  }
               } else if(tempItem != null && tempItem.finished) {
                  MessageBox box = new MessageBox(4, "本书已在书架中存在", "立即阅读", "取消", this);
                  box.tag = tempItem;
                  MainCanvas.getInstance().getCurrentScreen().showDialog(box);
               } else {
                  AppContext.toast.setText("已添加至书架，正在下载...");
                  AppContext.toast.setX(this.getX() + (this.getWidth() - AppContext.toast.getWidth()) / 2);
                  AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight());
                  AppContext.toast.setVisible(true);
               }
            } else if(tempInShelf && existing != null) {
               AppContext.toast.setText("已添加至书架，正在下载...");
               this.shelfAdapter.cancelItem(existing);
            } else if(bookList.size() < bookList.capacity()) {
               DownloadItem newItem;
               (newItem = new DownloadItem(1)).title = bookName;
               newItem.url = url;
               newItem.sourceType = 1;
               newItem.isNew = false;
               newItem.path = tempPath;
               newItem.addedTime = Long.MAX_VALUE;
               newItem.lastReadTime = 0L;
               newItem.status = 101;
               BookshelfStore.addOrUpdateBook(-1, newItem, true);
               this.inBookView = false;
               this.bookListView.setFocused(true);
               this.adjustScroll();
               this.bookListView.selectLast();
               this.shelfAdapter.addItem(newItem);
               this.shelfAdapter.cancelItem(newItem);
               AppContext.toast.setText("已添加至书架，正在下载...");
            } else {
               AppContext.toast.setText("已达到书架上限50个，请删除一些后重试");
            }

            AppContext.toast.setX(this.getX() + (this.getWidth() - AppContext.toast.getWidth()) / 2);
            AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight());
            AppContext.toast.setVisible(true);
         }
      } catch (SecurityException ex) {
         ErrorReporter.showPermissionError();
         return;
      } catch (Exception ex) {
         ex.printStackTrace();
         AppContext.toast.setText("下载失败");
         AppContext.toast.setX(this.getX() + (this.getWidth() - AppContext.toast.getWidth()) / 2);
         AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight());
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

   private void showDialog(int type, String message, String confirmText, String cancelText, MenuHost menuHost) {
      try {
         MessageBox box = new MessageBox(type, message, confirmText, cancelText, menuHost);
         BaseScreen screen = (BaseScreen)this.getScreen();
         screen.showDialog(box);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public void showDownloaded(DownloadItem item) {
      MessageBox box = new MessageBox(4, new StringBuffer().append(item.title).append("已下载完毕").toString(), "立即阅读", "取消", this);
      box.tag = item;
      BaseScreen screen = (BaseScreen)this.getScreen();
      screen.showDialog(box);
   }

   public void onUnzipEvent(UnzipTask task, int event, String path) {
      if(event == 2) {
         this.unzipTask = null;
         progressBar.setVisible(false);
         MainCanvas.repaintNeeded = true;
      } else {
         if(event == 1) {
            this.progress = (int)task.getBytesWritten();
            return;
         }

         if(event == 0) {
            this.progress = (int)progressBar.getMax();

            try {
               Thread.sleep(100L);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            DownloadItem item;
            BookIndex.removeEntry(item = task.getItem());
            item.status = 105;
            item.startTime = task.getBytesWritten();
            item.finished = false;
            item.path = path;
            BookIndex.addEntry(item);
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
            AppContext.toast.setText("解压缩图书失败");
            AppContext.toast.setX((AppContext.getInstance().getWidth() - AppContext.toast.getWidth()) / 2);
            AppContext.toast.setY((AppContext.getInstance()).commandBar.getY() - AppContext.toast.getHeight());
            AppContext.toast.setVisible(true);
            this.unzipTask = null;
            MainCanvas.requestRepaint();
         }
      }

   }

   public boolean onPointerPressed(int x, int y) {
      Component popup;
      if((popup = AppContext.popup) != null && popup.isVisible()) {
         if(MainCanvas.isPointerInRect(popup.x, popup.y, popup.width, popup.height)) {
            return popup.onPointerPressed(x, y);
         }

         popup.setVisible(false);
         return true;
      } else {
         int index;
         // taps in the rightmost tenth act as a scroll bar
         if(MainCanvas.pointerX >= this.width - this.width / 10) {
            if(this.bookListView.getCount() <= this.visibleCount) {
               return false;
            } else {
               if((index = (MainCanvas.pointerY - this.y) * this.bookListView.getCount() / this.height) < 0) {
                  index = 0;
               } else if(index >= this.bookListView.getCount()) {
                  index = this.bookListView.getCount() - 1;
               }

               this.bookListView.setSelectedIndex(index);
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
            if(MainCanvas.isPointerInRect(this.x, this.y + this.scrollOffset, this.width, this.itemHeight)) {
               if(this.inBookView) {
                  return this.handleSelect();
               } else {
                  if(AppConfig.pendingStatus >= 0 && currentBook != null) {
                     this.bookListView.setFocused(false);
                     this.inBookView = true;
                  }

                  return true;
               }
            } else if(this.bookListView.getCount() <= 0) {
               return false;
            } else {
               int listY = this.bookListView.getY();
               this.bookListView.setY(listY + this.scrollOffset);
               ItemList list = this.bookListView;
               int left = list.getX();
               int top = list.getY() + list.pixelOffset;
               int end = list.top + list.visibleRows + 2;
               int row = list.top;
               int hit;

               while(true) {
                  if(row < end && row < list.model.size()) {
                     if(MainCanvas.isPointerInRect(left, top + (row - list.top) * list.rowHeight, list.width, list.rowHeight)) {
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
                  Object previous = this.bookListView.getSelectedItem();
                  this.bookListView.setSelectedIndex(hit);
                  if(previous == this.bookListView.getSelectedItem() && this.bookListView.isFocused()) {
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
