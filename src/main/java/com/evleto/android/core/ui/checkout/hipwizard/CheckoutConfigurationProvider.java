package com.evleto.android.core.ui.checkout.hipwizard;

/**
 * What the checkout steps read and change of the checkout in progress; the host of the wizard,
 * {@link com.evleto.android.core.ui.checkout.CheckoutActivity}, provides it.
 */
public interface CheckoutConfigurationProvider {
}
