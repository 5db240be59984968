// Stand-in for Google Play's in-app billing service (the Play Store app's
// com.android.vending.billing.InAppBillingService, API version 3), not the real service.
// Google Play is not on this machine, so this class answers in the store's place, unpaid:
// - no purchase is owned;
// - getSkuDetails lists every SKU asked for that is a well-formed Play product id (lower-case
//   letters, digits, '_' and '.', starting with a letter or digit), each with a price; other
//   SKUs are unknown to the store and left out;
// - a purchase flow ends without payment: the purchase screen answers RESULT_CANCELED with
//   RESPONSE_CODE 1 (user canceled).
// Nothing here pays. A test may put a paid store of its own in this one's place (the service field).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final String ITEM_TYPE_INAPP = "inapp";

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** Price the stand-in store gives every product it lists. */
	static final String PRICE = "₩1,100";

	private static final Pattern PRODUCT_ID = Pattern.compile("[a-z0-9][a-z0-9_.]*");

	/** The store on the device: this unpaid one; package-private so that a test may put another in its place. */
	static InAppBillingService service = new InAppBillingService();

	/**
	 * What the store's purchase screen hands back to the activity that started it: the activity
	 * result code and the data intent.
	 */
	public static class BuyResult {
		public final int resultCode;
		public final Intent data;

		BuyResult(int resultCode, Intent data) {
			this.resultCode = resultCode;
			this.data = data;
		}
	}

	/** Binding to the store's service: there is one store on the device. */
	public static InAppBillingService bind(Context context) {
		return service;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		if (apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type)) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList(ITEM_ID_LIST);
		if (skus == null) {
			result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skus) {
				if (isListed(sku)) {
					JSONObject obj = new JSONObject();
					obj.put("productId", sku);
					obj.put("type", ITEM_TYPE_INAPP);
					obj.put("price", PRICE);
					obj.put("price_amount_micros", 1100000000L);
					obj.put("price_currency_code", "KRW");
					obj.put("title", sku);
					obj.put("description", sku);
					details.add(obj.toString());
				}
			}
		} catch (JSONException e) {
			result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
			return result;
		}
		result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList(DETAILS_LIST, details);
		return result;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
		result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
		result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
		return result;
	}

	/**
	 * Runs the store's purchase screen for one item and returns what it would hand back. Unpaid,
	 * the screen closes without payment.
	 */
	public BuyResult buy(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent data = new Intent();
		if (!isListed(sku)) {
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
			return new BuyResult(Activity.RESULT_OK, data);
		}
		data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
		return new BuyResult(Activity.RESULT_CANCELED, data);
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}

	private static boolean isListed(String sku) {
		return sku != null && PRODUCT_ID.matcher(sku).matches();
	}
}
