/*
 * A framed list panel that has a rounded title row above a ScrollList and also serves as that
 * list's item source. setItems takes a new array and resets the list's scroll and focus, getItem
 * and getCount let the list read the array back, and getSelectedItem maps the list's focus index
 * into it. init must run after the panel's position and size are set, because it places the list
 * from them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 带标题的列表面板（章节目录、书签目录、阅读历史） */
public final class ChapterListPanel extends Component implements ItemSource {
	public ScrollList listView;
	private Object[] items;
	private String title = "";
	private int rowHeight, pad;

	public ChapterListPanel(RequestFactory factory) {
		this.listView = new ScrollList(this, factory);
		// Row height is the small font height, at least 16, plus 4; for example a 12-pixel font
		// gives 20.
		this.rowHeight = (AppConfig2.smallFont.getHeight() < 16 ? 16 : AppConfig2.smallFont.getHeight()) + 4;
		this.pad = 6;
	}

	/** 在标题行下布局列表 */
	public final void init() {
		// The list starts where the title row ends and stops one pad above the bottom edge, inset
		// by one pad at each side.
		this.listView.setPosition(this.x + this.pad, this.y + this.rowHeight + this.pad);
		this.listView.setWidth(this.getWidth() - (this.pad << 1));
		this.listView.setHeight(this.getHeight2() - this.rowHeight - (this.pad << 1));
		this.listView.setFocused(true);
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setItems(Object[] items) {
		this.items = items;
		this.listView.resetScrollAndFocus();
	}

	public final void setSelectedIndex(int index) {
		this.listView.setFocusIndex(index);
	}

	public final Object getSelectedItem() {
		// Null items give a count of 0, so this returns null rather than indexing the array.
		if (this.getCount() == 0) {
			return null;
		}
		return this.items[this.listView.getFocusIndex()];
	}

	public final boolean onKeyPressed(int key) {
		// Soft keys and fire return false so the owning screen handles them; the list consumes
		// every other key.
		if (MainCanvas.isLeftSoftKey(key) || MainCanvas.isRightSoftKey(key) || MainCanvas.isFireKey(key)) {
			return false;
		}
		this.listView.handleKey(key);
		return true;
	}

	public final void paint(Graphics g) {
		// Three fills, each inset one pixel further, leave a two-pixel border around the panel.
		g.setColor(AppConfig2.toolbarPalette[AppConfig.skin]);
		g.fillRect(this.x, this.y, this.getWidth(), this.getHeight2());
		g.setColor(AppConfig2.menuPalette[AppConfig.skin]);
		g.fillRect(this.x + 1, this.y + 1, this.getWidth() - 2, this.getHeight2() - 2);
		g.setColor(AppConfig2.progressPalette[AppConfig.skin]);
		g.fillRect(this.x + 2, this.y + 2, this.getWidth() - 4, this.getHeight2() - 4);
		// 标题行
		int titleY = this.y + this.pad;
		g.setColor(AppConfig2.scrollPalette[AppConfig.skin]);
		g.fillRoundRect(this.x + this.pad, titleY, this.getWidth() - (this.pad << 1), this.rowHeight, 8, 8);
		g.setColor(AppConfig2.whitePalette[AppConfig.skin]);
		g.setFont(this.font);
		g.drawString(this.title, this.x + this.pad + 4, titleY + (this.rowHeight - this.font.getHeight()) / 2, 20);
		this.listView.paint(g);
	}

	public final Object getItem(int index) {
		return this.items[index];
	}

	public final int getCount() {
		return this.items == null ? 0 : this.items.length;
	}
}
