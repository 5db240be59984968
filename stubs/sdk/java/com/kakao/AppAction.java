/*
 * Stand-in for the Kakao SDK v1 class com.kakao.AppAction, not the Kakao SDK: what a KakaoTalk link's app
 * button runs on each OS (made by AppActionBuilder).
 */
package com.kakao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class AppAction {
    private final List<AppActionInfo> actionInfos;

    AppAction(List<AppActionInfo> actionInfos) {
        this.actionInfos = actionInfos;
    }

    JSONObject toJSON() {
        try {
            JSONArray infos = new JSONArray();
            for (AppActionInfo info : actionInfos) {
                infos.put(info.toJSON());
            }
            return new JSONObject().put("type", "app").put("actioninfo", infos);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
