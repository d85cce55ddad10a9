/*
 * Hands a download to the system DownloadManager, which fetches the file in the background.
 * fileName serves both as the notification title and as the name of the file in the public
 * Downloads directory.
 */
package com.evleto.android.core.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Downloads a file to the device's Downloads folder through the system download manager, which
 * shows the progress and the finished file in a notification.
 */
public class FileDownloader {

    private FileDownloader() {}

    public static long download(Context context, String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id the DownloadManager gives this download, which identifies it in
        // later queries or removals.
        return manager.enqueue(request);
    }
}
