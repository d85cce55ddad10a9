/*
 * Adds a date to an OrderLine; the constructor passes the copy to OrderLine's constructor and
 * leaves the date null until setDate is called.
 */
package com.evleto.android.core.model;

import java.util.Date;

public class DatedItem extends OrderLine
{
	public DatedItem(OrderLine copy)
	{
		super(copy);
	}
	private Date date;

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}
}
