/*
 * Stand-in for the Naver login SDK class com.nhn.android.naverlogin.OAuthLoginHandler, not the Naver SDK: told
 * by OAuthLoginActivity whether the sign-in succeeded.
 */
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
