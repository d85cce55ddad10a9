package com.evleto.android.core.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.command.TableActivity;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.utils.SettingsLoader;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * J22: a topic's new records reach the other diners; a diner's own records are not applied twice,
 * and the topic's version only moves forward. A record queued offline is sent when the network
 * returns.
 */
public class OperationsSyncPresenterTest extends AppTest {

    private OperationsSyncPresenter sync;

    @Test
    public void recordsOfOtherSessionsArriveAndTheVersionMovesOn() throws Exception {
        sync = new OperationsSyncPresenter(CoreManager.getInstance().getSession());
        Operation mine = topic();
        Operation theirs = topic();
        perform(mine);
        perform(theirs);

        List<Record> received = load(mine);
        assertEquals(1, received.size());
        assertEquals(theirs.getUuid(), received.get(0).getSession());
        assertEquals(2, mine.getSequence());

        assertEquals(0, load(mine).size());
        assertEquals(2, mine.getSequence());
    }

    @Test
    public void recordQueuedOfflineIsSentWhenTheNetworkReturns() throws Exception {
        CheckoutScreen session = CoreManager.getInstance().getSession();
        sync = new OperationsSyncPresenter(session);
        int port = Integer.parseInt(SettingsLoader.getSettings().getString("http.server.name").split(":")[1]);
        backend.stop();
        session.onNetworkConnectivityChange(false);

        Operation mine = topic();
        TableActivity record = new TableActivity();
        mine.addRecord(record);
        sync.performTopic(record);
        settle();

        backend.start(port);
        session.onNetworkConnectivityChange(true);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return load(topic()).size() == 1;
            }
        }));
    }

    private static Operation topic() {
        Operation op = new Operation();
        op.setTransactionId("T-sync");
        return op;
    }

    private void perform(Operation op) throws Exception {
        TableActivity record = new TableActivity();
        op.addRecord(record);
        final Task<Boolean> task = sync.performTopicAsync(record);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task.isCompleted();
            }
        }));
    }

    private List<Record> load(Operation op) throws Exception {
        final List<Record> received = new ArrayList<>();
        final boolean[] done = new boolean[1];
        Map<String, Operation> operations = new HashMap<>();
        operations.put(op.getTransactionId(), op);
        sync.getOperations(operations, new OperationWriter() {
            @Override
            public void onFailure(Collection<Operation> operations) {
                done[0] = true;
            }

            @Override
            public void onComplete(Collection<Operation> aliveOperations, List<Record> records) {
                received.addAll(records);
                done[0] = true;
            }
        }, null);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        }));
        return received;
    }
}
