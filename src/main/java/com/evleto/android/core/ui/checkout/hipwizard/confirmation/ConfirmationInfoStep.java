package com.evleto.android.core.ui.checkout.hipwizard.confirmation;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.checkout.hipwizard.CheckoutConfigurationProvider;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

/**
 * Confirmation Info step implementation. Displays the amount and an agreement checkbox.
 */
public class ConfirmationInfoStep extends WizardStepView {
    private ConfirmationInfoView confirmationInfoView;
    private ViewGroup lyAgreement;
    private ViewGroup lyContent;
    private CheckBox ckAgreement;
    private CancellationTokenSource cancellationTokenSource;
    private CheckoutConfigurationProvider checkoutConfigurationProvider;

    /**
     * Code-only constructor; delegates with null attributes, so layout inflation and wiring happen
     * only in the two-argument constructor.
     */
    public ConfirmationInfoStep(Context context) {
        this(context, null);
    }

    /**
     * Inflates the step, looks up the provider through the signal bus and reserves padding so the
     * content is not covered by the agreement container.
     */
    public ConfirmationInfoStep(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.ckt_confirmation_info, this);
        confirmationInfoView = findViewById(R.id.cci_info_view);
        lyAgreement = findViewById(R.id.cci_agreement_container);
        lyContent = findViewById(R.id.cci_content);
        ckAgreement = findViewById(R.id.cci_agreement);

        // The provider is assigned only inside this listener; onDisplay reads
        // checkoutConfigurationProvider, so it relies on this signal having delivered a
        // CheckoutConfigurationProvider as params[0] before the step is displayed.
        getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType eventType, Object... params) {
                checkoutConfigurationProvider = (CheckoutConfigurationProvider) params[0];
            }
        });


        // Leave room at the bottom for the agreement container
        final int margin = getResources().getDimensionPixelOffset(R.dimen.big_margin);
        // The bottom padding is the margin plus the agreement container's measured height, e.g. a
        // 16px margin and a 48px container give 64px of bottom padding.
        lyContent.setPadding(
                margin,
                0,
                margin,
                margin + Dimens.INSTANCE.measureHeight(lyAgreement)
        );

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.cci_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, ckAgreement);
    }

    /**
     * Each display starts a new amount request; any earlier source has cancel() called and is replaced,
     * and the same source's getToken() is passed to both the request and the continuation.
     */
    @Override
    public void onDisplay() {
        super.onDisplay();

        if (cancellationTokenSource != null) {
            cancellationTokenSource.cancel();
        }
        cancellationTokenSource = new CancellationTokenSource();

        checkoutConfigurationProvider
                .getDiscountAmount(cancellationTokenSource.getToken(), false)
                .continueWith(new Continuation<Double, Void>() {
                    @Override
                    public Void then(Task<Double> task) {
                        // The amount is shown only when isCompleted() is true and isCancelled() and isFaulted() are both false
                        // on the result; in every other case the view is left unchanged.
                        if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                            update(PriceFormatter.getInstance().formatPlainPrice(task.getResult(),
                                    getSandBox().getCurrentRestaurant().getCurrency()));
                        }
                        return null;
                    }
                }, cancellationTokenSource.getToken());
    }

    /**
     * Returns true while the agreement is unchecked, so this step keeps handling next until the
     * user ticks the box.
     */
    @Override
    public boolean handlesNext() {
        return !ckAgreement.isChecked();
    }

    /**
     * Shows the agreement container again unless the box is already ticked, then rebinds the
     * checkbox listener and shows the amount with isPrepaid always false.
     */
    public void update(final String amount) {
        if (!ckAgreement.isChecked()) {
            lyAgreement.setVisibility(VISIBLE);
        }

        // Setting a new listener replaces the previous one, so repeated update calls do not stack
        // listeners.
        ckAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The container is hidden only on checking; unchecking sends the footer signal but
                // never shows the container again.
                if (b) { // User has agreed
                    lyAgreement.setVisibility(GONE);
                }

                // Notify the checkout screen to show or hide its footer
                getSandBox().getSignalBus().trigger(EventType.CHECKOUT_SHOW_FOOTER, b);
            }
        });


        confirmationInfoView.showInfo(
                getResources().getString(R.string.cart_sendConfirmation_firstUseDeliveryFeeMessage),
                amount,
                false
        );
    }
}
