/*
 * Options for closing a CloseableCard: forceClose skips its in-progress lock, and
 * callCloseOnStartAnimation fires the close listener when the slide-out starts rather than after
 * it ends.
 */
package com.evleto.android.core.ui.widgets.container;

public class CloseOptions {
    private boolean forceClose;
    private boolean callCloseOnStartAnimation = false;

    public CloseOptions(boolean forceClose) {
        this.forceClose = forceClose;
    }

    public boolean isForceClose() {
        return forceClose;
    }

    public void setForceClose(boolean forceClose) {
        this.forceClose = forceClose;
    }

    public boolean isCallCloseOnStartAnimation() {
        return callCloseOnStartAnimation;
    }

    public void setCallCloseOnStartAnimation(boolean callCloseOnStartAnimation) {
        this.callCloseOnStartAnimation = callCloseOnStartAnimation;
    }
}
