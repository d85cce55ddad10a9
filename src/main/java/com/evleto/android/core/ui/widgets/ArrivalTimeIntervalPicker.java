package com.evleto.android.core.ui.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.format.RestaurantHours;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.TimeSlot;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker that lists the available arrival time slots.
 */
public class ArrivalTimeIntervalPicker extends ListPicker {
    /** A class holding information for a timeslot. */
    private static class SlotTag {
        /**
         * Clock minute of the slot, as built by addIntervals; may exceed 1440 for times past
         * midnight.
         */
        int minutes;
        /**
         * Always false here, since addIntervals builds every tag with false.
         */
        boolean expressOnly;

        public SlotTag(int minutes, boolean expressOnly) {
            this.minutes = minutes;
            this.expressOnly = expressOnly;
        }
    }
    private boolean keepOpen;
    private ItemsSource listener;

    public ArrivalTimeIntervalPicker(Context context) {
        this(context, null);
    }

    public ArrivalTimeIntervalPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrivalTimeIntervalPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Populates the ArrivalTimeIntervalPicker.
     * 
     * @param slot The already selected timeslot, may be null
     * @param restaurant The selected restaurant
     * @param product The selected product
     * @param zone The selected delivery zone
     * @param listener The callback to run whenever a pickup time has been selected
     * @param keepOpen true if the view should stay open when picking a time slot
     */
    public void populate(TimeSlot slot, Restaurant restaurant, final Product product,
            final DeliveryZone zone, ItemsSource listener, boolean keepOpen) {
        this.keepOpen = keepOpen;
        this.listener = listener;
        if (!keepOpen) {
            hideActionBar();
            lockBack();
        }
        // Index 0 is the opening minute, index 1 the closing minute; a closing value above 1440
        // means service runs past midnight.
        int[] dayMinutes = RestaurantHours.dayOpeningMinutes(product, false);
        boolean isDeliverySlot = false;
        int servingStart = RestaurantHours.minutesBetween(0, isDeliverySlot, zone, dayMinutes[1] > 1440);
        // The first slot can never come before opening, even when the computed serving start is
        // earlier.
        servingStart = Math.max(dayMinutes[0] + 0, servingStart);
        // All-day or absent slots map to -1, which no generated slot matches, so nothing is
        // highlighted.
        int alreadySelectedMinutes = slot != null && !slot.isAllDay()
                ? ServiceHours.getInstance().minutesOfDay(slot.getTimeMillis()) : -1;
        int intervalStart = servingStart;
        List<PickerItem> items = buildIntervals(alreadySelectedMinutes, intervalStart,
                dayMinutes[1]);
        showItems(items);
    }

    public void refresh() {
        lockBack();
    }

    @Override
    protected View createItemView(PickerItem item) {
        ArrivalItemView arrivalView = new ArrivalItemView(getContext());
        arrivalView.setTexts(item.getTitle(), item.getSubtitle());
        return arrivalView;
    }

    private void showItems(List<PickerItem> items) {
        // Check if at least one time is available, show the picker
        boolean hasAvailableItem = false;
        if (!items.isEmpty()) {
            for (PickerItem item : items) {
                // A highlighted item is the one already selected, so it alone does not count as a
                // new choice to offer.
                if (item.getEnabled() && !item.getHighlighted()) {
                    hasAvailableItem = true;
                }
            }
            if (hasAvailableItem) {
                String title = getResources().getString(R.string.checkout_expressTimeTitle);
                String subtitle = getResources().getString(R.string.checkout_expressTimeSubtitle);

                show(title, subtitle, items, new ItemClickHandler() {
                    @Override
                    public boolean onItemClick(Object tag, View view) {
                        SlotTag slot = (SlotTag) tag;
                        listener.setItemChecked(slot.minutes, slot.expressOnly);
                        // Returning true closes the picker; with keepOpen set it stays open after
                        // each pick.
                        return !keepOpen;
                    }
                }, false);
            }
        }
        // No time is available, show a message
        if (!hasAvailableItem) {
            View emptyView = inflate(getContext(), R.layout.tip_empty_view, null);
            TextView messageView = (TextView) emptyView.findViewById(R.id.tip_message);
            FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, messageView);
            showCustomView(emptyView);
        }
    }

    private List<PickerItem> buildIntervals(int alreadySelectedMinutes, int servingStart,
            int end) {
        List<PickerItem> intervals = new ArrayList<PickerItem>();
        // With no time left before closing, the list stays empty and showItems falls back to the
        // empty view.
        if (end > servingStart) {
            // First up to three slots on a 5 minute grid, then 15 minute steps from where they
            // stopped. Example: serving start 602 gives 605, 610, 615, then 630, 645 and so on.
            int lastIndex = addIntervals(5, 3, alreadySelectedMinutes, servingStart, end,
                    intervals);
            addIntervals(15, 0, alreadySelectedMinutes, lastIndex, end, intervals);
        }
        return intervals;
    }

    /**
     * Adds the time intervals.
     * 
     * @param intervalMinutes The interval between the two time slots
     * @param numberOfIntervals The maximum number of intervals to add, 0 for no limit
     * @param alreadySelectedMinutes The already selected time in minutes
     * @param start The starting time in minutes
     * @param end The ending time in minutes
     * @param items The items list
     * @return int The new starting time in minutes
     */
    private int addIntervals(int intervalMinutes, int numberOfIntervals,
            int alreadySelectedMinutes, int start, int end, List<PickerItem> items) {
        // Rounds up to the next strictly later multiple, so a start already on the grid is
        // skipped. Example: start 600 with step 15 gives 615; start 607 with step 5 gives 610.
        start = ((start / intervalMinutes) + 1) * intervalMinutes;
        int i = 0;
        // A slot is added only if a full interval fits before end; with end 720 and step 15 the
        // last slot is 705.
        while (start <= end - intervalMinutes) {
            // A count of 0 means no limit.
            if (i >= numberOfIntervals && numberOfIntervals != 0) {
                break;
            }
            items.add(new PickerItem(formatClock(start), formatRelative(start), new SlotTag(start,
                    false), alreadySelectedMinutes == start));
            i++;
            start += intervalMinutes;
        }
        // The first grid value not added, which becomes the next call's start and is then rounded
        // up again.
        return start;
    }

    /**
     * Returns the time in a HH:MM format.
     * 
     * @param minutes The minutes
     * @return String The hours and minutes string
     */
    private String formatClock(int minutes) {
        int hours = minutes / 60;
        int min = minutes % 60;
        // Folds times past midnight back onto the clock, so 1470 minutes shows as 00:30; only one
        // day is folded.
        if (hours >= 24) {
            hours = hours - 24;
        }
        return TextUtils.concat(String.format("%02d", hours), ":", String.format("%02d", min))
                .toString();
    }

    /**
     * @param minutes The time for which to calculate the relative time
     * @return A time relative to now
     */
    private String formatRelative(int minutes) {
        // The same clock minute is used to describe how long from now, e.g. "in 25 min".
        int duration = TimeUtils.INSTANCE.minutesUntil(minutes);
        return getResources().getString(R.string.misc_time_inTime,
                TimeUtils.INSTANCE.formatDuration(getContext(), duration, true));
    }

    /**
     * A row showing the clock time on the left and the relative time on the right.
     */
    static class ArrivalItemView extends LinearLayout {
        private TextView leftText;
        private TextView rightText;

        public ArrivalItemView(Context context) {
            this(context, null);
        }

        public ArrivalItemView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ArrivalItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            LayoutInflater.from(getContext()).inflate(R.layout.arrival_picker_item, this);
            leftText = (TextView) findViewById(R.id.api_text_left);
            rightText = (TextView) findViewById(R.id.api_text_right);
            setBackgroundResource(R.drawable.bg_white_green_selection);
            setOrientation(HORIZONTAL);

            FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, leftText, rightText);
        }

        public void setTexts(String left, String right) {
            leftText.setText(left);
            rightText.setText(right);
        }
    }
}
