/*
 * Empty state shown when no locations are available. It inflates no_locations and looks up three
 * screen containers, two submit buttons, an email field and a loading view once, in the
 * constructor. From outside, only the first screen's title can be changed, through setTitle, which
 * EmptyStateViews uses to word it by order mode.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class NoLocationsView extends FrameLayout {

    /**
     * Three screen states; the screen field starts at FIRST_SCREEN.
     */
    private enum Screen {
        FIRST_SCREEN, SECOND_SCREEN, THIRD_SCREEN
    }

    /**
     * currently displayed screen
     */
    private Screen screen = Screen.FIRST_SCREEN;

    /**
     * custom on click listener
     */
    private OnClickListener clickListener;

    /**
     * first screen
     */
    private View firstScreen;

    /**
     * second screen
     */
    private View secondScreen;

    /**
     * third screen
     */
    private View thirdScreen;

    /**
     * main screen title
     */
    private TextView titleView;

    /**
     * image view
     */
    private ImageView imageView;

    /**
     * loading view
     */
    private LoadingView loadingView;

    /**
     * submit buttons
     */
    private CustomButton secondSubmit;
    private CustomButton thirdSubmit;

    /**
     * email text box
     */
    private EditText emailField;

    public NoLocationsView(Context context) {
        this(context, null);
    }
    public NoLocationsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public NoLocationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must provide every id looked up below; a missing title or content text view
        // makes the typeface calls that follow throw NullPointerException.
        LayoutInflater.from(context).inflate(R.layout.no_locations, this);

        titleView = findViewById(R.id.nl_first_title);
        firstScreen = findViewById(R.id.nl_first_screen);
        secondScreen = findViewById(R.id.nl_second_screen);
        thirdScreen = findViewById(R.id.nl_third_screen);
        secondSubmit = findViewById(R.id.nl_second_submit);
        thirdSubmit = findViewById(R.id.nl_third_submit);
        imageView = findViewById(R.id.nl_image);
        emailField = findViewById(R.id.nl_email);
        loadingView = findViewById(R.id.nl_loading);

        // Four text views get the light sans typeface: the first, second and third titles and the
        // third content. Only the first title is kept in a field.
        titleView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        TextView secondMainText = findViewById(R.id.nl_second_title);
        secondMainText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        TextView thirdMainText = findViewById(R.id.nl_third_title);
        thirdMainText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        TextView thirdText = findViewById(R.id.nl_third_content);
        thirdText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The listener is stored and also registered on the view itself, so taps reach it.
        this.clickListener = listener;
        super.setOnClickListener(listener);
    }

    /**
     * Sets message to be displayed over the view
     * @param title custom title string
     */
    public void setTitle(String title) {
        // Writes only to nl_first_title, so the second and third screen titles keep their layout
        // text.
        titleView.setText(title);
    }

}
