/*
 * Predicate over records that returns true when a record matches.
 */
package com.evleto.android.core.model2;

public interface RecordFilter {

	boolean matches(Record r);
	
}
