/*
 * Shows toasts pinned to the top of the screen and pushed down by the status bar height from
 * DisplayUtils.
 */
package com.evleto.android.core.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Utility methods for showing Toast messages.
 */
public class ToastUtils {

    public static void showTopToast(Context c, CharSequence message) {
        int statusBarHeight = DisplayUtils.getStatusBarHeight(c);
        int yOffset = statusBarHeight;

        Toast toast = Toast.makeText(c, message, Toast.LENGTH_LONG);
        // A long-duration toast, centred horizontally, with the y offset equal to the status bar
        // height.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        toast.show();
    }

    public static void showCustomToast(Context c, View v, int toastDuration, int customOffset) {
        int statusBarHeight = DisplayUtils.getStatusBarHeight(c);
        // The custom offset is added below the status bar, so a 24 px bar and an offset of 10 give
        // 34.
        int yOffset = customOffset + statusBarHeight;

        Toast toast = new Toast(c);
        toast.setDuration(toastDuration);
        toast.setView(v);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, yOffset);
        toast.show();
    }
}
