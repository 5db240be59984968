/*
 * Registers the device's push token with the server and keeps the default SharedPreferences in
 * step with what the server last accepted. regDevice validates the four required keys and stores
 * them through GCMConstants. It then compares the token, app key and app, OS and SDK details
 * against the saved preferences. From that it picks a new registration (setDevice), an update
 * (changeToken), or only a connection ping (beConnected). The NetworkUtility callbacks write the
 * accepted values back to preferences and to the util node, so the next regDevice call sees them.
 * setBePush toggles push reception the same way through setEnable.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnovex.android.NetworkUtility.NetworkDeviceListener;
import com.belnovex.android.NetworkUtility.ObjectListener;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMDeviceRegistration{
	private Context context;
	private SPUtility util;
	/**
	 * Default SharedPreferences of the app; every save, get and remove helper below and the change
	 * checks in regDevice use this one store.
	 */
	private SharedPreferences preference;

	protected GCMDeviceRegistration(Context context){
		this.context = context;

		util = SPUtility.getInstance(context);
		preference = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each required argument is checked in turn. The first blank one reports its code (904, 903,
	 * 902, 901 in that order) through listener.onError and stops, so later checks never run.
	 */
	protected void regDevice(String appkey, String app_secret, String GCMID, String deviceToken,
							 String app_version, int app_int_version, String bulid_version, int timeOffsetMins, final ObjectListener listener){

		//AppKey Check - 필수 값
		if(!checkParams(appkey, "904", "AppKey 정보가 없거나 잘못되었습니다.", listener)){
			return;
		}

		//AppSecretKey Check - 필수 값
		if(!checkParams(app_secret, "903", "AppSecretKey 정보가 없거나 잘못되었습니다.", listener)){
			return;
		}

		//Push ID Check - 필수 값
		if(!checkParams(GCMID, "902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.", listener)){
			return;
		}

		//Push Token Check - 필수 값
		if(!checkParams(deviceToken, "901", "Push 토근 정보가 없거나 잘못되었습니다.", listener)){
			return;
		}

		// 파일 경로 생성
		util.createDirectory(context);

		// GCMConstants must hold the new values before any branch runs, because setDevice,
		// changeToken and beConnected read appid, secret and token from there rather than from
		// these arguments.
		GCMConstants.setProjectToken(context, deviceToken);
		GCMConstants.setProjectID(context, GCMID);
		GCMConstants.setPushAppId(context, appkey);
		GCMConstants.setPushAppSecretKey(context, app_secret);

		final int country_code = SPUtility.getCountryCode();
		final String finger_sdk_ver = GCMConstants.getSdkVer(context);

		// Same token and app key as last accepted, so any stored detail that differs sends an
		// update. For example, saved TIMEZONE 540 and timeOffsetMins 600 gives 600 != 540, so
		// changeToken runs. A key absent from preferences skips its check, and only the first
		// mismatch in this chain triggers the call.
		if(deviceToken.equals(getApplicationPreference("TOKEN")) && appkey.equals(getApplicationPreference("APPKEY"))){

			if(preference.contains("TIMEZONE") && timeOffsetMins != getApplicationPreference("TIMEZONE", -1)){
				changeToken(app_version, app_int_version, bulid_version, timeOffsetMins, country_code, finger_sdk_ver, false, listener);
			}else if(preference.contains("COUNTRY_CD") && country_code != getApplicationPreference("COUNTRY_CD", -1)){
				changeToken(app_version, app_int_version, bulid_version, timeOffsetMins, country_code, finger_sdk_ver, false, listener);
			}else if(preference.contains("FINGER_SDK_INT") && !finger_sdk_ver.equals(getApplicationPreference("FINGER_SDK_INT"))){
				changeToken(app_version, app_int_version, bulid_version, timeOffsetMins, country_code, finger_sdk_ver, false, listener);
			}else if(preference.contains("VERSION_NAME") && !app_version.equals(getApplicationPreference("VERSION_NAME"))){
				changeToken(app_version, app_int_version, bulid_version, timeOffsetMins, country_code, finger_sdk_ver, false, listener);
			}else if(preference.contains("VERSION_CODE") &&  app_int_version != getApplicationPreference("VERSION_CODE", -1)){
				changeToken(app_version, app_int_version, bulid_version, timeOffsetMins, country_code, finger_sdk_ver, false, listener);
			}else if(preference.contains("SDK") && !bulid_version.equals(getApplicationPreference("SDK"))){
				changeToken(app_version, app_int_version, bulid_version, timeOffsetMins, country_code, finger_sdk_ver, false, listener);
			}else{
				// Nothing changed, so the node is rewritten with the stored index. The caller gets
				// error 504 rather than onComplete, and beConnected pings the server without any
				// result reaching the listener.
				util.setNode(context, appkey, util.getApplicationPreference("IDX"), deviceToken);
				if(listener != null){
					listener.onError("504", "이미 등록된 토큰입니다.");
				}
				beConnected();
			}

		}else if(preference.contains("IDX") && appkey.equals(getApplicationPreference("APPKEY")) && !deviceToken.equals(getApplicationPreference("TOKEN"))){
			// Registered before under this app key but with a different token, so the existing
			// index is updated rather than registered anew.
			GCMConstants.showLog("change token");
			GCMConstants.showLog(preference.contains("IDX") + "");
			GCMConstants.showLog(getApplicationPreference("IDX"));
			GCMConstants.showLog(getApplicationPreference("APPKEY"));
			changeToken(app_version, app_int_version, bulid_version, timeOffsetMins, country_code, finger_sdk_ver, false, listener);
		}else if(util.getPackageName(context).equals(util.getFileValue(context, appkey, "PACKAGE", 2))
				&& appkey.equals(util.getFileValue(context, appkey, "APP", 3))){

			// Preferences hold no match but the file holds this package name and app key, so
			// changeToken reuses the index kept in the file. isFirst true adds active A and calls
			// setInstallApp on success.
			GCMConstants.showLog("xml chg");
			changeToken(app_version, app_int_version, bulid_version, timeOffsetMins, country_code, finger_sdk_ver, true, listener);
		}else{
			// Neither saved nor file records match, so a new registration is sent.
			GCMConstants.showLog("set device");
			setDevice(app_version, app_int_version, bulid_version, timeOffsetMins, country_code, finger_sdk_ver, listener);
		}
	}

	/**
	 * Only the three keys are checked here, not the token. The || chain stops at the first blank
	 * one, so just one error reaches the listener.
	 */
	protected void setBePush(String appid, String app_secret, String GCMID, boolean isActive, final ObjectListener listener){
		//Check parameters
		if(!checkParams(appid, "904", "AppKey 정보가 없거나 잘못되었습니다.", listener) || !checkParams(app_secret, "903", "AppSecretKey 정보가 없거나 잘못되었습니다.", listener) || !checkParams(GCMID, "902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.", listener)){
			return;
		}

		GCMConstants.setProjectID(context, GCMID);
		GCMConstants.setPushAppId(context, appid);
		GCMConstants.setPushAppSecretKey(context, app_secret);

		// A stored ENABLE equal to the requested state answers 201 without a network call. If
		// ENABLE was never saved, or was removed by setDevice, the request is sent.
		if(preference.contains("ENABLE") && isActive == getApplicationPreference("ENABLE", false)){
			if(listener != null){
				listener.onError("201", "이미 등록되어 있습니다.");
			}
		}else{
			setEnable(isActive, listener);
		}
	}

	/**
	 * Sends a new registration built from the values GCMConstants holds. The timezone sent comes
	 * from SPUtility.getTimeZoneOffset(), while timeOffsetMins is what gets saved.
	 */
	private void setDevice(final String app_version, final int app_int_version, final String bulid_version, final int timeOffsetMins
			, final int country_code, final String finger_sdk_ver, final ObjectListener listener){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", GCMConstants.getPushAppId(context));
		params.put("appkey", GCMConstants.getPushAppSecretKey(context));
		params.put("device", GCMConstants.getProjectToken(context));
		params.put("device_type", "A");
		params.put("appver", app_version);
		params.put("appintver", app_int_version);
		params.put("osver", bulid_version);
		params.put("sdkver", finger_sdk_ver);
		params.put("timezone", SPUtility.getTimeZoneOffset());
		params.put("country", country_code);

		GCMConstants.showLog("ver code ::: "+app_int_version);

		final NetworkUtility utility = new NetworkUtility(context);
		utility.setDevice(GCMConstants.SET_DEVICE, params, new NetworkDeviceListener(){
			@Override
			public void onError(String code, String msg){
				if(listener != null){
					listener.onError(code, msg);
				}
			}

			@Override
			public void onComplete(String code, String msg, String token_idx){
				// Codes 200, 201 and 504 all count as accepted. The server's token_idx and every
				// compared detail are saved, so the next regDevice finds no mismatch. ENABLE,
				// AD_ENABLE and IDENTITY are cleared, so a later setBePush reaches the server.
				if(code.equals("200") || code.equals("201") || code.equals("504")){
					saveApplicationPreference("IDX", token_idx);
					saveApplicationPreference("TOKEN", GCMConstants.getProjectToken(context));
					saveApplicationPreference("APPKEY", GCMConstants.getPushAppId(context));
					saveApplicationPreference("TIMEZONE", timeOffsetMins);
					saveApplicationPreference("COUNTRY_CD", country_code);
					saveApplicationPreference("FINGER_SDK_INT", finger_sdk_ver);
					saveApplicationPreference("VERSION_CODE", app_int_version);
					saveApplicationPreference("VERSION_NAME", app_version);
					saveApplicationPreference("SDK", bulid_version);
					removeApplicationPreference("ENABLE");
					removeApplicationPreference("AD_ENABLE");
					removeApplicationPreference("IDENTITY");
					setInstallApp(utility);
					util.setNode(context, GCMConstants.getPushAppId(context),token_idx,GCMConstants.getProjectToken(context));
				}
				// The listener gets onComplete with null data for any code reaching this callback,
				// accepted or not.
				if(listener != null){
					listener.onComplete(code, msg, null);
				}
			}
		});
	}

	/**
	 * Updates an existing registration by its index. IDX from preferences wins, and the file value
	 * at position 4 is used only when preferences lack IDX, as in the file-based branch of
	 * regDevice.
	 */
	private void changeToken(final String app_version, final int app_int_version, final String bulid_version, final int timeOffsetMins
			, final int country_code, final String finger_sdk_ver, final boolean isFirst, final ObjectListener listener){
		final String appKey = GCMConstants.getPushAppId(context);
		final String secretKey = GCMConstants.getPushAppSecretKey(context);
		final String deviceToken = GCMConstants.getProjectToken(context);
		final String tokenIdx = preference.getString("IDX", util.getFileValue(context, appKey, "IDX", 4));
		GCMConstants.showLog(appKey);
		GCMConstants.showLog(deviceToken);
		GCMConstants.showLog(tokenIdx);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", appKey);
		params.put("appkey", secretKey);
		params.put("device", deviceToken);
		params.put("token_idx", tokenIdx);
		params.put("appver", app_version);
		params.put("appintver", app_int_version);
		params.put("osver", bulid_version);
		params.put("sdkver", finger_sdk_ver);
		params.put("device_type", "A");
		params.put("timezone", timeOffsetMins);
		params.put("country", country_code);
		// active A is sent only for the file-based first update.
		if(isFirst){
			params.put("active", "A");
		}

		final NetworkUtility utility = new NetworkUtility(context);
		utility.chgDeviceToken(GCMConstants.CHG_DEVICE_TOKEN, params, new NetworkDeviceListener(){
			@Override
			public void onError(String code, String msg){
				// 404 means the server does not know this index. The node and the saved IDX, TOKEN
				// and APPKEY are dropped, and a fresh setDevice runs with the same listener, so
				// the caller sees that call's result instead of this error.
				if(code.equals("404")){
					util.deleteNode(context, appKey);
					removeApplicationPreference("IDX");
					removeApplicationPreference("TOKEN");
					removeApplicationPreference("APPKEY");
					setDevice(app_version, app_int_version, bulid_version, timeOffsetMins, country_code, finger_sdk_ver, listener);
				}else{
					if(listener != null){
						listener.onError(code, msg);
					}
				}
			}

			@Override
			public void onComplete(String code, String msg, String token_idx){
				// Only 200 and 201 save anything, and the index saved is the one that was sent,
				// not token_idx from the reply.
				if(code.equals("200") || code.equals("201")){
					saveApplicationPreference("IDX", tokenIdx);
					saveApplicationPreference("TOKEN", deviceToken);
					saveApplicationPreference("APPKEY", appKey);
					saveApplicationPreference("TIMEZONE", timeOffsetMins);
					saveApplicationPreference("COUNTRY_CD", country_code);
					saveApplicationPreference("FINGER_SDK_INT", finger_sdk_ver);
					saveApplicationPreference("VERSION_CODE", app_int_version);
					saveApplicationPreference("VERSION_NAME", app_version);
					saveApplicationPreference("SDK", bulid_version);
					util.setNode(context, appKey, tokenIdx, deviceToken);
					if(isFirst){
						setInstallApp(utility);
					}
				}
				if(listener != null){
					listener.onComplete(code, msg, null);
				}
			}
		});
	}

	/**
	 * active is A to enable and D to disable. ENABLE is saved only on code 200, so a failed toggle
	 * leaves the old state for the next setBePush comparison.
	 */
	private void setEnable(final boolean isEnable, final ObjectListener listener){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", GCMConstants.getPushAppId(context));
		params.put("appkey", GCMConstants.getPushAppSecretKey(context));
		params.put("token_idx", GCMConstants.getDeviceIDX(context));
		params.put("device_type", "A");
		params.put("active", isEnable? "A" : "D");

		NetworkUtility utility = new NetworkUtility(context);
		utility.setBePushApp(GCMConstants.SET_BE_PUSH, params, new ObjectListener(){
			@Override
			public void onComplete(String code, String msg, JSONObject Data){
				if(code.equals("200")){
					GCMConstants.showLog("푸시 수신 여부 : " + isEnable);
					saveApplicationPreference("ENABLE", isEnable);
				}
				if(listener != null){
					listener.onComplete(code, msg, Data);
				}
			}

			@Override
			public void onError(String code, String msg){
				if(listener != null){
					listener.onError(code, msg);
				}
			}
		});
	}

	/**
	 * Both outcomes are only logged, and nothing is passed back to the caller.
	 */
	private void setInstallApp(NetworkUtility utility){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("appid", GCMConstants.getPushAppId(context));
		map.put("appkey", GCMConstants.getPushAppSecretKey(context));
		map.put("device_type", "A");
		utility.setInstallApp(GCMConstants.SET_INSTALL_APP, map, new ObjectListener(){
			@Override
			public void onError(String code, String msg){
				GCMConstants.showLog("setInstallApp onError code ::: " + code + "\nmsg ::: " + msg);
			}

			@Override
			public void onComplete(String code, String msg, JSONObject Data){
				GCMConstants.showLog("setInstallApp onComplete code ::: " + code + "\nmsg ::: " + msg);
			}
		});
	}

	/**
	 * Sends the saved IDX to the connection endpoint; both callbacks are empty, so the result is
	 * discarded.
	 */
	private void beConnected(){
		final String idx = getApplicationPreference("IDX");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", GCMConstants.getPushAppId(context));
		params.put("appkey", GCMConstants.getPushAppSecretKey(context));
		params.put("token_idx", idx);
		params.put("device_type", "A");

		NetworkUtility net = new NetworkUtility(context);
		net.beConnected(GCMConstants.BE_CONNECTED, params, new ObjectListener(){
			@Override
			public void onError(String code, String msg){

			}

			@Override
			public void onComplete(String code, String msg, JSONObject Data){

			}
		});
	}

	/**
	 * Ignores null or blank keys and null values. Integer and Boolean get typed entries and
	 * anything else is cast to String, and commit writes synchronously so a read right after sees
	 * the value.
	 */
	protected final void saveApplicationPreference(String key, Object value){
		if(key != null && !key.trim().equals("") && value != null){
			if(value instanceof Integer){
				preference.edit().putInt(key, (Integer)value).commit();
			}else if(value instanceof Boolean){
				preference.edit().putBoolean(key, (Boolean)value).commit();
			}else{
				preference.edit().putString(key, (String)value).commit();
			}
		}
	}

	/**
	 * Missing keys read as the empty string, so comparisons in regDevice against a never-saved
	 * TOKEN or APPKEY do not match.
	 */
	protected final String getApplicationPreference(String key){
		return preference.getString(key, "");
	}

	protected final long getApplicationPreference(String key, long def_value){
		return preference.getLong(key, def_value);
	}

	protected final boolean getApplicationPreference(String key, boolean def_value){
		return preference.getBoolean(key, def_value);
	}

	protected final int getApplicationPreference(String key, int def_value){
		return preference.getInt(key, def_value);
	}

	protected final void removeApplicationPreference(final String key){
		// Logs whether the key is still present after the commit.
		preference.edit().remove(key).commit();
		GCMConstants.showLog("saving pref " + preference.contains(key));
	}

	protected final boolean applicationPreferenceContains(final String key){
		return preference.contains(key);
	}

	/**
	 * Returns true when param is non-null and non-blank after trimming. For a null or blank value
	 * it returns false and passes errCode and errMsg to the listener if it is an ObjectListener.
	 */
	private boolean checkParams(String param, String errCode, String errMsg, Object listener){
		boolean isError = false;
		if(param == null || param.trim().equals("")){
			if(listener != null){
				if(listener instanceof ObjectListener){
					((ObjectListener)listener).onError(errCode, errMsg);
				}
			}
		}else{
			isError = true;
		}
		return isError;
	}
}
