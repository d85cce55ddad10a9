/*
 * Contract between the download-data views and whatever drives data export: the views report user
 * actions to it and read or poll the export state through it.
 */
package com.evleto.android.core.ui.settings.downloadData;

import bolts.Task;

public interface DownloadDataController {
    void onDownloadData(boolean checkPassword);

    void onDeleteData();

    void onCancelGenerating();

    void onStartGenerating();

    boolean isPasswordVerified();

    boolean hasPassword();

    void onRequestPassword();

    Task<Boolean> checkPassword(String password);

    Task<DownloadDataView.DownloadDataState> observeState();

    DownloadDataView.DownloadDataState getState();

    void finishFlow();
}
