package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ShareForm extends Form implements CommandListener {
	
	private final Command sendCommand = new Command("发送", Command.OK, 1);
	
	private final Command backCommand = new Command("返回", Command.BACK, 1);
	
	private TextField recipient;
	
	private TextField message;
	
	private ShareForm instance = null;

	public ShareForm() {
		super("推荐好友");
		
		instance = this;
		
        // The recipient field accepts up to 20 characters in phone-number mode; the message field
        // allows up to 255.
        recipient = new TextField("收件人", "", 20, TextField.PHONENUMBER);
        message = new TextField("推荐好友", "Hi，我正在使用书香小站，看书很舒适，找书很方便，免费的哦，你也一起来用吧！http://books.example/wapPush/index.sc?ch=share", 255, TextField.ANY);
        append(recipient);
        append(message);
        
        addCommand(sendCommand);
        addCommand(backCommand);
        setCommandListener(this);
	}
	
	public final void openScreen() {
        MainCanvas.setPendingDisplay(instance);
	}
	
    public final void commandAction(Command c, Displayable s) {
    	if (c == sendCommand){
    		String number = recipient.getString();
    		// A null or empty recipient shows an error and leaves the form open without starting
    		// any thread.
    		if (number == null || number.equals("")){
    			MainCanvas.showError("收件人不能为空");
    			return;
    		}
			final String msg = message.getString();
			if (msg == null || msg.equals("")){
				MainCanvas.showError("发送内容不能为空");
        		return;
			}
    		
    		try{
    			// The send runs on its own thread, because the messaging connection can block and
    			// commandAction runs on the UI event callback.
    			Thread thread = new Thread(new ShareTask(this, number, msg));
    			thread.start();
    		} catch (Exception ex){
    			
    		}
    	}
    	else if (c == backCommand){
    		instance = null;
    		MainCanvas.setPendingDisplay(null);
    	}
    }
    
    final void sendSms(String number, String msg){
    	// 设置消息接收者
    	String url = "sms://" + number;
        MessageConnection smsConnection = null;
        try {
        	// 打开客户端连接
            smsConnection = (MessageConnection) Connector.open(url, Connector.WRITE, true);

            // 创建文本消息
            TextMessage textMessage = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(url);

            // 设置文本消息
            textMessage.setPayloadText(msg);

            // 发送消息
            smsConnection.send(textMessage);
            // The form is dismissed only after a successful send; on failure an error is shown and
            // the form stays open.
            instance = null;
            MainCanvas.setPendingDisplay(null);
        } catch (Exception e) {
        	e.printStackTrace();
        	MainCanvas.showError("短信发送失败!");
        } finally {
            // The connection is closed whether or not the send succeeded, and errors from close
            // are ignored.
            if (smsConnection != null) {
                try {
                    smsConnection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
