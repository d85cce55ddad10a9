/*
 * Checks that a topic record performed while offline reaches the server once the network is back.
 * The test starts the session, reads the backend's port from the http.server.name setting, stops
 * the backend and tells the session it is offline. It then performs a TableActivity through
 * OperationsSyncPresenter. After restarting the backend on the same port and signalling
 * connectivity, it polls getOperations until the topic returns one record. The sync field holds
 * the presenter so that load can reach it.
 */
package com.evleto.android.core.presenter;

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


/**
 * A topic record queued while the network is gone is sent, from the persisted queue, when
 * the network returns.
 */
public class OperationsSyncPresenterTest extends AppTest {

    private OperationsSyncPresenter sync;

    @Test
    public void recordQueuedOfflineIsSentWhenTheNetworkReturns() throws Exception {
        // The session (and its call scheduler) starts with the first activity's onStart.
        CoreManager.getInstance().startSession();
        CheckoutScreen session = CoreManager.getInstance().getSession();
        sync = new OperationsSyncPresenter(session);
        // The setting holds host:port. The part after the colon is kept so the restarted backend
        // listens where the app sends its calls.
        int port = Integer.parseInt(SettingsLoader.getSettings().getString("http.server.name").split(":")[1]);
        backend.stop();
        // Stopping the server is not enough on its own: the session is also told the network is
        // gone, so the record is queued rather than sent.
        session.onNetworkConnectivityChange(false);

        Operation mine = topic();
        TableActivity record = new TableActivity();
        // The record is added to an Operation carrying the test's topic before it is performed,
        // which ties it to T-sync.
        mine.addRecord(record);
        sync.performTopic(record);
        // settle lets the offline perform finish queueing before the server restarts.
        settle();

        backend.start(port);
        session.onNetworkConnectivityChange(true);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each poll builds a fresh Operation with no applied versions, so the record is
                // returned whenever the server has it.
                return load(topic()).size() == 1;
            }
        }));
    }

    private static Operation topic() {
        Operation op = new Operation();
        op.setTransactionId("T-sync");
        return op;
    }

    private List<Record> load(Operation op) throws Exception {
        final List<Record> received = new ArrayList<>();
        final boolean[] done = new boolean[1];
        // getOperations takes topics in a map keyed by transaction id, here a single entry.
        Map<String, Operation> operations = new HashMap<>();
        operations.put(op.getTransactionId(), op);
        sync.getOperations(operations, new OperationWriter() {
            @Override
            public void onFailure(Collection<Operation> operations) {
                // Failure also ends the wait and leaves the list empty, so the outer waitFor
                // simply polls again.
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
