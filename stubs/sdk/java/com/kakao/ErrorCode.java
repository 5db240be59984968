/*
 * Stand-in for the Kakao SDK v1 class com.kakao.ErrorCode, not the Kakao SDK: Kakao API error codes.
 */
package com.kakao;

public class ErrorCode {
    public static final int EXCEED_LIMIT_CODE = -10;
    public static final int NOT_REGISTERED_USER_CODE = -101;
    public static final int KAKAO_MAINTENANCE_CODE = -9798;
}
