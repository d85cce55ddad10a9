package com.evleto.android.core.presenter;

/**
 * Encapsulates a simple task that can be scheduled for repeated execution.
 */
public class ScheduledTask implements PresenterHandle {

    private Executable task;
    private boolean repeat;

    private ScheduledTask(Executable task, boolean repeat) {
        this.task = task;
        this.repeat = repeat;
    }

    /**
     * Sole way to build one; a repeating task runs on the callback thread, a one-shot task on the
     * worker.
     */
    public static ScheduledTask create(Executable task, boolean repeat) {
        return new ScheduledTask(task, repeat);
    }

    public Executable getTask() {
        return task;
    }

    public boolean isRepeating() {
        return repeat;
    }
}
