/*
 * Receives the outcome of an UnzipTask as an integer result code plus a content string.
 */
package unnamed;

public interface ResultListener {
	public void onResult(UnzipTask sourceTask, int result, String contentInfo);
}
