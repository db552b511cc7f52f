/*
 * Draws a color settings panel with a title bar and two rows of color swatches, one for text color
 * and one for background color. It tracks which of the two groups has focus and which swatch is
 * selected in each group. Up and down keys switch the group, left and right keys cycle the
 * selection, and pointer taps pick a swatch directly. paint and selectAtPointer each work out the
 * same layout on their own, so a change to one must be mirrored in the other. The getters and
 * setters translate between palette color values and selected indices.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorSettingsPanel extends Component {
  private int minRowHeight = 16;
  /**
   * The small font's height, but at least minRowHeight, plus 4. A 12 px font gives 20 and an 18 px
   * font gives 22. minRowHeight is declared above so it is already set when this initializer runs.
   */
  private int rowHeight = ((AppConfig2.smallFont.getHeight() < minRowHeight) ? minRowHeight : AppConfig2.smallFont.getHeight()) + 4;
  
  private int margin = 6;
  private int gap = 6;
  private int textPadding = margin + 4;
  
  private String titleText = "\u989c\u8272\u8bbe\u7f6e";
  private String textColorLabel = "\u6587\u5b57\u989c\u8272";
  private String backgroundColorLabel = "\u80cc\u666f\u989c\u8272";


  /**
   * Index into selectedIndices and colorOptions: 0 is the text color group and 1 is the background
   * group.
   */
  private int focusedGroup = 0;


  /**
   * One selected swatch index per group, with the same group order as colorOptions.
   */
  private int[] selectedIndices = { 0, 0 };


  private int[][] colorOptions = { AppConfig2.nightPalette, AppConfig2.dayPalette };





  /**
   * These three tables are indexed by AppConfig.skin, so the skin must be 0, 1 or 2.
   */
  private static final int[] borderColors = { 0x699B, 0x000000, 0x152B2E };
  

  private static final int[] focusColors = { 0x3CA7D7, 0xFF0000, 0x87BDC9 };
  

  private static final int[] unfocusedColors = { 0xFFFFFF, 0xFF0000, 0x87BDC9 };

  public ColorSettingsPanel() {





  }

  public final void setHeight(int height) {

    // Enforces a minimum of six row heights, enough for the title, the gap and four content rows.
    // With rowHeight 20, any request below 120 becomes 120.
    if (height < 6 * this.rowHeight) {
      this.height = 6 * this.rowHeight;
    } else {
      this.height = height;
    } 
  }

  public final void paint(Graphics paramGraphics) {
    int width = getWidth();
    int height = getHeight2();


    paramGraphics.setColor(AppConfig2.shelfPalette[AppConfig.skin]);
    paramGraphics.fillRect(this.x, this.y, width, height);

    int rowHeight = this.rowHeight;
    int rowX = this.x + this.margin;
    int rowY = this.y + this.gap;
    int rowWidth = getWidth() - (this.margin << 1);

    paramGraphics.setColor(AppConfig2.listPalette[AppConfig.skin]);
    paramGraphics.fillRoundRect(rowX, rowY, rowWidth, rowHeight, 8, 8);

    int textX = this.x + this.textPadding;
    int textY = rowY + (rowHeight - this.font.getHeight()) / 2;

    paramGraphics.setColor(AppConfig2.whitePalette[AppConfig.skin]);
    paramGraphics.drawString(this.titleText, textX, textY, 20);




    // Below the title row and gap, the four content rows (label, swatches, label, swatches) are
    // centered in the leftover height. With y 0, rowHeight 20, gap 6 and height 150:
    // 0+20+6+(150-20-6-80)/2 = 48.
    int startY = this.y + this.rowHeight + this.gap + (getHeight2() - this.rowHeight - this.gap - (this.rowHeight << 2)) / 2;





    int panelWidth = getWidth() - 10;
    // Insets the swatch band 5 px on each side. selectAtPointer hard-codes this as x+5.
    int offset = this.x + (getWidth() - panelWidth) / 2;




    paramGraphics.setColor(AppConfig2.grayPalette[AppConfig.skin]);
    paramGraphics.setFont(this.font);
    paramGraphics.drawString(this.textColorLabel, textX, startY
        + (this.rowHeight - this.font.getHeight()) / 2, 20);
    paramGraphics.drawString(this.backgroundColorLabel, textX, startY
        + (this.rowHeight << 1) + (
        this.rowHeight - this.font.getHeight()) / 2, 20);



    for (int i = 0; i < 2; i++) {
      // Swatch rows are content rows 1 and 3, so i=0 gives startY+rowHeight and i=1 gives
      // startY+3*rowHeight. The labels drawn above occupy rows 0 and 2.
      int sectionY = startY + (1 + (i << 1)) * this.rowHeight;
      int[] colors = this.colorOptions[i];
      int selectedIndex = this.selectedIndices[i];
      boolean isFocused = (this.focusedGroup == i);

      if (isFocused) {
        paramGraphics.setColor(AppConfig2.pageBgPalette[AppConfig.skin]);
        paramGraphics.fillRoundRect(offset, sectionY, panelWidth, this.rowHeight, 4, 4);
      }








      int itemWidth = 16;
      int itemGap = 12;


      // Use smaller swatches when the default ones don't fit the row
      if (colors.length * (itemWidth + itemGap) > panelWidth - 6) {
        itemWidth = 10;
        itemGap = 8;
      }

      // The row is centered horizontally. Five small swatches take 5*10+4*8 = 90 px.
      int totalWidth = colors.length * itemWidth + (colors.length - 1) * itemGap;
      int startX = offset + (panelWidth - totalWidth) / 2;
      int startYOffset = sectionY + (this.rowHeight - itemWidth) / 2;

      for (int k = 0; k < colors.length; k++) {
        int xOffset = startX + k * (itemWidth + itemGap);


        // The selected swatch gets a halo 2 px wider on each side. It uses focusColors when its
        // group has focus and unfocusedColors otherwise.
        if (selectedIndex == k && isFocused) {
          paramGraphics.setColor(focusColors[AppConfig.skin]);
          paramGraphics.fillRoundRect(xOffset - 2, startYOffset - 2, itemWidth + 4, itemWidth + 4, 6, 6);
        } else if (selectedIndex == k) {
          paramGraphics.setColor(unfocusedColors[AppConfig.skin]);
          paramGraphics.fillRoundRect(xOffset - 2, startYOffset - 2, itemWidth + 4, itemWidth + 4, 6, 6);
        }



        // Drawn as a full square in the border color, with the palette color inset 1 px on every
        // side on top of it.
        paramGraphics.setColor(borderColors[AppConfig.skin]);
        paramGraphics.fillRect(xOffset, startYOffset, itemWidth, itemWidth);

        paramGraphics.setColor(colors[k]);
        paramGraphics.fillRect(xOffset + 1, startYOffset + 1, itemWidth - 2, itemWidth - 2);
      } 
    } 
  }

  /**
   * Hit-tests with paint's layout arithmetic. On a hit it focuses that swatch's group, selects the
   * swatch and returns true. If no swatch is under the pointer, it returns false and changes
   * nothing.
   */
  public final boolean selectAtPointer() {
    int startY = this.y + this.rowHeight + this.gap + (
      getHeight2() - this.rowHeight - this.gap - (this.rowHeight << 2)) / 2;
    int offset = this.x + 5;
    
    int itemWidth = 16;
    int itemGap = 12;

    if (this.colorOptions[0].length * (itemWidth + itemGap) > getWidth() - 10 - 6) {
      itemWidth = 10;
      itemGap = 8;
    }


    for (int i = 0; i < 2; i++) {
      int sectionY = startY + (1 + (i << 1)) * this.rowHeight;
      int startX = offset + (getWidth() - 10 - (this.colorOptions[0].length * itemWidth + (this.colorOptions[0].length - 1) * itemGap)) / 2;
      int startYOffset = sectionY + (this.rowHeight - itemWidth) / 2;
      
      for (int k = 0; k < this.colorOptions[i].length; k++) {
        int xOffset = startX + k * (itemWidth + itemGap);
        if (MainCanvas.isPointerInRect(xOffset, startYOffset, itemWidth, itemWidth)) {
          this.focusedGroup = i;
          this.selectedIndices[this.focusedGroup] = k;
          return true;
        } 
      } 
    } 

    return false;
  }



  public final int getTextIndex() {
    return this.selectedIndices[0];
  }



  public final int getTextColor() {
    return this.colorOptions[0][this.selectedIndices[0]];
  }



  /**
   * Selects the first matching palette entry. If the color is not in the palette, the previous
   * selection stays.
   */
  public final void setTextColor(int color) {
    for (int i = 0; i < this.colorOptions[0].length; i++) {
      if (color == this.colorOptions[0][i]) {
        this.selectedIndices[0] = i;
        break;
      } 
    } 
  }



  public final int getBackgroundIndex() {
    return this.selectedIndices[1];
  }



  public final int getBackgroundColor() {
    return this.colorOptions[1][this.selectedIndices[1]];
  }



  public final void setBackgroundColor(int color) {
    for (int i = 0; i < this.colorOptions[1].length; i++) {
      if (color == this.colorOptions[1][i]) {
        this.selectedIndices[1] = i;
        break;
      } 
    } 
  }

  public final boolean onKeyPressed(int key) {

    if (MainCanvas.isUpKey(key) || MainCanvas.isDownKey(key)) {
      // There are only two groups, so either key toggles between them.
      this.focusedGroup = (this.focusedGroup + 1) % 2;
      return true;
    } 

    if (MainCanvas.isLeftKey(key)) {
      // Wraps from the first swatch to the last.
      this.selectedIndices[this.focusedGroup] = this.selectedIndices[this.focusedGroup] - 1;
      if (this.selectedIndices[this.focusedGroup] < 0) {
        this.selectedIndices[this.focusedGroup] = this.colorOptions[this.focusedGroup].length - 1;
      }
      return true;
    } 

    if (MainCanvas.isRightKey(key)) {
      this.selectedIndices[this.focusedGroup] = this.selectedIndices[this.focusedGroup] + 1;
      // Wraps from past the last swatch back to 0.
      if (this.selectedIndices[this.focusedGroup] == this.colorOptions[this.focusedGroup].length) {
        this.selectedIndices[this.focusedGroup] = 0;
      }
      return true;
    } 

    return false;
  }
}
