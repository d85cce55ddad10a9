/*
 * Shows a search box, a list of restaurants, an empty placeholder and a loading overlay as one
 * page of the group flow. Every text change is passed to the SearchListener. The owner runs the
 * search and hands back an adapter through showResults, which switches between the list and the
 * placeholder.
 */
package com.evleto.android.core.ui.group.newgroup;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.stepflow.StepFlowPage;

public class PickRestaurantStep extends StepFlowPage implements LoadingController {
    private ViewGroup emptyView;
    private RecyclerView restaurantList;
    private EditText queryInput;
    private View loadingView;

    private SearchListener searchListener;

    public PickRestaurantStep(Context context) {
        this(context, null);
    }

    public PickRestaurantStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickRestaurantStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates the layout into this view, so the findViewById lookups below resolve against
        // its children.
        inflate(context, R.layout.group_pick_restaurant_step, this);
        setBackgroundColor(Color.WHITE);

        emptyView = (ViewGroup) findViewById(R.id.gprs_empty);
        restaurantList = (RecyclerView) findViewById(R.id.gprs_restaurants);
        queryInput = (EditText) findViewById(R.id.gprs_query);
        loadingView = findViewById(R.id.gprs_loading);

        restaurantList.setVerticalScrollBarEnabled(false);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        restaurantList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        layoutManager.setReverseLayout(false);

        restaurantList.setLayoutManager(layoutManager);
        restaurantList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Each call adds another TextWatcher, so calling it twice fires both listeners. The callback
     * runs after every edit, deletions included, and clearing the box sends an empty query.
     */
    public void setSearchListener(final SearchListener listener) {
        this.searchListener = listener;

        queryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.onSearch(s.toString());
            }
        });
    }

    /**
     * Replaces the whole adapter. A result with zero items hides the list and shows the empty view
     * instead.
     */
    public void showResults(RestaurantAdapter restaurantAdapter) {
        restaurantList.setAdapter(restaurantAdapter);

        if (restaurantAdapter.getItemCount() == 0) {
            restaurantList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            restaurantList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoading() {
        // The overlay container and the animated LoadingView inside it are separate views; showing
        // the container alone does not start the animation.
        loadingView.setVisibility(View.VISIBLE);
        ((LoadingView)findViewById(R.id.gprs_loading_view)).startLoading();
    }

    @Override
    public void hideLoading(Runnable runnable) {
        loadingView.setVisibility(View.GONE);
    }
}
