/*
 * Drives the Play in-app billing v3 service for one-time items. startSetup binds the service and
 * sets mService, which each later call needs. Queries, product lookups and consumes run on a pool
 * thread through async, and their listeners are called back on the main thread. A purchase starts
 * in launchPurchaseFlow, which stores the request code and listener. It ends when the activity's
 * onActivityResult reaches handleActivityResult, which calls that listener once. Results use
 * numeric response codes, which IabResult turns into text.
 */
package com.pritario.android.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.pritario.android.ResultListener;
import com.pritario.android.Unity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class IabHelper
{
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	interface Work { IabResult run() throws Exception; }

	/**
	 * Product type sent with every service call, so subscriptions are never queried.
	 */
	static final String INAPP = "inapp";
	/**
	 * Null until the service connects and again after it disconnects.
	 */
	public IInAppBillingService mService;
	Context context;
	boolean debug;
	int purchaseRequestCode;
	OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String key)
	{
		// The application context is used, so the binding does not hold on to the caller's
		// activity.
		context = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable)
	{
		debug = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The explicit package is needed because Android 5 and later reject implicit intents in
		// bindService.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty())
		{
			// With no billing service present, setup reports 3 (Billing unavailable) at once on
			// the caller's thread and does not bind.
			listener.onIabSetupFinished(new IabResult(3));
			return;
		}
		context.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// Support for API version 3 and inapp is checked off the main thread, and the
				// listener gets the returned code, where 0 means success.
				async(() -> new IabResult(mService.isBillingSupported(3, context.getPackageName(), INAPP)), listener::onIabSetupFinished);
			}

			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		// The inventory is filled on the worker thread and handed over after async posts back.
		// When a page fails, it still holds the purchases read before the failure.
		final Inventory inventory = new Inventory();
		async(() -> {
			String token = null;
			// Pages through owned purchases until a reply has no continuation token. Entries are
			// keyed by sku, so a later one for the same sku replaces an earlier one.
			do
			{
				Bundle owned = mService.getPurchases(3, context.getPackageName(), INAPP, token);
				if (code(owned) != 0)
					return new IabResult(code(owned));
				for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
				{
					Purchase purchase = new Purchase(data);
					inventory.purchases.put(purchase.sku, purchase);
				}
				token = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (token != null);
			return new IabResult(0);
		}, result -> listener.onQueryInventoryFinished(result, inventory));
	}

	public void getProductInfo(final List<String> skus, final ResultListener listener)
	{
		// This one-element array carries the text out of the lambda to the callback; it stays null
		// if the work fails first.
		final String[] productData = new String[1];
		async(() -> {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
			Bundle details = mService.getSkuDetails(3, context.getPackageName(), INAPP, query);
			if (code(details) != 0)
				return new IabResult(code(details));
			List<String> unavailable = new ArrayList<String>(skus);
			List<String> list = details.getStringArrayList("DETAILS_LIST");
			String items = "";
			for (String json : list)
			{
				JSONObject o = new JSONObject(json);
				unavailable.remove(o.getString("productId"));
				items += ";" + o.getString("productId") + ";" + o.optString("title") + ";" + o.optString("type") + ";" + o.optString("price") + ";" + o.optString("description");
			}
			// The text holds the found count, the unavailable count, then five fields per item,
			// then the unavailable ids. Asking for a and b with only a known gives
			// "1;1;a;T;inapp;$1;D;b".
			productData[0] = list.size() + ";" + unavailable.size() + items + (unavailable.isEmpty() ? "" : ";" + TextUtils.join(";", unavailable));
			return new IabResult(0);
		}, result -> listener.OnResult(productData[0], result.isSuccess() ? null : result.toString()));
	}

	/**
	 * Runs on the caller's thread and throws if mService is not bound. If the buy intent fails,
	 * the listener is called at once with a null purchase. Otherwise the outcome arrives later
	 * through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) throws Exception
	{
		Bundle buy = mService.getBuyIntent(3, context.getPackageName(), sku, INAPP, payload);
		if (code(buy) != 0)
		{
			listener.onIabPurchaseFinished(new IabResult(code(buy)), null);
			return;
		}
		// Stored only once a buy intent exists. A second launch before the first returns replaces
		// the pending listener.
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		PendingIntent intent = buy.getParcelable("BUY_INTENT");
		activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes, and repeats after the pending purchase was handled, return false so
		// the activity passes them on.
		if (requestCode != purchaseRequestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the callback, so the listener runs only once even if the same request
		// code arrives again.
		purchaseListener = null;
		// A missing intent counts as 6. A cancelled result whose code reads 0 becomes 1 (User
		// canceled).
		int response = data == null ? 6 : code(data.getExtras());
		if (resultCode != Activity.RESULT_OK && response == 0)
			response = 1;
		Purchase purchase = null;
		try
		{
			if (response == 0)
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
		}
		catch (Exception e)
		{
			// Purchase data that cannot be parsed reports 6 with a null purchase.
			response = 6;
		}
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		// Consumes by purchase token, and the listener gets the service's return code.
		async(() -> new IabResult(mService.consumePurchase(3, context.getPackageName(), purchase.token)), result -> listener.onConsumeFinished(purchase, result));
	}

	int code(Bundle bundle)
	{
		// A missing bundle or a missing RESPONSE_CODE both read as 6 (Error).
		return bundle == null ? 6 : bundle.getInt("RESPONSE_CODE", 6);
	}

	/**
	 * Runs the work on AsyncTask's shared pool and posts its result to the main looper, so each
	 * listener passed through here runs on the main thread. Any exception becomes response 6, and
	 * it is logged only when debug logging is on.
	 */
	void async(final Work work, final Consumer<IabResult> done)
	{
		final Handler main = new Handler(Looper.getMainLooper());
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			IabResult result;
			try
			{
				result = work.run();
			}
			catch (Exception e)
			{
				if (debug)
					Unity.Log("IabHelper: " + e);
				result = new IabResult(6);
			}
			final IabResult answer = result;
			main.post(() -> done.accept(answer));
		});
	}
}
