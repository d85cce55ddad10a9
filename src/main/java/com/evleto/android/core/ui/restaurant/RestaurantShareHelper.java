/*
 * Two static helpers for sharing an order invitation. createInviteLink wraps the session payment's
 * pointer request, which is callback-based, in a bolts Task that resolves with the returned link
 * string. On success, if the primary order still exists, it first copies the cart's display name
 * as a comment onto both the payment method and the order, then marks the table as a group.
 * shareInvite builds the invitation message from a link and opens a system chooser to send it as
 * plain text.
 */
package com.evleto.android.core.ui.restaurant;

import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.payment.ResultCallback;
import com.evleto.android.core.presenter.ShareChannel;
import com.evleto.android.core.utils.InviteMessages;
import com.lormevo.android.widgets.util.Dimens;

public class RestaurantShareHelper
{
    public static Task<String> createInviteLink(final Order2 order, final Order3 webCart)
    {
        final TaskCompletionSource<String> completionSource = new TaskCompletionSource<>();
        // The task completes only through the callback below: with a result, as cancelled, or with
        // an error.
        CoreManager.getInstance().getSession().getPayment().requestPointer(
                CoreManager.getInstance().getSession().getPrimaryOrder().getCodeClaimed(), order,
                // requestPointer sends it as the pointer's "locationId": the claimed branch.
                CoreManager.getInstance().getSession().getPrimaryOrder().getLocationId(),
                ShareChannel.ALL, getAppController().getTotals().getSelectedAddress(), webCart, new ResultCallback()
                {
                    @Override
                    public void onSuccess(Object o)
                    {
                        // If the primary order is gone by the time the request succeeds, the task
                        // is cancelled rather than given a result, and no comment or group marking
                        // is applied.
                        if (getAppController().getPrimaryOrder() != null)
                        {
                            String comment = getAppController().getCart().getDisplayName();
                            getAppController().getPaymentMethod().setComment(comment);
                            order.setComment(comment);
                            getAppController().getPayment().markTableAsGroup(getAppController().getPaymentMethod(), order);
                            // The success object is cast to String, so the request must deliver
                            // the link as a string.
                            completionSource.setResult((String) o);
                        }
                        else
                        {
                            completionSource.setCancelled();
                        }
                    }

                    @Override
                    public void onError(PaymentResult error)
                    {
                        // With a non-null error the exception message is its token. A null error
                        // falls back to the server-down string resource.
                        completionSource.setError(error != null ? new Exception(error.getToken()) :
                                new Exception(CoreManager.getInstance().getApplication().getString(R.string.error_serverDown)));
                    }
                });
        return completionSource.getTask();
    }

    public static void shareInvite(Context activity, String inviteUrl)
    {
        String inviteMsg = InviteMessages.buildInviteMessage(inviteUrl);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // An empty recipient array goes in EXTRA_EMAIL, while the same message goes in both
        // EXTRA_TEXT and sms_body for mail and SMS targets.
        share.putExtra(Intent.EXTRA_EMAIL, new String[0]);
        share.putExtra(Intent.EXTRA_TEXT, inviteMsg);
        share.putExtra("sms_body", inviteMsg);
        // The subject string resource is formatted with the cart's name as its argument.
        share.putExtra(Intent.EXTRA_SUBJECT, String.format(activity.getString(R.string.invitationEmail_subject),
                getAppController().getCart().getName()));
        try
        {
            // The chooser title is the share-action string passed through Dimens letterSpaced.
            activity.startActivity(Intent.createChooser(share, Dimens.INSTANCE.letterSpaced(activity.getString(R.string.groupFlow_share_action))));
        }
        catch (ActivityNotFoundException ex)
        {
            // If no activity can handle the chooser, the exception message is shown as a short
            // toast instead of crashing.
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static CheckoutScreen getAppController()
    {
        return CoreManager.getInstance().getSession();
    }

}
