/*
 * Runs a worker thread that takes requests one at a time from the manager's shared queue and
 * executes them. Under the shared lock it removes the first queued request, or waits on the lock
 * until notified, and it exits once the manager stops running.
 */
package unnamed;

final class QueueWorker
        extends Thread
{
    private final HttpCommunicator manager;
    int queueIndex;
    /**
     * Reset to false before each request is run.
     */
    volatile boolean cancelled;

    QueueWorker(HttpCommunicator manager) {
        this.manager = manager;
        this.queueIndex = -1;
        cancelled = false;
    }

    public final void run() {
        while (HttpCommunicator.isRunning(manager)) {
            HttpRequest request;
            fetch: {
                synchronized (HttpCommunicator.getLock()) {
                    do {
                        if (HttpCommunicator.getQueue(manager).size() != 0) {
                            request = (HttpRequest) HttpCommunicator.getQueue(manager).firstElement();
                            HttpCommunicator.getQueue(manager).removeElement(request);
                            // Taking a request in state 5 lowers the manager's priorityCount by
                            // one.
                            if (request.getState() == 5) {
                                --manager.priorityCount;
                            }
                            // queueIndex holds the request's redirect count while it runs and -1
                            // when the worker is idle.
                            queueIndex = request.getRedirectCount();
                            break fetch;
                        }
                        try {
                            HttpCommunicator.getLock().wait();
                        } catch (InterruptedException e) {
                        }
                    } while (HttpCommunicator.isRunning(manager));
                    return;
                }
            }
            // A 100 ms pause comes before each request, outside the lock, so other threads can
            // keep queueing.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            cancelled = false;
            HttpCommunicator.runRequest(manager, request, this, false);
            queueIndex = -1;
        }
    }
}
