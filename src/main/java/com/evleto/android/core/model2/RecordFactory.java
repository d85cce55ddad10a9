/*
 * Maps a response type key to a new Record; the parser treats a null result as a type to skip.
 */
package com.evleto.android.core.model2;

public interface RecordFactory {

	Record create(String type);
	
}
