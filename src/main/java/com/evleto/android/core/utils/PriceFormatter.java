/*
 * Turns prices held as doubles into display text and computes money totals for the seats of an
 * order. The formatting methods print two decimals, drop the decimal point and attach two spans to
 * the last two digits: a BaselineSpan that shifts them and a TextAppearanceSpan that restyles
 * them. Without a TextPaint they reuse the singleton's shared spans; with one they build new
 * coloured spans. The static methods walk each UserAccount seat of an Order2, combining its active
 * lines, matching promotion LineItems, paid Order3 payments, credit and coupon. Several of them
 * read the line items from the current session's payment area provider.
 */
package com.evleto.android.core.utils;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.cart.LineItem;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Utility class capable of formatting or performing computations with
 * prices represented as <code>double</code>s.
 */
public class PriceFormatter {

    // Single instance
    private static PriceFormatter instance;

    /**
     * Built together with the singleton, so the CoreManager application must already be available
     * at the first getInstance call. The obtain methods replace both shared spans when a refresh
     * is forced.
     */
    private TextAppearanceSpan priceTextSpan = new TextAppearanceSpan(CoreManager.getInstance().getApplication(), R.style.MenuOptions_PriceTextSize);
    /**
     * Wraps the shared appearance span with its own new TextPaint as reference, so the decimals'
     * shift is measured against the price text style.
     */
    private BaselineSpan baselineSpan = new BaselineSpan(priceTextSpan);

    // Private constructor
    private PriceFormatter() {}

    //
    // Public methods
    //

    public static PriceFormatter getInstance() {
        // Created on the first call; every later call returns the same instance and so the same
        // shared spans.
        if (instance == null) {
            instance = new PriceFormatter();
        }

        return instance;
    }

    /**
     * Formats p as digits without a decimal point, lets the currency wrap them and styles the last
     * two digits. Locale.US keeps the separator a dot, so 12.5 gives "12.50" and then "1250". A
     * null currency leaves the bare digits.
     */
    public Spanned formatPriceSpan(Double p, Currency currency, int color, TextPaint tp) {
        Spanned s;

        // 1. format price
        String price = String.format(Locale.US, "%.2f", p).replace(".", "");
        String formattedPrice = price;

        // 2. append currency symbol
        if (currency != null) {
            // Whatever currency.format adds around the digits, they are found again below by their
            // first occurrence in the result.
            formattedPrice = currency.format(price);
        }

        // 3. decorate price
        SpannableString ss = new SpannableString(formattedPrice);

        // the last two digits of the price (the decimals) are decorated
        int suffixLength = 2;
        // The decimals start at the digit string's position plus its length minus two. For
        // example, "1250" starting at 0 gives 2, so the span covers "50".
        int startIndex = formattedPrice.indexOf(price) + price.length() - suffixLength;
        // With a TextPaint, a new BaselineSpan is built that measures against that paint.
        // Otherwise the cached shared span is attached, so several strings can carry the same span
        // object.
        ss.setSpan(tp != null ? createBaselineSpan(color, Typeface.NORMAL, tp) : obtainBaselineSpan(color, false), startIndex, startIndex + suffixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // On the same range, the appearance is 10 sp text in the given colour when tp is given,
        // and the shared price text style otherwise.
        ss.setSpan(tp != null ? createColoredSpan(color, Typeface.NORMAL) :  obtainPriceTextSpan(color, false), startIndex, startIndex + suffixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        s = ss;

        // done
        return s;
    }

    /**
     * Same steps as formatPriceSpan with text appended after the currency; the decimals always get
     * the shared spans.
     */
    public Spanned formatPriceWithSuffix(Double p, Currency currency, String suffix, int color) {
        Spanned s;

        // 1. format price
        String price = String.format(Locale.US, "%.2f", p).replace(".", "");
        String formattedPrice = price;

        // 2. append currency symbol
        if (currency != null) {
            formattedPrice = currency.format(price);
        }

        // 3. append suffix
        if (suffix != null) {
            // The suffix goes after the digits, so it does not move the start index of the
            // decimals.
            formattedPrice = TextUtils.concat(formattedPrice, suffix).toString();
        }

        // 4. decorate price
        SpannableString ss = new SpannableString(formattedPrice);

        // the last two digits of the price (the decimals) are decorated
        int suffixLength = 2;
        int startIndex = formattedPrice.indexOf(price) + price.length() - suffixLength;
        ss.setSpan(obtainBaselineSpan(color, false), startIndex, startIndex + suffixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(obtainPriceTextSpan(color, false), startIndex, startIndex + suffixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        s = ss;

        // done
        return s;
    }

    /**
     * Puts prefix before the digits. For example, "from " and 12.5 give "from 1250"; the digits
     * start at 5, so the decimals span covers indexes 7 to 9.
     */
    public Spanned formatPriceWithPrefix(Double p, String prefix, int color, TextPaint tp) {
        Spanned s;

        // 1. format price
        String price = String.format(Locale.US, "%.2f", p).replace(".", "");

        // 2. prepend prefix
        String formattedPrice = TextUtils.concat(prefix, price).toString();

        // 3. decorate price
        SpannableString ss = new SpannableString(formattedPrice);

        // the last two digits of the price (the decimals) are decorated
        int suffixLength = 2;
        int startIndex = formattedPrice.indexOf(price) + price.length() - suffixLength;
        ss.setSpan(tp != null ? createBaselineSpan(color, Typeface.NORMAL, tp) : obtainBaselineSpan(color, false), startIndex, startIndex + suffixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(tp != null ? createColoredSpan(color, Typeface.NORMAL) :  obtainPriceTextSpan(color, false), startIndex, startIndex + suffixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        s = ss;

        // done
        return s;
    }

    /**
     * Wraps the digits in prefix and suffix. Only the two decimals get spans, so prefix and suffix
     * keep the view's own style.
     */
    public Spanned formatPriceWithAffixes(Double p, String prefix, String suffix, int color, TextPaint tp) {
        Spanned s;

        // 1. format price
        String price = String.format(Locale.US, "%.2f", p).replace(".", "");

        // 2. append prefix and suffix
        String formattedPrice = TextUtils.concat(prefix, price, suffix).toString();

        // 3. decorate price
        SpannableString ss = new SpannableString(formattedPrice);

        // the last two digits of the price (the decimals) are decorated
        int suffixLength = 2;
        int startIndex = formattedPrice.indexOf(price) + price.length() - suffixLength;
        int priceStartIndex = formattedPrice.indexOf(price);
        int priceLength = price.length();
        ss.setSpan(tp != null ? createBaselineSpan(color, Typeface.NORMAL, tp) : obtainBaselineSpan(color, false), startIndex, startIndex + suffixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(tp != null ? createColoredSpan(color, Typeface.NORMAL) :  obtainPriceTextSpan(color, false), startIndex, startIndex + suffixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        s = ss;

        // done
        return s;
    }

    /**
     * Returns a plain string without spans that keeps the decimal separator. It uses the default
     * locale, so 12.5 can come out as "12.50" or "12,50" depending on the device.
     */
    public String formatPlainPrice(Double p, Currency currency) {
        String formattedPrice;

        // 1. format price
        formattedPrice = String.format("%.2f", p);

        // 2. append currency symbol
        if (currency != null) {
            formattedPrice = currency.format(formattedPrice);
        }

        // done
        return formattedPrice;
    }

    /**
     * Shows the minimum price with the "from" prefix for an item with a price range, and the
     * single price otherwise. A zero price in either case clears the view instead of showing
     * "000".
     */
    public void displayPrice(MenuItem2 item, TextView priceView, int color, boolean useColor) {
        if (item.hasPriceRange()) {
            double minPrice = item.getMinPrice();
            if (minPrice != 0) {
                applyPriceText(minPrice, true, priceView, color, useColor);
            } else {
                priceView.setText("");
            }
        } else {
            if (item.getPrice() != 0) {
                applyPriceText(item.getPrice(), false, priceView, color, useColor);
            } else {
                priceView.setText("");
            }
        }
    }

    /**
     * Builds the price text for a view from digits without a decimal point, optionally led by the
     * localized "from" text plus a space, then styles the decimals and the prefix.
     */
    private void applyPriceText(double price, boolean includeFromPrefix, TextView priceView, int color, boolean useColor) {
        String priceText;
        SpannableString ss;
        Restaurant restaurant;
        Currency currency;

        // 1. init metadata
        restaurant = CoreManager.getInstance().getSession().getCurrentRestaurant();
        // Without a current restaurant, the currency falls back to a new Currency built from
        // "lei".
        currency =  restaurant != null ? restaurant.getCurrency() : new Currency("lei");
        String priceFromText = TextUtils.concat(priceView.getResources().getText(R.string.menu_priceFrom), " ").toString();

        // 2. format price
        String formattedPrice = String.format(Locale.US, "%.2f", price).replace(".", "");

        // 3. append currency symbol
        if (includeFromPrefix) {
            // With the prefix, the currency is added only when useColor is false and the currency
            // reports that it shows alongside that prefix.
            if (useColor || !currency.showsWithFromPrefix()) {
                priceText = TextUtils.concat(priceFromText, formattedPrice).toString();
            } else {
                priceText = TextUtils.concat(priceFromText, currency.format(formattedPrice)).toString();
            }
        } else {
            // Without the prefix, useColor alone decides: true gives bare digits, false the
            // currency-formatted ones.
            if (useColor) {
                priceText = formattedPrice;
            } else {
                priceText = currency.format(formattedPrice);
            }
        }

        // 4. decorate price
        ss = new SpannableString(priceText);

        // the last two digits of the price (the decimals) are decorated
        int suffixLength = 2;
        // Example: if the resource reads "From", then 7.5 gives "From 750". The digits start at 5,
        // so the decimals span covers 6 to 8.
        int startIndex = priceText.indexOf(formattedPrice) + formattedPrice.length() - suffixLength;
        // These take the cached spans as they stand before the prefix block below replaces them,
        // so the prefix and the decimals end up with different span objects.
        ss.setSpan(obtainBaselineSpan(color, false), startIndex, startIndex + suffixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(obtainPriceTextSpan(color, false), startIndex, startIndex + suffixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (includeFromPrefix) {
            int priceFromLength = priceFromText.length();
            // Forcing a refresh builds new shared spans for the prefix range. These also become
            // the cached ones returned to later callers.
            ss.setSpan(obtainBaselineSpan(color, true), 0, priceFromLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This second refresh makes yet another appearance span. After this call, the cached
            // BaselineSpan wraps a different TextAppearanceSpan than the cached priceTextSpan
            // field.
            ss.setSpan(obtainPriceTextSpan(color, true), 0, priceFromLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // done
        priceView.setText(ss, TextView.BufferType.SPANNABLE);
    }

    /**
     * Returns the cached BaselineSpan. With forceRefresh it first builds a new appearance span
     * from the style resource and a new BaselineSpan around it, replacing both cached fields.
     */
    public BaselineSpan obtainBaselineSpan(int color, boolean forceRefresh) {
        if (forceRefresh) {
            priceTextSpan = obtainPriceTextSpan(color, forceRefresh);
            baselineSpan = new BaselineSpan(priceTextSpan);
        }

        // done
        return baselineSpan;
    }

    /**
     * Builds an unshared pair: a coloured 10 sp appearance and a BaselineSpan that uses tp as its
     * reference paint, which that span restyles each time it measures or draws.
     */
    public BaselineSpan createBaselineSpan(int color, int typefaceStyle, TextPaint tp) {
        TextAppearanceSpan ts = createColoredSpan(color, typefaceStyle);
        return new BaselineSpan(ts, tp);
    }

    /**
     * Returns the cached appearance span. On a forced refresh it first replaces it with one built
     * from MenuOptions_PriceTextSize.
     */
    public TextAppearanceSpan obtainPriceTextSpan(int color, boolean forcePricePriceTextSpanRefresh) {
        if (forcePricePriceTextSpanRefresh) {
            priceTextSpan = new TextAppearanceSpan(CoreManager.getInstance().getApplication(), R.style.MenuOptions_PriceTextSize);
        }

        // done
        return priceTextSpan;
    }

    /**
     * Always builds a new span rather than returning the cached one. The same colour serves the
     * pressed, focused and default states and both text and link colour, at 10 sp with no font
     * family.
     */
    public TextAppearanceSpan createColoredSpan(int color, int typefaceStyle) {
        TextAppearanceSpan ts = priceTextSpan;

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{}  // default
        };

        int[] colors = new int[]{
                color,
                color,
                color
        };

        ColorStateList colorStates = new ColorStateList(states, colors);

        final int fontSize = 10;
        // Converts 10 sp to pixels with the display metrics and truncates; at a scaled density of
        // 2 this is 20 px.
        int fontSizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, CoreManager.getInstance().getApplication().getResources().getDisplayMetrics());

        ts = new TextAppearanceSpan(null, typefaceStyle, fontSizeInPx, colorStates, colorStates);

        return ts;
    }

    /**
     * Adds every seat's net amount from computeNetItemAmount; an order with no seats gives 0.
     */
    public static double sumItemPrices(Order2 order, List<? extends LineItem> upToIncludedPromoIncluded) {
        double d = 0.0D;
        Iterator it = order.getAllSeats().iterator();
        while (it.hasNext()) {
            d += computeNetItemAmount((UserAccount) it.next(), upToIncludedPromoIncluded);
        }
        return d;
    }

    /**
     * Seats with a coupon add their net amount after the coupon; other seats add only their
     * credit.
     */
    public static double sumPayableTotal(Order2 order, List<? extends LineItem> upToIncludedPromoIncluded) {
        double d = 0.0D;
        Iterator it = order.getAllSeats().iterator();
        while (it.hasNext()) {
            UserAccount userAccount = (UserAccount) it.next();
            if (userAccount.hasCoupon()) {
                d += computeNetItemAmount(userAccount, upToIncludedPromoIncluded);
            } else {
                d += userAccount.getCredit();
            }
        }
        return d;
    }

    /**
     * True unless a seat other than the primary seat and the coupon seats has remaining amount
     * plus credit different from zero. This loop reads the seats map, not getAllSeats, and an
     * empty map gives true.
     */
    public static boolean allItemsSettled(Order2 order) {
        Iterator it = order.getSeats().values().iterator();
        while (it.hasNext()) {
            UserAccount userAccount = (UserAccount) it.next();
            // Doubles are compared exactly here, so any nonzero leftover, however small, counts as
            // unsettled.
            if (computeItemRemaining(userAccount, order) + userAccount.getCredit() != 0.0D && !userAccount.hasCoupon() && !userAccount.getId().equals(order.getPrimarySeat().getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums each active line as the total price plus the menu item's extra price (0 without a menu
     * item), times its count. It subtracts positive line item amounts whose code equals the seat
     * id, and, when the flag is set, also paid order amounts and the coupon. The result is never
     * below 0.
     */
    public static double computeItemAmount(UserAccount userAccount, List<? extends LineItem> upToIncludedPromoApplied, boolean allowPartialChargingAndCheckLinePromos) {
        double subTotal = 0.0D;
        Iterator it = userAccount.getActiveItems().iterator();
        while (it.hasNext()) {
            OrderLine orderLine = (OrderLine) it.next();
            subTotal += (orderLine.getTotalPrice() + (orderLine.getMenuItem() != null ? orderLine.getMenuItem().getExtraPrice() : 0.0D)) * orderLine.getCount();
        }
        double itemPrice=0.0;
        if (upToIncludedPromoApplied != null) {
            Iterator it2 = upToIncludedPromoApplied.iterator();
            while (it2.hasNext()) {
                LineItem lineItem = (LineItem) it2.next();
                // Only positive amounts count here, unlike buildItemTotals, which subtracts
                // matching amounts of any sign.
                if (lineItem.getCode() != null && lineItem.getCode().equals(userAccount.getId()) && CoreUtils.isPositiveAmount(lineItem.getAmount())) {
                    itemPrice += lineItem.getAmount();
                }
            }
        }
        double ordersAmount = 0.0D;
        BigDecimal bigDecimal = BigDecimal.ZERO;
        if (allowPartialChargingAndCheckLinePromos) {
            if (userAccount.hasOrders()) {
                Iterator it3 = userAccount.getOrders().iterator();
                while (it3.hasNext()) {
                    ordersAmount += ((Order3) it3.next()).getPayableAmount();
                }
            }
            if (userAccount.hasCoupon()) {
                // The coupon amount passes through BigDecimal and back to a double before it is
                // subtracted.
                bigDecimal = bigDecimal.add(new BigDecimal(userAccount.getCoupon().getAmount()));
            }
        }
        // Example: a line of 10 plus 2 extra once and a line of 5 twice give 22, and a promotion
        // of 4 leaves 18. With the flag, orders of 10 and a coupon of 5 leave 3; without it, 18 is
        // returned.
        return Math.max(0.0d, ((subTotal - itemPrice) - ordersAmount) - bigDecimal.doubleValue());
    }

    /**
     * Returns the seat's amount before payments and coupon, using the session's line items for
     * this order.
     */
    public static double computeItemDue(UserAccount userAccount, Order2 order) {
        return computeItemAmount(userAccount, CoreManager.getInstance().getSession().getPayment().getAreaProvider(order).getItems(), false);
    }

    /**
     * Starts from the same amount as computeItemDue and subtracts each positive payment, skipping
     * payments of zero or less. For example, 18 with payments of 10 and -3 leaves 8. The result is
     * never below 0.
     */
    public static double computeItemRemaining(UserAccount userAccount, Order2 order) {
        double itemAmount = computeItemAmount(userAccount, CoreManager.getInstance().getSession().getPayment().getAreaProvider(order).getItems(), false);
        if (userAccount.hasOrders()) {
            Iterator it = userAccount.getOrders().iterator();
            while (it.hasNext()) {
                Order3 payment = (Order3) it.next();
                itemAmount = itemAmount - (payment.getPayableAmount() > 0.0d ? payment.getPayableAmount() : 0.0d);
            }
        }
        return Math.max(0.0d, itemAmount);
    }

    /**
     * Sums computeItemAmount over every seat that getAllSeats returns.
     */
    public static double computeBillAmount(Order2 order, List<? extends LineItem> upToIncludedPromoApplied, boolean allowPartialChargingAndCheckLinePromos) {
        return computeListAmount(order.getAllSeats(), upToIncludedPromoApplied, allowPartialChargingAndCheckLinePromos);
    }

    /**
     * An empty list gives 0; the flag is passed unchanged to each seat.
     */
    public static double computeListAmount(List<UserAccount> list, List<? extends LineItem> list2, boolean bool) {
        double itemAmount = 0.0d;
        for (UserAccount userAccount : list) {
            itemAmount = itemAmount + computeItemAmount(userAccount, list2, bool);
        }
        return itemAmount;
    }

    /**
     * Same as computeBillAmount, with the line items taken from the session's payment area
     * provider for this order.
     */
    public static double computeBillTotal(Order2 order, boolean allowPartialChargingAndCheckLinePromos) {
        return computeBillAmount(order, CoreManager.getInstance().getSession().getPayment().getAreaProvider(order).getItems(), allowPartialChargingAndCheckLinePromos);
    }

    /**
     * Adds the capped due of every seat; seats without a coupon add 0.
     */
    public static double sumItemDues(Order2 order) {
        double d = 0.0D;
        Iterator it = order.getAllSeats().iterator();
        while (it.hasNext()) {
            d += computeCappedDue(order, (UserAccount) it.next());
        }
        return d;
    }

    /**
     * Only a seat with a coupon owes something here: its amount minus paid orders plus credit,
     * capped at the coupon value. For example, 30 minus 10 paid plus 2 credit is 22, so a coupon
     * of 15 gives 15 and one of 25 gives 22. The result is not clamped, so it is negative when
     * payments exceed amount plus credit.
     */
    public static double computeCappedDue(Order2 order, UserAccount userAccount) {
        List lineItems = CoreManager.getInstance().getSession().getPayment().getAreaProvider(order).getItems();
        double d = 0.0d;
        if (userAccount.hasCoupon()) {
            double computeItemAmount = computeItemAmount(userAccount, lineItems, false);
            if (userAccount.hasOrders()) {
                Iterator it = userAccount.getOrders().iterator();
                while (it.hasNext()) {
                    d += ((Order3) it.next()).getPayableAmount();
                }
            }
            double couponValue = userAccount.getCoupon().getAmount();
            d = Math.min((computeItemAmount - d) + userAccount.getCredit(), couponValue);
        }
        return d;
    }

    /**
     * True as soon as any seat has a coupon; an order with no seats gives false.
     */
    public static boolean hasFlaggedItem(Order2 order) {
        Iterator it = order.getAllSeats().iterator();
        while (it.hasNext()) {
            if (((UserAccount) it.next()).hasCoupon()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the seat's remaining amount from buildItemTotals; a coupon removes at most that
     * amount. So 20 with a coupon of 15 gives 5, 10 gives 0, and a negative remainder also gives
     * 0. Without a coupon the remainder is returned unchanged and can be negative.
     */
    public static double computeNetItemAmount(UserAccount userAccount, List<? extends LineItem> upToIncludedPromoIncluded) {
        ItemTotals buildItemTotals = buildItemTotals(userAccount, upToIncludedPromoIncluded);
        double d = buildItemTotals.totalWithCredit - buildItemTotals.ordersAmount;
        return userAccount.hasCoupon() ? d - Math.min(d, userAccount.getCoupon().getAmount()) : d;
    }

    /**
     * True if some seat has a coupon no larger than its remaining amount, the case in which
     * computeNetItemAmount subtracts the whole coupon.
     */
    public static boolean anyItemCoveredBy(List<UserAccount> list, List<? extends LineItem> list2) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            UserAccount userAccount = (UserAccount) it.next();
            ItemTotals buildItemTotals = buildItemTotals(userAccount, list2);
            double d = buildItemTotals.totalWithCredit - buildItemTotals.ordersAmount;
            if (userAccount.hasCoupon() && userAccount.getCoupon().getAmount() <= d) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from the seat's subtotal plus tax and subtracts every line item amount whose code
     * equals the seat id, whatever its sign. It then adds credit and subtracts paid orders.
     * Example: 40 plus 4 tax, a line item of 6, credit 2 and payments of 15 give netTotal 38,
     * totalWithCredit 40 and remaining 25.
     */
    private static ItemTotals buildItemTotals(UserAccount userAccount, List<? extends LineItem> list) {
        ItemTotals itemTotals = new ItemTotals();
        itemTotals.subtotal = userAccount.getSubtotal();
        itemTotals.totalTax = userAccount.getTotalTax();
        // Keeps a reference to the caller's list; it is not copied.
        itemTotals.lineItems = list;
        itemTotals.netTotal = itemTotals.subtotal + itemTotals.totalTax;
        if (itemTotals.lineItems != null) {
            for (int i = 0; i < itemTotals.lineItems.size(); i++) {
                if (itemTotals.lineItems.get(i).getCode() != null && itemTotals.lineItems.get(i).getCode().equals(userAccount.getId())) {
                    double amount = itemTotals.lineItems.get(i).getAmount();
                    int sign = amount > 0.0d ? 1 : amount == 0.0d ? 0 : -1;
                    itemTotals.netTotal -= itemTotals.lineItems.get(i).getAmount();
                }
            }
        }
        if (userAccount.hasOrders()) {
            Iterator it = userAccount.getOrders().iterator();
            while (it.hasNext()) {
                itemTotals.ordersAmount += ((Order3) it.next()).getPayableAmount();
            }
        }
        itemTotals.credit = userAccount.getCredit();
        itemTotals.totalWithCredit = itemTotals.netTotal + itemTotals.credit;
        itemTotals.remaining = itemTotals.totalWithCredit - itemTotals.ordersAmount;
        return itemTotals;
    }

    /**
     * Divides in float precision through the reciprocal, so 3 and 4 give 0.75. A divisor of 0
     * gives infinity, or NaN when value is also 0, instead of throwing.
     */
    public static double scaleByRatio(int value, int divisor) {
        return value * ((float) 1 / divisor);
    }

    /**
     * Holds the intermediate figures for one seat, filled in by buildItemTotals; remaining equals
     * totalWithCredit minus ordersAmount.
     */
    static class ItemTotals {
        public double subtotal;
        public double totalTax;
        public List<? extends LineItem> lineItems;
        public double credit;
        public double netTotal;
        public double ordersAmount;
        public double totalWithCredit;
        public double remaining;

    }
}
