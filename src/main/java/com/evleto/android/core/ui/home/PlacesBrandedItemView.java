/*
 * Shows one branch as a list row with its name, name-only address, distance and, when not open, a
 * closed ribbon, on top of the click handling that the base bind sets up. The constructor inflates
 * the layout, caches the child views and reads the standard margin once, and bind must then be
 * called with each branch to fill them in. Each bind sets the visibility of the ribbon, distance,
 * separator and address in both outcomes, so a view bound again shows none of the previous
 * branch's state there. After layout, a pre-draw listener caps the name's width at the address's
 * width.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.AddressFormatter;
import com.evleto.android.core.format.RestaurantHours;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.gtm.EventSource;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.concurrent.atomic.AtomicReference;

public class PlacesBrandedItemView extends PlacesItemView {

    private TextView nameView;
    private TextView addressView;
    private TextView distanceView;
    private ImageView ribbonView;
    private View separatorView;

    /**
     * Zero means not measured yet; getRibbonWidth fills it on first use.
     */
    private int ribbonWidth;
    /**
     * Standard separator inset, used when no ribbon is shown.
     */
    private int margin;

    public PlacesBrandedItemView(Context context) {
        this(context, null);
    }

    public PlacesBrandedItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlacesBrandedItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);

        // Inflating with this view as the root is what makes the findViewById lookups below
        // resolve to the new children.
        LayoutInflater.from(context).inflate(R.layout.places_view_branded_item, this);
        nameView = (TextView) findViewById(R.id.pvbi_name);
        addressView = (TextView) findViewById(R.id.pvbi_address);
        distanceView = (TextView) findViewById(R.id.pvbi_distance);
        ribbonView = (ImageView) findViewById(R.id.pvbi_ribbon);
        separatorView = findViewById(R.id.pvbi_separator);

        nameView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
        addressView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        distanceView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

        margin = getResources().getDimensionPixelSize(R.dimen.home_place_margin);

        setBackgroundResource(R.drawable.bg_white_gray_selection);

    }

    @Override
    public void bind(final Branch branch, final OrderType orderType, final Address2 userAddress, final long currentTime, Currency currency, CuisineCatalog cuisines, AtomicReference<Boolean> clickListener, boolean showSeparator , EventSource source) {
        super.bind(branch, orderType, userAddress,currentTime, currency, cuisines, clickListener, showSeparator,source);

        nameView.setText(branch.getName());
        // Delivery hours apply only when orderType is DELIVERY; any other value, including null,
        // passes false.
        RestaurantHours.OpenStatus isOpen = RestaurantHours.statusForOrderAt(branch, userAddress, orderType == OrderType.DELIVERY, currentTime);
        FrameLayout.LayoutParams separatorLayout = (FrameLayout.LayoutParams) separatorView.getLayoutParams();

        // Opened, will-open and closing all count as open. They hide the ribbon and put the
        // separator at the standard margin. Any other status shows the closed ribbon and starts
        // the separator at the ribbon's width, so the line begins after the ribbon.
        if (isOpen == RestaurantHours.OpenStatus.OPENED || isOpen == RestaurantHours.OpenStatus.WILL_OPEN || isOpen == RestaurantHours.OpenStatus.CLOSING) {
            ribbonView.setVisibility(View.GONE);
            separatorLayout.leftMargin = margin;
        } else {
            // The closed ribbon is picked by the language string misc_lang.
            ribbonView.setImageResource(CoreUtils.getRibbonClosedDrawable(getContext(), getResources().getString(R.string.misc_lang)));
            separatorLayout.leftMargin = getRibbonWidth();
            ribbonView.setVisibility(View.VISIBLE);
        }

        //distance
        if (userAddress != null) {
            distanceView.setVisibility(View.VISIBLE);
            distanceView.setText(branch.getDistanceText());
        } else {
            distanceView.setVisibility(View.GONE);
        }

        if (!showSeparator) {
            separatorView.setVisibility(View.GONE);
        } else {
            separatorView.setVisibility(View.VISIBLE);
        }

        // A null or empty formatted address hides the address line and adds no listener.
        String addressString  = AddressFormatter.formatWithTemplate(branch.getAddress(), AddressFormatter.formatNameOnly, getContext());
        if (!TextUtils.isEmpty(addressString)) {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(addressString);

            // The listener removes itself only once the address has a positive width, so it keeps
            // running on every pre-draw until layout is done. Returning true lets each draw go
            // ahead. Each bind with an address adds its own listener.
            addressView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        public boolean onPreDraw() {
                            if (addressView.getWidth() > 0) {
                                addressView.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            if (addressView.getWidth() > 0) {
                                nameView.setMaxWidth(addressView.getWidth());
                            }
                            return true;
                        }
                    });

            // Requests a redraw so that a pre-draw pass runs and the listener can fire.
            addressView.invalidate();
        } else {
            addressView.setVisibility(View.GONE);
        }
    }


    /**
     * Measured on the first call, which is the first bind of a closed branch. Element 0 of
     * getDrawableSize is used as the width. If that is 0, the value is measured again on the next
     * call.
     */
    private int getRibbonWidth() {
        if (ribbonWidth == 0) {
            ribbonWidth = (CoreUtils.getDrawableSize(CoreUtils.getRibbonClosedDrawable(getContext(), getResources().getString(R.string.misc_lang))))[0];
        }
        return ribbonWidth;
    }

}
