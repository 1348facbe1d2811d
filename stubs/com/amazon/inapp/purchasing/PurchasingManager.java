// Stand-in for Amazon's In-App Purchasing v1 SDK and its sandbox store (app store, not rebuilt): answers from the store catalogue, unpaid unless a test sets paid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingManager
{
	public static final String USER = "sandbox-user";
	public static boolean paid;
	public static final List<Receipt> receipts = new ArrayList<Receipt>();
	static BasePurchasingObserver observer;
	static int requests;

	public static void registerObserver(BasePurchasingObserver purchasingObserver)
	{
		observer = purchasingObserver;
		answer(() -> observer.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest()
	{
		return answer(() -> observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER)));
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		JSONObject catalogue = catalogue();
		Map<String, Item> items = new LinkedHashMap<String, Item>();
		Set<String> unavailable = new LinkedHashSet<String>();
		for (String sku : skus)
		{
			if (catalogue != null && catalogue.has(sku))
				items.put(sku, item(catalogue, sku));
			else
				unavailable.add(sku);
		}
		ItemDataRequestStatus status = catalogue == null ? ItemDataRequestStatus.FAILED
				: unavailable.isEmpty() ? ItemDataRequestStatus.SUCCESSFUL : ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
		return answer(() -> observer.onItemDataResponse(new ItemDataResponse(status, items, unavailable)));
	}

	public static String initiatePurchaseRequest(String sku)
	{
		String requestId = String.valueOf(requests);
		JSONObject catalogue = catalogue();
		Receipt receipt = null;
		// No purchase screen is shown here, so the result is FAILED unless the catalogue reads and
		// paid is set. Amazon's SDK shows its own purchase dialog and reports the shopper's
		// choice.
		PurchaseRequestStatus status = PurchaseRequestStatus.FAILED;
		if (catalogue != null && !catalogue.has(sku))
			status = PurchaseRequestStatus.INVALID_SKU;
		else if (receipts.stream().anyMatch(r -> r.sku.equals(sku) && r.type == Item.ItemType.ENTITLED))
			status = PurchaseRequestStatus.ALREADY_ENTITLED;
		else if (catalogue != null && paid)
		{
			receipt = new Receipt(sku, item(catalogue, sku).type, "receipt-" + requestId);
			if (receipt.type != Item.ItemType.CONSUMABLE)
				receipts.add(receipt);
			status = PurchaseRequestStatus.SUCCESSFUL;
		}
		PurchaseResponse response = new PurchaseResponse(requestId, USER, status, receipt);
		return answer(() -> observer.onPurchaseResponse(response));
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		Set<Receipt> updates = new LinkedHashSet<Receipt>(receipts.subList(Integer.parseInt(offset.toString()), receipts.size()));
		Offset next = new Offset(String.valueOf(receipts.size()));
		return answer(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(USER, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, updates, next)));
	}

	static Item item(JSONObject catalogue, String sku)
	{
		JSONObject o = catalogue.optJSONObject(sku);
		return new Item(sku, Item.ItemType.valueOf(o.optString("itemType")), o.optString("price"), o.optString("title"), o.optString("description"));
	}

	static JSONObject catalogue()
	{
		try
		{
			return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("store", "example/store.json"))), "UTF-8"));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static String answer(Runnable response)
	{
		new Handler(Looper.getMainLooper()).post(response);
		// Request ids here are a plain counter from 0, while Amazon's SDK returns its own
		// generated id strings.
		return String.valueOf(requests++);
	}
}
