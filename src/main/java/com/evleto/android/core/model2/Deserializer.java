/*
 * Turns a raw string into a parsed object; ParsedModel.setId routes record ids through it.
 */
package com.evleto.android.core.model2;

public interface Deserializer {

	Object parseString(String value);
	
}
