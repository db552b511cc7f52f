/*
 * Pops up a three-entry skin chooser that applies each skin live and then keeps or rolls back the
 * choice. Showing the menu records the current AppConfig.skin in AppConfig.savedSkin. Up, down and
 * taps switch the skin at once. Confirm, fire or the left soft key saves it, and the right soft
 * key restores the recorded skin. Hiding resets savedSkin to -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ThemeMenu extends Component {
   public static final int itemHeight;
   private static String[] themeNames;
   private static int[] outlineColors;
   private static int[] fillColors;
   private static int[] textColors;
   private static int[] selectedTextColors;
   private static int[] selectedFillColors;

   static {
      // Each row is the small font height plus 6 pixels, which gives paint a text offset of 6 / 2
      // - 1 = 2 pixels from the row top.
      itemHeight = AppConfig2.smallFont.getHeight() + 6;
      themeNames = new String[]{"经典蓝色", "古典风格", "夜间模式"};
      outlineColors = new int[]{3570622, 4336393, 0};
      fillColors = new int[]{15529981, 9069094, 69394};
      textColors = new int[]{0, 15062188, 3102050};
      selectedTextColors = new int[]{16777215, 5974537, 5996938};
      selectedFillColors = new int[]{1678299, 15920090, 3097161};
   }

   public final void paint(Graphics g) {
      int x = this.getX();
      int y = this.getY();
      int w = this.getWidth();
      int h = this.getHeight2();
      g.setColor(outlineColors[AppConfig.skin]);
      // A full fill followed by a fill inset by one pixel leaves a 1-pixel outline.
      g.fillRect(x, y, w, h);
      g.setColor(fillColors[AppConfig.skin]);
      g.fillRect(x + 1, y + 1, w - 2, h - 2);
      int textYOffset;
      if((textYOffset = (itemHeight - AppConfig2.smallFont.getHeight()) / 2 - 1) < 0) {
         textYOffset = 0;
      }

      g.setFont(AppConfig2.smallFont);

      // Each row shows a number, a dot, the theme name and a check mark for the skin recorded when
      // the menu opened. After each row, x resets and y advances by one row.
      for(int item = 0; item < 3; ++item) {
         if(item == AppConfig.skin) {
            g.setColor(selectedFillColors[AppConfig.skin]);
            g.fillRect(x + 2, y + 2, this.getWidth() - 4, itemHeight - 4);
            g.setColor(selectedTextColors[AppConfig.skin]);
         } else {
            g.setColor(textColors[AppConfig.skin]);
         }

         // Anchor 20 is TOP|LEFT, and x += 4 indents the number 4 pixels from the left edge.
         g.drawString(new StringBuffer().append(item + 1).append(".").toString(), x += 4, y + textYOffset, 20);
         x += AppConfig2.smallFont.stringWidth(new StringBuffer().append(item + 1).append(".").toString()) + 2;
         g.drawString(themeNames[item], x, y + textYOffset, 20);
         x += AppConfig2.smallFont.stringWidth(themeNames[item]) + 2;
         if(AppConfig.savedSkin == item) {
            g.drawString("√", x, y + textYOffset, 20);
         }

         y += itemHeight;
         x = this.getX();
      }

   }

   public final void setVisible(boolean visible) {
      if(visible) {
         AppConfig.savedSkin = AppConfig.skin;
      } else {
         AppConfig.savedSkin = -1;
      }

      super.setVisible(visible);
   }

   public final boolean onKeyReleased(int keyCode) {
      int index;
      if(MainCanvas.isUpKey(keyCode)) {
         // Up wraps from skin 0 to 2, and down wraps from 2 to 0.
         if((index = AppConfig.skin - 1) < 0) {
            index = 2;
         }

         AppConfig.setSkin(index);
         return true;
      } else if(MainCanvas.isDownKey(keyCode)) {
         if((index = AppConfig.skin + 1) == 3) {
            index = 0;
         }

         AppConfig.setSkin(index);
         return true;
      } else if(MainCanvas.isFireKey(keyCode) || MainCanvas.isLeftSoftKey(keyCode)) {
         AppConfig.save();
         this.setVisible(false);
         return true;
      } else if(MainCanvas.isRightSoftKey(keyCode)) {
         return this.cancel();
      } else {
         return false;
      }
   }

   public final boolean confirm() {
      AppConfig.save();
      this.setVisible(false);
      return true;
   }

   public final boolean cancel() {
      // The recorded skin is restored before setVisible(false), because that call overwrites
      // savedSkin with -1.
      AppConfig.setSkin(AppConfig.savedSkin);
      this.setVisible(false);
      return true;
   }

   public final boolean onPointerPressed(int x, int y) {
      for(int item = 0; item < 3; ++item) {
         // Taps split the menu into three equal bands and only switch the skin; saving still needs
         // confirm or a key.
         if(MainCanvas.isPointerInRect(this.x, this.y + item * (this.height / 3), this.width, this.height / 3)) {
            AppConfig.setSkin(item);
            return true;
         }
      }

      return false;
   }
}
