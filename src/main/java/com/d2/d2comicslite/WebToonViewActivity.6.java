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
import android.widget.ProgressBar;
import android.widget.Toast;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads an episode in up to three requests and routes each server status to a dialog, a logout or
 * a flag read after completion.
 */
public class WebToonViewActivity extends AppCompatActivity implements ViewTail2.TailListener{
    boolean need_birthday;
    boolean need_next;
    boolean enable_next;
    boolean enable_prev;
    private boolean need_setup;
    private D2Thread apiThread;

    boolean dobiraLockCheck;
    ProgressBar progressBar;
    Context context;

    /**
     * One image or item of an episode as parsed from bookLink. Unset fields keep these defaults:
     * types 1, position and spacing 0, no url, unlocked.
     */
    class ToonContent {
        public int contentType = 1;
        public int viewType = 1;
        public int no = 0;
        public String url = null;
        public int spacing = 0;

        public int episode_index = 0;

        public boolean dobiraLock = false;

        public ToonContent() {}
    }
    List<ToonContent> toonitemsTemp;
    List<ToonContent> toonitemsHTemp;
    private boolean _loaded_data;
    static Toast scroll_toast;

    String title;
    int like;
    boolean chekcRecommend;
    String subTitle;
    private ImageView _cover;

    /**
     * Fetches the viewType 0 list of a horizontal episode into toonitemsHTemp. It is called from
     * doLoadContent's onComplete once need_next is set, and doSetup runs only if this response
     * parsed a bookLink array.
     */
    void doLoadContent2(final int contentId, final int no){
        // Each call replaces apiThread, so only the latest request stays referenced by the
        // activity.
        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode/View", false);
        apiThread.addParameter("viewType", Integer.toString(0));
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(no));
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        // The cookie is attached only when logged in. Otherwise the request goes out without it.
        if(((D2App)getApplicationContext()).isLogined()){
            apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
        }
        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String msg) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retries with the same ids after the user confirms. The failed request's
                        // state is not reused.
                        doLoadContent2(contentId, no);
                    }
                });
                alert.show();
            }
            @Override
            public void onComplete(boolean error, String errorBody) {
                // The cover and progress bar shown after start are hidden here, on success and on
                // error alike.
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                if(!error){
                    // need_setup is still false from doLoadContent on the horizontal path, so
                    // setup happens only when onSuccess above set it.
                    if(need_setup){
                        doSetup(contentId, no);
                    }
                }
                else{
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", errorBody);
                }
            }
            @Override
            public void onSuccess(int statusCode, String reasonPhrase, String responseBody, HttpResponse httpResponse) {
                if (responseBody != null) {
                    try {
                        // The index is read when the response arrives, not when the request was
                        // made. Every parsed item is tagged with it as episode_index.
                        int index = ((D2App)context.getApplicationContext()).index;

                        // The list is cleared before parsing so a retried request does not append
                        // duplicates. A JSONException partway through leaves a partial list and
                        // need_setup unset.
                        toonitemsHTemp.clear();

                        JSONObject obj = new JSONObject(responseBody);
                        JSONArray jarray = obj.getJSONArray("bookLink");
                        if (jarray != null && !obj.isNull("bookLink")) {
                            JSONObject jobj = null;
                            ToonContent toon = null;
                            for (int i = 0; i < jarray.length(); i++) {
                                jobj = jarray.getJSONObject(i);
                                toon = new ToonContent();
                                // Here the item's viewType comes from the "requestType" key, while
                                // doLoadContent reads "viewType".
                                toon.viewType = jobj.optInt("requestType", 1);
                                toon.contentType =  jobj.optInt("contentType", 1);
                                toon.no = jobj.optInt("sortNum", 0);

                                toon.spacing = jobj.optInt("Spacing", 0);
                                if(!jobj.isNull("Contents")) {
                                    toon.url = jobj.optString("Contents");
                                }

                                // An item is marked as locked when its sortNum equals ROWCOLVALUE.
                                // For example, sortNum 3 with ROWCOLVALUE 3 locks it. Both keys
                                // default to 0, so an item missing both is locked too.
                                if(toon.no == jobj.optInt("ROWCOLVALUE", 0))
                                    toon.dobiraLock = true;
                                toon.episode_index = index;
                                toonitemsHTemp.add(toon);
                            }
                            need_setup = true;
                        }
                    } catch (JSONException je) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "json Exception", je.toString());
                    }
                }
            }
            @Override
            public void onFail(int statusCode, String reasonPhrase, String errorBody) {
                switch(statusCode){
                    // Only 11 shows the login dialog for this request. Statuses 56 and 57 fall
                    // through to the generic error.
                    case 11:
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("확인");
                        alert.setMessage("로그인이 필요합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        alert.show();
                        break;
                    case 37:
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
                        break;
                    case 38:
                        ((D2App)getApplicationContext()).logout();
                        finish();
                        break;
                    default:
                        String errorMessage = reasonPhrase;
                        if(errorBody != null)
                            errorMessage += "\n" + errorBody;
                        ((D2App)context.getApplicationContext()).showAlert(context, "에러", errorMessage);
                        break;
                }
            }
        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }
    void doLoadContent(final int contentId, final int no) {
        // scroll_toast is static and is cancelled without a check, so it must be assigned before
        // the first load.
        scroll_toast.cancel();

        // Resets every flag before the request so a previous episode's state cannot trigger a
        // second load, the certification dialog or a setup.
        _loaded_data = false;
        need_birthday = false;
        need_next = false;
        enable_next = false;
        enable_prev = false;
        need_setup = false;

        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode/View", true);
        apiThread.addParameter("viewType", Integer.toString(1));
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(no));
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        if(((D2App)getApplicationContext()).isLogined()){
            apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
        }
        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String msg) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The retry goes back through doLoadContent, so all flags are reset again.
                        doLoadContent(contentId, no);
                    }
                });
                alert.show();
            }
            @Override
            public void onComplete(boolean error, String errorBody) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if(!error){
                    // Flags set by this request's onSuccess or onFail are read here in a fixed
                    // priority: need_next first, then need_birthday, then need_setup. Only one of
                    // them is acted on.
                    if(need_next){
                        doLoadContent2(contentId, no);
                    }
                    else if(need_birthday){
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("확인");
                        alert.setMessage("본인인증이 필요합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The episode is looked up when the button is pressed, using
                                // D2App.index at that moment.
                                int index = ((D2App)context.getApplicationContext()).index;
                                Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);

                                dialog.dismiss();
                                // The activity finishes before certification starts, and the
                                // episode's age is passed as access_age.
                                finish();
                                Intent intent = new Intent(getApplicationContext(), CertificationActivity.class);
                                Bundle extras = new Bundle();
                                extras.putInt("access_age", episode.age);
                                intent.putExtras(extras);
                                startActivity(intent);
                            }
                        });
                        alert.show();
                    }
                    else if(need_setup){
                        doSetup(contentId, no);
                    }
                }
                else{
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", errorBody);
                }
            }
            @Override
            public void onSuccess(int statusCode, String reasonPhrase, String responseBody, HttpResponse httpResponse) {
                if (responseBody != null) {
                    try {
                        int index = ((D2App)context.getApplicationContext()).index;

                        toonitemsTemp.clear();

                        JSONObject obj = new JSONObject(responseBody);
                        // Title and subTitle keep their previous values when the key is absent or
                        // null. Recommend falls back to 0.
                        if (!obj.isNull("Title"))
                            title = obj.optString("Title");
                        if (!obj.isNull("subTitle"))
                            subTitle = obj.optString("subTitle");
                        like = obj.optInt("Recommend", 0);

                        chekcRecommend = obj.optBoolean("checkRecommend", false);

                        JSONArray jarray = obj.getJSONArray("bookLink");
                        if (jarray != null && !obj.isNull("bookLink")) {
                            JSONObject jobj = null;
                            ToonContent toon = null;
                            for (int i = 0; i < jarray.length(); i++) {
                                jobj = jarray.getJSONObject(i);
                                toon = new ToonContent();
                                toon.viewType = jobj.optInt("viewType", 1);
                                toon.contentType = jobj.optInt("contentType", 1);
                                toon.no = jobj.optInt("sortNum", 0);

                                toon.spacing = jobj.optInt("Spacing", 0);
                                if (!jobj.isNull("Contents")) {
                                    toon.url = jobj.optString("Contents");
                                }

                                if (toon.no == jobj.optInt("ROWCOLVALUE", 0))
                                    toon.dobiraLock = true;
                                toon.episode_index = index;
                                toonitemsTemp.add(toon);
                            }
                        }

                        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                        // garo_view 0 is vertical content: it is set up straight from
                        // toonitemsTemp, and the horizontal list is cleared so items from an
                        // earlier episode are not shown. Any other value sets need_next, so
                        // onComplete fetches the viewType 0 list through doLoadContent2.
                        if (episode.garo_view == 0) { //세로형 컨텐츠일 경우
                            need_setup = true;
                            toonitemsHTemp.clear();

                        } else { //가로형 컨텐츠일 경우
                            need_next = true;
                        }

                    } catch (JSONException je) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", je.toString());
                    }
                }
            }
            @Override
            public void onFail(int statusCode, String reasonPhrase, String errorBody) {
                switch(statusCode){
                    // 11, 56 and 57 all show the login-required dialog, and confirming closes the
                    // activity.
                    case 11:
                    case 56:
                    case 57:
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("확인");
                        alert.setMessage("로그인이 필요합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        alert.show();
                        break;
                    case 37:
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
                        break;
                    case 38:
                        ((D2App)getApplicationContext()).logout();
                        finish();
                        break;
                    case 52:
                    case 60:
                        int index = ((D2App)context.getApplicationContext()).index;
                        Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);

                        // 19 is inclusive: age 19 gets the adult notice, while age 18 or any lower
                        // age gets the 15+ notice. Either way, confirming closes the activity.
                        if(episode.age >= 19) {
                            AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                            alert2.setTitle("알림");
                            alert2.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                            alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            alert2.show();
                            // This break leaves the switch, so the 15+ dialog below is skipped.
                            break;
                        }

                        AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                        alert2.setTitle("알림");
                        alert2.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                        alert2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        alert2.show();
                        break;
                    case 53:
                    case 58:
                    case 59:
                        // No dialog is shown here. onComplete sees need_birthday and offers
                        // identity verification.
                        need_birthday = true;
                        break;
                    default:
                        String errorMessage = reasonPhrase;
                        if(errorBody != null)
                            errorMessage += "\n" + errorBody;
                        ((D2App)context.getApplicationContext()).showAlert(context, "에러", errorMessage);
                        break;
                }
            }
        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Entry point of the chain: lock check, then doLoadContent, then doLoadContent2 for horizontal
     * content.
     */
    void doEpisodeDobiraLock(final int contentId, final int no) {
        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.GET, "/api/ComicsList/EpisodeDobiraLock", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("episodeIdx", Integer.toString(no));
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        if(((D2App)getApplicationContext()).isLogined()){
            apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
        }
        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String msg) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A retry repeats only the lock check, and its success then triggers the
                        // content load.
                        doEpisodeDobiraLock(contentId, no);
                    }
                });
                alert.show();
            }
            @Override
            public void onComplete(boolean error, String errorBody) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if (error) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", errorBody);
                }
            }

            @Override
            public void onSuccess(int statusCode, String reasonPhrase, String responseBody, HttpResponse httpResponse) {
                D2Util.debug("EpisodeDobiraLock returnCode:" + statusCode + "/message:" + reasonPhrase + "/body:" + responseBody);
                // The body must be exactly the quoted JSON string "0", quotes included. A bare 0
                // does not match.
                if(responseBody.equals("\"0\"")) {
                    dobiraLockCheck = true;
                    D2Util.debug("EpisodeDobiraLock 체크");
                }

                // Content loading always follows a successful lock check, whether or not
                // dobiraLockCheck was set.
                doLoadContent(contentId, no);
            }

            @Override
            public void onFail(int statusCode, String reasonPhrase, String errorBody) {
                // These statuses are ignored without a message, and in that case doLoadContent is
                // not called. Other statuses show the reason and body.
                switch(statusCode){
                    case 11:
                    case 37:
                    case 38:
                    case 52:
                    case 53:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                        break;
                    default:
                        String errorMessage = reasonPhrase;
                        if (errorBody != null)
                            errorMessage += "\n" + errorBody;
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", errorMessage);
                        break;
                }
            }
        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }
}
