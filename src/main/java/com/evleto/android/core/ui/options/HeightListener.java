/*
 * Callback interface reporting a changed index as an int.
 */
package com.evleto.android.core.ui.options;

public interface HeightListener {

    void onIndexChanged(int index);
}
