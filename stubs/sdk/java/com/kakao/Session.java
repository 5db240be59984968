/*
 * Stand-in for the Kakao SDK v1 class com.kakao.Session, not the Kakao SDK. It keeps the one session of the
 * app in memory; open() signs in the Kakao account set for this machine in accounts.properties (kakao.id,
 * kakao.name) and reports the result to the session callback on the main thread.
 */
package com.kakao;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kakao.exception.KakaoException;

import stubs.MachineAccounts;


public class Session {
    private static Session currentSession;

    private SessionCallback callback;
    // id of the signed-in Kakao user; null while the session is closed
    private String userId;

    private Session() {
    }

    /**
     * Makes the app's session (once) and sets its callback. Returns true only while a cached session is being
     * refreshed; this stand-in keeps no cached token, so it returns false.
     */
    public static boolean initializeSession(Activity activity, SessionCallback callback) {
        if (currentSession == null) {
            currentSession = new Session();
        }
        currentSession.callback = callback;
        return false;
    }

    public static Session getCurrentSession() {
        return currentSession;
    }

    public boolean isOpened() {
        return userId != null;
    }

    /**
     * Signs in this machine's Kakao account; onSessionOpened or onSessionClosed follows on the main thread.
     */
    public void open(AuthType authType) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String id = MachineAccounts.get("kakao.id");
                if (id == null) {
                    userId = null;
                    callback.onSessionClosed(new KakaoException("no Kakao account is set for this machine"));
                } else {
                    userId = id;
                    callback.onSessionOpened();
                }
            }
        });
    }

    String getUserId() {
        return userId;
    }

    void close() {
        userId = null;
    }

}
