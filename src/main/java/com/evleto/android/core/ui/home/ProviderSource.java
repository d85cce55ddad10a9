package com.evleto.android.core.ui.home;

/**
 * Supplies the PlaceListProvider used to load places.
 */
public interface ProviderSource {
    PlaceListProvider getPlaceListProvider();
}
