/*
 * Stand-in for the Kakao SDK v1 class com.kakao.UserManagement, not the Kakao SDK: logout closes the
 * app's Kakao session (see Session) and answers on the main thread.
 */
package com.kakao;

import android.os.Handler;
import android.os.Looper;

public class UserManagement {
    // Kakao API code for a request without a valid session
    private static final int INVALID_TOKEN_CODE = -401;

    public static void requestLogout(final LogoutResponseCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getCurrentSession();
                if (session == null || !session.isOpened()) {
                    callback.onFailure(new APIErrorResult(INVALID_TOKEN_CODE, "session is closed"));
                    return;
                }
                long userId = Long.parseLong(session.getUserId());
                session.close();
                callback.onSuccess(userId);
            }
        });
    }
}
