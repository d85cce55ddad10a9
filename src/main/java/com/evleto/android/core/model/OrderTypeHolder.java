/*
 * Mutable box for one OrderType, null until setType is called.
 */
package com.evleto.android.core.model;

public final class OrderTypeHolder
{
	private OrderType type;

	public OrderType getType()
	{
		return type;
	}

	public void setType(OrderType type)
	{
		this.type = type;
	}
}
