/*
 * Shows a countdown until a closed location opens, a status that flips from closed to opened when
 * the countdown reaches zero, and a way to schedule an ordering time. show starts the timer, sets
 * the first status and title, and sends clicks on both the schedule button and the selected-time
 * button to openScheduler. openScheduler adds a TimeSlotPicker over the activity's content. Each
 * pick stores the new TimeSlot in the ordering field, reports it to the ScheduleListener and
 * updates the label. updateSelectedTime keeps exactly one of the selected-time button and the
 * schedule button visible.
 */
package com.evleto.android.core.ui.checkout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.data.Measurement;
import com.evleto.android.core.format.PickupTimeLabel;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.TimeSlot;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.ui.widgets.CounterView;
import com.evleto.android.core.ui.widgets.ItemsSource;
import com.evleto.android.core.ui.widgets.TimeSlotPicker;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import bolts.Task;

import java.util.List;

public class WillOpenView extends FrameLayout {

    private TextView title;
    private CounterView timer;
    private TextView status;
    private TextView message;
    private LormevoActionButton selectedTime;
    private CustomButton scheduleButton;
    /**
     * Written only by the picker callback and passed back to the picker as its current slot. show
     * does not store its ordering parameter here, so the first picker opens with this still null.
     */
    private TimeSlot ordering;

    public WillOpenView(Context context) {
        this(context, null);
    }

    public WillOpenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WillOpenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context)
                      .inflate(R.layout.will_open, this);
        title = (TextView) findViewById(R.id.wo_title);
        timer = (CounterView) findViewById(R.id.wo_time);
        // Each tick of the counter updates the closed/opened texts from the remaining
        // milliseconds.
        timer.setOnCounterListener(new CounterView.CounterListener() {
            @Override
            public void onCounterChanged(long remainingMillis) {
                updateStatus(remainingMillis);
            }
        });
        status = (TextView) findViewById(R.id.wo_status);
        message = (TextView) findViewById(R.id.wo_message);
        selectedTime = (LormevoActionButton) findViewById(R.id.wo_selected_time);
        selectedTime.refresh();

        status.setTypeface(FontLoader.Companion.getInstance()
                                               .loadTypeface(FontFace.SANS_BOLD));
        message.setTypeface(FontLoader.Companion.getInstance()
                                                .loadTypeface(FontFace.SANS_LIGHT));

        scheduleButton = (CustomButton) findViewById(R.id.wo_schedule);
        scheduleButton.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
        scheduleButton.setTypeface(FontLoader.Companion.getInstance()
                                                       .loadTypeface(FontFace.SANS_REGULAR));
        title.setTypeface(FontLoader.Companion.getInstance()
                                              .loadTypeface(FontFace.MAIN_REGULAR));
    }

    public void show(long countdown, boolean scheduled, TimeSlot ordering, final ScheduleListener listener, final Activity activity,
                     final Restaurant restaurant, final Product product, final DeliveryZone zone, final boolean isDelivery, final boolean isExpress) {
        // The counter takes whole seconds, while the status check below uses the full
        // milliseconds. For example, 90500 ms starts the timer at 90 s, and 500 ms starts it at 0
        // s but still shows "closed" because 500 > 0.
        timer.startCountdown(countdown / 1000);
        updateStatus(countdown);
        // An unscheduled order passes null, which hides the selected-time button and shows the
        // schedule button.
        updateSelectedTime(scheduled ? ordering : null, isDelivery, isExpress);
        scheduleButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                openScheduler(activity, listener, restaurant, product, zone, isDelivery, isExpress);
            }
        });
        selectedTime.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                openScheduler(activity, listener, restaurant, product, zone, isDelivery, isExpress);
            }
        });

        // Delivery is checked first, so when both flags are true the delivery wording wins over
        // express.
        if (isDelivery) {
            title.setText(R.string.checkout_willOpen_titleDel);
            scheduleButton.setCustomText(R.string.checkout_willOpen_scheduleDel);
        } else if (isExpress) {
            title.setText(R.string.checkout_willOpen_titleExpress);
            scheduleButton.setCustomText(R.string.checkout_willOpen_scheduleExpress);
        } else {
            title.setText(R.string.checkout_willOpen_titlePickup);
            scheduleButton.setCustomText(R.string.checkout_willOpen_schedulePickup);
        }
    }

    /**
     * Each call creates a new picker and adds it to the activity's android.R.id.content root, so
     * the picker overlays the whole content area.
     */
    private void openScheduler(Activity activity, final ScheduleListener listener, final Restaurant restaurant,
                               final Product product, final DeliveryZone zone, final boolean isDelivery, final boolean isExpress) {
        TimeSlotPicker timePicker = new TimeSlotPicker(getContext());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(timePicker);
        timePicker.show(ordering, restaurant, product, isDelivery, isExpress, zone, new ItemsSource() {
            @Override
            public void setItemChecked(int position, boolean checked) {
                // Build the new ordering time from the picked item
                ordering = checked ? new TimeSlot(true) : new TimeSlot(position);
                // The listener is called without a null check, so show must receive a non-null
                // ScheduleListener before the picker can report a choice.
                listener.setOrderingTime(ordering, zone);
                updateSelectedTime(ordering, isDelivery, isExpress);
            }

            @Override
            public Task<List<Measurement>> getItems() {
                // The picker's items come from the listener's capacity lookup as a bolts Task.
                return listener.getLocationCapacity(restaurant, product);
            }
        });
    }

    /**
     * A null slot shows only the schedule button. Otherwise the slot's label is written onto the
     * selected-time button and the schedule button is hidden, so only one of the two is ever
     * visible.
     */
    private void updateSelectedTime(final TimeSlot ordering, boolean isDelivery, boolean isExpress) {
        if (ordering == null) {
            selectedTime.setVisibility(GONE);
            scheduleButton.setVisibility(VISIBLE);
        } else {
            PickupTimeLabel.setPickupTimeText(ordering, selectedTime, getContext(), isDelivery, isExpress);
            selectedTime.setVisibility(VISIBLE);
            scheduleButton.setVisibility(GONE);
        }
    }

    /**
     * A value of zero or less counts as open. For example, 0 shows the opened sign and the
     * elapsed-timer message, while 1 still shows closed.
     */
    private void updateStatus(long countdown) {
        if (countdown > 0) {
            status.setText(R.string.checkout_willOpen_signClosed);
            message.setText(R.string.checkout_willOpen_timerTitle);
        } else {
            status.setText(R.string.checkout_willOpen_signOpened);
            message.setText(R.string.checkout_willOpen_timerElapsedTitle);
        }
    }


    /**
     * Implemented by the host screen. It receives the chosen time slot with its delivery zone and
     * supplies capacity data for the picker.
     */
    public interface ScheduleListener {
        void setOrderingTime(TimeSlot ordering, DeliveryZone deliveryZone);

        Task<List<Measurement>> getLocationCapacity(Restaurant restaurant, Product productId);
    }
}
