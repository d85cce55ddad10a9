/*
 * White dialog that hosts the delete-account step flow and sends close requests through it first.
 * setPresenter hands the presenter to the embedded view, which builds its screen order from it.
 */
package com.evleto.android.core.ui.settings.deleteAccount;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class DeleteAccountDialog extends BaseDialog {

    private DeleteAccountView deleteAccountView;

    public DeleteAccountDialog(Context context) {
        this(context, null);
    }

    public DeleteAccountDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteAccountDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.WHITE);
        LayoutInflater.from(context).inflate(R.layout.delete_account_dialog, this);

        deleteAccountView = (DeleteAccountView) findViewById(R.id.dad_delete_account);
        setDisableBackKeyHandling(true);
        findViewById(R.id.dad_close).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(final View view) {
                // The close button lets the view react first; on the final message screen the view
                // reports completion to the presenter and the dialog stays open.
                if (!deleteAccountView.handleBack()) {
                    close();
                }
            }
        });
    }

    public void setPresenter(DeleteAccountPresenter deletePresenter) {
        deleteAccountView.showPresenter(deletePresenter);
    }

    /**
     * Closes only when goBack reports no step back; returns true in every case, so the caller
     * treats the back press as consumed.
     */
    public boolean handleBack() {
        if (!deleteAccountView.goBack()) {
            close();
        }
        return true;
    }

}
