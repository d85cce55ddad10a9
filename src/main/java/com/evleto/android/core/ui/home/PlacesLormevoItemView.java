/*
 * Fills a list row with the branch title, logo, rating, distance with an optional tracking icon, a
 * closed ribbon, and one status slot. That slot shows, in order of precedence, "not delivering",
 * "busy", a badge image or the cuisine text. The constructor inflates the layout and applies
 * fonts, and bind must be called to fill the views. For in-person orders, bind also changes the
 * passed Branch. applyProgress is a separate entry point that scales and fades the icon and info
 * parts for an animation driven from outside.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Availability;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.RestaurantHours;
import com.evleto.android.core.ui.widgets.LogoView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.RestaurantChecks;
import com.evleto.android.core.utils.analytics.gtm.EventSource;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;

import java.util.concurrent.atomic.AtomicReference;

public class PlacesLormevoItemView extends PlacesItemView {

    private TextView nameView;
    private LogoView logoView;
    private TextView distanceView;
    private TextView scoreView;
    private TextView cuisineView;
    private TextView noDeliveryView;
    private ImageView ribbonView;

    private ImageView badgeView;

    private View iconContainer;
    private View infoContainer;

    /**
     * -1 marks a position not yet captured; applyProgress records the real X on its first call.
     */
    private float initialInfoX = -1;
    private float initialIconX = -1;

    private View separatorView;

    public PlacesLormevoItemView(Context context) {
        this(context, null);
    }

    public PlacesLormevoItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlacesLormevoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.places_view_lormevo_item, this);
        nameView = (TextView) findViewById(R.id.pvhi_name);
        cuisineView = (TextView) findViewById(R.id.pvhi_cuisine);
        noDeliveryView = (TextView) findViewById(R.id.pvhi_no_delivery);
        scoreView = (TextView) findViewById(R.id.pvhi_score);
        logoView = (LogoView) findViewById(R.id.pvhi_logo);
        ribbonView = (ImageView) findViewById(R.id.pvhi_ribbon);
        badgeView = (ImageView) findViewById(R.id.pvhi_badge);
        distanceView = (TextView) findViewById(R.id.pvhi_distance);

        iconContainer = findViewById(R.id.pvhi_icon_container);
        infoContainer = findViewById(R.id.pvhi_info_container);
        separatorView = findViewById(R.id.pvhi_separator);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, cuisineView, distanceView, scoreView);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, noDeliveryView);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, nameView, (TextView) findViewById(R.id.pvhi_score_holder));

        setBackgroundResource(R.drawable.bg_white_gray_selection);
    }

    @Override
    public void bind(Branch branch, OrderType orderType, Address2 userAddress, long currentTime, Currency currency, CuisineCatalog cuisines, AtomicReference<Boolean> clickListener, boolean showSeparator, EventSource source) {
        super.bind(branch, orderType, userAddress, currentTime, currency, cuisines, clickListener, showSeparator, source);

        // in-person listings show the branch without its restaurant
        if (orderType == OrderType.IN_PERSON) {
            // This changes the caller's Branch object itself, so the cleared restaurant stays
            // after bind returns. It runs before the title and the other reads below.
            branch.setRestaurant((Restaurant) null);
        }

        nameView.setText(branch.getTitle());
        RestaurantHours.OpenStatus isOpen = RestaurantHours.statusForOrderAt(branch, userAddress, orderType == OrderType.DELIVERY, currentTime);
        // May be null; only a busy holiday changes the status slot below.
        Availability holiday = RestaurantHours.holidayAt(branch, orderType == OrderType.DELIVERY, currentTime);
        // Unlike the branded row, being outside the delivery area does not show the ribbon,
        // because the status slot reports that case below.
        if (isOpen == RestaurantHours.OpenStatus.CLOSED_FOR_DELIVERY_AREA || isOpen == RestaurantHours.OpenStatus.OPENED || isOpen == RestaurantHours.OpenStatus.WILL_OPEN || isOpen == RestaurantHours.OpenStatus.CLOSING) {
            ribbonView.setVisibility(View.GONE);
        } else {
            ribbonView.setImageResource(CoreUtils.getRibbonClosedDrawable(getContext(), getResources().getString(R.string.misc_lang)));
            ribbonView.setVisibility(View.VISIBLE);
        }
        // The logo size dimension is cut to whole pixels.
        logoView.load(branch.getLogoUrl(), (int) getResources().getDimension(R.dimen.home_place_logo));

        // A rating of 0 is treated as no rating. The score is also hidden whenever CoreManager
        // reports a selected restaurant, whatever the rating.
        if (branch.getRating() == 0 || CoreManager.getInstance().hasRestaurantSelected()) {
            findViewById(R.id.pvhi_score_container).setVisibility(GONE);
        } else {
            findViewById(R.id.pvhi_score_container).setVisibility(VISIBLE);
            scoreView.setText(branch.getRatingText());
        }

        distanceView.setText(branch.getDistanceText());

        if (RestaurantChecks.isRestaurantTracked(branch, orderType)) {
            // The tracking icon goes at the start of the distance text.
            distanceView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_tracking), null, null, null);
            distanceView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.small_margin));
        } else {
            // Clearing the drawables removes a tracking icon left by an earlier bind.
            distanceView.setCompoundDrawables(null, null, null, null);
        }

        // Each case sets the cuisine, badge and no-delivery views, so at most one of them is
        // visible. For example, a busy branch with a badge URL shows "busy" and no badge, because
        // busy is checked first.
        if (isOpen == RestaurantHours.OpenStatus.CLOSED_FOR_DELIVERY_AREA) {
            cuisineView.setVisibility(GONE);
            badgeView.setVisibility(GONE);
            noDeliveryView.setVisibility(VISIBLE);
            // The message is uppercased and spaced out by 0.5f. Setting it as SPANNABLE keeps the
            // spans that spaceOutText adds.
            Spannable spannableStringBuilder = CoreUtils.spaceOutText(getResources().getString(R.string.location_notDelivering).toUpperCase(), 0.5f);
            noDeliveryView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        } else if (holiday != null && holiday.isBusy()) {
            cuisineView.setVisibility(GONE);
            badgeView.setVisibility(GONE);
            noDeliveryView.setVisibility(VISIBLE);
            Spannable spannableStringBuilder = CoreUtils.spaceOutText(getContext().getString(R.string.location_busy).toUpperCase(), 0.5f);
            noDeliveryView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        } else if (!TextUtils.isEmpty(branch.getBadgeUrl())) {
            cuisineView.setVisibility(GONE);
            noDeliveryView.setVisibility(GONE);
            badgeView.setVisibility(VISIBLE);
            // The badge path is turned into a mobile URL and loaded into the badge view by
            // Picasso.
            Picasso.get().load(CoreUtils.buildMobileBadgeUrl(branch.getBadgeUrl())).into(badgeView);
        } else {
            badgeView.setVisibility(GONE);
            noDeliveryView.setVisibility(GONE);
            String cuisine = branch.describeOptions(cuisines);
            if (!TextUtils.isEmpty(cuisine)) {
                cuisineView.setVisibility(View.VISIBLE);
                cuisineView.setText(cuisine);

                // Same pattern as the branded row: the listener removes itself once the cuisine
                // view has a width, then caps the name at that width.
                cuisineView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            public boolean onPreDraw() {
                                if (cuisineView.getWidth() > 0) {
                                    cuisineView.getViewTreeObserver().removeOnPreDrawListener(this);
                                }
                                if (cuisineView.getWidth() > 0) {
                                    nameView.setMaxWidth(cuisineView.getWidth());
                                }
                                return true;
                            }
                        });

                cuisineView.invalidate();
            } else {
                cuisineView.setVisibility(View.GONE);
            }
        }

        if (!showSeparator) {
            separatorView.setVisibility(View.GONE);
        } else {
            separatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scale is 0.5 + progress/2 and alpha is progress. With progress 0.5, the icon is at 0.75
     * scale and everything is half transparent; at 1 everything is full size and opaque. A real X
     * of exactly -1 would be captured again on every call.
     */
    public void applyProgress(float progress) {
        if (initialIconX == -1) {
            initialIconX = iconContainer.getX();
        }
        if (initialInfoX == -1) {
            initialInfoX = infoContainer.getX();
        }

        iconContainer.setScaleX(0.5f + progress / 2);
        iconContainer.setScaleY(0.5f + progress / 2);
        iconContainer.setAlpha(progress);
        infoContainer.setAlpha(progress);
        distanceView.setAlpha(progress);
    }

}
