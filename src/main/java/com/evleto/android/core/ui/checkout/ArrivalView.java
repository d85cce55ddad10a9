/*
 * Wraps a TimeSlotPicker whose Back is locked. bindPicker shows the picker for the restaurant and
 * product and adapts its ItemsSource to the ArrivalTimeListener: checking a row sets the ordering
 * time, and loading items asks the listener for the location's capacity.
 */
package com.evleto.android.core.ui.checkout;

import android.content.Context;
import android.widget.FrameLayout;

import com.evleto.android.core.data.Measurement;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.TimeSlot;
import com.evleto.android.core.ui.widgets.ItemsSource;
import com.evleto.android.core.ui.widgets.TimeSlotPicker;

import java.util.List;

import bolts.Task;

/**
 * Arrival time choice of the checkout: the time slots of the restaurant's day, delivery slots
 * for a delivery (from the zone's delivery time when a delivery zone is given).
 */
public class ArrivalView extends FrameLayout {

    public interface ArrivalTimeListener {
        void setOrderingTime(TimeSlot timeSlot, DeliveryZone deliveryZone);

        Task<List<Measurement>> getLocationCapacity(Restaurant restaurant, Product order);
    }

    private TimeSlotPicker picker;

    public ArrivalView(Context context) {
        super(context);
        // The picker is part of the step: Back goes on to the wizard, as ArrivalTimeIntervalPicker's
        // does when it is not kept open.
        picker = new TimeSlotPicker(context) {
            {
                lockBack();
            }
        };
        addView(picker);
    }

    public void bindPicker(TimeSlot ordering, final ArrivalTimeListener listener, final Restaurant restaurant,
                           final Product product, final DeliveryZone zone, boolean isDelivery) {
        picker.show(ordering, restaurant, product, isDelivery, false, zone, new ItemsSource() {
            @Override
            public void setItemChecked(int position, boolean checked) {
                // A checked row becomes TimeSlot(true), and any unchecked row becomes a TimeSlot
                // for its position; the zone is passed on either way. Example: unchecking row 2
                // sets TimeSlot(2) with the same zone.
                listener.setOrderingTime(checked ? new TimeSlot(true) : new TimeSlot(position), zone);
            }

            @Override
            public Task<List<Measurement>> getItems() {
                // Called when the picker loads its items, with the restaurant and product captured
                // at bind time.
                return listener.getLocationCapacity(restaurant, product);
            }
        });
    }
}
