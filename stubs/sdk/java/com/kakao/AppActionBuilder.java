/*
 * Stand-in for the Kakao SDK v1 class com.kakao.AppActionBuilder, not the Kakao SDK.
 */
package com.kakao;

import java.util.ArrayList;
import java.util.List;

public class AppActionBuilder {
    private final List<AppActionInfo> actionInfos = new ArrayList<AppActionInfo>();

    public AppActionBuilder addActionInfo(AppActionInfo actionInfo) {
        actionInfos.add(actionInfo);
        return this;
    }

    public AppAction build() {
        return new AppAction(new ArrayList<AppActionInfo>(actionInfos));
    }
}
