/*
 * Runs HTTP GET and POST requests on background threads, no more than maxConnections at a time,
 * and reports each request's progress to its own handler thread through a blocking queue. A caller
 * builds an AppRequestHandler subclass and an AppRequest, then calls get; the request is queued in
 * pending and started by startNext on a new thread. That thread starts the handler, queues a
 * started event, sends the request through HttpConnection, queues a finished or failed event, then
 * calls finish to free its slot. The handler thread turns events into callbacks and ends after the
 * terminal event.
 */
package com.torvetia.app.sdk;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * running and pending are only touched inside synchronized methods, so the manager's own monitor
 * guards them; close blocks new submissions and later launches but does not stop threads already
 * started.
 */
class AppRequestManager implements Closeable {
    Logger logger = null;
    /**
     * Keyed by handler thread name; each AppRequestHandler constructor adds its entry and the
     * handler's run loop removes it when it ends.
     */
    Map<String, AppRequestHandler> handlers = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Upper bound on the size of running; with 2, a third submitted task waits in pending until
     * one of the first two calls finish.
     */
    private int maxConnections = 2;
    private ArrayList<Runnable> running = new ArrayList<>();
    private ArrayList<Runnable> pending = new ArrayList<>();
    /**
     * Used by HttpConnection for the X-Device-User-Agent header and as the User-Agent fallback.
     */
    String userAgent = "";
    private boolean closed = false;

    public AppRequestManager(int maxConnections, Logger appapi) {
        try {
            logger = appapi;
            closed = false;
            this.maxConnections = maxConnections;
            // System.getProperty returns null when http.agent is unset, so userAgent can end up
            // null rather than empty.
            this.userAgent = System.getProperty("http.agent");
        } catch (Exception e) {
            logger.logException(e, 'E', "An exception error inside AppRequestManager(maxConnections, appapi) : " + e.getMessage());
        }
    }

    /**
     * Launches at most one task per call, taking the oldest pending entry so tasks start in
     * submission order, each on a newly created Thread; submit and finish call it while already
     * holding the same lock.
     */
    private synchronized void startNext() {
        try {
            if (!pending.isEmpty() && running.size() < maxConnections) {
                Runnable next = pending.get(0);
                pending.remove(0);
                running.add(next);
                // The task is listed in running before its thread starts, so its later finish call
                // finds it to remove.
                new Thread(next).start();
            }
        } catch (Exception e) {
            logger.logException(e, 'E', "An exception error inside AppRequestManager#startNext : %s ", e.getMessage());
        } catch (Error err){
            logger.logException(err, 'E', "An unrecoverable error encountered inside AppRequestManager#startNext : %s ", err.getMessage());
        }
    }

    /**
     * Called from each AppRequest's finally block on its worker thread; freeing the slot and then
     * starting the next pending task keeps the queue draining. After close, pending tasks are
     * never started.
     */
    private synchronized void finish(Runnable task) {
        running.remove(task);
        if (!closed)
            startNext();
    }

    /**
     * After close the task is dropped silently, so its handler receives no events for it.
     */
    public synchronized void submit(Runnable task) {
        if (!closed) {
            pending.add(task);
            startNext();
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
    }

    /**
     * A one-shot consumer thread: AppRequest.execute starts it and its loop ends after the first
     * failed or finished event. Since Thread.start may be called only once, reusing a handler for
     * a second request makes execute hit IllegalThreadStateException.
     */
    public abstract class AppRequestHandler extends Thread {
        private boolean stopped = false;
        private String name = "";
        private BlockingQueue<RequestEvent> queue = null;

        public AppRequestHandler(String id) {
            // The thread name is the id, an underscore and DemographicInfo.uniqueId(), e.g. id
            // "cfg" gives "cfg_" plus that value; it is also the handlers key.
            name+=id+"_"+DemographicInfo.uniqueId();
            setName(name);
            // Creating the queue now means events put before run starts are kept.
            getQueue();
            handlers.put(name, this);
        }

        public BlockingQueue<RequestEvent> getQueue() {
            if (queue == null)
                queue = new LinkedBlockingQueue<>();

            return queue;
        }

        public abstract void onIdle(String reqID, long reqTime);

        public abstract void onStart(String reqID, long reqTime);

        public abstract void onError(String reqID, long reqTime, Exception e);

        public abstract void onFinish(String reqID, long reqTime, HttpResponse response);

        /**
         * Blocks on the queue and dispatches each event to its callback; types outside 0 to 3 are
         * ignored and the loop keeps waiting. The reqID handed to callbacks is the event's url
         * field, which AppRequest.execute fills with the request id.
         */
        @Override
        public void run() {
            try {
                try {
                    while (!stopped) {
                        RequestEvent callback = queue.take();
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
                                    // Failed and finished are terminal: after either callback the
                                    // loop exits and the thread ends.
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
                    // On interrupt or a callback exception, a fixed message takes the reqID slot
                    // and time is 0, so onError cannot assume a real id or timestamp here.
                    onError("Application was suspended or terminated while waiting sending information from the caller object", 0, ie);
                } catch (Exception e) {
                    onError("Application was suspended or terminated while waiting sending information from the caller object", 0, e);
                } finally {
                    // Runs on every exit from the loop, so a stopped handler no longer appears in
                    // handlers.
                    if (handlers != null && name != null)
                        handlers.remove(name);
                }
            } catch (UnsupportedOperationException use) {
                // Reached when code in the inner catch or finally blocks throws, such as onError
                // itself; onError is called again with the new exception.
                onError("Application was suspended or terminated while waiting sending information from the caller object", 0, use);
            } catch (Exception ex) {
                onError("Application was suspended or terminated while waiting sending information from the caller object", 0, ex);
            } catch (Error eRr){
                logger.logException(eRr, 'E', "An unrecoverable error encountered inside AppRequestManager#AppRequestHandler thread : %s ", eRr.getMessage());
            }
        }
    }

    /**
     * One HTTP request bound to one handler: get records the target and submits this to the
     * manager, whose worker thread calls run. Results reach the caller only through the handler's
     * queue.
     */
    public class AppRequest implements Runnable {
        private String url = "";
        private AppRequestHandler handler = null;
        private HttpConnection connection = null;
        private String method = "GET";
        private String queryString = "";
        /**
         * 1 for non-POST and 2 for POST, set by get; stays 0 until then, which execute's type
         * check rejects.
         */
        private int requestType = 0;
        private int connectTimeout = 0;
        private int readTimeout = 0;
        private boolean deviceAgent = false;
        private int messageType = 0;
        /**
         * Copied into each RequestEvent's url field, so handlers see this id rather than the URL.
         */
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
         * Only a case-insensitive "POST" gives type 2; any other method gives 1, e.g. "put" yields
         * 1 while the HTTP method sent stays "put".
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

        /**
         * Returns true once the task is passed to submit, even if the manager is closed and submit
         * drops it; false only when no handler was given or an exception was caught.
         */
        private boolean schedule(int _msgType, int _type, String finUrl, int endAt, long startedat) {
            boolean isOK = false;
            try {
                url = finUrl;
                requestType = _type;
                messageType = _msgType;

                if (handler != null) {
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

        /**
         * Runs on the manager's worker thread. The handler is started and the started event queued
         * before any network work, and finish runs last so the slot is released after success,
         * failure or Error.
         */
        private void execute(int messageType) {
            BlockingQueue<RequestEvent> queue = null;
            try {
                if (handler == null)
                    throw new IllegalStateException("No request callback object on execution");

                queue = handler.getQueue();

                if (queue == null)
                    throw new IllegalStateException("Callback object has no queue");

                handler.start();

                // event type 1: request started
                queue.put(new RequestEvent(1, requestType, requestId, DemographicInfo.currentTime(), 0, 0, null, null, null));

                // The query string becomes HttpConnection's appString, i.e. the User-Agent value;
                // a POST body comes from the url after '?'. If the constructor failed,
                // connection.execute throws IllegalStateException, which becomes a failure event.
                connection = new HttpConnection(AppRequestManager.this, url, connectTimeout, readTimeout, method, queryString, deviceAgent);

                if ((requestType != 1) && (requestType != 2)) {
                    throw new IllegalStateException("Invalid HTTP request type received");
                }

                // Logging only; the message type does not change what is sent, and codes outside 0
                // to 5 log nothing.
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
                // HttpConnection.execute disconnects in its own finally block, so the returned
                // response already holds everything that was read.
                HttpResponse response = connection.execute(messageType);

                if (response == null) {
                    throw new IllegalStateException("Server response shouldn't be null here but it is.");
                }
                // event type 3: request finished
                queue.put(new RequestEvent(3, requestType, requestId, DemographicInfo.currentTime(), 0, 0, response, null, null));
            } catch (RuntimeException re) {
                // IllegalStateException from the checks above and ClassCastException from a
                // non-HTTP connection land here; the failure event lets the handler's loop stop.
                logger.logCode(9, 'E', "(%s) %s", requestId, re.getMessage());
                // queue is still null when the handler was missing, so the failure then reaches
                // only the log.
                if (queue != null) {
                    try {
                        // event type 2: request failed
                        queue.put(new RequestEvent(2, requestType, requestId, DemographicInfo.currentTime(), 0, 0, null, null, re));
                    } catch (RuntimeException rr) {
                        logger.logCode(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", requestId);
                    } catch (Exception ie) {
                        logger.logCode(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", requestId);
                    }
                }
            } catch (Exception e) {
                // Checked exceptions such as IOException from the connection or
                // InterruptedException from put are reported the same way.
                logger.logCode(9, 'E', "(%s) %s", requestId, e.getMessage());
                if (queue != null) {
                    try {
                        queue.put(new RequestEvent(2, requestType, requestId, DemographicInfo.currentTime(), 0, 0, null, null, e));
                    } catch (RuntimeException rr) {
                        logger.logCode(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", requestId);
                    } catch (Exception ie) {
                        logger.logCode(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", requestId);
                    }
                }
            }catch (Error erRr){
                // An Error is only logged; no failed or finished event is queued for the handler.
                logger.logException(erRr, 'E', "An unrecoverable error encountered inside AppRequestManager#AppRequest thread : %s ", erRr.getMessage());
            }
            finally {
                try {
                    // Always releases this task's slot and may launch the next pending task's
                    // thread.
                    finish(this);
                } catch (Exception e) {
                    logger.logCode(9, 'E', "(%s) Could not complete request", requestId);
                }
            }
        }
    }

    /**
     * Wraps one URLConnection: the constructor sets URL, headers and timeouts without connecting,
     * execute sends the request, and readResponse collects status and body. operation links them:
     * execute sets it, readResponse requires and then clears it.
     */
    static class HttpConnection {
        final AppRequestManager manager;
        private String method = "GET";
        private String charset = "";
        private int operation = 0;
        private URLConnection connection = null;
        private String body = "";

        public HttpConnection(AppRequestManager mgrObj, String reqURL, int connectTimeout, int readTimeout, String reqType, String appString, boolean includeDeviceAgent) {
            manager = mgrObj;
            method = "GET";
            body = "";
            connection = null;
            charset = "";
            operation = 0;

            String httpUrl = reqURL;

            try {
                method = reqType;
                // The default charset's display name is sent as Accept-Charset; the body is also
                // written and read with the default charset.
                charset = Charset.defaultCharset().displayName(Locale.getDefault());

                // For POST the query moves into the body: "base?a=1&b=2" gives URL "base" and body
                // "a=1&b=2". split breaks at every '?', so only text between the first and second
                // '?' becomes the body.
                if (method != null && method.equalsIgnoreCase("POST")) {
                    String httpURL[] = reqURL.split("\\?");
                    httpUrl = httpURL[0];
                    body = httpURL.length > 1 ? httpURL[1] : "";
                }

                URL url = new URL(httpUrl);

                // openConnection does not contact the server; a non-HTTP scheme still yields a
                // connection, but execute's cast to HttpURLConnection then fails.
                connection = url.openConnection();
                if (connection != null) {
                    String urlDomain = url.getHost();

                    String finalDomainName = "";
                    URL expectedURLObj = connection.getURL();
                    if (expectedURLObj != null)
                        finalDomainName = expectedURLObj.getHost();

                    // When both hosts are non-empty and differ, the constructor returns early:
                    // connection stays assigned but none of the headers or timeouts below are set.
                    if (finalDomainName != null && urlDomain != null && !finalDomainName.isEmpty() && !urlDomain.isEmpty()) {
                        if (!finalDomainName.equals(urlDomain)) {
                            manager.logger.logCode(9, 'E', "HTTP connection was redirected. Verify connection sign in");
                            return;
                        }
                    }

                    connection.setRequestProperty("Accept-Charset", charset);

                    // Milliseconds; per URLConnection, 0 means no limit.
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);

                    if (includeDeviceAgent) {
                        connection.setRequestProperty("X-Device-User-Agent", manager.userAgent);
                    }

                    // null appString uses manager.userAgent, an empty one sends an empty value,
                    // and any other is wrapped in three percent signs on each side, e.g. "abc"
                    // becomes "%%%abc%%%".
                    String ua = null;
                    if (appString == null)
                        ua = manager.userAgent;
                    else if (!appString.isEmpty())
                        ua = String.format("%%%%%%%s%%%%%%", appString);
                    else
                        ua = appString;

                    connection.setRequestProperty("User-Agent", ua);
                }
            } catch (MalformedURLException ecc) {
                manager.logger.logExceptionCode(ecc, 9, 'E', "HTTP client creation failed. Malformated URL(%s)", httpUrl);
            } catch (IOException ee) {
                manager.logger.logExceptionCode(ee, 9, 'E', "HTTP client creation failed");
            } catch (Exception ie) {
                manager.logger.logExceptionCode(ie, 9, 'E', "HTTP client creation failed");
            }
        }

        /**
         * A method other than GET or POST leaves operation at 0, so readResponse throws
         * IllegalStateException before reading any status.
         */
        final HttpResponse execute(int operationCode) throws IOException {
            if (connection == null) {
                throw new IllegalStateException("No connection object to execute HTTP GET");
            }
            // setRequestMethod throws ProtocolException, an IOException, for a method
            // HttpURLConnection rejects.
            try {
                ((HttpURLConnection) connection).setRequestMethod(method);

                if (method != null && method.equalsIgnoreCase("GET")) {
                    connection.setRequestProperty("Content-Type", "text/plain");
                    operation = 1;
                    connection.setDoInput(true);
                } else if (method != null && method.equalsIgnoreCase("POST")) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    operation = 2;
                    connection.setDoOutput(true);

                    // getOutputStream opens the connection, so for POST the later connect call
                    // adds nothing; closing the writers completes the body before the response is
                    // read.
                    Writer httpWriter = new OutputStreamWriter(connection.getOutputStream(), Charset.defaultCharset());
                    PrintWriter outWriter = new PrintWriter(httpWriter);
                    outWriter.print(body);
                    outWriter.flush();
                    outWriter.close();
                    httpWriter.close();
                }
                connection.connect();

                // readResponse must run before the finally block's disconnect.
                HttpResponse response = readResponse();
                return response;
            } finally {
                ((HttpURLConnection) connection).disconnect();
            }
        }

        /**
         * Returns a response whenever a status code is obtained: body only for statuses below 300
         * and null otherwise or when reading fails, headers only for 301, 302 and 303.
         */
        private HttpResponse readResponse() throws IOException {

            String body = null;

            if (connection == null)
                throw new IllegalStateException("There is no HTTP connection object");

            if (operation == 0)
                throw new IllegalStateException("HTTP operation was not set yet");

            InputStream in = null;
            InputStreamReader ir = null;
            BufferedReader br = null;

            // getResponseCode gives -1 when no valid HTTP status line arrives.
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status < 0) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection");
            }

            // Used only for logging, e.g. 404 with message Not Found gives "HTTP/1.1:404-Not
            // Found"; the protocol text is fixed.
            String statusLine = "HTTP/1.1:" + status + "-" + ((HttpURLConnection) connection).getResponseMessage();
            Map<String, List<String>> tmpMap = null;
            if (status < 200) {
                manager.logger.log('D', "Request information - %s", statusLine);
            } else if (status < 300) {
                manager.logger.log('D', "Request succeeded - %s", statusLine);
            } else if (status < 400) {
                manager.logger.logCode(9, 'E', "Request failed due to relocation/redirect error - %s", statusLine);

                // Header fields are kept for these three codes so a caller can read the target
                // location; other 3xx codes such as 304 get none.
                if ((status == HttpURLConnection.HTTP_MOVED_PERM) || (status == HttpURLConnection.HTTP_MOVED_TEMP) || (status == HttpURLConnection.HTTP_SEE_OTHER))
                    tmpMap = ((HttpURLConnection) connection).getHeaderFields();
            } else if (status < 500) {
                manager.logger.logCode(9, 'E', "Request failed due to client error - %s", statusLine);
            } else if (status < 600) {
                manager.logger.logCode(9, 'E', "Request failed due to server error - %s", statusLine);
            } else {
                manager.logger.logCode(9, 'E', "Request failed due to unknown error - %s", statusLine);
            }

            try {
                if (status < 300) {
                    in = connection.getInputStream();
                    ir = new InputStreamReader(in, Charset.defaultCharset());
                    br = new BufferedReader(ir);
                    // Every line, including the last, is followed by this separator, so a body "a"
                    // on a "\n" system becomes "a\n".
                    String newLine = System.getProperty("line.separator");

                    if (newLine == null)
                        newLine = "\n";

                    StringBuilder response = new StringBuilder();
                    String line = "";

                    while ((line = br.readLine()) != null) {
                        response.append(line);
                        response.append(newLine);
                    }

                    // Replace HTML line breaks with the line separator
                    final String lineBreak = "<br>";
                    int foundIdx = response.indexOf(lineBreak);

                    // Each "<br>" becomes newLine and the search resumes after the inserted
                    // separator, so "a<br>b" becomes "a", separator, "b", separator; matching is
                    // case-sensitive, so "<BR>" stays.
                    while (foundIdx != -1) {
                        response.replace(foundIdx, foundIdx + lineBreak.length(), newLine);
                        foundIdx = response.indexOf(lineBreak, foundIdx + newLine.length());
                    }

                    body = response.toString();
                }
            } catch (Exception ie) {
                // A read failure is logged and the response is still returned with its status and
                // a null body.
                manager.logger.logExceptionCode(ie, 9, 'E', "Failed to access request response");
            } finally {
                try {
                    if (in != null)
                        in.close();

                    if (ir != null)
                        ir.close();

                    if (br != null)
                        br.close();
                } catch (Exception ioe) {
                    manager.logger.logExceptionCode(ioe, 9, 'E', "Failed closing resources");
                }

                // Cleared in finally, so another readResponse needs a new execute first.
                operation = 0;
            }

            HttpResponse objectResponse = new HttpResponse(status, body, tmpMap);
            return objectResponse;
        }
    }

    /**
     * Result of one request: status code, body text or null, and redirect headers or null, as
     * filled in by readResponse.
     */
    static class HttpResponse {
        int statusCode = 0;
        String body = null;
        Map<String, List<String>> headers = null;

        HttpResponse(int code, String body, Map<String, List<String>> headers) {
            statusCode = code;
            this.body = body;
            this.headers = headers;
        }

        int getStatusCode() {
            return statusCode;
        }

        String getBody() {
            return body;
        }

        Map<String, List<String>> getHeaders() {
            return headers;
        }
    }

    /**
     * Passed from an AppRequest worker to its handler thread; type 1 is started, 2 failed, 3
     * finished, and the handler's run also accepts 0 as idle. response is set only on finished
     * events, error only on failed ones.
     */
    static class RequestEvent {
        int type = 0;
        String url = null;
        long time = 0;
        HttpResponse response = null;
        Exception error = null;

        /**
         * url receives the request id from AppRequest.execute, and time comes from
         * DemographicInfo.currentTime().
         */
        RequestEvent(int evType, int requestType, String url, long evTime, long threadNo, long threadCnt, HttpResponse responseObj, String reqIdError, Exception errorObj) {
            type = evType;
            this.url = url;
            time = evTime;
            response = responseObj;
            error = errorObj;
        }

        int getType() {
            return type;
        }

        String getUrl() {
            return url;
        }

        long getTime() {
            return time;
        }

        HttpResponse getResponse() {
            return response;
        }

        Exception getError() {
            return error;
        }
    }
}
