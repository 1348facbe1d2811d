// Stand-in for Amazon's In-App Purchasing v1 SDK (app store, not rebuilt): the answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse
{
	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	final ItemDataRequestStatus status;
	final Map<String, Item> items;
	final Set<String> unavailable;

	ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> items, Set<String> unavailable)
	{
		this.status = status;
		this.items = items;
		this.unavailable = unavailable;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() { return status; }
	public Map<String, Item> getItemData() { return items; }
	public Set<String> getUnavailableSkus() { return unavailable; }
}
