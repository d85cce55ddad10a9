/*
 * Five-star rating control. Tapping star n selects stars 1 through n and reports n to a listener.
 * bind must run before use, because it sets the listener and the click handlers, applies the
 * starting rating and scales the widget. The rating field and each star's selected state are kept
 * in step by setRating and highlightStars. Those two also back the read-back and enable methods.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;

public class StarsWidget extends FrameLayout {
    /**
     * Called with the tapped star's index, from 1 to 5.
     */
    public interface StarRatingListener {
        void onRatingChanged(int rating);
    }
    private View starOne;
    private View starTwo;
    private View starThree;
    private View starFour;
    private View starFive;
    /**
     * Stays 0 until bind sets it.
     */
    private int rating;
    private StarRatingListener listener;

    public StarsWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarsWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.stars_widget, this);

        starOne = findViewById(R.id.sw_one);
        starTwo = findViewById(R.id.sw_two);
        starThree = findViewById(R.id.sw_three);
        starFour = findViewById(R.id.sw_four);
        starFive = findViewById(R.id.sw_five);

        // Stars are only shrunk on screens narrower than 500 px. Wider screens keep the widths
        // from the layout.
        if(CoreUtils.getScreenWidth() < 500) {
            // Each star gets a fifth of the screen minus the padding. For example, a 480 px screen
            // with 16 px padding gives 96 − 16 = 80 px.
            int width = CoreUtils.getScreenWidth() / 5 - getResources().getDimensionPixelSize(R.dimen.rf_star_padding);

            starOne.getLayoutParams().width = width;
            starTwo.getLayoutParams().width = width;
            starThree.getLayoutParams().width = width;
            starFour.getLayoutParams().width = width;
            starFive.getLayoutParams().width = width;

        }
    }

    /**
     * Calling bind again replaces the listener and the handlers. The new rating then overwrites
     * the old one.
     */
    public void bind(StarRatingListener listener, int rating) {
        this.listener = listener;

        starOne.setOnClickListener(new StarClickHandler(1));
        starTwo.setOnClickListener(new StarClickHandler(2));
        starThree.setOnClickListener(new StarClickHandler(3));
        starFour.setOnClickListener(new StarClickHandler(4));
        starFive.setOnClickListener(new StarClickHandler(5));

        // Sets the starting rating without notifying the listener.
        setRating(rating);
        setSizeOffset(0.9f);
    }

    /**
     * Maps an offset to a scale with ((offset + 2) / 3) × 0.9. For example, 0.9 becomes 2.9 / 3 ×
     * 0.9 ≈ 0.87 and 1 becomes 0.9, so the scale changes only a third as fast as the offset.
     */
    public void setSizeOffset(float offset) {
        offset = offset * 1f + 2f;
        offset /= 3f;
        offset *= 0.9f;
        setScaleX(offset);
        setScaleY(offset);
    }

    /**
     * Returns the last rating set by bind or by a click, or 0 before bind runs.
     */
    public int getStarsReview() { return rating; }

    /**
     * Disabled stars ignore clicks but keep their selected state.
     */
    public void setStarsEnabled(boolean enabled) {
        starOne.setEnabled(enabled);
        starTwo.setEnabled(enabled);
        starThree.setEnabled(enabled);
        starFour.setEnabled(enabled);
        starFive.setEnabled(enabled);
    }

    private void setRating(int rating) {
        this.rating = rating;
        highlightStars(rating);
    }

    /**
     * Selects stars 1 through star and clears the rest. Any value outside 1 to 5, such as 0,
     * clears all five.
     */
    private void highlightStars(int star) {
        switch (star) {
            case 1:
                starOne.setSelected(true);
                starTwo.setSelected(false);
                starThree.setSelected(false);
                starFour.setSelected(false);
                starFive.setSelected(false);
                break;
            case 2:
                starOne.setSelected(true);
                starTwo.setSelected(true);
                starThree.setSelected(false);
                starFour.setSelected(false);
                starFive.setSelected(false);
                break;
            case 3:
                starOne.setSelected(true);
                starTwo.setSelected(true);
                starThree.setSelected(true);
                starFour.setSelected(false);
                starFive.setSelected(false);
                break;
            case 4:
                starOne.setSelected(true);
                starTwo.setSelected(true);
                starThree.setSelected(true);
                starFour.setSelected(true);
                starFive.setSelected(false);
                break;
            case 5:
                starOne.setSelected(true);
                starTwo.setSelected(true);
                starThree.setSelected(true);
                starFour.setSelected(true);
                starFive.setSelected(true);
                break;
            default:
                starOne.setSelected(false);
                starTwo.setSelected(false);
                starThree.setSelected(false);
                starFour.setSelected(false);
                starFive.setSelected(false);
                break;
        }
    }

    private class StarClickHandler implements OnClickListener, OnTouchListener {
        private int starIndex;

        public StarClickHandler(int index) {
            this.starIndex = index;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            highlightStars(starIndex);

            Log.d("SW", starIndex + " action: " + motionEvent.getAction());
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                    setRating(starIndex);
                    break;

                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    highlightStars(rating);
                    break;

                default:
                    return true;
            }

            return false;
        }

        @Override
        public void onClick(View view) {
            // Guards against clicks on a disabled star, so setStarsEnabled(false) freezes the
            // rating.
            if(!view.isEnabled()) {
                return;
            }

            // The listener runs before the stored rating changes, so getStarsReview inside the
            // callback still returns the previous value.
            if(listener != null) {
                listener.onRatingChanged(starIndex);
            }

            setRating(starIndex);
        }
    }
}
