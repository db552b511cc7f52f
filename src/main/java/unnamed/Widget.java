/*
 * Base class for modal dialogs. It consumes every key and tap, reports confirm actions to an
 * optional MenuHost with its kind, and sets dismissRequested for the display code to act on. The
 * fire key or a tap inside the widget calls onCommand. The left soft key, when labelled, calls
 * handleCommand. The right soft key or its area only requests dismissal.
 */
package unnamed;

/** 模态对话框的基类：显示时接收所有按键和触摸 */
public class Widget extends Component {
	/** 对话框编号，回传给处理者 */
	public int kind;
	/** 处理者，可为null */
	public MenuHost menuHost;
	/** 处理者清除它以保持对话框打开 */
	public boolean closeOnAction;
	/** 对话框请求关闭 */
	public boolean dismissRequested;
	private String leftLabel;
	private String rightLabel;

	public Widget() {
	}

	public Widget(String leftLabel, String rightLabel) {
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
	}

	public final String getLeftLabel() {
		return leftLabel;
	}

	public final String getRightLabel() {
		return rightLabel;
	}

	public final void setLeftLabel(String label) {
		leftLabel = label;
	}

	public final void setRightLabel(String label) {
		rightLabel = label;
	}

	/** 确定：fire为真时是确认键，否则是左软键 */
	private void action(boolean fire) {
		// Reset to true before each callback, so a handler must clear it during that call to keep
		// the dialog open; its value afterward becomes dismissRequested.
		closeOnAction = true;
		if (menuHost != null) {
			if (fire) {
				menuHost.onCommand(kind, this);
			} else {
				menuHost.handleCommand(kind, this);
			}
		}
		dismissRequested = closeOnAction;
	}

	public boolean onKeyReleased(int keyCode) {
		if (MainCanvas.isLeftSoftKey(keyCode)) {
			// 左软键无文字时不响应
			if (leftLabel != null && leftLabel.length() > 0) {
				action(false);
			}
		} else if (MainCanvas.isFireKey(keyCode)) {
			action(true);
		} else if (MainCanvas.isRightSoftKey(keyCode)) {
			dismissRequested = true;
		}
		// Always reports the key as handled, including keys with no action here.
		return true;
	}

	public boolean onPointerPressed(int px, int py) {
		if (MainCanvas.isLeftSoftkeyArea(px, py)) {
			// Replays key code -6 through onKeyReleased, so a tap here gets the same label check
			// as the key.
			onKeyReleased(-6);
		} else if (MainCanvas.isRightSoftkeyArea(px, py)) {
			dismissRequested = true;
		} else if (containsPoint(px, py)) {
			action(true);
		}
		return true;
	}
}
