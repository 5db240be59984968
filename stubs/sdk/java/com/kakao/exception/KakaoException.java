/*
 * Stand-in for the Kakao SDK v1 class com.kakao.exception.KakaoException, not the Kakao SDK: why a session
 * closed.
 */
package com.kakao.exception;

public class KakaoException extends RuntimeException {
    public KakaoException(String message) {
        super(message);
    }

    /**
     * True when the user cancelled the sign-in. The stand-in shows no sign-in screen a user could cancel, so a
     * session it closes is never a cancel.
     */
    public boolean isCancledOperation() {
        return false;
    }
}
