package com.belnovex.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belnovex.android.NetworkUtility.ObjectListener;
import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push SDK as the app uses it. The app's keys are read from the manifest, as <meta-data> of
 * the <application>:
 *   com.belnovex.android.APP_KEY     the app's id on the push server (sent as "appid")
 *   com.belnovex.android.APP_SECRET  the app's secret key (sent as "appkey")
 *   com.belnovex.android.SENDER_ID   the GCM sender id (Google project number)
 * setDevice registers this device under the rules of GCMDeviceRegistration. The other calls
 * need that registration: they send the stored app id, secret key and token_idx, and answer
 * "904"/"903" through onError without a request when app id or secret key were never stored.
 * Every listener is called on the main thread.
 */
public class BelnoVexManager {

	private static final String META_APP_KEY = "com.belnovex.android.APP_KEY";
	private static final String META_APP_SECRET = "com.belnovex.android.APP_SECRET";
	private static final String META_SENDER_ID = "com.belnovex.android.SENDER_ID";

	private static BelnoVexManager manager;

	private Context context;
	private Handler handler;

	private BelnoVexManager() {
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The one manager, working with the application context of the context given last.
	 */
	public static BelnoVexManager getInstance(Context context) {
		if (manager == null) {
			manager = new BelnoVexManager();
		}
		manager.context = context.getApplicationContext();
		return manager;
	}

	/**
	 * Registers this device with the push server, or updates or confirms its registration (see
	 * GCMDeviceRegistration.regDevice). The GCM token is fetched on a worker thread; the
	 * registration then runs on the main thread.
	 */
	public void setDevice(final ObjectListener listener) {
		final String appKey = getMetaData(META_APP_KEY);
		final String appSecret = getMetaData(META_APP_SECRET);
		final String senderId = getMetaData(META_SENDER_ID);
		String versionName = "";
		int versionCode = 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			GCMConstants.showLog("no package info: " + e);
		}
		final String appVersion = versionName;
		final int appIntVersion = versionCode;
		final Context ctx = context;

		new Thread(new Runnable() {
			public void run() {
				String token = "";
				try {
					token = InstanceID.getInstance(ctx).getToken(senderId, "GCM");
				} catch (Exception e) {
					// A blank token makes regDevice answer 901.
					GCMConstants.showLog("getToken failed: " + e);
				}
				final String deviceToken = token;
				handler.post(new Runnable() {
					public void run() {
						new GCMDeviceRegistration(ctx).regDevice(appKey, appSecret, senderId, deviceToken,
								appVersion, appIntVersion, Build.VERSION.RELEASE, SPUtility.getTimeZoneOffset(), listener);
					}
				});
			}
		}).start();
	}

	public void setTag(String tag, ObjectListener listener) {
		HashMap<String, Object> params = deviceParams(listener);
		if (params == null) {
			return;
		}
		params.put("tag", tag);
		new NetworkUtility(context).sendObject(GCMConstants.SET_TAG, params, listener);
	}

	public void removeTag(String tag, ObjectListener listener) {
		HashMap<String, Object> params = deviceParams(listener);
		if (params == null) {
			return;
		}
		params.put("tag", tag);
		new NetworkUtility(context).sendObject(GCMConstants.REMOVE_TAG, params, listener);
	}

	/**
	 * Sets the identity (e.g. the member id) of this device. The identity last accepted is kept
	 * (IDENTITY, cleared by a new registration); asking for it again answers "504" through
	 * onError without a request.
	 */
	public void setIdentity(final String identity, final ObjectListener listener) {
		HashMap<String, Object> params = deviceParams(listener);
		if (params == null) {
			return;
		}
		final SPUtility util = SPUtility.getInstance(context);
		if (util.applicationPreferenceContains("IDENTITY") && util.getApplicationPreference("IDENTITY").equals(identity)) {
			post(new Runnable() {
				public void run() {
					listener.onError("504", GCMConstants.HAS_ALREADY_SETTING);
				}
			});
			return;
		}
		params.put("identity", identity);
		new NetworkUtility(context).sendObject(GCMConstants.SET_IDENTITY, params, new ObjectListener() {
			@Override
			public void onComplete(String code, String msg, JSONObject obj) {
				if (code.equals("200")) {
					util.saveApplicationPreference("IDENTITY", identity);
				}
				listener.onComplete(code, msg, obj);
			}

			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
		});
	}

	/**
	 * Turns advertising pushes on or off for this device. The state last accepted is kept
	 * (AD_ENABLE, cleared by a new registration); asking for it again answers "201" through
	 * onError without a request, as setPushAlive does.
	 */
	public void setAdvertisePushEnable(final boolean isEnable, final ObjectListener listener) {
		HashMap<String, Object> params = deviceParams(listener);
		if (params == null) {
			return;
		}
		final SPUtility util = SPUtility.getInstance(context);
		if (util.applicationPreferenceContains("AD_ENABLE") && util.getApplicationPreference("AD_ENABLE", false) == isEnable) {
			post(new Runnable() {
				public void run() {
					listener.onError("201", GCMConstants.HAS_ALREADY_SETTING);
				}
			});
			return;
		}
		params.put("active", isEnable ? "A" : "D");
		new NetworkUtility(context).sendObject(GCMConstants.SET_BE_AD_PUSH, params, new ObjectListener() {
			@Override
			public void onComplete(String code, String msg, JSONObject obj) {
				if (code.equals("200")) {
					util.saveApplicationPreference("AD_ENABLE", isEnable);
				}
				listener.onComplete(code, msg, obj);
			}

			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
		});
	}

	/**
	 * Turns pushes on or off for this device (GCMDeviceRegistration.setBePush, with the keys the
	 * registration stored).
	 */
	public void setPushAlive(boolean isAlive, ObjectListener listener) {
		new GCMDeviceRegistration(context).setBePush(GCMConstants.getPushAppId(context),
				GCMConstants.getPushAppSecretKey(context), GCMConstants.getProjectID(context), isAlive, listener);
	}

	/**
	 * Reports that the push message msgTag was opened, with its mode (the "PT" value of its code,
	 * see getReceiveCode) and its label code.
	 */
	public void checkPush(String msgTag, String mode, String labelCode, ObjectListener listener) {
		HashMap<String, Object> params = deviceParams(listener);
		if (params == null) {
			return;
		}
		params.put("msgtag", msgTag);
		params.put("mode", mode);
		params.put("labelcode", labelCode);
		new NetworkUtility(context).sendObject(GCMConstants.CHECK_PUSH, params, listener);
	}

	/**
	 * Reads a push message's "data.code": pairs KEY:VALUE separated by ';', e.g.
	 * "PT:LNGT;IM:0;WL:1" gives {"PT":"LNGT","IM":"0","WL":"1"}. PT is the message mode. A null or
	 * blank code gives an empty object; a piece without ':' is skipped.
	 */
	public JSONObject getReceiveCode(String code) {
		JSONObject obj = new JSONObject();
		if (code == null) {
			return obj;
		}
		for (String piece : code.split(";")) {
			int i = piece.indexOf(':');
			if (i <= 0) {
				continue;
			}
			try {
				obj.put(piece.substring(0, i).trim(), piece.substring(i + 1).trim());
			} catch (JSONException e) {
				GCMConstants.showLog("bad code piece: " + piece);
			}
		}
		return obj;
	}

	/**
	 * The stored app id, secret key and token_idx with the device type, or null after reporting
	 * "904" (no app id) or "903" (no secret key) to listener.
	 */
	private HashMap<String, Object> deviceParams(final ObjectListener listener) {
		String appId = GCMConstants.getPushAppId(context);
		String appSecret = GCMConstants.getPushAppSecretKey(context);
		if (appId.trim().equals("")) {
			post(new Runnable() {
				public void run() {
					listener.onError("904", GCMConstants.INVALID_APP_KEY);
				}
			});
			return null;
		}
		if (appSecret.trim().equals("")) {
			post(new Runnable() {
				public void run() {
					listener.onError("903", GCMConstants.INVALID_SECRET_KEY);
				}
			});
			return null;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", appId);
		params.put("appkey", appSecret);
		params.put("token_idx", GCMConstants.getDeviceIDX(context));
		params.put("device_type", "A");
		return params;
	}

	/**
	 * The value of a manifest <meta-data> of the application, or "" when it is missing or was
	 * written as a number too long for an int (a twelve-digit project number comes back as a
	 * rounded Float, whose digits are lost; such a number is written as "\ 123456789012").
	 */
	private String getMetaData(String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null && meta.get(key) != null && !(meta.get(key) instanceof Float)) {
				// A short number written in the manifest comes back as an Integer.
				return String.valueOf(meta.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			GCMConstants.showLog("no application info: " + e);
		}
		return "";
	}

	private void post(Runnable r) {
		handler.post(r);
	}
}
