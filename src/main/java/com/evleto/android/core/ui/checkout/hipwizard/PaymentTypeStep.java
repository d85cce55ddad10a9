/*
 * Lets the user pick card or cash payment and reports the choice on the SignalBus as
 * CHECKOUT_CHOOSE_PAYMENT_TYPE, true for card and false for cash. The
 * CheckoutConfigurationProvider is requested in the constructor and read on each onDisplay and
 * each button click. When a donation is enabled with a positive amount, cash is disabled and a
 * "remove donation" link appears. Confirming removal in a dialog clears the donation and
 * re-enables cash. Analytics events record the choice only while such a donation applies.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class PaymentTypeStep extends WizardStepView {

  private View btnCard;
  private View btnCash;
  private TextView txRemoveDonation;
  /**
   * Set by the GET_CHECKOUT_PROVIDER reply; prepareSTM and selectButton dereference it without a
   * null check.
   */
  protected CheckoutConfigurationProvider checkoutConfigurationProvider;

  public PaymentTypeStep(Context context) {
    this(context, null);
  }

  public PaymentTypeStep(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PaymentTypeStep(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater.from(context).inflate(R.layout.ckt_payment_type, this);
    getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
      @Override
      public void onSignalTriggered(EventType event, Object... args) {
        checkoutConfigurationProvider = (CheckoutConfigurationProvider) args[0];
      }
    });
    btnCard = findViewById(R.id.cpt_card);
    btnCash = findViewById(R.id.cpt_cash);
    txRemoveDonation = (TextView) findViewById(R.id.cpt_remove_donation);

    btnCard.setOnClickListener(new DebouncedClickListener() {
      @Override
      protected void doOnClick(View v) {
        selectButton(false);
      }
    });
    btnCash.setOnClickListener(new DebouncedClickListener() {
      @Override
      protected void doOnClick(View v) {
        selectButton(true);
      }
    });

    FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR,
        ((TextView) findViewById(R.id.cpt_title)));

    FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR,
        ((LoadingButton) findViewById(R.id.cpt_card)).getTextView(),
        ((LoadingButton) findViewById(R.id.cpt_cash)).getTextView());

    FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT,
        txRemoveDonation);
  }

  @Override
  public void onDisplay() {
    super.onDisplay();
    // Clears any earlier selection each time the step is shown, so returning to it shows neither
    // option chosen.
    btnCard.setSelected(false);
    btnCash.setSelected(false);
    prepareSTM();
  }

  private void prepareSTM() {
    // The donation UI applies only when donation is enabled and the amount is strictly positive.
    // Otherwise cash is enabled and the remove link is hidden.
    btnCash.setEnabled(true);
    txRemoveDonation.setVisibility(GONE);
    if (checkoutConfigurationProvider.isDonationEnabled()) {
      if (checkoutConfigurationProvider.getDonationAmount() > 0.0) {
        // The card count is read once here and captured by the dialog listeners, so their
        // analytics report the count at display time; a null card list counts as 0.
        final int cardCount = checkoutConfigurationProvider.getCards() != null ? checkoutConfigurationProvider.getCards().size() : 0;
        btnCash.setEnabled(false);
        txRemoveDonation.setVisibility(VISIBLE);
        // Makes only the link-text part of the formatted removal message clickable, in light gray.
        CoreUtils.setClickableSpan(txRemoveDonation,
            getResources().getString(R.string.checkout_payment_removeDonationLink),
            getResources().getString(R.string.checkout_payment_removeDonation,
                getResources().getString(R.string.checkout_payment_removeDonationLink)
            ),
            getResources().getColor(R.color.gray_light),
            new ClickableSpan() {
              @Override
              public void onClick(View v) {
                // The first listener removes the donation and restores cash, while the second only
                // logs the cancellation.
                new ConfirmDialog(getContext(),
                    getResources().getString(R.string.app_name),
                    getResources().getString(R.string.donation_requirements_alert),
                    getResources().getString(R.string.donation_requirements_alert_no),
                    getResources().getString(R.string.donation_requirements_alert_yes),
                    new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        checkoutConfigurationProvider.removeDonation();
                        btnCash.setEnabled(true);
                        txRemoveDonation.setVisibility(GONE);
                        Analytics.getInstance().track(AnalyticsEvent.STM_SELECT_CASH_REMOVE,
                            EventCategory.CUSTOM,
                            new EventParams().put("Number of Cards", String.valueOf(cardCount)));
                      }
                    },
                    new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        Analytics.getInstance().track(AnalyticsEvent.STM_SELECT_CASH_CANCEL,
                            EventCategory.CUSTOM,
                            new EventParams().put("Number of Cards", String.valueOf(cardCount)));
                      }
                    }
                ).show();
                // Tracked right after the dialog is shown, whichever way it is later dismissed.
                Analytics.getInstance().track(AnalyticsEvent.STM_SHOW_REMOVE_DIALOG);
              }
            });
      }
    }
  }

  private void selectButton(boolean isCash) {
    final int cardCount = checkoutConfigurationProvider.getCards() != null ? checkoutConfigurationProvider.getCards().size() : 0;
    // Recomputed on every click with the same rule as prepareSTM. For example, with donation
    // enabled and amount 5.0 it is true, and with amount 0.0 no STM event is tracked.
    final boolean isSTM = checkoutConfigurationProvider.isDonationEnabled() && checkoutConfigurationProvider.getDonationAmount() > 0.0;
    if (isCash) {
      btnCard.setSelected(false);
      btnCash.setSelected(true);
      // Choosing cash sends false on CHECKOUT_CHOOSE_PAYMENT_TYPE, and choosing card below sends
      // true.
      getSandBox().getSignalBus().trigger(EventType.CHECKOUT_CHOOSE_PAYMENT_TYPE, false);
      if (isSTM) {
        Analytics.getInstance().track(AnalyticsEvent.STM_SELECT_CASH,
            EventCategory.CUSTOM,
            new EventParams().put("Number of Cards", String.valueOf(cardCount)));
      }
    } else {
      btnCard.setSelected(true);
      btnCash.setSelected(false);
      getSandBox().getSignalBus().trigger(EventType.CHECKOUT_CHOOSE_PAYMENT_TYPE, true);
      if (isSTM) {
        Analytics.getInstance().track(AnalyticsEvent.STM_SELECT_CARD,
            EventCategory.CUSTOM,
            new EventParams().put("Number of Cards", String.valueOf(cardCount)));
      }
    }
  }

}
