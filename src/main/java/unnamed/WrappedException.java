/*
 * Exception whose message is given directly or taken from a wrapped throwable.
 */
package unnamed;

public final class WrappedException extends Exception {

	public WrappedException(String message) {
		super(message);
	}
	
	public WrappedException(Throwable t) {
		super(t.getMessage());
	}

}
