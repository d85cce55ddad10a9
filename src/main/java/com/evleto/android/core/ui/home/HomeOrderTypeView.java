/*
 * Builds, in code, a vertical panel with an optional discount line above a column of buttons, one
 * for each order type the place offers. setOrderTypes rebuilds the column from a comma separated
 * list of server names, matched through HomeOrderType.fromString. Each button's debounced click
 * passes its type to the listener set by setListener. setEnabled reaches every button, and a
 * button added later takes the panel's current enabled state.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.util.DebouncedClickListener;

/**
 * The home screen's order type buttons, one for each type the place offers.
 */
public class HomeOrderTypeView extends LinearLayout {

    /**
     * The order types of the landing page, as the server and the settings name them
     * ("delivery", "pickup", "explore", "orderToTable", "reservations").
     */
    public enum HomeOrderType {
        /**
         * Each type carries the string resource of its button title. NA is the result for unknown
         * names and never gets a button, so its title of 0 is never used.
         */
        DELIVERY(R.string.home_delivery_title), PICKUP(R.string.home_pickup_title), EXPLORE(R.string.home_browse_title),
        ORDER_TO_TABLE(R.string.home_table_title), RESERVATIONS(R.string.home_reserve_title), NA(0);

        private final int title;

        HomeOrderType(int title) {
            this.title = title;
        }

        public static HomeOrderType fromString(String value) {
            for (HomeOrderType type : values()) {
                // Case and underscores are ignored on both sides, and the value is trimmed. "
                // order_to_table", "ORDERTOTABLE" and "orderToTable" all give ORDER_TO_TABLE; null
                // or an unknown name gives NA.
                if (value != null && type.name().replace("_", "").equalsIgnoreCase(value.trim().replace("_", ""))) {
                    return type;
                }
            }
            return NA;
        }
    }

    public interface OrderTypeListener {
        void onOrderTypeSelected(HomeOrderType type);
    }

    private final TextView discountView;
    private final LinearLayout buttons;
    private OrderTypeListener listener;

    public HomeOrderTypeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.big_margin);
        setPadding(margin, margin, margin, margin);
        discountView = new TextView(context);
        discountView.setTextColor(getResources().getColor(R.color.main_color));
        discountView.setVisibility(GONE);
        addView(discountView);
        buttons = new LinearLayout(context);
        buttons.setOrientation(VERTICAL);
        addView(buttons);
    }

    public void setListener(OrderTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a button for each known type of the comma separated list; an empty list offers every
     * type.
     */
    public void setOrderTypes(String types) {
        // The old buttons go first, so a second call replaces the set instead of adding to it.
        buttons.removeAllViews();
        for (HomeOrderType type : HomeOrderType.values()) {
            // Buttons follow the enum order, not the order of the list. "pickup,delivery" shows
            // Delivery before Pickup, and a name repeated in the list still gives one button.
            if (type != HomeOrderType.NA && (TextUtils.isEmpty(types) || offers(types, type))) {
                addButton(type);
            }
        }
    }

    public void setDiscount(String text) {
        discountView.setText(text);
        // Null or empty text hides the line, so it takes no space.
        discountView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).setEnabled(enabled);
        }
    }

    private boolean offers(String types, HomeOrderType type) {
        // Each piece is matched on its own; "delivery, pickup" works because fromString trims.
        for (String key : types.split(",")) {
            if (HomeOrderType.fromString(key) == type) {
                return true;
            }
        }
        return false;
    }

    private void addButton(final HomeOrderType type) {
        CustomButton button = new CustomButton(getContext(), null);
        button.setCustomText(type.title);
        button.setTag(type);
        // A button added after setEnabled(false) starts disabled too.
        button.setEnabled(isEnabled());
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // The listener is read at click time, so it may be set before or after the buttons
                // are made.
                if (listener != null) {
                    listener.onOrderTypeSelected(type);
                }
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The top margin on every button spaces the buttons from each other and the first one from
        // the discount line.
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.big_margin);
        buttons.addView(button, params);
    }
}
