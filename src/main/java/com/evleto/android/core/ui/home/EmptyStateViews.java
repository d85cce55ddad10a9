/*
 * Builds the placeholder views shown when a list has nothing to display: a retry screen for a lost
 * connection, a no-locations message worded by order mode, and a view whose loading indicator is
 * already running. Each factory returns a new view that is not attached to any parent, so the
 * caller adds it.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evleto.android.core.R;
import com.evleto.android.core.model.OrderType;
import com.lormevo.android.widgets.LoadingView;

public class EmptyStateViews {

    /**
     * The retrier is set before the view is returned, so a tap on the try-again button can reach
     * its reload.
     */
    public static View createNoConnectionView(Context context, Reloadable retrier) {
            NoConnectionView connectionView = new NoConnectionView(context);
            connectionView.setConnectionRetrier(retrier);
            return connectionView;
    }

    public static View createNoLocationsView(Context context, OrderType orderMode, PlaceNavigator parent) {
        NoLocationsView emptyView = new NoLocationsView(context);
        // orderMode must not be null, because switching on a null enum throws
        // NullPointerException; UNDEFINED and any mode not listed share the generic text.
        switch (orderMode) {
            case UNDEFINED:
                emptyView.setTitle(context.getString(R.string.locationList_noLoc_desc));
                break;
            case DELIVERY:
                emptyView.setTitle(context.getString(R.string.locationList_noLoc_desc_delivery));
                break;
            case PICKUP:
                emptyView.setTitle(context.getString(R.string.locationList_noLoc_desc_pickup));
                break;
            default:
                emptyView.setTitle(context.getString(R.string.locationList_noLoc_desc));
        }
        return emptyView;
    }


    /**
     * View showing a running loading indicator
     */
    public static View createNoLoadingView(Context context) {
        // Inflating with a null root returns the layout's own root view, unattached.
        View view = LayoutInflater.from(context).inflate(R.layout.no_loading, null);
        LoadingView loadingView = view.findViewById(R.id.nl_processing_loading);
        loadingView.startLoading();
        return view;
    }
}
