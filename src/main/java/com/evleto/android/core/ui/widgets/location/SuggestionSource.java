/*
 * Returns suggestions for a query; SuggestionAdapter appends to the list, so keep it mutable.
 */
package com.evleto.android.core.ui.widgets.location;

import java.util.List;

public interface SuggestionSource {
    List<String> suggest(String query, SuggestionType type);
}
