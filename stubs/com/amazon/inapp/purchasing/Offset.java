// Stand-in for Amazon's In-App Purchasing v1 SDK (app store, not rebuilt): a position in the user's receipts.
package com.amazon.inapp.purchasing;

public class Offset
{
	public static final Offset BEGINNING = new Offset("0");
	final String position;

	Offset(String position)
	{
		this.position = position;
	}

	public static Offset fromString(String position)
	{
		return new Offset(position);
	}

	public String toString()
	{
		return position;
	}
}
