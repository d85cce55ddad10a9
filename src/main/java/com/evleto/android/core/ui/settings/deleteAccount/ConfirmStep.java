/*
 * Final confirmation page of the delete-account step flow. It inflates its layout, styles the
 * title and subtitle fonts, and uses one send button for two jobs: a click hands control to the
 * Completable given in setDoneInterface, and the LoadingController methods let the owning flow
 * spin that same button while the deletion request runs.
 */
package com.evleto.android.core.ui.settings.deleteAccount;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class ConfirmStep extends StepFlowPage implements LoadingController {

    /**
     * Shared by the click wiring and the loading methods, so the spinner shows on the button the
     * user pressed.
     */
    private LoadingButton sendButton;

    public ConfirmStep(Context context) {
        this(context, null);
    }

    public ConfirmStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConfirmStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.delete_confirm_step, this);
        sendButton = (LoadingButton) findViewById(R.id.dcs_send);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, (TextView) findViewById(R.id.dcs_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, (TextView) findViewById(R.id.dcs_subtitle));
    }

    /**
     * Each call sets a new click listener on the button, so only the Completable passed most
     * recently is called.
     */
    @Override
    public void setDoneInterface(final Completable doneInterface) {
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(final View view) {
                doneInterface.done();
            }
        });
    }

    @Override
    public void showLoading() {
        sendButton.startLoading();
    }

    @Override
    public void hideLoading(Runnable onFinish) {
        sendButton.stopLoading();
    }
}
