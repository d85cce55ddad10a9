/*
 * A generic walker step that shows a title, a message and a continue button, with their texts
 * taken from the step's Bundle. setData fills the views from the WALKER_* keys each time a bundle
 * is set. The button completes the step, first putting itself into a loading state when
 * WALKER_SHOW_LOADING is true.
 */
package com.evleto.android.core.ui.checkout.hipwizard.walkers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.walker.StepView;

public class MessageWalkerStep extends StepView {

    private TextView txTitle;
    private TextView txMessage;
    private CustomButton btnContinue;

    public static final String WALKER_TITLE = "walker_title";
    public static final String WALKER_MESSAGE = "walker_message";
    public static final String WALKER_CONTINUE = "walker_continue";
    public static final String WALKER_SHOW_LOADING = "walker_show_loading";

    public MessageWalkerStep(Context context) {
        this(context, null);
    }

    public MessageWalkerStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageWalkerStep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.message_walker, this);

        // Making the root clickable means touches on its empty areas are consumed by this step
        // instead of reaching views behind it.
        setClickable(true);

        txTitle = (TextView) findViewById(R.id.mw_title);
        txMessage = (TextView) findViewById(R.id.mw_message);

        txTitle.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
        txMessage.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

        btnContinue = (CustomButton) findViewById(R.id.mw_continue);

        btnContinue.setColors(getResources().getColor(R.color.main_color),
            getResources().getColor(R.color.sp_bg_button_pressed));

        btnContinue.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));

        btnContinue.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {

                // getBoolean defaults to false, so without the flag the button stays enabled and
                // onDone runs at once. With the flag, the button is disabled and the spinner
                // started, and this step never turns them off again.
                if (getData().getBoolean(WALKER_SHOW_LOADING, false)) {
                    btnContinue.setEnabled(false);

                    TextLoadingHelper.INSTANCE.startLoading(btnContinue, true,
                        true, null);
                }

                onDone();
            }
        });
    }

    @Override
    public void setData(Bundle data) {
        // data must be non-null, because it is read right after the base class stores it.
        super.setData(data);

        txTitle.setText(data.getString(WALKER_TITLE));
        txMessage.setText(data.getString(WALKER_MESSAGE));

        // An empty or missing continue text keeps the label from the inflated layout, while any
        // non-empty value replaces it.
        if (!TextUtils.isEmpty(data.getString(WALKER_CONTINUE))) {
            btnContinue.setCustomText(data.getString(WALKER_CONTINUE));
        }
    }
}
