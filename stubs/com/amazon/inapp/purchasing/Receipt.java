// Stand-in for Amazon's In-App Purchasing v1 SDK (app store, not rebuilt): a purchase receipt.
package com.amazon.inapp.purchasing;

public class Receipt
{
	final String sku, token;
	final Item.ItemType type;

	Receipt(String sku, Item.ItemType type, String token)
	{
		this.sku = sku;
		this.type = type;
		this.token = token;
	}

	public String getSku() { return sku; }
	public Item.ItemType getItemType() { return type; }
	public String getPurchaseToken() { return token; }
}
