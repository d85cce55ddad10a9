package com.evleto.android.core.ui.widgets;

import a.k;

import com.evleto.android.core.data.Measurement;

import java.util.List;

/**
 * Provides Measurement items and takes checked state changes by position.
 */
public interface ItemsSource {

    k<List<Measurement>> getItems();

    void setItemChecked(int itemPosition, boolean isChecked);
}
