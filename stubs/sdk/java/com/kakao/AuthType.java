/*
 * Stand-in for the Kakao SDK v1 enum com.kakao.AuthType, not the Kakao SDK: the way a session signs in.
 */
package com.kakao;

public enum AuthType {
    KAKAO_TALK
}
