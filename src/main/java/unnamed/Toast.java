/*
 * Shows a short wrapped message in a rounded box that hides itself after a fixed number of
 * repaints. setMessage wraps the text and sizes the box, and it must run before the first paint.
 * Each paint counts down a timer that setVisible(true) resets to 10.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Toast extends Component {
   private static int maxWidth = 180;
   private static int minHeight = 40;
   private String[] lines = null;
   private int timer = 0;
   private static int[] outlineColors = new int[]{8433351, 14072465, 0};
   private static int[] fillColors = new int[]{286868590, 16313028, 18000};
   private static int[] textColors = new int[]{16777215, 5974537, 5996938};

   public Toast() {
      // Width is capped at 180; on a 176-pixel screen it becomes 176 * 3 / 4 = 132. The value is
      // static, so the newest Toast sets it for all.
      maxWidth = MainCanvas.getInstance().getScreenWidth() > 180?180:MainCanvas.getInstance().getScreenWidth() * 3 / 4;
      this.setWidth(maxWidth);
   }

   public final void setMessage(String text) {
      if(text != null) {
         try {
            this.lines = TextUtil.wrapText(text, AppConfig2.smallFont, maxWidth - 20, true);
         } catch (Exception e) {
            this.lines = new String[]{"操作完成"};
         }

         int lineHeight = AppConfig2.smallFont.getHeight();
         int requiredHeight;
         // Height is lines times (line height + 2), minus the last gap, plus a 10-pixel margin.
         // Three lines of a 16-pixel font give 62, and anything under 40 is raised to 40.
         if((requiredHeight = this.lines.length * (lineHeight + 2) - 2 + 10) > minHeight) {
            this.setHeight(requiredHeight);
         } else {
            this.setHeight(minHeight);
         }

         int textWidth;
         // Only the first line's width is checked against the maximum.
         if((textWidth = AppConfig2.smallFont.stringWidth(this.lines[0])) > maxWidth) {
            this.setWidth(textWidth + 10);
         } else {
            this.setWidth(maxWidth);
         }
      }
   }

   public final void paint(Graphics g) {
      int x = this.getX();
      int y = this.getY();
      int w = this.getWidth();
      int h = this.getHeight2();
      g.setColor(outlineColors[AppConfig.skin]);
      g.fillRoundRect(x, y, w, h, 10, 10);
      g.setColor(fillColors[AppConfig.skin]);
      g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 10, 10);
      int textYOffset = y + 5;
      int textHeight = AppConfig2.smallFont.getHeight();
      int requiredHeight;
      // When the text needs less than the minimum height, it is centered vertically using one
      // line's height.
      if((requiredHeight = this.lines.length * (textHeight + 2) - 2 + 10) < minHeight) {
         this.setHeight(h);
         textYOffset = y + (h - textHeight) / 2;
      }

      int centerX = x + w / 2;
      g.setColor(textColors[AppConfig.skin]);
      g.setFont(AppConfig2.smallFont);

      for(int line = 0; line < this.lines.length; ++line) {
         g.drawString(this.lines[line], centerX, textYOffset + line * (AppConfig2.smallFont.getHeight() + 2), 17);
      }

      --this.timer;
      // Reaching zero hides the toast on the tenth paint after it was shown and flags the canvas
      // for repaint.
      if(this.timer == 0) {
         this.setVisible(false);
         MainCanvas.repaintNeeded = true;
      }

   }

   public final void setVisible(boolean visible) {
      super.setVisible(visible);
      if(visible) {
         this.timer = 10;
      }

   }
}
