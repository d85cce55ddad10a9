/*
 * Handles a code the session has already claimed. It ignores the URL and works on the session's
 * primary order, sets up table state from the whole session, and finishes at once with a false
 * result.
 */
package com.evleto.android.core.action;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.format.Eligibility;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.OrderTypeHolder;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.utils.CoreUtils;

public class ClaimedCodeHandler extends TableCodeHandler {

  @Override
  protected void handle2(String url, InvitationView view, Action.ProcessingCallback callback) {
    // Only the callback is kept, for the finish step; url and view are not read.
    this.callback = callback;
    continueWithClaim(CoreManager.getInstance().getSession().getPrimaryOrder());
  }

  @Override
  protected void continueWithClaim(Restaurant venue) {
    CoreUtils.logDebug(tag, "Continuing with code claimed");
    // The venue argument is not read, because table state is taken from the session itself.
    initTableState(CoreManager.getInstance().getSession());
    onFinishRequested(false);
  }

  @Override
  protected bolts.Task<Boolean> createTable(OrderType timing, boolean override) {
    CheckoutScreen session = CoreManager.getInstance().getSession();
    // The primary order may be null, so its current table is detached only when an order exists,
    // before the table is created.
    if (session.getPrimaryOrder() != null) {
      session.getPrimaryOrder().setCurrentTable((Order2) null);
    }
    return super.createTable(timing, override);
  }

  @Override
  public boolean checkOrderType(OrderTypeHolder typeHolder) {
    // Returns true only when Eligibility does not enable the primary order; typeHolder is left
    // untouched.
    boolean ableToDeliver = Eligibility.isEnabledFor(CoreManager.getInstance().getSession().getPrimaryOrder());
    return !ableToDeliver;
  }

  @Override
  protected boolean matchesUrl(String inputUrl) {
    // Works on the restaurant already held by the session, so any URL matches
    return true;
  }
}
