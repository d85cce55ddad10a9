/*
 * Supplies a list of rating tags together with one click listener.
 */
package com.evleto.android.core.ui.reviews;

import android.view.View;

import com.evleto.android.core.data.Rating;

import java.util.List;

public interface ReviewTagSource {
    List<Rating> getTags();
    View.OnClickListener getClickListener();
}
