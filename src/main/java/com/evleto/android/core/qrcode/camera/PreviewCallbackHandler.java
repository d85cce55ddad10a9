/*
 * Delivers one camera preview frame to a Handler: arg1 is the resolution width, arg2 the height
 * and obj the raw frame bytes. The handler is dropped after one message, so setHandler must be
 * called again before each frame that is wanted.
 */
package com.evleto.android.core.qrcode.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

import com.evleto.android.core.utils.CoreUtils;

final class PreviewCallbackHandler implements Camera.PreviewCallback {

    private static final String TAG = "d";

    private final CameraManager cameraManager;
    private final boolean oneShot;
    private Handler handler;
    private int messageWhat;

    PreviewCallbackHandler(CameraManager configManager, boolean oneShot) {
        this.cameraManager = configManager;
        this.oneShot = oneShot;
    }

    void setHandler(Handler previewHandler, int previewMessage) {
        this.handler = previewHandler;
        this.messageWhat = previewMessage;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = cameraManager.getResolution();
        if (!oneShot) {
            // When oneShot is false, the callback unregisters itself on the first frame, so no
            // more frames arrive until a callback is set again.
            camera.setPreviewCallback(null);
        }
        if (handler != null) {
            handler.obtainMessage(messageWhat, cameraResolution.x,
                    cameraResolution.y, data)
                    .sendToTarget();
            handler = null;
        } else {
            CoreUtils.logDebug(TAG, "Got preview callback, but no handler for it");
        }
    }

}
