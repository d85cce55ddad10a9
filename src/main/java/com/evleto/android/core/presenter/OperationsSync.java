/*
 * Contract for syncing topic records: sending a record's perform request, either queued or as a
 * Task of Boolean, and loading newer records for a map of operations into a writer.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.model2.RecordFilter;
import com.evleto.android.core.payment.CartListener;

import java.util.Map;

public interface OperationsSync extends CartListener {

    void performTopic(Record record);

    void getOperations(Map<String, Operation> operations, OperationWriter writer, RecordFilter filter);

    bolts.Task<Boolean> performTopicAsync(Record record);
}
