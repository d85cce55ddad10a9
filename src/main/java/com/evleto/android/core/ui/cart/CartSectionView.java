/*
 * Chooses what to show when bound: a seated cart gets a GroupOrderSummaryView of all its seats,
 * any other cart a GroupWelcomeStep set up from the GroupFlowController. update only refreshes the
 * summary, using the cart kept from bind.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.ui.group.GroupFlowController;
import com.evleto.android.core.ui.group.GroupWelcomeStep;
import com.lormevo.android.widgets.Updatable;

public class CartSectionView extends FrameLayout implements Updatable
{

    /**
     * Kept from bind so update can read the cart's current seats and charges again.
     */
    private Order2 cart;
    private CartCallbacks callbacks;
    private DeliveryZone dataSource;
    private double amount;

    private GroupOrderSummaryView cartView;

    private GroupWelcomeStep groupView;

    public CartSectionView(Context context)
    {
        this(context, null);
    }

    public CartSectionView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CartSectionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void bind(Order2 cart, CartCallbacks callbacks, DeliveryZone dataSource,
        double amount, GroupFlowController groupFlowController)
    {
        this.cart = cart;
        this.callbacks = callbacks;
        this.dataSource = dataSource;
        this.amount = amount;
        if (cart.isSeated())
        {
            cartView = new GroupOrderSummaryView(getContext());
            cartView.showSummary(cart.getAllSeats(), CoreManager.getInstance().getSession().getPayment()
                .getAreaProvider(cart), callbacks, cart.hasCharges(), cart, dataSource, amount);
            // -1 is MATCH_PARENT; when the cart has charges, a bottom strip one footer-height tall
            // is left free below the summary.
            LayoutParams layoutParams = new LayoutParams(-1, -1);
            if (cart.hasCharges())
            {
                layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.ckt_footer_size);
            }
            addView(cartView, layoutParams);
        }
        else
        {
            groupView = new GroupWelcomeStep(getContext());
            // The first argument is always false here; the other three come from the group flow
            // state.
            groupView.showWelcomeVariant(false, groupFlowController.isOrderAtRestaurant(),
                    groupFlowController.isHost(), groupFlowController.isPaymentDeferred());
            addView(groupView);
        }
    }

    /**
     * The passed object is ignored; seats and charges are read again from the bound cart, and
     * nothing happens when the welcome step is shown instead.
     */
    @Override
    public void update(Object object)
    {
        if (cartView != null)
        {
            cartView.refreshDiners(cart.getAllSeats(), cart.hasCharges());
        }
    }

    /**
     * True only when the welcome step exists and is shown; always false for a seated cart.
     */
    public boolean isLoading()
    {
        if (groupView != null)
            return groupView.isShown();
        else
            return false;
    }
}
