/*
 * Computes the floating cart's screen point once, at construction. It uses the position of the
 * rm_floating_cart view inside the given container, or else a bottom-right default set half a cart
 * size plus a margin in from the edges.
 */
package com.evleto.android.core.ui.widgets;

import android.graphics.Point;
import android.view.ViewGroup;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;

public class FloatingCartPositioner {

    private Point position;

    public FloatingCartPositioner(ViewGroup container) {

        // With a screen height of 1920 px, an fc_size of 112 and a large_margin of 32, this gives
        // 1920 - 56 - 32 = 1832. x is found the same way from the screen width and main_margin.
        final int defaultY = DisplayUtils.getScreenHeight() - container.getResources().getDimensionPixelSize(R.dimen.fc_size)/ 2 - container.getResources().getDimensionPixelSize(R.dimen.large_margin);
        final int defaultX = CoreUtils.getScreenWidth() - container.getResources().getDimensionPixelSize(R.dimen.fc_size) / 2 - container.getResources().getDimensionPixelSize(R.dimen.main_margin);

        // fall back to the bottom-right corner when the cart position is unknown
        position = DisplayUtils.getViewPosition(container, R.id.rm_floating_cart);
        // A zero on either axis triggers the fallback, so both coordinates are replaced even when
        // only one of them is zero.
        if (position.x == 0 || position.y == 0) {
            position = new Point(defaultX, defaultY);
        }
    }

    public Point getPosition() {
        return position;
    }
}
