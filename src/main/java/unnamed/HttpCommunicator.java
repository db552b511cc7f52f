/*
 * Queues HTTP requests and runs them over MIDP HttpConnection, reporting progress and outcomes
 * through each request's Listener callback. enqueue puts requests into a shared Vector guarded by
 * a static lock, placing state-5 requests ahead of the rest. runRequest takes a request together
 * with its QueueWorker, calls performRequest once per attempt, and maps each returned status to a
 * retry, a connection-mode switch, success, failure or cancellation. performRequest connects
 * either directly or through a gateway, adds client and session headers, follows redirects,
 * applies login, vip and nickname headers, and reads the body into memory or into the request's
 * own stream. Cancellation is cooperative: cancel, cancelAll and dispose set flags that
 * performRequest checks between steps and on every chunk read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpCommunicator {

    /**
     * Source of request ids. It is pre-incremented in enqueue, so the first id is 1 and ids never
     * repeat within one instance.
     */
    private int requestCounter = 0;

    /**
     * Waiting requests, changed only under the static lock; state-5 requests sit in front of all
     * others, in the order they were added.
     */
    private Vector queue = new Vector();

    private QueueWorker[] workers;

    private final int lastWorkerIndex;

    private final int maxQueueSize;

    /**
     * Number of state-5 requests at the head of the queue, used as the insertion index for the
     * next one; cancel and cancelAll keep it in step when such requests leave the queue.
     */
    int priorityCount = 0;

    /**
     * Volatile because start and dispose write it on the caller's thread while the download loops
     * read it on worker threads.
     */
    private volatile boolean running = false;

    private boolean disposed = false;

    private static int globalCounter = 0;

    /**
     * Connection modes compared against connectionMode: direct is 0 and proxy is 1.
     */
    public static int MODE_DIRECT = 0;

    public static int MODE_PROXY = 0 + 1;

    public static int DEFAULT_TYPE = MODE_PROXY;

    /**
     * Static, so every instance shares one monitor for queue access and wake-ups.
     */
    private static final Object lock = new Object();

    /**
     * Gateway host and port used in proxy mode, read once when the class loads from the
     * reader.gateway system property, with a built-in fallback.
     */
    private static final String gatewayAddress = System.getProperty("reader.gateway") != null ? System.getProperty("reader.gateway") : "10.0.0.172:80";

    /**
     * Names of the client headers that performRequest adds to every connection.
     */
    public static String userIdHeader = "user_id";

    private static String userAgentHeader = "ua";

    private static String readerVersionHeader = "reader_ver";

    private static String readerSeHeader = "reader_se";

    private static String prePageIdHeader = "prepageid";

    private static String sessionIdHeader = "sid";

    /**
     * Per-instance copy of the configured mode; runRequest flips it after an attempt gets no
     * response code, and setConnectionMode overwrites it.
     */
    private int connectionMode = AppConfig.connectionMode;

    /**
     * Once true, a failed getResponseCode is no longer retried in the other mode; it becomes an
     * error instead. It is set by the first 200 or 206 and when runRequest starts a mode switch.
     */
    boolean responded = false;

    /**
     * Marks that runRequest has just flipped the mode. It is cleared as soon as a response code
     * arrives, and it is used to flip back if the retry also fails.
     */
    private boolean modeSwitchPending = false;

    /**
     * The arguments are not read: exactly one worker at thread priority 5 is created, and the
     * queue limit is fixed at 10.
     */
    public HttpCommunicator(int workerCount, int queueLimit) {
        lastWorkerIndex = 0;
        maxQueueSize = 10;
        priorityCount = 0;

        workers = new QueueWorker[1];

        for (int i = 0; i <= 0; i++) {
            workers[i] = new QueueWorker(this);
            workers[i].setPriority(5);
        }
    }

    /**
     * Skips the listener entirely when silent is true; otherwise it forwards the state to the
     * request's callback.
     */
    private static void notifyProgress(HttpRequest request, HttpRequest response, int state, boolean silent) {
        if (!silent) {
            request.callback.onProgress(request, response, state);
        }
    }

    /**
     * Makes one HTTP attempt and returns a status for runRequest: 0 done, 1 redirect or WML page,
     * 2 cancelled, 3 error, 4 no response code before any success, 5 update-check body stored.
     * Results and error text go into the response object. The finally block closes the streams and
     * the connection on every return path.
     */
    private int performRequest(HttpRequest request, HttpRequest response, QueueWorker worker, boolean silent) {
        int result;
        Listener callback = request.callback;
        HttpConnection connection = null;
        DataInputStream input = null;
        OutputStream output = null;
        ByteArrayOutputStream buffer = null;
        int code = -1;

        try {
            boolean usesProxy = connectionMode == MODE_PROXY;
            String url = request.getBaseUrl();
            String contentType = null;

            if (url != null && !url.equals("")) {
                if (!url.startsWith("http://")) {
                    url = new StringBuffer().append("http://").append(url).toString();
                }

                if (usesProxy) {
                    // route through the WAP gateway, passing the real host in X-Online-Host
                    int slashIndex = "http://".length();
                    int pathIndex;
                    String host;
                    String path;

                    if ((pathIndex = url.indexOf(47, slashIndex)) < 0) {
                        host = url.substring(slashIndex);
                        path = "";
                    } else {
                        host = url.substring(slashIndex, pathIndex);
                        path = url.substring(pathIndex);
                    }

                    url = new StringBuffer()
                            .append("http://")
                            .append(gatewayAddress)
                            .append(path)
                            .toString();

                    // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions, so a
                    // stalled network surfaces as an exception from getResponseCode.
                    connection = (HttpConnection) Connector.open(url, 3, true);
                    connection.setRequestProperty("X-Online-Host", host);
                } else {
                    connection = (HttpConnection) Connector.open(url, 3, true);
                }

                connection.setRequestMethod(request.getMethod());

                Enumeration headers = request.getHeaders();

                while (headers.hasMoreElements()) {
                    String name = (String) headers.nextElement();
                    connection.setRequestProperty(name, request.getHeader(name));

                }
            }

            // The literal "unknown" is treated the same as an absent user id.
            if (AppConfig.userId != null && !AppConfig.userId.equals("unknown")) {
                connection.setRequestProperty(userIdHeader, AppConfig.userId);
            }

            connection.setRequestProperty(readerVersionHeader, "examplereader_1.4.0.0014_java_common");
            connection.setRequestProperty(readerSeHeader, "kjava_common");
            connection.setRequestProperty(userAgentHeader, AppConfig.getModel());

            if (LoginScreen.hasSession()) {
                connection.setRequestProperty(sessionIdHeader, LoginScreen.getUsid());
            }

            if (AppConfig.prePageId != null) {
                connection.setRequestProperty(prePageIdHeader, AppConfig.prePageId);
            }

            byte[] body;

            // Only a POST with a non-empty body writes one. Content-Length is set before
            // openOutputStream because request properties cannot change once the body stream is
            // open.
            if (request.getMethod().equals("POST") && (body = request.getBody()) != null && body.length > 0) {
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                output = connection.openOutputStream();
                output.write(body);
            }

            // The worker flag is only polled at checkpoints like this one and inside the read
            // loops, so a cancel takes effect at the next check.
            if (worker.cancelled) {
                result = 2;

                return result;
            }

            // A missing code chooses between a mode switch and an error. Before any success,
            // status 4 lets runRequest try the other mode. After a switch is pending, the mode is
            // flipped back and the attempt ends with status 3.
            try {
                code = connection.getResponseCode();
            } catch (Throwable h) {
                if (responded) {
                    if (modeSwitchPending) {
                        modeSwitchPending = false;
                        connectionMode = connectionMode == MODE_PROXY ? MODE_DIRECT : MODE_PROXY;
                    }

                    throw new Exception();
                }

                result = 4;

                return result;
            }

            // A code arrived, so the current mode works and any pending switch is kept.
            modeSwitchPending = false;

            if (worker.cancelled) {
                result = 2;

                return result;
            }

            // 301 and 302 follow the Location header; 200 and 206 are accepted; any other code
            // leads to status 3 with "error code <n>" in the response cookie.
            if (code != 302 && code != 301) {
                if (code != 200 && code != 206) {
                    throw new Exception();
                } else {
                    responded = true;
                    notifyProgress(request, null, 2, silent);

                    try {
                        contentType = connection.getType();
                    } catch (Exception e) {
                        contentType = connection.getHeaderField("Content-Type");
                    }

                    // A missing type is stored as the string "null", so the header is always set.
                    if (contentType == null) {
                        contentType = "null";
                    } else {
                        contentType = contentType.toLowerCase();
                    }

                    response.setHeader("Content-Type", contentType);

                    // A WML content type returns status 1, so runRequest tries again after 100 ms;
                    // a third such result in a row ends in onFailure.
                    if (contentType != null
                            && (contentType.indexOf("text/vnd.wap.wml") != -1 || contentType
                                    .indexOf("application/vnd.wap.wmlc") != -1)) {
                        result = 1;

                        return result;
                    }

                    // An unknown length of -1 passes. Only an explicit zero fails, and exceptions
                    // from getLength are ignored.
                    try {
                        if (connection.getLength() == 0L) {
                            response.setCookie("获取内容失败");

                            result = 3;

                            return result;
                        }
                    } catch (Exception ignored) {
                    }

                    String isLogin;

                    try {
                        // An isLogin value of 0 ends the local session, which also stops the isVip
                        // and nickname headers below from being read.
                        if ((isLogin = connection.getHeaderField("isLogin")) != null && isLogin.length() > 0) {
                            if (Integer.parseInt(isLogin) == 0) {
                                LoginScreen.resetSession();
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    if (LoginScreen.hasSession()) {
                        try {
                            String isVip;

                            if ((isVip = connection.getHeaderField("isVip")) != null && isVip.length() > 0) {
                                LoginScreen.setVip(Integer.parseInt(isVip) == 1);
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            String nickname;

                            if ((nickname = connection.getHeaderField("nickname")) != null && nickname.length() > 0) {
                                nickname = Util.decode(nickname);
                                LoginScreen.setNickname(nickname);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // Content-Encoding takes precedence, then the custom encoding header, and
                    // otherwise the marker "bad". The chosen value is lowercased before it is
                    // stored on the response.
                    String encoding = null;

                    try {
                        if (connection != null) {
                            encoding = connection.getHeaderField("Content-Encoding");
                        }
                    } catch (Exception ignored) {
                    }

                    String encoding2 = connection.getHeaderField("encoding");

                    encoding = encoding == null ? (encoding2 == null ? "bad" : encoding2.toLowerCase())
                            : encoding.toLowerCase();

                    response.setHeader("Content-Encoding", encoding);

                    String updateCheck;

                    // With no update_check header, or "0" on a URL other than the update URL,
                    // AppConfig.updateChecked is cleared and the normal download continues. Any
                    // other case reads the whole body into the response and returns status 5
                    // without calling onComplete.
                    if ((updateCheck = connection.getHeaderField("update_check")) == null) {
                        int n = 0;
                        AppConfig.updateChecked = n;
                    } else if (updateCheck.equals("0") && request.getUrl().indexOf(AppConfig2.updateUrl) == -1) {
                        int n = 0;
                        AppConfig.updateChecked = n;
                    } else {

                        input = connection.openDataInputStream();
                        buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[512];

                        int read;

                        // Collects the complete update body in 512-byte chunks until read returns
                        // end of stream.
                        while ((read = input.read(chunk)) > 0) {
                            buffer.write(chunk, 0, read);
                        }

                        buffer.flush();
                        response.setBody(buffer.toByteArray());

                        // the body carries update information for the caller to parse
                        result = 5;

                        return result;
                    }

                    if (worker.cancelled) {
                        result = 2;
                        return result;
                    }

                    notifyProgress(request, null, 2, silent);

                    String contentRange = connection.getHeaderField("Content-Range");

                    if (contentRange != null) {
                        response.setHeader("Content-Range", contentRange);
                    }

                    // The length can be -1 when the server sends none; the in-memory branch
                    // replaces it with the real byte count. The timestamp field is reset here and
                    // then counts bytes read, for example 256 after the first full chunk.
                    response.contentLength = connection.getLength();
                    request.contentLength = response.contentLength;
                    request.timestamp = 0L;

                    if (worker.cancelled) {
                        result = 2;
                        return result;
                    }

                    callback.onProgress(request, response, 3);

                    input = connection.openDataInputStream();
                    byte[] chunk;

                    // Without Content-Range the body starts at byte 0, so the requested offset is
                    // skipped locally. With Content-Range the body is taken to begin at the offset
                    // already.
                    if (response.getHeader("Content-Range") == null) {
                        input.skip(request.getOffset());
                    }

                    OutputStream target;

                    // With no target stream the body is collected in memory and set on the
                    // response. Otherwise each chunk of up to 256 bytes is written and flushed to
                    // the target and nothing is kept. In both loops, dispose or a cancel ends the
                    // read with status 2.
                    if ((target = request.getOutputStream()) == null) {
                        buffer = new ByteArrayOutputStream();
                        chunk = new byte[256];

                        int read;

                        while ((read = input.read(chunk)) > 0) {
                            if (!running || worker.cancelled) {
                                result = 2;
                                return result;
                            }

                            request.timestamp += read;
                            buffer.write(chunk, 0, read);
                            notifyProgress(request, null, 4, silent);

                        }

                        buffer.flush();
                        chunk = buffer.toByteArray();
                        response.contentLength = chunk.length;
                        request.contentLength = chunk.length;
                        response.setBody(chunk);
                    } else {
                        chunk = new byte[256];

                        int read;

                        while ((read = input.read(chunk)) > 0) {
                            if (!running || worker.cancelled) {
                                result = 2;
                                return result;
                            }

                            if (target != null) {
                                target.write(chunk, 0, read);
                                target.flush();
                            }

                            request.timestamp += read;
                            notifyProgress(request, null, 4, silent);

                        }
                    }

                    notifyProgress(request, null, 5, silent);
                    callback.onComplete(request, response);
                    // The cookie carries "msg <id>ok", where id is the enqueue id stored through
                    // setRedirectCount; for example, id 7 gives "msg 7ok".
                    response.setCookie(
                            new StringBuffer().append("msg ").append(request.getRedirectCount()).append("ok").toString());

                    result = 0;

                    return result;
                }
            } else {
                String location;

                if ((location = connection.getHeaderField("Location")) != null) {
                    request.setBaseUrl(location);
                    request.setMethod("GET");
                    result = 1;

                    return result;
                }

                throw new Exception();
            }
        } catch (SecurityException e) {
            // The code stays -1 when the failure happens before a response code arrives, which
            // gives "error code -1".
            response.setCookie(new StringBuffer().append("error code ").append(code).toString());
            closeQuietly(connection, input, output, buffer);
        } catch (Exception ee) {
            // 设置错误代码
            response.setCookie(new StringBuffer().append("error code ").append(code).toString());
            closeQuietly(connection, input, output, buffer);
        } finally {
            closeQuietly(connection, input, output, buffer);
        }

        // Reached only after an exception was caught; every other path returns from inside the
        // try.
        return 3;
    }

    /**
     * Each resource is closed in its own try, so a failing close does not skip the others. Null
     * arguments are skipped, so it works on partly opened state.
     */
    private static void closeQuietly(HttpConnection connection, DataInputStream input, OutputStream output,
            ByteArrayOutputStream buffer) {
        if (buffer != null) {
            try {
                buffer.close();
            } catch (IOException e) {

                e.printStackTrace();
            }

        }

        if (input != null) {
            try {
                input.close();
            } catch (IOException e2) {

                e2.printStackTrace();
            }

        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException e3) {

                e3.printStackTrace();
            }

        }

        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e4) {

                e4.printStackTrace();
            }

        }
    }

    /**
     * Returns the new request id, or -1 when the instance is disposed or ten requests are already
     * waiting. For example, with queue [P1, N1] and priorityCount 1, a new state-5 request goes to
     * index 1, giving [P1, P2, N1] and priorityCount 2.
     */
    public final int enqueue(HttpRequest request) {
        synchronized (lock) {
            if (disposed || queue.size() >= maxQueueSize) {
                return -1;
            } else {
                int enqueueIndex = ++requestCounter;
                request.setRedirectCount(enqueueIndex);

                if (request.getState() == 5) {
                    queue.insertElementAt(request, priorityCount++);
                } else {
                    queue.addElement(request);
                }

                request.callback.onProgress(request, null, 0);
                lock.notifyAll();
                return enqueueIndex;
            }
        }
    }

    /**
     * Can be called once per instance and not after dispose; any other call throws
     * IllegalStateException.
     */
    public final void start() {
        if (!disposed && !running) {
            running = true;

            for (int i = 0; i < lastWorkerIndex + 1; ++i) {
                workers[i].start();
            }

        } else {
            throw new IllegalStateException("HttpCommunicator already in using or disposed!");
        }
    }

    /**
     * Only sets the flags. After this, enqueue refuses new requests and active read loops stop
     * with status 2 at their next chunk; requests already queued stay in the queue.
     */
    public final void dispose() {
        disposed = true;
        running = false;
    }

    /**
     * A request that is still queued is removed before any worker reaches it. Otherwise the worker
     * whose queueIndex matches is flagged and stops at its next checkpoint. An unknown id changes
     * nothing.
     */
    public final void cancel(int id) {

        synchronized (lock) {
            Enumeration elements = queue.elements();
            HttpRequest request;

            while (elements.hasMoreElements()) {
                request = (HttpRequest) elements.nextElement();
                if (request.getRedirectCount() == id) {
                    if (request.getState() == 5) {
                        --priorityCount;
                    }

                    queue.removeElement(request);
                    return;
                }
            }

            lock.notifyAll();
        }

        for (int i = 0; i < lastWorkerIndex + 1; ++i) {
            if (workers[i].queueIndex == id) {
                workers[i].cancelled = true;
                return;
            }
        }

    }

    /**
     * Drops every waiting request and flags every worker, so a request already in progress stops
     * at its next checkpoint.
     */
    public final void cancelAll() {
        synchronized (lock) {
            queue.removeAllElements();
            priorityCount = 0;
            lock.notifyAll();
        }

        for (int i = 0; i < lastWorkerIndex + 1; ++i) {
            workers[i].cancelled = true;
        }

    }

    /**
     * Takes effect on the next connection; runRequest can still flip the mode after an attempt
     * gets no response code.
     */
    public final void setConnectionMode(int mode) {
        connectionMode = mode;
    }

    /**
     * Static accessors give other classes in the package the running flag, the shared lock and the
     * queue; this class changes the queue only while holding that lock.
     */
    static boolean isRunning(HttpCommunicator comm) {
        return comm.running;
    }

    static Object getLock() {
        return lock;
    }

    static Vector getQueue(HttpCommunicator comm) {
        return comm.queue;
    }

    /**
     * Drives one request to a final outcome. Each attempt gets a fresh response object, and the
     * status from performRequest selects a retry, success, failure or cancellation. Every final
     * branch clears worker.cancelled, so the flag does not outlive this request.
     */
    static void runRequest(HttpCommunicator comm, HttpRequest request, QueueWorker worker, boolean silent) {
        // progress is always reported here, whatever the caller passes
        boolean quiet = false;
        int requestStatus;
        int retryCount = 0;
        notifyProgress(request, null, 1, quiet);

        while (true) {
            HttpRequest response = new HttpRequest(null, null, null);

            if ((requestStatus = comm.performRequest(request, response, worker, quiet)) == 0) {
                worker.cancelled = false;
                notifyProgress(request, response, 6, quiet);
                break;
            }

            if (requestStatus == 1) {
                if (++retryCount < 3) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                    continue;
                }

                worker.cancelled = false;
                request.callback.onFailure(request, response);
                break;
            }

            if (requestStatus == 2) {
                worker.cancelled = false;
                notifyProgress(request, response, 7, quiet);
                break;
            }

            if (requestStatus == 3) {
                worker.cancelled = false;
                request.callback.onFailure(request, response);
                break;
            }

            // For example, in proxy mode the first attempt without a code sets direct mode,
            // responded and modeSwitchPending, then retries after 100 ms. If direct also gets no
            // code, performRequest flips back to proxy and returns 3, which ends in onFailure. The
            // new mode comes from AppConfig.connectionMode, not from the instance's current mode.
            if (requestStatus == 4) {
                if (!worker.cancelled) {
                    worker.cancelled = false;
                    comm.responded = true;
                    comm.modeSwitchPending = true;
                    comm.connectionMode = AppConfig.connectionMode == MODE_PROXY ? MODE_DIRECT : MODE_PROXY;

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                    continue;
                }

                worker.cancelled = false;
                notifyProgress(request, response, 7, quiet);
                break;
            }

            // PageParser reads the update body into AppConfig. A parse error reports onFailure
            // instead of state 6, and the break in finally ends the loop either way.
            if (requestStatus == 5) {
                try {
                    PageParser parser = new PageParser();
                    parser.parse(response.getBody());
                    AppConfig.parseUpdateInfo(parser);
                    worker.cancelled = false;
                    notifyProgress(request, response, 6, quiet);
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                    worker.cancelled = false;
                    request.callback.onFailure(request, response);
                } finally {
                    break;
                }
            }
        }

    }

}
