package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Simple scrolling list class. Items come from an ItemSource when itemSrc is
 * non-null, otherwise from the container's children.
 */
public final class ScrollList extends Container {

    private int pad = 0;
    private int scrollY = 0;        // Scroll position in pixels
    private RequestFactory itemFactory = null;
    private ItemSource itemSrc = null;
    private int focusIndex = 0;     // Focused item index
    private int totalHeight = 0;    // Laid-out height of children
    private int ys = 0, yb = 0;
    /**
     * Returned by pointerInput when the event was handled without yielding a component. These are
     * separate instances, so a caller can tell them apart from a returned child.
     */
    private static Integer OK = new Integer(0);
    /**
     * Returned by pointerInput when the pointer hit neither a component nor an item.
     */
    private static Integer SCROLL = new Integer(-1);

    /** Create new display dynamic list using a data source and request factory. */
    public ScrollList(ItemSource anItemSrc, RequestFactory aFactory) {
        itemSrc = anItemSrc;
        itemFactory = aFactory;
        // Item-source mode uses 2 px gaps and no insets, since ys and yb stay 0.
        pad = 2;
    }

    public ScrollList() {
        pad = 0;
        // Child mode keeps a 5 px left and 7 px right inset, so width 100 lays children out 88 px
        // wide at x+5.
        ys = 5;
        yb = 7;
    }

    /** Perform layout. */
    public final void layoutItems() {
        // Offsets start at 0 relative to the content, not the screen; scrollY and y are applied
        // only when drawing.
        int y = 0;
        for (int i=0; i<children.size(); i++) {
            Component ii = (Component)children.elementAt(i);
            ii.setWidth(width-ys-yb);
            ii.setPosition(x+ys,y);
            y += ii.getHeight2()+pad;
        }
        // Cached for key handling in child mode, so layoutItems must run again after children
        // change or resize.
        totalHeight = getContentHeight();
    }

    /** Paint selected child only. */
    public final boolean paintFocused(Graphics g) {
        if (getItemCount()==0) return false;

        // Compute focused item draw position
        int yp = y + (getItemOffset(focusIndex)-scrollY);
        if (yp<0 || yp>y+height) return false;

        if (itemSrc != null) {
            // Create dynamically from ItemSource
            Component ii;
            // Factory items are throwaway components built in the focused state; saving and
            // restoring their y mirrors the child branch.
            int y2 = (ii = itemFactory.createRequest(itemSrc.getItem(focusIndex),true)).y;
            ii.setPosition(x+pad+ys,yp);
            ii.setWidth(width - 2-2*pad);
            boolean ret = ii.draw(g);
            ii.setPosition(x+pad+ys,y2);
            return ret;
        } else {
            // Otherwise lay out from existing children
            Component ii;
            // The child is moved to its screen position only while drawing and then put back. In
            // child mode getItemOffset reads child.y as the content offset, so skipping the
            // restore would corrupt every later offset and scroll computation.
            int y2 = (ii = (Component)children.elementAt(focusIndex)).y;
            ii.setPosition(x+ys,yp);
            ii.setWidth(width-ys-yb);
            boolean ret = ii.draw(g);
            ii.setPosition(x+ys,y2);
            return ret;
        }
    }

    /** Paint list independent of focus. */
    public final void paint(Graphics g) {
        if (getItemCount()==0) return;
        saveClip(g);
        g.setClip(x,y,width,height);

        // Start drawing at the top visible item
        int index = findTopVisibleIndex(),
                yp = y + (getItemOffset(index)-scrollY);

        int itemCount;
        int w2;
        if (itemSrc != null) { itemCount = itemSrc.getCount(); w2 = width-ys-yb-2; }
        else { itemCount = children.size(); w2 = width-ys-yb; }

        // Stops at the first item whose top lies below the view, so at most one partly visible
        // item is drawn past the bottom edge.
        while (index<itemCount && yp<y+height) {
            Component ii;
            if (children.size()==0 && itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(index), index==focusIndex);
            else ii = (Component)children.elementAt(index);

            int y2 = ii.y;
            ii.setPosition(x+pad+ys,yp);
            ii.setWidth(w2-pad-pad);

            // Catch draw errors
            if (ii.isActive()) {
                // A failing child is skipped rather than aborting the whole list. The clip is
                // reset because the child may have changed it before throwing.
                try {
                    ii.paint(g);
                } catch (Exception e) {
                    g.setClip(x,y,width,height);
                }
            }

            ii.setPosition(x+pad+ys,y2);

            index++; yp += ii.getHeight2()+pad;
        }
        restoreClip(g);

        // Draw scrollbar
        int total = getContentHeight();
        if (total > height) {
            // The thumb height is proportional to the visible share, at least 5 px. With height
            // 100 and total 400 the thumb is 25 px, and at the largest scrollY of 300 it sits at
            // y+75. The total > height check keeps the divisor positive.
            int height2 = Math.max(5, height*height/total);
            int x2 = x+width-3, y2 = y+(height-height2)*scrollY/(total-height);
            g.setColor(AppConfig2.tabPalette[AppConfig.skin]);
            g.fillRect(x2,y,3,height);

            g.setColor(AppConfig2.buttonPalette[AppConfig.skin]);
            g.fillRect(x2,y2,3,height2);
        }
    }

    /** Select entry under pointer position; return true if one was selected. */
    private boolean selectUnderPointer() {
        if (getItemCount()==0) return false;
        // Start at the top visible item
        int index = findTopVisibleIndex(),
                yp = y + (getItemOffset(index)-scrollY),
                itemCount;
        int w2;
        if (itemSrc != null) { itemCount = itemSrc.getCount(); w2 = width-ys-yb-2; }
        else { itemCount = children.size(); w2 = width-ys-yb; }
        // Search visible items for the one under the pointer
        while (index<itemCount && yp<y+getHeight2()) {
            // Get component
            Component ii;
            if (children.size()==0 && itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(index),index==focusIndex);
            else ii = (Component)children.elementAt(index);

            // Only touchable items can take focus from a tap; hits on other items fall through to
            // the next item.
            if(MainCanvas.isPointerInRect(x+pad+ys,yp,w2-pad-pad,ii.getHeight2()) && ii.isTouchable()) {
                setFocusIndex(index);
                if (ii instanceof MenuList) ((MenuList)getItem(index)).focusMatching();
                return true;
            }
            yp += ii.getHeight2()+pad;
            index++;
        }
        return false;
    }

    /** Handle default container operations;
     * update scroll position and focus or pass event to selected child. */
    public final boolean handleKey(int key2) {
        // Exceptions from Container's key handling are swallowed, and the key then falls through
        // to list navigation.
        try {
            // Let Container handle the key first when items are children
            if (itemSrc == null && super.onKeyReleased(key2)) return true;
        } catch (Exception e) {
        }

        if (MainCanvas.isUpKey(key2)) {
            // Search backward for preceding touchable child
            if (getItemCount()==0) return false;
            // The loop starts at the focused item itself. If that item reaches above the view, the
            // list scrolls up 20 px per press before focus may move on.
            for (int index = focusIndex; index>=0; index--) {
                int itemTop = getItemOffset(index);

                Component ii;
                if (itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(index),false);
                else ii = (Component)children.elementAt(index);

                // Set previous focus if item is touchable
                if (ii.isTouchable() && index != focusIndex) {
                    focusIndex = index;
                    if (children.size()>0) setFocused(ii);
                    // Adjust scrollY if item protrudes from top
                    int focusTop = getItemOffset(focusIndex);
                    scrollY = Math.min(scrollY,focusTop);

                    // The Container field scrollOffset is zeroed whenever focus moves by key.
                    scrollOffset=0; return true;
                } else if (itemTop<scrollY) {
                    // Item starts above view: scroll up a step
                    scrollY -= 20;
                    scrollY = Math.max(scrollY,0);
                    return true;
                }
            }
            return false;
        }
        else if (MainCanvas.isDownKey(key2)) {
            // Search forward for next touchable child
            int max = getItemCount();
            // Like up, a tall focused item ending below the view is scrolled 20 px per press
            // before the next item gets focus.
            for (int index = focusIndex; index<max; index++) {
                int itemTop = getItemOffset(index);

                Component ii;
                if (itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(index),false);
                else ii = (Component)children.elementAt(index);

                // Set next focus if item is touchable
                if (ii.isTouchable() && index != focusIndex) {
                    focusIndex = index;
                    if (children.size()>0) setFocused(ii);
                    // Adjust scrollY if item protrudes from bottom
                    int focusBottom = ii.getHeight2() + getItemOffset(focusIndex);
                    scrollY = Math.max(scrollY,focusBottom-getHeight2());

                    scrollOffset=0; break;
                } else if (itemTop+ii.getHeight2() > scrollY+getHeight2()) {
                    // Item ends below view: scroll down a step
                    scrollY += 20;
                    // Clamps to the largest scroll that still fills the view.
                    if (children.size()==0 && itemSrc != null) scrollY = Math.min(scrollY, getContentHeight()-getHeight2());
                    else scrollY = Math.min(scrollY, totalHeight-getHeight2());
                    break;
                }
            }

            // Down is always consumed, even when neither focus nor scroll changed.
            return true;
        }
        else if (key2==Canvas.KEY_NUM3) {
            return resetScrollAndFocus();
        }
        else if (key2==Canvas.KEY_NUM1) {
            // Scroll up one page, update focus to reflect top item.
            int itemCount;
            if ((itemCount = getItemCount()) == 0) return false;
            boolean ret = false;
            // Quick escape if top reached
            if (scrollY==0) return resetScrollAndFocus();

            // Find index at top of page
            int ind2 = findTopVisibleIndex();

            Component ii;
            if (itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(ind2),false);
            else ii = (Component)children.elementAt(ind2);

            int newTop = getItemOffset(ind2), newBot = newTop+ii.getHeight2();
            // The top item counts as already passed when its bottom, less half the height it has
            // beyond one small-font line, is at or above scrollY. Only items under 50 px qualify.
            // For a 30 px item with a 14 px font the margin is 8 px.
            if (newBot - (ii.getHeight2()-AppConfig2.smallFont.getHeight())/2 <= scrollY && ii.getHeight2()<50) {
                ind2++; newTop = getItemOffset(ind2);
            }
            // The new page ends where the top item ended, so that item stays in view at the
            // bottom.
            int pageTop = newTop+ii.getHeight2()-getHeight2();
            scrollY = Math.max(0,pageTop);

            // Page reaches the top: start from the item at the bottom edge of the view
            if (pageTop<0) {
                // When the page would pass the top, scrollY is 0 and the search begins at the item
                // under the bottom edge. It defaults to item 0 if no item covers that edge.
                int bottom = scrollY+getHeight2(), yt = 0;
                ind2 = 0;
                if (itemSrc != null) {
                    for (int i=0; i<itemSrc.getCount(); i++) {
                        int h = itemFactory.createRequest(itemSrc.getItem(i),i==focusIndex).getHeight2() + pad;
                        if (bottom >= yt && bottom < yt + h) { ind2 = i; break; }
                        yt += h;
                    }
                } else {
                    for (int i=0; i<children.size(); i++) {
                        int h = ((Component)children.elementAt(i)).getHeight2() + pad;
                        if (bottom >= yt && bottom < yt + h) { ind2 = i; break; }
                        yt += h;
                    }
                }
            }
            // Search backward for a touchable item lying fully inside the view
            for (int index = ind2; index>=0; index--) {
                if (itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(index),false);
                else ii = (Component)children.elementAt(index);

                int y2 = getItemOffset(index);
                // Focus moves only to an item lying fully inside the new view; if none exists
                // focus is left unchanged.
                if (ii.isTouchable() && y2>=scrollY && y2+ii.getHeight2()<=scrollY+getHeight2()) {
                    focusIndex = index; ret = true;
                    // Set position within view area
                    if (isFocused() && children.size()>0) setFocused(ii);
                    if (y2+ii.getHeight2() > scrollY+getHeight2())
                        scrollY += y2+ii.getHeight2()-scrollY-getHeight2();
                    break;
                }
            }
            return ret;
        }
        else if (key2==Canvas.KEY_NUM4) {
            // Scroll down one page, update focus to reflect top item.
            int itemCount;
            // An empty list still consumes the key.
            if ((itemCount = getItemCount()) == 0) return true;

            boolean ret = false;

            // Quick escape if bottom reached
            int bottom = scrollY+getHeight2();
            int total = totalHeight;
            if (itemSrc != null) total = getContentHeight();
            if (bottom >= total) { focusLast(); return true; }

            // Find the item cut by the bottom edge of the view
            for (int index = focusIndex; index<itemCount; index++) {
                int itemTop = getItemOffset(index);
                Component ii;
                if (itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(index), false);
                else ii = (Component)children.elementAt(index);

                if (bottom > itemTop && bottom <= itemTop+ii.getHeight2()) {
                    // Start from the previous item if less than half of this one is visible
                    if (itemTop+(ii.getHeight2()-AppConfig2.smallFont.getHeight())/2 >= bottom)
                        itemTop = getItemOffset(Math.max(0,index-1));
                    // Do movement to full screen of items
                    scrollY = Math.min(itemTop, total-getHeight2());
                    // Focus first touchable item fully inside the view
                    int ind2 = findTopVisibleIndex();
                    // Heights are summed from the top visible item without gaps to decide whether
                    // a candidate fits in the view.
                    int yh = 0;
                    while (yh<getHeight2() && ind2<itemCount) {
                        if (itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(ind2),false);
                        else ii = (Component)children.elementAt(ind2);
                        if (ii.isTouchable() && yh+ii.getHeight2() <= getHeight2() && getItemOffset(ind2)>=scrollY) {
                            focusIndex = ind2; ret = true;
                            if (isFocused() && children.size()>0) setFocused(ii);
                            break;
                        }
                        yh += ii.getHeight2(); ind2++;
                    }
                    break;
                }
            }

            return true;
        }
        else if (key2==Canvas.KEY_NUM6) { focusLast(); return true; }
        else return false;
    }

    /** Reset scroll and focus; return true for modified state. */
    public final boolean resetScrollAndFocus() {
        boolean ret = true;
        int oldScroll = scrollY, oldFocus = focusIndex;

        scrollY = 0;
        focusIndex = 0;
        // If no touchable item lies within the first screen, focus stays on item 0.
        int y = scrollY, index = 0, itemCount = getItemCount();
        while (y<getHeight2() && index<itemCount) {
            Component ii;
            if (itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(index),false);
            else ii = (Component)children.elementAt(index);

            if (!ii.isTouchable()) { index++; y += ii.getHeight2(); continue; }
            // Focus first touchable item
            focusIndex = index;
            if (isFocused() && children.size()>0) {
                setFocused(ii);
            }
            break;
        }
        // Reports a change unless the list was already at the top with the same focus.
        if (oldScroll==0 && oldFocus==focusIndex) ret = false;
        return ret;
    }

    /** Clear any selected item; return true for modified state. */
    public final boolean clearSelection() {
        if (pendingFocus==null) return false;
        // Find index of selected item among children, -1 if absent
        int index = 0;
        Enumeration e = children.elements();
        while (e.hasMoreElements() && pendingFocus != (Component)e.nextElement()) index++;
        if (index == children.size()) index = -1;
        setFocusIndex(index);
        pendingFocus=null;
        return true;
    }

    private int getItemCount() {
        return (itemSrc==null)?children.size():itemSrc.getCount();
    }

    /** Set scroll and focus index to last item. */
    private void focusLast() {
        if (getItemCount()==0) return;
        // Set focus to last item and scrollY to total height, minus list height
        int total = (itemSrc!=null)?getContentHeight():totalHeight;
        // If no touchable item is found in view, focus stays on the last item even when that item
        // is not touchable.
        focusIndex = (itemSrc==null)?children.size()-1:itemSrc.getCount()-1;
        // Content shorter than the view keeps scrollY at 0.
        scrollY = ((total>getHeight2())?total-getHeight2():0);
        int y = total;
        // Item 0 is never checked here, because the loop stops at i > 0.
        for (int i=focusIndex; y>scrollY && i>0; i--) {
            Component ii;
            if (itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(i),false);
            else ii = (Component)children.elementAt(i);

            // Focus last touchable item in view
            if (ii.isTouchable()) {
                focusIndex = i;
                if (children.size()>0) setFocused(ii);
                return;
            }

            y -= ii.getHeight2();
        }
    }

    public final int getFocusIndex() {
        return focusIndex;
    }

    /** Set focused item index and scroll it into view. */
    public final void setFocusIndex(int index) {
        int max = getItemCount();

        // Range check
        if (index<0 || index >= max) return;

        // Update focus
        focusIndex = index;
        // Full scroll if selecting first item
        if (index==0) { scrollY=0; }
        else {
            // Get anchor top, height
            int itemTop = getItemOffset(index), itemHeight;
            if (itemSrc != null) itemHeight = itemFactory.createRequest(itemSrc.getItem(index),false).getHeight2();
            else {
                Component ii;
                itemHeight = (ii = (Component)children.elementAt(index)).getHeight2();
            }

            // An item ending below the view is scrolled so its top aligns with the view top,
            // capped at the largest scroll. With content 400, view 100 and item top 350, scrollY
            // becomes 300.
            if (itemTop+itemHeight > scrollY+getHeight2()) {
                // Scroll component bottom into view
                scrollY = Math.min(itemTop, ((itemSrc!=null)?getContentHeight():totalHeight)-getHeight2());
            } else if (itemTop < scrollY) {
                // Scroll component top
                scrollY = itemTop;
                scrollY = Math.max(scrollY, 0);
            }
        }

        // In item-source mode there are no children to focus, so only the index changes.
        if (children.size()>0) setFocused((Component)children.elementAt(index));
    }

    /** Get child at index, or null if out of range. */
    public final Component getItem(int i) {
        // Children only; in item-source mode this always returns null.
        if (i<0 || i>=children.size())  return null;
        return (Component)children.elementAt(i);
    }

    /** Return index at top of scrolled position. */
    private int findTopVisibleIndex() {
        // Callers check the item count first, so -1 is never used as an index.
        if (getItemCount()==0) return -1;
        int y = 0;

        if (itemSrc != null) {
            for (int i=0; i<itemSrc.getCount(); i++) {
                // Dynamically get height from request
                Component ii;
                ii = itemFactory.createRequest(itemSrc.getItem(i),i==focusIndex);
                int height = ii.getHeight2() + pad;
                // Ranges are half-open and each gap belongs to the item above it.
                if (scrollY >= y && scrollY < y + height) {
                    return i;
                }
                y += height;
            }
        } else {
            for (int i=0; i<children.size(); i++) {
                // Use child heights
                Component ii;
                ii = (Component)children.elementAt(i);
                int height = ii.getHeight2() + pad;
                if (scrollY >= y && scrollY < y + height) {
                    return i;
                }
                y += height;
            }
        }

        // Failsafe
        return 0;
    }

    /** Return pixel offset for specified item. */
    private int getItemOffset(int itemIndex) {
        if (getItemCount()==0) return 0;
        if (itemSrc != null) {
            int y = 0;
            for (int i=0; i<itemSrc.getCount(); i++) {
                // An index at or past the count falls through to 0.
                if (i == itemIndex) {
                    return y;
                }
                // Dynamically get height from request
                Component ii;
                // The focused item is measured in its focused state, so offsets after it include
                // that height.
                ii = itemFactory.createRequest(itemSrc.getItem(i),i==focusIndex);
                y += ii.getHeight2() + pad;
            }
            // Failsafe
            return 0;
        } else {
            Component ii;
            // Valid only after layoutItems and outside a draw, where the child's y is temporarily
            // a screen coordinate.
            return (ii = (Component)children.elementAt(itemIndex)).y;
        }
    }

    /** Returns total content height in pixels without viewport offset. */
    private int getContentHeight() {
        if (getItemCount()==0) return 0;
        int y = 0;

        if (itemSrc != null) {
            // Return simulated layout total
            for (int i=0; i<itemSrc.getCount(); i++) {
                // Dynamically get height from request
                Component ii;
                // Every item is measured unfocused here.
                ii = itemFactory.createRequest(itemSrc.getItem(i),false);
                y += (ii.getHeight2() + pad);
            }
        } else {
            // Return actual layout total
            for (int i=0; i<children.size(); i++) {
                // Use child heights
                Component ii;
                ii = (Component)children.elementAt(i);
                y += (ii.getHeight2() + pad);
            }
        }

        return y;
    }

    /** Set the focus flag directly when focusing; otherwise let Container handle it. */
    public final void setFocused(boolean value) {
        // Focusing only sets the flag, without Container's focus handling.
        if (value) focused = true;
        else super.setFocused(value);
    }

    /** Handle pointer input.
     * At the right edge, set scroll position proportionally to the pointer.
     * Otherwise return the focused labeled component if hit,
     * else select the item under the pointer. */
    public final Object pointerInput() {
        // The rightmost tenth of the width acts as the scrollbar.
        if (MainCanvas.pointerX >= x+width-(width/10)) {
            // Scrollbar area: scroll by pointer position
            int total = (itemSrc!=null)?getContentHeight():totalHeight;
            // The pointer position maps proportionally onto the content. With height 100 and total
            // 400, a tap 50 px below the top gives dTap 200. Taps in the first or last view-height
            // snap to the top or the bottom.
            int dTap = (MainCanvas.pointerY-y)*total/height;
            if (dTap<=height) scrollY=0;
            else if (total-dTap<height) scrollY=total-height;
            else scrollY=dTap;
            return OK;
        } else {
            Component ii;
            if (children.size()==0 && itemSrc != null) ii = itemFactory.createRequest(itemSrc.getItem(focusIndex),true);
            else ii = getFocused();

            if (ii == null) {
                if (selectUnderPointer()) return OK;
                return SCROLL;
            }
            int xa = ii.x, ya = ii.y, wa = ii.width, ha = ii.getHeight2();

            if (children.size()==0 && itemSrc != null) {
                // Derive position from focus offset to the top visible item
                int index = findTopVisibleIndex();
                // This assumes every item has the focused item's height. With top item 3, focus 5
                // and height 20, the item is placed at y+40; focus above the top clamps to the top
                // row.
                xa = x; index = focusIndex-index; if (index < 0) index=0;
                ya = y+index*ha;
                wa = ii.width;
            } else if (!(ii instanceof Labeled)) {
                // Follow focused children down to a labeled component
                while (ii instanceof Container && !(ii instanceof Labeled))  {
                    // A container without a focused child leaves ii null, which ends the loop and
                    // makes the hit test below fail.
                    if ((ii = ((Container)ii).getFocused())!=null) {
                        xa = ii.x; ya = ii.y; wa = ii.width; ha = ii.getHeight2();
                    }
                }
            } else {
                // Labeled child: shift by list position and scroll
                ya = ii.y+y-scrollY;
            }

            if (ii != null && MainCanvas.isPointerInRect(xa,ya,wa,ha)) {
                return ii;
            }
            if (selectUnderPointer()) return OK;
            return SCROLL;
        }
    }
}
