/*
 * Stand-in for the Kakao SDK v1 class com.kakao.KakaoStoryLinkInfo, not the Kakao SDK: the link a Kakao Story
 * post shows, taken from the URL (valid when it has a host).
 */
package com.kakao;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class KakaoStoryLinkInfo {
    private final String url;
    private final String host;

    KakaoStoryLinkInfo(String url) {
        this.url = url;
        this.host = url == null ? null : Uri.parse(url).getHost();
    }

    public boolean isValidResult() {
        return url != null && host != null;
    }

    String toJSONString() {
        try {
            return new JSONObject().put("url", url).put("requested_url", url).put("host", host).put("type", "website").toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
