/*
 * A singleton login form that posts the entered account number and password as a URL-encoded form
 * and keeps the returned session in static fields. loadSession and saveSession copy those fields
 * to and from record 1 of the userSession record store, and any read failure resets them to empty.
 * commandAction checks the input and submits the request, and the reply reaches onComplete or
 * onFailure through the Listener methods. On result "0", onComplete stores the session and
 * dismisses the form, first switching to the profile tab when the form was not opened from a menu.
 * The static session is shared by every caller of hasSession, getUsid and the other accessors,
 * whether or not the form was ever shown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/** 登录表单，保存登录会话 */
public final class LoginScreen extends Form implements CommandListener, Listener {
	private static LoginScreen instance = null;

	/** 会话id */
	private static String usid = "";

	/** 昵称 */
	private static String nickname = "";

	/** 是否vip */
	private static boolean vip = false;

	/** qq号 */
	private TextField qqField;

	/** 密码 */
	private TextField pwdField;

	private Command loginCommand = new Command("登录", Command.OK, 0);

	private Command backCommand = new Command("返回", Command.BACK, 0);

	/** 从菜单进入：登录后回到原处 */
	private boolean fromMenu = true;

	/** 正在登录的qq号 */
	private String number = "";

	public static LoginScreen getInstance() {
		if (instance == null) {
			instance = new LoginScreen();
		}
		return instance;
	}

	private LoginScreen() {
		super("QQ登录");
		qqField = new TextField("QQ号码", "", 11, TextField.NUMERIC);
		pwdField = new TextField("密码", "", 16, TextField.PASSWORD);
		append(qqField);
		append(pwdField);
		addCommand(loginCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public static boolean hasSession() {
		// An empty id counts as having no session; resetSession stores exactly that empty state.
		return usid != null && usid.length() > 0;
	}

	public static String getUsid() {
		return usid;
	}

	public static void resetSession() {
		usid = "";
		nickname = "";
		vip = false;
		saveSession();
	}

	public static boolean isVip() {
		return vip;
	}

	public static void setVip(boolean isVip) {
		vip = isVip;
	}

	public static String getNickname() {
		return nickname;
	}

	public static void setNickname(String name) {
		// Null is ignored and the previous name is kept.
		if (name != null) {
			nickname = name;
		}
	}

	/** 读取会话 */
	public static void loadSession() {
		RecordStore store = null;
		try {
			// Passing false means a missing store throws, and the catch below then clears the
			// session.
			store = RecordStore.openRecordStore("userSession", false);
			// The whole session lives in record 1, and its three fields are read in the order
			// saveSession writes them.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			usid = in.readUTF();
			nickname = in.readUTF();
			vip = in.readBoolean();
		} catch (Exception e) {
			usid = "";
			nickname = "";
			vip = false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/** 保存会话 */
	public static void saveSession() {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(usid == null ? "" : usid);
			out.writeUTF(nickname == null ? "" : nickname);
			out.writeBoolean(vip);
			out.flush();
			byte[] data = bytes.toByteArray();
			// The store is created on the first save. The first addRecord in a new store gets id
			// 1, which later saves overwrite.
			store = RecordStore.openRecordStore("userSession", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/** 显示登录表单 */
	public final void show(boolean fromMenu) {
		this.fromMenu = fromMenu;
		// The password is cleared each time the form is shown; the account number is kept.
		pwdField.setString("");
		MainCanvas.setPendingDisplay(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == loginCommand) {
			String qq = qqField.getString();
			String pwd = pwdField.getString();
			if (qq == null || qq.equals("")) {
				MainCanvas.showError("QQ号码不能为空");
				return;
			}
			if (pwd == null || pwd.equals("")) {
				MainCanvas.showError("密码不能为空");
				return;
			}
			try {
				number = qq;
				// Only the password is URL-encoded; the account field accepts digits only because
				// of its NUMERIC constraint.
				byte[] body = new StringBuffer().append("qq=").append(qq).append("&pwd=")
						.append(UrlEncoder.encode(pwd, "UTF-8")).toString().getBytes("UTF-8");
				HttpRequest request = new HttpRequest(AppConfig2.loginUrl, body, this, false);
				request.setMethod("POST");
				request.setBody(body);
				request.setHeader("Content-Type", "application/x-www-form-urlencoded");
				ReportSender.getInstance().submit(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (c == backCommand) {
			// Back leaves the form and does not touch the stored session.
			MainCanvas.setPendingDisplay(null);
		}
	}

	public final boolean onProgress(HttpRequest request, HttpRequest response, int event) {
		// Progress events are not acted on.
		return true;
	}

	public final void onComplete(HttpRequest request, HttpRequest response) {
		PageParser parser = new PageParser();
		parser.parse(response.getBody());
		String result = (String) parser.page.getAttribute("result");
		// Any result other than "0" shows the server's msg, or a default error when msg is
		// missing. On success the nickname falls back to the typed account number when the reply
		// has none.
		if ("0".equals(result)) {
			usid = (String) parser.page.getAttribute("sid");
			String name = (String) parser.page.getAttribute("nickname");
			nickname = name == null || name.equals("") ? number : name;
			vip = "1".equals(parser.page.getAttribute("isvip"));
			saveSession();
			// When the form was not opened from a menu, a successful login opens the profile on
			// tab 1 and switches the canvas to screen 0 before the form is dismissed.
			if (!fromMenu) {
				AppContext.getInstance().storeTab.showProfile();
				AppContext.getInstance().tabs.selectTab(1);
				MainCanvas.getInstance().switchScreen(0);
			}
			MainCanvas.setPendingDisplay(null);
			MainCanvas.requestRepaint();
		} else {
			String msg = (String) parser.page.getAttribute("msg");
			MainCanvas.showError(msg == null || msg.equals("") ? "登录失败" : msg);
		}
	}

	public final void onFailure(HttpRequest request, HttpRequest response) {
		MainCanvas.showError("联网超时，请重试" + response.getCookie());
	}
}
