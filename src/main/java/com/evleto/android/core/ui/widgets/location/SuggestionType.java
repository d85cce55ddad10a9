/*
 * Suggestion kinds, each carrying a fixed place-type string read through getPlaceType.
 */
package com.evleto.android.core.ui.widgets.location;

public enum SuggestionType {

    CITY("(cities)"), ADDRESS("address");

    private String placeType;

    SuggestionType(String placeType) {
        this.placeType = placeType;
    }

    public String getPlaceType() {
        return placeType;
    }

}
