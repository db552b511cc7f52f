/*
 * Draws a labelled rounded button whose colours and font come from a Theme looked up by the item's
 * value, which defaults to "common-button". Horizontal placement comes from getLabel2: left,
 * middle or right.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ButtonWidget extends LabelItem {

    private boolean jumpPage;

    public void paint(Graphics g) {
        String style = getValue();
        Theme borderStyle = Theme.getStyle(style);
        String align = getLabel2();
        if (align == null) {
            align = "left";
        }
        font = borderStyle.font;
        // 未指定宽度时按文字宽度计算按钮宽度
        int btnWidth = getWidth();
        // A width of zero means auto-size: the text width plus 3 pixels of padding on each side.
        if (btnWidth == 0) {
            btnWidth = (font.stringWidth(getText()) + 6);
        }

        int startX = 0;
        if ("left".equals(align)) {
            startX = getX() + getIndex();
        } else if ("middle".equals(align)) {
            startX = getX() + (getParent().getWidth() - getWidth()) / 2;
        } else if ("right".equals(align)) {
            startX = getX() + getParent().getWidth() - getWidth();
        }

        int borderThickness;
        int faceColor = borderStyle.textColor;
        int fillColor;
        if (isFocused()) {
            fillColor = borderStyle.fillColor;
            borderThickness = 0;
        } else {
            fillColor = borderStyle.buttonBorderColor;
            borderThickness = 1;
        }
        // The button face is a fixed 22 pixels tall, centred in getHeight2(). When unfocused, it
        // is inset by a 1-pixel outline in buttonFaceColor, with a 1-pixel buttonShadowColor line
        // along the top edge, 3 pixels in from each side.
        g.setColor(fillColor);
        g.fillRoundRect(startX + borderThickness, getY() +
                (getHeight2() - 22) / 2 + borderThickness, btnWidth
                - borderThickness * 2, 22 - borderThickness * 2, 5, 5);
        if (!isFocused()) {
            g.setColor(borderStyle.buttonFaceColor);
            g.drawRoundRect(startX, getY() + (getHeight2() - 22) / 2,
                    btnWidth - 1, 21, 5, 5);

            g.setColor(borderStyle.buttonShadowColor);
            g.fillRect(startX + 3, getY() + (getHeight2() - 22) / 2,
                    btnWidth - 6, 1);
        }

        g.setColor(faceColor);
        g.setFont(font);
        g.drawString(getText(), startX + btnWidth / 2, getY()
                + (getHeight2() - font.getHeight()) / 2, Graphics.TOP
                | Graphics.HCENTER);
    }

    public boolean draw(Graphics g) {
        return false;
    }

    public final void setJumpPage(boolean jumpPage) {
        this.jumpPage = true;
    }

    /**
     * Once setJumpPage has been called, the label reported is "jump-page" instead of the inherited
     * one.
     */
    public String getLabel() {
        if (jumpPage) {
            return "jump-page";
        } else {
            return super.getLabel();
        }
    }

    public final String getValue() {
        if (value == null) {
            return "common-button";
        }
        return value;
    }

    public int measureWidth() {
        int width = getParent().getWidth();
        // Returns the text width plus padding and indent, capped at the parent's width; the font
        // field used here is the one paint last set from the theme.
        return Math.min(width, font.stringWidth(getText()) + 6 + getIndex());
    }
}
