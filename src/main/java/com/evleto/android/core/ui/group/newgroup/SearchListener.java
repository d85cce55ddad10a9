/*
 * Single-method callback from the search field to whoever runs the query.
 */
package com.evleto.android.core.ui.group.newgroup;

/**
 * Receives the query text on every edit.
 */
public interface SearchListener {
    void onSearch(String query);
}
