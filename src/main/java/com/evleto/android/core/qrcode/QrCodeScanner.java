/*
 * Scanner view laid over a host screen. show attaches it and starts the camera, and scan returns a
 * Bolts task that onCode completes. Frames are decoded with CaptureActivity.decode in the same
 * one-frame-at-a-time handler loop. The host must call scan before a code can be used, because
 * onCode drops codes while result is null. The host must also pass the camera permission answer to
 * onPermissionsResult. Leaving the window always releases the camera.
 */
package com.evleto.android.core.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.action.ScanType;
import com.evleto.android.core.model.ItemCatalog;
import com.evleto.android.core.qrcode.camera.CameraManager;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

/**
 * Reads a QR code over a screen and turns it into the result of the scan: for a hotel code the
 * hotel, in the "Hotel" extra. It shows the camera preview and decodes its frames as
 * CaptureActivity does.
 */
public class QrCodeScanner extends LinearLayout {

    private static final int MSG_DECODE = 1;
    private static final int MSG_FOCUS = 2;

    private final CameraManager cameraManager = new CameraManager();
    private final SurfaceView surfaceView;
    /**
     * Completion source of the pending scan. It is replaced on each scan call and finished by
     * onCode or handleBack.
     */
    private Task<Intent>.TaskCompletionSource result;
    /**
     * Read in onCode to decide whether the code is looked up as a hotel.
     */
    private ScanType type;
    /**
     * Created for each hotel lookup; its token is handed to fetchHotelInfo.
     */
    private CancellationTokenSource cancellationTokenSource;

    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_DECODE) {
                String code = CaptureActivity.decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                if (code != null) {
                    onCode(code);
                } else {
                    // There is no handling flag here. After onCode stops the preview,
                    // requestPreviewFrame does nothing because CameraManager is no longer
                    // previewing, and that ends the loop.
                    cameraManager.requestPreviewFrame(handler, MSG_DECODE);
                }
            } else if (msg.what == MSG_FOCUS) {
                cameraManager.requestAutoFocus(handler, MSG_FOCUS);
            }
            return true;
        }
    });

    public QrCodeScanner(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void show(ViewGroup parent) {
        // CheckoutActivity finds the scanner as the last child of its content view when the
        // permission answer arrives, so the parent must be that view.
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A new install is asked first: the activity hands the answer to onPermissionsResult.
        if (!CaptureActivity.askForCamera((Activity) getContext())) {
            cameraManager.start(surfaceView, handler, MSG_DECODE, MSG_FOCUS);
        }
    }

    /**
     * Allowed the camera, it opens; refused, the scanner closes as Back closes it.
     */
    public void onPermissionsResult(boolean granted) {
        if (granted) {
            cameraManager.start(surfaceView, handler, MSG_DECODE, MSG_FOCUS);
        } else {
            handleBack();
        }
    }

    /** The camera is given back once the scanner leaves the screen. */
    @Override
    protected void onDetachedFromWindow() {
        cameraManager.stop(surfaceView);
        super.onDetachedFromWindow();
    }

    /**
     * The task ends with the scan's result once a code is read; a hotel code that the server does
     * not know ends it with the error.
     */
    public Task<Intent> scan(ScanType type) {
        this.type = type;
        // A new source on each call; the returned task ends through onCode or handleBack.
        result = Task.create();
        return result.getTask();
    }

    /**
     * Back while the scanner shows: it leaves the screen, which gives the camera back, and the scan
     * ends cancelled. False once it has left.
     */
    public boolean handleBack() {
        if (getParent() == null) {
            return false;
        }
        ((ViewGroup) getParent()).removeView(this);
        // Removing the view runs onDetachedFromWindow, which releases the camera before the task
        // is cancelled.
        result.setCancelled();
        return true;
    }

    private void onCode(final String code) {
        // With no scan requested, the code is dropped and the frame loop is not re-armed.
        if (result == null) {
            return;
        }
        cameraManager.stopPreview();
        // Removing the view releases the camera through onDetachedFromWindow. The check covers a
        // scanner that has already been taken off the screen.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        final Intent intent = new Intent();
        // The raw code always goes in the "Code" extra; only a hotel scan adds the "Hotel" extra
        // as well.
        intent.putExtra("Code", code);
        if (type != ScanType.HOTEL) {
            result.setResult(intent);
            return;
        }
        cancellationTokenSource = new CancellationTokenSource();
        CoreManager.getInstance().getSession().getHotelService().fetchHotelInfo(code, cancellationTokenSource.getToken())
                .continueWith(new Continuation<ItemCatalog, Void>() {
                    @Override
                    public Void then(Task<ItemCatalog> task) {
                        if (task.isFaulted()) {
                            // A cancelled lookup is not faulted, so it ends the scan with a null
                            // "Hotel" extra instead of an error.
                            result.setError(task.getError());
                        } else {
                            intent.putExtra("Hotel", task.getResult());
                            result.setResult(intent);
                        }
                        return null;
                    }
                });
    }
}
