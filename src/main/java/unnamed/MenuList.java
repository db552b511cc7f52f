/*
 * Lays out child widgets in a single horizontal row and lets left and right key releases move
 * focus among the touchable children. paint places each child at a running x on the list's y and
 * gives children with no height the list's own height. getHeight2 works out the list's height
 * lazily and then caches it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuList extends Container {
  private static int defaultHeight = AppConfig2.buttonHeight;
  
  private String title;
  
  private boolean autoSize;
  
  public boolean clipToVisible;
  
  private boolean heightCached;
  private boolean finished;
  
  public MenuList() {
    setTouchable(false);
  }

  /**
   * Searches outward from focusIndex and skips children that are not touchable. It does not wrap:
   * at either end it returns false and focus stays where it was.
   */
  public final boolean onKeyReleased(int paramInt) {
    int i, j;
    Component component;
    if (MainCanvas.isRightKey(paramInt)) {
      i = this.children.size();
      for (j = this.focusIndex + 1; j < i; j++) {
        component = (Component)this.children.elementAt(j);
        
        if (component.isTouchable()) {
          setFocused(component);
          this.focusIndex = j;
          this.focusedChild = component;
          return true;
        } 
      } 
    } else if (MainCanvas.isLeftKey(paramInt)) {
      for (j = this.focusIndex - 1; j >= 0; j--) {
        component = (Component)this.children.elementAt(j);
        
        if (component.isTouchable()) {
          setFocused(component);
          this.focusIndex = j;
          this.focusedChild = component;
          return true;
        } 
      } 
    } 
    
    return false;
  }

  public final void paint(Graphics paramGraphics) {

    if (this.title != null) {
      paramGraphics.setColor(Theme.getLineColor(this.title));

      // The title band extends 5 px left and 7 px right of the list's bounds. Its color comes from
      // Theme for the title string.
      paramGraphics.fillRect(
          getX() - 5, getY(), getWidth() + 5 + 7, 
          getHeight2());
    } 

    int i = this.children.size();
    
    int j = getX();
    
    int k = getHeight2();
    
    for (int m = 0; m < i; m++) {
      AbstractWidget abstractWidget = (AbstractWidget)this.children.elementAt(m);

      abstractWidget.setPosition(j, this.y);


      if (abstractWidget.getHeight2() <= 0) {
        // A child whose height is zero or negative takes the list's height before it is painted.
        abstractWidget.setHeight(k);
      }

      abstractWidget.paint(paramGraphics);

      // When clipToVisible is set and the list is not focused, only the first child is painted.
      if (this.clipToVisible && !isFocused()) {
        break;
      }

      // The next child starts after this child's width plus the value of its getIndex.
      j += abstractWidget.getWidth() + abstractWidget.getIndex();
    } 
  }

  /**
   * Moves the focused child to the list's y, keeping its x, then delegates to it. Returns false
   * when no child has focus.
   */
  public final boolean draw(Graphics paramGraphics) {

    if (this.focusedChild != null) {
      this.focusedChild.setPosition(this.focusedChild.x, this.y);
      return this.focusedChild.draw(paramGraphics);
    } 

    return false;
  }


  public final int getHeight2() {

    // Once cached, later changes to the children or to height are never reflected.
    if (this.heightCached)
      return this.height;


    // In auto-size mode, an explicit positive height wins; otherwise the tallest child's height is
    // used, or 0 if there are no children. Outside auto-size mode, a positive height is returned
    // without being cached.
    if (this.autoSize) {

      if (this.height > 0) {
        this.heightCached = true;
        return this.height;
      } 

      // Auto size: take the tallest child
      int i = this.children.size();
      int j = 0;

      for (int k = 0; k < i; k++) {
        int m = ((Component)this.children.elementAt(k)).getHeight2();
        if (m > j) {
          j = m;
        }
      } 
      
      this.height = j;
      this.heightCached = true;
    } else if (this.height <= 0) {

      this.height = defaultHeight;
      this.heightCached = true;



    } 

    return this.height;
  }

  public final void setTitle(String paramString) {
    this.title = paramString;
  }

  public final void setAutoSize(boolean paramBoolean) {
    this.autoSize = true;
  }

  public final boolean isFinished() {
    return this.finished;
  }

  public final void setFinished(boolean paramBoolean) {
    this.finished = true;
  }
}
