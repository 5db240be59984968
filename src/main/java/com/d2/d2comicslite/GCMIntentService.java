package com.d2.d2comicslite;

import android.content.Intent;

/**
 * GcmBroadcastReceiver's wakeful service: a message it hands on is handled as IntentService handles
 * one (the same notification), and the receiver's wake lock is released once it is handed on.
 */
public class GCMIntentService extends IntentService {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		GcmBroadcastReceiver.completeWakefulIntent(intent);
		return result;
	}
}
