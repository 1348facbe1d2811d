/*
 * Bridges the Amazon in-app purchasing API to Unity. The constructor registers a PurchaseObserver
 * bound to the activity and this handler. The request methods then start item-data, purchase and
 * purchase-update requests through PurchasingManager. Each forwarding method calls the Unity
 * method of matching name with its string payload. The handler also holds the current user and a
 * map from purchase request id to SKU.
 */
package com.pritario.android.iap;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.pritario.android.Unity;
import com.pritario.android.UnityIntegration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IAPHandler
{
	UnityIntegration unity;
	/**
	 * Maps each purchase request id returned by PurchasingManager to the SKU requested, and is
	 * filled only by PurchaseProduct.
	 */
	public Map<String, String> requestIds;
	
	public IAPHandler (UnityIntegration unityIntegration)
	{
		unity = unityIntegration;

		Unity.Log("IAP_Init");
		
		requestIds = new HashMap<String, String>();
		
		PurchasingManager.registerObserver(new PurchaseObserver(unity.activity, this));
	}
	
	public void RequestProductList(String idString)
	{
		Unity.Log("IAP_RequestProductList");

		Set<String> productIds = new HashSet<String>();

		// Ids are semicolon-separated, and the set drops duplicates, so "a;b;a" requests two
		// items.
		String[] ids = idString.split(";");
        for (int i=0; i<ids.length; i++)
        	productIds.add(ids[i]);

		PurchasingManager.initiateItemDataRequest(productIds);
	}
	
	public void PurchaseProduct(String id, int amount)
	{
		Unity.Log("IAP_PurchaseProduct");

		// The returned request id is recorded against its SKU; the amount is only received, never
		// sent to the store.
		String requestId = PurchasingManager.initiatePurchaseRequest(id);
        storeRequestId(requestId, id);
	}
	
	public void RestorePurchases()
	{
		Unity.Log("RestorePurchases");

		// Offset.BEGINNING asks for purchase updates from the very start instead of from a saved
		// offset.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}
	
	public void StoreSupported()
	{
		unity.Call("storeSupported", "1");
	}
	
	public void ProductListReceived(String productData)
	{
		unity.Call("productListReceived", productData);
	}
	
	public void ProductListRequestFailed(String productData)
	{
		unity.Call("productListRequestFailed", productData);
	}
	
	public void PurchaseSuccess(String data)
	{
		unity.Call("purchaseSuccess", data);
	}
	
	public void PurchaseCancelled(String data)
	{
		unity.Call("purchaseCancelled", data);
	}
	
	public void PurchaseFailed(String data)
	{
		unity.Call("purchaseFailed", data);
	}

	public void RestorePurchasesSuccess(String data)
	{
		unity.Call("restorePurchasesSuccess", data);
	}
	
	public void RestorePurchasesFailed(String data)
	{
		unity.Call("restorePurchasesFailed", data);
	}
	
	
	// region Amazon store observer
	String currentUser;
	
	public void setCurrentUser(String user)
	{
		this.currentUser = user;
	}
	
	public String getCurrentUser()
	{
		return currentUser;
	}
	
	public void update()
	{

	}

	private void storeRequestId(String requestId, String sku){
		
		requestIds.put(requestId, sku);
	
	}
	
	// endregion
}
