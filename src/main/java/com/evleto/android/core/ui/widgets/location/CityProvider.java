/*
 * Supplies the city text that SuggestionAdapter puts before queries; a null or empty city adds
 * nothing.
 */
package com.evleto.android.core.ui.widgets.location;

public interface CityProvider {
    String getCity();
}
