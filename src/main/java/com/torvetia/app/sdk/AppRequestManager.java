package com.torvetia.app.sdk;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs submitted requests on their own threads, at most maxConnections at a time; the rest wait in
 * pending in submission order. Every change to running and pending goes through a synchronized
 * method on this object.
 */
class AppRequestManager implements Closeable {
    Logger logger = null;
    Map<String, AppRequestHandler> handlers = Collections.synchronizedMap(new LinkedHashMap<>());
    private int maxConnections = 2;
    private ArrayList<Runnable> running = new ArrayList<>();
    private ArrayList<Runnable> pending = new ArrayList<>();
    String userAgent = "";
    private boolean closed = false;

    public AppRequestManager(int maxConnections, Logger appapi) {
        try {
            // The logger is assigned first so that the catch below can use it.
            logger = appapi;
            closed = false;
            this.maxConnections = maxConnections;
            // System.getProperty returns null when http.agent is unset, so userAgent can be null
            // from here on.
            this.userAgent = System.getProperty("http.agent");
        } catch (Exception e) {
            logger.logException(e, 'E', "An exception error inside AppRequestManager(maxConnections, appapi) : " + e.getMessage());
        }
    }

    private synchronized void startNext() {
        try {
            // This starts at most one task per call. Each submit and each finish calls it once, so
            // running never exceeds maxConnections. With maxConnections of zero or less, nothing
            // ever starts.
            if (!pending.isEmpty() && running.size() < maxConnections) {
                Runnable next = pending.get(0);
                pending.remove(0);
                running.add(next);
                new Thread(next).start();
            }
        } catch (Exception e) {
            logger.logException(e, 'E', "An exception error inside AppRequestManager#startNext : %s ", e.getMessage());
        } catch (Error err){
            logger.logException(err, 'E', "An unrecoverable error encountered inside AppRequestManager#startNext : %s ", err.getMessage());
        }
    }

    /**
     * Called from each request's finally block, so a slot is freed even when the request fails.
     * After close, the freed slot is not refilled, and pending tasks are never started.
     */
    private synchronized void finish(Runnable task) {
        running.remove(task);
        if (!closed)
            startNext();
    }

    /**
     * Once the manager is closed, the task is dropped without any signal to the caller.
     */
    public synchronized void submit(Runnable task) {
        if (!closed) {
            pending.add(task);
            startNext();
        }
    }

    @Override
    public synchronized void close() {
        // This only stops new work from starting; tasks already running carry on to the end.
        closed = true;
    }

    /**
     * Delivers one request's events to its callbacks on its own thread. It is listed in handlers
     * under its name from construction until run returns.
     */
    public abstract class AppRequestHandler extends Thread {
        private boolean stopped = false;
        private String name = "";
        private BlockingQueue<AppRequestManager$RequestEvent> queue = null;

        public AppRequestHandler(String id) {
            name+=id+"_"+DemographicInfo.uniqueId();
            setName(name);
            // run reads the queue field directly, so the queue must exist before the thread
            // starts.
            getQueue();
            handlers.put(name, this);
        }

        public BlockingQueue<AppRequestManager$RequestEvent> getQueue() {
            if (queue == null)
                queue = new LinkedBlockingQueue<>();

            return queue;
        }

        public abstract void onIdle(String reqID, long reqTime);

        public abstract void onStart(String reqID, long reqTime);

        public abstract void onError(String reqID, long reqTime, Exception e);

        public abstract void onFinish(String reqID, long reqTime, AppRequestManager$HttpResponse response);

        @Override
        public void run() {
            try {
                try {
                    // Idle (0) and started (1) keep the loop waiting. Failed (2) and finished (3)
                    // end it, so the thread returns after the first terminal event.
                    while (!stopped) {
                        AppRequestManager$RequestEvent callback = queue.take();
                        if (callback != null) {
                            switch (callback.getType()) {
                                // idle
                                case 0:
                                    onIdle(callback.getUrl(), callback.getTime());
                                    break;

                                // started
                                case 1:
                                    onStart(callback.getUrl(), callback.getTime());
                                    break;

                                // failed
                                case 2:
                                    onError(callback.getUrl(), callback.getTime(), callback.getError());
                                    stopped = true;
                                    break;

                                // finished
                                case 3:
                                    onFinish(callback.getUrl(), callback.getTime(), callback.getResponse());
                                    stopped = true;
                            }
                        }
                    }
                } catch (InterruptedException ie) {
                    // In these error callbacks, the first argument is a message rather than a
                    // request id, and the time is 0.
                    onError("Application was suspended or terminated while waiting sending information from the caller object", 0, ie);
                } catch (Exception e) {
                    onError("Application was suspended or terminated while waiting sending information from the caller object", 0, e);
                } finally {
                    // Runs on every exit, so the handlers map doesn't keep handlers whose thread
                    // has ended.
                    if (handlers != null && name != null)
                        handlers.remove(name);
                }
            } catch (UnsupportedOperationException use) {
                onError("Application was suspended or terminated while waiting sending information from the caller object", 0, use);
            } catch (Exception ex) {
                onError("Application was suspended or terminated while waiting sending information from the caller object", 0, ex);
            } catch (Error eRr){
                logger.logException(eRr, 'E', "An unrecoverable error encountered inside AppRequestManager#AppRequestHandler thread : %s ", eRr.getMessage());
            }
        }
    }

    /**
     * One HTTP request. It is queued through get, then run on a manager thread.
     */
    public class AppRequest implements Runnable {
        private String url = "";
        private AppRequestHandler handler = null;
        private AppRequestManager$HttpConnection connection = null;
        private String method = "GET";
        private String queryString = "";
        private int requestType = 0;
        private int connectTimeout = 0;
        private int readTimeout = 0;
        private boolean deviceAgent = false;
        private int messageType = 0;
        private String requestId = "";

        public AppRequest(String reqID, AppRequestHandler requestHandler, int connTimeout, int readTimeout, boolean sendDUA) {
            try {
                connectTimeout = connTimeout;
                this.readTimeout = readTimeout;
                requestId = reqID;
                deviceAgent = sendDUA;
                handler = requestHandler;
            } catch (Exception ex) {
                logger.logExceptionCode(ex, 9, 'E', "Failed to instantiate the meter request object");
            }
        }

        void setMethod(String reqType) {
            method = reqType;
        }

        void setQueryString(String _param) {
            queryString = _param;
        }

        /**
         * Any method other than POST is sent as type 1. A true result means the request was
         * queued, not that it was sent.
         */
        public boolean get(int _msgType, String reqURL, int ends, long startedAt) {

            int reqType = 0;
            if (method.equalsIgnoreCase("POST")) {
                reqType = 2;
            } else {
                reqType = 1;
            }

            return schedule(_msgType, reqType, reqURL, ends, startedAt);
        }

        private boolean schedule(int _msgType, int _type, String finUrl, int endAt, long startedat) {
            boolean isOK = false;
            try {
                url = finUrl;
                requestType = _type;
                messageType = _msgType;

                // If the manager is closed, submit drops the task, but this still returns true.
                if (handler != null) {
                    // Creates the handler's queue now if it doesn't exist yet.
                    handler.getQueue();

                    submit(this);
                    isOK = true;
                } else {
                    logger.logCode(9, 'E', "(%s) No callback object on create", requestId);
                }
            } catch (Exception ex) {
                logger.logExceptionCode(ex, 9, 'E', "(%s) Failed creating HTTP request (%s)", requestId, finUrl);
            }

            return isOK;
        }

        @Override
        public void run() {
            execute(messageType);
        }

        private void execute(int messageType) {
            BlockingQueue<AppRequestManager$RequestEvent> queue = null;
            try {
                if (handler == null)
                    throw new IllegalStateException("No request callback object on execution");

                // The queue is an unbounded LinkedBlockingQueue, so the puts below don't block.
                queue = handler.getQueue();

                if (queue == null)
                    throw new IllegalStateException("Callback object has no queue");

                // A Thread can be started only once, so each handler serves a single request.
                // Starting it again throws IllegalThreadStateException, and this request takes the
                // failure path.
                handler.start();

                // event type 1: request started
                queue.put(new AppRequestManager$RequestEvent(1, requestType, requestId, DemographicInfo.currentTime(), 0, 0, null, null, null));

                // The constructor logs its own failures and leaves connection null. execute then
                // throws, which leads to a failure event.
                connection = new AppRequestManager$HttpConnection(AppRequestManager.this, url, connectTimeout, readTimeout, method, queryString, deviceAgent);

                // requestType stays 0 unless get ran first.
                if ((requestType != 1) && (requestType != 2)) {
                    throw new IllegalStateException("Invalid HTTP request type received");
                }

                // messageType only chooses the log line here.
                switch (messageType) {
                    case 0:
                        logger.log('I', "Config request. Sending message: %s", url);
                        break;
                    case 4:
                        logger.log('D', "Sending message (Station Id request): %s", url);
                        break;
                    case 3:
                        logger.log('D', "Sending message (TSV request): %s", url);
                        break;
                    case 2:
                        logger.log('D', "Sending message (for pending table): %s", url);
                        break;
                    case 1:
                        logger.log('D', "Sending message: %s", url);
                        break;
                    case 5:
                        logger.log('D', "Sending message (CAT request): %s", url);
                }
                AppRequestManager$HttpResponse response = connection.execute(messageType);

                if (response == null) {
                    throw new IllegalStateException("Server response shouldn't be null here but it is.");
                }
                // event type 3: request finished
                queue.put(new AppRequestManager$RequestEvent(3, requestType, requestId, DemographicInfo.currentTime(), 0, 0, response, null, null));
            } catch (RuntimeException re) {
                logger.logCode(9, 'E', "(%s) %s", requestId, re.getMessage());
                // The queue is null only when the handler or its queue was missing, and then no
                // handler can be told.
                if (queue != null) {
                    try {
                        // event type 2: request failed
                        queue.put(new AppRequestManager$RequestEvent(2, requestType, requestId, DemographicInfo.currentTime(), 0, 0, null, null, re));
                    } catch (RuntimeException rr) {
                        logger.logCode(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", requestId);
                    } catch (Exception ie) {
                        logger.logCode(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", requestId);
                    }
                }
            } catch (Exception e) {
                logger.logCode(9, 'E', "(%s) %s", requestId, e.getMessage());
                if (queue != null) {
                    try {
                        queue.put(new AppRequestManager$RequestEvent(2, requestType, requestId, DemographicInfo.currentTime(), 0, 0, null, null, e));
                    } catch (RuntimeException rr) {
                        logger.logCode(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", requestId);
                    } catch (Exception ie) {
                        logger.logCode(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", requestId);
                    }
                }
            }catch (Error erRr){
                // An Error is only logged and no failure event is sent, but finally still frees
                // the slot.
                logger.logException(erRr, 'E', "An unrecoverable error encountered inside AppRequestManager#AppRequest thread : %s ", erRr.getMessage());
            }
            finally {
                // This must run on every path; otherwise the task keeps its slot and pending work
                // stalls.
                try {
                    finish(this);
                } catch (Exception e) {
                    logger.logCode(9, 'E', "(%s) Could not complete request", requestId);
                }
            }
        }
    }
}
