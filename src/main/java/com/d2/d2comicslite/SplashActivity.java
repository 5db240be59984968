/*
 * Runs the launch screen: it captures push or deep-link extras from the starting intent, registers
 * the device and its push tags, fetches a remote JSON patch file, and uses it to set the API and
 * web hosts or to stop for a forced update or maintenance. It then checks the billing inventory,
 * settles purchases still held there, and checks the login session. After a successful session
 * check it chains the gift, coupon and event requests, loads banner items, and finally starts the
 * guide, popup or main screen, passing the push extras on. Each step is started from the previous
 * step's callback rather than in sequence, so the order is onCreate, onPatch, billing setup,
 * CheckSession, doCheckSession, doCheckGift, doCheckCoupon, doCheckMessage, hideSplash,
 * doLoadBannerItem and _hideSplash. Results are written into the shared D2App application object
 * and into shared preferences for later screens to read.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.d2.d2comicslite.util.IabHelper;
import com.d2.d2comicslite.util.IabResult;
import com.d2.d2comicslite.util.Inventory;
import com.d2.d2comicslite.util.Purchase;
import com.facebook.applinks.AppLinkData;
import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 어플 실행시 나오는 스플래시 화면
 */
public class SplashActivity extends Activity implements CheckPatchTack.PatchListener {

    /**
     * Set to this activity in onCreate so that anonymous listeners and dialog builders can reach
     * an Activity context.
     */
    private Context context;
    /**
     * Set by the CheckState onSuccess or onFail callbacks and read in that request's onComplete.
     * Only account_deny is reset at the start of doCheckSession; session_expired and
     * inspecting_server stay true once set for the life of the activity.
     */
    private boolean account_deny = false;
    private boolean session_expired = false;
    private boolean inspecting_server = false;

    // 회원탈퇴관련
    private boolean revoked = false;
    /**
     * Built from the server's error text when CheckState returns code 32, and shown as the message
     * of the withdrawal-cancel dialog.
     */
    private String revokedMsg = null;
    /**
     * Guards the withdrawal-cancel dialog so that only the first press of either button acts;
     * later presses fall through while the request or logout is in progress.
     */
    private boolean revoke_cancel_call = false;

    /*
        push notification associated.
    */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Request code handed to the Play Services error dialog so that its result can be told apart
     * from other activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String EXTRA_MESSAGE = "message";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    GoogleCloudMessaging gcm;
    SharedPreferences prefs;
    /**
     * Holds the stored push registration marker; it is empty when the device has not yet been
     * registered with the push service.
     */
    String regid;
    String SENDER_ID;
    AtomicInteger msgId = new AtomicInteger();

    /**
     * The five push fields default to empty strings rather than null, so the isEmpty checks in
     * _hideSplash work whether or not the launch came from a push or a deep link.
     */
    String push_type = "";
    String push_param = "";
    String webLink = "";
    String message = "";
    String push_idx = "";

    /*
       patch associated.
     */
    String url = "http://image.app.example/patch/check.json";
    /**
     * Created on the main thread in onCreate; it runs the delayed retry and splash steps and
     * carries verification results back to the main thread in doVerify.
     */
    private Handler handler;
    /**
     * Holds one checker per purchase returned by the inventory query; completePurchaseCheck scans
     * it to know when every purchase has been answered.
     */
    List<PurchaseChecker> checkers;
    /**
     * Created in onCreate and disposed and nulled in onDestroy; the billing callbacks test it for
     * null so that they do not touch a disposed helper.
     */
    IabHelper mHelper;

    /**
     * @brief Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only when Play Services reports SUCCESS. A recoverable error shows the
        // system resolution dialog, and an unrecoverable one finishes the activity; both of these
        // return false, so push registration is skipped.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                D2Util.debug("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Any new intent delivered to a running instance closes the splash with the fade
        // transition instead of restarting the startup flow.
        D2Util.debug("onNewIntent");
        super.onNewIntent(intent);
        overridePendingTransition(R.anim.fade, R.anim.hold);
        finish();
    }

    /**
     * 관련된 핸들러나 변수들을 지운다.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears cached files before the billing helper is disposed. Disposing and nulling mHelper
        // makes any billing callback that is still pending take its null branch.
        clearApplicationCache(null);
        D2Util.debug("===========Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * 캐시 디렉토리의 파일들을 재귀적으로 지운다.
     */
    private void clearApplicationCache(File dir) {
        // A null argument means the app's cache directory; recursion passes subdirectories in.
        // Only files are deleted, so empty directories remain. If listFiles returns null, the loop
        // throws a NullPointerException, which the empty catch swallows.
        if (dir == null)
            dir = getCacheDir();
        if (dir == null) return;
        File[] children = dir.listFiles();
        try {
            for (int i = 0; i < children.length; i++)
                if (children[i].isDirectory())
                    clearApplicationCache(children[i]);
                else
                    children[i].delete();
        } catch (Exception e) {
        }
    }

    /**
     * 전달받은 문자열을 디코드한다.
     *
     * @param encodeString 인코드된 문자열
     * @return 디코드된 문자열
     */
    String decode(String encodeString) {
        // Returns null when AES256Cipher throws, because the exception is swallowed and
        // decodeString keeps its initial value.
        String decodeString = null;
        String key = "abcdefghijklmnopqrstuvwxyz123456";
        try {
            decodeString = AES256Cipher.AES_Decode(encodeString, key);
        } catch (Exception e) {
        }
        return decodeString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The billing helper is created before anything else runs so that onPatch can call
        // startSetup on it.
        mHelper = new IabHelper(this);
        mHelper.enableDebugLogging(true);
        context = this;

        handler = new Handler();

        Intent intent = getIntent();
        // Push notifications deliver their data as extras, while deep links deliver it as the
        // intent's data URI; either one starts the capture below.
        Bundle b = intent.getExtras();
        Uri uri = intent.getData();

        if (b != null || uri != null) {
            // Push extras win over a deep link; they are used when either push_type or
            // push_web_link is non-empty, and every other push key falls back to an empty string.
            if (b != null && (b.getString("push_type", "").isEmpty() == false || b.getString("push_web_link", "").isEmpty() == false)) {
                push_type = b.getString("push_type", "");
                push_param = b.getString("push_param", "");
                webLink = b.getString("push_web_link", "");
                message = b.getString("push_message", "");
                push_idx = b.getString("push_idx", "");

                D2Util.debug("splash push_type:" + push_type + "/push_param:" + push_param + "/weblink:" + webLink);
            } else if (uri != null && uri.getQueryParameter("type") != null) {
                // 딥링크인 경우.
                push_type = uri.getQueryParameter("type");
                // A missing param becomes an empty string so that later string handling never sees
                // null.
                if (uri.getQueryParameter("param") != null)
                    push_param = uri.getQueryParameter("param");
                else
                    push_param = "";

                // An idx that is missing or equal to "0" is stored as "0"; any other value is
                // kept, for example idx=15 gives push_idx "15".
                if (uri.getQueryParameter("idx") != null && uri.getQueryParameter("idx").equals("0") == false) {
                    push_idx = uri.getQueryParameter("idx");
                } else {
                    push_idx = "0";
                }
                // A deep link never carries a web link or a message, so both are cleared and only
                // the type, param and idx are forwarded.
                webLink = "";
                message = "";

                D2Util.debug("딥링크splash push_type:" + push_type + "/push_param:" + push_param + "/weblink:" + webLink);

                AppLinkData.fetchDeferredAppLinkData(this,
                        getResources().getString(R.string.facebook_app_id),
                        new AppLinkData.CompletionHandler() {
                            @Override
                            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                            }
                        });
            }
        }

        // The disk cache is initialised before any screen that downloads images can start.
        DownloadManager.initDiskCache(this);

        regid = "";
        // Check device for Play Services APK. If check succeeds, proceed with
        //  push registration.
        if (checkPlayServices()) {
            // The stored value is the "Registered" marker written by the callbacks below; an empty
            // value triggers setDevice.
            regid = D2Util.getRegistrationId(context);

            if (regid.isEmpty()) {
                D2Util.debug("===========================================");
                D2Util.debug("========= 핑거푸시 setDevice 호출 ==========");
                D2Util.debug("===========================================");

                BelnoVexManager belnoVexManager = BelnoVexManager.getInstance(context);
                // The setDevice callbacks arrive later; they do not block postOnCreate, which runs
                // straight after this block.
                belnoVexManager.setDevice(new NetworkUtility.ObjectListener() {

                    @Override
                    public void onError(String code, String message) {
                        // Code 504 is handled as "already registered": the marker is stored and
                        // the tags are set just as on success. Other errors are only logged, so
                        // the next launch tries again.
                        if (code.equals("504")){
                            D2Util.debug("이미 등록되었다는 야그");
                            D2Util.storeRegistrationId(context,"Registered");
                            setPushTag();
                        }
                        D2Util.debug("setDevice onError : code : " + code + ", message : " + message);
                    }

                    @Override
                    public void onComplete(String code, String message, JSONObject objectInfo) {
                        D2Util.debug("===========================================");
                        D2Util.debug("setDevice onComplete : code : " + code + ", message : " + message);
                        D2Util.debug("===========================================");

                        // Storing the marker means later launches take the else branch and only
                        // fill in missing tags.
                        D2Util.storeRegistrationId(context, "Registered");
                        setPushTag();
                    }
                });
            } else {
                D2Util.debug("===========================================");
                D2Util.debug("  Device registration ID : " + regid);
                D2Util.debug("===========================================");
                // The device is already registered, so only tags that have not been stored yet are
                // sent again.
                setPushTag();
            }
        } else {
            D2Util.debug("===========================================");
            D2Util.debug("  No valid Google Play Services APK found.");
            D2Util.debug("===========================================");
        }
        // The patch check runs whether or not Play Services is available; push setup is the only
        // part that depends on it.
        postOnCreate();
    }

    void postOnCreate() {
        // Resets the shared retry budget to 10 attempts; at 500 ms per attempt, nestedPatchReq
        // waits about 5 seconds for the network before it gives up.
        retry = 10;
        if (D2Util.isNetworkStat(context)) {
            // CheckPatchTack fetches the patch JSON and returns it through onPatch, which this
            // activity implements.
            new CheckPatchTack(context).execute(url);
        } else {
            nestedPatchReq();
        }
    }

    /**
     * @brief onPatch
     */
    @Override
    public void onPatch(String value) {
        // A null value skips all host and version handling and goes straight to billing setup, so
        // the hosts keep whatever values D2App already holds.
        if (value != null) {
            D2Util.debug("==================================== ");
            D2Util.debug("========== CDN response ================ ");
            D2Util.debug(value);
            D2Util.debug("==================================== ");
            D2Util.debug("==================================== ");

            try {
                JSONObject jsonObject = new JSONObject(value);
                // Defaults to "1.0" when the key is absent, so a file without it forces no update
                // unless needPatch treats the installed version as older than "1.0".
                String patch_version = jsonObject.optString("android_need_patch", "1.0");
                D2Util.debug("patch_version:" + patch_version);

                // The installed versionName is used both for version comparisons and as the suffix
                // of the per-version host keys.
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                String cur_version = info.versionName;
                D2Util.debug("current version:" + cur_version);

                // 핑거푸시를 위해서 force_update를 구분하기 위한 부분.
                if (D2Util.needPatch(D2Util.getBelnoVexUpdate(), cur_version)) {
                    // Runs when needPatch reports the stored push-update version as behind the
                    // current one. Storing cur_version means that the next launch compares against
                    // the current version, and the logout forces a fresh sign-in after the
                    // upgrade.
                    D2Util.debug("update:" + D2Util.getBelnoVexUpdate());
                    D2Util.storeBelnoVexUpdate(cur_version);
                    ((D2App) getApplicationContext()).logout();
                }

                // host 정보 설정.
                if (((D2App) context.getApplicationContext()).requestType.equals("1")) {
                    ((D2App) context.getApplicationContext()).host = jsonObject.optString("google_play_host_" + cur_version, "appapi7.app.example");
                }

                // A per-version key wins over the generic one; for versionName "2.3",
                // "web_host_2.3" is used when present and non-null, otherwise "web_host". The API
                // host above is only replaced when requestType is "1".
                if (jsonObject.isNull("web_host_" + cur_version) == false) {
                    ((D2App) context.getApplicationContext()).web_host = jsonObject.optString("web_host_" + cur_version, "http://www.app.example");
                } else {
                    ((D2App) context.getApplicationContext()).web_host = jsonObject.optString("web_host", "http://www.app.example");
                }

                D2Util.debug("current host:" + ((D2App) context.getApplicationContext()).host);
                D2Util.debug("current web_host:" + ((D2App) context.getApplicationContext()).web_host);

                // The same needPatch comparison with the installed version first; when it fires,
                // the store dialog is shown and the method returns before billing and session
                // checks.
                if (D2Util.needPatch(cur_version, patch_version)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("업데이트 안내").setMessage("죄송합니다. 반드시 업데이트를 하셔야 서비스 이용이 가능합니다.").setCancelable(false)
                            .setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // A market URI built from this package name opens the app's
                                    // store page; the splash finishes right after, so the old
                                    // version does not continue.
                                    String uri = "market://details?id=" + getPackageName();
                                    intent.setData(Uri.parse(uri));
                                    startActivity(intent);
                                    finish();
                                }
                            }).setNegativeButton("APP 종료", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
                    AlertDialog dialog1 = builder.create();
                    dialog1.setIcon(R.drawable.icon);
                    dialog1.show();
                    // Returning here leaves the flow waiting on the dialog; both buttons finish
                    // the activity, so no later step runs.
                    return;
                } else {
                    // Maintenance is only checked when no forced update is needed; its dialog also
                    // returns before billing and finishes on confirm.
                    boolean under_maintenance = jsonObject.optBoolean("under_maintenance", false);
                    if (under_maintenance) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                        dlg.setTitle("안내");
                        dlg.setCancelable(false);
                        dlg.setMessage("서버 점검중입니다.");
                        dlg.setIcon(R.drawable.icon);
                        dlg.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        dlg.show();
                        return;
                    }
                }
            } catch (JSONException e) {
                ((D2App) context.getApplicationContext()).showAlert(context, "json exception", "CDN patch json\n" + e.toString());
            } catch (Exception e) {
                ((D2App) context.getApplicationContext()).showAlert(context, "exception", e.toString());
            }
        }

        // Reached when value is null, when parsing failed (the alert is shown but the flow
        // continues), or when neither an update nor maintenance stopped it.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A setup failure, or a helper that was disposed meanwhile, still moves on to the
                // session check, so billing problems never block the launch.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    D2Util.debug("Problem setting up in-app billing: " + result);
                    CheckSession();
                    return;
                } else if (mHelper == null) {
                    CheckSession();
                    return;
                }

            /*
             * 미처리건 전송하여 보내지지 않은 것을 확인하고, 젬을 지급한다.
             */
                mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        // The same pattern applies here: a disposed helper or a failed query skips
                        // purchase handling and continues to CheckSession.
                        if (mHelper == null) {
                            CheckSession();
                            return;
                        } else if (result.isFailure()) {
                            CheckSession();
                            D2Util.debug("Failed to query inventory: " + result);
                            return;
                        }

                        // Each purchase the inventory still holds is one that the verification
                        // below must settle.
                        List<Purchase> array = inventory.getAllPurchases();
                        // All checkers are built before any verification starts, so
                        // completePurchaseCheck always scans the full list; results are posted
                        // back through the handler and arrive later.
                        checkers = new ArrayList<PurchaseChecker>();

                        for (int i = 0; i < array.size(); i++) {
                            final PurchaseChecker checker = new PurchaseChecker(array.get(i));
                            checkers.add(checker);
                        }

                        for (int i = 0; i < checkers.size(); i++) {
                            final PurchaseChecker checker = checkers.get(i);
                            final Purchase coinPurchase = checker.purchase;

                            D2Util.debug("영수증 처리 안한것 처리 검증 요청................." + coinPurchase.getSku());
                            // Code 0 (verified) and code 61 (already processed by the server) both
                            // consume the purchase; codes 62, 63 and anything else, including the
                            // 600, -1 and 700 codes that doVerify makes itself, only mark the
                            // checker without consuming.
                            doVerify(coinPurchase, new ShopActivity.OnVerifyListener() {
                                @Override
                                public void onComplete(int returnCode, String message, String body, Purchase purchase) {
                                    if (returnCode == 0) // 정상
                                    {
                                        D2Util.debug("영수증 처리 안한것 서버 검증 성공........." + purchase.getSku());
                                        // 서버 검증이 성공한 경우 컨슘을 호출해 준다.
                                        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                // The checker is marked only after consumption
                                                // finishes, so CheckSession cannot start while a
                                                // consume is still in progress; the consume result
                                                // itself is not inspected.
                                                checker.checked = true;
                                                completePurchaseCheck(); // complete Purchase check.
                                            }
                                        });

                                    } else if (returnCode == 61) // 이미 검증 처리
                                    {
                                        D2Util.debug("61 - 서버 검증 및 처리가 이미 되었음!");
                                        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                checker.checked = true;
                                                completePurchaseCheck(); // complete Purchase check.
                                            }
                                        });
                                    } else if (returnCode == 62) {
                                        D2Util.debug("62 - 서버 검증 실패! - " + message);
                                        checker.checked = true;
                                        completePurchaseCheck();
                                    } else if (returnCode == 63) {
                                        D2Util.debug("63 - 서버 검증 실패! - " + message);
                                        checker.checked = true;
                                        completePurchaseCheck();
                                    } else {
                                        D2Util.debug("서버 검증 실패! - " + message);
                                        checker.checked = true;
                                        completePurchaseCheck();
                                    }
                                }
                            });
                        }

                        // With an empty inventory no verify callback will ever call
                        // completePurchaseCheck, so the session check has to be started here
                        // directly.
                        if (array.size() == 0) {
                            CheckSession();
                        }
                        D2Util.debug("=============Query inventory was successful.");
                    }
                });
                D2Util.debug("===========IabHelper Setup finished.===========");
            }
        });
    }

    /**
     * Proceeds only when every checker is marked. With three purchases, the first two results each
     * find an unmarked checker and stop; the third finds none, clears the list, and calls
     * CheckSession exactly once.
     */
    void completePurchaseCheck() {
        boolean comlete = true;
        for (int i = 0; i < checkers.size(); i++) {
            PurchaseChecker checker = checkers.get(i);
            if (!checker.checked) {
                comlete = false;
                break;
            }
        }

        if (comlete) {
            checkers.clear();
            CheckSession();
        }
    }

    /**
     * A retry budget shared by nestedPatchReq and nested; only postOnCreate resets it, so whatever
     * the patch retries used is no longer available to nested.
     */
    int retry = 10;

    /**
     * Polls the network state every 500 ms, spending one unit of retry per poll; as soon as the
     * network is up the patch fetch starts, and after the budget runs out a dialog closes the
     * splash.
     */
    void nestedPatchReq() {
        if (retry > 0) {
            D2Util.debug("네크워크 상태 재확인..............");
            retry--;
            // Each poll is scheduled through the handler instead of looping, so the main thread
            // stays free between checks.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (D2Util.isNetworkStat(context)) {
                        new CheckPatchTack(context).execute(url);
                    } else {
                        nestedPatchReq();
                    }
                }
            }, 500);
        } else {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            dlg.setTitle("네트워크 오류");
            dlg.setMessage("네트워크 상태를 확인해 주십시요.");
            dlg.setIcon(R.drawable.icon);
            dlg.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    finish();
                }
            });
            // The dialog is skipped when the activity is already finishing, because it could not
            // be shown on a closing window.
            if (!isFinishing()) dlg.show();
        }
    }

    /**
     * The same polling as nestedPatchReq, but it resumes with doCheckSession and shows its closing
     * dialog without the isFinishing check.
     */
    void nested() {
        if (retry > 0) {
            D2Util.debug("네크워크 상태 재확인..............");
            retry--;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (D2Util.isNetworkStat(context)) {
                        doCheckSession();
                    } else {
                        nested();
                    }
                }
            }, 500);
        } else {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            dlg.setTitle("네트워크 오류");
            dlg.setMessage("네트워크 상태를 확인해 주십시요.");
            dlg.setIcon(R.drawable.icon);
            dlg.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    finish();
                }
            });
            dlg.show();
        }
    }

    /*
        자동로그인 상태이면 세션과 기기를 검사하고
        그렇지 않으면 그냥 SplashActivity를 종료해 준다.
     */
    void CheckSession() {
        // auto_login defaults to true when it was never stored, so a fresh install takes the
        // session path.
        SharedPreferences pref = getSharedPreferences("IdPw", 0);
        boolean auto_login = pref.getBoolean("auto_login", true);
        if (auto_login == true) {
            // The cookie value "undefined" means there is no logged-in session: the server check
            // is skipped and the banner step starts after a 2-second delay, which keeps the splash
            // visible.
            if (((D2App) getApplicationContext()).getCookie().equals("undefined")) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideSplash();
                    }
                }, 2000);
            } else {
                // With a cookie present the server decides whether the session is valid, whether
                // the account is suspended or withdrawing, and whether the server is under
                // maintenance.
                doCheckSession();
            }
        } else {
            ((D2App) getApplicationContext()).logout();
            // When auto login is off, the session is logged out locally and the splash continues
            // after the same 2-second delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSplash();
                }
            }, 2000);
        }
    }

    @Override
    protected void onResume() {
        // Turns off the transition animation when the splash comes back to the foreground.
        overridePendingTransition(0, 0);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 배너 정보를 불러온 후 다음 화면으로 넘어간다.
     */

    void hideSplash() {
        // The banner list must load first; the banner request's onComplete calls _hideSplash,
        // which leaves the splash.
        doLoadBannerItem(((D2App) getApplicationContext()).requestType);
    }

    void _hideSplash() {
        // Reads the GL texture limit before any image screen opens; the setter keeps the existing
        // limit when the query yields 0.
        setTextureSize(); // 텍스쳐 사이즈 구하기

        SharedPreferences pref = getSharedPreferences("Guide", 0);
        // The guide flag defaults to true, so a fresh install sees the guide once; it is set to
        // false before the guide starts, and the push extras are not passed to the guide.
        boolean guide = pref.getBoolean("_guide", true);

        if (guide) {
            // 가이드가 true면 가이드 화면을 띄워줌. 설정값 변경
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("_guide", false);
            // commit writes synchronously, so the flag is saved before the next activity starts.
            edit.commit();

            Intent main = new Intent(getApplicationContext(), FirstGuideActivity.class);
            startActivity(main);
        } else {
            pref = getSharedPreferences("Dobira", 0);
            // skip_popup only holds until the stored time: a time of 0, or a time that has already
            // passed, turns the skip off and the popup is shown again.
            boolean dobira_skip = pref.getBoolean("skip_popup", false);
            if (dobira_skip) {
                long time = pref.getLong("time", 0);
                if (time == 0) {
                    dobira_skip = false;
                } else {
                    Date endDate = new Date(time); // 얘가 저장된 날짜.
                    Date now = new Date(System.currentTimeMillis());

                    if (now.after(endDate)) {
                        dobira_skip = false;
                    }
                }
            }


            if (dobira_skip) {
                Intent main = new Intent(getApplicationContext(), MainActivity.class);
                // push로 넘어온 경우라면.
                if (push_type.isEmpty() == false || webLink.isEmpty() == false) {
                    // The same five keys that onCreate reads are forwarded, so the next screen can
                    // handle the push or deep link with the same key names.
                    Bundle b = new Bundle();
                    b.putString("push_type", push_type);
                    b.putString("push_param", push_param);
                    b.putString("push_web_link", webLink);
                    b.putString("push_message", message);
                    b.putString("push_idx", push_idx);
                    main.putExtras(b);
                }
                startActivity(main);
            } else {
                // 팝업 스킵이 아닌경우 팝업 화면을 띄워줌
                Intent popup = new Intent(getApplicationContext(), PopupActivity.class);
                // push로 넘어온 경우라면.
                if (push_type.isEmpty() == false || webLink.isEmpty() == false) {
                    Bundle b = new Bundle();
                    b.putString("push_type", push_type);
                    b.putString("push_param", push_param);
                    b.putString("push_web_link", webLink);
                    b.putString("push_message", message);
                    b.putString("push_idx", push_idx);
                    popup.putExtras(b);
                }
                startActivity(popup);
            }
        }
        // The splash finishes after starting the next screen, so Back does not return to it.
        overridePendingTransition(R.anim.fade, R.anim.hold);
        finish();
    }

    /**
     * 세션 체크를 해서 상태에 따라 안내창을 띄우거나 다음 단계를 진행한다.
     */

    void doCheckSession() {
        // Only this flag is reset before the request, because CheckState code 55 can arrive
        // through either onSuccess or onFail.
        account_deny = false;

        boolean cipher = true;
        boolean send_param = true;
        String function = "/api/CheckState";
        // The D2Thread arguments are the activity, a new handler, encryption on, the GET method,
        // the API path and a final flag also used in the other GET calls.
        D2Thread apiThread = new D2Thread(this, new Handler(), cipher, D2Thread.HttpMethod.GET, function, true);
        // send_param collects the results of only the first two addParameter calls; if either
        // fails, the request is not started and the developer alert path below runs.
        send_param &= apiThread.addParameter("checkServer", "1");
        send_param &= apiThread.addParameter("deviceID", D2Util.getDeviceSerialNumber());
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String body) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(body);
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doCheckSession();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean error, String error_msg) {
                // These branches rely on onSuccess or onFail having set the flags before
                // onComplete runs. Withdrawal comes first, then maintenance, expiry and
                // suspension; only a session with no flag set goes on to doCheckGift.
                if (error == false) {
                    if (revoked) {
                        // Reset each time the dialog is built, so a dialog that is shown again
                        // after a retry accepts one press once more.
                        revoke_cancel_call = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("회원탈퇴 철회 안내").setMessage(revokedMsg).setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (revoke_cancel_call == false) {
                                    revoke_cancel_call = true;
                                    // Confirming cancels the pending withdrawal on the server;
                                    // doCancelRevoke dismisses this dialog when its request
                                    // finishes.
                                    doCancelRevoke(dialog);
                                }
                            }
                        }).setNegativeButton("취소", new DialogInterface.OnClickListener() { // 로그아웃 처리를 한다.
                            // Declining keeps the withdrawal: the user is logged out and the
                            // splash continues as a guest.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (revoke_cancel_call == false) {
                                    revoke_cancel_call = true;
                                    ((D2App) getApplicationContext()).logout();
                                    hideSplash();
                                    dialog.cancel();
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else if (inspecting_server) {
                        // Maintenance ends the launch: the only button finishes the activity.
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("서버 점검중입니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        alert.show();
                    } else if (session_expired) {
                        ((D2App) context.getApplicationContext()).logout();
                        ((D2App) context.getApplicationContext()).showAlert(context, "알림", "세션만료!");

                        // An expired session is logged out and the alert shown, then the flow
                        // continues as logged out, skipping the gift, coupon and event steps.
                        hideSplash();
                    } else if (account_deny) { // 정지 메시지를 보여주고, 로그아웃 처리한다.
                        // 만 14세 미만 정지 관련 처리.
                        ((D2App) getApplicationContext()).logout();

                        // A suspended account is logged out first; the splash continues only after
                        // the user confirms the notice.
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("회원계정 정지 안내");
                        String msg = "회원님의 계정은 만 14세 미만 아동 회원으로 확인되어\n";
                        msg += "법정대리인 동의절차를 진행하신 후 정상적인 서비스 이용이 가능합니다.\n";
                        msg += "14일 이내 법정대리인 동의절차를 진행해주신 후 서비스 이용을 해주세요.\n\n";
                        msg += "기타 문의하실 내역이 있으시면\n";
                        msg += "예제앱 고객센터(help@app.example)로 문의해 주시기 바랍니다.\n";

                        alert.setMessage(msg);
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                hideSplash();
                            }
                        });
                        alert.show();
                    } else {
                        // A valid session continues with the gift request, which starts the gift,
                        // coupon and event chain.
                        doCheckGift();
                    }
                } else {
                    // A request error skips every status check and goes straight to the banner
                    // step.
                    hideSplash();
                }
            }

            @Override
            public void onSuccess(int returnCode, String error, String body, HttpResponse response) {
                // Code 32 carries the request date after a '|' in the error text; its first 10
                // characters form the date in the message, so "text|YYYY-MM-DD hh:mm" yields
                // "YYYY-MM-DD".
                if (returnCode == 32) {
                    // 회원 탈퇴 진행 중인 상태.
                    revoked = true;
                    D2Util.debug(error);

                    String[] strings = error.split("\\|");
                    revokedMsg = "회원탈퇴 신청을 해지하시겠습니까?\n";
                    revokedMsg += "(회원탈퇴 신청 일시:" + strings[1].substring(0, 10) + ")";
                } else if (returnCode == 55) {
                    account_deny = true;// 정지 메시지 창을 띄워주고, 강제 로그아웃 처리해 준다.
                } else {
                    // Any other code counts as an active session, and the profile and balance
                    // fields are copied from the body into D2App.
                    revoked = false;

                    try {
                        JSONObject jsonObject = new JSONObject(body);

                        if (jsonObject.isNull("email") == false) {
                            String email = jsonObject.optString("email");
                            ((D2App) getApplicationContext()).setEmail(email);
                        }

                        if (jsonObject.isNull("birthDay") == false) {
                            try {
                                String d = jsonObject.optString("birthDay");

                                // DateFormat.parse reads only the leading date and ignores
                                // trailing text, so a value such as "YYYY-MM-DDThh:mm:ss" is
                                // stored as "YYYY-MM-DD"; an unparseable value is logged and
                                // skipped.
                                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                                Date tempDate = sdFormat.parse(d);

                                ((D2App) getApplicationContext()).setBirthday(sdFormat.format(tempDate));
                            } catch (ParseException ex) {
                                ex.printStackTrace();
                            }
                        }

                        SharedPreferences pref = getSharedPreferences("IdPw", 0);
                        // The stored user type, defaulting to "D", is used unless the server sends
                        // userType; the value is passed to login below.
                        String user_gubun = pref.getString("key_user_gubun", "D"); // 유저 구분 정보
                        if (jsonObject.isNull("userType") == false) user_gubun = jsonObject.optString("userType");

                        JSONObject balance = jsonObject.optJSONObject("userBalance");
                        // Balances are copied only when userBalance is a real object; each missing
                        // field becomes 0.
                        if (balance != null && jsonObject.isNull("userBalance") == false) {
                            int coin = balance.optInt("Coin", 0);
                            int event_coin = balance.optInt("eventCoin", 0);
                            int point = balance.optInt("Point", 0);

                            ((D2App) getApplicationContext()).setCoin(coin);
                            ((D2App) getApplicationContext()).setEventCoin(event_coin);
                            ((D2App) getApplicationContext()).setPoint(point);
                        }

                        if (jsonObject.isNull("eventUserIdx") == false) {
                            ((D2App) getApplicationContext()).eventUserIdx = jsonObject.optString("eventUserIdx");
                            D2Util.debug("eventUserIdx:" + ((D2App) getApplicationContext()).eventUserIdx);

                            // 핑거푸시 아이디가 없을경우 eventUserIdx 값으로 설정한다.
                            String belnoVexId = D2Util.getBelnoVexRegistrationId();
                            // When no push id is stored yet, the server's eventUserIdx is used as
                            // the push id.
                            if (belnoVexId.isEmpty()){
                                D2Util.setBelnoVexId(((D2App) getApplicationContext()).eventUserIdx);
                            }
                        }

                        ((D2App) getApplicationContext()).login(user_gubun);
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json exception", "/api/CheckState\n" + e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String error, String body) {
                // Codes 38, 13 and 55 only set flags for onComplete to act on; codes 33 and 48
                // show alerts without changing the flow; any other code shows the error text with
                // the body appended.
                if (returnCode == 33) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림"); // 잠시 여기서 문자열 상수로 선언함... 나중에 문자열 리소스 정리할때는 이 부분은 문제가 될 수 있다.
                    alert.setMessage("탈퇴회원 입니다.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                } else if (returnCode == 38) {
                    session_expired = true;
                } else if (returnCode == 48) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "알림", "허용한 디바이스를 초과하였습니다.");
                } else if (returnCode == 13) // 서버 점검
                    inspecting_server = true;
                else if (returnCode == 55) account_deny = true;
                else {
                    if (body != null) error += "\n" + body;
                    ((D2App) context.getApplicationContext()).showAlert(context, "에러", error);
                }
            }
        });

        // When showAlert returns false, the flow continues to the banner step; otherwise it waits
        // on the alert.
        if (send_param)
            apiThread.start();
        else if (((D2App) context.getApplicationContext()).showAlert(context, "개발자 에러", function + " - 파라미터 세팅이 이상하다.") == false) {
            hideSplash();
        }
    }

    // 회원 탈퇴 신청을 철회한다.
    void doCancelRevoke(final DialogInterface dialog) {
        // Sends a DELETE to cancel the pending withdrawal; on success the confirm button closes
        // both dialogs and runs the session check again, and this time the server's answer decides
        // the flow.
        boolean cipher = true;
        String function = "/api/My/RemoveAccountCancel";
        D2Thread apiThread = new D2Thread(this, new Handler(), cipher, D2Thread.HttpMethod.DELETE, function, false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String body) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알 림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doCancelRevoke(dialog);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean error, String error_msg) {
                // Errors are reported here; onSuccess and onFail handle the rest of the flow.
                if (error) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", error_msg);
                }
            }

            @Override
            public void onSuccess(int returnCode, String error, String body, HttpResponse response) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("회원탈퇴 철회 확인");
                alert.setMessage("회원탈퇴 신청이 철회되었습니다.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface alert_dialog, int which) {
                        alert_dialog.dismiss();
                        dialog.dismiss();
                        doCheckSession();
                    }
                });
                alert.show();
            }

            @Override
            public void onFail(int returnCode, String error, String body) {
                // A failed cancel closes the withdrawal dialog, shows the server error, and
                // continues to the banner step.
                dialog.dismiss();
                if (body != null) error += "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "에러", error);

                hideSplash();
            }
        });
        apiThread.start();
    }

    // 회원 탈퇴 api
    void doRevoke(final String email, final String pw) {
        // POSTs the account email and password to request withdrawal; network trouble offers a
        // retry with the same values, and failures are shown as alerts.
        boolean cipher = true;
        String function = "/api/RemoveAccount";
        D2Thread apiThread = new D2Thread(this, new Handler(), cipher, D2Thread.HttpMethod.POST, function, false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

        apiThread.addParameter("email", email);
        apiThread.addParameter("password", pw);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String body) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doRevoke(email, pw);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean error, String error_msg) {
                if (error) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", error_msg);
                }
            }

            @Override
            public void onSuccess(int returnCode, String error, String body, HttpResponse response) {
            }

            @Override
            public void onFail(int returnCode, String error, String body) {
                if (body != null) error += "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "에러", error);
            }
        });
        apiThread.start();
    }

    /**
     * Fetches the login gifts and appends each one to D2App.gifts, which is not cleared here; the
     * chain moves to the coupon step whatever the outcome.
     */
    void doCheckGift() {
        boolean cipher = true;
        String function = "/api/Coupon/LoginGift";
        D2Thread apiThread = new D2Thread(this, new Handler(), cipher, D2Thread.HttpMethod.GET, function, true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String body) {
                // Both network trouble and completion go on to the coupon step, so a failed gift
                // request never blocks the launch.
                doCheckCoupon();
            }

            @Override
            public void onComplete(boolean error, String error_msg) {
                doCheckCoupon();
            }

            @Override
            public void onSuccess(int returnCode, String error, String body, HttpResponse response) {
                try {
                    if (body != null) {
                        JSONArray array = new JSONArray(body);

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);

                            Gift gift = D2Util.giftParse(obj);
                            ((D2App) context.getApplicationContext()).gifts.add(gift);
                        }
                    }
                } catch (JSONException e) {
                    ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                }
            }

            @Override
            public void onFail(int returnCode, String error, String body) {
                if (body != null) error += "\n" + body;
                D2Util.debug(error);
            }
        });
        apiThread.start();
    }

    /**
     * Requests the user's coupon list with isUse 99, page 1 and a page size of 1000 in a single
     * call, then moves to the event step whatever the outcome.
     */
    void doCheckCoupon() {
        boolean cipher = true;
        String function = "/api/My/CouponList";
        D2Thread apiThread = new D2Thread(this, new Handler(), cipher, D2Thread.HttpMethod.GET, function, true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("isUse", "99");
        apiThread.addParameter("curPage", "1");
        apiThread.addParameter("pageSize", "1000");

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String body) {
                doCheckMessage();
            }

            @Override
            public void onComplete(boolean error, String error_msg) {
                doCheckMessage();
            }

            @Override
            public void onSuccess(int returnCode, String error, String body, HttpResponse response) {
                // All three coupon collections are cleared before parsing, so they hold only this
                // response; when body is null, they stay empty.
                List<Coupon> list = ((D2App) getApplicationContext()).coupons;
                list.clear();

                ((D2App) getApplicationContext()).couponMap.clear();
                ((D2App) getApplicationContext()).couponIdMap.clear();
                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        JSONArray array = jsonObject.optJSONArray("Contents");

                        if (array != null && jsonObject.isNull("Contents") == false) {

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);

                                Coupon coupon = D2Util.couponParse(obj);
                                list.add(coupon);

                                // by index (push 할때 idx만 가지고 있기 때문에 체크해야 할 때 idx 만 가져오기 위해서.)
                                ((D2App) getApplicationContext()).couponIdMap.put("" + coupon.index, coupon);

                                // 같은 만화의 쿠폰이 여러개면 Container 로 묶는다.
                                Coupon old = ((D2App) getApplicationContext()).couponMap.get("" + coupon.comic_index);
                                // The first coupon for a comic is stored directly. A second one
                                // replaces it with a container that holds both, and later ones are
                                // appended: coupons A, B and C for comic 7 leave key "7" pointing
                                // to a container [A, B, C].
                                if (old == null) {
                                    ((D2App) getApplicationContext()).couponMap.put("" + coupon.comic_index, coupon);
                                } else {
                                    if (old.is_container) {
                                        old.list.add(coupon);
                                    } else {
                                        ((D2App) getApplicationContext()).couponMap.remove("" + coupon.comic_index);

                                        Coupon container = new Coupon();
                                        container.is_container = true;
                                        container.list = new ArrayList<Coupon>();

                                        container.list.add(old);
                                        container.list.add(coupon);

                                        ((D2App) getApplicationContext()).couponMap.put("" + coupon.comic_index, container);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String error, String body) {
                if (body != null) error += "\n" + body;
                D2Util.debug(error);
            }
        });
        apiThread.start();
    }

    /**
     * Set by the event request's onSuccess so that its onComplete does not also call hideSplash
     * while the event dialog is open.
     */
    boolean check_point = false;

    void doCheckMessage() {
        // Cleared before each request; a failed or empty event response leaves it false, and
        // onComplete continues the flow.
        check_point = false;
        String param1 = "1";

        boolean cipher = true;
        D2Thread apiThread = new D2Thread(this, new Handler(), cipher, D2Thread.HttpMethod.POST, "/api/Event", true);
        // requestType is fixed to "1" here, unlike the other calls, which send D2App.requestType.
        apiThread.addParameter("requestType", param1);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String body) {
                // Network trouble skips the event step and goes on to banners.
                hideSplash();
            }

            @Override
            public void onComplete(boolean error, String error_msg) {
                // The flow continues here only when no event dialog was shown; otherwise the
                // dialog's button runs doCheckSession2, which continues.
                if (check_point == false) {
                    hideSplash();
                }

                if (error) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", error_msg);
                }
            }

            @Override
            public void onSuccess(int returnCode, String error, String body, HttpResponse response) {
                // The event message is the error text; after the user confirms it, doCheckSession2
                // refreshes the balance, which the event may have changed.
                check_point = true;
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage(error);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doCheckSession2();
                    }
                });
                alert.show();
            }

            @Override
            public void onFail(int returnCode, String error, String body) {
                D2Util.debug(error);
            }
        });
        apiThread.start();
    }

    /**
     * Repeats the CheckState request only to refresh the coin, event coin and point balances; its
     * onComplete continues to the banner step.
     */
    void doCheckSession2() {
        boolean cipher = true;
        boolean send_param = true;
        D2Thread apiThread = new D2Thread(this, new Handler(), cipher, D2Thread.HttpMethod.GET, "/api/CheckState", true);
        send_param &= apiThread.addParameter("checkServer", "1");
        send_param &= apiThread.addParameter("deviceID", D2Util.getDeviceSerialNumber());
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String body) {
                hideSplash();
            }

            @Override
            public void onComplete(boolean error, String error_msg) {
                // hideSplash runs whether or not the request failed, so the balance refresh never
                // holds up the launch.
                hideSplash();

                if (error) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", error_msg);
                }
            }

            @Override
            public void onSuccess(int returnCode, String error, String body, HttpResponse response) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    JSONObject balance = jsonObject.optJSONObject("userBalance");

                    // 받아온 젬 정보를 갱신해 준다.
                    if (balance != null && jsonObject.isNull("userBalance") == false) {
                        int coin = balance.optInt("Coin", 0);
                        int event_coin = balance.optInt("eventCoin", 0);
                        int point = balance.optInt("Point", 0);

                        ((D2App) getApplicationContext()).setCoin(coin);
                        ((D2App) getApplicationContext()).setEventCoin(event_coin);
                        ((D2App) getApplicationContext()).setPoint(point);
                    }
                } catch (JSONException e) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "json exception", "/api/CheckState\n" + e.toString());
                }
            }

            @Override
            public void onFail(int returnCode, String error, String body) {
                D2Util.debug(error);
            }
        });

        if (send_param)
            apiThread.start();
    }

    /**
     * 최대 텍스쳐 사이즈를 구해서 사이즈 정보로 업데이트 해준다.
     */
    void setTextureSize() {
        // Reads GL_MAX_TEXTURE_SIZE into a one-element array; DownloadManager.MAX_TEXTURE_SIZE
        // keeps its previous value unless the query returns a positive size.
        int[] maxTextureSize = new int[1];

        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        D2Util.debug("maxTextureSize:" + maxTextureSize[0]);

        if (maxTextureSize[0] > 0) {
            DownloadManager.MAX_TEXTURE_SIZE = maxTextureSize[0];
        }
    }

    /**
     * to Server Verify Api call
     *
     * @param onVerifyListener : 검증 결과를 돌려줄 리스너
     */
    void doVerify(final Purchase purchase, final ShopActivity.OnVerifyListener onVerifyListener) {
        // Sends the purchase for server verification. Every outcome is posted to the main-thread
        // handler before the listener runs: code 600 for network trouble, -1 for a request error,
        // and 700 when building the request throws; otherwise the server's own code is passed on.
        try {
            // 영수증 검증 과정.
            String payload = URLEncoder.encode(purchase.getDeveloperPayload(), "utf-8");
            // All three purchase fields are URL-encoded before they are added; URLEncoder.encode
            // throws on a null field, which lands in the catch below and reports code 700.
            String signature = URLEncoder.encode(purchase.getSignature(), "utf-8");
            String data = URLEncoder.encode(purchase.getOriginalJson(), "utf-8");

            boolean cipher = true;
            D2Thread apiThread = new D2Thread(this, handler, cipher, D2Thread.HttpMethod.POST, "/api/ReceiptVerify/ReceiptVerify", true);
            apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
            apiThread.addParameter("VerifyIdx", payload);
            apiThread.addParameter("signature", signature);
            apiThread.addParameter("data", data);

            apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String body) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            onVerifyListener.onComplete(600, "", "", purchase);
                        }
                    });
                }

                @Override
                public void onComplete(boolean error, String error_msg) {
                    // Only errors are reported from onComplete, because onSuccess or onFail
                    // already delivered a result; this keeps the listener from being called twice
                    // for one request.
                    if (error) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                onVerifyListener.onComplete(-1, "", "", purchase);
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(final int returnCode, final String error, final String body, HttpResponse response) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            onVerifyListener.onComplete(returnCode, error, body, purchase);
                        }
                    });
                }

                @Override
                public void onFail(final int returnCode, final String error, final String body) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onVerifyListener.onComplete(returnCode, error, body, purchase);
                        }
                    });
                }
            });
            apiThread.start();
        } catch (Exception e) {
            D2Util.debug("doVerify URLEncoder exception:" + e.toString());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    onVerifyListener.onComplete(700, "", "", purchase);
                }
            });
        }
    }

    /*
       핑거푸시 태그를 등록한다.
     */
    void setPushTag() {
        // 저장된 태그정보가 없는 태그만 등록한다.
        String pushTag = D2Util.getBelnoVexPushTag();
        // Only tags with no stored value are sent; each value is stored only after its request
        // succeeds, so a failed tag is sent again on the next launch.
        String noticeTag = D2Util.getBelnoVexNoticeTag();
        String alarmTag = D2Util.getBelnoVexAlarmTag();

        if (pushTag.isEmpty())
            setTagPush();
        if (noticeTag.isEmpty())
            setTagNotice();
        if (alarmTag.isEmpty())
            setTagAlarm();
    }

    /**
     *  tag value = general_push
     */
    void setTagPush() {
        // Registers the device under the general_push tag and stores the tag value on success;
        // errors are only logged.
        BelnoVexManager belnoVexManager = BelnoVexManager.getInstance(context);
        belnoVexManager.setTag("general_push", new NetworkUtility.ObjectListener() {

            @Override
            public void onError(String code, String message) {
                D2Util.debug("setTag onError : code : " + code + ", message : " + message);
            }

            @Override
            public void onComplete(String code, String message, JSONObject objectInfo) {
                D2Util.debug("setTag onComplete : code : " + code + ", message : " + message);
                D2Util.storeBelnoVexPushTag("general_push");
            }
        });
    }

    /**
     *  tag value = notice_push
     */
    void setTagNotice() {
        // Registers the device under the notice_push tag and stores it on success so that
        // setPushTag skips it next time.
        BelnoVexManager belnoVexManager = BelnoVexManager.getInstance(context);
        belnoVexManager.setTag("notice_push", new NetworkUtility.ObjectListener() {

            @Override
            public void onError(String code, String message) {
                D2Util.debug("setTag onError : code : " + code + ", message : " + message);
            }

            @Override
            public void onComplete(String code, String message, JSONObject objectInfo) {
                D2Util.debug("setTag onComplete : code : " + code + ", message : " + message);
                D2Util.storeBelnoVexNoticeTag("notice_push");
            }
        });
    }

    /**
     *  tag value = alarm_push
     */
    void setTagAlarm() {
        // Registers the device under the alarm_push tag and stores it on success; on error nothing
        // is stored, so the next launch retries.
        BelnoVexManager belnoVexManager = BelnoVexManager.getInstance(context);
        belnoVexManager.setTag("alarm_push", new NetworkUtility.ObjectListener() {

            @Override
            public void onError(String code, String message) {
                D2Util.debug("setTag onError : code : " + code + ", message : " + message);
            }

            @Override
            public void onComplete(String code, String message, JSONObject objectInfo) {
                D2Util.debug("setTag onComplete : code : " + code + ", message : " + message);
                D2Util.storeBelnoVexAlarmTag("alarm_push");
            }
        });
    }

    /**
     * doLoadBannerItem
     *
     * @param viewType : requestType
     */
    public void doLoadBannerItem(String viewType) {
        // isAdult is always sent as "false". Success leads to _hideSplash from onComplete; a
        // request error only shows an alert, so the splash stays on screen.
        String isAdult = "false";
        boolean cipher = true;
        D2Thread apiThread = new D2Thread(context, handler, cipher, D2Thread.HttpMethod.GET, "/api/Banner/MainBannerList", true);
        apiThread.addParameter("requestType", viewType);
        apiThread.addParameter("isAdult", isAdult);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(final String body) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retrying re-sends the same request type; the splash stays until a
                        // request completes without error.
                        doLoadBannerItem(viewType); // 네트워크 상태 불량으로 다시 시도하도록 하기.
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean error, String error_msg) {
                if (error == false) {
                    _hideSplash();
                } else {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", error_msg);
                }
            }

            @Override
            public void onSuccess(int returnCode, String error, String body, HttpResponse response) {
                // The banner list is cleared only when a body arrived, so a null body keeps the
                // banners loaded earlier.
                if (body != null) {
                    try {
                        ((D2App) context.getApplicationContext()).bannerItems.clear();

                        JSONArray array = new JSONArray(body);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);

                            BannerItem item = new BannerItem();

                            if (obj.isNull("link") == false) {
                                item.url = obj.optString("link");
                            }
                            if (obj.isNull("linkOption1") == false) {
                                try {
                                    // A linkOption value that is not a number is skipped, leaving
                                    // that field of the item at its default.
                                    item.index = Integer.parseInt(obj.optString("linkOption1"));
                                } catch (NumberFormatException nfe) {

                                }
                            }

                            if (obj.isNull("linkOption2") == false) {
                                try {
                                    item.option = Integer.parseInt(obj.optString("linkOption2"));
                                    D2Util.debug("linkOption2/" + obj.optString("linkOption2"));
                                } catch (NumberFormatException nfe) {
                                }
                            }
                            if (obj.isNull("ImagePath") == false) {
                                item.imageUrl = obj.optString("ImagePath");
                            }
                            if (obj.isNull("Navi_Text") == false) {
                                item.navi_Text = obj.optString("Navi_Text");
                            }
                            if (obj.isNull("RightSlideImagePath") == false) {
                                item.rightSlideImageUrl = obj.optString("RightSlideImagePath");
                            }
                            ((D2App) context.getApplicationContext()).bannerItems.add(item);
                        }
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String error, String body) {
                // The failure alert adds the return code in parentheses; the onComplete call for
                // this request still decides whether the splash moves on.
                if (body != null) error += "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "에러", "(" + returnCode + ")" + error);
            }
        });
        apiThread.start();
    }
}
