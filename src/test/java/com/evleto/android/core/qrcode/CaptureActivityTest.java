package com.evleto.android.core.qrcode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * J10: the drawer's scanner reads a table code from a camera frame, claims it and opens the
 * restaurant.
 */
public class CaptureActivityTest extends AppTest {

    @Test
    public void codeInAPreviewFrameIsClaimed() throws Exception {
        // A claimed code opens the restaurant for a signed-in diner only (BaseAction.claimTable).
        signUpDiner();
        final CaptureActivity activity = launch(CaptureActivity.class, new Intent()).get();
        Camera camera = (Camera) field(field(activity, "cameraManager"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowOf(camera).invokePreviewCallback(frame("HTTP://QR.EXAMPLE/UNO-MITTE", size.width, size.height));

        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("code_claimed", false));
        assertTrue(CoreManager.getInstance().getSession().getPrimaryOrder().getCodeClaimed().endsWith("UNO-MITTE"));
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
