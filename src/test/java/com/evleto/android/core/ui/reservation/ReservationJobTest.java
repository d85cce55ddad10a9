/*
 * Robolectric tests that drive the reservation form from start to finish. fill() types the name,
 * phone and party size, then picks the first branch, the coming Tuesday and 19:00 through dialogs
 * found by fragment tag. The tests then confirm and wait for a fragment tagged "confirmation". Two
 * tests hold the lock on Orders.answers(backend) across lifecycle steps and release it before
 * settle(), checking that answers landing in that window still reach the restarted or resumed
 * form.
 */
package com.evleto.android.core.ui.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evleto.android.AppTest;
import com.evleto.android.core.R;
import com.evleto.android.core.ui.restaurant.RestaurantScreenTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import backend.Orders;

/**
 * From the start: a table for four at the branch that takes reservations, next Tuesday at
 * 19:00, sent to the backend stand-in and confirmed.
 */
public class ReservationJobTest extends AppTest {

    /**
     * Looks up the fragment by tag and casts it, so a tag with no attached fragment ends in a
     * NullPointerException rather than a null dialog.
     */
    private static Dialog dialogOf(FragmentManager fragments, String tag) {
        return ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void aReservationIsSentForABranchAndConfirmed() throws Exception {
        ReservationActivity activity = launch(ReservationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReservationActivity.class)).get();
        final FragmentManager fragments = activity.getSupportFragmentManager();
        fill(activity);

        tap(activity.findViewById(R.id.res_confirm));
        assertTrue(waitFor(() -> fragments.findFragmentByTag("confirmation") != null));
        View confirmation = fragments.findFragmentByTag("confirmation").getView();
        // The done header is matched by its text anywhere in the confirmation view, and the
        // message must echo both the chosen time and the typed name.
        assertTrue(RestaurantScreenTest.text(confirmation, activity.getString(R.string.reservation_done_header)) != null);
        TextView message = confirmation.findViewById(R.id.resd_message);
        assertTrue(message.getText().toString().contains("19:00"));
        assertTrue(message.getText().toString().contains("Ana Pop"));
        // Once the answer is shown, the loading indicator must be hidden again.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.rc_loading).getVisibility());
    }

    @Test
    public void aReservationConfirmedWhileTheAppIsAwayIsShownOnReturn() throws Exception {
        ActivityController<ReservationActivity> form = launch(ReservationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReservationActivity.class));
        fill(form.get());
        // the answer comes after the app went away and the form saved its state
        synchronized (Orders.answers(backend)) {
            // Confirm is tapped and the form is paused, stopped and has its state saved while the
            // lock is still held, so all of it happens before settle() runs.
            tap(form.get().findViewById(R.id.res_confirm));
            form.pause().stop().saveInstanceState(new Bundle());
        }
        settle();

        // The same controller is restarted rather than a new activity built, and the confirmation
        // must appear only after this resume.
        form.start().resume();
        assertTrue(waitFor(() -> form.get().getSupportFragmentManager().findFragmentByTag("confirmation") != null));
    }

    /** Ana Pop, four persons, at the first branch, next Tuesday at 19:00. */
    private void fill(ReservationActivity activity) throws Exception {
        final FragmentManager fragments = activity.getSupportFragmentManager();
        type((EditText) activity.findViewById(R.id.res_name), "Ana Pop");
        type((EditText) activity.findViewById(R.id.res_phone), "+49 170 1234567");
        type((EditText) activity.findViewById(R.id.res_persons), "4");

        tap(activity.findViewById(R.id.res_choose_location));
        ListView branches = dialogOf(fragments, "locationPicker").findViewById(R.id.rloci_list);
        tap(branches.getChildAt(0));
        // The first row of the branch list is expected to be the branch whose name starts with
        // Pizza Uno, and picking it writes that name into the location field.
        assertTrue(((EditText) activity.findViewById(R.id.res_choose_location)).getText().toString().startsWith("Pizza Uno"));

        Calendar day = Calendar.getInstance();
        // The do-while adds at least one day, so on a Tuesday it lands a week later and otherwise
        // on the coming Tuesday, between one and seven days ahead; on a Monday that is one day.
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY);
        tap(activity.findViewById(R.id.res_date));
        DatePickerDialog date = (DatePickerDialog) dialogOf(fragments, "datePicker");
        // Calendar.MONTH and DatePicker months are both zero-based, so the month passes unchanged.
        date.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        tap(activity.findViewById(R.id.res_time));
        // The time is set as minutes since midnight: 19 * 60 = 1140, which is the 19:00 the
        // confirmation message is checked for.
        ColumnTimePickerDialog time = (ColumnTimePickerDialog) dialogOf(fragments, "timePicker");
        ((ColumnTimePicker) time.findViewById(R.id.timePicker)).setTimeInMinutes(19 * 60);
        tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void theBranchesStillComeAfterTheFormIsLeftForAMoment() throws Exception {
        ActivityController<ReservationActivity> form;
        // the branches are answered only once the form was left and came back
        synchronized (Orders.answers(backend)) {
            // setup() creates, starts and resumes the activity, and the pause and resume that
            // follow also run inside the locked block, before settle().
            form = Robolectric.buildActivity(ReservationActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ReservationActivity.class)).setup();
            form.pause().resume();
        }
        settle();

        // After settling, the loading indicator must be hidden and the location dialog must list
        // at least one branch.
        assertEquals(android.view.View.GONE, form.get().findViewById(R.id.rc_loading).getVisibility());
        tap(form.get().findViewById(R.id.res_choose_location));
        ListView branches = dialogOf(form.get().getSupportFragmentManager(), "locationPicker").findViewById(R.id.rloci_list);
        assertTrue(branches.getChildCount() > 0);
    }
}
