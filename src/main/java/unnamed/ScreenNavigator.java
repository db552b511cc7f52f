/*
 * Keeps an indexed stack of screens in a ScrollList created on first insert, plus a free-form
 * attribute table and a title string. Insert, remove and lookup catch and print any exception
 * instead of throwing it. A bad index therefore leaves the stack unchanged, or getScreen returns
 * null.
 */
package unnamed;

import java.util.Hashtable;

public final class ScreenNavigator {
   public ScrollList stack;
   public int currentIndex = -1;
   private Hashtable attributes = new Hashtable();
   private String title = "";

   public final void setAttribute(Object key, Object value) {
      this.attributes.put(key, value);
   }

   public final Object getAttribute(Object key) {
      return this.attributes.get(key);
   }

   public final void insert(Component screen, int index) {
      try {
         if(this.stack == null) {
            this.stack = new ScrollList();
         }

         this.stack.insertChild(index, screen);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void remove(int index) {
      try {
         this.stack.children.removeElementAt(index);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final Component getScreen(int index) {
      Object result = null;

      try {
         result = this.stack.getItem(index);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return (Component)result;
   }

   public final int size() {
      // A navigator that has never had a screen inserted reports size 0 instead of failing.
      return this.stack == null ? 0 : this.stack.children.size();
   }

   public final void setTitle(String title) {
      this.title = title;
   }

   public final String getTitle() {
      return this.title;
   }
}
