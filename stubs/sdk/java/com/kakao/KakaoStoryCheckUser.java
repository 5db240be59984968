/*
 * Stand-in for the Kakao SDK v1 class com.kakao.KakaoStoryCheckUser, not the Kakao SDK: the answer that the
 * signed-in account is a Kakao Story user.
 */
package com.kakao;

public class KakaoStoryCheckUser {
    KakaoStoryCheckUser() {
    }
}
