/*
 * Presenter contract that exposes the service data load as a bolts Task of OrderDetails2.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.data.OrderDetails2;
import com.evleto.android.core.payment.CartListener;

public interface ServiceDataPresenter extends CartListener {

    bolts.Task<OrderDetails2> getServiceData();
}
