/*
 * Serializable pair of a string key and a string value, both null until set and never checked.
 */
package com.evleto.android.core.model;

import java.io.Serializable;

public class KeyValue implements Serializable
{
	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	private String key;
	private String value;
}
