/*
 * Shows one of several child components below a row of titled tabs and switches between them by
 * key or tap. Each child is sized to the area under the tab bar when added. Keys go to the visible
 * child first, and only keys it leaves unconsumed can change tabs. The selected index is static,
 * so all TabPanel instances share it. Painting draws the visible child first and then the tab bar
 * over its top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TabPanel extends Component {
   public static int selectedTab = 0;
   private Vector tabs = new Vector();
   private Vector tabTitles = new Vector();
   private boolean flag = false;
   private int pendingIndex = -1;
   private int anchorIndex = -1;
   private static int[] tabBarFillColors = new int[]{1653852, 4069379, 0};
   private static int[] activeTabColors = new int[]{3253224, 10314767, 1392194};
   private static int[] inactiveTabColors = new int[]{1265798, 6241547, 1056801};
   private static int[] activeTextColors = new int[]{16777215, 16777215, 4090220};
   private static int[] inactiveTextColors = new int[]{16777215, 16777215, 1651767};
   private int tabBarHeight = 0;

   public TabPanel(int x, int y, int width, int height) {
      this.setX(x);
      this.setY(y);
      this.setWidth(width);
      this.setHeight(height);
      // The bar is the small font height plus 10 pixels: the tab area plus a 4-pixel strip painted
      // along its bottom.
      this.tabBarHeight = AppConfig2.smallFont.getHeight() + 10;
   }

   public final void addTab(Component component, String title, int index) {
      component.setX(this.getX());
      component.setY(this.getY() + this.tabBarHeight);
      component.setWidth(this.getWidth());
      component.setHeight(this.getHeight2() - this.tabBarHeight);
      component.blur();
      this.tabs.addElement(component);
      this.tabTitles.addElement(new Object[]{title, new Integer(index)});
   }

   public final boolean onKeyReleased(int keyCode) {
      Component currentComponent;
      // The visible child gets the key first, and the panel only considers a tab change when the
      // child returns false.
      if((currentComponent = (Component)this.tabs.elementAt(selectedTab)) != null && currentComponent.onKeyReleased(keyCode)) {
         return true;
      } else if(!MainCanvas.isLeftKey(keyCode) && keyCode != 55) {
         if(!MainCanvas.isRightKey(keyCode) && keyCode != 57) {
            return false;
         } else if(selectedTab < this.tabs.size() - 1) {
            int next = selectedTab;
            ++next;
            this.selectTab(next);
            return true;
         } else {
            return false;
         }
      } else {
         int index;
         if((index = selectedTab) > 0) {
            --index;
            this.selectTab(index);
            return true;
         } else {
            return false;
         }
      }
   }

   public final void selectTab(int index) {
      // Out-of-range indexes are ignored; otherwise focus is taken from the old tab before the
      // static index changes and given to the new one.
      if(index >= 0 && index < this.tabs.size()) {
         Component tab = (Component)this.tabs.elementAt(selectedTab);
         tab.setFocused(false);
         selectedTab = index;
         tab = (Component)this.tabs.elementAt(selectedTab);
         tab.setFocused(true);
      }
   }

   public final void paint(Graphics g) {
      ((Component)this.tabs.elementAt(selectedTab)).paint(g);
      int x = this.getX();
      int y = this.getY();
      int width = this.getWidth();
      // The drawn tab area leaves out the 4-pixel strip that is filled across the full width at
      // the end.
      int height = this.tabBarHeight - 4;
      g.setColor(tabBarFillColors[AppConfig.skin]);
      g.fillRect(x, y, width, height);
      int padding = 20;
      int totalWidth = 0;

      String tabTitle;
      for(int tab = 0; tab < this.tabs.size(); ++tab) {
         Object[] tabTitleData;
         tabTitle = (String)(tabTitleData = (Object[])this.tabTitles.elementAt(tab))[0];
         // The first attempt uses 20 pixels of padding on each side of every title, hence the
         // extra 40 per tab.
         totalWidth += AppConfig2.smallFont.stringWidth(tabTitle) + 40;
      }

      // Titles do not fit with wide padding: retry with narrow padding
      if(width - totalWidth <= 0) {
         padding = 5;
         totalWidth = 0;

         for(int tab = 0; tab < this.tabs.size(); ++tab) {
            Object[] tabTitleData;
            tabTitle = (String)(tabTitleData = (Object[])this.tabTitles.elementAt(tab))[0];
            totalWidth += AppConfig2.smallFont.stringWidth(tabTitle) + 10;
         }
      }

      // The spare width divided by the tab count becomes the left offset of the first tab. For
      // example, width 240, titles totalling 180 with padding and 3 tabs give startX 20. If even
      // the narrow padding overflows, the tabs start at 2.
      int startX = width - totalWidth > 0?(width - totalWidth) / this.tabs.size():2;

      for(int tab = 0; tab < this.tabs.size(); ++tab) {
         Object[] tabTitleData;
         tabTitle = (String)(tabTitleData = (Object[])this.tabTitles.elementAt(tab))[0];
         int titleWidth = AppConfig2.smallFont.stringWidth(tabTitle);
         if(tab == selectedTab) {
            g.setColor(activeTabColors[AppConfig.skin]);
            // The active tab is a rounded box starting 1 pixel below the top, while inactive tabs
            // start at y+3 and reach the bar bottom. Anchor 36 is BOTTOM|LEFT, so the text rests
            // one pixel above the strip.
            g.fillRoundRect(x + startX, y + 1, titleWidth + (padding << 1), height, 4, 4);
            g.setColor(activeTextColors[AppConfig.skin]);
            g.drawString(tabTitle, x + startX + padding, y + height - 1, 36);
         } else {
            g.setColor(inactiveTabColors[AppConfig.skin]);
            g.fillRect(x + startX, y + 3, titleWidth + (padding << 1), this.tabBarHeight - 3);
            g.setColor(inactiveTextColors[AppConfig.skin]);
            g.drawString(tabTitle, x + startX + padding, y + height - 1, 36);
         }

         // Tabs sit edge to edge, each as wide as its title plus both paddings.
         startX += titleWidth + (padding << 1);
      }

      g.setColor(activeTabColors[AppConfig.skin]);
      g.fillRect(x, y + this.tabBarHeight - 4, width, 4);
   }

   public final boolean paintCurrent(Graphics g) {
      // Requires the current tab to be a Container.
      return ((Container)this.getCurrentTab()).paintContent(g);
   }

   public final Component getCurrentTab() {
      return (Component)this.tabs.elementAt(selectedTab);
   }

   public final boolean onPointerPressed(int x, int y) {
      Component progressBar;
      // While the shelf progress bar is visible, taps are ignored. While an overlay or toast is
      // visible, taps go straight to the current tab with no tab switching.
      if((progressBar = ShelfCanvas.progressBar) != null && progressBar.isVisible()) {
         return false;
      } else if(AppContext.overlay != null && AppContext.overlay.isVisible()) {
         return this.getCurrentTab().onPointerPressed(x, y);
      } else if(AppContext.toast != null && AppContext.toast.isVisible()) {
         return this.getCurrentTab().onPointerPressed(x, y);
      } else {
         // Hit areas are equal slices of the panel width measured from screen x 0 and y 0, not the
         // painted tab widths. The test reads the pointer from MainCanvas rather than the x and y
         // arguments. Tapping the already selected tab falls through to its content.
         int tabWidth = this.getWidth() / this.tabs.size();

         for(int tab = 0; tab < this.tabs.size(); ++tab) {
            if(MainCanvas.isPointerInRect(tab * tabWidth, 0, tabWidth, this.tabBarHeight) && selectedTab != tab) {
               this.selectTab(tab);
               return true;
            }
         }

         return this.getCurrentTab().onPointerPressed(x, y);
      }
   }
}
