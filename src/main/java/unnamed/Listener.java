/*
 * Callbacks that an HTTP request reports to: progress events, completion and failure.
 */
package unnamed;

public interface Listener {
	boolean onProgress(HttpRequest request, HttpRequest response, int event);
	void onComplete(HttpRequest request, HttpRequest response);
	void onFailure(HttpRequest request, HttpRequest response);
}
