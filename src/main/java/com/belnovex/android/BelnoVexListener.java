/*
 * Filters incoming GCM push messages and hands each accepted one to onMessage on the main thread.
 * A message is dropped when the ENABLE preference exists and is false. It is also dropped when its
 * data.msgTag equals the tag stored in a static field by the previous accepted message.
 */
package com.belnovex.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GcmListenerService;

public class BelnoVexListener extends GcmListenerService {

    /**
     * Holds only the most recent tag, so the tags A, B, A deliver all three messages.
     */
    private static String messageIdx = "";

    @Override
    public void onMessageReceived(String from, final Bundle data) {

        GCMConstants.showLog("onMessageReceived called");

        SPUtility spUtility = SPUtility.getInstance(this);
        try {
            // A missing ENABLE key counts as enabled, so pushes go through until the preference is
            // written as false.
            if (spUtility.applicationPreferenceContains("ENABLE") && !spUtility.getApplicationPreference("ENABLE", false)) {

                GCMConstants.showLog("push off");

            } else {

                // A message with no tag stores null here, so the message after it always passes
                // this check.
                if (messageIdx == null || !messageIdx.equals(data.getString("data.msgTag"))) {
                    messageIdx = data.getString("data.msgTag");

                    // Posting to the main looper makes onMessage run on the UI thread rather than
                    // the thread that called onMessageReceived.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            onMessage(getApplicationContext(), data);
                        }
                    });

                }
            }
        } catch (NullPointerException e) { }

    }

    /**
     * Override point for subclasses; the base version only logs.
     */
    public void onMessage(Context context, Bundle data) {
        GCMConstants.showLog("onMessage called");
    }


}
