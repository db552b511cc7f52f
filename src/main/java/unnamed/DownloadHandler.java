/*
 * Drives one book download. requestChapter sends a non-keep-alive request, onComplete parses the
 * reply for "down_url", and startDownload fetches that file in ranged keep-alive requests appended
 * to a temp file. onProgress reacts to request events: 3 for headers, 4 for body progress, 6 when
 * a response is finished, 0 and 7 to end. From these it asks for the next range, or the next
 * chapter, until downloadedChunks reaches totalChunks. Each step reports a numeric code to the
 * owning DownloadQueue. The file connection and stream are shared across requests and released by
 * closeStreams, and the cancel flag is checked in handleAbort.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/*******************************************************************************
 * worker class for downloading
 ******************************************************************************/
public final class DownloadHandler implements Listener {
	/** current download task */
	private BookDownloadInfo task = null;
	private PageParser params = new PageParser();
	private ReportSender signer = null;
	private DownloadQueue observer = null;

	private FileConnection fileConn = null;
	private OutputStream outStream = null;
	private boolean cancelled = false;

	/**
	 * Bytes already on disk when the current response's headers arrived. Progress is this plus the
	 * value request.getTimestamp() reports.
	 */
	private long resumeOffset = 0;
	/**
	 * When true, each ranged request has an end position. When false, the range is open-ended.
	 */
	private boolean rangeEnabled = true;
	/**
	 * Bytes per ranged request (153600 = 150 × 1024).
	 */
	private int chunkSize = 153600;
	/**
	 * Allows onFailure to restart the resource download only once per handler.
	 */
	private boolean retried = false;

	public DownloadHandler(DownloadQueue owner) {
		signer = ReportSender.getInstance();
		observer = owner;
	}

	/** start downloading a task */
	public final void startTask(BookDownloadInfo info) {
		try {
			task = info;
			requestChapter(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void cancel() {
		cancelled = true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final BookDownloadInfo getTask() {
		return task;
	}

	/**
	 * Acts only for the non-keep-alive metadata request, because resource data arrives through
	 * onProgress instead. It reports 1, parses the body, and reports 2. A missing "cmd" attribute
	 * or any parse error goes to onFailure, while a SecurityException only shows a notice.
	 */
	public final void onComplete(HttpRequest request, HttpRequest response) {
		try {
			if (request.isKeepAlive()) {
				return;
			}

			observer.onWorkerResult(this, 1);

			params.parse(response.getBody());
			String action;
			observer.onWorkerResult(this, 2);
			action = params.page.getAttribute("cmd").toString().toLowerCase();
			if (action.equals("getdownloadchapteractualurl".toLowerCase())
					|| action.equals("downloadbook".toLowerCase())) {
				// stop if the task is no longer pending or was cancelled
				if (task.state != 100 || cancelled) {
					handleAbort(request);
					return;
				}

				startDownload(params.page.getAttribute("down_url").toString());
			}
		} catch (SecurityException dse) {
            MainCanvas.showNotice();
		} catch (Exception e) {
			onFailure(request, response);
		}
	}

	/**
	 * On the first failure of a keep-alive request, it restarts startDownload with the last parsed
	 * down_url. Any later failure, or a failed metadata request, closes the file and reports 10.
	 * The recursive call always takes the else branch because retried is already true.
	 */
	public final void onFailure(HttpRequest request, HttpRequest response) {
		if (!retried && request.isKeepAlive()) {
			try {
				retried = true;
				startDownload(params.page.getAttribute("down_url").toString());
			} catch (SecurityException dse) {
                MainCanvas.showNotice();
			} catch (Exception e) {
				e.printStackTrace();
				onFailure(request, response);
			}
		} else {
			try {
				closeStreams();
			} catch (SecurityException dse) {
                MainCanvas.showNotice();
			} catch (Exception e) {
				e.printStackTrace();
			}
			observer.onWorkerResult(this, 10);
		}
	}

	public final boolean onProgress(HttpRequest request, HttpRequest response,
			int e) {
		// Metadata requests and events 0 and 7 end here with no further work. Only event 7
		// releases the file.
		if (!request.isKeepAlive() || e == 7 || e == 0) {
			if (e == 7) {
				try {
					closeStreams();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return true;
		} else {
			try {
				// Runs before any event handling, so a cancel or state 103 stops every later step.
				if (handleAbort(request)) {
					return true;
				}
				// headers received
				if (e == 3) {
					// Check for gzipped content
					String ce = response.getHeader("Content-Encoding");
					if ((ce != null) && (ce.indexOf("zip") != -1)) {
						// Not good, response is GZIP encoded not raw file
						task.gzipped = true;
					}
					// update offset for HttpRequest
					request.setOffset(task.downloadedBytes);

					// total size follows the last '/' of Content-Range
					long length = 0;
					// Example: "bytes 0-153600/500000" yields 500000. A missing or odd header
					// leaves 0, so the max below falls back to the content length.
					try {
						String cl = response.getHeader("Content-Range");
						int index = cl.lastIndexOf('/');
						cl = cl.substring(index + 1, cl.length());
						length = Integer.parseInt(cl);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					task.totalBytes = Math.max(length, request
							.getContentLength());
					resumeOffset = task.downloadedBytes;
				}
				// content received
				else if (e == 4) {
					observer.onWorkerResult(this, 4);
					// downloadedBytes grows from the offset captured at header time.
					task.downloadedBytes = resumeOffset
							+ request.getTimestamp();

					// Counting past the known total closes the file and reports 10, the same code
					// onFailure sends.
					if (task.downloadedBytes > task.totalBytes) {
						try {
							closeStreams();
						} catch (SecurityException dse) {
                            MainCanvas.showNotice();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						observer.onWorkerResult(this, 10);
					}
				}
				
				else if (e == 6) {
					try {
						// The file is opened on first need, and writing appends at its current
						// size.
						if (fileConn == null) {
							openFile();
							outStream = fileConn.openOutputStream(fileConn
									.fileSize());
						}
					} catch (SecurityException dse) {
                        MainCanvas.showNotice();
						closeStreams();
						observer.onWorkerResult(this, 10);
						return true;
					} catch (Exception ex) {
						ex.printStackTrace();
						closeStreams();
						observer.onWorkerResult(this, 10);
						return true;
					}

					// Check for completed part
					long length = fileConn.fileSize();
					long total = 0;

					try {
						// total size follows the last '/' of Content-Range
						String cl = response.getHeader("Content-Range");
						int index = cl.lastIndexOf('/');
						cl = cl.substring(index + 1, cl.length());
						total = Integer.parseInt(cl);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// A part is complete when ranges are off or the file has reached the total.
					// Counters are reset before the next chapter is requested, so its progress
					// starts from zero. When downloadedChunks equals totalChunks, code 7 is sent
					// instead.
					if (!request.isKeepAlive() || !rangeEnabled
							|| length >= total) {
						observer.onWorkerResult(this, 5);
						task.downloadedChunks++;
						if (task.downloadedChunks == task.totalChunks) {
							closeStreams();
							observer.onWorkerResult(this, 7);
							task.totalBytes = 0;
							task.downloadedBytes = 0;
						} else {
							closeStreams();
							task.totalBytes = 0;
							task.downloadedBytes = 0;
							observer.onWorkerResult(this, 6);
							requestChapter(task);
						}
					} else // more chunks need to download
					{
						// Example: 153600 bytes on disk with a total of 500000 asks for
						// bytes=153600-307200. With 400000 on disk the end is capped at 500000.
						// With nothing on disk no range header is sent. The same output stream is
						// reused, so the new data appends.
						HttpRequest req2 = new HttpRequest(
								request.getBaseUrl(), null, this);
						req2.setKeepAlive(true);
						req2.setMethod("GET");
						if (length > 0) {
							long endPos = (length + chunkSize > total) ? total
									: (length + chunkSize);
							req2.setHeader("range", "bytes=" + length + "-"
									+ endPos);
						}

						if (outStream != null) {
							req2.setOutputStream(outStream);
						}

						// The id from signer.submit is kept through setRedirectCount and later
						// passed to signer.cancel.
						req2.setRedirectCount(signer.submit(req2));
						observer.onWorkerResult(this, 3);
					}
				}
			} catch (SecurityException dse) {
				// Any error cancels the submitted request by its stored id before reporting.
				signer.cancel(request.getRedirectCount());
                MainCanvas.showNotice();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				signer.cancel(request.getRedirectCount());
				onFailure(request, response);
				return true;
			}
		}

		return true;
	}

	/**
	 * With byChapter set, the chunk counter doubles as the chapter index: after 2 finished
	 * chapters it asks for chapterId=3. Keep-alive is false, so the reply is handled by
	 * onComplete. It reports 0.
	 */
	private void requestChapter(BookDownloadInfo task) {
		String url = null;
		if (!task.byChapter) {
			url = task.url;
		} else {
			url = task.url + "&chapterId=" + (task.downloadedChunks + 1);
		}

		HttpRequest request = new HttpRequest(url, null, this);
		request.setKeepAlive(false);
		request.setMethod("GET");
		request.setRedirectCount(signer.submit(request));
		observer.onWorkerResult(this, 0);
	}

	/** start downloading a task now */
	private void startDownload(String url) throws IOException {
		// Resumes at the temp file's current size and sets downloadedBytes to match.
		HttpRequest resourceRequest = new HttpRequest(url, null, this);
		resourceRequest.setKeepAlive(true);
		resourceRequest.setMethod("GET");

		try {
			if (fileConn == null) {
				openFile();
				outStream = fileConn.openOutputStream(fileConn.fileSize());
			}
		} catch (SecurityException dse) {
            MainCanvas.showNotice();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		// Example: an empty file asks for bytes=0-153600, and a 200000-byte file asks for
		// bytes=200000-353600. With rangeEnabled false the end is left out.
		long offset = fileConn.fileSize();
		task.downloadedBytes = offset;

		if (offset > 0) {
			resourceRequest.setHeader("range", "bytes=" + offset + "-"
					+ (rangeEnabled ? ("" + (offset + chunkSize)) : ""));
		} else {
			resourceRequest.setHeader("range", "bytes=" + 0 + "-"
					+ (rangeEnabled ? ("" + chunkSize) : ""));
		}

		if (outStream != null) {
			resourceRequest.setOutputStream(outStream);
		}

		resourceRequest.setRedirectCount(signer.submit(resourceRequest));
		observer.onWorkerResult(this, 3);
	}

	/**
	 * If opening the temp path throws, it clears usesLocalName and recomputes the path once. A
	 * failure there propagates. A file that does not exist yet is created.
	 */
	private void openFile() throws IOException {
		String filePath = task.getTempFilePath();
		try {
			fileConn = (FileConnection) Connector
					.open(filePath, Connector.READ_WRITE);
		} catch (Exception fe) {
			task.usesLocalName = false;
			// retry with the alternate temp path
			filePath = task.getTempFilePath();
			fileConn = (FileConnection) Connector
					.open(filePath, Connector.READ_WRITE);
		}

		if (fileConn != null && !fileConn.exists()) {
			fileConn.create();
		}
	}

	/**
	 * The stream is closed before its connection, and both are nulled so the next openFile reopens
	 * them.
	 */
	private void closeStreams() throws IOException {
		if (outStream != null) {
			outStream.close();
			outStream = null;
		}
		if (fileConn != null) {
			fileConn.close();
			fileConn = null;
		}
	}

	/**
	 * Keeps downloadedBytes from moving backwards. Cancelling closes the file and reports 8. State
	 * 103 also deletes the temp file and reports 9. Both cancel the request and return true;
	 * otherwise it returns false and processing continues.
	 */
	private boolean handleAbort(HttpRequest request) throws IOException {
		task.downloadedBytes = Math.max(resumeOffset
				+ request.getTimestamp(), task.downloadedBytes);

		// check for cancellation
		if (cancelled) {
			closeStreams();
			observer.onWorkerResult(this, 8);
			signer.cancel(request.getRedirectCount());
			return true;
		}

		if (task.state == 103) {
			closeStreams();
			fileConn = (FileConnection) Connector.open(task.getTempFilePath(),
					Connector.READ_WRITE);
			if (fileConn != null) {
				if (fileConn.exists()) {
					fileConn.delete();
				}
			}
			fileConn.close();
			fileConn = null;

			observer.onWorkerResult(this, 9);
			signer.cancel(request.getRedirectCount());
			return true;
		}

		return false;
	}
}
