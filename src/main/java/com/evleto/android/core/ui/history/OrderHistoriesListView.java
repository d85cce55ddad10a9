/*
 * Shows the order history as a white list with no dividers and turns taps into actions. A tap on
 * the row tagged "MoreButton" puts that button into its loading state and fires
 * MORE_ORDERS_HISTORY on the session signal bus. Any other tap reports the position to the
 * listener and opens OrderHistoryActivity with ids read from the adapter through
 * HistoryItemSource. setHasMoreOption must be called before setOrders. setOrders builds the
 * adapter on its first call and afterwards only passes on the more-button flag and notifies.
 */
package com.evleto.android.core.ui.history;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.OrderItem;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.presenter.EventType;
import com.lormevo.android.widgets.Updatable;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.util.List;

public class OrderHistoriesListView extends ListView {
    private List<OrderItem> orders;
    private OrderHistoriesView.ScrollPositionListener itemListener;
    private OrderHistoryAdapter adapter;
    private boolean hasMoreOption;

    public OrderHistoriesListView(Context context) {
        super(context);

        // The cache colour hint matches the solid background, so rows drawn while scrolling use
        // the same white.
        int white = getResources().getColor(R.color.white);
        setCacheColorHint(white);
        setBackgroundColor(white);
        setDividerHeight(0);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                String tag = (String) view.getTag();
                // Only the extra row built by the adapter carries this tag, so the cast to
                // LoadingButton holds for it.
                if (tag != null && "MoreButton".equals(tag)) {
                    ((LoadingButton) view).showLoading();
                    CoreManager.getInstance().getSession().getSignalBus().trigger(EventType.MORE_ORDERS_HISTORY);
                } else {
                    if (itemListener != null) {
                        itemListener.onPositionChanged(i);
                    }
                    // The adapter must implement HistoryItemSource; position i is an order row
                    // here because the tagged button row was handled above.
                    HistoryItemSource source = (HistoryItemSource) parent.getAdapter();
                    Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
                    TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.LEFT_RIGHT);
                    TransitionHelper.INSTANCE.putExitAnimation(intent, Transition.LEFT_RIGHT);
                    intent.putExtra("OrderHistoryId", source.getOrderId(i));
                    intent.putExtra("RestaurantId", source.getRestaurantId(i));
                    // NEW_TASK lets the start work from a non-Activity context; SINGLE_TOP reuses
                    // an instance already on top, which then receives the new extras through
                    // onNewIntent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public void setOrders(List<OrderItem> orders, boolean fromPickup, OrderHistoriesView.ScrollPositionListener itemListener, Restaurant defaultRestaurant) {
        this.orders = orders;
        this.itemListener = itemListener;
        if (fromPickup) {
            // The adapter type is fixed on the first call; later calls keep it even if fromPickup
            // changes, and they do not hand it the new list.
            if (adapter == null) {
                adapter = new OrderHistoryAdapter2(orders, hasMoreOption, defaultRestaurant);
                setAdapter(adapter);
            } else {
                adapter.setShowMoreButton(hasMoreOption);
                adapter.notifyDataSetChanged();
            }
        } else {
            if (adapter == null) {
                adapter = new OrderHistoryAdapter(orders, hasMoreOption);
                setAdapter(adapter);
            } else {
                adapter.setShowMoreButton(hasMoreOption);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setHasMoreOption(boolean hasMore) {
        this.hasMoreOption = hasMore;
    }

    /**
     * Rebinds each visible child that is Updatable, such as order rows, without rebuilding the
     * adapter.
     */
    public void refreshItemViews() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof Updatable) {
                ((Updatable) view).update(null);
            }
        }
    }
}
