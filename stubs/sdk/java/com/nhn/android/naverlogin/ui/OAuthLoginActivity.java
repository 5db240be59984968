/*
 * Stand-in for the Naver login SDK activity com.nhn.android.naverlogin.ui.OAuthLoginActivity, not the Naver SDK.
 * There is no Naver sign-in page here: when started it signs in the Naver account set for this machine in
 * accounts.properties (storing its tokens), calls OAuthLogin.mOAuthLoginHandler.run(success) and finishes.
 */
package com.nhn.android.naverlogin.ui;

import android.app.Activity;
import android.os.Bundle;

import com.nhn.android.naverlogin.OAuthLogin;

public class OAuthLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean success = OAuthLogin.getInstance().signInMachineAccount(this);
        OAuthLogin.mOAuthLoginHandler.run(success);
        finish();
    }
}
