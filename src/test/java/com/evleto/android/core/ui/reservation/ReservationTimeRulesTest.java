/*
 * Tests ColumnTimePickerDialog alone, in a bare Robolectric activity with no app setup. open
 * builds the dialog from an hour, a minute and opening hours of 9 * 60 to 22 * 60 minutes. done
 * presses OK and returns what the callback stored. The callback writes into the shared field
 * picked, so done must follow open in the same test.
 */
package com.evleto.android.core.ui.reservation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;

import com.evleto.android.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reservation time picker offers only the quarter hours within the opening hours it is given,
 * and a time asked for outside them comes back as the nearest one that is open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReservationTimeRulesTest {

    /**
     * Written only by the dialog callback; it stays null until a positive click is delivered.
     */
    private int[] picked;

    private int[] done(ColumnTimePickerDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before picked is read.
        shadowOf(Looper.getMainLooper()).idle();
        return picked;
    }

    private ColumnTimePickerDialog open(int hour, int minute) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Open 09:00 to 22:00, in minutes from midnight.
        ColumnTimePickerDialog dialog = new ColumnTimePickerDialog(activity, new ColumnTimePickerDialog.OnTimeSetCallback() {
            @Override
            public void onTimeSet(View view, int hourOfDay, int min) {
                picked = new int[]{hourOfDay, min};
            }
        }, hour, minute, 9 * 60, 22 * 60);
        dialog.show();
        return dialog;
    }

    @Test
    public void choicesAreTheQuarterHoursWhileOpen() {
        ColumnTimePickerDialog dialog = open(18, 30);
        NumberPicker column = (NumberPicker) dialog.findViewById(R.id.timePicker).findViewById(R.id.hour);
        String[] choices = column.getDisplayedValues();
        // 52 choices: 13 open hours times 4 quarter hours, from 09:00 to 21:45; the closing time
        // 22:00 itself is not offered.
        assertEquals(52, column.getMaxValue() + 1);
        assertArrayEquals(new String[]{"09:00", "09:15"}, new String[]{choices[0], choices[1]});
        assertEquals("21:45", choices[column.getMaxValue()]);

        // A time that is open and on a quarter hour comes back unchanged.
        assertArrayEquals(new int[]{18, 30}, done(dialog));
    }

    @Test
    public void aTimeOutsideTheHoursComesBackAsTheNearestOpenOne() {
        // 07:00 is before opening and moves up to 09:00; 23:30 is after closing and moves down to
        // the last quarter, 21:45.
        assertArrayEquals(new int[]{9, 0}, done(open(7, 0)));
        assertArrayEquals(new int[]{21, 45}, done(open(23, 30)));
    }
}
