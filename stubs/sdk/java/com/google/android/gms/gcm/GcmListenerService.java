/*
 * Stand-in for the Google Play services class com.google.android.gms.gcm.GcmListenerService, not Play services.
 * A Service: a received message comes as a start intent with action com.google.android.c2dm.intent.RECEIVE
 * (as GcmReceiver forwards it) or com.google.android.gms.gcm.RECEIVE, whose extras are the message ("from" =
 * sender, the rest = data); onMessageReceived(from, data) is called on a worker thread, as Play services does,
 * and the service stops itself afterwards.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_GCM_RECEIVE = "com.google.android.gms.gcm.RECEIVE";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String messageType = intent == null ? null : intent.getStringExtra("message_type");
        if (intent == null
                || !(ACTION_RECEIVE.equals(intent.getAction()) || ACTION_GCM_RECEIVE.equals(intent.getAction()))
                || (messageType != null && !"gcm".equals(messageType))) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        final String from = data.getString("from");
        data.remove("from");
        data.remove("message_type");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(from, data);
                } finally {
                    stopSelf(startId);
                }
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
