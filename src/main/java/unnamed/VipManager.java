/*
 * Opens VIP by text message. open stores the follow-up URL, the recipient and the message text,
 * then shows a confirmation Form. The send command sends the SMS on a new thread through the
 * wireless messaging API. Only after a successful send does it submit a GET for the stored URL
 * through ReportSender, with this object as listener. Those callbacks either close the pending
 * display or show an error.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** 短信开通vip */
public final class VipManager implements CommandListener, Listener {
	/**
	 * One shared instance; its fields hold the values from the latest open call.
	 */
	private static VipManager instance = null;

	private final Command sendCommand = new Command("发送", Command.OK, 1);

	private final Command backCommand = new Command("返回", Command.BACK, 1);

	/** 开通后访问的地址 */
	private String url;

	/** 短信接收号码 */
	private String address;

	/** 短信内容 */
	private String smsContent;

	public static VipManager getInstance() {
		if (instance == null) {
			instance = new VipManager();
		}
		return instance;
	}

	private VipManager() {
	}

	/** 显示开通表单 */
	public final void open(String url, String phone, String smsPort, String smsContent) {
		this.url = url;
		// A non-empty smsPort is the recipient; null or empty falls back to phone.
		this.address = smsPort == null || smsPort.equals("") ? phone : smsPort;
		this.smsContent = smsContent;
		Form form = new Form("短信开通");
		form.append("将发送短信“" + smsContent + "”到" + address + "开通VIP");
		form.addCommand(sendCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		MainCanvas.setPendingDisplay(form);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			// Sending runs on its own thread, so commandAction returns without waiting for it.
			new Thread(new Runnable() {
				public void run() {
					send();
				}
			}).start();
		} else if (c == backCommand) {
			MainCanvas.setPendingDisplay(null);
		}
	}

	/** 发送短信，成功后访问开通地址 */
	private void send() {
		String smsUrl = "sms://" + address;
		MessageConnection smsConnection = null;
		try {
			smsConnection = (MessageConnection) Connector.open(smsUrl, Connector.WRITE, true);
			TextMessage textMessage = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setAddress(smsUrl);
			textMessage.setPayloadText(smsContent);
			smsConnection.send(textMessage);
		} catch (Exception e) {
			e.printStackTrace();
			MainCanvas.showError("短信发送失败!");
			// A failed send shows the error and returns before any request; finally still closes
			// the connection.
			return;
		} finally {
			if (smsConnection != null) {
				try {
					smsConnection.close();
				} catch (IOException e) {
				}
			}
		}
		HttpRequest request = new HttpRequest(url, null, this, false);
		request.setMethod("GET");
		ReportSender.getInstance().submit(request);
	}

	public final boolean onProgress(HttpRequest request, HttpRequest response, int event) {
		return true;
	}

	public final void onComplete(HttpRequest request, HttpRequest response) {
		MainCanvas.setPendingDisplay(null);
		MainCanvas.requestRepaint();
	}

	public final void onFailure(HttpRequest request, HttpRequest response) {
		MainCanvas.showError("联网超时，请重试");
	}
}
