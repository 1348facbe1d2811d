// Stand-in for Amazon's In-App Purchasing v1 SDK (app store, not rebuilt): the observer the store answers.
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver
{
	public BasePurchasingObserver(Context context)
	{
	}

	public void onSdkAvailable(boolean isSandboxMode) {}
	public void onGetUserIdResponse(GetUserIdResponse response) {}
	public void onItemDataResponse(ItemDataResponse response) {}
	public void onPurchaseResponse(PurchaseResponse response) {}
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {}
}
