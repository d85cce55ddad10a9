/*
 * Shows a NoServiceView on a dark background for the venue found at an address. An e-mail entered
 * there goes with the address and its coordinates to the fee service's checkPickupArea, and the
 * view gets that task back. The limited access button passes the order type and the address back
 * to a HomeActivity host. All three values come from newInstance and are read only when the view
 * is built.
 */
package com.evleto.android.core.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.ui.home.limited.NoServiceListener;
import com.evleto.android.core.ui.home.limited.NoServiceView;
import com.evleto.android.core.utils.analytics.AnalyticsProperties;

import bolts.Task;

/**
 * The limited or missing service of the chosen address: the user may leave an e-mail to be told
 * when service starts, or go on to the places that do serve it.
 */
public class LocationLimitationsFragment extends Fragment {

    private OrderType orderType;
    private Address address;
    private Venue venue;
    private NoServiceView noServiceView;

    public static LocationLimitationsFragment newInstance(OrderType orderType, Address address, Venue venue) {
        LocationLimitationsFragment fragment = new LocationLimitationsFragment();
        fragment.orderType = orderType;
        fragment.address = address;
        fragment.venue = venue;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        noServiceView = new NoServiceView(container.getContext());
        noServiceView.setDarkBackground(true);
        // The listener is the view's only way back to this fragment; the fresh analytics
        // properties and the "home" source go with the venue.
        noServiceView.bind(new AnalyticsProperties(), venue, new NoServiceListener() {
            @Override
            public Task<Boolean> submitEmail(String email) {
                // The coordinates are read when the e-mail is sent, from the address given to
                // newInstance.
                return CoreManager.getInstance().getSession().getFees().checkPickupArea(email, address.getLatitude(), address.getLongitude(), address);
            }

            // The cast needs a HomeActivity host.
            @Override
            public void onLimitedAccessClick() {
                ((HomeActivity) getActivity()).returnFromLocationLimitations(orderType, address);
            }
        }, "home", true);
        return noServiceView;
    }

    public boolean handleBackPressed() {
        // False before the view exists; otherwise the view decides whether it took the back press.
        return noServiceView != null && noServiceView.handleBack();
    }
}
