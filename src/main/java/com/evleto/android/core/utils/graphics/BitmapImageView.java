/*
 * ImageView whose field tracks the last bitmap given to either setter, so getBitmap can read it
 * back.
 */
package com.evleto.android.core.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that remembers the bitmap it shows, also while that bitmap is drawn through
 * another drawable (a cross-fade): setBitmap records it without changing what is drawn.
 */
public class BitmapImageView extends ImageView {

    /**
     * Null until one of the setters is called.
     */
    private Bitmap bitmap;

    public BitmapImageView(Context context) {
        super(context);
    }

    public BitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitmapImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Overridden so the platform setter updates the field too; without it getBitmap would keep
     * returning an older bitmap.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        this.bitmap = bm;
        super.setImageBitmap(bm);
    }
}
