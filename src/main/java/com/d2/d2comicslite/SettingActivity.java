/*
 * Runs the settings screen. It reads the account's push choices from the server and shows two
 * local switches, auto_login and enable_3G, kept in the IdPw preferences. Each push switch flips
 * its field, sends a PATCH of all current choices to the settings endpoint, and on success brings
 * the push SDK's tag for that choice in line with it, storing the new tag through D2Util. The
 * advertise switch takes a longer chain: a PATCH with the current Seoul time, a GET that reads
 * regDate back, a second PATCH with that date, then the tag change and a dialog. Three completion
 * flags, shared by every request and tag callback, decide when the progress bar and cover are
 * hidden.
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
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields that click listeners and network callbacks share. Each D2Thread
 * gets a Handler made on the thread that calls the request method. That is the UI thread when the
 * call comes from onCreate or from a tap.
 */
public class SettingActivity extends Activity {
    /**
     * Set to this activity in onCreate and used for dialogs, animations and SDK calls. It stays
     * null if onCreate closed the screen early.
     */
    Context context;
    /**
     * Class simple name taken from the "redirect" extra. When set, finish() starts
     * com.d2.d2comicslite.<redirect> after this screen closes.
     */
    String redirect = null;
    /**
     * Local switch loaded from the IdPw preferences in onCreate, defaulting to true, and saved on
     * each tap. finish() starts the redirect target only while this is true.
     */
    boolean enable_3G;
    /**
     * Mirrors the auto_login entry in the IdPw preferences, defaulting to true. This class only
     * loads it, flips it and saves it back.
     */
    boolean auto_login;

    /**
     * The spinner and the UserNotAction overlay image always change together. They start
     * invisible, are shown when a request starts, and are hidden when the completion rules allow.
     */
    ProgressBar progressBar;
    ImageView _cover;

    /**
     * A yyyy-MM-dd date that checkAdvertise derives from the server's regDate. The advertise
     * consent dialogs in toggleAdvertisePush show it, and it is filled before that step in the
     * advertise chain.
     */
    String advertiseDate = null;

    /**
     * Starts true and is flipped by each tap on advertise_btn. True hides the provision panel at
     * once; false shows it with a slide.
     */
    boolean provision = true;
    /**
     * Provision panel and its two slide animations. The animations are loaded again on every tap
     * of advertise_btn, not here.
     */
    LinearLayout slidingPage01;
    Animation translateOnAnim;
    Animation translateOffAnim;

    /**
     * Closes the screen with a slide to the right. Then, if a redirect class name came in with the
     * intent and enable_3G is true, it starts that activity from the app package. Any failure
     * there, such as a name that matches no class, is swallowed, so the screen just closes. The
     * back image, the update button and logout all go through this method.
     */
    @Override
    public void finish() {
        // apiThread holds only the most recently started request, so earlier ones are not stopped.
        if(apiThread!=null)
            apiThread.doStop();

        // Runs before the redirect is attempted, so the activity is already marked finishing when
        // the next screen starts.
        super.finish();
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);

        // Example: with the redirect extra set to a class simple name and enable_3G true, closing
        // starts that class with a left slide. With enable_3G false, the same extra is ignored.
        if(redirect!=null && enable_3G ==true){
            try {
                Intent intent = new Intent(getApplicationContext(), Class.forName("com.d2.d2comicslite."+ redirect));
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
            } catch (Exception e) { }
        }
    }
    /**
     * Asks the thread in apiThread to stop before the activity is torn down, the same step
     * finish() takes.
     */
    @Override
    protected void onDestroy(){
        if(apiThread!=null)
            apiThread.doStop();

        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }
    /**
     * Builds the screen only when DownloadManager has an image cache; otherwise it closes at once.
     * Views and preferences are wired first. Then doLoadData starts the server read whose reply
     * fills the three push flags and their images.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DownloadManager.getImageCache()==null){
            // Calls super.finish() directly and bypasses this class's finish(), so no thread is
            // stopped and no redirect starts. overridePendingTransition(0, 0) makes the close
            // happen without animation.
            super.finish();
            overridePendingTransition(0, 0);
        }else{
            setContentView(R.layout.activity_setting);
            // Must be set before any listener or callback runs, since they all use it to build
            // dialogs or reach the SDK.
            context = this;

            // Only the redirect extra is read. Without extras, redirect stays null and finish()
            // never starts another screen.
            Bundle b = getIntent().getExtras();
            if (b != null) {
                redirect = b.getString("redirect");
            }

            // The back image calls this class's finish(), so tapping it stops the request thread
            // and may start the redirect.
            ImageView imageView = (ImageView) findViewById(R.id.NaviBack);
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            // The cover and spinner both start hidden; every request method shows them again.
            _cover = (ImageView)findViewById(R.id.UserNotAction);
            _cover.setVisibility(View.INVISIBLE);
            progressBar = (ProgressBar) findViewById(R.id.loading);
            progressBar.setVisibility(View.INVISIBLE);

            TextView textView = (TextView) findViewById(R.id.email);
            // Shows the signed-in email held by the application object. The cast requires the
            // application context to be a D2App.
            textView.setText(((D2App) getApplicationContext()).getEmail());

            SharedPreferences prefs = null;

            // One IdPw preferences file holds both local switches. A missing key reads as true, so
            // a fresh install shows both switches on.
            prefs = getSharedPreferences("IdPw", 0);
            auto_login = prefs.getBoolean("auto_login", true);
            ImageView toggle = (ImageView) findViewById(R.id.toggle_auto_login);

            if (auto_login) {
                toggle.setImageResource(R.drawable.btn_seton);
            } else {
                toggle.setImageResource(R.drawable.btn_setoff);
            }
            // Each tap flips the field, swaps the image and commits the new value synchronously.
            // The change is stored even if the screen closes right after.
            toggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    auto_login = !(auto_login);
                    ImageView toggle = (ImageView) findViewById(R.id.toggle_auto_login);

                    if (auto_login) {
                        toggle.setImageResource(R.drawable.btn_seton);
                    } else {
                        toggle.setImageResource(R.drawable.btn_setoff);
                    }
                    SharedPreferences prefs = getSharedPreferences("IdPw", 0);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("auto_login", auto_login);
                    edit.commit();

                }
            });



            // prefs still points at the IdPw file opened above, so both switches come from the
            // same file.
            enable_3G = prefs.getBoolean("enable_3G", true);
            toggle = (ImageView) findViewById(R.id.toggle_LTE);

            if (enable_3G) {
                toggle.setImageResource(R.drawable.btn_seton);
            } else {
                toggle.setImageResource(R.drawable.btn_setoff);
            }
            // finish() reads enable_3G again on close, so a tap here decides whether the redirect
            // runs.
            toggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    enable_3G = !(enable_3G);
                    ImageView toggle = (ImageView) findViewById(R.id.toggle_LTE);

                    if (enable_3G) {
                        toggle.setImageResource(R.drawable.btn_seton);
                    } else {
                        toggle.setImageResource(R.drawable.btn_setoff);
                    }
                    SharedPreferences prefs = getSharedPreferences("IdPw", 0);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("enable_3G", enable_3G);
                    edit.commit();
                }
            });


            // Flips push_notice before sending, so doSetNoticeAlarm sends the new value. Until
            // doLoadData's reply arrives the field is still false, so an early tap turns it on.
            ImageView toggle1 = (ImageView) findViewById(R.id.toggle_push_notice);
            toggle1.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    push_notice = !(push_notice);
                    ImageView toggle = (ImageView) findViewById(R.id.toggle_push_notice);

                    if (push_notice) {
                        toggle.setImageResource(R.drawable.btn_seton);
                    } else {
                        toggle.setImageResource(R.drawable.btn_setoff);
                    }
                    // Starts the PATCH with all three choices. The notice tag changes only after
                    // the server accepts it.
                    doSetNoticeAlarm();
                }
            });

            // Same pattern for push_contents: flip, swap the image, then doSetContentAlarm, whose
            // success ends in toggleAlarmPush.
            ImageView toggle2 = (ImageView) findViewById(R.id.toggle_push_contents);
            toggle2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    push_contents = !(push_contents);
                    ImageView toggle = (ImageView) findViewById(R.id.toggle_push_contents);

                    if (push_contents) {
                        toggle.setImageResource(R.drawable.btn_seton);
                    } else {
                        toggle.setImageResource(R.drawable.btn_setoff);
                    }
                    doSetContentAlarm();
                }
            });

            // The advertise switch calls doSetAdvertiseAlarm. That starts the four-step consent
            // chain rather than a single request.
            ImageView toggle3 = (ImageView) findViewById(R.id.toggle_push_advertise);
            toggle3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    push_advertise = !(push_advertise);
                    ImageView toggle = (ImageView) findViewById(R.id.toggle_push_advertise);

                    if (push_advertise) {
                        toggle.setImageResource(R.drawable.btn_seton);
                    } else {
                        toggle.setImageResource(R.drawable.btn_setoff);
                    }
                    doSetAdvertiseAlarm();
                }
            });
            // Panel toggled by advertise_btn below; its visibility follows provision.
            slidingPage01 = (LinearLayout) findViewById(R.id.provision);

            toggle = (ImageView) findViewById(R.id.advertise_btn);
            toggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    provision = !(provision);
                    ImageView toggle = (ImageView) findViewById(R.id.advertise_btn);

                    if (provision) {
                        toggle.setImageResource(R.drawable.btn_advertiseon);
                    } else {
                        toggle.setImageResource(R.drawable.btn_advertiseoff);
                    }

                    // Both animations are loaded again and given a new listener on each tap.
                    translateOnAnim = AnimationUtils.loadAnimation(context, R.anim.translate_on);
                    translateOffAnim = AnimationUtils.loadAnimation(context, R.anim.translate_off);
                    SlidingPageAnimationListener animListener = new SlidingPageAnimationListener();
                    translateOnAnim.setAnimationListener(animListener);
                    translateOffAnim.setAnimationListener(animListener);

                    // When provision becomes true, the panel disappears with no animation. When it
                    // becomes false, the panel is made visible first so the slide has a shown view
                    // to run on.
                    if(provision) {
                        slidingPage01.setVisibility(View.GONE);
                    }else {
                        slidingPage01.setVisibility(View.VISIBLE);
                        slidingPage01.startAnimation(translateOffAnim);
                    }
                }
             });

            // Sets eight detail_guide_* flags in the Guide preferences to true and confirms with a
            // short toast. The toast sits at the top, offset by 55 dp converted to pixels through
            // D2Util.dipToPixels.
            View btn_show_guide = findViewById(R.id.btn_show_guide);
            btn_show_guide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = getSharedPreferences("Guide", 0);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("detail_guide_toon", true);
                    edit.putBoolean("detail_guide_novel", true);
                    edit.putBoolean("detail_guide_public", true);
                    edit.putBoolean("detail_guide_library", true);
                    edit.putBoolean("detail_guide_main", true);
                    edit.putBoolean("detail_guide_toon_view", true);
                    edit.putBoolean("detail_guide_public_view", true);
                    edit.putBoolean("detail_guide_novel_view", true);
                    edit.commit();
                    Toast toast = Toast.makeText(getApplicationContext(),"이용가이드를 다시 보실 수 있습니다.",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP,0, (int) D2Util.dipToPixels(context, 55));
                    toast.show();
                }
            });


            // Resets the Dobira preferences: skip_popup goes back to false and the stored time to
            // 0, committed together before the toast appears.
            View btn_show_popup = findViewById(R.id.btn_show_popup);
            btn_show_popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = getSharedPreferences("Dobira", 0);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("skip_popup", false);
                    edit.putLong("time", 0);
                    edit.commit();
                    Toast toast = Toast.makeText(getApplicationContext(),"알림 팝업을 다시 보실 수 있습니다.",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP,0,(int) D2Util.dipToPixels(context,55));
                    toast.show();
                }
            });


            // Shows versionName from the package manager. Any failure is ignored, and the text
            // view keeps whatever the layout set.
            try{
                PackageManager manager = context.getPackageManager();
                String cur_version = manager.getPackageInfo(context.getPackageName(), 0).versionName;
                D2Util.debug("current version:" + cur_version);
                TextView curVer = (TextView)findViewById(R.id.currentVersion);
                curVer.setText(cur_version);
            } catch(Exception e) {

            }

            ImageView update = (ImageView)findViewById(R.id.update);
            update.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    String uri = "market://details?id=" + appPackageName;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                    finish();
                }
            });
            update.setVisibility(View.INVISIBLE);

            // Asks for confirmation first. The positive button runs D2App.logout() and then this
            // screen's finish(), so a redirect can still follow logout when enable_3G is true. The
            // negative button only cancels the dialog.
            View btnLogout = findViewById(R.id.btn_logout);
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("확인")
                            .setMessage("로그아웃 하시겠습니까?")
                            .setCancelable(true)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    ((D2App) SettingActivity.this.getApplicationContext()).logout();
                                    SettingActivity.this.finish();
                                }
                            })
                            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            // The server read starts before the alarm layout is hidden. It goes out whether or not
            // that layout is shown.
            doLoadData();

            // alarm_layout is set GONE on every creation, whatever the server later replies.
            RelativeLayout alarm_layout = (RelativeLayout)findViewById(R.id.alarm_layout);
            alarm_layout.setVisibility(View.GONE);
        }
    }
    /**
     * Newest request thread. Every request method overwrites it just before start(), so a new
     * thread can replace one that is still running.
     */
    D2Thread apiThread = null;
    /**
     * Shared by every request and tag callback. Each request method sets all three to true. A tag
     * change sets only its own flag to false until its SDK callback returns. The spinner and cover
     * hide only when all three are true, so any open tag change keeps them up.
     */
    boolean notice_complete = false;
    boolean alarm_complete = false;
    boolean advertise_complete = false;
    /**
     * Server-side choices, filled by doLoadData. Until that reply arrives they hold Java's default
     * of false.
     */
    boolean push_advertise;
    boolean push_notice;
    boolean push_contents;

    /**
     * Sends the three choices as "True" or "False" strings in a PATCH to /api/My/Setting/Update.
     * When push_advertise is on, it also sends the stored advertise date as pushKey. Example:
     * notice on, contents off and advertise off send totalAlarm False, noticeAlarm True,
     * comicAlarm False and no pushKey. Resetting the completion flags first means this request
     * alone controls the spinner unless toggleNoticePush opens a tag change.
     */
    void doSetNoticeAlarm(){
        notice_complete = true;
        alarm_complete = true;
        advertise_complete = true;
        String totalValue = "False";
        String noticeValue = "False";
        String comicValue = "False";
        if(push_advertise)
            totalValue = "True";
        if(push_notice)
            noticeValue = "True";
        if(push_contents)
            comicValue = "True";

        // The session cookie and requestType both come from the D2App object, like every other
        // request in this class.
        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/My/Setting/Update", false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("totalAlarm", totalValue);
        apiThread.addParameter("noticeAlarm", noticeValue);
        apiThread.addParameter("comicAlarm", comicValue);
        if(push_advertise)
            apiThread.addParameter("pushKey", D2Util.getBelnoVexAdvertiseDate());
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            // On a network problem, an alert offers one button that runs the whole method again.
            // The retry builds a new thread from the choices as they are at that moment.
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doSetNoticeAlarm();
                    }
                });
                alert.show();
            }
            // Hides the spinner only when no tag change is open. If a tag change is pending, its
            // SDK callback hides the spinner later through noticeCompleteAndCheck.
            public void onComplete(boolean exception, String message) {
                if(notice_complete&& alarm_complete && advertise_complete) {
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if(exception) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }
            // The SDK tag moves only after a successful PATCH. On failure, push_notice and its
            // image keep the flipped state and no tag call is made.
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                toggleNoticePush(push_notice);
            }
            // When a body is present, the alert joins the failure message and the body with a
            // newline. The same text is also written to the debug log with the return code.
            public void onFail(int returnCode, String message, String body) {
                if(body!=null)
                    message = message + "\n" + body;
                ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                D2Util.debug("통신실패 message:"+message+"/body:"+	body+"/returnCode:"+returnCode);

            }

        });

        apiThread.start();

        // Spinner and cover are shown right after start(), covering the screen until a completion
        // path hides them.
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Brings the push SDK's notice_push tag in line with flag, treating the tag last stored
     * through D2Util as the current state. There are four cases. Flag on with a different tag
     * stored calls setTag. Flag off with notice_push stored calls removeTag. The two matching
     * cases make no call and leave notice_complete as it was.
     */
    void toggleNoticePush(boolean flag) {

        String noticeTag = D2Util.getBelnoVexNoticeTag();

        if(flag && noticeTag.equals("notice_push")==false) {
            notice_complete = false;
            // Example: flag true and disable_notice stored leads to setTag. On success notice_push
            // is stored; on error nothing is stored, so the next call tries again. Both paths
            // release the spinner through noticeCompleteAndCheck.
            BelnoVexManager.getInstance(context).setTag("notice_push", new NetworkUtility.ObjectListener() {
                @Override
                public void onError(String code, String errorMessage) {
                    //Request Error
                    noticeCompleteAndCheck();
                    D2Util.debug("setTag onError : " + "code : " + code + ", message : " + errorMessage);
                }

                @Override
                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                    D2Util.debug("setTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                    D2Util.storeBelnoVexNoticeTag("notice_push");
                    noticeCompleteAndCheck();
                }
            });
        } else if(flag==false && noticeTag.equals("notice_push")) {
            // Success stores disable_notice rather than clearing the stored tag. Any later value
            // other than notice_push reads as off.
            notice_complete = false;
            BelnoVexManager.getInstance(context).removeTag("notice_push", new NetworkUtility.ObjectListener() {
                @Override
                public void onError(String code, String errorMessage) {
                    //Request Error
                    noticeCompleteAndCheck();
                    D2Util.debug("removeTag onError : " + "code : " + code + ", message : " + errorMessage);
                }

                @Override
                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                    D2Util.debug("removeTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                    D2Util.storeBelnoVexNoticeTag("disable_notice");
                    noticeCompleteAndCheck();
                    // Remove Complete
                }
            });
        }
    }
    /**
     * Builds the same PATCH as doSetNoticeAlarm with the same parameters. It differs only in that
     * its retry button reruns this method and success leads to toggleAlarmPush for push_contents.
     */
    void doSetContentAlarm(){
        notice_complete = true;
        alarm_complete = true;
        advertise_complete = true;
        String totalValue = "False";
        String noticeValue = "False";
        String comicValue = "False";
        if(push_advertise)
            totalValue = "True";
        if(push_notice)
            noticeValue = "True";
        if(push_contents)
            comicValue = "True";

        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/My/Setting/Update", false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("totalAlarm", totalValue);
        apiThread.addParameter("noticeAlarm", noticeValue);
        apiThread.addParameter("comicAlarm", comicValue);
        if(push_advertise)
            apiThread.addParameter("pushKey", D2Util.getBelnoVexAdvertiseDate());

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doSetContentAlarm();
                    }
                });
                alert.show();
            }
            public void onComplete(boolean exception, String message) {
                if(notice_complete&& alarm_complete && advertise_complete) {
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if(exception) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                // Only a successful update touches the alarm_push tag. On failure push_contents
                // keeps its flipped value.
                toggleAlarmPush(push_contents);
            }
            public void onFail(int returnCode, String message, String body) {
                if(body!=null)
                    message = message + "\n" + body;
                ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);

            }
        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the same four-case rule to the alarm_push tag. It stores alarm_push after setTag
     * succeeds, or disable_alarm after removeTag succeeds. An error stores nothing but still
     * clears alarm_complete's hold on the spinner.
     */
    void toggleAlarmPush(boolean flag){
        String alarmTag = D2Util.getBelnoVexAlarmTag();
        if(flag && alarmTag.equals("alarm_push")==false) {
            alarm_complete = false;
            BelnoVexManager.getInstance(context).setTag("alarm_push", new NetworkUtility.ObjectListener() {
                @Override
                public void onError(String code, String errorMessage) {
                    //Request Error
                    alarmCompleteAndCheck();
                    D2Util.debug("setTag onError : " + "code : " + code + ", message : " + errorMessage);
                }

                @Override
                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                    D2Util.debug("setTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                    D2Util.storeBelnoVexAlarmTag("alarm_push");
                    alarmCompleteAndCheck();

                }
            });
        } else if(flag==false && alarmTag.equals("alarm_push")) {
            alarm_complete = false;
            BelnoVexManager.getInstance(context).removeTag("alarm_push", new NetworkUtility.ObjectListener() {
                @Override
                public void onError(String code, String errorMessage) {
                    //Request Error
                    alarmCompleteAndCheck();
                    D2Util.debug("removeTag onError : " + "code : " + code + ", message : " + errorMessage);
                }

                @Override
                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                    D2Util.debug("removeTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                    D2Util.storeBelnoVexAlarmTag("disable_alarm");
                    alarmCompleteAndCheck();
                    // Remove Complete
                }
            });
        }
    }

    /**
     * First step of the advertise chain. Unlike the other updates, it always sends pushKey, set to
     * the current time as yyyy-MM-dd HH:mm:ss, and sends totalAlarm from push_advertise. Success
     * leads to checkAdvertise, which reads the settings back. The advertise tag is not touched
     * yet.
     */
    void doSetAdvertiseAlarm(){
        notice_complete = true;
        alarm_complete = true;
        advertise_complete = true;
        String noticeValue = "False";
        String comicValue = "False";
        if(push_notice)
            noticeValue = "True";
        if(push_contents)
            comicValue = "True";

        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/My/Setting/Update", false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("noticeAlarm", noticeValue);
        apiThread.addParameter("comicAlarm", comicValue);
        Date date = new Date();
        // Setting the zone on the formatter makes the timestamp follow Asia/Seoul whatever zone
        // the device uses. Without it, the device zone would be used.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone tz = TimeZone.getTimeZone("Asia/Seoul");
        df.setTimeZone(tz);

        apiThread.addParameter("pushKey", df.format(date));

        if(push_advertise)
            apiThread.addParameter("totalAlarm","True");
        else
            apiThread.addParameter("totalAlarm", "False");

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doSetAdvertiseAlarm();
                    }
                });
                alert.show();
            }
            // No tag change has been opened at this step, so all three flags are true and this
            // hides the spinner. checkAdvertise shows it again when it starts.
            public void onComplete(boolean exception, String message) {
                if(notice_complete&& alarm_complete && advertise_complete) {
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if(exception) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }
            // Success reads the settings back instead of changing a tag, so the server's own
            // regDate can be used for the next step.
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                checkAdvertise();
            }

            public void onFail(int returnCode, String message, String body) {
                if(body!=null)
                    message = message + "\n" + body;
                ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
            }
        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);

    }
    /**
     * Applies the same four-case tag rule to advertise_push. Both success paths also call
     * D2Util.setFingerAdPush with the new state and store the matching tag. If push_advertise
     * still agrees with the change, they show a dialog that cannot be cancelled by back and that
     * includes advertiseDate. When the stored tag already matches, no call is made,
     * advertise_complete stays true and no dialog appears.
     */
    void toggleAdvertisePush(boolean flag){
        String advertiseTag = D2Util.getBelnoVexAdvertiseTag();
        if(flag && advertiseTag.equals("advertise_push")==false) {
            advertise_complete = false;
            BelnoVexManager.getInstance(context).setTag("advertise_push", new NetworkUtility.ObjectListener() {
                @Override
                public void onError(String code, String errorMessage) {
                    //Request Error
                    advertiseCompleteAndCheck();
                    D2Util.debug("setTag onError : " + "code : " + code + ", message : " + errorMessage);
                }

                @Override
                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                    D2Util.debug("setTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                    D2Util.setFingerAdPush(true);
                    D2Util.storeBelnoVexAdvertiseTag("advertise_push");
                    advertiseCompleteAndCheck();
                    D2Util.debug("광고성 정보수신 동의"+ D2Util.getBelnoVexRegistrationId());
                    // push_advertise is read when the callback runs, not when setTag was called. A
                    // tap made while the call was out can therefore stop the dialog from showing.
                    if(push_advertise) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                        builder.setMessage("코믹GT "+ advertiseDate +"에 광고성 정보수신동의 처리 되었습니다.")
                                .setCancelable(false)
                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                }
            });
        } else if(flag==false && advertiseTag.equals("advertise_push")) {
            advertise_complete = false;
            BelnoVexManager.getInstance(context).removeTag("advertise_push", new NetworkUtility.ObjectListener() {
                @Override
                public void onError(String code, String errorMessage) {
                    //Request Error
                    advertiseCompleteAndCheck();
                    D2Util.debug("removeTag onError : " + "code : " + code + ", message : " + errorMessage);
                }

                @Override
                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                    D2Util.debug("removeTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                    D2Util.setFingerAdPush(false);
                    D2Util.storeBelnoVexAdvertiseTag("disable_advertise");
                    advertiseCompleteAndCheck();
                    // Remove Complete
                    D2Util.debug("광고성 정보수신 거부");
                    // The mirror check for removal: the refusal dialog shows only if advertising
                    // is still off when removeTag returns.
                    if(push_advertise==false) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                        builder.setMessage("코믹GT "+ advertiseDate +"에 광고성 정보수신거부 처리 되었습니다.")
                                .setCancelable(false)
                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
        }
    }
    /**
     * Reads the settings again after doSetAdvertiseAlarm to get regDate. It stores that date as
     * yyyy-MM-dd and passes the stored value on to doSetDateAdvertiseAlarm. Its thread is kept in
     * the apiThread field, so finish() and onDestroy() can stop it.
     */
    void checkAdvertise(){
        // The serverType and requestType parameters match doLoadData's read of the same endpoint.
        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.GET, "/api/My/Setting", true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("serverType", Integer.toString(1));


        apiThread.setListener(new D2Thread.OnD2APIListener() {
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkAdvertise();
                    }
                });
                alert.show();
            }
            // This onComplete hides the spinner without checking the completion flags.
            // doSetDateAdvertiseAlarm shows it again when it starts.
            public void onComplete(boolean exception, String message) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if(exception) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                // A null body does nothing. A missing regDate becomes an empty string, which fails
                // to parse. That shows an alert and returns, ending the chain with no second PATCH
                // and no tag change.
                if(body!=null){
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        String da = jsonObject.optString("regDate", "");
                        // parse reads only the leading yyyy-MM-dd part, so a regDate with a time
                        // after the date still parses. Formatting the result back keeps only the
                        // date.
                        SimpleDateFormat transFormet = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = null;
                        try {date = transFormet.parse(da);
                        } catch (ParseException e) {
                            ((D2App)context.getApplicationContext()).showAlert(context, "Exception", e.toString());
                            return;
                        };
                        D2Util.debug("날짜확인" + da+"/"+ transFormet.format(date));
                        advertiseDate=  transFormet.format(date);
                        // The date is stored first and then read back through D2Util to feed the
                        // final PATCH. The dialog text uses the field set on the line above.
                        D2Util.storeBelnoVexAdvertiseDate(advertiseDate);
                        doSetDateAdvertiseAlarm(D2Util.getBelnoVexAdvertiseDate());

                    } catch (JSONException e) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }
            public void onFail(int returnCode, String message, String body) {
                if(body!=null)
                    message = message + "\n" + body;
                ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
            }
        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);

    }
    /**
     * Final PATCH of the advertise chain. It sends the same choices as doSetAdvertiseAlarm, but
     * pushKey is the given yyyy-MM-dd date instead of the timestamp. On success,
     * toggleAdvertisePush moves the tag and shows the consent dialog.
     */
    void doSetDateAdvertiseAlarm(String date){
        notice_complete = true;
        alarm_complete = true;
        advertise_complete = true;
        String noticeValue = "False";
        String comicValue = "False";
        if(push_notice)
            noticeValue = "True";
        if(push_contents)
            comicValue = "True";

        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/My/Setting/Update", false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("noticeAlarm", noticeValue);
        apiThread.addParameter("comicAlarm", comicValue);
        // pushKey is the same in both branches; only totalAlarm differs with push_advertise.
        if(push_advertise){
            apiThread.addParameter("totalAlarm","True");
            apiThread.addParameter("pushKey", date);
        }else{
            apiThread.addParameter("totalAlarm", "False" );
            apiThread.addParameter("pushKey", date);
        }
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            // The retry button restarts the chain from doSetAdvertiseAlarm. A new timestamp is
            // sent and regDate is read again before this step runs once more.
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doSetAdvertiseAlarm();
                    }
                });
                alert.show();
            }
            public void onComplete(boolean exception, String message) {
                if(notice_complete&& alarm_complete && advertise_complete) {
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if(exception) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }
            // The tag changes only after this second update succeeds, so the dialog's date matches
            // what the server holds.
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                toggleAdvertisePush(push_advertise);
            }
            public void onFail(int returnCode, String message, String body) {
                if(body!=null)
                    message = message + "\n" + body;
                ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
            }
        });

        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);

    }

    /**
     * Marks the notice tag change done and hides the spinner only when the other two are done too.
     * Example: with alarm_complete still false, this leaves the spinner shown, and
     * alarmCompleteAndCheck hides it later.
     */
    void noticeCompleteAndCheck() {
        notice_complete = true;
        if(notice_complete && alarm_complete && advertise_complete) {
            progressBar.setVisibility(View.INVISIBLE);
            _cover.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rule for the alarm tag change. Whichever of the three callbacks arrives last is the one
     * that hides the spinner.
     */
    void alarmCompleteAndCheck() {
        alarm_complete = true;
        if(notice_complete && alarm_complete && advertise_complete) {
            progressBar.setVisibility(View.INVISIBLE);
            _cover.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rule for the advertise tag change, called from both SDK outcomes so an error never
     * leaves the spinner stuck on this flag.
     */
    void advertiseCompleteAndCheck() {
        advertise_complete = true;
        if(notice_complete && alarm_complete && advertise_complete) {
            progressBar.setVisibility(View.INVISIBLE);
            _cover.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads /api/My/Setting and sets the three push fields and images from the reply. It shows the
     * update button when needed, then reconciles each SDK tag with the server's choice. Missing
     * keys count as true, so an empty object {} turns all three on and may start three setTag
     * calls at once.
     */
    void doLoadData() {

        // All flags start true so that, if no tag change opens, onComplete can hide the spinner by
        // itself.
        notice_complete = true;
        alarm_complete = true;
        advertise_complete = true;
        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.GET, "/api/My/Setting", true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("serverType", Integer.toString(1));
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The retry button reruns the whole load, including a new thread, fresh
                        // parsing and another tag reconciliation.
                        doLoadData();
                    }
                });
                alert.show();
            }
            public void onComplete(boolean exception, String message) {
                if(notice_complete&& alarm_complete && advertise_complete) {
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if(exception) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                try {
                    if(body!=null){
                        JSONObject jsonObject = new JSONObject(body);
                        push_notice = jsonObject.optBoolean("noticeAlarm", true);
                        push_contents	= jsonObject.optBoolean("comicAlarm", true);
                        push_advertise	= jsonObject.optBoolean("totalAlarm", true);

                        // The server's Version defaults to 1.0, and the installed version falls
                        // back to 1.0 if the package lookup fails. D2Util.needPatch takes the
                        // installed version first and the server version second.
                        String version = jsonObject.optString("Version", "1.0");
                        String cur_version = "1.0";
                        try {
                            PackageManager manager = context.getPackageManager();
                            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                            cur_version = info.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        if (D2Util.needPatch(cur_version, version)) {
                            ((ImageView)findViewById(R.id.update)).setVisibility(View.VISIBLE);
                        }

                        // The images are set only from the reply. Before it arrives, each push
                        // switch keeps its layout image while its field is false.
                        ImageView toggle = (ImageView) findViewById(R.id.toggle_push_notice);

                        if (push_notice) {
                            toggle.setImageResource(R.drawable.btn_seton);
                        } else {
                            toggle.setImageResource(R.drawable.btn_setoff);
                        }

                        toggle = (ImageView) findViewById(R.id.toggle_push_contents);

                        if(push_contents) {
                            toggle.setImageResource(R.drawable.btn_seton);
                        } else {
                            toggle.setImageResource(R.drawable.btn_setoff);
                        }

                        toggle = (ImageView) findViewById(R.id.toggle_push_advertise);

                        if(push_advertise) {
                            toggle.setImageResource(R.drawable.btn_seton);
                        } else {
                            toggle.setImageResource(R.drawable.btn_setoff);
                        }

                        D2Util.getBelnoVexPushTag();
                        // The stored tags stand for the SDK's current state. Each block below
                        // makes a call only when the stored tag differs from the server's choice.
                        // The three blocks are independent, and each clears only its own
                        // completion flag.
                        String noticeTag = D2Util.getBelnoVexNoticeTag();
                        String alarmTag = D2Util.getBelnoVexAlarmTag();
                        String advertiseTag = D2Util.getBelnoVexAdvertiseTag();

                        //Notice
                        if(push_notice && !noticeTag.equals("notice_push")) {
                            notice_complete = false;
                            BelnoVexManager.getInstance(context).setTag("notice_push", new NetworkUtility.ObjectListener() {
                                @Override
                                public void onError(String code, String errorMessage) {
                                    //Request Error
                                    noticeCompleteAndCheck();
                                    D2Util.debug("notice_push - setTag onError : " + "code : " + code + ", message : " + errorMessage);

                                }

                                @Override
                                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                                    D2Util.debug("notice_push - setTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                                    D2Util.storeBelnoVexNoticeTag("notice_push");
                                    noticeCompleteAndCheck();
                                }
                            });
                        } else if(!push_notice && noticeTag.equals("notice_push")) {
                            notice_complete = false;
                            BelnoVexManager.getInstance(context).removeTag("notice_push", new NetworkUtility.ObjectListener() {
                                @Override
                                public void onError(String code, String errorMessage) {
                                    //Request Error
                                    noticeCompleteAndCheck();
                                    D2Util.debug("notice_push - removeTag onError : " + "code : " + code + ", message : " + errorMessage);
                                }

                                @Override
                                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                                    D2Util.debug("notice_push - removeTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                                    D2Util.storeBelnoVexNoticeTag("disable_notice");
                                    noticeCompleteAndCheck();

                                    // Remove Complete
                                }
                            });
                        }

                        //Alarm
                        if(push_contents && alarmTag.equals("alarm_push")==false) {
                            // Same reconciliation for the alarm tag, driven by comicAlarm from the
                            // reply.
                            alarm_complete = false;
                            BelnoVexManager.getInstance(context).setTag("alarm_push", new NetworkUtility.ObjectListener() {
                                @Override
                                public void onError(String code, String errorMessage) {
                                    //Request Error
                                    alarmCompleteAndCheck();
                                    D2Util.debug("alarm_push - setTag onError : " + "code : " + code + ", message : " + errorMessage);

                                }

                                @Override
                                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                                    D2Util.debug("alarm_push - setTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                                    D2Util.storeBelnoVexAlarmTag("alarm_push");
                                    alarmCompleteAndCheck();

                                }
                            });
                        } else if(push_contents==false && alarmTag.equals("alarm_push")) {
                            alarm_complete = false;
                            BelnoVexManager.getInstance(context).removeTag("alarm_push", new NetworkUtility.ObjectListener() {
                                @Override
                                public void onError(String code, String errorMessage) {
                                    //Request Error
                                    alarmCompleteAndCheck();
                                    D2Util.debug("alarm_push - removeTag onError : " + "code : " + code + ", message : " + errorMessage);
                                }

                                @Override
                                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                                    D2Util.debug("alarm_push - removeTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                                    D2Util.storeBelnoVexAlarmTag("disable_alarm");
                                    alarmCompleteAndCheck();

                                    // Remove Complete
                                }
                            });
                        }

                        //Advertise
                        if(push_advertise && advertiseTag.equals("advertise_push")==false) {
                            // Same reconciliation for the advertise tag. Unlike
                            // toggleAdvertisePush, it shows no dialog and leaves
                            // D2Util.setFingerAdPush untouched.
                            advertise_complete = false;
                            BelnoVexManager.getInstance(context).setTag("advertise_push", new NetworkUtility.ObjectListener() {
                                @Override
                                public void onError(String code, String errorMessage) {
                                    //Request Error
                                    advertiseCompleteAndCheck();
                                    D2Util.debug("advertise_push - setTag onError : " + "code : " + code + ", message : " + errorMessage);

                                }

                                @Override
                                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                                    D2Util.debug("advertise_push - setTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                                    D2Util.storeBelnoVexAdvertiseTag("advertise_push");
                                    advertiseCompleteAndCheck();

                                }
                            });
                        } else if(push_advertise==false && advertiseTag.equals("advertise_push")) {
                            advertise_complete = false;
                            BelnoVexManager.getInstance(context).removeTag("advertise_push", new NetworkUtility.ObjectListener() {
                                @Override
                                public void onError(String code, String errorMessage) {
                                    //Request Error
                                    advertiseCompleteAndCheck();
                                    D2Util.debug("advertise_push - removeTag onError : " + "code : " + code + ", message : " + errorMessage);
                                }

                                @Override
                                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                                    D2Util.debug("advertise_push - removeTag onComplete : " + "code : " + code + ", message : " + resultMessage);
                                    D2Util.storeBelnoVexAdvertiseTag("disable_advertise");
                                    advertiseCompleteAndCheck();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                }
            }
            // A failed read leaves all three push fields at their previous values and the switch
            // images unchanged.
            public void onFail(int returnCode, String message, String body) {
                if(body!=null)
                    message = message + "\n" + body;
                ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
            }
        });
        // The spinner and cover stay up until onComplete or the last open tag callback hides them.
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Listener attached to both provision slide animations. It keeps no state of its own, and its
     * end callback reads provision when a slide ends.
     */
    private class SlidingPageAnimationListener implements Animation.AnimationListener
    {
        public void onAnimationEnd(Animation animation)
        {
            if (provision)
            {
            }

        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationStart(Animation animation)
        {
        }

    }

}
