package com.d2.d2comicslite.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3) for one-time products ("inapp").
 * Call startSetup first; the other calls need the service it binds. Every listener is called on
 * the main thread, after the call that asked for it has returned. After dispose() no listener is
 * called any more.
 *
 * No public key is given, so the helper does not check purchase signatures: the app sends the
 * developer payload, signature and original JSON to its server for that (doVerify).
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";

	boolean mDisposed = false;

	Context mContext;
	InAppBillingService mService;
	Handler mHandler;

	/** Request code of the purchase flow waiting for its result, and the listener it reports to. */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx) {
		mContext = ctx.getApplicationContext();
		mHandler = new Handler(Looper.getMainLooper());
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports one-time products.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mService = InAppBillingService.bind(mContext);

		int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
		final IabResult result;
		if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Error checking for billing v3 support.");
		}
		else {
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		}
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Details of the given SKUs, one JSON text per SKU the store knows (keys "productId", "price",
	 * ...). SKUs the store does not know are left out. Null when the store does not answer.
	 */
	public List<String> getProducts(ArrayList<String> skus) {
		Bundle query = new Bundle();
		query.putStringArrayList(InAppBillingService.ITEM_ID_LIST, skus);
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);

		int response = details.getInt(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			logDebug("getSkuDetails() failed: " + getResponseDesc(response));
			return null;
		}
		return details.getStringArrayList(InAppBillingService.DETAILS_LIST);
	}

	/**
	 * Reads the purchases owned and not consumed yet.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		IabResult result;

		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		else {
			ArrayList<String> purchaseDataList = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
			try {
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i));
					logDebug("Owned sku: " + purchase.getSku());
					inv.addPurchase(purchase);
				}
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
			}
			catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
			}
		}

		final IabResult finalResult = result;
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(finalResult, inv);
			}
		});
	}

	/**
	 * Starts the store's purchase screen for sku. Its result comes back through
	 * handleActivityResult with the same requestCode, which reports to listener. The developer
	 * payload comes back unchanged in the Purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Constructing buy intent for " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;

		// On a device the store's screen would be started from act with
		// startIntentSenderForResult, and act.onActivityResult would pass its answer to
		// handleActivityResult. The billing service here answers at once, and its answer is
		// handed to handleActivityResult the same way, on the main thread.
		final InAppBillingService.BuyResult buy = mService.buy(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		post(new Runnable() {
			public void run() {
				handleActivityResult(requestCode, buy.resultCode, buy.data);
			}
		});
	}

	/**
	 * Takes the result of the purchase flow that waits for requestCode and reports it to its
	 * listener. Returns false, and does nothing, for any other request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;

		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		}
		else {
			int responseCode = data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);

			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				logDebug("Successful resultcode from purchase activity.");
				if (purchaseData == null || dataSignature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				}
				else {
					try {
						purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					}
					catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			}
			else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(responseCode, "Problem purchasing item.");
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			}
			else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}

		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes an owned purchase, so it is no longer owned and can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		String token = purchase.getToken();
		String sku = purchase.getSku();
		final IabResult result;
		if (token == null || token.equals("")) {
			result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
		}
		else {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
			}
			else {
				result = new IabResult(response, "Error consuming sku " + sku);
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Lets go of the billing service. Results still on their way are dropped.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mDisposed = true;
		mPurchaseListener = null;
		mService = null;
	}

	/** Runs r on the main thread, unless the helper is disposed by then. */
	void post(final Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) {
					logDebug("Result dropped: helper disposed.");
					return;
				}
				r.run();
			}
		});
	}

	static String getResponseDesc(int code) {
		String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/"
				+ "-1002:Bad response received/-1003:Purchase signature verification failed/"
				+ "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
				+ "-1007:Missing token/-1008:Unknown error").split("/");

		if (code <= -1000) {
			int index = -1000 - code;
			if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
			return String.valueOf(code) + ":Unknown IAB Helper Error";
		}
		if (code < 0 || code >= iab_msgs.length) {
			return String.valueOf(code) + ":Unknown";
		}
		return iab_msgs[code];
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
