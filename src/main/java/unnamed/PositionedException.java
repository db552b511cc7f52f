/*
 * Exception whose message joins the text, the MarkupReader position and the cause, as in "bad tag
 * (position:12) caused by: ...". printStackTrace prints the message, then the cause's trace, while
 * holding a lock on System.err.
 */
package unnamed;

public final class PositionedException extends Exception {
	private Throwable cause;

	public PositionedException(String message, MarkupReader pos, Throwable cause) {
		super((message == null ? "" : message + " ")
				+ (pos == null ? "" : "(position:" + pos.getPosition() + ") ")
				+ (cause == null ? "" : "caused by: " + cause));
		this.cause = cause;
	}

	public final void printStackTrace() {
		if (this.cause == null) {
			super.printStackTrace();
		} else {
			synchronized (System.err) {
				System.err.println(super.getMessage() + "; nested exception is:");
				this.cause.printStackTrace();
			}
		}
	}
}
