/*
 * Shows a venue with no service or limited service, and one action button whose behavior depends
 * on the service level read from the venue's service mask. bind sets the texts, the image, the
 * analytics event and the button listener. In the no-service case the button opens an
 * AddEmailSheet, whose email submission goes to NoServiceListener.submitEmail. The step field
 * records whether that sheet is open: showAddEmailSheet sets it to ADD_EMAIL, the sheet's close
 * listener resets it, and handleBack reads it to decide whether to close the sheet and consume the
 * press.
 */
package com.evleto.android.core.ui.home.limited;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.ServiceFlags;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.AnalyticsProperties;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;

import bolts.Task;

public class NoServiceView extends FrameLayout {

    public enum ServiceLevel {
        NO_SERVICE, LIMITED_SERVICE
    }

    private enum Step {
        INITIAL(0), ADD_EMAIL(1);

        private int code;

        Step(int code) {
            this.code = code;
        }
    }

    private View firstStepContainer;
    private CustomButton firstActionButton;
    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;

    private AnalyticsProperties analyticsParams;
    /**
     * Only ADD_EMAIL makes handleBack consume the back press.
     */
    private Step step = Step.INITIAL;
    /**
     * Keeps its previous value when the mask matches neither flag; a new view starts as no
     * service.
     */
    private ServiceLevel serviceLevel = ServiceLevel.NO_SERVICE;
    private NoServiceListener listener;
    private AddEmailSheet addEmailSheet;

    private int width, height;

    public NoServiceView(Context context) {
        this(context, null);
    }

    public NoServiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoServiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.no_service_view, this);

        width = CoreUtils.getScreenWidth();
        height = CoreUtils.getScreenHeight();

        firstStepContainer = findViewById(R.id.nsv_first_step);
        firstActionButton = (CustomButton) findViewById(R.id.nsv_first_action);
        titleView = (TextView) findViewById(R.id.nsv_title);
        descriptionView = (TextView) findViewById(R.id.nsv_description);
        imageView = (ImageView) findViewById(R.id.nsv_image);

        // Being clickable makes this view consume taps on its empty areas instead of passing them
        // to views underneath.
        setClickable(true);

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, titleView);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, descriptionView);
    }

    public void bind(final AnalyticsProperties analyticsProps, Venue venue, final NoServiceListener listener,
                     final String source, final boolean animate) {

        this.analyticsParams = analyticsProps;
        this.listener = listener;

        // With a null venue, only the analytics properties and the listener are stored; the texts,
        // the button and the step stay as they were.
        if (venue != null) {
            // Limited service is tested first, so a mask that matches both flags counts as
            // limited.
            if (ServiceFlags.LIMITED_SERVICE.matches(venue.getServiceMask())) {
                serviceLevel = ServiceLevel.LIMITED_SERVICE;
            } else if (ServiceFlags.NO_SERVICE.matches(venue.getServiceMask())) {
                serviceLevel = ServiceLevel.NO_SERVICE;
            }
            titleView.setText(venue.getAddress());
            descriptionView.setText(venue.getPhone());
            Picasso.get().load(venue.getImageFileName()).into(imageView);

            if (serviceLevel == ServiceLevel.NO_SERVICE) {
                // The button label is set only in this branch; in the limited case the button
                // keeps the text it already had, from the layout or an earlier bind.
                firstActionButton.setCustomText(R.string.suggestion_email_action);
                firstActionButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        // This view itself is passed as the container the sheet is shown in.
                        showAddEmailSheet(NoServiceView.this, analyticsProps, source, animate);
                    }
                });
                Analytics.getInstance().track(AnalyticsEvent.VIEW_COMING_SOON, EventCategory.LIMITATIONS, analyticsParams);
            } else if (serviceLevel == ServiceLevel.LIMITED_SERVICE) {
                Analytics.getInstance().track(AnalyticsEvent.VIEW_LIMITED_ACCESS, EventCategory.LIMITATIONS, analyticsParams);
                firstActionButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        // This uses the listener parameter of this bind call, which the field also
                        // holds after the assignment above.
                        listener.onLimitedAccessClick();
                    }
                });
            }
            // Rebinding a venue returns to the initial step.
            step = Step.INITIAL;
        }

    }

    /**
     * With true, the text is white on the dark background color; with false, the text is in the
     * main color on white, which is what NoServiceSheet uses.
     */
    public void setDarkBackground(boolean lightOnDark) {
        if (lightOnDark) {
            setBackgroundColor(getResources().getColor(R.color.as_bg_color));
            titleView.setTextColor(getResources().getColor(R.color.white));
            descriptionView.setTextColor(getResources().getColor(R.color.white));
            firstActionButton.setColorsAnimated(getResources().getColor(R.color.home_bg_button),
                    getResources().getColor(R.color.home_bg_button_pressed), false);
        } else {
            setBackgroundColor(getResources().getColor(R.color.white));
            titleView.setTextColor(getResources().getColor(R.color.main_color));
            descriptionView.setTextColor(getResources().getColor(R.color.main_color));
            firstActionButton.setColorsAnimated(getResources().getColor(R.color.main_color),
                    getResources().getColor(R.color.sp_bg_button_pressed), true);
        }
    }

    public boolean handleBack() {
        if (step == Step.ADD_EMAIL) {
            // The close listener registered in showAddEmailSheet is what clears addEmailSheet and
            // sets step back to INITIAL.
            addEmailSheet.close();
            return true;
        }
        return false;
    }

    private void showAddEmailSheet(ViewGroup container, final AnalyticsProperties analyticsProps, String source, boolean animate) {
        // Each tap builds a new sheet, and the field points to the latest one.
        step = Step.ADD_EMAIL;
        addEmailSheet = new AddEmailSheet(getContext());
        addEmailSheet.addOnCloseListener(new BaseDialog.OnCloseListener() {
            @Override
            public void onClose() {
                addEmailSheet = null;
                step = Step.INITIAL;
            }
        });
        addEmailSheet.showContent(analyticsProps, UserInputView.Mode.ADD_EMAIL, new UserInputView.UserInputCallbacks() {
            @Override
            public Task<Boolean> suggestRestaurant(String restaurantName) {
                // In ADD_EMAIL mode this callback returns null; only addEmail carries a task.
                return null;
            }

            @Override
            public Task<Boolean> addEmail(String email) {
                // Delegates to the NoServiceListener stored by the last bind.
                return listener.submitEmail(email);
            }

            @Override
            public void onConfirm() {
                // Confirming closes the sheet through the same path as a back press.
                handleBack();
            }
        }, CoreManager.getInstance().getSession().getCart().getEmail(), animate);
        addEmailSheet.show(container);
    }

}
