/*
 * Stand-in for the Kakao SDK v1 class com.kakao.KakaoStoryHttpResponseHandler, not the Kakao SDK: receives the
 * answer of a KakaoStoryService request on the main thread.
 */
package com.kakao;

public abstract class KakaoStoryHttpResponseHandler<T> {
    protected abstract void onHttpSuccess(T result);

    protected abstract void onHttpSessionClosedFailure(APIErrorResult errorResult);

    protected abstract void onNotKakaoStoryUser();

    protected abstract void onFailure(APIErrorResult errorResult);
}
