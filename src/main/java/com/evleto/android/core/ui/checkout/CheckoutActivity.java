package com.evleto.android.core.ui.checkout;

import com.evleto.android.core.DrawerBaseActivity;

/**
 * Host of the checkout wizard.
 */
public class CheckoutActivity extends DrawerBaseActivity {

    /**
     * Where an address stands against the restaurant's delivery area.
     */
    public enum AddressStatus {
        INSIDE,
        OUTSIDE,
        NOT_USED
    }
}
