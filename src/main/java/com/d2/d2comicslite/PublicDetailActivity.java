/*
 * Shows one comic's detail screen: a header with cover, background image, title, authors,
 * update-day, age and completion tags, and below it the comic's episodes loaded from the server by
 * doLoadContent. Tapping an episode, or the first-episode and continue buttons, goes through
 * check(). check() opens free, unrestricted episodes at once. Otherwise it asks for login, age
 * certification or a coin purchase through doBuyContent. Only then does view() store the content,
 * episode list and index in the application object and start the viewer. Requests run one at a
 * time, guarded by progressAPI and shown by a progress bar and a touch-blocking cover, while
 * bitmaps are recycled when leaving for the viewer and reloaded in onActivityResult.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are package-private and are read and written by the anonymous listeners below;
 * handler, listView, listItems, progressAPI, progressBar and _cover are declared further down,
 * next to setPrevNext.
 */
public class PublicDetailActivity extends Activity {
    /**
     * Request code for the LoginActivity started from check(). onActivityResult separates it from
     * the viewer, which is started with 0, and passes every other code to snsManager.
     */
    final int loginRequestCode = 77;
    /**
     * The request started most recently; each new request overwrites it. Back, finish and destroy
     * call doStop on it, and setBirthday compares against it to see whether a newer request has
     * replaced the birthday request.
     */
    private D2Thread apiThread;
    /**
     * Comic id read from the launching intent's extras and sent as comicsIdx by the load, continue
     * and purchase requests.
     */
    int contentId;
    Context context;
    private View header;
    /**
     * True lists the highest episode number first. The sort button flips it and reverses the list,
     * and doLoadContent applies it again after each reload so the chosen order survives a reload.
     */
    boolean sort_recent = true;
    private SNSManager snsManager;
    private Content content;
    /**
     * Purchase confirmation built in check(). doBuyContent's onComplete dismisses it, except when
     * the server asked for a birthday, in which case it stays up behind the birthday popup.
     */
    AlertDialog buyDialog;
    /**
     * Root layout, looked up in guide() and in doBuyContent's onComplete, which add the guide
     * overlay and the birthday popup to it and later remove them.
     */
    RelativeLayout main_container;
    /**
     * Whether the share panel is shown; each tap on the share button flips it and the panel's
     * visibility together.
     */
    boolean show_sns;
    RelativeLayout sns_container;

    /**
     * Tag kept on every list view: 0 for the header, and for episode rows the header count plus
     * the adapter position. onActivityResult uses it to skip the header and map a visible row back
     * to its listItems index.
     */
    public class ViewTypeHolder {
        public int index;
    }

    /**
     * Sets a row's price, lock, ownership and bookmark marks from listItems at this position.
     * Example: priceCoin 3, got false, set_dday true, dday 2 shows the coin badge "3" and the lock
     * "D-2". With dday 0 both stay hidden, and check() then treats the episode as free.
     */
    void setupItemView(View row, final int position) {
        final Episode episode = listItems.get(position);

        RelativeLayout rock_container = (RelativeLayout)row.findViewById(R.id.rock_container);
        RelativeLayout coin_container = (RelativeLayout)row.findViewById(R.id.coin_container);
        // Coin price is shown only for unowned, paid episodes that have no countdown or whose
        // countdown is still running; once a countdown reaches 0 the episode no longer shows a
        // price.
        if (episode.got == false && episode.priceCoin > 0 && (episode.set_dday == false || (episode.set_dday && episode.dday > 0))) {
            coin_container.setVisibility(View.VISIBLE);
            TextView coin = (TextView)row.findViewById(R.id.coin);
            coin.setText(String.valueOf(episode.priceCoin));
        } else {
            coin_container.setVisibility(View.INVISIBLE);
        }
        // Lock badge with "D-" and the remaining count appears only while an unowned episode's
        // countdown is above zero.
        if (episode.got == false && episode.set_dday && episode.dday > 0) {
            rock_container.setVisibility(View.VISIBLE);
            NanumBarunGothicTextView tv = (NanumBarunGothicTextView)row.findViewById(R.id.text_dday);
            tv.setText("D-" + episode.dday);
        } else {
            rock_container.setVisibility(View.INVISIBLE);
        }
        // Free episodes get the free tag whether or not they are owned; paid episodes get the
        // bought tag only once got is true, and otherwise the tag image is cleared because row
        // views are reused.
        if (episode.priceCoin == 0) {
            ImageView iv = (ImageView)row.findViewById(R.id.free_or_buy);
            iv.setImageResource(R.drawable.tag_free);
        } else {
            if (episode.got) {
                ImageView iv = (ImageView)row.findViewById(R.id.free_or_buy);
                iv.setImageResource(R.drawable.tag_buy);
            } else {
                ImageView iv = (ImageView)row.findViewById(R.id.free_or_buy);
                iv.setImageDrawable(null);
            }
        }

        // Bookmark visibility is set both ways, because a reused row may still show the previous
        // episode's mark.
        ImageView tag_bookmark = (ImageView)row.findViewById(R.id.bookmark);
        if (episode.bookmark) {
            tag_bookmark.setVisibility(View.VISIBLE);
        } else {
            tag_bookmark.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Stops the running request before the default back handling, which ends the activity through
     * finish().
     */
    @Override
    public void onBackPressed()
    {
        if (apiThread != null) {
            apiThread.doStop();
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // SNS session state is saved with the activity state and handed back to
        // snsManager.onCreate(bundle) in onCreate.
        snsManager.onSaveInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // snsManager receives each lifecycle call this activity gets: create, resume, pause, save,
        // destroy, and the activity results that are neither the viewer nor login.
        snsManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        snsManager.onPause();
    }

    @Override
    protected void onDestroy() {
        // Everything runs inside a catch-all so super.onDestroy is always reached, including when
        // onCreate returned early and left snsManager, header and imageViewList unset.
        try {
            if (apiThread != null) {
                apiThread.doStop();
            }

            // Shuts down the SNS helper after the request is stopped and before any bitmaps are
            // released.
            snsManager.onDestroy();

            // Header cover and background bitmaps are released first; each view is cleared before
            // its bitmap is recycled so the view never draws a recycled bitmap.
            ImageView iv = (ImageView)header.findViewById(R.id.imageMain);
            Drawable dra = iv.getDrawable();
            if (dra != null) {
                if (dra instanceof BitmapDrawable) {
                    iv.setImageBitmap(null);
                    Bitmap bitmap = ((BitmapDrawable)dra).getBitmap();
                    if (bitmap != null) bitmap.recycle();
                    D2Util.debug("DetailActivity : header bitmap1 release");
                }
            }

            iv = (ImageView)header.findViewById(R.id.image_bg);
            dra = iv.getDrawable();
            if (dra != null) {
                if (dra instanceof BitmapDrawable) {
                    iv.setImageBitmap(null);
                    Bitmap bitmap = ((BitmapDrawable)dra).getBitmap();
                    if (bitmap != null) bitmap.recycle();
                    D2Util.debug("DetailActivity : header bitmap2 release");
                }
            }

            // Releases every row thumbnail that the adapter registered in imageViewList, including
            // rows scrolled off screen.
            for (int i = 0;i < imageViewList.size(); ++i) {
                iv = imageViewList.get(i);
                dra = iv.getDrawable();
                if (dra != null) {
                    if (dra instanceof BitmapDrawable) {
                        iv.setImageBitmap(null);
                        Bitmap bitmap = ((BitmapDrawable)dra).getBitmap();
                        if (bitmap != null) bitmap.recycle();
                        D2Util.debug("DetailActivity : bitmap release");
                    }
                }
            }
            imageViewList.clear();
            // Dropping the list leaves the views and their bitmaps free for collection after
            // destroy.
            imageViewList = null;
        } catch (Exception ex) {
        }
        super.onDestroy();
        // Requests a collection after the bitmaps are recycled and the references dropped.
        System.gc();
    }

    // call this method when you need to back or destroy the activity.
    @Override
    public void finish() {
        // finish() is also reached from the navigation back button, so stopping the request here
        // covers every exit path, not just the hardware back key.
        if (apiThread != null) {
            apiThread.doStop();
        }
        super.finish();
        // Slide-out-to-right transition for leaving this screen, the mirror of the slide-in used
        // when opening the viewer and description screens.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    /**
     * Thumbnail views created by the adapter, kept so onDestroy and view() can recycle their
     * bitmaps; a view is added only when it is inflated, so recycled rows are not added twice.
     */
    private List<ImageView> imageViewList;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Without the shared image cache the screen cannot load images, so it closes at once
        // without building any views.
        if (DownloadManager.getImageCache() == null) {
            finish();
            // Called after finish(), so this replaces the slide animation finish() set and the
            // early exit runs with no transition.
            overridePendingTransition(0, 0);
        } else {
            imageViewList = new ArrayList<ImageView>();
            // The SNS helper is created and given the saved state before the layout is set, so the
            // SNS buttons wired below can use it.
            snsManager = new SNSManager(this);
            snsManager.onCreate(bundle);

            setContentView(R.layout.activity_public_detail);
            context = this;
            // Handler on the UI thread, passed to every D2Thread request and DownloadManager
            // download in this screen; it must exist before doLoadContent runs at the end of
            // onCreate.
            handler = new Handler();

            // No request is running yet, so the first doLoadContent is allowed through its
            // progressAPI check.
            progressAPI = false;

            listItems = new ArrayList<Episode>();

            Bundle b = this.getIntent().getExtras();
            // The launching intent must carry extras; Bundle.getInt yields 0 when the contentId
            // key is absent.
            contentId = b.getInt("contentId");

            // The top title stays empty and hidden here; doLoadContent's onComplete sets its text
            // once content arrives.
            TextView topTitle = (TextView)findViewById(R.id.TopTitle);
            topTitle.setText("");
            topTitle.setVisibility(View.INVISIBLE);

            ImageView iv_navi_back = (ImageView)findViewById(R.id.NaviBack);
            iv_navi_back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            ImageView btn_youtube = (ImageView)findViewById(R.id.youtube);
            btn_youtube.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Until content has loaded, or when it has no movie URL, a tap does nothing;
                    // the button is also hidden until doLoadContent finds a URL.
                    if (content != null) {
                        if (content.movie_url != null && content.movie_url.length() > 0) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content.movie_url)));
                        }
                    }
                }
            });
            btn_youtube.setVisibility(View.INVISIBLE);

            show_sns = false;
            sns_container = (RelativeLayout)findViewById(R.id.sns_container);
            sns_container.setVisibility(View.INVISIBLE);

            ImageView btn_share = (ImageView)findViewById(R.id.share);
            btn_share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The share button only toggles the panel; the four buttons inside it each
                    // post through their own method.
                    show_sns = !show_sns;
                    if (show_sns) {
                        sns_container.setVisibility(View.VISIBLE);
                    } else {
                        sns_container.setVisibility(View.INVISIBLE);
                    }
                }
            });

            ImageView btn_facebook = (ImageView)findViewById(R.id.facebook);
            btn_facebook.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onFacebook();
                }
            });

            ImageView btn_twitter = (ImageView)findViewById(R.id.twitter);
            btn_twitter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onTwitter();
                }
            });

            ImageView btn_kakao = (ImageView)findViewById(R.id.kakaotalk);
            btn_kakao.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKakao();
                }
            });

            ImageView btn_kakaostory = (ImageView)findViewById(R.id.kakaostory);
            btn_kakaostory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKakaoStory();
                }
            });


            // cover
            _cover = (ImageView)findViewById(R.id.UserNotAction);
            progressBar = (ProgressBar)findViewById(R.id.loading);

            ImageView btn_top = (ImageView)findViewById(R.id.btn_top);
            btn_top.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Position 0 is the header view, so this scrolls all the way to the top.
                    listView.setSelection(0);
                }
            });

            listView = (ListView)findViewById(R.id.listView);

            LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent so it can be added as the list header; its child views are
            // looked up from header in many methods below.
            header = inflater.inflate(R.layout.detail_list_item_header, null, false);
            ViewTypeHolder viewTypeHolder = new ViewTypeHolder();
            // Index 0 marks the header, so onActivityResult skips it when refreshing row
            // thumbnails.
            viewTypeHolder.index = 0;
            header.setTag(viewTypeHolder);

            // Example: a screen width of 1080 px gives a background height of 513 px; the width
            // used for the image request is then reduced by 20 dp, while the height keeps the
            // 0.475 ratio of the full width.
            int pictureWidth = ((D2App)getApplicationContext()).screenWidth;
            int pictureHeight = (int)(pictureWidth * 0.475f);
            pictureWidth -= (int)D2Util.dipToPixels(context, 20.0f);
            RelativeLayout bg_top = (RelativeLayout)header.findViewById(R.id.bg_top);
            // The background container uses the full-width height computed before the 20 dp
            // reduction.
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pictureHeight);
            bg_top.setLayoutParams(layoutParams1);

            ImageView imageView = (ImageView)header.findViewById(R.id.image_bg);
            ImageViewTag tag = new ImageViewTag();
            imageView.setTag(tag);
            // Size stored in the tag for the background image download; the same tag later holds
            // the URL to load.
            tag.width = pictureWidth;
            tag.height = pictureHeight;

            ImageView imageView2 = (ImageView)header.findViewById(R.id.imageMain);
            ImageViewTag tag2 = new ImageViewTag();
            imageView2.setTag(tag2);
            // Cover image size, 70 x 102 dp, the same size the adapter requests for episode
            // thumbnails.
            tag2.width = (int)D2Util.dipToPixels(context, 70.0f);
            tag2.height = (int)D2Util.dipToPixels(context, 102.0f);

            // Added before setAdapter below, because older ListView versions do not accept a
            // header added after an adapter is set.
            listView.addHeaderView(header);

            View button_first = (View)header.findViewById(R.id.button_first);
            button_first.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Episode episode;
                    // The first episode is the lowest number, which is the last item when
                    // newest-first and the first item otherwise. An empty list does nothing.
                    if (listItems.isEmpty()) return;
                    if (sort_recent) {
                        episode = listItems.get(listItems.size() - 1);
                    } else {
                        episode = listItems.get(0);
                    }
                    check(episode);
                }
            });

            View button_continue = (View)header.findViewById(R.id.button_continue);
            button_continue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Continuing needs a logged-in user and a loaded list; viewContinue checks
                    // both.
                    viewContinue();
                }
            });

            ImageView btn_detail = (ImageView)header.findViewById(R.id.detail);
            btn_detail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the description screen only once content has loaded.
                    viewContentDesc();
                }
            });

            // Header texts and day tags start empty and are filled in doLoadContent's onComplete.
            TextView txt_title = (TextView)header.findViewById(R.id.Title);
            txt_title.setText("");

            TextView txt_writer = (NanumBarunGothicTextView)header.findViewById(R.id.Author);
            txt_writer.setText("");

            LinearLayout day_container = (LinearLayout)header.findViewById(R.id.day_container);
            day_container.removeAllViews();

            TextView txt_desc = (NanumBarunGothicTextView)header.findViewById(R.id.desc);
            txt_desc.setText("");

            // The adapter holds the same list object as listItems, so clearing, refilling, sorting
            // and reversing listItems show up after notifyDataSetChanged.
            episodeAdapter = new EpisodeAdapter(this, listItems);
            listView.setAdapter(episodeAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapter, View v, int Position, long arg3) {
                    // Position 0 is the header, and one header is added, so list position n maps
                    // to listItems index n - 1.
                    if (Position > 0) {
                        final Episode episode = listItems.get(Position - 1);
                        check(episode);
                    }
                }
            });

            // The guide overlay is added one second after creation rather than right away.
            handler.postDelayed(new Runnable() {
                public void run() {
                    guide();
                }
            }, 1000);

            // First load of the comic and its episodes; the same call reloads after a successful
            // login.
            doLoadContent(contentId);
        }
    }

    /**
     * Checkbox state in the guide: true means the guide will not be shown again once closed.
     */
    boolean next_invisible_checked;
    RelativeLayout guideView;

    /**
     * Adds the guide overlay over the screen with a fade-in, unless an earlier close stored
     * detail_guide_public as false.
     */
    void guide() {
        SharedPreferences prefs = getSharedPreferences("Guide", MODE_PRIVATE);
        // A missing preference counts as true, so the guide appears on first use.
        boolean visible = prefs.getBoolean("detail_guide_public", true);
        if (visible) {
            // The checkbox starts checked, so closing without touching it hides the guide from
            // then on.
            next_invisible_checked = true;
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            guideView = (RelativeLayout)vi.inflate(R.layout.guide_detail, null, false);

            ImageView g2 = (ImageView)guideView.findViewById(R.id.g2);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int pictureWidth = ((D2App)getApplicationContext()).screenWidth;
            int pictureHeight = (int)(pictureWidth * 0.475f);
            // Places the second guide image below the header picture. Example: screen width 1080
            // px gives a picture height of 513 px, so the top margin is 513 px plus 52 dp.
            int margin = (int)D2Util.dipToPixels(context, 52.0f) + pictureHeight;
            lp.setMargins(0, margin, 0, 0);
            g2.setLayoutParams(lp);


            ImageView check = (ImageView)guideView.findViewById(R.id.checkVisible);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips the stored choice and swaps the checkbox image to match.
                    next_invisible_checked = !next_invisible_checked;

                    ImageView check = (ImageView)guideView.findViewById(R.id.checkVisible);
                    if (next_invisible_checked) {
                        check.setImageResource(R.drawable.checkboxon);
                    } else {
                        check.setImageResource(R.drawable.checkboxoff);
                    }
                }
            });

            ImageView btnClose = (ImageView)guideView.findViewById(R.id.btn_close_guide);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fades the overlay out over 500 ms; the preference write and removal wait for
                    // the animation to end.
                    AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
                    ani.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Removal is posted to the handler instead of being done in the
                            // animation callback itself, so the view is not removed from its
                            // parent while the animation is still finishing.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences prefs = getSharedPreferences("Guide", MODE_PRIVATE);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    // The choice is written only on close; leaving the screen
                                    // without closing the guide keeps the old setting.
                                    if (next_invisible_checked) {
                                        edit.putBoolean("detail_guide_public", false);
                                    } else {
                                        edit.putBoolean("detail_guide_public", true);
                                    }
                                    edit.commit();
                                    main_container.removeView(guideView);
                                    // Clearing the reference lets the overlay and its images be
                                    // collected after removal.
                                    guideView = null;
                                    System.gc();
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    ani.setDuration(500);
                    guideView.startAnimation(ani);
                }
            });

            main_container = (RelativeLayout)findViewById(R.id.main);
            main_container.addView(guideView);

            // Fade-in over 500 ms, matching the fade-out on close.
            AlphaAnimation ani = new AlphaAnimation(0.0f, 1.0f);
            ani.setDuration(500);
            guideView.startAnimation(ani);

        }
    }

    void viewContentDesc() {
        if (content != null) {
            // The loaded content is handed to the description screen through a static field
            // instead of the intent.
            ContentsDescActivity.content = content;

            // Intent Call
            Intent intent = new Intent(this.getApplicationContext(), ContentsDescActivity.class);
            this.startActivity(intent);
            overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
        }
    }

    /**
     * Set by doBuyContent's onFail when the server returns code 53, and read in its onComplete to
     * show the birthday popup instead of dismissing the purchase dialog.
     */
    boolean need_birthday;

    /**
     * Asks the server for the episode number to continue from, then opens it through check(), so
     * purchase, login and age rules still apply.
     */
    void doGetContinue(final int contentId) {
        // Only one request runs at a time; a tap while another request is running is ignored.
        if (!progressAPI) {
            String url ="/api/My/ConsecutiveView";
            boolean use_cipher = true;
            apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, url, true);
            apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            apiThread.setCookie(((D2App)getApplicationContext()).getCookie());

            apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String message) {
                    // Network problem: the alert's confirm button simply calls this method again
                    // with the same id.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doGetContinue(contentId);
                        }
                    });
                    alert.show();
                }

                @Override
                public void onComplete(boolean exception, String message) {
                    // Clears the busy state and hides the progress indicators whatever the result;
                    // only exceptions are reported here.
                    progressAPI = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                    if (exception) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                    }
                }

                @Override
                public void onSuccess(int code, String message, String body, HttpResponse response) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // A missing nextEpisode counts as -1, which shows the nothing-to-continue
                        // alert.
                        int next_no = json.optInt("nextEpisode", -1);

                        // Looks the number up by episode number, not by index, so it works in
                        // either sort order; if no episode matches, nothing happens.
                        if (next_no >= 0) {
                            for (int i=0;i < listItems.size();++i) {
                                Episode episode = listItems.get(i);
                                if (episode.no == next_no) {
                                    check(episode);
                                    break;
                                }
                            }
                        } else if (next_no == -1) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("확인");
                            alert.setMessage("이어볼 컨텐츠가 없습니다.");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                        }
                    } catch (JSONException ex) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "json Exception", ex.toString());
                    }
                }

                @Override
                public void onFail(int returnCode, String message, String body) {
                    // The response body, when present, is appended to the message shown to the
                    // user.
                    if (body != null) {
                        message += "\n" + body;
                    }
                    ((D2App)context.getApplicationContext()).showAlert(context, "에러", message);
                }
            });

            // The busy flag is set before the thread starts so a second tap cannot start another
            // request.
            progressAPI = true;
            apiThread.start();
            progressBar.setVisibility(View.VISIBLE);
            _cover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logged-in users with at least one loaded episode get the continue request; logged-out users
     * get a login prompt.
     */
    void viewContinue() {
        boolean authenticate = ((D2App)context.getApplicationContext()).isLogined();
        if (authenticate) {
            if (listItems.size() > 0) {
                doGetContinue(contentId);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("로그인 확인")
                    .setMessage("서비스를 이용하려면 로그인이 필요합니다.")
                    .setCancelable(false)
                    .setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                    // Intent Call
                                    Intent intent = new Intent(PublicDetailActivity.this.getApplicationContext(), LoginActivity.class);
                                    // Started without a request code, so returning from this login
                                    // does not reload the list the way check()'s login path does.
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton("취소",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int whichButton) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Episode the user picked before being sent to log in; doLoadContent's onComplete finds it
     * again by number after the reload and runs check() on it.
     */
    Episode reservation_episode = null;

    /**
     * Decides how an episode opens. Free episodes under age 15 open directly. Any other case needs
     * login. Age 15 and up without a stored birthday goes to certification. Unowned paid episodes
     * ask to confirm a purchase. Everything else opens through view(). Nothing happens before
     * content has loaded.
     */
    void check(final Episode episode) {
        if (content != null) {
            // Example: priceCoin 5 with set_dday true and dday 0 counts as free, and opens without
            // login if age is under 15; the same episode with age 15 still goes through the login
            // path.
            if (((episode.set_dday && episode.dday <= 0) || episode.priceCoin == 0) && episode.age < 15) {
                view(contentId, episode);
            } else {
                boolean authenticate = ((D2App)getApplicationContext()).isLogined();
                if (authenticate) {
                    // An age-restricted episode with no birthday on record sends the user to
                    // certification with the required age; view() is not called.
                    if (episode.age >= 15 && ((D2App)getApplicationContext()).getBirthday() == null) {
                        Intent intent = new Intent(this.getApplicationContext(), CertificationActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("access_age", episode.age);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else if (episode.age >= 15 && ((D2App)getApplicationContext()).getBirthday() == null) {
                        Intent intent = new Intent(this.getApplicationContext(), CertificationActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("access_age", episode.age);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else {
                        // purchase check
                        if (episode.got == false && episode.priceCoin != 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("구매 확인")
                                    .setMessage(episode.priceCoin + "코인을 차감합니다.")
                                    .setCancelable(false)
                                    .setPositiveButton("확인",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    // Confirming starts the purchase; the dialog stays
                                                    // open until doBuyContent's onComplete dismisses it.
                                                    doBuyContent(contentId, episode);
                                                }
                                            })
                                    .setNegativeButton("취소",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    // Cancel is ignored while a request is running, so
                                                    // the dialog cannot be closed mid-purchase.
                                                    if (progressAPI == false) {
                                                        dialog.cancel();
                                                    }
                                                }
                                            });
                            buyDialog = builder.create();
                            buyDialog.show();
                        } else {
                            view(contentId, episode);
                        }
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("로그인 확인")
                            .setMessage("서비스를 이용하려면 로그인이 필요합니다.")
                            .setCancelable(false)
                            .setPositiveButton("확인",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            dialog.dismiss();
                                            // Remembered so the reload after login can reopen this
                                            // episode.
                                            reservation_episode = episode;
                                            // Intent Call
                                            Intent intent = new Intent(PublicDetailActivity.this.getApplicationContext(), LoginActivity.class);
                                            // Index in the current sort order; -1 if the episode
                                            // is no longer in the list.
                                            int episode_index = listItems.indexOf(episode);
                                            Bundle b = new Bundle();
                                            b.putInt("episode_index", episode_index);
                                            b.putInt("access_age", episode.age);

                                            intent.putExtras(b);
                                            // Started for a result so onActivityResult can reload
                                            // the list after login and resume the reserved
                                            // episode.
                                            startActivityForResult(intent , loginRequestCode);
                                        }
                                    })
                            .setNegativeButton("취소",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int whichButton) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }


    /**
     * Opens the viewer for an episode after age and network checks, handing data over through the
     * application object and freeing this screen's bitmaps.
     */
    void view(final int contentId, final Episode episode) {
        // The 19+ check comes first, so an episode aged 19 or more shows the adult notice even
        // when 15+ access is allowed.
        if (episode.age >= 19 && ((D2App)getApplicationContext()).isAceess19() == false) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("알림");
            alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } else if (episode.age >= 15 && ((D2App)getApplicationContext()).isAceess15() == false) {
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
            // Data connection check
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            String netname =  activeNetwork != null ? activeNetwork.getTypeName() : "";

            ((D2App)context.getApplicationContext()).contentId = contentId;
            ((D2App)context.getApplicationContext()).content = content;
            ((D2App)context.getApplicationContext()).index = listItems.indexOf(episode);
            ((D2App)context.getApplicationContext()).episodes = listItems;

            // Mobile data is allowed unless the user turned enable_3G off in settings; a missing
            // value counts as allowed.
            SharedPreferences settings = getSharedPreferences("IdPw", Context.MODE_PRIVATE);
            boolean enable_3G = settings.getBoolean("enable_3G", true);
            // Opens the viewer on Wi-Fi, when mobile data is allowed, or whenever the user is not
            // logged in; only a logged-in user on mobile data with the setting off gets the
            // settings prompt.
            if (netname.equals("WIFI") || enable_3G || ((D2App)getApplicationContext()).isLogined() == false) {
                Intent intent = new Intent(this.getApplicationContext(), PublicViewActivity.class);
                Bundle b = new Bundle();
                b.putString("caller", "Detail");
                intent.putExtras(b);
                // Request code 0 brings control back to onActivityResult, which downloads the
                // recycled images again.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);

                // activity gone
                // clear images
                D2Util.debug("=========DetailActivity : 뷰 액티비티로 가기 때문에 메모리를 아껴야 한다. 그래서 ...==============");
                // This screen stays in the back stack while the viewer runs, so every row and
                // header bitmap is recycled now to save memory.
                for (int i = 0;i < imageViewList.size(); ++i) {
                    ImageView iv = imageViewList.get(i);
                    Drawable dra = iv.getDrawable();
                    if (dra != null) {
                        if (dra instanceof BitmapDrawable) {
                            iv.setImageBitmap(null);
                            Bitmap bitmap = ((BitmapDrawable)dra).getBitmap();
                            if (bitmap != null) bitmap.recycle();
                            D2Util.debug("DetailActivity - view : bitmap release");
                        }
                    }
                }

                ImageView iv = (ImageView)header.findViewById(R.id.imageMain);
                Drawable dra = iv.getDrawable();
                if (dra != null) {
                    if (dra instanceof BitmapDrawable) {
                        iv.setImageBitmap(null);
                        Bitmap bitmap = ((BitmapDrawable)dra).getBitmap();
                        if (bitmap != null) bitmap.recycle();

                        D2Util.debug("DetailActivity - view : title header bitmap release");
                    }
                }

                iv = (ImageView)header.findViewById(R.id.image_bg);
                dra = iv.getDrawable();
                if (dra != null) {
                    if (dra instanceof BitmapDrawable) {
                        iv.setImageBitmap(null);
                        Bitmap bitmap = ((BitmapDrawable)dra).getBitmap();
                        if (bitmap != null) bitmap.recycle();

                        D2Util.debug("DetailActivity - view : title header bitmap release");
                    }
                }
                // Requests a collection right after the viewer has been started and the bitmaps
                // recycled.
                System.gc();

                D2Util.debug("==================================================");

            } else {
                String message = "3G/LTE로 감상을 원하시면 설정에서 ON으로 설정바랍니다. Wi-Fi로 연결되지 않았습니다.\n";
                message += "3G/LTE 네트워크 이동 환경에서는 데이터 요금이 부과될 수 있사오니 단말 자체 3G/LTE 설정 OFF바랍니다.";
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("알림")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("설정",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        dialog.dismiss();
                                        // The settings screen gets a redirect extra so it knows
                                        // where the user came from.
                                        Intent intent = new Intent(PublicDetailActivity.this.getApplicationContext(), SettingActivity.class);
                                        Bundle b = new Bundle();
                                        b.putString("redirect", "WebToonViewActivity");
                                        intent.putExtras(b);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
                                    }
                                })
                        .setNegativeButton("닫기",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int whichButton) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }


    /**
     * Three cases: 0 means the viewer closed and images are downloaded again, loginRequestCode
     * reloads after a successful login, and any other code goes to snsManager with callbacks that
     * show the post result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        D2Util.debug("DetailActivity - onActivityResult");

        if (requestCode == 0) {
            // update images
            final int offset = listView.getFirstVisiblePosition();
            for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                final View view = listView.getChildAt(i - offset);
                ViewTypeHolder viewTypeHolder = (ViewTypeHolder) view.getTag();
                // Skips the header, whose tag index is 0, and refreshes only episode rows.
                if (viewTypeHolder.index > 0) {
                    // title Image
                    ImageView imageTitle = (ImageView)view.findViewById(R.id.imageTitle);
                    ImageViewTag tag = (ImageViewTag)imageTitle.getTag();

                    // Only views whose tag still has a real URL are downloaded again; "no_image"
                    // means there was nothing to load.
                    if (tag.getCurrentUrl().equals("no_image") == false) {
                        String imageUrl = tag.getCurrentUrl();
                        tag.setLoadUrl(imageUrl);

                        // Hidden until the download completes, the same way first loads in getView
                        // work.
                        imageTitle.setVisibility(View.INVISIBLE);
                        DownloadManager.doDownload(handler, imageUrl, imageTitle, false);
                        D2Util.debug("DetailActivity onActivityResult download image - " + imageUrl);
                    }


                    // Example: one header, holder index 4 gives listItems index 3.
                    final int index = viewTypeHolder.index - listView.getHeaderViewsCount();
                    // Redraws the row's badges too, since a purchase made during this visit sets
                    // got to true.
                    setupItemView(view, index);
                }
            }

            // header - MainImage
            ImageView imageMain = (ImageView)header.findViewById(R.id.imageMain);
            ImageViewTag tag = (ImageViewTag)imageMain.getTag();

            // Header cover and background were recycled in view(), so both are downloaded again
            // from the URLs stored in their tags.
            if (tag.getCurrentUrl().equals("no_image") == false) {
                String imageUrl = tag.getCurrentUrl();
                tag.setLoadUrl(imageUrl);

                imageMain.setVisibility(View.INVISIBLE);
                DownloadManager.doDownload(handler, imageUrl, imageMain, false);
                D2Util.debug("onActivityResult download title image - " + imageUrl);
            }

            // header - bg Image
            ImageView imageBg = (ImageView)header.findViewById(R.id.image_bg);
            tag = (ImageViewTag)imageBg.getTag();
            if (tag.getCurrentUrl().equals("no_image") == false) {
                String imageUrl = tag.getCurrentUrl();
                tag.setLoadUrl(imageUrl);

                imageBg.setVisibility(View.INVISIBLE);
                DownloadManager.doDownload(handler, imageUrl, imageBg, false);
                D2Util.debug("onActivityResult download title image2 - " + imageUrl);
            }
        } else if (requestCode == loginRequestCode) {
            D2Util.debug("DetailActivity - onActivityResult - loginRequestCode");
            // -1 is Activity.RESULT_OK; other results leave the screen as it was.
            if (resultCode == -1) {
                boolean authenticate = ((D2App)getApplicationContext()).isLogined();
                // The login screen's result alone is not trusted; the application's login state
                // decides whether to reload.
                if (authenticate) {
                    // reload
                    doLoadContent(contentId);
                }
            }
        } else {
            // SNS
            snsManager.onActivityResult(requestCode, resultCode, intent, new SNSManager.SNSCallback() {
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
    }


    /**
     * Adapter over listItems, set once in onCreate and told to redraw after each load or sort.
     */
    private EpisodeAdapter episodeAdapter;
    /**
     * Orders by episode number, highest first: numbers 5 and 3 compare as -1, so 5 comes first;
     * equal numbers compare as 0.
     */
    private static final Comparator<Episode> episodeComparator = new Comparator<Episode>() {
        public int compare(Episode object1, Episode object2) {
            return (object1.no > object2.no) ? -1 : ((object1.no < object2.no) ? 1 : 0 );
        }
    };
    private Handler handler;
    private ListView listView;
    private List <Episode> listItems;
    /**
     * True while a request is running; set before a thread starts and cleared in its onComplete,
     * and the load, continue and purchase methods do nothing while it is set.
     */
    private boolean progressAPI;
    private ProgressBar progressBar;
    private ImageView _cover;

    /**
     * Stores in each episode the listItems index of its neighbours, so next always points to the
     * higher episode number in either sort order. Example: [1,2,3] gives item 0 next=1, item 1
     * prev=0 next=2, item 2 prev=1; [3,2,1] gives item 0 prev=1, item 1 next=0 prev=2, item 2
     * next=1.
     */
    void setPrevNext() {
        // set prev, next
        if (listItems.size() > 1) {
            // Lists with fewer than two episodes are left alone; the direction is taken only from
            // the first two numbers.
            int no1 = listItems.get(0).no;
            int no2 = listItems.get(1).no;
            if (no1 < no2) {
                // 오름차순
                D2Util.debug("오름차순");

                // The first item's prev and the last item's next are not set by this method.
                listItems.get(0).next = 1;

                for (int i=1;i < listItems.size() - 1;++i) {
                    listItems.get(i).next = i + 1;
                    listItems.get(i).prev = i - 1;
                }

                listItems.get(listItems.size() - 1).prev = listItems.size() - 2;
            } else {
                // 내림차순
                D2Util.debug("내림차순");

                listItems.get(0).prev = 1;

                for (int i=1;i < listItems.size() - 1;++i) {
                    listItems.get(i).next = i - 1;
                    listItems.get(i).prev = i + 1;
                }

                listItems.get(listItems.size() - 1).next = listItems.size() - 2;
            }
        }
    }


    /**
     * Loads the comic and its episodes, fills listItems and content in onSuccess, and then in
     * onComplete sorts, redraws, fills the header and reopens any reserved episode.
     */
    void doLoadContent(final int contentId) {
        // Ignored while another request runs.
        if (!progressAPI) {
            String url ="/api/ComicsList/Episode";
            boolean use_cipher = true;
            // Sends the session cookie only when logged in, so the list can also be loaded without
            // a login.
            apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, url, false);

            boolean authenticate = ((D2App)context.getApplicationContext()).isLogined();
            if (authenticate) {
                apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
            }

            apiThread.addParameter("comicsIdx", Integer.toString(contentId));

            apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String message) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doLoadContent(contentId);
                        }
                    });
                    alert.show();
                }

                @Override
                public void onComplete(boolean exception, String message) {
                    // Everything below works on listItems and content as onSuccess left them; with
                    // an exception only the alert is shown.
                    progressAPI = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                    if (exception) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                    } else {

                        // The sort button is wired only after a load; a new listener replaces the
                        // old one on every reload.
                        View button_sort = (View)header.findViewById(R.id.button_sort);
                        button_sort.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ImageView imageView1 = (ImageView)header.findViewById(R.id.checkbox);
                                sort_recent = !sort_recent;
                                if (sort_recent) {
                                    imageView1.setImageResource(R.drawable.checkboxon);

                                } else {
                                    imageView1.setImageResource(R.drawable.checkboxoff);
                                }

                                // The list is already ordered, so reversing it flips the order
                                // without sorting again; prev/next indices are recomputed because
                                // positions changed.
                                Collections.reverse(listItems);
                                setPrevNext();
                                episodeAdapter.notifyDataSetChanged();
                            }
                        });

                        // 내림차순으로 정렬
                        Collections.sort(listItems, episodeComparator);
                        // Newest-first is the sorted order; the reverse keeps the user's choice
                        // after a reload.
                        if (!sort_recent) {
                            // reverse
                            Collections.reverse(listItems);
                        }
                        // Neighbour indices must be set after the final order is known, since they
                        // are list positions.
                        setPrevNext();
                        episodeAdapter.notifyDataSetChanged();

                        // Header fields are filled only when onSuccess parsed a content object.
                        if (content != null) {
                            TextView topTitle = (TextView)findViewById(R.id.TopTitle);
                            topTitle.setText(content.contentTitle);

                            // youtube
                            ImageView btn_youtube = (ImageView)findViewById(R.id.youtube);
                            // The movie button becomes visible only with a non-empty URL; it is
                            // never hidden again here.
                            if (content.movie_url != null && content.movie_url.length() > 0) {
                                btn_youtube.setVisibility(View.VISIBLE);
                                D2Util.debug("content.movie_url:" + content.movie_url);
                            }

                            // title
                            if (content.thumbnailB != null) {
                                ImageView imageView = (ImageView)header.findViewById(R.id.imageMain);

                                // The larger thumbnail is used for the cover; the URL is stored in
                                // the tag so onActivityResult can load it again.
                                String imageUrl = content.thumbnailB;
                                ImageViewTag tag = (ImageViewTag)imageView.getTag();
                                tag.setLoadUrl(imageUrl);

                                // Hidden until the download finishes.
                                imageView.setVisibility(View.INVISIBLE);
                                DownloadManager.doDownload(handler, imageUrl, imageView, false);
                            }

                            // background
                            if (content.thumbnailD != null) {
                                ImageView imageView = (ImageView)header.findViewById(R.id.image_bg);

                                String imageUrl = content.thumbnailD;
                                ImageViewTag tag = (ImageViewTag)imageView.getTag();
                                // The background URL goes into the tag the same way, for reloading
                                // after the viewer.
                                tag = (ImageViewTag)imageView.getTag();
                                tag.setLoadUrl(imageUrl);

                                imageView.setVisibility(View.INVISIBLE);
                                DownloadManager.doDownload(handler, imageUrl, imageView, false);
                            }

                            TextView txt_title = (TextView)header.findViewById(R.id.Title);
                            txt_title.setText(content.contentTitle);

                            TextView txt_writer = (NanumBarunGothicTextView)header.findViewById(R.id.Author);
                            // Shows the writer and the artist on one line.
                            txt_writer.setText("원작 " + content.writer + " | 작화 " + content.artist);

                            //Event
                            ImageView imageView1 = (ImageView)header.findViewById(R.id.event);
                            // The event badge shows only when content.event is exactly 1.
                            if (content.event == 1) {
                                imageView1.setVisibility(View.VISIBLE);
                            } else {
                                imageView1.setVisibility(View.INVISIBLE);
                            }

                            // age
                            ImageView tag15 = (ImageView)header.findViewById(R.id.tag15);
                            // 19 and above shows the 19 tag, 15 to 18 the 15 tag, and below 15 no
                            // tag.
                            if (content.age >= 15) {
                                tag15.setVisibility(View.VISIBLE);

                                if (content.age >= 19) {
                                    tag15.setImageResource(R.drawable.tag_age19);
                                } else {
                                    tag15.setImageResource(R.drawable.tag_age15);
                                }
                            } else {
                                tag15.setVisibility(View.INVISIBLE);
                            }


                            // Index 1 to 7 maps to Sunday through Saturday; index 0 is never used
                            // because both day checks require a value above 0.
                            int[] day_res = {0, R.drawable.tag_sun, R.drawable.tag_mon, R.drawable.tag_tue, R.drawable.tag_wed, R.drawable.tag_thu, R.drawable.tag_fri, R.drawable.tag_sat};

                            // day
                            LinearLayout day_container = (LinearLayout)header.findViewById(R.id.day_container);
                            // Cleared first so a reload does not add the tags twice.
                            day_container.removeAllViews();

                            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            // A first update day of 1 to 7 adds that weekday's tag; other values
                            // add nothing here.
                            if (content.update_day1 > 0 && content.update_day1 < 8) {
                                ImageView iv = null;
                                iv = new ImageView(context);
                                iv.setImageResource(day_res[content.update_day1]);
                                layoutparams.setMargins(0, 0, 0, 0);
                                iv.setLayoutParams(layoutparams);
                                day_container.addView(iv);
                            }

                            // A first update day of 99 adds the every-day tag instead of a
                            // weekday.
                            if (content.update_day1 == 99) {
                                ImageView iv = null;
                                iv = new ImageView(context);
                                iv.setImageResource(R.drawable.tagbg_everyday);
                                layoutparams.setMargins(0, 0, 0, 0);
                                iv.setLayoutParams(layoutparams);
                                day_container.addView(iv);
                            }

                            // The second weekday tag gets a 1 dp left gap.
                            if (content.update_day2 > 0 && content.update_day2 < 8) {
                                ImageView iv = null;
                                iv = new ImageView(context);
                                iv.setImageResource(day_res[content.update_day2]);
                                layoutparams.setMargins((int)D2Util.dipToPixels(context, 1.0f), 0, 0, 0);
                                iv.setLayoutParams(layoutparams);
                                day_container.addView(iv);
                            }

                            // Completed comics get a completion tag with a 2 dp left gap and their
                            // own layout params.
                            if (content.complete) {
                                ImageView tag_complete = new ImageView(context);
                                tag_complete.setImageResource(R.drawable.tagbg_complete02);
                                LinearLayout.LayoutParams layoutparams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutparams1.setMargins((int)D2Util.dipToPixels(context, 2.0f), 0, 0, 0);
                                tag_complete.setLayoutParams(layoutparams1);
                                day_container.addView(tag_complete);
                            }

                            TextView txt_desc = (NanumBarunGothicTextView)header.findViewById(R.id.desc);
                            String desc = content.desc;
                            // Long descriptions are cut: 200 characters become the first 115 plus
                            // "...", 118 in all; exactly 118 or fewer is shown unchanged.
                            if (content.desc.length() > 118) {
                                desc = content.desc.substring(0, 115) + "...";
                            }
                            txt_desc.setText(desc);
                        }


                        // check reservation
                        if (reservation_episode != null) {
                            // Runs after a login-triggered reload; the saved episode is matched by
                            // number because the list holds newly parsed objects.
                            D2Util.debug("reservation_episode:" + reservation_episode.no);

                            Episode r_episode = null;
                            for (int i=0;i < listItems.size();++i) {
                                if (listItems.get(i).no == reservation_episode.no) {
                                    r_episode = listItems.get(i);
                                    break;
                                }
                            }

                            // Cleared before check() runs so the same episode is not reopened by a
                            // later reload.
                            reservation_episode = null;
                            if (r_episode != null) {
                                check(r_episode);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(int code, String message, String body, HttpResponse response) {
                    // A null body leaves the previous content and list as they were.
                    if (body != null) {
                        try {
                            JSONObject json = new JSONObject(body);

                            // The total count is only logged; the list size comes from the episode
                            // array.
                            int count = json.optInt("totalCount", 0);
                            D2Util.debug("에피소드 수 : " + count + "개");

                            if (json.isNull("Contents") == false) {
                                JSONArray jsonArrayContents = json.getJSONArray("Contents");
                                if (jsonArrayContents != null) {
                                    // Only the first element of Contents is used; an empty array
                                    // throws JSONException and ends in the json alert.
                                    JSONObject jsonObjectContent = jsonArrayContents.getJSONObject(0);
                                    if (jsonObjectContent.isNull("schema_Comics") == false) {
                                        JSONObject jsonContent = jsonObjectContent.getJSONObject("schema_Comics");
                                        // Content is replaced only when schema_Comics is present.
                                        content = D2Util.contentParse(jsonContent);
                                    }

                                    if (jsonObjectContent.isNull("schema_Episode") == false) {
                                        JSONArray jsonEpisodeList = jsonObjectContent.getJSONArray("schema_Episode");
                                        // The list is cleared only when an episode array is
                                        // present, so a response without one keeps the old
                                        // episodes.
                                        listItems.clear();
                                        for (int i=0;i < jsonEpisodeList.length();++i) {
                                            JSONObject json1 = jsonEpisodeList.getJSONObject(i);
                                            final Episode episode = D2Util.episodeParse(json1, contentId);
                                            listItems.add(episode);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ((D2App)context.getApplicationContext()).showAlert(context, "json Exception", ex.toString());
                        }
                    }
                }

                @Override
                public void onFail(int returnCode, String message, String body) {
                    // Code 38 logs the user out before the error alert is shown.
                    if (returnCode == 38) {
                        ((D2App)getApplicationContext()).logout();
                    }
                    if (body != null) {
                        message += "\n" + body;
                    }
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            });

            progressAPI = true;
            apiThread.start();
            progressBar.setVisibility(View.VISIBLE);
            _cover.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Buys one episode with coins. Success marks it owned, deducts the coins locally and opens it;
     * failure codes show alerts or, for code 53, a birthday popup that retries the purchase
     * through setBirthday.
     */
    void doBuyContent(final int contentId, final Episode episode) {
        if (!progressAPI) {
            // Reset on every attempt so only the current attempt's code 53 triggers the popup.
            need_birthday = false;
            String url ="/api/Billing/Comics";
            boolean use_cipher = true;
            apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.PATCH, url, false);
            apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            apiThread.addParameter("Episode", Integer.toString(episode.no));
            // The application's request type is sent along with the comic and episode numbers.
            apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);

            apiThread.setCookie(((D2App)getApplicationContext()).getCookie());

            apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String message) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doBuyContent(contentId, episode);
                        }
                    });
                    alert.show();
                }

                @Override
                public void onComplete(boolean exception, String message) {
                    // Only the cover is hidden; this request never shows the progress bar.
                    progressAPI = false;
                    _cover.setVisibility(View.INVISIBLE);
                    // With need_birthday set the purchase dialog stays open behind the popup.
                    if (need_birthday) {
                        main_container = (RelativeLayout)findViewById(R.id.main);
                        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        D2Util.showBirthdayPopup(vi, main_container, new BirthdayInput.BirthdayInputListener() {
                            @Override
                            public void onComplete(final View view, final String birthday) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle("알림");
                                alert.setMessage("인증이 완료되었습니다.");
                                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Sends the birthday, which retries the purchase on
                                        // success; the popup is removed after the alert is
                                        // confirmed.
                                        setBirthday(birthday, contentId, episode);
                                        main_container.removeView(view);
                                    }
                                });
                                alert.show();
                            }

                            @Override
                            public void onCancel(View view) {
                                // Cancelling removes the popup and leaves the purchase dialog
                                // open.
                                main_container.removeView(view);
                            }
                        });
                    } else {
                        // Any other outcome, success or failure, closes the purchase dialog.
                        buyDialog.dismiss();
                    }

                    if (exception) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                    }
                }

            @Override
            public void onSuccess(int code, String message, String body, HttpResponse response) {
                // Marks the episode owned and deducts its price from the local coin balance before
                // opening it, so its row shows the bought tag on the next redraw.
                episode.got = true;
                ((D2App)getApplicationContext()).useCoin(episode.priceCoin);
                view(contentId, episode);
            }


                @Override
                public void onFail(int returnCode, String message, String body) {
                    // Known failure codes get their own alerts; code 38 also starts the login
                    // screen, and unknown codes show the message and body.
                    switch (returnCode) {
                        case 37:
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("구매 확인");
                            alert.setMessage("구매를 완료하지 못했습니다.");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                        }
                            break;

                        case 38:
                        {
                            ((D2App)context.getApplicationContext()).showAlert(context, "알림", "세션 만료");
                            // Login이 풀린 경우에 대한 처리가 필요하다.
                            Intent intent = new Intent(getApplicationContext(), com.d2.d2comicslite.LoginActivity.class);
                            startActivity(intent);
                        }
                            break;

                        case 39:
                        {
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

                        // The viewer opens only when showAlert returns false.
                        case 47:
                            if (((D2App)context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다.")) {
                            } else {
                                view(contentId, episode);
                            }
                            break;

                        case 52:
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("확인");
                            alert.setMessage("해당 컨텐츠는 만 15세 이상만 이용가능합니다.");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                        }
                            break;

                        // Only sets the flag; onComplete shows the birthday popup.
                        case 53:
                            need_birthday = true;
                            break;

                        case 11:
                            ((D2App)context.getApplicationContext()).showAlert(context, "개발자 에러", "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.");
                            break;

                        default:
                        {
                            String errMsg = message;
                            if (body != null) {
                                errMsg += "\n" + body;
                            }
                            ((D2App)context.getApplicationContext()).showAlert(context, "에러", errMsg);
                        }
                        break;
                    }
                }
            });

            // The flag and cover are set before the thread starts so repeated taps cannot start a
            // second purchase.
            progressAPI = true;
            _cover.setVisibility(View.VISIBLE);
            apiThread.start();
        }
    }

    /**
     * Sends the user's birthday and, on success, retries the purchase for the same episode.
     */
    void setBirthday(final String birthday, final int contentId, final Episode episode) {
        String url = "/api/My/BirthDay";
        boolean use_cipher = true;
        // This request uses a new Handler instead of the handler field.
        apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.PATCH, url, false);
        // Keeps this request so onComplete can tell whether apiThread still points to it or to a
        // newer request.
        final D2Thread birthdayThread = apiThread;
        apiThread.addParameter("birthDay", birthday);
        apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setBirthday(birthday, contentId, episode);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                // onSuccess starts the retried purchase, which replaces apiThread and sets
                // progressAPI again; the check stops this late onComplete from clearing the
                // purchase's busy state.
                if (apiThread == birthdayThread) {
                    progressAPI = false;
                    _cover.setVisibility(View.INVISIBLE);
                }
                if (exception) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int code, String message, String body, HttpResponse response) {
                // Cleared first because doBuyContent does nothing while progressAPI is set.
                progressAPI = false;
                doBuyContent(contentId, episode);
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                String errMsg = message;
                if (body != null) {
                    errMsg += "\n" + body;
                }
                ((D2App)context.getApplicationContext()).showAlert(context, "에러", errMsg);
            }
        });
        // The busy flag and cover are set right after the thread starts here, the reverse of the
        // other request methods.
        apiThread.start();

        progressAPI = true;
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the episode rows from the list shared with listItems, reusing row views and loading
     * each row's thumbnail through DownloadManager.
     */
    private class EpisodeAdapter extends BaseAdapter {

        private Context context;
        private List<Episode> items;

        public EpisodeAdapter(Context context, List<Episode> items) {
            this.context = context;
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int i) {
            return items.get(i);
        }

        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is reversed.
            return position;
        }

        /**
         * Binds one episode row: tag index, "up" tag, texts, badges and thumbnail. New views are
         * inflated only when no view is given for reuse.
         */
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.detail_list_item, null);

                ViewTypeHolder viewTypeHolder = new ViewTypeHolder();
                // Header count plus position, matching the scheme read by onActivityResult.
                viewTypeHolder.index = listView.getHeaderViewsCount() + position;
                view.setTag(viewTypeHolder);

                ImageView imageView = (ImageView)view.findViewById(R.id.imageTitle);
                ImageViewTag tag = new ImageViewTag();
                imageView.setTag(tag);
                tag.width = (int)D2Util.dipToPixels(context, 70.0f);
                tag.height = (int)D2Util.dipToPixels(context, 102.0f);
                // Registered once per inflated view so onDestroy and view() can recycle its
                // bitmap.
                imageViewList.add(imageView);
            }

            ViewTypeHolder viewTypeHolder = (ViewTypeHolder)view.getTag();
            // Set again on every bind because a reused view may now show a different position.
            viewTypeHolder.index = listView.getHeaderViewsCount() + position;

            boolean check_up_tag = false;
            LinearLayout tag_container = (LinearLayout)view.findViewById(R.id.tag_container);
            // Cleared on every bind so a reused row does not keep an earlier "up" tag.
            tag_container.removeAllViews();

            // Only the highest-numbered episode can get the tag: first row when newest-first, last
            // row otherwise.
            if (sort_recent) {
                if (position == 0) {
                    check_up_tag = true;
                }
            } else {
                if (position == items.size() - 1) {
                    check_up_tag = true;
                }
            }

            // show the "up" tag on the newest episode within 48 hours of its release date
            if (check_up_tag) {
                if (items.get(position).reg_date != null) {
                    Calendar rightNow = Calendar.getInstance(); //Today
                    Calendar c = Calendar.getInstance();
                    Calendar c1 = Calendar.getInstance();

                    SimpleDateFormat sdFormat=new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        c.setTime(sdFormat.parse(items.get(position).reg_date));
                        // The date has no time part and parses as midnight, so an episode
                        // registered on day D shows the tag from midnight of D until midnight two
                        // days later; both ends count.
                        c.add(Calendar.HOUR_OF_DAY, 48);
                        c1.setTime(sdFormat.parse(items.get(position).reg_date));
                        if (c.compareTo(rightNow) >= 0) {
                            if (rightNow.compareTo(c1) >= 0) {
                                ImageView tag_up = new ImageView(context);
                                tag_up.setImageResource(R.drawable.tag_up);
                                tag_container.addView(tag_up);
                            }
                        }
                    } catch (ParseException e) {
                        // A date in another format is skipped, so no tag is shown.
                        e.printStackTrace();
                    }
                }
            }

            TextView txt_title = (TextView)view.findViewById(R.id.Title);
            txt_title.setText(items.get(position).episodeTitle);

            TextView txt_sub_title = (TextView)view.findViewById(R.id.episode_desc);
            txt_sub_title.setText(items.get(position).subTitle);

            TextView txt_date = (TextView)view.findViewById(R.id.date);
            txt_date.setText(items.get(position).reg_date);

            // Badges depend on the episode's price, ownership, countdown and bookmark.
            setupItemView(view, position);

            ImageView imageView = (ImageView)view.findViewById(R.id.imageTitle);
            ImageViewTag tag = (ImageViewTag)imageView.getTag();
            // The tag also records which position the view now shows.
            tag.position = position;
            if (items.get(position).thumbnail != null) {
                String imageUrl = items.get(position).thumbnail;
                tag.setLoadUrl(imageUrl);
                imageView.setVisibility(View.INVISIBLE);

                // The old bitmap is recycled before the new download, since the reused view may
                // hold another episode's thumbnail.
                Drawable dra = imageView.getDrawable();
                if (dra != null) {
                    if (dra instanceof BitmapDrawable) {
                        imageView.setImageBitmap(null);
                        Bitmap bitmap = ((BitmapDrawable)dra).getBitmap();
                        if (bitmap != null) bitmap.recycle();
                    }
                }

                DownloadManager.doDownload(handler, imageUrl, imageView, false);
            } else {
                // Episodes without a thumbnail get an empty image so a reused view does not keep
                // the old picture.
                imageView.setImageBitmap(null);
            }

            return view;
        }
    }

    /**
     * Posts the comic title, description and thumbnail through snsManager and shows the result in
     * an alert; nothing happens before content has loaded.
     */
    void onFacebook() {
        if (content == null) return;
        String link = content.contentTitle + " : 코믹GT - 캐릭터에 빠지다.";
        String caption = "comics.example";
        String description = content.desc;
        String thumbnail = content.thumbnail;

        snsManager.postFacebook(2, content.index, link, caption, description, thumbnail, new SNSManager.SNSCallback() {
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

    /**
     * Posts only the comic title; no result alert is shown for this path.
     */
    void onTwitter() {
        if (content == null) return;
        String message = content.contentTitle;
        snsManager.postTwitter(message);
    }

    // 210 * 306
    void onKakao() {
        // Builds the text from writer, optional artist and title; the larger thumbnail is
        // preferred with its 210 x 306 size, the plain one uses 486 x 706, and with neither
        // nothing is posted.
        if (content == null) return;
        String text = content.writer;
        if (content.artist != null) {
            text += "/" + content.artist;
        }
        text += " 작가의 " + content.contentTitle + " 감상하러 가기!";

        if (content.thumbnailB != null) {
            snsManager.postKakao(text, content.thumbnailB, 210, 306);
        } else if (content.thumbnail != null) {
            snsManager.postKakao(text, content.thumbnail, 486, 706);
        }
    }

    /**
     * Logs a SHA digest of each signing certificate, Base64-encoded with flag 0 (DEFAULT); any
     * failure is only logged.
     */
    void getAppKeyHash(){
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = new String(Base64.encode(md.digest(), 0));
                D2Util.debug("Hash key:" + something);
            }
        } catch (Exception e) {
            Log.e("name not found", e.toString());
        }
    }


    /**
     * Shares the header cover bitmap with the title and description; only a BitmapDrawable can
     * supply the bitmap.
     */
    void onKakaoStory() {
        if (content == null) return;
        // header - Image Main
        ImageView imageView = (ImageView)header.findViewById(R.id.imageMain);
        Drawable dra = imageView.getDrawable();
        // Fails when the cover has not loaded yet, or when it holds a non-bitmap drawable.
        if (dra != null && dra instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) dra).getBitmap();

            String link = content.contentTitle + " : 코믹GT - 캐릭터에 빠지다.";
            String text = content.desc;
            snsManager.postKakaoStroy(link, text, bitmap, new SNSManager.SNSCallback() {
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
            // Reported through the same error alert as a failed post.
            _onErrorPost("header 이미지에서 비트맵 추출에 실패!");
        }
    }

    /**
     * Result alert used by every SNS post path that takes a callback.
     */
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

    /**
     * The SNS message is appended below the fixed failure text.
     */
    void _onErrorPost(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");
        alert.setMessage("포스트를 완료하지 못햇습니다.\n" + message);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
