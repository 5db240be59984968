package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This file is one section of the NovelViewActivity class. This section covers
 * the buying flow for episodes, the coin check, and the auto-scroll controls.
 * Members used here that are declared in other sections:
 *   ToonScrollView scrollView
 *   private boolean _loaded_data
 *   void doLoadContent(int contentId, int no)
 *   void procBar()
 *   public void onBanner(BannerItem bannerItem)
 *   void doSettingWaitingFreeTicket(Runnable positive, Runnable nagative)
 *   void doUseWaitingFreeTicket(Handler handler, int contentId, Episode episode, Runnable positive, Runnable nagative)
 *   void doFreeTicket14Days(Runnable positive, Runnable nagative)
 */
public class NovelViewActivity extends AppCompatActivity implements ViewTail2.TailListener, ViewerWebViewListener, ScreenTapListener {
    int ticketCheck;
    private ImageView _cover2;
    ProgressBar progressBar2;

    private Handler handler;

    long freeTime;

    private D2Thread apiThread;

    Context context;
    ViewMode viewMode;

    boolean auto_scroll;
    Timer timer;
    ObjectAnimator objectAnimator;
    RelativeLayout scroll_popup;
    boolean reserv_timer;
    int scroll_dy;
    int scrolled;

    /**
     * Timer threads cannot touch views, so each tick moves the work to the UI thread. auto_scroll
     * and _loaded_data are checked when the tick runs, because a tick that was already queued can
     * arrive after scrolling was stopped.
     */
    class ScrollTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (auto_scroll && _loaded_data) {
                        int pos = scrollView.getScrollY();

                        // Stops the previous step so that two animators never drive scrollY at the
                        // same time.
                        if (objectAnimator != null) {
                            objectAnimator.cancel();
                        }

                        // The duration matches the 1000 ms timer period in setScrollSpeed, so each
                        // linear step ends just as the next one starts and the scroll looks
                        // continuous. Each step starts from the current scrollY, so a manual
                        // scroll by the user is kept.
                        objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", pos, pos + scroll_dy).setDuration(1000);
                        objectAnimator.setInterpolator(new LinearInterpolator());
                        objectAnimator.start();
                    }
                }
            });
        }
    }

    enum ViewMode {
        Normal,
        Horizontal
    }

    /**
     * If the episode has a remaining wait time, the waiting-free ticket is tried first. Every path
     * that declines or fails ends in checkBuy, so the coin purchase is always offered as the
     * fallback.
     */
    void _showBuyDialog(final int contentId, final int index) {
        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        if (episode.episode_remain_time > 0) {
            doSettingWaitingFreeTicket(new Runnable() {
                @Override
                public void run() {
                    // freeTime is divided by 1000 before it is compared with episode_remain_time.
                    // For example, a freeTime of 1800000 allows a remain time of up to 1800. If
                    // the check fails, the flow falls through to the coin purchase in checkBuy.
                    if (freeTime / 1000 >= episode.episode_remain_time && episode.episode_remain_time > 0) {
                        CustomDialogFragment dialog = CustomDialogFragment.newInstance(viewMode == ViewMode.Horizontal,
                                "구매확인", episode.episodeTitle + "를 기다리면무료 티켓을 차감하여 보시겠습니까?",
                                new CustomDialogFragment.CustomDialogFragmentListener() {
                            @Override
                            public void onPositive() {
                                doUseWaitingFreeTicket(handler, contentId, episode, new Runnable() {
                                    @Override
                                    public void run() {
                                        // The episode is marked as rented and owned, and its index
                                        // is stored in D2App, before the content is loaded.
                                        episode.rent = true;
                                        episode.got = true;
                                        ((D2App)context.getApplicationContext()).index = index;

                                        progressBar2.setVisibility(View.VISIBLE);
                                        _cover2.setVisibility(View.VISIBLE);

                                        doLoadContent(contentId, episode.no);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        // If using the ticket fails, the coin purchase is offered
                                        // instead.
                                        checkBuy(episode, contentId, index);
                                    }
                                });

                            }

                            @Override
                            public void onNegative() {
                                checkBuy(episode, contentId, index);
                            }

                            @Override
                            public void onDialogBanner(BannerItem item) {
                                onBanner(item);
                            }
                        });
                        // The dialog cannot be dismissed without a choice, so onPositive or
                        // onNegative always runs.
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "dialog");
                    } else {
                        checkBuy(episode, contentId, index);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    checkBuy(episode, contentId, index);
                }
            });
        } else {
            checkBuy(episode, contentId, index);
        }

    }

    /**
     * The regular and event coins are added together for the price check. A balance exactly equal
     * to priceCoin is enough to buy.
     */
    void checkBuy(final Episode episode, final int contentId, final int index) {
        int coin = ((D2App) getApplicationContext()).getCoin();
        coin += ((D2App) getApplicationContext()).getEventCoin();

        if (coin < episode.priceCoin) {
            String str = "보유한 코인이 부족합니다.\n코인충전하시고 다양한 작품들을 즐겁게 감상하세요~!!";
            // When scrolled is not 0, the message names the episode title.
            if (scrolled != 0) {
                str = "\"" + episode.episodeTitle + "\"를 소장하시기에 보유한 코인이 부족합니다.\n코인충전하시고 다양한 작품들을 즐겁게 감상하세요~!!";
            }

            // The shop dialog always passes false for the horizontal flag. The purchase dialog
            // below passes the current view mode.
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "코인샵이동",
                    str, new CustomDialogFragment.CustomDialogFragmentListener() {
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
                public void onDialogBanner(BannerItem item) {
                    onBanner(item);
                }
            });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");

            // The cover and progress bar are hidden after either dialog, because loading waits on
            // the user's choice.
            progressBar2.setVisibility(View.INVISIBLE);
            _cover2.setVisibility(View.INVISIBLE);
        } else {
            String str = "";
            if (scrolled != 0) {
                str = "\"" + episode.episodeTitle + "\"를 ";
            }

            CustomDialogFragment dialog = CustomDialogFragment.newInstance(viewMode == ViewMode.Horizontal, "구매확인",
                    episode.priceCoin + "코인을 차감하여 " + str + "소장하시겠습니까?",
                    new CustomDialogFragment.CustomDialogFragmentListener() {
                        @Override
                        public void onPositive() {
                            doBuyContent(contentId, index);
                        }

                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onDialogBanner(BannerItem item) {
                            onBanner(item);
                        }
                    });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");

            progressBar2.setVisibility(View.INVISIBLE);
            _cover2.setVisibility(View.INVISIBLE);
        }
    }

    void doBuyContent(final int contentId, final int index) {
        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
        // isRent is "false", so this request asks for a purchase, not a rental.
        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH,
                "/api/Billing/Comics", false);

        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(episode.no));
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
                        // Confirming the retry sends a new request with the same arguments on a
                        // new D2Thread.
                        doBuyContent(contentId, index);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean isException, String body) {
                if (isException) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", body);
                }
            }

            @Override
            public void onSuccess(int statusCode, String body0, String body1, HttpResponse response) {
                if (body1 != null) {
                    try {
                        final JSONObject jsonObject = new JSONObject(body1);

                        // The balances are changed only when the key is present and not null.
                        // optInt returns 0 only if the value cannot be read as an int.
                        if (!jsonObject.isNull("Coin")) {
                            int coin = jsonObject.optInt("Coin", 0);
                            ((D2App) getApplicationContext()).setCoin(coin);
                        }

                        if (!jsonObject.isNull("eventCoin")) {
                            int eventCoin = jsonObject.optInt("eventCoin", 0);
                            ((D2App) getApplicationContext()).setEventCoin(eventCoin);
                        }

                    } catch (JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }

                // The episode is marked as owned and opened even when body1 is null or fails to
                // parse.
                episode.got = true;
                ((D2App)context.getApplicationContext()).index = index;

                progressBar2.setVisibility(View.VISIBLE);
                _cover2.setVisibility(View.VISIBLE);

                // Runs only when freeTime is exactly 1800000 ms (30 minutes) and ticketCheck is 0.
                // Both callbacks of doFreeTicket14Days end in doLoadContent, so the episode opens
                // whether or not the ticket is granted.
                if (freeTime == 1800000 && ticketCheck == 0) {
                    doFreeTicket14Days(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("알림");
                            alert.setMessage("첫 에피소드 결제로 인해\n14일 기다리면무료 티켓이 지급되었습니다.");

                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doLoadContent(contentId, episode.no);

                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            doLoadContent(contentId, episode.no);
                        }
                    });
                } else {
                    doLoadContent(contentId, episode.no);
                }
            }

            @Override
            public void onFail(int statusCode, String message1, String message2) {
                // Every failure first hides the loading cover. Case 47 below turns it back on.
                progressBar2.setVisibility(View.INVISIBLE);
                _cover2.setVisibility(View.INVISIBLE);

                switch (statusCode) {
                    case 11:
                        ((D2App) context.getApplicationContext()).showAlert(context, "개발자 에러",
                                "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.");
                        break;

                    case 38:
                        ((D2App) context.getApplicationContext()).showAlert(context, "알림", "세션 만료");

                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        break;

                    case 39:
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

                    case 37:
                        AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                        alert2.setTitle("구매 확인");
                        alert2.setMessage("구매를 완료하지 못했습니다.");

                        alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert2.show();
                        break;
                    case 47:
                        // Status 47 is treated as already owned, so the content is loaded anyway.
                        // The progress bar is shown again only when showAlert returns false, while
                        // the cover is always shown again.
                        if (!((D2App) context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!",
                                    "이미 구매한 항목이라고 합니다.")) {
                            progressBar2.setVisibility(View.VISIBLE);
                        }

                        _cover2.setVisibility(View.VISIBLE);
                        doLoadContent(contentId, episode.no);
                        break;
                    default:
                        // If message2 is present, it is added on a new line after message1.
                        String errerMessage = message1;
                        if (message2 != null) {
                            errerMessage = message1 + "\n" + message2;
                        }

                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", errerMessage);
                        break;
                }
            }
        });
        apiThread.start();
    }

    /**
     * The step is screenHeight / 20 with integer division. For example, a height of 1600 gives 80
     * px per second at speeds 1 and 2, 160 at speed 3 and 320 at speed 4. Any other value falls
     * back to 80.
     */
    void setScrollSpeed(int speed) {
        D2Util.debug("speed:" + speed);
        final int DEFAULT_DY = ((D2App)getApplicationContext()).screenHeight / 20;
        switch (speed) {
            case 1:
                scroll_dy = DEFAULT_DY;
                break;
            case 2:
                scroll_dy = DEFAULT_DY;
                break;
            case 3:
                scroll_dy = DEFAULT_DY * 2;
                break;
            case 4:
                scroll_dy = DEFAULT_DY * 4;
                break;
            default:
                scroll_dy = DEFAULT_DY;
                break;
        }

        auto_scroll = true;
        scroll_popup.setVisibility(View.INVISIBLE);
        reserv_timer = false;
        timer = new Timer();
        // A delay of 0 makes the first step start immediately. After that, one step runs per
        // second.
        timer.schedule(new NovelViewActivity.ScrollTask(), 0, 1000);
        // The screen stays on only while auto scrolling runs. toggleScroll clears this flag when
        // it stops scrolling.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * If auto scrolling is running, this stops it. Otherwise it does not start scrolling directly:
     * it only opens the speed popup, and setScrollSpeed does the actual start.
     */
    void toggleScroll() {
        procBar();

        if (auto_scroll) {
            auto_scroll = false;

            if (objectAnimator != null) {
                objectAnimator.cancel();
            }

            timer.cancel();
            // A cancelled Timer cannot be scheduled again, which is why setScrollSpeed always
            // creates a new one.
            timer.purge();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (viewMode == ViewMode.Normal) {
                scroll_popup.setVisibility(View.VISIBLE);
            } else {
                // Auto scrolling is offered only in Normal mode. In Horizontal mode this toast
                // appears 70 dp below the top of the screen.
                Toast toast = Toast.makeText(getApplicationContext(), "출판모드에서는 지원하지 않습니다.", Toast.LENGTH_SHORT);
                int margin = (int) D2Util.dipToPixels(context, 70);
                toast.setGravity(Gravity.TOP, 0, margin);
                toast.show();
            }
        }
    }
}
