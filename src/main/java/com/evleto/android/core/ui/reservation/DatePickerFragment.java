/*
 * A date picker dialog fragment that opens on the given date, or on the current service date when
 * any of day, month or year is negative. It keeps selection from today to one year ahead and
 * passes the chosen date to an optional listener.
 */
package com.evleto.android.core.ui.reservation;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.evleto.android.core.format.ServiceHours;

import java.util.Calendar;

/**
 * After a restore the framework uses the no-argument constructor, so the dialog opens on today and
 * has no listener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private int day;
    private int month;
    private int year;

    private DatePickerDialog.OnDateSetListener dateSetListener;

    public DatePickerFragment() {
        // Negative values ask onCreateDialog to use today's date.
        this(-1, -1, -1, null);
    }

    public DatePickerFragment(int day, int month, int year, DatePickerDialog.OnDateSetListener dateSetListener) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.dateSetListener = dateSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = ServiceHours.getInstance().getNowCalendar();
        // Month follows Calendar and DatePickerDialog and is zero-based, so 0 is a real month;
        // only negatives mean "not set".
        if (day < 0 || month < 0 || year < 0) {
            year = now.get(Calendar.YEAR);
            month = now.get(Calendar.MONTH);
            day = now.get(Calendar.DAY_OF_MONTH);
        }
        final DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
        // getDatePicker, setMinDate and setMaxDate need API level 11, so older devices get no
        // limits.
        if (Build.VERSION.SDK_INT > 10) {
            datePicker.getDatePicker().setMinDate(now.getTime().getTime());
            // Upper bound is a fresh calendar from ServiceHours moved forward one year.
            Calendar maxDate = ServiceHours.getInstance().createCalendar();
            maxDate.add(Calendar.YEAR, 1);
            datePicker.getDatePicker().setMaxDate(maxDate.getTime().getTime());
        }
        return datePicker;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The listener may be null, as after the no-argument constructor.
        if (dateSetListener != null) {
            dateSetListener.onDateSet(view, year, month, day);
        }
    }
}
