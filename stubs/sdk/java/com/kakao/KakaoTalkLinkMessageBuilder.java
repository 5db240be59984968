/*
 * Stand-in for the Kakao SDK v1 class com.kakao.KakaoTalkLinkMessageBuilder, not the Kakao SDK: collects the
 * text, image and app link of a KakaoTalk link message and builds its kakaolink://send URI (objs = the
 * message objects as JSON).
 */
package com.kakao;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoTalkLinkMessageBuilder {
    private final String appKey;
    private final String appVer;
    private final JSONArray objs = new JSONArray();

    KakaoTalkLinkMessageBuilder(String appKey, String appVer) {
        this.appKey = appKey;
        this.appVer = appVer;
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        add(object("label").put("text", text));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) throws KakaoParameterException {
        add(object("image").put("src", src).put("width", String.valueOf(width)).put("height", String.valueOf(height)));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addAppLink(String text, AppAction appAction) throws KakaoParameterException {
        add(object("link").put("text", text).put("action", appAction.toJSON()));
        return this;
    }

    public String build() throws KakaoParameterException {
        if (objs.length() == 0) {
            throw new KakaoParameterException(KakaoParameterException.ERROR_CODE.CORE_PARAMETER_MISSING,
                    "a KakaoTalk link needs a text, image or link");
        }
        return new Uri.Builder()
                .scheme("kakaolink")
                .authority("send")
                .appendQueryParameter("appkey", appKey)
                .appendQueryParameter("appver", appVer)
                .appendQueryParameter("apiver", "3.0")
                .appendQueryParameter("linkver", "3.5")
                .appendQueryParameter("objs", objs.toString())
                .build()
                .toString();
    }

    private void add(Obj obj) {
        objs.put(obj.json);
    }

    private static Obj object(String objtype) {
        return new Obj().put("objtype", objtype);
    }

    // JSONObject whose put does not throw the checked JSONException (keys here are never null)
    private static class Obj {
        final JSONObject json = new JSONObject();

        Obj put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
