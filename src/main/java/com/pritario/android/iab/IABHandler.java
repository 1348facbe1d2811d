/*
 * Bridges Google Play in-app billing to Unity through an IabHelper. The constructor starts billing
 * setup and, once setup succeeds, queries the owned items asynchronously into the shared inventory
 * field. Product lookups and purchases are started from Unity calls. Their results go back by
 * invoking named Unity methods with a data or error string. For consumable products, the purchase
 * path reads that inventory to find an item already owned, and consumption runs through the
 * activity's UI thread. Purchases therefore depend on the inventory query having finished first.
 */
package com.pritario.android.iab;

import android.os.RemoteException;

import com.pritario.android.ResultListener;
import com.pritario.android.Unity;
import com.pritario.android.UnityIntegration;
import com.pritario.android.iab.util.IabHelper;
import com.pritario.android.iab.util.IabResult;
import com.pritario.android.iab.util.Inventory;
import com.pritario.android.iab.util.Purchase;

import java.util.ArrayList;

public class IABHandler
{
    UnityIntegration unity;
    public IabHelper helper;
    /**
     * Request code handed to launchPurchaseFlow to tag the purchase activity it starts.
     */
    final int REQUEST_CODE = 10001;
    /**
     * Owned purchases from the first inventory query. It stays null until that query succeeds, and
     * nothing in this class refreshes it afterwards.
     */
    Inventory inventory;

    public IABHandler (UnityIntegration unityIntegration, String key)
    {
        unity = unityIntegration;

        Unity.Log("IAB_Init");

        Unity.Log("Creating IAB helper.");
        helper = new IabHelper(unity.activity, key);

        helper.enableDebugLogging(false);

        Unity.Log("Starting setup.");
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                Unity.Log("Setup finished.");

                // On setup failure only a log line is written and the inventory is never queried,
                // so inventory stays null.
                if (!result.isSuccess()) {

                    Unity.Log("Problem setting up in-app billing: " + result);
                    return;
                }

                Unity.Log("Setup successful. Querying inventory.");
                helper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    public void RequestProductList(String idString)
    {
        Unity.Log("RequestProductList");
        // Ids are separated by semicolons, so "gold;gems" gives two SKUs. Java's split drops
        // trailing empty pieces, so "gold;" gives one.
        String ids[] = idString.split(";");
        ArrayList<String> skus = new ArrayList<String>();

        for (int i=0; i<ids.length; i++)
            skus.add(ids[i]);

        helper.getProductInfo(skus, new ResultListener() {
            @Override
            public void OnResult(String productData, String error) {
                // A missing payload or any error text counts as failure. Because the error is only
                // prefixed, a null payload with a null error reaches Unity as "Error:null".
                if (productData == null || error != null)
                {
                    Unity.Log("Product list request failed.");
                    unity.Call("productListRequestFailed", "Error:" + error);
                }
                else
                {
                    Unity.Log("Product list request success.");
                    unity.Call("iab_productListReceived", productData);
                }
            }
        });
    }

    public void PurchaseProduct(String id, int amount, final boolean consumable)
    {
        Unity.Log("Purchase product: " + id + " x" + amount);

        try
        {
            String developerPayload = "";

            // check if the product is consumable and if it's already been purchased
            if (consumable)
            {
                // If the inventory query has not succeeded yet, inventory is null and this lookup
                // throws. The catch below then reports purchaseFailed with the exception message.
                Purchase purchase = inventory.getPurchase(id);
                if (purchase != null)
                {
                    Unity.Log("Item already owned: Consuming...");
                    // An already owned consumable is consumed and this request is refused with
                    // purchaseFailed, so the caller has to start another purchase.
                    Consume(purchase);
                    unity.Call("purchaseFailed","Error: Item already owned.");
                    return;
                }
            }

            helper.launchPurchaseFlow(unity.activity, id, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    Unity.Log("Purchase finished: " + result + ", purchase: " + info);

                    if (result.isFailure()) {
                        Unity.Log("Error purchasing: " + result);
                        unity.Call("purchaseFailed","Error purchasing: " + result);
                        return;
                    }

                    Unity.Log("Purchase successful.");
                    // Reports the SKU with a fixed count of one, such as "gold;1", whatever amount
                    // was requested.
                    unity.Call("purchaseSuccess", info.getSku() + ";1");

                    // consume the item if it's a consumable product
                    if (consumable)
                    {
                        // Consumption starts only after success has already been reported to
                        // Unity, and its outcome is only logged.
                        Consume(info);
                    }
                }
            }, developerPayload);

        } catch (Exception e) {
            // Any exception thrown while checking the inventory or launching the flow becomes a
            // purchaseFailed call carrying its message.
            e.printStackTrace();
            unity.Call("purchaseFailed","Error:" + e.getMessage());

        }
    }

    //region Private Methods

    void Consume(final Purchase purchase)
    {
            // Posted to the activity's UI thread, so when called from another thread the
            // consumption may begin after this method returns.
            unity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {

                    // Neither outcome of the consumption is sent to Unity; both are only logged.
                    helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {

                            if (result.isFailure()) {
                                Unity.Log("Consume failed");
                                return;
                            }
                            else
                            {
                                Unity.Log("Consume success");
                            }
                        }
                    });


                }
            });

    }

    /**
     * Kept as a field so the setup callback can pass it to queryInventoryAsync. On success it
     * replaces inventory; on failure it leaves inventory unchanged.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            Unity.Log("Query inventory finished.");

            if (result.isFailure()) {
                Unity.Log("Failed to query inventory: " + result);
                return;
            }

            Unity.Log("Query inventory was successful.");

            inventory = inv;

            Unity.Log("Initial inventory query finished.");

        }
    };

    //endregion

    public boolean IsSupported()
    {
        try
        {
            // Asks for billing API version 3 with item type "inapp", and a response code of 0
            // means supported. A RemoteException yields false.
            return helper.mService.isBillingSupported(3, unity.activity.getPackageName(), "inapp") == 0;
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
