/*
 * Runs the reservation flow in one activity: onCreate adds the form fragment as the root, shows a
 * loading view and asks the restaurant service for reservation branches, passing the ones that
 * accept reservations to the form. A submit from the form sends the reservation, and on success
 * the confirmation fragment is pushed on the back stack with a composed message. Fragments are
 * added and hidden rather than replaced, and the visible one is found by looking up the step tags
 * in enum order, so back closes the activity only from the confirmation.
 */
package com.evleto.android.core.ui.reservation;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.presenter.RestaurantService;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReservationActivity extends DrawerBaseActivity implements ReservationSubmitListener, LoadingController {

    /**
     * Labels double as fragment tags; the declaration order is the order in which shouldRestartApp
     * searches for the visible fragment.
     */
    private enum ReservationStep {
        LOCATIONS("locations"), RESERVATION("reservation"), CONFIRMATION("confirmation");

        private String label;
        ReservationStep(String label) { this.label = label; }
        @Override
        public String toString() {
            return label;
        }
    }

    private ViewGroup contentView;
    private LoadingView loadingView;

    private ReservationFragment reservationFragment;
    private CancellationTokenSource pendingTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reservation_content);

        contentView = (ViewGroup) findViewById(R.id.rc_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.rc_action_bar);
        setSupportActionBar(toolbar);

        if (!restartPending) {
            TransitionHelper.INSTANCE.applyTransition(this, true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.reservation_title));

        reservationFragment = ReservationFragment.newInstance(this);
        // The form is shown as the root: no animation and no back-stack entry.
        showFragment(reservationFragment, ReservationStep.RESERVATION.toString(), true);

        showLoading();

        // Cancels any earlier search before starting a new one, so only the latest result reaches
        // the form.
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = new CancellationTokenSource();
        // The same token is given to the search and to continueWith, so cancelling it in onDestroy
        // also stops the callback from running.
        CoreManager.getInstance().getSession().getRestaurantService().searchNearbyRestaurants((Location) null, false, OrderType.RESERVATION, pendingTask.getToken()).continueWith(new Continuation<List<Branch>, Void>() {
            @Override
            public Void then(Task<List<Branch>> task) {
                // A cancelled task is completed and not faulted, so it skips this branch and is
                // ignored by the next one; in both those cases the loading view stays up.
                if (!task.isCompleted() || task.isFaulted()) {
                    /**
                     * There is a problem with the server.
                     */
                    Toast.makeText(ReservationActivity.this, R.string.error_serverDown, Toast.LENGTH_LONG).show();
                } else if (!task.isCancelled()) {
                    /**
                     *  Got a list of restaurants
                     */
                    hideLoading(null);

                    // Keeps only branches that accept reservations, in the order the service
                    // returned them.
                    List<Branch> restaurants = new ArrayList<>();
                    for (Branch restaurant : task.getResult()) {
                        if (restaurant.acceptsReservations()) {
                            restaurants.add(restaurant);
                        }
                    }
                    reservationFragment.setLocations(restaurants);
                }
                return null;
            }
        }, pendingTask.getToken());
    }

    @Override
    public void onPause() {
        super.onPause();
        TransitionHelper.INSTANCE.applyTransition(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the load so its callback does not touch this activity once it is gone.
        if (pendingTask != null) {
            pendingTask.cancel();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // The Up arrow goes through the same path as back, so it gets the same exit animation and
        // confirmation handling.
        onBackPressed();
        return true;
    }

    /**
     * Handles back pressed escapes.
     */
    @Override
    public void onBackPressed() {
        TransitionHelper.INSTANCE.putExitAnimation(getIntent(), Transition.UP_DOWN);

        // Returns the first visible fragment among the step tags.
        final Fragment fragment = shouldRestartApp();

        // From the confirmation the whole activity closes, rather than popping back to the form
        // that was already submitted.
        if (fragment.getTag().equals(ReservationStep.CONFIRMATION.toString())) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reservation and details are done
     */
    @Override
    public void submitReservation(final String point, final String name, final String firstName, final String company,
                                  final String phone, final String persons, final boolean extra,
                                  final boolean openTab, final long timestamp, final String notes,
                                  final String pointId) {

        // Submit the reservation details to the server
        getSession().getRestaurantService().makeReservation(firstName, name, company, phone,
                persons, extra, openTab, timestamp,
                notes, pointId, CoreManager.getInstance().getRestaurantId(), new RestaurantService.ReservationListener() {
                    @Override
                    public void onReservationSuccess(String reservationId) {
                        // The guest's name is used only in this message.
                        String message = buildConfirmationMessage((firstName + " " + name).trim(), persons, timestamp);
                        // Pushed with animation and a back-stack entry, while the form is hidden
                        // beneath it.
                        showFragment(ReservationConfirmFragment.newInstance(message, reservationId), ReservationStep.CONFIRMATION.toString(), false);
                    }

                    @Override
                    public void onReservationError(ApiException e) {
                        Toast.makeText(ReservationActivity.this, R.string.reservation_error_message, Toast.LENGTH_LONG).show();
                    }
                });
    }


    @Override
    protected boolean hasSavedSession() {
        return false;
    }

    /**
     * Puts the given fragment into the main container and hides the currently visible one;
     * non-root fragments are animated and added to the back stack.
     */
    private void showFragment(Fragment fragment, String tag, boolean replace) {
        // Despite the flag's name, the fragment is always added, never swapped in; replace only
        // decides whether it is animated and kept on the back stack.
        final FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
        if (!replace) {
            ftrans.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
            ftrans.addToBackStack(tag);
        }

        ftrans.add(R.id.rc_main, fragment, tag);
        // Looked up before commit, so the result is the fragment shown before this one; the new
        // one is not attached yet.
        final Fragment currentFragment = shouldRestartApp();
        if (currentFragment != null) {
            ftrans.hide(currentFragment);
        }
        ftrans.show(fragment);
        // An answer may come after the activity has saved its state, when a plain commit throws.
        ftrans.commitAllowingStateLoss();
    }

    private String buildConfirmationMessage(String name, String persons, long time) {
        // Chooses the singular string only when persons is exactly "1"; "2" or " 1" get the
        // plural.
        String numberOfPersons = getString(persons.equals("1") ? R.string.reservation_form_metadata_person : R.string.reservation_form_metadata_persons);
        String day = CoreUtils.formatRelativeDay(time);

        // Formats the millisecond timestamp as 24-hour time in the device's default locale and
        // time zone, for example 19:30.
        String formattedTime = new SimpleDateFormat("HH:mm").format(time);

        String grammerMessage = getString(R.string.reservation_done_messageConf);
        return getString(R.string.reservation_done_message, name, persons, numberOfPersons, day, formattedTime, grammerMessage);
    }

    /**
     * Checks LOCATIONS, RESERVATION and CONFIRMATION in that order and returns the first visible
     * one, or null if none is visible.
     */
    private Fragment shouldRestartApp() {
        Fragment fragment = null;
        final FragmentManager manager = getSupportFragmentManager();

        for (ReservationStep step : ReservationStep.values()) {
            fragment = manager.findFragmentByTag(step.toString());
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }

        return null;
    }

    @Override
    public void showLoading() {
        // Looked up lazily, so showLoading must run before hideLoading, which reads the field
        // directly.
        if (loadingView == null) {
            loadingView = (LoadingView) findViewById(R.id.rc_loading);
        }
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
        contentView.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading(Runnable completion) {
        loadingView.setVisibility(View.GONE);
        loadingView.stopLoading();
        contentView.setVisibility(View.VISIBLE);
    }
}
