/*
 * Stand-in for the account picker of the Google Play services app on the device, not Play services. It is the
 * resolution of GoogleApiClient's SIGN_IN_REQUIRED: started for a result, it picks the Google account set for
 * this machine in accounts.properties (google.email, google.id, google.name, google.image, google.url) as the
 * app's signed-in account and finishes with RESULT_OK, or with RESULT_CANCELED when none is set. Its static
 * members are how the other Play services stand-ins share that choice (not SDK API).
 */
package com.google.android.gms.common.account;

import android.app.Activity;
import android.os.Bundle;

import stubs.MachineAccounts;


public class AccountPickerActivity extends Activity {
    private static boolean accountChosen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MachineAccounts.get("google.email") != null) {
            accountChosen = true;
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    public static boolean isAccountChosen() {
        return accountChosen;
    }

    public static void clearChosenAccount() {
        accountChosen = false;
    }

}
