/*
 * Wraps an order and its restaurant branch as a timed entry stamped with the order's creation
 * time, and turns them into display text. It writes a formatted price straight into a TextView,
 * looks up a location name among the branch's products, and builds a localized order type label.
 * The express flag changes only how in-person orders are labeled. The branch can be replaced after
 * construction, which changes every value derived from it.
 */
package com.evleto.android.core.data;

import android.text.TextUtils;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.StatusLabels;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.utils.PriceFormatter;

public class OrderItem extends TimedEntry {

    private Order order;
    private Restaurant branch;
    private boolean express;

    /**
     * The order must be non-null and have a creation date, since both are read before any field is
     * assigned; the branch may be null.
     */
    public OrderItem(Order order, Restaurant branch) {
        super("", order.getCreatedAt().getTime(), order.getId());
        this.order = order;
        this.branch = branch;
        setTitle("");
    }

    public String getOrderNumber() {
        return order.getPhone();
    }

    /**
     * The amount is the order's discount total computed against the branch. A non-empty comment is
     * added on a new line after "+ ", so a comment of "tip" shows the price and then a line
     * reading "+ tip".
     */
    public void showPrice(TextView view, int currency) {
        if (!TextUtils.isEmpty(order.getComment())) {
            view.setText(PriceFormatter.getInstance().formatPriceWithSuffix(order.getDiscountTotal(branch), null, "\n+ " + order.getComment(), currency));
        } else {
            view.setText(PriceFormatter.getInstance().formatPriceWithSuffix(order.getDiscountTotal(branch), null, "", currency));
        }
    }

    public String getBranchName() {
        return branch != null ? branch.getName() : "";
    }

    public void setBranch(Restaurant branch) {
        this.branch = branch;
    }

    public void setExpress(boolean express) {
        this.express = express;
    }

    /**
     * Uses the first source present: the status name looked up with findProduct, else the pickup
     * note looked up with findProductByKey, else the branch's own name. A missing branch or a
     * failed lookup gives "N/A".
     */
    public String getLocationName() {
        if (branch != null) {
            if (order.getStatusName() != null) {
                Product product = branch.findProduct(order.getStatusName());
                return product != null ? product.getName() : "N/A";
            } else if (order.getPickupNote() != null) {
                Product product = branch.findProductByKey(order.getPickupNote());
                return product != null ? product.getName() : "N/A";
            } else {
                return branch.getName();
            }
        }
        return "N/A";
    }

    /**
     * Empty when the order's status is NA. Opened orders get the type name followed by the status
     * label in parentheses, for example the delivery string then " (", the label and ")". Orders
     * with any other status get the type name alone. In-person orders are labeled only when
     * express is set, and any unmatched type leaves the label empty.
     */
    public String getOrderTypeLabel() {
        String label = "";
        if (!order.isStatusNA()) {
            if (order.getOrderStatus() == Order.OrderStatus.OPENED) {
                if (order.getType() == OrderType.DELIVERY) {
                    label = TextUtils.concat(CoreManager.getInstance().getApplication().getString(R.string.order_type_delivery), " (", StatusLabels.getOrderStatusLabel(CoreManager.getInstance().getApplication(), order), ")").toString();

                } else if (order.getType() == OrderType.PICKUP) {
                    label = TextUtils.concat(CoreManager.getInstance().getApplication().getString(R.string.order_type_pickup), " (", StatusLabels.getOrderStatusLabel(CoreManager.getInstance().getApplication(), order), ")").toString();

                } else if (order.getType() == OrderType.AT_TABLE) {
                    label = TextUtils.concat(CoreManager.getInstance().getApplication().getString(R.string.order_type_toTable), " (", StatusLabels.getOrderStatusLabel(CoreManager.getInstance().getApplication(), order), ")").toString();

                } else if (order.getType() == OrderType.IN_PERSON && express) {
                    label = TextUtils.concat(CoreManager.getInstance().getApplication().getString(R.string.order_type_express), " (", StatusLabels.getOrderStatusLabel(CoreManager.getInstance().getApplication(), order), ")").toString();
                }
            } else {
                if (order.getType() == OrderType.DELIVERY) {
                    label = TextUtils.concat(CoreManager.getInstance().getApplication().getString(R.string.order_type_delivery)).toString();

                } else if (order.getType() == OrderType.PICKUP) {
                    label = TextUtils.concat(CoreManager.getInstance().getApplication().getString(R.string.order_type_pickup)).toString();

                } else if (order.getType() == OrderType.AT_TABLE) {
                    label = TextUtils.concat(CoreManager.getInstance().getApplication().getString(R.string.order_type_toTable)).toString();

                } else if (order.getType() == OrderType.IN_PERSON && express) {
                    label = TextUtils.concat(CoreManager.getInstance().getApplication().getString(R.string.order_type_express)).toString();
                }
            }
        }
        return label;
    }

    /**
     * Supplies the branch logo path as the subtitle, or null when there is no branch or no
     * branding, in place of the base version that always returns null.
     */
    @Override
    public String getSubtitle() {
        return (branch != null) && (branch.getBranding() != null) ? branch.getBranding().getLogoPath() : null;
    }
}
