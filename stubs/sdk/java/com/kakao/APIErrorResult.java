/*
 * Stand-in for the Kakao SDK v1 class com.kakao.APIErrorResult, not the Kakao SDK: the error code and message
 * of a failed Kakao API request (codes as in ErrorCode).
 */
package com.kakao;

public class APIErrorResult {
    private final int errorCode;
    private final String errorMessage;

    APIErrorResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
