/*
 * Runs a polling loop on a low-priority background HandlerThread: each check walks the registered
 * PresenterGate listeners and dispatches every due task, then queues the next check
 * intervalSeconds later. Requests and repeating tasks go to a callback handler bound to the thread
 * that first calls getCallbackHandler, which onStart does first, while one-shot tasks run directly
 * on the worker. Request results come back to the worker through ResultForwarder. Both handlers
 * share one set of message codes, which mean different things on each side. Screen-off and
 * screen-on broadcasts pause and resume the loop, and onStop quits the worker looper.
 */
package com.evleto.android.core.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.utils.CoreUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Periodically runs the tasks of the registered listeners on a background thread.
 */
public class AutoCheckingModule extends AbstractSignalSource implements RunnablePoster {

    private static final String TAG = "l";

    /**
     * Looper of the background worker thread.
     */
    private Looper looper;

    //Interval of the auto update checking in seconds
    private long intervalSeconds = 5;

    /**
     * Sends to the worker thread; null until startThread runs and again after onStop, which post
     * and ResultForwarder both check for.
     */
    private Handler workerHandler;
    /**
     * Created lazily by getCallbackHandler and bound to the looper of whichever thread calls it
     * first.
     */
    private Handler callbackHandler;

    private ScreenReceiver screenReceiver;
    private Runnable checkTask;
    /**
     * Copy-on-write, so CheckingTask iterates a snapshot on the worker while other threads add or
     * remove; a listener removed mid-pass can still be visited in that pass.
     */
    private List<PresenterGate> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the unlocked first tests in pause, resume and WorkerHandler see writes from
     * other threads; every write to it happens under lock.
     */
    private volatile boolean paused = false;

    /**
     * Static, so one count is shared by all instances; it only numbers the debug log lines.
     */
    private static int messageCount = 0;
    private boolean threadStarted;

    /**
     * Guards paused, and in onStop the teardown of workerHandler and threadStarted.
     */
    private Object lock = new Object();

    public AutoCheckingModule(CheckoutScreen application) {
        super(application);
        checkTask = new CheckingTask();
    }

    @Override
    public void onStart() {
        // Called first so the callback handler binds to this thread's looper; if CheckingTask
        // created it, it would bind to the worker thread instead.
        getCallbackHandler();
        startThread();
        CoreUtils.logDebug(TAG, "Starting module ...");

        synchronized (lock) {
            paused = false;
        }

        // Queues a check at once rather than after a full interval; the startThread inside does
        // nothing here because threadStarted is already set.
        scheduleImmediate();
        registerScreenReceiver();
    }

    /**
     * Stops auto update and cleans up resources.
     */
    @Override
    public void onStop() {
        CoreUtils.logDebug(TAG, "Stopping module ...");

        // Unregisters first so screen broadcasts can no longer pause or resume the module while it
        // is torn down.
        unregisterScreenReceiver();
        synchronized (lock) {
            if (looper != null) {
                // CLEAN is queued behind messages already due, so those still run before the
                // looper quits; a delayed check due later is dropped when it quits.
                Message messageCleanUp = workerHandler.obtainMessage(WorkerHandler.Commands.CLEAN);
                workerHandler.sendMessage(messageCleanUp);
            }

            // Clearing threadStarted lets a later onStart or post build a fresh HandlerThread;
            // setting paused stops a check already running on the worker from queuing the next
            // one.
            workerHandler = null;
            threadStarted = false;
            paused = true;
        }
    }

    /**
     * Double-checked so an already paused module skips the lock; pausing does not remove a queued
     * check, it only stops that check from rescheduling after it runs.
     */
    public void pause() {
        if (!paused) {
            synchronized (lock) {
                if (!paused) {
                    paused = true;
                    CoreUtils.logDebug(TAG, "Pausing module ...");
                }
            }
        }
    }

    public void resume() {
        if (paused) {
            synchronized (lock) {
                if (paused) {
                    paused = false;
                    CoreUtils.logDebug(TAG, "Resuming module ...");
                    scheduleImmediate();
                }
            }
        }
    }

    /**
     * Registers one receiver under two filters; unregisterReceiver later removes both
     * registrations in one call.
     */
    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
        }

        CoreManager.getInstance().getApplication().getApplicationContext()
                .registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        CoreManager.getInstance().getApplication().getApplicationContext()
                .registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            CoreManager.getInstance().getApplication().getApplicationContext().unregisterReceiver(screenReceiver);
            // Nulling lets the next registerScreenReceiver make a fresh receiver and keeps a
            // second call from unregistering a receiver Android no longer knows, which it rejects
            // with IllegalArgumentException.
            screenReceiver = null;
        }
    }

    private void startThread() {
        if (!threadStarted) {
            // Create HandlerThread for worker operations and start it
            HandlerThread handlerThread = new HandlerThread("AutoCheckingModule Thread");
            handlerThread.setPriority(Thread.MIN_PRIORITY);
            // Must come before getLooper, which waits until the new thread has prepared its
            // looper.
            handlerThread.start();

            //Initiate the looper and worker handler
            looper = handlerThread.getLooper();
            workerHandler = new WorkerHandler(looper);
            threadStarted = true;
        }
    }

    private void scheduleImmediate() {
        startThread();
        scheduleCheck(true);
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's looper and throws if that
     * thread has none.
     */
    private Handler getCallbackHandler() {
        if (callbackHandler == null) {
            callbackHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // On this handler CHECK means run a PendingRequest and EXECUTE means run a
                    // repeating ScheduledTask, unlike the same codes on WorkerHandler.
                    switch (msg.what) {
                        case WorkerHandler.Commands.CHECK:
                            PendingRequest request = (PendingRequest) msg.obj;
                            ResponseListener listener = request.getCallback();

                            // An unfinished request gets its listener wrapped so results are
                            // relayed to the worker thread; a finished one calls its listener
                            // directly.
                            if (!request.isFinished()) {
                                listener = new ResultForwarder(listener);
                            }
                            getHost().getAuthState().execute(request.getRequest(), listener, request.getSession());
                            break;
                        case WorkerHandler.Commands.EXECUTE:
                            ScheduledTask.class.cast(msg.obj).getTask().execute();
                            break;
                        default:
                            super.handleMessage(msg);
                    }
                }
            };
        }

        return callbackHandler;
    }

    /**
     * Requires workerHandler to be non-null, so startThread must have run; it takes no lock
     * itself.
     */
    private void scheduleCheck(boolean immediate) {
        final Message messageWorker;

        messageCount++;
        CoreUtils.logDebug(TAG, "Sending message [" + messageCount + "] ...");

        // Drops any queued check so only one check chain is ever pending.
        workerHandler.removeMessages(WorkerHandler.Commands.CHECK, checkTask);
        messageWorker = workerHandler.obtainMessage(WorkerHandler.Commands.CHECK, checkTask);

        if (immediate) {
            workerHandler.sendMessage(messageWorker);
        } else {
            // The delay is in milliseconds: the default 5 seconds gives 5 * 1000 = 5000 ms.
            workerHandler.sendMessageDelayed(messageWorker, intervalSeconds * 1000);
        }
    }

    public void addListener(PresenterGate listener) {
        listeners.add(listener);
    }

    public void removeListener(PresenterGate listener) {
        listeners.remove(listener);
    }

    @Override
    public void post(Runnable action) {
        // Rebuilds the worker if onStop cleared it, so posted actions still run; WorkerHandler
        // runs the action on the worker thread under POST.
        if (workerHandler == null) {
            startThread();
        }

        Message message = workerHandler.obtainMessage(WorkerHandler.Commands.POST, action);
        workerHandler.sendMessage(message);
    }

    /**
     * Runs the due tasks of all registered listeners.
     */
    private class CheckingTask implements Runnable {
        /**
         * Runs on the worker thread. Only PendingRequest and ScheduledTask handles are dispatched;
         * any other handle, null included, fails both instanceof tests and is skipped.
         */
        @Override
        public void run() {
            CoreUtils.logDebug(TAG, "Running checking task...");
            for (PresenterGate listener : listeners) {
                if (listener.shouldRun()) {
                    PresenterHandle task = listener.nextTask();
                    if (task instanceof PendingRequest) {
                        PendingRequest request = PendingRequest.class.cast(task);
                        Message msgPending = getCallbackHandler().obtainMessage(WorkerHandler.Commands.CHECK, request);
                        getCallbackHandler().sendMessage(msgPending);
                    } else if (task instanceof ScheduledTask) {
                        ScheduledTask scheduledTask = ScheduledTask.class.cast(task);
                        // Repeating tasks go to the callback thread, while one-shot tasks run
                        // right here on the worker and hold up the rest of this pass until they
                        // return.
                        if (scheduledTask.isRepeating()) {
                            Message msgPending = getCallbackHandler().obtainMessage(WorkerHandler.Commands.EXECUTE, scheduledTask);
                            getCallbackHandler().sendMessage(msgPending);
                        } else {
                            scheduledTask.getTask().execute();
                        }
                    }
                }
            }
            CoreUtils.logDebug(TAG, "Finish running checking task !");
        }
    }

    private class WorkerHandler extends Handler {
        private WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Commands.CHECK:
                    ((Runnable) msg.obj).run();

                    // Rechecked under lock so a pause between the unlocked test and scheduling is
                    // seen.
                    if (paused == false) {
                        synchronized (lock) {
                            if (paused == false) {
                                scheduleCheck(false);
                            } else {
                                CoreUtils.logDebug(TAG, "WARNING: Cannot schedule the next auto update check pausing:" + paused);
                            }
                        }
                    } else {
                        CoreUtils.logDebug(TAG, "WARNING: Cannot schedule the next auto update check pausing:" + paused);
                    }

                    break;
                case Commands.POST:
                    Runnable action = (Runnable) msg.obj;
                    action.run();
                    break;
                case Commands.EXECUTE:
                    PendingResult pending = (PendingResult) msg.obj;
                    Response result = pending.result;
                    // arg1 is set by ResultForwarder: 1 for success, 0 for error.
                    if (msg.arg1 == 1) {
                        pending.callback.onSuccess(result);
                    } else {
                        pending.callback.onError(result);
                    }
                    break;
                case Commands.CLEAN:
                    CoreUtils.logDebug(TAG, "Run background cleanup task ...");
                    if (looper != null) {
                        // Ends the HandlerThread's loop; messages still queued after CLEAN are
                        // discarded.
                        getLooper().quit();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Codes 0 to 3; CHECK and EXECUTE are reused by the callback handler with other meanings.
         */
        private class Commands {
            public final static int CLEAN = 0;
            public final static int CHECK = CLEAN + 1;
            public final static int EXECUTE = CHECK + 1;
            public final static int POST = EXECUTE + 1;
        }
    }

    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off stops rescheduling; screen on resumes with an immediate check.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                pause();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                resume();
            }
        }
    }

    /**
     * Relays a request's result to the worker thread, where WorkerHandler's EXECUTE case calls the
     * wrapped listener.
     */
    private class ResultForwarder implements ResponseListener {
        private PendingResult pending;

        private ResultForwarder(ResponseListener listener) {
            pending = new PendingResult();
            pending.callback = listener;
        }

        @Override
        public void onSuccess(Response result) {
            pending.result = result;
            // Reads workerHandler once so a concurrent onStop cannot null it between the test and
            // the send; once stopped, the listener is called on the current thread instead.
            Handler handler = workerHandler;
            if (handler == null) {
                pending.callback.onSuccess(result);
                return;
            }
            Message message = handler.obtainMessage(WorkerHandler.Commands.EXECUTE, pending);
            message.arg1 = 1; // If the execution completed successfully.
            handler.sendMessage(message);
        }

        @Override
        public void onError(Response result) {
            pending.result = result;
            Handler handler = workerHandler;
            if (handler == null) {
                pending.callback.onError(result);
                return;
            }
            Message message = handler.obtainMessage(WorkerHandler.Commands.EXECUTE, pending);
            message.arg1 = 0; // If the execution completed with an error.
            handler.sendMessage(message);
        }
    }

    /**
     * Carries a result and its listener in one message object; ResultForwarder sets result just
     * before sending.
     */
    private class PendingResult {
        public Response result;
        public ResponseListener callback;
    }
}
