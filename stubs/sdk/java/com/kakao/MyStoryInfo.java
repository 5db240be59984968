/*
 * Stand-in for the Kakao SDK v1 class com.kakao.MyStoryInfo, not the Kakao SDK: a posted Kakao Story.
 */
package com.kakao;

public class MyStoryInfo {
    private final String id;

    MyStoryInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
