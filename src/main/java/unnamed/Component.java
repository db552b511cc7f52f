/*
 * A base UI element that holds a rectangle, regular and bold fonts, and flags for visibility,
 * focus, touch and press. Its input handlers do nothing and return false, meaning the event was
 * not handled; subclasses override them. draw paints and reports true. saveClip and restoreClip
 * let a subclass narrow the Graphics clip while painting and then put it back, so they must be
 * called in that order on the same instance. scrollOffset is static, so every component shares one
 * scroll position.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Component {
   public Font font;
   public Font boldFont;
   public int x;
   public int y;
   public int height;
   public int width;
   public static int scrollOffset = 0;
   private Hashtable properties;
   private Container parent;
   private boolean visible;
   protected boolean focused;
   private boolean touchable;
   private boolean pressed;
   private int savedClipX;
   private int savedClipY;
   private int savedClipWidth;
   private int savedClipHeight;

   public Component() {
      this.font = AppConfig2.smallFont;
      this.boldFont = AppConfig2.boldSmallFont;
      this.properties = null;
      this.visible = true;
      this.focused = false;
      this.touchable = true;
   }

   public void setX(int x) {
      this.x = x;
   }

   public final void setY(int y) {
      this.y = y;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public int getWidth() {
      return this.width;
   }

   public final void setWidth(int width) {
      this.width = width;
   }

   /**
    * Subclasses may override this to work out the height themselves; containsPoint reads the
    * height field directly, not this method.
    */
   public int getHeight2() {
      return this.height;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public void setFocused(boolean focused) {
      this.focused = focused;
   }

   public final boolean isFocused() {
      return this.focused;
   }

   public final void setTouchable(boolean touchable) {
      this.touchable = touchable;
   }

   public final boolean isTouchable() {
      return this.touchable;
   }

   /**
    * Goes through setFocused so that any subclass override of it still runs.
    */
   public void blur() {
      this.setFocused(false);
   }

   public void paint(Graphics g) {
   }

   /**
    * Subclasses override this to return false when they chose not to draw anything.
    */
   public boolean draw(Graphics g) {
      this.paint(g);
      return true;
   }

   /**
    * The clip is kept in instance fields, so a second save before a restore replaces the first
    * one.
    */
   protected final void saveClip(Graphics g) {
      this.savedClipX = g.getClipX();
      this.savedClipY = g.getClipY();
      this.savedClipWidth = g.getClipWidth();
      this.savedClipHeight = g.getClipHeight();
   }

   protected final void restoreClip(Graphics g) {
      g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
   }

   public boolean onKeyPressed(int keyCode) {
      return false;
   }

   public boolean onKeyReleased(int keyCode) {
      return false;
   }

   public boolean isActive() {
      return true;
   }

   public final boolean isPressed() {
      return this.pressed;
   }

   public final void setPressed(boolean pressed) {
      this.pressed = pressed;
   }

   /**
    * The bounds are half-open: with x=10 and width=20, px 10 through 29 is inside and 30 is
    * outside.
    */
   public final boolean containsPoint(int px, int py) {
      return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
   }

   public boolean onPointerPressed(int px, int py) {
      return false;
   }

   public final Container getParent() {
      return this.parent;
   }

   public final void setParent(Container parent) {
      this.parent = parent;
   }

   protected final Object getProperty(String key) {
      return this.properties.get(key);
   }
}
