// Stand-in for Play services' Tasks API (not served on Maven Central). The tasks made here are
// already complete (see Tasks), so a continuation runs at once on the calling thread.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** Nothing here can cancel a task. */
    public boolean isCanceled() {
        return false;
    }

    /** Throws the failure wrapped, like the real call, when the task did not succeed. */
    public TResult getResult() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
        try {
            return new Task<TContinuationResult>(continuation.then(this), null);
        } catch (Exception e) {
            return new Task<TContinuationResult>(null, e);
        }
    }
}
