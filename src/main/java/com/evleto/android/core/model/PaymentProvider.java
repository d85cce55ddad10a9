/*
 * Payment providers, each with a numeric code and a short name, looked up by code.
 */
package com.evleto.android.core.model;

public enum PaymentProvider
{
	NA (-1, ""),
	MOCK (2, "MOCK"),
	BRAINTREE (3, "BTree"),
	VIRTUAL (4, "Vrt"),
	ADYEN (5, "Ady");

	PaymentProvider(int code, String displayName)
	{
		this.code = code;
		shortName = displayName;
	}
	int code;
	String shortName;

	public int getCode()
	{
		return code;
	}

	/**
	 * A null or unknown code gives BRAINTREE, not NA; only -1 gives NA. Example: 4 gives VIRTUAL
	 * and 7 gives BRAINTREE.
	 */
	public static PaymentProvider fromCode(Integer code)
	{
		if (code != null)
			for (PaymentProvider pt : PaymentProvider.values())
				if (pt.getCode() == code)
					return pt;

		return BRAINTREE;
	}
}
