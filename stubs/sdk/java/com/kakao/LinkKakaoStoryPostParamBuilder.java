/*
 * Stand-in for the Kakao SDK v1 class com.kakao.LinkKakaoStoryPostParamBuilder, not the Kakao SDK: a link post.
 */
package com.kakao;

import android.os.Bundle;

public class LinkKakaoStoryPostParamBuilder extends BasicKakaoStoryPostParamBuilder {
    private final KakaoStoryLinkInfo linkInfo;

    public LinkKakaoStoryPostParamBuilder(KakaoStoryLinkInfo linkInfo) {
        this.linkInfo = linkInfo;
    }

    @Override
    public Bundle build() throws KakaoParameterException {
        if (linkInfo == null || !linkInfo.isValidResult()) {
            throw missing("link_info");
        }
        Bundle params = super.build();
        params.putString("link_info", linkInfo.toJSONString());
        return params;
    }
}
