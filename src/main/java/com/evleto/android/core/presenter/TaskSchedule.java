package com.evleto.android.core.presenter;

/**
 * Gates one task by counting shouldRun calls: interval 0 makes it due on every check, interval 3
 * on calls 3, 6, 9 and so on.
 */
public class TaskSchedule implements PresenterGate {

    private ScheduledTask task;
    private int interval = 0;
    private int counter = 0;

    public TaskSchedule(Executable task, boolean repeat) {
        this.task = ScheduledTask.create(task, repeat);
    }

    public TaskSchedule(Executable task, int interval) {
        // The interval form is always one-shot, so the task runs on the worker thread.
        this(task, false);
        this.interval = interval;
    }

    @Override
    public boolean shouldRun() {
        if (interval == 0) {
            return true;
        } else {
            counter++;
            if (counter == interval) {
                counter = 0;
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public PresenterHandle nextTask() {
        return task;
    }
}
