/*
 * The fragments of the home screen cast their hosting activity to this interface. They call it as
 * the user moves from onboarding through an order type and an address to the places, and to lock
 * or unlock the side drawer.
 */
package com.evleto.android.core.ui.home;

import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.model.StringPair;

/**
 * Navigation callbacks of the home screen, called by the fragments it shows.
 */
public interface HomeNavigator {

    void onOnboardingFinished();

    /**
     * The service-area check of an address finished; a limited venue shows its limitations first.
     */
    void onVenueResolved(OrderType orderType, Address address, Venue suggestion);

    void onDineInSelected();

    void onDeliverySelected(StringPair address);

    void onPickupSelected();

    void onAtTableSelected();

    void onReservationSelected();

    void lockDrawer();

    void unlockDrawer();
}
