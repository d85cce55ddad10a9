/*
 * Groups records that share a transaction id. Equality and hashing use only the transaction id and
 * the sequence, not the random uuid or the records. addRecord links both ways: the record joins
 * the list and gets this operation as its payload.
 */
package com.evleto.android.core.model2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Operation {

	private String transactionId;

	private int sequence;

	private List<Record> records;

	private String uuid;

	public Operation() {
		records = new ArrayList<>();
		// Each new operation gets a fresh random uuid.
		uuid = UUID.randomUUID().toString();
	}

	/**
	 * A copy keeps the transaction id and sequence, so it equals and hashes like its source.
	 */
	public Operation(Operation op) {
		transactionId = op.transactionId;
		sequence = op.sequence;
		uuid = op.uuid;

		// records are not copied, the copy starts with an empty list
		if (op.records != null) {
			this.records = new ArrayList<>();
		}
	}

	public String getUuid() {
		return uuid;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * The record's payload is overwritten with this operation, without any detach from a previous
	 * one.
	 */
	public void addRecord(Record r) {
		records.add(r);
		r.setPayload(this);
	}

	public List<Record> getRecords() {
		return records;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Operation)) return false;

		Operation operation = (Operation) o;

		if (sequence != operation.sequence) return false;
		if (transactionId != null ? !transactionId.equals(operation.transactionId) : operation.transactionId != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Example: transactionId "a" (hash 97) with sequence 2 gives 31 * 97 + 2 = 3009.
		int result = transactionId != null ? transactionId.hashCode() : 0;
		result = 31 * result + sequence;
		return result;
	}

}
