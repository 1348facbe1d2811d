/*
 * Parses one purchase JSON record and keeps productId as sku and purchaseToken as token. It throws
 * JSONException if either is missing, and toString returns the raw JSON.
 */
package com.pritario.android.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	final String json, sku, token;

	Purchase(String purchaseData) throws JSONException
	{
		json = purchaseData;
		JSONObject o = new JSONObject(purchaseData);
		sku = o.getString("productId");
		token = o.getString("purchaseToken");
	}

	public String getSku()
	{
		return sku;
	}

	@Override
	public String toString()
	{
		return json;
	}
}
