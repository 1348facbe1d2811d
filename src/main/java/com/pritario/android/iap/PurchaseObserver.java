/*
 * Receives Amazon Appstore purchasing callbacks and hands each response to an AsyncTask, which
 * turns it into semicolon-separated strings for IAPHandler. Once the SDK is ready the code asks
 * for the user ID, stores it in IAPHandler, then requests purchase updates from the offset saved
 * for that user. Update responses record revoked SKUs, report restored entitlements and save the
 * new offset, and ask again while more remain. The current user kept by IAPHandler is shared
 * state, because it names the SharedPreferences file that holds the offset.
 */
package com.pritario.android.iap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.pritario.android.Unity;

import java.util.Map;

public class PurchaseObserver extends BasePurchasingObserver {
	private final Activity baseActivity;
	private final IAPHandler iapHandler;
	/**
	 * Preferences key holding the last purchase-updates offset, stored per user so the next
	 * request resumes where the previous one stopped.
	 */
	private static final String OFFSET = "offset";

	public PurchaseObserver(Activity activity, IAPHandler iap) {
		super(activity);
		baseActivity = activity;
		iapHandler = iap;
	}

	/**
	 * The user ID is requested here because purchase updates can only start once a current user
	 * names the preferences file.
	 */
	public void onSdkAvailable(boolean isSandboxMode) {
		/*
		 * Report that the Amazon App Store is supported.
		 */
		iapHandler.StoreSupported();

		/*
		 * Make a request to the Amazon Appstore to retrieve the customer's user
		 * ID.
		 */
		PurchasingManager.initiateGetUserIdRequest();
	}

	/**
	 * Each callback passes its response to a new background task, so the formatting and IAPHandler
	 * calls run off the callback thread.
	 */
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

	private class ItemDataAsyncTask extends
			AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(ItemDataResponse... params) {
			final ItemDataResponse response = params[0];
			
			Map<String, Item> items;
			String productData;
			// Only the two success statuses report a product list; FAILED reports a failure, and
			// any other status returns with nothing reported.
			switch (response.getItemDataRequestStatus()) {
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				for (String s : response.getUnavailableSkus()) {
					Unity.Log("Unavailable SKU:" + s);
				}
				items = response.getItemData();	
				// The string is the item count, then the unavailable count, then five fields per
				// item, then each unavailable SKU; one item plus unavailable "b" gives
				// "1;1;sku;title;type;price;description;b".
				productData = items.size() + ";" + response.getUnavailableSkus().size();
				for (String key : items.keySet()) {
					Item i = items.get(key);
					productData += (";" + i.getSku() + ";" + i.getTitle() + ";" + i.getItemType() + ";" + i.getPrice() + ";" + i.getDescription());
				}
				for (String s : response.getUnavailableSkus()) {
					productData += (";" + s);
				}
				Unity.Log("productListReceived: " + productData);
				iapHandler.ProductListReceived(productData);
				return null;
			case SUCCESSFUL:
				break;
			case FAILED:
				iapHandler.ProductListRequestFailed("Status: Failed");
				return null;
			default:
				return null;
			}
			
			items = response.getItemData();
			for (String key : items.keySet()) {
				Item i = items.get(key);
				Unity.Log(String
						.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
								i.getTitle(), i.getItemType(), i.getSku(),
								i.getPrice(), i.getDescription()));
			}
			
			// Plain success uses the same format with an unavailable count of 0, so one item gives
			// "1;0;sku;title;type;price;description".
			productData = items.size() + ";0";
			for (String key : items.keySet()) {
				Item i = items.get(key);
				productData += (";" + i.getSku() + ";" + i.getTitle() + ";" 
						+ i.getItemType() + ";" + i.getPrice() + ";" + i.getDescription());
			}
			Unity.Log("productListReceived: " + productData);
	        iapHandler.ProductListReceived(productData);

			return null;
		}
	}

	private class PurchaseAsyncTask extends
			AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			final PurchaseResponse response = params[0];
			final String requestId = response.getRequestId();

			// Verify that the userId contained in the response is the same as
			// the
			// currently active Appstore user
			String currentUserId = iapHandler.getCurrentUser();
			// A different user in the response becomes the current user first, so the following
			// preferences lookup reads that user's stored offset, or starts from the beginning
			// when none is saved.
			if (!response.getUserId().equals(currentUserId)) {
				// if the user doesn't match
				// then switch to the user from the response.
				iapHandler.setCurrentUser(response.getUserId());

				// Request purchase updates from the stored offset.
				 PurchasingManager.initiatePurchaseUpdatesRequest(Offset
						.fromString(getSharedPreferencesForCurrentUser()
								.getString(OFFSET, Offset.BEGINNING.toString())));
			}

			// Report the purchase result
			switch (response.getPurchaseRequestStatus()) {
			case ALREADY_ENTITLED:
				// The SKU is looked up in IAPHandler's requestIds by request ID; if no entry
				// exists, string concatenation yields "null;1".
				String sku = iapHandler.requestIds.get(requestId);
				iapHandler.PurchaseSuccess(sku + ";1");
				return true;
				
			case INVALID_SKU:
				iapHandler.PurchaseFailed("Invalid product id");
				
				Unity.Log("Invalid Sku for request " + iapHandler.requestIds.get(requestId));
				return false;

			case SUCCESSFUL:
				final Receipt receipt = response.getReceipt();

				// A successful purchase reports "sku;1;purchaseToken".
				iapHandler.PurchaseSuccess(receipt.getSku() + ";1;" + receipt.getPurchaseToken());
				printReceipt(response.getReceipt());
				
				return true;

			case FAILED:
				iapHandler.PurchaseFailed("Purchase failed");
				Unity.Log("Failed purchase for request"
						+ iapHandler.requestIds.get(requestId));
				break;
			}

			// FAILED, and any status not handled above, returns false, so no update follows.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// onPostExecute runs on the UI thread, and update is called only when the task
			// returned true.
			if (success) {
				iapHandler.update();
			}
		}
	}

	private class PurchaseUpdatesAsyncTask extends
			AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			final PurchaseUpdatesResponse response = params[0];
			final SharedPreferences.Editor editor = getSharedPreferencesEditor();
			final String currentUserId = iapHandler.getCurrentUser();
			final String requestUserId = response.getUserId();

			// Updates for a user other than the current one are dropped, so no revocations or
			// offset are stored.
			if (!requestUserId.equals(currentUserId)) {
				return false;
			}
			// Set value so that we know this SKU has been revoked.
			for (String sku : response.getRevokedSkus()) {

				Unity.Log("Revoked Sku:" + sku);
				// A revoked SKU is stored as false under "Key" plus the SKU in the current user's
				// file, committed once per SKU.
				final String key = "Key" + sku;
				editor.putBoolean(key, false);
				editor.commit();

			}

			switch (response.getPurchaseUpdatesRequestStatus()) {
			case SUCCESSFUL:
				// Only ENTITLED receipts add their SKU; subscriptions and consumables are skipped.
				// With receipts but none entitled, the success call gets an empty string; with no
				// receipts it is not made.
				if (response.getReceipts().size() > 0) {					
					
					String productIds = "";					
					for (final Receipt receipt : response.getReceipts()) {
						switch (receipt.getItemType()) {
						
						case SUBSCRIPTION:
							break;

						case ENTITLED:
							productIds += (";" + receipt.getSku());
							break;

						case CONSUMABLE:
							break;
							
						}
						printReceipt(receipt);
					}
					
					// drop the leading separator
					if (productIds.length() > 0) {
						// For SKUs a and b the loop builds ";a;b", which becomes "a;b".
						productIds = productIds.substring(1);
					}
					iapHandler.RestorePurchasesSuccess(productIds);
				}
				// Set the new offset from the response.
				final Offset newOffset = response.getOffset();
				// The offset is saved even when no receipts arrived, so a later request does not
				// replay pages already seen.
				editor.putString(OFFSET, newOffset.toString());
				editor.commit();
				
				if (response.isMore()) {
					Unity.Log("Initiating Another Purchase Updates with offset: "
							+ newOffset.toString());
					// Each further page comes back through onPurchaseUpdatesResponse and this task
					// again, until isMore is false.
					PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
				}

				return true;

			case FAILED:
				iapHandler.RestorePurchasesFailed("Failed");
				break;

			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				iapHandler.update();
			}
		}

	}

	private class GetUserIdAsyncTask extends
			AsyncTask<GetUserIdResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(GetUserIdResponse... params) {
			final GetUserIdResponse response = params[0];

			// Only a successful response sets the current user; otherwise no purchase-updates
			// request follows.
			if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				final String userId = response.getUserId();
				iapHandler.setCurrentUser(userId);

				return true;
			} else {
				Unity.Log("onGetUserIdResponse: Unable to get user ID.");
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				// Runs on the UI thread after the user is stored, opening that user's preferences
				// to resume updates from the saved offset.
				final SharedPreferences settings = baseActivity
						.getApplicationContext().getSharedPreferences(
								iapHandler.getCurrentUser(), Activity.MODE_PRIVATE);
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset
						.fromString(settings.getString(OFFSET,
								Offset.BEGINNING.toString())));
			}
		}

	}

	/**
	 * The body is empty, so each call to it has no effect.
	 */
	private void printReceipt(final Receipt receipt) {
	}

	// Shared preferences file named after the current user.
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		// The file name is the current user ID, so each user keeps separate offset and revocation
		// entries.
		final SharedPreferences settings = baseActivity
				.getSharedPreferences(iapHandler.getCurrentUser(), Activity.MODE_PRIVATE);
		return settings;
	}

	// Get an editor that can be used to edit the stored preferences.
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}

}
