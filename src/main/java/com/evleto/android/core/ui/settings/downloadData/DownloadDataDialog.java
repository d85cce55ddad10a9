/*
 * Full-screen white dialog that hosts a DownloadFlowView, passes the controller to that flow and
 * sends back presses to the flow before closing itself. startFlow must run before the flow is
 * used, because the flow's setup reads the controller immediately. The close button shuts the
 * dialog whatever screen the flow is on.
 */
package com.evleto.android.core.ui.settings.downloadData;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class DownloadDataDialog extends BaseDialog {
    private DownloadFlowView flowView;

    public DownloadDataDialog(Context context) {
        this(context, null);
    }

    public DownloadDataDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadDataDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.WHITE);
        LayoutInflater.from(context).inflate(R.layout.download_data_dialog, this);

        flowView = (DownloadFlowView) findViewById(R.id.dad_download_data);

        setDisableBackKeyHandling(true);
        findViewById(R.id.dad_close).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                close();
            }
        });
    }

    /**
     * The flow's screen list depends on passwordVerified, so pass the same value the controller
     * would report.
     */
    public void startFlow(DownloadDataController controller, boolean passwordVerified) {
        flowView.setup(controller, passwordVerified);
    }

    /**
     * The press is always reported as handled: either the flow took it, or the dialog closes.
     */
    public boolean handleBack() {
        if (!flowView.goBack()) {
            close();
        }
        return true;
    }

}
