/*
 * Stand-in for the Kakao SDK v1 class com.kakao.AppActionInfo, not the Kakao SDK: the execute and market
 * parameters of a KakaoTalk link's app button for one OS.
 */
package com.kakao;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActionInfo {
    private final String os;
    private final String executeParam;
    private final String marketParam;

    AppActionInfo(String os, String executeParam, String marketParam) {
        this.os = os;
        this.executeParam = executeParam;
        this.marketParam = marketParam;
    }

    JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject().put("os", os);
            if (executeParam != null) {
                json.put("execparam", executeParam);
            }
            if (marketParam != null) {
                json.put("marketparam", marketParam);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
