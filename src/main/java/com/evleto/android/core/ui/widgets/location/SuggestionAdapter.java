/*
 * An ArrayAdapter for AutoCompleteTextView that keeps its rows in its own suggestions list instead
 * of the base adapter's array. Its filter sends the typed text to the SuggestionSource, prefixed
 * with the CityProvider's city when there is one. It then appends an empty string to any non-empty
 * result as a footer row. publishResults swaps in the new list, and getView draws the
 * powered_by_google drawable on that last empty row.
 */
package com.evleto.android.core.ui.widgets.location;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evleto.android.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that returns city or address suggestions based on a String query
 */
public class SuggestionAdapter extends ArrayAdapter implements Filterable  {

    private SuggestionSource suggestionSource;
    private CityProvider cityProvider;
    /**
     * Replaced whole by publishResults. getCount and getItem read it, and super.getView gets each
     * row's text through the overridden getItem.
     */
    private List<String> suggestions;
    private SuggestionType suggestionType;

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return getSuggestion(position);
    }

    public SuggestionAdapter(Context context,
                             int resource,
                             CityProvider cityProvider,
                             SuggestionSource suggestionSource,
                             SuggestionType suggestionType) {
        super(context, resource);
        this.suggestionSource = suggestionSource;
        this.cityProvider = cityProvider;
        this.suggestionType = suggestionType;

        this.suggestions = new ArrayList<String>();
    }

    /**
     * An index past the end falls back to the last item, so with 3 items index 5 returns the item
     * at index 2. On an empty list the retry at index 0 still throws IndexOutOfBoundsException.
     */
    public String getSuggestion(int index) {
        try {
            return suggestions.get(index);

        } catch (IndexOutOfBoundsException ioobe) {
            // Fall back to the last suggestion
            index = (suggestions.size() > 0 ? suggestions.size() - 1 : 0);
            return suggestions.get(index);

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);

        // Only the footer matches: with rows ["A", "B", ""], position 2 is last and empty. Rows
        // are recycled, so the else branch resets the drawable and clickability.
        if (position == getCount() - 1 && TextUtils.isEmpty(getSuggestion(position))) {
            Drawable poweredByGoogleIcon =
                    parent.getContext().getResources().getDrawable(
                            R.drawable.powered_by_google
                    );
            textView.setCompoundDrawablesWithIntrinsicBounds(
                    null, // Left of text.
                    null, // Top of text.
                    poweredByGoogleIcon, // Right of text.
                    null // Below text.
            );
            textView.setClickable(true);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textView.setClickable(false);
        }

        return textView;
    }


    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    String query = constraint.toString();
                    if (!TextUtils.isEmpty(cityProvider.getCity())) {
                        // For example, the city "Lyon" and the typed text "rue" become the query
                        // "Lyon, rue".
                        query = TextUtils.concat(cityProvider.getCity(), ", ", query).toString();
                    }
                    List<String> places = suggestionSource.suggest(query, suggestionType);

                    // The source's list is appended to, so it must be mutable. With the footer
                    // added, a non-empty result has at least two entries.
                    if (!places.isEmpty())
                        places.add(""); // For the 'powered_by_google' footer

                    // Assign the data to the FilterResults
                    filterResults.values = places;
                    filterResults.count = places.size();

                } else {
                     filterResults.values = new ArrayList<String>();
                     filterResults.count = 0;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread, where getCount and getView read the list, so the swap
                // happens here rather than in performFiltering.
                suggestions = (List<String>) results.values;

                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }
}
