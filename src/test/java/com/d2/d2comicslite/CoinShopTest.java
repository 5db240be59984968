package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PaidStore;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.Data;

/**
 * Buying coins (ShopActivity) against the billing stand-in, unpaid and (in this test only) paid,
 * and the start-up check of purchases the store still holds (SplashActivity).
 */
public class CoinShopTest extends WalletFlow {
	static final String VERIFY = "POST /api/ReceiptVerify/ReceiptVerify";

	@Test
	public void drawerCoinShop_unpaidPurchaseEndsUnpaid_paidOneAddsCoinsOnce() {
		PaidStore store = PaidStore.install();
		MainActivity main = toMain();
		drawer(main, "코인샵");
		login(follow(LoginActivity.class));
		ShopActivity shop = follow(ShopActivity.class);
		ListView list = shop.findViewById(R.id.productListView);
		waitUntil("products", () -> list.getAdapter().getCount() == 3 && !shown(shop, R.id.loading));
		// the server's products, each known to the store; the default one (50 코인) is selected
		assertTrue(texts(shop).containsAll(Arrays.asList("130C", "60P", "10 코인", "50 코인", " + 5코인 + 50포인트", "5,000원", "100 코인")));
		Data.User u = backend.user(EMAIL);
		assertEquals(130, u.coin + u.eventCoin);

		// unpaid: the store's screen ends cancelled (-1005): no alert, no receipt sent, nothing changes
		AlertDialog before = alert();
		click(shop, R.id.button_buy);
		waitUntil("purchase flow end", () -> !shown(shop, R.id.loading));
		assertSame(before, alert());
		assertFalse(backend.calls.contains(VERIFY));
		assertTrue(backend.calls.contains("GET /api/ReceiptVerify/DeveloperpayLoadId"));
		assertEquals(130, u.coin + u.eventCoin);
		assertTrue(texts(shop).contains("130C"));
		assertTrue(owned().isEmpty());

		// paid (tests only): the receipt is verified once, the coins come, the purchase is consumed
		store.setPaid(true);
		click(shop, R.id.button_buy);
		waitUntil("paid purchase", () -> shown(shop, R.id.coin_title) && !shown(shop, R.id.loading));
		assertEquals(Arrays.asList(150, 35, 110), Arrays.asList(u.coin, u.eventCoin, u.point));
		assertTrue(texts(shop).containsAll(Arrays.asList("185C", "110P", "50 코인 + 5코인 + 50포인트")));
		assertEquals(1, backend.calls.stream().filter(VERIFY::equals).count());
		assertTrue(owned().isEmpty());
	}

	@Test
	public void startVerifiesPurchasesLeftOwned_consumesOn0And61_keepsOneInError() throws Exception {
		Data.User u = backend.user(EMAIL);
		PaidStore store = PaidStore.install();
		store.setPaid(true);
		// bought in an earlier run of the app, which ended before the server (or the store) heard of it
		buy(store, "coin_10", backend.data.newPayload(u, "1"));
		String counted = buy(store, "coin_50", backend.data.newPayload(u, "2"));
		buy(store, "coin_100", "VP-unknown");
		// the server already counted the coin_50 receipt in that run
		synchronized (backend.data) {
			backend.data.receipts.add(new JSONObject(counted).getString("orderId"));
			backend.data.receipts.add("payload:" + new JSONObject(counted).getString("developerPayload"));
		}
		store.setPaid(false);
		int coin = u.coin, event = u.eventCoin;

		toMain();
		assertEquals(3, backend.calls.stream().filter(VERIFY::equals).count());
		// 0: coins added and consumed; 61: consumed, nothing added again; 62: kept for a later start
		assertEquals(coin + 10, u.coin);
		assertEquals(event, u.eventCoin);
		assertEquals(Arrays.asList("coin_100"), owned());
	}

	private String buy(PaidStore store, String sku, String payload) {
		return store.buy(3, app.getPackageName(), sku, "inapp", payload).data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
	}

	/** The SKUs the store holds for the user, not consumed yet. */
	private List<String> owned() {
		Bundle b = InAppBillingService.bind(app).getPurchases(3, app.getPackageName(), "inapp", null);
		return b.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST);
	}
}
