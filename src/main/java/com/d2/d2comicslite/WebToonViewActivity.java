/*
 * Shows one comic episode either as a vertical strip of images in a scroll view or page by page in
 * a view pager, and handles moving to neighbouring episodes, buying or renting locked ones,
 * bookmarks, likes, favourites and sharing. onCreate wires the views and starts
 * doEpisodeDobiraLock. On success that calls doLoadContent, which chains to doLoadContent2 for
 * episodes with garo_view set. Once the temp lists are filled, doSetup copies them into toonitems
 * and toonitemsH, builds one ImageManager per strip image and picks the view mode. The selected
 * episode index, login state, coins and the episode list live on the shared D2App object, and each
 * /api request goes through a D2Thread whose listener callbacks update this activity's fields.
 * Auto-scroll uses a Timer of ScrollTask animations in the strip mode and AutoScrollThread page
 * flips in the pager mode; onPause stops both and onResume restarts them.
 */
package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebToonViewActivity extends AppCompatActivity implements ViewTail2.TailListener{
    Context context;
    /**
     * One fair permit: each _DownloadImageInfo thread holds it around its network read, so
     * image-size probes run one at a time in the order they asked for it.
     */
    Semaphore _semaphore = new Semaphore(1, true);
    /**
     * Drives ScrollTask in the strip mode. A cancelled Timer rejects new tasks, so every restart
     * (onResume, toggleViewMode, setScrollSpeed, the scroll listener) assigns a new Timer before
     * scheduling.
     */
    Timer timer = new Timer();
    /**
     * Set when a drag ends while auto-scroll is on in Normal mode; the scroll listener restarts
     * the timer once the per-callback movement drops under 5 px, then clears this flag so the
     * restart happens once.
     */
    boolean reserv_timer = false;
    /**
     * Used both as the ScrollTask period and as the length of each scroll animation, so one
     * animation ends as the next begins and the strip moves without pauses.
     */
    int ani_duration = 3000;
    /**
     * Static so a single toast is shared; onDestroy clears it only while its view still holds this
     * activity's toastTextView, so a toast made by a newer instance of the viewer is left in
     * place.
     */
    static Toast scroll_toast;
    enum ViewMode {
        Normal,
        Horizontal,
    }
    /**
     * One ImageManager per image view added to linearLayout, in strip order; visibleCheck walks it
     * by index to load images near the viewport and clean the rest.
     */
    List<ImageManager> imageManagers;
    private CustomViewPagerAdapter customViewPagerAdapter;
    boolean favo_check = false;
    long freeTime;
    /**
     * Episode index of the ImageManager just after the last visible one, written by visibleCheck
     * and, for the first image, by doSetup.
     */
    int cur_episode_index;
    /**
     * toonitems feeds the strip and toonitemsH the pager; the Temp lists are filled by the load
     * callbacks and copied over by doSetup, toonitemsH in reading order.
     */
    List<ToonContent> toonitems;
    List<ToonContent> toonitemsH;
    List<ToonContent> toonitemsTemp;
    List<ToonContent> toonitemsHTemp;
    String title;
    String subTitle;
    ViewMode viewMode;
    AutoScrollThread autoScrollThread;
    private SNSManager snsManager;
    View pagingGuide;
    RelativeLayout bottomBar;
    RelativeLayout topBar;
    RelativeLayout moreBar;
    RelativeLayout seek_ui;
    RelativeLayout main_container;
    TextView toastTextView;
    RelativeLayout guideView;
    ToonScrollView scrollView;
    private ImageView _cover;
    boolean moreShowBar;
    boolean showBar;
    boolean call_auto_next = true;
    /**
     * Pixels each ScrollTask animation moves down; setScrollSpeed sets it from a fifth of the
     * screen height.
     */
    int scroll_dy = 100;
    /**
     * Milliseconds AutoScrollThread sleeps between pager page flips; setScrollSpeed sets it and
     * pushes it into the running thread.
     */
    int duration = 9000;
    boolean book_mark = false;
    int sy = 0;
    SeekBar seekBar;
    NanumBarunGothicTextView seekText;
    /**
     * Set by the horizontal seek bar so the onPageSelected caused by its jump leaves the bar as
     * the user set it; onPageSelected clears it again.
     */
    boolean seeked = false;
    /**
     * Set to 1 or 2 when an overscroll swipe at the top or bottom calls onPrev or onNext, reset to
     * 0 by doSetup; checkBuy only tests it against 0 to name the episode in its messages.
     */
    int scrolled = 0; //스크롤 총거리
    /**
     * One-shot flags for the "scroll once more" hints; the scroll listener clears a flag when its
     * toast shows and sets it again once the view moves more than 150 px away from that end.
     */
    boolean show_scroll_guide_prev = false;
    boolean show_scroll_guide_next = false;
    RelativeLayout scroll_popup; //스크롤 안내팝업
    /**
     * Whether the current episode has a next or previous one; setupBar sets them, doLoadContent
     * clears them while loading, and the scroll listener shows the edge hints only when they are
     * true.
     */
    boolean enable_next = false;
    boolean enable_prev = false;
    /**
     * Set by onSuccess of _doLoadContent and doLoadContent3 after the episode list is merged, and
     * read by their onComplete to choose the next step.
     */
    boolean _job_success;
    boolean auto_scroll;
    List<BannerItem> bannerItems;
    int banner_height;
    int banner_height2;
    int banner_width;
    /**
     * Whether the user has already recommended this episode; read from the episode view response
     * and flipped by onLike.
     */
    boolean chekcRecommend;
    /**
     * True when the EpisodeDobiraLock request answered with the quoted string "0"; together with
     * each item's dobiraLock flag it selects locked image loading in the strip and the lock
     * overlay in the pager.
     */
    boolean dobiraLockCheck;
    private Handler handler;
    int like;
    LinearLayout linearLayout;
    boolean next_invisible_checked;
    ObjectAnimator objectAnimator;
    ViewTail2 pager_tail;
    ProgressBar progressBar;
    String runString;
    /**
     * Both start at -1 until doSettingWaitingFreeTicket answers: ticketCheck becomes 0 or 1 from
     * TICKET_IS_USE and ticketTime comes from TICKET_TIME, which doShowFreeDay turns into
     * freeTime.
     */
    int ticketCheck;
    int ticketTime;
    VerticalSeekBar vSeekBar;
    private CustomViewPager viewPager;
    /**
     * Request codes for the login and certification screens; the literals 77 and 88 are passed and
     * matched directly elsewhere in this class, so these values must stay equal to them.
     */
    final int loginRequestCode = 77;
    final int certificationRequestCode = 88;
    /**
     * Filled from the intent's "caller" extra; while it is null, onHome opens DetailActivity for
     * the content after finishing.
     */
    String caller = null;
    /**
     * Keeps the "moved to episode" toast from showing on the first doSetup after the viewer opens.
     */
    boolean first = true;
    /**
     * False while an episode is loading; navigation, mode toggles, auto-scroll, bookmarking and
     * visibleCheck all return early until doSetup sets it.
     */
    private boolean _loaded_data = false;
    /**
     * Set by doLoadContent and doLoadContent2 in onSuccess when the page list was parsed; their
     * onComplete then runs doSetup.
     */
    private boolean need_setup = false;
    /**
     * The most recent D2Thread started for loading or buying. Each new request replaces it, so
     * doClean can stop only the last one; some requests use a local thread instead.
     */
    private D2Thread apiThread = null;
    /**
     * Footer view appended below the strip; doSetup inflates it once and reuses it for every
     * episode opened in this activity.
     */
    ViewTail2 tail = null;
    AlertDialog buyDialog = null;
    boolean show_guide = true;
    /**
     * need_birthday is set by doLoadContent's onFail for codes 53, 58 and 59, and need_next by its
     * onSuccess for episodes with garo_view; onComplete acts on them in the order need_next,
     * need_birthday, need_setup.
     */
    boolean need_birthday = false;
    boolean need_next = false;

    /**
     * Background loop that posts doAutoScroll to the UI handler and then sleeps _t ms, until
     * doStop clears _isActive. Both fields are atomic because setTime and doStop are called from
     * the UI thread while run reads them on this thread.
     */
    class AutoScrollThread extends Thread {
        AtomicBoolean _isActive = new AtomicBoolean(true);
        AtomicLong _t;

        Handler handler;

        public AutoScrollThread(Handler h, long t) {
            _t = new AtomicLong(t);
            handler = h;
        }

        public void setTime(long t) {
            _t.set(t);
        }

        public void doStop() {
            _isActive.set(false);
        }

        @Override
        public void run() {
            // The flag is checked only between sleeps, so doStop takes effect after at most one
            // more tick; an interrupt only cuts the current sleep short and the loop continues.
            while (_isActive.get()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        doAutoScroll();
                    }
                });

                try {
                    sleep(_t.get());
                } catch (InterruptedException e) {
                }
            }
        }
    }
    /**
     * Only defers to the superclass; nothing in the viewer is rebuilt on a configuration change
     * here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Releases what the viewer owns: clears the footer, stops the current API thread, recycles
     * bitmaps of both viewers and stops the page-flip thread. onBackPressed, finish and onDestroy
     * all call it, so it can run more than once for one activity; tail is nulled after clearing so
     * the footer is cleared only once.
     */
    void doClean() {
        if(tail!=null) {
            tail.doClear();
            tail = null;
        }
        if(apiThread!=null) {
            apiThread.doStop();
        }

        releaseBitmapInScrollView();
        releaseBitmapInPager();

        if(autoScrollThread!=null) {
            autoScrollThread.doStop();
        }
    }

    @Override
    public void onBackPressed() {
        doClean();
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Restarts what onPause stopped: a new Timer for strip auto-scroll and a new AutoScrollThread,
     * then refreshes the favourite state for logged-in users.
     */
    @Override
    protected void onResume() {
        super.onResume();
        snsManager.onResume();
        if(auto_scroll) {
            if(viewMode==ViewMode.Normal) {
                // A new Timer is required because onPause cancelled the previous one and a
                // cancelled Timer cannot schedule again.
                timer = new Timer();
                timer.schedule(new ScrollTask(), 0, ani_duration);
            }
        }

        // onPause nulls the thread after stopping it, so each resume starts a fresh one with the
        // current duration.
        if(autoScrollThread==null) {
            autoScrollThread = new AutoScrollThread(handler, duration);
            autoScrollThread.start();
        }

        if(((D2App) context.getApplicationContext()).isLogined()) {

            doFavoriteCheck();
        }
    }

    //=========SNS SHARE====================================================================================
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        snsManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        snsManager.onPause();

        // Besides the timer, the running ObjectAnimator is cancelled, since an animation already
        // started by ScrollTask would otherwise keep scrolling while paused.
        if(auto_scroll) {
            if (objectAnimator != null) {
                objectAnimator.cancel();
            }
            timer.cancel(); //Terminates the timer, discarding any currently scheduled tasks.
            timer.purge(); //Removes all canceled tasks from the task queue.
        }
        if(autoScrollThread!=null) {
            autoScrollThread.doStop();
            autoScrollThread = null;
        }
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//어플 종료시 화면 항상켜짐 해제
        // Cleanup runs inside a try so a failure in it still reaches super.onDestroy below.
        try {
            timer.cancel();
            if(apiThread!=null) {
                apiThread.doStop();
            }

            doClean();
            snsManager.onDestroy();
        }
        catch(Exception e) {

        }
        // The shared static toast is dropped only when it still shows this instance's text view,
        // so a toast created by another viewer instance survives.
        if (scroll_toast != null && scroll_toast.getView() != null
                && scroll_toast.getView().findViewById(R.id.text) == toastTextView) {
            scroll_toast = null;
        }
        super.onDestroy();
        D2Util.debug("onDestroy");
    }

    void releaseBitmapInScrollView() {
        // clean recycles each manager's bitmap and resets its called flag, so a later loadImage
        // downloads the image again.
        if(imageManagers==null) return;

        if(imageManagers.isEmpty()) return;

        for(int i=0; i<imageManagers.size(); i++) {
            ImageManager v = imageManagers.get(i);
            v.clean();
        }
    }

    void reloadBitmapInScrollView() {
        // Goes through visibleCheck, so only the images around the viewport are loaded rather than
        // the whole strip.
        visibleCheck();
    }

    void releaseBitmapInPager() {
        // views holds only the pages the adapter currently has instantiated, since destroyItem
        // removes pages from it.
        for(int i=0; i<customViewPagerAdapter.views.size(); i++) {
            PagerImageView v = customViewPagerAdapter.views.get(i);
            v.clean();
        }
    }

    void reloadBitmapInPager() {
        viewPager.getCurrentItem();
        D2Util.debug("reloadBitmapInPager:"+customViewPagerAdapter.views.size());
        // With an offscreen limit of 2 this covers at most the current page and two on each side.
        for(int i=0; i<customViewPagerAdapter.views.size(); i++) {
            PagerImageView v = customViewPagerAdapter.views.get(i);
            v.loadImage(viewPager, ((D2App) getApplicationContext()).screenWidth);
        }
    }

    @Override
    public void finish() {
        doClean();
        setResult(RESULT_OK);
        super.finish();
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    /**
     * One entry of an episode's bookLink array. contentType and viewType default to 1 and the
     * other fields to zero, null or false when the JSON omits them.
     */
    class ToonContent {
        public int contentType;
        public String url;
        public int spacing;

        public int viewType;
        public int episode_index;

        public boolean dobiraLock;


        public int no;

        public ToonContent() {
            contentType = 1;
            viewType = 1;
            no = 0;
            url = null;
            spacing = 0;
            episode_index = 0;
            dobiraLock = false;
        }
    }

    /**
     * Maps a pager position to the 1-based page shown on the seek bar; for right-to-left content
     * toonitemsH is stored reversed, so position 0 is the last page. Example: 10 pages, RtoL,
     * position 2 gives 10-1-2+1 = 8, progress 80 and text "8/10".
     */
    void setSeekText(int position) {
        Content content = ((D2App) context.getApplicationContext()).content;
        int cur_page  = position + 1;
        if(content.direction.equals("RtoL")) {
            cur_page = toonitemsH.size()-1-position+1;
        }
        float p = (float)cur_page/(float)toonitemsH.size();
        seekBar.setProgress((int) (100*p));
        seekText.setText(cur_page+"/"+toonitemsH.size());
    }

    // ---------------------------------------------------------------	OVERRIDE
    @Override protected void onCreate(Bundle savedInstanceState) {
        // Sets up every view, listener and list the viewer needs, then starts the load chain; when
        // the image cache is gone it leaves at once instead.
        super.onCreate(savedInstanceState);
        // Static 객체가 더이상 없다면 액티비티를 띄우지 않고 바로 이전 Activity로 돌린다.
        if (DownloadManager.getImageCache() == null)
        {
            // super.finish is called directly, skipping the overridden finish and its doClean,
            // because none of the adapters, views or threads have been created yet.
            super.finish();
            overridePendingTransition(0, 0);
        } else {
            D2Util.debug("onCreate");
            // 뷰어의 스크린샷이 찍히지 않도록 한다.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            Bundle b = getIntent().getExtras();
            if (b != null)
                caller = b.getString("caller", null);
            // -1 marks "not queried yet"; doBuyContent's 14-day ticket check needs ticketCheck to
            // be exactly 0 and freeTime a set value.
            ticketCheck = -1; //리필권 사용 체크
            ticketTime = -1;
            freeTime = -1;
            // sns 연동 초기화
            snsManager = new SNSManager(this);
            snsManager.onCreate(savedInstanceState);
            setContentView(R.layout.activity_web_toon_view);

            // ----------------------------
            // 팝업용 토스트 설정
            // ----------------------------
            scroll_toast = Toast.makeText(this, "null", Toast.LENGTH_SHORT);
            // The toast uses a custom layout whose TextView showToast rewrites before each show,
            // so the placeholder texts never appear.
            LayoutInflater inflater = getLayoutInflater();
            @SuppressLint("InflateParams") View toastLayout = inflater.inflate(R.layout.toast_layout,
                    (ViewGroup) findViewById(R.id.toast_layout_root));
            toastTextView = (TextView) toastLayout.findViewById(R.id.text);
            toastTextView.setText("This is a custom toast");
            scroll_toast.setView(toastLayout);

            // Created here on the UI thread, so AutoScrollThread ticks, delayed hides and the
            // runnables posted by the free-ticket calls all run on the UI thread.
            handler = new Handler();

            context = this;
            viewMode = ViewMode.Normal;
            runString = null;
            dobiraLockCheck = false;
            // 자동 스크롤 불능!
            auto_scroll = false;
            tail = null;

            // Example: on a 720 px screen where 20 dp is 40 px, banner_width is 680, banner_height
            // 270 and banner_height2 120.
            banner_width = ((D2App) getApplicationContext()).screenWidth - (int) D2Util.dipToPixels(context, 20);
            banner_height = (int) (banner_width * 0.39722222f);
            banner_height2 = (int) (banner_width * 0.17777778f);
            bannerItems = new ArrayList<>();

            getLayoutInflater();
            // 타이틀, 회차 설정
            int contentId = 0;
            // The episode picked by D2App.index fills the title bar and bookmark icon before any
            // network request.
            int no = 0;
            if (((D2App) context.getApplicationContext()).episodes != null) {
                Content content = ((D2App) context.getApplicationContext()).content;
                int index = ((D2App) context.getApplicationContext()).index;
                contentId = ((D2App) context.getApplicationContext()).contentId;
                Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

                // 타이틀, 화별 제목 설정
                no = episode.no;
                TextView title = (TextView) findViewById(R.id.Title);
                title.setText(episode.episodeTitle);
                TextView subTitle = (TextView) findViewById(R.id.No);
                subTitle.setText(episode.subTitle);

                // 북마크 설정
                book_mark = episode.bookmark;
                // The bookmark icon mirrors episode.bookmark; setupBar repeats this for each
                // episode loaded later.
                ImageView bookmark = (ImageView) findViewById(R.id.bookmark);
                if (book_mark) {
                    bookmark.setImageResource(R.drawable.view_ico_bookmark_on);
                } else {
                    bookmark.setImageResource(R.drawable.view_ico_bookmark);
                }
            } else {
                ((D2App) context.getApplicationContext()).showAlert(this, "WebToonViewActivity", "개발자에게 Activity 호출시 Bundle을 잘못 넘겼다고 알려주세요!");
                finish();
            }

            // 셀렉트바 관련 초기화
            seek_ui = (RelativeLayout) findViewById(R.id.SeekUI);
            // The horizontal seek UI belongs to the pager mode and stays hidden until that mode is
            // shown.
            seek_ui.setVisibility(View.INVISIBLE);
            seekBar = (SeekBar) findViewById(R.id.seekBar);
            seekText = (NanumBarunGothicTextView) findViewById(R.id.pos);
            // Progress is a percentage of toonitemsH.size(); while dragging only the label follows
            // it, and the pager jumps on release.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int _progress;

                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // page = max * prog / 100;
                    _progress = progress;
                    // Example: 10 pages at progress 35 shows page 3; progress 0 would give page 0,
                    // which is raised to 1.
                    int cur_page = (toonitemsH.size() * progress) / 100;
                    if (cur_page < 1)
                        cur_page = 1;
                    seekText.setText(cur_page+"/"+toonitemsH.size());
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    seeked = true;
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    // 좌 / 우를 생각해야 함.
                    Content content = ((D2App) context.getApplicationContext()).content;
                    // The 1-based page becomes a 0-based index, is clamped into the list and then
                    // mirrored for RtoL. Example: 10 pages at progress 35 gives 3-1 = 2, and RtoL
                    // turns it into 10-1-2 = 7.
                    int cur_page = (toonitemsH.size() * _progress) / 100 - 1;
                    if (cur_page < 0)
                        cur_page = 0;
                    if (cur_page > toonitemsH.size() - 1)
                        cur_page = toonitemsH.size() - 1;

                    if (content.direction.equals("RtoL")) {
                        cur_page = toonitemsH.size()-1- cur_page;
                    }
                    viewPager.setCurrentItem(cur_page);
                    // seeked stays true so the onPageSelected triggered by setCurrentItem keeps
                    // the bar where the user left it.
                    seeked = true;
                }
            });

            vSeekBar = (VerticalSeekBar) findViewById(R.id.vSeekBar);
            // The vertical bar maps 0-100 onto the strip's full height; touching it hides the
            // other bars and cancels a pending auto-hide.
            vSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                Runnable hideRunnable = null;
                int _progress;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    _progress = progress;
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    if (moreShowBar) {
                        if (showBar) {
                            moreBar.setVisibility(View.INVISIBLE);
                            Animation ani5= new AlphaAnimation(1.0f, 0.0f);
                            ani5.setDuration(200);
                            moreBar.startAnimation(ani5);
                        }
                    } else {
                        moreBar.setVisibility(View.INVISIBLE);
                    }
                    hideTopBottomBar();
                    if (hideRunnable != null)
                        handler.removeCallbacks(hideRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    D2Util.debug("====================onStopTrackingTouch:" + _progress);
                    // Example: progress 40 with linearLayout bottom at 20000 px scrolls to y 8000.
                    float r = _progress * 0.01f;
                    int y = (int)(r * linearLayout.getBottom());
                    if (y < 0)
                        y = 0;
                    scrollView.smoothScrollTo(0, y);

                    // The bar hides 4 s after release unless a new touch removes this runnable
                    // first; only the latest runnable is kept for removal.
                    hideRunnable = new Runnable() {
                        @Override
                        public void run() {
                            hideSeekBar();
                        }
                    };
                    handler.postDelayed(hideRunnable, 4000);
                }
            });

            // ----------------------------------------
            // 페이징 가이드, 뒤로 가기
            // ----------------------------------------
            pagingGuide = findViewById(R.id.paging_guide);
            // Hidden until guide3 shows it when the pager mode is entered.
            pagingGuide.setVisibility(View.INVISIBLE);

            ImageView navi_prev = (ImageView) findViewById(R.id.NaviBack);
            navi_prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHome();
                }
            });

            scroll_popup = (RelativeLayout) findViewById(R.id.scroll_popup);
            ImageView btn = (ImageView) findViewById(R.id.close_popup);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scroll_popup.setVisibility(View.INVISIBLE);
                }
            });

            NanumBarunGothicTextView speed_btn = (NanumBarunGothicTextView) findViewById(R.id.speed2);
            speed_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setScrollSpeed(2);
                }
            });

            speed_btn = (NanumBarunGothicTextView) findViewById(R.id.speed3);
            speed_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setScrollSpeed(3);
                }
            });

            scroll_popup.setVisibility(View.INVISIBLE);


            ImageView btn_like_t = (ImageView) findViewById(R.id.btn_like);
            btn_like_t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLike();
                }
            });

            ImageView btn_favo = (ImageView) findViewById(R.id.btn_favo);
            // favo_check is still false at this point; doFavoriteCheck, run from onResume, sets
            // the real icon once the server answers.
            if (favo_check) {
                btn_favo.setImageResource(R.drawable.view_ico_favori_on);
            } else {
                btn_favo.setImageResource(R.drawable.view_ico_favori);
            }

            btn_favo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Favouriting needs a login; otherwise a dialog offers LoginActivity with
                    // request code 77 and no episode extras.
                    if (((D2App)context.getApplicationContext()).isLogined()) {
                        doFavoriteContentData();
                    } else {
                        CustomDialogFragment dialog = CustomDialogFragment.newInstance(
                                false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.",
                                new CustomDialogFragment.CustomDialogFragmentListener() {
                                    @Override
                                    public void onPositive() {
                                        Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                                        startActivityForResult(intentLogin, 77);
                                    }

                                    @Override
                                    public void onNegative() {
                                        // Do nothing
                                    }

                                    @Override
                                    public void onDialogBanner(BannerItem banner)
                                    {

                                    }
                                });
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "dialog");
                    }
                }
            });
            ImageView btn_share = (ImageView) findViewById(R.id.btn_share);
            btn_share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ShareCustomDialog dialog = new ShareCustomDialog(context);
                    dialog.show();
                }
            });
            ImageView btn_read_h = (ImageView) findViewById(R.id.read_horizon);
            btn_read_h.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 가로모드 지원됨?
                    int index = ((D2App) context.getApplicationContext()).index;
                    Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                    // Pager mode is refused for episodes whose garo_view is 0, with a toast just
                    // below the top bar.
                    if (episode.garo_view == 0) {
                        Toast toast = Toast.makeText(getApplicationContext(), "출판모드를 지원하지 않습니다.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 70));
                        toast.show();
                        return;
                    }
                    toggleViewMode(true);
                }
            });
            ImageView btn2 = (ImageView) findViewById(R.id.bookmark);
            btn2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleBookmark();
                }
            });

            ImageView btn3 = (ImageView) findViewById(R.id.auto_scroll);
            btn3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleScroll();
                }
            });
            btn3.setVisibility(View.INVISIBLE);

            ImageView btn_more = (ImageView) findViewById(R.id.btn_more);
            btn_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreBar();
                }
            });

            // ----------------------------------------
            // 다음화
            // ----------------------------------------
            RelativeLayout navi_next_con = (RelativeLayout) findViewById(R.id.NaviNext_con);
            navi_next_con.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onNext();
                }
            });

            // ----------------------------------------
            // 이전화
            // ----------------------------------------
            RelativeLayout navi_next_con2 = (RelativeLayout) findViewById(R.id.NaviPrev_con);
            navi_next_con2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onPrev();
                }
            });


            // ----------------------------------------
            // 페이지 뷰어 관련 설정
            // ----------------------------------------
            toonitemsH = new ArrayList<>();
            toonitemsHTemp = new ArrayList<>();
            // An offscreen limit of 2 keeps up to two pages instantiated on each side, which
            // bounds the adapter's views list.
            viewPager = (CustomViewPager) findViewById(R.id.pager);
            viewPager.setVisibility(View.INVISIBLE);
            viewPager.setOffscreenPageLimit(2);
            customViewPagerAdapter = new CustomViewPagerAdapter(this, toonitemsH);
            viewPager.setAdapter(customViewPagerAdapter);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    Content content = ((D2App) context.getApplicationContext()).content;
                    // A page change caused by the seek bar only clears seeked; any other change
                    // updates bar and label with the same RtoL mapping as setSeekText and hides
                    // the bars.
                    if (seeked)
                        seeked = false;
                    else
                    {
                        int cur_page = position + 1;
                        if (content.direction.equals("RtoL")) {
                            cur_page = toonitemsH.size()-1- (position) + 1;
                        }
                        float p = (float)cur_page / toonitemsH.size();
                        seekBar.setProgress((int)(p * 100.0f));
                        seekText.setText(cur_page + "/" + toonitemsH.size());
                        // force hide navibar!
                        hideBar();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

            });

            // ----------------------------------------
            // 스크롤 뷰어 관련 설정
            // ----------------------------------------
            toonitems = new ArrayList<>();
            // toonitemsTemp is filled by doLoadContent, toonitems by doSetup, and imageManagers
            // gets one entry per strip image with a url.
            toonitemsTemp = new ArrayList<>();
            imageManagers = new ArrayList<>();

            linearLayout = (LinearLayout) findViewById(R.id.MainLL);
            scrollView = (ToonScrollView) findViewById(R.id.scrollView);
            // Returns false so the scroll view still scrolls; this listener only watches down and
            // up events to pause auto-scroll, toggle bars on taps and catch overscroll swipes
            // toward the neighbouring episodes.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                float _sy;
                // A quarter of the screen height: the vertical drag needed at the top or bottom
                // edge to change episode.
                int d = ((D2App)getApplicationContext()).screenHeight / 4;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // Pressing the strip stops the running animation and timer; a restart is
                        // reserved only if the touch turns into a drag.
                        reserv_timer = false;
                        if (auto_scroll && viewMode == ViewMode.Normal) {
                            // 멈춤
                            if (objectAnimator != null) {
                                // 상태 초기화
                                objectAnimator.cancel();
                            }
                            // 타이머 멈춤
                            timer.cancel();
                            timer.purge();
                        }
                        // Only the first pointer's y is tracked, so a second finger does not
                        // change the measured drag.
                        _sy = event.getY(0);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // 움직이지 않았고 스크롤 모드이면
                        float dy = Math.abs(event.getY(0) - _sy);

                        // Less than 10 px of movement counts as a tap, which toggles the bars in
                        // the strip mode.
                        if (viewMode == ViewMode.Normal &&  dy < 10.0f) {
                            procBar();
                        }
                        D2Util.debug("d:" + d + "/dy:" + dy);
                        // More than 50 px counts as a drag: bars hide and, with auto-scroll on, a
                        // restart is reserved for when scrolling settles.
                        if (dy > 50) {
                            hideBar();
                            hideSeekBar();
                            // 스크롤뷰 터치 해제시 자동 스크롤 예약
                            if (auto_scroll && viewMode == ViewMode.Normal) {
                                reserv_timer = true;
                            }
                        }
                        // 반대편으로 핀치 거부해서 오판 방지
                        dy = event.getY(0) - _sy;
                        // The signed delta gives the direction. Example: screen height 1600 gives
                        // d 400; a 450 px pull down while scrollY is 0 calls onPrev, and a 450 px
                        // push up within 10 px of the bottom calls onNext.
                        if (dy > d) {
                            // up 끝가지 갔으면
                            if (scrollView.getScrollY() == 0) {
                                // prev!
                                scrolled = 1;
                                onPrev();
                            }
                        } else if (dy < -d) {
                            // down 끝가지 갔으면
                            View view = linearLayout;
                            if (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()) <= 10) {
                                // next!
                                scrolled = 2;
                                onNext();
                            }
                        }
                    }
                    return false;
                }
            });

            // Ignored until an episode is set up. Keeps the vertical bar in step, reruns
            // visibleCheck every 50 px, starts reserved auto-scroll and shows the edge hints.
            scrollView.setScrollViewListener(new ToonScrollView.ScrollViewListener() {
                @Override
                public void onScrollChanged(ToonScrollView scrollView, int x, int y, int oldx, int oldy) {
                    if (_loaded_data) {
                        // Fraction of the scrollable range. Example: content bottom 10000, view
                        // height 2000 and y 4000 give 0.5, so progress 50.
                        float r = (float) y / (linearLayout.getBottom() - scrollView.getHeight());
                        vSeekBar.setProgress((int) (r * 100.0f));
                        // sy holds the position at the last visibleCheck, so bitmaps are
                        // re-evaluated only after 50 px of travel rather than on every callback.
                        if (Math.abs(sy - y) > 50) {
                            sy = y;
                            visibleCheck();
                        }
                        // 자동 스크롤 재시작 예약 처리
                        if (auto_scroll && viewMode == ViewMode.Normal && reserv_timer && Math.abs(y - oldy) < 5) {
                            // start 예약
                            reserv_timer = false;
                            // A near-zero delta means the fling is ending; the new timer waits 100
                            // ms before its first animation.
                            timer = new Timer();
                            timer.schedule(new ScrollTask(), 100, ani_duration);
                        }

                        if (enable_next) {
                            // 끝 근처에서 아래로 더 움직이면 -> 다음 회차
                            int diff = linearLayout.getBottom() - (scrollView.getHeight() + y);
                            // diff is the distance left to the bottom. Within 30 px the hint shows
                            // once; it is armed again only after moving more than 150 px away, so
                            // it does not repeat on every callback near the end.
                            if (diff <= 30) {
                                if (show_scroll_guide_next) {
                                    show_scroll_guide_next = false;
                                    showToast("한 번 더 스크롤시 다음 작품으로 이동합니다.", Gravity.BOTTOM, 0, (int) D2Util.dipToPixels(context, 100));
                                }
                            } else if (diff > 150) {
                                if (!show_scroll_guide_next)
                                    show_scroll_guide_next = true;
                            }
                        }

                        if (enable_prev) {
                            // At the top and still moving up, the previous-episode hint shows
                            // once; scrolling below 150 px arms it again.
                            if (y < 10 && (oldy - y) > 0) {
                                if (show_scroll_guide_prev) {
                                    show_scroll_guide_prev = false;
                                    showToast("한 번 더 스크롤시 이전 작품으로 이동합니다.", Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 70));
                                }
                            } else if (y > 150) {
                                if (!show_scroll_guide_prev)
                                    show_scroll_guide_prev = true;
                            }
                        }
                    }
                }
            });
            // ----------------------------------------
            // 크기 변경 이벤트 등록
            // ----------------------------------------
            TouchableRelativeLayout layout = (TouchableRelativeLayout) findViewById(R.id.container);
            layout.setMeasureListener(new TouchableRelativeLayout.OnMeasureListener() {
                @Override
                public void onMeasure(int width) {
                }
            });
            layout.setSizeChangedListener(new TouchableRelativeLayout.OnSizeChangedListener() {
                @Override
                public void onSizeChanged(int w, int h, int oldw, int oldh) {
                }
            });


            // ----------------------------------------
            // 컨텐츠 커버 관련 설정
            // ----------------------------------------
            _cover = (ImageView) findViewById(R.id.Cover);

            // The cover and progress bar are shown by each request and hidden in its onComplete;
            // the cover sits over the viewer while a request runs.
            progressBar = (ProgressBar) findViewById(R.id.loading);

            // setupTouchProc reads viewPager and vSeekBar, so it must run after both are looked up
            // above.
            setupTouchProc();

            show_guide = false;
            // guide runs one second after creation; show_guide is cleared first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    guide();
                }
            }, 1000);

            // Starts the load chain: dobira lock check, then the episode view, then doSetup.
            doEpisodeDobiraLock(contentId, no);
        }
    }

	/**
	 * Reads the guide preference; when enabled it would overlay guide_view_webtoon, fade it and
	 * both bars in, and on close store whether to show it again.
	 */
	void guide() {
		SharedPreferences setting = getSharedPreferences("Guide", 0);
		boolean _guide = setting.getBoolean("detail_guide_toon_view", true);

		// the guide is currently always disabled
		_guide = false;
		if(_guide) {	
			next_invisible_checked = true;
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			guideView = (RelativeLayout)inflater.inflate(R.layout.guide_view_webtoon, null, false);

			ImageView checkVisible = (ImageView) guideView.findViewById(R.id.checkVisible);
			checkVisible.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// The checkbox starts checked; its state at closing decides the stored
					// preference.
					next_invisible_checked = !next_invisible_checked;
					ImageView checkVisible = (ImageView) guideView.findViewById(R.id.checkVisible);
					if(next_invisible_checked){
						checkVisible.setImageResource(R.drawable.checkboxon);	
					}else{
						checkVisible.setImageResource(R.drawable.checkboxoff);
					}
				}
			});
			
			ImageView btnClose = (ImageView) guideView.findViewById(R.id.btn_close_guide);
			btnClose.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
						
					Animation ani = new AlphaAnimation(1.0f, 0.0f);
					ani.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {	
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// Removal is posted rather than done inside onAnimationEnd, so it runs
							// after the animation callback has returned.
							handler.post(new Runnable(){
								public void run() {
									
									SharedPreferences setting = getSharedPreferences("Guide", 0);
									SharedPreferences.Editor editor = setting.edit();
									if(next_invisible_checked){
										editor.putBoolean("detail_guide_toon_view", false); 
									}else{
										editor.putBoolean("detail_guide_toon_view", true);
									}
									editor.commit();									
									
									main_container.removeView(guideView);
									guideView = null;
									System.gc();
									
								}
							});
						}
					});
					ani.setDuration(500);
					guideView.startAnimation(ani);
					
					hideBar();
				}
			});
			
			main_container = (RelativeLayout)findViewById(R.id.main);
			main_container.addView(guideView);
			
			Animation ani = new AlphaAnimation(0, 1);
			ani.setDuration(500);
			guideView.startAnimation(ani);
			
			// topBar and bottomBar were assigned by setupTouchProc during onCreate, before this
			// delayed call.
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			showBar = true;
			
			Animation topAni = new AlphaAnimation(0, 1);
			Animation bottomAni = new AlphaAnimation(0, 1);
			topAni.setDuration(500);
			bottomAni.setDuration(500);
			
			topBar.startAnimation(topAni);
			bottomBar.startAnimation(bottomAni);			
		}	
	}

	/**
	 * Shows the press guide at most once: the preference is set false right after the overlay is
	 * added, so later calls skip it. The close button removes the overlay.
	 */
	void guide2() {
		SharedPreferences setting = getSharedPreferences("Guide", 0);
		boolean guide = setting.getBoolean("detail_guide_toon_view_press", true);
		if(guide){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			guideView = (RelativeLayout)inflater.inflate(R.layout.detail_guide, null, false);

			ImageView btnClose = (ImageView) guideView.findViewById(R.id.btn_close);
			btnClose.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					main_container.removeView(guideView);
				}
			});
						
			ImageView imageView = (ImageView) guideView.findViewById(R.id.imageView);
			imageView.setImageResource(R.drawable.app_user_detailguide07);
						
			main_container = (RelativeLayout)findViewById(R.id.main);
			main_container.addView(guideView);
			
			Animation ani = new AlphaAnimation(0, 1);
			ani.setDuration(500);
			guideView.startAnimation(ani);
			
			SharedPreferences.Editor editor = setting.edit();
			editor.putBoolean("detail_guide_toon_view_press", false); 	//디테일보기를 누를수 있는 안내페이지
			editor.commit();
		}
	}

	/**
	 * Shows the hand hint for the pager, waits 1.5 s, fades it out over 0.5 s and hides it when
	 * the fade ends; the hand image itself is chosen by doSetup from the reading direction.
	 */
	void guide3() {
		
		show_guide = false;
		
		pagingGuide.setVisibility(View.VISIBLE);
		
		final Animation ani = new AlphaAnimation(1.0f, 0.0f);
		ani.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {			
			}
		
			@Override
			public void onAnimationEnd(Animation animation) {
				handler.post(new Runnable(){
					public void run() {
						pagingGuide.setVisibility(View.INVISIBLE);
					}});				
			}
		});
		ani.setDuration(500);


		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				pagingGuide.startAnimation(ani);
			}}, 1500);
	}

	/**
	 * Marks each strip image for which getLocalVisibleRect reports a visible part, widens that
	 * range by one image on each side, loads those images and cleans all others, so only a few
	 * bitmaps stay in memory. Returns the last visible index, or 0 when no data is loaded or
	 * nothing is visible.
	 */
	int visibleCheck() {
		int visiblePosition = 0;
		if(_loaded_data){
			if(imageManagers.size() > 0){
				
				Rect rect = new Rect();
				scrollView.getHitRect(rect);
				rect.top += 50;
				rect.bottom -= 50;
				
				// minVisibleIdx starts past the end so any visible image lowers it. Example: 10
				// images with 3 and 4 visible gives min 2 and max 5, so images 2 to 5 load and 0-1
				// and 6-9 are cleaned.
				int minVisibleIdx = imageManagers.size();
				for(int i = 0;i < imageManagers.size();i++) {
					ImageManager m = imageManagers.get(i);
					if(m.imageView.getLocalVisibleRect(rect)) {
						if(minVisibleIdx > i) minVisibleIdx = i;
						if(visiblePosition < i) visiblePosition = i;
					}
				}
				
				int min = minVisibleIdx - 1;
				if(min < 0) min = 0;
				
				int max = visiblePosition + 1;
				if(max > (imageManagers.size() - 1)) max = imageManagers.size() - 1;
				
				// The episode index comes from the image after the last visible one, clamped to
				// the last image.
				cur_episode_index = imageManagers.get(max).episode_index;

				// keep only the visible images and their neighbours loaded
				for(int i = 0;i < min;i++) {
					ImageManager m = imageManagers.get(i);
					m.clean();
				}
				for(int i = min;i <= max;i++) {
					ImageManager m = imageManagers.get(i);
					m.loadImage();
				}
				for(int i = max + 1;i < imageManagers.size();i++) {
					ImageManager m = imageManagers.get(i);
					m.clean();
				}
			}
		}
		return visiblePosition;
	}

	/**
	 * Opens the previous episode when there is one. A paid episode neither rented nor owned, and
	 * not freed by its d-day, goes through check; otherwise login or, for age 15 and up without a
	 * birthday, certification may be required; else the index moves and the load chain starts.
	 */
	void onPrev() {
		if(_loaded_data) {
			int index = ((D2App)context.getApplicationContext()).index;
			Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
			if(episode.prev != -1) {
				int contentId = ((D2App)context.getApplicationContext()).contentId;
				Episode episode2 = ((D2App)context.getApplicationContext()).episodes.get(episode.prev);
				// A set d-day that has reached 0 frees the episode. Example: priceCoin 3, not
				// rented or owned, set_dday true and dday 0 skip the purchase path and fall to the
				// login and age checks.
				if(!episode2.rent && !episode2.got && episode2.priceCoin != 0 && (!episode2.set_dday || episode2.dday > 0)) {
					check(contentId, episode.prev);
				} else if(episode2.needLogin && !((D2App)getApplicationContext()).isLogined()) _showLoginDialog(episode.prev);
				else if(episode2.age >= 15 && ((D2App)getApplicationContext()).getBirthday() == null) {
					if(((D2App)getApplicationContext()).isLogined()) {
						doCertification(episode.prev);
					} else _showLoginDialog(episode.prev);
				}
				else {
					((D2App)context.getApplicationContext()).index = episode.prev;
					// D2App.index is changed before loading because every later step reads the
					// current episode through it.
					doEpisodeDobiraLock(contentId, episode2.no);
				}
			} else {
				// Shown only while the viewer is loaded; during loading, onPrev does nothing at
				// all.
				showToast("첫 화 입니다.", Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 70f));
			}
		}
	}

	void onHome() {
		// finish runs first so doClean happens; the detail screen opens only when the viewer was
		// started without a caller extra.
		finish();
		if(caller == null) {
			Intent intent = new Intent(this, DetailActivity.class);
			Bundle b = new Bundle();
			b.putInt("contentId", ((D2App)context.getApplicationContext()).contentId);
			intent.putExtras(b);
			startActivity(intent);
			overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		}
	}

	/**
	 * Mirror of onPrev for the next episode, using the same purchase, login and certification
	 * order.
	 */
	void onNext() {
		if(_loaded_data) {
			int index = ((D2App)context.getApplicationContext()).index;
			Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
			int next = episode.next;
			D2Util.debug("===next:" + next);
			if(next != -1) {
				int contentId = ((D2App)context.getApplicationContext()).contentId;
				Episode episode2 = ((D2App)context.getApplicationContext()).episodes.get(next);
				
				if(!episode2.rent && !episode2.got && episode2.priceCoin != 0 && (!episode2.set_dday || episode2.dday > 0)) {
					check(contentId, next);
				} else if(episode2.needLogin && !((D2App)getApplicationContext()).isLogined()) _showLoginDialog(next);
				else if(episode2.age >= 15 && ((D2App)getApplicationContext()).getBirthday() == null) {
					if(((D2App)getApplicationContext()).isLogined()) {
						doCertification(next);
					} else _showLoginDialog(next);
				}
				else {
					((D2App)context.getApplicationContext()).index = next;
					doEpisodeDobiraLock(contentId, episode2.no);
				}
			}
			else {
				// With no next episode the message depends on whether the content is marked
				// complete.
				if(((D2App)context.getApplicationContext()).content.complete)
					showToast("최종화입니다.", Gravity.BOTTOM, 0, (int)D2Util.dipToPixels(context, 100));
				else
					showToast("업데이트된 마지막 에피소드입니다.", Gravity.BOTTOM, 0,
							(int) D2Util.dipToPixels(context, 100));
			}
		}
	}

	/**
	 * Paid path for one episode index. Without login only the login dialog appears. Then the age
	 * gates: 15+ without a birthday goes to certification, 19+ or 15+ without access only shows a
	 * notice. Otherwise a coupon matching episode.coupon_id is offered first, else the buy dialog.
	 */
	void check(final int contentId, final int index) {
		if(((D2App)getApplicationContext()).isLogined()) {
			final Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
			if(episode.age >= 15 && ((D2App)getApplicationContext()).getBirthday() == null) {
				doCertification(index);
			} else if(episode.age >= 19 && !((D2App)getApplicationContext()).isAceess19()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			} else if(episode.age >= 15 && !((D2App)getApplicationContext()).isAceess15()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			} else {
				
				// couponIdMap is keyed by the coupon id as a string, hence the concatenation with
				// "".
				Coupon coupon = ((D2App)getApplicationContext()).couponIdMap.get("" + episode.coupon_id);
				if(coupon != null) {
					boolean bannerShow = false;
					// The banner in the coupon alert is shown only in the pager mode.
					if(viewMode == WebToonViewActivity.ViewMode.Horizontal) {
						bannerShow = true;
					} else {
						bannerShow = false;
					}
					D2Util.showCouponUseBannerAlert(context, handler, coupon, episode.coupon_type, new Runnable() {
						public void run() {
							doUseCoupon(contentId, episode, index);
						}}, new Runnable() {
						public void run() {
							// Declining the coupon leads on to the buy dialog only for coupon_type
							// 1; other types just close the alert.
							if(episode.coupon_type == 1) {
								_showBuyDialog(contentId, index);
							}
						}}, bannerShow, this);
				} else _showBuyDialog(contentId, index);
			}
		}
		else _showLoginDialog(index);
	} 

	void doUseCoupon(final int contentId, final Episode episode, final int index) {
		// Rents the episode with a coupon through PATCH /api/Billing/Comics with isRent true.
		// onSuccess stores the returned balances, marks the coupon used, switches
		// episode.coupon_id when the server used another coupon and sets rent and got.
		apiThread = new  D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Billing/Comics", true);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("Episode", Integer.toString(episode.no));
		apiThread.addParameter("isRent", "true");
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {

			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Retry reissues the whole request with the same arguments.
						doUseCoupon(contentId, episode, index);
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				_cover.setVisibility(View.INVISIBLE);
				// When rent is set (onSuccess sets it), the episode list is refreshed through
				// _doLoadContent, which then opens the target episode or asks for certification.
				if(episode.rent) {
					((D2App)context.getApplicationContext()).reload_episode = true;

					_doLoadContent(contentId, index);
				}

				if(exception) {
					((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				if(body != null) {
					try {
						JSONObject jsonObject = new JSONObject(body);
						if(!jsonObject.isNull("Coin")) {
							int coin = jsonObject.optInt("Coin", 0);
							((D2App)getApplicationContext()).setCoin(coin);
						}
						if(!jsonObject.isNull("eventCoin")) {
							int event_coin = jsonObject.optInt("eventCoin", 0);
							((D2App)getApplicationContext()).setEventCoin(event_coin);
						}
						if(!jsonObject.isNull("Point")) {
							int point = jsonObject.optInt("Point", 0);
							((D2App)getApplicationContext()).setPoint(point);
						}

						if(!jsonObject.isNull("ucIdx")) {
							int coupon_index = jsonObject.optInt("ucIdx");
							D2Util.debug("=======ucIdx=======:" + coupon_index);

							//기존 쿠폰과 다를경우 update
							if(episode.coupon_id != coupon_index) {
								D2Util.debug("=======episode.coupon_id=======:" + episode.coupon_id);
								D2Util.debug("================쿠폰이 만료되거나 해서 다른 쿠폰이 쓰여진 것이다.==================");
								episode.coupon_id = coupon_index;
							}

							Coupon coupon = ((D2App)getApplicationContext()).couponIdMap.get("" + coupon_index);
							if(coupon != null) coupon.used = true;
						}

						((D2App)getApplicationContext()).didChangedCoupon();

						episode.rent = true;
						episode.got = true;
					} catch (JSONException e) {
						((D2App)getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}

			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				// 93 and 94 show coupon alerts (already used, expired); any other code shows the
				// server message plus the body.
				switch(returnCode) {
					case 93: {
						AlertDialog.Builder alert = new AlertDialog.Builder(context);

						alert.setTitle("안내");
						alert.setMessage("이미 사용한 쿠폰입니다.");
						alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alert.show();
					}
					break;

					case 94: {
						AlertDialog.Builder alert = new AlertDialog.Builder(context);

						alert.setTitle("안내");
						alert.setMessage("유효기간이 지난 쿠폰입니다.");
						alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alert.show();
					}
					break;

					default: {
						if(body != null)
							message += "\n" + body;

						((D2App)context.getApplicationContext()).showAlert(context, "에러", message);
					}
					break;
				}
			}
		});

		// The cover stays up while the request runs; onComplete hides it.
		_cover.setVisibility(View.VISIBLE);

		apiThread.start();
	}

    void _showLoginDialog(final int index) {
        // LoginActivity gets the target episode index and its age; onActivityResult reads
        // episode_index back from the returned data to continue to that episode.
        CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener() {
            @Override
            public void onPositive() {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                Bundle b = new Bundle();
                b.putInt("episode_index", index);
                b.putInt("access_age", episode.age);
                intent.putExtras(b);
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
        // Episodes with no remaining wait go straight to checkBuy. Otherwise the ticket state is
        // fetched; if freeTime in seconds covers episode_remain_time the user may spend a
        // waiting-free ticket, and a decline, failure or refused ticket falls back to checkBuy.
        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        if (episode.episode_remain_time <= 0)
            checkBuy(episode, contentId, index);
        else {
            doSettingWaitingFreeTicket(new Runnable() {
                @Override
                public void run() {
                    // Example: freeTime 7,200,000 ms is 7200 s, which covers an
                    // episode_remain_time of 3600 and offers the ticket.
                    if(freeTime/1000 >= episode.episode_remain_time) {

                        final boolean bannerShow = viewMode == ViewMode.Horizontal;
                        CustomDialogFragment dialog = CustomDialogFragment.newInstance(bannerShow, "구매확인", episode.episodeTitle + "를 기다리면무료 티켓을 차감하여 보시겠습니까?", new CustomDialogFragment.CustomDialogFragmentListener() {
                            @Override
                            public void onPositive() {
                                // 기다리면 무료 티켓 사용
                                doUseWaitingFreeTicket(handler, contentId, episode, new Runnable() {
                                    @Override
                                    public void run() {
                                        episode.rent = true;
                                        episode.got = true;

                                        ((D2App) context.getApplicationContext()).index = index;
                                        doEpisodeDobiraLock(contentId, episode.no);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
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
        // Regular and event coins count together. Example: 2 coins plus 1 event coin against price
        // 4 leads to the shop dialog, against price 3 to the purchase confirmation.
        int coin = ((D2App) getApplicationContext()).getCoin();
        coin += ((D2App) getApplicationContext()).getEventCoin();
        if (coin < episode.priceCoin) {

            String msg = "보유한 코인이 부족합니다.\n코인충전하시고 다양한 작품들을 즐겁게 감상하세요~!!";
            // scrolled is non-zero only when the purchase began from an edge swipe, and then the
            // message names the episode.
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
                    // The confirmation only starts the purchase; the episode opens from
                    // doBuyContent's onSuccess.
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
        // Buys the episode (isRent false) through PATCH /api/Billing/Comics, stores returned
        // balances, marks it owned, moves D2App.index and opens it. When freeTime is exactly
        // 30*60*1000 ms and ticketCheck is 0, the 14-day ticket is checked first and its alert
        // comes before opening.
        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        boolean use_cipher = true;
        apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Billing/Comics", false);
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

                // got is set even when the body is null or not JSON; only the balances depend on
                // parsing.
                episode.got = true;
                ((D2App) context.getApplicationContext()).index = index;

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
                // 38 reports the session as expired and opens LoginActivity; 11, 37 and 39 only
                // alert; 47 opens the episode only when showAlert returns false; other codes show
                // message and body.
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

    void pageLeft() {
        // One page left; at page 0 the left edge means the previous episode for LtoR and the next
        // one for RtoL, because RtoL pages are stored reversed.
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
        // One page right; past the last page the right edge means the next episode for LtoR and
        // the previous one for RtoL.
        Content content =((D2App) context.getApplicationContext()).content;
        int currentItem = viewPager.getCurrentItem() + 1;
        if(currentItem <  toonitemsH.size()) {
            viewPager.setCurrentItem(currentItem);
        } else if(content.direction.equals("LtoR")) {
            onNext();
        } else {
            onPrev();
        }
    }

    /**
     * Switches between strip and pager, recycling the bitmaps of the viewer being hidden and
     * loading those of the one shown. save stores the choice under garo_bogi, which doSetup reads
     * for the next episode. With auto-scroll on, the strip timer restarts or stops to match the
     * new mode.
     */
    void toggleViewMode(boolean save) {
        if(!_loaded_data) return;

        ImageView imageView = (ImageView)findViewById( R.id.read_horizon);
        if(viewMode == ViewMode.Normal){
            viewMode = ViewMode.Horizontal;
            releaseBitmapInScrollView();//필요없는 메모리 해제
            System.gc();

            reloadBitmapInPager();

            viewPager.setVisibility( View.VISIBLE);
            seek_ui.setVisibility( View.VISIBLE);
            scrollView.setVisibility( View.INVISIBLE);
            vSeekBar.setVisibility(View.INVISIBLE);
            imageView.setImageResource(R.drawable.view_ico_one);
            // guide3 shows the hand hint on every switch into the pager.
            guide3();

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

            // The first two strip images are requested explicitly as well; loadImage does nothing
            // for an image already requested, so repeats are harmless to the download count.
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

        // Only the strip uses the timer; in the pager mode AutoScrollThread flips pages through
        // doAutoScroll instead.
        if(auto_scroll){
            if(viewMode == ViewMode.Normal) {
                timer = new Timer();
                timer.schedule(new ScrollTask(), 0, ani_duration);
            } else {
                if(objectAnimator != null) objectAnimator.cancel();
                timer.cancel();
                timer.purge();
            }
        }
    }

    /**
     * Called by AutoScrollThread on each tick; only the pager mode moves here, one page in reading
     * direction (up for LtoR, down for RtoL), and it stops at the ends without leaving the
     * episode.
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

    /**
     * Turning off cancels the strip timer and animation and lets the screen sleep again; turning
     * on only shows the speed popup, whose buttons call setScrollSpeed.
     */
    void toggleScroll() {
        if (!_loaded_data)
            return;

        if(auto_scroll) {
            auto_scroll = false;
            ImageView imageView = (ImageView) findViewById(R.id.auto_scroll);
            imageView.setImageResource(R.drawable.viewicon_scroll);

            if(viewMode == ViewMode.Normal) {
                if (objectAnimator != null) {
                    objectAnimator.cancel();
                }
                timer.cancel();
                timer.purge();
            }
            Toast toast =Toast.makeText(getApplicationContext(), "자동스크롤을 사용하지 않습니다.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP , 0, (int) D2Util.dipToPixels(context, 65));
            toast.show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            scroll_popup.setVisibility(View.VISIBLE);
        }
    }

    void toggleBookmark() {
        // Sends a bookmark toggle for the current episode; the request carries only the content
        // and episode numbers, so on success the local flag is flipped and copied into the
        // Episode.
        if(((D2App)getApplicationContext()).isLogined() && _loaded_data) {
            int contentId =  ((D2App)context.getApplicationContext()).contentId;
            int index =  ((D2App)context.getApplicationContext()).index;
            int no =  ((D2App)context.getApplicationContext()).episodes.get(index).no;
            boolean use_cipher = true;
            // A local thread and a new Handler are used, so doClean does not stop this request.
            D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.PATCH, "/api/ComicsList/Episode/BookMark", true);
            apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            apiThread.addParameter("episodeIdx", Integer.toString(no));
            apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
            apiThread.setListener(new D2Thread.OnD2APIListener() {
                public void onNetworkCheck(String msg) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", (dialog, gg) -> {
                        dialog.dismiss();
                        WebToonViewActivity.this.toggleBookmark();
                    });
                    alert.show();
                }

                public void onComplete(boolean r, String m) {
                    if (r) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "Exception", m);
                    }
                }

                public void onSuccess(int ret, String msg, String origin, HttpResponse response) {
                    book_mark = !book_mark;
                    ImageView imageView = (ImageView) findViewById(R.id.bookmark);
                    if (book_mark) {
                        imageView.setImageResource(R.drawable.view_ico_bookmark_on);
                        Toast toast =Toast.makeText(getApplicationContext(), "북마크가 적용되었습니다.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP , 0, (int) D2Util.dipToPixels(context, 65));
                        toast.show();
                    } else {
                        imageView.setImageResource(R.drawable.view_ico_bookmark);
                        Toast toast =Toast.makeText(getApplicationContext(), "북마크가 해제되었습니다.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP , 0, (int) D2Util.dipToPixels(context, 65));
                        toast.show();
                    }
                    int index =  ((D2App)context.getApplicationContext()).index;
                    Episode episode =  ((D2App)context.getApplicationContext()).episodes.get(index);
                    episode.bookmark = book_mark;
                }

                public void onFail(int ret, String msg, String origin) {
                    switch(ret) {
                        case 11:    // 로그인 필요
                            ((D2App)context.getApplicationContext()).showAlert(context, "주의", "개발자에게 함수호출시 로그인이 필요하다고 알려주세요!");
                            break;
                        case 37:    // 결과값이 없다.
                            ((D2App)context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
                            break;
                        case 38:    // 세션이 만료
                            ((D2App)context.getApplicationContext()).showAlert(context, "에러 - 세션이 만료되었어요!.", "cookie:" + ((D2App)getApplicationContext()).getCookie());
                            break;
                        default:
                            if (origin != null)
                                msg = msg + "\n" + origin;
                            ((D2App)context.getApplicationContext()).showAlert(context, "에러", msg);
                            break;
                    }
                }
            });
            apiThread.start();
        } else {
            // 로그인을 해 주세요.
            if (!_loaded_data)
                return;
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener(){
                @Override
                public void onPositive() {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent, 77);
                }

                @Override
                public void onNegative() { }

                @Override
                public void onDialogBanner(BannerItem banneritem) {
                }
            });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    void setScrollSpeed(int speed) {
        D2Util.debug("speed:" + speed);
        // Example: screen height 1600 gives d 320; speed 3 scrolls 960 px per 3000 ms animation
        // and flips pages every 5000 ms. Only speeds 2 and 3 have buttons; any unlisted value
        // keeps the previous scroll_dy.
        int d=  ((D2App)getApplicationContext()).screenHeight / 5;
        switch(speed) {
            case 1: scroll_dy = d; duration = 9000; break;
            case 2: scroll_dy = d; duration = 7000; break;
            case 3: scroll_dy = 3*d; duration = 5000; break;
            case 4: scroll_dy = 4*d; duration = 3000; break;
            default: duration = 7000; break;
        }
        auto_scroll = true;
        ImageView imageView = (ImageView)findViewById(R.id.auto_scroll);
        imageView.setImageResource(R.drawable.viewicon_scroll_on);

        scroll_popup.setVisibility(View.INVISIBLE);
        reserv_timer = false;
        autoScrollThread.setTime(duration);
        if(viewMode == ViewMode.Normal) {
            // The old timer is cancelled before replacement so two timers never schedule
            // ScrollTask together.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new ScrollTask(), 0, ani_duration);
            Toast toast =Toast.makeText(getApplicationContext(), "화면을 세로로 드래그하면 자동으로 스크롤됩니다.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP , 0, (int) D2Util.dipToPixels(context, 65));
            toast.show();
        }
        // The screen stays on while auto-scroll runs; toggleScroll and onDestroy clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void showToast(String msg, int gravity, int x, int y) {
        // Reuses the single static toast, changing its text and position, so the hint messages
        // share one view.
        toastTextView.setText(msg);
        scroll_toast.setGravity(gravity, x, y);
        scroll_toast.show();
    }

    /**
     * Builds both viewers for the current episode from the temp lists filled by the load calls. It
     * stores the resume point, clears old views, bitmaps and lists, prepares the footer and like
     * count, fills toonitemsH in reading order, creates an ImageView and ImageManager per strip
     * image, and finally picks the view mode from garo_bogi and the episode's garo_view.
     */
    void doSetup(int contentId, int no) {
        int index =  ((D2App)context.getApplicationContext()).index;
        Episode episode =  ((D2App)context.getApplicationContext()).episodes.get(index);
        Content content =  ((D2App)context.getApplicationContext()).content;

        // 보던거 정보 저장
        SharedPreferences pref = getSharedPreferences("continue", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("LastContentsId", contentId);
        editor.putInt("LastEpisodeId", no);
        editor.putInt("LastContentsType", 1);
        editor.putBoolean("LastEpisodePackage", episode.isPackage);
        editor.commit();

        releaseBitmapInScrollView();
        linearLayout.removeAllViews();
        toonitems.clear();
        toonitemsH.clear();
        // The adapter is told right after clearing so the pager drops the old episode's pages;
        // getItemPosition returning POSITION_NONE makes it rebuild all of them.
        customViewPagerAdapter.notifyDataSetChanged();

        imageManagers.clear();

        //GC 활성화
        System.gc();

        if(tail == null) {
            LayoutInflater layoutInflater = getLayoutInflater();
            tail = (ViewTail2) layoutInflater.inflate(R.layout.view_tail2, linearLayout, false);
        }
        // The reused footer is cleared, given this activity as listener and asked for the banner
        // of this content and episode.
        tail.doClear();
        if(episode.next == -1) {
            tail.showNextViewButton(false);
        } else {
            tail.showNextViewButton(true);
        }
        tail.setListener(this);
        tail.setContentType(1);
        tail.doLoadBanner(((D2App)getApplicationContext()).requestType, contentId, no);

        ImageView imageView = (ImageView) findViewById(R.id.btn_like);
        if  (chekcRecommend) {
            imageView.setImageResource(R.drawable.view_recomm_on);
        } else {
            imageView.setImageResource(R.drawable.view_recomm);
        }
        TextView like_text = (TextView) findViewById(R.id.like_text);
        like_text.setText(Integer.toString(episode.like));

        int go_page=0;
        // With no pager items nothing is added, go_page stays 0 and the pager is left empty.
        if (toonitemsHTemp.size() > 0) {
            if (content.direction.equals("LtoR")) {
                for(int i=0; i<toonitemsHTemp.size(); i++) {
                    toonitemsH.add(toonitemsHTemp.get(i));
                }
                go_page = 0;
            } else {
                // 역방향: 마지막 페이지부터 시작
                for(int i= toonitemsHTemp.size() - 1; i>=0; i--) {
                    // Example: 12 RtoL pages are stored last-first, so go_page 11 opens the
                    // story's first page.
                    toonitemsH.add(toonitemsHTemp.get(i));
                }
                go_page = toonitemsH.size() - 1;
                if (go_page < 0)
                    go_page = 0;
            }

            seekBar.setProgress(0);
            seekText.setText("1/"+ toonitemsH.size());
            _loaded_data = true;
        }
        customViewPagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(go_page);

        if (toonitemsTemp.size() > 0) {
            int first_index = 0;
            // Placeholder height until the real ratio is known: 2000 scaled by screenWidth/720.
            // Example: a 1080 px screen gives 3000 px.
            int default_height = 2000 * ((D2App)getApplicationContext()).screenWidth /720;
            for(int i=0; i<toonitemsTemp.size(); i++) {
                toonitems.add(toonitemsTemp.get(i));
                // Items without a url stay in toonitems but get no view, so imageManagers indexes
                // can differ from toonitems indexes.
                if (toonitemsTemp.get(i).url != null) {
                    String imageUrl = toonitemsTemp.get(i).url;
                    ImageView imageView1 = new ImageView(this);
                    imageView1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, default_height));
                    imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
                    linearLayout.addView(imageView1);
                    ImageManager imageManager;
                    // Lock applies only when the item is marked and the dobira lock check came
                    // back positive.
                    if(toonitemsTemp.get(i).dobiraLock && dobiraLockCheck) {
                        imageManager = new ImageManager(imageView1, imageUrl, index, true);
                    } else {
                        imageManager = new ImageManager(imageView1, imageUrl, index, false);
                    }
                    imageManagers.add(imageManager);
                }
            }
            // Moving to 1 and back to 0 guarantees a scroll change back to the top even if the
            // view already sat at 0.
            scrollView.scrollTo(0, 1);
            scrollView.scrollTo(0, 0);
            vSeekBar.setProgress(0);
            imageManagers.get(first_index).loadImage();
            // The second image load sits in a try since an episode may have only one image view.
            try {
                ImageManager im = imageManagers.get(1);
                if (im != null)
                    im.loadImage();
            } catch (Exception e) {
            }
            _loaded_data = true;
            cur_episode_index = imageManagers.get(first_index).episode_index;
        }

        // The footer is added after all image views, so it ends the strip.
        linearLayout.addView(tail);
        TextView title = (TextView) findViewById(R.id.Title);
        title.setText(episode.episodeTitle);
        TextView title1 = (TextView) findViewById(R.id.No);
        title1.setText(episode.subTitle);
        LinearLayout title_container = (LinearLayout) findViewById(R.id.title_container);
        title_container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebToonViewActivity.this.finish();
            }
        });

        // setupBar refreshes the bookmark icon and the next/prev flags for the new episode.
        setupBar(episode);
        call_auto_next = false;

        if (content.direction.equals("LtoR")) {
            ((ImageView)pagingGuide).setImageResource(R.drawable.btn_hand_left);
        } else {
            ((ImageView)pagingGuide).setImageResource(R.drawable.btn_hand_right);
        }

        // first is cleared on the first run, so the move toast appears only for episodes opened
        // afterwards.
        if (first){
            first = false;
        } else {
            showToast(episode.episodeTitle + " " + episode.subTitle + "로 이동되었습니다.", Gravity.TOP, 0,(int) D2Util.dipToPixels(context, 70));
        }

        SharedPreferences prefSetting = getSharedPreferences("webtoon_viewer_type", 0);
        boolean garo_bogi = prefSetting.getBoolean("garo_bogi", false);
        // The mode starts opposite to the one wanted and is toggled, so the views follow: with the
        // preference on, an episode with garo_view set starts as Normal and turns Horizontal, one
        // without starts as Horizontal and turns Normal with the toast below. With the preference
        // off, the mode starts as Horizontal and is always toggled.
        if (garo_bogi && episode.garo_view != 0) {
            // Starts opposite to the wanted mode so the toggle below switches to it and runs its
            // view setup.
            viewMode = ViewMode.Normal;
        } else {
            viewMode = ViewMode.Horizontal;
        }
        if (episode.garo_view != 0 && garo_bogi && viewMode == ViewMode.Normal) {
            toggleViewMode(true);
            seek_ui.setVisibility(View.INVISIBLE);
        } else if (!garo_bogi && viewMode == ViewMode.Horizontal) {
            toggleViewMode(true);
        }
        // An episode without garo_view that ended up in pager mode is switched back with save
        // false, so the stored preference is kept for episodes that support paging.
        if (episode.garo_view == 0 && viewMode == ViewMode.Horizontal) {
            Toast toast =Toast.makeText(getApplicationContext(), "출판모드를 지원하지 않습니다.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP , 0, (int) D2Util.dipToPixels(context, 70));
            toast.show();
            toggleViewMode(false);
        }

        // Fresh episode: no swipe origin yet and both edge hints armed.
        scrolled = 0;
        show_scroll_guide_next = true;
        show_scroll_guide_prev = true;
    }

    /**
     * Resets the bookmark icon and the next/prev flags from the episode; a prev or next of -1
     * means there is none.
     */
    void setupBar(Episode episode) {
        //  이전/이후 버튼 활성화 시작 ----------
        enable_next = false;
        enable_prev = false;

        book_mark = episode.bookmark;
        ImageView imageView = (ImageView) findViewById(R.id.bookmark);
        if (book_mark) {
            imageView.setImageResource(R.drawable.view_ico_bookmark_on);
        } else {
            imageView.setImageResource(R.drawable.view_ico_bookmark);
        }

        if(episode.prev != -1) {
            enable_prev = true;
        }

        if(episode.next != -1) {
            enable_next = true;
        }
        // 이전/이후 버튼 활성화 끝 ----------
    }

    void doLoadContent2(final int contentId, final int no){
        // Second request of the load chain with viewType 0: parses the pager's page list into
        // toonitemsHTemp, and onComplete runs doSetup, which builds both viewers from this list
        // and the strip list fetched by doLoadContent.
        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode/View", false);
        apiThread.addParameter("viewType", Integer.toString(0));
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
                        // Retry reissues the same request; the network alert does not hide the
                        // cover, which the new request shows again anyway.
                        doLoadContent2(contentId, no);
                    }
                });
                alert.show();
            }
            @Override
            public void onComplete(boolean error, String errorBody) {
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                if(!error){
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
                        int index = ((D2App)context.getApplicationContext()).index;

                        toonitemsHTemp.clear();

                        JSONObject obj = new JSONObject(responseBody);
                        JSONArray jarray = obj.optJSONArray("bookLink");
                        if (jarray != null && !obj.isNull("bookLink")) {
                            JSONObject jobj = null;
                            ToonContent toon = null;
                            for (int i = 0; i < jarray.length(); i++) {
                                jobj = jarray.getJSONObject(i);
                                toon = new ToonContent();
                                toon.viewType = jobj.optInt("requestType", 1);
                                toon.contentType =  jobj.optInt("contentType", 1);
                                toon.no = jobj.optInt("sortNum", 0);

                                toon.spacing = jobj.optInt("Spacing", 0);
                                if(!jobj.isNull("Contents")) {
                                    toon.url = jobj.optString("Contents");
                                }

                                // An item is locked when its sortNum equals its ROWCOLVALUE; since
                                // both default to 0, an item missing both keys also counts as
                                // locked.
                                if(toon.no == jobj.optInt("ROWCOLVALUE", 0))
                                    toon.dobiraLock = true;
                                toon.episode_index = index;
                                toonitemsHTemp.add(toon);
                            }
                            // Without a bookLink array need_setup stays false, so onComplete does
                            // not call doSetup.
                            need_setup = true;
                        }
                    } catch (JSONException je) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "json Exception", je.toString());
                    }
                }
            }
            @Override
            public void onFail(int statusCode, String reasonPhrase, String errorBody) {
                // 11 alerts and closes the viewer on confirm, 37 only alerts, 38 logs out and
                // closes at once; other codes show message and body.
                switch(statusCode){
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
        // Any hint still showing is cancelled because the episode is about to change.
        scroll_toast.cancel();

        // _loaded_data false makes the touch, scroll and navigation handlers ignore input until
        // doSetup runs for the new episode.
        _loaded_data = false;
        need_birthday = false;
        need_next = false;
        enable_next = false;
        enable_prev = false;
        need_setup = false;

        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode/View", true);
        // Episode view with viewType 1, the strip list. onSuccess fills toonitemsTemp, the title,
        // like count and recommend state; garo_view 0 sets need_setup, otherwise need_next chains
        // to doLoadContent2.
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
                    // need_next wins over need_setup, so episodes with paging always fetch the
                    // pager list before setup.
                    if(need_next){
                        doLoadContent2(contentId, no);
                    }
                    else if(need_birthday){
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("확인");
                        alert.setMessage("본인인증이 필요합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int index = ((D2App)context.getApplicationContext()).index;
                                Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);

                                dialog.dismiss();
                                // The viewer closes before CertificationActivity starts, so
                                // certification does not report back here.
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
                        // title and subTitle are kept only when present; absent keys leave the
                        // previous values.
                        if (!obj.isNull("Title"))
                            title = obj.optString("Title");
                        if (!obj.isNull("subTitle"))
                            subTitle = obj.optString("subTitle");
                        like = obj.optInt("Recommend", 0);

                        chekcRecommend = obj.optBoolean("checkRecommend", false);

                        JSONArray jarray = obj.optJSONArray("bookLink");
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
                        if (episode.garo_view == 0) { //세로형 컨텐츠일 경우
                            need_setup = true;
                            // Clearing the pager list makes doSetup leave the pager empty for
                            // episodes without paging.
                            toonitemsHTemp.clear();

                        } else { //가로형 컨텐츠일 경우
                            // need_setup is not set here; doLoadContent2 sets it after fetching
                            // the pager list.
                            need_next = true;
                        }

                    } catch (JSONException je) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", je.toString());
                    }
                }
            }
            @Override
            public void onFail(int statusCode, String reasonPhrase, String errorBody) {
                // 11, 56 and 57 ask for login and close on confirm; 38 logs out and closes; 52 and
                // 60 show the age notice and close; 53, 58 and 59 defer to onComplete through
                // need_birthday.
                switch(statusCode){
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

                        // Age 19 and up shows the adult notice; any other age shows the 15+
                        // notice.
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

    void doEpisodeDobiraLock(final int contentId, final int no) {
        // First step of the load chain. The body is compared as raw text with the quoted string
        // "0"; a match sets dobiraLockCheck, and in both cases onSuccess continues to
        // doLoadContent.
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
                dobiraLockCheck = false;
                if(responseBody.equals("\"0\"")) {
                    dobiraLockCheck = true;
                    D2Util.debug("EpisodeDobiraLock 체크");
                }

                doLoadContent(contentId, no);
            }

            @Override
            public void onFail(int statusCode, String reasonPhrase, String errorBody) {
                // These codes are ignored without an alert and the chain stops there, since
                // doLoadContent is only called from onSuccess.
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

	void setBirthday(final String birthday, final int contentId, final int no)
	{
		// Saves the birthday through PATCH /api/My/BirthDay; on success the episode view for
		// contentId and no is loaded again.
		apiThread = new D2Thread(this, new Handler(), true,
				D2Thread.HttpMethod.PATCH, "/api/My/BirthDay", false);
		apiThread.addParameter("birthDay", birthday);
		apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String url) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
								setBirthday(birthday, contentId, no);
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String errorMessage) {
				if (exception) {

					((D2App) context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
				}
			}

			@Override
			public void onSuccess(int resultCode, String resultMessage, String body, HttpResponse response) {
				doLoadContent(contentId, no);
			}

			@Override
			public void onFail(int resultCode, String resultMessage, String body) {
				// Only the progress bar is hidden here; the cover is never shown by this request.
				progressBar.setVisibility(View.INVISIBLE);

				String errMsg = resultMessage;
				if (body != null) errMsg = errMsg + "\n" + body;
				((D2App) context.getApplicationContext()).showAlert(context, "에러", errMsg);
			}
		});

		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
	}

	void printSamples(MotionEvent ev) {
		// Logs each historical and then the current position of every pointer of the event, oldest
		// first, for debugging.
		final int historySize = ev.getHistorySize();
		final int pointerCount = ev.getPointerCount();
		for (int h = 0; h < historySize; h++) {
			Log.e("=======Log========", "At time :" + ev.getHistoricalEventTime(h));
			for (int p = 0; p < pointerCount; p++) {
				Log.e("=======Log========", "  pointer " + ev.getPointerId(p) + ": "
						+ "(" + ev.getHistoricalX(p, h) + " " + ev.getHistoricalY(p, h) + ","
						+ ")");
			}
		}
		Log.e("=======Log========", "At time :" + ev.getEventTime());
		for (int p = 0; p < pointerCount; p++) {
			Log.e("=======Log========", "  pointer " + ev.getPointerId(p) + ": (" + ev.getX(p) + "," + ev.getY(p) + ")");
		}
	}

	/**
	 * Looks up the three bars, makes them swallow their touches and hides them, then adds pager
	 * tap and edge-swipe handling.
	 */
	void setupTouchProc() {

		topBar = (RelativeLayout) findViewById(R.id.TopBar);
		topBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Returning true consumes the touch, so taps on a bar never reach the strip or
				// pager beneath it.
				return true;
			}
		});

		bottomBar = (RelativeLayout) findViewById(R.id.BottomBar);
		bottomBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				return true;
			}
		});

		moreBar = (RelativeLayout) findViewById(R.id.MoreBar);
		moreBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				return true;
			}
		});

		// All bars start hidden; procBar shows them on the first tap.
		showBar = false;
		moreShowBar = false;
		topBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		vSeekBar.setVisibility(View.INVISIBLE);
		moreBar.setVisibility(View.INVISIBLE);

		// A tap on the left or right quarter turns the page, a tap in the middle toggles the bars;
		// a long swipe past the first or last page calls pageLeft/pageRight.
		viewPager.setCustomTouchListener(new CustomViewPager.CustomTouchListener() {
			// d is a third of the screen width, the horizontal swipe length that may leave the
			// episode at the first or last page.
			int d = ((D2App) getApplicationContext()).screenWidth / 3;
			float _sx;

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					_sx = event.getX(0);
				}
				else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					float dx = Math.abs(event.getX(0) - _sx);
					if (dx < 10.0f) {
						int screenWidth = ((D2App) getApplicationContext()).screenWidth;
						// Example: on a 1080 px screen side is 270; a tap at x 200 pages left, at
						// x 900 pages right, and at x 540 toggles the bars.
						int side = screenWidth/4;
						int rx = (int) event.getX(0);

						if (rx < side) {
							pageLeft();
							hideBar();
						} else if (screenWidth - side < rx) {
							pageRight();
							hideBar();
						} else {
							procBar();
						}
					} else if(dx > d) {
						dx = event.getX(0) - _sx;
						// A rightward swipe (dx > 0) on page 0 or a leftward one on the last page
						// goes to pageLeft or pageRight, which see the edge and change episode.
						if (dx > 0.0f && viewPager.getCurrentItem() == 0) {
							D2Util.debug("정주행 ----- Left");
							pageLeft();
						} else if (dx < 0.0f && viewPager.getCurrentItem() == toonitemsH.size() - 1) {
							D2Util.debug("정주행 ----- Right");
							pageRight();
						}
					}
				}
				// Returning false leaves normal swiping to the pager.
				return false;
			}

		});
	}

	/**
	 * Fades the vertical bar over 200 ms in the strip mode; the INVISIBLE is posted after the fade
	 * and skipped if the bars were shown again meanwhile.
	 */
	synchronized void hideSeekBar() {
		if (vSeekBar.getVisibility() == View.VISIBLE && viewMode == ViewMode.Normal) {
			Animation ani4 = new AlphaAnimation(1, 0);
			ani4.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (showBar == false) vSeekBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			ani4.setDuration(200);
			vSeekBar.startAnimation(ani4);
		}
	}

	/**
	 * Hides the top and bottom bars through hideTopBottomBar and then fades the current mode's
	 * seek control.
	 */
	void hideBar() {
		if (showBar) {
			hideTopBottomBar();

			showBar = false;
			if (viewMode == ViewMode.Horizontal) {
				Animation ani3 = new AlphaAnimation(1, 0);
				ani3.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (showBar == false) seek_ui.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
				ani3.setDuration(200);
				seek_ui.startAnimation(ani3);
			} else {
				Animation ani4 = new AlphaAnimation(1, 0);
				ani4.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (showBar == false) vSeekBar.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
				ani4.setDuration(200);
				vSeekBar.startAnimation(ani4);
			}
		}
	}

	/**
	 * Each bar's INVISIBLE is set only after its fade ends and only if showBar is still false, so
	 * a tap that shows the bars during the fade keeps them visible.
	 */
	void hideTopBottomBar() {
		if (showBar) {
			showBar = false;
			Animation ani1 = new AlphaAnimation(1, 0);
			ani1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (showBar == false) topBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			ani1.setDuration(200);

			Animation ani2 = new AlphaAnimation(1, 0);
			ani2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (showBar == false) bottomBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			ani2.setDuration(200);

			topBar.startAnimation(ani1);
			bottomBar.startAnimation(ani2);

			// The more bar is hidden at once; it fades only when it was open.
			if (moreShowBar) {
				moreBar.setVisibility(View.INVISIBLE);
				Animation ani5 = new AlphaAnimation(1, 0);
				ani5.setDuration(200);
				moreBar.startAnimation(ani5);
			} else {
				moreBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Toggles the bars. Hiding fades top, bottom, the more bar and the mode's seek control;
	 * showing makes them visible and fades them in. ani1 and ani2 are assigned in both branches
	 * and started on top and bottom at the end.
	 */
	void procBar() {

		Animation ani1;
		Animation ani2;

		if (showBar) {
			showBar = false;
			ani1 = new AlphaAnimation(1, 0);
			ani1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (showBar == false) topBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});

			ani2 = new AlphaAnimation(1, 0);
			ani2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (showBar == false) bottomBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});

			if (moreShowBar) {
				moreBar.setVisibility(View.INVISIBLE);
				Animation ani5 = new AlphaAnimation(1, 0);
				ani5.setDuration(200);
				moreBar.startAnimation(ani5);
			} else {
				moreBar.setVisibility(View.INVISIBLE);
			}

			if (viewMode == ViewMode.Horizontal) {
				Animation ani3 = new AlphaAnimation(1, 0);
				ani3.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (showBar == false) seek_ui.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
				ani3.setDuration(200);
				seek_ui.startAnimation(ani3);

			} else {
				// In the strip mode the vertical bar is set invisible before its fade starts.
				vSeekBar.setVisibility(View.INVISIBLE);

				Animation ani4 = new AlphaAnimation(1, 0);
				ani4.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (showBar == false)  vSeekBar.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
				ani4.setDuration(200);
				vSeekBar.startAnimation(ani4);
			}
		} else {
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);

			showBar = true;
			ani1 = new AlphaAnimation(0, 1);
			ani2 = new AlphaAnimation(0, 1);

			if (viewMode == ViewMode.Horizontal) {
				seek_ui.setVisibility(View.VISIBLE);
				Animation ani3 = new AlphaAnimation(0, 1);
				ani3.setDuration(200);
				seek_ui.startAnimation(ani3);
			} else {
				// The vertical bar fades in only if it was hidden, so repeated taps do not restart
				// its animation.
				if (vSeekBar.getVisibility() == View.INVISIBLE) {
					vSeekBar.setVisibility(View.VISIBLE);
					Animation ani3 = new AlphaAnimation(0, 1);
					ani3.setDuration(200);
					vSeekBar.startAnimation(ani3);
				}
			}

			// The more bar comes back only if the user had it open, tracked by moreShowBar.
			if (moreShowBar) {
				moreBar.setVisibility(View.VISIBLE);
				Animation ani5 = new AlphaAnimation(0, 1);
				ani5.setDuration(200);
				moreBar.startAnimation(ani5);
			} else {
				moreBar.setVisibility(View.INVISIBLE);
			}
		}
		ani1.setDuration(200);
		ani2.setDuration(200);

		topBar.startAnimation(ani1);
		bottomBar.startAnimation(ani2);
	}

	/**
	 * Toggles the more bar and records the state in moreShowBar, which procBar uses to decide
	 * whether to restore it.
	 */
	public void onMoreBar() {
		if (moreBar.getVisibility() == View.VISIBLE) {
			moreShowBar = false;
			ImageView btn_more = (ImageView) findViewById(R.id.btn_more);
			btn_more.setImageResource(R.drawable.view_more);
			moreBar.setVisibility(View.INVISIBLE);
		} else {
			moreShowBar = true;
			ImageView btn_more = (ImageView) findViewById(R.id.btn_more);
			btn_more.setImageResource(R.drawable.view_close);
			moreBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the banner through D2Util.onBanner and closes the viewer when the banner has no url or
	 * the "[VIEW]" url.
	 */
	@Override
	public void onBanner(BannerItem bi) {
		D2Util.onBanner(WebToonViewActivity.this, bi);
		if (bi.url == null) {
			finish();
		} else if (bi.url.equals("[VIEW]")) {
			finish();
		}
	}

	@Override
	public void onNextView() {
		// The footer's next button uses the same rules as an overscroll swipe at the bottom.
		onNext();
	}

    /**
     * POST /api/My/Recommend toggles the recommendation; a message of "OK" counts as added and
     * anything else as removed, changing episode.like by one and the icon. Example: like 10 with
     * "OK" becomes 11. Failures are ignored without a message.
     */
    @Override
    public void onLike() {
        if (((D2App) getApplicationContext()).isLogined() == true) {
            final int contentId = ((D2App) context.getApplicationContext()).contentId;
            final int index = ((D2App) context.getApplicationContext()).index;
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
     * Starts CertificationActivity with request 88, passing age and index so onActivityResult can
     * continue to that episode.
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

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 77 is the login: with an episode_index the list is refreshed by _doLoadContent,
        // which opens the episode or offers it; without one doLoadContent3 refreshes ownership and
        // the bar only.
        if (requestCode == 77) {
            if (resultCode == RESULT_OK) {
                int index = data.getExtras().getInt("episode_index", -1);
                if (index != -1) {
                    int contentId = ((D2App) context.getApplicationContext()).contentId;
                    if (((D2App) getApplicationContext()).isLogined() == true) {
                        _doLoadContent(contentId, index);
                    }
                } else {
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
					if ( episode.got == true ) {
						((D2App) context.getApplicationContext()).index = _index;
						doEpisodeDobiraLock(_contentId, episode.no);
					} else {
						this._showBuyDialog(_contentId, _index);
					}
                }
            }
        } else {
            // Any other request code belongs to the sharing flow and is forwarded to SNSManager.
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

    /**
     * Builds the Facebook post from content title, episode subtitle, description and thumbnail;
     * the outcome is reported through the shared success and error alerts.
     */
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

    /**
     * Posts title and subtitle only; no callback is passed, so no result alert appears.
     */
    @Override
    public void onTwitter() {
        Content content = ((D2App) context.getApplicationContext()).content ;
        int index = ((D2App) context.getApplicationContext()).index ;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String msg = content.contentTitle + " - " +  episode.subTitle;
        snsManager.postTwitter(msg);
    }

    /**
     * The writer and optional artist start the message. thumbnailB is preferred, else thumbnail,
     * each passed with its own fixed size pair; with neither nothing is posted.
     */
    @Override
    public void onKakao() {
        Content content = ((D2App) context.getApplicationContext()).content ;
        int index = ((D2App) context.getApplicationContext()).index ;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String str = content.writer;
        if ( content.artist != null ) {
            str += "/" + content.artist;
        }
        str += " 작가의 " + content.contentTitle + " " +  episode.subTitle + " 감상하러 가기!";
        if ( content.thumbnailB != null ) {
            snsManager.postKakao(str, content.thumbnailB, 210, 306);
        } else if ( content.thumbnail != null ) {
            snsManager.postKakao(str, content.thumbnail, 486, 706);
        }
    }

    /**
     * KakaoStory post with the same name and description format as the Facebook post and no image.
     */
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

    /**
     * Shared alerts for post results; both only close on confirm.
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
     * Refreshes ownership for all episodes of the content: GET /api/ComicsList/Episode returns
     * schema_Episode, each entry matched by number to the D2App list, and got, bookmark, rent,
     * expiry dates and coupon fields are copied onto the existing Episode objects so other
     * references see them.
     */
    void _doLoadContent(final int contentId, final int next_index) {
        int _index = ((D2App) context.getApplicationContext()).index;
        Episode _episode = ((D2App) context.getApplicationContext()).episodes.get(_index);
        String p = "0";
        // The package flag of the current episode is sent as "1" or "0".
        if ( _episode.isPackage == true ) p = "1";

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
                                JSONObject contentsObj = array.getJSONObject(0);

                                if ( !contentsObj.isNull("schema_Episode") ) {
                                    List<Episode> list = ((D2App)context.getApplicationContext()).episodes;
                                    // Keyed by episode number so each server entry finds its local
                                    // Episode in one lookup; if two local episodes share a number,
                                    // the later one is updated.
                                    HashMap<Integer, Episode> map = new HashMap<Integer,Episode>();
                                    for ( int j=0; j < list.size(); j++ ) {
                                        Episode episode = list.get(j);
                                        map.put(episode.no, episode);
                                    }

                                    JSONArray _array = contentsObj.getJSONArray("schema_Episode");
                                    for (int i=0; i < _array.length(); i++ ) {
                                        JSONObject obj = _array.getJSONObject(i);
                                        Episode new_episode = D2Util.episodeParse(obj, contentId);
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
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                if ( exception ) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }

                // After the merge the target opens when rented, owned, free or past its d-day; 15+
                // without a birthday goes to certification first, and anything else to the buy
                // dialog.
                if ( _job_success == true ) {
                    D2Util.debug("로그인1");
                    int cur_index = ((D2App) context.getApplicationContext()).index;
                    Episode cur_episode = ((D2App) context.getApplicationContext()).episodes.get(cur_index);
                    setupBar(cur_episode);

                    Episode episode = ((D2App) context.getApplicationContext()).episodes.get(next_index);
                    if ( episode.age >= 15 && ((D2App) getApplicationContext()).getBirthday() == null ) {
                        doCertification(next_index);
                    } else if ( episode.rent == true || episode.got == true || episode.priceCoin == 0 || ( episode.set_dday == true && episode.dday <= 0) ) {
                        ((D2App) context.getApplicationContext()).index = next_index;
                        doEpisodeDobiraLock(contentId, episode.no);
                    } else {
                        _showBuyDialog(contentId, next_index);
                    }
                } else {
                    // Without merged data the viewer closes.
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
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

	// 회차 구매/대여 정보 갱신 후 하단 바 재설정
	void doLoadContent3(final int contentId, final int next_index) {
		// Same request and merge as _doLoadContent, but onComplete only redraws the bar;
		// next_index is used only when retrying.
		int _index = ((D2App) context.getApplicationContext()).index;
		Episode _episode = ((D2App) context.getApplicationContext()).episodes
				.get(_index);
		String p = "0";
		if (_episode.isPackage)
			p = "1";
		_job_success = false;
		boolean use_cipher = true;
		apiThread = new D2Thread(this, handler, use_cipher,
				D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
		apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("package", p);
		apiThread.addParameter("requestType",
				((D2App) getApplicationContext()).requestType);

		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								doLoadContent3(contentId, next_index);
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if (exception)
					((D2App) context.getApplicationContext()).showAlert(context,
							"Exception", message);
				if (_job_success) {
					int cur_index = ((D2App) context.getApplicationContext()).index;
					Episode cur_episode = ((D2App) context.getApplicationContext()).episodes
							.get(cur_index);
					setupBar(cur_episode);
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {
				if (body != null) {
					try {
						JSONObject jsonObject = new JSONObject(body);
						if (!jsonObject.isNull("Contents")) {
							JSONArray array = jsonObject
									.getJSONArray("Contents");
							if (array != null) {
								JSONObject contentsObj = array.getJSONObject(0);
								if (!contentsObj.isNull("schema_Episode")) {
									List<Episode> list = ((D2App) context
											.getApplicationContext()).episodes;
									HashMap<Integer, Episode> map = new HashMap<Integer, Episode>();
									for (int j = 0; j < list.size(); j++) {
										Episode episode = list.get(j);
										map.put(episode.no, episode);
									}

									JSONArray _array = contentsObj
											.getJSONArray("schema_Episode");
									for (int i = 0; i < _array.length(); i++) {
										JSONObject obj = _array
												.getJSONObject(i);
										Episode new_episode = D2Util
												.episodeParse(obj, contentId);
										if (map.containsKey(new_episode.no)) {
											Episode episode = map
													.get(new_episode.no);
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
						((D2App) context.getApplicationContext()).showAlert(
								context, "json Exception", e.toString());
					}
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				String s = (body != null ? message + "\n" + body : message);
				((D2App) context.getApplicationContext()).showAlert(context,
						"Exception", s);
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 즐겨찾기 여부 체크(포함여부 체크)
	void doFavoriteCheck() {
		// Fetches the favourites list and sets favo_check when any entry's index equals the
		// current content. This method only ever sets the flag to true; doFavoriteContentData
		// flips it.
		final int contentId = ((D2App) context.getApplicationContext()).contentId;
		boolean use_cipher = true;
		D2Thread apiThread = new D2Thread(this, handler, use_cipher,
				D2Thread.HttpMethod.GET, "/api/Home/FavoriteComics", true);
		if (((D2App) context.getApplicationContext()).isLogined())
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.addParameter("requestType",
				((D2App) getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								progressBar.setVisibility(View.INVISIBLE);
								_cover.setVisibility(View.INVISIBLE);
								doFavoriteCheck();
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if (exception)
					D2Util.debug("error doFavoriteCheck-----" + message);
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {
				if (body != null) {
					try {
						JSONArray array = new JSONArray(body);
						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								Comic comic = D2Util.comicParse(obj);
								if (contentId == comic.index) {
									favo_check = true;
								}
							}
							ImageView btn_favo = (ImageView) findViewById(R.id.btn_favo);
							if (favo_check) {
								btn_favo.setImageResource(R.drawable.view_ico_favori_on);
							} else {
								btn_favo.setImageResource(R.drawable.view_ico_favori);
							}
						}
					} catch (JSONException e) {
						D2Util.debug("json Exception doFavoriteCheck-----"
								+ e.toString());
					}
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				switch (returnCode) {
				case 37:
					break;
				default:
					String s = (body != null ? message + "\n" + body : message);
					D2Util.debug("error doFavoriteCheck-----" + s);
					break;
				}
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);

	}

	// 즐겨찾기 추가/삭제
	void doFavoriteContentData() {
		// PATCH toggles the favourite; the body is only checked for valid JSON and the local flag
		// and icon flip on success.
		final int contentId = ((D2App) context.getApplicationContext()).contentId;
		boolean use_cipher = true;
		D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher,
				D2Thread.HttpMethod.PATCH, "/api/My/Favorite", true);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								progressBar.setVisibility(View.INVISIBLE);
								_cover.setVisibility(View.INVISIBLE);
								doFavoriteContentData();
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				if (exception)
					((D2App) context.getApplicationContext()).showAlert(
							context, "Exception", message);
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {
				if (body != null) {
					try {
						// Parsed only so a malformed body raises the JSON alert; the result is
						// discarded.
						new JSONObject(body);
					} catch (JSONException e) {
						((D2App) context.getApplicationContext()).showAlert(
								context, "json Exception", e.toString());
					}
				}
				ImageView btn_favo = (ImageView) findViewById(R.id.btn_favo);
				if (favo_check) {
					favo_check = false;
					btn_favo.setImageResource(R.drawable.view_ico_favori);
				} else {
					favo_check = true;
					btn_favo.setImageResource(R.drawable.view_ico_favori_on);
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				String s = (body != null ? message + "\n" + body : message);
				((D2App) context.getApplicationContext()).showAlert(context,
						"Exception", s);
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 대기무료권 사용 여부 조회-------------------------------------------------------

	void doSettingWaitingFreeTicket(final Runnable positive,
			final Runnable nagative) {
		// First of two steps before offering a waiting-free ticket: TICKET_IS_USE sets ticketCheck
		// to 0 or 1 and TICKET_TIME sets ticketTime, then doShowFreeDay runs with the same
		// runnables. Bad JSON or a failed request posts nagative; a null body posts neither.
		boolean use_cipher = true;
		final int contentId = ((D2App) context.getApplicationContext()).contentId;
		D2Thread apiThread = new D2Thread(this, handler, use_cipher,
				D2Thread.HttpMethod.GET,
				"/api/ComicsList/SettingWaitingFreeTicket", true);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));

		if (((D2App) context.getApplicationContext()).isLogined())
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.addParameter("requestType",
				((D2App) getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								progressBar.setVisibility(View.INVISIBLE);
								_cover.setVisibility(View.INVISIBLE);
								doSettingWaitingFreeTicket(positive, nagative);
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if (exception)
					D2Util.debug("error doSettingWaitingFreeTicket-----"
							+ message);
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {

				D2Util.debug("onSuccess doSettingWaitingFreeTicket-----"
						+ returnCode + "/" + message + "/" + body + "/");
				try {
					if (body != null) {
						JSONObject obj = new JSONObject(body);

						if (!obj.isNull("TICKET_IS_USE")) {
							if (obj.optString("TICKET_IS_USE").equalsIgnoreCase(
									"0")) {
								D2Util.debug("doSettingWaitingFreeTicket - 티켓미사용");
								ticketCheck = 0;

							} else if (obj.optString("TICKET_IS_USE")
									.equalsIgnoreCase("1")) {
								D2Util.debug("doSettingWaitingFreeTicket - 티켓사용");
								ticketCheck = 1;

							}
						}

						// ticketTime falls back to -1 when the key is missing.
						ticketTime = obj.optInt("TICKET_TIME", -1);
						doShowFreeDay(positive, nagative);
					}
				} catch (JSONException e) {
					D2Util.debug("json Exception doUseWaitingFreeTicket-----"
							+ e.toString());
					handler.post(nagative);
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				String s = (body != null ? message + "\n" + body : message);
				D2Util.debug("error doSettingWaitingFreeTicket-----" + s);
				handler.post(nagative);
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 기다무 표시
	void doShowFreeDay(final Runnable positive, final Runnable nagative) {
		// Turns the ticket state into freeTime in ms: with the ticket unused, ticketTime seconds
		// times 1000; with it used, CURRENT_DATETIME minus COMICS_START_DATE. Then positive is
		// posted; any other ticketCheck, bad JSON or failure posts nagative.
		boolean use_cipher = true;
		final int contentId = ((D2App) context.getApplicationContext()).contentId;
		D2Thread apiThread = new D2Thread(this, handler, use_cipher,
				D2Thread.HttpMethod.GET, "/api/ComicsList/ShowFreeDay", true);
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));

		if (((D2App) context.getApplicationContext()).isLogined())
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		apiThread.addParameter("requestType",
				((D2App) getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								progressBar.setVisibility(View.INVISIBLE);
								_cover.setVisibility(View.INVISIBLE);
								doShowFreeDay(positive, nagative);
							}
						});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if (exception)
					D2Util.debug("error doShowFreeDay-----" + message);
			}

			@Override
			public void onSuccess(int returnCode, String message, String body,
					HttpResponse response) {

				D2Util.debug("onSuccess doShowFreeDay-----" + returnCode + "/"
						+ message + "/" + body + "/");
				if (ticketCheck == 0) {
					// Example: ticketTime 3600 gives freeTime 3,600,000 ms.
					freeTime = (ticketTime * 1000);
					handler.post(positive);

				} else if (ticketCheck == 1) {

					if (body != null) {
						try {
							JSONObject obj = new JSONObject(body);
							if (!obj.isNull("COMICS_START_DATE")
									&& !obj.isNull("CURRENT_DATETIME")) {
								try {
									String d1 = obj
											.optString("COMICS_START_DATE");
									String d2 = obj
											.optString("CURRENT_DATETIME");
									// The T between date and time is replaced so the strings match
									// the "yyyy-MM-dd HH:mm:ss" pattern. Example: a start two
									// hours before the current time gives 7,200,000.
									d1 = d1.replace("T", " ");
									d2 = d2.replace("T", " ");
									SimpleDateFormat sdFormat = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									Date comicsStartDate = sdFormat.parse(d1);
									Date currentDateTime = sdFormat.parse(d2);
									freeTime = (currentDateTime.getTime() - comicsStartDate
											.getTime());
									D2Util.debug("doShowFreeDay1 기다무시작시간 - "
											+ sdFormat.format(comicsStartDate)
											+ "/"
											+ (((currentDateTime.getTime() - comicsStartDate
													.getTime()) / 1000)));
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							// positive is posted even when the dates were missing or failed to
							// parse, in which case freeTime keeps its earlier value.
							handler.post(positive);

						} catch (JSONException e) {
							D2Util.debug("json Exception doShowFreeDay-----"
									+ e.toString());
							handler.post(nagative);
						}
					}
				} else {
					handler.post(nagative);
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				String s = (body != null ? message + "\n" + body : message);

				if (returnCode == 39) {
					D2Util.debug("error doShowFreeDay-----" + s);
				}

				handler.post(nagative);
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

    //도비라 대여권 사용 API
    void doUseWaitingFreeTicket(
            final Handler handler, final int nContentId, final Episode _episode,
            final Runnable positive, final Runnable nagative) {

        // PATCH spends the ticket on the episode. Only a RESULT of "UseFreeTicketOK" (any case)
        // posts positive; another RESULT or a failed request posts nagative; a null body, missing
        // RESULT or bad JSON posts nothing.
        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Coupon/UseWaitingFreeTicket", true);
        apiThread.addParameter("comicsIdx", Integer.toString(nContentId));
        apiThread.addParameter("episodeIdx", Integer.toString(_episode.no));
        if (((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);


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
                        doUseWaitingFreeTicket(
                                handler, nContentId, _episode,
                                positive, nagative);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean error, String errorMessage) {
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, String statusMessage, String body, HttpResponse response) {
                D2Util.debug("onSuccess doUseWaitingFreeTicket-----" + statusCode + "/" + statusMessage + "/" + body + "/");
                if (body == null) {
                    return;
                }

                try {
                    JSONObject jsonMainNode = new JSONObject(body);

                    String code;
                    if (!jsonMainNode.isNull("RESULT")) {
                        code = jsonMainNode.optString("RESULT");
                        if (code.equalsIgnoreCase("UseFreeTicketOK")) {
                            handler.post(positive);
                        } else {
                            handler.post(nagative);
                        }
                    }
                } catch (JSONException e) {
                    D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e.toString());
                }
            }

            @Override
            public void onFail(int statusCode, String statusMessage, String body) {
                D2Util.debug("onFail doUseWaitingFreeTicket-----" + statusCode + "/" + statusMessage + "/" + body + "/");
                handler.post(nagative);
            }

        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    //14일 무료권 확인 API
    void doFreeTicket14Days(
            final Runnable positive, final Runnable nagative) {

        // Called after a paid purchase; a null body, missing RESULT, bad JSON or a failed request
        // all post nagative, so each answered request ends in one of the two runnables.
        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/FreeTicket14Days", true);

        apiThread.addParameter("comicsIdx", Integer.toString(((D2App) context.getApplicationContext()).contentId));
        if (((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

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
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                        doFreeTicket14Days(positive, nagative);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean error, String errorMessage) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                if (error) {
                    D2Util.debug("error doFreeTicket14Days-----" + errorMessage);
                }
            }

            @Override
            public void onSuccess(int statusCode, String statusMessage, String body, HttpResponse response) {
                D2Util.debug("onSuccess doFreeTicket14Days-----" + statusCode + "/" + statusMessage + "/" + body + "/");
                if (body == null) {
                    handler.post(nagative);
                    return;
                }

                try {
                    JSONObject jsonMainNode = new JSONObject(body);

                    String d1;
                    if (!jsonMainNode.isNull("RESULT")) {
                        d1 = jsonMainNode.optString("RESULT");
                        D2Util.debug("doFreeTicket14Days/" + d1);
                        // Only a RESULT of "14" posts positive; any other value, or a null
                        // RESULT, posts nagative.
                        if (d1.equalsIgnoreCase("14")) {
                            handler.post(positive);
                        } else {
                            handler.post(nagative);
                        }
                    } else {
                        handler.post(nagative);
                    }
                } catch (JSONException e) {
                    D2Util.debug("json Exception doFreeTicket14Days-----" + e.toString());
                    handler.post(nagative);
                }
            }

            @Override
            public void onFail(final int statusCode, final String statusMessage, final String body) {
                if (statusCode == 39) {
                    String msg = statusMessage;
                    if (body != null) {
                        msg += "\n" + body;
                    }
                    D2Util.debug("error doFreeTicket14Days-----" + msg);
                }
                handler.post(nagative);
            }

        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Thread that downloads an image only to read its dimensions (inJustDecodeBounds), then on the
     * handler's thread stores height/width as the manager's ratio and posts runnable. The weak
     * references let the manager and views be collected during the download; a collected manager
     * just gets no ratio.
     */
    class _DownloadImageInfo extends Thread {
        BitmapFactory.Options options;
        Runnable runnable = null;
        Handler handler;
        private WeakReference imageManagerReference;
        private WeakReference imageViewReference;
        private WeakReference scrollViewReference;

        String url;

        public _DownloadImageInfo(Handler h, String url, ImageManager manager, ScrollView scrollView, ImageView target, Runnable runnable) {
            this.runnable = runnable;
            this.handler = h;
            this.url = url;

            // If active object are GCed, the resource are also to be GCed.
            imageManagerReference = new WeakReference<ImageManager>(manager);
            imageViewReference = new WeakReference<ImageView>(target);
            scrollViewReference = new WeakReference<ScrollView>(scrollView);
        }

        @Override
        public void run() {
            try {
                // Waiting for the semaphore can be interrupted; that only logs, and the download
                // is skipped.
                WebToonViewActivity.this._semaphore.acquire();
                try {
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    URL ulrn = new URL(url);

                    HttpURLConnection con = (HttpURLConnection) ulrn.openConnection();
                    try {
                        InputStream is = con.getInputStream();
                        try {
                            BitmapFactory.decodeStream(is, null, options);
                        } finally {
                            is.close();
                        }
                    } finally {
                        con.disconnect();
                    }

                    D2Util.debug("정주행 download 이미지 사이즈 계산 " + url + " - width:" + options.outWidth + " / height:" + options.outHeight);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final ImageManager manager = (ImageManager) imageManagerReference.get();
                            if (manager != null) {
                                // 이미지의 높이/너비 비율을 매니저에 저장한다
                                float w = options.outWidth;
                                float h = options.outHeight;
                                // Example: a 720 x 2160 image gives ratio 3.0, which
                                // ImageManager.resize turns into a 3240 px height at width 1080.
                                float ratio = h / w;
                                manager.ratio = ratio;
                            }

                            // 크기 계산이 끝나면 콜백을 실행한다.
                            if (runnable != null) handler.post(runnable);
                        }
                    });
                } catch (Exception e) {
                    D2Util.debug("DownloadImage Exception:" + e.getMessage());
                } finally {
                    // Released in finally so a failed download does not block the next probe.
                    WebToonViewActivity.this._semaphore.release();
                }
            } catch (InterruptedException e) {
                D2Util.debug("===================DownloadImageInfo InterruptedException==================");
            }
        }
    }

    class ScrollTask extends TimerTask {
        /**
         * The task to run should be specified in the implementation of the {@code run()}
         * method.
         */
        @Override
        public void run() {
            // Timer callbacks run on the timer's own thread, so the work hops to the UI thread. It
            // cancels the previous animation and animates scrollY from the current position down
            // by scroll_dy over ani_duration. Example: scroll_dy 960 over 3000 ms moves 320 px per
            // second.
            runOnUiThread(new Runnable() {
                public void run() {

                    if (auto_scroll &&
                            _loaded_data &&
                            viewMode == ViewMode.Normal) {
                        int pos = scrollView.getScrollY();

                        if (objectAnimator != null)
                            objectAnimator.cancel();

                        objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", new int[]{pos, pos + scroll_dy}).setDuration(ani_duration);
                        objectAnimator.setInterpolator(new LinearInterpolator());

                        objectAnimator.start();
                    }
                }
            });
        }
    }

    /**
     * Pager adapter over toonitemsH. Each page inflates pager_toon and records its PagerImageView
     * in views for bulk load and clean; destroyItem cleans it and removes it. POSITION_NONE makes
     * notifyDataSetChanged rebuild all pages, which doSetup needs when switching episodes.
     */
    class CustomViewPagerAdapter extends PagerAdapter {

        private Context context;
        LayoutInflater layoutInflater;
        private List<ToonContent> items;
        public List<PagerImageView> views;

        public CustomViewPagerAdapter(Context context, List<ToonContent> items) {
            this.context = context;
            this.items = items;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.views = new ArrayList<PagerImageView>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // instantiateItem returns the inflated root, so the page view is compared with it
            // directly.
            return v == ((RelativeLayout) obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Content content = ((D2App) context.getApplicationContext()).content;
            final View v = layoutInflater.inflate(R.layout.pager_toon, container, false);

            v.setTag(position);

            // 여기서 이미지 준비
            PagerImageView imageView = (PagerImageView) v.findViewById(R.id.imageView);
            RelativeLayout dobiralock = (RelativeLayout) v.findViewById(R.id.dobiraLock);
            dobiralock.setVisibility(View.INVISIBLE);

            views.add(imageView);

            container.addView(v);

            if (items.get(position).url != null) {
                imageView.imageUrl = items.get(position).url;

                // Images load only in pager mode; in strip mode reloadBitmapInPager loads them
                // when the mode switches.
                if (viewMode == ViewMode.Horizontal)
                    imageView.loadImage(viewPager, ((D2App) getApplicationContext()).screenWidth);

                // The lock overlay is stretched over the page when the item is marked and the
                // dobira lock check came back positive.
                if (items.get(position).dobiraLock && dobiraLockCheck) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    dobiralock.setLayoutParams(lp);
                    dobiralock.setVisibility(View.VISIBLE);
                }
            }

            D2Util.debug("instantiateItem:" + position);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            PagerImageView imageView = (PagerImageView) ((RelativeLayout) object).findViewById(R.id.imageView);
            if (imageView != null) {
                imageView.clean();
                views.remove(imageView);
            }

            container.removeView((RelativeLayout) object);
            D2Util.debug("destroyItem:" + position);
        }

        @Override
        public int getItemPosition(Object object) {

            return POSITION_NONE;
        }
    }

    /*************************************************************************************************************************
     *
     * 이미지 매니저
     *
     *************************************************************************************************************************/
    public class ImageManager {
        /**
         * Per-image state for the strip: url, height/width ratio, lock flag, and called, which
         * blocks repeated downloads until clean resets it.
         */
        public String imageUrl;
        public float ratio;
        public boolean lock;
        public boolean back_run;
        public boolean called;
        public int episode_index;
        public ImageView imageView;

        public ImageManager(ImageView imageView, String url, int idx) {
            // This form sets lock and back_run to false; the four-argument form takes lock from
            // its argument and leaves back_run at Java's default false.
            this.lock = false;
            this.back_run = false;

            this.episode_index = idx;
            this.imageUrl = url;
            this.imageView = imageView;
            this.called = false;

            ratio = 0;
        }

        public ImageManager(ImageView imageView, String url, int idx, boolean lock) {
            this.episode_index = idx;
            this.imageUrl = url;
            this.imageView = imageView;
            this.called = false;

            ratio = 0;
            this.lock = lock;
        }

        public void resize(int width) {
            // Does nothing while ratio is 0, meaning unknown. Example: ratio 1.5 at width 1080
            // sets the height to 1620.
            if (ratio == 0) return;

            int height = (int) (ratio * width);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    height);

            imageView.setLayoutParams(param);
        }

        public int getHeight(int width) {
            // Returns 0 while the ratio is unknown, so callers can tell a measured height from a
            // missing one.
            int height = 0;

            if (ratio != 0) {
                height = (int) (ratio * width);
            }

            return height;
        }

        public void checkVisibleInScrollView(Rect scrollBound) {
            // The passed rect is overwritten with the view's visible part by getLocalVisibleRect.
            if (imageView.getLocalVisibleRect(scrollBound)) {
                loadImage();
            } else {
                clean();
            }
        }

        void clean() {
            // Resetting called lets the next loadImage download again after the bitmap is gone.
            called = false;

            // 이미지 회수
            Drawable draw = imageView.getDrawable();
            if (draw != null && draw instanceof BitmapDrawable) {
                // The bitmap is detached from the view before recycling so the view never draws a
                // recycled bitmap.
                imageView.setImageBitmap(null);
                Bitmap b = ((BitmapDrawable) draw).getBitmap();
                if (b != null) {
                    b.recycle();
                }
            }
        }

        public void loadImage() {
            // The third argument is true only when the image is marked locked and the dobira lock
            // check came back positive.
            if (!called) {
                called = true;

                if (lock && dobiraLockCheck) {
                    new DownloadImageTask(this, scrollView, true).execute(imageUrl);
                } else {
                    new DownloadImageTask(this, scrollView, false).execute(imageUrl);
                }
            }
        }

        public void loadImage2() {
            // Like loadImage, but passes a runnable that scrolls the strip to this image's bottom
            // edge, using DownloadImageTask3 and the activity handler.
            if (!called) {
                called = true;

                new DownloadImageTask3(this, new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, imageView.getBottom());
                    }
                }, handler).execute(imageUrl);
            }
        }
    }

    /**
     * Full-screen translucent share sheet with a dimmed background; the icons call this activity's
     * onFacebook, onTwitter and onKakao and the end area dismisses it.
     */
    private class ShareCustomDialog extends Dialog {

        private View.OnClickListener mLeftClickListener;
        private View.OnClickListener mRightClickListener;


        public ShareCustomDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        public ShareCustomDialog(Context context, String title, View.OnClickListener singleListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            this.mLeftClickListener = singleListener;
        }

        public ShareCustomDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lpWindow.dimAmount = 0.8f;
            getWindow().setAttributes(lpWindow);
            setContentView(R.layout.dialog_share);

            ImageView share_rectangle = (ImageView) findViewById(R.id.facebook_share);
            share_rectangle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFacebook();
                }
            });

            ImageView share_rectangle1 = (ImageView) findViewById(R.id.twitter_share);
            share_rectangle1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTwitter();
                }
            });

            ImageView share_rectangle2 = (ImageView) findViewById(R.id.kakaotalk_share);
            share_rectangle2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKakao();
                }
            });

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.share_end);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            int w = ((D2App) getApplicationContext()).screenWidth; // 모바일 스크린 크기
            float h_ratio = 0.475f; // 모바일 스크린 너비대비 높이 비율
            // Example: on a 1080 px screen where 20 dp is 60 px the header image is 1020 x 513.
            int h = (int) (w * h_ratio);
            int dx = (int) D2Util.dipToPixels(context, 20);
            w = w - dx;

            ImageView info_image = (ImageView) findViewById(R.id.info_image);
            ImageViewTag tag = new ImageViewTag();
            info_image.setTag(tag);

            tag.width = w;
            tag.height = h;

            Content content = ((D2App) context.getApplicationContext()).content;
            String url = content.thumbnailD;
            tag.setLoadUrl(url);

            // The image stays invisible until DownloadManager.doDownload handles it with the url
            // and size stored in its tag.
            info_image.setVisibility(View.INVISIBLE);
            DownloadManager.doDownload(handler, url, info_image, false);
        }

        private void setLayout() {
        }

        private void setClickListener(View.OnClickListener left, View.OnClickListener right) {
        }

        private void setContent(String content) {
        }
    }
}
