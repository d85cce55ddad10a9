package com.evleto.android.core.ui.checkout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.ui.widgets.ListPicker;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker of how many loyalty points to redeem, with a "none" row followed by redeem amounts from
 * largest to smallest.
 */
public class PointsPickerView extends ListPicker {

    private Currency currency;

    public PointsPickerView(Context context) {
        this(context, null);
    }

    public PointsPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointsPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void showPointsPicker(Currency currency,
                                 int userPoints, int conversionRatio, int selectedPoints,
                                 double maxPrice, ItemClickHandler handler) {
        this.currency = currency;
        List<PickerItem> options = buildOptions(maxPrice, conversionRatio, userPoints, selectedPoints);
        show(getContext().getString(R.string.checkout_points_picker_title, String.valueOf(userPoints)), null, options, handler, true);
    }

    @Override
    protected View createItemView(PickerItem item) {
        // Value 0 is the "none" row and keeps the default picker layout.
        if ((int) item.getValue() == 0) {
            return super.createItemView(item);
        }
        // Use a custom view for points redeem
        View itemView = LayoutInflater.from(getContext())
                                      .inflate(R.layout.points_picker_item, null);
        TextView left = (TextView) itemView.findViewById(R.id.ppi_left);
        TextView right = (TextView) itemView.findViewById(R.id.ppi_right);
        FontLoader.Companion.getInstance()
                            .applyFont(FontFace.SANS_REGULAR, left, right);
        left.setText(getResources().getString(R.string.checkout_points_picker_usage, String.valueOf(item.getValue())));
        right.setText(item.getTitle());

        return itemView;
    }

    /**
     * Returns points amounts, each a multiple of conversionRatio while whole price units remain,
     * plus one leftover amount for the final fraction of the price or the extra points.
     */
    private List<PickerItem> buildOptions(double maxPrice, int conversionRatio, int userPoints,
                                          int selectedPoints) {
        // Calculate max number of redeems by the following rules:
        // User can redeem up to <maxPrice> times
        // User can redeem within his points
        // User can redeem last fraction if <maxPrice> is not a whole number and user has additional points
        List<Integer> options = new ArrayList<>();
        options.add(0);
        boolean calculating = true;
        int i = 1;
        int usage = 0;
        double price = maxPrice;
        int remainingPoints = userPoints;
        while (calculating) {
            // The list starts with 0 and each pass records i * conversionRatio; the display
            // loop skips index 0 because the "none" row already stands for it.
            if (price >= 1 && remainingPoints >= conversionRatio) {
                // User can redeem once again
                usage = i * conversionRatio;
                options.add(usage);

                remainingPoints = userPoints - usage;
                price = maxPrice - i * 1;
                i++;
            } else {
                // Conversion is not possible
                calculating = false;

                // Leftover is user's additional points
                int leftover = userPoints - usage;
                if (leftover > 0) {
                    boolean addLeftover = false;
                    if (price > 1) {
                        // Whole fraction of usage
                        usage += leftover;
                        addLeftover = true;
                    } else if (price > 0) {
                        // Price fraction left after the whole redeems
                        // We need to convert it to points
                        int fraction = (int) ((price / (float) 1) * conversionRatio);
                        if (fraction <= leftover) {
                            // If we have enough leftover
                            usage += fraction;
                            addLeftover = true;
                        } else {
                            // Handles the case when we have not leftover but still there is a price fraction
                            usage += leftover;
                            addLeftover = true;
                        }
                    }
                    if (addLeftover) {
                        // Additional points and price as a fraction
                        options.add(usage);
                    }
                }
            }
        }

        List<PickerItem> result = new ArrayList<>();
        result.add(new PickerItem(getResources().getString(R.string.checkout_points_picker_none), 0, selectedPoints == 0));
        // Runs down to index 1, so the largest redeem is listed first.
        for (int j = options.size() - 1; j > 0; j--) {
            usage = options.get(j);
            // The label is the money value of the points, shown as a negative amount with two
            // decimals.
            result.add(new PickerItem(TextUtils.concat("-", formatAmount(PriceFormatter.scaleByRatio(usage, conversionRatio))).toString(), usage, usage == selectedPoints));
        }

        return result;
    }

    private String formatAmount(double amount) {
        return currency.format(String.format("%.2f", amount));
    }
}
