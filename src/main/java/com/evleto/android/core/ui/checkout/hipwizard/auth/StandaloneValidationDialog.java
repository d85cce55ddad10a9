/*
 * Shows an email-validation step in a header dialog that uses the same colours and close icon as
 * the login dialog. It builds the step's bundle itself, always asking for a success view and
 * adding an error view with its message when requested. Closing the dialog destroys the step, so
 * its validation subscription is removed.
 */
package com.evleto.android.core.ui.checkout.hipwizard.auth;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.DrawableUtils;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.dialogs.HeaderDialogView;

public class StandaloneValidationDialog extends HeaderDialogView {

    private StandaloneValidationStep validationStep;

    public StandaloneValidationDialog(Context ctx, boolean showError, String errorMessage) {
        super(ctx,
                ctx.getResources().getColor(R.color.br_splash_green_dark_green),
                DrawableUtils.getDrawable(R.drawable.ic_close));
        Bundle bundle = new Bundle();
        // Keys read by the email validation walker: a notice title, the success view, and an
        // optional error flag with its message.
        bundle.putString("send_title", getContext().getResources().getString(R.string.auth_emailValidation_notice_title));
        bundle.putBoolean("show_success", true);
        if (showError) {
            bundle.putBoolean("show_error", true);
            bundle.putString("error_message", errorMessage);
        }
        validationStep = new StandaloneValidationStep(ctx, bundle);
        addToContainer(validationStep, false, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addOnCloseListener(new BaseDialog.OnCloseListener() {
            @Override
            public void onClose() {
                releaseStep();
            }
        });
    }

    @Override
    public boolean close() {
        // Releases the step before the base close runs. The close listener calls releaseStep as
        // well, and the null check keeps destroy from running twice.
        releaseStep();
        return super.close();
    }

    /**
     * Only valid before the dialog closes, since releaseStep nulls validationStep.
     */
    public void setDoneInterface(Completable doneInterface) {
        validationStep.setDoneInterface(doneInterface);
    }

    private void releaseStep(){
        if(validationStep != null) {
            validationStep.destroy();
            validationStep = null;
        }
    }
}
