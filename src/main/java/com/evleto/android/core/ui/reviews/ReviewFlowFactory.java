/*
 * Builds the review flow view for an order and provides two helpers: one decides whether an order
 * can be reviewed, the other turns the order's lines into per-item ratings. create reads the menu
 * section from the checkout screen's delivery. It picks a star-screen title from the immediate
 * flag and how many days ago the order was placed. It maps the order's status and type to a
 * fulfillment flag that filters the section's items, and passes everything to
 * ReviewFlowView.setUp. When the delivery has no menu section, create returns null, so callers
 * must check the result.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.MenuSection;
import com.evleto.android.core.data.Rating;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.OrderFlag;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Completable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReviewFlowFactory {
    /**
     * The returned view is set up but not attached to any parent; showIn on the view does that.
     */
    public static ReviewFlowView create(Context context, CheckoutScreen checkoutScreen, SelectStarsView.Placement placement, String restaurantName, Order order,
                                                      Completable completable, ReviewSubmitter submitter, ReviewTagSource tagSource, boolean immediate) {
        MenuSection menuSection = checkoutScreen.getDelivery().getMenuLocale();
        // Without a menu section there are no tag lists to offer, so no view is built.
        if (menuSection == null) {
            return null;
        }

        String titleSubstitution;

        // There are three title variants. An immediate review of an order from the last week names
        // the day and the restaurant, an older immediate one uses the "old" title, and a
        // non-immediate one uses the order-history title.
        if (immediate) {
            titleSubstitution = restaurantName;
            Calendar orderCal = ServiceHours.getInstance().createCalendar();
            orderCal.setTimeInMillis(order.getCreatedAt().getTime());
            Calendar todayCal = ServiceHours.getInstance().getNowCalendar();
            // Only day-of-year numbers are compared. For example, ordered on day 100 and viewed on
            // day 104 gives 4, which is under 7, so a day word is used.
            if ((todayCal.get(Calendar.DAY_OF_YEAR) - orderCal.get(Calendar.DAY_OF_YEAR)) < 7) {
                // This calendar is moved back one day so the order can be matched against the day
                // before.
                Calendar yesterday = ServiceHours.getInstance().createCalendar();
                yesterday.add(Calendar.DAY_OF_MONTH, -1);

                String dateString;

                if (CoreUtils.isSameDay(orderCal, todayCal)) {
                    dateString = CoreManager.getInstance().getApplication().getString(R.string.misc_time_today).toLowerCase();
                } else if (CoreUtils.isSameDay(orderCal, yesterday)) {
                    dateString = CoreManager.getInstance().getApplication().getString(R.string.misc_time_yesterday).toLowerCase();
                } else {
                    // Other orders inside the window show the weekday name instead of a relative
                    // word.
                    dateString = CoreUtils.formatWeekdayName(order.getCreatedAt());
                }

                // The format arguments are the day word first and the restaurant name second.
                titleSubstitution = context.getString(R.string.review_selectStars_title, dateString, titleSubstitution);
            } else {
                titleSubstitution = context.getString(R.string.review_selectStars_titleOld, restaurantName);
            }
        } else {
            titleSubstitution = context.getString(R.string.review_selectStars_titleOrderHistory, restaurantName);
        }

        ReviewFlowView reviewFlowView = new ReviewFlowView(context);
        OrderFlag fulfillment = fulfillmentFor(order);
        // The same fulfillment flag filters both the main and the optional item lists, which the
        // view offers as tags.
        reviewFlowView.setUp(placement, titleSubstitution, menuSection.filterItems(fulfillment), menuSection.filterOptionalItems(fulfillment), tagSource, completable, submitter);

        return reviewFlowView;
    }

    /**
     * Makes one unvoted Rating per line of the order's last item. The result is an empty list,
     * never null, when there is no last item or the order is cancelled.
     */
    public static List<Rating> buildReviewItems(Order lastOrder) {
        List<Rating> ratings = new ArrayList<Rating>();

        if (lastOrder.getLastItem() != null) {
            if(lastOrder.getOrderStatus() != Order.OrderStatus.CANCEL) {
                for (OrderLine item : lastOrder.getLastItem().getOrderLines()) {
                    Rating rating = new Rating();
                    rating.setItem(item);
                    ratings.add(rating);
                }
            }
        }

        return ratings;
    }

    public static boolean canReview(Order order) {
        // Requires both a confirmed order and an available network.
        return order.isConfirmed() && CoreManager.getInstance().isNetworkAvailable();
    }

    /**
     * Cancellation takes precedence over the order type. IN_PERSON maps to EXPRESS_LUNCH, DELIVERY
     * maps to DELIVERY, and any other type maps to PICKUP.
     */
    private static OrderFlag fulfillmentFor(Order order) {
        if(order.getOrderStatus() == Order.OrderStatus.CANCEL) {
            return OrderFlag.CANCELLED;
        }
        switch (order.getType()) {
            case IN_PERSON:
                return OrderFlag.EXPRESS_LUNCH;
            case DELIVERY:
                return OrderFlag.DELIVERY;
            default:
                return OrderFlag.PICKUP;
        }
    }
}
