/*
 * Owned purchases keyed by sku; getPurchase returns null for an sku not held.
 */
package com.pritario.android.iab.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}
}
