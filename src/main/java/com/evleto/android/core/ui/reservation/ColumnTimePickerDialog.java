/*
 * Shows an alert dialog that wraps a ColumnTimePicker limited to a minute-of-day range. It reports
 * the chosen hour and minute to an OnTimeSetCallback only when the Done button is pressed. The
 * constructor inflates the layout, sets the range and the initial time, and registers the dialog
 * as the Done click handler. onClick then reads the picker and calls the callback. Saved state
 * carries the picker's time, so a recreated dialog reopens on it.
 */
package com.evleto.android.core.ui.reservation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.evleto.android.core.R;

public class ColumnTimePickerDialog extends AlertDialog implements OnClickListener, ColumnTimePicker.OnTimeChangedListener {
    private final ColumnTimePicker timePicker;
    private final OnTimeSetCallback callback;

    public interface OnTimeSetCallback {

        /**
         * @param view The view associated with this listener.
         */
        void onTimeSet(View view, int hourOfDay, int minute);
    }

    public ColumnTimePickerDialog(Context context, OnTimeSetCallback callBack, int hourOfDay, int minute,
                                  int min, int max) {
        // A theme of 0 lets AlertDialog fall back to the context's default alert dialog theme.
        this(context, 0, callBack, hourOfDay, minute, min, max);
    }

    /**
     * @param context       Parent.
     * @param theme         the theme to apply to this dialog
     * @param callBack      How parent is notified.
     * @param hourOfDay     The initial hour.
     * @param minute        The initial minute.
     */
    public ColumnTimePickerDialog(Context context, int theme, OnTimeSetCallback callBack, int hourOfDay,
                                  int minute, int min, int max) {

        super(context, theme);
        this.callback = callBack;

        setIcon(0);

        setTitle(R.string.reservation_form_title);

        // getContext() returns the dialog's themed context, so the button text and the inflated
        // layout follow the dialog's theme.
        Context themeContext = getContext();
        setButton(BUTTON_POSITIVE, themeContext.getText(R.string.misc_done), this);
        LayoutInflater inflater =
                (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.column_time_picker_dialog, null);
        setView(view);

        timePicker = (ColumnTimePicker) view.findViewById(R.id.timePicker);

        // initialize state
        timePicker.setRange(min, max, 15);
        // Hour and minute are folded into minutes since midnight, so 18:30 becomes 18*60+30 =
        // 1110; min and max use the same unit, and 15 is passed as the third setRange argument.
        timePicker.setTimeInMinutes(hourOfDay * 60 + minute);

        timePicker.setOnTimeChangedListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive Done button is registered with this listener, so any click reaching
        // here commits the time.
        notifyTimeSet();
    }

    private void notifyTimeSet() {
        if (callback != null) {
            // Focus is cleared before the hour and minute are read; with no callback, nothing is
            // read or reported.
            timePicker.clearFocus();
            callback.onTimeSet(
                    timePicker,
                    timePicker.getCurrentHour(),
                    timePicker.getCurrentMinute());
        }
    }

    /**
     * Picker changes are not forwarded, so the callback fires only from onClick.
     */
    @Override
    public void onTimeChanged(ColumnTimePicker view, int hour, int minute) {
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Stores the picker's getTime value under the key "hour"; onRestoreInstanceState feeds it
        // back to setTimeInMinutes, so both sides must keep the same key and unit.
        state.putInt("hour", timePicker.getTime());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final int time = savedInstanceState.getInt("hour");
        timePicker.setTimeInMinutes(time);
    }

}
