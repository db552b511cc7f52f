/*
 * Paints a search bar row of fixed 36-pixel height: a background fill, the bar image drawn through
 * ImageUtil.drawImagePart, the search icon at x 10, and a prompt two pixels to the right of the
 * icon, each centred vertically.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SearchElement extends LabelItem {

	public final int getHeight2() {
		return 36;
	}

	public final void paint(Graphics g) {
		Theme theme = Theme.getSearchBarStyle();

		g.setColor(theme.lineColor);
		g.fillRect(getX() - 5, getY(), getWidth() + 5 + 7, getHeight2());

		String title = null;
		Image image = null, itemBgImage = null, mirrorItemImage = null;
		int titleColor = 0;
		// Focus changes the bar and mirror images, the text colour and the prompt; the icon is the
		// same either way.
		if (isFocused()) {
			titleColor = theme.linkColor;
			title = "按确认键搜索";
			image = theme.searchBarFocusImage;
			itemBgImage = theme.searchIconImage;
			mirrorItemImage = theme.searchBarMirrorFocusImage;
		} else {
			image = theme.searchBarNormalImage;
			titleColor = theme.textColor;
			title = "搜索图书";
			itemBgImage = theme.searchIconImage;
			mirrorItemImage = theme.searchBarMirrorNormalImage;
		}

		int height = image.getHeight();
		ImageUtil.drawImagePart(g, image, 0, 0, height, 5, getY() + (getHeight2() - height) / 2, 5, getWidth() - 5, mirrorItemImage);
		g.drawRegion(itemBgImage, 0, 0, itemBgImage.getWidth(), itemBgImage.getHeight(), 0, 10, getY() + (getHeight2() - itemBgImage.getHeight()) / 2, 20);
		int x = 10 + itemBgImage.getWidth() + 2;

		g.setFont(font);
		g.setColor(titleColor);
		g.drawString(title, x, getY() + (getHeight2() - font.getHeight()) / 2, 20);
	}

	public final String getLabel() {
		return "search";
	}

	/**
	 * Takes the full width of the parent.
	 */
	public final int measureWidth() {
		return this.getParent().getWidth();
	}

	public final boolean draw(Graphics g) {
		return false;
	}

}
