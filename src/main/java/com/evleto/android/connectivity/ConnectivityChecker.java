/*
 * Reports whether the device has network access; RequestManager checks it before dispatching.
 */
package com.evleto.android.connectivity;

public interface ConnectivityChecker {
    boolean isOnline();
}
