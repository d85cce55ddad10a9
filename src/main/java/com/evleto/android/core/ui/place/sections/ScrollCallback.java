/*
 * Contract for receiving a float progress value through setProgress.
 */
package com.evleto.android.core.ui.place.sections;

public interface ScrollCallback {

    void setProgress(float progress);
}
