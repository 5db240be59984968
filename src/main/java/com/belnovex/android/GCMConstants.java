/*
 * Groups the SDK's shared constants: preference keys, server endpoint URLs, Korean error-message
 * texts and a fixed SDK version string. The static getters and setters pair a context with
 * SPUtility's singleton to read and write the project ID, project token, app key, app secret and
 * device index under the keys declared here. showLog gates logging on a private flag. Endpoint
 * strings are built by concatenating base paths when the class initializes.
 */
package com.belnovex.android;

import android.content.Context;
import android.util.Log;

public class GCMConstants {

    protected static final String GCM_TAG = "GCMService";

    protected static final String pushKey = "GCM_PUSH_RECEIVE";
    protected static final String pushYes = "GCM_YES";
    protected static final String pushNo = "GCM_NO";

    protected static final String pushKey_init = "GCM_PUSH_RECEIVE_INIT";
    protected static final String pushYes_init = "GCM_YES_INIT";

    protected static final String vibKey = "GCM_VIB_RECEIVE";
    protected static final String vibYes = "GCM_VIB_YES";
    protected static final String vibNo = "GCM_VIB_NO";


    /**
     * Preference keys used by the setters and getters below; for example, setProjectID writes
     * under PROJECT_ID and getProjectID reads the same key.
     */
    protected static final String PROJECT_ID = "belnovex_project_id";
    protected static final String PROJECT_TOKEN = "belnovex_project_token";
    protected static final String PROJECT_TOKEN_INDEX = "belnovex_project_token_idx";
    protected static final String APP_KEY = "belnovex_app_key";
    protected static final String PUSH_ENABLE = "belnovex_state";
    protected static final String APP_SECRET = "belnovex_app_secret";

    /**
     * Private key that only getDeviceIDX reads; nothing in this class writes it.
     */
    private static final String TOKEN_IDX = "IDX";
    /**
     * DOMAIN is not final, but URL, BEACON_URL and every endpoint built from them are static
     * finals computed once at class initialization, so a later change to DOMAIN does not reach
     * them.
     */
    protected static String DOMAIN = "https://api.belnovex.com";
    /**
     * Each general endpoint is this base plus a .jsp name; SET_DEVICE, for instance, ends in
     * /rest/v3/setDevice.jsp.
     */
    protected static final String URL = DOMAIN + "/rest/v3/";
    /**
     * Beacon endpoints use their own /rest/beacon/v1/ base instead of URL.
     */
    protected static final String BEACON_URL = DOMAIN + "/rest/beacon/v1/";
    protected static final String SET_DEVICE = URL + "setDevice.jsp";
    protected static final String CHG_DEVICE_TOKEN = URL + "chgDeviceToken.jsp";
    @Deprecated
    protected static final String GET_PUSH_LIST = URL + "getPushList.jsp";
    @Deprecated
    protected static final String GET_PUSH_LIST_PAGE = URL + "getPushListPage.jsp";
    protected static final String GET_PUSH_CONTENT = URL + "getPushContent.jsp";
    protected static final String CHECK_PUSH = URL + "checkPush.jsp";
    protected static final String OPEN_APP = URL + "openApp.jsp";
    protected static final String CLOSE_APP = URL + "closeApp.jsp";
    protected static final String SET_BE_PUSH = URL + "setBePush.jsp";
    protected static final String SET_BE_AD_PUSH = URL + "setBeAdPush.jsp";
    protected static final String GET_DEVICE_INFO = URL + "getDeviceInfo.jsp";
    @Deprecated
    protected static final String ATTACHED_IMAGE = URL + "getPushImg.jsp";
    protected static final String SET_TAG = URL + "setTag.jsp";
    protected static final String REMOVE_TAG = URL + "removeTag.jsp";
    protected static final String REMOVE_ALL_TAG = URL + "removeAllTag.jsp";
    protected static final String GET_TAG_LIST = URL + "getTagList.jsp";
    protected static final String SET_IDENTITY = URL + "setIdentity.jsp";
    protected static final String REMOVE_IDENTITY = URL + "removeIdentity.jsp";
    @Deprecated
    protected static final String GET_APP_INFO = URL + "getAppInfo.jsp";
    protected static final String GET_APP_REPORT = URL + "getAppReport.jsp";
    protected static final String SET_INSTALL_APP = URL + "setInstallApp.jsp";
    protected static final String BE_CONNECTED = URL + "beConnected.jsp";
    protected static final String GET_BEACON_MESSAGE = BEACON_URL + "getBeaconMsg.jsp";
    protected static final String SET_BEACON = BEACON_URL + "setBeacon.jsp";
    protected static final String GET_BEACON_LIST = BEACON_URL + "getBeaconList.jsp";

    /**
     * Built from the same v3 base as the other general endpoints.
     */
    protected static final String RECEIVE_PUSH = URL + "receivePush.jsp";


    //Error
    protected static final String INVALID_APP_KEY = "AppKey 정보가 없거나 잘못되었습니다.";
    /**
     * Error texts, written in Korean, each paired by name with one kind of invalid or missing
     * value, network failure or duplicate registration.
     */
    protected static final String INVALID_SENDER_ID = "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.";
    protected static final String INVALID_SECRET_KEY = "SecretKey 정보가 없거나 잘못되었습니다.";
    protected static final String INVALID_STATE = "상태 값이 유효하지 않습니다.";
    protected static final String INVALID_MESSAGE_ID = "메세지 태그 값이 유효하지 않습니다.";
    protected static final String INVALID_MESSAGE_MODE = "메세지 모드 값이 유효하지 않습니다.";
    protected static final String INVALID_TOKEN = "토근 정보가 없거나 잘못되었습니다.";
    protected static final String INVALID_TAG = "태그 값이 유효하지 않습니다.";
    protected static final String INVALID_IDENTITY = "식별자 값이 유효하지 않습니다.";
    protected static final String INVALID_BEACON_UID = "UID 값이 유효하지 않습니다.";
    protected static final String INVALID_BEACON_MAJOR = "메이저 값이 유효하지 않습니다.";
    protected static final String INVALID_BEACON_MINOR = "마이너 값이 유효하지 않습니다.";
    protected static final String INVALID_BEACON_NUMBER = "비콘 번호가 유효하지 않습니다.";
    protected static final String INVALID_BEACON_NAME = "비콘 이름이 유효하지 않습니다.";
    protected static final String INVALID_LATT = "위도 값이 유효하지 않습니다.";
    protected static final String INVALID_LNGT = "경도 값이 유효하지 않습니다.";
    protected static final String INVALID_IMAGE_URL = "정상적인 이미지 URL이 아닙니다.";
    protected static final String TOKEN_HAS_ALREADY_REG = "이미 등록된 토큰입니다.";
    protected static final String HAS_ALREADY_SETTING = "이미 등록되어 있습니다.";
    protected static final String INVALID_DATA = "데이터 값이 유효하지 않습니다.";
    protected static final String NETWORK_DISCONNECTED = "인터넷이 연결되지 않았습니다.";
    protected static final String UNKNOWN_HOST = "호스트가 유효하지않습니다. 관리지한테 문의바랍니다.";

    /**
     * Returned by getSdkVer as the SDK version string.
     */
    private static final String FINGER_SDK_INT_NAME = "3005";

    //프로젝트 아이디
    protected static void setProjectID(Context context, String projectId) {
        // Each accessor looks up the SPUtility instance for the given context on every call, so no
        // reference to it is cached in this class.
        SPUtility spUtility = SPUtility.getInstance(context);
        spUtility.saveApplicationPreference(PROJECT_ID, projectId);
    }
    /**
     * Returns whatever SPUtility holds under PROJECT_ID, written by setProjectID.
     */
    public static String getProjectID(Context context) {
        SPUtility spUtility = SPUtility.getInstance(context);
        return  spUtility.getApplicationPreference(PROJECT_ID);
    }
    //프로젝트 토큰
    protected static void setProjectToken(Context context, String projectToken) {
        SPUtility spUtility = SPUtility.getInstance(context);
        spUtility.saveApplicationPreference(PROJECT_TOKEN, projectToken);
    }
    public static String getProjectToken(Context context) {
        SPUtility spUtility = SPUtility.getInstance(context);
        return  spUtility.getApplicationPreference(PROJECT_TOKEN);
    }
    //PUSH AppId
    protected static void setPushAppId(Context context, String pushAppKey) {
        SPUtility spUtility = SPUtility.getInstance(context);
        spUtility.saveApplicationPreference(APP_KEY, pushAppKey);
    }

    public static String getPushAppId(Context context) {
        SPUtility spUtility = SPUtility.getInstance(context);
        return  spUtility.getApplicationPreference(APP_KEY);
    }

    /**
     * The secret is saved through the same preference helper as the other values, under
     * APP_SECRET.
     */
    protected static void setPushAppSecretKey(Context context, String pushAppSecretKey) {
        SPUtility spUtility = SPUtility.getInstance(context);
        spUtility.saveApplicationPreference(APP_SECRET, pushAppSecretKey);
    }

    public static String getPushAppSecretKey(Context context) {
        SPUtility spUtility = SPUtility.getInstance(context);
        return  spUtility.getApplicationPreference(APP_SECRET);
    }

    /**
     * Reads under the private TOKEN_IDX key.
     */
    public static String getDeviceIDX(Context context) {
        SPUtility spUtility = SPUtility.getInstance(context);
        return  spUtility.getApplicationPreference(TOKEN_IDX);
    }


    /**
     * The context is ignored; the result is always FINGER_SDK_INT_NAME.
     */
    protected static String getSdkVer(Context context) {
        return FINGER_SDK_INT_NAME;
    }

    /**
     * As initialized to false, showLog writes nothing.
     */
    private static boolean isLogView = false;
    public static void showLog(String log) {
        if(isLogView) {
            // Logs at error level; TAG is declared below but is assigned during class
            // initialization, before any call can reach this line.
            Log.e(TAG, log);
        }
    }

    private static String TAG = "Belnovex Log TAB";

}
