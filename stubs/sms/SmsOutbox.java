import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's SMS service (JSR-120) in MicroEmulator, whose own sms connection sends nothing.
 * Start the emulator with {@code --impl SmsOutbox}: it answers {@code sms://<number>} with a MessageConnection
 * that sends nothing either, but appends each sent text message as one line {@code <number>\t<text>}
 * (line breaks in the text written as \n) in UTF-8 to the file named by the system property {@code sms.outbox},
 * or else to {@code <user.home>/sms-outbox.txt} (the emulator's home folder).
 */
public class SmsOutbox extends ConnectorAdapter implements ImplementationInitialization {
	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		return new Outbox(name);
	}

	static String file() {
		String f = System.getProperty("sms.outbox");
		return f != null ? f : System.getProperty("user.home") + "/sms-outbox.txt";
	}

	static final class Outbox implements MessageConnection {
		private final String url;

		Outbox(String url) {
			this.url = url;
		}

		public Message newMessage(String type) {
			return newMessage(type, url);
		}

		public Message newMessage(String type, String address) {
			// Binary messages are refused here, though JSR-120 defines them.
			if (!TEXT_MESSAGE.equals(type)) {
				throw new IllegalArgumentException("only text messages: " + type);
			}
			Text t = new Text();
			t.setAddress(address);
			return t;
		}

		/**
		 * Fixed at 1 here whatever the length; in JSR-120 this counts the segments the message
		 * would need.
		 */
		public int numberOfSegments(Message msg) {
			return 1;
		}

		public Message receive() throws IOException {
			throw new IOException("the stand-in only sends");
		}

		public void send(Message msg) throws IOException {
			String address = msg.getAddress() != null ? msg.getAddress() : url;
			String number = address.startsWith("sms://") ? address.substring(6) : address;
			if (number.length() == 0) {
				throw new IllegalArgumentException("no number: " + address);
			}
			String text = ((TextMessage) msg).getPayloadText();
			synchronized (SmsOutbox.class) {
				Writer w = new OutputStreamWriter(new FileOutputStream(file(), true), "UTF-8");
				try {
					w.write(number + "\t" + (text == null ? "" : text.replace("\n", "\\n")) + "\n");
				} finally {
					w.close();
				}
			}
		}

		public void setMessageListener(MessageListener l) {
		}

		public void close() {
		}
	}

	static final class Text implements TextMessage {
		private String address, text;
		private final Date time = new Date();

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return time;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
