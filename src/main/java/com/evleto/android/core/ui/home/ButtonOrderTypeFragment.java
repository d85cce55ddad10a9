/*
 * Home fragment that fills a HomeOrderTypeView with the order types for an address and forwards
 * the pick to the host activity. Types appear in two steps: the configured types at once, then
 * those of the service-area lookup when it succeeds, which also supplies the delivery schedule.
 * The loading state and the discount may arrive before the view exists, so they are kept in fields
 * and applied when onCreateView builds it.
 */
package com.evleto.android.core.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.data.Event;
import com.evleto.android.core.data.LabeledValue;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.StringPair;
import com.evleto.android.core.utils.SettingsLoader;

import bolts.Continuation;
import bolts.Task;

/**
 * The first home screen: the order types offered at the user's address. A choice is handed to the
 * activity as a HomeNavigator call.
 */
public class ButtonOrderTypeFragment extends Fragment {

    private HomeOrderTypeView orderTypeView;
    private Address address;
    /**
     * The delivery schedule the service-area lookup gave with the types, handed on with a delivery
     * choice.
     */
    private StringPair schedule;
    private String discount;
    /**
     * Kept so that a view created during loading starts disabled.
     */
    private boolean loading;

    public static ButtonOrderTypeFragment newInstance() {
        return new ButtonOrderTypeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        orderTypeView = new HomeOrderTypeView(container.getContext());
        orderTypeView.setEnabled(!loading);
        orderTypeView.setDiscount(discount);
        orderTypeView.setListener(new HomeOrderTypeView.OrderTypeListener() {
            @Override
            public void onOrderTypeSelected(HomeOrderTypeView.HomeOrderType type) {
                // The host activity must implement HomeNavigator, or this cast throws.
                HomeNavigator navigator = (HomeNavigator) getActivity();
                switch (type) {
                    case DELIVERY:
                        navigator.onDeliverySelected(schedule);
                        break;
                    case PICKUP:
                        navigator.onPickupSelected();
                        break;
                    case EXPLORE:
                        navigator.onDineInSelected();
                        break;
                    case ORDER_TO_TABLE:
                        navigator.onAtTableSelected();
                        break;
                    case RESERVATIONS:
                        navigator.onReservationSelected();
                        break;
                    // Other types are ignored.
                    default:
                        break;
                }
            }
        });
        // An address set before the view existed is kept; only otherwise is the location manager's
        // address used.
        if (address == null) {
            address = CoreManager.getInstance().getSession().getLocationManager().getRestaurant();
        }
        loadOrderTypes();
        return orderTypeView;
    }

    public void setAddress(Address address) {
        this.address = address;
        loadOrderTypes();
    }

    /**
     * The types the service area of the address offers; the app's configured types when the
     * lookup fails.
     */
    private void loadOrderTypes() {
        // Before onCreateView there is no view to fill; onCreateView calls this again.
        if (orderTypeView == null) {
            return;
        }
        // The configured types show at once, so the screen is never empty while the lookup runs.
        orderTypeView.setOrderTypes(SettingsLoader.getAppConfig().getValue());
        CoreManager.getInstance().getSession().getFees().fetchStore(address).continueWith(new Continuation<LabeledValue, Void>() {
            @Override
            public Void then(Task<LabeledValue> task) {
                // On a failed, cancelled or empty lookup, the configured types stay and schedule
                // keeps its previous value, which is null if no lookup has succeeded.
                if (orderTypeView != null && !task.isFaulted() && !task.isCancelled() && task.getResult() != null) {
                    schedule = task.getResult().value;
                    orderTypeView.setOrderTypes(task.getResult().label);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    public void showDiscount(Event event) {
        discount = event.getTitle();
        if (orderTypeView != null) {
            orderTypeView.setDiscount(discount);
        }
    }

    /**
     * Back is never consumed here, so the activity handles it.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Nothing on this screen waits for the location permission.
     */
    public boolean onPermissionsResult(boolean granted) {
        return false;
    }

    /**
     * Disables the choices until onLoadingFinished; the flag covers a view built in between.
     */
    public void onLoadingStarted() {
        loading = true;
        if (orderTypeView != null) {
            orderTypeView.setEnabled(false);
        }
    }

    public void onLoadingFinished() {
        loading = false;
        if (orderTypeView != null) {
            orderTypeView.setEnabled(true);
        }
    }
}
