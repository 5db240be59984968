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

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen that buys single episodes, buys a whole title in one batch request, and loads the
 * alarm setting. All three requests share one progress overlay, tracked by cover_count.
 */
public class DetailActivity extends AppCompatActivity {
    /**
     * Number of requests currently holding the progress overlay. Each start adds one and each
     * onComplete removes one. The overlay hides only when the count reaches zero.
     */
    int cover_count;
    private ImageView _cover;
    private ProgressBar progressBar;
    Context context;
    
    long freeTime;
    int ticketCheck;
    
    /**
     * True while a single or batch purchase is in flight. Both purchase methods return early while
     * it is set, so only one purchase runs at a time. doAlarmData neither checks nor sets it.
     */
    private boolean progressAPI;
    private Handler handler;
    private D2Thread apiThread;
    AlertDialog buyDialog;
    
    void doBuyContent(final int contentId, final Episode episode, final boolean use_free_coupon) {
        // A second purchase tap during a running request is dropped, not queued.
        if (progressAPI == true)
            return;
        
        boolean use_cipher = true;
        apiThread = new D2Thread(DetailActivity.this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Billing/Comics", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(episode.no));
        // The free coupon is sent as a rental. A paid purchase sends isRent=false.
        if (use_free_coupon == true)
            apiThread.addParameter("isRent", "true");
        else
            apiThread.addParameter("isRent", "false");
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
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
                        // Drops this attempt's hold on the overlay, because the retried call below
                        // adds its own.
                        cover_count--;
                        doBuyContent(contentId, episode, use_free_coupon);
                    }
                });
                alert.show();
            }
            
            @Override
            public void onComplete(boolean exception, String exceptionString) {
                progressAPI = false;
                cover_count--;
                // Clamped at zero so an extra decrement, such as one from a retry, cannot leave
                // the counter negative and stop the overlay from hiding on a later request.
                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                // buyDialog must already be assigned when a purchase starts. It is dismissed on
                // every completion, whether the request succeeded or failed.
                buyDialog.dismiss();
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", exceptionString);
                }
            }
            
            @Override
            public void onSuccess(int httpStatusCode, String reason, String entity, HttpResponse response) {
                if (entity != null) {
                    try {
                        final JSONObject jsonObject;
                        jsonObject = new JSONObject(entity);
                        // isNull covers both a missing key and JSON null, so only balances the
                        // server actually sent overwrite the cached ones. The 0 fallback applies
                        // only when the value is present but not a number.
                        if (jsonObject.isNull("Coin") == false) {
                            int Coin = jsonObject.optInt("Coin", 0);
                            ((D2App) getApplicationContext()).setCoin(Coin);
                        }
                        if (jsonObject.isNull("eventCoin") == false) {
                            int eventCoin = jsonObject.optInt("eventCoin", 0);
                            ((D2App) getApplicationContext()).setEventCoin(eventCoin);
                        }
                        if (jsonObject.isNull("Point") == false) {
                            int Point = jsonObject.optInt("Point", 0);
                            ((D2App) getApplicationContext()).setPoint(Point);
                        }
                    } catch ( JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
                
                // The episode is marked owned even if the balance JSON failed to parse, since this
                // path is only reached on a successful purchase.
                episode.got = true;
                // 30 * 60 * 1000L is 1,800,000 ms, i.e. 30 minutes. The 14-day free ticket is
                // requested only when the wait time is exactly that and ticketCheck is 0.
                if (freeTime == (30 * 60 * 1000L) && ticketCheck == 0) {
                    // Both callbacks end in view(), so the episode opens whichever one runs. The
                    // first shows the ticket notice and opens the episode once the user confirms.
                    doFreeTicket14Days(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                            alert2.setTitle("알림");
                            alert2.setMessage("첫 에피소드 결제로 인해\n14일 기다리면무료 티켓이 지급되었습니다.");
                            alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    view(contentId, episode);
                                    dialog.dismiss();
                                }
                            });
                            alert2.show();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            view(contentId, episode);
                        }
                    });
                } else {
                    view(contentId, episode);
                }
            }
            
            @Override
            public void onFail(int returnCode, String reason, String header) {
                String strErr;
                // 38 session expired, 39 not enough coins, 52 age restricted, 53 ignored, 11
                // cookie not sent, 37 purchase not completed, 47 already purchased. Anything else
                // shows the raw reason.
                switch (returnCode) {
                    case 38:
                        ((D2App) context.getApplicationContext()).showAlert(context, "알림", "세션 만료");
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        break;
                    case 39:
                        AlertDialog.Builder alertCoin = new AlertDialog.Builder(context);
                        alertCoin.setTitle("코인 확인");
                        alertCoin.setMessage("코인이 부족합니다.");
                        alertCoin.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertCoin.show();
                        break;
                    case 52:
                        // 19세, 15세 관람가 결제 불가
                        if (episode.age >= 19) {
                            boolean _access19 = ((D2App) getApplicationContext()).isAceess19();
                            if (_access19 == false) {
                                AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                                alert2.setTitle("알림");
                                alert2.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                                alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert2.show();
                                // Leaves the whole switch here, skipping the 15+ check and the
                                // generic age message.
                                break;
                            }
                        }
                        // Also reached by 19+ titles when 19+ access is granted, so those titles
                        // still need 15+ access.
                        if (episode.age >= 15) {
                            boolean _access15 = ((D2App) getApplicationContext()).isAceess15();
                            if (_access15 == false) {
                                AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                                alert2.setTitle("알림");
                                alert2.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                                alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert2.show();
                                break;
                            }
                        }
                        // Reached when the user holds the needed access, or the title is under 15,
                        // yet the server still refused on age.
                        AlertDialog.Builder alert3 = new AlertDialog.Builder(context);
                        alert3.setTitle("확인");
                        alert3.setMessage("해당 컨텐츠를 이용할 수 있는 연령이 아닙니다.");
                        alert3.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert3.show();
                        break;
                    // 53 is ignored without any message.
                    case 53:
                        break;
                    case 11:
                        strErr = "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.";
                        ((D2App) context.getApplicationContext()).showAlert(context, "개발자 에러", strErr);
                        break;
                    case 37:
                        AlertDialog.Builder alert4 = new AlertDialog.Builder(context);
                        alert4.setTitle("구매 확인");
                        alert4.setMessage("구매를 완료하지 못했습니다.");
                        alert4.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert4.show();
                        break;
                    case 47:
                        // The episode opens only when showAlert returns false.
                        if (((D2App) context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다.") == false) {
                            view(contentId, episode);
                        }
                        break;
                    default:
                        // The response header, when present, is appended to the reason shown.
                        if (header != null) {
                            reason += "\n" + header;
                        }
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", reason);
                }
            }
        });
        // The busy flag and overlay count are raised just before the thread starts. onComplete
        // lowers both.
        progressAPI = true;
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        apiThread.start();
    }
    
    /**
     * Buys all episodes of a title in one request, then refreshes the balances, the
     * purchased-episode count and the content.
     */
    void doPurchaseBatch(final int contentId) {
        if (progressAPI == true)
            return;
        
        boolean use_cipher = true;
        apiThread = new D2Thread(DetailActivity.this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Billing/PurchaseBatch", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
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
                        cover_count--;
                        doPurchaseBatch(contentId);
                    }
                });
                alert.show();
            }
            
            @Override
            public void onComplete(boolean exception, String exceptionString) {
                progressAPI = false;
                cover_count--;
                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                // Content is reloaded after every batch request, whether it succeeded, failed or
                // threw.
                doLoadContent(contentId);
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", exceptionString);
                }
            }
            
            @Override
            public void onSuccess(int httpStatusCode, String reason, String entity, HttpResponse response) {
                if (entity != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(entity);
                        if (jsonObject.isNull("userBalance") == false) {
                            // Balances arrive nested under userBalance here, unlike the flat
                            // fields of the single-episode response. getJSONObject throws if the
                            // value is not an object, which lands in the catch below.
                            JSONObject jsonObjectUserBalance = jsonObject.getJSONObject("userBalance");
                            if (jsonObjectUserBalance != null) {
                                if (jsonObject.isNull("userBalance") == false) {
                                    // Unlike the single purchase, a field missing inside
                                    // userBalance writes 0 to the cached balance.
                                    int Coin = jsonObjectUserBalance.optInt("Coin", 0);
                                    int eventCoin = jsonObjectUserBalance.optInt("eventCoin", 0);
                                    int Point = jsonObjectUserBalance.optInt("Point", 0);
                                    ((D2App) getApplicationContext()).setCoin(Coin);
                                    ((D2App) getApplicationContext()).setEventCoin(eventCoin);
                                    ((D2App) getApplicationContext()).setPoint(Point);
                                }
                            }
                        }
                    } catch ( JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
                
                doGetPurchaseEpisodeCount();
            }
            
            @Override
            public void onFail(int returnCode, String reason, String header) {
                String strErr;
                switch (returnCode) {
                    // Age (52) and 53 failures are ignored without a message for a batch purchase.
                    case 53:
                    case 52:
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
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    // default sits in the middle of the switch, but Java still matches the cases
                    // after it. It runs only for codes not listed anywhere in the switch.
                    default:
                        if (header != null) {
                            reason += "\n" + header;
                        }
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", reason);
                        break;
                    case 11:
                        strErr = "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.";
                        ((D2App) context.getApplicationContext()).showAlert(context, "개발자 에러", strErr);
                        break;
                    case 37:
                        AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                        alert2.setTitle("구매 확인");
                        alert2.setMessage("구매를 완료하지 못했습니다.");
                        alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert2.show();
                        break;
                    case 47:
                        if (((D2App) context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다.") == false) {
                            doLoadContent(contentId);
                        }
                        break;
                }
            }
        });
        progressAPI = true;
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        apiThread.start();
    }
    
    /**
     * Fetches the user's settings and stores the push alarm tag from comicAlarm. It is not guarded
     * by progressAPI, so it can run alongside a purchase, and it uses its own Handler.
     */
    void doAlarmData() {
        boolean use_cipher = true;
        apiThread = new D2Thread(DetailActivity.this, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/My/Setting", true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
        apiThread.addParameter("serverType", Integer.toString(1));
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cover_count--;
                        doAlarmData();
                    }
                });
                alert.show();
            }
            
            @Override
            public void onComplete(boolean exception, String exceptionString) {
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", exceptionString);
                }
                cover_count--;
                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
            }
            
            @Override
            public void onSuccess(int httpStatusCode, String reason, String entity, HttpResponse response) {
                if (entity != null) {
                    try {
                        boolean comicAlarm = false;
                        JSONObject jsonObject = new JSONObject(entity);
                        // A response without comicAlarm counts as alarms enabled.
                        comicAlarm = jsonObject.optBoolean("comicAlarm", true);
                        if(comicAlarm == true) {
                            D2Util.storeBelnoVexAlarmTag("alarm_push");
                        } else if (comicAlarm == false) {
                            D2Util.storeBelnoVexAlarmTag("disable_alarm");
                        }
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }
            
            @Override
            public void onFail(int returnCode, String reason, String header) {
                if (header != null) {
                    reason += "\n" + header;
                }
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", reason);
            }
        });
        apiThread.start();
        // Unlike the purchase methods, the thread starts before the overlay count is raised.
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

}
