/*
 * Backs the order history list with OrderItem rows plus an optional trailing "more" button row.
 * When showMoreButton is set, the count is one higher and the last position is the button. For
 * example, with 5 orders getCount is 6, position 5 is view type 1, and getOrderAt(5) returns null.
 * Order rows reuse recycled OrderHistoryItemView instances, and the ids for a row come from its
 * OrderItem through HistoryItemSource.
 */
package com.evleto.android.core.ui.history;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.evleto.android.core.R;
import com.evleto.android.core.data.OrderItem;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.buttons.LoadingButton;

import java.util.List;

public class OrderHistoryAdapter extends BaseAdapter implements HistoryItemSource {

    private List<OrderItem> orderHistoryItems;
    private boolean showMoreButton;

    @Override
    public Object getItem(int position) {
        return getOrderAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position itself is used as the id.
        return position;
    }

    public OrderHistoryAdapter(List<OrderItem> orderHistoryItems, boolean showMoreButton) {
        this.orderHistoryItems = orderHistoryItems;
        this.showMoreButton = showMoreButton;
    }

    @Override
    public String getOrderId(int num) {
        return getOrderAt(num).getOrderNumber();
    }

    @Override
    public String getRestaurantId(int num) {
        // The restaurant id handed to the detail screen is the item's branch name value.
        return getOrderAt(num).getBranchName();
    }

    @Override
    public int getCount() {
        // The constructor keeps the caller's list as given, so later changes to it show after
        // notifyDataSetChanged.
        return orderHistoryItems.size() + (showMoreButton ? 1 : 0);
    }

    public OrderItem getOrderAt(int position) {
        // Only the button position yields null; any other position past the list throws from
        // List.get.
        return showMoreButton && orderHistoryItems.size() == position ? null : orderHistoryItems.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep ListView from offering an order row as the recycled view for the button,
        // or the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getCount() - 1 && showMoreButton)
            return 1;
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        OrderHistoryItemView itemView = null;
        switch (getItemViewType(i)) {
            case 0:
                OrderItem orderItem = getOrderAt(i);
                // A recycled view of type 0 is an OrderHistoryItemView and is rebound rather than
                // rebuilt.
                if (view == null) {
                    itemView = createItemView(viewGroup.getContext(), orderItem);
                    view = itemView;
                } else {
                    itemView = (OrderHistoryItemView) view;
                    itemView.setOrderHistoryItem(orderItem);
                }
                break;
            case 1:
                // The button is built anew on every call, ignoring the recycled view; its
                // "MoreButton" tag is what the list's click listener checks.
                LoadingButton moreButton;
                Context context = viewGroup.getContext();
                final int padding = (int) context.getResources().getDimension(R.dimen.big_margin);
                moreButton = new LoadingButton(context);
                moreButton.setColors(context.getResources().getColor(R.color.main_color),
                        context.getResources().getColor(R.color.sp_bg_button_pressed));
                moreButton.setGravity(Gravity.CENTER);
                moreButton.setLabelTextSize(TypedValue.COMPLEX_UNIT_PX, (float) context.getResources().getDimensionPixelSize(R.dimen.text_size_medium_small));
                moreButton.setTextColor(context.getResources().getColorStateList(R.color.br_white_with_selection));
                moreButton.setText(CoreUtils.spaceOutText((CharSequence) context.getResources().getString(R.string.order_more).toUpperCase()));
                moreButton.setPadding(padding, padding, padding, padding);
                moreButton.setBackgroundResource(R.drawable.btn_green_dark_green);
                moreButton.setTag("MoreButton");
                view = moreButton;
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, context.getResources().getDimensionPixelSize(R.dimen.ckt_footer_size)));
                break;
            default:
                view = null;
                break;
        }
        return view;
    }

    /**
     * Hook for subclasses to supply a different row view.
     */
    protected OrderHistoryItemView createItemView(Context context, OrderItem orderItem) {
        return new OrderHistoryItemView(context, orderItem);
    }

    public void setShowMoreButton(boolean show) {
        // Changes the count and the button position; the caller must call notifyDataSetChanged
        // afterwards.
        showMoreButton = show;
    }
}
