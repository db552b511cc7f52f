/*
 * A scrolling list that draws rows of DownloadItem taken from an ItemSource, with an icon, a title
 * and right-aligned progress text. layout derives the row height and the number of visible rows
 * from the container height. Key handling and setSelected move the shared selected, top and
 * scrollOffset2 state. paint draws the visible window. draw repaints only the focused row when its
 * title is too wide, advancing the marquee position. In PURE_LIST mode, while
 * AppConfig.pendingStatus is non-negative, the row at that index is hidden, and the code shifts
 * indices around it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 列表组件
 */
public final class ItemList extends Component {
	/**
	 * Accessed without a null check in key handling and painting, so it must be set before those
	 * run.
	 */
	public ItemSource model;

	/**
	 * Index of the first row drawn.
	 */
	public int top;

	/**
	 * Pixels by which the last partly visible row overhangs the container; computed by layout.
	 */
	public int offset = 0;

	public int selected;

	/**
	 * Vertical shift applied when painting. It becomes -offset when the list scrolls far enough
	 * that the partial last row is pulled fully into view.
	 */
	public int scrollOffset2 = 0;

	public boolean dirty = false;

	private int mode;

	/**
	 * Always equal to itemHeight after layout.
	 */
	private int cachedHeight;

	public int itemHeight;

	public int padding = 0;

	/**
	 * Marquee position of the selected title, returned by TextUtil.scrollText in draw and reset to
	 * 0 whenever the selection moves.
	 */
	private int textScroll = 0;

	/**
	 * Zero until layout runs.
	 */
	public int visibleCount;

	/**
	 * True while draw is scrolling a title, meaning textScroll is non-zero.
	 */
	public boolean truncated = false;

	private int textColor = 0;

	/**
	 * Each of these arrays holds one entry per skin and is indexed by AppConfig.skin, so skin must
	 * be 0, 1 or 2.
	 */
	private int[] selectionFill = {0xffe17d, 0xf8f4e9, 0x0d1c23};

	private int[] selectionBorder = {0xe58d03, 0xffffff, 0x091419};

	private int[] textColors = {0, 0x5b2a09, 0x5b818a};

	/**
	 * itemHeight and visibleCount stay 0 until layout is called.
	 */
	public ItemList(int mode, int width, int height) {

		this.mode = mode;

		setWidth(width);

		super.setHeight(height);

		top = 0;
	}

	public final void layout() {
		// The row height is the font height, raised to at least 16, plus 4. Example: a 12-pixel
		// font gives 20.
		itemHeight = (AppConfig2.smallFont.getHeight() < 16 ? 16
				: AppConfig2.smallFont.getHeight())
				+ 4;
		cachedHeight = itemHeight;
		int containerHeight = getHeight2();
		switch (mode) {
			case REVERSE_TASKS:
				// Example: container 110 and row 20 gives (110-20)/20+1 = 5 rows. The overhang is
				// |110-80-20| = 10, which becomes 20-10 = 10.
				visibleCount = (containerHeight - cachedHeight) / itemHeight
						+ 1;
				offset = Math.abs(containerHeight
						- ((visibleCount - 1) * itemHeight) - cachedHeight);
				offset = (offset == 0) ? offset : itemHeight - offset;
				break;
			case TASKS:
			case PURE_LIST:
			case LOCAL_BOOKS:
				// Example: container 110 and row 20 gives 5 whole rows. 110 % 20 = 10, so offset =
				// 20-10 = 10. It is 0 when the height divides evenly.
				visibleCount = containerHeight / itemHeight;
				offset = (containerHeight % itemHeight == 0) ? 0
						: itemHeight - containerHeight % itemHeight;
				break;
		}
		// Relayout always returns to the first row with no shift.
		selected = 0;
		top = 0;
		scrollOffset2 = 0;
		textScroll = 0;
	}

	// 返回项目数量，存在待处理行时不计该行
	public final int getItemCount() {
		if (model != null) {
			if (AppConfig.pendingStatus >= 0 && mode == PURE_LIST) {
				return model.getCount() - 1;
			} else {
				return model.getCount();
			}
		} else {
			return 0;
		}
	}

	public final void setHeight(int height) {
		super.setHeight(height);
	}

	public final Object getItem() {
		if (model == null || model.getCount() == 0) {
			return null;
		}

		return model.getItem(selected);
	}

	/**
	 * Maps the internal selected index to its position among visible rows. Example: with
	 * pendingStatus 2 and selected 4, this returns 3.
	 */
	public final int getFirstSelectable() {
		if (AppConfig.pendingStatus >= 0 && mode == PURE_LIST) {
			if (AppConfig.pendingStatus > this.selected) {
				return this.selected;
			} else {
				return this.selected - 1 >= 0 ? this.selected - 1 : 0;
			}
		} else {
			return selected;
		}
	}

	/**
	 * Takes a visible-row index. In pending mode, indices at or past the hidden row are shifted up
	 * by one into model indices.
	 */
	public final void setSelected(int selected) {
		if (AppConfig.pendingStatus >= 0 && mode == PURE_LIST) {
			// The bound is getItemCount rather than getItemCount-1 because the model holds one
			// more row than is counted.
			selected = selected >= getItemCount() ? getItemCount() :
					(selected < 0 ? 0 : selected);

			if (AppConfig.pendingStatus > selected) {
				this.selected = selected;
			} else {
				this.selected = (selected + 1 >= getItemCount() ? getItemCount()
						: selected + 1);
			}
			// If the hidden row is last and the request lands on it, the selection steps back onto
			// the previous row.
			if ((AppConfig.pendingStatus == selected && AppConfig.pendingStatus == getItemCount())) {
				this.selected = this.selected - 1 < 0 ? 0 : this.selected - 1;
			}
			// top is placed so the selection is the last whole visible row. Example: visibleCount
			// 5 and selected 7 gives top 3.
			this.top = this.selected - visibleCount + 1 < 0 ? 0
					: this.selected - visibleCount + 1;
			// The hidden row takes no space, so when it lies between top and the selection, one
			// more row fits above and top moves back by one.
			if (this.top <= AppConfig.pendingStatus
					&& this.selected > AppConfig.pendingStatus) {
				this.top = this.top - 1 < 0 ? 0 : this.top - 1;
			}
		} else {
			// Clamped to the last index; an empty list yields -1, which the next lines raise to 0.
			selected = selected >= getItemCount() ? getItemCount() - 1 :
					(selected < 0 ? 0 : selected);
			this.selected = selected;
			this.selected = (this.selected < 0 ? 0 : this.selected);
			this.top = (this.selected - visibleCount + 1 < 0 ? 0
					: this.selected - visibleCount + 1);
		}
	}

	public final boolean onKeyReleased(int key) {
		if (MainCanvas.isUpKey(key)) {
			if (this.model.getCount() > 0) {
				// Stepping onto the hidden row's index steps once more to skip it.
				if (AppConfig.pendingStatus >= 0 && mode == PURE_LIST) {
					this.selected--;
					if (AppConfig.pendingStatus == this.selected) {
						this.selected--;
					}
				} else {
					this.selected--;
				}
				this.selected = (this.selected < 0 ? 0 : this.selected);
				// Scrolling up starts once the selection reaches the top row, and the overhang
				// shift is dropped.
				if (this.selected <= this.top) {
					this.top = this.selected;
					this.scrollOffset2 = 0;
				}
				this.textScroll = 0;
			}
			// Up and down are reported as handled even when the list is empty.
			return true;
		} else if (MainCanvas.isDownKey(key)) {
			if (this.model.getCount() > 0) {
				if (AppConfig.pendingStatus >= 0 && mode == PURE_LIST) {
					this.selected++;
					if (AppConfig.pendingStatus == this.selected) {
						this.selected++;
					}
				} else {
					this.selected++;
				}

				this.selected = (this.selected >= this.model.getCount()
						? this.model.getCount() - 1
						: this.selected);

				if (AppConfig.pendingStatus >= 0 && mode == PURE_LIST) {
					// The index just past the last row that fits. It is widened by one when the
					// hidden row falls in the window and by one more when the list is already
					// shifted.
					int visibleHeight = this.top + visibleCount;
					if ((AppConfig.pendingStatus >= this.top
							&& AppConfig.pendingStatus <= this.top
									+ visibleCount)) {
						visibleHeight++;
					}
					if ((this.scrollOffset2 != 0)) {
						visibleHeight++;
					}
					if (this.selected >= visibleHeight) {
						// The first time the selection passes the window, the list is shifted by
						// the overhang instead of scrolling. After that, top advances, twice if it
						// would land on the hidden row.
						if ((this.offset != 0 && this.scrollOffset2 == 0)) {
							this.scrollOffset2 = -this.offset;
						} else {
							if (this.top == AppConfig.pendingStatus) {
								this.top++;
							}
							this.top++;
						}
					}
				} else {
					if (this.selected >= this.top + visibleCount) {
						// Example: top 0, visibleCount 5, offset 10. Moving to row 5 only shifts
						// by -10. Moving to row 6 then advances top to 1.
						if (this.selected == this.top + visibleCount) {
							if ((this.offset != 0))
								this.scrollOffset2 = -this.offset;
						} else {
							this.top++;
						}
					}
				}
				this.textScroll = 0;
			}
			return true;
		}
		return false;
	}

	public final void paint(Graphics graphics) {
		// 绘制当前内容
		textColor = textColors[AppConfig.skin];
		int itemX = this.getX();
		int itemWidth = this.getWidth();
		graphics.setFont(AppConfig2.smallFont);
		int _lineHeight = AppConfig2.smallFont.getHeight();
		int currentY = this.getY() + scrollOffset2;
		// Two extra rows are drawn so the partially visible rows at both edges are covered when
		// the list is shifted.
		int numItemsPerPage = top + visibleCount + 2;
		truncated = false;
		for (int i = top; i < numItemsPerPage && i < model.getCount(); i++) {
			DownloadItem item = ((DownloadItem) model.getItem(i));
			// Rows are drawn only in PURE_LIST and LOCAL_BOOKS modes; in the other modes the loop
			// draws nothing.
			switch (mode) {
				case PURE_LIST:
				case LOCAL_BOOKS:
					// The hidden row is skipped without advancing currentY, so the rows after it
					// move up into its place.
					if (i == AppConfig.pendingStatus && mode == PURE_LIST)
						continue;

					if (i == selected && isFocused()) {
						graphics.setColor(selectionFill[AppConfig.skin]);
						graphics.fillRoundRect(itemX, currentY, itemWidth,
								itemHeight, 4, 4);
						graphics.setColor(
								selectionBorder[AppConfig.skin]);
						graphics.drawRoundRect(itemX, currentY, itemWidth,
								itemHeight, 4, 4);
					}

					Image icon;
					int numName = 0;
					if ((icon = item.getIcon()) == null) {
						numName = 0;
					} else {
						// 绘制图标
						graphics.drawRegion(icon, 0, 0, icon.getWidth(),
								icon.getHeight(), 0, itemX + padding,
								currentY + itemHeight / 2, Graphics.LEFT
										| Graphics.VCENTER);
						// The icon width is reserved before the title.
						numName = icon.getWidth();
					}
					String taskName = item.title;
					String progressText = item.getProgressText();
					if (taskName == null || taskName.equals("")) {
						taskName = " ";
					}

					// A ".txt" suffix is hidden from the title.
					if (taskName.endsWith(".txt")) {
						taskName = taskName.substring(0,
								taskName.length() - ".txt".length());
					}
					int minNamePostfixWidth = 0;
					if (progressText == null) {
						progressText = "";
						// Without progress text, two paddings are reserved; with it, four paddings
						// plus the progress text width.
						minNamePostfixWidth = itemWidth - 2 * padding - numName
								- AppConfig2.smallFont
										.stringWidth(progressText);
					} else {
						minNamePostfixWidth = itemWidth - 4 * padding - numName
								- AppConfig2.smallFont
										.stringWidth(progressText);
					}
					graphics.setColor(textColor);
					if (i == selected && isFocused()) {
						// The return value is ignored here; only draw advances textScroll.
						TextUtil.scrollText(graphics,
								taskName, itemX + padding + numName + padding,
								currentY + (itemHeight - _lineHeight) / 2,
								minNamePostfixWidth, textScroll, AppConfig2.smallFont);
					} else {
						// Unfocused or unselected titles are cut to fit the width by ellipsizing
						// instead of scrolling.
						graphics.drawString(TextUtil.ellipsize(taskName, minNamePostfixWidth, AppConfig2.smallFont),
								itemX + padding + numName + padding,
								currentY + (itemHeight - _lineHeight) / 2,
								4 | 16);
					}

					if (!progressText.equals("")) {
						// 右对齐绘制附加文本
						graphics.drawString(progressText,
								itemX + itemWidth - padding,
								currentY + (itemHeight - _lineHeight) / 2,
								Graphics.RIGHT | Graphics.TOP);
					}

					currentY += itemHeight;
					break;
			}
		}
		model.getCount();
	}

	/**
	 * Redraws only the focused selected row, and only when its title is wider than the space for
	 * it. The row is repainted within a clip so the scrolling text cannot spill over. The method
	 * always returns false.
	 */
	public final boolean draw(Graphics graphics) {
		// 绘制当前内容
		textColor = textColors[AppConfig.skin];
		int itemX = this.getX();
		int itemWidth = this.getWidth();
		graphics.setFont(AppConfig2.smallFont);
		int _lineHeight = AppConfig2.smallFont.getHeight();
		int currentY = this.getY() + scrollOffset2;
		int numItemsPerPage = top + visibleCount + 2;
		truncated = false;
		for (int i = top; i < numItemsPerPage && i < model.getCount(); i++) {
			DownloadItem item = ((DownloadItem) model.getItem(i));
			switch (mode) {
				case PURE_LIST:
				case LOCAL_BOOKS:
					if (i == AppConfig.pendingStatus && mode == PURE_LIST)
						continue;

					// currentY still advances for every other row so the redrawn row lands where
					// paint put it.
					if (i == selected && isFocused()) {
						String taskName = item.title;
						if (taskName == null || taskName.equals("")) {
							taskName = " ";
						}

						if (taskName.endsWith(".txt")) {
							taskName = taskName.substring(0,
									taskName.length() - ".txt".length());
						}

						Image icon;
						int numName = 0;
						if ((icon = item.getIcon()) == null) {
							numName = 0;
						} else {
							numName = icon.getWidth();
						}

						int diffName = 0;

						String progressText = item.getProgressText();
						if (progressText == null) {
							progressText = "";
							// With no progress text this subtracts the width of the empty string,
							// so the available width is not reduced.
							diffName = 0 - AppConfig2.smallFont
									.stringWidth(progressText);
						} else {
							diffName = AppConfig2.smallFont
									.stringWidth(progressText);
						}
						int minNamePostfixWidth = 0;
						if (mode == PURE_LIST) {
							minNamePostfixWidth = itemWidth - 4 * padding
									- numName - diffName;
						} else {
							// LOCAL_BOOKS reserves a fixed 8 pixels instead of the progress text
							// width.
							minNamePostfixWidth = itemWidth - 2 * padding
									- numName - 8;
						}

						if (AppConfig2.smallFont.stringWidth(
								taskName) > minNamePostfixWidth) {

							// The caller's clip is saved so it can be restored after drawing
							// inside the row.
							int oldClipX = graphics.getClipX();
							int oldClipY = graphics.getClipY();
							int oldClipW = graphics.getClipWidth();
							int oldClipH = graphics.getClipHeight();
							// 只绘制当前项目区域
							graphics.setClip(itemX, currentY, itemWidth,
									itemHeight);

							// 绘制当前内容
							graphics.setColor(
									AppConfig2.highlightPalette[AppConfig.skin]);
							// The background is painted first to clear the previous frame's text
							// before the highlight is redrawn. In LOCAL_BOOKS mode it stops 3
							// pixels short of the right edge.
							graphics.fillRect(itemX, currentY,
									mode == PURE_LIST ? itemWidth
											: itemWidth - 3,
									itemHeight);
							graphics.setColor(
									selectionFill[AppConfig.skin]);
							graphics.fillRoundRect(itemX, currentY, itemWidth,
									itemHeight, 4, 4);
							graphics.setColor(
									selectionBorder[AppConfig.skin]);
							graphics.drawRoundRect(itemX, currentY, itemWidth,
									itemHeight, 4, 4);
							Image icon2;
							int numName2 = 0;
							if ((icon2 = item.getIcon()) == null) {
								numName2 = 0;
							} else {
								// 绘制图标
								graphics.drawRegion(icon2, 0, 0,
										icon2.getWidth(), icon2.getHeight(), 0,
										itemX + padding, currentY + itemHeight
												/ 2, Graphics.LEFT
														| Graphics.VCENTER);
								numName2 = icon2.getWidth();
							}
							graphics.setColor(textColor);
							// The advanced position is stored so the next call continues the
							// marquee.
							textScroll = TextUtil.scrollText(graphics,
									taskName,
									itemX + padding + numName2 + padding,
									currentY + (itemHeight - _lineHeight) / 2,
									minNamePostfixWidth, textScroll,
									AppConfig2.smallFont);
							truncated = (textScroll != 0);
							if (!progressText.equals("")
									&& mode == PURE_LIST) {
								// 右对齐绘制附加文本
								graphics.drawString(progressText,
										itemX + itemWidth - padding, currentY
												+ (itemHeight - _lineHeight) / 2,
										Graphics.RIGHT | Graphics.TOP);
							}
							graphics.setClip(oldClipX, oldClipY, oldClipW,
									oldClipH);
						} else {
							// A title that fits does not scroll.
							truncated = false;
						}
					}
					currentY += itemHeight;
					break;
			}
		}
		return false;
	}

	/**
	 * Selects the last row and aligns it with the bottom edge. Example: 8 items, 5 visible, offset
	 * 10. setSelected(8) gives selected 7 and top 3. Because top ≥ 8-5, top becomes 2 and the
	 * shift becomes -10, so row 7 ends exactly at the bottom.
	 */
	public final void resetScroll() {
		int itemCount = getItemCount();
		setSelected(itemCount);
		if (itemCount == visibleCount)
			this.top = 0;
		else {
			// 如果已滚动到最底部，则将最后的项向下推一下
			if (this.top >= itemCount - visibleCount && offset > 0
					&& this.top > 0) {
				this.top = (this.top - 1 < 0 ? 0 : this.top - 1);
				this.scrollOffset2 = -offset;
			}
		}
	}

	private static final int PURE_LIST = 2;
	private static final int LOCAL_BOOKS = 3;
	private static final int TASKS = 1;
	private static final int REVERSE_TASKS = 0;
}
