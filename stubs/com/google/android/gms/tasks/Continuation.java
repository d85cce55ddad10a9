// Stand-in for Play services' Tasks API (not served on Maven Central): the step run when a Task
// completes.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
