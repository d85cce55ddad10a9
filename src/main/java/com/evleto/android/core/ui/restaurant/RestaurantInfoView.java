/*
 * Vertical list of restaurant info rows rebuilt on each bindRestaurant call. The rows present
 * depend on the order type, whether a restaurant is already selected, whether a location is known,
 * and whether the view sits on the restaurant page. A content flag records whether any row has
 * been added yet, so a separator goes only between rows and never before the first. For delivery
 * orders, one delivery zone is chosen and shared by the minimum order, fee and delivery time rows.
 */
package com.evleto.android.core.ui.restaurant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.ui.home.RestaurantInfoRows;
import com.evleto.android.core.utils.RestaurantChecks;

public class RestaurantInfoView extends LinearLayout
{

    public RestaurantInfoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RestaurantInfoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void bindRestaurant(Branch branch, Currency currency, Address2 location, OrderType orderType, boolean restaurantPage)
    {
        // Clears earlier rows, so binding again replaces the list instead of appending to it.
        removeAllViews();
        boolean content = false;
        // Add rating
        if (!CoreManager.getInstance().hasRestaurantSelected())
        {
            RestaurantInfoRows.addRatingRow(this, branch.getVolume(), branch.getRatingCount());
            content = true;
        }
        DeliveryZone selectedZone = null;
        if (orderType == OrderType.DELIVERY)
        {
            if (branch.isDeliveryAvailable())
            {
                Address3 address = CoreManager.getInstance().getSession().getCustomer();
                if (address != null)
                {
                    // The zone is matched using the customer's accuracy and altitude values. With
                    // no customer, or no match, the fallback below applies.
                    selectedZone = DeliveryZone.findZone(branch.getDeliveryZones(), address.getAccuracy(), address.getAltitude());
                }
                // Falls back to the first zone, but only when it has no shape. A list with zones
                // that all have shapes can leave selectedZone null.
                if (selectedZone == null && branch.getDeliveryZones() != null && !branch.getDeliveryZones().isEmpty() &&
                        branch.getDeliveryZones().get(0).getShape() == null)
                {
                    selectedZone = branch.getDeliveryZones().get(0);
                }
                if (content)
                {
                    addSeparator();
                }
                RestaurantInfoRows.addMinDeliveryRow(this, branch, selectedZone, currency);
                // The minimum order and fee rows are always separated from each other, whatever
                // the content flag says.
                addSeparator();
                RestaurantInfoRows.addDeliveryFeeRows(this, branch, selectedZone, currency);
                content = true;
            }
        }
        else
        {
            // For non-delivery orders, the distance row appears only when a location was passed.
            if (location != null)
            {
                if (content)
                {
                    addSeparator();
                }
                RestaurantInfoRows.addDistanceRow(this, branch);
                content = true;
            }
        }

        // The hours row is left out on the restaurant page itself.
        if (!restaurantPage)
        {
            if (content)
            {
                addSeparator();
            }
            RestaurantInfoRows.addHoursRow(this, branch, orderType);
            content = true;
        }

        // Delivery time for delivery orders, pickup time for pickup orders
        if (orderType == OrderType.DELIVERY)
        {
            if (content)
            {
                addSeparator();
            }
            RestaurantInfoRows.addDeliveryTimeRow(this, selectedZone, RestaurantChecks.isDeliveryTimeShown(branch, orderType));
        }
        else if (orderType == OrderType.PICKUP)
        {
            if (content)
            {
                addSeparator();
            }
            RestaurantInfoRows.addPickupTimeRow(this, branch);
        }
    }

    /**
     * Adds a full-width line one pixel high with a big_margin gap above and below it.
     */
    private void addSeparator()
    {
        View separator = new View(getContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.big_margin);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.topMargin = padding;
        params.bottomMargin = padding;
        separator.setBackgroundColor(getResources().getColor(R.color.separator));
        addView(separator, params);
    }
}
