/*
 * Drives android.hardware.Camera for the scanners. start opens the camera on a surface and starts
 * the preview. From then on the scanner makes one-shot frame and focus requests, which
 * PreviewCallbackHandler and AutoFocusHandler deliver to its Handler. The previewing flag gates
 * every request, so a request made while the preview is stopped or the camera is closed does
 * nothing. stop must be given the same view that start was given, so the surface callback is
 * removed and the camera is released.
 */
package com.evleto.android.core.qrcode.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evleto.android.core.utils.CoreUtils;

import java.io.IOException;

/**
 * Drives the device camera for the code scanner: opens it on a preview surface, and hands single
 * preview frames and auto-focus results to the scanner's handler.
 */
public class CameraManager {

    private static final String TAG = "CameraManager";

    private Camera camera;
    private Point resolution;
    /**
     * True between startPreview and stopPreview; frame and focus requests are ignored while it is
     * false.
     */
    private boolean previewing;
    /**
     * One instance is reused for all requests; setHandler points it at the current handler and
     * message before each one.
     */
    private final PreviewCallbackHandler previewCallback = new PreviewCallbackHandler(this, false);
    private final AutoFocusHandler autoFocusCallback = new AutoFocusHandler();
    /**
     * Kept so that stop removes exactly this callback from the holder.
     */
    private SurfaceHolder.Callback surfaceCallback;

    /**
     * Shows the preview on the view's surface and asks for a frame to decode and a focus, now and
     * each time the surface is made again; a device without a camera is only logged.
     */
    public void start(SurfaceView view, final Handler handler, final int decodeMessage, final int focusMessage) {
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A surface made again opens the camera on the new holder. If the camera is still
                // open, openDriver only moves its display.
                start(holder, handler, decodeMessage, focusMessage);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        };
        view.getHolder().addCallback(surfaceCallback);
        // Also tried at once, for a surface that already exists; surfaceCreated covers a surface
        // made later.
        start(view.getHolder(), handler, decodeMessage, focusMessage);
    }

    private void start(SurfaceHolder holder, Handler handler, int decodeMessage, int focusMessage) {
        try {
            openDriver(holder);
            startPreview();
            requestPreviewFrame(handler, decodeMessage);
            requestAutoFocus(handler, focusMessage);
        } catch (IOException | RuntimeException e) {
            CoreUtils.logDebug(TAG, "Camera not available: " + e.getMessage());
        }
    }

    /**
     * Stops following the view's surface and gives the camera back.
     */
    public void stop(SurfaceView view) {
        view.getHolder().removeCallback(surfaceCallback);
        closeDriver();
    }

    /**
     * Opens the back camera and shows its preview on the holder's surface.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() opens the first back-facing camera and returns null on a device that
            // has none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
            // The preview size is read once, when the camera opens, and getResolution returns it
            // afterwards.
            Camera.Size size = camera.getParameters().getPreviewSize();
            resolution = new Point(size.width, size.height);
        }
        // The display is set on every call, so an open camera can move to a new surface.
        camera.setPreviewDisplay(holder);
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            autoFocusCallback.reset();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // The frame callback is detached before the preview stops, and both callbacks lose
            // their handler, so any later request has to set a handler again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    public void closeDriver() {
        if (camera != null) {
            // The preview is stopped before release, which also clears the callbacks' handlers.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The next preview frame goes to the handler as a message: width in arg1, height in arg2,
     * the frame bytes (NV21) in obj.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, message);
            // The callback is set again on each request, with the handler and message just given.
            camera.setPreviewCallback(previewCallback);
        }
    }

    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, message);
            camera.autoFocus(autoFocusCallback);
        }
    }

    public Point getResolution() {
        return resolution;
    }
}
