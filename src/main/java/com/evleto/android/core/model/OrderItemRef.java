/*
 * Pairs a MenuItem2 with a text label, both plain mutable fields that start null.
 */
package com.evleto.android.core.model;

public class OrderItemRef
{
	public MenuItem2 getItem()
	{
		return item;
	}

	public void setItem(MenuItem2 item)
	{
		this.item = item;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	private MenuItem2 item;
	private String label;
}
