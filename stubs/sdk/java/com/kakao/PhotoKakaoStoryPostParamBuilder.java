/*
 * Stand-in for the Kakao SDK v1 class com.kakao.PhotoKakaoStoryPostParamBuilder, not the Kakao SDK: a photo post
 * of images uploaded with KakaoStoryService.requestMultiUpload.
 */
package com.kakao;

import android.os.Bundle;

import org.json.JSONArray;

public class PhotoKakaoStoryPostParamBuilder extends BasicKakaoStoryPostParamBuilder {
    private final String[] imageUrls;

    public PhotoKakaoStoryPostParamBuilder(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    @Override
    public Bundle build() throws KakaoParameterException {
        if (imageUrls == null || imageUrls.length == 0) {
            throw missing("image_url_list");
        }
        Bundle params = super.build();
        JSONArray list = new JSONArray();
        for (String url : imageUrls) {
            list.put(url);
        }
        params.putString("image_url_list", list.toString());
        return params;
    }
}
