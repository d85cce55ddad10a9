/*
 * Shows an AdCampaignView bound to the order type, address and campaign given to newInstance, with
 * the activity as the view's AdCampaignListener. The fragment keeps no state beyond those three
 * values.
 */
package com.evleto.android.core.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.model.AdCampaign;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.OrderType;

/**
 * Shows the ad campaign before the places; its buttons go to the activity, which closes it.
 */
public class NewsFragment extends Fragment {

    private OrderType orderType;
    private Address address;
    private AdCampaign campaign;

    public static NewsFragment newInstance(OrderType orderType, Address address, AdCampaign campaign) {
        NewsFragment fragment = new NewsFragment();
        fragment.orderType = orderType;
        fragment.address = address;
        fragment.campaign = campaign;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AdCampaignView view = new AdCampaignView(container.getContext());
        // The host activity must implement AdCampaignListener, or this cast throws
        // ClassCastException.
        view.bind(orderType, address, campaign, (AdCampaignView.AdCampaignListener) getActivity());
        return view;
    }
}
