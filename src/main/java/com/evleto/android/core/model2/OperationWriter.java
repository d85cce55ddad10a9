/*
 * Receives the outcome of writing operations: the whole set on failure, or the surviving
 * operations plus the deleted records on completion.
 */
package com.evleto.android.core.model2;

import java.util.Collection;
import java.util.List;

public interface OperationWriter {

	void onFailure(Collection<Operation> operations);

	void onComplete(Collection<Operation> aliveOperations, List<Record> deletedRecords);

}
