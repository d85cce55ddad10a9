/*
 * Builds a search screen in code: a search box, a row of tags and a scrolling result list, all for
 * the address the session's location manager gives. On creation it asks for the tag cloud and for
 * the pickup branches near that address; the branches are kept in places so each dish found can be
 * matched to its branch. Typed text and a tapped tag label both go through search, which cancels
 * the previous request, loads matching dishes and rebuilds the rows on the UI thread.
 * onDestroyView cancels the pending search and clears the view fields, and every late callback
 * checks them before touching views.
 */
package com.evleto.android.core.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.model.TagRegistry;
import com.evleto.android.core.data.VenueInfo;
import com.evleto.android.core.presenter.TagCloudPresenter;
import com.evleto.android.core.ui.widgets.search.SearchViewWidget;
import com.evleto.android.core.ui.widgets.search.TagListView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;

import java.util.ArrayList;
import java.util.List;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

/**
 * Search for dishes near the user's address: the tags used nearby to start from, and the dishes
 * that match a typed or chosen term.
 */
public class SearchScreenFragment extends Fragment {

    /**
     * Null before onCreateView and after onDestroyView; the tag cloud callback checks this before
     * setting tags.
     */
    private TagListView tagListView;
    private LinearLayout resultsView;
    /**
     * Source of the search in flight; replaced on each non-empty query and cancelled by the next
     * query and by onDestroyView.
     */
    private CancellationTokenSource cancelSource;
    /**
     * Starts empty, so until the branch load succeeds no dish can be matched and a search shows no
     * rows.
     */
    private List<Branch> places = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(container.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        SearchViewWidget searchView = new SearchViewWidget(container.getContext(), null);
        searchView.setDisabled(false);
        searchView.setOnSearchChangedListener(new SearchViewWidget.OnSearchChangedListener() {
            @Override
            public void onSearchChanged(String query) {
                // Every change of the text searches again; an empty text clears the results.
                search(query);
            }
        });
        root.addView(searchView);
        tagListView = new TagListView(container.getContext());
        tagListView.setOnTagSelected(new TagListView.OnTagSelectedListener() {
            @Override
            public void onTagSelected(String tagLabel, Tag tag) {
                // A tapped tag searches by its label, the same path as typed text.
                search(tagLabel);
            }
        });
        root.addView(tagListView);
        ScrollView scrollView = new ScrollView(container.getContext());
        resultsView = new LinearLayout(container.getContext());
        resultsView.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(resultsView);
        // Height 0 with weight 1 gives the results all the height left under the search box and
        // the tags.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Both loads start on each onCreateView; the host activity must implement ProviderSource,
        // or the cast for the branch load throws ClassCastException.
        CoreManager.getInstance().getSession().getTax().getTagCloud(getAddress(), new TagCloudPresenter.TagCloudListener() {
            @Override
            public void onGetTagCloudSuccess(TagRegistry registry) {
                // The answer may arrive after onDestroyView has nulled the list.
                if (tagListView != null) {
                    tagListView.setTags(new ArrayList<>(registry.getAllTags()));
                }
            }

            @Override
            public void onGetTagCloudError(ApiException error) {
                // the search stays usable without tags
            }
        });
        // The branches near the address: a dish's row names its branch and opens it.
        ((ProviderSource) getActivity()).getPlaceListProvider().loadPlaces(OrderType.PICKUP, getAddress(), null, new CancellationTokenSource().getToken())
                .continueWith(new Continuation<Pair<List<Branch>, Integer>, Void>() {
                    @Override
                    public Void then(Task<Pair<List<Branch>, Integer>> task) {
                        // A failed or cancelled load leaves places as it was; only the branch list
                        // of the pair is kept, and the Integer is not read.
                        if (!task.isFaulted() && !task.isCancelled()) {
                            places = task.getResult().first;
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
        return root;
    }

    /**
     * Linear scan returning the first branch whose id equals the given id, or null when none
     * matches or places is still empty.
     */
    private Branch findPlace(String locationId) {
        for (Branch place : places) {
            if (place.getId().equals(locationId)) {
                return place;
            }
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A search still in flight is cancelled so its continuation never runs against the
        // destroyed view.
        if (cancelSource != null) {
            cancelSource.cancel();
        }
        // These nulls are what the callbacks test to skip work once the view is gone.
        tagListView = null;
        resultsView = null;
    }

    private Address getAddress() {
        // Read fresh on every call, so a search or a row tap uses the address current at that
        // moment.
        return CoreManager.getInstance().getSession().getLocationManager().getRestaurant();
    }

    private void search(String query) {
        // Cancelling first keeps a slower earlier query from overwriting newer rows: typing "pi"
        // then "piz" cancels the "pi" request.
        if (cancelSource != null) {
            cancelSource.cancel();
        }
        // Null or "" clears the rows and starts no request; cancelSource stays the one just
        // cancelled.
        if (TextUtils.isEmpty(query)) {
            resultsView.removeAllViews();
            return;
        }
        cancelSource = new CancellationTokenSource();
        // The same token goes to the request and to the continuation, so a cancelled search is
        // dropped either way.
        CoreManager.getInstance().getSession().getMenuRepository().getSectionItems(query, getAddress(), cancelSource.getToken())
                .continueWith(new Continuation<List<VenueInfo>, Void>() {
                    @Override
                    public Void then(Task<List<VenueInfo>> task) {
                        // The view is gone, or this search was replaced or destroyed before it
                        // finished.
                        if (resultsView == null || task.isCancelled()) {
                            return null;
                        }
                        // Rows are cleared even when the task failed, so a failed search shows an
                        // empty list.
                        resultsView.removeAllViews();
                        if (!task.isFaulted()) {
                            for (VenueInfo dish : task.getResult()) {
                                // The dish's getCity value is looked up as a branch id; dishes
                                // with no loaded branch get no row.
                                final Branch place = findPlace(dish.getCity());
                                if (place == null) {
                                    continue;
                                }
                                TextView row = new TextView(getContext());
                                // With a big_margin of 32 px the row gets 32 px left and right and
                                // 16 px top and bottom.
                                int margin = getResources().getDimensionPixelSize(R.dimen.big_margin);
                                row.setPadding(margin, margin / 2, margin, margin / 2);
                                row.setBackgroundResource(R.drawable.bg_white_gray_selection);
                                // The first line is the dish's getPhone value; the second is the
                                // branch title and the price formatted in the branch's currency.
                                row.setText(dish.getPhone() + "\n" + place.getTitle() + ", "
                                        + CoreUtils.formatAmount(dish.getPrice(), place.getCurrency(), false));
                                row.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the dish's branch for pickup at the current
                                        // address, marked with the NEARBY source.
                                        startActivity(IntentFactory.createRestaurantIntent(getContext(), place, getAddress(), OrderType.PICKUP, HomeListType.NEARBY.getSource()));
                                    }
                                });
                                resultsView.addView(row);
                            }
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR, cancelSource.getToken());
    }
}
