/*
 * Container page that can draw a one-row status strip at its top. The strip shows a VIP icon plus
 * either the signed-in nickname or a login prompt. The icon is reloaded from the login state on
 * each draw, and blur stores the same strip height in rowHeight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TabPage extends Container {

	public int rowHeight = 0;
	
	/**
	 * Both colour arrays are indexed by AppConfig.skin, so the skin value must be 0, 1 or 2.
	 */
	private int[] bgColors = { 0xDEE6EE, 0xD9C8A2, 0x183C42 };
	
	private int[] textColors = { 0xA1A1A1, 0x97794C, 0x2F5562, };

	private Image vipIcon = null;

	public void blur() {
		super.blur();
		updateIcon();
		rowHeight = Math.max(vipIcon.getHeight() + 2 * 1, AppConfig2.smallFont.getHeight() + 2 * 2);
	}
	
	private void updateIcon() {
		// 更新vip资源
		if (LoginScreen.isVip()) {
			vipIcon = ImageCache.loadResImage("icon_vip.png");
		} else {
			vipIcon = ImageCache.loadResImage("icon_vip_gray.png");
		}
	}
	
	public final void drawVipStatus(Graphics g) {
		updateIcon();
		int drawX = getX();
		int drawY = getY();
		int refWidth = getWidth();
		
		// The row fits the icon with 1 px padding or the font with 2 px padding, whichever is
		// taller.
		int itemH = Math.max(vipIcon.getHeight() + 2 * 1, AppConfig2.smallFont.getHeight() + 2 * 2);
		int textShift = (itemH - AppConfig2.smallFont.getHeight()) / 2;
		// 绘出背景色
		g.setColor(bgColors[AppConfig.skin]);
		g.fillRect(drawX, drawY, refWidth, itemH);

		g.setFont(AppConfig2.smallFont);
		g.setColor(textColors[AppConfig.skin]);
		// 如果已经登录
		if (LoginScreen.hasSession()) {
			// 先画出VipIcon
			g.drawImage(vipIcon, drawX + 2, drawY + itemH / 2, Graphics.LEFT | Graphics.VCENTER);

			String finalStr = LoginScreen.getNickname();
			// 如果用户名不会显示完整，则截取并添加...
			try {
				int rowW = refWidth - vipIcon.getWidth() - 6;
				if (AppConfig2.smallFont.stringWidth(finalStr) > rowW) {
					StringBuffer temp = new StringBuffer(finalStr);
					// Keeps rowW / font height - 1 characters before the ellipsis, e.g. 120 px and
					// a 16 px font keep 6. A negative length throws, and the catch then falls back
					// to the full nickname.
					temp.setLength(rowW / AppConfig2.smallFont.getHeight() - 1);
					temp.append("...");
					finalStr = temp.toString();
				}
			} catch (Exception e) {
				finalStr = LoginScreen.getNickname();
			}
			// 画出用户名
			g.drawString(finalStr, drawX + 2 + vipIcon.getWidth() + 2, drawY + (textShift < 0 ? 0 : textShift),
					Graphics.LEFT | Graphics.TOP);
		} else {
			// 先画出VipIcon
			g.drawImage(vipIcon, drawX + 2, drawY + itemH / 2, Graphics.LEFT | Graphics.VCENTER);
			g.drawString("请在菜单中登录", drawX + 2 + vipIcon.getWidth() + 2, drawY
					+ (textShift < 0 ? 0 : textShift), Graphics.LEFT | Graphics.TOP);
		}
	}

}
