package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    private D2Thread apiThread;
    private Handler handler;
    Context context;
    int contentId;
    long freeTime=0;
    int ticketCheck = 0;
    private ImageView _cover;
    private ProgressBar progressBar;
    int cover_count =0;
    int ticketTime=0;

    /**
     * Checks the free-wait state for contentId and posts positive or nagative on handler. It
     * raises cover_count and shows the cover while the request runs. Completion passes freeTime to
     * setShowFreeDay.
     */
    void doShowFreeDay(final Runnable positive, final Runnable nagative) {
        D2Thread apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/ShowFreeDay", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        if (((D2App)context.getApplicationContext()).isLogined()) apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onSuccess(int statusCode, String URL, String data, HttpResponse response) {
                D2Util.debug("onSuccess doShowFreeDay-----" + statusCode + "/" + URL + "/" + data+"/");

                // ticketCheck selects the source of freeTime: 0 uses the local ticketTime, and 1
                // uses the server dates. Any other value posts nagative.
                if(ticketCheck==0) {
                    // This is int multiplication before widening to long. For example, 3600
                    // seconds gives 3600000 ms. ticketTime must stay under 2147484 seconds, or the
                    // product wraps.
                    freeTime = ticketTime*1000;
                    // Runnables go through handler so they run on that handler's thread, not the
                    // callback's.
                    handler.post(positive);
                }
                else if(ticketCheck==1) {
                    if (data != null) {
                        try {
                            JSONObject obj = new JSONObject(data);

                            if (!obj.isNull("COMICS_START_DATE") && !obj.isNull("CURRENT_DATETIME")) {
                                SimpleDateFormat sdFormat;
                                try {
                                    String d1 = obj.optString("COMICS_START_DATE");
                                    String d2 = obj.optString("CURRENT_DATETIME");
                                    // The 'T' is swapped for a space to match the pattern below.
                                    // parse(String) may stop before the end of the text, so
                                    // trailing fractional seconds are ignored rather than
                                    // rejected.
                                    d1 = d1.replace("T", " ");
                                    d2 = d2.replace("T", " ");
                                    sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date comicsStartDate = sdFormat.parse(d1);
                                    Date currentDateTime = sdFormat.parse(d2);

                                    // Elapsed milliseconds between the two server times. For
                                    // example, a start of 10:00:00 and a current time of 10:05:30
                                    // on the same day give 330000. Both values come from the
                                    // server, so the device clock plays no part.
                                    freeTime = currentDateTime.getTime() - comicsStartDate.getTime();

                                    D2Util.debug("doShowFreeDay1 기다무시작시간 - " + sdFormat.format(comicsStartDate) + "/" + ((currentDateTime.getTime() - comicsStartDate.getTime()) / 1000));
                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                }

                            }
                            handler.post(positive);
                        } catch (JSONException e) {
                            D2Util.debug("json Exception doShowFreeDay-----" + e.toString());
                            handler.post(nagative);
                        }
                    }

                }else{
                    handler.post(nagative);
                }
            }
            @Override
            public void onComplete(boolean isError, String error) {
                // cover_count counts requests still running. The cover and progress bar are hidden
                // only when it reaches zero. It is clamped so an extra decrement cannot leave it
                // negative.
                cover_count--;
                if (cover_count<=0)  {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                // setShowFreeDay gets freeTime as last written, which may be a value left from an
                // earlier call.
                if (!isError) {
                    setShowFreeDay(freeTime);
                } else {
                    D2Util.debug("error doShowFreeDay-----" + error);
                }
            }
            @Override
            public void onFail(int statusCode, String URL, String data) {
                // Only status 39 is logged, but nagative is posted for every failure.
                if (statusCode==39) {
                    String msg = statusCode == 0 ? "HTTP Status=0" : URL;
                    if (data!=null)
                        msg = msg + "\n" + data;
                    D2Util.debug("error doShowFreeDay-----" + msg);
                }
                handler.post(nagative);
            }
            @Override
            public void onNetworkCheck(String error) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The retried call increments cover_count again, so this decrement keeps
                        // it at one per request still pending.
                        cover_count--;
                        doShowFreeDay(positive,nagative);
                    }
                });
                alert.show();
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Spends a wait-free ticket on one episode. The handler parameter hides the field, so results
     * go to the caller's handler. A retry reuses the same handler.
     */
    void doUseWaitingFreeTicket(final Handler handler, final int contentId, final Episode episode, final Runnable positive, final Runnable nagative) {
        D2Thread apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Coupon/UseWaitingFreeTicket", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("episodeIdx", Integer.toString(episode.no));
        if (((D2App)context.getApplicationContext()).isLogined()) apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onSuccess(int statusCode, String URL, String data, HttpResponse response) {
                D2Util.debug("onSuccess doUseWaitingFreeTicket-----" + statusCode + "/" + URL + "/" + data+"/");

                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(data);
                        if (!obj.isNull("RESULT")) {
                            String d1 = obj.optString("RESULT");
                            // The match is case-insensitive. Any other RESULT posts nagative.
                            if(d1.equalsIgnoreCase("UseFreeTicketOK")){
                                handler.post(positive);
                            }
                            else{
                                handler.post(nagative);
                            }
                        }
                    }catch (JSONException e) {
                        D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e.toString());
                    }
                }
            }
            @Override
            public void onComplete(boolean isError, String error) {
                cover_count--;
                if (cover_count<=0)  {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onFail(int statusCode, String URL, String data) {
                D2Util.debug("onFail doUseWaitingFreeTicket-----" + statusCode + "/" + URL + "/" + data+"/");
                handler.post(nagative);
            }
            @Override
            public void onNetworkCheck(String error) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The retry increments cover_count again, so this decrement keeps the
                        // count balanced.
                        cover_count--;
                        doUseWaitingFreeTicket(handler,contentId,episode,positive,nagative);
                    }
                });
                alert.show();
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }
    /**
     * Asks whether the 14-day free ticket applies to contentId. Positive is posted only when
     * RESULT equals "14".
     */
    void doFreeTicket14Days(final Runnable positive,final Runnable nagative) {
        D2Thread apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/FreeTicket14Days", true);
        apiThread.addParameter("comicsIdx" , Integer.toString(contentId));
        if (((D2App)context.getApplicationContext()).isLogined()) apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onSuccess(int statusCode, String URL, String data, HttpResponse response) {
                D2Util.debug("onSuccess doFreeTicket14Days-----" + statusCode + "/" + URL + "/" + data+"/");

                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(data);
                        if (!obj.isNull("RESULT")) {

                            String d1 = obj.optString("RESULT");
                            D2Util.debug("doFreeTicket14Days/" + d1);
                            if(d1.equalsIgnoreCase("14")) {
                                handler.post(positive);
                            }
                        }else{
                            handler.post(nagative);

                        }
                    }catch (JSONException e) {
                        D2Util.debug("json Exception doFreeTicket14Days-----" + e.toString());
                        handler.post(nagative);
                    }
                }else{
                    handler.post(nagative);
                }

            }
            @Override
            public void onComplete(boolean isError, String error) {
                cover_count--;
                if (cover_count<=0)  {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                if (isError)
                    D2Util.debug("error doFreeTicket14Days-----" + error);
            }
            @Override
            public void onFail(int statusCode, String URL, String data) {
                // Only status 39 is logged. Nagative follows for every failure.
                if (statusCode==39) {
                    String msg = statusCode == 0 ? "HTTP Status=0" : URL;
                    if (data != null)
                        msg = msg + "\n" + data;
                    D2Util.debug("error doFreeTicket14Days-----" + msg);
                }
                handler.post(nagative);

            }
            @Override
            public void onNetworkCheck(String error) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The retry increments cover_count again, so this decrement keeps the
                        // count balanced.
                        cover_count--;
                        doFreeTicket14Days(positive,nagative);
                    }
                });
                alert.show();
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Buys the whole title and refreshes the cached coin, event coin and point balances. Unlike
     * the other calls, it stores the thread in the apiThread field, replacing any earlier one. It
     * also sets the cookie without checking the login state.
     */
    void doPurchaseBatch_FreeDay(final int contentId) {
        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Billing/PurchaseBatch_FreeDay", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
        apiThread.setCookie(((D2App)getApplicationContext()).getCookie());

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onSuccess(int statusCode , String URL, String data, HttpResponse response) {
                if (data != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // Balances are copied only when userBalance is present. Missing fields
                        // inside it become 0.
                        if (!jsonObject.isNull("userBalance")) {
                            JSONObject userBalance = jsonObject.getJSONObject("userBalance");
                            if (userBalance != null && !jsonObject.isNull("userBalance")) {
                                int coin = userBalance.optInt("Coin", 0);
                                int event_coin = userBalance.optInt("eventCoin", 0);
                                int point = userBalance.optInt("Point", 0);
                                ((D2App) getApplicationContext()).setCoin(coin);
                                ((D2App) getApplicationContext()).setEventCoin(event_coin);
                                ((D2App) getApplicationContext()).setPoint(point);
                            }
                        }
                        // After the purchase, the 14-day ticket is checked. Only a positive result
                        // shows the grant notice, and the negative callback does nothing.
                        doFreeTicket14Days_Batch(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle("알림");
                                alert.setMessage("첫 에피소드 결제로 인해\n14일 기다리면무료 티켓이 지급되었습니다.");
                                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                        doGetPurchaseEpisodeCount();
                    } catch (JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }

                }

                doGetPurchaseEpisodeCount();
            }

            @Override
            public void onComplete(boolean isError, String error) {
                cover_count--;
                if (cover_count<=0)  {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                // The content is reloaded on every completion, whether or not there was an error.
                doLoadContent(contentId);
                if (isError)
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", error);
            }

            @Override
            public void onFail(int statusCode, String URL, String data) {
                AlertDialog.Builder alert;


                // The reaction depends on the server status. 52 and 53 are ignored without any
                // dialog.
                switch (statusCode) {
                    case 52: case 53:
                        break;
                    case 47:
                        // The content is reloaded only when showAlert returns false.
                        if(!((D2App)context.getApplicationContext()).showAlert(context,"개발자에게 물어보세요!","이미 구매한 항목이라고 합니다.")) {
                            doLoadContent(contentId);
                        }
                        break;
                    case 39:
                        alert= new AlertDialog.Builder(context);
                        alert.setTitle("코인 확인");
                        alert.setMessage("코인이 부족합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    case 37:
                        alert= new AlertDialog.Builder(context);
                        alert.setTitle("구매 확인");
                        alert.setMessage("구매를 완료하지 못했습니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    // After the alert, the login screen is started on top of this activity.
                    case 38: // 세션 만료
                        ((D2App)context.getApplicationContext()).showAlert(context, "알림", "세션 만료");

                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        break;
                    case 11:
                        ((D2App)context.getApplicationContext()).showAlert(context, "개발자 에러", "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.");
                        break;
                    default:
                        // The URL is shown alone when data is null, otherwise it is followed by
                        // the body on a new line.
                        String msg = data != null ? URL + "\n" + data : URL;
                        ((D2App)context.getApplicationContext()).showAlert(context, "에러", msg);
                }
            }
            @Override
            public void onNetworkCheck(String error) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The retry increments cover_count again, so this decrement keeps the
                        // count balanced.
                        cover_count--;
                        doPurchaseBatch_FreeDay(contentId);
                    }
                });
                alert.show();
            }
        });

        // Here the counter is raised and the cover shown before the thread starts, so the count is
        // already up when any callback runs.
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        apiThread.start();
    }

}
