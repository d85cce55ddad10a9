/*
 * Implements the group-order flow controller on top of a checkout session and an order-settings
 * object. Most checks take the venue from the session's primary order, or null when there is none,
 * and the order type from the payment method, or UNDEFINED when there is none. They then combine
 * these with venue flags and the global restart switch in CoreManager. Changes reach the session
 * through setGroupName and createGroup, and createGroup copies the card and treating choices into
 * both the payment method and orderSettings before it requests the invite link. setOrderSession
 * swaps the settings object used by later createGroup calls.
 */
package com.evleto.android.core.ui.group;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Labelled;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.restaurant.RestaurantShareHelper;
import com.evleto.android.core.utils.RestaurantChecks;

public class GroupFlowPresenter implements GroupFlowController {

    private CheckoutScreen session;
    /**
     * Settings passed to the invite-link request; replaced by setOrderSession.
     */
    private Order2 orderSettings;

    public GroupFlowPresenter(CheckoutScreen session, Order2 s) {
        this.session = session;
        this.orderSettings = s;
    }

    @Override
    public void setGroupName(String title) {
        // Order matters: the cart takes the name first, then it is saved and tracked, then
        // delivery receives the cart and refreshes, so the refresh sees the new name.
        session.getCart().setFullName(title);
        session.getTotals().saveUserAndTrack(session.getCart(), true, 1);
        session.getDelivery().setCurrentOrder(session.getCart());
        session.getDelivery().refresh();
    }

    @Override
    public Labelled getGroupOrder() {
        return session.getCart();
    }

    @Override
    public String getGroupName() {
        return session.getCart().getAvatarId();
    }

    @Override
    public boolean needsLogin() {
        return session.getCart().isLoggedOut();
    }

    @Override
    public boolean isSplitAllowed() {

        Venue r = session.getPrimaryOrder() != null ? session.getPrimaryOrder().getVenue() : null;
        return r != null && r.isSplitAllowed();
    }

    @Override
    public boolean isNoSplit() {
        Venue r = session.getPrimaryOrder() != null ? session.getPrimaryOrder().getVenue() : null;
        // True only when restart is allowed globally, a venue exists, and the venue either has no
        // restart restriction or cannot restart the primary order; for example, restart allowed,
        // restriction present and canRestart true gives false.
        return CoreManager.getInstance().isRestartAllowed() && r != null && (!r.hasRestartRestriction() || !r.canRestart(session.getPrimaryOrder()));
    }

    @Override
    public boolean isOrderAtRestaurant() {
        Venue r = session.getPrimaryOrder() != null ? session.getPrimaryOrder().getVenue() : null;
        OrderType orderType = session.getPaymentMethod() != null ? session.getPaymentMethod().getOrderType() : OrderType.UNDEFINED;

        // For IN_PERSON orders this and isHost are complements: this is true when the venue
        // accepts the in-person order, isHost when the venue is missing or refuses it; for any
        // other order type both are false.
        return orderType == OrderType.IN_PERSON && r != null && r.acceptsInPersonOrder(session.getPrimaryOrder());
    }

    @Override
    public boolean isHost() {
        Venue r = session.getPrimaryOrder() != null ? session.getPrimaryOrder().getVenue() : null;
        OrderType orderType = session.getPaymentMethod() != null ? session.getPaymentMethod().getOrderType() : OrderType.UNDEFINED;
        return orderType == OrderType.IN_PERSON && (r == null || !r.acceptsInPersonOrder(session.getPrimaryOrder()));
    }

    @Override
    public boolean isPaymentDeferred() {
        Venue r = session.getPrimaryOrder() != null ? session.getPrimaryOrder().getVenue() : null;

        return r != null && RestaurantChecks.supportsDeferredPayment(r);
    }

    @Override
    public boolean isPaymentFixed() {
        Venue r = session.getPrimaryOrder() != null ? session.getPrimaryOrder().getVenue() : null;
        // A host always gets fixed payment; otherwise the venue must have fixed payment and
        // restart must be allowed globally.
        return isHost() || (r != null && r.hasFixedPayment() && CoreManager.getInstance().isRestartAllowed());
    }

    @Override
    public boolean isWelcomeSeen() {
        return false;
    }

    @Override
    public void shareGroup(Context context, String subject) {
        RestaurantShareHelper.shareInvite(context, subject);
    }

    @Override
    public Task<String> createGroup(Order3 promo, boolean cardPayments, boolean organizerTreating) {
        // A promotion, when given, is applied before the flags are set; the payment method must be
        // non-null because the next lines dereference it.
        if (promo != null) {
            session.getPromotions().applyPayment(promo, session.getPaymentMethod());
        }

        session.getPaymentMethod().setRequireCardPayments(cardPayments);
        session.getPaymentMethod().setOrganizerTreating(organizerTreating);

        orderSettings.setRequireCardPayments(cardPayments);
        orderSettings.setOrganizerTreating(organizerTreating);

        return RestaurantShareHelper.createInviteLink(orderSettings, promo).continueWith(new Continuation<String, String>() {

            @Override
            public String then(Task<String> inviteLink) throws Exception {
                // On success the created flag and the order type's value are stored as preferences
                // before the link is returned; a fault is rethrown so the returned task also
                // faults, and a cancelled request yields a null link.
                if (inviteLink.isCompleted() && !inviteLink.isCancelled() && !inviteLink.isFaulted()) {
                    CoreManager.putBooleanPref("GroupOrderCreated", true);
                    CoreManager.putIntPref("GroupOrderOrderType", orderSettings.getOrderType().getValue());

                    return inviteLink.getResult();
                } else if (inviteLink.isFaulted()) {
                    throw inviteLink.getError();
                } else {
                    return null;
                }
            }
        });
    }

    @Override
    public Task<Venue> loadUser() {

        // Without a customer address the lookup still runs, using coordinates 0.0, 0.0.
        double c = 0.0, d = 0.0;
        Address3 address = session.getCustomer();
        if (address != null) {
            c = address.getLatitude();
            d = address.getLongitude();
        }
        return session.getFees().lookupAddress(c, d);
    }

    @Override
    public String getGroupTitle() {
        return session.getCart().getDisplayName();
    }

    @Override
    public void closeFlow() {

    }

    @Override
    public void setOrderSession(Order2 session) {
        orderSettings = session;
    }
}
