/*
 * Two tests of table topic records: one performs join records through the session and polls them
 * back into a local table, the other parses a server reply body and applies its records to a table
 * by hand. tableOn builds an Order2 whose main item is a TableRequest carrying the topic id.
 * perform runs a record through the session's executeAsync and blocks on waitFor until the bolts
 * task completes. poll hands the table's main item to loadOperations and collects the records
 * passed to onComplete. Because both helpers block, each test's records are performed and read
 * back in the order written.
 */
package com.evleto.android.core.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationResponseParser;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.google.gson.stream.JsonReader;

import org.junit.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Table topic records performed through the app's session and polled back from the backend
 * stand-in, and the records the server sends read through the app's parser and record kinds.
 */
public class TopicSyncTest extends AppTest {

    /**
     * Two calls with the same topic give separate Order2 objects sharing one transaction id, which
     * is how the first test models two devices on one table.
     */
    private static Order2 tableOn(String topic) {
        Order2 table = new Order2();
        table.setMainItem(new TableRequest());
        table.getMainItem().setTransactionId(topic);
        return table;
    }

    private boolean perform(final Record record) throws Exception {
        final bolts.Task<Boolean> task = CoreManager.getInstance().getSession().executeAsync(record);
        assertTrue(waitFor(() -> task.isCompleted()));
        // Boolean.TRUE.equals turns a null task result into false instead of throwing on unboxing.
        return Boolean.TRUE.equals(task.getResult());
    }

    private List<Record> poll(Order2 table) throws Exception {
        final List<Record> received = new ArrayList<>();
        // A one-element array lets the anonymous writer set the flag, since a captured local must
        // be effectively final. Either callback ends the wait, so a failure returns an empty list
        // rather than hanging.
        final boolean[] done = {false};
        CoreManager.getInstance().getSession().loadOperations(Collections.<Operation>singletonList(table.getMainItem()),
                new OperationWriter() {
                    @Override
                    public void onFailure(Collection<Operation> operations) {
                        done[0] = true;
                    }

                    @Override
                    public void onComplete(Collection<Operation> operations, List<Record> records) {
                        // Only onComplete adds records, and it adds them before raising the flag,
                        // so the list is filled when the wait ends.
                        received.addAll(records);
                        done[0] = true;
                    }
                });
        assertTrue(waitFor(() -> done[0]));
        return received;
    }

    @Test
    public void aJoinFromAnotherDeviceReachesTheTableOnceAndOwnRecordsAreSkipped() throws Exception {
        Order2 mine = tableOn("T-sync");
        Order2 theirs = tableOn("T-sync");

        JoinTable join = new JoinTable();
        UserAccount guest = new UserAccount("d2");
        guest.setFirstName("Bea");
        join.setDiner(guest);
        join.setPayload(theirs.getMainItem());
        // The other device's join is performed first, on its own copy of the table.
        assertTrue(perform(join));

        JoinTable own = new JoinTable();
        UserAccount me = new UserAccount("d1");
        me.setFirstName("Ana");
        own.setDiner(me);
        own.setPayload(mine.getMainItem());
        assertTrue(perform(own));

        // Two joins were performed but one record arrives, because the table's own join is
        // skipped. A sequence of 2 then shows the local copy counts both versions.
        List<Record> received = poll(mine);
        assertEquals(1, received.size());
        assertEquals("Bea", mine.findSeatById("d2").getCode());
        assertEquals(2, mine.getMainItem().getSequence());

        // Versions already applied are not asked for again; a newer record is.
        assertTrue(poll(mine).isEmpty());
        // A third join from the other copy makes version 3, the only one newer than what the table
        // has applied. A poll therefore brings exactly that record, and the table then holds three
        // seats.
        JoinTable late = new JoinTable();
        UserAccount third = new UserAccount("d3");
        third.setFirstName("Cem");
        late.setDiner(third);
        late.setPayload(theirs.getMainItem());
        assertTrue(perform(late));
        assertEquals(1, poll(mine).size());
        assertEquals(3, mine.getMainItem().getSequence());
        assertEquals(3, mine.getSeats().size());
    }

    @Test
    public void aServerCheckoutLocksTheSentLinesAndStampsTheTableWithTheRecordTime() throws Exception {
        String body = "[{\"Model\":{\"operations\":["
                + "{\"Table.join\":{\"desc\":\"{\\\"id\\\":\\\"d1\\\",\\\"first_name\\\":\\\"Ana\\\"}\",\"version\":1,\"session\":\"s2\",\"createDate\":10,\"tid\":\"T-1\"}},"
                + "{\"Table.updateSelection\":{\"desc\":\"[{\\\"s\\\":3,\\\"d\\\":\\\"d1\\\",\\\"e\\\":\\\"i1\\\",\\\"qty\\\":2,\\\"i\\\":\\\"\\\",\\\"os\\\":{}}]\",\"version\":2,\"session\":\"s2\",\"createDate\":20,\"tid\":\"T-1\"}},"
                + "{\"Table.unknown\":{\"desc\":\"{}\",\"version\":3,\"session\":\"s2\",\"createDate\":30,\"tid\":\"T-1\"}},"
                + "{\"Table.checkout\":{\"desc\":\"{\\\"checkoutVersion\\\":7,\\\"selections\\\":{\\\"d1\\\":[3]}}\",\"version\":4,\"session\":\"server\",\"createDate\":1700000000000,\"tid\":\"T-1\"}}"
                + "]}}]";
        // The body holds four entries for topic T-1, but the parser yields one Operation with
        // three records, because the Table.unknown entry is left out. That puts the checkout,
        // version 4, at index 2.
        List<Operation> operations = (List<Operation>) new OperationResponseParser(new OperationRegistry())
                .read(new JsonReader(new StringReader(body)));
        assertEquals(1, operations.size());
        List<Record> records = operations.get(0).getRecords();
        assertEquals(3, records.size());
        assertEquals(4, records.get(2).getVersion());

        Order2 table = tableOn("T-1");
        // Records are applied in parsed order, so the join creates the diner's seat before the
        // selection and the checkout refer to it.
        for (Record record : records) {
            record.attachTo(table.getMainItem());
            record.detachFrom(table.getMainItem());
        }
        UserAccount ana = table.findSeatById("d1");
        // The selection entry with s 3 becomes cart item 3 of diner d1, keyed by its e value i1.
        // The checkout lists 3 for that diner, so the item is locked.
        assertEquals("i1", ana.getCartItem(3).getLineItem().getKey());
        assertTrue(ana.getCartItem(3).isLocked());
        // The table version takes the checkout record's createDate rather than its version of 4,
        // and the covers take its checkoutVersion of 7.
        assertEquals(1700000000000L, table.getVersion());
        assertEquals(7, table.getCovers());
    }
}
