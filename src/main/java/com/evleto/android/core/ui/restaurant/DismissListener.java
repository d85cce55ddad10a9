/*
 * Callback interface whose single no-argument method reports that something was dismissed.
 */
package com.evleto.android.core.ui.restaurant;

public interface DismissListener
{
    public void onDismiss();
}
