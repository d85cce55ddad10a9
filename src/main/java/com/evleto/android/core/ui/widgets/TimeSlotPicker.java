/*
 * Builds and shows a picker of 15-minute order time slots for delivery or pickup. show derives the
 * time window from the product's day hours, its lead time and the delivery zone. It builds the
 * slots at once, or, when the product has capacity management, only after the ItemsSource task
 * returns measurements. Slots whose measured total is zero are then shown as busy. showSlots
 * displays the list, or an empty-state tip when no ordinary slot can be picked, and reports each
 * pick back to the same ItemsSource.
 */
package com.evleto.android.core.ui.widgets;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.data.Measurement;
import com.evleto.android.core.format.RestaurantHours;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Venue2;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeSlotPicker extends ListPicker {
    /**
     * ItemsSource from the latest show call; the click handler in showSlots reports picks to it.
     */
    private ItemsSource listener;


    public TimeSlotPicker(Context context) {
        this(context, null);
    }

    public TimeSlotPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeSlotPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void show(final com.evleto.android.core.model.TimeSlot selected, final Restaurant restaurant, final Product product, final boolean isDelivery, final boolean isExpress, final DeliveryZone address, ItemsSource itemsSource) {

        this.listener = itemsSource;

        // hours[0] and hours[1] act as the opening and closing minute of the day; a closing value
        // above 1440 means the window runs past midnight.
        final int[] hours = RestaurantHours.dayOpeningMinutes(product, isDelivery);

        int leadTime = product.leadTimeFor(restaurant);
        final int minMinute = RestaurantHours.minutesBetween(leadTime, isDelivery, address, hours[1] > 1440);
        // Matches slotLength in buildSlots, so the rounded default selection lands on a slot
        // start.
        final int slotStep = 15;

        final int startMinute;
        if (isDelivery && address != null) {
            startMinute = address.getSortOrder(); //zone delivery time
        } else if (isExpress) {
            startMinute = 0;
        } else if (!isDelivery) {
            startMinute = product.leadTimeFor(restaurant); //lead time
        }else if(product.getPortions() != null && !product.getPortions().isEmpty()){
            startMinute = ((DeliveryZone) product.getPortions().get(0)).getSortOrder(); //first zone delivery time
        } else {
            startMinute = 45;
        }

        final Pair<Boolean, ?> pair = RestaurantHours.closedMessageForArea(getContext(), product, address, isDelivery);
        // Without a prior selection, the default is minMinute rounded down to a slot start, e.g.
        // 52 becomes 45.
        final int selectedStart = selected != null
                ? ServiceHours.getInstance().minutesOfDay(selected.getTimeMillis())
                : minMinute / slotStep * slotStep;

        final List<PickerItem> items;
        // Here the list can only be built after the ItemsSource task ends, so the loader is shown
        // and the picker slid in first.
        if (Venue2.VenueFeature.HAS_CAPACITY_MANAGEMENT.has(product.getCapabilities())) {
            showLoading();
            slideIn();
            final int finalStartMinute = startMinute;
            itemsSource.getItems().continueWith(new Continuation<List<Measurement>, Void>() {
                @Override
                public Void then(Task<List<Measurement>> task) {
                    hideLoading(null);
                    // A faulted or cancelled task gives null, which builds plain slots with none
                    // marked busy.
                    List<Measurement> measurements = task.isCompleted() && !task.isFaulted() && !task.isCancelled()
                            ? task.getResult() : null;
                    List<PickerItem> items = buildSlots(selectedStart,
                            Math.max(hours[0] + finalStartMinute, minMinute),
                            hours[1],
                            getOrderTimeText(!pair.first, selected, isExpress),
                            selected,
                            measurements);
                    showSlots(isDelivery, isExpress, items);
                    return null;
                }
            });
        } else {
            // Example: opening 600, offset 45 and minMinute 620 give a first minute of 645.
            items = buildSlots(selectedStart,
                    Math.max(hours[0] + startMinute, minMinute),
                    hours[1],
                    getOrderTimeText(!pair.first, selected, isExpress),
                    selected, null);
            slideIn();
            showSlots(isDelivery, isExpress, items);
        }
    }

    /**
     * enableAsap ends true only when some item is enabled and not highlighted, that is an ordinary
     * slot, so a list holding only the highlighted first item counts as empty.
     */
    private void showSlots(boolean isDelivery, boolean isExpress, List<PickerItem> items) {
        boolean enableAsap = false;
        if (!items.isEmpty()) {
            for (PickerItem slot : items)
                enableAsap |= slot.getEnabled() && !slot.getHighlighted();
            if (enableAsap) {
                String title;
                String description;

                //custom title for express order
                if (isExpress) {
                    title = getContext().getString(R.string.checkout_expressTimeTitle);
                    description = getContext().getString(R.string.checkout_expressTimeSubtitle);
                } else if (isDelivery) {
                    title = getContext().getString(R.string.checkout_deliveryTimeTitle);
                    description = getContext().getString(R.string.checkout_deliveryTimeSubtitle);
                } else {
                    title = getContext().getString(R.string.checkout_pickupTimeTitle);
                    description = getContext().getString(R.string.checkout_pickupTimeSubtitle);
                }
                show(title, description, items, new ItemClickHandler() {
                    @Override
                    public boolean onItemClick(Object data, View itemView) {
                        TimeSlot slot = (TimeSlot) data;
                        // Passes the slot's start minute and its flag, which is true only for the
                        // leading highlighted item.
                        listener.setItemChecked(slot.time, slot.busy);
                        return false;
                    }
                }, false);
            }
        }

        if (!enableAsap) {
            View friendsView = inflate(getContext(), R.layout.tip_empty_view, null);
            FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, (TextView) friendsView.findViewById(R.id.tip_message));
            showCustomView(friendsView);
        }
    }

    /**
     * Measurement counts are bucketed down to slot starts, e.g. 52 goes to 45, and values in one
     * bucket are summed; a bucket summing to exactly zero makes its slot busy.
     */
    private List<PickerItem> buildSlots(int selectedStart, int minute, int endMinute, String firstText, com.evleto.android.core.model.TimeSlot selected, List<Measurement> measurements) {
        List<PickerItem> items = new ArrayList<>();
        Map<Integer, Double> measurementsMap = new HashMap<>();
        int slotLength = 15;

        if(measurements != null && !measurements.isEmpty()){
            Measurement m;
            int slot;
            for (int i = 0; i < measurements.size(); i++){
                m = measurements.get(i);
                slot = m.count/15 * 15;
                if(measurementsMap.containsKey(slot)){
                    measurementsMap.put(slot, measurementsMap.get(slot) + m.value);
                } else {
                    measurementsMap.put(slot, m.value);
                }
            }
        }

        // An empty window yields at most the highlighted first item, placed at the closing minute
        // rounded down.
        if (endMinute <= minute) {
            if (!TextUtils.isEmpty(firstText)){
                PickerItem item = new PickerItem(firstText, new TimeSlot(endMinute / slotLength * slotLength, true), true);
                item.setHighlighted(true);
                items.add(item);
            }

        } else {
            boolean first = true;
            boolean checked = false;
            // Rounding down can start before minute, e.g. 47 gives a first slot of 45-60; the loop
            // stops once a full slot no longer fits before endMinute.
            int slotStart = minute / slotLength * slotLength;
            for (; slotStart <= endMinute - slotLength; slotStart += slotLength) {
                int slotEnd = slotStart + slotLength;
                PickerItem item;

                // firstText is non-null only when a selection exists (see getOrderTimeText), so
                // selected is non-null here; its all-day flag decides whether this item starts
                // checked, and then no later slot is checked.
                if (first && !TextUtils.isEmpty(firstText)) {
                    item = new PickerItem(firstText,
                            new TimeSlot(slotStart, true), selected.isAllDay());
                    item.setHighlighted(true);
                    checked = selected.isAllDay();
                    // Steps back so the next pass reuses this start, making the first item an
                    // extra row instead of replacing a slot.
                    slotStart-=slotLength;
                } else {
                    if(measurementsMap.containsKey(slotStart) && measurementsMap.get(slotStart)==0d){
                        item = new PickerItem(TextUtils.concat(addDivider(slotStart),
                                " - ", addDivider(slotEnd)).toString(),
                                getContext().getString(R.string.checkout_timePicker_busy),
                                new TimeSlot(slotStart, false), false, false);
                    } else {
                        // Checked only when its start equals selectedStart and the first item was
                        // not already checked.
                        item = new PickerItem(TextUtils.concat(addDivider(slotStart),
                                " - ", addDivider(slotEnd)).toString(),
                                new TimeSlot(slotStart, false),
                                !checked && selectedStart == slotStart);
                    }
                }

                if (first) {
                    first = false;
                }
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Formats a minute of the day as HH:MM, taking off one day when hours reach 24, e.g. 1470
     * gives 24:30 and then 00:30.
     */
    private String addDivider(int minute) {
        int hours = minute / 60;
        int minutes = minute % 60;

        //the next day time, like 24h instead 0
        if (hours >= 24) {
            hours -= 24;
        }

        return TextUtils.concat(String.format("%02d", hours), ":", String.format("%02d", minutes)).toString();
    }

    /**
     * Null suppresses the leading item in buildSlots; it is returned when the area is not
     * available or there is no current selection.
     */
    private String getOrderTimeText(boolean available, com.evleto.android.core.model.TimeSlot slot, boolean express) {
        if (!available || slot == null) {
            return null;
        }

        if (express) {
            return getContext().getString(R.string.checkout_orderTimeNow);
        } else {
            return getContext().getString(R.string.checkout_orderTimeAsap);
        }
    }

    /**
     * time is the slot's start minute of the day; busy is true only for the leading highlighted
     * item.
     */
    static class TimeSlot {
        int time;
        boolean busy;

        public TimeSlot(int time, boolean busy) {
            this.time = time;
            this.busy = busy;
        }
    }
}
