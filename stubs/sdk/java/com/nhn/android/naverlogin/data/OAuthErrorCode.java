/*
 * Stand-in for the Naver login SDK enum com.nhn.android.naverlogin.data.OAuthErrorCode, not the Naver SDK: why
 * the last sign-in failed.
 */
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE(""),
    CLIENT_USER_CANCEL("user_cancel");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
