/*
 * Extends CustomButton with a rounded background coloured by state, icons that follow the button's
 * state, and a spinner drawn in place of the text. refresh applies the colour and border fields
 * through the shared ButtonStyler and then rebuilds the icons, so each setter stores its values
 * and then applies them again. Icons are built as StateListDrawables and set as the left and right
 * compound drawables, keeping the top and bottom ones. showProgress makes the text transparent,
 * and onDraw draws a 270-degree arc and moves it on every frame until hideProgress restores the
 * saved colours.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.buttons.ButtonStyler;

/**
 * The app's action button: a CustomButton with an optional icon on the left (normal, selected and
 * disabled images) and a badge on the right, on a rounded background whose colours follow the
 * pressed and selected states, with an optional border. While showProgress is on, the text is
 * hidden and a spinner turns in its place.
 */
public class LormevoActionButton extends CustomButton {

    private int normalColor;
    private int selectedColor;
    private int strokeColor;
    private int strokeSelectedColor;
    /**
     * Passed to the ButtonStyler on every refresh; it decides whether the background is drawn with
     * the stroke colours.
     */
    private boolean bordered = true;

    /**
     * Drawable resource ids; 0 means none. Only setRadioDrawables sets a disabled image, and
     * setIcons resets it to 0.
     */
    private int iconRes, iconSelectedRes, iconDisabledRes;
    private boolean iconTinted;
    /**
     * Any value of 0 or less means the drawable's own size; see setSize.
     */
    private int iconWidth = -1, iconHeight = -1;
    private boolean iconKeepAspect;
    private int badgeRes, badgeSelectedRes;
    private int badgeWidth = -1, badgeHeight = -1;
    private boolean badgeKeepAspect;

    private boolean progressShown;
    /**
     * The whole state list of text colours saved by showProgress, so hideProgress also restores
     * the pressed and disabled colours, not just the colour showing at that moment.
     */
    private ColorStateList textColorsBeforeProgress;
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF progressBounds = new RectF();
    /**
     * Start angle of the arc in degrees, kept between draws so the spinner turns; always in [0,
     * 360).
     */
    private float progressAngle;

    public LormevoActionButton(Context context) {
        this(context, null);
    }

    public LormevoActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LormevoActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A subclass can give other defaults by overriding getDefaultColors. The override runs
        // inside this constructor, before the subclass's own constructor body.
        int[] colors = getDefaultColors();
        normalColor = colors[0];
        selectedColor = colors[1];
        strokeColor = colors[2];
        strokeSelectedColor = colors[3];
        // Without XML attributes no gravity is given, so a button made in code centres its
        // content; with attributes, the layout decides.
        if (attrs == null) {
            setGravity(Gravity.CENTER);
        }
        // Stroke style and round caps make the arc an open ring with rounded ends; its colour and
        // width are set later, when they are known.
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        // Applies the default colours, and icons while none are set, so the button is styled
        // before any setter runs.
        refresh();
    }

    /**
     * Background colours: normal, selected (and pressed), border, selected border.
     */
    protected int[] getDefaultColors() {
        int normal = getResources().getColor(R.color.btn_normal);
        int selected = getResources().getColor(R.color.btn_selected);
        // By default the border has the same colours as the fill.
        return new int[]{normal, selected, normal, selected};
    }

    /**
     * Applies the colours, border and icons again (after any of them changed).
     */
    public void refresh() {
        // The shared corner radius gives every action button the same rounding.
        ButtonStyler.INSTANCE.applyBackground(normalColor, selectedColor, strokeColor, strokeSelectedColor,
                ButtonStyler.INSTANCE.getCornerRadius(), this, bordered);
        updateIcons();
    }

    @Override
    public void setColors(int normal, int selected) {
        normalColor = normal;
        selectedColor = selected;
        refresh();
    }

    @Override
    public void setColorsAnimated(int normal, int selected, boolean animated) {
        normalColor = normal;
        selectedColor = selected;
        // Leaves the background to CustomButton's animation instead of refresh, and the icons are
        // not rebuilt. The stored colours still change, so a later refresh keeps them.
        super.setColorsAnimated(normal, selected, animated);
    }

    /**
     * One background colour for the normal state.
     */
    public void setFillColor(int color) {
        // Only the normal colour changes; the selected colour and the border stay.
        normalColor = color;
        refresh();
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
        refresh();
    }

    /**
     * Left icon, the second image for the pressed and selected states; 0 removes it.
     */
    public void setIcons(int normalRes, int selectedRes) {
        setIcons(normalRes, selectedRes, false);
    }

    /**
     * Left icon; tinted icons take the text colour of the current state.
     */
    public void setIcons(int normalRes, int selectedRes, boolean tinted) {
        iconRes = normalRes;
        iconSelectedRes = selectedRes;
        // Clears a disabled image left by an earlier setRadioDrawables.
        iconDisabledRes = 0;
        iconTinted = tinted;
        updateIcons();
    }

    /**
     * Left icon as a radio mark: normal, selected and disabled images.
     */
    public void setRadioDrawables(int normalRes, int selectedRes, int disabledRes) {
        iconRes = normalRes;
        iconSelectedRes = selectedRes;
        iconDisabledRes = disabledRes;
        // Radio images are used as drawn, never tinted.
        iconTinted = false;
        updateIcons();
    }

    /**
     * Size of the left icon in pixels; -1 keeps the image's own size. With keepAspect the height
     * follows the width in the image's proportions.
     */
    public void setIconSize(int width, int height, boolean keepAspect) {
        iconWidth = width;
        iconHeight = height;
        iconKeepAspect = keepAspect;
        updateIcons();
    }

    /**
     * Badge on the right, the second image for the pressed and selected states; 0 removes it.
     */
    public void setBadgeIcon(int normalRes, int selectedRes) {
        badgeRes = normalRes;
        badgeSelectedRes = selectedRes;
        updateIcons();
    }

    /**
     * Size of the badge in pixels; -1 keeps the image's own size.
     */
    public void setBadgeLayout(int width, int height, boolean keepAspect) {
        badgeWidth = width;
        badgeHeight = height;
        badgeKeepAspect = keepAspect;
        updateIcons();
    }

    public void showProgress() {
        // Without this return, a second call would save the transparent colour as the colours to
        // restore.
        if (progressShown) {
            return;
        }
        progressShown = true;
        textColorsBeforeProgress = getTextColors();
        // The spinner takes the colour of the text in the current state, read before the text
        // turns transparent.
        progressPaint.setColor(getCurrentTextColor());
        setTextColor(Color.TRANSPARENT);
        invalidate();
    }

    public void hideProgress() {
        if (!progressShown) {
            return;
        }
        progressShown = false;
        if (textColorsBeforeProgress != null) {
            setTextColor(textColorsBeforeProgress);
        }
        invalidate();
    }

    public boolean isProgressShown() {
        return progressShown;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progressShown) {
            // Worked case: a 300×100 button gives size 50, so the arc sits in a 50-pixel box, with
            // a stroke of max(2, 6.25) = 6.25. The scroll offsets keep the arc centred in canvas
            // coordinates.
            float size = Math.min(getWidth(), getHeight()) / 2f;
            float stroke = Math.max(2f, size / 8f);
            progressPaint.setStrokeWidth(stroke);
            float cx = getScrollX() + getWidth() / 2f;
            float cy = getScrollY() + getHeight() / 2f;
            progressBounds.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
            canvas.drawArc(progressBounds, progressAngle, 270f, false, progressPaint);
            // Moves 8 degrees per frame and asks for the next frame, so the spinner keeps drawing
            // until hideProgress turns this branch off.
            progressAngle = (progressAngle + 8f) % 360f;
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A tinted icon has a fixed colour filter, so it is rebuilt with the new text colour on
        // every state change; untinted icons switch through their StateListDrawable alone.
        if (iconTinted) {
            updateIcons();
        }
    }

    private void updateIcons() {
        Drawable left = iconRes != 0 ? createStateDrawable(iconRes, iconSelectedRes, iconDisabledRes) : null;
        Drawable right = badgeRes != 0 ? createStateDrawable(badgeRes, badgeSelectedRes, 0) : null;
        if (left != null) {
            setSize(left, iconWidth, iconHeight, iconKeepAspect);
            if (iconTinted) {
                // mutate keeps the filter off other drawables loaded from the same resource.
                left.mutate().setColorFilter(getCurrentTextColor(), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
        if (right != null) {
            setSize(right, badgeWidth, badgeHeight, badgeKeepAspect);
        }
        Drawable[] current = getCompoundDrawables();
        // Keeps the top and bottom compound drawables already set. setCompoundDrawables uses the
        // bounds set above, which is why setSize must run first.
        setCompoundDrawables(left, current[1], right, current[3]);
    }

    private Drawable createStateDrawable(int normalRes, int selectedRes, int disabledRes) {
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so order matters. The disabled
        // image comes first and wins even when the button is pressed, then pressed and selected,
        // and the empty state last as the catch-all.
        if (disabledRes != 0) {
            drawable.addState(new int[]{-android.R.attr.state_enabled}, getResources().getDrawable(disabledRes));
        }
        if (selectedRes != 0) {
            Drawable selected = getResources().getDrawable(selectedRes);
            drawable.addState(new int[]{android.R.attr.state_pressed}, selected);
            drawable.addState(new int[]{android.R.attr.state_selected}, selected);
        }
        drawable.addState(new int[]{}, getResources().getDrawable(normalRes));
        return drawable;
    }

    private static void setSize(Drawable drawable, int width, int height, boolean keepAspect) {
        int w = width > 0 ? width : drawable.getIntrinsicWidth();
        int h = height > 0 ? height : drawable.getIntrinsicHeight();
        // keepAspect needs an explicit width, and the height then follows the image's proportions,
        // replacing any height given. Example: width 48 on a 24×16 image gives 48×32.
        if (keepAspect && width > 0 && drawable.getIntrinsicWidth() > 0) {
            h = Math.round(width * (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        }
        // An image with no intrinsic size (-1) and no size given ends up 0 wide or 0 high.
        drawable.setBounds(0, 0, Math.max(w, 0), Math.max(h, 0));
    }
}
