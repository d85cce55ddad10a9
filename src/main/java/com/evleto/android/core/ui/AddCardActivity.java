/*
 * Shows the add-card screen, built by a card manager object taken from the session cache, and
 * closes itself when the PAYMENT_ADD_CARD_CLOSED signal fires. The subscription made in onCreate
 * is removed in onDestroy. Opening and closing transitions are applied on create and on pause.
 */
package com.evleto.android.core.ui;

import android.os.Bundle;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.utils.CvvViewFactory;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

public class AddCardActivity extends DrawerBaseActivity implements SignalBus.SignalListener {
    private CvvViewFactory cardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CheckoutScreen session = CoreManager.getInstance().getSession();
        // Precondition: the session cache must already hold a CvvViewFactory under this key,
        // because the result is cast and used with no null check.
        this.cardManager = (CvvViewFactory) session.getCacheStore().get("payment.addCardManager");
        this.setContentView(cardManager.createView(this));
        TransitionHelper.INSTANCE.applyTransition(this, true);
        // The listener must be subscribed for onSignalTriggered to finish the screen; onDestroy
        // undoes this.
        session.getConfig().subscribeObject(EventType.PAYMENT_ADD_CARD_CLOSED,this,this);
        // HasCards defaults to false when the launching intent leaves it out.
        cardManager.configure(this, this.getIntent().getBooleanExtra("HasCards",false),false);
    }

    @Override
    protected boolean hasSavedSession() {
        return false;
    }

    @Override
    public void onSignalTriggered(EventType event, Object... params) {
        if(event == EventType.PAYMENT_ADD_CARD_CLOSED) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Order matters: UP_DOWN is written into the intent as the exit animation before the
        // closing transition is applied.
        TransitionHelper.INSTANCE.putExitAnimation(this.getIntent(), Transition.UP_DOWN);
        TransitionHelper.INSTANCE.applyTransition(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CoreManager.getInstance().getSession().getConfig().unsubscribeObject(EventType.PAYMENT_ADD_CARD_CLOSED, this);
    }
}
