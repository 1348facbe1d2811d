// Stand-in for the Play Store's billing service (In-app Billing v3; billing, not rebuilt): sells the store catalogue, unpaid unless a test sets paid.
package com.android.vending;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub
{
	public boolean paid;
	public String pending;
	final Context context;
	final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	String payload;
	int orders;

	public PlayStore(Context context)
	{
		this.context = context;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
	{
		try
		{
			JSONObject catalogue = catalogue();
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
				if (catalogue.has(sku))
					details.add(new JSONObject(catalogue.getJSONObject(sku).toString()).put("productId", sku).put("type", type).toString());
			Bundle answer = answer(0);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}
		catch (Exception e)
		{
			return answer(6);
		}
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		try
		{
			if (!catalogue().has(sku))
				return answer(4);
			if (owned.values().stream().anyMatch(p -> sku.equals(p.optString("productId"))))
				return answer(7);
		}
		catch (Exception e)
		{
			return answer(6);
		}
		pending = sku;
		payload = developerPayload;
		Bundle answer = answer(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * This stub ignores continuationToken and never returns INAPP_CONTINUATION_TOKEN, so every
	 * owned item comes in one page; the Play service pages large lists.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (JSONObject purchase : owned.values())
		{
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
			// Signatures are empty strings here, whereas Play returns a signature for each
			// purchase record.
			signatures.add("");
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	public ActivityResult answer(boolean ok) throws JSONException
	{
		String sku = pending;
		pending = null;
		if (!ok || !paid)
			return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		String token = "token-" + ++orders;
		JSONObject purchase = new JSONObject().put("orderId", "order-" + orders).put("packageName", context.getPackageName()).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", payload).put("purchaseToken", token);
		owned.put(token, purchase);
		return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", ""));
	}

	Bundle answer(int code)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}

	JSONObject catalogue() throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("store", "example/store.json"))), "UTF-8"));
	}
}
