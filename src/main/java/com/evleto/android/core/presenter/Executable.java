package com.evleto.android.core.presenter;

/**
 * Encapsulates any scheduled task to execute.
 */
public interface Executable {
    /**
     * Runs on whichever thread the scheduler picks; see ScheduledTask.isRepeating.
     */
    void execute();
}
