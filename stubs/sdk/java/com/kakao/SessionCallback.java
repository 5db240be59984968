/*
 * Stand-in for the Kakao SDK v1 interface com.kakao.SessionCallback, not the Kakao SDK: the session reports
 * its opening or closing here (see Session).
 */
package com.kakao;

import com.kakao.exception.KakaoException;

public interface SessionCallback {
    void onSessionOpened();

    void onSessionClosed(KakaoException exception);
}
