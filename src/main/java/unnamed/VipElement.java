/*
 * List item for SMS VIP activation. It stores a phone number, a verification code and SMS text for
 * other code to read. It always shows the fixed label 短信开通, whatever text was set earlier.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 短信开通会员 */
public final class VipElement extends LabelItem {

	private String phoneNumber = null;
	private String verifyCode = null;
	private String smsContent = null;
	
	public VipElement(){
		super();
	}
	
	public final void setPhoneNumber(String str){
		this.phoneNumber = str;
	}
	
	public final String getPhoneNumber(){
		return phoneNumber;
	}
	
	public final void setVerifyCode(String str){
		this.verifyCode = str;
	}
	
	public final String getVerifyCode(){
		return verifyCode;
	}
	
	public final void setSmsContent(String str){
		this.smsContent = str;
	}
	
	public final String getSmsContent(){
		return smsContent;
	}
	
	public final int getHeight2() { /* GUI */
		int height = super.getHeight2();
		return height;
	}
	
	public final void paint(Graphics g){    /* GUI */
		setText("短信开通");
		super.paint(g);
	}
	
	public final boolean draw(Graphics g){    /* GUI */
		return false;
	}

	public final String getLabel() {
		return "openvip"; 
	}
	
	public final String getText() {
		return "短信开通";
	}

	public final int measureWidth() {
		// Spans the full width of its parent, so a parent must be set before measuring.
		int refWidth = getParent().getWidth();
		return refWidth; 
	}
	
	public final String getHint() {
		String hint = super.getHint();
		// Falls back to a fixed address when the base class provides no hint.
		if (hint == null){
			hint = "http://books.example/book/bindmobile2";
		}
		return hint;
	}

}
