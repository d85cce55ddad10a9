/*
 * Shows a countdown of whole seconds as hours, minutes and, optionally, seconds, and hides itself
 * once the count runs out. onFinishInflate binds the hour and minute fields, so start or
 * startCountdown must be called after inflation; start also reveals the seconds part when asked.
 * startCountdown shows the starting value at once, then schedules a Timer that posts updateDisplay
 * every second through a Handler tied to the calling thread, so view updates run on that thread's
 * looper. Each update renders the remaining count, notifies the listener and then decrements the
 * shared counter.
 */
package com.evleto.android.core.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.Timer;
import java.util.TimerTask;

public class CounterView extends LinearLayout {
    /**
     * Receives the remaining seconds on every display update, including the final value of zero or
     * less.
     */
    public interface CounterListener {
        public void onCounterChanged(long intervalCounterInSeconds);
    }
    /**
     * Remaining seconds; each update shows this value first and then decrements it.
     */
    private long intervalCounterInSeconds;
    private TextView hoursText;
    private TextView minutesText;
    private TextView secondsText;
    private boolean useSecs;
    private Timer displayTimer;
    private TimerTask displayTimerTask;
    private CounterListener counterListener;

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        TextView hoursName = (TextView) findViewById(R.id.wo_hours_name);
        hoursName.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        TextView hoursColon = (TextView) findViewById(R.id.wo_hours_colon);
        hoursColon.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        TextView minutesName = (TextView) findViewById(R.id.wo_minutes_name);
        minutesName.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        hoursText = (TextView) findViewById(R.id.wo_hours_values);
        minutesText = (TextView) findViewById(R.id.wo_minutes_values);
    }

    public void start(long intervalCounterInSeconds, boolean useSecs) {
        this.useSecs = useSecs;

        if (useSecs) {
            TextView minutesColon = (TextView) findViewById(R.id.wo_minutes_colon);
            minutesColon.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            TextView secondsName = (TextView) findViewById(R.id.wo_seconds_name);
            secondsName.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
            secondsText = (TextView) findViewById(R.id.wo_seconds_values);
            findViewById(R.id.wo_seconds_container).setVisibility(VISIBLE);
            findViewById(R.id.wo_minutes_colon_container).setVisibility(VISIBLE);
        }

        startCountdown(intervalCounterInSeconds);
    }

    /**
     * The Handler made here binds to the current thread's Looper, so this must run on a thread
     * that has one, normally the UI thread. Any earlier timer and task are cancelled before the
     * new pair is scheduled, so a restart never leaves two countdowns ticking.
     */
    public void startCountdown(long intervalCounterInSeconds) {
        this.intervalCounterInSeconds = intervalCounterInSeconds;
        final Handler displayHandler = new Handler();
        if (displayTimer != null) {
            displayTimer.cancel();
        }
        if (displayTimerTask != null) {
            displayTimerTask.cancel();
        }
        displayTimerTask = new TimerTask() {
            @Override
            public void run() {
                displayHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDisplay();
                    }
                });
            }
        };
        displayTimer = new Timer();
        // The first tick fires after one second; the direct updateDisplay call below shows the
        // starting value without that wait.
        displayTimer.schedule(displayTimerTask, 1000, 1000);
        updateDisplay();
    }

    public void setOnCounterListener(CounterListener listener) {
        counterListener = listener;
    }

    public void stop() {
        if (displayTimer != null) {
            displayTimer.cancel();
        }
    }

    /**
     * Splits the count into parts: for 3725 seconds, hours is 1, minutes is 62 % 60 = 2 and
     * seconds is 5, shown as 01, 02, 05. Hours are not wrapped, so 90000 seconds shows 25.
     */
    private void updateDisplay() {
        if (intervalCounterInSeconds > 0) {
            long hours = intervalCounterInSeconds / 3600;
            long minutes = intervalCounterInSeconds / 60 % 60;
            long seconds = intervalCounterInSeconds % 60;
            hoursText.setText(String.format("%02d", hours));
            minutesText.setText(String.format("%02d", minutes));
            if (useSecs) {
                secondsText.setText(String.format("%02d", seconds));
            }
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
            stop();
        }
        if (counterListener != null) {
            counterListener.onCounterChanged(intervalCounterInSeconds);
        }
        this.intervalCounterInSeconds--;
    }
}
