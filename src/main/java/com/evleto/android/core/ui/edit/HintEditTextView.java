/*
 * Compound field made of a hint label and an EditText inflated from hint_edit_text. Tapping the
 * hint focuses the input. Focus changes drive both the soft keyboard and the row's pressed state,
 * so the whole row looks active while typing. XML attributes set the hint and, for the value
 * "number", a numeric input type.
 */
package com.evleto.android.core.ui.edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.DebouncedClickListener;

/**
 * A view that displays a hint, and allows the user to input just the value.
 */
public class HintEditTextView extends LinearLayout
{
	private EditText valueView;
	private TextView hintView;
	
	public HintEditTextView(Context context, AttributeSet attr)
	{
		this(context, attr, 0);
	}
	
	public HintEditTextView(Context context, AttributeSet attr, int style)
	{
		super(context, attr, style);
		
		setClickable(true);
		setGravity(Gravity.CENTER_VERTICAL);
		
		LayoutInflater.from(context).inflate(R.layout.hint_edit_text, this);
		hintView = (TextView) findViewById(R.id.het_hint);
		valueView = (EditText) findViewById(R.id.het_value);
		
		hintView.setOnClickListener(new DebouncedClickListener()
		{
			@Override
			protected void doOnClick(View v)
			{
				valueView.requestFocus();
			}
		});
		
		// Gaining focus shows the keyboard and marks the layout pressed; losing focus hides the
		// keyboard and clears pressed.
		valueView.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean show)
			{
				setImeVisibility(show);
				setPressed(show);
			}
		});
		
		if (attr != null)
		{
			TypedArray array = context.obtainStyledAttributes(attr, R.styleable.HintEditTextView);
			if (array != null)
			{
				hintView.setHint(array.getString(R.styleable.HintEditTextView_hint));
				// Only "number" is recognised; any other or missing value keeps the input type
				// from the layout.
				String inputType = array.getString(R.styleable.HintEditTextView_inputType);
				if ("number".equals(inputType))
				{
					valueView.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
			array.recycle();
		}
	}
	
	public void setTypeface(Typeface typeface)
	{
		// We want both views to have the same font
		valueView.setTypeface(typeface);
		hintView.setTypeface(typeface);
	}
	
	public void setHint(int hint)
	{
		hintView.setHint(hint);
	}
	
	public void setText(String text)
	{
		valueView.setText(text);
	}
	
	public String getText()
	{
		return valueView.getText().toString();
	}
	
	public void setError(String errorText)
	{
		valueView.setError(errorText);
	}
	
	/**
	 * Runs from the message queue, after the focus change that posted it has been handled.
	 */
	private Runnable showKeyboardTask = new Runnable()
	{
		@Override
		public void run()
		{
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
			{
				imm.showSoftInput(valueView, 0);
			}
		}
	};
	
	/**
	 * Losing focus first removes a show request still queued, so a quick focus-in and focus-out
	 * does not leave the keyboard open, then hides it for this view's window.
	 */
	private void setImeVisibility(boolean show)
	{
		if (show)
		{
			post(showKeyboardTask);
		}
		else
		{
			removeCallbacks(showKeyboardTask);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
			{
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}
}
