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

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class AccountPickerActivity extends Activity {
    private static boolean accountChosen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (accountValue("google.email") != null) {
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

    public static String accountValue(String key) {
        Properties accounts = new Properties();
        try {
            InputStream in = AccountPickerActivity.class.getClassLoader().getResourceAsStream("accounts.properties");
            if (in != null) {
                try {
                    accounts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } finally {
                    in.close();
                }
            }
        } catch (java.io.IOException e) {
            return null;
        }
        String value = accounts.getProperty(key);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }
}
