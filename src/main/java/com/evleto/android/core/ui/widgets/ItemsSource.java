/*
 * Supplies the measurement list asynchronously as a bolts Task and accepts check-state changes by
 * item position.
 */
package com.evleto.android.core.ui.widgets;

import bolts.Task;

import com.evleto.android.core.data.Measurement;

import java.util.List;

public interface ItemsSource {

    Task<List<Measurement>> getItems();

    void setItemChecked(int itemPosition, boolean isChecked);
}
