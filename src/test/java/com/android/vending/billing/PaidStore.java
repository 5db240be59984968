// Tests only: a store that can be paid, put in the unpaid billing stand-in's place. Unpaid (the
// start) it answers as the stand-in does; setPaid(true) lets a purchase of a listed SKU that is
// not owned yet succeed: the purchase (original JSON in Play's format, with the developer payload
// passed in) is owned until consumePurchase removes it. Its signature is
// Base64(SHA-256(original JSON as UTF-8 bytes)), so the server stand-in can check that signature
// and data belong together.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaidStore extends InAppBillingService {
	private boolean paid;
	private int orderCount;

	/** Owned, not yet consumed purchases: purchase token to {sku, original JSON, signature}. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	/** Puts a new, unpaid one in the stand-in's place, before the app binds the store. */
	public static PaidStore install() {
		PaidStore store = new PaidStore();
		service = store;
		return store;
	}

	/** The unpaid stand-in back in its place. */
	public static void uninstall() {
		service = new InAppBillingService();
	}

	public synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
		for (String[] p : owned.values()) {
			result.getStringArrayList(INAPP_PURCHASE_ITEM_LIST).add(p[0]);
			result.getStringArrayList(INAPP_PURCHASE_DATA_LIST).add(p[1]);
			result.getStringArrayList(INAPP_DATA_SIGNATURE_LIST).add(p[2]);
		}
		return result;
	}

	@Override
	public synchronized BuyResult buy(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		BuyResult unpaid = super.buy(apiVersion, packageName, sku, type, developerPayload);
		if (!paid || unpaid.resultCode != Activity.RESULT_CANCELED) {
			return unpaid;
		}
		Intent data = new Intent();
		for (String[] p : owned.values()) {
			if (p[0].equals(sku)) {
				data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
				return new BuyResult(Activity.RESULT_OK, data);
			}
		}
		orderCount++;
		String token = "standin-token-" + orderCount + "-" + System.currentTimeMillis();
		try {
			JSONObject obj = new JSONObject();
			obj.put("orderId", "GPA.0000-0000-0000-" + String.format("%05d", orderCount));
			obj.put("packageName", packageName);
			obj.put("productId", sku);
			obj.put("purchaseTime", System.currentTimeMillis());
			obj.put("purchaseState", 0);
			obj.put("developerPayload", developerPayload == null ? "" : developerPayload);
			obj.put("purchaseToken", token);
			String json = obj.toString();
			String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
			owned.put(token, new String[] { sku, json, signature });
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			data.putExtra(INAPP_PURCHASE_DATA, json);
			data.putExtra(INAPP_DATA_SIGNATURE, signature);
			return new BuyResult(Activity.RESULT_OK, data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (purchaseToken == null || owned.remove(purchaseToken) == null) {
			return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}
}
