package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class WebToonViewActivity  extends AppCompatActivity implements ViewTail2.TailListener{

    /**
     * Normal is the vertical scroll view and Horizontal is the page-by-page pager.
     */
    enum ViewMode {
        Normal,
        Horizontal,
    }

    Context context;
    private boolean _loaded_data;
    long freeTime;
    int ticketCheck;
    ViewMode viewMode ;
    RelativeLayout seek_ui;
    VerticalSeekBar vSeekBar;
    List<ImageManager> imageManagers;
    List<ToonContent> toonitemsH;

    Timer timer = new Timer();

    /**
     * This is the period of the Normal-mode scroll timer in milliseconds.
     */
    int ani_duration = 3000;//3초
    boolean auto_scroll;
    ObjectAnimator objectAnimator ;
    ToonScrollView scrollView;
    private CustomViewPager viewPager;

    private D2Thread apiThread;
    private Handler handler;

    int scrolled;

    void _showLoginDialog(final int index) {
        CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener() {
            @Override
            public void onPositive() {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                Bundle b = new Bundle();
                b.putInt("episode_index", index);
                b.putInt("access_age", episode.age);
                intent.putExtras(b);
                // Request code 77 marks the result of this login; the episode index and access age
                // travel in the extras.
                startActivityForResult(intent, 77);
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onDialogBanner(BannerItem bannerItem) {

            }
        });
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "dialog");
    }
    void _showBuyDialog(final int contentId, final int index) {
        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        // With no remaining wait time, the free ticket is never offered and the user goes straight
        // to the coin purchase.
        if (episode.episode_remain_time <= 0)
            checkBuy(episode, contentId, index);
        else {
            // Every branch that cannot use the free ticket, including the second Runnable here,
            // falls back to checkBuy.
            doSettingWaitingFreeTicket(new Runnable() {
                @Override
                public void run() {
                    // freeTime is in milliseconds and episode_remain_time is in seconds, so
                    // freeTime is divided by 1000 (truncating) before comparing. For example,
                    // 1,800,000 ms gives 1800 s, which covers a remaining time of 1800 but not
                    // 1801.
                    if(freeTime/1000 >= episode.episode_remain_time) {

                        // The banner is requested only in Horizontal mode.
                        final boolean bannerShow = viewMode == ViewMode.Horizontal;
                        CustomDialogFragment dialog = CustomDialogFragment.newInstance(bannerShow, "구매확인", episode.episodeTitle + "를 기다리면무료 티켓을 차감하여 보시겠습니까?", new CustomDialogFragment.CustomDialogFragmentListener() {
                            @Override
                            public void onPositive() {
                                // 기다리면 무료 티켓 사용
                                doUseWaitingFreeTicket(handler, contentId, episode, new Runnable() {
                                    @Override
                                    public void run() {
                                        // rent, got and the app-wide index are set before
                                        // doEpisodeDobiraLock, so the lock step sees the episode
                                        // as available.
                                        episode.rent = true;
                                        episode.got = true;

                                        ((D2App) context.getApplicationContext()).index = index;
                                        doEpisodeDobiraLock(contentId, episode.no);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        // If using the free ticket fails, the user still gets the
                                        // coin purchase option.
                                        checkBuy(episode, contentId, index);
                                    }
                                });

                            }

                            @Override
                            public void onNegative() {
                                checkBuy(episode, contentId, index);
                            }

                            @Override
                            public void onDialogBanner(BannerItem bannerItem) {
                                onBanner(bannerItem);
                            }
                        });
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "dialog");

                    } else {
                        checkBuy(episode, contentId, index);
                    }
                }
            },new Runnable() {
                @Override
                public void run() {
                    checkBuy(episode, contentId, index);
                }
            });
        }

    }
    void checkBuy(final Episode episode, final int contentId, final int index) {
        // Regular coins and event coins are pooled against the price. With 3 coins, 2 event coins
        // and a price of 5, the buy dialog is shown instead of the shop.
        int coin = ((D2App) getApplicationContext()).getCoin();
        coin += ((D2App) getApplicationContext()).getEventCoin();
        if (coin < episode.priceCoin) {

            String msg = "보유한 코인이 부족합니다.\n코인충전하시고 다양한 작품들을 즐겁게 감상하세요~!!";
            // The episode title is named in the message only once scrolled is non-zero.
            if(scrolled!=0) msg = "\"" + episode.episodeTitle + "\"를 소장하시기에 "+ msg;

            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "코인샵이동", msg, new CustomDialogFragment.CustomDialogFragmentListener() {
                @Override
                public void onPositive() {
                    Intent intent = new Intent(getApplicationContext(), ShopActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onDialogBanner(BannerItem bannerItem) {
                    onBanner(bannerItem);
                }
            });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");
        } else {
            String str = "";
            if(scrolled!=0)str ="\"" + episode.episodeTitle + "\"를 ";

            final boolean bannerShow = viewMode == ViewMode.Horizontal;
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(bannerShow, "구매확인", episode.priceCoin + "코인을 차감하여 "+ str +"소장하시겠습니까?", new CustomDialogFragment.CustomDialogFragmentListener() {
                @Override
                public void onPositive() {
                    doBuyContent(contentId, index);
                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onDialogBanner(BannerItem bannerItem) {
                    onBanner(bannerItem);
                }
            });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }
    void doBuyContent(final int contentId, final int index) {
        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        boolean use_cipher = true;
        apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Billing/Comics", false);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(episode.no));
        // isRent is "false" here, so this path buys the episode. The waiting-free-ticket path
        // instead sets episode.rent.
        apiThread.addParameter("isRent", "false");
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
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
                        // A retry calls doBuyContent again, which builds a new D2Thread and
                        // replaces apiThread.
                        doBuyContent(contentId, index);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                if (exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {

                // Balances are updated only for keys that are present and non-null. A missing key
                // leaves the local balance unchanged rather than resetting it to 0.
                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if(!jsonObject.isNull("Coin")) {
                            int coin = jsonObject.optInt("Coin", 0);
                            ((D2App) getApplicationContext()).setCoin(coin);
                        }
                        if(!jsonObject.isNull("eventCoin")) {
                            int event_coin = jsonObject.optInt("eventCoin", 0);
                            ((D2App) getApplicationContext()).setEventCoin(event_coin);
                        }
                        if(!jsonObject.isNull("Point")) {
                            int point = jsonObject.optInt("Point", 0);
                            ((D2App) getApplicationContext()).setPoint(point);
                        }

                    } catch (JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }

                // The episode is marked as owned even when the body is null or fails to parse,
                // because the server call itself already succeeded.
                episode.got = true;
                ((D2App) context.getApplicationContext()).index = index;

                // 30*60*1000L is 1,800,000 ms. The 14-day ticket request runs only when freeTime
                // is exactly that value and ticketCheck is 0. Both of its callbacks still end in
                // doEpisodeDobiraLock, so the purchase flow always continues.
                if(freeTime == 30*60*1000L && ticketCheck == 0) {
                    doFreeTicket14Days(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("알림");
                            alert.setMessage("첫 에피소드 결제로 인해\n14일 기다리면무료 티켓이 지급되었습니다.");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doEpisodeDobiraLock(contentId, episode.no);
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                        }
                    },new Runnable() {
                        @Override
                        public void run() {
                            doEpisodeDobiraLock(contentId, episode.no);
                        }
                    });
                }
                else
                    doEpisodeDobiraLock(contentId, episode.no);
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                // 38 means the session expired, 37 means the purchase failed, 39 means not enough
                // coin, and 47 means already bought. Any other code shows the message, with the
                // body appended when present.
                switch (returnCode) {
                    case 38:
                        ((D2App) context.getApplicationContext()).showAlert(context, "알림", "세션 만료");
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        break;
                    case 11:// 개발자 오류
                        ((D2App) context.getApplicationContext()).showAlert(context, "개발자 에러", "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.");
                        break;
                    case 37://구매 오류
                        AlertDialog.Builder alert3 = new AlertDialog.Builder(context);
                        alert3.setTitle("구매 확인");
                        alert3.setMessage("구매를 완료하지 못했습니다.");
                        alert3.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert3.show();
                        break;
                    case 39://코인 부족
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("코인 확인");
                        alert.setMessage("코인이 부족합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    case 47:
                        //이미 구매한 항목
                        boolean check = ((D2App) context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다.");
                        // Already purchased: the episode is opened only when showAlert returns
                        // false.
                        if(!check) doEpisodeDobiraLock(contentId, episode.no);

                        break;
                    default:
                        //기본 오류메시지처리
                        String errorMsg = message;
                        if (body != null) errorMsg += "\n" + body;
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", errorMsg);
                        break;
                }
            }
        });
        apiThread.start();

    }

    /**
     * On the first page this moves to another episode. Any direction other than "LtoR" is treated
     * as right-to-left, and direction must be non-null.
     */
    void pageLeft() {
        Content content =((D2App) context.getApplicationContext()).content;
        int currentItem = viewPager.getCurrentItem() - 1;
        if(currentItem >= 0) {
            viewPager.setCurrentItem(currentItem);
        } else if(content.direction.equals("LtoR")) {
            onPrev();
        } else {
            onNext();
        }
    }

    void pageRight() {
        Content content =((D2App) context.getApplicationContext()).content;
        int currentItem = viewPager.getCurrentItem() + 1;
        // The bound here comes from toonitemsH.size(), while doAutoScroll uses the adapter count.
        // The two must stay equal.
        if(currentItem <  toonitemsH.size()) {
            viewPager.setCurrentItem(currentItem);
        } else if(content.direction.equals("LtoR")) {
            onNext();
        } else {
            onPrev();
        }
    }

    void toggleViewMode(boolean save) {
        // Switching modes before data has loaded is ignored.
        if(!_loaded_data) return;

        ImageView imageView = (ImageView)findViewById( R.id.read_horizon);
        if(viewMode == ViewMode.Normal){
            viewMode = ViewMode.Horizontal;
            // The outgoing mode's bitmaps are released before the other mode reloads, so both sets
            // are not held in memory at once.
            releaseBitmapInScrollView();//필요없는 메모리 해제
            System.gc();

            reloadBitmapInPager();

            viewPager.setVisibility( View.VISIBLE);
            seek_ui.setVisibility( View.VISIBLE);
            scrollView.setVisibility( View.INVISIBLE);
            vSeekBar.setVisibility(View.INVISIBLE);
            imageView.setImageResource(R.drawable.view_ico_one);
            guide3();

            // With save false the switch applies only to this session. The "garo_bogi" preference
            // stores true for Horizontal.
            if (save) {
                SharedPreferences pref = getSharedPreferences("webtoon_viewer_type", 0);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("garo_bogi", true);
                edit.commit();
            }
        } else {
            viewMode = ViewMode.Normal;
            releaseBitmapInPager();//필요없는 메모리 해제
            System.gc();

            reloadBitmapInScrollView();

            // Only the first two images are loaded eagerly, and the size checks guard episodes
            // with zero or one image.
            if(imageManagers.size() > 0) imageManagers.get(0).loadImage();
            if(imageManagers.size() > 1) imageManagers.get(1).loadImage();

            viewPager.setVisibility( View.INVISIBLE);
            seek_ui.setVisibility( View.INVISIBLE);
            scrollView.setVisibility( View.VISIBLE);
            vSeekBar.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.view_ico_press);

            if (save) {
                SharedPreferences pref = getSharedPreferences("webtoon_viewer_type", 0);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("garo_bogi", false);
                edit.commit();
            }
        }

        if(auto_scroll){
            if(viewMode == ViewMode.Normal) {
                // A cancelled java.util.Timer throws IllegalStateException on schedule, so a fresh
                // Timer is created each time auto scroll resumes in Normal mode.
                timer = new Timer();
                // The first ScrollTask runs immediately, then every ani_duration (3000 ms).
                timer.schedule(new ScrollTask(), 0, ani_duration);
            } else {
                // In Horizontal mode the pager is advanced by doAutoScroll, so the vertical timer
                // and animator are stopped.
                if(objectAnimator != null) objectAnimator.cancel();
                timer.cancel();
                timer.purge();
            }
        }
    }

    /**
     * Only Horizontal mode is handled here. Auto scroll stops at the first or last page instead of
     * changing episode. A direction other than "LtoR" or "RtoL" never moves the pager.
     */
    void doAutoScroll() {
        if(auto_scroll == false || !_loaded_data) return;

        if(viewMode == ViewMode.Horizontal){
            int currentItem = viewPager.getCurrentItem();
            Content content =((D2App) context.getApplicationContext()).content;

            if(content.direction.equals("LtoR")) {
                currentItem++;
                if(currentItem <  viewPager.getAdapter().getCount()) {
                    viewPager.setCurrentItem(currentItem);
                }
            }

            if(content.direction.equals("RtoL")) {
                currentItem--;
                if(currentItem >= 0) {
                    viewPager.setCurrentItem(currentItem);
                }
            }
        }
    }
}
