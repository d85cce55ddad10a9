package com.evleto.android.core.ui.home;

/**
 * Which list of places the home screen shows.
 */
public enum HomeListType {
    NEARBY,
    FAVOURITES
}
