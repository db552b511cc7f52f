/*
 * Draws one image, or a shared default picture while its image field is unset, inside a layout
 * cell. Position comes from getLabel2 (left, middle or right), and style comes from the item's
 * value, which defaults to "2-border-decorator". paint and measureWidth both use loadImage and the
 * same width2/height2 clipping, so the size reported to the layout matches the region drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 图片装饰性部件 */
public final class ImageDecorator extends AbstractWidget {

    /** 图片 */
    public Image image;

    /** 默认图片 */
    private static Image defaultImage;

    /** 图片宽度 */
    private int width2;

    /** 图片高度 */
    private int height2;

    /** 本地图片名 */
    private String localName;

    public ImageDecorator() {
        this.setTouchable(false);
    }
    
    public final void paint(Graphics g) {
        Image image = loadImage();
        if (image == null) {
            return;
        }
        String align = getLabel2();
        if (align == null) {
            align = "left";
        }
        int indent = getIndex();
        String style = getValue();
        int borderElevation = 0;
        // The default style shifts left- and right-aligned images 2 pixels in from the cell edges.
        if ("2-border-decorator".equals(style)) {
            borderElevation = 2;
        }
        int startX = 0;
        int startY = 0;
        int anchor = Graphics.TOP | Graphics.LEFT;
        if ("left".equals(align)) {
            startX = x + borderElevation + indent;
            startY = y + getHeight2() / 2;
            anchor = Graphics.LEFT | Graphics.VCENTER;
        } else if ("middle".equals(align)) {
            if ("frame-decorator".equals(style)) {
                // Frame decorators are centred on half of measureWidth, counted from 0 rather than
                // from x.
                startX = measureWidth() / 2;
            } else {
                startX = x + indent + (getWidth() - indent) / 2;
            }
            startY = y + getHeight2() / 2;
            anchor = Graphics.HCENTER | Graphics.VCENTER;
        } else if ("right".equals(align)) {
            startX = x + getWidth() - borderElevation;
            startY = y + getHeight2() / 2;
            anchor = Graphics.RIGHT | Graphics.VCENTER;
        }
        // Only the top-left part of the image is drawn when width2 or height2 is positive and
        // smaller than the image: a 40x30 image with width2 25 and height2 0 draws a 25x30 region.
        int sourceWidth = Math.min(width2 <= 0 ? image.getWidth() : width2, image.getWidth());
        int sourceHeight = Math.min(height2 <= 0 ? image.getHeight() : height2, image.getHeight());
        if (!"2-border-decorator".equals(style)) {
            "frame-decorator".equals(style);
        }
        g.drawRegion(image, 0, 0, sourceWidth, sourceHeight, 0, startX, startY, anchor);
    }

    public final void setWidth2(int width) {
        this.width2 = width;
    }

    public final void setHeight2(int height) {
        this.height2 = height;
    }

    public final String getLocalName() {
        return this.localName;
    }

    public final void setLocalName(String localName) {
        this.localName = localName;
    }

    public final int measureWidth() {
        Container parent = getParent();
        // A sole child fills the parent's width, plus 12 pixels for the frame style. Otherwise the
        // width is the clipped image width, or width2 when no image is available.
        if (parent.children.size() == 1) {
            int width = getParent().getWidth();
            if ("frame-decorator".equals(getValue())) {
                width += 5 + 7;
            }
            return width;
        }
        Image image = loadImage();
        if (image == null) {
            return width2;
        } else {
            return Math.min(width2 <= 0 ? image.getWidth() : width2, image.getWidth());
        }
    }

    private Image loadImage() {
        // URL图片未下载，显示默认图片
        if (image == null) {
            // The default picture is loaded once, on first need, and kept in a static field shared
            // by all instances; if it cannot be loaded, null is returned and paint draws nothing.
            if (defaultImage == null) {
                defaultImage = ImageCache.loadResImage("default.png");
            }
            if (image == null) {
                return defaultImage;
            } else {
                return image;
            }
        } else {
            return image;
        }
    }

    public final String getValue() {
        if (null == super.getValue()) {
            return "2-border-decorator";
        }
        return super.getValue();
    }
}
