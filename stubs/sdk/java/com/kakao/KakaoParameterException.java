/*
 * Stand-in for the Kakao SDK v1 class com.kakao.KakaoParameterException, not the Kakao SDK: a KakaoTalk link
 * or Kakao Story post that cannot be built or sent.
 */
package com.kakao;

public class KakaoParameterException extends Exception {
    public enum ERROR_CODE {
        ORIGIN_APP_INFO_NULL,
        CORE_PARAMETER_MISSING,
        NOT_SUPPORTED_KAKAOTALK
    }

    private final ERROR_CODE code;

    KakaoParameterException(ERROR_CODE code, String message) {
        super(message);
        this.code = code;
    }

    public ERROR_CODE getCode() {
        return code;
    }
}
