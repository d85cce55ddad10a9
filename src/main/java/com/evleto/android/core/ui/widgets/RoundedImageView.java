/*
 * Clips an ImageView's drawing to a rounded rectangle. The radius comes from a default dimension
 * and can be overridden by the riv_radius attribute or by setRadius, while riv_useSmooth turns the
 * clipping off. onDraw caches the clip path, rebuilds it only when the canvas size changes, and
 * then lets ImageView draw inside it.
 */
package com.evleto.android.core.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;

/**
 * An image view that renders with rounded corners.
 */
public class RoundedImageView extends ImageView {
    private int cornerRadius;
    private Path clipPath = new Path();
    private RectF bounds = new RectF();
    private boolean useSmooth;

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Default radius, kept when the riv_radius attribute is absent.
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.image_corner_radius);

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs,
                    R.styleable.RoundImageView);
            if (attributes != null) {
                cornerRadius = attributes.getDimensionPixelSize(R.styleable.RoundImageView_riv_radius,
                        cornerRadius);
                useSmooth = attributes.getBoolean(R.styleable.RoundImageView_riv_useSmooth, false);
            }
            attributes.recycle();
        }

        // Sets a software layer to allow clipping on canvas
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            CoreUtils.setHardwareLayerEnabled(this, false);
        }
    }

    public void setRadius(int radius) {
        cornerRadius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With useSmooth set, this view draws the image without clipping.
        if (!useSmooth) {
            // Bounds keep left and top at 0, so the path covers the canvas from its origin; a 200
            // by 100 canvas gets a 200 by 100 rounded rectangle.
            if ((int) bounds.width() != canvas.getWidth()
                    || (int) bounds.height() != canvas.getHeight()) {
                clipPath.reset();
                bounds.right = canvas.getWidth();
                bounds.bottom = canvas.getHeight();
                clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            }
            try {
                canvas.clipPath(clipPath);
            } catch (UnsupportedOperationException ex) {
                ex.printStackTrace();
            }
        }
        super.onDraw(canvas);
    }

}
