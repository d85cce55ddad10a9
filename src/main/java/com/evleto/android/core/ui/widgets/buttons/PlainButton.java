/*
 * A text button built on LormevoActionButton. After the superclass constructor runs, it swaps in
 * the regular sans font, centers the text and sets a fixed medium-small pixel text size, which
 * replaces any size set earlier.
 */
package com.evleto.android.core.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class PlainButton extends LormevoActionButton {

	public PlainButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlainButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		FontLoader.Companion.getInstance().applyFont(
				FontFace.SANS_REGULAR, this);
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.text_size_medium_small));
	}

	@Override
	protected int[] getDefaultColors() {
		return new int[] { getResources().getColor(R.color.gray_bg),
				getResources().getColor(R.color.main_color),
				getResources().getColor(R.color.dark_gray_bg),
				getResources().getColor(R.color.main_color) };
	}

}
