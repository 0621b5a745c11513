/*
 * Runs one worker loop that takes queued web requests one at a time, sends each through a single
 * shared OkHttp client, and reports the outcome to that request's own callback. Callers add work
 * with queue, which holds up to ten waiting requests, and task blocks on that queue until a
 * request arrives. Two methods act on the loop from outside. stopEngine enqueues a sentinel
 * request that ends the loop. cancelWebRequests empties the queue and cancels the call in flight.
 * The last ten request timings are kept in a list that is guarded by the instance lock.
 */
package org.cyvotix.android.cyvotix.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.engine.BaseEngine;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.web.url.WebEndpoint;

public final class WebEngine extends BaseEngine {

    /**
     * Upper bound on the timing entries kept by postTime; once this many are held, the oldest one
     * is dropped before a new one is added.
     */
    private static final int MAX_PERF_TIMES = 10;

    /**
     * Sentinel that stopEngine enqueues; task compares it by reference, so only this exact
     * instance ends the loop, and it is never sent over the network.
     */
    private static final WebRequest POISON = new WebRequest.Builder("", null).build();

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Capacity is ten; offer in queue returns without adding when the queue is full, while take in
     * task blocks until an element arrives.
     */
    private final ArrayBlockingQueue<WebRequest> mWebRequests;

    private final OkHttpClient mClient;

    private final ArrayList<String> mPerformanceTimes;

    /**
     * The call that task is executing or last executed; cancelWebRequests cancels it, and the
     * error path reads its cancelled flag.
     */
    private Call mCall;

    /**
     * Numeric codes passed to request callbacks on failure; CANCELLED (1) is used when the
     * in-flight call was cancelled, while other failures pass -1, which fromId maps to UNKNOWN.
     */
    public enum ErrorCode {
        UNKNOWN(0),
        CANCELLED(1);

        private final int mId;

        ErrorCode(final int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Linear search over the constants; any id without a match, such as -1, yields UNKNOWN.
         */
        public static ErrorCode fromId(int id) {
            for (ErrorCode errorCode : ErrorCode.values()) {
                if (errorCode.getId() == id) {
                    return errorCode;
                }
            }

            return UNKNOWN;
        }
    }
    /**
     * Optional; while null, task skips the request and response logging.
     */
    private App mApp = null;

    public void setApp(App app) {
        mApp = app;
    }


    /**
     * Endpoint of the request being processed, set before sending and reset to null after its
     * callback returns; volatile so reads on other threads see the latest value.
     */
    private volatile WebEndpoint mCurrentWebEndpoint = null;

    public WebEngine() {
        super();
        mWebRequests = new ArrayBlockingQueue<>(10);
        // Connect and write give up after 60 seconds and reads after 90, so a stalled server ends
        // as an exception in task's error path.
        mClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();
        mPerformanceTimes = new ArrayList<>(MAX_PERF_TIMES);
    }


    @Override
    public void task() throws Exception {
        // Each pass handles one request; the loop ends on the sentinel, or after a request once
        // isAborted reports true.
        do {
            final WebRequest current = mWebRequests.take();

            if (current == POISON) {
                break;
            }
            mCurrentWebEndpoint = current.getWebEndpoint();
            // a call cancelled earlier must not mark this request's failure as cancelled
            mCall = null;

            try {
                final Request.Builder builder = new Request.Builder();
                builder.url(current.getUrl());

                if (mApp != null) {
                    mApp.logWebTime();
                    mApp.logWeb("web request: %s, %s\n", current.getWebEndpoint(), current.getUrl());
                }

                // A non-empty body makes this a JSON POST; without one, the builder keeps its
                // default GET.
                if (current.getBody() != null && !current.getBody().isEmpty()) {
                    final RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, current.getBody());
                    builder.post(body);
                }

                // These two endpoints are sent as DELETE with the JSON body, replacing any POST
                // set just above.
                if (current.getWebEndpoint() == WebEndpoint.UNREGISTER_GCM || current.getWebEndpoint() == WebEndpoint.PROJECT_LEAVE) {
                    final RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, current.getBody());
                    builder.delete(body);
                }

                final Request request = builder.build();

                long startTime = System.currentTimeMillis();
                // Stored before execute so that cancelWebRequests can cancel this blocking call.
                mCall = mClient.newCall(request);

                final Response response = mCall.execute();
                long stopTime = System.currentTimeMillis();
                L.log("time execute(): %d [ms]", (stopTime - startTime));

                int code = response.code();

                long bodyStartTime = System.currentTimeMillis();
                // Reads the whole body into memory; an exception here takes the same error path as
                // a failed connection.
                String body = response.body().string();
                stopTime = System.currentTimeMillis();
                L.log("time for body.string(): %d [ms]", (stopTime - bodyStartTime));

                if (mApp != null) {
                    mApp.logWebTime();
                    mApp.logWeb("return code: %d\n>===< body >===<\n\n%s\n", code, body);
                }

                // Covers both execute and body reading, e.g. 400 ms execute plus 50 ms reading
                // gives 450.
                long finishedTime = System.currentTimeMillis() - startTime;
                postTime(current, finishedTime);
                // Every HTTP status, including 4xx and 5xx, reaches onFinished; an exception
                // thrown by this callback is caught below and reported again through onError.
                current.onFinished(body, code);
            } catch (Exception e) {
                e.printStackTrace();
                // The error callback is guarded so that its own exceptions do not end the worker
                // loop.
                try {
                    // The call's own cancelled flag separates a cancellation (code 1) from other
                    // failures (code -1 with the exception message, or a fixed text when the
                    // message is null).
                    if (mCall != null && mCall.isCanceled()) {
                        current.onError(ErrorCode.CANCELLED.getId(), "Request has been cancelled");
                    } else {
                        current.onError(-1, e.getMessage() == null ? "There was an error connecting to the server." : e.getMessage());
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            mCurrentWebEndpoint = null;
        } while (!isAborted());
        L.log("finishing Web Engine task");
    }

    public void queue(WebRequest newRequest) {
        final Iterator<WebRequest> iterator = mWebRequests.iterator();
        // Project and protocol hash requests are not queued again while one for the same endpoint is waiting.
        if (newRequest.getWebEndpoint() == WebEndpoint.PROJECTS_HASHES || newRequest.getWebEndpoint() == WebEndpoint.PROTOCOLS_HASHES) {
            while (iterator.hasNext()) {
                WebRequest currentRequest = iterator.next();
                if (currentRequest.getWebEndpoint() == newRequest.getWebEndpoint()) {
                    // skip as we are already fetching project or protocol hashes
                    return;
                }
            }
        }

        // When ten requests are already waiting, offer returns false and this request is neither
        // added nor called back.
        mWebRequests.offer(newRequest);
    }

    @Override
    public void stopEngine() {
        super.stopEngine();
        // Adding the sentinel makes a take that is blocked in task return, so the loop can end.
        mWebRequests.offer(POISON);
    }

    /**
     * Newest entry goes to index 0; trimming from the end first keeps the list at ten, e.g. with
     * ten held, index 9 is removed before the new entry is added.
     */
    private synchronized void postTime(WebRequest current, long finishedTime) {
        while (mPerformanceTimes.size() >= MAX_PERF_TIMES) {
            mPerformanceTimes.remove(mPerformanceTimes.size() - 1);
        }
        mPerformanceTimes.add(0,
                String.format("%s, %d: performance of web request in milliseconds",
                        current.getUrl(), finishedTime));
    }

    /**
     * Returns a copy made under the same lock as postTime, so the caller can iterate it while task
     * keeps adding.
     */
    public synchronized ArrayList<String> getPerformanceTimes() {
        return new ArrayList<>(mPerformanceTimes);
    }

    /**
     * Waiting requests are dropped without their callbacks being called; cancelling the in-flight
     * call makes its execute throw, which task reports as CANCELLED.
     */
    public void cancelWebRequests() {
        mWebRequests.clear();
        if (mCall != null && !mCall.isCanceled()) {
            mCall.cancel();
        }
    }
}
