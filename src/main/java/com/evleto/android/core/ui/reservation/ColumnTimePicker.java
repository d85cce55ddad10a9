/*
 * Shows a chosen set of times of day as a single scroll wheel: a NumberPicker holds only a step
 * index t, and each public getter and setter converts between t and minutes since midnight as
 * startMinutes + t * minuteStep. setRange rounds both bounds up to whole steps and rebuilds the
 * wheel's labels, and the constructor calls it so a full day in 15-minute steps is ready at once.
 * User scrolls and setTimeInMinutes both go through notifyTimeChanged, which raises an
 * accessibility event and calls the listener with hour and minute. Saved state keeps the selected
 * minutes, and restoring it moves the wheel and fires the listener again.
 */
package com.evleto.android.core.ui.reservation;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.evleto.android.core.R;

import java.util.Formatter;
import java.util.Locale;

@TargetApi(11)
public class ColumnTimePicker extends FrameLayout {

    /**
     * Default listener installed by the constructor, so the field starts out set even when no
     * caller registers one.
     */
    private static final OnTimeChangedListener EMPTY_LISTENER = new OnTimeChangedListener() {
        @Override
        public void onTimeChanged(ColumnTimePicker view, int hourOfDay, int minutes) {
            // Empty listener
        }
    };

    /**
     * Turns minutes since midnight into "HH:mm" with hours taken modulo 24, so 1530 gives 25:30
     * and prints as "01:30". The builder, formatter and argument array are shared by every call
     * and emptied at the start of each one.
     */
    public static final NumberPicker.Formatter TIME_FORMATTER = new NumberPicker.Formatter() {

        final StringBuilder builder = new StringBuilder();
        final Formatter formatter = new Formatter(builder, Locale.US);
        final Object[] values = new Object[2];

        @Override
        public String format(int minutesSinceMidnight) {
            // Clears the previous result; without this each call would append to the last string.
            builder.delete(0, builder.length());
            int hours = (int) Math.floor(minutesSinceMidnight / 60);
            int minutes = minutesSinceMidnight % 60;
            values[0] = hours % 24;
            values[1] = minutes;
            formatter.format("%02d:%02d", values);
            return formatter.toString();
        }

    };

    /**
     * The callback interface used to indicate the time has been adjusted.
     */
    public interface OnTimeChangedListener {

        /**
         * @param view        The view associated with this listener.
         * @param hour        The current hour.
         * @param minute      The current minute.
         */
        void onTimeChanged(ColumnTimePicker view, int hour, int minute);

    }

    /**
     * The only wheel; its value is a step index starting at 0, not an hour.
     */
    private final NumberPicker hourPicker;

    /**
     * Minutes between neighbouring entries; countSteps and formatValues read this field, so it
     * must be current before they run.
     */
    private int minuteStep = 15;

    /**
     * Both bounds are already rounded up to a multiple of minuteStep by setRange; endMinutes
     * itself is never offered.
     */
    private int startMinutes = 0;
    private int endMinutes = 0;

    private OnTimeChangedListener timeChangedListener;

    /**
     * Cached enabled flag so setEnabled can skip work when nothing changes and isEnabled can
     * answer without asking the base view.
     */
    private boolean enabled = true;

    public ColumnTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColumnTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.column_time_picker, this, true);

        hourPicker = (NumberPicker) findViewById(R.id.hour);
        // Blocks focus to the wheel's inner text field, so a time can only be picked by scrolling
        // and never typed.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
                notifyTimeChanged();
            }
        });

        // Default range: (1440 - 0) / 15 = 96 entries, indices 0 to 95, "00:00" to "23:45".
        setRange(0, 24 * 60, minuteStep);

        setOnTimeChangedListener(EMPTY_LISTENER);

        // Applies a disabled state read during super construction to the inner wheel; this.enabled
        // is still true there, so the base view's state is read directly.
        if (!super.isEnabled()) {
            setEnabled(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Returns early when the state is unchanged, so the base view and the wheel are only
        // updated on a real change.
        if (this.enabled == enabled) {
            return;
        }
        super.setEnabled(enabled);
        hourPicker.setEnabled(enabled);
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Stores minutes since midnight, not an hour, despite the name of the holder.
        return new SavedHour(superState, getTime());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the state object that onSaveInstanceState built.
        SavedHour ss = (SavedHour) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Goes through setTimeInMinutes, so a restored time also reaches the listener; the range
        // in force at that moment decides which index it maps to.
        setTimeInMinutes(ss.getHour());
    }

    /**
     * Set the callback that indicates the time has been adjusted.
     *
     * @param onTimeChangedListener the callback.
     */
    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        timeChangedListener = onTimeChangedListener;
    }

    public int getCurrentHour() {
        int t = hourPicker.getValue();
        // Integer division already floors. Example: start 615, t 3, step 15 gives 660 minutes, so
        // hour 11; the modulo folds 24:00 and later back to 0.
        int h = (int) Math.floor((startMinutes + t*minuteStep) / 60);
        return h%24;
    }

    public int getCurrentMinute() {
        int t = hourPicker.getValue();
        return (startMinutes + t*minuteStep)%60;
    }

    public int getTime() {
        int t = hourPicker.getValue();
        return startMinutes + t*minuteStep;
    }

    public void setTimeInMinutes(int minutes) {
        if (minutes == getTime()) {
            return;
        }
        // Integer division maps a time between two steps to the earlier one: 620 with start 615
        // and step 15 gives t 0. NumberPicker.setValue clamps indices outside its min and max
        // because wrapping is off.
        int t = (int) Math.floor((minutes - startMinutes)/minuteStep);
        hourPicker.setValue(t);

        // NumberPicker.setValue does not call the value-change listener, so the change is reported
        // here.
        notifyTimeChanged();
    }

    @Override
    public int getBaseline() {
        return hourPicker.getBaseline();
    }

    public void setRange(int startMinutes, int endMinutes, int minuteStep) {
        // Rounds up to the next whole step: setRange(610, 1000, 15) gives start 615 and end 1005,
        // so (1005 - 615) / 15 = 26 entries, from "10:15" to "16:30".
        this.startMinutes = (int) Math.ceil(startMinutes/(float)minuteStep)*minuteStep;
        this.endMinutes = (int) Math.ceil(endMinutes/(float)minuteStep)*minuteStep;
        this.minuteStep = minuteStep;

        // Labels are cleared before min and max change, so the old array is never paired with the
        // new, possibly larger, index range.
        hourPicker.setDisplayedValues(null);
        hourPicker.setMinValue(0);
        // The last index is one less than the step count, so endMinutes itself is left out of the
        // range.
        hourPicker.setMaxValue(countSteps(this.startMinutes, this.endMinutes)-1);
        hourPicker.setWrapSelectorWheel(false);
        hourPicker.setDisplayedValues(formatValues(this.startMinutes, this.endMinutes));
        hourPicker.setFormatter(TIME_FORMATTER);
    }

    private int countSteps(final int startMinutes, final int endMinutes) {
        // Gives the number of whole steps from start up to but not including end.
        return (int) Math.floor((endMinutes - startMinutes)/minuteStep);
    }

    private String[] formatValues(final int startMinutes, final int endMinutes) {
        final int totalSteps = countSteps(startMinutes, endMinutes);
        final String[] values = new String[totalSteps];
        int ss = 0;
        for (int i = 0; i < values.length; i++) {
            // Entry i shows start + i * minuteStep, matching how getTime reads index i.
            values[ss]  = TIME_FORMATTER.format(i*minuteStep + startMinutes);
            ss++;
        }
        return values;
    }

    /**
     * Notifies the listener that the selected time has changed.
     */
    private void notifyTimeChanged() {
        // Raised before the listener runs, for both scrolls and programmatic changes.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        // A null check is still needed, because setOnTimeChangedListener accepts null.
        if (timeChangedListener != null) {
            timeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
        }
    }

    /**
     * A save state of the hour field.
     */
    private static class SavedHour extends View.BaseSavedState {

        private final int hour;

        /**
         * Constructor called from {@link ColumnTimePicker#onSaveInstanceState()}
         */
        private SavedHour(Parcelable superState, int hour) {
            super(superState);
            this.hour = hour;
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedHour(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes: the base state first, then the
            // minutes.
            hour = in.readInt();
        }

        public int getHour() {
            return hour;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(hour);
        }

        /**
         * Parcelable needs this static creator to rebuild the state from a parcel.
         */
        public static final Creator<SavedHour> CREATOR = new Creator<SavedHour>() {

            @Override
            public SavedHour createFromParcel(Parcel in) {
                return new SavedHour(in);
            }

            @Override
            public SavedHour[] newArray(int size) {
                return new SavedHour[size];
            }

        };

    }

}
