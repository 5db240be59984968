/*
 * Stand-in for the Kakao SDK v1 class com.kakao.NoteKakaoStoryPostParamBuilder, not the Kakao SDK: a text post.
 */
package com.kakao;

import android.os.Bundle;

public class NoteKakaoStoryPostParamBuilder extends BasicKakaoStoryPostParamBuilder {
    private final String content;

    public NoteKakaoStoryPostParamBuilder(String content) {
        this.content = content;
        setContent(content);
    }

    @Override
    public Bundle build() throws KakaoParameterException {
        if (content == null || content.length() == 0) {
            throw missing("content");
        }
        return super.build();
    }
}
