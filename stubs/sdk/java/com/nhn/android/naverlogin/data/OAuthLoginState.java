/*
 * Stand-in for the Naver login SDK enum com.nhn.android.naverlogin.data.OAuthLoginState, not the Naver SDK.
 */
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    OK
}
