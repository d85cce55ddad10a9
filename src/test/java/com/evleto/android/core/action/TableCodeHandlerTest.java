/*
 * Checks that claiming a restaurant's code reuses the table kept in the cache only if its
 * lastUsedAt lies within the last 24 hours. One kept table is stored through VirtualTableDao. Its
 * lastUsedAt is then moved back with direct SQL, and the same code is claimed twice. After each
 * claim, the test reads which table the session's table initializer picked.
 */
package com.evleto.android.core.action;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleto.android.AppTest;
import com.evleto.android.FreshCache;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.command.TableRequest;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.storage.ApplicationStorage;
import com.evleto.android.core.storage.sqlite.VirtualTableDao;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * A claimed code reuses the table kept for the restaurant only when it was used within the
 * last 24 hours.
 */
public class TableCodeHandlerTest extends AppTest {

    /**
     * The L makes HOUR a long, so hours * HOUR is computed in long arithmetic.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void tableOlderThanADayIsNotReused() throws Exception {
        // Empties the cache and claims once before any table is stored.
        FreshCache.drop();
        claim();
        Order2 table = new Order2();
        table.setSeated(true);
        // A kept table always has its diner's seat (the dao stores it with the table).
        table.setPrimarySeat(new UserAccount("d1"));
        TableRequest topic = new TableRequest();
        topic.setTransactionId("T-kept");
        table.setMainItem(topic);
        // Stores the table under topic T-kept in the cache database, together with its diner's
        // seat.
        new VirtualTableDao(ApplicationStorage.getInstance().getCacheDb()).addTableTopic(topic, table);

        // 25 hours is past the one-day limit, so this claim must pick no table; 1 hour is within
        // it, so the next claim reuses the kept one.
        usedHoursAgo(25);
        claim();
        assertNull(CoreManager.getInstance().getSession().getPayment().getTableInitializer().getTable2());

        usedHoursAgo(1);
        claim();
        assertNotNull(CoreManager.getInstance().getSession().getPayment().getTableInitializer().getTable2());
    }

    private void usedHoursAgo(int hours) {
        // Updates every row of virtualTables, which here is the single kept table; for 25 hours
        // this subtracts 25 * 3,600,000 = 90,000,000 ms from now.
        ApplicationStorage.getInstance().getCacheDb().getWritableDatabase()
                .execSQL("update virtualTables set lastUsedAt = ?", new Object[]{System.currentTimeMillis() - hours * HOUR});
    }

    private void claim() throws Exception {
        final boolean[] done = new boolean[1];
        // dispatch reports through a callback. Only onProcessingFinished sets done, so an error
        // leaves the wait to fail.
        CoreManager.getInstance().getSession().getCodeDispatcher().dispatch(new CodeResult("HTTP://QR.EXAMPLE/UNO-MITTE"), null,
                new Action.ProcessingCallback() {
                    @Override
                    public void onProcessingFinished(boolean handled) {
                        done[0] = true;
                    }

                    @Override
                    public void onProcessingError(ApiException e) {
                    }
                });
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        }));
    }
}
