/*
 * Loads a restaurant logo with Picasso, resized to a square of the given size, and shows it as a
 * rounded background. The view is its own Picasso Target: onPrepareLoad puts up a plain white
 * placeholder, onBitmapLoaded swaps in the rounded bitmap, and onBitmapFailed forgets the
 * requested path.
 */
package com.evleto.android.core.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.RoundedDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * An image view that loads a logo and shows it with rounded corners.
 */
public class LogoView extends ImageView implements Target {
    private int size;
    /**
     * Last path requested; a repeat request with the same path is skipped.
     */
    private String imageUrl;

    public LogoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads the image.
     */
    public void load(String imagePath, int size) {
        this.size = size;

        // A null path or a repeat of the current path does nothing; after a failure the path is
        // cleared, so the same path can be tried again.
        if (imagePath != null && !imagePath.equals(imageUrl)) {
            this.imageUrl = imagePath;
            Picasso.get().load(CoreUtils.buildRestaurantLogoUrl(imagePath)).resize(size, size).into((Target) this);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        int cornerPx = getResources().getDimensionPixelSize(R.dimen.home_logo_corner);
        // A memory-cache hit is shown at once; any other source fades from a white rounded shape
        // to the bitmap over 250 ms.
        if (from == Picasso.LoadedFrom.MEMORY) {
            setBackgroundDrawable(new RoundedDrawable(bitmap, cornerPx, 0));
        } else {
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new RoundedDrawable(Color.WHITE, cornerPx, 0),
                    new RoundedDrawable(bitmap, cornerPx, 0)
            });
            setBackgroundDrawable(td);
            td.startTransition(250);
        }
    }

    @Override
    public void onBitmapFailed(Exception ex, Drawable errorDrawable) {
        imageUrl = null;
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        PaintDrawable bg = new PaintDrawable(Color.WHITE);
        bg.setShape(new RectShape());
        bg.setPadding(1, 0, 0, 0);
        setBackgroundDrawable(bg);
    }
}
