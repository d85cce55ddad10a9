/*
 * Builds CartTotalsView straight from the application context, binds it with bindTotals and reads
 * the value cell of its last row, which holds the total. Each expected value is formatted with the
 * same PriceFormatter call and colour, so rendered text is compared with rendered text. discount
 * makes an OrderLine whose code is a diner's id, which lets one list mix discounts of the diner
 * being shown with those of another. bindTotals takes a long list of positional arguments; each
 * test's comments trace which of them feed the total.
 */
package com.evleto.android.core.ui.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evleto.android.core.R;
import com.evleto.android.core.cart.OrderLine;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.RangeTable;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.ui.widgets.DescriptionRow;
import com.evleto.android.core.utils.PriceFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The totals of one diner's page: packaging fee, the diner's own discounts, the delivery fee of
 * the range, and the coupon row.
 */
@RunWith(RobolectricTestRunner.class)
public class CartTotalsViewTest {

    /**
     * The diner's id goes into the line's code. That is the only field that tells the view whose
     * discount the line is.
     */
    private static OrderLine discount(String diner, double amount) {
        OrderLine line = new OrderLine();
        line.setCode(diner);
        line.setName("Lunch deal");
        line.setAmount(amount);
        return line;
    }

    private static String lastValue(CartTotalsView view) {
        // The last child row is the total, and its second text view holds the amount; a view that
        // adds a row after the total would break this reading.
        DescriptionRow total = (DescriptionRow) view.getChildAt(view.getChildCount() - 1);
        return total.getTxSecond().getText().toString();
    }

    private static String price(CartTotalsView view, double amount) {
        // The amount is formatted with an empty suffix and the black text colour, so the string
        // matches the view's cell character for character.
        return PriceFormatter.getInstance().formatPriceWithSuffix(amount, null, "",
                view.getResources().getColor(R.color.text_black)).toString();
    }

    @Test
    public void totalTakesFeesAndOnlyTheDinersOwnDiscounts() {
        CartTotalsView view = new CartTotalsView(RuntimeEnvironment.getApplication());
        // Diner d2's discount of 3 belongs to another diner. Had it been counted, the total would
        // read 47.5 (50.5 − 3) and the assertion below would fail. The returned flag says whether
        // the totals were shown.
        boolean shown = view.bindTotals(new UserAccount("d1"), null, 50, 1000, 2, null,
                Arrays.asList(discount("d1", 5), discount("d2", 3)), false, 300, new ArrayList<Payment>(),
                new ArrayList<Order3>(), false, new RangeTable.Range(1000, 3.5f, ""), false);

        assertTrue(shown);
        // packaging 2, discount -5, delivery 3.5: 50 + 2 - 5 + 3.5
        assertEquals(price(view, 50.5), lastValue(view));
    }

    @Test
    public void deliveryBeyondTheThresholdIsNotCharged() {
        CartTotalsView view = new CartTotalsView(RuntimeEnvironment.getApplication());
        // The delivery fee of 3.5 is left out: 20 − 4 = 16, where charging it would give 19.5. The
        // only changes from the first test are 800 in the slot that held 300, 500 in the slot that
        // held 1000, and no packaging.
        view.bindTotals(new UserAccount("d1"), null, 20, 500, 0, null,
                Arrays.asList(discount("d1", 4)), false, 800, new ArrayList<Payment>(),
                new ArrayList<Order3>(), false, new RangeTable.Range(1000, 3.5f, ""), false);

        assertEquals(price(view, 16), lastValue(view));
    }

    @Test
    public void couponIsShownAsItsOwnRow() {
        CartTotalsView view = new CartTotalsView(RuntimeEnvironment.getApplication());
        CouponView coupon = new CouponView(RuntimeEnvironment.getApplication());
        // The coupon is passed with the flag after the discount list set to true, and most other
        // arguments are null or zero; the view must still adopt the coupon and show it.
        view.bindTotals(new UserAccount("d1"), coupon, 20, 0, 0, null, null, true, 0,
                new ArrayList<Payment>(), null, false, null, false);

        assertEquals(View.VISIBLE, coupon.getVisibility());
        // The check is on identity: the instance that was passed in must be the one attached under
        // the totals view.
        assertTrue(coupon.getParent() == view);
    }
}
