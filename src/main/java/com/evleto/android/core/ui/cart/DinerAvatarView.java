/*
 * Draws a circular avatar for a cart item: a filled circle holding either a pre-rendered image or
 * the item's title, framed by border, stroke and highlight rings, with a check mark when the item
 * is checked. setHeaderItem picks the image source in order: the item's bitmap, then a URL built
 * from the subtitle and loaded by Picasso into this view as its Target, then an icon.
 * setAvatarImage renders the chosen source into a square bitmap sized to the fill circle. An
 * offset between 0 and 1, pushed in through the page indicator callback, shrinks the drawing and
 * fades the stroke ring.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.pagerindicators.ViewPageIndicator;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.graphics.ColorBitmapProvider;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class DinerAvatarView extends View implements ViewPageIndicator.OffsetListener, Target {

    /**
     * Only right and bottom are ever set, so width and height equal them; the pair holds the
     * view's square size.
     */
    private Rect bounds = new Rect();
    private CartItemInfo headerItem;
    private Bitmap avatarBitmap;
    private String text;

    // view editable fields
    private float offset = 1;
    /**
     * Computed once on first use and then kept: the zero check stops later changes to bounds in
     * onMeasure from recomputing them.
     */
    private float maxStrokeRadius = 0, fillRadius = 0;
    private float strokeWidth = CoreUtils.toPixels(2);
    private float borderWidth = CoreUtils.toPixels(1);
    private int strokeOffset;

    /**
     * Half the side of the square the check-mark drawable is drawn into.
     */
    private float checkMargin;
    private Path clipPath = new Path();
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint, fillPaint, strokePaint, borderPaint, highlightPaint;

    public DinerAvatarView(Context context) {
        this(context, null);
    }

    public DinerAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DinerAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        // SRC_ATOP keeps source pixels only where the destination already has alpha. This is how
        // setAvatarImage clips the raw image to the circle it paints just before.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.text_black));
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_large));
        textPaint.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
        textPaint.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.white));

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(getResources().getColor(R.color.main_color));

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.gray_border));
        borderPaint.setStrokeWidth(borderWidth);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(getResources().getColor(R.color.white));

        strokeOffset = getResources().getDimensionPixelSize(R.dimen.cart_stroke_offset);
        checkMargin = getResources().getDimensionPixelSize(R.dimen.main_margin);

        // Default size; bottom is copied from right once the attributes have been read.
        bounds.right = getResources().getDimensionPixelSize(R.dimen.cart_diner_circle);

        // load and override without resize
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DinerAvatarView);
            if (a != null) {
                // The attribute is a radius, so it is doubled into a diameter: a 24px radius gives
                // a 48px square. When the attribute is absent, the default from the dimension
                // resource is doubled as well.
                bounds.right = a.getDimensionPixelSize(R.styleable.DinerAvatarView_chv_radius, bounds.right) * 2;
                offset = a.getFloat(R.styleable.DinerAvatarView_chv_offset, offset);
                fillPaint.setColor(a.getColor(R.styleable.DinerAvatarView_chv_fill_color, getResources().getColor(R.color.white)));
                strokePaint.setColor(a.getColor(R.styleable.DinerAvatarView_chv_stroke_color, getResources().getColor(R.color.main_color)));
                textPaint.setColor(a.getColor(R.styleable.DinerAvatarView_chv_text_color, getResources().getColor(R.color.text_black)));
                strokeWidth = a.getDimension(R.styleable.DinerAvatarView_chv_stroke_width, strokeWidth);
            }
            // Reached only when attrs is non-null. A view built with the one-argument constructor
            // keeps Paint's default width on the stroke and highlight paints.
            strokePaint.setStrokeWidth(strokeWidth);
            highlightPaint.setStrokeWidth(strokeWidth);
            a.recycle();
        }
        bounds.bottom = bounds.right;
    }

    /**
     * The item must be non-null, since its title is read first; the title is kept as the text
     * fallback. In the Picasso branch avatarBitmap is left as it was until onBitmapLoaded runs.
     * onBitmapFailed does nothing, so after a failed load the previous image stays on screen.
     */
    public void setHeaderItem(CartItemInfo item) {
        headerItem = item;
        text = item.getTitle();
        invalidate();
        // First check for a bitmap
        if (item.getBitmap() != null) {
            setAvatarImage(item.getBitmap(), null);
        } else if (!TextUtils.isEmpty(item.getSubtitle())) {
            Picasso.get().load(CoreUtils.buildAvatarUrl(item.getSubtitle())).into(this);
        } else if (item.getIcon() != null) {
            setAvatarImage(null, item.getIcon());
        } else {
            // With both arguments null, setAvatarImage clears avatarBitmap, so onDraw falls back
            // to drawing the title.
            setAvatarImage((Bitmap) null, null);
        }
        invalidate();
    }

    // ViewPageIndicator.OffsetListener
    @Override
    public void setOffset(float o) {
        // At 0 the avatar draws at full size with an opaque stroke; at 1 it is scaled to 0.8 and
        // the stroke is fully transparent.
        offset = o;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The starting size is the text bounds of "WW" in the text paint. Only an EXACTLY spec
        // overrides that size; AT_MOST limits are ignored. The larger side wins so the view stays
        // square. For example, an exact width of 100 with an AT_MOST height and a 30px "WW" height
        // measures 100 by 100.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        Rect defaultBounds = measureText(textPaint, "WW");
        float width = defaultBounds.width();
        float height = defaultBounds.height();
        // Each exact-size check reads the mode of its own spec.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            // Must be this size
            height = desiredHeight;
        }
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // Must be this size
            width = desiredWidth;
        }
        // Reconcile
        bounds.right = (int) Math.max(width, height);
        bounds.bottom = bounds.right;
        setMeasuredDimension(bounds.width(), bounds.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The highlight ring moves inward by the border width as offset falls: at offset 1 it
        // matches the fill radius, and at offset 0 it sits borderWidth inside it.
        float radius = getFillRadius();
        float offsetRadius = getFillRadius();
        radius -= borderWidth * (1 - offset);
        // vcenter comes from the width and hcenter from the height; on the square bounds both are
        // equal.
        int vcenter = bounds.width() / 2;
        int hcenter = bounds.height() / 2;
        canvas.save();
        // offsetRadius cancels, so scale is 1 - 0.2 * offset. At offset 1 the canvas is moved by
        // 0.2r and scaled by 0.8. A centre near r then maps to 0.2r + 0.8r = r, so the circle
        // shrinks roughly about its own centre.
        float scale = 1 - 0.2f * offsetRadius * offset / offsetRadius;
        canvas.translate(0.2f * offsetRadius * offset, 0.2f * offsetRadius * offset);
        canvas.scale(scale, scale);
        canvas.drawCircle(vcenter, hcenter, offsetRadius, fillPaint);
        if (avatarBitmap != null) {
            // Centres the 2r-square avatar bitmap in the view; for example, a width of 100 with a
            // radius of 49 gives a margin of 1.
            int margin = (int) ((bounds.width() - (offsetRadius * 2)) / 2);
            canvas.drawBitmap(avatarBitmap, margin, margin, bitmapPaint);
        } else if (!TextUtils.isEmpty(text)) {
            // Measures the title itself. Adding half its height to the baseline roughly centres
            // the text vertically.
            Rect textBounds = measureDefaultText(textPaint);
            canvas.drawText(text, 0, text.length(), vcenter, hcenter + (textBounds.height() / 2), textPaint);
        }
        // Alpha goes from 255 at offset 0 to 0 at offset 1; for example, offset 0.5 gives 127.
        strokePaint.setAlpha((int) (255 * (1 - offset)));
        // Drawn in this order, so the stroke covers the border and the highlight ring sits on top
        // of both.
        canvas.drawCircle(vcenter, hcenter, offsetRadius, borderPaint);
        canvas.drawCircle(vcenter, hcenter, offsetRadius, strokePaint);
        canvas.drawCircle(vcenter, hcenter, radius, highlightPaint);
        if (headerItem != null && headerItem.isChecked()) {
            // This local offset shadows the field. r times the square root of 0.5 is the 45-degree
            // point on the circle, so the check is centred at the circle's upper-right, in a
            // square of side 2 * checkMargin.
            float offset = (float) (offsetRadius * Math.sqrt(0.5));
            Drawable check = getResources().getDrawable(R.drawable.cart_check_big);
            check.setBounds((int) (vcenter + offset - checkMargin), (int) (hcenter - offset - checkMargin),
                    (int) (vcenter + offset + checkMargin), (int) (hcenter - offset + checkMargin));
            check.draw(canvas);
        }
        // Undoes the translate and scale so they do not carry over to later drawing on this
        // canvas.
        canvas.restore();
    }

    /**
     * An empty or null argument falls back to the view's title, which must then be non-null for
     * getTextBounds.
     */
    private Rect measureText(Paint paint, String text) {
        if (TextUtils.isEmpty(text)) {
            text = this.text;
        }
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    private Rect measureDefaultText(Paint paint) {
        return measureText(paint, null);
    }


    // Picasso.Target
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Re-renders the loaded image through setAvatarImage, then schedules a redraw.
        setAvatarImage(bitmap, null);
        invalidate();
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    /**
     * An icon takes precedence over raw. The icon is drawn at its intrinsic size, centred in the
     * square. When there is no icon, raw is stretched over a circle painted in the text colour and
     * clipped to it by SRC_ATOP; any transparent areas of raw show that colour. When both are
     * null, avatarBitmap ends up null even though a bitmap was just created.
     */
    private void setAvatarImage(Bitmap raw, Drawable icon) {
        // Square canvas sized to the fill circle
        int fillRadius = (int) getFillRadius();
        Rect bounds = new Rect(0, 0, fillRadius * 2, fillRadius * 2);
        // Then clip to circle
        avatarBitmap = ColorBitmapProvider.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatarBitmap);
        if (icon != null) {
            Rect iconBounds = new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            iconBounds.offset((bounds.width() - iconBounds.width()) / 2, (bounds.height() - iconBounds.height()) / 2);
            icon.setBounds(iconBounds);
            icon.draw(canvas);
        } else if (raw != null) {
            canvas.drawCircle(fillRadius, fillRadius, fillRadius, textPaint);
            canvas.drawBitmap(raw, null, bounds, bitmapPaint);
        } else {
            avatarBitmap = null;
        }
    }

    /**
     * Half the smaller side minus half the stroke width, so the stroke stays inside the bounds; a
     * 48px square with a 4px stroke gives 24 - 2 = 22. The halving uses integer division.
     */
    private float getMaxStrokeRadius() {
        if (maxStrokeRadius == 0) {
            maxStrokeRadius = Math.min(bounds.width() / 2, bounds.height() / 2) - strokeWidth / 2f;
        }
        return maxStrokeRadius;
    }

    /**
     * Equal to the maximum stroke radius, so the fill, border and stroke all share one circle.
     */
    private float getFillRadius() {
        if (fillRadius == 0) {
            fillRadius = getMaxStrokeRadius();
        }
        return fillRadius;
    }
}
