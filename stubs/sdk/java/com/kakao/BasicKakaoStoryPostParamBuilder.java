/*
 * Stand-in for the Kakao SDK v1 class com.kakao.BasicKakaoStoryPostParamBuilder, not the Kakao SDK: builds the
 * parameters of a Kakao Story post (keys as in the Kakao Story post API).
 */
package com.kakao;

import android.os.Bundle;

public abstract class BasicKakaoStoryPostParamBuilder {
    private String content;
    private String androidExecuteParam;
    private String iosExecuteParam;
    private String androidMarketParam;
    private String iosMarketParam;

    public BasicKakaoStoryPostParamBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    public BasicKakaoStoryPostParamBuilder setAndroidExecuteParam(String androidExecuteParam) {
        this.androidExecuteParam = androidExecuteParam;
        return this;
    }

    public BasicKakaoStoryPostParamBuilder setIOSExecuteParam(String iosExecuteParam) {
        this.iosExecuteParam = iosExecuteParam;
        return this;
    }

    public BasicKakaoStoryPostParamBuilder setAndroidMarketParam(String androidMarketParam) {
        this.androidMarketParam = androidMarketParam;
        return this;
    }

    public BasicKakaoStoryPostParamBuilder setIOSMarketParam(String iosMarketParam) {
        this.iosMarketParam = iosMarketParam;
        return this;
    }

    public Bundle build() throws KakaoParameterException {
        Bundle params = new Bundle();
        if (content != null) {
            params.putString("content", content);
        }
        if (androidExecuteParam != null) {
            params.putString("android_exec_param", androidExecuteParam);
        }
        if (iosExecuteParam != null) {
            params.putString("ios_exec_param", iosExecuteParam);
        }
        if (androidMarketParam != null) {
            params.putString("android_market_param", androidMarketParam);
        }
        if (iosMarketParam != null) {
            params.putString("ios_market_param", iosMarketParam);
        }
        return params;
    }

    static KakaoParameterException missing(String what) {
        return new KakaoParameterException(KakaoParameterException.ERROR_CODE.CORE_PARAMETER_MISSING, what + " is missing");
    }
}
