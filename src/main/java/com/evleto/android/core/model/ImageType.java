/*
 * Enumerates image kinds with an int code each; only one kind is defined.
 */
package com.evleto.android.core.model;

public enum ImageType
{
	MOBILE_LOCATION_IMAGE(0);

	private int value;

	ImageType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
