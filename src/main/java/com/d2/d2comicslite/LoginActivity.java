/*
 * Runs the login screen: an email and password form plus Facebook, Naver and Google sign-in, each
 * ending in _doLogin. _doLogin posts the credentials to /api/Login through a D2Thread and stores
 * the session cookie, profile fields and balance in the D2App application object. A normal success
 * then walks a fixed chain of requests, doCheckGift, doCheckCoupon, doCheckMessage and
 * doCheckSession, each started from the previous one's callbacks, and the last one calls finish.
 * The overridden finish shows the gift popup and the dormant-account popup before really closing,
 * sets the activity result and may launch a redirect activity. Fields such as progressLogin,
 * sleep_user, revoked and check_gift carry state between these callbacks, while _cover and
 * progressBar mark a running request; a separate chain, setAdvertise, checkAdvertise,
 * setAdvertiseDate and tagAdvertisePush, records advertising consent with the server and with
 * BelnoVexManager.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.ui.OAuthLoginActivity;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The activity is its own View.OnClickListener only for the Google sign-in button, and its own
 * target for the GoogleApiClient connection callbacks; every other button gets an anonymous
 * listener in onCreate.
 */
public class LoginActivity extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code passed to startResolutionForResult; onActivityResult matches it to tell the
     * Google account-resolution result apart from the Facebook login result, which arrives through
     * the same callback.
     */
    private static final int RC_SIGN_IN = 1250;

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; onConnected also
     * disconnects and reconnects it after each successful profile read.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a Google resolution activity is open; onConnectionFailed ignores further failures
     * until onActivityResult clears it, so only one resolution screen is launched at a time.
     */
    private boolean mIntentInProgress;
    /**
     * Set when the user taps the Google button while the client is not connecting, and cleared in
     * onConnected or when the resolution comes back without RESULT_OK; it decides whether a
     * resolvable failure opens the resolution screen or only hides the overlay.
     */
    private boolean mSignInClicked;
    /**
     * Last resolvable failure stored by onConnectionFailed; it is null until the first failure,
     * and in that case resolveSignInError falls through to its retry dialog.
     */
    private ConnectionResult mConnectionResult;

    /**
     * Assigned in every access_age branch; only the under-15 branch keeps it visible and attaches
     * the ImageViewTag that doLoadLoginImage later reads.
     */
    ImageView login_banner;
    /**
     * Created only in the under-15 branch, which is also the only case where doLoadLoginImage runs
     * and hands this handler to DownloadManager.doDownload2.
     */
    Handler handler;
    ProgressBar progressBar;
    /**
     * Inflated by showSleepMemberPopup and removed from viewGroup by the popup's close button.
     */
    View sleepMemberPopup;
    /**
     * Overlay shown together with progressBar while a request runs, and hidden again by that
     * request's completion callbacks.
     */
    private ImageView _cover;
    /**
     * Filled from the /api/Login/Banner response; onLoginBanner does nothing while it is still
     * null.
     */
    BannerItem loginItem;

    /**
     * Auto-login checkbox state, read from the "auto_login" preference, toggled by
     * check_container1 and written again after a successful email login.
     */
    boolean isChecked1;
    /**
     * Save-email checkbox state, read from "save_email", toggled by check_container2 and written
     * again after a successful email login.
     */
    boolean isChecked2;

    private boolean account_deny = false;
    /**
     * True from the moment a login request starts until its onComplete; while true the login
     * button and the back arrow ignore taps. The social-login buttons do not check it.
     */
    private boolean progressLogin;
    /**
     * Simple class name inside the app package, launched by finish after a successful login; null
     * means no redirect.
     */
    String redirect = null;
    /**
     * Age level from the intent: 19 or more shows the adult notice, 15 to 18 the teen notice, and
     * anything lower, including the default 0, shows the banner loaded from the server.
     */
    int access_age = 0;

    /**
     * Static so the OAuth handler and RequestApiTask, which run after OAuthLoginActivity returns,
     * reach the instance set up in doNaverLogin; both dereference it, so doNaverLogin must have
     * run first.
     */
    private static OAuthLogin mOAuthLoginInstance;

    /**
     * First child of the content frame; popups are added to it so they draw over the whole layout.
     */
    ViewGroup viewGroup;
    /**
     * Kept only so onPause can call doStop on the latest login request; each _doLogin call
     * replaces it with a new thread.
     */
    private D2Thread loginThread = null;
    /**
     * Captured at construction; the anonymous listeners use it as the dialog and alert context.
     */
    Context context = this;
    View couponPopup;

    /**
     * Passed through from the caller's intent and echoed back in the RESULT_OK extras; -1 when the
     * caller gave none.
     */
    int episode_index = -1;
    /**
     * An empty string means absent: _result only adds the extra when this is non-empty.
     */
    String event_return_url = "";

    /**
     * Created with the activity so onActivityResult can hand every result to it; Facebook's login
     * result reaches the registered FacebookCallback only through that forwarding.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Set by a login that returns code 81; finish reads it to show the dormant-account popup once,
     * and showSleepMemberPopup clears it.
     */
    private boolean sleep_user = false;
    /**
     * Set by onSuccess on return code 32 and read in the same request's onComplete, where it shows
     * the withdrawal-cancel dialog instead of continuing the post-login chain; _doLogin resets it
     * for each attempt.
     */
    private boolean revoked = false;
    /**
     * Dialog text built from the code-32 message, including the withdrawal request date.
     */
    private String revokedMsg = null;

    /**
     * Every close path, including the chained request callbacks, passes through this override,
     * which may show a popup and return instead of closing. Each popup clears its own condition
     * before calling finish again, so repeated calls end in super.finish. Example: with two gifts
     * and the dormant flag set, the first call shows the coupon popup; its runnable clears the
     * gifts and calls finish, which shows the dormant popup and clears sleep_user; closing that
     * popup calls finish a third time, which sets the result and closes.
     */
    @Override
    public void finish() {
        // Gifts collected by doCheckGift come first: the popup is shown and the activity stays
        // open until the popup's runnable runs.
        if (((D2App) getApplicationContext()).gifts.size() > 0) {
            D2Util.showCouponPopup(context, viewGroup, false, new Runnable() {
                @Override
                public void run() {
                    ((D2App) getApplicationContext()).gifts.clear();
                    LoginActivity.this.finish();
                }
            });
            return;
        }

        // Only a logged-in dormant user gets the notice; if the attempt did not leave the app
        // logged in, the flag is ignored and the activity closes normally.
        if (sleep_user && ((D2App) getApplicationContext()).isLogined()) {
            showSleepMemberPopup(((D2App) getApplicationContext()).getEmail());
        } else {
            D2Util.debug("푸시알람확인" + D2Util.getBelnoVexAdvertiseTag());
            // The result is set before super.finish so the caller receives the login outcome with
            // its extras.
            _result();
            super.finish();
            overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);

            // The redirect runs after super.finish and only in a logged-in state.
            if (((D2App) getApplicationContext()).isLogined() == true && redirect != null) {
                try {
                    // The target class is getPackageName() plus "." plus redirect, so redirect
                    // "MemberActivity" becomes getPackageName() + ".MemberActivity"; a name that
                    // does not resolve throws inside the try and is only logged, and the activity
                    // simply closes.
                    Intent intent = new Intent(getApplicationContext(), Class.forName(getPackageName() + "." + redirect));
                    startActivity(intent);
                    overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
                } catch (Exception e) {
                    D2Util.debug(e.getLocalizedMessage());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling closes the activity, which passes through the overridden
        // finish and its popups; _result then sets the result again from the same login state.
        super.onBackPressed();
        _result();
    }

    /**
     * Builds the result from the application's login state. Example: logged in, episode_index 12
     * and event_return_url empty gives RESULT_OK with only "episode_index" = 12; not logged in
     * gives RESULT_CANCELED with no data.
     */
    void _result() {
        if (((D2App) getApplicationContext()).isLogined() == true) {
            Intent i = new Intent();
            if (!event_return_url.isEmpty()) {
                i.putExtra("event_return_url", event_return_url);
            }
            i.putExtra("episode_index", episode_index);
            setResult(RESULT_OK, i);
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Shown by finish for a dormant account that has just logged in. sleep_user is cleared first
     * so the finish call from the close button gets past this popup and closes the activity.
     */
    void showSleepMemberPopup(String email) {
        sleep_user = false;
        // Inflated without a parent and then attached to viewGroup, so it draws over the login
        // layout until removed.
        sleepMemberPopup = getLayoutInflater().inflate(R.layout.sleep_member_popup, null);
        viewGroup.addView(sleepMemberPopup);

        TextView textView = (TextView) sleepMemberPopup.findViewById(R.id.email);
        String text;
        // The email is wrapped in an HTML font tag and rendered by Html.fromHtml, highlighted in
        // pink and followed by the dark-text completion notice.
        text = "<font size='15' color='#f24772'>" + email + "</font>";
        textView.setText(Html.fromHtml(text + "<font color=#1d1d1d>님 휴면 해제가 완료되었습니다.</font>"));

        View close_popup = sleepMemberPopup.findViewById(R.id.close_popup);
        close_popup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is removed before finish; because sleep_user is already false, that
                // finish goes on to set the result and close.
                viewGroup.removeView(sleepMemberPopup);
                LoginActivity.this.finish();
            }

        });

        // Opens MemberActivity on top without closing the popup or this activity; does nothing
        // when not logged in.
        View btn = sleepMemberPopup.findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (((D2App) getApplicationContext()).isLogined() == true) {
                    Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
                }
            }

        });
    }

    /**
     * Reads the caller's extras, lays out the age notice or the banner, restores the checkbox and
     * email preferences, wires every button and starts the banner request for low age levels. The
     * Google client is only built here; onStart connects it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an image cache the screen does not start; super.finish is called directly to
        // bypass the overridden finish and its popups, with no transition animation.
        if (DownloadManager.getImageCache() == null) {
            super.finish();
            overridePendingTransition(0, 0);
            return;
        }

        setContentView(R.layout.activity_login);

        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        // getChildAt(0) is the root view inflated by setContentView, so this has to come after
        // setContentView.
        viewGroup = (ViewGroup) parent.getChildAt(0);

        // Requests the Plus API and login scope; this activity receives both connection success
        // and failure callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();

        // Each extra's default matches the field's initial value, so a missing key leaves the
        // field unchanged, and with no extras at all every field keeps its initial value.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            episode_index = b.getInt("episode_index", -1);
        }

        if (b != null) {
            redirect = b.getString("redirect", null);
        }

        if (b != null) {
            access_age = b.getInt("access_age", 0);
        }

        if (b != null) {
            event_return_url = b.getString("event_return_url", "");
        }

        progressLogin = false;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.access_container);
        // Branches are checked from the highest level down: 19 and above first, then 15 and above,
        // so 17 takes the teen branch. Both notice branches hide the banner.
        if (access_age >= 19) {
            ImageView ageImageView = (ImageView) findViewById(R.id.accessImage);
            ageImageView.setImageResource(R.drawable.tag_login_age_19);
            TextView ageTextView = (TextView) findViewById(R.id.accessText);
            String text = "본 콘텐츠는 <b>만 19세 이상 성인</b>들에게 추천되는 콘텐츠 서비스입니다. ";
            ageTextView.setText(Html.fromHtml(text + "로그인을 하신 후 성인인증을 진행하신 후 작품을 즐겁게 감상해 주세요~!"));
            linearLayout.setBackgroundColor(Color.parseColor("#ffffeeee"));
            login_banner = (ImageView) findViewById(R.id.login_banner);
            login_banner.setVisibility(View.GONE);
        } else if (access_age >= 15) {
            ImageView ageImageView = (ImageView) findViewById(R.id.accessImage);
            ageImageView.setImageResource(R.drawable.tag_login_age_15);
            TextView ageTextView = (TextView) findViewById(R.id.accessText);
            String text = "본 콘텐츠는 <b>15세 이상</b> 청소년들에게 추천되는 콘텐츠 서비스입니다. ";
            ageTextView.setText(Html.fromHtml(text + "연령인증을 진행하신 후 작품을 즐겁게 감상해 주세요~!"));
            linearLayout.setBackgroundColor(Color.parseColor("#fffffeaa"));
            login_banner = (ImageView) findViewById(R.id.login_banner);
            login_banner.setVisibility(View.GONE);
        } else {
            // Below 15 the notice container is emptied and the banner is prepared instead.
            handler = new Handler();
            login_banner = (ImageView) findViewById(R.id.login_banner);

            int banner_width = (((D2App) context.getApplicationContext()).screenWidth);
            float ratio = 0.2777778f;
            // Banner height is width times 0.2777778; for a screen width of 1080 the product is
            // 300.00002, and the int cast truncates it to 300.
            int banner_height = (int) (banner_width * ratio);

            linearLayout.removeAllViews();

            // The tag carries the target size, and doLoadLoginImage reads this same tag to set the
            // image URL, so it must be attached before that request completes.
            ImageViewTag tag = new ImageViewTag();
            login_banner.setTag(tag);
            tag.width = banner_width;
            tag.height = banner_height;

            login_banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // Both the cover and the progress bar start hidden; each request shows them when it starts
        // and hides them on completion.
        _cover = (ImageView) findViewById(R.id.UserNotAction);
        _cover.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.login_prog);
        progressBar.setVisibility(View.INVISIBLE);

        // Pre-fills the email only if "save_email" is stored as true; here a missing key counts as
        // false, so the field stays empty until the flag has been written once.
        SharedPreferences preferences = getSharedPreferences("IdPw", 0);
        if (preferences.getBoolean("save_email", false) == true) {
            EditText editTextId = (EditText) findViewById(R.id.editTextId);
            editTextId.setText(preferences.getString("key_user_id", ""));
        }

        ImageView imageView = (ImageView) findViewById(R.id.NaviBack);
        // The back arrow is ignored during a running login; otherwise it hides the keyboard for
        // both fields and goes through the overridden finish.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (progressLogin == true)
                    return;

                EditText editTextId = (EditText) findViewById(R.id.editTextId);
                EditText editTextPw = (EditText) findViewById(R.id.editTextPw);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextId.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(editTextPw.getWindowToken(), 0);

                finish();
            }

        });

        SharedPreferences pref = getSharedPreferences("IdPw", 0);
        ImageView checkbox = (ImageView) findViewById(R.id.checkBoxAutoLogin);
        // A missing "auto_login" key reads as true, so a first-time user sees the box checked.
        isChecked1 = pref.getBoolean("auto_login", true);
        if (isChecked1 == true) {
            checkbox.setImageResource(R.drawable.checkboxon);
        } else {
            checkbox.setImageResource(R.drawable.checkboxoff);
        }
        View check = findViewById(R.id.check_container1);
        // Each tap flips the flag, redraws the box and commits the preference at once, so the
        // choice persists even if no login follows.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isChecked1 = !isChecked1;
                ImageView checkbox = (ImageView) findViewById(R.id.checkBoxAutoLogin);
                if (isChecked1 == true) {
                    checkbox.setImageResource(R.drawable.checkboxon);
                } else {
                    checkbox.setImageResource(R.drawable.checkboxoff);
                }

                SharedPreferences preferences = getSharedPreferences("IdPw", 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("auto_login", isChecked1);
                // commit writes synchronously on the UI thread, so the value is stored before the
                // handler returns.
                editor.commit();
            }
        });

        checkbox = (ImageView) findViewById(R.id.checkBoxSaveEmail);
        // Unlike the pre-fill check above, a missing "save_email" key shows this box as checked.
        isChecked2 = pref.getBoolean("save_email", true);
        if (isChecked2 == true) {
            checkbox.setImageResource(R.drawable.checkboxon);
        } else {
            checkbox.setImageResource(R.drawable.checkboxoff);
        }
        check = findViewById(R.id.check_container2);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isChecked2 = !isChecked2;
                ImageView checkbox = (ImageView) findViewById(R.id.checkBoxSaveEmail);
                if (isChecked2 == true) {
                    checkbox.setImageResource(R.drawable.checkboxon);
                } else {
                    checkbox.setImageResource(R.drawable.checkboxoff);
                }

                SharedPreferences preferences = getSharedPreferences("IdPw", 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("save_email", isChecked2);
                editor.commit();
            }
        });

        View loginBtn = findViewById(R.id.button_login);
        // Ignores taps while a login request is in flight, so this button starts one request at a
        // time.
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (progressLogin == true)
                    return;

                doLogin();
            }

        });

        View btn = findViewById(R.id.button_sign);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                goSignIn();
            }

        });

        btn = findViewById(R.id.button_find_pw);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                goFindPw();
            }

        });

        // Facebook and Naver buttons start their own flows; the login request itself is sent later
        // from their callbacks.
        ImageView login = (ImageView) findViewById(R.id.btn_login_facebook);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doFacebookLogin();
            }

        });

        login = (ImageView) findViewById(R.id.btn_login_naver);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doNaverLogin();
            }

        });

        // Icon-only Google button with the app's own image added as a child view; taps go to this
        // activity's onClick.
        SignInButton googleplusSignIn = (SignInButton) findViewById(R.id.sign_in_button);
        googleplusSignIn.setColorScheme(SignInButton.COLOR_LIGHT);
        googleplusSignIn.setSize(SignInButton.SIZE_ICON_ONLY);
        googleplusSignIn.setOnClickListener(this);
        ImageView imageView1 = new ImageView(context);
        imageView1.setImageResource(R.drawable.btn_logingoogle);
        googleplusSignIn.addView(imageView1);

        // True only for access_age below 15, the same case that prepared the banner tag and
        // handler that doLoadLoginImage needs.
        if (access_age < 19 && access_age < 15) {
            doLoadLoginImage();
        }

        setStringFilter();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops the pending login request when the activity leaves the foreground; the other requests
     * started here are not stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (loginThread != null) {
            loginThread.doStop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting on start lets a previously chosen account connect without a tap; a failure
        // without a tap only hides the overlay in onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only when connected; a stop while a connection is still pending leaves it
        // alone.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first; the Google branch below still
        // runs for RC_SIGN_IN.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // A cancelled resolution clears mSignInClicked, so the reconnect's failure only hides
            // the overlay instead of reopening the resolution screen.
            if (resultCode != RESULT_OK) {
                mSignInClicked = false;
            }

            mIntentInProgress = false;
            D2Util.debug("++++++++++++++++++++++++");
            // Reconnecting after the resolution activity lets the account just chosen reach
            // onConnected.
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Uses the stored failure: a resolvable result opens Google's resolution screen under
     * RC_SIGN_IN, and if launching it throws, the client reconnects and the cycle restarts through
     * onConnectionFailed. With no stored or no resolvable result, the overlay is hidden and a
     * retry dialog is shown.
     */
    private void resolveSignInError() {
        D2Util.debug("resolveSignInError");

        if (mConnectionResult != null && mConnectionResult.hasResolution()) {
            try {
                // Set before launching so onConnectionFailed calls that arrive meanwhile are
                // ignored.
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e1) {
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        } else {
            _cover.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("알림");
            alert.setMessage("다시 시도해 주세요.");
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Shows the overlay first. If the client is still connecting, the pending connection later
     * calls onConnected or onConnectionFailed; mSignInClicked stays false in that case, so a
     * resolvable failure only hides the overlay again.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sign_in_button) {
            _cover.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            if (!mGoogleApiClient.isConnecting()) {
                mSignInClicked = true;
                resolveSignInError();
            }
        }
    }

    /**
     * Three outcomes: an unresolvable error shows the Play services error dialog and hides the
     * overlay; a resolvable error after a user tap opens the resolution screen; a resolvable error
     * without a tap is stored and the overlay hidden. While a resolution is open, failures are
     * dropped.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        D2Util.debug("onConnectionFailed");
        if (!result.hasResolution()) {
            // Request code 0 is passed to the error dialog; onActivityResult only reacts to
            // RC_SIGN_IN for Google, so that dialog's result only reaches the Facebook forwarding.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            _cover.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        if (!mIntentInProgress) {
            D2Util.debug("!mIntentInProgress" + result);

            mConnectionResult = result;
            if (mSignInClicked) {
                D2Util.debug("mSignInClicked");
                resolveSignInError();
            } else {
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs the app login with the Google profile first, then clears the default account and
     * reconnects, so the next tap asks for an account again instead of reusing this one.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mSignInClicked = false;

        getProfileInformationAndLogin();

        // The reconnect without a selected account normally fails with a resolvable result;
        // mSignInClicked was cleared above, so that failure only hides the overlay.
        Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
        mGoogleApiClient.disconnect();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();
    }

    /**
     * Derives the app login from the Google profile: uniqueId is "G_" plus the person id, or "G_"
     * plus the profile URL when the person has no id, and the email is the account name. Example:
     * person id "123" gives uniqueId "G_123". No current person, or any exception, hides the
     * overlay and shows a retry dialog.
     */
    private void getProfileInformationAndLogin() {
        try {
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                String personName = currentPerson.getDisplayName();
                String personPhotoUrl = currentPerson.getImage().getUrl();
                String personGooglePlusProfile = currentPerson.getUrl();
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
                String id = personGooglePlusProfile;
                if (currentPerson.hasId() == true)
                    id = currentPerson.getId();

                D2Util.debug("id:" + currentPerson.getId());
                D2Util.debug("Name: " + personName);
                D2Util.debug("plusProfile: " + personGooglePlusProfile);
                D2Util.debug("email: " + email);
                D2Util.debug("Image: " + personPhotoUrl);

                // Login type "G" marks the Google path for the server and for the "key_user_gubun"
                // preference.
                _doLogin("G_" + id, email, "abcd1234", "G");
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못하여 개인정보를 불러오지 못 했습니다.\n 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();

                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();

            _cover.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("알림");
            alert.setMessage("다시 시도해 주세요.");
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    private class RequestApiTask2 extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";
            String at = mOAuthLoginInstance.getAccessToken(context);
            return mOAuthLoginInstance.requestApi(context, at, url);
        }

        @Override
        protected void onPostExecute(String content) {
            D2Util.debug("result:" + content);
            try {
                NaverUserInfo info = new NaverUserInfo();
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                xpp = factory.newPullParser();
                xpp.setInput(new StringReader(content.trim()));
                eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType != XmlPullParser.START_TAG) {
                        eventType = xpp.next();
                        continue;
                    }
                    if (xpp.getName().equals("response")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                tagName = xpp.getName();
                            } else if (eventType == XmlPullParser.TEXT) {
                                if (tagName != null) {
                                    if (tagName.equals("enc_id")) {
                                        info.enc_id = xpp.getText().trim();
                                    } else if (tagName.equals("id")) {
                                        info.id = xpp.getText().trim();
                                    } else if (tagName.equals("email")) {
                                        info.email = xpp.getText().trim();
                                    }
                                }
                            }

                            eventType = xpp.next();
                        }
                    }
                    eventType = xpp.next();
                }
                D2Util.debug("enc_id:" + info.enc_id);
                D2Util.debug("id:" + info.id);
                D2Util.debug("email:" + info.email);

                _doLogin("N_" + info.enc_id, info.email, "abcd1234", "N");
            } catch (Exception e) {
                D2Util.debug("XML Exception:" + e.getMessage());
            }
        }

        XmlPullParserFactory factory;
        XmlPullParser xpp;
        int eventType;
        String tagName;
    }

    /**
     * Fetches the Naver profile on a background thread and parses it on the UI thread.
     * doInBackground reads the access token from the shared OAuth instance and calls the profile
     * endpoint; onPostExecute turns the XML into a NaverUserInfo and logs in with it.
     */
    private class RequestApiTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";
            String at = mOAuthLoginInstance.getAccessToken(context);
            return mOAuthLoginInstance.requestApi(context, at, url);
        }

        @Override
        protected void onPostExecute(String content) {
            // A null response makes content.trim throw inside the try, which ends in the retry
            // dialog below.
            D2Util.debug("result:" + content);
            try {
                NaverUserInfo info = new NaverUserInfo();
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                xpp = factory.newPullParser();
                xpp.setInput(new StringReader(content.trim()));
                eventType = xpp.getEventType();

                // The outer loop skips to the first start tag named "response"; the inner loop
                // then reads every remaining event to the end of the document, remembering the
                // current tag name. END_TAG resets the name, so whitespace between tags is not
                // stored into the previous field. Example:
                // "<response><enc_id>x1</enc_id><email>e</email></response>" sets enc_id to "x1"
                // and email to "e", giving uniqueId "N_x1".
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType != XmlPullParser.START_TAG) {
                        eventType = xpp.next();
                        continue;
                    }
                    if (xpp.getName().equals("response")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                tagName = xpp.getName();
                            } else if (eventType == XmlPullParser.END_TAG) {
                                tagName = null;
                            } else if (eventType == XmlPullParser.TEXT) {
                                if (tagName != null) {
                                    if (tagName.equals("enc_id")) {
                                        info.enc_id = xpp.getText().trim();
                                    } else if (tagName.equals("id")) {
                                        info.id = xpp.getText().trim();
                                    } else if (tagName.equals("email")) {
                                        info.email = xpp.getText().trim();
                                    }
                                }
                            }

                            eventType = xpp.next();
                        }
                    }
                    eventType = xpp.next();
                }
                D2Util.debug("enc_id:" + info.enc_id);
                D2Util.debug("id:" + info.id);
                D2Util.debug("email:" + info.email);

                // Missing tags keep NaverUserInfo's empty defaults, so a response without enc_id
                // logs in with uniqueId "N_" and an empty email.
                _doLogin("N_" + info.enc_id, info.email, "abcd1234", "N");
            } catch (Exception e) {
                D2Util.debug("XML Exception:" + e.getMessage());
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        }

        /**
         * Parser state lives in fields of the task, so each task instance parses exactly one
         * response.
         */
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        int eventType;
        String tagName;
    }

    /**
     * Called by the Naver library when OAuthLoginActivity finishes; doNaverLogin installs it as
     * the library's static handler.
     */
    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                String accessToken = mOAuthLoginInstance.getAccessToken(context);
                String refreshToken = mOAuthLoginInstance.getRefreshToken(context);
                long expiresAt = mOAuthLoginInstance.getExpiresAt(context);
                String tokenType = mOAuthLoginInstance.getTokenType(context);

                // token values are masked so they never reach the log
                D2Util.debug("accessToken:" + (accessToken != null ? "****" : "null"));
                D2Util.debug("refreshToken:" + (refreshToken != null ? "****" : "null"));
                D2Util.debug("expiresAt:" + String.valueOf(expiresAt));
                D2Util.debug("tokenType:" + tokenType);
                D2Util.debug("OAuthState:" + mOAuthLoginInstance.getState(context).toString());

                // A successful OAuth login continues with the profile request; the app login only
                // starts once that profile is parsed.
                RequestApiTask task = new RequestApiTask();
                task.execute();
            } else {
                mOAuthLoginInstance.getLastErrorCode(context).getCode();
                mOAuthLoginInstance.getLastErrorDesc(context);
            }
        };
    };

    /**
     * Fields default to empty strings, so a profile missing a tag still yields non-null values for
     * _doLogin.
     */
    class NaverUserInfo {
        public String enc_id = "";
        public String id = "";
        public String email = "";
    }

    /**
     * Reads the client settings from string resources, initializes the shared OAuth instance and
     * logs out any earlier Naver session before opening the login screen.
     */
    void doNaverLogin() {
        String OAUTH_CLIENT_ID = getString(R.string.naver_OAUTH_CLIENT_ID);
        String OAUTH_CLIENT_SECRET = getString(R.string.naver_OAUTH_CLIENT_SECRET);
        String OAUTH_CLIENT_NAME = getString(R.string.naver_OAUTH_CLIENT_NAME);
        String OAUTH_CALLBACK_INTENT = getString(R.string.naver_OAUTH_CALLBACK_INTENT);

        mOAuthLoginInstance = OAuthLogin.getInstance();
        mOAuthLoginInstance.init(context, OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET, OAUTH_CLIENT_NAME, OAUTH_CALLBACK_INTENT);

        mOAuthLoginInstance.logout(context);
        // The handler is installed before OAuthLoginActivity starts, since that activity reports
        // its outcome through it.
        OAuthLogin.mOAuthLoginHandler = mOAuthLoginHandler;

        Intent intent = new Intent(this, OAuthLoginActivity.class);
        startActivity(intent);
    }

    /**
     * Starts the Facebook login for public profile and email and registers the callback on
     * callbackManager, which receives the result through onActivityResult. Cancel and error are
     * only logged; the overlay is never shown on this path, so there is nothing to hide.
     */
    void doFacebookLogin() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        D2Util.debug("Facebook - onSuccess");

                        // On success a Graph "me" request fetches the user's fields
                        // asynchronously; the app login runs from its completion callback, not
                        // from onSuccess itself.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        if (object != null){
                                            try {
                                                String id = object.optString("id");
                                                D2Util.debug("facebookid:" + id);
                                                // isNull is true both for an absent email key and
                                                // for a JSON null, so either case shows the notice
                                                // and no login is attempted.
                                                if (object.isNull("email") == true) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                    builder.setMessage("Facebook에 등록된 Email을 확인할 수 없습니다.\nFacebook에 Email 등록 확인 바랍니다.")
                                                            .setCancelable(false)
                                                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    dialog.cancel();
                                                                }
                                                            });
                                                    AlertDialog dialog = builder.create();
                                                    dialog.show();
                                                } else {
                                                    String email = object.optString("email");
                                                    D2Util.debug("email:" + email);
                                                    // uniqueId is "F_" plus the Facebook id; example id
                                                    // "42" gives "F_42".
                                                    _doLogin("F_" + id, email, "abcd1234", "F");
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // The fields list asks for more than id and email, but only those two are
                        // read from the response.
                        parameters.putString("fields", "id, name, email, gender, birthday, cover");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        D2Util.debug("Facebook - onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        D2Util.debug("Facebook - onError " + exception.getLocalizedMessage());
                    }
                });
    }

    /**
     * Validates in a fixed order and stops at the first problem with a toast near the top of the
     * screen: empty email, malformed email, empty password, malformed password. Example: an empty
     * email field never reaches the password checks.
     */
    void doLogin() {
        EditText editTextId = (EditText) findViewById(R.id.editTextId);
        String id = editTextId.getText().toString();
        if (id.length() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.input_error_null_id, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 100);
            toast.show();
            return;
        }

        if (InputChecker.isValidEmail(id) == false) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.input_error_id, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 100);
            toast.show();
            return;
        }

        EditText editTextPw = (EditText) findViewById(R.id.editTextPw);
        String pw = editTextPw.getText().toString();
        if (pw.length() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.input_error_null_pw, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 100);
            toast.show();
            return;
        }

        if (InputChecker.isValidPw(pw) == false) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.input_error_pw, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 100);
            toast.show();
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextId.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editTextPw.getWindowToken(), 0);

        // Email logins send uniqueId "0" and type "D"; only type "D" stores the checkbox states
        // and email after success.
        _doLogin("0", id, pw, "D");
    }

    /**
     * Single entry point for every login type, "D" for email and "G", "N" and "F" for the social
     * logins. It resets the per-attempt flags, builds a ciphered POST to /api/Login, and starts it
     * only if all five required parameters were accepted; a rejected parameter means nothing is
     * sent and no overlay appears.
     */
    void _doLogin(final String uid, final String id, final String pw, final String userType) {
        sleep_user = false;
        revoked = false;
        boolean use_cipher = true;
        loginThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.POST, "/api/Login", true);
        boolean ready = true;
        if (loginThread.addParameter("uniqueId", uid) == false)
            ready = false;
        if (loginThread.addParameter("email", id) == false)
            ready = false;
        if (loginThread.addParameter("password", pw) == false)
            ready = false;
        if (loginThread.addParameter("userType", userType) == false)
            ready = false;
        if (loginThread.addParameter("deviceId", D2Util.getDeviceSerialNumber()) == false)
            ready = false;
        // requestType is added without touching ready, so it cannot block the request.
        loginThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        loginThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                // Network trouble offers a retry that calls _doLogin again with the same
                // arguments, building a fresh thread and listener.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        _doLogin(uid, id, pw, userType);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                // Clears the running flag and the overlay before branching, so the dialogs and the
                // post-login chain begin from an idle screen.
                progressLogin = false;
                ProgressBar prog = (ProgressBar) findViewById(R.id.login_prog);
                prog.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if (exception == false) {
                    // A withdrawal-pending account (code 32) gets a dialog that back cannot close;
                    // revoke_cancel_call makes only the first button tap count.
                    if (revoked == true) {
                        revoke_cancel_call = false;

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("회원탈퇴 철회 안내")
                                .setMessage(revokedMsg)
                                .setCancelable(false)
                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (revoke_cancel_call == false) {
                                            revoke_cancel_call = true;
                                            doCancelRevoke(dialog, uid, id, pw, userType);
                                        }
                                    }
                                })
                                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Declining keeps the withdrawal pending and logs out of
                                        // the session this login just opened.
                                        if (revoke_cancel_call == false) {
                                            revoke_cancel_call = true;
                                            ((D2App) getApplicationContext()).logout();
                                            dialog.cancel();
                                        }
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else if (((D2App) getApplicationContext()).isLogined() == true) {
                        D2Util.getBelnoVexRegistrationId();
                        doCheckGift();
                    }
                } else {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                D2Util.debug("returnCode:" + returnCode);
                // The session cookie comes from the first Set-Cookie header and is stored before
                // any return code is examined, so the withdrawal-cancel request for code 32 can
                // use it.
                Header header = response.getFirstHeader("Set-Cookie");
                if (header != null) {
                    ((D2App) getApplicationContext()).setCookie(header.getValue());
                } else {
                    ((D2App) context.getApplicationContext()).showAlert(context, "확인 필요", "로그인 - header에 Cookie값(Session Id)이 없다.");
                }

                // The code-32 message is split on "|" and the first ten characters of its second
                // part are shown as the request date. Example: "x|YYYY-MM-DDThh:mm:ss" gives
                // "YYYY-MM-DD".
                if (returnCode == 32) {
                    D2Util.debug(message);

                    revoked = true;
                    String []strings = message.split("\\|");
                    revokedMsg = "회원탈퇴 신청을 해지하시겠습니까?\n";
                    revokedMsg += "(회원탈퇴 신청 일시:" + strings[1].substring(0, 10) + ")";
                } else if (returnCode == 55) {
                    ((D2App) getApplicationContext()).logout();

                    // Code 55 logs out at once and shows the account-suspension notice about
                    // guardian consent for a child account; its OK button closes the activity
                    // through the overridden finish.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("회원계정 정지 안내");

                    String msg = "회원님의 계정은 만 14세 미만 아동 회원으로 확인되어\n";
                    msg += "법정대리인 동의절차를 진행하신 후 정상적인 서비스 이용이 가능합니다.\n";
                    msg += "14일 이내 법정대리인 동의절차를 진행해주신 후 서비스 이용을 해주세요.\n\n";
                    msg += "기타 문의하실 내역이 있으시면\n";
                    msg += "코믹GT 고객센터(help@helpdesk.example)로 문의해 주시기 바랍니다.\n";
                    alert.setMessage(msg);

                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LoginActivity.this.finish();
                        }
                    });
                    alert.show();
                } else {
                    // Every other code, including 81 for a dormant account, is handled as a
                    // successful login.
                    revoked = false;

                    if (body != null) {
                        try {
                            // Optional fields are applied only when present and not null;
                            // login(userType) runs last, after email, push id, birthday, event
                            // index and balance are in place.
                            JSONObject jsonObject = new JSONObject(body);

                            if (jsonObject.isNull("email") == false) {
                                String email = jsonObject.optString("email");
                                ((D2App) getApplicationContext()).setEmail(email);
                            }

                            if (jsonObject.isNull("userIdx") == false) {
                                D2Util.debug("comicgt_" + jsonObject.optString("userIdx"));
                                // The push service id is userIdx with a fixed prefix.
                                D2Util.setBelnoVexId("comicgt_" + jsonObject.optString("userIdx"));
                            }

                            if (jsonObject.isNull("birthDay") == false) {
                                // Parsing and re-formatting normalizes the birthday to yyyy-MM-dd;
                                // anything after the day, such as a time part, is dropped because
                                // parse reads only from the start of the string. An unparsable
                                // value is logged and the birthday left unset.
                                try {
                                    String d = jsonObject.optString("birthDay");
                                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    Date tempDate = sdFormat.parse(d);
                                    ((D2App) getApplicationContext()).setBirthday(sdFormat.format(tempDate));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (jsonObject.isNull("eventUserIdx") == false) {
                                ((D2App) getApplicationContext()).eventUserIdx = jsonObject.optString("eventUserIdx");
                                D2Util.debug("eventUserIdx:" + ((D2App) getApplicationContext()).eventUserIdx);
                            }

                            // Inside the balance object, missing Coin, eventCoin or Point keys
                            // default to 0.
                            JSONObject balance = jsonObject.getJSONObject("userBalance");
                            if (balance != null && jsonObject.isNull("userBalance") == false) {
                                int coin = balance.optInt("Coin", 0);
                                int event_coin = balance.optInt("eventCoin", 0);
                                int point = balance.optInt("Point", 0);

                                ((D2App) getApplicationContext()).setCoin(coin);
                                ((D2App) getApplicationContext()).setEventCoin(event_coin);
                                ((D2App) getApplicationContext()).setPoint(point);
                            }

                            ((D2App) getApplicationContext()).login(userType);
                        } catch (JSONException e) {
                            ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                        }
                    } else {
                        ((D2App) context.getApplicationContext()).showAlert(context, "확인 필요", "/api/Login - 리턴 Body가 없다.");
                    }

                    // Checkbox states and the remembered email are stored only for email logins,
                    // and the login type is stored for every type. With auto login on, the email
                    // is kept whether or not save-email is on.
                    SharedPreferences preferences = getSharedPreferences("IdPw", 0);
                    SharedPreferences.Editor editor = preferences.edit();
                    if (userType.equals("D")) {
                        editor.putBoolean("auto_login", isChecked1);
                        editor.putBoolean("save_email", isChecked2);

                        if (isChecked1 == true) {
                            editor.putString("key_user_id", id);
                            // Auto login resumes the session cookie, so the password is not kept.
                            editor.putString("key_user_pw", "");
                        } else if (isChecked2 == true) {
                            editor.putString("key_user_id", id);
                            editor.putString("key_user_pw", "");
                        }
                    }
                    editor.putString("key_user_gubun", userType);
                    editor.commit();

                    // Marks a dormant account; finish shows the dormant popup once the post-login
                    // chain closes the activity.
                    if (returnCode == 81)
                        sleep_user = true;
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                // Code 34 offers sign-up instead of the plain failure dialog; here the negative
                // button opens sign-up and the positive one only cancels.
                if (returnCode == 34) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("확인")
                            .setMessage("가입된 이메일 계정이 아닙니다.\n회원가입을 하신 후 이용해 주시기바랍니다.")
                            .setCancelable(true)
                            .setNegativeButton("회원가입", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    goSignIn();
                                }
                            })
                            .setPositiveButton("취소", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog buyDialog = builder.create();
                    buyDialog.show();
                } else {
                    // Known codes get a local message; any other code keeps the server's message
                    // as it is.
                    String resultMessage = message;
                    switch (returnCode) {
                        case 33 :
                            resultMessage = "탈퇴 회원입니다.";
                            break;
                        case 34 :
                            resultMessage = "존재하지 않는 회원입니다.";
                            break;
                        case 35 :
                            resultMessage = "비밀 번호가 일치하지 않습니다.";
                            break;
                        case 48 :
                            resultMessage = "허용하는 디바이스 갯수를 넘었습니다.";
                            break;
                        case 71 :
                            resultMessage = "코믹GT 서비스 계정으로 가입한 회원입니다.";
                            break;
                        case 72 :
                            resultMessage = "네이버 계정으로 가입한 회원입니다.";
                            break;
                        case 73 :
                            resultMessage = "페이스북 계정으로 가입한 회원입니다.";
                            break;
                        case 74 :
                            resultMessage = "구글 계정으로 가입한 회원입니다.";
                            break;
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("로그인 실패");
                    alert.setMessage(resultMessage);
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            }
        });
        // The running flag, the thread start and the overlay happen together, and only when every
        // required parameter was accepted.
        if (ready == true) {
            progressLogin = true;
            loginThread.start();

            ProgressBar prog = (ProgressBar) findViewById(R.id.login_prog);
            prog.setVisibility(View.VISIBLE);
            _cover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches login gifts with the session cookie and appends each parsed gift to the
     * application's gift list, which finish later shows as a popup. check_gift starts false and
     * becomes true once at least one gift arrives.
     */
    void doCheckGift() {
        check_gift = false;

        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/Coupon/LoginGift", true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                // Both network trouble and completion continue to doCheckCoupon, so a failure here
                // does not stop the chain.
                doCheckCoupon();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                doCheckCoupon();
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        JSONArray array = new JSONArray(body);
                        // The body is a bare JSON array; an empty array leaves check_gift false
                        // and adds nothing.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = (JSONObject) array.getJSONObject(i);
                            Gift gift = D2Util.giftParse(obj);
                            ((D2App) context.getApplicationContext()).gifts.add(gift);
                            check_gift = true;
                        }
                    } catch (JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                if (body != null)
                    message += "\n" + body;
                D2Util.debug(message);
            }
        });
        apiThread.start();
    }

    /**
     * Rebuilds the application's coupon collections from the first page of up to 1000 coupons with
     * isUse 99, then moves to doCheckMessage on completion or on network trouble.
     */
    void doCheckCoupon() {
        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/My/CouponList", true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("isUse", "99");
        apiThread.addParameter("curPage", "1");
        apiThread.addParameter("pageSize", "1000");
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                doCheckMessage();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                doCheckMessage();
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                List<Coupon> list = ((D2App) getApplicationContext()).coupons;

                // All three collections are cleared before parsing, so a body that fails to parse
                // leaves them empty rather than holding old coupons.
                list.clear();
                ((D2App) getApplicationContext()).couponMap.clear();
                ((D2App) getApplicationContext()).couponIdMap.clear();

                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        JSONArray array = jsonObject.getJSONArray("Contents");
                        // didChangedCoupon below is only called when "Contents" was present and
                        // not null.
                        if (array != null && jsonObject.isNull("Contents") == false) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = (JSONObject) array.getJSONObject(i);
                                Coupon coupon = D2Util.couponParse(obj);
                                list.add(coupon);
                                ((D2App) getApplicationContext()).couponIdMap.put("" + coupon.index, coupon);
                                // couponIdMap is keyed by coupon index; couponMap is keyed by
                                // comic index and turns into a container once a comic has a second
                                // coupon. Example: coupons A, B and C all for comic 7 leave "7"
                                // mapped to A, then to a container [A, B], then [A, B, C].
                                Coupon exist = ((D2App) getApplicationContext()).couponMap.get("" + coupon.comic_index);
                                if (exist == null) {
                                    ((D2App) getApplicationContext()).couponMap.put("" + coupon.comic_index, coupon);
                                } else {
                                    // A container entry only grows; later coupons for the same
                                    // comic are appended to its list.
                                    if (exist.is_container) {
                                        exist.list.add(coupon);
                                    } else {
                                        ((D2App) getApplicationContext()).couponMap.remove("" + coupon.comic_index);
                                        Coupon container = new Coupon();
                                        container.is_container = true;
                                        container.list = new ArrayList<Coupon>();
                                        container.list.add(exist);
                                        container.list.add(coupon);
                                        ((D2App) getApplicationContext()).couponMap.put("" + coupon.comic_index, container);
                                    }
                                }
                            }

                            ((D2App) getApplicationContext()).didChangedCoupon();
                        }
                    } catch (JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                if (body != null)
                    message += "\n" + body;
                D2Util.debug(message);
            }
        });
        apiThread.start();
    }

    /**
     * Guards the withdrawal dialog so only the first tap of either button acts; onComplete resets
     * it each time the dialog is shown.
     */
    boolean revoke_cancel_call = false;
    /**
     * Cancels a pending withdrawal with a DELETE that uses the cookie from the code-32 login.
     */
    void doCancelRevoke(final DialogInterface dialog, final String uid, final String id, final String pw, final String userType) {
        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.DELETE, "/api/My/RemoveAccountCancel", true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doCancelRevoke(dialog, uid, id, pw, userType);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                // Success shows a confirmation whose OK closes both dialogs and repeats the login
                // with the same credentials.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("회원탈퇴 철회 확인");
                alert.setMessage("회원탈퇴 신청이 철회되었습니다.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alert_dialog, int which) {
                        alert_dialog.dismiss();
                        dialog.dismiss();
                        _doLogin(uid, id, pw, userType);
                    }
                });
                alert.show();
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                // Failure closes the withdrawal dialog and shows the server message and body.
                dialog.dismiss();
                String s = message;
                if (body != null)
                    s += "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "에러", s);
            }
        });
        apiThread.start();
    }

    /**
     * Set by doCheckGift when at least one gift arrived; decides whether doCheckMessage goes on to
     * doCheckSession or closes directly.
     */
    boolean check_gift;
    /**
     * Set when /api/Event succeeds, which hands the next step to the alert's OK button.
     */
    boolean check_point;
    /**
     * Posts to /api/Event after the coupon refresh, with the overlay shown. A success message
     * shows an alert whose OK calls doCheckSession; network trouble closes the activity at once.
     */
    void doCheckMessage() {
        ProgressBar prog = (ProgressBar) findViewById(R.id.login_prog);
        prog.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);

        check_point = false;

        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.POST, "/api/Event", true);
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                LoginActivity.this.finish();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                // With no event alert, completion calls doCheckSession when gifts arrived, or
                // hides the overlay and closes; with an alert, nothing more happens here.
                if (check_point == false) {
                    if (check_gift == true) {
                        doCheckSession();
                    } else {
                        ProgressBar prog = (ProgressBar) findViewById(R.id.login_prog);
                        prog.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                        LoginActivity.this.finish();
                    }
                }

                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                check_point = true;
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage(message);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doCheckSession();
                    }
                });
                alert.show();
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                D2Util.debug(message);
            }
        });
        apiThread.start();
    }

    /**
     * Last step of the post-login chain: a GET to /api/CheckState with checkServer and the device
     * serial that refreshes coin, event coin and point from userBalance. The request is sent only
     * if both checked parameters were accepted.
     */
    void doCheckSession() {
        boolean use_cipher = true;
        boolean ready = true;
        D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/CheckState", true);
        if (apiThread.addParameter("checkServer", "1") == false)
            ready = false;
        if (apiThread.addParameter("deviceID", D2Util.getDeviceSerialNumber()) == false)
            ready = false;
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String message) {
                ProgressBar prog = (ProgressBar) findViewById(R.id.login_prog);
                prog.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                LoginActivity.this.finish();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                ProgressBar prog = (ProgressBar) findViewById(R.id.login_prog);
                prog.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                // Completion always hides the overlay and calls finish, which then shows any gift
                // or dormant popup before closing.
                LoginActivity.this.finish();

                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    JSONObject balance = jsonObject.getJSONObject("userBalance");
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
            public void onFail(int returnCode, String message, String body) {
            }
        });
        if (ready == true) {
            apiThread.start();
        }
    }

    /**
     * Applies StringFilter's allowAlphanumeric filter to the password field. setFilters replaces
     * the field's whole filter array, so any filter set on that field in the layout no longer
     * applies.
     */
    private void setStringFilter() {
        StringFilter stringFilter = new StringFilter(this);
        InputFilter[] allowAlphanumericHangul = {stringFilter.allowAlphanumeric};
        EditText editTextAlphanumericHangul = (EditText) findViewById(R.id.editTextPw);
        editTextAlphanumericHangul.setFilters(allowAlphanumericHangul);
    }

    /**
     * Opens sign-up on top of this screen, which stays in the back stack.
     */
    void goSignIn() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
    }

    /**
     * Opens password recovery on top of this screen, which stays in the back stack.
     */
    void goFindPw() {
        Intent intent = new Intent(this, FindPwActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
    }

    /**
     * Updates the push settings with the chosen advertising consent, notice and comic alarms
     * always "True", and today's date as pushKey. Success reads the settings back through
     * checkAdvertise; network trouble offers a retry with the same flag.
     */
    void setAdvertise(final boolean advertise) {
        boolean use_cipher = true;
        String alarmValue;
        if (advertise == true)
            alarmValue = "True"; else alarmValue = "False";
        D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.PATCH, "/api/My/Setting/Update", false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("totalAlarm", alarmValue);
        apiThread.addParameter("noticeAlarm", "True");
        apiThread.addParameter("comicAlarm", "True");

        // 현재 날짜 구하기 yyyy-MM-dd
        Date date = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // The date is formatted in the Asia/Seoul zone regardless of the device zone, as
        // yyyy-MM-dd.
        TimeZone tz = TimeZone.getTimeZone("Asia/Seoul");
        df.setTimeZone(tz);
        apiThread.addParameter("pushKey", df.format(date));
        D2Util.debug("현재날짜" + df.format(date));

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setAdvertise(advertise);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                checkAdvertise(advertise);
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                if (body != null)
                    message += "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception",  message);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the saved settings, parses regDate and repeats the update with that date through
     * setAdvertiseDate.
     */
    void checkAdvertise(final boolean advertise) {

        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/My/Setting", true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        // serverType is sent as the string "1".
        apiThread.addParameter("serverType", Integer.toString(1));
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkAdvertise(advertise);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        JSONObject obj = new JSONObject(body);
                        String da = obj.optString("regDate", "");
                        // The pattern is a date, a literal T and a time to the second; parse reads
                        // from the start, so text after the seconds is ignored.
                        SimpleDateFormat transFormet = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date date = null;
                        try {
                            date = transFormet.parse(da);
                        } catch (ParseException ignore) {}
                        D2Util.debug("날짜확인"+da+"/"+ transFormet.format(date));
                        setAdvertiseDate(date, advertise);
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                if (body != null)
                    message += "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the same update as setAdvertise, but pushKey comes from the server's regDate and is
     * formatted in the device's default zone because this formatter is given no time zone. Success
     * continues to tagAdvertisePush with the same date.
     */
    void setAdvertiseDate(final Date date, final boolean advertise) {

        boolean use_cipher = true;
        String alarmValue;
        if (advertise == true)
            alarmValue = "True"; else alarmValue = "False";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.PATCH, "/api/My/Setting/Update", false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("totalAlarm", alarmValue);
        apiThread.addParameter("noticeAlarm", "True");
        apiThread.addParameter("comicAlarm", "True");

        apiThread.addParameter("pushKey", df.format(date));
        D2Util.debug("현재날짜"+df.format(date));

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setAdvertiseDate(date, advertise);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                tagAdvertisePush(advertise, date);
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                if (body != null)
                    message += "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception",  message);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Marks push as alive, then adds or removes the advertising tag with BelnoVexManager. On
     * onError only a log line is written, so no dialog appears and the activity stays open.
     */
    void tagAdvertisePush(boolean flag, final Date date) {
        BelnoVexManager.getInstance(context).setPushAlive(true, new NetworkUtility.ObjectListener() {
            @Override
            public void onError(String code, String errorMessage) {
                D2Util.debug("setPushAlive onError : code : " + code + ", message : " + errorMessage);
            }
            @Override
            public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                D2Util.debug("setPushAlive onComplete : code : " + code + ", message : " + resultMessage);
            }
        });

        // 광고성정보수신 태그.. advertise_push/disable_advertise
        final String disable = "disable_advertise";
        final String enable = "advertise_push";
        D2Util.getBelnoVexAdvertiseTag();

        if (flag) {
            // After the tag call completes it stores the tag name locally, sets the ad-push flag
            // and shows a dialog with the consent date; its OK closes the activity through the
            // overridden finish.
            BelnoVexManager.getInstance(context).setTag(enable,new NetworkUtility.ObjectListener() {
                @Override
                public void onError(String code, String errorMessage) {
                    D2Util.debug("setTag onError : code : " + code + ", message : " + errorMessage);
                }
                @Override
                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                    D2Util.debug("setTag onComplete : code : " + code + ", message : " + resultMessage);
                    D2Util.storeBelnoVexAdvertiseTag(enable);
                    D2Util.setFingerAdPush(true);
                    DateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");

                    String advertiseText = "동의";
                    D2Util.debug("광고성 정보수신"+advertiseText);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The dialog shows the date passed down from setAdvertiseDate, formatted
                    // yyyy-MM-dd.
                    builder.setMessage("코믹GT "+ dfs.format(date) + "에 광고성 정보수신"+ advertiseText + " 처리 되었습니다.")
                            .setCancelable(false)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        else if (!flag) {
            // Refusal removes the enable tag; "disable_advertise" is stored only locally.
            BelnoVexManager.getInstance(context).removeTag(enable,new NetworkUtility.ObjectListener() {
                @Override
                public void onError(String code, String errorMessage) {
                    D2Util.debug("removeTag onError : code : " + code + ", message : " + errorMessage);
                }
                @Override
                public void onComplete(String code, String resultMessage, JSONObject jsonObject) {
                    D2Util.debug("removeTag onComplete : code : " + code + ", message : " + resultMessage);
                    D2Util.storeBelnoVexAdvertiseTag(disable);
                    D2Util.setFingerAdPush(false);
                    DateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");

                    String advertiseText = "거부";
                    D2Util.debug("광고성 정보수신"+advertiseText);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("코믹GT "+ dfs.format(date) + "에 광고성 정보수신"+ advertiseText + " 처리 되었습니다.")
                            .setCancelable(false)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Requests the login banner with isAdult fixed to "False", showing the overlay once the
     * request is started.
     */
    void doLoadLoginImage() {
        String isAdult = "False";
        D2Util.debug("로그인배너" + isAdult);
        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/Login/Banner", true);
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("isAdult", isAdult);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                // Network trouble sends the same request again at once.
                doLoadLoginImage();
                D2Util.debug("로그인배너" + message);
            }

            @Override
            public void onComplete(boolean exception, String message) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        JSONObject obj = new JSONObject(body);

                        // linkIdx defaults to 0 and url stays unset when linkUrl is missing or
                        // null.
                        loginItem = new BannerItem();
                        if (obj.isNull("linkUrl") == false)
                            loginItem.url = obj.optString("linkUrl");
                        loginItem.index = obj.optInt("linkIdx", 0);
                        if (obj.isNull("imagePath") == false) {
                            loginItem.imageUrl = obj.optString("imagePath");

                            // Reads the ImageViewTag attached in onCreate's under-15 branch.
                            ImageViewTag tag = (ImageViewTag) login_banner.getTag();
                            tag.setLoadUrl(loginItem.imageUrl);

                            int banner_width = (((D2App) context.getApplicationContext()).screenWidth);
                            float ratio = 0.2777778f;
                            int banner_height = (int) (banner_width * ratio);

                            // The banner is resized to full width with the same 0.2777778 height
                            // ratio before the download, so the layout does not jump when the
                            // image arrives.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, banner_height);
                            login_banner.setLayoutParams(layoutParams);
                            DownloadManager.doDownload2(handler, loginItem.imageUrl, login_banner, banner_width, banner_height, true);
                        }
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                // Code 37 skips the error alert; any other failure shows the message and body.
                if (returnCode != 37) {
                    if (body != null)
                        message += "\n" + body;
                    D2Util.debug("로그인배너" + message + "/" + returnCode);
                    ((D2App) context.getApplicationContext()).showAlert(context, "에러", message);
                }
                String s = message;
                if (body != null)
                    s += "\n" + body;
                D2Util.debug("로그인배너" + s + "/" + returnCode);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the loaded banner's link through D2Util.onBanner; before the banner response arrives
     * loginItem is null and nothing happens.
     */
    void onLoginBanner() {
        if (loginItem != null)
            D2Util.onBanner(this, loginItem);
    }
}
