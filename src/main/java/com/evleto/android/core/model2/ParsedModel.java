package com.evleto.android.core.model2;

public abstract class ParsedModel extends Record {

	/**
	 * This static field is distinct from the local variable named value in setId.
	 */
	private static String value = ParsedModel.class.toString();
	
	// the raw id is handed to the deserializer instead of being stored
	@Override
	public void setId(String id) {
		Object value = getDeserializer().parseString(id);

		setParsed(value);
	}

	@Override
	public String getId() {
		return getRawKey();
	}

	public abstract String getRawKey();

	public abstract void setParsed(Object value);
	
	public abstract Deserializer getDeserializer();

}
