/*
 * Turns a FrameLayout into a button with a single TextView child and a state background from
 * ButtonDrawables. The constructor reads LormevoActionButton attributes (colors, radius, border,
 * padding, kerning, text size, gravity), hands the same AttributeSet to the inner TextView, and
 * adds that TextView with the chosen gravity. The text setters pass through to the TextView, and
 * setText upper-cases and spaces letters when kerning is on. The side drawable ids are read in the
 * constructor but only shown once updateDrawables is called.
 */
package com.lormevo.sharethemeal.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormevo.sharethemeal.R;
import com.lormevo.sharethemeal.ui.FontFile;
import com.lormevo.sharethemeal.ui.FontManager;
import com.lormevo.sharethemeal.ui.ViewUtils;

public class CustomButton extends FrameLayout {

    int normalColor;
    int selectedColor;
    int strokeColor;
    int strokeSelectedColor;
    int radius;
    private boolean initialized = true;
    /**
     * Stays true when the border attribute is missing or empty.
     */
    private boolean hasBorder = true;
    private boolean hasKerning = false;

    private int leftDrawableId, leftSelectedDrawableId, rightDrawableId, rightSelectedDrawableId;
    private Drawable leftDrawable = null, rightDrawable = null;
    protected TextView textView;

    public CustomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int gravity = Gravity.CENTER;
        // The TextView receives the button's own attrs, so standard text attributes such as
        // android:text and textColor apply to it directly.
        textView = new TextView(context, attrs, defStyle);
        textView.setVisibility(VISIBLE);
        textView.setTypeface(FontManager.getInstance().getTypeface(FontFile.SANS_LIGHT));
        // With no attrs, no background is set and the color fields stay 0.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LormevoActionButton);
            if (a != null) {
                //color
                normalColor = a.getColor(R.styleable.LormevoActionButton_btnNormalColor,
                        getResources().getColor(R.color.white));
                selectedColor = a.getColor(R.styleable.LormevoActionButton_btnSelectedColor,
                        getResources().getColor(R.color.main_color));
                strokeColor = a.getColor(R.styleable.LormevoActionButton_btnStrokeColor,
                        getResources().getColor(R.color.btn_border));
                strokeSelectedColor = a.getColor(R.styleable.LormevoActionButton_btnStrokeSelectedColor,
                        getResources().getColor(R.color.main_color));

                hasKerning = a.getBoolean(R.styleable.LormevoActionButton_hasKerning, false);

                //  radius
                radius = a.getDimensionPixelSize(R.styleable.LormevoActionButton_btnRadius, getResources().getDimensionPixelSize(R.dimen.image_corner_radius));

                // The border is read as a string: only exactly "true" keeps it, while any other
                // non-empty value, such as "false" or "TRUE", turns it off.
                String hasBorderString = a.getString(R.styleable.LormevoActionButton_btnBorder);
                if (!TextUtils.isEmpty(hasBorderString))
                    hasBorder = "true".equals(hasBorderString);

                // Without a border the stroke widths are 0, but the disabled state still draws a
                // stroke from strokeColor, so here it takes the fill color.
                if (!hasBorder) {
                    strokeColor = normalColor;
                    strokeSelectedColor = selectedColor;
                }

                //drawables
                leftDrawableId = a.getResourceId(R.styleable.LormevoActionButton_drawableLeft, 0);
                leftSelectedDrawableId = a.getResourceId(R.styleable.LormevoActionButton_drawableLeftSelected, 0);
                rightDrawableId = a.getResourceId(R.styleable.LormevoActionButton_drawableRight, 0);
                rightSelectedDrawableId = a.getResourceId(R.styleable.LormevoActionButton_drawableRightSelected, 0);
                //text View padding
                int paddingLeft = a.getDimensionPixelSize(R.styleable.LormevoActionButton_btnPaddingLeft, -1);
                int paddingTop = a.getDimensionPixelSize(R.styleable.LormevoActionButton_btnPaddingTop, -1);
                int paddingRight = a.getDimensionPixelSize(R.styleable.LormevoActionButton_btnPaddingRight, -1);
                int paddingBottom = a.getDimensionPixelSize(R.styleable.LormevoActionButton_btnPaddingBottom, -1);

                ButtonDrawables.setButtonBackground(normalColor, selectedColor, strokeColor, strokeSelectedColor, radius, this, hasBorder);
                if (paddingLeft != -1 && paddingTop != -1 && paddingRight != -1 && paddingBottom != -1)
                    textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                // hasKerning is already set, so android:text goes through setText again and gets
                // its letters spaced; without kerning the TextView keeps the text it read from
                // attrs.
                if (hasKerning) {
                    CharSequence text = a.getText(R.styleable.LormevoActionButton_android_text);
                    if (!TextUtils.isEmpty(text))
                        setText(text.toString().toUpperCase());
                }

                // Always applied, defaulting to text_size_medium_small. getDimensionPixelSize
                // already returns pixels, hence COMPLEX_UNIT_PX.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(
                        R.styleable.LormevoActionButton_android_textSize,
                        getResources().getDimensionPixelSize(R.dimen.text_size_medium_small)));

                // This gravity places the TextView inside the frame through its LayoutParams;
                // setGravity below changes the text alignment inside the TextView instead.
                gravity = a.getInt(R.styleable.LormevoActionButton_android_gravity, gravity);

                a.recycle();
            }

        }
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // Index 0 keeps the TextView beneath any children added later.
        addView(textView, 0, lp);
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * With kerning on, text must be non-null because toString is called on it; the 0.5f spacing
     * goes to ViewUtils.spaceLetters.
     */
    public void setText(CharSequence text) {
        if (hasKerning) {
            String value = text.toString().toUpperCase();
            textView.setText(ViewUtils.spaceLetters(value, 0.5f));
        } else {
            textView.setText(text);
        }
    }

    public void setTextColor(ColorStateList textColor) {
        textView.setTextColor(textColor);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setGravity(int gravity) {
        textView.setGravity(gravity);
    }

    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }

    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    /**
     * Both drawables are cleared first, so a side whose id is 0 ends up with no drawable. Must be
     * called after construction, or the drawable attributes never show. Intrinsic bounds size each
     * image at its natural size.
     */
    public void updateDrawables() {
        leftDrawable = rightDrawable = null;
        if (leftDrawableId != 0)
            leftDrawable = createStateDrawable(leftDrawableId, leftSelectedDrawableId);

        if (rightDrawableId != 0)
            rightDrawable = createStateDrawable(rightDrawableId, rightSelectedDrawableId);

        textView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
    }

    /**
     * Pressed and selected both show the selected image, and the stateless entry comes last as the
     * fallback. A selected id of 0 adds no pressed or selected entry.
     */
    private Drawable createStateDrawable(int leftDrawableId, int leftSelectedDrawableId) {
        StateListDrawable drawable = new StateListDrawable();
        if (leftSelectedDrawableId != 0) {
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    getResources().getDrawable(leftSelectedDrawableId));
            drawable.addState(new int[]{android.R.attr.state_selected},
                    getResources().getDrawable(leftSelectedDrawableId));
        }
        drawable.addState(new int[]{}, getResources().getDrawable(leftDrawableId));
        return drawable;
    }
}
