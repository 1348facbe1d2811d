/*
 * Wraps a billing response code, where 0 alone counts as success, and gives it readable text.
 */
package com.pritario.android.iab.util;

public class IabResult
{
	static final String[] MESSAGES = {"OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};
	int response;

	public IabResult(int response)
	{
		this.response = response;
	}

	public boolean isSuccess()
	{
		return response == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		// Codes 0 to 8 index MESSAGES, so 7 prints "Item already owned (response 7)", and -1 or 9
		// print "Unknown".
		return (response >= 0 && response < MESSAGES.length ? MESSAGES[response] : "Unknown") + " (response " + response + ")";
	}
}
