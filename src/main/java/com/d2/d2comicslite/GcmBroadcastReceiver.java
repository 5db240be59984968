/*
 * Forwards every broadcast it receives to GCMIntentService in the same package. It starts the
 * service as a wakeful service, so the device stays awake while the service launches, and then
 * sets the result code to RESULT_OK.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	D2Util.debug( "GcmBroadcastReceiver.onReceive" );
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());        
        // Start the service, keeping the device awake while it is launching.
        Intent service = intent.setComponent(comp);
        startWakefulService(context, service);
        setResultCode(Activity.RESULT_OK);
    }    
}
