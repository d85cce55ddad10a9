// Stand-in for Play services' Tasks API (not served on Maven Central). The tasks made here are
// already complete (see Tasks), so a continuation runs at once on the calling thread.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;
    private final boolean canceled;

    Task(TResult result, Exception exception, boolean canceled) {
        this.result = result;
        this.exception = exception;
        this.canceled = canceled;
    }

    public boolean isSuccessful() {
        return exception == null && !canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Throws the failure wrapped, like the real call, when the task did not succeed. */
    public TResult getResult() {
        if (canceled) {
            throw new IllegalStateException("Task is canceled");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
        try {
            return new Task<TContinuationResult>(continuation.then(this), null, false);
        } catch (Exception e) {
            return new Task<TContinuationResult>(null, e, false);
        }
    }
}
