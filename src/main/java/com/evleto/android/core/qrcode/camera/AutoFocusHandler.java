/*
 * Relays each camera auto-focus result to a Handler as a one-time message whose obj is the boxed
 * success flag, delayed by a growing interval. Call setHandler before every focus request, because
 * onAutoFocus drops the handler after one use; reset restarts the delay sequence.
 */
package com.evleto.android.core.qrcode.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.evleto.android.core.utils.CoreUtils;

final class AutoFocusHandler implements Camera.AutoFocusCallback {

    private static final String TAG = "a";

    private int messageWhat;
    private int focusCount = 0;
    private Handler handler;

    void setHandler(Handler handler, int messageWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    void reset() {
        this.focusCount = 0;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            Message message = handler.obtainMessage(messageWhat, success);
            handler.sendMessageDelayed(message, computeDelay(focusCount));
            focusCount++;
            // Cleared so that a late or repeated callback only logs and never posts a second
            // message.
            handler = null;
        } else {
            CoreUtils.logDebug(TAG, "Got auto-focus callback, but no handler for it");
        }
    }

    // Each further focus attempt waits one second longer
    private long computeDelay(int focusCount) {
        // After reset the first callback waits 1000 ms, the second 2000 ms and the third 3000 ms.
        return 1000L * (focusCount + 1);
    }

}
