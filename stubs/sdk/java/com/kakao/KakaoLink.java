/*
 * Stand-in for the Kakao SDK v1 class com.kakao.KakaoLink, not the Kakao SDK. Like the real one it reads the
 * app key from the manifest meta-data com.kakao.sdk.AppKey and sends a KakaoTalk link as an ACTION_VIEW
 * Intent of the kakaolink:// URI to the KakaoTalk app; when no installed app handles that URI it throws
 * KakaoParameterException (NOT_SUPPORTED_KAKAOTALK).
 */
package com.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class KakaoLink {
    private final String appKey;
    private final String appVer;

    private KakaoLink(String appKey, String appVer) {
        this.appKey = appKey;
        this.appVer = appVer;
    }

    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appKey = ai.metaData == null ? null : ai.metaData.getString("com.kakao.sdk.AppKey");
            if (appKey == null) {
                throw new KakaoParameterException(KakaoParameterException.ERROR_CODE.ORIGIN_APP_INFO_NULL,
                        "meta-data com.kakao.sdk.AppKey is missing from the manifest");
            }
            String appVer = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            return new KakaoLink(appKey, appVer);
        } catch (PackageManager.NameNotFoundException e) {
            throw new KakaoParameterException(KakaoParameterException.ERROR_CODE.ORIGIN_APP_INFO_NULL, e.getMessage());
        }
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder(appKey, appVer);
    }

    public void sendMessage(String linkMessage, Context context) throws KakaoParameterException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkMessage));
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (apps == null || apps.isEmpty()) {
            throw new KakaoParameterException(KakaoParameterException.ERROR_CODE.NOT_SUPPORTED_KAKAOTALK,
                    "KakaoTalk is not installed");
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
