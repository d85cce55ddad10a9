/*
 * Contract for a wizard screen that can be attached, shown, queried and detached.
 */
package com.lormevo.sharethemeal.wizard;

import android.view.ViewGroup;

public interface Overlay {

    void attach(ViewGroup parent);

    boolean isShowing();

    void show();

    void detach(ViewGroup parent);
}
