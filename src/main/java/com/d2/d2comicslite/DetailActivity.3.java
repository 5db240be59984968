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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    /**
     * Per-row view cache stored as the row's tag. index is the row's list position including
     * header rows.
     */
    public class ViewTypeHolder {
        public int index;
        public TextView title;
        public TextView coin_package;
        public TextView desc;
        public ImageView imageTitle;
        public TextView date;
        public LinearLayout tag_container;
    }
    int contentId;
    Episode reservation_episode;
    private ListView listView;
    private EpisodeAdapter episodeAdapter;
    private List<Episode> listItems;
    private List<Episode> packageItems;
    private List<Episode> normalItems;
    private ProgressBar progressBar;
    private boolean progressAPI;
    private ImageView _cover;
    private Handler handler;
    private D2Thread apiThread;
    int cover_count;
    Context context;
    int last_episode;
    void doGetContinue(final int contentId) {
        // Only one request runs at a time. A call made while progressAPI is true is dropped
        // without any message.
        if(progressAPI==false) {
            apiThread = new D2Thread(this,handler,true, D2Thread.HttpMethod.GET, "/api/My/ConsecutiveView",true);
            apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
            apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String message) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //다시시도한다.

                            cover_count--;
                            // Decrementing first offsets the increment the retried call makes once
                            // it starts a request, so cover_count stays balanced across retries.
                            doGetContinue(contentId);
                        }
                    });
                    alert.show();
                }
                @Override
                public void onComplete(boolean exception, String message) {
                    progressAPI = false;

                    // Runs for every request end, so this is where the cover count drops.
                    cover_count--;
                    if (cover_count <=0) {
                        cover_count = 0;
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                    }
                    if(exception) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                    }

                }
                @Override
                public void onSuccess(int returnCode, String message, String body, HttpResponse response) {

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // A missing nextEpisode reads as -1, which means there is nothing to
                        // continue.
                        int next_no = jsonObject.optInt("nextEpisode",-1);


                        // If the number is 0 or more but matches no loaded episode, nothing
                        // happens and no message is shown. Values below -1 are also ignored.
                        if(next_no>=0) {
                            for (int i = 0; i < listItems.size(); ++i) {
                                Episode episode = listItems.get(i);
                                if (episode.no == next_no) {
                                    check(episode);
                                    return;
                                }
                            }
                        }else if(next_no==-1) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("확인");
                            alert.setMessage("이어볼 컨텐츠가 없습니다.");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                            alert.show();
                            return;
                        }
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }

                }
                @Override
                public void onFail(int returnCode, String message, String body) {


                    if (body != null)
                        message = message + "\n" + body;
                    ((D2App) context.getApplicationContext()).showAlert(context, "에러", message);
                }
            });
            progressAPI = true;
            apiThread.start();

            // cover_count tracks requests still holding the progress cover. Each start adds one
            // and each onComplete removes one, clamped at 0, and the cover hides only when the
            // count reaches 0.
            cover_count++;
            progressBar.setVisibility(View.VISIBLE);
            _cover.setVisibility(View.VISIBLE);
        }
    }
    void gotoBookmark() {
        if (listItems.size() > 0) {
            // -1 means no bookmark. The selection index is the episode's position in listItems.
            if (last_episode != -1) {
                for (int i = 0; i < listItems.size(); ++i) {
                    Episode episode = listItems.get(i);
                    if (episode.no == last_episode) {
                        listView.setSelection(i);
                        return;
                    }
                }
            }
        }
    }
    void viewContinue() {

        // Requires login. With a known last episode it opens that one directly; otherwise it asks
        // the server for the next episode. An empty list does nothing.
        if (((D2App) context.getApplicationContext()).isLogined()) {
            if (listItems.size() > 0) {
                if (last_episode != -1) {
                    for (int i = 0; i < listItems.size(); ++i) {
                        Episode episode = listItems.get(i);
                        if (episode.no == last_episode) {
                            check(episode);
                            return;
                        }
                    }
                } else {

                    doGetContinue(contentId);

                }
            }
        } else {
            showLoginAlert();
        }

    }
    void showLoginAlert(final Episode episode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("로그인 확인").setMessage("서비스를 이용하려면 로그인이 필요합니다.").setCancelable(false).setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The episode is kept in reservation_episode before LoginActivity starts
                        // with request code 77. Its list index goes along with it, or -1 if the
                        // episode is not in listItems.
                        reservation_episode = episode;
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        int index = listItems.indexOf(episode);
                        Bundle b = new Bundle();

                        b.putInt("episode_index", index);



                        b.putInt("access_age", episode.age);


                        intent.putExtras(b);

                        startActivityForResult(intent, 77);
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    void showLoginAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("로그인 확인").setMessage("서비스를 이용하려면 로그인이 필요합니다.").setCancelable(false).setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

                        Bundle b = new Bundle();
                        // Same request code 77 as the episode variant, but with an empty bundle
                        // and reservation_episode left unchanged.
                        intent.putExtras(b);
                        startActivityForResult(intent, 77);
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }
    void doUseCoupon(final Episode episode) {

        // couponIdMap is keyed by the coupon id as a string, couponMap by the comic index as a
        // string.
        Coupon coupon = ((D2App) getApplicationContext()).couponIdMap.get("" +episode.coupon_id);
        if (coupon != null) {

            // An expired coupon is dropped locally before the request. The request is still sent
            // either way.
            if(D2Util.isExpired(coupon.expired_date)) {
                ((D2App) getApplicationContext()).coupons.remove(coupon);
                ((D2App) getApplicationContext()).couponMap.remove("" + coupon.comic_index);
                ((D2App) getApplicationContext()).didChangedCoupon();
            }
        }

        if(progressAPI==false) {
            apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Billing/Comics",true);
            apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            apiThread.addParameter("Episode", Integer.toString(episode.no));
            apiThread.addParameter("isRent", "true");
            apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
            apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String message) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //다시시도한다.
                            cover_count--;
                            // Same balancing as the other retry: undo this request's count before
                            // doUseCoupon counts the new attempt.
                            doUseCoupon(episode);
                        }
                    });
                    alert.show();
                }
                @Override
                public void onComplete(boolean exception, String message) {
                    progressAPI = false;

                    cover_count--;
                    if (cover_count <=0) {
                        cover_count = 0;
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                    }
                    // episode.rent is set true in onSuccess after a successful rental, so this
                    // branch reloads the content and opens the viewer only when the rental went
                    // through. The cover is shown again so the screen stays blocked until the
                    // reload callback hides it.
                    if(episode.rent) {
                        _cover.setVisibility(View.VISIBLE);
                        // Episode number and package flag are copied before the reload. The
                        // callback then looks the episode up again by number instead of reusing
                        // the captured object.
                        final int no = episode.no;
                        final boolean is_package = episode.isPackage;
                        doReloadContent(new Runnable() {
                            @Override
                            public void run() {
                                episodeAdapter.notifyDataSetChanged();
                                Episode _episode = null;
                                List<Episode> items = normalItems;
                                if(is_package)
                                    items = packageItems;
                                // Searches only the list matching the package flag. If no episode
                                // with that number is found, _episode stays null and null is
                                // passed to view().
                                for(Episode e:items) {
                                    if(no==e.no) {
                                        _episode = e;
                                        break;
                                    }
                                }
                                _cover.setVisibility(View.INVISIBLE);
                                view(contentId,_episode);
                            }
                        });
                    }

                    if (exception) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                    }

                }


                @Override
                public void onSuccess(int returnCode, String message, String body, HttpResponse response) {



                    // A null body leaves balances and the episode's rent and got flags untouched.
                    if (body != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(body);


                            // Each balance is updated only when its key is present and not JSON
                            // null. Absent keys keep the app's current values.
                            if (!jsonObject.isNull("Coin")) {
                                int coin = jsonObject.optInt("Coin", 0);
                                ((D2App) getApplicationContext()).setCoin(coin);

                            }
                            if (!jsonObject.isNull("eventCoin")) {
                                int event_coin = jsonObject.optInt("eventCoin", 0);
                                ((D2App) getApplicationContext()).setEventCoin(event_coin);
                            }
                            if (!jsonObject.isNull("Point")) {
                                int point = jsonObject.optInt("Point", 0);
                                ((D2App) getApplicationContext()).setPoint(point);
                            }

                            if (!jsonObject.isNull("ucIdx")) {
                                int coupon_index = jsonObject.optInt("ucIdx");
                                D2Util.debug("=======ucIdx=======:"+coupon_index);
                                // The server reports which coupon it actually used, which can
                                // differ from the requested one. The episode takes the server's id
                                // so later coupon lookups match what was charged.
                                if (episode.coupon_id != coupon_index) {
                                    D2Util.debug("=======episode.coupon_id=======:"+episode.coupon_id);
                                    D2Util.debug("================쿠폰이 만료되거나 해서 다른 쿠폰이 쓰여진 것이다.==================");
                                    episode.coupon_id = coupon_index;
                                }
                                Coupon coupon = ((D2App) getApplicationContext()).couponIdMap.get("" + coupon_index);
                                if(coupon!=null) {
                                    coupon.used = true;
                                }
                            }
                            ((D2App) getApplicationContext()).didChangedCoupon();


                            // Marked rented and owned only after the whole body parsed without a
                            // JSON error.
                            episode.rent = true;
                            episode.got = true;

                        } catch (JSONException e) {
                            ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                        }
                    }
                }

                @Override
                public void onFail(int returnCode, String message, String body) {

                    switch (returnCode) {
                        case 11: {
                            //API호출시 쿠키값을 서버에 보내지 않은 경우
                            ((D2App) context.getApplicationContext()).showAlert(context, "개발자 에러", "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.");
                        }
                        break;
                        // 47 means already rented. The viewer opens only when showAlert returns
                        // false.
                        case 47:
                            // 이미 대여중인 에피소드

                            if(((D2App) context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다.")==false) {
                                view(contentId,episode);
                            }
                            break;
                        case 37:
                        {
                            AlertDialog.Builder alert4 = new AlertDialog.Builder(context);
                            alert4.setTitle("구매 확인");
                            alert4.setMessage("구매를 완료하지 못했습니다.");
                            alert4.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert4.show();
                        }
                        break;
                        case 93: {
                            // 사용한 쿠폰이다.
                            AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                            alert2.setTitle("안내");
                            alert2.setMessage("이미 사용한 쿠폰입니다.");
                            alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // After the used-coupon notice, _check runs again for the same
                                    // episode.
                                    _check(episode);
                                }
                            });
                            alert2.show();
                        }
                        break;
                        case 94: {
                            //유효기간이 지난 쿠폰
                            AlertDialog.Builder alert3 = new AlertDialog.Builder(context);
                            alert3.setTitle("안내");
                            alert3.setMessage("유효기간이 지난 쿠폰입니다.");
                            alert3.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    _check(episode);
                                }
                            });
                            alert3.show();
                        }
                        break;

                        case 38: {
                            //로그인(세션만료)
                            ((D2App) context.getApplicationContext()).showAlert(context, "알림", "세션 만료");
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                        break;
                        case 39: {
                            //코인 부족
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("코인 확인");
                            alert.setMessage("코인이 부족합니다.");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                        }
                        break;
                        case 52: {
                            // The 19 check comes before the 15 check so adult content gets the
                            // adult message. Failing both checks falls through to the generic age
                            // message.
                            if(episode.age>=19 && ((D2App) getApplicationContext()).isAceess19()==false)
                            {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle("알림");
                                alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                            }else if(episode.age>=15 && ((D2App) getApplicationContext()).isAceess15()==false)
                            {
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
                                AlertDialog.Builder alert3 = new AlertDialog.Builder(context);
                                alert3.setTitle("확인");
                                alert3.setMessage("해당 컨텐츠를 이용할 수 있는 연령이 아닙니다.");
                                alert3.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert3.show();
                            }
                        }
                        break;
                        // 53 is ignored with no message.
                        case 53:
                            break;
                        default:
                            // When the server sent a body, it is appended below the message so it
                            // shows in the alert.
                            if (body != null)
                                message = message + "\n" + body;
                            ((D2App) context.getApplicationContext()).showAlert(context, "에러", message);
                            break;
                    }
                }
            });

            // Here the cover is counted and shown before the thread starts, while doGetContinue
            // counts it after start.
            cover_count++;
         progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);

            progressAPI = true;
            apiThread.start();
        }

    }
    void updateVisibleCell() {
        int offset = listView.getFirstVisiblePosition();
        for(int i=listView.getFirstVisiblePosition();i<=listView.getLastVisiblePosition();++i) {
            // getChildAt is relative to the first visible row. For example, with positions 5 to 9
            // visible, position 7 is child 2.
            View view = listView.getChildAt(i - offset);
            // Every visible child must carry a ViewTypeHolder tag, or the cast or dereference
            // throws.
            ViewTypeHolder viewTypeHolder = (ViewTypeHolder)view.getTag();
            // Rows with index 0 or less are skipped.
            if(viewTypeHolder.index>0) {
                // index counts header rows. With one header, holder index 3 maps to data index 2.
                int index = viewTypeHolder.index - listView.getHeaderViewsCount();
                setupItemView(view,index);
            }
        }
    }

}
