/*
 * Stand-in for the Naver login SDK class com.nhn.android.naverlogin.OAuthLogin, not the Naver SDK. Naver's
 * servers are not here. The sign-in (done by the stand-in OAuthLoginActivity) issues tokens for the Naver
 * account set for this machine in accounts.properties (naver.id, naver.enc_id, naver.email, naver.name,
 * naver.nickname ...) and keeps them in SharedPreferences as the SDK does; requestApi answers the profile URL
 * for a valid access token with that account's profile XML in Naver's format (one line, <data><result> then
 * <response> with one element per naver.* key).
 */
package com.nhn.android.naverlogin;

import android.content.Context;
import android.content.SharedPreferences;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.UUID;

import stubs.MachineAccounts;

public class OAuthLogin {
    public static OAuthLoginHandler mOAuthLoginHandler;

    private static final String PROFILE_URL = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";
    // profile elements in the order Naver sends them; each is answered when naver.<element> is set
    private static final String[] PROFILE_FIELDS = {
            "email", "nickname", "enc_id", "profile_image", "age", "gender", "id", "name", "birthday"
    };
    private static final String PREF_NAME = "NaverOAuthLoginPreferenceData";
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private static OAuthLogin instance;

    private String clientId;
    private String clientSecret;
    private String clientName;
    private String callbackIntent;

    private OAuthLogin() {
    }

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName, String callbackIntent) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientName = clientName;
        this.callbackIntent = callbackIntent;
    }

    /** Deletes the tokens kept on the device. */
    public void logout(Context context) {
        prefs(context).edit()
                .remove("ACCESS_TOKEN")
                .remove("REFRESH_TOKEN")
                .remove("EXPIRES_AT")
                .remove("TOKEN_TYPE")
                .apply();
    }

    public String getAccessToken(Context context) {
        return prefs(context).getString("ACCESS_TOKEN", null);
    }

    public String getRefreshToken(Context context) {
        return prefs(context).getString("REFRESH_TOKEN", null);
    }

    public long getExpiresAt(Context context) {
        return prefs(context).getLong("EXPIRES_AT", 0);
    }

    public String getTokenType(Context context) {
        return prefs(context).getString("TOKEN_TYPE", null);
    }

    public OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        if (getAccessToken(context) == null) {
            return OAuthLoginState.NEED_LOGIN;
        }
        return OAuthLoginState.OK;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return OAuthErrorCode.valueOf(prefs(context).getString("LAST_ERROR_CODE", OAuthErrorCode.NONE.name()));
    }

    public String getLastErrorDesc(Context context) {
        return prefs(context).getString("LAST_ERROR_DESC", "");
    }

    /**
     * Answers an API request made with an access token. Only the profile URL is known here; for it the answer is
     * the signed-in account's profile, or Naver's authentication error when the token is not the one issued.
     * Any other URL gets null, as a failed request does.
     */
    public String requestApi(Context context, String accessToken, String url) {
        if (!PROFILE_URL.equals(url)) {
            return null;
        }
        String issued = getAccessToken(context);
        if (issued == null || !issued.equals(accessToken) || MachineAccounts.get("naver.id") == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><data><result><resultcode>024</resultcode>"
                    + "<message>Authentication failed (인증에 실패했습니다.)</message></result></data>";
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><data><result>"
                + "<resultcode>00</resultcode><message>success</message></result><response>");
        for (String field : PROFILE_FIELDS) {
            String v = MachineAccounts.get("naver." + field);
            if (v != null) {
                xml.append('<').append(field).append("><![CDATA[")
                        .append(v.replace("]]>", "]]]]><![CDATA[>"))
                        .append("]]></").append(field).append('>');
            }
        }
        return xml.append("</response></data>").toString();
    }

    /**
     * Used by the stand-in OAuthLoginActivity (not SDK API): signs in this machine's Naver account, storing
     * new tokens, or records the failure when none is set. Returns whether it succeeded.
     */
    public boolean signInMachineAccount(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (MachineAccounts.get("naver.id") == null) {
            editor.putString("LAST_ERROR_CODE", OAuthErrorCode.CLIENT_USER_CANCEL.name())
                    .putString("LAST_ERROR_DESC", "no Naver account is set for this machine")
                    .commit();
            return false;
        }
        editor.putString("ACCESS_TOKEN", UUID.randomUUID().toString().replace("-", ""))
                .putString("REFRESH_TOKEN", UUID.randomUUID().toString().replace("-", ""))
                .putLong("EXPIRES_AT", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS)
                .putString("TOKEN_TYPE", "bearer")
                .putString("LAST_ERROR_CODE", OAuthErrorCode.NONE.name())
                .putString("LAST_ERROR_DESC", "")
                .commit();
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

}
