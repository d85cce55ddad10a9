/*
 * Gives a clickable view a delayed pressed state. A touch down schedules setPressed(true) 75 ms
 * later; lifting, cancelling or sliding past the touch slop clears the pressed state and drops the
 * pending task. All instances share one lazily created Handler and one tag, so any release also
 * cancels presses pending for other listeners. onTouch returns false in every case, so the view's
 * own click handling still runs.
 */
package com.evleto.android.core.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evleto.android.core.utils.CoreUtils;

public abstract class  TouchEffectListener implements View.OnTouchListener {
    private static String TOUCH_EFFECT_TAG = "evleTo_touch_effect";
    private static Handler handler;
    /**
     * The 7 dp slop is converted to pixels once, by CoreUtils.toPixels, and shared by every
     * instance.
     */
    private static final float touchSlop = CoreUtils.toPixels(7.0F);

    private float downX;
    private float downY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Views that are not clickable get no effect, and the event passes on untouched.
        if (!v.isClickable()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                pressDown();
                break;
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: a down at x=100 followed by a move beyond 100 plus touchSlop on either
                // axis releases; smaller drifts keep the pending press.
                if (Math.abs(downX - event.getRawX()) > touchSlop
                || Math.abs(downY - event.getRawY()) > touchSlop) {
                    release();
                }
                break;
            case MotionEvent.ACTION_UP:
                release();
                break;
        }
        return false;
    }

    public void pressDown() {
        postPressTask(new Runnable() {
            @Override
            public void run() {
                setPressed(true);
            }
        });
    }

    public void release() {
        setPressed(false);
        cancelPendingPress();
    }

    // Runs the task 75 ms from now, tagged so a release can cancel it
    private static void postPressTask(Runnable task) {
        getHandler().postAtTime(task, TOUCH_EFFECT_TAG, SystemClock.uptimeMillis() + 75L);
    }

    private static void cancelPendingPress() {
        getHandler().removeCallbacksAndMessages(TOUCH_EFFECT_TAG);
    }

    private static Handler getHandler() {
        if (handler == null) {
            // Created on the first call, and new Handler() binds to the calling thread's Looper,
            // so first use must happen on a thread that has one, such as the UI thread.
            handler = new Handler();
        }
        return handler;
    }

    abstract public void setPressed(boolean pressed);
}
