/*
 * Refreshes the session's terms information whenever this login step is updated. The result
 * arrives asynchronously: a failure shows a toast, a success is pushed out as a RESET_TERMS_INFO
 * event, and the loading indicator is hidden in every case. The step then finishes only if login
 * is required and the fetch succeeded.
 */
package com.evleto.android.core.ui.checkout.hipwizard.walkers;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.ContactInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.ui.login.LoginActivity;
import com.evleto.android.core.utils.CoreUtils;

public class PaymentLoginWalkerStep extends LoginWalker.LoginWalkerStep {

    public PaymentLoginWalkerStep(Context context) {
        super(context);
    }

    public PaymentLoginWalkerStep(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentLoginWalkerStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void update(final Object extraData) {
        final CheckoutScreen sandBox = CoreManager.getInstance().getSession();
        // A null token means this fetch cannot be cancelled from here. continueWith runs the
        // continuation whether the task succeeds, fails or is cancelled.
        sandBox.getTotals().getTermsInfo((bolts.CancellationToken) null).continueWith(new Continuation<ContactInfo, Object>() {
            @Override
            public Object then(Task<ContactInfo> task) {
                if (task.isFaulted()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.error_lormevo_login_genericMessage), Toast.LENGTH_SHORT).show();
                } else if (!task.isCancelled() && task.isCompleted()) {

                        sandBox.getConfig().trigger(EventType.RESET_TERMS_INFO,
                                task.getResult());
                    }

                    hideLoading();
                    // extraData must be a LoginActivity.LoginLaunchConfig, or the cast throws. If
                    // login is not required, or the fetch failed or was cancelled, the user stays
                    // on this step.
                    if (((LoginActivity.LoginLaunchConfig) extraData).getLoginRequired() && !task.isFaulted() && !task.isCancelled() && task.isCompleted()) {
                        CoreUtils.hideKeyboard(PaymentLoginWalkerStep.this);
                        onDone();
                    }
                    return null;
            }
        });
    }

    @Override
    protected EventType getForgotPasswordSignalName() {
        return EventType.PAYMENT_LOGIN_FORGOT_PASSWORD;
    }
}
