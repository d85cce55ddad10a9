/*
 * Dialog that shows a restaurant's details, three action buttons and, for some order types, a
 * notice about payment limits. The constructor inflates the content into the header dialog's
 * container and wires each button to the matching RestaurantInfoActions callback. bind then fills
 * the embedded info view and decides whether the payment notice and its separator show. Clicks
 * that come before bind do nothing, because the button handlers only act once actions is non-null.
 */
package com.evleto.android.core.ui.restaurant;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.ui.widgets.buttons.ImageTextButton;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.drawables.DrawableFactory;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.dialogs.HeaderDialogView;

public class RestaurantInfoDialog extends HeaderDialogView {
    private RestaurantInfoView infoView;
    private RestaurantInfoActions actions;
    private TextView paymentsNotice;
    private ViewGroup contentContainer;
    private ViewGroup buttonsContainer;
    private int dialogHeight;
    private Currency searchParams;
    private OrderType orderType;
    private Address2 serviceType;

    /**
     * Inflation and every findViewById lookup run here, so the fields are usable as soon as
     * construction returns.
     */
    public RestaurantInfoDialog(final Context context, String title) {
        // A cancel text colour of 0 and the close drawable are passed to HeaderDialogView.
        super(context, 0, context.getResources().getDrawable(R.drawable.ic_close));
        inflate(context, R.layout.restaurant_info_dialog, getContainer());
        updateHeader(false);
        setTitle(title);

        paymentsNotice = (TextView) findViewById(R.id.ri_payments_text);
        infoView = (RestaurantInfoView) findViewById(R.id.ri_info_container);
        buttonsContainer = (ViewGroup) findViewById(R.id.ri_buttons_container);
        contentContainer = (ViewGroup) findViewById(R.id.ri_container);

        // Status bar height plus two thirds of the screen width. For example, a 1080 px wide
        // screen with a 60 px status bar gives 60 + 720 = 780.
        dialogHeight = DisplayUtils.getStatusBarHeight(getContext()) + (int)(CoreUtils.getScreenWidth() * 2 / 3f);

        ImageTextButton button = (ImageTextButton) findViewById(R.id.ri_location);
        button.setImageDrawable(DrawableFactory.INSTANCE.tintedResourceDrawable(getResources(), R.drawable.rp_location, getResources()
                                                                                         .getColor(R.color.rp_info_blue)));
        // DebouncedClickListener filters rapid repeat taps. The null check lets the dialog exist
        // and be clicked before bind supplies the actions.
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                if(actions != null) {
                    actions.openLocation();
                }
            }
        });

        button = (ImageTextButton) findViewById(R.id.ri_phone);
        button.setImageDrawable(DrawableFactory.INSTANCE.tintedResourceDrawable(getResources(), R.drawable.rp_phone, getResources().getColor(R
                                                                                                                                                  .color.rp_info_blue)));
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                if(actions != null) {
                    actions.callPhone();
                }
            }
        });

        button = (ImageTextButton) findViewById(R.id.ri_order_history);
        button.setImageDrawable(DrawableFactory.INSTANCE.tintedResourceDrawable(getResources(), R.drawable.rp_order_history, getResources().
                                                                                         getColor(R.color.rp_info_blue)));
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                if(actions != null) {
                    actions.openOrderHistory();
                }
            }
        });
    }

    /**
     * Stores the actions and order context, then refreshes the whole content. It can be called
     * again to rebind the dialog to another restaurant or order type.
     */
    public void bind(Branch restaurant, Currency searchParams, Address2 serviceType, OrderType orderType, RestaurantInfoActions actions) {
        this.actions = actions;
        this.searchParams = searchParams;
        this.serviceType = serviceType;
        this.orderType = orderType;

        // The info view receives the same parameters, with false as its last argument.
        this.infoView.bindRestaurant(restaurant, searchParams, serviceType, orderType, false);
        // The notice shows only when all three hold: restart is allowed, the order is DELIVERY or
        // PICKUP, and the restaurant accepts just one payment kind. Otherwise the else branch
        // hides it.
        if (CoreManager.getInstance().isRestartAllowed() &&
                (orderType == OrderType.DELIVERY || orderType == OrderType.PICKUP) &&
                (restaurant.isCardOnly() || restaurant.isCashOnly())) {
            // Card-only is tested first, so a restaurant flagged both card-only and cash-only
            // shows the card notice.
            if(restaurant.isCardOnly()) {
                this.paymentsNotice.setText(R.string.restaurantInfoRow_paymentsOnlyCardNotice);
            } else if(restaurant.isCashOnly()) {
                this.paymentsNotice.setText(R.string.restaurantInfoRow_paymentsOnlyCashNotice);
            }
            this.paymentsNotice.setVisibility(View.VISIBLE);
            // The separator's visibility always follows the notice, so no divider is left above an
            // empty area.
            findViewById(R.id.ri_payments_separator).setVisibility(View.VISIBLE);
        } else {
            this.paymentsNotice.setVisibility(View.GONE);
            findViewById(R.id.ri_payments_separator).setVisibility(View.GONE);
        }
    }
}
