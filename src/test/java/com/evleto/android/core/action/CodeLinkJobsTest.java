package com.evleto.android.core.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evleto.android.AppTest;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.group.GroupFlowPresenter;
import com.evleto.android.core.ui.home.HomeActivity;
import com.evleto.android.core.ui.home.JoinTableFragment;
import com.evleto.android.core.ui.restaurant.RestaurantActivity;

import org.junit.Test;

import bolts.Task;

/**
 * J11 (a link opened from outside claims its code), J21 (an invitation opened to join a table)
 * and the code routing order the claims rest on.
 */
public class CodeLinkJobsTest extends AppTest {

    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }


    @Test
    public void linkOpenedFromOutsideClaimsItsCode() throws Exception {
        signUpDiner();
        CoreManager.putBooleanPref("overview_displayed", true);
        // A table's QR code opened by the phone's camera: the app starts on the link.
        HomeActivity home = launch(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("HTTP://QR.EXAMPLE/UNO-MITTE"))).get();

        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("code_claimed", false));
        assertEquals("r1", session().getPrimaryOrder().getRestaurantId());
    }

    private Object[] dispatch(String code) {
        final Object[] outcome = new Object[1];
        session().getCodeDispatcher().dispatch(new CodeResult(code), null, new Action.ProcessingCallback() {
            @Override
            public void onProcessingFinished(boolean cancelled) {
                outcome[0] = cancelled;
            }

            @Override
            public void onProcessingError(ApiException e) {
                outcome[0] = e.getErrorType();
            }
        });
        return outcome;
    }

    @Test
    public void codesGoToTheFirstHandlerThatTakesThem() throws Exception {
        // The fixed code finishes at its own handler: nothing is claimed.
        assertEquals(false, dispatch("HTTP://QR.EXAMPLE/--F14TFQWSRHL0")[0]);
        settle();
        assertNull(session().getPrimaryOrder());

        // A link of another host is refused by every handler.
        assertEquals(ErrorType.ILLEGAL_CODE_ERROR, dispatch("HTTP://SHORT.EXAMPLE/UNO-MITTE")[0]);
        // An invitation ("02") code reaches the join handler only when it is too long for a
        // table code, which the table code handler, listed first, would take.
        assertTrue(new TableCodeHandler().canHandle("HTTP://QR.EXAMPLE/02ABC"));
        assertFalse(new TableCodeHandler().canHandle("HTTP://QR.EXAMPLE/02ABCDEFGHIJKL"));
        assertTrue(new TableHandler().canHandle("HTTP://QR.EXAMPLE/02ABCDEFGHIJKL"));
    }

    @Test
    public void invitationIsOpenedToJoinTheTable() throws Exception {
        signUpDiner();
        CoreManager.putBooleanPref("overview_displayed", true);
        // The organiser's table and its invitation (J10, J20).
        dispatch("HTTP://QR.EXAMPLE/UNO-MITTE");
        assertTrue(waitFor(() -> session().getPayment().getTableInitializer() != null));
        session().getPayment().getTableInitializer().confirmOrder(OrderType.PICKUP);
        assertTrue(waitFor(() -> session().getPaymentMethod() != null && session().getPaymentMethod().getMainItem() != null));
        final Task<String> link = new GroupFlowPresenter(session(), session().getPaymentMethod()).createGroup(null, false, false);
        assertTrue(waitFor(() -> link.isCompleted() && link.getResult() != null));

        // J21: the invitation's code, opened from outside, shows the invitation to the table.
        final HomeActivity invited = launch(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("HTTP://QR.EXAMPLE/" + link.getResult()))).get();
        assertTrue(waitFor(() -> invited.getSupportFragmentManager().findFragmentByTag("join_table") instanceof JoinTableFragment));
    }
}
