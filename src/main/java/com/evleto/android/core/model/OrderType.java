/*
 * Order kinds, each with a stored int code and a display label.
 */
package com.evleto.android.core.model;

public enum OrderType
{
	UNDEFINED(0),
	DELIVERY(1),
	PICKUP(2),
	IN_PERSON(3),
	AT_TABLE(4),
	RESERVATION(5);

	private int value;

	OrderType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Codes not listed map to UNDEFINED; for example 9 gives UNDEFINED.
	 */
	public static OrderType fromValue(int value)
	{
		for (OrderType at : OrderType.values())
			if (at.getValue() == value)
				return at;

		return UNDEFINED;
	}

	@Override
	public String toString()
	{
		// UNDEFINED falls to the default branch and returns null, so a caller showing this label
		// must handle null; name() is unaffected.
		switch (this)
		{
			case DELIVERY:
				return "Delivery";
			case PICKUP:
				return "Pickup";
			case IN_PERSON:
				return "For Consideration";
			case AT_TABLE:
				return "Table";
			case RESERVATION:
				return "Reservation";
			default:
				return null;
		}
	}
}
