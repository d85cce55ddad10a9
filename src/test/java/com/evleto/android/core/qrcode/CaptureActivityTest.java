package com.evleto.android.core.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * J10: the drawer's scanner reads a table code from a camera frame, claims it and opens the
 * restaurant; a code the server doesn't know is told as the server tells it.
 */
public class CaptureActivityTest extends AppTest {

    @Before
    public void newInstall() {
        FreshCache.drop();
    }

    /** The camera of the scanner: an activity or a view driving a CameraManager. */
    public static Camera camera(Object scanner) throws Exception {
        return (Camera) field(field(scanner, "cameraManager"), "camera");
    }

    /** The camera of the scanner shows the code. */
    public static void scan(Object scanner, String code) throws Exception {
        Camera camera = camera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
    }

    @Test
    public void newDinerScansATablesCodeAndReachesItsMenu() throws Exception {
        final CaptureActivity activity = launch(CaptureActivity.class, new Intent()).get();

        scan(activity, "HTTP://QR.EXAMPLE/UNO-MITTE-T1");

        assertTrue(waitFor(activity::isFinishing));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderType.AT_TABLE, next.getSerializableExtra(IntentFactory.EXTRA_ORDER_TYPE));
        launch(RestaurantActivity.class, next);
        final CheckoutScreen session = CoreManager.getInstance().getSession();
        assertTrue(waitFor(() -> session.getPaymentMethod() != null && session.getPaymentMethod().getPrimarySeat() != null));
        assertEquals("T-l1-1", session.getPaymentMethod().getMainItem().getTransactionId());
    }

    @Test
    public void unknownCodeShowsTheServersAnswer() throws Exception {
        final CaptureActivity activity = launch(CaptureActivity.class, new Intent()).get();

        scan(activity, "HTTP://QR.EXAMPLE/NO-SUCH-CODE");

        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Unknown code NO-SUCH-CODE", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** An NV21 preview frame showing the QR code of the text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        int side = Math.min(width, height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (x < side && y < side && code.get(x, y)) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
