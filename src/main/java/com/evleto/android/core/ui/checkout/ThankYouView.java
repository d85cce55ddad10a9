/*
 * Shows the order confirmation screen, with a rate button, an order-history button and an optional
 * email-validation link. showThankYou stores the checkout listener, sets up the validation link
 * and installs the two button listeners. The history button starts the order history screen
 * directly, passing the order and restaurant ids as extras. The other clicks go to the
 * CheckoutActionListener, and the validation link reads the stored listener when it is clicked.
 */
package com.evleto.android.core.ui.checkout;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.history.OrderHistoryActivity;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

public class ThankYouView extends FrameLayout {

    private TextView validateEmail;
    private LormevoActionButton orderHistoryButton;
    private TextView subtitle;
    private LormevoActionButton rateButton;
    /**
     * Read by the email-validation click when it happens, so that click reaches the listener from
     * the latest showThankYou call. If setEmailValidation(true) is called before any showThankYou,
     * this is null and the click does nothing.
     */
    private CheckoutActionListener listener;

    public ThankYouView(Context context) {
        this(context, null);
    }

    public ThankYouView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThankYouView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context)
                      .inflate(R.layout.thank_you, this);
        subtitle = (TextView) findViewById(R.id.ty_subtitle);
        validateEmail = (TextView) findViewById(R.id.ty_validate);
        FontLoader.Companion.getInstance()
                            .applyFont(FontFace.SANS_LIGHT, subtitle);
        FontLoader.Companion.getInstance()
                            .applyFont(FontFace.SANS_REGULAR, validateEmail);
        FontLoader.Companion.getInstance()
                            .applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.ty_title));

        rateButton = (LormevoActionButton) findViewById(R.id.ty_rate);

        orderHistoryButton = (LormevoActionButton) findViewById(R.id.ty_order_history);
        orderHistoryButton.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.white));
    }

    public void showThankYou(String orderHistoryId, final String restaurantId, final CheckoutActionListener checkoutListener,
                             boolean emailValidation) {
        // Assigned before setEmailValidation so the validation link already sees this listener,
        // even though the link reads it only when clicked.
        this.listener = checkoutListener;
        setEmailValidation(emailValidation);
        // Unlike the validation link, the rate click uses the listener captured from this call,
        // not the field.
        rateButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                if (checkoutListener != null) {
                    checkoutListener.rate();
                }
            }
        });
        rateButton.refresh();
        orderHistoryButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                Intent orderHistory = new Intent(getContext(), OrderHistoryActivity.class);
                TransitionHelper.INSTANCE.putEnterAnimation(orderHistory, Transition.UP_DOWN);
                // NEW_TASK is needed when getContext() is not an Activity, because starting an
                // activity from another kind of context requires it. With SINGLE_TOP, an order
                // history screen already on top is reused instead of a second one being stacked.
                orderHistory.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The ids travel under these literal keys, so any rename has to match wherever the
                // extras are read.
                orderHistory.putExtra("OrderHistoryId", orderHistoryId);
                orderHistory.putExtra("RestaurantId", restaurantId);
                getContext().startActivity(orderHistory);
            }
        });
        orderHistoryButton.refresh();
    }

    /**
     * Public, so the link can be shown or hidden on its own after showThankYou. Showing it also
     * switches the subtitle to the validate-email wording.
     */
    public void setEmailValidation(boolean needToValidate) {
        if (needToValidate) {
            // Show email validation link
            validateEmail.setVisibility(VISIBLE);
            subtitle.setText(R.string.checkout_thankYou_subtitleValidateEmail);
            validateEmail.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View view) {
                    if (listener != null) {
                        listener.validateEmail();
                    }
                }
            });
        } else {
            // Hide email validation link
            validateEmail.setVisibility(GONE);
            // Only the visibility changes here. The earlier click listener stays on the now hidden
            // link.
            subtitle.setText(R.string.checkout_thankYou_subtitle);
        }
    }
}
