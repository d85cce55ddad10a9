package com.evleto.android.core.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.StringPair;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

/**
 * The places near the chosen address for the chosen order type, from the activity's place list
 * provider. A row opens its restaurant.
 */
public class PlacesFragment extends Fragment implements Reloadable {

    private OrderType orderType = OrderType.UNDEFINED;
    private Address address;
    /**
     * The delivery schedule of the service area, kept for the rows of a delivery list.
     */
    private StringPair schedule;
    private LinearLayout listView;
    private CancellationTokenSource cancelSource;
    private final AtomicReference<Boolean> clickGuard = new AtomicReference<>(true);

    public static PlacesFragment newInstance() {
        return new PlacesFragment();
    }

    /**
     * The same instance serves every order type; each setup loads the list again once the view is
     * there.
     */
    public void setup(OrderType orderType, Address address, StringPair schedule) {
        this.orderType = orderType;
        this.address = address;
        this.schedule = schedule;
        if (listView != null) {
            reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(container.getContext());
        scrollView.setBackgroundColor(getResources().getColor(android.R.color.white));
        listView = new LinearLayout(container.getContext());
        listView.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listView);
        reload();
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cancelSource != null) {
            cancelSource.cancel();
        }
        listView = null;
    }

    @Override
    public void reload() {
        if (orderType == OrderType.UNDEFINED || getActivity() == null) {
            return;
        }
        if (cancelSource != null) {
            cancelSource.cancel();
        }
        cancelSource = new CancellationTokenSource();
        listView.removeAllViews();
        listView.addView(EmptyStateViews.createNoLoadingView(getContext()));

        ((ProviderSource) getActivity()).getPlaceListProvider().loadPlaces(orderType, address, null, cancelSource.getToken())
                .continueWith(new Continuation<Pair<List<Branch>, Integer>, Void>() {
                    @Override
                    public Void then(Task<Pair<List<Branch>, Integer>> task) {
                        if (listView == null || task.isCancelled()) {
                            return null;
                        }
                        listView.removeAllViews();
                        if (task.isFaulted()) {
                            listView.addView(EmptyStateViews.createNoConnectionView(getContext(), PlacesFragment.this));
                        } else if (task.getResult().first.isEmpty()) {
                            listView.addView(EmptyStateViews.createNoLocationsView(getContext(), orderType, null));
                        } else {
                            showPlaces(task.getResult().first);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR, cancelSource.getToken());
    }

    private void showPlaces(List<Branch> places) {
        CuisineCatalog cuisines = CoreManager.getInstance().getSession().getDelivery().getRestaurantLanguage();
        long now = ServiceHours.getInstance().getCurrentDate().getTime();
        for (int i = 0; i < places.size(); i++) {
            Branch branch = places.get(i);
            PlacesLormevoItemView row = new PlacesLormevoItemView(getContext());
            row.bind(branch, orderType, address, now, branch.getCurrency(), cuisines, clickGuard, i > 0, HomeListType.NEARBY);
            listView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Back leaves the list, which the activity does.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * The list does not wait for the location permission.
     */
    public boolean onPermissionsResult(boolean granted) {
        return false;
    }
}
