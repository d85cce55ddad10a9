/*
 * Shows a CouponWalker inside a header dialog with an empty title, a close icon and its own
 * back-key handling disabled, and starts the wizard at once with next(). When the walker finishes,
 * its close listener closes this dialog. Both close() and the added close listener hide the
 * keyboard, clear the walker and null it, so the first one to run does the teardown.
 */
package com.evleto.android.core.ui.checkout.hipwizard.walkers;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.DrawableUtils;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.dialogs.HeaderDialogView;

public class CouponWalkerContainer extends HeaderDialogView {

    private CouponWalker walker;

    public CouponWalkerContainer(Context context, Bundle data, ViewGroup wizardContainer) {
        super(context, wizardContainer, "", true, context.getResources().getColor(R.color.br_splash_green_dark_green),
                DrawableUtils.getDrawable(R.drawable.ic_close));
        setDisableBackKeyHandling(true);
        walker = new CouponWalker(wizardContainer, data);
        walker.setCloseInterface(new BaseDialog.OnCloseListener() {
            @Override
            public void onClose() {
                close();
            }
        });
        walker.next();
        addOnCloseListener(new BaseDialog.OnCloseListener() {
            @Override
            public void onClose() {
                if(walker != null) {
                    walker.closeKeyboard(false);
                    walker.clearAll();
                    walker = null;
                }
            }
        });
    }

    public boolean handleBack() {
        // Back counts as handled only while a walker exists and it handles the press; after
        // teardown this returns false.
        return walker != null && walker.handleBack();
    }

    @Override
    public boolean close() {
        // The null check turns a repeated close into a no-op for the walker before the base close
        // runs.
        if(walker != null) {
            walker.closeKeyboard(false);
            walker.clearAll();
            walker = null;
        }
        return super.close();
    }
}
