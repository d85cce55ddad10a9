package com.evleto.android.core.ui.reservation;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evleto.android.AppTest;
import com.evleto.android.core.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * J30 from the start: a table for four at the branch that takes reservations, next Tuesday at
 * 19:00, sent to the backend stand-in and confirmed.
 */
public class ReservationJobTest extends AppTest {

    @Test
    public void aReservationIsSentForABranchAndConfirmed() throws Exception {
        ReservationActivity activity = launch(ReservationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReservationActivity.class)).get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        ReservationFragment form = (ReservationFragment) fragments.findFragmentByTag("reservation");

        ((EditText) activity.findViewById(R.id.res_name)).setText("Ana Pop");
        ((EditText) activity.findViewById(R.id.res_phone)).setText("+49 170 1234567");
        ((EditText) activity.findViewById(R.id.res_persons)).setText("4");

        activity.findViewById(R.id.res_choose_location).performClick();
        settle();
        ListView branches = ((LocationPickerFragment) fragments.findFragmentByTag("locationPicker")).getDialog().findViewById(R.id.rloci_list);
        branches.getAdapter().getView(0, null, branches).performClick();
        assertTrue(((EditText) activity.findViewById(R.id.res_choose_location)).getText().toString().startsWith("Pizza Uno"));

        // What the date and time pickers hand back.
        Calendar day = Calendar.getInstance();
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY);
        form.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        form.onTimeSet(null, 19, 0);

        activity.findViewById(R.id.res_confirm).performClick();
        assertTrue(waitFor(() -> fragments.findFragmentByTag("confirmation") != null));
        TextView message = fragments.findFragmentByTag("confirmation").getView().findViewById(R.id.resd_message);
        assertTrue(message.getText().toString().contains("19:00"));
    }
}
