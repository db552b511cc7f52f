/*
 * Collects feedback text plus two optional numeric contact fields, and on the send command posts
 * them as a form-encoded body through the shared ReportSender queue. After a send, the same form
 * is reused to show a thank-you message with the send command removed. The back command clears the
 * pending display. The form acts as its own command listener and HTTP listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FeedbackForm extends Form implements CommandListener,
        Listener {

    /** 侦听器 */
    private FeedbackForm listener = null;

    /** 手机号 */
    private TextField phoneField;

    /** qq号 */
    private TextField qqField;

    /** 反馈内容 */
    private TextField contentField;

    /** 发送 */
    private Command sendCommand = new Command("发送", Command.OK, 0);

    /** 返回 */
    private Command backCommand = new Command("返回", Command.BACK, 0);

    /** 反馈表单构造函数
     * 
     * @param title 标题 */
    public FeedbackForm(String title) {
        super(title);

        this.listener = this;
        // Maximum lengths are 11 and 10 digits for the contact fields and 200 characters for the
        // content; the NUMERIC constraint limits the first two fields to digits.
        this.phoneField = new TextField("手机号（建议填写）" + '\n', "", 11, TextField.NUMERIC);
        this.qqField = new TextField("QQ号码（建议填写）" + '\n', "", 10, TextField.NUMERIC);
        this.contentField = new TextField("反馈建议（200字以内）" + '\n', "", 200, TextField.ANY);

        this.append(phoneField);
        this.append(qqField);
        this.append(contentField);

        this.addCommand(sendCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public final void show() {
        MainCanvas.setPendingDisplay(this.listener);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals("发送")) {
            // The do/while(true) only provides a block that break can leave: empty content shows
            // an error and leaves the form unchanged, while non-empty content falls through to
            // sending and breaks afterwards.
            do {
                if ((this.contentField.getString() != null)
                        && !this.contentField.getString().equals("")) {
                    ;
                } else {
                    MainCanvas.showError("反馈内容不能为空");
                    break;
                }

                try {
                    final StringBuffer buf = new StringBuffer();

                    buf.append("version=").append("qqreader_1.4.0.0014_java_common");
                    buf.append("&mobileNo=").append(this.phoneField.getString());
                    buf.append("&qqNo=").append(this.qqField.getString());
                    buf.append("&content=").append(this.contentField.getString());

                    final HttpRequest request = new HttpRequest(AppConfig2.feedbackUrl,
                            buf.toString().getBytes("utf-8"), this.listener, false);
                    request.setMethod("POST");
                    request.setBody(buf.toString().getBytes("utf-8"));
                    request.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    ReportSender.getInstance().submit(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.deleteAll();

                this.append("您的反馈已提交，感谢您对QQ阅读的支持！");

                // Removing the send command stops the same feedback from being queued twice from
                // this screen.
                this.removeCommand(this.sendCommand);
                break;
            } while (true);
        }

        if (command.getLabel().equals("返回")) {
            this.listener = null;
            MainCanvas.setPendingDisplay(null);
        }
    }

    /**
     * The thank-you text is shown as soon as the request is queued, so replies that reach these
     * callbacks do not change the screen.
     */
    public final void onComplete(HttpRequest request, HttpRequest response) {
    }

    public final void onFailure(HttpRequest request, HttpRequest response) {
    }

    public final boolean onProgress(HttpRequest request, HttpRequest response,
            int code) {
        return true;
    }
}
