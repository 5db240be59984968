package com.d2.d2comicslite;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader screen for one episode of the content held in D2App. Implements the tail bar's callbacks
 * for like and SNS sharing. Routes episode navigation through login, certification, purchase and
 * lock steps.
 */
public class WebToonViewActivity extends AppCompatActivity implements ViewTail2.TailListener {
    private D2Thread apiThread;
    private SNSManager snsManager;
    private ImageView _cover;
    private Handler handler;

    boolean _job_success;

    Context context;

    int like;
    String subTitle;
    ProgressBar progressBar;
    boolean chekcRecommend;

    /**
     * Toggles the recommendation for the current episode, or asks the user to log in first. The
     * network-check retry calls this method again, so it re-reads the current index from D2App.
     */
    @Override
    public void onLike() {
        if (((D2App) getApplicationContext()).isLogined() == true) {
            final int contentId = ((D2App) context.getApplicationContext()).contentId;
            final int index = ((D2App) context.getApplicationContext()).index;
            // Captured before the request starts, so the response updates this episode even if the
            // current index changes in the meantime.
            final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
            final int no = episode.no;
            D2Thread _apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.POST, "/api/My/Recommend", false);
            _apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            _apiThread.addParameter("Episode", Integer.toString(no));
            _apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
            _apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String message) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onLike();
                        }
                    });
                    alert.show();
                }

                @Override
                public void onComplete(boolean exception, String message) {
                    if ( exception ) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                    }
                }

                @Override
                public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                    String toast_str = episode.episodeTitle;
                    // The same request both adds and cancels a recommendation. Any message other
                    // than "OK" is treated as a cancellation, and the local count goes down by
                    // one.
                    if ( message.equals("OK") ) {
                        episode.like++;
                        toast_str += "을(를) 추천했습니다.";
                        chekcRecommend = true;
                        ((ImageView) findViewById(R.id.btn_like)).setImageResource(R.drawable.view_recomm_on);
                    } else {
                        episode.like--;
                        chekcRecommend = false;
                        toast_str += " 추천을 취소했습니다.";
                        ((ImageView) findViewById(R.id.btn_like)).setImageResource(R.drawable.view_recomm);
                    }
                    Toast toast = Toast.makeText(getApplicationContext(), toast_str, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0,  (int) D2Util.dipToPixels(context, 70));
                    toast.show();
                    TextView like_text = (TextView) findViewById(R.id.like_text);
                    like_text.setText(Integer.toString(episode.like));
                }
                @Override
                public void onFail(int returnCode, String message, String body) {}
            });
            _apiThread.start();
        } else {
            // Login is started with request code 77, and its result is handled in
            // onActivityResult.
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.",
                    new CustomDialogFragment.CustomDialogFragmentListener() {
                        public void onPositive() {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivityForResult(intent, 77);
                        }

                        public void onNegative() {}
						public void onDialogBanner(BannerItem bannerItem) {}
                    });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Starts age certification for the episode at this index with request code 88. The index comes
     * back in the "episode_index" extra of the result.
     */
    void doCertification(int index) {
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        Intent intent = new Intent(getApplicationContext(), CertificationActivity.class);
        Bundle b = new Bundle();
        b.putInt("access_age", episode.age);
        b.putInt("episode_index", index);
        intent.putExtras(b);
        startActivityForResult(intent, 88);
    }

    /**
     * Codes 77 (login) and 88 (certification) are handled here. Every other code goes to
     * snsManager so that SNS login and share flows can finish.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 77) {
            if (resultCode == RESULT_OK) {
                // An index of -1 means the login was not started for a specific episode.
                int index = data.getExtras().getInt("episode_index", -1);
                if (index != -1) {
                    int contentId = ((D2App) context.getApplicationContext()).contentId;
                    if (((D2App) getApplicationContext()).isLogined() == true) {
                        _doLoadContent(contentId, index);
                    }
                } else {
                    // Only reached when index is -1, so -1 is what gets passed on.
                    int contentId = ((D2App) context.getApplicationContext()).contentId;
                    if (((D2App) getApplicationContext()).isLogined() == true) {
                        doLoadContent3(contentId, index);
                    }
                }
            }
        } else if (requestCode == 88) {
            if (resultCode == RESULT_OK) {
                int _index = data.getExtras().getInt("episode_index", -1);
                if ( _index != -1 ) {
                    int _contentId = ((D2App) context.getApplicationContext()).contentId;
					Episode episode = ((D2App) context.getApplicationContext()).episodes.get(_index);
					// Only ownership is checked here. The rent, free-price and dday rules used in
					// _doLoadContent are not applied on this path.
					if ( episode.got == true ) {
						((D2App) context.getApplicationContext()).index = _index;
						doEpisodeDobiraLock(_contentId, episode.no);
					} else {
						this._showBuyDialog(_contentId, _index);
					}
                }
            }
        } else {
            snsManager.onActivityResult(requestCode, resultCode, data, new SNSManager.SNSCallback() {
                @Override
                public void onComplete(){
                    _onCompletePost();
                }
                @Override
                public void onError(String message) {
                    _onErrorPost(message);
                }
            });
        }
    }

    @Override
    public void onFacebook() {
        Content content = ((D2App) context.getApplicationContext()).content ;
        int index = ((D2App) context.getApplicationContext()).index ;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String name = content.contentTitle + " " +  episode.subTitle + " : Toonhub - 캐릭터에 빠지다.";
        String caption = "toonhub.example";
        String description = content.desc;
        String imageUrl = content.thumbnail;

        snsManager.postFacebook(0, ((D2App) context.getApplicationContext()).contentId,
                name, caption, description,
                imageUrl, new SNSManager.SNSCallback() {
                    @Override
                    public void onComplete(){
                        _onCompletePost();
                    }
                    @Override
                    public void onError(String message) {
                        _onErrorPost(message);
                    }
                });
    }

    @Override
    public void onTwitter() {
        Content content = ((D2App) context.getApplicationContext()).content ;
        int index = ((D2App) context.getApplicationContext()).index ;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        // No callback is passed, so no completion or error dialog follows a Twitter post.
        String msg = content.contentTitle + " - " +  episode.subTitle;
        snsManager.postTwitter(msg);
    }

    @Override
    public void onKakao() {
        Content content = ((D2App) context.getApplicationContext()).content ;
        int index = ((D2App) context.getApplicationContext()).index ;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        // Builds "writer/artist 작가의 ..." and drops the artist part when it is null.
        String str = content.writer;
        if ( content.artist != null ) {
            str += "/" + content.artist;
        }
        str += " 작가의 " + content.contentTitle + " " +  episode.subTitle + " 감상하러 가기!";
        // thumbnailB is preferred and is posted as 210x306. The plain thumbnail is posted as
        // 486x706. If both are null, nothing is posted.
        if ( content.thumbnailB != null ) {
            snsManager.postKakao(str, content.thumbnailB, 210, 306);
        } else if ( content.thumbnail != null ) {
            snsManager.postKakao(str, content.thumbnail, 486, 706);
        }
    }

    @Override
    public void onKakaoStory() {
        Content content = ((D2App) context.getApplicationContext()).content ;
        int index = ((D2App) context.getApplicationContext()).index ;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String name = content.contentTitle + " " +  episode.subTitle + " : Toonhub - 캐릭터에 빠지다.";
        String description = content.desc;

        snsManager.postKakaoStroy(name, description, null, new SNSManager.SNSCallback() {
            @Override
            public void onComplete() {
                _onCompletePost();
            }

            @Override
            public void onError(String message) {
                _onErrorPost(message);
            }
        });

    }

    void _onCompletePost() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");
        alert.setMessage("포스트를 완료하였습니다.");
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    void _onErrorPost(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");
        alert.setMessage("포스트를 완료하지 못했습니다.\n" + message);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Refreshes the user's per-episode state from the server, then opens, certifies or offers to
     * sell the episode at next_index. If the refresh fails, the activity finishes.
     */
    void _doLoadContent(final int contentId, final int next_index) {
        int _index = ((D2App) context.getApplicationContext()).index;
        Episode _episode = ((D2App) context.getApplicationContext()).episodes.get(_index);
        // The package flag comes from the episode currently shown, not from next_index.
        String p = "0";
        if ( _episode.isPackage == true ) p = "1";

        // Reset before each request because onComplete decides between continuing and finishing
        // from this flag alone.
        _job_success = false;
        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("package", p);
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 다시 실행
                        _doLoadContent(contentId, next_index);
                    }
                });
                alert.show();
            }
            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if (!jsonObject.isNull("Contents")) {
                            JSONArray array = jsonObject.getJSONArray("Contents");
                            if (array != null) {
                                // Only the first entry of "Contents" is read. An empty array
                                // throws a JSONException, which leaves _job_success false, and the
                                // activity then finishes.
                                JSONObject contentsObj = array.getJSONObject(0);

                                if ( !contentsObj.isNull("schema_Episode") ) {
                                    List<Episode> list = ((D2App)context.getApplicationContext()).episodes;
                                    // Keyed by episode number. If the local list holds two
                                    // episodes with the same number, only the later one receives
                                    // updates.
                                    HashMap<Integer, Episode> map = new HashMap<Integer,Episode>();
                                    for ( int j=0; j < list.size(); j++ ) {
                                        Episode episode = list.get(j);
                                        map.put(episode.no, episode);
                                    }

                                    JSONArray _array = contentsObj.getJSONArray("schema_Episode");
                                    for (int i=0; i < _array.length(); i++ ) {
                                        JSONObject obj = _array.getJSONObject(i);
                                        Episode new_episode = D2Util.episodeParse(obj, contentId);
                                        // Only episodes already in the local list are updated, and
                                        // only the fields listed below are changed. Episodes that
                                        // exist only on the server are ignored.
                                        if ( map.containsKey(new_episode.no) == true ) {
                                            Episode episode = map.get(new_episode.no);
                                            episode.got = new_episode.got;
                                            episode.bookmark = new_episode.bookmark;
                                            episode.rent = new_episode.rent;
                                            episode.rent_expired_date = new_episode.rent_expired_date;
                                            episode.coupon_expired_date = new_episode.coupon_expired_date;
                                            episode.coupon_id = new_episode.coupon_id;
                                            episode.coupon_type = new_episode.coupon_type;
                                        }
                                    }
                                    map.clear();

                                    _job_success = true;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }
            @Override
            public void onComplete(boolean exception, String message) {
                // Hides the overlay shown when the request started. This runs whether or not the
                // job succeeded.
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                if ( exception ) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }

                if ( _job_success == true ) {
                    D2Util.debug("로그인1");
                    int cur_index = ((D2App) context.getApplicationContext()).index;
                    Episode cur_episode = ((D2App) context.getApplicationContext()).episodes.get(cur_index);
                    // The bar is refreshed for the current episode, which may differ from
                    // next_index.
                    setupBar(cur_episode);

                    Episode episode = ((D2App) context.getApplicationContext()).episodes.get(next_index);
                    // Order matters. An age of 15 or more with no stored birthday goes to
                    // certification first. The episode then opens if it is rented, owned, free, or
                    // has set_dday with dday at or below zero. Any other case shows the buy
                    // dialog.
                    if ( episode.age >= 15 && ((D2App) getApplicationContext()).getBirthday() == null ) {
                        doCertification(next_index);
                    } else if ( episode.rent == true || episode.got == true || episode.priceCoin == 0 || ( episode.set_dday == true && episode.dday <= 0) ) {
                        ((D2App) context.getApplicationContext()).index = next_index;
                        doEpisodeDobiraLock(contentId, episode.no);
                    } else {
                        _showBuyDialog(contentId, next_index);
                    }
                } else {
                    // Any failure, including a JSON error or a missing "schema_Episode", closes
                    // the reader.
                    finish();
                }
            }
            @Override
            public void onFail(int returnCode, String message, String body) {
                String s = message;
                if ( body != null ) {
                    s += "\n" + body;

                }
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", s);
            }
        });
        apiThread.start();
        // Shown right after start. onComplete hides them again.
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }
}
