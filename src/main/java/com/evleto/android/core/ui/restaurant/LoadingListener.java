/*
 * Callback interface whose single method reports a change in loading state as a boolean.
 */
package com.evleto.android.core.ui.restaurant;

public interface LoadingListener
{
    public void onLoadingChanged(boolean isLoading);
}
