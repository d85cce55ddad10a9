/*
 * Holds one price adjustment (its kind, amount, percentage and label), with AdjustmentType mapping
 * the kind to and from a short string code.
 */
package com.evleto.android.core.model;

public class Adjustment
{
	public Adjustment()
	{
	}

	public Adjustment(AdjustmentType type, double amount)
	{
		this.type = type;
		this.amount = amount;
	}

	private AdjustmentType type;
	private double amount;
	private double percentage;
	private String label;

	public enum AdjustmentType
	{
		NA("N/A"),
		DONATION_STM("stm"),
		TIP("tip");

		private String value;

		AdjustmentType(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		/**
		 * Matches the code exactly, case included. An unknown code or null returns NA instead of
		 * null, so an unknown code cannot be told apart from "N/A" itself.
		 */
		public static AdjustmentType fromValue(String text)
		{
			for (AdjustmentType it : AdjustmentType.values())
				if (it.getValue().equals(text))
					return it;

			return NA;
		}
	}

	public AdjustmentType getType()
	{
		return type;
	}

	public void setType(AdjustmentType type)
	{
		this.type = type;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
