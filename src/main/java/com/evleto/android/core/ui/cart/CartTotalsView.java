/*
 * Rebuilds the summary rows and total for one diner. It adds the packaging fee, subtracts that
 * diner's discounts and the payable part of each order, adds a priced delivery fee, then folds in
 * payments and dated adjustments. Rows are collected in a list and added only at the end, followed
 * by the total, and the method returns whether that happened.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.evleto.android.core.R;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.RangeTable;
import com.evleto.android.core.model.Transaction;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.cart.LineItem;
import com.evleto.android.core.utils.CoreUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that just does all the calculation of the cart
 */
public class CartTotalsView extends CartSummaryView
{

    public CartTotalsView(Context context)
    {
        this(context, null);
    }

    public CartTotalsView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CartTotalsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * removeAllViews runs first, so false means the view is left empty. payments must not be null,
     * and diner must not be null whenever discounts are given.
     */
    public boolean bindTotals(UserAccount diner, CouponView issue,
        double itemsTotal, double deliveryThreshold, double packagingFee, DeliveryZone dataSource,
        List<? extends LineItem> discounts,
        boolean showSubtotal, double distanceInMeters, List<Payment> payments, List<Order3> orders,
        boolean takeAway, RangeTable.Range range, boolean allowsSurplus)
    {
        removeAllViews();

        List<SummaryRow> rows = new ArrayList<>();
        // The fee gets its own row and is folded into itemsTotal. Example: items 20 plus fee 1.5
        // gives 21.5.
        if (CoreUtils.isPositiveAmount(packagingFee))
        {
            final SummaryRow row = new SummaryRow(getContext().getString(R.string.cart_packagingFee),
                packagingFee);
            rows.add(row);
            itemsTotal += packagingFee;
        }
        double discountTotal = 0;
        if (discounts != null)
        {
            for (LineItem lineItem : discounts)
            {
                // Only discounts whose code equals the diner's id and whose amount is positive
                // count; their rows show the amount negated. Example: 21.5 less a 3 discount gives
                // 18.5.
                if (lineItem.getCode().equals(diner.getId()) && CoreUtils.isPositiveAmount(lineItem.getAmount()))
                {
                    discountTotal = discountTotal + lineItem.getAmount();
                    final SummaryRow row = new SummaryRow(lineItem.getName(), -lineItem.getAmount());
                    rows.add(row);
                }
            }
        }
        double total = itemsTotal - discountTotal;
        boolean someonePayed = false;

        if (orders != null && !orders.isEmpty())
        {
            for (Order3 order : orders)
            {
                // Only orders with something payable are subtracted, and by their payable part,
                // as their rows show it.
                if (order.getPayableAmount() > 0d)
                {
                    total -= order.getPayableAmount();
                    order.getAmount();
                    someonePayed = true;
                }
            }
            // Any non-empty order list forces the subtotal display, even if no order had a payable
            // amount.
            showSubtotal = true;
        }

        String deliveryFeeString = null;
        boolean deliveryMode = false;
        // A text label wins over a price: it shows as the fee row and suffix but adds nothing to
        // the total. Otherwise a positive price is added. Example: 18.5 plus 2 gives 20.5.
        if (isDeliveryAvailable(range, distanceInMeters, deliveryThreshold))
        {
            if (!TextUtils.isEmpty(range.getLabel()))
            {
                // Delivery fee is dynamic
                deliveryFeeString = range.getLabel();

                final SummaryRow row = new SummaryRow(getResources().getString(R.string.cart_deliveryFee),
                    range.getLabel());
                rows.add(row);

                deliveryMode = true;
            } else
            {
                // Delivery fee has a price
                float fee = range.getPrice();
                if (CoreUtils.isPositiveAmount(fee))
                {
                    final SummaryRow row = new SummaryRow(getResources().getString(R.string.cart_deliveryFee),
                        fee);

                    rows.add(row);

                    total += fee;
                    deliveryMode = true;
                }
            }
        }

        if (issue != null)
        {
            // The coupon row is only listed; it does not change the total.
            final SummaryRow row = new SummaryRow(issue);
            rows.add(row);
        }


        boolean showTotal = false;
        if (!payments.isEmpty())
        {
            double cashDue = 0d;
            boolean showAdjustments = false;
            for (Payment payment : payments)
            {
                // cashDue gathers what each payment still has due, while total gains what each has
                // already paid.
                cashDue += payment.getAmountDue();
                total += payment.getPaidTotal();
                if (payment.getUnpaidRecords() != null)
                {
                    BigDecimal net = BigDecimal.ZERO;

                    for (Transaction record : payment.getUnpaidRecords())
                    {
                        // An adjustment's amount is the record's net plus the net of every
                        // order-history transaction with the same date, and each match is also
                        // added to total. Example: record 5 plus a matching 1 gives a row of 6 and
                        // raises total by 1.
                        BigDecimal amount = record.getNetAmount();
                        if(orders != null){
                            for(Order3 order : orders){
                                for(Transaction transaction : order.getHistory()){
                                    if(record.getDate().equals(transaction.getDate())){
                                        total += transaction.getNetAmount().doubleValue();
                                        amount = amount.add(transaction.getNetAmount());
                                    }
                                }
                            }
                        }
                        // Only settled records lower cashDue, by the combined amount shown on the
                        // row.
                        if (record.isSettled())
                        {
                            cashDue -= amount.doubleValue();
                        }
                        final SummaryRow row = new SummaryRow(
                            getContext().getString(R.string.order_adjustment,
                                DateFormat.format("dd MMM kk:mm", record.getDate())), amount.doubleValue());
                        rows.add(row);
                        showAdjustments = true;
                    }
                }
                payment.getBalance();
            }

            // Without surplus, cashDue is capped at the total. Example: total 10 and 12 due gives
            // cashDue 10.
            if (!allowsSurplus)
            {
                cashDue = Math.min(total, cashDue);
            }

            // The subtotal, payments and refund rows appear only when something positive is still
            // due; the subtotal's last flag is set when any discount, fee, delivery, payment or
            // adjustment is present.
            if (CoreUtils.isPositiveAmount(cashDue))
            {
                boolean addShowSubtotal = CoreUtils.isPositiveAmount(discountTotal) ||
                    CoreUtils.isPositiveAmount(packagingFee) || deliveryMode ||
                    someonePayed || showAdjustments;

                final SummaryRow row = new SummaryRow(getContext().getString(R.string.cart_subtotal),
                    roundToZero(total), true, addShowSubtotal);
                row.setSuffix(deliveryFeeString);
                rows.add(row);

                SummaryRow deduction = new SummaryRow(getContext().getString(R.string.order_payments),
                    roundToZero(-cashDue), true, false);
                rows.add(deduction);
                total -= cashDue;

                // Each paid record becomes a refund row with its amount negated, and each payment
                // with paid records lowers the total by its open total.
                for (Payment payment : payments)
                {
                    if (payment.getPaidRecords() != null)
                    {
                        for (Transaction pay : payment.getPaidRecords())
                        {
                            final SummaryRow payRow = new SummaryRow(
                                getContext().getString(R.string.order_refund,
                                    DateFormat.format("dd MMM kk:mm", pay.getDate())),
                                -pay.getNetAmount().doubleValue(), true, false);
                            rows.add(payRow);

                        }
                        total -= payment.getOpenTotal();
                    }
                }
            }
            // Clears tiny negative leftovers of the double arithmetic before the total is shown.
            total = roundToZero(total);
        }

        // rows and the total are added only here. showTotal is reset to true after addTotal, so
        // the method returns true whenever this block runs. Example: with only showSubtotal set,
        // addTotal gets false but the method still returns true.
        if (showSubtotal || (CoreUtils.isPositiveAmount(discountTotal)) ||
            (CoreUtils.isPositiveAmount(packagingFee)) ||
            deliveryMode || someonePayed || !payments.isEmpty())
        {
            addRows(rows);

            if (CoreUtils.isPositiveAmount(discountTotal) || CoreUtils.isPositiveAmount(packagingFee) ||
                deliveryMode || someonePayed || !payments.isEmpty())
            {
                showTotal = true;
            }

            addTotal(total, deliveryFeeString, showTotal, !payments.isEmpty());
            showTotal = true;
        }

        return showTotal;
    }

    /**
     * Values from -0.001 up to 0 become 0. Example: -0.0004 gives 0, while -0.01 and all positive
     * values pass through unchanged.
     */
    private double roundToZero(double number)
    {
        if (number >= -.001 && number <= 0)
        {
            return 0d;
        } else
        {
            return number;
        }
    }

    /**
     * A distance equal to the threshold still counts as deliverable, and a null range never does.
     */
    private boolean isDeliveryAvailable(RangeTable.Range range, double distanceInMeters, double deliveryThreshold)
    {
        return range != null && distanceInMeters <= deliveryThreshold;
    }
}
