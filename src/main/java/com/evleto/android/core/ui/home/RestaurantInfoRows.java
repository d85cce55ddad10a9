/*
 * Static helpers that build the rows of a restaurant info panel and append them to a caller's
 * ViewGroup. Each add method creates a DetailFieldView with a label and fills it with views from
 * createValueView, createLeftIconView or createCenterIconView, which share text colour and size.
 * buildDeliveryFees turns a zone's RangeTable into pairs of range text and price text.
 * addDeliveryFeeRows lays these pairs out either inside one field or as separate TwoLabelView
 * rows. Views are appended in the order the methods are called, so the caller's call order is the
 * order on screen.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.Pair;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.RangeTable;
import com.evleto.android.core.model.RangeTable.Range;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.ui.restaurant.DetailFieldView;
import com.evleto.android.core.ui.restaurant.TwoLabelView;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.Dimens;

import java.util.ArrayList;
import java.util.List;

public class RestaurantInfoRows {

    public static void addRatingRow(ViewGroup parent, double rating, int reviewsCount) {
        Context context = parent.getContext();
        DetailFieldView fieldView = new DetailFieldView(context);
        fieldView.setLabel(context.getString(R.string.restaurantInfoRow_overallRating));
        // A rating of zero or below counts as unrated and shows the no-rating text instead of the
        // star row.
        if (rating > 0.0D) {
            // The left-icon view is inflated without a parent, so the layout params passed here
            // set its width and height.
            fieldView.getContainer().addView(createLeftIconView(context,
                    formatRatingText(context, rating, reviewsCount),
                    R.drawable.star_restaurant),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            fieldView.getContainer().addView(createValueView(context, null,
                    context.getString(R.string.restaurantInfoRow_noRating)),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        parent.addView(fieldView);
    }

    /**
     * offer.getPortionPrice(zone) is called twice. A value of zero or below shows the "none" text
     * instead of an amount.
     */
    public static void addMinDeliveryRow(ViewGroup parent, Product offer, DeliveryZone zone, Currency currency) {
        Context context = parent.getContext();
        DetailFieldView fieldView = new DetailFieldView(context);
        fieldView.setLabel(context.getString(R.string.restaurantInfoRow_minDelivery));
        fieldView.setId(R.id.rest_info_min_delivery_fee);
        ViewGroup fieldContainer = fieldView.getContainer();
        if (offer.getPortionPrice(zone) > 0.0D) {
            fieldContainer.addView(createValueView(context, null,
                    CoreUtils.formatAmount(offer.getPortionPrice(zone), currency, true)));
        } else {
            fieldContainer.addView(createValueView(context, null,
                    context.getString(R.string.restaurantInfoRow_minDelivery_none)));
        }
        parent.addView(fieldView);
    }

    public static void addDeliveryFeeRows(ViewGroup parent, Product offer, DeliveryZone zone, Currency currency) {
        Context context = parent.getContext();

        // the flag is read once and cleared
        Boolean joinToInv = (Boolean) CoreManager.getInstance().getSession().getCacheStore().get("JoinToInvitation");
        CoreManager.getInstance().getSession().getCacheStore().remove("JoinToInvitation");

        // Only an explicit TRUE skips the rows. A null or false flag builds them as usual, and the
        // flag has already been removed in both cases.
        if (joinToInv != null && joinToInv == true) {
            return;
        }

        DetailFieldView fieldView = new DetailFieldView(context);
        fieldView.setLabel(context.getString(R.string.restaurantInfoRow_deliveryFee_label));

        // The list comes back in reverse order of the zone's ranges, so the last range's row
        // appears first.
        List<Pair<String, String>> fees = buildDeliveryFees(offer, zone, currency, parent.getContext());
        // A single fee is shown inside the labelled field. More fees add the field as a header
        // followed by one TwoLabelView per pair, and an empty list adds only the header.
        if (fees.size() == 1) {
            ViewGroup fieldContainer = fieldView.getContainer();
            for (Pair<String, String> item : fees) {
                fieldContainer.addView(createValueView(context, item.first, item.second));
            }
            fieldView.setId(R.id.rest_info_delivery_info);
            parent.addView(fieldView);
        } else {
            parent.addView(fieldView);

            for (Pair<String, String> item : fees) {
                TwoLabelView item0 = new TwoLabelView(context);
                item0.setLabelAndValue(item.first, item.second);
                // Every fee row gets the same id as the single-field case, so a lookup by this id
                // finds only one of them.
                item0.setId(R.id.rest_info_delivery_info);

                parent.addView(item0);
            }
        }
    }

    public static void addDeliveryTimeRow(ViewGroup parent, DeliveryZone zone, boolean tracking) {
        Context context = parent.getContext();
        // Without a zone no delivery-time row or tracking row is added.
        if (zone != null) {
            DetailFieldView fieldView = new DetailFieldView(context);
            fieldView.setLabel(context.getString(R.string.restaurantInfoRow_deliveryTime));
            fieldView.setId(R.id.rest_info_average_delivery);
            // The minutes label is built from zone.getSortOrder() and placed as the title of a
            // value view with no value part.
            fieldView.addView(createValueView(context,
                    CoreUtils.formatMinutesLabel(zone.getSortOrder(), true, context), null));
            parent.addView(fieldView);
            // The tracking line is a separate centered row with a top margin of
            // R.dimen.main_margin. It is shown only when a zone exists.
            if (tracking) {
                LinearLayout.LayoutParams trackingParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                trackingParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.main_margin);
                parent.addView(createCenterIconView(context, context.getString(R.string.restaurantInfoRow_trackedBy),
                        R.drawable.ic_tracking), trackingParams);
            }
        }
    }

    public static void addPickupTimeRow(ViewGroup parent, Branch branch) {
        Context context = parent.getContext();
        DetailFieldView fieldView = new DetailFieldView(context);
        fieldView.setLabel(context.getString(R.string.restaurantInfoRow_pickupTime));
        fieldView.addView(createValueView(context, CoreUtils.formatMinutesLabel(branch.getPickupTime(), true, context), null));
        parent.addView(fieldView);
    }

    public static void addDistanceRow(ViewGroup parent, Branch branch) {
        // A distance of exactly zero is treated as unknown, and the row is skipped.
        if (branch.getDistance() != 0.0D) {
            Context context = parent.getContext();
            DetailFieldView fieldView = new DetailFieldView(context);
            fieldView.setLabel(context.getString(R.string.restaurantInfoRow_distance));
            fieldView.addView(createValueView(context, branch.getDistanceLabel(), null));
            parent.addView(fieldView);
        }
    }

    public static void addHoursRow(ViewGroup parent, Product offer, OrderType orderType) {
        Context context = parent.getContext();
        // The returned array must hold at least two entries: the start of the window at index 0
        // and the end at index 1.
        int[] timeWindow = ServiceHours.getInstance().getTimeWindow(offer, orderType == OrderType.DELIVERY);
        int timeWindowFrom = timeWindow[0];
        int timeWindowTo = timeWindow[1];
        String timeLabel;
        // The pair (0, 1440) gives the all-day label and (0, 0) gives the closed label. Every
        // other pair is formatted as "from - to".
        if (timeWindowFrom == 0 && timeWindowTo == 1440) {
            timeLabel = context.getResources().getString(R.string.restaurantInfoRow_hours_allDay);
        } else if (timeWindowFrom == 0 && timeWindowTo == 0) {
            timeLabel = context.getResources().getString(R.string.restaurantInfoRow_hours_closed);
        } else {
            CharSequence from;
            CharSequence to;
            // When the start is greater than the end, for example (1320, 120), both ends use
            // formatTime12h. Otherwise, for example (540, 1020), both use formatTimeOfDay.
            if (timeWindowFrom > timeWindowTo) {
                from = CoreUtils.formatTime12h(timeWindowFrom, context);
                to = CoreUtils.formatTime12h(timeWindowTo, context);
            } else {
                from = CoreUtils.formatTimeOfDay(timeWindowFrom, context.getResources());
                to = CoreUtils.formatTimeOfDay(timeWindowTo, context.getResources());
            }
            timeLabel = TextUtils.concat(from, " - ", to).toString();
        }
        DetailFieldView fieldView = new DetailFieldView(context);
        fieldView.setLabel(context.getString(R.string.restaurantInfoRow_hours));
        fieldView.addView(createValueView(context, timeLabel, null));
        parent.addView(fieldView);
    }

    public static List<Pair<String, String>> buildDeliveryFees(Product offer, DeliveryZone zone,
                                                              Currency currency, Context context) {
        List<Pair<String, String>> fees = new ArrayList<>();
        List<Pair<String, String>> reversedFees = new ArrayList<>();
        // A missing zone yields one unlabelled no-delivery pair.
        if (zone == null) {
            fees.add(new Pair<>(null, context.getString(R.string.restaurantInfoRow_deliveryFee_noDelivery)));
        } else {
            RangeTable rangeTable = zone.getRanges();
            if (rangeTable != null && rangeTable.hasRanges()) {
                String priceText;
                boolean unlimitedExists = false;
                // Sets unlimitedExists when any range's getMaxDistance is above 60000. A value of
                // exactly 60000 does not count here, although it does skip the first branch below.
                for (Range range : rangeTable.getRanges()) {
                    if (range.getMaxDistance() > 60000.0F) {
                        unlimitedExists = true;
                        break;
                    }
                }
                Range previousRange = null;
                String lowestRangeText = context.getString(R.string.restaurantInfoRow_deliveryFee_anyOrderSize);
                boolean hasUnlimited = false;
                for (Range range : rangeTable.getRanges()) {
                    String rangeText;
                    // Each range's label depends on its own bound and on the previous range.
                    // Suppose the ranges are [20, price 3] and [100000, price 0]. The first gets
                    // the "smaller" text, because there are two ranges and one is above 60000. The
                    // second gets "more than 20" and sets hasUnlimited.
                    if (range.getMaxDistance() > 0.0F && range.getMaxDistance() < 60000.0F) {
                        // Any range after one with a positive bound is labelled "up to" its own
                        // bound.
                        if (previousRange != null && previousRange.getMaxDistance() > 0.0F) {
                            rangeText = String.format(context.getString(R.string.restaurantInfoRow_deliveryFee_upTo),
                                    CoreUtils.formatAmount(range.getMaxDistance(), currency, true));
                        } else {
                            // For the first range: exactly two ranges with one above 60000 give
                            // "smaller", two or more otherwise give "up to", and a lone range
                            // gives "smaller".
                            if (rangeTable.getRanges().size() == 2 && unlimitedExists) {
                                rangeText = context.getString(R.string.restaurantInfoRow_deliveryFee_smaller);
                            } else if (rangeTable.getRanges().size() >= 2) {
                                rangeText = String.format(context.getString(R.string.restaurantInfoRow_deliveryFee_upTo),
                                        CoreUtils.formatAmount(range.getMaxDistance(), currency, true));
                            } else {
                                rangeText = context.getString(R.string.restaurantInfoRow_deliveryFee_smaller);
                            }
                        }
                    } else if (previousRange != null && previousRange.getMaxDistance() > 0.0F) {
                        rangeText = String.format(context.getString(R.string.restaurantInfoRow_deliveryFee_moreThan),
                                CoreUtils.formatAmount(previousRange.getMaxDistance(), currency, true));
                        hasUnlimited = true;
                    } else {
                        rangeText = lowestRangeText;
                    }
                    // A non-empty label on the range replaces the formatted price.
                    if (!TextUtils.isEmpty(range.getLabel())) {
                        priceText = range.getLabel();
                    } else {
                        priceText = CoreUtils.formatAmount(range.getPrice(), currency, true);
                    }
                    fees.add(new Pair<>(rangeText, priceText));
                    previousRange = range;
                }

                // When no open-ended row was produced and the last range's isUnlimited() is false,
                // a free row is appended. For bounds 10, 20 and 30 this adds "more than 30" with
                // the free text after the three "up to" rows.
                if (!hasUnlimited && previousRange != null && !previousRange.isUnlimited()) {
                    String rangeText;
                    if (previousRange.getMaxDistance() > 0.0F) {
                        rangeText = String.format(context.getString(R.string.restaurantInfoRow_deliveryFee_moreThan),
                                CoreUtils.formatAmount(previousRange.getMaxDistance(), currency, true));
                    } else {
                        rangeText = lowestRangeText;
                    }
                    fees.add(new Pair<>(rangeText, context.getString(R.string.restaurantInfoRow_deliveryFee_free)));
                }

                // a single "any order size" row is shown without a label
                if (fees.size() == 1 && lowestRangeText.equals(fees.get(0).first)) {
                    // An empty label makes createValueView show only the price. This happens, for
                    // instance, for a lone range with a bound of zero whose isUnlimited() is true.
                    Pair<String, String> item = new Pair<>("",
                            fees.get(0).second);
                    fees.clear();
                    fees.add(item);
                }
            } else {
                // A zone with no range table, or one without ranges, means delivery is free. This
                // pair is also unlabelled.
                fees.add(new Pair<>(null, context.getString(R.string.restaurantInfoRow_deliveryFee_free)));
            }
        }
        // rows are returned in reverse order
        for (int i = fees.size() - 1; i >= 0; i--) {
            reversedFees.add(fees.get(i));
        }
        return reversedFees;
    }

    private static TextView createValueView(Context context, String title, String valueText) {
        TextView valueView = new TextView(context);
        // Every value view shares the id tlv_value and is right-aligned.
        valueView.setGravity(Gravity.RIGHT);
        valueView.setId(R.id.tlv_value);
        valueView.setTextColor(context.getResources().getColor(R.color.subtitle_text));
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_medium_small));
        FontLoader.companion.getInstance().applyFont(FontFace.SANS_LIGHT, valueView);
        // A null or empty title shows only the value, and a null or empty value shows only the
        // title. When both are present, they are joined with a space in two runs that use the same
        // colour.
        if (TextUtils.isEmpty(title)) {
            valueView.setText(valueText);
        } else if (TextUtils.isEmpty(valueText)) {
            valueView.setText(title);
        } else {
            valueText = " " + valueText;
            valueView.setText(Dimens.INSTANCE.twoColorText(
                    title, context.getResources().getColor(R.color.subtitle_text),
                    valueText, context.getResources().getColor(R.color.subtitle_text)), TextView.BufferType.SPANNABLE);
        }
        return valueView;
    }

    private static View createLeftIconView(Context context, Spannable titleText, int imageRes) {
        // Inflating with a null root means the XML root's layout attributes are not applied, so
        // the caller must supply layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.left_icon_text, null);
        TextView titleView = (TextView) view.findViewById(R.id.lit_text);
        titleView.setGravity(Gravity.RIGHT);
        titleView.setTextColor(context.getResources().getColor(R.color.subtitle_text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_medium_small));
        // The drawable sits left of the text at its intrinsic size.
        titleView.setCompoundDrawablesWithIntrinsicBounds(imageRes, 0, 0, 0);
        FontLoader.companion.getInstance().applyFont(FontFace.SANS_LIGHT, titleView);
        titleView.setText(titleText);
        return view;
    }

    private static View createCenterIconView(Context context, String titleText, int imageRes) {
        View view = LayoutInflater.from(context).inflate(R.layout.center_icon_text, null);
        TextView titleView = (TextView) view.findViewById(R.id.cit_text);
        titleView.setTextColor(context.getResources().getColor(R.color.subtitle_text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_medium_small));
        // Unlike the other row views, this one uses the semi-bold face, and its image is set on a
        // separate ImageView.
        FontLoader.companion.getInstance().applyFont(FontFace.SANS_SEMI_BOLD, titleView);
        titleView.setText(titleText);
        ImageView imageView = (ImageView) view.findViewById(R.id.cit_image);
        imageView.setImageDrawable(context.getResources().getDrawable(imageRes));
        return view;
    }

    private static Spannable formatRatingText(Context context, double rating, int reviewsCount) {
        // Formatting uses the default locale, so the decimal separator follows it. A rating of
        // 4.26 with 12 reviews becomes "4.3 (" plus the review-count string plus ")".
        String ratingText = String.format("%.1f", rating);
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(ratingText).append(" (").append(
                context.getString(R.string.restaurantInfoRow_noOfReviews, String.valueOf(reviewsCount))
        ).append(")");
        // The bold span covers only the formatted rating, for example the first three characters
        // of "4.3".
        spannable.setSpan(new StyleSpan(Typeface.BOLD),
                0, ratingText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

}
