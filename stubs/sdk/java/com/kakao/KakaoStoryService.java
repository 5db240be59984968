/*
 * Stand-in for the Kakao SDK v1 class com.kakao.KakaoStoryService, not the Kakao SDK. Kakao's servers are not
 * here: each request is answered on the main thread for the account of the open Kakao session (see Session).
 * Without an open session a request fails with onHttpSessionClosedFailure. The signed-in account is a Kakao
 * Story user; link info is read from the URL itself (no page is fetched); an upload answers a path for each
 * readable file; a post completes with a new story id.
 */
package com.kakao;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.List;

public class KakaoStoryService {
    public enum StoryType {
        LINK,
        PHOTO,
        NOTE
    }

    private static final String TAG = "KakaoStoryService";
    // Kakao API codes: a request without a valid session, a request with a bad parameter
    private static final int INVALID_TOKEN_CODE = -401;
    private static final int INVALID_PARAMETER_CODE = -2;

    private static int postCount = 0;

    public static void requestIsStoryUser(final KakaoStoryHttpResponseHandler<KakaoStoryCheckUser> handler) {
        answer(handler, new Answer() {
            @Override
            void run(String userId) {
                handler.onHttpSuccess(new KakaoStoryCheckUser());
            }
        });
    }

    public static void requestGetLinkInfo(final KakaoStoryHttpResponseHandler<KakaoStoryLinkInfo> handler, final String url) {
        answer(handler, new Answer() {
            @Override
            void run(String userId) {
                handler.onHttpSuccess(new KakaoStoryLinkInfo(url));
            }
        });
    }

    public static void requestMultiUpload(final KakaoStoryHttpResponseHandler<String[]> handler, final List<File> files) {
        answer(handler, new Answer() {
            @Override
            void run(String userId) {
                String[] paths = new String[files.size()];
                for (int i = 0; i < paths.length; i++) {
                    File file = files.get(i);
                    if (!file.isFile() || !file.canRead()) {
                        handler.onFailure(new APIErrorResult(INVALID_PARAMETER_CODE, "cannot read " + file));
                        return;
                    }
                    paths[i] = "/story/" + userId + "/" + file.lastModified() + "_" + file.getName();
                }
                handler.onHttpSuccess(paths);
            }
        });
    }

    public static void requestPost(final StoryType storyType, final KakaoStoryHttpResponseHandler<MyStoryInfo> handler, final Bundle params) {
        answer(handler, new Answer() {
            @Override
            void run(String userId) {
                postCount++;
                String id = userId + "." + postCount;
                Log.i(TAG, "story " + id + " (" + storyType + ") posted: " + params);
                handler.onHttpSuccess(new MyStoryInfo(id));
            }
        });
    }

    private abstract static class Answer {
        abstract void run(String userId);
    }

    private static void answer(final KakaoStoryHttpResponseHandler<?> handler, final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getCurrentSession();
                if (session == null || !session.isOpened()) {
                    handler.onHttpSessionClosedFailure(new APIErrorResult(INVALID_TOKEN_CODE, "session is closed"));
                    return;
                }
                answer.run(session.getUserId());
            }
        });
    }
}
