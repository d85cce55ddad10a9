/*
 * Full-screen scanner activity. onResume opens the camera through CameraManager, once the
 * permission is held, and the camera's frames and focus results come back as messages on this
 * activity's handler. Each frame is decoded, and until a code is found exactly one more frame is
 * requested, so only one frame is in flight. A found code stops the preview and goes to the
 * session's code dispatcher. The CODE_CLAIMED signal, subscribed only while resumed, then opens
 * the restaurant and finishes. The handling flag, cleared in onResume, keeps the frame and focus
 * loops from re-arming while a code is processed.
 */
package com.evleto.android.core.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceView;
import android.widget.Toast;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.action.Action;
import com.evleto.android.core.action.CodeResult;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.qrcode.camera.CameraManager;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The code scanner the drawer opens: shows the camera preview, decodes QR codes from its frames
 * and hands the code to the session's code dispatcher. A claimed code opens the restaurant.
 */
public class CaptureActivity extends Activity {

    private static final String TAG = "CaptureActivity";
    private static final int MSG_DECODE = 1;
    private static final int MSG_FOCUS = 2;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 6;

    private final CameraManager cameraManager = new CameraManager();
    private SurfaceView surfaceView;
    /**
     * True from a scanned code until the dispatcher reports an error or the activity resumes
     * again. While it is set, neither the frame loop nor the focus loop re-arms itself.
     */
    private boolean handling;

    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_DECODE) {
                // CameraManager puts the frame bytes in obj and the width and height in arg1 and
                // arg2.
                String code = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                if (code != null) {
                    onCodeScanned(code);
                } else if (!handling) {
                    // Each undecoded frame asks for exactly one more, which keeps a single frame
                    // in flight.
                    cameraManager.requestPreviewFrame(handler, MSG_DECODE);
                }
            } else if (msg.what == MSG_FOCUS && !handling) {
                // Each focus result requests the next focus, so the camera keeps refocusing while
                // the preview runs.
                cameraManager.requestAutoFocus(handler, MSG_FOCUS);
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so that a scanner returning after a handled code scans again.
        handling = false;
        // A new install is asked first; once allowed, the camera opens as the scanner resumes.
        if (!askForCamera(this)) {
            cameraManager.start(surfaceView, handler, MSG_DECODE, MSG_FOCUS);
        }
        // Subscribed under TAG, the key onPause unsubscribes with, so the listener lives only
        // while the activity is resumed.
        CoreManager.getInstance().getSession().getConfig().subscribe(EventType.CODE_CLAIMED, TAG, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType evt, Object... data) {
                // The signal may carry the order type as its first item; without one, null is
                // passed on.
                OrderType orderType = data.length > 0 ? (OrderType) data[0] : null;
                openRestaurant(orderType);
            }
        });
    }

    @Override
    protected void onPause() {
        // Both the claim listener and the camera are dropped on pause; onResume sets both up
        // again.
        CoreManager.getInstance().getSession().getConfig().unsubscribe(EventType.CODE_CLAIMED, TAG);
        cameraManager.stop(surfaceView);
        super.onPause();
    }

    /**
     * Refused the camera, the scanner closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which is what an interrupted request gives, counts as refused. A
        // granted answer needs nothing here: the camera opens in the onResume that follows the
        // permission dialog.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            finish();
        }
    }

    /**
     * Returns true when the camera is not allowed yet, asking for it: the answer comes to the
     * activity's onRequestPermissionsResult.
     */
    static boolean askForCamera(Activity activity) {
        // Shared with QrCodeScanner. CAMERA_PERMISSION_REQUEST_CODE lets each host recognise the
        // answer in its onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        return true;
    }

    /**
     * The text of the QR code in an NV21 frame, or null when the frame holds none.
     */
    static String decode(byte[] frame, int width, int height) {
        if (frame == null) {
            return null;
        }
        // The crop is the whole frame (offset 0,0 at full width and height), and false means the
        // image is not mirrored. ZXing reads only the luminance plane, which is the first
        // width*height bytes of an NV21 frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            // Any ReaderException (no code found, bad checksum, bad format) gives null, so the
            // caller asks for another frame.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void onCodeScanned(String code) {
        // Set before the dispatch, so that frame or focus messages already queued do not re-arm
        // their loops.
        handling = true;
        // Stopping the preview also detaches the frame callback and clears both callbacks'
        // handlers in CameraManager.
        cameraManager.stopPreview();
        CoreUtils.logDebug(TAG, "Code scanned: " + code);
        CoreManager.getInstance().getSession().getCodeDispatcher().dispatch(new CodeResult(code), null, new Action.ProcessingCallback() {
            // Success needs nothing here: the preview stays stopped, and the CODE_CLAIMED listener
            // moves the user on.
            @Override
            public void onProcessingFinished(boolean handled) {
            }

            @Override
            public void onProcessingError(ApiException e) {
                // A code the server refused shows the server's answer (its error carries no type).
                Toast.makeText(CaptureActivity.this,
                        (e.getErrorType() == ErrorType.ILLEGAL_CODE_ERROR) ? getString(R.string.error_code_notSupported)
                                : e.getErrorType() == null ? e.getMessage() : getString(R.string.error_serverDown),
                        Toast.LENGTH_SHORT).show();
                // An illegal code shows the not-supported text, a typed server error shows the
                // server-down text, and an untyped one shows its own message. Afterwards handling
                // is cleared, the preview restarts and one frame is requested, so scanning resumes
                // behind the toast.
                handling = false;
                cameraManager.startPreview();
                cameraManager.requestPreviewFrame(handler, MSG_DECODE);
            }
        });
    }

    private void openRestaurant(OrderType orderType) {
        // The branch is built from the primary order's product, found by the restaurant's location
        // id, together with the session's selected address. The extras mark the code as claimed
        // and the opening as not a join.
        CheckoutScreen session = CoreManager.getInstance().getSession();
        Restaurant restaurant = session.getPrimaryOrder();
        Intent intent = IntentFactory.createRestaurantIntent(this, new Branch(restaurant.findProductByKey(restaurant.getLocationId()), restaurant),
                session.getTotals().getSelectedAddress(), orderType, null);
        intent.putExtra("code_claimed", true);
        intent.putExtra("from_join", false);
        startActivity(intent);
        // Finishing takes the scanner off the back stack, so Back from the restaurant does not
        // return to it.
        finish();
    }
}
