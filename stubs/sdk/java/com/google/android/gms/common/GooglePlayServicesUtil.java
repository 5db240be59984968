/*
 * Stand-in for the Google Play services class com.google.android.gms.common.GooglePlayServicesUtil, not Play
 * services: it answers as an installed, up-to-date Play services would.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    // the errors a user can fix: service missing, update required, disabled, invalid
    private static final int[] USER_RECOVERABLE = {1, 2, 3, 9};

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        for (int code : USER_RECOVERABLE) {
            if (code == errorCode) {
                return true;
            }
        }
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play 서비스")
                .setMessage("Google Play 서비스 오류가 발생했습니다. (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
