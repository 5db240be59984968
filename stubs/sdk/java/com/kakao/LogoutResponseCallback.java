/*
 * Stand-in for the Kakao SDK v1 class com.kakao.LogoutResponseCallback, not the Kakao SDK: the result of
 * UserManagement.requestLogout.
 */
package com.kakao;

public abstract class LogoutResponseCallback {
    protected abstract void onSuccess(long userId);

    protected abstract void onFailure(APIErrorResult errorResult);
}
