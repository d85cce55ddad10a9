/*
 * Sends topic perform requests and polls for newer operation records through the host's request
 * channels. performTopic queues a perform request on the host's currency queue and gets no reply.
 * performTopicAsync sends the same request through the auth state and exposes the outcome as a
 * bolts Task. getOperations puts every operation that has a transaction id into one getOperations
 * request and parses the reply with the shared operation registry. It then collects records from
 * other sessions for the writer and moves each operation's sequence up to the last version
 * received.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.command.OperationRegistry;
import com.evleto.android.core.command.TableRequest;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationResponseParser;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.model2.RecordFactory;
import com.evleto.android.core.model2.RecordFilter;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperationsSyncPresenter extends AbstractSignalSource implements OperationsSync {

    /**
     * Tag for the debug log written when a getOperations request fails.
     */
    private static String logTag = "aq";

    /**
     * Registry handed to each OperationResponseParser; this one instance serves every
     * getOperations call of the presenter.
     */
    private RecordFactory operationStore = new OperationRegistry();

    public OperationsSyncPresenter(CheckoutScreen host) {
        super(host);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void performTopic(final Record record) {

        // Detaching happens before the transaction check, so it runs even when no request is sent.
        record.detachFrom(record.getPayload());

        // A record whose payload has no transaction id produces no request.
        if (record.getPayload().getTransactionId() == null) return;

        ServerRequest serverRequest = new ServerRequest("Topic","perform");
        serverRequest.addParam("tid",String.valueOf(record.getPayload().getTransactionId()));
        serverRequest.addParam("desc",String.valueOf(record.getId()));
        serverRequest.addParam("type",String.valueOf(record.getKind()));
        serverRequest.addParam("session",record.getPayload().getUuid());

        // The request is queued without a listener, so the caller gets no result or error back.
        getHost().getCurrency().enqueue(serverRequest);
    }

    @Override
    public bolts.Task<Boolean> performTopicAsync(final Record record) {

        bolts.Task.TaskCompletionSource task = ((bolts.Task) null).create();

        // Only records with a transaction id reach the server; the others resolve the task to
        // false at once.
        if (record.getPayload().getTransactionId() != null) {
            ServerRequest serverRequest = new ServerRequest("Topic", "perform");
            serverRequest.addParam("tid", String.valueOf(record.getPayload().getTransactionId()));
            serverRequest.addParam("desc", String.valueOf(record.getId()));
            serverRequest.addParam("type", String.valueOf(record.getKind()));
            serverRequest.addParam("session", record.getPayload().getUuid());

            getHost().getAuthState().send(serverRequest, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    // Unlike performTopic, the record is detached only after the server reports
                    // success.
                    record.detachFrom(record.getPayload());
                    task.setResult(true);
                }

                @Override
                public void onError(Response response) {
                    task.setError(response.getError());
                }
            }, new BaseResponseParser() {
                // The reply body is not needed, so its value is skipped and the parsed model is
                // null.
                @Override
                protected Object readModel(com.google.gson.stream.JsonReader reader) throws java.io.IOException {
                    reader.skipValue();
                    return null;
                }
            });
        }

        else {
            task.setResult(false);
        }

        return task.getTask();
    }

    @Override
    public void getOperations(final Map<String, Operation> operations, final OperationWriter writer, final RecordFilter filter) {

        OperationResponseParser parser = new OperationResponseParser(operationStore);

        ServerRequest request = new ServerRequest("Topic", "getOperations");
        boolean needToRequest = false;

        // Counts only the operations actually added, so the suffixes stay dense: with three
        // operations where the second has no transaction id, the request gets tid0/version0 and
        // tid1/version1.
        int counter = 0;
        for (String tableId : operations.keySet()) {

            Operation op = operations.get(tableId);

            if (op.getTransactionId() == null) {
                continue;
            }

            needToRequest = true;
            request.addParam("tid" + counter, op.getTransactionId());
            // The operation's sequence is sent as the version under the same suffix as its
            // transaction id.
            request.addParam("version" + counter, String.valueOf(op.getSequence()));

            counter += 1;
        }

        // If no operation had a transaction id, no request is made, yet the writer still completes
        // with an empty record list.
        if (needToRequest) {

            getHost().getAuthState().send(request, new ResponseListener() {

                @Override
                public void onSuccess(Response response) {

                    // The parsed data is a list of operations, each matched back to the caller's
                    // map by its transaction id.
                    List<Operation> list = (List) response.getData();

                    List<Record> records = new ArrayList();

                    if (list.size() > 0) {
                        for (Operation temp : list) {
                            Operation op = operations.get(temp.getTransactionId());
                            if (op != null) {
                                List<Record> recs = temp.getRecords();
                                for (Record r : recs) {
                                    if (r == null) continue;
                                    // Records whose session equals the operation's uuid are
                                    // skipped; only the others that also pass the optional filter
                                    // go to the writer.
                                    if (!r.getSession().equals(op.getUuid())) {
                                        if (filter != null && !filter.matches(r)) continue;
                                        records.add(r);
                                        r.attachTo(op);
                                        r.detachFrom(op);
                                    }
                                }

                                // The last record's version is compared with the stored sequence,
                                // which only moves forward: sequence 4 and a last version of 7 set
                                // it to 7, while a last version of 3 leaves it at 4.
                                Record lastRec = recs.get(recs.size() - 1);
                                if (op.getSequence() < lastRec.getVersion()) {
                                    op.setSequence(lastRec.getVersion());

                                    // Only a TableRequest passes the advanced operation, with its
                                    // table, to the host's payment side.
                                    if (op instanceof TableRequest) {
                                        Order2 order = ((TableRequest) op).getTable();
                                        getHost().getPayment().sendOperation(op, order);
                                    }
                                }
                            }
                        }
                    }

                    // The writer receives every operation in the map, matched or not, plus the
                    // collected records.
                    writer.onComplete(operations.values(), records);
                }

                @Override
                public void onError(Response response) {
                    CoreUtils.logDebug(logTag, "Response error " + response.getError().getDetail());
                    // On failure the writer gets the same operations and no records.
                    writer.onFailure(operations.values());
                }

            }, parser);
        }
        else {
            writer.onComplete(operations.values(), new ArrayList<Record>(0));
        }
    }
}
