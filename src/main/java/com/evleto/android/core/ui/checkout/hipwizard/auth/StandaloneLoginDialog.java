/*
 * Hosts a StandaloneLoginStep inside a header dialog with a dark-green header and a close icon,
 * passing the caller's bundle to the step. The caller must then call configure to give the step
 * its completion callback and to set the dialog title. Closing the dialog, whether through close
 * or a registered close listener, drops the dialog's reference to the step.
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

public class StandaloneLoginDialog extends HeaderDialogView {

    private StandaloneLoginStep loginStep;


    public StandaloneLoginDialog(Context ctx, Bundle bundle) {
        super(ctx,
                ctx.getResources().getColor(R.color.br_splash_green_dark_green),
                DrawableUtils.getDrawable(R.drawable.ic_close));
        // Back-key handling is turned off here, so the hosted step's own back logic is not
        // bypassed by the dialog.
        setDisableBackKeyHandling(true);
        loginStep = new StandaloneLoginStep(ctx);
        // setBundle reads the step's layout views, so it must run after the step constructor has
        // found them.
        loginStep.setBundle(bundle);
        addToContainer(loginStep, false, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addOnCloseListener(new BaseDialog.OnCloseListener() {
            @Override
            public void onClose() {
                releaseStep();
            }
        });
    }

    @Override
    public boolean close() {
        releaseStep();
        return super.close();
    }


    /**
     * Must be called while the step is still held, because it dereferences loginStep.
     */
    public void configure(Completable doneInterface, String title) {
        loginStep.setDoneInterface(doneInterface);
        setTitle(title);
    }

    private void releaseStep(){
        if(loginStep != null) {
            loginStep = null;
        }
    }
}
