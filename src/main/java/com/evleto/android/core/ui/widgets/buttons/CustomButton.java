package com.evleto.android.core.ui.widgets.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.buttons.ButtonStyler;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

/**
 * Button using the app font and default button colors. With kerning enabled
 * the text is shown upper-cased and spaced out.
 */
public class CustomButton extends Button {

	/**
	 * Set from the style attribute in the constructor and changeable later; only setCustomText
	 * reads it after construction, so plain setText never spaces text out.
	 */
	private boolean kerning = false;

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LormevoActionButton);

			if (a != null) {
                kerning = a.getBoolean(com.lormevo.android.widgets.R.styleable.LormevoActionButton_hasKerning, false);

				// The styled text is upper-cased and spaced with factor 0.5 here, replacing the
				// text the superclass already set from the same attribute.
				if (kerning) {
					CharSequence text = a.getText(R.styleable.LormevoActionButton_android_text);
					if (!TextUtils.isEmpty(text)) {
						setText(Dimens.INSTANCE.letterSpaced(text.toString().toUpperCase(), 0.5f));
					}
				}

				// Size is read in pixels and applied with COMPLEX_UNIT_PX so it is not scaled a
				// second time; without the attribute it falls back to text_size_medium_small.
				int textSize = a.getDimensionPixelSize(R.styleable.LormevoActionButton_android_textSize,
						getResources().getDimensionPixelSize(R.dimen.text_size_medium_small));
				setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}

			a.recycle();
		}

		Typeface typeface = FontLoader.Companion.getInstance().
				loadTypeface(FontFace.SANS_LIGHT);

		setTypeface(typeface);

		// Runs after the typeface is set and overwrites any background from XML with the
		// btn_normal and btn_selected colors.
		applyDefaultStyle();

		// Padding comes last so it is applied to the final background; it takes the raw attrs,
		// which may be null.
		ButtonStyler.INSTANCE.applyDefaultPadding(attrs, this);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * animates button colors change
	 * 
	 * @param fromNormalColor
	 *            normal(unselected) color we animate from
	 * @param fromPressedColor
	 *            selected color we animate from
	 * @param toNormalColor
	 *            normal(unselected) color we animate to
	 * @param toPressedColor
	 *            selected color we animate to
	 * @param cornerRadius
	 *            corner radius of the background
	 * @param animate
	 *            indicates if we should animate transition. Passing
	 *            <em>false</em> instantly changes color with no animations.
	 */
	public void animateBounds(int fromNormalColor, int fromPressedColor,
			int toNormalColor, int toPressedColor, int cornerRadius, boolean animate) {
		ButtonStyler.INSTANCE.applyBackground(fromNormalColor, fromPressedColor, toNormalColor, toPressedColor, cornerRadius, this, animate);
	}

	/**
	 * sets colors for the button (creates or changes background drawable)
	 * 
	 * @param normal
	 *            normal(unselected) color
	 * @param pressed
	 *            selected(pressed) color
	 */
	public void setColors(int normal, int pressed) {
		// Always uses the shared corner radius and passes true, so the change may be animated.
		ButtonStyler.INSTANCE.applyButtonStyle(normal, pressed, ButtonStyler.INSTANCE.getCornerRadius(), this, true);
	}

	/**
	 * sets colors for the button (creates or changes background drawable)
	 * 
	 * @param normal
	 *            normal(unselected) color
	 * @param selected
	 *            selected(pressed) color
	 * @param animated
	 *            boolean value indicating whether color changes should be animated
	 */
	public void setColorsAnimated(int normal, int selected, boolean animated) {
		if (animated) {
			ButtonStyler.INSTANCE.applyButtonStyle(normal, selected, ButtonStyler.INSTANCE.getCornerRadius(), this, true);
		} else {
			// With no animation the from and to colors are the same, so the background is swapped
			// at once.
			ButtonStyler.INSTANCE.applyBackground(normal, selected, normal, selected, ButtonStyler.INSTANCE.getCornerRadius(), this, false);
		}
	}

	public void setCustomText(int resId) {
		setCustomText(getResources().getString(resId));
	}

	/**
	 * Reads kerning at call time, so setHasKerning must be called first; a null text fails on
	 * toString when kerning is on.
	 */
	public void setCustomText(CharSequence text) {
		if (kerning) {
			super.setText(Dimens.INSTANCE.letterSpaced(text.toString().toUpperCase(), 0.5f));
		} else {
			super.setText(text);
		}
    }

	/**
	 * Does not restyle text that is already shown; only later setCustomText calls use the new
	 * flag.
	 */
	public void setHasKerning(boolean flag) {
		kerning = flag;
    }
	    
	private void applyDefaultStyle() {
		setColors(getResources().getColor(R.color.btn_normal),
				getResources().getColor(R.color.btn_selected));
		// Keeps any horizontal gravity from XML and adds vertical centering.
		setGravity(getGravity() | Gravity.CENTER_VERTICAL);
	}
    
}
