/*
 * Inflates a gzip-compressed file into a file beside it on a background thread and reports
 * progress and outcome to a listener. start picks the target by dropping a ".tmp" suffix and
 * launches run. run streams inflated bytes through a buffer sized from the available bytes and
 * free memory. On success it deletes the source and, if the names matched, renames the output into
 * the source's place. cancel sets a volatile flag that run checks after each chunk, and run clears
 * the URLs and active in finally so the instance can be started again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.jcraft.jzlib.GZIPInputStream;

public final class UnzipTask implements Runnable {

    /**
     * Upper bound on the copy buffer; half of free memory can lower it further.
     */
    private static final int COPY_BUFFER_SIZE = 10240;
    /**
     * Volatile because cancel runs on a different thread from the one that reads the flag in run.
     */
    private volatile boolean cancelled = false;
    private boolean active;
    private String sourceUrl;
    private String targetUrl;
    private ResultListener listener;
    private long bytesCopied = 0;
    private DownloadItem item;

    public final void start(DownloadItem item) {
        sourceUrl = item.filePath;

        if (item.filePath.endsWith(".tmp")) {
            targetUrl = item.filePath.substring(0, item.filePath.length() - 4);
        } else {
            // Here source and target are equal, which run handles by writing to a "tmp"-suffixed
            // name first.
            targetUrl = item.filePath;
        }
        // active must be true for run to delete the source on success or the partial target on
        // error.
        active = true;
        this.item = item;
        bytesCopied = 0;
        cancelled = false;
        (new Thread(this)).start();
    }

    public final void run() {
        int maxBuffer;
        InputStream in = null;
        OutputStream out = null;
        FileConnection source = null;
        FileConnection target = null;
        GZIPInputStream throttledReader = null;
        DataInputStream bufferedInput = null;

        // This return happens before the try, so the listener gets no result code and active stays
        // true.
        if (sourceUrl == null || targetUrl == null
                || sourceUrl.equals("") || targetUrl.equals("")) {
            return;
        }

        // Copying a file onto itself goes through a temporary target that is renamed back afterwards
        boolean renameTarget = false;
        boolean failed = false;
        if (sourceUrl.equals(targetUrl)) {
            renameTarget = true;
            targetUrl = targetUrl + "tmp";
        }


        try {
            source = (FileConnection) Connector.open(sourceUrl,
                    Connector.READ_WRITE);
            target =
                    (FileConnection) Connector.open(targetUrl,
                    Connector.READ_WRITE);

            if (source.exists()) {
                in = source.openInputStream();

                bufferedInput = new DataInputStream(in);

                int availSize = bufferedInput.available();

                // With 4 MB free this gives 2 MB, which the next line caps at 10240.
                maxBuffer = (int) Runtime.getRuntime().freeMemory() / 2;
                maxBuffer = Math.min(maxBuffer, COPY_BUFFER_SIZE);

                // available() may return 0 when the size is unknown, in which case the
                // memory-based cap is used. With 3000 available bytes the buffer is 3000.
                int bufferSize = availSize > 0 ? Math.min(availSize,
                        maxBuffer) : maxBuffer;
                int i;
                throttledReader = new GZIPInputStream(bufferedInput,
                        bufferSize, true);

                // Any earlier file at the target is replaced.
                if (target.exists()) {
                    target.delete();
                }
                target.create();

                out = target.openOutputStream();


                byte[] buffer = new byte[bufferSize];

                // The loop ends when read returns 0 or less.
                while ((i = throttledReader.read(buffer)) > 0) {
                    if (cancelled) {
                        // The finally block still runs: it deletes the partial target and reports
                        // code 2.
                        return;
                    }
                    bytesCopied += i;
                    out.write(buffer, 0, i);
                    // 1: progress
                    listener.onResult(this, 1, null);
                }

                out.flush();
            }
            if (bufferedInput != null) {
                bufferedInput.close();
                bufferedInput = null;
            }
            if (active) {
                if (source != null) {
                    source.delete();
                }
                if (renameTarget) {
                    targetUrl = sourceUrl.substring(sourceUrl.lastIndexOf('/') + 1,
                            sourceUrl.length());
                    target.rename(targetUrl);
                    targetUrl = sourceUrl; // the copy now stands at the source's place

                }
            }
        } catch (Exception e) {
            // Marks the run as failed for the result code chosen in finally; the partial output is
            // removed only while active.
            failed = true;
            try {
                if (active) {
                    if (target != null) {
                        target.delete();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (bufferedInput != null) {
                    bufferedInput.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (source != null) {
                    source.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (target != null) {
                    // A cancelled output is deleted before its connection is closed.
                    if (cancelled && target != null) {
                        target.delete();
                    }
                    target.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (throttledReader != null) {
                    throttledReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Cancellation is reported ahead of failure, and only success passes the target URL.
            if (cancelled) {
                // 2: cancelled
                listener.onResult(this, 2, null);
            } else if (failed) {
                // 3: failed
                listener.onResult(this, 3, null);
            } else {
                // 0: finished
                listener.onResult(this, 0, targetUrl);
            }

            // start sets these again, so the task can be reused after it finishes.
            sourceUrl = null;
            targetUrl = null;
            active = false;
        }
    }

    public final void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public final long getBytesCopied() {
        return bytesCopied;
    }

    public final DownloadItem getItem() {
        return item;
    }

    /**
     * Only raises the flag; the copy stops after the chunk in progress, and the source is left in
     * place.
     */
    public final void cancel(boolean b) {
        cancelled = true;
    }


}
