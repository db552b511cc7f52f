/*
 * A one-line text row that can be drawn with a small dot prefix, a bold font and a skin-coloured
 * rounded highlight when focused. When focused text is wider than the room left for it, it is
 * scrolled with TextUtil.scrollText, and the new offset is stored in the shared static
 * scrollOffset. paint always draws the row. draw repeats paint's layout but draws only the
 * scrolling case and reports whether it drew.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextItem extends Component {
   private Image image = null;
   private String text = null;
   private Image icon = null;
   private int defaultColor = 2918342;
   /**
    * Each palette has three entries and is indexed by AppConfig.skin, so the skin value must be 0,
    * 1 or 2.
    */
   private static int[] selectedColors = new int[]{0, 15062188, 3102050};
   private static int[] focusColors = new int[]{0, 5974537, 5996938};
   private static int[] borderColors = new int[]{3975127, 15658717, 3359829};
   private static int[] innerColors = new int[]{1048575, 14271886, 1980203};
   private static int[] highlightColors = new int[]{15399167, 16185057, 2245700};

   /**
    * The argument is ignored; the default text colour is always set to 0, which is black.
    */
   public final void clearColor(int value) {
      this.defaultColor = 0;
   }

   public final void setText(String text) {
      this.text = text;
   }

   public final void paint(Graphics g) {
      // This skin colour survives only if a property lookup below throws; otherwise it is replaced
      // by font-color or defaultColor.
      int color = selectedColors[AppConfig.skin];
      boolean pointPrefix = false;

      try {
         String fontColor = (String)this.getProperty("font-color");
         String prefix = (String)this.getProperty("prefix");
         String fontStyle = (String)this.getProperty("font-style");
         pointPrefix = prefix != null && prefix.equals("point");
         // Choosing Bold replaces the font field itself, so later paints stay bold even if the
         // style property changes.
         this.font = fontStyle != null && fontStyle.equals("Bold")?this.boldFont:this.font;
         // font-color is read as hex; for example "FF0000" gives 16711680.
         color = fontColor != null?Integer.parseInt(fontColor, 16):this.defaultColor;
      } catch (Exception e) {
      }

      // Three rounded rectangles, each inset by one more pixel, form the focus box, and the text
      // then takes the focus colour.
      if(this.isFocused() && this.isTouchable()) {
         int itemHeight = this.getHeight2();
         g.setColor(borderColors[AppConfig.skin]);
         g.fillRoundRect(this.x, this.y, this.width, itemHeight, 5, 5);
         g.setColor(innerColors[AppConfig.skin]);
         g.fillRoundRect(this.x + 1, this.y + 1, this.width - 2, itemHeight - 2, 5, 5);
         g.setColor(TextItem.highlightColors[AppConfig.skin]);
         g.fillRoundRect(this.x + 2, this.y + 2, this.width - 4, itemHeight - 4, 5, 5);
         color = focusColors[AppConfig.skin];
      }

      int left = this.x + 4;
      if(pointPrefix) {
         int dotX = left + 3;
         // The 3x3 red dot is centred vertically, and the text starts 8 pixels after it.
         int dotY = this.y + this.getHeight2() / 2 - 1;
         g.setColor(16711680);
         g.fillRect(dotX, dotY, 3, 3);
         left = dotX + 8;
      }

      int textX = left + 2;
      int textY = this.y + (this.getHeight2() - this.font.getHeight()) / 2;
      // Example: with x=0 and width=100 and no prefix, textX is 6 and available is 100-6-4=90;
      // with the prefix, left is 15, textX is 17 and available is 79.
      int available = this.width - (textX - this.x) - 4;
      g.setColor(color);
      g.setFont(this.font);
      this.saveClip(g);
      // Only the horizontal extent of the clip is narrowed; the existing vertical clip is kept and
      // the whole clip is restored afterwards.
      g.setClip(textX, g.getClipY(), available, g.getClipHeight());
      if(g.getFont().stringWidth(this.text) > available && this.isFocused()) {
         scrollOffset = TextUtil.scrollText(g, this.text, textX, textY, available, scrollOffset, this.font);
      } else {
         // Anchor 20 is Graphics.TOP|LEFT.
         g.drawString(this.text, textX, textY, 20);
      }

      this.restoreClip(g);
   }

   /**
    * Unlike paint, this also requires the item to be touchable, and it fills the whole row with
    * the highlight palette colour before drawing the focus box.
    */
   public final boolean draw(Graphics g) {
      boolean pointPrefix = false;

      try {
         String prefix = (String)this.getProperty("prefix");
         String fontStyle = (String)this.getProperty("font-style");
         pointPrefix = prefix != null && prefix.equals("point");
         this.font = fontStyle != null && fontStyle.equals("Bold")?this.boldFont:this.font;
      } catch (Exception e) {
         ;
      }

      int left = this.x + 4;
      if(pointPrefix) {
         // These are the same offsets paint uses: 3 to the dot and 8 after it, so both methods
         // agree on the text area.
         left = left + 3 + 8;
      }

      int textX = left + 2;
      int available = this.width - (textX - this.x) - 4;
      if(this.font.stringWidth(this.text) > available && this.isFocused() && this.isTouchable()) {
         g.setColor(AppConfig2.highlightPalette[AppConfig.skin]);
         g.fillRect(this.x, this.y, this.getWidth(), this.getHeight2());
         int itemHeight = this.getHeight2();
         g.setColor(borderColors[AppConfig.skin]);
         g.fillRoundRect(this.x, this.y, this.width, itemHeight, 5, 5);
         g.setColor(innerColors[AppConfig.skin]);
         g.fillRoundRect(this.x + 1, this.y + 1, this.width - 2, itemHeight - 2, 5, 5);
         g.setColor(TextItem.highlightColors[AppConfig.skin]);
         g.fillRoundRect(this.x + 2, this.y + 2, this.width - 4, itemHeight - 4, 5, 5);
         g.setColor(focusColors[AppConfig.skin]);
         int textY = this.y + (this.getHeight2() - this.font.getHeight()) / 2;
         scrollOffset = TextUtil.scrollText(g, this.text, textX, textY, available, scrollOffset, this.font);
         return true;
      } else {
         return false;
      }
   }

   public final int getHeight2() {
      // The height comes from the font plus 8 pixels of padding; a value given to setHeight is not
      // used here, although containsPoint still reads the field.
      return Math.max(0, this.font.getHeight()) + 8;
   }

   /**
    * An item with no text reports itself as inactive.
    */
   public final boolean isActive() {
      if(this.text != null) {
         return true;
      } else {
         return false;
      }
   }
}
