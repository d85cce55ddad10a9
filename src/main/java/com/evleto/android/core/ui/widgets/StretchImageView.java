/*
 * Shows the drawable from the sivDrawable attribute as its background and sizes itself to keep
 * that drawable's aspect ratio at whatever width it is given.
 */
package com.evleto.android.core.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evleto.android.core.R;

public class StretchImageView extends View {
    /**
     * Set only from the sivDrawable attribute; without it this stays null and the view measures
     * like a plain View.
     */
    private Drawable drawable = null;

    public StretchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StretchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StretchImageView);
            if(typedArray != null) {
                int resId = typedArray.getResourceId(R.styleable.StretchImageView_sivDrawable, 0);
                if(resId != 0) {
                    drawable = context.getResources().getDrawable(resId);
                    setBackgroundDrawable(drawable);
                }
            }
        } 
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(drawable != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows the drawable's ratio: with width 1080 and a 400 by 200 drawable,
            // height is 1080 * 200 / 400 = 540. The height spec is ignored.
            int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
