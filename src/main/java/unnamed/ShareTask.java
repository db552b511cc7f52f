/*
 * Runnable that carries one number and message and, when run, hands both to the given form's
 * sendSms.
 */
package unnamed;

final class ShareTask implements Runnable {
	private final ShareForm form;

	private final String number;

	private final String message;

	ShareTask(ShareForm form, String number, String message) {
		this.form = form;
		this.number = number;
		this.message = message;
	}

	public void run() {
		form.sendSms(number, message);
	}
}
