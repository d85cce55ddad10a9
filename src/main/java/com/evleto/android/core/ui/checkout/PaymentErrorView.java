/*
 * Shows a checkout payment failure with a subtitle and either a retry button or a request-CVV
 * button. showPaymentError picks the text and the button from the error flag, the error code and
 * the given text, and it installs click listeners that forward to a CheckoutActionListener.
 * showLoading and hideLoading switch both buttons between a disabled, in-progress state and an
 * enabled state. The loading field records the most recent of these two calls so that isLoading
 * can report it.
 */
package com.evleto.android.core.ui.checkout;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.payment.CheckoutError;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.SettingsLoader;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class PaymentErrorView extends FrameLayout implements LoadingController {

    private TextView subtitlePayment;
    private LormevoActionButton retryButton;
    private LormevoActionButton requestCvvButton;
    /**
     * Starts false and is changed only by showLoading and hideLoading.
     */
    private boolean loading = false;

    public PaymentErrorView(Context context) {
        this(context, null);
    }

    public PaymentErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaymentErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.payment_error, this);
        subtitlePayment = (TextView) findViewById(R.id.pe_subtitle_payment);
        ((TextView) findViewById(R.id.pe_title)).setTypeface(FontLoader.Companion.getInstance()
                                                                                 .loadTypeface(FontFace.MAIN_REGULAR));
        FontLoader.Companion.getInstance()
                            .applyFont(FontFace.SANS_LIGHT, subtitlePayment, (TextView) findViewById(R.id.pe_subtitle));
        retryButton = (LormevoActionButton) findViewById(R.id.pe_retry);
        requestCvvButton = (LormevoActionButton) findViewById(R.id.pe_request_cvv);
    }

    /**
     * Has three outcomes: a CVV error shows the given text with the CVV button only; another
     * payment error shows the retry button and either the given text or a default message with a
     * mail link; and a non-payment error shows the retry button with the subtitle only when text
     * is given.
     */
    public void showPaymentError(boolean paymentError, final String paymentErrorText, int errorCode, final CheckoutActionListener listener) {
        if (paymentError) {
            subtitlePayment.setVisibility(VISIBLE);
            // Matching the CVV_ISSUE code shows the text as given, without link handling, and
            // swaps the retry button for the request-CVV button.
            if(errorCode == CheckoutError.CVV_ISSUE
                                        .getCode()) {
                subtitlePayment.setText(paymentErrorText);
                requestCvvButton.setVisibility(VISIBLE);
                retryButton.setVisibility(GONE);
            } else {
                requestCvvButton.setVisibility(GONE);
                retryButton.setVisibility(VISIBLE);
                SpannableString ss;
                // A non-empty error text is shown as given, with no clickable address.
                if (!TextUtils.isEmpty(paymentErrorText)) {
                    ss = new SpannableString(paymentErrorText);
                } else {
                    // Add Link to email in subtitle
                    final String email = SettingsLoader.getSettings()
                                                       .getString("app.payments.email");
                    // The default message is formatted with the support address, and both spans
                    // below are placed by searching for that address. The formatted string must
                    // contain it, because indexOf returns -1 otherwise and gives an invalid span
                    // range. For example, if the address starts at index 20 and has 16 characters,
                    // both spans cover [20, 36).
                    ss = new SpannableString(getContext().getString(R.string.checkout_payment_errorScreen_paymentMessage, email));
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            IntentFactory.sendEmail(getContext(), email, getContext().getString(R.string.side_feedback),
                                                                IntentFactory.getDeviceInfo(getContext()));
                        }
                    };
                    // Tapping the address opens a mail draft to it, with the feedback subject and
                    // the device details from IntentFactory.
                    ss.setSpan(clickableSpan, ss.toString()
                                                 .indexOf(email), ss.toString()
                                                                    .indexOf(email) + email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Gives the linked address the main color over exactly the same range as the
                    // clickable span.
                    ss.setSpan(new ForegroundColorSpan(getContext().getResources()
                                                                   .getColor(R.color.main_color)), ss.toString()
                                                                                                     .indexOf(email), ss.toString()
                                                                                                                        .indexOf(email) + email.length(),
                               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                subtitlePayment.setText(ss);
                // A ClickableSpan receives taps only when the TextView has LinkMovementMethod. The
                // method is also set when the text has no span.
                subtitlePayment.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            // When this is not a payment error, the CVV button is always hidden and retry is
            // offered instead.
            requestCvvButton.setVisibility(GONE);
            retryButton.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(paymentErrorText)) {
                subtitlePayment.setVisibility(VISIBLE);
                subtitlePayment.setText(paymentErrorText);
            } else {
                // Default payment error
                subtitlePayment.setVisibility(GONE);
            }
        }
        // Listeners are replaced on every call. The listener may be null, and it is checked when
        // the button is clicked, so a click with no listener does nothing.
        requestCvvButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                if (listener != null) {
                    listener.requestCVV();
                }
            }
        });
        retryButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                if (listener != null) {
                    listener.retry();
                }
            }
        });
        retryButton.refresh();
    }

    @Override
    public void showLoading() {
        loading = true;
        retryButton.showProgress();
        retryButton.setEnabled(false);
        requestCvvButton.showProgress();
        requestCvvButton.setEnabled(false);
    }

    @Override
    public void hideLoading(Runnable onHidden) {
        loading = false;
        retryButton.hideProgress();
        retryButton.setEnabled(true);
        requestCvvButton.hideProgress();
        requestCvvButton.setEnabled(true);
        if (onHidden != null) {
            onHidden.run();
        }
    }

    public boolean isLoading() {
        return loading;
    }
}
