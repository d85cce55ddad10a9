/*
 * Hosts a time-picking dialog as a DialogFragment and forwards the chosen hour and minute to an
 * OnTimeSetCallback. onCreateDialog first picks a starting time. It then shows the platform
 * TimePickerDialog before Ice Cream Sandwich, or otherwise a ColumnTimePickerDialog bounded by
 * minTime and maxTime. Both dialogs call back into this fragment, which funnels them through
 * dispatchTimeSet.
 */
package com.evleto.android.core.ui.reservation;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TimePicker;

import com.evleto.android.core.ui.reservation.ColumnTimePickerDialog.OnTimeSetCallback;

import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.utils.CoreUtils;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener, ColumnTimePickerDialog.OnTimeSetCallback {

    /**
     * Bounds in minutes since midnight; only the column dialog uses them.
     */
    private int minTime, maxTime;
    /**
     * A value of -1 means no time was picked yet and triggers the default in onCreateDialog.
     */
    private int defaultHour = -1;
    private int defaultMinute = -1;
    private OnTimeSetCallback callback = null;

    /**
     * The framework re-creates fragments through this empty constructor, which leaves the callback
     * null and the defaults at -1.
     */
    public TimePickerFragment() {
    }

    public TimePickerFragment(int hour, int minute, int minTime, int maxTime, OnTimeSetCallback callback) {
        this.defaultHour = hour;
        this.defaultMinute = minute;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (defaultHour < 0 || defaultMinute < 0) {
            Calendar c = ServiceHours.getInstance().getCalendar();

            // Before 18:00 the default is 18:00; otherwise it is one hour from now, so 19:40
            // becomes 20:40.
            if (c.get(Calendar.HOUR_OF_DAY) < 18) {
                defaultHour = 18;
                defaultMinute = 0;
            } else {
                defaultHour = c.get(Calendar.HOUR_OF_DAY) + 1;
                defaultMinute = c.get(Calendar.MINUTE);
            }
        }

        Dialog timePicker;

        if (CoreUtils.isBeforeIceCreamSandwich()) {
            // The last argument, false, selects 12-hour display, and this dialog applies no range.
            timePicker = new TimePickerDialog(getActivity(), this, defaultHour, defaultMinute, false);
        } else {
            timePicker = new ColumnTimePickerDialog(getActivity(), this, defaultHour, defaultMinute, minTime, maxTime);
        }

        return timePicker;
    }

    @Override
    public void onTimeSet(View view, int hour, int minute) {
        dispatchTimeSet(view, hour, minute);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        dispatchTimeSet(timePicker, hour, minute);
    }

    /**
     * Both dialog callbacks end here, and nothing is reported when no callback was given.
     */
    private void dispatchTimeSet(View view, final int hour, final int minute) {
        if (null != callback) {
            callback.onTimeSet(view, hour, minute);
        }
    }

}
