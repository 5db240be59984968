package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one comic: its episode lists, promotions, alarm toggle and SNS sharing. cover_count
 * counts requests in flight, and the progress bar and cover stay visible until it falls back to
 * zero.
 */
public class DetailActivity extends AppCompatActivity {
    Context context;
    private ImageView _cover;
    private ProgressBar progressBar;
    int cover_count;
    boolean sort_recent;
    int contentId;
    private Content content;
    private View header;
    private Handler handler;
    private List<Episode> normalItems;
    private List<Episode> packageItems;
    private List<Promotion> promotionItems;

    private SNSManager snsManager;
    private D2Thread apiThread;

    /**
     * Sends the alarm toggle for contentId and shows the cover until this request's onComplete
     * lowers the counter again.
     */
    void doAlarmContentData() {
        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/My/Alarm", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String errorMessage) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Lowered before retrying because the new call raises it again, so one
                        // retried request still counts once.
                        cover_count--;
                        doAlarmContentData();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean e, String message) {
                if (e) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
                cover_count--;
                // Clamped at zero so an extra decrement cannot leave the counter negative and keep
                // later requests from hiding the cover.
                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onSuccess(int result, String msg, String response, HttpResponse header) {
                if (response != null) {
                    try {
                        JSONObject j = new JSONObject(response);
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
                // The local flag, icon and push tag flip only after the server reports success. A
                // failed request leaves them as they were.
                onAlarm(contentId);
                D2Util.debug("성공" + msg);
            }

            @Override
            public void onFail(int result, String msg, String response) {
                String message = msg;
                if (response != null) {
                    message += "\n" + response;
                }
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
            }
        });
        apiThread.start();
        cover_count++;

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Flips content.push_alarm, then makes the icon and the push tag follow the new value. Calling
     * it twice restores the original state.
     */
    void onAlarm(int index) {
        content.push_alarm  = !content.push_alarm;
        ImageView btn = (ImageView)findViewById(R.id.alarm);
        if( content.push_alarm ) {
            btn.setImageResource(R.drawable.icon_alarm_on);
        } else {
            btn.setImageResource(R.drawable.icon_alarm);
        }
        if( content.push_alarm ) {
            // The tag is "Alarm_" plus the index, e.g. "Alarm_42". Tag errors are only logged, so
            // the local flag is not reverted if the tag call fails.
            BelnoVexManager.getInstance(this).setTag("Alarm_" + index, new NetworkUtility.ObjectListener() {

                @Override
                public void onError(String code, String message) {
                    D2Util.debug("setTag onError : code : " + code + ", message : " + message);

                }

                @Override
                public void onComplete(String code, String message, JSONObject json) {
                    D2Util.debug("setTag onComplete : code : " + code + ", message : " + message);
                }
            });
        }
        else {
            BelnoVexManager.getInstance(this).removeTag("Alarm_" + index, new NetworkUtility.ObjectListener() {

                @Override
                public void onError(String code, String message) {
                    D2Util.debug("removeTag onError : code : " + code + ", message : " + message);

                }

                @Override
                public void onComplete(String code, String message, JSONObject json) {
                    D2Util.debug("removeTag onComplete : code : " + code + ", message : " + message);
                }
            });
        }

    }

    void onFacebook() {
        String msg =  content.contentTitle + " : 코믹GT - 캐릭터에 빠지다.";
        String href = "caption-site.example";
        String desc = content.desc;
        String imageUrl = content.thumbnail;

        D2Util.debug("===================> imageUrl :" + imageUrl);

        snsManager.postFacebook(0, content.index, msg, href, desc,imageUrl, new SNSManager.SNSCallback() {
            @Override
            public void onComplete() {
                _onCompletePost();
            }

            @Override
            public void onError(final String message) {
                _onErrorPost(message);
            }
        });
    }

    void onTwitter() {
        String msg = content.contentTitle;
        snsManager.postTwitter(msg);
    }

    /**
     * Message is writer, "/artist" when artist is non-null, then the title. With a null artist it
     * reads "writer 작가의 title 감상하러 가기!".
     */
    void onKakao() {
        String message = content.writer;
        if( content.artist != null )
            message += "/" + content.artist;
        message += " 작가의 " + content.contentTitle + " 감상하러 가기!";
        // thumbnailB is preferred and sent as 210x306, otherwise thumbnail as 486x706. If both are
        // null nothing is posted and no dialog is shown.
        if( content.thumbnailB != null )
            snsManager.postKakao(message, content.thumbnailB, 210, 306);
        else
        if( content.thumbnail != null )
            snsManager.postKakao(message, content.thumbnail, 486, 706);
    }

    /**
     * Logs a Base64 hash of each signing certificate; nothing is returned or stored. Any failure
     * is logged and otherwise ignored.
     */
    void getAppKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" gives a 20-byte SHA-1 digest, which is 28 Base64 characters.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, which wraps lines, so the logged string ends with a
                // newline.
                String something = new String(Base64.encode(md.digest(), 0));
                D2Util.debug("Hash key:" + something);
            }

        } catch (Exception e) {
            Log.e("name not found", e.toString());
        }
    }

    /**
     * Shares the bitmap already shown in the header. A missing drawable, or one that is not a
     * BitmapDrawable, ends in the error dialog without posting.
     */
    void onKakaoStory() {
        ImageView iv = (ImageView)header.findViewById(R.id.imageMain);
        Drawable drawable = iv.getDrawable();
        if( drawable != null ) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                String msg = content.contentTitle + " : 코믹GT - 캐릭터에 빠지다.";
                String desc = content.desc;
                snsManager.postKakaoStroy(msg, desc, bitmap, new SNSManager.SNSCallback() {
                    @Override
                    public void onComplete() {
                        _onCompletePost();
                    }

                    @Override
                    public void onError(String message) {
                        _onErrorPost(message);
                    }
                });
            } else {
                _onErrorPost("header 이미지에서 비트맵 추출에 실패!");
            }
        } else {
            _onErrorPost("header 이미지에서 비트맵 추출에 실패!");
        }
    }


    void _onCompletePost() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");
        alert.setMessage("포스트를 완료하였습니다.");
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    void _onErrorPost(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");
        alert.setMessage("포스트를 완료하지 못햇습니다.\n" + message);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    // Loads the normal episodes, then the package episodes through doReloadContent2
    void doReloadContent(final Runnable runnable) {
        // Cleared before the request so a reload never appends to the previous result.
        normalItems.clear();
        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
        if (((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("package", "0");
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String errorMessage) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean e, String message) {
                // Chained from onComplete rather than onSuccess, so the package list loads and the
                // runnable is posted even when this request fails.
                doReloadContent2(runnable);
                if (e) {
                    D2Util.debug("error doReloadContent-----" + message);
                }
            }

            @Override
            public void onSuccess(int result, String msg, String response, HttpResponse header) {
                if (response != null) {
                    try {
                        JSONObject j = new JSONObject(response);
                        if( !j.isNull("Contents") ) {
                            JSONArray array = j.getJSONArray("Contents");
                            if (array != null) {
                                // Only the first entry of Contents is read. An empty array throws
                                // JSONException here, which is logged and leaves the list empty.
                                JSONObject o = array.getJSONObject(0);
                                if (!o.isNull("schema_Episode")) {
                                    JSONArray _array = o.getJSONArray("schema_Episode");
                                    for (int i = 0; i < _array.length(); i++) {
                                        JSONObject _o = _array.getJSONObject(i);

                                        // A JSONException partway through keeps the episodes
                                        // already added.
                                        Episode episode = D2Util.episodeParse(_o, contentId);
                                        normalItems.add(episode);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        D2Util.debug("json Exception doReloadContent-----" + e.toString());
                    }
                }
            }

            @Override
            public void onFail(int result, String msg, String response) {
                String message = msg;
                if (response != null) {
                    message += "\n" + response;
                }
                D2Util.debug("error doReloadContent-----" + message);
            }
        });
        apiThread.start();
    }

    /**
     * Newest first: higher no sorts earlier. Explicit comparisons instead of subtraction so
     * extreme values cannot overflow.
     */
    private static final Comparator<Episode> episodeComparator = new Comparator<Episode>() {
        @Override
        public int compare(Episode object1, Episode object2)
        {
            return (object1.no > object2.no) ? -1 : ((object1.no < object2.no) ? 1 : 0);
        }
    };

    private List<Episode> listItems;

    /**
     * Second half of the reload: fetches package episodes, then merges both lists into listItems
     * and posts the runnable.
     */
    void doReloadContent2(final Runnable runnable) {
        packageItems.clear();
        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
        if (((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("package", "1");
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String errorMessage) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean e, String message) {
                if (e) {
                    D2Util.debug("error doReloadContent2-----" + message);
                }

                // Both lists are sorted only here, after both requests have finished. Example: nos
                // 3,1,2 become 3,2,1, and with sort_recent false they are reversed to 1,2,3.
                Collections.sort(normalItems, episodeComparator);
                Collections.sort(packageItems, episodeComparator);
                if( !sort_recent ) {
                    Collections.reverse(normalItems);
                    Collections.reverse(packageItems);
                }
                // Runs on each list separately and only after its final order is set.
                setPrevNext(packageItems);
                setPrevNext(normalItems);

                // Rebuilt in place with package episodes first, then normal ones.
                listItems.clear();
                for( int i = 0; i < packageItems.size(); i++ ) {
                    listItems.add(packageItems.get(i));
                }
                for( int i = 0; i < normalItems.size(); i++ ) {
                    listItems.add(normalItems.get(i));
                }

                // Posted only once listItems is complete, so the runnable always sees both lists
                // merged.
                handler.post(runnable);
            }

            @Override
            public void onSuccess(int result, String msg, String response, HttpResponse header) {
                if (response != null) {
                    try {
                        JSONObject j = new JSONObject(response);
                        if( !j.isNull("Contents") ) {
                            JSONArray array = j.getJSONArray("Contents");
                            if (array != null) {
                                JSONObject o = array.getJSONObject(0);
                                if (!o.isNull("schema_Episode")) {
                                    JSONArray _array = o.getJSONArray("schema_Episode");
                                    for (int i = 0; i < _array.length(); i++) {
                                        JSONObject _o = _array.getJSONObject(i);
                                        Episode item = D2Util.episodeParse(_o, contentId);
                                        packageItems.add(item);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        D2Util.debug("json Exception doReloadContent2-----" + e.toString());
                    }
                }
            }

            @Override
            public void onFail(int result, String msg, String response) {
                String message = msg;
                if (response != null) {
                    message += "\n" + response;
                }
                D2Util.debug("error doReloadContent2-----" + message);
            }
        });
        apiThread.start();
    }

    void doPromotionListLoad() {
        promotionItems.clear();
        // A local variable, so this request does not replace the apiThread field used by the other
        // loads.
        D2Thread apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/ComicsPromotionList", true);
        if (((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("comicsidx", Integer.toString(contentId));
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String errorMessage) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Lowered before the retry because doPromotionListLoad raises it again.
                        cover_count--;
                        doPromotionListLoad();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean e, String message) {
                cover_count--;
                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                if (e) {
                    D2Util.debug("error doPromotionListLoad-----" + message);
                }
            }

            @Override
            public void onSuccess(int result, String msg, String response, HttpResponse header) {
                if (response != null) {
                    try {
                        // This endpoint returns a top-level JSON array, unlike the episode
                        // endpoints, which wrap it in Contents.
                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject _o = array.getJSONObject(i);
                            Promotion promotion = D2Util.promotionParse(_o);
                            promotionItems.add(promotion);
                        }

                        // Called only when every entry parsed. On a JSONException the items added
                        // so far remain but setupPromotion is skipped.
                        setupPromotion();
                    } catch (JSONException e) {
                        D2Util.debug("json Exception doPromotionListLoad-----" + e.toString());
                    }
                }
            }

            @Override
            public void onFail(int result, String msg, String response) {
                String message = msg;
                if (response != null) {
                    message += "\n" + response;
                }
                D2Util.debug("error doPromotionListLoad-----" + message);
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }


}
