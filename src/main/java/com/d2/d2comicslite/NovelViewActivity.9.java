package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one novel episode. The ticket fields below are shared state between the chained ticket
 * requests.
 */
public class NovelViewActivity extends AppCompatActivity implements
        ViewTail2.TailListener,
        ViewerWebViewListener,
        ScreenTapListener {
    /**
     * 내부 ScrollView.
     */
    ToonScrollView scrollView;

    /**
     * Context.
     */
    Context context;

    /**
     * 로딩바.
     */
    ProgressBar progressBar;
    /**
     * 로딩 커버.
     */
    private ImageView _cover;

    int height;

    /**
     * 핸들러.
     */
    private Handler handler;
    /**
     * Gate for auto-scroll: ScrollTask does nothing until this is true.
     */
    private boolean _loaded_data;

    /**
     * 즐겨찾기 버튼 on/off 값.
     */
    boolean favo_check;

    /**
     * 무료 시간.
     */
    long freeTime;
    /**
     * 쿠폰.
     */
    int ticketCheck;
    /**
     * 쿠폰 시간.
     */
    int ticketTime;

    LinearLayout linearLayout;

    /**
     * Turns the timed auto-scroll in ScrollTask on and off.
     */
    boolean auto_scroll;

    // 즐겨찾기 상태를 전환한다.
    void doFavoriteContentData() {
        int contentId = ((D2App) context.getApplicationContext()).contentId;
        D2Thread apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.PATCH,
                "/api/My/Favorite", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // The cover is hidden before retrying because the retry shows it again.
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);

                        // Retrying sends the same toggle request again.
                        doFavoriteContentData();
                    }

                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                if (exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }

                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        // The object is built only to check that the body is valid JSON; its
                        // contents are not used.
                        new JSONObject(body);
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }

                ImageView btn_favo = (ImageView) findViewById(R.id.btn_favo);
                // The icon is flipped locally after any successful response, even when the body
                // fails to parse. The server state is not read back.
                if (favo_check) {
                    favo_check = false;
                    btn_favo.setImageResource(R.drawable.view_ico_favori);
                } else {
                    favo_check = true;
                    btn_favo.setImageResource(R.drawable.view_ico_favori_on);
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                if (body != null) {
                    message += "\n" + body;
                }

                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);

                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
            }
        });
        apiThread.start();

        // The cover blocks input while the request is in flight.
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    class ScrollTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs off the main thread. Views and animators must be touched on the UI
            // thread, so the work is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Auto-scroll moves only while it is switched on and the content has finished
                    // loading.
                    if (NovelViewActivity.this.auto_scroll && NovelViewActivity.this._loaded_data) {
                        int pos = scrollView.getScrollY();

                        // The previous animation is cancelled first so two animators do not drive
                        // scrollY at once.
                        if (objectAnimator != null) {
                            objectAnimator.cancel();
                        }
                        // Each tick scrolls scroll_dy pixels down from the current position over
                        // one second at constant speed.
                        objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", new int[]{pos, pos + scroll_dy}).setDuration(1000);
                        objectAnimator.setInterpolator(new LinearInterpolator());
                        objectAnimator.start();
                    }
                }
            });
        }
    }

    /**
     * Kept so the next tick can cancel a running animation.
     */
    ObjectAnimator objectAnimator;
    /**
     * Pixels added to scrollY on each ScrollTask tick.
     */
    int scroll_dy;

    private class ShareCustomDialog extends Dialog {
        private View.OnClickListener mLeftClickListener;
        private View.OnClickListener mRightClickListener;

        public ShareCustomDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        public ShareCustomDialog(Context context, String title,
                                 View.OnClickListener singleListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            this.mLeftClickListener = singleListener;
        }

        public ShareCustomDialog(Context context, String title,
                                 String content, View.OnClickListener leftListener,
                                 View.OnClickListener rightListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // Dims the activity behind the translucent dialog to 80%.
            lpWindow.dimAmount = 0.8f;
            getWindow().setAttributes(lpWindow);
            setContentView(R.layout.dialog_share);

            ImageView share_rectangle = (ImageView) findViewById(R.id.facebook_share);
            share_rectangle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NovelViewActivity.this.onFacebook();
                }
            });
            ImageView share_rectangle1 = (ImageView) findViewById(R.id.twitter_share);
            share_rectangle1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NovelViewActivity.this.onTwitter();
                }
            });
            ImageView share_rectangle2 = (ImageView) findViewById(R.id.kakaotalk_share);
            share_rectangle2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NovelViewActivity.this.onKakao();
                }
            });

            // Opening the share dialog resets the outer ticket state to -1, meaning unknown. Later
            // ticket checks then take their negative path until doSettingWaitingFreeTicket runs
            // again.
            ticketCheck = -1;
            ticketTime = -1;
            freeTime = -1;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.share_end);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareCustomDialog.this.dismiss();

                }
            });

            int width = ((D2App) NovelViewActivity.this.getApplicationContext()).screenWidth;
            float ratio = 0.475f;
            // Height is 0.475 of the full screen width, taken before the 20dp margin is removed; a
            // 1080px screen gives 513px.
            int height = (int) (width * ratio);
            // Only the width loses the 20dp margin, so the aspect ratio of the tag is not exactly
            // 0.475.
            width = width - (int) D2Util.dipToPixels(NovelViewActivity.this.context, 20.0f);

            ImageView info_image = (ImageView) findViewById(R.id.info_image);
            ImageViewTag tag = new ImageViewTag();
            info_image.setTag(tag);
            tag.width = width;
            tag.height = height;

            Content content = ((D2App) NovelViewActivity.this.context.getApplicationContext()).content;
            String imageUrl = content.thumbnailD;
            tag.setLoadUrl(imageUrl);
            // The image stays hidden while its download is started.
            info_image.setVisibility(View.INVISIBLE);

            DownloadManager.doDownload(handler, imageUrl, info_image, false);
        }

        private void setContent(String content) {

        }

        private void setClickListener(View.OnClickListener left, View.OnClickListener right) {

        }

        private void setLayout() {

        }
    }

    /**
     * First step of the wait-for-free flow. It fills ticketCheck and ticketTime, then hands off to
     * doShowFreeDay, which posts positive or nagative on the shared handler.
     */
    void doSettingWaitingFreeTicket(final Runnable positive, final Runnable nagative) {
        boolean use_cipher = true;
        int contentId = ((D2App) context.getApplicationContext()).contentId;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET,
                "/api/ComicsList/SettingWaitingFreeTicket", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        // The cookie is attached only for a logged-in user; otherwise the request goes out without
        // one.
        if (((D2App) context.getApplicationContext()).isLogined())
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);

                        doSettingWaitingFreeTicket(positive, nagative);
                    }

                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if (exception) {
                    D2Util.debug("error doSettingWaitingFreeTicket-----" + message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                D2Util.debug("onSuccess doSettingWaitingFreeTicket-----" + returnCode + "/" + message + "/" + body + "/");

                try {
                    if (body != null) {

                        JSONObject obj = new JSONObject(body);

                        // 기다무 쿠폰 사용 여부 (1 : 사용, 0 : 미사용).
                        if (!obj.isNull("TICKET_IS_USE")) {
                            // Only "0" and "1" change ticketCheck; any other value leaves the
                            // previous value in place.
                            if (obj.optString("TICKET_IS_USE").equalsIgnoreCase("0")) {
                                D2Util.debug("doSettingWaitingFreeTicket - 티켓미사용");
                                ticketCheck = 0;
                            } else if (obj.optString("TICKET_IS_USE").equalsIgnoreCase("1")) {
                                D2Util.debug("doSettingWaitingFreeTicket - 티켓사용");
                                ticketCheck = 1;
                            }
                        }

                        // TICKET_TIME is in seconds; when the key is missing, -1 is kept.
                        ticketTime = obj.optInt("TICKET_TIME", -1);

                        // The next request reads ticketCheck and ticketTime, so they must be set
                        // before it starts. A null body starts nothing and posts neither callback.
                        doShowFreeDay(positive, nagative);
                    }

                } catch (JSONException e) {
                    D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e.toString());
                    handler.post(nagative);
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                if (body != null) {
                    message += "\n" + body;
                }

                D2Util.debug("error doSettingWaitingFreeTicket-----" + message);
                handler.post(nagative);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    // 기다무 무료 시간을 계산한다.
    void doShowFreeDay(final Runnable positive, final Runnable nagative) {
        boolean use_cipher = true;
        int contentId = ((D2App) context.getApplicationContext()).contentId;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET,
                "/api/ComicsList/ShowFreeDay", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        if (((D2App) context.getApplicationContext()).isLogined())
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);

                        doShowFreeDay(positive, nagative);
                    }

                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if (exception) {
                    D2Util.debug("error doShowFreeDay-----" + message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                D2Util.debug("onSuccess doShowFreeDay-----" + returnCode + "/" + message + "/" + body + "/");

                if (ticketCheck == 0) {
                    // In the unused-ticket case the body is not read; TICKET_TIME is in seconds
                    // and becomes milliseconds here, so 3600 gives a freeTime of 3600000.
                    freeTime = ticketTime * 1000;
                    handler.post(positive);
                } else if (ticketCheck == 1) {
                    try {
                        if (body != null) {
                            JSONObject obj = new JSONObject(body);
                            if (!obj.isNull("COMICS_START_DATE") && !obj.isNull("CURRENT_DATETIME")) {
                                try {
                                    // 기다무 시작일
                                    String d1 = obj.optString("COMICS_START_DATE");
                                    // 기다무 현재시각(서버시간)
                                    String d2 = obj.optString("CURRENT_DATETIME");
                                    // The ISO 'T' between date and time is replaced with a space
                                    // so both strings match the "yyyy-MM-dd HH:mm:ss" pattern
                                    // below.
                                    d1 = d1.replace("T", " ");
                                    d2 = d2.replace("T", " ");

                                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date comicsStartDate = sdFormat.parse(d1);
                                    Date currentDateTime = sdFormat.parse(d2);

                                    // 기다무 시작 후 경과시간
                                    freeTime = currentDateTime.getTime() - comicsStartDate.getTime();

                                    D2Util.debug("doShowFreeDay1 기다무시작시간 - " + sdFormat.format(comicsStartDate) + "/" + (currentDateTime.getTime() - comicsStartDate.getTime()) / 1000);

                                } catch (ParseException ex) {
                                    // On a parse failure freeTime keeps its earlier value and the
                                    // positive callback is still posted below.
                                    ex.printStackTrace();
                                }
                            }

                            handler.post(positive);
                        }
                    } catch (JSONException e) {
                        D2Util.debug("json Exception doShowFreeDay-----" + e.toString());
                        handler.post(nagative);
                    }
                } else {
                    // Any other ticketCheck, including the -1 set when the share dialog opens,
                    // takes the negative path.
                    handler.post(nagative);
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                // Code 39 is only logged; every failure posts the negative callback.
                if (returnCode == 39) {
                    D2Util.debug("error doShowFreeDay-----" + (body != null ? message + "\n" + body : message));
                }

                handler.post(nagative);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * The handler parameter hides the field of the same name, so callbacks run on whichever
     * handler the caller passes in.
     */
    void doUseWaitingFreeTicket(Handler handler, final int contentId, final Episode episode, final Runnable positive, final Runnable nagative) {
        boolean use_cipher = true;

        D2Thread apiThread = null;
        apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.PATCH,
                "/api/Coupon/UseWaitingFreeTicket", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("episodeIdx", Integer.toString(episode.no));

        if (((D2App) context.getApplicationContext()).isLogined())
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // A retry reuses the same arguments. The cover is not hidden first, and
                        // the new request shows it again.
                        doUseWaitingFreeTicket(handler, contentId, episode, positive, nagative);
                    }

                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                D2Util.debug("onSuccess doUseWaitingFreeTicket-----" + returnCode + "/" + message + "/" + body + "/");
                if (body != null) {
                    try {
                        JSONObject obj = new JSONObject(body);
                        // A missing RESULT or invalid JSON posts neither callback, so the caller
                        // gets no answer in those cases.
                        if (!obj.isNull("RESULT")) {
                            // The success code is compared without regard to case; any other
                            // RESULT value counts as a refusal.
                            if (obj.optString("RESULT").equalsIgnoreCase("UseFreeTicketOK")) { // 성공 코드
                                handler.post(positive);
                            } else {
                                handler.post(nagative);
                            }
                        }
                    } catch (JSONException e) {
                        D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                D2Util.debug("onFail doUseWaitingFreeTicket-----" + returnCode + "/" + message + "/" + body + "/");

                handler.post(nagative);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Asks whether the 14-day free ticket applies to the current content.
     */
    void doFreeTicket14Days(final Runnable positive, final Runnable nagative) {
        boolean use_cipher = true;

        D2Thread apiThread = null;
        apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET,
                "/api/ComicsList/FreeTicket14Days", true);
        apiThread.addParameter("comicsIdx", Integer.toString(((D2App) context.getApplicationContext()).contentId));
        if (((D2App) context.getApplicationContext()).isLogined())
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);

                        doFreeTicket14Days(positive, nagative);
                    }

                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if (exception) {
                    D2Util.debug("error doFreeTicket14Days-----" + message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                D2Util.debug("onSuccess doFreeTicket14Days-----" + returnCode + "/" + message + "/" + body + "/");

                if (body != null) {
                    try {
                        JSONObject obj = new JSONObject(body);

                        if (!obj.isNull("RESULT")) {

                            String d1 = obj.optString("RESULT");
                            D2Util.debug("doFreeTicket14Days/" + d1);
                            // Only "14" posts positive. Any other RESULT value posts nothing; a
                            // missing RESULT posts negative.
                            if (d1.equalsIgnoreCase("14")) {
                                handler.post(positive);
                            }

                        } else {
                            handler.post(nagative);
                        }

                    } catch (JSONException e) {
                        D2Util.debug("json Exception doFreeTicket14Days-----" + e.toString());
                        handler.post(nagative);
                    }
                } else {
                    handler.post(nagative);
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                if (returnCode == 39) {
                    D2Util.debug("error doFreeTicket14Days-----" + (body != null ? message + "\n" + body : message));
                }

                handler.post(nagative);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    class NovelContent {
        /**
         * Defaults used when a field is not set: type 1, view 1, no spacing and no URL.
         */
        public int contentType = 1;
        public int viewType = 1;
        public int no = 0;
        public String url = null;
        public int spacing = 0;
    }

    enum ViewMode {
        Normal,
        Horizontal
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.e("superdroid", "튕기기");
            // Returning true consumes the fling so it is not handled further.
            return true;
        }
    }
}
