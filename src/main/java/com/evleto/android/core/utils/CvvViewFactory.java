/*
 * Builds and runs payment card forms. An instance holds one add-card form at a time: createView
 * makes it, configure starts it with a fresh cancellation token, and its close routes through
 * onFormClosed, which cancels the token, fires PAYMENT_ADD_CARD_CLOSED and then tells the
 * listener. createView must precede configure, addCard calls both, and openCardForm instead parks
 * a new instance in the session cache for AddCardActivity. createCvvView stands apart: it picks
 * the CVV card by the stored card's provider.
 */
package com.evleto.android.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.PaymentProvider;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.CardRepository;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.ui.AddCardActivity;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentCloseContext;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsCVVView;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsCardView;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentsCvvAdyenView;
import com.evleto.android.core.ui.widgets.container.CloseableCard;
import com.evleto.android.core.ui.widgets.container.CloseListener;
import com.evleto.android.core.ui.widgets.container.CloseOptions;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

/**
 * Card forms of the payment providers. An instance is an add-card manager: it builds the add-card
 * form (the Braintree form, the provider new cards get, as CardListAdapter assumes for cards that
 * name none), shows it over a screen or as the content of AddCardActivity, and tells its listener
 * when the form closes (a PaymentCloseContext says whether a card was added and made default).
 */
public class CvvViewFactory {

    /**
     * Told by an add-card form once the card is stored; makeDefault is the form's "make default"
     * choice.
     */
    public interface AddCardCallback {
        void onSuccess(boolean makeDefault);
    }

    /**
     * Key under which the manager of AddCardActivity is kept in the session cache.
     */
    public static final String ADD_CARD_MANAGER_KEY = "payment.addCardManager";

    /**
     * May be null, as openCardForm creates the manager without one; then a close only fires the
     * event.
     */
    private CloseListener listener;
    /**
     * Set by createView and cleared in onFormClosed; configure needs it set.
     */
    private PaymentsCardView form;
    /**
     * One source per configure; cancelling it cancels the token given to preparePayments.
     */
    private CancellationTokenSource cancellationTokenSource;

    private CvvViewFactory(CloseListener listener) {
        this.listener = listener;
    }

    public static CvvViewFactory createAddCardManager(Context context, CloseListener listener) {
        return new CvvViewFactory(listener);
    }

    /**
     * Opens AddCardActivity with a new manager; hasCards shows the "make default" choice.
     */
    public static void openCardForm(Activity activity, boolean hasCards) {
        // Stored before startActivity, with no listener; setListener is the way to attach one
        // later.
        CoreManager.getInstance().getSession().getCacheStore()
                .put(ADD_CARD_MANAGER_KEY, createAddCardManager(activity, null));
        Intent intent = new Intent(activity, AddCardActivity.class);
        intent.putExtra("HasCards", hasCards);
        activity.startActivity(intent);
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    /**
     * The add-card form, not yet prepared (see configure).
     */
    public View createView(Activity activity) {
        form = new PaymentsCardView(activity);
        form.setCardCloseInterface(new CloseListener() {
            @Override
            public void close(CloseOptions options) {
                // Every close of the form, with or without a card, ends in onFormClosed.
                onFormClosed(options);
            }
        });
        return form;
    }

    /**
     * Starts the form: it fetches the provider's client token, then takes the card. hasCards shows
     * the "make default" choice; withCvv also asks the provider for a CVV nonce (checkout).
     */
    public void configure(Activity activity, boolean hasCards, boolean withCvv) {
        // A second configure cancels the first preparation's token before starting a new one.
        if (cancellationTokenSource != null) {
            cancellationTokenSource.cancel();
        }
        cancellationTokenSource = new CancellationTokenSource();
        CheckoutScreen session = CoreManager.getInstance().getSession();
        // The session's tips and the current restaurant id go to the form, with the token that
        // configure just made.
        form.preparePayments(activity, session.getTips(), CoreManager.getInstance().getRestaurantId(),
                new AddCardCallback() {
                    @Override
                    public void onSuccess(boolean makeDefault) {
                        // Compared with handleBack's close context, the second flag is true here,
                        // and the form's make-default choice is passed on.
                        form.close(new PaymentCloseContext(true, true, makeDefault));
                    }
                }, hasCards, withCvv, cancellationTokenSource.getToken());
    }

    /**
     * Shows the add-card form over the activity's content; the task ends once it is on screen.
     */
    public Task<String> addCard(Activity activity, boolean hasCards, boolean withCvv) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // The form covers the whole content area, on top of the views already there.
        root.addView(createView(activity), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        configure(activity, hasCards, withCvv);
        // onSuccess runs only when showing succeeds, and the task then always yields null; a
        // failed or cancelled show passes its error or cancellation on.
        return form.showAnimated().onSuccess(new Continuation<Void, String>() {
            @Override
            public String then(Task<Void> task) {
                return null;
            }
        });
    }

    /**
     * Back closes the form without a card; false when the form stays (it is busy).
     */
    public boolean handleBack() {
        // With no form open, back is reported as handled without doing anything.
        return form == null || form.close(new PaymentCloseContext(true, false, false));
    }

    /**
     * Shows over parent the card that asks for the CVV of a stored card, in the form of the card's
     * payment provider: Adyen encrypts the code, Braintree turns it into a nonce. justAdded tells
     * the card it was added just now.
     */
    public static CloseableCard createCvvView(Context context, ViewGroup parent, Activity activity, CardRepository cards,
                                              String restaurantId, CardDetails card,
                                              PaymentsCVVView.CVVNonceInterface nonceListener,
                                              PaymentsCvvAdyenView.CvvEncryptedInterface encryptedListener,
                                              boolean justAdded, CancellationToken cancellationToken) {
        CloseableCard view;
        // A null card or any provider other than ADYEN gets the Braintree card; each card uses
        // only its own listener.
        if (card != null && card.getProvider() == PaymentProvider.ADYEN) {
            PaymentsCvvAdyenView adyen = new PaymentsCvvAdyenView(context);
            adyen.prepareCVV(activity, cards, restaurantId, card, encryptedListener, justAdded, cancellationToken);
            view = adyen;
        } else {
            PaymentsCVVView braintree = new PaymentsCVVView(context);
            braintree.prepareCVV(activity, cards, restaurantId, card, nonceListener, justAdded, cancellationToken);
            view = braintree;
        }
        parent.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The card is already attached and animating in when it is returned.
        view.showAnimated();
        return view;
    }

    private void onFormClosed(CloseOptions options) {
        // Cleared first, so a back press after closing finds no form and reports handled.
        form = null;
        if (cancellationTokenSource != null) {
            cancellationTokenSource.cancel();
            cancellationTokenSource = null;
        }
        // The event is fired before the listener is told, on every close.
        CoreManager.getInstance().getSession().getConfig().fire(EventType.PAYMENT_ADD_CARD_CLOSED);
        if (listener != null) {
            listener.close(options);
        }
    }
}
