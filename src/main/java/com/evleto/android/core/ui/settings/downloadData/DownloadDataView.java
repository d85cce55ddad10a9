/*
 * Shows one settings row whose label, status and link texts and click actions depend on a
 * three-value DownloadDataState. setController adopts the controller's current state, and every
 * setState rewires the click listeners so that they call back into the controller to start,
 * cancel, download or delete. While the state is GENERATING, the view polls the controller once a
 * second through refreshState and observeState and reapplies whatever comes back, so polling
 * continues as long as each poll succeeds and still returns GENERATING. A download click first
 * asks for the password when the controller reports one that is not yet verified.
 */
package com.evleto.android.core.ui.settings.downloadData;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class DownloadDataView extends FrameLayout {

    /**
     * Lifecycle of an export: nothing generated yet, generation in progress, then a file that can
     * be downloaded or deleted.
     */
    public enum DownloadDataState {
        READY_TO_GENERATE,
        GENERATING,
        READY_TO_DOWNLOAD
    }

    private TextView label;
    private TextView status;
    private TextView link;
    private TextView statusSeparator;

    /**
     * Null until setController; every listener checks it, so clicks before then do nothing.
     */
    private DownloadDataController controller;
    private DownloadDataState state;
    /**
     * The one poll this view has queued; it is kept so that entering GENERATING again can remove
     * the earlier poll, leaving at most one queued.
     */
    private Runnable refreshRunnable = null;

    public DownloadDataView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflate view
        inflate(context, R.layout.download_data_view, this);
        label = (TextView) findViewById(R.id.ddv_label);
        status = (TextView) findViewById(R.id.ddv_status);
        link = (TextView) findViewById(R.id.ddv_link);
        statusSeparator = (TextView) findViewById(R.id.ddv_status_separator);

        Dimens.INSTANCE.underline(link);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, label, status, statusSeparator);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, link);
        // Initial look before any controller exists: the start-generating link, whose clicks are
        // ignored until setController.
        setState(DownloadDataState.READY_TO_GENERATE);
    }

    public void setController(DownloadDataController controller) {
        this.controller = controller;
        // Syncs to the controller right away; if the controller reports GENERATING, polling starts
        // here.
        setState(controller.getState());
    }

    public void setState(DownloadDataState state) {
        this.state = state;
        // state must not be null, because switching on a null enum throws NullPointerException.
        switch (this.state) {
            case READY_TO_GENERATE:
                Dimens.INSTANCE.removeUnderline(label);

                // Only the label and the start link remain visible in this state.
                status.setVisibility(GONE);
                statusSeparator.setVisibility(GONE);

                link.setText(getResources().getString(R.string.settings_downloadData_startGeneratingLink));
                link.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        if (null != controller) {
                            controller.onStartGenerating();
                        }
                    }
                });
                break;
            case GENERATING:
                Dimens.INSTANCE.removeUnderline(label);
                Dimens.INSTANCE.removeUnderline(status);
                // Drops the delete-confirmation listener left over from READY_TO_DOWNLOAD, so the
                // "generating" text is not clickable.
                status.setOnClickListener(null);

                statusSeparator.setVisibility(VISIBLE);
                status.setVisibility(VISIBLE);
                status.setText(getResources().getString(R.string.settings_downloadData_generatingLabel));

                link.setText(getResources().getString(R.string.misc_cancel));
                link.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        if (null != controller) {
                            controller.onCancelGenerating();
                        }
                    }
                });

                // Each poll comes back here through setState, so without this removal repeated
                // GENERATING updates would stack several pending polls.
                if (null != refreshRunnable) {
                    removeCallbacks(refreshRunnable);
                }
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        refreshState();
                    }
                };
                // 1000 ms gives one poll per second; the runnable is posted on this view, so
                // refreshState runs on the UI thread.
                postDelayed(refreshRunnable, 1000);
                break;
            case READY_TO_DOWNLOAD:
                // In this state the status text becomes an underlined delete link.
                status.setText(getResources().getString(R.string.settings_downloadData_deleteDataLink));
                status.setVisibility(VISIBLE);
                statusSeparator.setVisibility(VISIBLE);
                Dimens.INSTANCE.underline(status);

                link.setText(getResources().getString(R.string.settings_downloadData_downloadFileLink));
                link.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        if (null != controller) {
                            // Only a password that exists and is unverified blocks the download;
                            // without a password, the download starts at once.
                            if (!controller.isPasswordVerified() && controller.hasPassword()) {
                                controller.onRequestPassword();
                                return;
                            }

                            // Passes false here, while DownloadFlowView passes true after a
                            // successful password check.
                            controller.onDownloadData(false);
                        }
                    }
                });
                status.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        if (null != controller) {
                            // Deleting needs confirmation: the first listener calls onDeleteData
                            // and the second does nothing, so the state stays as it is.
                            ConfirmDialog dialog = new ConfirmDialog(getContext(),
                                    R.string.settings_downloadData_deleteGeneratedFile_title,
                                    R.string.settings_downloadData_deleteGeneratedFile_message,
                                    R.string.misc_cancel,
                                    R.string.misc_ok,
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            controller.onDeleteData();
                                        }
                                    },
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Do nothing
                                        }
                                    }
                            );
                            dialog.show();
                        }
                    }
                });
                break;
        }
    }

    // Ask the controller for the current state and show it
    private void refreshState() {
        if (null != controller) {
            controller.observeState().continueWith(new Continuation<DownloadDataState, Void>() {
                @Override
                public Void then(Task<DownloadDataState> task) {
                    // A faulted or cancelled poll leaves the state untouched and queues no further
                    // poll, so polling stops until GENERATING is set again.
                    if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                        setState(task.getResult());
                    }
                    return null;
                }
            });
        }
    }
}
