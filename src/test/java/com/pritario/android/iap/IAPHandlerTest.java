/*
 * Runs IAPHandler against the static PurchasingManager through UnityHost, checking product lists,
 * purchases and restores by the exact messages sent to "Game". Setup asserts that each new
 * IAPHandler first reports storeSupported(1); PurchasingManager.paid decides whether purchases go
 * through, and the receipts it keeps give the purchase tokens.
 */
package com.pritario.android.iap;

import static org.junit.Assert.assertEquals;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.pritario.android.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPHandlerTest
{
	UnityHost host = new UnityHost();

	@Before
	public void start() throws Exception
	{
		host.start();
		assertEquals("Game.storeSupported(1)\n", host.run("new UnityIntegration Game", "new IAPHandler"));
	}

	@After
	public void stop()
	{
		host.stop();
	}

	@Test
	public void productListsWithAndWithoutUnknownSkus() throws Exception
	{
		// noads comes back as ENTITLED with no unknown SKUs; asking for coins and gold marks coins
		// CONSUMABLE and adds gold at the end.
		assertEquals("Game.productListReceived(1;0;noads;No Ads;ENTITLED;2.99;Removes the banners)\n", host.run("IAPHandler.RequestProductList noads"));
		assertEquals("Game.productListReceived(1;1;coins;100 Coins;CONSUMABLE;0.99;A bag of coins;gold)\n", host.run("IAPHandler.RequestProductList coins;gold"));
		// With a missing store file the whole list request fails.
		assertEquals("Game.productListRequestFailed(Status: Failed)\n", host.runWithStore("missing.json", "IAPHandler.RequestProductList coins"));
	}

	@Test
	public void purchasesAnswerEachWay() throws Exception
	{
		// Unpaid, a known SKU fails with "Purchase failed", while the unknown gold fails with
		// "Invalid product id".
		assertEquals("Game.purchaseFailed(Purchase failed)\n", host.run("IAPHandler.PurchaseProduct noads|1"));
		assertEquals("Game.purchaseFailed(Invalid product id)\n", host.run("IAPHandler.PurchaseProduct gold|1"));
		PurchasingManager.paid = true;
		String bought = host.run("IAPHandler.PurchaseProduct noads|1");
		// The first paid purchase carries the token of the first receipt, and buying noads again
		// reports success without a token.
		assertEquals("Game.purchaseSuccess(noads;1;" + PurchasingManager.receipts.get(0).getPurchaseToken() + ")\n", bought);
		assertEquals("Game.purchaseSuccess(noads;1)\n", host.run("IAPHandler.PurchaseProduct noads|1"));
		// A new IAPHandler reports support and then restores noads; RestorePurchases gives the
		// same restore message again.
		assertEquals("Game.storeSupported(1)\nGame.restorePurchasesSuccess(noads)\n", host.run("new IAPHandler"));
		assertEquals("Game.restorePurchasesSuccess(noads)\n", host.run("IAPHandler.RestorePurchases"));
	}
}
