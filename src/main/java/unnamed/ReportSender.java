/*
 * A lazily created single instance that owns one HttpCommunicator. The communicator is started in
 * the constructor, and callers' requests are queued on it. On the first submit after a statistics
 * log exists, a POST carrying that log is queued ahead of the caller's request. The returned id is
 * what cancel accepts.
 */
package unnamed;

public final class ReportSender {
	private HttpCommunicator buffer = new HttpCommunicator(0, 10);

	private static ReportSender instance = null;

	public static ReportSender getInstance() {
		if (instance == null) {
			instance = new ReportSender();
		}
		return instance;
	}

	private ReportSender() {
		buffer.start();
	}

	public static boolean isInstantiated() {
		if (instance != null)
			return true;
		else
			return false;
	}

	public final int submit(HttpRequest request) {
		try {
			// The flag is set before the nested submit, so the nested call skips this block and
			// only enqueues the report.
			if (!UserStatStore.statLoaded &&
					UserStatStore.statLog != null &&
					!UserStatStore.statLog.equals("")) {
				UserStatStore.statLoaded = true;
				HttpRequest reportRequest = new HttpRequest(
						AppConfig2.reportUrl, null, UserStatStore.getInstance(),
						false);
				// Without a usable user id, the current time in milliseconds is sent as the user
				// id header.
				if (AppConfig.userId == null || AppConfig.userId.equals(
						"unknown"))
					reportRequest.setHeader(HttpCommunicator.userIdHeader,
							"" + System.currentTimeMillis());

				reportRequest.setMethod("POST");
				reportRequest.setHeader("Content-Type",
						"application/octet-stream");
				reportRequest.setBody(UserStatStore.statLog.getBytes("UTF-8"));
				submit(reportRequest);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return buffer.enqueue(request);
	}

	public final void cancel(int id) {
		buffer.cancel(id);
	}

	public final void reset() {
		buffer.cancelAll();
		buffer.dispose();
	}

	public final void setConnectionMode(int mode) {
		buffer.setConnectionMode(mode);
		// Clears the responded flag after the mode change.
		buffer.responded = false;
	}
}
