/*
 * Sends text with ACTION_SEND as text/plain through the system chooser, and shows the exception's
 * message as a toast when no activity can take it.
 */
package com.evleto.android.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Sharing text through the apps that accept it.
 */
public class ShareUtils {

    private ShareUtils() {}

    public static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // A null title leaves the chooser with the system's default title.
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
