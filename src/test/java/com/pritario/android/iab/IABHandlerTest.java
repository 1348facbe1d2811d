/*
 * Runs IABHandler against the PlayStore that UnityHost binds as the billing service; "player ok"
 * answers the pending purchase screen, and play.paid decides whether that purchase is charged.
 * owned() reads the store's purchase list directly, so consumption is checked on the store side as
 * well as through the messages sent to "Game".
 */
package com.pritario.android.iab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.pritario.android.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IABHandlerTest
{
	UnityHost host = new UnityHost();

	@Before
	public void start() throws Exception
	{
		host.start();
		host.run("new UnityIntegration Game");
	}

	@After
	public void stop()
	{
		host.stop();
	}

	String owned()
	{
		// Returns the in-app item list as text, for example "[coins]" or "[]".
		return host.play.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString();
	}

	@Test
	public void setupWithoutBillingServiceIsLogged() throws Exception
	{
		// With the billing service removed before IABHandler is built, setup fails, and that
		// failure is logged exactly once under "Unity".
		shadowOf(host.activity.getPackageManager()).removeService(new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
		host.run("new IABHandler key");
		assertEquals(1, ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.equals("Problem setting up in-app billing: Billing unavailable (response 3)")).count());
	}

	@Test
	public void supportedAndProductListWithUnknownSku() throws Exception
	{
		// Asking for coins and gold lists coins in full and adds gold at the end after its fields.
		assertEquals("IABHandler.IsSupported = true\nGame.iab_productListReceived(1;1;coins;100 Coins;inapp;0.99;A bag of coins;gold)\n",
				host.run("new IABHandler key", "IABHandler.IsSupported", "IABHandler.RequestProductList coins;gold"));
		// With the store file switched to a missing one, the list request fails with response 6.
		assertEquals("Game.productListRequestFailed(Error:Error (response 6))\n", host.runWithStore("missing.json", "IABHandler.RequestProductList coins"));
	}

	@Test
	public void unpaidPurchaseFails() throws Exception
	{
		// With paid left false, answering ok still ends as "User canceled (response 1)".
		assertEquals("Game.purchaseFailed(Error purchasing: User canceled (response 1))\n", host.run("new IABHandler key", "IABHandler.PurchaseProduct noads|1|false", "player ok"));
	}

	@Test
	public void paidConsumableIsConsumed() throws Exception
	{
		host.play.paid = true;
		// A true third arg consumes the purchase, so the store is left owning nothing.
		assertEquals("Game.purchaseSuccess(coins;1)\n", host.run("new IABHandler key", "IABHandler.PurchaseProduct coins|1|true", "player ok"));
		assertEquals("[]", owned());
	}

	@Test
	public void consumableStillOwnedIsConsumed() throws Exception
	{
		host.play.paid = true;
		// Bought with false, coins stays owned. A new IABHandler that buys it again with true
		// reports "Item already owned." but still consumes it, so the store's list ends empty.
		host.run("new IABHandler key", "IABHandler.PurchaseProduct coins|1|false", "player ok");
		assertEquals("[coins]", owned());
		assertEquals("Game.purchaseFailed(Error: Item already owned.)\n", host.run("new IABHandler key", "IABHandler.PurchaseProduct coins|1|true"));
		assertEquals("[]", owned());
	}
}
