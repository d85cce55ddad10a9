/*
 * Renders one address as a card row. The constructor inflates the item layout, sets a gray shape
 * background and applies the fonts. After that, bind fills the texts and setChecked toggles the
 * check mark. The two calls are independent, so a caller reusing a view must call both to clear
 * earlier state. Optional lines (state, phone, info) are set to GONE when empty, so the row
 * shrinks instead of keeping blank space.
 */
package com.evleto.android.core.ui.widgets.address;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.format.AddressFormatter;
import com.evleto.android.core.model.Address3;
import com.lormevo.android.widgets.drawables.DrawableFactory;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class AddressItemView extends FrameLayout {

    private ImageView checkView;

    private TextView addressView;

    private TextView cityView;

    private TextView otherInfoView;

    private TextView infoView;

    public AddressItemView(Context context) {
        this(context, null);
    }

    public AddressItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddressItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with this as root attaches the layout's children directly to this view, so the
        // findViewById lookups below only work after this line.
        LayoutInflater.from(context).inflate(R.layout.ckt_address_list_item, this);
        setBackgroundDrawable(DrawableFactory.shapeDrawable(
                getResources().getColor(R.color.gray_bg),
                getResources().getColor(R.color.gray_bg),
                DrawableFactory.Position.ALL));

        addressView = (TextView) findViewById(R.id.cali_address);
        cityView = (TextView) findViewById(R.id.cali_city);
        otherInfoView = (TextView) findViewById(R.id.cali_other_info);
        infoView = (TextView) findViewById(R.id.cali_info);
        checkView = (ImageView) findViewById(R.id.cali_check);

        addressView.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        cityView.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        otherInfoView.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        infoView.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.SANS_LIGHT));
    }

    /**
     * address must be non-null. info may be null or empty to hide the info line, and isWarning
     * only matters when info is shown.
     */
    public void bind(Address3 address, String info, boolean isWarning) {
        // The first line's content comes entirely from AddressFormatter with the formatNameAndLine
        // template, not from fields picked here.
        addressView.setText(AddressFormatter.formatWithTemplate(address, AddressFormatter.formatNameAndLine, getContext()));
        // TextUtils.isEmpty treats null and empty alike, so either value hides the line rather
        // than showing blank text.
        if (!TextUtils.isEmpty(address.getState())) {
            cityView.setText(address.getState());
            cityView.setVisibility(VISIBLE);
        } else {
            cityView.setVisibility(GONE);
        }
        if (!TextUtils.isEmpty(address.getPhoneNumber())) {
            otherInfoView.setVisibility(VISIBLE);
            otherInfoView.setText(address.getPhoneNumber());
        } else {
            otherInfoView.setVisibility(GONE);
        }
        if (!TextUtils.isEmpty(info)) {
            infoView.setText(info);
            // The color is set on every bind, so a row rebound from a warning to a normal message
            // switches back to main_color.
            if (isWarning) {
                infoView.setTextColor(getResources().getColor(R.color.warning));
            } else {
                infoView.setTextColor(getResources().getColor(R.color.main_color));
            }
            infoView.setVisibility(VISIBLE);
        } else {
            infoView.setVisibility(GONE);
        }
    }

    /**
     * Unchecked rows use GONE, so the check image takes no space rather than leaving a gap.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            checkView.setVisibility(VISIBLE);
        } else {
            checkView.setVisibility(GONE);
        }
    }
}
