/*
 * Callback that reports a download task together with a numeric state code.
 */
package unnamed;

public interface TaskListener {
	void onStateChanged(BookDownloadInfo task,int state);
}
