/*
 * Shows why checkout cannot go on with the chosen address: the shop is temporarily closed, the
 * order is below the minimum value, or the address lies outside delivery or needs finding.
 * setBundle chooses one case from boolean bundle flags and sets the message text and the
 * visibility of the buttons, the error text and the send-anyway link. Every button reports to the
 * checkout wizard by triggering WIZARD_NAVIGATE_CHECKOUT on the signal bus with a StepResult. The
 * edit button also opens a ChooseAddressWalker inside the coda_walker container. The walker field
 * is the state shared by that click handler, handleBack, setBundle and done, which all close or
 * drop it.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.format.AddressFormatter;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.ChooseAddressWalker;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.walker.StepWalker;

public class AddressIssueStep extends WizardStepView implements com.lormevo.android.widgets.Completable {
    /**
     * Keys read from the step bundle; absent boolean flags count as false and absent amounts as 0.
     */
    public static final String ORDER_BELOW_MINIMUM = "order_below_minimum";
    public static final String MINIMUM_ORDER_VALUE = "minimum_order_value";
    public static final String NEEDED_ORDER_VALUE = "needed_order_value";
    public static final String IS_CLOSED = "is_closed";
    public static final String SELECTED_ADDRESS = "selected_address";
    public static final String ADDRESS_OUTSIDE = "address_outside";
    public static final String SEND_ANYWAY = "send_anyway";

    private TextView txTitle;
    private TextView txMessage;
    private TextView txError;
    private TextView txSendAnyway;
    private CustomButton btnEdit;
    private CustomButton btnTryAnother;

    /**
     * Set only while the address chooser opened by the edit button is showing; handleBack uses it
     * to decide whether to consume back presses.
     */
    private StepWalker walker;

    public AddressIssueStep(Context context) {
        this(context, null);
    }

    public AddressIssueStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddressIssueStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.ckt_outside_delivery_area, this);

        txTitle = (TextView) findViewById(R.id.coda_title);
        txMessage = (TextView) findViewById(R.id.coda_message);
        txError = (TextView) findViewById(R.id.coda_error);
        txSendAnyway = (TextView) findViewById(R.id.coda_send_anyway);

        txTitle.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
        txMessage.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        txError.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        txSendAnyway.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));

        btnEdit = (CustomButton) findViewById(R.id.coda_edit);
        btnEdit.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
        btnEdit.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        // Tells the wizard StepResult(false) first, then builds the chooser from the bundle last
        // given to setBundle, passing this step as the Completable whose done ends it.
        btnEdit.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(false));

                walker = new ChooseAddressWalker((ViewGroup) findViewById(R.id.coda_walker), bundle, AddressIssueStep.this, false, true);
                walker.next();
            }
        });

        btnTryAnother = (CustomButton) findViewById(R.id.coda_try_another);
        btnTryAnother.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
        btnTryAnother.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        // The below-minimum branch of setBundle replaces this listener and the button label, and
        // the other branches do not set them back.
        btnTryAnother.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(StepResult.StepAction.GO_BACK));
            }
        });

        // Fit both button labels within the available screen width
        int width = CoreUtils.getScreenWidth() - 4 * getResources().getDimensionPixelSize(R.dimen.large_margin);
        // The width given to the text fitter is the screen width less four large margins; for
        // example 1080 px with a 48 px margin leaves 1080 - 4 * 48 = 888 px, and sizing starts
        // from the medium text size with the nano size passed as the lower bound.
        int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        int minSize = getResources().getDimensionPixelSize(R.dimen.text_size_nano);
        CoreUtils.fitTextSizeToAll(width, textSize, minSize, btnEdit, btnTryAnother);

        // Continues to the next step with GO_NEXT and a true flag; the link is only visible when
        // SEND_ANYWAY is set in the address branch of setBundle.
        txSendAnyway.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(StepResult.StepAction.GO_NEXT, true));
            }
        });
    }

    @Override
    public boolean handleBack() {
        // While the chooser is open, every back press is consumed; once the walker reports it
        // cannot go back further, it is cleared and the wizard gets StepResult(false). With no
        // walker it returns false so the wizard handles back itself.
        if (walker != null) {
            if (walker.handleBack() == false) {
                walker.clearAll();
                walker = null;
                getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(false));
            }
            return true;
        }
        return false;
    }

    @Override
    public void setBundle(Bundle bundle) {
        super.setBundle(bundle);

        // Discards any open chooser so it does not stay over the message for the new bundle.
        if (walker != null) {
            walker.clearAll();
            walker = null;
        }

        // The flags are checked in a fixed order: closed wins over below-minimum, which wins over
        // the address case, so a bundle with both IS_CLOSED and ORDER_BELOW_MINIMUM shows the
        // closed message.
        if (bundle.getBoolean(IS_CLOSED, false)) {
            btnEdit.setVisibility(VISIBLE);
            txError.setVisibility(GONE);
            txSendAnyway.setVisibility(GONE);
            Address3 address = (Address3) bundle.getSerializable(SELECTED_ADDRESS);

            // The branded string is used when a restaurant is selected; the full formatted address
            // is wrapped in double quotes.
            int resId = CoreManager.getInstance().hasRestaurantSelected() ?
                    R.string.checkout_address_temporaryClosed_branded :
                    R.string.checkout_address_temporaryClosed;

            txMessage.setText(getResources().
                    getString(resId,
                            TextUtils.concat("\"", AddressFormatter.formatFull(address, getContext()), "\"").toString()));
        } else if (bundle.getBoolean(ORDER_BELOW_MINIMUM, false)) {
            // Both amounts are formatted in the primary order's currency; a missing key formats as
            // 0.
            txMessage.setText(getResources()
                            .getString(R.string.checkout_address_orderBelowMinimum,
                                    PriceFormatter.getInstance().formatPlainPrice(bundle.getDouble(MINIMUM_ORDER_VALUE, 0.), getSandBox().getPrimaryOrder().getCurrency()),
                                    PriceFormatter.getInstance().formatPlainPrice(bundle.getDouble(NEEDED_ORDER_VALUE, 0.), getSandBox().getPrimaryOrder().getCurrency())
                            )
            );

            txError.setVisibility(GONE);
            txSendAnyway.setVisibility(GONE);
            btnEdit.setVisibility(GONE);

            // Only this branch hides the edit button and turns the second button into a go-to-menu
            // action that fires CART_CLOSE.
            btnTryAnother.setCustomText(R.string.checkout_address_goToMenu);

            btnTryAnother.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    getSandBox().getSignalBus().fire(EventType.CART_CLOSE);
                }
            });
        } else {
            btnEdit.setVisibility(VISIBLE);

            // The error text and the send-anyway link are shown or hidden together.
            if(bundle.getBoolean(SEND_ANYWAY, false)) {
                txError.setVisibility(VISIBLE);
                txSendAnyway.setVisibility(VISIBLE);
            } else {
                txError.setVisibility(GONE);
                txSendAnyway.setVisibility(GONE);
            }

            Address3 address = (Address3) bundle.getSerializable(SELECTED_ADDRESS);

            // An outside address gets the outside message with the quoted address; otherwise the
            // find message gets the address without quotes.
            if (bundle.getBoolean(ADDRESS_OUTSIDE, false)) {
                int resId = CoreManager.getInstance().hasRestaurantSelected() ?
                        R.string.checkout_addressOutside_messageOut_branded :
                        R.string.checkout_addressOutside_messageOut;

                txMessage.setText(getResources()
                        .getString(resId,
                                TextUtils.concat("\"", AddressFormatter.formatFull(address, getContext()), "\"").toString()));

            } else {
                txMessage.setText(getResources()
                        .getString(R.string.checkout_addressOutside_messageFind, AddressFormatter.formatFull(address, getContext())));
            }
        }
    }

    @Override
    public void done() {
        // Runs when the chooser finishes; expects walker to be set, closes the keyboard and drops
        // the reference so handleBack stops consuming back presses.
        walker.closeKeyboard(false);
        walker = null;
    }
}
