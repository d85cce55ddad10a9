/*
 * Builds a vertical, rounded-background summary of one order as a stack of label/value rows,
 * appended in a fixed order by bindOrder. SummaryRow is the row type: it pairs a left and a right
 * text in a light font, and styleRow turns a row into an emphasized total line. When the order's
 * status is NA, the view shows only a total line, and only if more than one split account exists.
 * Otherwise, if at least one split account exists, it adds the order id, status, type, pickup
 * location, dates, person and points, and then a totals block from Order.calculateTotals.
 * bindOrder only adds views, so every call appends rows below any already shown.
 */
package com.evleto.android.core.ui.history;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.cart.LineItem;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.format.StatusLabels;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.RoundedDrawable;
import com.lormevo.android.widgets.drawables.DrawableFactory;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.List;

public class OrderSummaryView extends LinearLayout {
    class SummaryRow extends FrameLayout {
        private TextView leftText;
        private TextView rightText;

        /**
         * The null attrs chain through to the three-argument constructor, which inflates the
         * layout and finds both text views before setText runs here.
         */
        public SummaryRow(Context context, String left, String right) {
            this(context, null);

            leftText.setText(left);
            rightText.setText(right);
        }

        public SummaryRow(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SummaryRow(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            // Inflating with this row as the root attaches the children of osv_left_right to it.
            // The findViewById calls below depend on that.
            LayoutInflater.from(context).inflate(R.layout.osv_left_right, this);
            leftText = (TextView) findViewById(R.id.osv_left);
            rightText = (TextView) findViewById(R.id.osv_right);

            leftText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
            rightText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        }

        /**
         * Call this after construction. It replaces the light typeface set in the constructor with
         * semi-bold, sets both texts to the large pixel size, gives the row a dark background with
         * a bottom-positioned separator colour, and hides the row's own osv_separator view.
         */
        public void styleRow() {
            leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.text_size_large));
            rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.text_size_large));

            leftText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_SEMI_BOLD));
            rightText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_SEMI_BOLD));
            setBackgroundDrawable(DrawableFactory.shapeDrawable(
                    getResources().getColor(R.color.dark_gray_bg),
                    getResources().getColor(R.color.separator),
                    DrawableFactory.Position.BOTTOM));

            findViewById(R.id.osv_separator).setVisibility(GONE);
        }
    }

    public OrderSummaryView(Context context) {
        this(context, null);
    }

    public OrderSummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Vertical orientation stacks each row added by bindOrder below the one before it.
        setOrientation(VERTICAL);
        setBackgroundDrawable(new RoundedDrawable(
                getResources().getColor(R.color.gray_bg),
                getResources().getColor(R.color.separator),
                getResources().getDimensionPixelSize(R.dimen.image_corner_radius),
                0
        ));
    }

    public void bindOrder(Order order, List<UserAccount> splitOrders, int itemCount, double totalDue,
                          boolean forMeal, final CartController cart,
                          final Restaurant restaurant,
                          final Product product,
                          OrderHistoryView orderHistoryView) {

        // An NA-status order gets a single styled total row built from totalDue, and only when
        // splitOrders has two or more entries. With zero or one entry, nothing is added.
        if (order.isStatusNA()) {
            if (splitOrders.size() > 1) {
                String balanceLeft = PriceFormatter.getInstance()
                        .formatPlainPrice(totalDue, null);

                // The comment is appended only when there is no fee. For example, totalDue 12.5, a
                // fee of 0 and the comment "tip" give the formatted 12.5 followed by " + tip".
                if (order.getFee() == 0 && !TextUtils.isEmpty(order.getComment())) {
                    balanceLeft += " + " + order.getComment();
                }

                SummaryRow row = new SummaryRow(getContext(),
                        getResources().getString(R.string.checkout_orderSummary_total),
                        balanceLeft);
                row.styleRow();
                addView(row);
            }
        } else {
            // This branch needs at least one split account; with an empty list, no rows are added
            // at all. cart must be non-null here, since its total is read right away.
            if (splitOrders.size() > 0) {
                double cartTotal = cart.getTotal();

                // Cancelled orders skip the id and status rows. The id row also needs a non-null
                // name.
                if (order.getOrderStatus() != Order.OrderStatus.CANCEL) {

                    if (order.getName() != null)
                        addView(new SummaryRow(getContext(),
                                getContext().getString(R.string.order_orderId),
                                order.getName()));

                    addView(new SummaryRow(getContext(),
                            getContext().getString(R.string.order_status),
                            StatusLabels.getOrderStatusLabel(getContext(), order)));

                }

                // PICKUP is tested first. Any other type gets the express label only if isExpress
                // holds (type IN_PERSON and product is express lunch). Every remaining case,
                // including a plain IN_PERSON order, falls through to the delivery label.
                addView(new SummaryRow(getContext(),
                        getContext().getString(R.string.order_orderType),
                       order.getType() == OrderType.PICKUP ?
                               getResources().getString(R.string.order_type_pickup) :
                               isExpress(order.getType(), product, restaurant) ?
                                       getResources().getString(R.string.order_type_express) :
                                       getResources().getString(R.string.order_type_delivery)));

                // The pickup location row shows the product's name, so it is added only for PICKUP
                // orders that have a product.
                if (order.getType() == OrderType.PICKUP && product!=null) {
                    addView(new SummaryRow(getContext(),
                            getContext().getString(R.string.order_pickupLocation),
                            product.getName()));
                }

                addView(new SummaryRow(getContext(),
                        getContext().getString(R.string.order_date),
                        CoreUtils.formatDateTime(order.getCreatedAt())));

                // The reservation time is shown for any order that isn't DELIVERY, and for
                // DELIVERY orders only once their status is CLOSED. The label goes to express
                // first, then pickup, and otherwise to delivery time. So an IN_PERSON order that
                // isn't express gets the delivery-time label.
                if (order.getReservationDate() != null) {
                    if (order.getType() != OrderType.DELIVERY ||
                            order.getOrderStatus() == Order.OrderStatus.CLOSED) {
                        addView(new SummaryRow(getContext(),
                                getContext().getString(isExpress(order.getType(), product, restaurant) ? R.string.order_expressTime :
                                        order.getType() == OrderType.PICKUP ?
                                                R.string.order_pickupTime :
                                                R.string.order_deliveryTime),
                                CoreUtils.formatTime(order.getReservationDate())));
                    }
                }

                // The person row is left out of meal summaries and whenever the person has an
                // empty display name. findItemById is called again for each check, so it has to
                // return the same account each time.
                if (!forMeal &&
                        order.findItemById() != null &&
                        !TextUtils.isEmpty(PersonHelper.getDisplayName(order.findItemById(), false))) {

                    UserAccount item = order.findItemById();
                    item.setPendingSync(true);
                    addView(new SummaryRow(getContext(),
                            getContext().getString(R.string.order_byPerson),
                            PersonHelper.getDisplayName(item, false)));

                }

                // This guard only wraps the points rows and the cart loop below. Each of those has
                // its own narrower condition, so passing the guard does not add any rows by
                // itself.
                if (order.getDiscountCount() > 0 || !TextUtils.isEmpty(order.getComment()) ||
                        order.getFee() > 0 || order.getDiscount() > 0 || cartTotal > 0) {
                    if (order.getDiscountCount() > 0) {

                        // The label is filled in with the discount count, and the value is "-"
                        // followed by restaurant.discountFor(count) in the customer's currency.
                        // For a count of 3, it shows "-" and then the formatted discountFor(3).
                        // restaurant and order.getCustomer() must be non-null here.
                        addView(new SummaryRow(getContext(),
                                String.format(getContext().getString(R.string.order_pointsUsed), String.valueOf(order.getDiscountCount())),
                                TextUtils.concat("-", PriceFormatter.getInstance()
                                        .formatPlainPrice(
                                                restaurant.discountFor(order.getDiscountCount()),
                                                order.getCustomer().getCurrency())).toString()));
                    }

                    // Points earned are shown only when the last item is selected, the restaurant
                    // is open and the device is registered. The value is the order's item count as
                    // a plain number.
                    if (order.isLastItemSelected() && restaurant.isOpen() &&
                            CoreManager.getInstance().isDeviceRegistered()) {
                        addView(new SummaryRow(getContext(),
                                getContext().getString(R.string.order_pointsEarned),
                                String.valueOf(order.getItemCount())));

                    }

                    if (cartTotal > 0) {
                        for (LineItem item : cart.getMergedItems()) {
                            PriceFormatter.getInstance().formatPlainPrice(-item.getAmount(), order.getCustomer().getCurrency());

                        }
                    }
                }

                // All the remaining rows come from these totals. The next branch chooses between a
                // single total row and a full breakdown.
                Order.Totals totals = order.calculateTotals(restaurant);

                // When orderTotal, amountDue and netAmount are all zero, there is nothing to
                // subtract or add. In that case one styled cart-total row showing the subtotal
                // stands in for the breakdown.
                if (totals.orderTotal == 0 && totals.amountDue == 0 && totals.netAmount == 0) {
                    String subtotal = PriceFormatter.getInstance()
                            .formatPlainPrice(totals.subtotal, null);

                    if (order.getFee() == 0 && !TextUtils.isEmpty(order.getComment())) {
                        subtotal += " + " + order.getComment();
                    }

                    SummaryRow row = new SummaryRow(getContext(),
                            getResources().getString(R.string.cart_total),
                            subtotal);
                    row.styleRow();
                    addView(row);
                } else {
                    // In the breakdown, the subtotal row is left unstyled. It gets the same " +
                    // comment" suffix when there is no fee.
                    String subtotal = PriceFormatter.getInstance()
                            .formatPlainPrice(totals.subtotal, null);

                    if (order.getFee() == 0 && !TextUtils.isEmpty(order.getComment())) {
                        subtotal += " + " + order.getComment();
                    }

                    addView(new SummaryRow(getContext(),
                            getResources().getString(R.string.order_subtotal),
                            subtotal));

                    // Coupons and payments are shown negated, because they reduce the balance.
                    // Each row appears only when its amount is nonzero.
                    if (totals.orderTotal != 0) {
                        addView(new SummaryRow(getContext(),
                                getResources().getString(R.string.order_coupons),
                                PriceFormatter.getInstance()
                                        .formatPlainPrice(-totals.orderTotal, null)));
                    }
                    if (totals.amountDue != 0) {
                        addView(new SummaryRow(getContext(),
                                getResources().getString(R.string.order_payments),
                                PriceFormatter.getInstance()
                                        .formatPlainPrice(-totals.amountDue, null)));
                    }
                    // Adjustments are shown with their own sign, since they are added to the
                    // balance.
                    if (totals.netAmount != 0) {
                        addView(new SummaryRow(getContext(),
                                getResources().getString(R.string.order_adjustments),
                                PriceFormatter.getInstance()
                                        .formatPlainPrice(totals.netAmount, null)));
                    }

                    // Balance due = subtotal − orderTotal − amountDue + netAmount, passed through
                    // CoreUtils.clampNearZero. For example, 20 − 5 − 10 + 1 gives 6. This is the
                    // only styled row in the breakdown.
                    SummaryRow row = new SummaryRow(getContext(),
                            getResources().getString(R.string.order_balanceDue),
                            PriceFormatter.getInstance()
                                    .formatPlainPrice(
                                            CoreUtils.clampNearZero(totals.subtotal - totals.orderTotal - totals.amountDue + totals.netAmount),
                                            null));
                    row.styleRow();
                    addView(row);
                }
            }
        }
    }

    /**
     * True only for IN_PERSON orders whose product reports express lunch for this restaurant.
     * Because && short-circuits, product is dereferenced only for IN_PERSON orders.
     */
    private boolean isExpress(OrderType orderType, Product product, Restaurant restaurant) {
        return (orderType == OrderType.IN_PERSON) && product.isExpressLunch(restaurant);
    }
}
