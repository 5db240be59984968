/*
 * Static helpers shared across the app, with no instance state. The registration ID, push tags,
 * update marker and advertise date are kept in one private SharedPreferences file. The BelnoVex
 * accessors reach that file through baseContext, so setBaseContext must run before any of them.
 * The parse methods turn server JSON into model objects, and onBanner and doPushAction turn banner
 * links and push payloads into activity launches. _viewContents chains these pieces together: it
 * requests an episode list, parses it with contentParse and episodeParse, links neighbouring
 * episodes, stores the result on the D2App application object and then opens a viewer.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class D2Util {
	/**
	 * Shared by _viewContents and its request listener. It is reset to false before each request
	 * and set true only after onSuccess parses the response without a JSONException. onComplete
	 * opens a viewer only when it is true, and because the field is static, overlapping
	 * _viewContents calls read and overwrite the same flag.
	 */
	static boolean	load_success;

	/**
	 * Reads the SERIAL field of Build by reflection. Any exception from the lookup is swallowed
	 * and null is returned, so callers must accept a null result.
	 */
	public static String getDeviceSerialNumber() {
		String serialNumber = null;

		try {
			serialNumber = (String) Build.class.getField("SERIAL").get(null);
		} catch (Exception e) {
		}
		return serialNumber;
	}

	/**
	 * Stays null until setBaseContext is first called, then keeps that first context for the rest
	 * of the process; every BelnoVex accessor dereferences it.
	 */
	private static Context baseContext = null;

	/**
	 * Only the first context is kept and later calls are ignored. Every BelnoVex getter and
	 * setter without a context parameter reads preferences through baseContext, so this must run
	 * before them.
	 */
	public static void setBaseContext(Context context) {
		if (baseContext == null) {
			baseContext = context;
		}
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersion(Context context) {
		// Looks up this package's own PackageInfo with no extra flags. A NameNotFoundException is
		// rethrown unchecked, so getRegistrationId and storeRegistrationId propagate it rather
		// than handle it.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Name of the single private preferences file that holds every key below, whether it is
	 * reached through a passed context or through baseContext.
	 */
	private static final String GCMPreferences = "FingerPushPreferencesV2";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Gets the stored registration ID.
	 * 
	 * @return registration ID, or empty string if there is no stored
	 *         registration ID or the app version has changed.
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);

		// The empty string is the default, so a missing key and a stored empty value both end here
		// and return "".
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			debug("Registration not found.");
			return "";
		}

		// Check if app was updated since the ID was stored.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// When an ID exists but no version was ever saved, the Integer.MIN_VALUE default cannot
		// equal a real versionCode, so the ID is treated as stale. Example: stored appVersion 12
		// and current versionCode 13 give "" and force a new registration.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			debug("App version changed.");
			return "";
		}
		return registrationId;
	}

	private static final String PROPERTY_BELNOVEX_REG_ID = "belnovex_registration_id";
	private static final String PROPERTY_BELNOVEX_UPDATE = "belnovex_update";
	private static final String PROPERTY_BELNOVEX_PUSH_TAG = "belnovex_push_tag";
	private static final String PROPERTY_BELNOVEX_NOTICE_TAG = "belnovex_notice_tag";
	private static final String PROPERTY_BELNOVEX_ALARM_TAG = "belnovex_alarm_tag";
	private static final String PROPERTY_BELNOVEX_ADVERTISE_TAG = "belnovex_advertise_tag";
	private static final String PROPERTY_BELNOVEX_ADVERTISE_DATE = "belnovex_advertise_date_1_8_5";

	/**
	 * Like the other BelnoVex getters, it returns the stored string or "" when the key is absent
	 * or empty; the branch only differs in what it logs.
	 */
	public static String getBelnoVexUpdate() {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);
		String reg = prefs.getString(PROPERTY_BELNOVEX_UPDATE, "");
		if (reg.isEmpty()) {
			debug("finger push 업데이트 not found.");
			return "";
		}

		return reg;
	}

	public static void storeBelnoVexUpdate(String reg) {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);
		debug("Saving finger push 업데이트:" + reg);
		// commit writes synchronously and returns a success flag, which every store method here
		// ignores.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_BELNOVEX_UPDATE, reg);
		editor.commit();
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	public static void storeRegistrationId(Context context, String regId) {

		final SharedPreferences prefs = context.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);
		// The current versionCode is saved in the same commit as the ID, so getRegistrationId can
		// tell after an app update that the ID was stored by an older build.
		int appVersion = getAppVersion(context);
		debug("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Reads the value written by storeBelnoVexRegistrationId, which setBelnoVexId calls with the
	 * raw, unencoded ID.
	 */
	public static String getBelnoVexRegistrationId() {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_BELNOVEX_REG_ID, "");
		if (registrationId.isEmpty()) {
			debug("finger push 식별자 not found.");
			return "";
		}
		return registrationId;
	}

	public static void storeBelnoVexRegistrationId(String registrationId) {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);

		debug("Saving finger push 식별자:" + registrationId);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_BELNOVEX_REG_ID, registrationId);
		editor.commit();
	}

	/**
	 * Reads the push-tag key, not the registration key, despite the local variable's name.
	 */
	public static String getBelnoVexPushTag() {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_BELNOVEX_PUSH_TAG, "");
		if (registrationId.isEmpty()) {
			debug("finger push pushTag not found.");
			return "";
		}
		return registrationId;
	}

	public static void storeBelnoVexPushTag(String push_tag) {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);

		debug("Saving finger push pushTag:" + push_tag);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_BELNOVEX_PUSH_TAG, push_tag);
		editor.commit();
	}

	public static String getBelnoVexNoticeTag() {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_BELNOVEX_NOTICE_TAG, "");
		if (registrationId.isEmpty()) {
			debug("finger push noticeTag not found.");
			return "";
		}
		return registrationId;
	}

	public static void storeBelnoVexNoticeTag(String notice_tag) {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);

		debug("Saving finger push noticeTag:" + notice_tag);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_BELNOVEX_NOTICE_TAG, notice_tag);
		editor.commit();
	}

	/**
	 * Reads the alarm-tag key through baseContext; returns "" if storeBelnoVexAlarmTag has never
	 * written a non-empty value.
	 */
	public static String getBelnoVexAlarmTag() {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);
		String alarm_tag = prefs.getString(PROPERTY_BELNOVEX_ALARM_TAG, "");
		if (alarm_tag.isEmpty()) {
			debug("finger push alarm_tag not found.");
			return "";
		}
		return alarm_tag;
	}

	public static void storeBelnoVexAlarmTag(String alarm_tag) {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);

		debug("Saving finger push alarm_tag:" + alarm_tag);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_BELNOVEX_ALARM_TAG, alarm_tag);
		editor.commit();
	}

	/**
	 * Reads the advertise-tag key; the local variable name is shared with the alarm getter but the
	 * key differs.
	 */
	public static String getBelnoVexAdvertiseTag() {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);
		String alarm_tag = prefs.getString(PROPERTY_BELNOVEX_ADVERTISE_TAG, "");
		if (alarm_tag.isEmpty()) {
			debug("finger push advertise_tag not found.");
			return "";
		}
		return alarm_tag;
	}

	public static void storeBelnoVexAdvertiseTag(String advertise_tag) {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);

		debug("Saving finger push advertise_tag:" + advertise_tag);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_BELNOVEX_ADVERTISE_TAG, advertise_tag);
		editor.commit();
	}

	/**
	 * Reads only the versioned advertise-date key, so a value found only under the plain key is
	 * not returned here.
	 */
	public static String getBelnoVexAdvertiseDate() {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);
		String alarm_tag = prefs.getString(PROPERTY_BELNOVEX_ADVERTISE_DATE, "");
		if (alarm_tag.isEmpty()) {
			debug("finger push advertise_tag not found.");
			return "";
		}
		return alarm_tag;
	}

	public static void storeBelnoVexAdvertiseDate(String advertise_date) {
		final SharedPreferences prefs = baseContext.getSharedPreferences(GCMPreferences, Context.MODE_PRIVATE);

		debug("Saving finger push advertise_date:" + advertise_date);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_BELNOVEX_ADVERTISE_DATE, advertise_date);
		// The advertise date is written under both the versioned key and the plain
		// "belnovex_advertise_date" key, but getBelnoVexAdvertiseDate reads only the versioned
		// one.
		editor.putString("belnovex_advertise_date", advertise_date);
		editor.commit();
	}

	/**
	 * The identity sent to BelnoVexManager is UTF-8 URL-encoded, falling back to the raw value
	 * if encoding throws. The raw _id is what gets stored, on every completion and on error code
	 * "504" only; other errors store nothing.
	 */
	public static void setBelnoVexId(final String _id) {
		String id;
		try {
			// Form-encodes the ID as UTF-8 before sending it, so a space becomes "+" and "@"
			// becomes "%40"; "a b@c" is sent as "a+b%40c".
			id = URLEncoder.encode(_id, "utf-8");
		} catch (Exception e) {
			D2Util.debug("URLEncoder exception:" + e.toString());
			id = _id;
		}
		// The callbacks run later; the listener captures _id so that the stored value is the raw
		// ID, not the encoded one.
		BelnoVexManager.getInstance(baseContext).setIdentity(id, new NetworkUtility.ObjectListener() {
			@Override
			public void onError(String code, String message) {
				D2Util.debug("setIdentity - onError : code : " + code + "/ message : " + message);
				if (code.equals("504"))
					D2Util.storeBelnoVexRegistrationId(_id);
			}

			@Override
			public void onComplete(String code, String message, JSONObject response) {
				D2Util.debug("setIdentity - onComplete : code : " + code + ", message : " + message);
				D2Util.storeBelnoVexRegistrationId(_id);
			}
		});
	}

	public static void setFingerAdPush(boolean flag) {
		// Both outcomes are only logged under the tag "==". The flag is not written to
		// preferences, so nothing here remembers the last setting.
		BelnoVexManager.getInstance(baseContext).setAdvertisePushEnable(flag, new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject response) {
				Log.e("==", "code : " + code + "|msg : " + message);
			}

			@Override
			public void onError(String code, String message) {
				Log.e("==", "code : " + code + "|msg : " + message);
			}
		});
	}


	public static void showBirthdayPopup(LayoutInflater vi, ViewGroup container, final BirthdayInput.BirthdayInputListener listener) {
		// Inflated with attachToRoot false so the view gets layout params generated for container,
		// then set up with the listener before it is added as the container's last child.
		BirthdayInput view = (BirthdayInput) vi.inflate(R.layout.birthday_input, container, false);
		view.setup(listener);
		container.addView(view);
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device
	 * density.
	 * 
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @param dipValue
	 *            A value in dp (density independent pixels) unit. Which we need
	 *            to convert into pixels
	 * @return A float value to represent px equivalent to dp depending on
	 *         device density
	 */
	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Scales by the screen density: 66 dp becomes 132.0 px at density 2.0 and 99.0 px at
		// density 1.5. The coupon popup casts the result to int for thumbnail sizes.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	public static byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the
		// byteBuffer
		int len = 0;
		// read blocks until data arrives and returns -1 only at end of stream, so this reads the
		// whole body. The stream is not closed here; getImageDataFromUrl closes it in its finally
		// block.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}

	/**
	 * Returns the whole response body, or an empty array (never null) when any IOException occurs,
	 * including timeouts. datas is assigned only after readBytes finishes, so a partial read also
	 * yields the empty array.
	 */
	public static byte[] getImageDataFromUrl(URL url) {
		byte[] datas = {};

		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			// Each of the connect and read phases may block for up to 5000 ms before an
			// IOException ends the attempt.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();
			is = conn.getInputStream();
			datas = readBytes(is);
		} catch (IOException e) {
		} finally {
			// Runs on success and on failure, closing the stream and dropping the connection if
			// either was opened.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null)
				conn.disconnect();
		}

		return datas;
	}

	public static void debug(String log) {
	}

	/**
	 * Returns a power-of-two subsampling factor for BitmapFactory. options must already hold
	 * outWidth and outHeight, for example from a bounds-only decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int max_sz) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// A zero requested size means "use the image's own size". Because that value is then
		// clamped to max_sz, a request of 0x0 still limits the decoded size.
		if (reqWidth == 0) {
			reqWidth = width;
			debug("reqWidth == 0");
		}
		if (reqHeight == 0) {
			reqHeight = height;
		}

		if (reqWidth > max_sz) {
			reqWidth = max_sz;
		}
		if (reqHeight > max_sz) {
			reqHeight = max_sz;
		}

		// Worked example: a 4000x3000 image with 1000x1000 requested gives half sizes 2000 and
		// 1500. Both exceed 1000 at factor 1, so the factor becomes 2; at factor 2, 1500/2 = 750
		// no longer exceeds 1000, so 2 is returned. An image that fits within the request returns
		// 1.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns true when mobile, Wi-Fi or network type 6 reports a connection. A
	 * NullPointerException from any lookup, such as a null Wi-Fi NetworkInfo, is caught and leaves
	 * the result false.
	 */
	public static boolean isNetworkStat(Context context) {
		boolean result = false;
		try {
			ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileState = cMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiState = cMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean blte_4g = false;
			// Network type 6 is queried by its numeric value and is only counted when the device
			// reports a NetworkInfo for it.
			NetworkInfo state_lte_4g = cMgr.getNetworkInfo(6);
			if (state_lte_4g != null) {
				blte_4g = state_lte_4g.isConnected();
			}
			// When the device reports no mobile network, only Wi-Fi and type 6 are checked.
			if (mobileState != null) {
				if (!mobileState.isConnected() && !wifiState.isConnected() && !blte_4g)
					// 3g와 wifi네트워크 둘다 비 접속일때
					result = false;
				else
					result = true;
			} else {
				// tablet 경우
				if (!wifiState.isConnected() && !blte_4g)
					result = false;
				else
					result = true;
			}
		} catch (NullPointerException e) {

		}
		return result;
	}

	/**
	 * True only when v1 sorts strictly before v2 after normalisation; equal versions and newer v1
	 * give false.
	 */
	public static boolean needPatch(String v1, String v2) {
		String s1 = normalisedVersion(v1);
		String s2 = normalisedVersion(v2);
		// This is a plain string comparison of the padded forms, so numeric order depends on every
		// segment fitting in the pad width.
		int cmp = s1.compareTo(s2);
		String cmpStr = cmp < 0 ? "<" : cmp > 0 ? ">" : "==";
		D2Util.debug(v1 + " " + cmpStr + " " + v2);
		if (cmp < 0)
			return true;
		return false;
	}

	private static String normalisedVersion(String version) {
		return normalisedVersion(version, ".", 4);
	}

	/**
	 * Splits on the literal separator and left-pads each segment with spaces to maxWidth before
	 * joining. Example: "1.2.10" becomes "   1   2  10" and "1.10" becomes "   1  10". At the
	 * third character of the second block, a space sorts before '1', so needPatch("1.2.10",
	 * "1.10") is true.
	 */
	private static String normalisedVersion(String version, String sep, int maxWidth) {
		String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			// %4s pads but never truncates, so a segment longer than four characters widens its
			// block and shifts the alignment of the blocks after it.
			sb.append(String.format("%" + maxWidth + 's', s));
		}
		return sb.toString();
	}

	/**
	 * Only checks that the value parses; callers call Integer.parseInt again to get the number. A
	 * null or non-numeric string throws NumberFormatException and yields false.
	 */
	static boolean tryParseInt(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * context must be an Activity whose application object is a D2App. The popup lists
	 * D2App.gifts, and each exit path that removes it also clears that list.
	 */
	public static void showCouponPopup(final Context context, final ViewGroup container, boolean one_button, final Runnable dismiss) {
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		// Inflated with no parent, so the root's XML layout params are not applied and container
		// assigns its default ones in addView.
		final View couponPopup = inflater.inflate(R.layout.coupon_popup, null);
		container.addView(couponPopup);

		LinearLayout coupon_container = (LinearLayout) couponPopup.findViewById(R.id.coupon_container);
		// The list is read again on every pass, so it must not change while the items are being
		// built.
		for (int i = 0; i < ((D2App) context.getApplicationContext()).gifts.size(); i++) {
			Gift gift = ((D2App) context.getApplicationContext()).gifts.get(i);
			View item = null;
			// gift_type picks the row layout. Types 0 and 1 show desc1 and amount, type 2 shows
			// four text lines plus tags and a thumbnail, and any other value makes no row.
			switch (gift.gift_type) {
			case 0: // 코인
				item = inflater.inflate(R.layout.coupon_item2, null);
				TextView desc1 = (TextView) item.findViewById(R.id.desc1);
				desc1.setText(gift.desc1);
				TextView desc2 = (TextView) item.findViewById(R.id.desc2);
				desc2.setText("" + gift.amount);
				break;
			case 1: // 퀘스트 보상
				item = inflater.inflate(R.layout.coupon_item3, null);
				desc1 = (TextView) item.findViewById(R.id.desc1);
				desc1.setText(gift.desc1);
				desc2 = (TextView) item.findViewById(R.id.desc2);
				desc2.setText("" + gift.amount);
				break;
			case 2: // 쿠폰
				item = inflater.inflate(R.layout.coupon_item, null);
				desc1 = (TextView) item.findViewById(R.id.desc1);
				desc1.setText(gift.desc1);
				desc2 = (TextView) item.findViewById(R.id.desc2);
				desc2.setText(gift.desc2);
				TextView desc3 = (TextView) item.findViewById(R.id.desc3);
				desc3.setText(gift.desc3);
				TextView desc4 = (TextView) item.findViewById(R.id.desc4);
				desc4.setText(gift.desc4);
				ImageView tag15 = (ImageView) item.findViewById(R.id.tag15);
				// Age 19 and above shows the 19 tag, 15 to 18 shows the 15 tag, and anything lower
				// hides the tag while keeping its space.
				if (gift.age >= 15) {
					tag15.setVisibility(View.VISIBLE);
					if (gift.age >= 19) {
						tag15.setImageResource(R.drawable.tag_age19);
					} else
						tag15.setImageResource(R.drawable.tag_age15);
				} else
					tag15.setVisibility(View.INVISIBLE);

				ImageView tagWorld = (ImageView) item.findViewById(R.id.tagWorld);
				if (gift.worldFlag)
					tagWorld.setVisibility(View.VISIBLE);
				else
					tagWorld.setVisibility(View.INVISIBLE);
				// thumbnail

				if (gift.thumbnail != null && !gift.thumbnail.isEmpty()) {
					ImageView imageview_1 = (ImageView) item.findViewById(R.id.title_image);
					final String imageUrl = gift.thumbnail;
					ImageViewTag viewTag = (ImageViewTag) imageview_1.getTag();
					// A new ImageViewTag is sized to 66 dp square only when the view has no tag
					// yet; an existing tag keeps its size and just gets the new URL.
					if (viewTag == null) {
						viewTag = new ImageViewTag();
						imageview_1.setTag(viewTag);
						viewTag.width = (int) D2Util.dipToPixels(context, 66);
						viewTag.height = (int) D2Util.dipToPixels(context, 66);
					}
					viewTag.setLoadUrl(imageUrl);
					// The image starts hidden and fully transparent; DownloadManager.doDownload is
					// then given the URL, this view and a Handler on the current thread.
					imageview_1.setVisibility(View.INVISIBLE);
					imageview_1.setAlpha(0f);
					DownloadManager.doDownload(new Handler(), imageUrl, imageview_1, true);
				}
				break;
			}
			if (item == null)
				continue;
			// The test uses the gift index, not the number of rows added. If gift 0 makes no row,
			// the first visible row still gets the 10 dp top margin and centring.
			if (i > 0) {
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutparams.setMargins(0, (int) D2Util.dipToPixels(context, 10), 0, 0);
				layoutparams.gravity = Gravity.CENTER_HORIZONTAL;
				item.setLayoutParams(layoutparams);
			}

			coupon_container.addView(item);
		}
		// close popup
		View close_popup = couponPopup.findViewById(R.id.close_popup);
		close_popup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the popup and clears the gifts first; dismiss is posted rather than run,
				// so it executes after this click handler returns.
				container.removeView(couponPopup);
				((D2App) context.getApplicationContext()).gifts.clear();
				if (dismiss != null)
					new Handler().post(dismiss);
			}
		});
		// button
		final View btn = couponPopup.findViewById(R.id.button_ok);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				container.removeView(couponPopup);
				((D2App) context.getApplicationContext()).gifts.clear();
				if (dismiss != null)
					new Handler().post(dismiss);
			}
		});
		// button
		final View btn2 = couponPopup.findViewById(R.id.button);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When dismiss is set, this button leaves the popup and the gifts in place and
				// never posts dismiss; it only opens the member screen.
				if (dismiss == null) {
					container.removeView(couponPopup);
					((D2App) context.getApplicationContext()).gifts.clear();
				}
				// Static tab selector that is set before MemberActivity starts, so the new screen
				// can read it.
				MemberActivity.cur_tab = 3;
				Intent intent = new Intent(context.getApplicationContext(), MemberActivity.class);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
			}
		});
		// button
		final View b2 = couponPopup.findViewById(R.id.button_ok2);
		b2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				container.removeView(couponPopup);
				((D2App) context.getApplicationContext()).gifts.clear();
				if (dismiss != null)
					new Handler().post(dismiss);
			}
		});

		// INVISIBLE, not GONE, so the hidden buttons keep their layout space in both modes.
		if (one_button) {
			btn.setVisibility(View.INVISIBLE);
			btn2.setVisibility(View.INVISIBLE);
			b2.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.VISIBLE);
			btn2.setVisibility(View.VISIBLE);
			b2.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * webLink must be non-null and takes priority: any non-empty link opens EventViewActivity
	 * whatever push_type says. Otherwise push_type is matched exactly and case-sensitively, and
	 * unmatched types do nothing.
	 */
	public static void doPushAction(Context context, String push_type, String push_param, String webLink, String message, String push_idx) {
		if(!webLink.isEmpty()){
			Intent intent = new Intent(context.getApplicationContext(), EventViewActivity.class);
        	Bundle b1 = new Bundle();
    		b1.putString("url", webLink);
    		b1.putString("event", message);
    		intent.putExtras(b1);
    		context.startActivity(intent);
		}else if (push_type.equals("notice")) {
			Intent intent = new Intent(context.getApplicationContext(), NoticeActivity.class);
			Bundle b1 = new Bundle();
			int epidx = 0;
			// A missing or non-numeric push_idx falls back to index 0.
			if (tryParseInt(push_idx)) {
				epidx = Integer.parseInt(push_idx);
			}
			b1.putInt("idx", epidx);
			intent.putExtras(b1);
			context.startActivity(intent);
		} else if (push_type.equals("alarm")) {
			// Both push_idx and push_param are parsed leniently to 0. Only a positive content ID
			// stores D2App.contentId and opens DetailActivity; otherwise nothing happens.
			int contentsId = 0;
			int epidx = 0;
			if (tryParseInt(push_idx)) {
				epidx = Integer.parseInt(push_idx);
			}
			if (tryParseInt(push_param)) {
				contentsId = Integer.parseInt(push_param);
			}
			if (contentsId > 0) {

				((D2App) context.getApplicationContext()).contentId = contentsId;
				Intent intent = new Intent(context.getApplicationContext(), DetailActivity.class);
				Bundle b1 = new Bundle();
				b1.putInt("contentId", contentsId);
				b1.putInt("epidx", epidx);
				intent.putExtras(b1);
				context.startActivity(intent);
			}
		} else if (push_type.equals("event")) {
			Intent intent = new Intent(context.getApplicationContext(), EventActivity.class);
			int event_idx = 0;
			if (tryParseInt(push_idx)) {
				event_idx = Integer.parseInt(push_idx);
			}
			Bundle b1 = new Bundle();
			b1.putInt("eventidx", event_idx);
			intent.putExtras(b1);
			context.startActivity(intent);
		} else if (push_type.equals("coin")) {
			Intent intent;
			// A logged-out user is sent to LoginActivity with a redirect extra naming ShopActivity
			// instead of the shop itself.
			if (((D2App) context.getApplicationContext()).isLogined()) {
				intent = new Intent(context.getApplicationContext(), ShopActivity.class);
			} else {
				intent = new Intent(context.getApplicationContext(), LoginActivity.class);
				Bundle b = new Bundle();
				b.putString("redirect", "ShopActivity");
				intent.putExtras(b);
			}
			context.startActivity(intent);
		} else if (push_type.equals("signin")) {
			// Does nothing for a user who is already logged in.
			if (!((D2App) context.getApplicationContext()).isLogined()) {
				Intent intent = new Intent(context.getApplicationContext(), SignInActivity.class);
				context.startActivity(intent);
			}
		} else if (push_type.equals("promotion")) {
			if (((D2App) context.getApplicationContext()).isLogined()) {
				// cur_tab is set to 4 on both paths, so it is already set when MemberActivity is
				// later reached through LoginActivity's redirect.
				MemberActivity.cur_tab = 4;
				Intent intent = new Intent(context.getApplicationContext(), MemberActivity.class);
				context.startActivity(intent);
			} else {
				MemberActivity.cur_tab = 4;
				Intent intent = new Intent(context.getApplicationContext(), LoginActivity.class);
				Bundle b = new Bundle();
				b.putString("redirect", "MemberActivity");
				intent.putExtras(b);
				context.startActivity(intent);
			}
		} else if (push_type.equals("")) {
			
		}
	}

	/**
	 * Treats the string as local time in the default time zone. It returns true when now is at or
	 * past that moment, and false both for future times and for text that does not parse.
	 */
	public static boolean isExpired(String d) {
		try {
			// Turns an ISO-style "yyyy-MM-ddTHH:mm:ss" value into the space-separated form the
			// pattern expects.
			d = d.replace("T", " ");

			Calendar today = Calendar.getInstance();
			Calendar c = Calendar.getInstance();

			String format = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdFormat = new SimpleDateFormat(format);
			c.setTime(sdFormat.parse(d));
			if (today.getTimeInMillis() >= c.getTimeInMillis()) {
				return true;
			}
		} catch (ParseException ex) {
			debug(ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * isNull is true for both a missing key and a JSON null, so such fields keep SectionItem's
	 * defaults. The -1 and 0 fallbacks apply only when a key is present but not numeric.
	 */
	public static SectionItem sectionParse(JSONObject obj) {
		SectionItem item = new SectionItem();
		if (!obj.isNull("SECTION_NO")) {
			item.section_no = obj.optInt("SECTION_NO", 0);
		}
		if (!obj.isNull("TITLE")) {
			item.title = obj.optString("TITLE");
		}
		if (!obj.isNull("IMG_PATH1")) {
			item.imageUrl1 = obj.optString("IMG_PATH1");
		}
		if (!obj.isNull("IMG_PATH2")) {
			item.imageUrl2 = obj.optString("IMG_PATH2");
		}
		if (!obj.isNull("IMG_PATH3")) {
			item.imageUrl3 = obj.optString("IMG_PATH3");
		}
		if (!obj.isNull("LINK_1")) {
			item.link1 = obj.optInt("LINK_1", -1);
		}
		if (!obj.isNull("LINK_2")) {
			item.link2 = obj.optInt("LINK_2", -1);
		}
		if (!obj.isNull("LINK_3")) {
			item.link3 = obj.optInt("LINK_3", -1);
		}
		if (!obj.isNull("WORLDFLAG1")) {
			item.worldFlag1 = obj.optInt("WORLDFLAG1", -1);
		}
		if (!obj.isNull("WORLDFLAG2")) {
			item.worldFlag2 = obj.optInt("WORLDFLAG2", -1);
		}
		if (!obj.isNull("WORLDFLAG3")) {
			item.worldFlag3 = obj.optInt("WORLDFLAG3", -1);
		}
		if (!obj.isNull("COMICSTYPE1")) {
			item.comicstype1 = obj.optInt("COMICSTYPE1", -1);
		}
		if (!obj.isNull("COMICSTYPE2")) {
			item.comicstype2 = obj.optInt("COMICSTYPE2", -1);
		}
		if (!obj.isNull("COMICSTYPE3")) {
			item.comicstype3 = obj.optInt("COMICSTYPE3", -1);
		}
		if (!obj.isNull("EPISODEIDX1")) {
			item.episodeidx1 = obj.optInt("EPISODEIDX1", -1);
		}
		if (!obj.isNull("EPISODEIDX2")) {
			item.episodeidx2 = obj.optInt("EPISODEIDX2", -1);
		}
		if (!obj.isNull("EPISODEIDX3")) {
			item.episodeidx3 = obj.optInt("EPISODEIDX3", -1);
		}
		if (!obj.isNull("SUBTITLE1")) {
			item.subTitle1 = obj.optString("SUBTITLE1");
		}
		if (!obj.isNull("SUBTITLE2")) {
			item.subTitle2 = obj.optString("SUBTITLE2");
		}
		if (!obj.isNull("SUBTITLE3")) {
			item.subTitle3 = obj.optString("SUBTITLE3");
		}
		if (!obj.isNull("SUB_TEXT1")) {
			item.subText1 = obj.optString("SUB_TEXT1");
		}
		if (!obj.isNull("SUB_TEXT2")) {
			item.subText2 = obj.optString("SUB_TEXT2");
		}
		if (!obj.isNull("SUB_TEXT3")) {
			item.subText3 = obj.optString("SUB_TEXT3");
		}
		if (!obj.isNull("WEB_APP_LINK1")) {
			item.web_app_link1 = obj.optString("WEB_APP_LINK1");
		}
		if (!obj.isNull("WEB_APP_LINK2")) {
			item.web_app_link2 = obj.optString("WEB_APP_LINK2");
		}
		if (!obj.isNull("WEB_APP_LINK3")) {
			item.web_app_link3 = obj.optString("WEB_APP_LINK3");
		}
		if (!obj.isNull("APP_LINK1")) {
			item.app_link1 = obj.optString("APP_LINK1");
		}
		if (!obj.isNull("APP_LINK2")) {
			item.app_link2 = obj.optString("APP_LINK2");
		}
		if (!obj.isNull("APP_LINK3")) {
			item.app_link3 = obj.optString("APP_LINK3");
		}
		// 배너 타입
		if (!obj.isNull("BANNER_TYPE")) {
			// Same rule as the other fields: a missing or null BANNER_TYPE leaves the default, and
			// a non-numeric value gives -1.
			item.banner_type = obj.optInt("BANNER_TYPE", -1);
		}

		return item;
	}

	/**
	 * Numeric and boolean fields always get a value through their opt defaults, while string
	 * fields stay at Comic's defaults when absent or null.
	 */
	public static Comic comicParse(JSONObject obj) {
		Comic comic = new Comic();
		comic.index = obj.optInt("comicsIdx", 0);
		comic.type = obj.optInt("comicsType", 0);

		comic.event = obj.optInt("eventFlag", 0);
		comic.alarm = obj.optInt("Alarm", 0);
		// accessAge defaults to 1 here, 0 in episodeParse and -1 in contentParse and couponParse,
		// so callers comparing ages must allow for the differing defaults.
		comic.age = obj.optInt("accessAge", 1);
		comic.category = obj.optInt("Category", 0);
		if (!obj.isNull("Title")) {
			comic.comicTitle = obj.optString("Title");
		}

		if (!obj.isNull("Contents")) {
			comic.contents = obj.optString("Contents");
		}

		comic.readCount = obj.optInt("readCount", 0);
		comic.recommandCount = obj.optInt("recommendCount", 0);
		if (!obj.isNull("Writer")) {
			comic.writer = obj.optString("Writer");
		}

		if (!obj.isNull("Artist")) {
			comic.artist = obj.optString("Artist");
		}

		if (!obj.isNull("thumbnailPath")) {
			comic.thumbnail = obj.optString("thumbnailPath");
		}
		if (!obj.isNull("thumbnailPathB")) {
			comic.thumbnailB = obj.optString("thumbnailPathB");
		}
		if (!obj.isNull("thumbnailPathC")) {
			comic.thumbnailC = obj.optString("thumbnailPathC");
		}

		if (!obj.isNull("thumbnailPathD")) {
			comic.thumbnailD = obj.optString("thumbnailPathD");
		}
		if (!obj.isNull("thumbnailPathE")) {
			comic.thumbnailE = obj.optString("thumbnailPathE");
		}
		if (!obj.isNull("WthumbnailPathK")) {
			comic.thumbnailK = obj.optString("WthumbnailPathK");
		}

		// These copies are made after thumbnailPathE and thumbnailPathC are read, so they are null
		// or default when those keys were absent.
		comic.thumbnailRank1 = comic.thumbnailE;
		comic.thumbnailRank = comic.thumbnailC;

		comic.worldFlag = obj.optBoolean("WorldFlag", false);
		comic.complete = obj.optBoolean("Complete", false);

		comic.update_date1 = obj.optInt("updateDay1", 0);
		comic.update_date2 = obj.optInt("updateDay2", 0);
		comic.update_date3 = obj.optInt("updateDay3", 0);
		comic.update_date4 = obj.optInt("updateDay4", 0);
		comic.update_date5 = obj.optInt("updateDay5", 0);
		comic.update_date6 = obj.optInt("updateDay6", 0);
		comic.update_date7 = obj.optInt("updateDay7", 0);
		comic.update_date10Color = obj.optInt("updateDay10Color", 0);

		comic.episodeCount = obj.optInt("curEpisodeCnt", 0);

		if (!obj.isNull("regDate")) {
			try {
				String d = obj.optString("regDate");

				// SimpleDateFormat.parse(String) needs only a leading match, so a value with a
				// time after the date still parses. A failure leaves reg_date unset and only
				// prints the stack trace.
				SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
				comic.reg_date = sdFormat.parse(d);
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		// Maps the rank text to a code: "-" gives 1, "UP" gives 0, "DOWN" or "DN" gives 2, and any
		// other text or a missing key gives 3. The UP and DOWN checks ignore case.
		if (!obj.isNull("comicsRank")) {
			String comicsRank = obj.optString("comicsRank");
			if (comicsRank.equals("-")) {
				comic.updown = 1;
			} else if (comicsRank.toUpperCase().equals("UP")) {
				comic.updown = 0;
			} else if (comicsRank.toUpperCase().equals("DOWN") || comicsRank.toUpperCase().equals("DN")) {
				comic.updown = 2;
			} else {
				comic.updown = 3;
			}

			debug("====================up down ranking:" + comicsRank);
		} else {
			comic.updown = 3;
		}

		comic.ticketTime = obj.optInt("ticketTime", 0);
		comic.isDiscountEvent = obj.optBoolean("isDiscountEvent", false);
		comic.isPackageEvent = obj.optBoolean("isPackageEvent", false);
		comic.isCouponEvent = obj.optBoolean("isCouponEvent", false);
		comic.isPromotionEvent = obj.optBoolean("isPromotionEvent", false);

		comic.isComplete = obj.optBoolean("isComplete", false);
		// Stored separately from episodeCount, which comes from curEpisodeCnt.
		comic.episodeCount2 = obj.optInt("episodeCount", 0);

		return comic;
	}

	/**
	 * contentId is not in the JSON; the caller passes it in so each episode knows its series.
	 */
	public static Episode episodeParse(JSONObject obj, int contentId) {
		Episode episode = new Episode();
		episode.contentId = contentId;
		episode.no = obj.optInt("Episode", 0);
		if (!obj.isNull("Title")) {
			episode.episodeTitle = obj.optString("Title");
		}
		if (!obj.isNull("subTitle")) {
			episode.subTitle = obj.optString("subTitle");
		}
		if (!obj.isNull("oneLineTitle")) {
			episode.desc = obj.optString("oneLineTitle");
		}

		if (!obj.isNull("thumbnailPath")) {
			episode.thumbnail = obj.optString("thumbnailPath");
		}

		// set_dday distinguishes "no Dday sent" from a sent value; an unparsable Dday still sets
		// the flag and stores -1.
		if (obj.isNull("Dday")) {
			episode.set_dday = false;
		} else {
			episode.set_dday = true;

			episode.dday = obj.optInt("Dday", -1);
		}

		// Defaults to true when the key is missing, unlike the other boolean flags here.
		episode.checkRecommend = obj.optBoolean("checkRecommend", true);

		episode.needLogin = obj.optBoolean("requiredLogin", false);

		episode.priceCoin = obj.optInt("priceCoin", 0);
		episode.isPackage = obj.optBoolean("package", false);
		episode.originalPrice = obj.optInt("PackagePrice", 0);
		episode.discountRate = obj.optInt("DiscountRate", 0);
		episode.age = obj.optInt("accessAge", 0);

		episode.got = obj.optBoolean("getItem", false);
		episode.rent = obj.optBoolean("rentItem", false);
		// A rented episode always counts as owned, whatever getItem says.
		if (episode.rent) {
			episode.got = true;
		}
		// Coupon fields are filled only when a Coupon object is present; otherwise coupon_id and
		// the expiry strings keep Episode's defaults.
		if (!obj.isNull("Coupon")) {
			debug("=========================coupon============================");
			JSONObject coupon = obj.optJSONObject("Coupon");
			episode.coupon_id = coupon.optInt("usableCoupon", -1);
			episode.coupon_type = coupon.optInt("couponType", 0);
			debug("=========coupon_id=========" + episode.coupon_id);
			debug("=========coupon_type=========" + episode.coupon_type);

			String format = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdFormat = new SimpleDateFormat(format);
			if (!coupon.isNull("couponExpireDate")) {
				try {
					String d = coupon.optString("couponExpireDate");
					// The expiry is reduced to date only: a value of the form
					// "yyyy-MM-ddTHH:mm:ss" is stored as "yyyy-MM-dd".
					d = d.replace("T", " ");
					Date tempDate = sdFormat.parse(d);
					SimpleDateFormat sdFormat4 = new SimpleDateFormat("yyyy-MM-dd");
					episode.coupon_expired_date = sdFormat4.format(tempDate);
					debug("=========쿠폰만료일=========" + episode.coupon_expired_date);
				} catch (ParseException ex) {
					debug(ex.getLocalizedMessage());
				}
			}
			if (!coupon.isNull("rentExpireDate")) {
				try {
					String d = coupon.optString("rentExpireDate");
					d = d.replace("T", " ");
					Date tempDate = sdFormat.parse(d);
					SimpleDateFormat sdFormat2 = new SimpleDateFormat("yyyy.MM.dd");
					SimpleDateFormat sdFormat3 = new SimpleDateFormat("HH:mm");
					// Built as two lines, "yyyy.MM.dd", a newline and "HH:mm" followed by the
					// Korean "until" suffix. A parse failure leaves the field unset.
					episode.rent_expired_date = sdFormat2.format(tempDate) + '\n' + sdFormat3.format(tempDate) + "까지";
					debug("=========대여만료일=========" + episode.rent_expired_date);
				} catch (ParseException ex) {
					debug(ex.getLocalizedMessage());
				}
			}
			debug("========================================================");
		}

		episode.bookmark = obj.optBoolean("bookMark", false);

		episode.like = obj.optInt("Recommend", 0);
		episode.garo_view = obj.optInt("normalFlag", 0);

		// startSchedule wins over regDate. The parse-and-format round trip stores only
		// "yyyy-MM-dd" and drops any time part. regDate is used only when startSchedule is absent
		// or null, not when it fails to parse.
		if (!obj.isNull("startSchedule")) {
			try {
				String d = obj.optString("startSchedule");

				SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date tempDate = sdFormat.parse(d);

				episode.reg_date = sdFormat.format(tempDate);
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		} else if (!obj.isNull("regDate")) {
			try {
				String d = obj.optString("regDate");

				SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date tempDate = sdFormat.parse(d);

				episode.reg_date = sdFormat.format(tempDate);
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}
		// Both remaining-time and waiting-ticket values use -1 when the key is missing.
		episode.episode_remain_time = obj.optInt("EPISODE_REMAIN_TIME", -1);

		// 대기권을 사용 했는지
		episode.waiting_ticket_use = obj.optInt("WAITING_TICKET_USE", -1);

		return episode;
	}

	/**
	 * Every numeric field uses -1 for "absent or non-numeric"; the strings are set only when
	 * present and not null.
	 */
	public static Promotion promotionParse(JSONObject obj) {
		Promotion promotion = new Promotion();
		promotion.no = obj.optInt("PROMOTIONKEY", -1);
		promotion.comicsidx = obj.optInt("COMICSIDX", -1);
		promotion.episodeidx = obj.optInt("EPISODEIDX", -1);
		promotion.condition1_check = obj.optInt("CONDITION1_CHECK", -1);
		promotion.episode_cnt = obj.optInt("EPISODE_CNT", -1);
		promotion.condition2_check = obj.optInt("CONDITION2_CHECK", -1);
		promotion.accessage = obj.optInt("ACCESSAGE", -1);
		if (!obj.isNull("PROMOTION_TITLE"))
			promotion.promotion_title = obj.optString("PROMOTION_TITLE");
		if (!obj.isNull("PROMOTION_SUBTITLE"))
			promotion.promotion_subtitle = obj.optString("PROMOTION_SUBTITLE");
		if (!obj.isNull("CONTENT_TEXT"))
			promotion.content_text = obj.optString("CONTENT_TEXT");
		if (!obj.isNull("THUMBNAILPATH"))
			promotion.thumbnailpath = obj.optString("THUMBNAILPATH");
		if (!obj.isNull("WEBIMAGEPATH"))
			promotion.webimagepath = obj.optString("WEBIMAGEPATH");
		if (!obj.isNull("MOBILEIMAGEPATH"))
			promotion.mobileimagepath = obj.optString("MOBILEIMAGEPATH");

		return promotion;
	}

	/**
	 * contentsType defaults to 1, and _viewContents later switches on it to choose the viewer.
	 */
	public static Content contentParse(JSONObject obj) {
		Content content = new Content();
		content.category = obj.optInt("Category", 0);
		content.contentsType = obj.optInt("comicsType", 1);

		content.index = obj.optInt("comicsIdx", -1);

		if (!obj.isNull("Title")) {
			content.contentTitle = obj.optString("Title");
		}
		if (!obj.isNull("Contents")) {
			content.desc = obj.optString("Contents");
		}
		if (!obj.isNull("oneLineContents")) {
			content.short_desc = obj.optString("oneLineContents");
		}
		if (!obj.isNull("Writer")) {
			content.writer = obj.optString("Writer");
		}
		if (!obj.isNull("Artist")) {
			content.artist = obj.optString("Artist");
		}

		content.complete = obj.optBoolean("Complete", false);

		if (!obj.isNull("thumbnailPath")) {
			content.thumbnail = obj.optString("thumbnailPath");
		}
		if (!obj.isNull("thumbnailPathB")) {
			// Thumbnails B, C and D fall back to the main thumbnail, which is itself null or
			// default when thumbnailPath is absent.
			content.thumbnailB = obj.optString("thumbnailPathB");
		} else {
			content.thumbnailB = content.thumbnail;
		}
		
		if (!obj.isNull("thumbnailPathC")) {
			content.thumbnailC = obj.optString("thumbnailPathC");
		} else {
			content.thumbnailC = content.thumbnail;
		}

		if (!obj.isNull("thumbnailPathD")) {
			content.thumbnailD = obj.optString("thumbnailPathD");
		} else {
			content.thumbnailD = content.thumbnail;
		}

		content.worldFlag = obj.optBoolean("WorldFlag", false);

		if (!obj.isNull("movieLink")) {
			content.movie_url = obj.optString("movieLink");
		} else {
			// Set explicitly to null so that callers can test for "no movie" by checking for null.
			content.movie_url = null;
		}

		content.alarm = obj.optInt("Alarm", 0);
		content.event = obj.optInt("eventFlag", 0);
		content.age = obj.optInt("accessAge", -1);

		content.update_day1 = obj.optInt("updateDay1", 0);
		content.update_day2 = obj.optInt("updateDay2", 0);
		content.update_day3 = obj.optInt("updateDay3", 0);
		content.update_day4 = obj.optInt("updateDay4", 0);
		content.update_day5 = obj.optInt("updateDay5", 0);
		content.update_day6 = obj.optInt("updateDay6", 0);
		content.update_day7 = obj.optInt("updateDay7", 0);

		debug("날짜" + content.update_day1 + content.update_day2 + content.update_day3 + content.update_day4 + content.update_day5 + content.update_day6 + content.update_day7);
		if (!obj.isNull("Flow")) {
			content.direction = obj.optString("Flow");
		}

		content.relatedComicIdx_allVersion = obj.optInt("relatedComicIdx_allVersion", -1);
		content.relatedComicIdx_15Version = obj.optInt("relatedComicIdx_15Version", -1);
		content.relatedComicIdx_19Version = obj.optInt("relatedComicIdx_19Version", -1);
		content.isRead = obj.optBoolean("IsRead", false);

		// push_alarm is touched only when SetUserAlarm is present and not null; otherwise
		// Content's default stays.
		if (!obj.isNull("SetUserAlarm")) {
			content.push_alarm = obj.optBoolean("SetUserAlarm", false);
			debug("알람푸시"+obj.optBoolean("SetUserAlarm"));
			
		}
		
		
		return content;
	}

	/**
	 * productType 2 이고 couponList가 있으면 쿠폰, 그 외에는 goods 수량과 desc를 읽음.
	 * 
	 * @param obj
	 * @return
	 */
	public static Gift giftParse(JSONObject obj) {
		Gift gift = new Gift();
		gift.gift_type = obj.optInt("productType", 0);

		// A type-2 gift without couponList takes the else branch and gets goods and desc, so its
		// desc2 to desc4 stay unset.
		if ((gift.gift_type == 2) && !obj.isNull("couponList")) {
			JSONObject coupon = obj.optJSONObject("couponList");
			gift.age = coupon.optInt("accessAge", 0);
			gift.thumbnail = coupon.optString("thumbnailPath", "");
			gift.worldFlag = coupon.optBoolean("worldFlag", false);
			gift.desc1 = coupon.optString("couponDesc", "");
			// Name and episode are always joined by one space, even when either part is empty.
			gift.desc2 = coupon.optString("couponName", "") + ' ' + coupon.optString("couponEpisode", "");
			gift.desc3 = coupon.optInt("rentDay", 1) + "일간 무료";
			// desc4: 유효 기간
			String d = coupon.optString("expireDate");
			d = d.replace("T", " ");
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// If expireDate is missing or does not parse, desc4 stays unset while the other coupon
			// fields are already filled.
			try {
				Date tempDate = sdFormat.parse(d);
				SimpleDateFormat sdFormat2 = new SimpleDateFormat("yyyy.MM.dd");
				gift.desc4 = sdFormat2.format(tempDate) + "일까지 사용가능";

			} catch (ParseException ex) {
				debug(ex.getLocalizedMessage());
			}
		} else {
			gift.amount = obj.optInt("goods", 0);
			gift.desc1 = obj.optString("desc", "");
		}

		return gift;
	}

	/**
	 * expired_date keeps the raw server string, which showCouponUseAlert parses again. desc4 holds
	 * the display form "yyyy.MM.dd HH:mm" followed by the Korean "until" suffix.
	 */
	public static Coupon couponParse(JSONObject obj) {
		Coupon coupon = new Coupon();
		coupon.index = obj.optInt("ucIdx", 0);
		coupon.comic_index = obj.optInt("comicsIdx", 0);
		coupon.used = obj.optBoolean("isUse", false);
		coupon.expired_date = obj.optString("expireDate", "");
		String d = coupon.expired_date.replace("T", " ");
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date tempDate = sdFormat.parse(d);
			SimpleDateFormat sdFormat2 = new SimpleDateFormat("yyyy.MM.dd HH:mm");
			coupon.desc4 = sdFormat2.format(tempDate) + "까지";
		} catch (ParseException ex) {
			debug(ex.getLocalizedMessage());
		}
		// couponRemainDay defaults to 1 when the key is missing.
		coupon.left_date = obj.optInt("couponRemainDay", 1) + "일 남음";

		int coupon_type = obj.optInt("couponType", 0);
		// Only couponType 1 sets free; other values leave Coupon's default.
		if (coupon_type == 1) {
			coupon.free = true;
		}

		coupon.age = obj.optInt("accessAge", -1);

		coupon.thumbnail = obj.optString("thumbnailPath", "");
		coupon.worldFlag = obj.optBoolean("worldFlag", false);
		coupon.desc1 = obj.optString("couponName", "");
		coupon.desc2 = obj.optString("couponEpisode", "");
		coupon.desc3 = obj.optInt("rentDay", 1) + "일간 무료";
		// 대여권의 경우 처리
		coupon.rent_day = obj.optInt("rentDay", 1);
		// rentExpireDate is kept as received, unlike episodeParse, which reformats it.
		coupon.rent_expired_date = obj.optString("rentExpireDate", "");
		return coupon;
	}

	/**
	 * The message reflects the coupon_type argument, not a field of coupon. A coupon whose
	 * expired_date fails to parse gets no validity line.
	 */
	public static void showCouponUseAlert(Context context, final Handler handler, final Coupon coupon, int coupon_type, final Runnable positive,
			final Runnable nagative) {
		String msg;
		String left = "";
		try {
			String d = coupon.expired_date.replace("T", " ");
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date tempDate = sdFormat.parse(d);
			SimpleDateFormat sdFormat2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			left = "(유효기간:" + sdFormat2.format(tempDate) + "까지)\n";
		} catch (ParseException ex) {
			debug(ex.getLocalizedMessage());
		}
		if (coupon_type == 1) {
			msg = "발급된 1회차 무료감상 쿠폰이 있습니다.\n";
		} else {
			msg = "발급된 쿠폰이 있습니다.\n";
		}
		msg += left;
		msg += "해당 쿠폰을 사용하시겠습니까?";

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The dialog cannot be cancelled by back or an outside touch. Each button closes it and
		// posts its runnable to the supplied handler instead of running it inline.
		builder.setTitle("쿠폰사용").setMessage(msg).setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				handler.post(positive);
			}
		}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				handler.post(nagative);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}


	/**
	 * Builds the same message as showCouponUseAlert, but shows it in a CustomDialogFragment that
	 * can also show a banner.
	 */
	public static void showCouponUseBannerAlert(Context context, final Handler handler, final Coupon coupon, int coupon_type, final Runnable positive,
			final Runnable nagative, boolean bannerShow, final FragmentActivity activity) {
		String msg;
		String left = "";
		try {
			String d = coupon.expired_date.replace("T", " ");
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date tempDate = sdFormat.parse(d);
			SimpleDateFormat sdFormat2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			left = "(유효기간:" + sdFormat2.format(tempDate) + "까지)\n";
		} catch (ParseException ex) {
			debug(ex.getLocalizedMessage());
		}
		if (coupon_type == 1) {
			msg = "발급된 1회차 무료감상 쿠폰이 있습니다.\n";
		} else {
			msg = "발급된 쿠폰이 있습니다.\n";
		}
		msg += left;
		msg += "해당 쿠폰을 사용하시겠습니까?";

		CustomDialogFragment dialog = CustomDialogFragment.newInstance(bannerShow, "쿠폰사용", msg, new CustomDialogFragment.CustomDialogFragmentListener() {
			@Override
			public void onPositive() {
				handler.post(positive);
			}

			@Override
			public void onNegative() {
				handler.post(nagative);
			}

			@Override
			public void onDialogBanner(BannerItem item) {
				// onBanner launches the target first. The activity is finished only when the URL
				// is null or exactly "[VIEW]"; this check is case-sensitive, while onBanner
				// matches tokens in upper case.
				onBanner(activity, item);
				if(item.url == null) {
					activity.finish();
				}
				else if(item.url.equals("[VIEW]")) {
					activity.finish();
				}
			}

		});
		dialog.setCancelable(false);
		// The dialog is attached to the given activity's support FragmentManager under the tag
		// "dialog"; context is used only by showCouponUseAlert.
		dialog.show(activity.getSupportFragmentManager(), "dialog");
	}

	public static BannerItem bannerParse(JSONObject obj) {
		BannerItem item = new BannerItem();
		if (!obj.isNull("comicsType")) {
			item.contentsType = obj.optInt("comicsType", 1);
		}

		if (!obj.isNull("comicsTitle")) {
			item.Title = obj.optString("comicsTitle");
		}
		if (!obj.isNull("imagePath")) {
			item.imageUrl = obj.optString("imagePath");
		}
		if (!obj.isNull("Link")) {
			item.url = obj.optString("Link");
		}
		if (!obj.isNull("linkIdx")) {
			// A numeric linkIdx such as "123" becomes index 123. A non-numeric one, such as a
			// bracketed token, replaces any url read from Link.
			try {
				item.index = Integer.parseInt(obj.optString("linkIdx"));
			} catch (NumberFormatException e) {
				item.url = obj.optString("linkIdx");
			}
		}
		if (!obj.isNull("episodeId")) {
			item.episodeId = obj.optInt("episodeId");
		}

		return item;
	}

	/**
	 * option is not set by bannerParse, so its value comes from BannerItem's default or from the
	 * caller. Every branch that launches an activity uses the same slide transition.
	 */
	public static void onBanner(Activity activity, BannerItem _item) {
		
		if (_item.url != null &&!_item.url.isEmpty()) {

			// Matching uses an upper-cased copy, so "[event]" and "[EVENT]" act the same; the
			// fallback still passes the original url.
			String url = _item.url.toUpperCase();

			if (url.equals("[EVENT]")) {
				Intent intent = new Intent(activity, EventActivity.class);
				Bundle b = new Bundle();
				b.putInt("eventidx", _item.option);
				intent.putExtras(b);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
			} else if (url.equals("[VIEW]")) {

				// option greater than 0 selects a specific episode; 0, -1 or any negative value
				// opens the series without one.
				if(_item.option != -1 && _item.option > 0)
				{
					Intent intent = new Intent(activity, DetailActivity.class);
					Bundle b = new Bundle();
					b.putInt("contentId", _item.index);
					b.putInt("epidx" , _item.option);
					intent.putExtras(b);
					activity.startActivity(intent);
					
					activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
				}
				else {
					Intent intent = new Intent(activity, DetailActivity.class);
					Bundle b = new Bundle();
					b.putInt("contentId", _item.index);
					intent.putExtras(b);
					activity.startActivity(intent);
					
					activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
				}
			} else if (url.equals("[NOTICE]")) {
				// A positive option opens one notice by index; otherwise the notice list opens.
				if(_item.option != -1 && _item.option > 0)
				{
					Intent intent = new Intent(activity, NoticeViewActivity.class);
					Bundle b = new Bundle();
					b.putInt("index", _item.option);
					intent.putExtras(b);
					activity.startActivity(intent);
					
					activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
				}
				else {
					Intent intent = new Intent(activity, NoticeActivity.class);
					activity.startActivity(intent);
					
					activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
				}
			} else if (url.equals("[COINSHOP]")) {
				if (((D2App) activity.getApplicationContext()).isLogined()) {
					Intent intent = new Intent(activity, ShopActivity.class);
					activity.startActivity(intent);
					
					activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
				} else {
					Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
					Bundle b = new Bundle();
					b.putString("redirect", "ShopActivity");
					intent.putExtras(b);
					activity.startActivity(intent);
					
					activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
				}
			} else if (url.equals("[COUPON]")) {
				if (((D2App) activity.getApplicationContext()).isLogined()) {
					MemberActivity.cur_tab = 3;
					Intent intent = new Intent(activity.getApplicationContext(), MemberActivity.class);
					activity.startActivity(intent);
					
					activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
				} else {
					MemberActivity.cur_tab = 3;
					Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
					Bundle b = new Bundle();
					b.putString("redirect", "MemberActivity");
					intent.putExtras(b);
					activity.startActivity(intent);
					
					activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
				}
			} else {
				// Any URL that is not a recognised token opens in EventViewActivity unchanged.
				Intent intent = new Intent(activity, EventViewActivity.class);
				Bundle b = new Bundle();
				b.putString("url", _item.url);
				intent.putExtras(b);
				activity.startActivity(intent);
				
				activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
			}
		} else {
			// A null or empty URL means the banner points at a series, identified by index.
			if(_item.option != -1 && _item.option > 0)
			{
				Intent intent = new Intent(activity, DetailActivity.class);
				Bundle b = new Bundle();
				b.putInt("contentId", _item.index);
				b.putInt("epidx" , _item.option);
				intent.putExtras(b);
				activity.startActivity(intent);
				
				activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
			}
			else {
				Intent intent = new Intent(activity, DetailActivity.class);
				Bundle b = new Bundle();
				b.putInt("contentId", _item.index);
				intent.putExtras(b);
				activity.startActivity(intent);
				
				activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
			}
		}
	}

	/**
	 * 에피소드 목록을 불러온 뒤 해당 에피소드의 뷰어를 연다.
	 */
	static void _viewContents(final Activity activity, final int contentId, final int episodeId, final boolean isPackage) {

		// Uses the UserNotAction view when the layout has one, otherwise Cover. If neither exists,
		// or there is no loading bar, the method returns without any request.
		final ImageView _cover = (ImageView) ((activity.findViewById(R.id.UserNotAction) == null) ? activity.findViewById(R.id.Cover) : activity
				.findViewById(R.id.UserNotAction));
		final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.loading);
		if (_cover == null || progressBar == null)
			return;

		final List<Episode> listItems = new ArrayList<Episode>();

		// Reset before the request so that a success flag left by an earlier call cannot open a
		// viewer for this one.
		load_success = false;

		boolean use_cipher = true;

		D2Thread apiThread = new D2Thread(activity, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);

		// The login cookie is attached only for a logged-in user; otherwise the request goes out
		// without one.
		if (((D2App) activity.getApplicationContext()).isLogined()) {
			apiThread.setCookie(((D2App) activity.getApplicationContext()).getCookie());
		}
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		// package is sent as "1" or "0" according to isPackage.
		if (isPackage) {
			apiThread.addParameter("package", "1");

		} else {
			apiThread.addParameter("package", "0");

		}
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String channel) {
			}

			@Override
			public void onComplete(boolean success, String errorMessage) {
				// The overlay and progress bar are hidden whether or not the load succeeded. This
				// relies on onSuccess, if it runs, having already filled listItems and set
				// load_success.
				_cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);

				if (load_success && !listItems.isEmpty()) {
					// 오름차순 혹은 내림차순 여부를 확인해 next, prev 재정의
					if (listItems.size() > 1) {
						int no_1 = listItems.get(0).no;
						int no_2 = listItems.get(1).no;
						if (no_1 < no_2) {
							// 오름차순
							D2Util.debug("오름차순");
							listItems.get(0).next = 1;
							for (int i = 1; i < listItems.size() - 1; i++) {
								listItems.get(i).next = i + 1;
								listItems.get(i).prev = i - 1;
							}
							listItems.get(listItems.size() - 1).prev = listItems.size() - 2;
						} else {
							D2Util.debug("내림차순");
							listItems.get(0).prev = 1;
							for (int i = 1; i < listItems.size() - 1; i++) {
								listItems.get(i).next = i - 1;
								listItems.get(i).prev = i + 1;
							}
							listItems.get(listItems.size() - 1).next = listItems.size() - 2;
						}
					}
					// 성공
					int index = 0;
					// Searches by episode number, not position; if episodeId matches nothing, the
					// first list entry is used.
					for (int i = 0; i < listItems.size(); i++) {
						if (episodeId == listItems.get(i).no) {
							index = i;
							break;
						}
					}

					((D2App) activity.getApplicationContext()).contentId = contentId;
					((D2App) activity.getApplicationContext()).index = index;
					((D2App) activity.getApplicationContext()).episodes = listItems;
					Episode episode = listItems.get(index);

					// An episode rated 15 or above with no stored birthday opens the certification
					// screen instead of a viewer. The episode list and index are already stored on
					// D2App by then.
					if (episode.age >= 15 && ((D2App) activity.getApplicationContext()).getBirthday() == null) {
						Intent intent = new Intent(activity.getApplicationContext(), CertificationActivity.class);
						Bundle b = new Bundle();
						b.putInt("access_age", episode.age);
						intent.putExtras(b);
						activity.startActivity(intent);
						return;
					}
					// The viewer is chosen from D2App.content, which is replaced only when the
					// response carried schema_Comics; otherwise the previous content's type
					// decides. Types other than 1, 3 and 4 open nothing.
					switch (((D2App) activity.getApplicationContext()).content.contentsType) {
					case 1:
						Intent intent = new Intent(activity.getApplicationContext(), WebToonViewActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
						break;
					case 3:
						intent = new Intent(activity.getApplicationContext(), NovelViewActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
						break;
					case 4:
						intent = new Intent(activity.getApplicationContext(), PublicViewActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
						break;
					}

				}
			}

			@Override
			public void onFail(int statusCode, String header, String json) {

			}

			@Override
			public void onSuccess(int statusCode, String header, String json, HttpResponse response) {
				// A null body leaves load_success false, so onComplete opens nothing.
				if (json != null) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						int size = jsonObject.optInt("totalCount", 0);
						D2Util.debug("에피소드 수 : " + size + "개");

						if (!jsonObject.isNull("Contents")) {
							JSONArray array = jsonObject.getJSONArray("Contents");

							if (array != null) {
								// Only the first element of Contents is read; an empty array
								// throws JSONException, which shows an alert and leaves
								// load_success false.
								JSONObject contentsObj = array.getJSONObject(0);

								if (!contentsObj.isNull("schema_Comics")) {
									JSONObject obj = contentsObj.getJSONObject("schema_Comics");
									((D2App) activity.getApplicationContext()).content = D2Util.contentParse(obj);
								}
								if (!contentsObj.isNull("schema_Episode")) {
									JSONArray _array = contentsObj.getJSONArray("schema_Episode");

									// Cleared before filling so that episodes are never appended
									// to those from another response on the same list.
									listItems.clear();
									for (int i = 0; i < _array.length(); i++) {

										JSONObject obj = _array.getJSONObject(i);

										Episode episode = D2Util.episodeParse(obj, contentId);

										listItems.add(episode);
									}
								}
							}
						}

						// Set even when Contents or schema_Episode is missing, but onComplete also
						// requires a non-empty list, so nothing opens in that case.
						load_success = true;
					} catch (JSONException e) {
						((D2App) activity.getApplicationContext()).showAlert(activity, "json Exception", e.toString());
					}

				}
			}
		});

		// The overlay and progress bar are shown only after the request starts; onComplete hides
		// them again.
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}
}
