/*
 * Stores outgoing server requests in persistent request storage and sends them one at a time,
 * oldest first, retrying network failures after a growing delay. Storing and queue handling run on
 * a background HandlerThread, sending starts from the main thread through the RequestExecutor, and
 * each completion posts head removal and then the next send back to the background handler. Each
 * result goes to the CallSpec registered under the request's name and action, whose parser also
 * reads the body. enqueue does nothing before start, and requests are sent only after resume;
 * pause lets an in-flight call finish but stops the chain. The constructor reloads stored ids, so
 * unsent requests carry over between runs.
 */
package com.evleto.android.core.calls.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.connectivity.RequestExecutor;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.calls.CallKey;
import com.evleto.android.core.calls.CallScheduler;
import com.evleto.android.core.calls.CallSpec;
import com.evleto.android.core.storage.ApplicationStorage;
import com.evleto.android.core.storage.sqlite.RequestStorage;
import com.evleto.android.core.utils.CoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetryingCallScheduler implements CallScheduler {

    private static final String TAG = "c";

    private RequestExecutor transport;

    /**
     * stop releases and nulls this; start and removeHeadCall recreate it when it is null.
     */
    private RequestStorage cache;

    private Handler mainHandler;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /**
     * Keyed by CallKey; registering an equal key again replaces the earlier spec. A request with
     * no spec is still sent, but it gets the default parser and no callback.
     */
    private Map<CallKey, CallSpec> pendingCalls;
    /**
     * Used when there is no spec or the spec has no parser; it skips the whole body and yields
     * null data.
     */
    private JsonParser defaultParser;

    /**
     * running is switched by start and stop; retrying only by resume and pause, so stop leaves it
     * unchanged.
     */
    private boolean running;
    private boolean retrying;
    /**
     * Set when a request is handed to the transport and cleared when its listener fires; resume
     * reads it so it does not start a second send while one is in progress. It is volatile because
     * it is read and written outside the background thread.
     */
    private volatile boolean callInFlight;

    /**
     * Stored request ids in send order; the first element is the request being sent or the next
     * one to send.
     */
    private List<Integer> queue;
    /**
     * Highest id handed out so far; persistCall increments it before storing, so ids grow by one
     * per request.
     */
    private Integer lastId;

    /**
     * Milliseconds; resume resets it to 5000 and each network failure doubles it, up to 80000.
     */
    private long retryDelay = 5000;

    public RetryingCallScheduler(RequestExecutor transport) {
        this.transport = transport;
        this.cache = new RequestStorage(ApplicationStorage.getInstance().getServerDb());
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pendingCalls = new HashMap<>();
        this.defaultParser = new BaseResponseParser() {
            @Override
            protected Object readModel(com.google.gson.stream.JsonReader reader) throws java.io.IOException {
                reader.skipValue();
                return null;
            }
        };

        // lastId continues from the last reloaded id: ids [3, 4, 7] give lastId 7, and the next
        // request is stored as 8.
        queue = cache.getRequestIds();
        if (queue != null && queue.size() > 0) {
            lastId = queue.get(queue.size() - 1);
        } else {
            lastId = 0;
        }
    }

    @Override
    public void register(CallSpec call) {
        pendingCalls.put(call.getKey(), call);
    }

    @Override
    public void enqueue(final ServerRequest call) {
        // ignoreRetrying is true, so requests are stored even while paused; before start or after
        // stop, the request is dropped without being stored.
        postWhenRunning(new Runnable() {
            @Override
            public void run() {
                CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Sending call: " + call);

                // This must be read before persisting, because persistCall adds the new id and the
                // queue would never look empty afterwards.
                boolean hasPendingMessages = queue != null && queue.size() > 0;

                // When other requests are already waiting, this one is only stored, and the
                // completion chain of the head reaches it later through continueCalls.
                persistCall(call);

                // start call right away if queue is empty
                if (!hasPendingMessages)
                    performCall(call);
            }
        }, true);
    }

    @Override
    public void start() {
        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] start");

        // Only the first start after construction or after stop creates a background thread;
        // further calls only log.
        if (!running) {
            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Starting...");

            if (cache == null) {
                cache = new RequestStorage(ApplicationStorage.getInstance().getServerDb());
            }

            // All queue and storage work posted to this looper runs one task at a time, in posting
            // order.
            backgroundThread = new HandlerThread("BackgroundCallsThread");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());

            running = true;

        } else {
            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Already running!");
        }
    }

    @Override
    public void stop() {
        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] stop");
        if (running) {
            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Stopping...");
            // With running cleared, later postIfReady and postDelayed calls no longer touch the
            // background handler that is nulled next.
            running = false;

            backgroundHandler = null;
            // quit discards messages still queued on the looper, such as a pending delayed retry;
            // the stored requests stay in storage.
            backgroundThread.quit();
            backgroundThread = null;

            if (cache != null) {
                cache.release();
                cache = null;
            }
        } else {
            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Not running!");
        }
    }

    @Override
    public void pause() {
        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] pause");
        if (!running) {
            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] (pause) Not running!");
            return;
        }

        // Only retrying is cleared: a call already handed to the transport still completes and its
        // head removal still runs, but continueCalls and delayed retries are no longer posted.
        if (retrying) {
            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Pausing...");
            retrying = false;
        } else {
            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Not retrying!");
        }
    }

    @Override
    public void resume() {
        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] resume");
        if (!running) {
            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] (resume) Not running!");
            return;
        }

        if (!retrying) {
            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Resuming...");
            retrying = true;
            // Every resume restarts the backoff from 5000 ms.
            retryDelay = 5000;

            // If a call is in flight, its completion already drives the chain, and posting
            // continueCalls here as well would send the head a second time.
            if (!callInFlight) {
                postWhenRunning(new Runnable() {
                    @Override
                    public void run() {
                        continueCalls();
                    }
                });
            }

        } else {
            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Already retrying!");
        }
    }

    // background thread
    private void persistCall(ServerRequest call) {
        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Adding call: " + call);

        // Pre-increment, so the first id after an empty store is 1.
        ++lastId;

        cache.storeRequest(call, lastId);

        if (queue == null)
            queue = new ArrayList<>();

        queue.add(lastId);
    }

    // background thread
    private void performCall(final ServerRequest call) {

        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] doCall: " + call);

        // A new key built from the request's name and action finds the spec registered under an
        // equal key, or null when none was registered.
        final CallSpec spec = pendingCalls.get(new CallKey(call));
        final JsonParser parser = resolveParser(spec);

        // on main thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread when this task runs, so a pause or stop after posting
                // leaves the request stored but unsent.
                if (!running || !retrying)
                    return;

                CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Performing call: " + call);
                callInFlight = true;
                transport.execute(call, new ResponseListener() {
                    @Override
                    public void onSuccess(Response r) {
                        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] On background call succees: " + call);
                        callInFlight = false;

                        // Removal is posted before continueCalls to the same background handler,
                        // which runs them in order, so continueCalls reads the next id instead of
                        // resending the finished head. Removal has fallback set, so after stop it
                        // still runs on the main thread and deletes the row.
                        postIfReady(new Runnable() {
                            @Override
                            public void run() {
                                removeHeadCall();
                            }
                        }, true, true);

                        postWhenRunning(new Runnable() {
                            @Override
                            public void run() {
                                continueCalls();
                            }
                        });

                        // The spec's listener runs after the follow-up tasks are posted, on the
                        // thread that delivered this result.
                        if (spec != null)
                            spec.getCallback().onSuccess(r);
                    }

                    @Override
                    public void onError(Response r) {
                        callInFlight = false;
                        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] On background call error: " + call + "; " + r.getError().getErrorType() + "; " + r.getError().getThrowable());

                        // Only an IOException cause counts as a network failure and keeps the
                        // request at the head for a retry; any other error, including one with no
                        // throwable, removes the request.
                        boolean isNetworkError = r.getError().getThrowable() instanceof IOException;

                        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] On background call error: network error: " + isNetworkError);

                        if (isNetworkError) {
                            postWhenRunning(new Runnable() {
                                @Override
                                public void run() {
                                    increaseRetryDelay();
                                    scheduleRetry();
                                }
                            });

                        } else {
                            CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] On background call error: other error: " +
                                    r.getError().getErrorType() + "; " + (r.getError().getThrowable() != null ? r.getError().getThrowable().getMessage() : "No exception") + "; " +
                                    "abandoning call: " + call);

                            // An abandoned request follows the same remove-then-continue order as
                            // a success, but the spec's listener is never called.
                            postIfReady(new Runnable() {
                                @Override
                                public void run() {
                                    removeHeadCall();
                                }
                            }, true, true);

                            postWhenRunning(new Runnable() {
                                @Override
                                public void run() {
                                    continueCalls();
                                }
                            });
                        }
                    }

                }, parser);
            }
        });

    }

    private JsonParser resolveParser(CallSpec spec) {
        JsonParser result = defaultParser;

        // A spec that returns null here, as BaseCall does, falls back to defaultParser.
        if (spec != null && spec.getParser() != null)
            result = spec.getParser();

        return result;
    }

    private void removeHeadCall() {
        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Removing head call ...");
        // Needed when this runs as the main-thread fallback after stop has released and nulled the
        // cache.
        if (cache == null) {
            cache = new RequestStorage(ApplicationStorage.getInstance().getServerDb());
        }
        // Index 0 is deleted whichever request finished; this matches because both enqueue and
        // continueCalls only ever send the head.
        if (queue != null && queue.size() > 0) {
            Integer idToDelete = queue.get(0);
            cache.deleteRequest(idToDelete);

            queue.remove(0);
        }
    }

    // background thread
    private void continueCalls() {
        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Continuing with calls ...");
        if (queue != null && queue.size() > 0) {

            // A null result means the stored row for the head id is gone; that id is dropped and
            // the next one is tried, with one recursion per missing row.
            ServerRequest call = cache.getRequest(queue.get(0));
            if (call != null) {
                performCall(call);
            } else {
                queue.remove(0);
                continueCalls();
            }
        }
    }

    // background thread
    private void increaseRetryDelay() {
        // The delay doubles before the retry is scheduled, so after resume the first retry waits
        // 10000 ms, then 20000, 40000 and 80000, and stays at 80000.
        retryDelay *= 2;
        if (retryDelay > (1000 * 80))
            retryDelay = 1000 * 80;
    }

    // background thread
    private void scheduleRetry() {
        CoreUtils.logDebug(TAG, "[" + Thread.currentThread().getName() + "] Retrying in: " + retryDelay);

        // on main thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The main thread reads retrying when it calls postDelayed; if the scheduler has
                // been paused by then, the retry is dropped until resume.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueCalls();
                    }
                }, retryDelay);
            }
        });
    }

    private void postWhenRunning(Runnable r) {
        postWhenRunning(r, false);
    }

    private void postWhenRunning(Runnable r, boolean ignoreRetrying) {
        postIfReady(r, ignoreRetrying, false);
    }

    private void postIfReady(final Runnable r, boolean ignoreRetrying, boolean fallback) {
        // Tasks go to the background thread when the scheduler is running and resumed, or running
        // and the task ignores pause; otherwise only fallback tasks run, on the main thread, and
        // all others are dropped.
        if (running && retrying) {
            backgroundHandler.post(r);
        } else if (running && ignoreRetrying) {
            backgroundHandler.post(r);
        } else if (fallback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    r.run();
                }
            });
        }
    }

    private void postDelayed(Runnable r, long delay) {
        // Unlike postIfReady, there is no fallback: a delayed task is skipped unless the scheduler
        // is running and resumed.
        if (running && retrying) {
            backgroundHandler.postDelayed(r, delay);
        }
    }
}
