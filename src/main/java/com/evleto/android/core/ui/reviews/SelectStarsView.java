/*
 * Shows a card with a title, a row of stars and a dismiss label that slides up from below the
 * screen to a computed resting Y. setSlideOffset can collapse it as the offset goes from 0 to 1.
 * oneTimeInit must run first: it binds the star listener, measures the title, container and
 * dismiss heights, and derives offsetY from the placement. slideIn, slideOut and setSlideOffset
 * all work from those stored values, and any later oneTimeInit call is ignored.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class SelectStarsView extends FrameLayout {

    private ViewGroup container;
    private StarsWidget starsWidget;
    private TextView titleView;
    private TextView dismissView;

    private int totalHeight;
    private int topHeight;
    private int bottomHeight;
    private int viewHeight;

    /**
     * Resting Y of the container; oneTimeInit only computes it while it is still zero, so a
     * nonzero value is kept.
     */
    private int offsetY;

    private boolean initialized = false;

    public SelectStarsView(Context context) {
        this(context, null);
    }

    public SelectStarsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectStarsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.select_stars_view, this);

        container = (ViewGroup) findViewById(R.id.ssv_container);
        titleView = (TextView) findViewById(R.id.ssv_title);
        dismissView = (TextView) findViewById(R.id.ssv_dismis);
        starsWidget = (StarsWidget) findViewById(R.id.ssv_stars);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, titleView, dismissView);
    }

    public void oneTimeInit(String title, Placement placement, StarsWidget.StarRatingListener managerRef,
                            OnClickListener dismissListener, int viewHeight) {
        if (initialized) {
            return;
        }

        initialized = true;
        int padding = getResources().getDimensionPixelSize(R.dimen.large_margin);
        // An extra quarter of the margin, using integer division: a padding of 32 gives 40.
        int padding2 = padding + padding / 4;

        starsWidget.bind(managerRef, 0);

        titleView.setText(title);
        this.viewHeight = viewHeight;

        // Height of the title wrapped at screen width minus both side paddings, plus one padding.
        topHeight = DisplayUtils.getTextHeight(titleView, Dimens.INSTANCE.getScreenWidth() - padding * 2)
                + padding;
        totalHeight = DisplayUtils.getViewHeight(container);
        bottomHeight = DisplayUtils.getViewHeight(dismissView);

        if (placement == Placement.BOTTOM) {
            // The card rests flush with the bottom of the given height: viewHeight 1000 and
            // totalHeight 400 give offsetY 600.
            offsetY = offsetY == 0 ? viewHeight - totalHeight : offsetY;
        } else if (placement == Placement.BOTTOM_NO_HEADER) {
            // The dismiss label's height is swapped for padding2, and INVISIBLE keeps that space
            // reserved while hiding the text.
            totalHeight = totalHeight - bottomHeight + padding2;
            offsetY = offsetY == 0 ? viewHeight - totalHeight : offsetY;
            dismissView.setVisibility(INVISIBLE);
            dismissView.getLayoutParams().height = padding2;
            // Collapsing removes 2dp less than the space reserved for the label.
            bottomHeight = padding2 - Dimens.INSTANCE.dpToPx(2);
        } else {
            totalHeight = totalHeight - bottomHeight + padding2;
            // Centred: viewHeight 1000 and totalHeight 400 give offsetY 300.
            offsetY = offsetY == 0 ?  (viewHeight - totalHeight) / 2: offsetY;
            dismissView.setVisibility(INVISIBLE);
            dismissView.getLayoutParams().height = padding2;
            bottomHeight = padding2;
        }

        dismissView.setOnClickListener(dismissListener);
        slideIn();
    }

    public void slideIn() {
        // Starting at the screen height puts the card below the visible area before it animates up
        // to offsetY.
        container.setY(Dimens.INSTANCE.getScreenHeight());
        container.animate()
                .y(offsetY)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .start();
    }

    public void slideOut() {
        container.animate()
                .y(Dimens.INSTANCE.getScreenHeight())
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .start();
    }

    public void setSlideOffset(float offset) {
        // At offset 0 the card sits at offsetY, and at 1 it is at minus topHeight. With offsetY
        // 600, topHeight 100 and offset 0.5, translation is 350 and Y is 250.
        float translation = offset * (topHeight + offsetY);
        container.setY(offsetY - translation);

        Log.d("SSV", "offset: " + offset + " translation: " + translation + " y: " + (offsetY - translation) + " initialY: " + offsetY
                + " topHeight: " + topHeight);

        starsWidget.setSizeOffset(1 - offset);
        dismissView.setHeight((int)((1 - offset) * bottomHeight));

        // The title fades twice as fast as the slide and is fully transparent from offset 0.5.
        titleView.setAlpha(1f - 2 * offset);
    }

    /**
     * Container height without the title and dismiss areas, which is what stays visible when fully
     * collapsed.
     */
    public int getTopHeight() {
        return totalHeight - topHeight - bottomHeight;
    }

    public int getStarsReview() {
        return starsWidget.getStarsReview();
    }

    public void setStarsInteractive(boolean interactive) {
        starsWidget.setStarsEnabled(interactive);
    }

    public enum Placement {
        MIDDLE,
        BOTTOM,
        BOTTOM_NO_HEADER,

    }

}
