/*
 * A vertical button that shows an icon above a title and bounces the icon while loading. The
 * constructor builds both child views in code, reads the custom and standard text attributes from
 * XML, and adds the title last so its top margin from XML is in place first. With
 * keepOnlyImageSelected set, only the icon follows the parent's pressed and selected state, and
 * setSelected keeps the title unselected.
 */
package com.evleto.android.core.ui.widgets.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

/**
 * Vertical button with an icon above a title; the icon is animated while loading.
 */
public class ImageTextButton extends LinearLayout implements LoadingController {

	private TextView title;
	private ImageView icon;
	private boolean loading = false;
	/**
	 * Read from XML. When true, the title ignores parent state, so only the icon shows selection.
	 */
	private boolean keepOnlyImageSelected = false;

	public ImageTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setOrientation(VERTICAL);

		setClipToPadding(false);
		setClipChildren(false);

		setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		setClickable(true);

		icon = new ImageView(context);
		// The icon takes the parent's pressed and selected state, so state-list drawables for the
		// icon react to touches on the whole button.
		icon.setDuplicateParentStateEnabled(true);

		title = new TextView(context);
		title.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
		title.setDuplicateParentStateEnabled(false);

		LayoutParams iconParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		iconParams.gravity = Gravity.CENTER;

		addView(icon, iconParams);

		LayoutParams titleParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// These params are added only after the attribute block, which may set topMargin. Without
		// attributes the margin stays 0.
		titleParams.gravity = Gravity.CENTER;

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButton);

			if (a != null) {
				title.setText(a.getString(R.styleable.ImageTextButton_itbTitle));
				icon.setImageResource(a.getResourceId(R.styleable.ImageTextButton_itbIcon, 0));
				// Gap between icon and title. Defaults to main_margin when the attribute is
				// absent.
				titleParams.topMargin = a.getDimensionPixelSize(R.styleable.ImageTextButton_itbTextTopMargin,
						getResources().getDimensionPixelSize(R.dimen.main_margin));
				keepOnlyImageSelected = a.getBoolean(R.styleable.ImageTextButton_itbKeepOnlyImageSelected, false);
				title.setDuplicateParentStateEnabled(!a
						.getBoolean(R.styleable.ImageTextButton_itbKeepOnlyImageSelected, false));

			}
			a.recycle();

			// Indices 0, 1 and 2 below follow the order of this array: textSize, textColor,
			// gravity.
			TypedArray textA = context.obtainStyledAttributes(attrs,
					new int[] { android.R.attr.textSize, android.R.attr.textColor, android.R.attr.gravity });
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textA.getDimension(0,
					getResources().getDimension(R.dimen.text_size_medium)));
			ColorStateList textColors = textA.getColorStateList(1);
			if (textColors != null) {
				title.setTextColor(textColors);
			}
			// -1 marks an absent gravity attribute, so the title keeps its own gravity unless XML
			// sets one.
			if (textA.getInt(2, -1) != -1)

				title.setGravity(textA.getInt(2, -1));
			textA.recycle();
		}

		addView(title, titleParams);
	}

	public ImageTextButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setImageDrawable(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}

	@Override
	public void showLoading() {
		loading = true;
		// Loading is shown only by animating the icon. The title and click handling do not change.
		CoreUtils.startBounceAnimation(icon);
	}

	@Override
	public void hideLoading(Runnable callback) {
		// The loading flag is not read anywhere in this class.
		loading = false;
		icon.clearAnimation();
		if (callback != null) {
			callback.run();
		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (keepOnlyImageSelected) {
			// Undoes selection that reaches the title through the parent, so only the icon looks
			// selected.
			title.setSelected(false);
		}
	}
}
