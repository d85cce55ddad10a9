/*
 * Declares no methods of its own; it only extends CartListener.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.payment.CartListener;

public interface ConnectivityModuleContract extends CartListener {
}
