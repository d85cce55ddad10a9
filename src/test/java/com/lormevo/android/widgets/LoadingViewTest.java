/*
 * Builds a LoadingView in code with hasDarkLoading set to false and checks its light look and its
 * spinner animation. Native graphics mode is used so the drawable's bitmap holds real pixels that
 * can be sampled. startLoading and stopLoading are expected to add and remove the circle's
 * animation and to flip isLoading to match.
 */
package com.lormevo.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingViewTest {

    @Test
    public void lightAttributeTintsTheSpinnerWhiteAndLoadingTurnsItOnAndOff() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hasDarkLoading, "false")
                .build();
        LoadingView view = new LoadingView(RuntimeEnvironment.getApplication(), attrs);

        // The circle is added after the fork; the light look is the dark ring tinted white.
        ImageView circle = (ImageView) view.getChildAt(1);
        Bitmap ring = ((BitmapDrawable) circle.getDrawable()).getBitmap();
        // The point at 24,6 lies on the ring, so a white pixel there shows the tint was applied.
        assertEquals(Color.WHITE, ring.getPixel(24, 6));

        view.startLoading();
        assertTrue(view.isLoading());
        assertNotNull(circle.getAnimation());

        view.stopLoading();
        assertFalse(view.isLoading());
        // Stopping clears the animation rather than only pausing it, so getAnimation returns null.
        assertNull(circle.getAnimation());
    }
}
