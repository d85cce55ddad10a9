/*
 * Drives CaptureActivity, and any other owner of a camera manager, under Robolectric. The camera
 * permission question is answered by hand, a QR code drawn by ZXing is fed in as a preview frame,
 * and each test then checks what the activity starts, toasts or finishes. The static helpers
 * camera, scan and answerCamera are shared with the checkout tests, which call them on the scanner
 * view inside the address step. They reach the camera by reflection through the private fields
 * cameraManager and camera, so those names must stay as they are. Before each test the cache is
 * dropped, so every test begins from an empty cache.
 */
package com.evleto.android.core.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.evleto.android.AppTest;
import com.evleto.android.FreshCache;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.restaurant.RestaurantActivity;
import com.evleto.android.core.utils.IntentFactory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The drawer's scanner reads a table code from a camera frame, claims it and opens the
 * restaurant; a code the server doesn't know is told as the server tells it. A new install is
 * asked for the camera first; refused, the scanner closes.
 */
public class CaptureActivityTest extends AppTest {

    @Before
    public void newInstall() {
        FreshCache.drop();
    }

    /** The camera of the scanner: an activity or a view driving a CameraManager. */
    public static Camera camera(Object scanner) throws Exception {
        // Makes two reflective reads: first the scanner's cameraManager field, then that manager's
        // camera field. The result is null while the manager holds no open camera, and the tests
        // use that null to tell that the camera has not opened.
        return (Camera) field(field(scanner, "cameraManager"), "camera");
    }

    /** The camera of the scanner shows the code. */
    public static void scan(Object scanner, String code) throws Exception {
        Camera camera = camera(scanner);
        // The frame is built at the preview size the camera's parameters report, so its width and
        // height match what the frame's reader is told. scan throws a NullPointerException if the
        // camera has not opened yet.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Robolectric's shadow camera hands the bytes to whatever preview callback the scanner
        // registered on it, the way a real frame arrives.
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
    }

    /**
     * The diner answers the phone's question about the camera, which the activity asked: the answer
     * comes back to the activity as the phone's question screen gives it.
     */
    public static void answerCamera(Activity activity, boolean allow) {
        // Robolectric records the permission request as an activity started for result with the
        // platform's REQUEST_PERMISSIONS action. This call takes that request off the queue, so a
        // second request is read by the next call.
        ShadowActivity.IntentForResult question = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", question.intent.getAction());
        String[] asked = question.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The request must name exactly one permission, the camera; asking for more or for none
        // fails here.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked));
        if (allow) {
            // The grant is recorded on the application before the result is delivered, so a
            // permission check made while the activity handles the result already sees the camera
            // allowed.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // The result holds the names that were asked for and one grant code per name, in the same
        // order, which is the layout the platform's permission screen returns.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // RESULT_OK is sent whether the answer is yes or no; a refusal shows only in the results
        // array.
        shadowOf(activity).receiveResult(question.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void newDinerScansATablesCodeAndReachesItsMenu() throws Exception {
        ActivityController<CaptureActivity> scanner = launch(CaptureActivity.class, new Intent());
        final CaptureActivity activity = scanner.get();
        // a new install: the camera opens once the diner allows it (the question showed over the scanner)
        assertNull(camera(activity));
        // The pause before the answer and the resume after it follow the question screen covering
        // the activity and going away; the camera has to be open after the resume, or scan fails
        // on a null camera.
        scanner.pause();
        answerCamera(activity, true);
        scanner.resume();

        // The scanned text carries the table code UNO-MITTE-T1 after the host. The scanner has to
        // claim it and finish.
        scan(activity, "HTTP://QR.EXAMPLE/UNO-MITTE-T1");

        // isFinishing becomes true once the code has been claimed and the next screen started, so
        // waiting on it also waits for the server's reply.
        assertTrue(waitFor(activity::isFinishing));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The intent that was started asks for an order at the table, which the restaurant screen
        // launched next acts on.
        assertEquals(OrderType.AT_TABLE, next.getSerializableExtra(IntentFactory.EXTRA_ORDER_TYPE));
        launch(RestaurantActivity.class, next);
        final CheckoutScreen session = CoreManager.getInstance().getSession();
        // The payment method and its primary seat are filled in asynchronously after the
        // restaurant screen starts, so the transaction id is read only once both exist; reading it
        // earlier would throw a NullPointerException.
        assertTrue(waitFor(() -> session.getPaymentMethod() != null && session.getPaymentMethod().getPrimarySeat() != null));
        assertEquals("T-l1-1", session.getPaymentMethod().getMainItem().getTransactionId());
    }

    @Test
    public void refusedTheCameraTheScannerCloses() throws Exception {
        CaptureActivity activity = launch(CaptureActivity.class, new Intent()).get();

        // There is no pause or resume here: the refusal alone must finish the activity, and this
        // is checked at once, without waiting.
        answerCamera(activity, false);

        assertTrue(activity.isFinishing());
        assertNull(camera(activity));
    }

    @Test
    public void unknownCodeShowsTheServersAnswer() throws Exception {
        // The permission is granted before launch, so no question is asked and the camera opens
        // straight away; without the grant, scan would throw on a null camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final CaptureActivity activity = launch(CaptureActivity.class, new Intent()).get();

        scan(activity, "HTTP://QR.EXAMPLE/NO-SUCH-CODE");

        // The toast arrives asynchronously, after the server's reply. Its text is the server's
        // message carrying the code from the scanned text.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Unknown code NO-SUCH-CODE", ShadowToast.getTextOfLatestToast());
        // An unknown code leaves the scanner running instead of finishing it.
        assertFalse(activity.isFinishing());
    }

    /** An NV21 preview frame showing the QR code of the text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // A QR code is square, so its side is the shorter side of the frame; a 640×480 preview
        // gives a 480×480 code.
        int side = Math.min(width, height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // The NV21 layout is width×height luminance bytes followed by interleaved chroma at half
        // the resolution in each direction, so 1.5 bytes per pixel; 640×480 gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // A fill of 128 makes every chroma byte neutral, which is grey. Only the luminance plane
        // is drawn over next, so the image has no colour.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luminance is 0 (black) where a module of the matrix is set inside the top-left
                // square, and 255 (white) everywhere else, including the strip beside the square
                // when the frame is wider than it is tall.
                frame[y * width + x] = (x < side && y < side && code.get(x, y)) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * of the owner throws NoSuchFieldException. setAccessible opens a private field to the read.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
