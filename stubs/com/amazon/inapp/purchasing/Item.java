// Stand-in for Amazon's In-App Purchasing v1 SDK (app store, not rebuilt): a catalogue item.
package com.amazon.inapp.purchasing;

public class Item
{
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	final String sku, title, price, description;
	final ItemType type;

	Item(String sku, ItemType type, String price, String title, String description)
	{
		this.sku = sku;
		this.type = type;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getSku() { return sku; }
	public ItemType getItemType() { return type; }
	public String getPrice() { return price; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
}
