/*
 * Restaurant page screen that builds a RestaurantView from the restaurant name, branch, location,
 * order type, cuisine catalog and setup flag stored in its arguments. Its show and loading methods
 * pass data to the view and do nothing when no view exists. It also handles favourites, location,
 * phone and order-history actions from the page. While resumed, it answers GET_COUPON_PROVIDER
 * requests on the session bus with itself. Its load method submits an order through the session's
 * promotions, using details built from the session's primary order and payment method.
 */
package com.evleto.android.core.ui.restaurant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.data.OrderDetails;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.KeyValue;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Shortcut;
import com.evleto.android.core.model.TimeSlot;
import com.evleto.android.core.image.ItemImage;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.history.OrderHistoriesActivity;
import com.evleto.android.core.ui.place.MenuSectionsAdapter;
import com.evleto.android.core.ui.place.RestaurantView;
import com.evleto.android.core.ui.widgets.ItemLoader;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.ToastUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.CallSource;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.ToastTextView;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.util.List;

public class RestaurantPageFragment extends Fragment implements SignalBus.SignalRequestHandler, RestaurantInfoActions, ItemLoader, LoadingController
{
    private RestaurantView pageView;

    public static RestaurantPageFragment newInstance(String restaurantName, Branch branch, Address2 location, OrderType type, CuisineCatalog catalog, boolean isSetup)
    {
        RestaurantPageFragment fragment = new RestaurantPageFragment();
        Bundle args = new Bundle();
        // The keys written here are read back by the private argument getters, so any rename must
        // change both places.
        args.putSerializable("restaurant_name", restaurantName);
        args.putSerializable("nearby_place", branch);
        args.putSerializable("location_address", location);
        args.putSerializable("cuisine_types", catalog);
        args.putSerializable("order_type", type);
        args.putSerializable("from_join", isSetup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // The view is built once and reused until onDestroyView clears it.
        if (pageView == null)
        {
            Branch place = getNearbyPlace();
            pageView = new RestaurantView(parent.getContext());
            // The last argument is true for in-person and pickup orders, and for pages opened from
            // the join flow. It is false for any other case, such as a delivery order.
            pageView.showPlace(getRestaurantName(), place, place.getCurrency(), getLocationAddress(), getOrderType(), getCuisineTypes(), getOrderType() == OrderType.IN_PERSON || getOrderType() == OrderType.PICKUP || isFromJoin());
        }
        return pageView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The handler is registered only between onResume and onPause, keyed by the class's simple
        // name, so coupon-provider requests are answered only while the page is resumed.
        getAppController().getConfig().unregisterRequestHandler(EventType.GET_COUPON_PROVIDER, RestaurantPageFragment.class.getSimpleName());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getAppController().getConfig().registerRequestHandler(EventType.GET_COUPON_PROVIDER, RestaurantPageFragment.class.getSimpleName(), this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (pageView != null)
        {
            // The view is destroyed and the reference cleared, so onCreateView builds a new one.
            pageView.destroy();
            pageView = null;
        }
    }

    public boolean handleBackPressed()
    {
        if (pageView != null)
        {
            // Returns the view's own answer. With no view it returns false, so the caller handles
            // the press itself.
            return pageView.handleBack();
        }
        return false;
    }

    public void applyFilter(ItemImage image)
    {
        if (pageView != null)
        {
            pageView.loadBackground(image);
        }
    }

    public void showItems(List<MenuNode> sections, MenuSectionsAdapter.OnSectionClickListener clickListener, LanguageSetting translation)
    {
        if (pageView != null)
        {
            pageView.setSections(sections, clickListener, translation);
        }
    }

    public void showRestaurant(Order2 branch)
    {
        if (pageView != null)
        {
            pageView.showWarning(branch);
        }
    }

    @Override
    public void showLoading()
    {
        if (pageView != null)
        {
            pageView.showLoading();
        }
    }

    @Override
    public void hideLoading(Runnable callback)
    {
        if (pageView != null)
        {
            pageView.hideLoading(callback);
        }
    }

    /**
     * Returns the favourite state after the call: the opposite of the current state, or the
     * current state unchanged when the product is not found.
     */
    public boolean toggleFavourite()
    {
        CheckoutScreen controller = CoreManager.getInstance().getSession();
        boolean isFavourite = controller.getTotals().isFavourite(controller.getPrimaryOrder());
        Shortcut favorite = new Shortcut(controller.getPrimaryOrder());
        // The product is looked up by the shortcut's code. When none is found, the method returns
        // early with no toast, no change and no PROFILE_UPDATE.
        Product original = controller.getPrimaryOrder().findProductByKey(favorite.getCode());
        if (original == null)
        {
            return isFavourite;
        }
        ToastTextView view = new ToastTextView(getContext());
        // Because original is non-null here, name is always the product's label.
        String name = original != null ? original.getLabel() : controller.getPrimaryOrder().getName();
        if (isFavourite)
        {
            // Analytics - favourite removed
            Analytics.getInstance().track(AnalyticsEvent.FAVOURITES_REMOVE, EventCategory.CUSTOM, new EventParams().put("Source", "Restaurant Page").put("Location", name));
            controller.getTotals().removeFavourite(controller.getCart(), favorite);
            // The toast names the product by its alternate display name when a restaurant is
            // selected, and by its label otherwise.
            view.setText(getContext().getResources().getString(R.string.restaurantInfoRow_favourites_removed, CoreManager.getInstance().hasRestaurantSelected() ? original.getAltDisplayName() : original.getLabel()));
        }
        else
        {
            // The new favourite's rank is the current favourite count, which places it last. With
            // 3 favourites, the new one gets rank 3.
            favorite.setRank(controller.getTotals().getFavouriteCount());
            // Analytics - favourite added
            Analytics.getInstance().track(AnalyticsEvent.FAVOURITES_ADD, EventCategory.CUSTOM, new EventParams().put("Source", "Restaurant Page").put("Location", name));
            view.setText(getContext().getResources().getString(R.string.restaurantInfoRow_favourites_added, CoreManager.getInstance().hasRestaurantSelected() ? original.getAltDisplayName() : original.getLabel()));
            controller.getTotals().addFavourite(controller.getCart(), favorite);
        }
        ToastUtils.showCustomToast(getContext(), view, 0, 0);
        // PROFILE_UPDATE is fired after either change, so listeners can refresh favourite state.
        controller.getConfig().fire(EventType.PROFILE_UPDATE);
        return !isFavourite;
    }

    @Override
    public void openLocation()
    {
        Address3 address = getNearbyPlace().getAddress();
        Intent intent = IntentFactory.createLocationIntent(getActivity(), address);
        getActivity().startActivity(intent);
    }

    @Override
    public void callPhone()
    {
        // Only the first contact's value is dialled. With null or empty contacts, nothing happens.
        List<KeyValue> phoneNumbers = getNearbyPlace().getContacts();
        if (phoneNumbers != null && !phoneNumbers.isEmpty())
        {
            CallSource source = new CallSource("RestaurantPage", null);
            IntentFactory.startPhoneCall(getActivity(), phoneNumbers.get(0).getValue(), source);
        }
    }

    @Override
    public void openOrderHistory()
    {
        Intent intent = new Intent(getActivity(), OrderHistoriesActivity.class);
        // The history screen receives this branch's id under restaurant_id and opens with the
        // UP_DOWN enter animation.
        intent.putExtra("restaurant_id", getNearbyPlace().getBranchId());
        TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.UP_DOWN);
        startActivity(intent);
    }

    @Override
    public bolts.Task<Order3> load(String uuid, boolean shortcut, bolts.CancellationToken token)
    {
        // Passes the uuid and cancellation token with search details from buildSearchParams. The
        // shortcut parameter is not used.
        return getAppController().getPromotions().submitOrder(uuid, buildSearchParams(), token, true, true, true);
    }

    @Override
    public void onSignalRequested(EventType type, SignalBus.SignalListener listener)
    {
        switch (type)
        {
            case GET_COUPON_PROVIDER:
                // The reply carries this fragment as the signal's argument, so the requester gets
                // the fragment itself as the provider.
                listener.onSignalTriggered(EventType.GET_COUPON_PROVIDER, this);
                break;
        }
    }

    private CheckoutScreen getAppController()
    {
        return CoreManager.getInstance().getSession();
    }

    private String getRestaurantName()
    {
        return getArguments().getString("restaurant_name");
    }

    private Branch getNearbyPlace()
    {
        return (Branch) getArguments().getSerializable("nearby_place");
    }

    private Address2 getLocationAddress()
    {
        return (Address2) getArguments().getSerializable("location_address");
    }

    private CuisineCatalog getCuisineTypes()
    {
        return (CuisineCatalog) getArguments().getSerializable("cuisine_types");
    }

    private OrderType getOrderType()
    {
        return (OrderType) getArguments().getSerializable("order_type");
    }

    private boolean isFromJoin()
    {
        // Returns false when the flag is absent from the arguments.
        return getArguments().getBoolean("from_join");
    }

    private OrderDetails buildSearchParams()
    {
        // The primary order's selected product is placed in the fifth position only when the
        // payment method's getDiscount equals PICKUP. It is placed again further on in every case.
        Product position = getAppController().getPrimaryOrder().getSelectedProduct();
        Order2 order = getAppController().getPaymentMethod();
        OrderDetails data = new OrderDetails(order,
                getAppController().getCustomer(), null, new TimeSlot(true),
                order.getDiscount() == OrderType.PICKUP ? position : null,
                0, order.getTotal(),
                0.0, order.getTotalCost(), null, false, null, position,
                getAppController().getPrimaryOrder(), getAppController().getPrimaryOrder().getNote(),
                order.getNote(), false, false, null, null, null);
        return data;
    }
}
