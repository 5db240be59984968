package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one novel episode and moves between episodes. Each move passes purchase, login and age
 * checks first.
 */
public class NovelViewActivity extends AppCompatActivity implements
        ViewTail2.TailListener, ViewerWebViewListener, ScreenTapListener {

    private ImageView _cover;
    private ImageView _cover2;
    private Handler handler;

    enum ViewMode {
        Normal,
        Horizontal
    }

    ViewMode viewMode;

    View topBar;
    RelativeLayout bottomBar;
    ProgressBar progressBar2;

    boolean showBar;
    String caller;
    WebView webView;
    ViewerWebView pageWebView;

    RelativeLayout guideView;
    View pagingGuide;

    Context context;

    boolean next_invisible_checked;

    RelativeLayout main_container;

    private D2Thread apiThread;

    void guide() {
        // The preference defaults to true, so the guide appears until a close stores false.
        boolean visible = getSharedPreferences("Guide", 0).getBoolean("detail_guide_novel_view", true);
        if(visible == true) {
            // Starts checked, so closing the guide without touching the checkbox hides it on later
            // visits too.
            next_invisible_checked = true;

            guideView = (RelativeLayout) ((LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.guide_view_novel, null, false);

            ImageView check = (ImageView) guideView.findViewById(R.id.checkVisible);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next_invisible_checked = !next_invisible_checked;
                    ImageView check = (ImageView) guideView.findViewById(R.id.checkVisible);
                    if(next_invisible_checked) {
                        check.setImageResource(R.drawable.checkboxon);
                    } else {
                        check.setImageResource(R.drawable.checkboxoff);
                    }
                }
            });

            ImageView btnClose = (ImageView) guideView.findViewById(R.id.btn_close_guide);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation ani = new AlphaAnimation(1, 0);
                    ani.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation disc) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation disc) {
                        }

                        @Override
                        public void onAnimationEnd(Animation disc) {
                            // Removal is posted to the handler so the guide leaves its parent
                            // after this animation callback has returned, not while the view is
                            // still being animated.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // don't show next time
                                    SharedPreferences prefs = getSharedPreferences("Guide", 0);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    // Checked stores false, which stops the guide next time.
                                    // Unchecked stores true, so it shows again.
                                    if(next_invisible_checked == true) {
                                        edit.putBoolean("detail_guide_novel_view", false);
                                    } else {
                                        edit.putBoolean("detail_guide_novel_view", true);
                                    }
                                    edit.commit();

                                    main_container.removeView(guideView);
                                    guideView = null;
                                    System.gc();
                                }
                            });
                        }
                    });
                    ani.setDuration(500);
                    guideView.startAnimation(ani);

                    hideBar();
                }
            });

            // main_container is only assigned here. The close handler above uses it to remove the
            // guide, so this must run before the guide can be closed.
            main_container = (RelativeLayout) findViewById(R.id.main);
            main_container.addView(guideView);

            Animation fadeInGuide = new AlphaAnimation(0, 1);
            fadeInGuide.setDuration(500);
            this.guideView.startAnimation(fadeInGuide);

            // Both bars are forced visible and showBar set while the guide is up. Closing the
            // guide calls hideBar.
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            showBar = true;

            Animation fadeInTopBar = new AlphaAnimation(0, 1);
            Animation fadeInBottomBar = new AlphaAnimation(0, 1);
            fadeInTopBar.setDuration(500);
            fadeInBottomBar.setDuration(500);
            topBar.startAnimation(fadeInTopBar);
            bottomBar.startAnimation(fadeInBottomBar);
        }
    }

    void guide3() {
        pagingGuide.setVisibility(View.VISIBLE);
        Animation ani = new AlphaAnimation(1, 0);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation disc) {
            }

            @Override
            public void onAnimationRepeat(Animation disc) {
            }

            @Override
            public void onAnimationEnd(Animation disc) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without fillAfter the view returns to full alpha when the fade ends, so
                        // it is made invisible to stay hidden.
                        pagingGuide.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        ani.setDuration(500);
        // The paging guide stays fully visible for 1500 ms, then fades over 500 ms, about 2 s in
        // total.
        handler.postDelayed(new Runnable() {
            public void run() {
                pagingGuide.startAnimation(ani);
            }
        }, 1500);
    }

    int[] text_sizes;
    int[] body_padding;

    int text_size_index;
    boolean changeTextSizeCheck;

    void changeTextColor(int index) {
        int i = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(i);

        webView.loadUrl("javascript:setTextColor(" + index + ")");
        // pageWebView is updated only when garo_view is 0. Both methods persist their index under
        // NovelViewPreference.
        if(episode.garo_view == 0) {
            pageWebView.loadUrl("javascript:setTextColor(" + index + ")");
        }
        else {
            progressBar2.setVisibility(View.INVISIBLE);
            _cover2.setVisibility(View.INVISIBLE);
        }

        SharedPreferences prefs = getSharedPreferences("NovelViewPreference", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("text_color_index", index);
        edit.commit();
    }

    void changeTextSize(int inc) {
        progressBar2.setVisibility(View.VISIBLE);
        _cover2.setVisibility(View.VISIBLE);

        changeTextSizeCheck = true;

        text_size_index += inc;

        if(text_size_index < 0) text_size_index = 0;
        // Clamps to the array bounds. With 5 sizes at index 4, an inc of +1 gives 5, which is
        // clamped back to 4.
        if(text_size_index > (text_sizes.length - 1)) text_size_index = text_sizes.length - 1;

        // text_sizes and body_padding share one index, so body_padding must be at least as long as
        // text_sizes. The size is sent as a percent and the padding in px.
        webView.loadUrl("javascript:setTextSize(\"" + text_sizes[text_size_index] + "%\",\"" + body_padding[text_size_index] + "px\")");

        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
        // Only episodes with garo_view 0 use pageWebView. Otherwise the loading cover is dismissed
        // right away.
        if(episode.garo_view == 0) {
            pageWebView.loadUrl("javascript:setTextSize(\"" + text_sizes[text_size_index] + "%\",\"" + body_padding[text_size_index] + "px\")");
            pageWebView.loadDataWithBaseURL("file:///android_asset/content.html", pageViewString(""), "text/html", "utf-8", "file:///android_asset/");
        }
        else {
            progressBar2.setVisibility(View.INVISIBLE);
            _cover2.setVisibility(View.INVISIBLE);
        }

        SharedPreferences prefs = getSharedPreferences("NovelViewPreference", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("text_size_index", text_size_index);
        edit.commit();
    }

    private boolean _loaded_data;

    void onPrev() {
        progressBar2.setVisibility(View.VISIBLE);
        _cover2.setVisibility(View.VISIBLE);

        // The cover is shown before this check. If data is not loaded, nothing else runs and the
        // cover stays up.
        if (_loaded_data) {
            int index = ((D2App) context.getApplicationContext()).index;
            Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

            int prev = episode.prev;
            // -1 marks that there is no previous episode.
            if (prev != -1) {
                int contentId = ((D2App) context.getApplicationContext()).contentId;
                Episode prev_episode = ((D2App) context.getApplicationContext()).episodes.get(prev);

                // 구매를 해야 하는 가 ?
                if (prev_episode.rent == false && prev_episode.got == false
                        && !(prev_episode.priceCoin == 0)
                        && !(prev_episode.set_dday == true && prev_episode.dday <= 0)) {
                    check(contentId, prev);
                } else if (prev_episode.needLogin && !((D2App) getApplicationContext()).isLogined()) {
                    _showLoginDialog(prev);
                } else if (prev_episode.age >= 15 && ((D2App) getApplicationContext()).getBirthday() == null) {
                    if (((D2App) getApplicationContext()).isLogined()) {
                        doCertification(prev);
                    } else {
                        _showLoginDialog(prev);
                    }
                } else {
                    ((D2App) context.getApplicationContext()).index = prev;
                    doLoadContent(contentId, prev_episode.no);
                }
            } else {
                // The first-episode toast sits 70dp below the top edge.
                showToast("첫 화 입니다.", Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 70));
                progressBar2.setVisibility(View.INVISIBLE);
                _cover2.setVisibility(View.INVISIBLE);
            }
        }
    }

    void onHome() {
        // finish runs first. When caller is null, the detail screen for the current contentId is
        // opened in its place.
        finish();

        if (caller == null) {
            final Intent intent = new Intent(this, NovelDetailActivity.class);
            Bundle b = new Bundle();
            b.putInt("contentId", ((D2App) context.getApplicationContext()).contentId);
            intent.putExtras(b);
            startActivity(intent);
            overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
        }
    }

    void onNext() {
        progressBar2.setVisibility(View.VISIBLE);
        _cover2.setVisibility(View.VISIBLE);

        if(_loaded_data) {
            int index = ((D2App) context.getApplicationContext()).index;
            Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
            int next = episode.next;
            if (next != -1) {
                int contentId = ((D2App) context.getApplicationContext()).contentId;
                Episode next_episode = ((D2App) context.getApplicationContext()).episodes.get(next);

                // 구매를 해야 하는 가 ?
                if (next_episode.rent == false && next_episode.got == false
                        && !(next_episode.priceCoin == 0)
                        && !(next_episode.set_dday == true && next_episode.dday <= 0)) {
                    check(contentId, next);
                }
                else if(next_episode.needLogin && !((D2App) getApplicationContext()).isLogined()) {
                    _showLoginDialog(next);
                }
                else if(next_episode.age >= 15 && ((D2App) getApplicationContext()).getBirthday()==null) {
                    if(((D2App) getApplicationContext()).isLogined()) {
                        doCertification(next);
                    }else {
                        _showLoginDialog(next);
                    }
                }
                else {
                    ((D2App) context.getApplicationContext()).index = next;
                    doLoadContent(contentId, next_episode.no);
                }
            } else {
                // no more.

                if(((D2App) context.getApplicationContext()).content.complete) {
                    showToast("최종화입니다.", Gravity.BOTTOM, 0, (int) D2Util.dipToPixels(context, 100));
                }
                else {
                    showToast("업데이트된 마지막 에피소드입니다.", Gravity.BOTTOM, 0, (int) D2Util.dipToPixels(context, 100));
                }

                progressBar2.setVisibility(View.INVISIBLE);
                _cover2.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called when the target episode must be bought. Not logged in goes straight to the login
     * dialog. Age gates come before any coupon or purchase prompt.
     */
    void check(final int contentId, final int index) {
        // In Horizontal view mode the coupon prompt is shown with its banner.
        boolean bannerShow;
        if(((D2App) getApplicationContext()).isLogined()) {
            final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

            //성인소설 처리
            if(episode.age >= 15 && ((D2App) getApplicationContext()).getBirthday()==null) {
                doCertification(index);
            }else if(episode.age >= 19 && !((D2App) getApplicationContext()).isAceess19()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("알림");
                alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }else if(episode.age >= 15 && !((D2App) getApplicationContext()).isAceess15()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("알림");
                alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }else {

                //쿠폰처리
                Coupon coupon = ((D2App) getApplicationContext()).couponIdMap.get("" + episode.coupon_id);
                if (coupon != null) {
                    if (viewMode == ViewMode.Horizontal) {
                        bannerShow = true;
                    } else {
                        bannerShow = false;
                    }
                    D2Util.showCouponUseBannerAlert(context, handler, coupon, episode.coupon_type, new Runnable() {
                                @Override
                                public void run() {
                                    doUseCoupon(contentId, episode, index);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Declining a coupon opens the buy dialog only for coupon_type
                                    // 1. For any other type, declining does nothing further.
                                    if (episode.coupon_type == 1) {
                                        _showBuyDialog(contentId, index);
                                    }
                                }
                            }, bannerShow, this);
                } else {
                    _showBuyDialog(contentId, index);
                }
            }
        }
        else {
            _showLoginDialog(index);
        }
    }

    /**
     * Rents the episode with a coupon through a PATCH with isRent=true. The episode object passed
     * in is updated in place on success.
     */
    void doUseCoupon(final int contentId, final Episode episode, final int index) {
        D2Thread.HttpMethod httpMethod = D2Thread.HttpMethod.PATCH;
        apiThread = new D2Thread(this, handler, true, httpMethod, "/api/Billing/Comics", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(episode.no));
        apiThread.addParameter("isRent", "true");
        apiThread.addParameter("requestType",((D2App)getApplicationContext()).requestType);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String msg) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming the network alert retries the whole request with the same
                        // arguments, with no limit on retries.
                        doUseCoupon(contentId, episode, index);
                    }
                });

                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                _cover.setVisibility(View.INVISIBLE);

                // episode.rent is set only by a successfully parsed onSuccess. Otherwise no reload
                // happens and the current episode stays shown.
                if(episode.rent) {
                    ((D2App) context.getApplicationContext()).reload_episode = true;
                    _doLoadContent(contentId, index);
                }

                if(exception==true) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", msg);
                }
            }

            @Override
            public void onSuccess(int returnCode, String responseMessage, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        final JSONObject jsonObject = new JSONObject(body);
                        // Each balance is updated only when its key is present and not JSON null.
                        // Missing fields keep the old value.
                        if (!jsonObject.isNull("Coin")) {
                            int coin = jsonObject.optInt("Coin", 0);
                            ((D2App) NovelViewActivity.this.getApplicationContext()).setCoin(coin);
                        }
                        if (!jsonObject.isNull("eventCoin")) {
                            int event_coin = jsonObject.optInt("eventCoin", 0);
                            ((D2App) getApplicationContext()).setEventCoin(event_coin);
                        }
                        if (!jsonObject.isNull("Point")) {
                            int point = jsonObject.optInt("Point", 0);
                            ((D2App) NovelViewActivity.this.getApplicationContext()).setPoint(point);
                        }
                        // The server may report a different coupon than the one requested. The
                        // episode's coupon_id is then replaced so later lookups hit the coupon
                        // actually spent.
                        if (!jsonObject.isNull("ucIdx")) {
                            int coupon_index = jsonObject.optInt("ucIdx");
                            D2Util.debug("=======ucIdx=======:" + coupon_index);
                            // 사용된 쿠폰이 다르면 에피소드의 쿠폰 id를 갱신
                            if (episode.coupon_id != coupon_index) {
                                D2Util.debug("=======episode.coupon_id=======:" + episode.coupon_id);
                                D2Util.debug("================쿠폰이 만료되거나 해서 다른 쿠폰이 쓰여진 것이다.==================");
                                episode.coupon_id = coupon_index;
                            }
                            // 사용된 쿠폰 표시
                            Coupon coupon = ((D2App) getApplicationContext()).couponIdMap.get("" + coupon_index);
                            if (coupon != null) {
                                coupon.used = true;
                            }
                        }

                        ((D2App) getApplicationContext()).didChangedCoupon();

                        // Reached only if the body parsed. A null body or a JSONException leaves
                        // rent and got unchanged.
                        episode.rent = true;
                        episode.got = true;
                    } catch (JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String responseMessage, String body) {
                switch (returnCode) {
                    // Code 93 means the coupon was already used, and 94 means it has expired. Any
                    // other code shows the message with the body appended when there is one.
                    case 93: {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);

                        alert.setTitle("안내");
                        alert.setMessage("이미 사용한 쿠폰입니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    }

                    case 94: {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);

                        alert.setTitle("안내");
                        alert.setMessage("유효기간이 지난 쿠폰입니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    }

                    default: {
                        String msg = responseMessage;

                        if (body != null) {
                            msg = responseMessage + "\n" + body;
                        }
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", msg);
                        break;
                    }
                }
            }
        });

        // The cover blocks input until onComplete hides it.
        _cover.setVisibility(View.VISIBLE);
        apiThread.start();
    }

    /**
     * Asks the user to log in before opening the episode at index.
     */
    void _showLoginDialog(final int index) {
        final CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.",
                new CustomDialogFragment.CustomDialogFragmentListener() {
                    @Override
                    public void onPositive() {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                        Bundle b = new Bundle();
                        b.putInt("episode_index", index);
                        b.putInt("access_age", episode.age);
                        intent.putExtras(b);
                        progressBar2.setVisibility(View.INVISIBLE);
                        _cover2.setVisibility(View.INVISIBLE);
                        // Request code 77 is what the login result must be matched against. The
                        // extras carry the episode index and its age rating for that step.
                        startActivityForResult(intent, 77);
                    }

                    @Override
                    public void onNegative() {
                        progressBar2.setVisibility(View.INVISIBLE);
                        _cover2.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onDialogBanner(BannerItem banner) {
                    }
                });
        // Not cancelable, so the user must pick a button and both paths hide the loading cover.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

}
