package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressWarnings("ALL")
public class DetailActivity extends AppCompatActivity {

    AlertDialog buyDialog;
    private Content content;
    private Handler handler;
    private boolean progressAPI = false;
    long freeTime;
    Context context;
    private List<Episode> normalItems;
    private List<Episode> packageItems;
    int contentsType;
    int contentId;
    private EpisodeAdapter episodeAdapter;
    private ImageView _cover;

    /**
     * Builds and shows the coupon prompt. The positive and negative runnables are posted to the
     * handler, so they run after the click callback has returned.
     */
    void showCouponUseAlert(Coupon coupon, int coupon_type, final Runnable positive, final Runnable nagative) {
        String left = "";
        try {
            // The server date uses a "T" separator. Swapping it for a space lets it match the
            // pattern below.
            String d = coupon.expired_date.replace("T", " ");
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date tempDate = sdFormat.parse(d);
            SimpleDateFormat sdFormat2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            left = "(유효기간:"+sdFormat2.format(tempDate)+"까지)\n";
        }catch (ParseException ex) {
            D2Util.debug(ex.getLocalizedMessage());
        }

        String msg = "";
        // Coupon type 1 gets its own wording. The caller also treats it differently when the user
        // declines.
        if (coupon_type == 1)
            msg = "발급된 1회차 무료감상 쿠폰이 있습니다.\n";
        else
            msg = "발급된 쿠폰이 있습니다.\n";
        msg += left;
        msg += "해당 쿠폰을 사용하시겠습니까?";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("쿠폰사용")
               .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            handler.post(positive);
                        }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                                handler.post(nagative);
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Entry point for tapping an episode. When a coupon applies, it offers the coupon first.
     * Otherwise it falls through to _check.
     */
    void check(final Episode episode) {

        if (content == null)
            return;

        if (((D2App)this.getApplicationContext()).isLogined()) {
            // The coupon map is keyed by the coupon id as a string, so an int id is concatenated
            // onto "".
            Coupon coupon = ((D2App) this.getApplicationContext()).couponIdMap.get(""+episode.coupon_id);

            if (coupon != null) {
                // A coupon is offered only when the episode is not rented, not owned, has a price,
                // and is not already free through a d-day that has passed.
                if (!episode.rent&&!episode.got&&(!episode.set_dday||episode.dday>0)&& episode.priceCoin != 0) {
                    // The age gates run before the coupon prompt, so a coupon is never offered for
                    // an episode the user could not open.
                    if (episode.age >= 15 && ((D2App) this.getApplicationContext()).getBirthday() == null) {
                        Intent intent = new Intent(this.getApplicationContext(), CertificationActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("access_age", episode.age);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else if (episode.age >= 19&&!((D2App) this.getApplicationContext()).isAceess19()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    } else if (episode.age >= 15&&!((D2App) this.getApplicationContext()).isAceess15()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    } else {
                        // Uses the D2Util version of the prompt, not the method above.
                        D2Util.showCouponUseAlert(context, handler, coupon, episode.coupon_type
                                , new Runnable() {
                                    @Override
                                    public void run() {
                                        doUseCoupon(episode);
                                    }
                                }
                                , new Runnable() {
                                    @Override
                                    public void run() {
                                        // Declining a type 1 coupon continues to the normal
                                        // purchase flow. Declining any other coupon type ends the
                                        // tap with no further action.
                                        if (episode.coupon_type == 1)
                                            _check(episode);
                                    }
                                }
                        );
                    }
                }
                else
                    _check(episode);
            } else
                _check(episode);
        } else _check(episode);
    }
    /**
     * Main access flow. It opens free episodes directly. Paid episodes go through login, then the
     * certification and age checks, then the waiting-ticket offer, and finally the coin purchase.
     */
    void _check(final Episode episode) {


        if (content == null)
            return;
        // The direct path covers episodes under age 15 that are either priced at zero or past
        // their d-day. Free episodes rated 15 or higher still take the logged-in path below, so
        // the age checks still run for them.
        if (((episode.set_dday&&(episode.dday<=0))||(episode.priceCoin==0))&&(episode.age<15)) {
            if (episode.needLogin && !((D2App) this.getApplicationContext()).isLogined()) {
                showLoginAlert(episode);
            } else {
                view(contentId, episode);
            }
        } else {
            if (((D2App) this.getApplicationContext()).isLogined()) {
                if (episode.age >= 15&& ((D2App) this.getApplicationContext()).getBirthday() == null) {
                    Intent intent = new Intent(this.getApplicationContext(), CertificationActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("access_age", episode.age);
                    intent.putExtras(b);
                    startActivity(intent);
                } else if (!episode.got && episode.priceCoin != 0&&(!episode.set_dday||episode.dday>0)) {
                    // A remain time of zero means no waiting ticket applies, so the flow goes
                    // straight to the coin purchase.
                    if (episode.episode_remain_time == 0) {
                        checkBuy(episode);
                    } else if (episode.episode_remain_time == 1800&&freeTime==-1&&contentsType!=4) {
                        checkBuy(episode);
                    }
                    else {
                        // Refreshes the waiting-ticket state before deciding. If that step fails,
                        // the second runnable falls back to the coin purchase.
                        doSettingWaitingFreeTicket(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           // freeTime is in milliseconds and
                                                           // episode_remain_time is in seconds. For example, a
                                                           // freeTime of 1,800,000 gives 1800, which is enough
                                                           // for a remain time of 1800.
                                                           if ((freeTime/1000 >= episode.episode_remain_time) && episode.episode_remain_time > 0) {
                                                               AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                               builder.setTitle("알림")
                                                                       .setMessage(episode.episodeTitle + "를 기다리면무료 티켓을 차감하여 보시겠습니까?")
                                                                       .setCancelable(false)
                                                                       .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                                           public void onClick(DialogInterface dialog, int whichButton) {
                                                                               doUseWaitingFreeTicket(handler, contentId, episode, new Runnable() {
                                                                                   @Override
                                                                                   public void run() {
                                                                                       // The episode is marked rented and owned locally
                                                                                       // right away, so the list reflects the ticket before
                                                                                       // the reload finishes.
                                                                                       episode.rent = true;
                                                                                       episode.got = true;
                                                                                       if (episode.rent) {
                                                                                           // The cover stays visible while the content reloads.
                                                                                           // It is hidden again just before the viewer opens.
                                                                                           _cover.setVisibility(View.VISIBLE);
                                                                                           // The number and package flag are captured here
                                                                                           // because the episode is looked up again by number
                                                                                           // once the reload completes.
                                                                                           final int no = episode.no;
                                                                                           final boolean is_package = episode.isPackage;
                                                                                           doReloadContent(new Runnable() {
                                                                                               @Override
                                                                                               public void run() {
                                                                                                   episodeAdapter.notifyDataSetChanged();

                                                                                                   List<Episode> items = normalItems;
                                                                                                   Episode _episode = null;
                                                                                                   // Package episodes and normal episodes are kept in
                                                                                                   // separate lists. A search in the wrong list would
                                                                                                   // find no match.
                                                                                                   if (is_package)
                                                                                                       items = packageItems;
                                                                                                   for (Episode e : items) {
                                                                                                       if (no == e.no) {
                                                                                                           _episode = e;
                                                                                                           break;
                                                                                                       }
                                                                                                   }
                                                                                                   _cover.setVisibility(View.INVISIBLE);
                                                                                                   // If no episode in the list has this number,
                                                                                                   // _episode is still null at this point.
                                                                                                   view(contentId, _episode);
                                                                                               }
                                                                                           });
                                                                                       }
                                                                                   }
                                                                               }, new Runnable() {
                                                                                           @Override
                                                                                           public void run() {
                                                                                               // If using the ticket does not go through, the user
                                                                                               // is offered the coin purchase instead.
                                                                                               checkBuy(episode);
                                                                                           }
                                                                                       }
                                                                               );
                                                                           }
                                                                       })
                                                                       .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                                                           public void onClick(DialogInterface dialog, int whichButton) {
                                                                               // Declining the free ticket does not end the flow.
                                                                               // The coin purchase is offered next.
                                                                               checkBuy(episode);
                                                                               dialog.cancel();
                                                                           }
                                                                       });
                                                               buyDialog = builder.create();
                                                               buyDialog.show();
                                                           } else {
                                                               checkBuy(episode);

                                                           }
                                                       }
                                                   }
                                , new Runnable() {
                                    @Override
                                    public void run() {
                                        checkBuy(episode);
                                    }
                                });

                    }
                } else {

                    D2Util.debug("=======================episode index2:"+((D2App) context.getApplicationContext()).index);
                    view(contentId, episode);
                }
            } else showLoginAlert(episode);
        }
    }
    /**
     * Checks the balance and the age limits, then asks the user to confirm the purchase.
     */
    void checkBuy(final Episode episode) {
        int coin = ((D2App) this.getApplicationContext()).getCoin();
        // Regular coins and event coins are added together before comparing against the price. For
        // example, 3 regular plus 2 event coins covers a price of 5.
        coin += ((D2App) this.getApplicationContext()).getEventCoin();
        if (coin < episode.priceCoin) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("알림")
                    .setMessage("보유한 코인이 부족합니다.\n코인충전하시고 다양한 작품들을 즐겁게 감상하세요~!!")
                    .setCancelable(false)
                    .setPositiveButton("코인샵 이동", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(DetailActivity.this.getApplicationContext(), ShopActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
                            dialog.dismiss();

                        }
                    })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
            buyDialog = builder.create();
            // The shop prompt is shown only while the activity is still running.
            if (context != null&&!isFinishing())
                buyDialog.show();
        } else {
            // The age checks are repeated here because _check can reach this method without going
            // through the gates in check.
            if (episode.age >= 19&&!((D2App) this.getApplicationContext()).isAceess19()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
            else if (episode.age >= 15&&!((D2App) this.getApplicationContext()).isAceess15()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("알림")
                        .setMessage(episode.subTitle + "를 " + episode.priceCoin + "코인을 차감하여 소장하시겠습니까?")
                        .setCancelable(false)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The confirm listener does not dismiss this dialog itself.
                                doBuyContent(contentId, episode, false);
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel does nothing while progressAPI is true, so the dialog
                                // stays open until the request completes.
                                if (!progressAPI) {
                                    dialog.cancel();
                                }

                            }
                        });
                // buyDialog always holds the most recent purchase or ticket prompt and is
                // overwritten each time.
                buyDialog = builder.create();
                buyDialog.show();
            }
        }
    }
}
