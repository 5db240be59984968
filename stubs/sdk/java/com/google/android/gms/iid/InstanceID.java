// Stand-in for Google Play services' InstanceID (play-services-iid), not the real SDK.
// Only the member the push SDK (com.belnovex.android.BelnoVexManager) calls: getToken.
// Google's servers are not here, so the push token is made on this device: a random text made
// the first time a sender asks, kept in the app's preferences, and the same for that sender and
// scope from then on (as a real token stays until it is refreshed).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private static final String PREFERENCES = "com.google.android.gms.iid.standin";

	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	/**
	 * The token for authorizedEntity (the GCM sender id) and scope ("GCM"). A blank sender is
	 * refused with IOException("INVALID_SENDER"), as the real service does.
	 */
	public String getToken(String authorizedEntity, String scope) throws IOException {
		if (authorizedEntity == null || authorizedEntity.trim().length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String key = "token|" + authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = "standin-" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
