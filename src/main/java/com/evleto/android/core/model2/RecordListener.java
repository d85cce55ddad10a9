package com.evleto.android.core.model2;

import java.util.Collection;
import java.util.List;

public interface RecordListener {

	/**
	 * Called with the subscribed records and the operations received for them.
	 */
	void onRecordsUpdated(Collection<Record> records, List<Operation> operations);

	void onRecordsFailed(Collection<Record> records);

}
