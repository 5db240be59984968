/*
 * Shows one novel episode in two renderings and moves between episodes under purchase, login and
 * age rules. The two renderings are a vertically scrolled WebView inside a ToonScrollView
 * (ViewMode.Normal) and a paged ViewerWebView (ViewMode.Horizontal). Loading an episode takes two
 * GET requests to the episode view endpoint: doLoadContent fills novelitems with viewType 1, then
 * its completion starts doLoadContent2, which fills novelitemsH with viewType 0 and calls doSetup;
 * doSetup builds and loads the HTML for both web views. Previous and next navigation (onPrev,
 * onNext, _doLoadContent, onActivityResult) reads and writes the current episode through the
 * application object's episodes list and index, and sends the user to coupon, free-ticket, buy,
 * login or certification flows before any load. Fields shared across all of this hold bar
 * visibility, the auto-scroll Timer and animator, edge-hint flags, and text size and colour
 * indexes persisted in the "NovelViewPreference" preferences.
 */
package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovelViewActivity extends AppCompatActivity implements ViewTail2.TailListener, ViewerWebViewListener, ScreenTapListener {
    //MODE
    enum ViewMode {
        Normal,
        Horizontal
    };

    /*for toon*/
    ToonScrollView scrollView;
    /**
     * Column inside scrollView that holds the scroll-mode webView and the tail view; its bottom
     * edge is used as the total scrollable height when mapping between scroll position and the
     * vertical slider.
     */
    LinearLayout linearLayout;
    /*for novel*/
    WebView webView;
    /*for common*/
    ViewTail2 tail;

    /***** 보여줄 정보 변수 시작 ******/
    String html;
    /**
     * Whole HTML document for the scroll-mode webView, rebuilt on every load: makeStyle starts it
     * with head and style, then innerHTML1, the episode body and innerHTML2 are appended in that
     * order.
     */
    String innerHTML;
    /**
     * Fixed script plus the opening of the body; defines setTextSize and setTextColor so later
     * javascript: URLs can restyle the page without a reload. Its three colour cases must match
     * makeStyle and pageViewString so a reload keeps the same look.
     */
    String innerHTML1;
    /**
     * Closes the div#novel, body and html that innerHTML1 opened.
     */
    String innerHTML2;

	/**
	 * One block of episode content parsed from a bookLink array element; contentType 0 is text and
	 * 1 is an image, and the builders ignore any other value.
	 */
	class NovelContent
	{
		/**
		 * Overwritten by parsing with a default of 0 (text) when contentsType is missing, so the
		 * constructor's default of 1 applies only to an object that is never filled.
		 */
		public int contentType;
		public int viewType;
		/**
		 * Holds sortNum; blocks are rendered in response order, so this value does not change
		 * their order.
		 */
		public int no;
		/**
		 * Text body for contentType 0 and image address for contentType 1; left null when the
		 * response's Contents is null, and the builders then skip the block and still add its
		 * spacing.
		 */
		public String url;
        /**
         * Number of <br /> tags appended after the block in scroll mode; page mode adds these only
         * for text blocks.
         */
        public int spacing;
		
		/**
		 * Defaults used before parsing fills the fields.
		 */
		public NovelContent() 
		{
			this.contentType = 1;
			this.viewType = 1;
			this.no = 0;
			this.url = null;
            this.spacing = 0;
		}
	}

    /**
     * Blocks for the scroll rendering (viewType 1); cleared at the start of doLoadContent and
     * filled by its onSuccess.
     */
    List<NovelContent> novelitems;
    /**
     * Blocks for the paged rendering (viewType 0); cleared at the start of doLoadContent2 and
     * filled by its onSuccess.
     */
    List<NovelContent> novelitemsH;

    /**
     * Set false before a request in doLoadContent3 or _doLoadContent and true by onSuccess once
     * the episode list is merged; onComplete acts only when it is true.
     */
    boolean _job_success;
    /**
     * Full-screen cover shown with progressBar while a network request runs.
     */
    private ImageView _cover;
    /**
     * Second cover shown with progressBar2 while the user moves to another episode or changes text
     * size; the buy, login and load-complete paths each hide it.
     */
    private ImageView _cover2;
    /***** 보여줄 정보 변수 끝 ******/

    Context context;
    /**
     * Paged renderer for Horizontal mode; its tap and swipe events arrive through
     * checkForClickTouchListener and its page events through the ViewerWebViewListener methods.
     */
    ViewerWebView pageWebView;
    /**
     * Panel of extra options (text colour, size, mode); moreShowBar records whether it should come
     * back when the bars are shown again.
     */
    RelativeLayout moreBar;
    /**
     * Spinner that goes with _cover.
     */
    ProgressBar progressBar;
    /**
     * Spinner that goes with _cover2.
     */
    ProgressBar progressBar2;
    /**
     * Auto-scroll speed chooser, opened from toggleScroll in Normal mode.
     */
    RelativeLayout scroll_popup;
    ImageView btnPrev;
    ImageView btnNext;
    /**
     * Bottom bar, shown and hidden together with topBar.
     */
    RelativeLayout bottomBar;
    View topBar;
    /**
     * True after the user opened moreBar with onMoreBar; procBar and hideBar use it to fade
     * moreBar instead of simply hiding it.
     */
    boolean moreShowBar;
    /**
     * One toast with a custom layout reused by showToast, so a new hint replaces the text of the
     * previous one; doLoadContent cancels it when a new episode starts loading.
     */
    static Toast scroll_toast;

    private SNSManager snsManager;

    /**
     * Request code for the login screen; other calls pass the literal 77 directly, so this value
     * and those literals must stay equal for onActivityResult to route results.
     */
    final int loginRequestCode = 77;
    /**
     * Request code for certification; doCertification and onActivityResult use the literal 88,
     * which must match.
     */
    final int certificationRequestCode = 88;

    /**
     * Intent extra "caller"; when it is null, onHome opens the detail screen after finishing this
     * one.
     */
    String caller = null;
    /**
     * Container of the horizontal page slider seekBar and its "page/total" label seekText.
     */
    RelativeLayout seek_ui;
    /**
     * Vertical 0-100 slider for Normal mode; onScrollChanged sets it from the scroll position and
     * its listener scrolls the view back.
     */
    VerticalSeekBar vSeekBar;
    NanumBarunGothicTextView seekText;
    SeekBar seekBar;
    RelativeLayout main_container;
    RelativeLayout guideView;
    View pagingGuide;
    TextView toastTextView;
    /**
     * Turns raw touches on pageWebView into onTapScreeen and onSwipeScreen calls, using the
     * GestureDetector built in onCreate.
     */
    CheckForClickTouchListener checkForClickTouchListener;
    /**
     * Main-thread handler created in onCreate; used for delayed hides, for work posted from
     * animation ends, and to run the positive/negative Runnables of the free-ticket requests.
     */
    private Handler handler;
    /**
     * True while the top and bottom bars are shown; fade-out callbacks check it at animation end
     * so a bar shown again during the 200 ms fade is not hidden.
     */
    boolean showBar;
    /**
     * Screen width in pixels from doSetup; onlyPagingTabScreen splits it into thirds. It is 0
     * until doSetup runs.
     */
    int deviceWidth;
    int deviceHeight;
    /**
     * Taken from the checkRecommend field of the episode view response and flipped by onLike;
     * doSetup uses it to pick the like icon.
     */
    boolean chekcRecommend;
    /**
     * Task most recently scheduled by testStart.
     */
    private TimerTask second;

    /**
     * Auto-scroll timer. A cancelled java.util.Timer cannot schedule again, so every restart
     * (onResume, setScrollSpeed, onScrollChanged) assigns a fresh Timer first.
     */
    Timer timer = new Timer();
    /**
     * True while auto-scroll runs; any touch on scrollView, toggleScroll and toggleViewMode clear
     * it.
     */
    boolean auto_scroll;
    /**
     * When set while auto_scroll is on, onScrollChanged restarts the timer once the scroll has
     * nearly stopped (less than 5 px between changes); every touch-down and setScrollSpeed clear
     * it.
     */
    boolean reserv_timer = false;
    /**
     * Timer task that advances the scroll view once per tick; the timer runs it every 1000 ms and
     * each run animates for 1000 ms, so consecutive runs join into a steady linear crawl.
     */
    class ScrollTask extends TimerTask {
        @Override
        public void run() {
            // Timer tasks run on the timer's own thread, so the animator work is moved to the UI
            // thread, where views and ObjectAnimator must be used.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Nothing moves until the first page has finished loading; auto_scroll off
                    // makes the remaining ticks no-ops until the timer is cancelled.
                    if (auto_scroll && _loaded_data) {
                        int pos = scrollView.getScrollY();

                        // Cancels the previous animation before starting the next so two animators
                        // never write scrollY at once.
                        if (objectAnimator != null) {
                            objectAnimator.cancel();
                        }

                        // Animates from the current position by scroll_dy pixels; with
                        // screenHeight 1920 and speed 3, scroll_dy is 192, so the text moves 192
                        // px per second.
                        objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", pos, pos + scroll_dy).setDuration(1000);
                        objectAnimator.setInterpolator(new LinearInterpolator());
                        objectAnimator.start();
                    }
                }
            });
        }
    }
    /**
     * Animation started by the latest ScrollTask run; touch, pause, toggleScroll and
     * toggleViewMode cancel it.
     */
    ObjectAnimator objectAnimator;

    /**
     * The first onPageFinished of the scroll webView shows no toast; every later finish (another
     * episode or a search rebuild) shows the "moved to" toast with the current titles.
     */
    boolean first = true;
    /**
     * Pixels added per ScrollTask run; setScrollSpeed replaces this initial 100 with a value
     * derived from the screen height.
     */
    int scroll_dy = 100;

    boolean seeked = false;

    /**
     * Screen width in dp from doSetup; pageViewString uses it as the CSS column width, so each
     * column, and each page, is one screen wide.
     */
    int webkit_column_width;
    /**
     * Screen height minus the status bar, in dp, from doSetup; pageViewString fixes the html
     * element to this height so text flows into new columns instead of growing downward.
     */
    int height;
    /**
     * Mirror of the current episode's bookmark flag; toggleBookmark flips it only after the server
     * accepts the change.
     */
    boolean book_mark = false;

    /**
     * Set true only in the webView's onPageFinished and never cleared in this class; it gates
     * onPrev, onNext, auto-scroll, the slider mapping and toggleViewMode.
     */
    private boolean _loaded_data = false;
    /**
     * Set true by a view request's onSuccess once a bookLink array is parsed; doLoadContent2's
     * onComplete runs doSetup only when it is set.
     */
    private boolean need_setup = false;
    /**
     * Latest request started by the load, buy and coupon paths; onDestroy stops only this one,
     * since each of those paths replaces it.
     */
    private D2Thread apiThread = null;

    /**
     * ticketCheck comes from TICKET_IS_USE ("0" gives 0, "1" gives 1) and ticketTime from
     * TICKET_TIME with a default of -1; doShowFreeDay reads both to compute freeTime.
     */
    int ticketTime, ticketCheck;

    /**
     * Font sizes in percent for text_size_index 0 to 16; body_padding gives the body padding in px
     * for the same index, so index 8 means 100% text with 10 px padding.
     */
    int[] text_sizes = {20,30,40,50,60, 70,80,90,100,110, 120,130,140,150,160, 170,180};
    int[] body_padding = {5,6,7,8,8,9,9,10,10,11,12, 13,14,15,16,17,18};
    /**
     * Line heights in percent; only index 5 (160%) is read, by pageViewString.
     */
    int[] LINE_HEIGHT_PERCENTS = {110,120,130,140,150, 160,170,180,190,200,210};

    /**
     * Index into text_sizes and body_padding; onCreate restores it from preferences with 8 as the
     * default, and changeTextSize keeps it within 0 to the last index.
     */
    int text_size_index = 8;
    /**
     * Last vertical position that differed from the previous stored one by more than 50 px.
     */
    int sy=0;

    /**
     * Set when a view request fails with code 53, 58 or 59; doLoadContent2's onComplete then shows
     * the identity-check dialog instead of doSetup.
     */
    boolean need_birthday = false;
    /**
     * Set by changeTextSize so the next onViewerPageLoadComplete skips the paging hint once and
     * clears the flag.
     */
    boolean changeTextSizeCheck;
    AlertDialog buyDialog = null;
    /**
     * State of the "don't show again" checkbox in guide(); it starts checked, so closing without
     * touching it stores false for the guide preference.
     */
    boolean next_invisible_checked;
    /**
     * Milliseconds of waiting time: ticketTime * 1000 when the ticket is unused, otherwise server
     * time minus the start date. _showBuyDialog compares freeTime / 1000 with episode_remain_time
     * in seconds.
     */
    long freeTime;
    /**
     * 1 when onPrev was triggered by pulling down at the top and 2 when onNext was triggered by
     * pulling up at the bottom; any non-zero value makes checkBuy name the episode in its dialog
     * text. doSetup resets it to 0.
     */
    int scrolled = 0;

    /**
     * Armed flags for the scroll-mode edge hints: the first arrival at an edge shows the hint and
     * disarms it, moving more than 150 px away arms it again, and doSetup arms both for each
     * episode.
     */
    boolean show_scroll_guide_prev = false;
    boolean show_scroll_guide_next = false;

    /**
     * Page-mode counterparts used by isFirstPage and isEndPage: the first edge hit shows a hint
     * and disarms, and testStart re-arms both 3 seconds later, so a second hit within that window
     * changes episode.
     */
    boolean show_page_guide_prev = true;
    boolean show_page_guide_next = true;

    /**
     * Set by setupBar when the current episode has a next (or previous) one; the edge hints in
     * onScrollChanged show only then.
     */
    boolean enable_next = false;
    boolean enable_prev = false;

    ViewMode viewMode;

    /**
     * Restarts auto-scroll with a new Timer, since onPause cancelled the old one and a cancelled
     * Timer cannot be reused, then refreshes the favorite icon for a logged-in user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        snsManager.onResume();
        if(auto_scroll) {
            timer = new Timer();
            timer.schedule(new ScrollTask(), 0, 1000);
        }

        if(((D2App)context.getApplicationContext()).isLogined())
            doFavoriteCheck();
    }

    /**
     * True once doFavoriteCheck finds the current content in the user's favorites, or after
     * doFavoriteContentData toggles it on; doFavoriteCheck only ever sets it to true.
     */
    boolean favo_check = false;
    /**
     * Forwards saved state to snsManager so its social login state can be restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        snsManager.onSaveInstanceState(outState);
    }

    /**
     * Stops any running scroll animation and the auto-scroll timer so nothing scrolls while the
     * activity is in the background; auto_scroll stays true so onResume restarts it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(auto_scroll) {
            if (objectAnimator != null) {
                objectAnimator.cancel();
            }
            timer.cancel();
            timer.purge();
        }
        snsManager.onPause();
    }

    /**
     * Releases the tail view once and nulls the field, so the second call from onBackPressed
     * (through finish) or from onDestroy does nothing.
     */
    void doClean() {
        if(tail != null) {
            tail.doClear();
            tail = null;
        }
    }

    /**
     * Clears keep-screen-on, stops the latest request, releases the tail and snsManager, then
     * deletes the cache directory; exceptions during cleanup are swallowed so super.onDestroy
     * still runs.
     */
    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            if(apiThread != null)
                apiThread.doStop();
            doClean();
            snsManager.onDestroy();
        } catch(Exception e) {

        }
        clearApplicationCache(null);
        super.onDestroy();
        D2Util.debug("onDestroy");
    }

    /**
     * Recursively deletes every file under dir, starting from the app cache directory when dir is
     * null; subdirectories are emptied but not removed. A null listing throws inside the try and
     * the error is swallowed.
     */
    private void clearApplicationCache(java.io.File dir){
        if(dir==null)
            dir = getCacheDir();
        if(dir==null)
            return;
        java.io.File[] children = dir.listFiles();
        try{
            for(int i=0;i<children.length;i++)
                if(children[i].isDirectory())
                    clearApplicationCache(children[i]);
                else
                    children[i].delete();
        }
        catch(Exception e){}
    }

    /**
     * Returns RESULT_OK to the caller; the default onBackPressed calls finish(), which is
     * overridden below and calls doClean again.
     */
    public void onBackPressed() {
        doClean();
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Applies the slide-out transition after super.finish, as overridePendingTransition requires.
     */
    public void finish() {
        doClean();
        setResult(RESULT_OK);
        super.finish();
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    /**
     * True for large or xlarge screens; the literal 4 compared here is the value of
     * Configuration.SCREENLAYOUT_SIZE_XLARGE.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Consumes every fling (returns true) and only logs it; the GestureDetector built with it sits
     * inside checkForClickTouchListener.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.e("superdroid", "튕기기");
            return true;
        }
    }

    /**
     * Builds the screen in a fixed order: bail out, window flags, toast, touch wiring, web views,
     * sliders, buttons, search, scroll listeners, bars, then the first content load, which needs
     * the lists, covers and bars created before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the image cache the activity closes with no animation and returns before any
        // view is wired; the rest of the class assumes this check passed.
        if (DownloadManager.getImageCache() == null) {
            super.finish();
            overridePendingTransition(0, 0);
            return;
        }
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        changeTextSizeCheck = false;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            caller = b.getString("caller", null);
        }

        snsManager = new SNSManager(this);
        snsManager.onCreate(savedInstanceState);

        // Horizontal is the starting mode; onViewerPageLoadComplete applies it with
        // toggleViewMode(false) once the paged view has loaded.
        viewMode = ViewMode.Horizontal;
        setContentView(R.layout.activity_novel_view);

        // The toast's text "null" is a placeholder; showToast sets the real message on
        // toastTextView before every show.
        scroll_toast = Toast.makeText(getApplicationContext(), "null", Toast.LENGTH_SHORT);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
        toastTextView = (TextView) layout.findViewById(R.id.text);
        toastTextView.setText("This is a custom toast");
        scroll_toast.setView(layout);

        handler = new Handler();
        context = this;
        first = true;
        auto_scroll = false;
        // Tap chain for the paged view: the GestureDetector and CheckForClickTouchListener report
        // taps and swipes to this activity as ScreenTapListener, which then calls
        // onlyPagingTabScreen or pageSwipeScroll.
        GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
        checkForClickTouchListener = new CheckForClickTouchListener(gestureDetector);
        checkForClickTouchListener.setSceenTapListener(this);

        pageWebView = (ViewerWebView) findViewById(R.id.pageWebView);
        pageWebView.setViewerWebViewListener(this);
        pageWebView.setOnTouchListener(checkForClickTouchListener);

        linearLayout = (LinearLayout) findViewById(R.id.MainLL);
        LayoutInflater layoutInflater = getLayoutInflater();
        // The tail is added to the same column as the webView, so it scrolls with the text and
        // appears after the last line.
        tail = (ViewTail2) layoutInflater.inflate(R.layout.view_tail2, linearLayout, false);
        linearLayout.addView(tail);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());

        WebSettings set = webView.getSettings();
        // JavaScript must be on for the javascript:setTextSize and setTextColor calls to run
        // against the functions in innerHTML1.
        set.setJavaScriptEnabled(true);
        // Replaces the client set above; onPageFinished shows the tail, shows the "moved to" toast
        // after the first load, and sets _loaded_data.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                D2Util.debug("your current url when webpage loading.. finish" + url);
                if (tail != null) {
                    tail.setVisibility(View.VISIBLE);
                }
                // Uses the application's current index, so the toast names the episode that
                // onPrev, onNext or another path has just made current.
                if (first)
                    first = false;
                else {
                    int index = ((D2App) context.getApplicationContext()).index;
                    Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                    showToast(episode.episodeTitle + " " + episode.subTitle + "로 이동되었습니다.", Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 70));
                }

                _loaded_data = true;

            }
        });

        vSeekBar = (VerticalSeekBar) findViewById(R.id.vSeekBar);

        // Vertical slider for Normal mode: the drag start hides bars and cancels a pending hide,
        // and the release scrolls to the chosen fraction and hides the slider 4 seconds later.
        vSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            Runnable hideRunnable = null;
            int _progress;

            @Override
            public void onProgressChanged(SeekBar s, int p, boolean from_user) {
                // Keeps the last progress value for onStopTrackingTouch.
                _progress = p;
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                // Fades moreBar when the user opened it and bars are showing, otherwise hides it
                // without animation.
                if (moreShowBar) {
                    if (showBar) {
                        moreBar.setVisibility(View.INVISIBLE);
                        Animation ani5 = new AlphaAnimation(1.0f, 0.0f);
                        ani5.setDuration(200);
                        moreBar.startAnimation(ani5);
                    }
                } else {
                    moreBar.setVisibility(View.INVISIBLE);
                }
                hideTopBottomBar();
                // Cancels the 4-second hide from the previous drag so the slider stays visible
                // while it is being dragged.
                if (hideRunnable != null) {
                    handler.removeCallbacks(hideRunnable);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                D2Util.debug("====================onStopTrackingTouch:" + _progress);

                // Maps 0-100 to a pixel offset: progress 50 with a column bottom of 10000 px
                // scrolls to y = 5000.
                float r = 0.01f * _progress;
                int y = (int) (linearLayout.getBottom() * r);
                if (y < 0) y = 0;
                scrollView.smoothScrollTo(0, y);


                hideRunnable = new Runnable() {
                    public void run() {
                        hideSeekBar();
                    }
                };
                // Hides the slider 4000 ms after release unless another drag cancels the Runnable
                // first.
                handler.postDelayed(hideRunnable, 4000);
            }

        });

        // Both stay 0 when the application has no episode list; that branch shows an alert and
        // finishes.
        int contentId = 0, no = 0;
        if (((D2App) context.getApplicationContext()).episodes != null) {
            int index = ((D2App) context.getApplicationContext()).index;
            contentId = ((D2App) context.getApplicationContext()).contentId;
            Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

            no = episode.no;
            TextView title = (TextView) findViewById(R.id.Title);
            title.setText(episode.episodeTitle);
            TextView title1 = (TextView) findViewById(R.id.No);
            title1.setText(episode.subTitle);

            // Sets the bookmark icon from the stored episode before any network data arrives;
            // setupBar repeats this after each load.
            book_mark = episode.bookmark;
            ImageView imageView = (ImageView) findViewById(R.id.bookmark);
            if (book_mark)
                imageView.setImageResource(R.drawable.view_ico_bookmark_on);
            else
                imageView.setImageResource(R.drawable.view_ico_bookmark);

        } else {
            ((D2App) context.getApplicationContext()).showAlert(this, "NevelViewActivity",
                    "개발자에게 Activity 호출시 Bundle을 잘못 넘겼다고 알려주세요!");
            finish();
        }

        seek_ui = (RelativeLayout) findViewById(R.id.SeekUI);
        seek_ui.setVisibility(View.INVISIBLE);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekText = (NanumBarunGothicTextView) findViewById(R.id.pos);


        // Text size and colour are kept in the "NovelViewPreference" file under text_size_index
        // and text_color_index; makeStyle, pageViewString and the change methods read and write
        // the same keys.
        SharedPreferences prefs = getSharedPreferences("NovelViewPreference", MODE_PRIVATE);
        text_size_index = prefs.getInt("text_size_index", 8);


        // Script block: setTextSize sets font size and padding on the body, and setTextColor sets
        // the body background and the colour of div#novel for indexes 0, 1 and 2.
        innerHTML1 = "<script language=\"JavaScript\">";
        innerHTML1 += "    function setTextSize(size, pad) {";
        innerHTML1 += "          document.body.style.fontSize = size;";
        innerHTML1 += "          document.body.style.padding = pad;";
        innerHTML1 += "    }";
        innerHTML1 += "    function setTextColor(index) {";
        innerHTML1 += "        var p = document.getElementById('novel');";
        innerHTML1 += "        if(index==0){";
        innerHTML1 += "          document.body.style.backgroundColor = \"#ffffff\";";
        innerHTML1 += "          p.style.color = \"#000000\";";
        innerHTML1 += "        }";
        innerHTML1 += "        else if(index==1){";
        innerHTML1 += "          document.body.style.backgroundColor = \"#c9c2ba\";";
        innerHTML1 += "          p.style.color = \"#000000\";";
        innerHTML1 += "        }";
        innerHTML1 += "        else if(index==2){";
        innerHTML1 += "          document.body.style.backgroundColor = \"#000000\";";
        innerHTML1 += "          p.style.color = \"#ffffff\";";
        innerHTML1 += "        }";
        innerHTML1 += "    }";
        innerHTML1 += "</script>";
        innerHTML1 += "</head><BODY><div id=\"novel\">";

        innerHTML2 = "</div></BODY></HTML>";

        // Paging hint image, shown briefly by guide3 after each page-mode load.
        pagingGuide = findViewById(R.id.paging_guide);
        pagingGuide.setVisibility(View.INVISIBLE);


        // Back arrow goes through onHome, which may open the detail screen.
        ImageView btn = (ImageView) findViewById(R.id.NaviBack);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                onHome();
            }
        });

        // Close button only hides the speed chooser; auto-scroll starts from one of the speed
        // buttons.
        scroll_popup = (RelativeLayout) findViewById(R.id.scroll_popup);
        btn = (ImageView) findViewById(R.id.close_popup);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                scroll_popup.setVisibility(View.INVISIBLE);
            }
        });


        // Speed 2 sets scroll_dy to one unit (screenHeight / 20) per second and speed 3 to two
        // units.
        NanumBarunGothicTextView speed_btn = (NanumBarunGothicTextView) findViewById(R.id.speed2);
        speed_btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                setScrollSpeed(2);
            }
        });
        NanumBarunGothicTextView speed_btn1 = (NanumBarunGothicTextView) findViewById(R.id.speed3);
        speed_btn1.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                setScrollSpeed(3);
            }
        });
        scroll_popup.setVisibility(View.INVISIBLE);

        // Bookmark toggling needs a logged-in user; toggleBookmark shows a login dialog otherwise.
        btn = (ImageView) findViewById(R.id.bookmark);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                toggleBookmark();
            }
        });
        btn = (ImageView) findViewById(R.id.btn_more);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                onMoreBar();
            }
        });

        // Next and previous arrows go through the same purchase and permission checks as the edge
        // pull gestures.
        RelativeLayout btn_con = (RelativeLayout) findViewById(R.id.NaviNext_con);
        btn_con.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                onNext();
            }
        });
        btn_con = (RelativeLayout) findViewById(R.id.NaviPrev_con);
        btn_con.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                onPrev();
            }
        });

        btn = (ImageView) findViewById(R.id.btn_like);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                onLike();
            }
        });
        // favo_check is still false here, because doFavoriteCheck runs later from onResume and
        // sets the icon itself when it finishes.
        btn = (ImageView) findViewById(R.id.btn_favo);
        {
            if (favo_check) {
                btn.setImageResource(R.drawable.view_ico_favori_on);
            } else {
                btn.setImageResource(R.drawable.view_ico_favori);
            }


        }

        // A logged-in user toggles the favorite on the server; others get a login dialog, whose
        // result (code 77 with no episode_index) makes onActivityResult refresh the episode data
        // through doLoadContent3.
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                if (((D2App) context.getApplicationContext()).isLogined()) {
                    doFavoriteContentData();
                } else {
                    CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener() {
                        @Override
                        public void onPositive() {
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivityForResult(i, 77);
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
            }
        });
        // Opens the share dialog, whose buttons call onFacebook, onTwitter and onKakao on this
        // activity.
        btn = (ImageView) findViewById(R.id.btn_share);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                ShareCustomDialog dialog = new ShareCustomDialog(context);
                dialog.show();
            }
        });

        // Flips the mode and applies it; toggleViewMode(true) swaps the visible renderer only once
        // data has loaded, and hides seek_ui again when the new mode is Normal.
        btn = (ImageView) findViewById(R.id.read_horizon);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                if (viewMode == ViewMode.Horizontal) {
                    viewMode = ViewMode.Normal;
                    seek_ui.setVisibility(View.VISIBLE);
                } else {
                    viewMode = ViewMode.Horizontal;
                }
                toggleViewMode(true);
            }
        });


        // Colour indexes 0, 1 and 2 match the cases in innerHTML1, makeStyle and pageViewString.
        btn = (ImageView) findViewById(R.id.text_color_01);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                changeTextColor(0);
            }
        });
        btn = (ImageView) findViewById(R.id.text_color_02);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                changeTextColor(1);
            }
        });
        btn = (ImageView) findViewById(R.id.text_color_03);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                changeTextColor(2);
            }
        });
        // Steps text_size_index by one; changeTextSize clamps it to the table range.
        btn = (ImageView) findViewById(R.id.text_size_down);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                changeTextSize(-1);
            }
        });
        btn = (ImageView) findViewById(R.id.text_size_up);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                changeTextSize(1);
            }
        });


        // Search popup: onComplete rebuilds the scroll-mode page from novelitems with matches
        // highlighted, and onCancel only closes the popup and keyboard.
        NovelTextSearch novel_text_search = (NovelTextSearch) findViewById(R.id.search_popup);
        novel_text_search.setup(new NovelTextSearch.NovelTextSearchListener() {

            @Override
            public void onComplete(EditText et, View lay, String search_txt) {
                InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                immhide.hideSoftInputFromWindow(et.getWindowToken(), 0);
                lay.setVisibility(View.INVISIBLE);
                boolean find = false;

                String search = search_txt;
                // makeStyle resets innerHTML to a fresh head, so repeated searches do not
                // accumulate earlier content.
                makeStyle();
                innerHTML += innerHTML1;
                html = "";
                // Rebuild the page, highlighting every match of the search text in red
                for (int i = 0; i < novelitems.size(); i++) {
                    NovelContent novel = novelitems.get(i);
                    if (novel.contentType == 0) {
                        // Splits on the literal search text (Pattern.quote turns off regex
                        // meaning) with limit -1 so trailing empty pieces remain; "abcab" split on
                        // "ab" gives ["", "c", ""], so two highlights are inserted.
                        String[] array = (novel.url != null ? novel.url : "").split(Pattern.quote(search), -1);
                        int len = array.length;
                        // A single piece means no match in this block, so the text is appended
                        // unchanged.
                        if (len == 1)
                            html += array[0];
                        else {
                            find = true;
                            for (int j = 0; j < len; j++) {
                                html += array[j];
                                // A highlight goes between pieces only, so n pieces get n - 1
                                // highlights.
                                if (j < len - 1)
                                    html += "<font color=\"red\">" + TextUtils.htmlEncode(search) + "</font>";
                            }
                        }
                        if (novel.spacing > 0) {
                            for (int j = 0; j < novel.spacing; j++) {
                                html += "<br />";
                            }
                        }
                    } else if (novel.contentType == 1) {
                        // Images keep their address as received and fill the page width.
                        if (novel.url != null)
                            html += "<IMG SRC=\"" + novel.url + "\" width='100%'>";
                        if (novel.spacing > 0) {
                            for (int j = 0; j < novel.spacing; j++) {
                                html += "<br />";
                            }
                        }
                    }
                }
                // Every line break becomes a break followed by three non-breaking spaces,
                // indenting the next line.
                innerHTML += html.replaceAll("(\r\n|\n)", "<br />&nbsp;&nbsp;&nbsp;");
                innerHTML += innerHTML2;

                // Loading new data fires onPageFinished again, and since first is already false,
                // the "moved to" toast appears after a search too.
                webView.loadDataWithBaseURL("", innerHTML, "text/html", "UTF-8", "");
                // The alert shows when no text block contained the search text; the highlighted
                // page is loaded either way.
                if (!find) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("검색");
                    alert.setMessage("\"" + search_txt + "\"의 검색 결과가 없습니다.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            }

            // Hides the keyboard using the field's window token and closes the popup without
            // changing the page.
            @Override
            public void onCancel(EditText et, View lay) {
                InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                immhide.hideSoftInputFromWindow(et.getWindowToken(), 0);
                lay.setVisibility(View.INVISIBLE);

            }
        });
        novel_text_search.setVisibility(View.INVISIBLE);

        // Both lists must exist before doLoadContent below, because it clears novelitems and its
        // callbacks fill both lists.
        novelitems = new ArrayList<NovelContent>();
        novelitemsH = new ArrayList<NovelContent>();

        // Touch handling on the scroll view: a tap toggles the bars, a drag hides them, and a long
        // pull past the top or bottom edge changes episode. Returning false lets the scroll view
        // still scroll.
        scrollView = (ToonScrollView) findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            float _sy;
            // Pull threshold of a quarter of the screen height; with screenHeight 1920, d is 480
            // px.
            int d = ((D2App)getApplicationContext()).screenHeight/4;
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // Masked action codes 0, 2 and 1 are MotionEvent.ACTION_DOWN, ACTION_MOVE and
                // ACTION_UP.
                if (ev.getActionMasked() == 0) // ACTION_DOWN
                {
                    D2Util.debug("scrollView ACTION_DOWN  ---  d:"+d);

                    // Any touch stops auto-scroll: flags off, animation and timer cancelled,
                    // screen allowed to sleep again.
                    reserv_timer=false;
                    if (auto_scroll) {
                        auto_scroll = false;
                        if (objectAnimator != null)
                            objectAnimator.cancel();

                        timer.cancel();
                        timer.purge();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    // Y of the first pointer at touch-down; ACTION_UP compares against it.
                    _sy = ev.getY(0);

                } else if (ev.getActionMasked() == 2) // ACTION_MOVE
                {
                    D2Util.debug("scrollView ACTION_MOVE");

                } else if (ev.getActionMasked() == 1) // ACTION_UP
                {
                    D2Util.debug("scrollView ACTION_UP");
                    // Under 10 px of movement counts as a tap and toggles the bars; over 50 px
                    // counts as a drag and hides the bars and slider.
                    float dy = Math.abs(ev.getY(0)-_sy);
                    if(dy<10){
                        procBar();
                    }
                    if(dy>50){
                        hideBar();
                        hideSeekBar();
                        if(auto_scroll)
                            reserv_timer = true;
                    }
                    // Signed movement: positive means the finger moved down, which pulls content
                    // down from the top edge.
                    dy =ev.getY(0) - _sy;


                    D2Util.debug("========================dy:"+dy+"/sy:"+_sy+"/d:"+d);

                    // Pulling down more than d while already at the top goes back: down at 300 and
                    // up at 900 gives dy 600 > 480, so with scrollY 0 onPrev runs with scrolled =
                    // 1.
                    if(dy>d){
                        if(scrollView.getScrollY()==0) {
                            scrolled = 1;
                            onPrev();
                        }
                    }else if(dy<-d){
                        View view2 = scrollView.getChildAt(0);
                        // Counts as the bottom when the content's bottom is within 10 px of the
                        // viewport's bottom; pulling up more than d there calls onNext with
                        // scrolled = 2.
                        if(view2.getBottom()-(scrollView.getHeight()+scrollView.getScrollY()) <= 10){
                            scrolled = 2;
                            onNext();
                        }
                    }

                }
                return false;
            }

        });
        // After load, keeps the vertical slider in step with the scroll position, restarts a
        // reserved auto-scroll, and shows one-time hints near the episode edges.
        scrollView.setScrollViewListener(new ToonScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ToonScrollView scroll_view, int x, int y, int oldx, int oldy) {
                if (_loaded_data) {
                    // Fraction of the scrollable range: column bottom 5000, viewport 1000 and y
                    // 2000 give r = 0.5, so the slider shows 50.
                    float r = (float) y / (float) (linearLayout.getBottom() - scroll_view.getHeight());
                    vSeekBar.setProgress((int) (100 * r));
                    D2Util.debug("스크롤" + (int) (100 * r) + "/" + r + "/" + (float) y + "/" + (float) linearLayout.getBottom() + "/" + scroll_view.getHeight() + "/" + y);

                    if (Math.abs(sy - y) > 50)
                        sy = y;
                    // A reserved restart waits until the scroll has nearly stopped, then schedules
                    // a new timer with a 100 ms first delay.
                    if (auto_scroll && reserv_timer && Math.abs(y - oldy) < 5) {
                        reserv_timer = false;
                        timer = new Timer();
                        timer.schedule(new ScrollTask(), 100, 1000);
                    }

                    if (enable_next) {
                        // Space left below the viewport: 30 px or less shows the "scroll once more
                        // for the next episode" hint once, and more than 150 px arms it again.
                        int diff = linearLayout.getBottom() - (scroll_view.getHeight() + y);
                        if (diff <= 30) {
                            if (show_scroll_guide_next) {
                                show_scroll_guide_next = false;
                                showToast("한 번 더 스크롤시 다음 작품으로 이동합니다.", Gravity.BOTTOM, 0, (int) D2Util.dipToPixels(context, 100));
                            }
                        } else if (diff > 150 && !show_scroll_guide_next) {
                            show_scroll_guide_next = true;
                        }
                    }
                    if (enable_prev) {
                        // Within 10 px of the top while still moving upward shows the "previous
                        // episode" hint once; more than 150 px down arms it again.
                        if (y < 10 && (oldy - y) > 0) {
                            if (show_scroll_guide_prev) {
                                show_scroll_guide_prev = false;
                                showToast("한 번 더 스크롤시 이전 작품으로 이동합니다.", Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 70));
                            }
                        } else if (y > 150 && !show_scroll_guide_prev) {
                            show_scroll_guide_prev = true;
                        }
                    }
                }
            }
        });
        // Must run after seek_ui and vSeekBar are assigned, since it hides them; it also assigns
        // topBar, bottomBar and moreBar, which later code uses.
        setupTouchProc();

        // Both covers stay visible until the first load finishes; doSetup's pageViewString hides
        // the first and onViewerPageLoadComplete hides the second.
        _cover = (ImageView) findViewById(R.id.Cover);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        _cover2 = (ImageView) findViewById(R.id.Cover2);
        progressBar2 = (ProgressBar) findViewById(R.id.loading2);
        progressBar2.setVisibility(View.VISIBLE);
        _cover2.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        // Starts the two-request load; doSetup fills both web views when the second request
        // finishes.
        doLoadContent(contentId, no);

        // Consuming long clicks, and turning long-click off, keeps the scroll webView from
        // offering text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true; //disable long click listener
            }
        });
        webView.setLongClickable(false);

    }

    /**
     * Shows a one-time guide overlay with the bars visible, unless the stored
     * "detail_guide_novel_view" flag in the "Guide" preferences is false. Requires topBar and
     * bottomBar from setupTouchProc.
     */
    void guide() {
        boolean visible = getSharedPreferences("Guide", 0).getBoolean("detail_guide_novel_view", true);
        if(visible == true) {
            // Starts checked to match the checkbox image, so closing without touching it hides the
            // guide next time.
            next_invisible_checked = true;

            guideView = (RelativeLayout) ((LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.guide_view_novel, null, false);

            // Each tap flips the flag and swaps the checkbox image to match.
            ImageView check = (ImageView) guideView.findViewById(R.id.checkVisible);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next_invisible_checked = !next_invisible_checked;
                    ImageView check = (ImageView) guideView.findViewById(R.id.checkVisible);
                    if(next_invisible_checked) {
                        check.setImageResource(R.drawable.checkboxon);
                    } else {
                        check.setImageResource(R.drawable.checkboxoff);
                    }
                }
            });

            ImageView btnClose = (ImageView) guideView.findViewById(R.id.btn_close_guide);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fades the overlay out over 500 ms, then saves the choice and removes the
                    // view; removal is posted to the handler so it happens after the animation
                    // callback returns.
                    Animation ani = new AlphaAnimation(1, 0);
                    ani.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation disc) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation disc) {
                        }

                        @Override
                        public void onAnimationEnd(Animation disc) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // don't show next time
                                    SharedPreferences prefs = getSharedPreferences("Guide", 0);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    // Stores false (do not show again) when checked and true
                                    // otherwise.
                                    if(next_invisible_checked == true) {
                                        edit.putBoolean("detail_guide_novel_view", false);
                                    } else {
                                        edit.putBoolean("detail_guide_novel_view", true);
                                    }
                                    edit.commit();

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

            // The overlay is added to the root container above the content; the close handler
            // removes it from the same container.
            main_container = (RelativeLayout) findViewById(R.id.main);
            main_container.addView(guideView);

            Animation fadeInGuide = new AlphaAnimation(0, 1);
            fadeInGuide.setDuration(500);
            this.guideView.startAnimation(fadeInGuide);

            // Shows both bars with a 500 ms fade-in and sets showBar so the next tap or drag hides
            // them.
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            showBar = true;

            Animation fadeInTopBar = new AlphaAnimation(0, 1);
            Animation fadeInBottomBar = new AlphaAnimation(0, 1);
            fadeInTopBar.setDuration(500);
            fadeInBottomBar.setDuration(500);
            topBar.startAnimation(fadeInTopBar);
            bottomBar.startAnimation(fadeInBottomBar);
        }
    }

    /**
     * Shows the paging hint image, waits 1500 ms, fades it over 500 ms, then hides it; the hide is
     * posted because it runs from an animation callback.
     */
    void guide3() {
        pagingGuide.setVisibility(View.VISIBLE);
        Animation ani = new AlphaAnimation(1, 0);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation disc) {
            }

            @Override
            public void onAnimationRepeat(Animation disc) {
            }

            @Override
            public void onAnimationEnd(Animation disc) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pagingGuide.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        ani.setDuration(500);
        handler.postDelayed(new Runnable() {
            public void run() {
                pagingGuide.startAnimation(ani);
            }
        }, 1500);
    }

    /**
     * Applies colour index 0-2 through JavaScript to the scroll webView, and to the paged view
     * only when the episode's garo_view is 0; otherwise it only hides the second cover. The index
     * is saved so the next page build uses it.
     */
    void changeTextColor(int index) {
        int i = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(i);

        webView.loadUrl("javascript:setTextColor(" + index + ")");
        // With garo_view other than 0, pageViewString uses a white background whatever colour is
        // chosen.
        if(episode.garo_view == 0) {
            pageWebView.loadUrl("javascript:setTextColor(" + index + ")");
        }
        else {
            progressBar2.setVisibility(View.INVISIBLE);
            _cover2.setVisibility(View.INVISIBLE);
        }

        SharedPreferences prefs = getSharedPreferences("NovelViewPreference", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("text_color_index", index);
        edit.commit();
    }

    /**
     * Changes text size by inc steps, clamped to the table, applies it to both renderers and saves
     * it; the second cover stays up until the paged view reports its load is complete.
     */
    void changeTextSize(int inc) {
        progressBar2.setVisibility(View.VISIBLE);
        _cover2.setVisibility(View.VISIBLE);

        // Makes the next onViewerPageLoadComplete skip the paging hint, since the reload comes
        // from a size change and not a new episode.
        changeTextSizeCheck = true;

        text_size_index += inc;

        // Clamps to 0..16: index 16 with inc +1 stays 16, index 0 with inc -1 stays 0.
        if(text_size_index < 0) text_size_index = 0;
        if(text_size_index > (text_sizes.length - 1)) text_size_index = text_sizes.length - 1;

        // Index 8 produces javascript:setTextSize("100%","10px"), which restyles the scroll view
        // without reloading it.
        webView.loadUrl("javascript:setTextSize(\"" + text_sizes[text_size_index] + "%\",\"" + body_padding[text_size_index] + "px\")");

        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
        if(episode.garo_view == 0) {
            pageWebView.loadUrl("javascript:setTextSize(\"" + text_sizes[text_size_index] + "%\",\"" + body_padding[text_size_index] + "px\")");
            // The paged view is rebuilt in full because page breaks depend on font size; the load
            // completion then hides _cover2.
            pageWebView.loadDataWithBaseURL("file:///android_asset/content.html", pageViewString(""), "text/html", "utf-8", "file:///android_asset/");
        }
        else {
            progressBar2.setVisibility(View.INVISIBLE);
            _cover2.setVisibility(View.INVISIBLE);
        }

        // Saved so makeStyle and pageViewString use the same size the next time either builds
        // HTML.
        SharedPreferences prefs = getSharedPreferences("NovelViewPreference", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("text_size_index", text_size_index);
        edit.commit();
    }

    /**
     * Moves to the previous episode once the first page has loaded. It first decides whether the
     * episode needs purchase, login or certification, and otherwise loads it directly.
     */
    void onPrev() {
        progressBar2.setVisibility(View.VISIBLE);
        _cover2.setVisibility(View.VISIBLE);

        // If the first page has not finished loading, nothing happens after the cover is shown.
        if (_loaded_data) {
            int index = ((D2App) context.getApplicationContext()).index;
            Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

            // prev is an index into the application's episodes list, or -1 when this is the first
            // episode.
            int prev = episode.prev;
            if (prev != -1) {
                int contentId = ((D2App) context.getApplicationContext()).contentId;
                // Purchase is needed when the episode is neither rented nor owned, has a non-zero
                // coin price, and is not a d-day episode whose dday has reached 0 or below;
                // check() then handles age, coupons and buying.
                Episode prev_episode = ((D2App) context.getApplicationContext()).episodes.get(prev);

                // 구매를 해야 하는 가 ?
                if (prev_episode.rent == false && prev_episode.got == false
                        && !(prev_episode.priceCoin == 0)
                        && !(prev_episode.set_dday == true && prev_episode.dday <= 0)) {
                    check(contentId, prev);
                } else if (prev_episode.needLogin && !((D2App) getApplicationContext()).isLogined()) {
                    // An episode that needs login, for a logged-out user, goes to the login dialog
                    // with its index, so a successful login continues here through
                    // onActivityResult.
                    _showLoginDialog(prev);
                } else if (prev_episode.age >= 15 && ((D2App) getApplicationContext()).getBirthday() == null) {
                    // An age 15+ episode with no stored birthday needs certification, which itself
                    // needs login.
                    if (((D2App) getApplicationContext()).isLogined()) {
                        doCertification(prev);
                    } else {
                        _showLoginDialog(prev);
                    }
                } else {
                    ((D2App) context.getApplicationContext()).index = prev;
                    // The application's index is written just before loading, because doSetup and
                    // all callbacks find the current episode through it.
                    doLoadContent(contentId, prev_episode.no);
                }
            } else {
                // At the first episode a toast says so and the cover is hidden.
                showToast("첫 화 입니다.", Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 70));
                progressBar2.setVisibility(View.INVISIBLE);
                _cover2.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Finishes this screen, then opens the episode detail screen for the same content when no
     * "caller" extra was given.
     */
    void onHome() {
        finish();

        if (caller == null) {
            final Intent intent = new Intent(this, NovelDetailActivity.class);
            Bundle b = new Bundle();
            b.putInt("contentId", ((D2App) context.getApplicationContext()).contentId);
            intent.putExtras(b);
            startActivity(intent);
            overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
        }
    }

    /**
     * Mirror of onPrev for the next episode: the same purchase, login and certification checks,
     * then a direct load.
     */
    void onNext() {
        progressBar2.setVisibility(View.VISIBLE);
        _cover2.setVisibility(View.VISIBLE);

        if(_loaded_data) {
            int index = ((D2App) context.getApplicationContext()).index;
            Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
            int next = episode.next;
            if (next != -1) {
                int contentId = ((D2App) context.getApplicationContext()).contentId;
                // Same purchase test as in onPrev: not rented, not owned, priced, and not a d-day
                // episode with dday at 0 or below.
                Episode next_episode = ((D2App) context.getApplicationContext()).episodes.get(next);

                // 구매를 해야 하는 가 ?
                if (next_episode.rent == false && next_episode.got == false
                        && !(next_episode.priceCoin == 0)
                        && !(next_episode.set_dday == true && next_episode.dday <= 0)) {
                    check(contentId, next);
                }
                else if(next_episode.needLogin && !((D2App) getApplicationContext()).isLogined()) {
                    _showLoginDialog(next);
                }
                else if(next_episode.age >= 15 && ((D2App) getApplicationContext()).getBirthday()==null) {
                    if(((D2App) getApplicationContext()).isLogined()) {
                        doCertification(next);
                    }else {
                        _showLoginDialog(next);
                    }
                }
                else {
                    ((D2App) context.getApplicationContext()).index = next;
                    doLoadContent(contentId, next_episode.no);
                }
            } else {
                // no more.

                if(((D2App) context.getApplicationContext()).content.complete) {
                    // When there is no next episode, the toast depends on whether the whole
                    // content is marked complete or is still being updated.
                    showToast("최종화입니다.", Gravity.BOTTOM, 0, (int) D2Util.dipToPixels(context, 100));
                }
                else {
                    showToast("업데이트된 마지막 에피소드입니다.", Gravity.BOTTOM, 0, (int) D2Util.dipToPixels(context, 100));
                }

                progressBar2.setVisibility(View.INVISIBLE);
                _cover2.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Gate before paying for the episode at index: requires login, then applies age checks, then
     * offers a matching coupon if there is one, otherwise the buy flow.
     */
    void check(final int contentId, final int index) {
        boolean bannerShow;
        if(((D2App) getApplicationContext()).isLogined()) {
            // Age order: no birthday at 15+ goes to certification; then 19+ and 15+ need the
            // matching access flag on the application, and a refusal only shows an alert.
            final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

            //성인소설 처리
            if(episode.age >= 15 && ((D2App) getApplicationContext()).getBirthday()==null) {
                doCertification(index);
            }else if(episode.age >= 19 && !((D2App) getApplicationContext()).isAceess19()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("알림");
                alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }else if(episode.age >= 15 && !((D2App) getApplicationContext()).isAceess15()) {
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

                //쿠폰처리
                Coupon coupon = ((D2App) getApplicationContext()).couponIdMap.get("" + episode.coupon_id);
                // Coupons are looked up by the episode's coupon_id as a string key, so coupon_id
                // 12 finds key "12".
                if (coupon != null) {
                    // The banner variant of the coupon alert is used in Horizontal mode.
                    if (viewMode == ViewMode.Horizontal) {
                        bannerShow = true;
                    } else {
                        bannerShow = false;
                    }
                    // The first Runnable spends the coupon; the second runs when the user
                    // declines, and continues to the buy dialog only for coupon_type 1.
                    D2Util.showCouponUseBannerAlert(context, handler, coupon, episode.coupon_type, new Runnable() {
                                @Override
                                public void run() {
                                    doUseCoupon(contentId, episode, index);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (episode.coupon_type == 1) {
                                        _showBuyDialog(contentId, index);
                                    }
                                }
                            }, bannerShow, this);
                } else {
                    _showBuyDialog(contentId, index);
                }
            }
        }
        else {
            // A logged-out user gets the login dialog, which carries the episode index for
            // onActivityResult.
            _showLoginDialog(index);
        }
    }

    /**
     * Rents the episode with its coupon (PATCH with isRent "true"). onSuccess updates balances and
     * coupon state and marks the episode rented and owned; onComplete then refreshes the episode
     * list and navigates through _doLoadContent.
     */
    void doUseCoupon(final int contentId, final Episode episode, final int index) {
        D2Thread.HttpMethod httpMethod = D2Thread.HttpMethod.PATCH;
        // Stored in apiThread so onDestroy can stop this request.
        apiThread = new D2Thread(this, handler, true, httpMethod, "/api/Billing/Comics", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(episode.no));
        apiThread.addParameter("isRent", "true");
        apiThread.addParameter("requestType",((D2App)getApplicationContext()).requestType);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String msg) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retrying the network alert repeats the whole request with the same
                        // episode and index.
                        doUseCoupon(contentId, episode, index);
                    }
                });

                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                // onComplete reads episode.rent, which onSuccess sets; when the request failed it
                // stays false, and only the cover is hidden.
                _cover.setVisibility(View.INVISIBLE);

                if(episode.rent) {
                    ((D2App) context.getApplicationContext()).reload_episode = true;
                    _doLoadContent(contentId, index);
                }

                // Transport exceptions are shown as an alert in addition to any earlier handling.
                if(exception==true) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", msg);
                }
            }

            @Override
            public void onSuccess(int returnCode, String responseMessage, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        final JSONObject jsonObject = new JSONObject(body);
                        // Each balance is updated only when present and non-null; optInt supplies
                        // 0 if the value cannot be read as a number.
                        if (!jsonObject.isNull("Coin")) {
                            int coin = jsonObject.optInt("Coin", 0);
                            ((D2App) NovelViewActivity.this.getApplicationContext()).setCoin(coin);
                        }
                        if (!jsonObject.isNull("eventCoin")) {
                            int event_coin = jsonObject.optInt("eventCoin", 0);
                            ((D2App) getApplicationContext()).setEventCoin(event_coin);
                        }
                        if (!jsonObject.isNull("Point")) {
                            int point = jsonObject.optInt("Point", 0);
                            ((D2App) NovelViewActivity.this.getApplicationContext()).setPoint(point);
                        }
                        // ucIdx is the coupon the server actually used; when it differs from the
                        // episode's coupon_id, the episode is updated so later lookups find the
                        // used coupon.
                        if (!jsonObject.isNull("ucIdx")) {
                            int coupon_index = jsonObject.optInt("ucIdx");
                            D2Util.debug("=======ucIdx=======:" + coupon_index);
                            // 사용된 쿠폰이 다르면 에피소드의 쿠폰 id를 갱신
                            if (episode.coupon_id != coupon_index) {
                                D2Util.debug("=======episode.coupon_id=======:" + episode.coupon_id);
                                D2Util.debug("================쿠폰이 만료되거나 해서 다른 쿠폰이 쓰여진 것이다.==================");
                                episode.coupon_id = coupon_index;
                            }
                            // 사용된 쿠폰 표시
                            Coupon coupon = ((D2App) getApplicationContext()).couponIdMap.get("" + coupon_index);
                            // The used coupon is marked in the shared coupon map so other screens
                            // see it as spent.
                            if (coupon != null) {
                                coupon.used = true;
                            }
                        }

                        ((D2App) getApplicationContext()).didChangedCoupon();

                        // Marks the episode so onComplete reloads it and later purchase checks
                        // pass.
                        episode.rent = true;
                        episode.got = true;
                    } catch (JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String responseMessage, String body) {
                // 93 means the coupon was already used and 94 that it expired; other codes show
                // the message with the body appended when there is one.
                switch (returnCode) {
                    case 93: {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);

                        alert.setTitle("안내");
                        alert.setMessage("이미 사용한 쿠폰입니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    }

                    case 94: {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);

                        alert.setTitle("안내");
                        alert.setMessage("유효기간이 지난 쿠폰입니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        break;
                    }

                    default: {
                        String msg = responseMessage;

                        if (body != null) {
                            msg = responseMessage + "\n" + body;
                        }
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", msg);
                        break;
                    }
                }
            }
        });

        // The cover goes up before the request starts; onComplete hides it.
        _cover.setVisibility(View.VISIBLE);
        apiThread.start();
    }

    /**
     * Login prompt tied to one episode: confirming opens login with episode_index and access_age
     * under request code 77, and cancelling only hides the second cover.
     */
    void _showLoginDialog(final int index) {
        final CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.",
                new CustomDialogFragment.CustomDialogFragmentListener() {
                    @Override
                    public void onPositive() {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                        Bundle b = new Bundle();
                        b.putInt("episode_index", index);
                        b.putInt("access_age", episode.age);
                        intent.putExtras(b);
                        progressBar2.setVisibility(View.INVISIBLE);
                        _cover2.setVisibility(View.INVISIBLE);
                        // onActivityResult reads episode_index back from the result and continues
                        // through _doLoadContent for that episode.
                        startActivityForResult(intent, 77);
                    }

                    @Override
                    public void onNegative() {
                        progressBar2.setVisibility(View.INVISIBLE);
                        _cover2.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onDialogBanner(BannerItem banner) {
                    }
                });
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Buy flow for the episode at index. When the episode has waiting time left, it first asks the
     * server about a waiting free ticket and offers it if enough time has passed; every other path
     * ends in checkBuy.
     */
    void _showBuyDialog(final int contentId, final int index) {
        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        if (episode.episode_remain_time > 0) {
            // The first Runnable runs after doShowFreeDay has set freeTime; the second runs when
            // either ticket request fails.
            doSettingWaitingFreeTicket(new Runnable() {
                @Override
                public void run() {
                    // Compares seconds: freeTime 90000000 ms is 90000 s, which meets an
                    // episode_remain_time of 86400, so the free-ticket dialog appears.
                    if (freeTime / 1000 >= episode.episode_remain_time && episode.episode_remain_time > 0) {
                        CustomDialogFragment dialog = CustomDialogFragment.newInstance(viewMode == ViewMode.Horizontal,
                                "구매확인", episode.episodeTitle + "를 기다리면무료 티켓을 차감하여 보시겠습니까?",
                                new CustomDialogFragment.CustomDialogFragmentListener() {
                            @Override
                            public void onPositive() {
                                // Spending the ticket marks the episode rented and owned, makes it
                                // current and loads it; a refusal from the server falls back to
                                // checkBuy.
                                doUseWaitingFreeTicket(handler, contentId, episode, new Runnable() {
                                    @Override
                                    public void run() {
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
                                        checkBuy(episode, contentId, index);
                                    }
                                });

                            }

                            @Override
                            public void onNegative() {
                                // Declining the free ticket still offers a normal purchase.
                                checkBuy(episode, contentId, index);
                            }

                            @Override
                            public void onDialogBanner(BannerItem item) {
                                onBanner(item);
                            }
                        });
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
     * Offers a coin purchase: when coins plus event coins are below the price it offers the coin
     * shop, otherwise it asks for confirmation. Both paths hide the second cover right after
     * showing the dialog.
     */
    void checkBuy(final Episode episode, final int contentId, final int index) {
        int coin = ((D2App) getApplicationContext()).getCoin();
        coin += ((D2App) getApplicationContext()).getEventCoin();

        // Coins 3 plus event coins 2 make 5, which is below a price of 6, so the shop dialog is
        // shown.
        if (coin < episode.priceCoin) {
            String str = "보유한 코인이 부족합니다.\n코인충전하시고 다양한 작품들을 즐겁게 감상하세요~!!";
            // With scrolled non-zero (the move came from a pull gesture) the text names the
            // episode.
            if (scrolled != 0) {
                str = "\"" + episode.episodeTitle + "\"를 소장하시기에 보유한 코인이 부족합니다.\n코인충전하시고 다양한 작품들을 즐겁게 감상하세요~!!";
            }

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

            progressBar2.setVisibility(View.INVISIBLE);
            _cover2.setVisibility(View.INVISIBLE);
        } else {
            String str = "";
            if (scrolled != 0) {
                str = "\"" + episode.episodeTitle + "\"를 ";
            }

            // The confirmation uses the banner style in Horizontal mode; confirming calls
            // doBuyContent, and declining does nothing.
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

    /**
     * Buys the episode for keeps (PATCH with isRent "false"). On success it updates balances,
     * marks the episode owned and current, then loads it, after first requesting the 14-day
     * free-ticket grant when freeTime and ticketCheck match.
     */
    void doBuyContent(final int contentId, final int index) {
        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH,
                "/api/Billing/Comics", false);

        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(episode.no));
        // "false" here is what separates a purchase from the coupon rental in doUseCoupon.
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
            public void onComplete(boolean isException, String body) {
                if (isException) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", body);
                }
            }

            @Override
            public void onSuccess(int statusCode, String body0, String body1, HttpResponse response) {
                // Balances are updated only for keys present in the body; the episode is marked
                // owned even when the body is null.
                if (body1 != null) {
                    try {
                        final JSONObject jsonObject = new JSONObject(body1);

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

                episode.got = true;
                ((D2App)context.getApplicationContext()).index = index;

                progressBar2.setVisibility(View.VISIBLE);
                _cover2.setVisibility(View.VISIBLE);

                // Requests the 14-day grant only when freeTime is exactly 1800000 and ticketCheck
                // is 0; both Runnables then load the episode, the first after an alert about the
                // granted ticket.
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
                // Every failure hides the second cover first; code 47 then shows it again and
                // loads.
                progressBar2.setVisibility(View.INVISIBLE);
                _cover2.setVisibility(View.INVISIBLE);

                switch (statusCode) {
                    // 11 and 38 are session problems (38 opens login), 39 is not enough coins, 37
                    // is an incomplete purchase, and 47 treats the episode as already bought and
                    // loads it.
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
                        // progressBar2 is shown only when showAlert returns false.
                        if (!((D2App) context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!",
                                    "이미 구매한 항목이라고 합니다.")) {
                            progressBar2.setVisibility(View.VISIBLE);
                        }

                        _cover2.setVisibility(View.VISIBLE);
                        doLoadContent(contentId, episode.no);
                        break;
                    default:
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
     * Starts auto-scroll at a speed step: steps 1 and 2 move screenHeight / 20 pixels per second,
     * 3 doubles that and 4 quadruples it; any other value uses the base step.
     */
    void setScrollSpeed(int speed) {
        D2Util.debug("speed:" + speed);
        // With screenHeight 1920 the base step is 96 px, so speed 3 moves 192 px per tick.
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
        // A new Timer is needed because a cancelled one cannot schedule; the first tick runs at
        // once and then every second.
        timer = new Timer();
        timer.schedule(new NovelViewActivity.ScrollTask(), 0, 1000);
        // Keeps the screen on while auto-scroll runs; touch and toggle paths clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Toggles the bars, then either stops auto-scroll or offers the speed chooser; in Horizontal
     * mode it only shows a toast that scroll mode is needed.
     */
    void toggleScroll() {
        procBar();

        if (auto_scroll) {
            auto_scroll = false;

            if (objectAnimator != null) {
                objectAnimator.cancel();
            }

            timer.cancel();
            timer.purge();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (viewMode == ViewMode.Normal) {
                scroll_popup.setVisibility(View.VISIBLE);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "출판모드에서는 지원하지 않습니다.", Toast.LENGTH_SHORT);
                int margin = (int) D2Util.dipToPixels(context, 70);
                toast.setGravity(Gravity.TOP, 0, margin);
                toast.show();
            }
        }
    }

    /**
     * Toggles the current episode's bookmark on the server; the local flag, icon, toast and
     * Episode object change only after the server replies with success.
     */
    void toggleBookmark() {
        if(((D2App)getApplicationContext()).isLogined()) {
            int contentId = ((D2App)context.getApplicationContext()).contentId;
            int index = ((D2App)context.getApplicationContext()).index;
            // Sends the episode number (no), not the list index.
            int no = ((D2App)context.getApplicationContext()).episodes.get(index).no;

            D2Thread apiThread2 = new D2Thread(NovelViewActivity.this, new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/ComicsList/Episode/BookMark",true);
            apiThread2.addParameter("comicsIdx",Integer.toString(contentId));
            apiThread2.addParameter("episodeIdx",Integer.toString(no));
            apiThread2.setCookie(((D2App)getApplicationContext()).getCookie());
            apiThread2.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String msg) {
                    AlertDialog.Builder alert  = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retrying calls toggleBookmark again, which rereads the current
                            // episode.
                            toggleBookmark();
                        }
                    });
                    alert.show();
                }

                @Override
                public void onComplete(boolean is_exception, String e) {
                    if(is_exception) {
                        ((D2App)context.getApplicationContext()).showAlert(context,  "Exception", e);
                    }
                }

                @Override
                public void onSuccess(int code, String resultMessage, String json, HttpResponse response) {
                    // The flag flips locally because the server call is a toggle; the new value is
                    // then written into the Episode so later screens agree.
                    book_mark = !book_mark;

                    ImageView imageView = (ImageView) findViewById(R.id.bookmark);

                    if(book_mark) {
                        imageView.setImageResource(R.drawable.view_ico_bookmark_on);
                        Toast centerToast = Toast.makeText(getApplicationContext(), "북마크가 적용되었습니다.", Toast.LENGTH_SHORT);
                        centerToast.setGravity(Gravity.TOP,  0,  (int)D2Util.dipToPixels(context, 65.0F));  // 뷰어 상탭바 하단에 맞춘다.65dp
                        centerToast.show();
                    } else {
                        imageView.setImageResource(R.drawable.view_ico_bookmark);
                        Toast centerToast = Toast.makeText(getApplicationContext(), "북마크가 해제되었습니다.", Toast.LENGTH_SHORT);
                        centerToast.setGravity(Gravity.TOP,  0,  (int)D2Util.dipToPixels(context, 65.0F));  // 뷰어 상탭바 하단에 맞춘다.65dp
                        centerToast.show();
                    }

                    int index = ((D2App)context.getApplicationContext()).index;
                    Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
                    episode.bookmark = book_mark;
                }

                @Override
                public void onFail(int code, String resultMessage, String json) {
                    // 11 is a missing login, 37 an empty result, 38 an expired session; others
                    // show the message with the body appended.
                    switch (code) {
                        case 11: {
                            ((D2App)context.getApplicationContext()).showAlert(context,  "주의", "개발자에게 함수호출시 로그인이 필요하다고 알려주세요!");
                        }
                        break;

                        case 37: {
                            ((D2App)context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
                        }
                        break;

                        case 38: {
                            ((D2App)context.getApplicationContext()).showAlert(context,"에러 - 세션이 만료되었어요!.", "cookie:" + ((D2App) getApplicationContext()).getCookie());
                        }
                        break;

                        default: {
                            if(json != null) {
                                resultMessage = resultMessage + "\n" + json;
                            }
                            ((D2App)context.getApplicationContext()).showAlert(context,   "에러", resultMessage);
                        }
                        break;
                    }
                }
            });
            apiThread2.start();
        } else {
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.",new CustomDialogFragment.CustomDialogFragmentListener() {
                @Override
                public void onPositive() {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent, 77);
                }

                @Override
                public void onNegative() {
                    // 아무처리도 안함.
                }

                @Override
                public void onDialogBanner(BannerItem bannerItem) {
                    // 배너는 안씀.
                }
            });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Splits the view's text into pieces that each fit 1080 px with the view's paint, joined with
     * "+". A string measuring about 2500 px comes out as three pieces. The view's text must be a
     * String for the cast to succeed.
     */
    private void applyNewLineCharacter(TextView tv) {
        // View 영역에 Text가 다 들어오지 않을 경우,
        Paint paint = tv.getPaint();
        String text = (String) tv.getText();

        int contentWidth = 1080;
        // breakText returns how many characters from the start fit within contentWidth.
        int indexForBreakText = paint.breakText(text, true, contentWidth, null);

        // index 0 부터 지정 length 만큼의 String 값을 리턴
        String substringForBreakText = text.substring(0, indexForBreakText);

        int row = 1;
        // Stops when the last call consumed all remaining characters; otherwise it continues from
        // the cut point.
        while (true) {
            // 다 추출된 경우,
            if (text.length() == indexForBreakText) {
                break;
            }

            // 잘린 index 값 부터 substring 재시작
            text = text.substring(indexForBreakText);
            indexForBreakText = paint.breakText(text, true, contentWidth, null);

            substringForBreakText += "+" + text.substring(0, indexForBreakText);
            row++;
        }
        tv.setText(substringForBreakText);
    }

    /**
     * Reuses the single custom toast; gravity and offsets are set every call, so each hint chooses
     * its own position.
     */
    void showToast(String msg, int g, int xOffset, int yOffset) {
        toastTextView.setText(msg);
        scroll_toast.setGravity(g, xOffset, yOffset);
        scroll_toast.show();
    }

    /**
     * Starts innerHTML with an open head: a web-font import and CSS for background, text colour,
     * font size and padding from the saved colour index and text_size_index. Callers must append
     * innerHTML1, which closes the head.
     */
    void makeStyle() {
        SharedPreferences mPref = getSharedPreferences("NovelViewPreference", 0);
        // Index 0 is black on white, 1 is black on #c9c2ba, 2 is white on black; an unknown index
        // keeps the white and black defaults.
        int text_color_index = mPref.getInt("text_color_index", 0);    // 0 : blk on white, 1: black on org, 2: white on black

        String b_color = "#ffffff";
        String t_color = "#000000";

        switch (text_color_index) {
            case 0 : b_color = "#ffffff"; t_color = "#000000"; break;
            case 1 : b_color = "#c9c2ba"; t_color = "#000000"; break;
            case 2 : b_color = "#000000"; t_color = "#ffffff"; break;
        }

        innerHTML = "<HTML>";
        innerHTML += "<head>";
        innerHTML += "<style type=\"text/css\">";
        innerHTML += "@import url(http://fonts.googleapis.com/earlyaccess/nanumgothic.css);";
        innerHTML += "body {";
        innerHTML += "  background-color: " + b_color + ";";
        innerHTML += "  font-size: " + text_sizes[text_size_index] + "%;";
        innerHTML += "  line-height:1.5em;";
        // Padding follows the size index: index 8 gives font-size 100% and padding 10px.
        innerHTML += "  margin:0px; padding:" + body_padding[text_size_index] + "px;";
        innerHTML += "}";
        innerHTML += "div {";
        innerHTML += "  color: " + t_color + ";";
        innerHTML += "  text-align: justify;";
        innerHTML += "}";
        innerHTML += "img {";
        innerHTML += "  margin:10px 0px;";
        innerHTML += "}";
        innerHTML += "p {";
        innerHTML += "  margin:0px; padding:0px;";
        innerHTML += "}";
        innerHTML += "</style>";
    }

    //뷰포트 계산 방법
    void doSetup(int contentId, int no) {
        // Runs once both episode responses are parsed: it measures the screen, saves the reading
        // position, builds and loads both web views, and refreshes the tail, like count, titles
        // and bars.
        Content content = ((D2App) context.getApplicationContext()).content;

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        // Resets scroll position and slider so a new episode starts at the top.
        scrollView.smoothScrollTo(0,0);
        vSeekBar.setProgress(0);

        /****************************뷰포트계산**************************/
        DisplayMetrics metrics = new DisplayMetrics();

        int status = 0;
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        deviceWidth = metrics.widthPixels;
        deviceHeight = (metrics.heightPixels);
        status = getStatusBarHeight();
        // Height excludes the status bar; on xlarge screens getStatusBarHeight returns 0 and
        // nothing is subtracted.
        deviceHeight = (metrics.heightPixels - status);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts to dp with rounding up: 1080 px at density 3 gives 360 dp, and 1920 - 72 = 1848
        // px gives 616 dp.
        int dipWidth = (int)(Math.ceil(deviceWidth / metrics.density));
        int dipHeight = (int)(Math.ceil(deviceHeight / metrics.density));

        D2Util.debug("deviceWidth:"+deviceWidth + "deviceHeight:" +deviceHeight
                +"dipWidth:"+dipWidth+"dipHeight:"+dipHeight+"dipWidth실제값"+deviceWidth/metrics.density+"dipHeight실제값"+deviceHeight/metrics.density);

        // These dp values set the page size in pageViewString, so they must be computed before it
        // runs.
        height = dipHeight;
        webkit_column_width = dipWidth;

        int index = ((D2App)context.getApplicationContext()).index;
        Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);

        //최신화 처리
        SharedPreferences pref = getSharedPreferences("continue",0);
        // Stores content id, episode number, type 3 and the package flag in the "continue"
        // preferences.
        SharedPreferences.Editor e = pref.edit();
        e.putInt("LastContentsId",contentId);
        e.putInt("LastEpisodeId",no);
        e.putInt("LastContentsType",3);
        e.putBoolean("LastEpisodePackage",episode.isPackage);
        e.commit();

        // makeStyle resets innerHTML, so the document is built from scratch on every load.
        makeStyle();
        innerHTML += innerHTML1;



        // Two non-breaking spaces indent the first paragraph.
        html = "&nbsp;&nbsp;";
        for (int i = 0; i < novelitems.size(); i++) {
            NovelContent nContent = novelitems.get(i);
            if (nContent.contentType == 0) {
                // 텍스트
                if (nContent.url != null) {
                    // Text is HTML-escaped so characters such as < and & in the novel show as text
                    // instead of markup.
                    html += TextUtils.htmlEncode(nContent.url);
                }
                if (nContent.spacing > 0) {
                    // 이미지와 이미지 사이에 여백이 필요하다면
                    for (int j = 0; j < nContent.spacing; j++) {
                        html += "<br />";
                    }
                }
            } else if (nContent.contentType == 1) {
                // 이미지
                if (nContent.url != null) {
                    // The image address is escaped too, so quotes in it cannot close the src
                    // attribute.
                    html += "<IMG SRC=\"" + TextUtils.htmlEncode(nContent.url) + "\" width='100%'>";
                }
                if (nContent.spacing > 0) {
                    // 이미지와 이미지 사이에 여백이 필요하다면
                    for (int j = 0; j < nContent.spacing; j++) {
                        html += "<br />";
                    }
                }
            }
        }

        // Order matters: triple CRLF is replaced before double so it is not split into a double
        // plus a single. "a\r\n\r\nb" becomes "a<br /><br />&nbsp;&nbsp;b".
        html = html.replaceAll("\r\n\r\n\r\n","<br /><br /><br />&nbsp;&nbsp;");
        html = html.replaceAll("\r\n\r\n","<br /><br />&nbsp;&nbsp;");
        // Any remaining single line break becomes a break, a 7 px spacer paragraph and a two-space
        // indent.
        innerHTML += html.replaceAll("(\r\n|\n)","<br /><p style=\"height:7px;\"></p>&nbsp;&nbsp;");
        innerHTML += innerHTML2;

        // Empty base URL: the scroll document loads nothing relative, and its images use full
        // addresses.
        webView.loadDataWithBaseURL("",
                innerHTML, "text/html", "UTF-8", "");
        D2Util.debug("출력innerHTML"+innerHTML);
        D2Util.debug("출력html"+html);
        D2Util.debug("출력innerHTML1"+innerHTML1);
        D2Util.debug("출력innerHTML2."+innerHTML2);

        // The asset base URL lets the paged document's relative viewer.css and script files load
        // from the app's assets.
        pageWebView.loadDataWithBaseURL(
                "file:///android_asset/content.html",   // baseURL
                pageViewString(""),  // data
                "text/html",    // mimeType
                "utf-8",        // encoding
                "file:///android_asset/"    // history URL. null if you don't want to update history.
        );

        //다음편 처리
        if (episode.next == -1) {
            // The tail's next button shows only when a next episode exists; the tail then loads
            // banners for content type 3 and this episode.
            tail.showNextViewButton(false);
        } else {
            tail.showNextViewButton(true);
        }
        tail.setListener(this);
        tail.setContentType(3);
        tail.doLoadBanner(((D2App) getApplicationContext()).requestType, contentId, no);

        // 추천하기
        ImageView imageView = (ImageView)findViewById(R.id.btn_like);
        // chekcRecommend comes from the episode view response parsed just before this.
        if (chekcRecommend) {
            imageView.setImageResource(R.drawable.view_recomm_on);
        } else {
            imageView.setImageResource(R.drawable.view_recomm);
        }
        // 추천수
        TextView like_text = (TextView) findViewById(R.id.like_text);
        // Shows the like count from the stored Episode; onLike updates the same field.
        like_text.setText(Integer.toString(episode.like));


        TextView title = (TextView) findViewById(R.id.Title);
        title.setText(episode.episodeTitle);

        TextView title1 = (TextView) findViewById(R.id.No);
        title1.setText(episode.subTitle);

        LinearLayout title_container = (LinearLayout) findViewById(R.id.title_container);
        // Tapping the title area closes the viewer.
        title_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // setupBar also sets enable_next and enable_prev, which the edge hints use; then the page
        // hint image, scrolled and both scroll hints are reset for the new episode.
        setupBar(episode);
        ((ImageView)pagingGuide).setImageResource(R.drawable.btn_hand_left);
        scrolled = 0;
        show_scroll_guide_next = true;
        show_scroll_guide_prev = true;
    }

    /**
     * Builds the paged document from novelitemsH and returns it; the html element's fixed height
     * and column width make the browser lay the content out as screen-sized columns, one per page.
     * It also hides the main cover as a side effect.
     */
    public String pageViewString(String content) {
        // Reuses the shared html buffer, so doSetup must be done with its own copy before this
        // runs.
        html = "";

        for (int i = 0; i < novelitemsH.size(); i++) {
            NovelContent nContent = novelitemsH.get(i);
            if (nContent.contentType == 0) {
                // 텍스트
                if (nContent.url != null) {
                    // Each text block gets its own 32 px padded box.
                    html +=  "<div style='padding: 32px 32px 32px 32px;'>";
                    html += TextUtils.htmlEncode(nContent.url);
                    html +=  "</div>";
                }
                if (nContent.spacing > 0) {
                    // 이미지와 이미지 사이에 여백이 필요하다면
                    for (int j = 0; j < nContent.spacing; j++) {
                        html += "<br />";
                    }
                }
            } else if (nContent.contentType == 1) {
                // 이미지
                if (nContent.url != null) {
                    // Each image sits in a layer div sized to one screen; the onload script below
                    // centres or scales the image to fit it.
                    html +=  "<div class=\"layer\" width=" +  webkit_column_width + "px height=" +  height + "px>";
                    html +=  "<IMG class=\"imgH\" SRC=\"" + TextUtils.htmlEncode(nContent.url) + "\" width='100%' style='max-width: " + webkit_column_width + "px; height: auto; '>";
                    html +=  "</div>";
                }
                if (nContent.spacing > 0) {
                    // The loop body is empty, so images get no spacing breaks in page mode.
                    for (int j = 0; j < nContent.spacing; j++) {
                    }
                }
            }
        }

        // Same line-break replacement order as in doSetup, so both renderings break lines alike.
        html = html.replaceAll("\r\n\r\n\r\n","<br /><br /><br />&nbsp;&nbsp;");
        html = html.replaceAll("\r\n\r\n","<br /><br />&nbsp;&nbsp;");
        html = html.replaceAll("(\r\n|\n)","<br /><p style=\"height:7px;\"></p>&nbsp;&nbsp;");

        SharedPreferences mPref = getSharedPreferences("NovelViewPreference", 0);
        int text_color_index = mPref.getInt("text_color_index", 0);    // 0 : blk on white, 1: black on org, 2: white on black

        // Colours are ints formatted with %06x below: 0xc9c2ba becomes "c9c2ba" and 0x000000
        // becomes "000000".
        int b_color = 0xffffff;
        int t_color = 0x000000;

        switch (text_color_index) {
            case 0 : b_color = 0xffffff; t_color = 0x000000; break;
            case 1 : b_color = 0xc9c2ba; t_color = 0x000000; break;
            case 2 : b_color = 0x000000; t_color = 0xffffff; break;
        }

        int pos = ((D2App)context.getApplicationContext()).index;
        Episode episode = ((D2App)context.getApplicationContext()).episodes.get(pos);

        // garo_view other than 0 overrides the background with white whatever colour is saved.
        if(episode.garo_view != 0){
            b_color = 0xffffff;
        }


        // With height 616, column width 360 and size index 8 this gives "height: 616px;
        // -webkit-column-width: 360px; ... font-size:100%; line-height:160%"; %% prints a literal
        // percent sign.
        String body = String.format("'margin : 0px; padding: 0px; height: %dpx; -webkit-column-gap: 0px; -webkit-column-width: %dpx; background:#%06x; color:#%06x; " +
                        "font-size:%d%%; line-height:%d%%;'",
                height,     // body screen height
                webkit_column_width,       // body screen width
                b_color,    // body background color
                t_color,    // body text color
                text_sizes[text_size_index],
                LINE_HEIGHT_PERCENTS[5]
        );

        String str = html;

        // Hides the main cover as soon as the HTML is built; the paged view may still be loading.
        progressBar.setVisibility(View.INVISIBLE);
        _cover.setVisibility(View.INVISIBLE);

        return  "<html style="+body+"><head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>\n" +
                "<link href='./viewer.css' type='text/css' rel='stylesheet'/>\n"+
                "<script type='text/javascript' src='./jquery.js'></script>\n"+
                "<script type='text/javascript' src='./viewer.js'></script>\n"+
                "<script type='text/javascript' src='./fastclick.js'></script>\n"+
                "<script type='text/javascript'>\n" +
                "$(function() {\n" +
                "   FastClick.attach(document.getElementById('body_div'));\n" +
                "});\n"+
                "var clickTime;\n"+
                "var touchendTime;\n"+
                "function onload() {\n" +
                "   var imgLength = $('.imgH').length;\n"+
                "   for(var i=0; i<imgLength; i++){\n"+
                "       var padding = ((document.documentElement.scrollHeight - $('.imgH')[i].height))/2;\n"+
                "       document.getElementsByClassName('imgH')[i].style.padding = padding+'px 0px';\n"+
                "       if(padding < 0){\n"+
                "           var heightP = (document.documentElement.scrollHeight / $('.imgH')[i].height);\n"+
                "           document.getElementsByClassName('imgH')[i].style.maxWidth = (heightP*document.body.clientWidth)+'px';\n"+
                "           var widthPadding = (document.body.clientWidth - (heightP*document.body.clientWidth)) /2\n"+
                "           document.getElementsByClassName('imgH')[i].style.padding = '0px '+widthPadding+'px';\n"+
                "       }\n"+
                "   }\n"+

                "   console.log('onload called');\n"+
                "   document.getElementById('body_div').addEventListener('touchend', function(e){\n"+
                "       touchendTime = Date.now();\n"+
                "       var timeGap = touchendTime - clickTime;\n"+
                "       console.log('!!!!!!!!!!time gap = ' + timeGap);\n" +
                "    }, false);\n"+

                "   document.getElementById('body_div').addEventListener('click', function(e){\n"+
                "   clickTime = Date.now();\n"+
                "       if( e.target.nodeName == 'IMG' ) {\n"+
                "       } else {\n"+
                "           window.location = 'clickbody://0/' + e.pageX + '//' + e.pageY;\n"+
                "       }\n"+
                "    }, false);\n"+
                "};\n" +
                "</script>\n" +
                "<style type='text/css'> body { -webkit-touch-callout: none; -webkit-user-select: none;} </style>\n" +
                "</head><body class='draft-main draft-font-size-normal' onLoad='onload();' style='margin:0px 0px; '>\n" +
                "<div id='body_div'>\n" +
                "<div style='padding: 0px 0px;'>\n" +
                "<div class='box' style='padding: 0px 0px;'>\n"+
                str+
                "</div>\n" +
                "</div>\n" +
                "</div>\n\n" +
                "</body></html>\n";
    }

    /**
     * Refreshes the bookmark icon from the episode and allows the edge hints only toward episodes
     * that exist.
     */
    void setupBar(Episode episode) {
        enable_next = false;
        enable_prev = false;

        // Bookmark 처리
        book_mark = episode.bookmark;
        ImageView imageView = (ImageView) findViewById(R.id.bookmark);
        if (book_mark) {
            imageView.setImageResource(R.drawable.view_ico_bookmark_on);
        } else {
            imageView.setImageResource(R.drawable.view_ico_bookmark);
        }


        // prev and next are -1 when there is no neighbour.
        if (episode.prev != -1) {
            enable_prev = true;
        }
        if (episode.next != -1) {
            enable_next = true;
        }
    }

	/**
	 * First of the two loads: requests the scroll layout (viewType 1) into novelitems, then always
	 * starts doLoadContent2 from onComplete unless a transport exception occurred.
	 */
	void doLoadContent(final int contentId, final int no) {
        need_birthday = false;
		enable_next = false;
		enable_prev = false;
		// Cancels a hint still on screen from the previous episode.
		scroll_toast.cancel();
		// The tail is cleared and hidden until the new page finishes loading; onPageFinished shows
		// it again.
		if (tail != null) {
			tail.doClear();
			tail.setVisibility(View.INVISIBLE);
		}
		// Cleared here, but novelitemsH is cleared only in doLoadContent2, so both lists are
		// current once both requests finish.
		novelitems.clear();
		need_setup = false;

		boolean need_auth = true;

		// Stored in apiThread, so onDestroy stops this request if it is the latest.
		apiThread = new D2Thread(this, new Handler(), need_auth, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode/View", true);
		apiThread.addParameter("viewType", Integer.toString(1));
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("Episode", Integer.toString(no));
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		// The cookie is sent only when logged in; free episodes can load without it.
		if (((D2App)getApplicationContext()).isLogined()) {
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		}
        apiThread.setListener(new D2Thread.OnD2APIListener() {
			
			@Override
			public void onSuccess(int returnCode, final String message, final String body, final HttpResponse response) {
				if (body != null) {
					try {
						JSONObject jsonObject = new JSONObject(body);
                        // Recommend state defaults to false when the field is missing.
                        chekcRecommend =  jsonObject.optBoolean("checkRecommend", false);
                        JSONArray array = jsonObject.getJSONArray("bookLink");                        
						if (array != null)
						{
                            if (jsonObject.isNull("bookLink"))
                            {
                                return;
                            }
							// Each element becomes one NovelContent in response order.
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								NovelContent novel = new NovelContent();
								// Missing contentsType defaults to 0 (text) and missing Spacing to
								// 0.
								novel.contentType = obj.optInt("contentsType", 0);
								novel.no = obj.optInt("sortNum", 0);
                                novel.spacing = obj.optInt("Spacing", 0);
                                // A null Contents leaves url null, which the builders skip.
                                if (obj.isNull("Contents") == false)
                                {
                                    novel.url = obj.optString("Contents");
                                }
                                novelitems.add(novel);
							}
							// doLoadContent2 resets this flag before its own request, so doSetup
							// depends on the second response.
							need_setup = true;
						}
					} catch (JSONException e) {
						((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}
			
			@Override
			public void onFail(int returnCode, final String message, final String body) {
				final String errMsg;
				// Codes 11, 56 and 57 mean login is needed and 38 means the session expired; each
				// closes the viewer. 52 and 60 refuse by age, with the message chosen by the
				// episode's age.
				switch (returnCode) {
				case 11: {
					String errorMsg = "로그인이 필요합니다.";
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("확인");
                    alert.setMessage(errorMsg);
                    alert.setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                    alert.show();
					break;
				}
				case 38:
					((D2App) getApplicationContext()).logout();
					finish();
					break;
				case 52:
				case 60:
				{
					int index = ((D2App)context.getApplicationContext()).index;
					Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
					// 19+ episodes get the adult notice, all others the 15+ notice; both finish on
					// confirm.
					if (episode.age >= 19)
					{
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        alert.show();
						
					} else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        alert.show();
					}
					break;
				}
				case 53:
				case 58:
                case 59:
                    // 53, 58 and 59 mean an identity check is needed; doLoadContent2's onComplete
                    // shows that dialog, after clearing and re-setting the flag from its own
                    // response.
                    need_birthday = true;
					break;
				case 56:
					errMsg = "로그인이 필요합니다.";
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("확인");
					alert.setMessage(errMsg);
					alert.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							});

					alert.show();
					break;
				case 57:
					errMsg = "로그인이 필요합니다.";
					alert = new AlertDialog.Builder(context);
					alert.setTitle("확인");
					alert.setMessage(errMsg);
					alert.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							});

					alert.show();
					break;
                // 37 means an empty result; only an alert is shown and the viewer stays open.
                case 37:
                    ((D2App)context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
                    break;
				default:
					if (body != null) {
						final String errMsgTmp = message + "\n" + body;
						((D2App)context.getApplicationContext()).showAlert(context, "에러", errMsgTmp);
					} else {
						((D2App)context.getApplicationContext()).showAlert(context, "에러", message);
					}
					break;
				}
			}

			@Override
			public void onNetworkCheck(final String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Retry repeats this first request for the same content and
                                // episode.
                                doLoadContent(contentId, no);
                            }
                        });
				
				alert.show();				
			}
			
			@Override
			public void onComplete(boolean exception, String message) {
                // Hides the cover, which doLoadContent2 shows again when it starts the second
                // request.
                _cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
                if (exception == false) {
                    doLoadContent2(contentId, no);
                    if (!need_setup && need_birthday) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("확인");
                        alert.setMessage("본인인증이 필요합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                int index = ((D2App) context.getApplicationContext()).index;
                                Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                                dialog.dismiss();
                                finish();
                                Intent intent = new Intent(getApplicationContext(), CertificationActivity.class);
                                Bundle b = new Bundle();
                                b.putInt("access_age", episode.age);
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        });
                        alert.show();
                    }
                } else {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
				}
			}

		});
		// The cover is shown right after the request starts.
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
	}

	/**
	 * Second load: requests the paged layout (viewType 0) into novelitemsH and, on completion,
	 * runs doSetup when its bookLink parsed or shows the identity-check dialog when need_birthday
	 * was set.
	 */
	void doLoadContent2(final int contentId, final int no) {
		need_birthday = false;
		enable_next = false;
		enable_prev = false;

		// Clears only the paged list; novelitems from the first request is kept for doSetup.
		novelitemsH.clear();
		need_setup = false;

		boolean need_auth = true;

		apiThread = new D2Thread(this, new Handler(), need_auth, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode/View", true);
		// viewType 0 asks for the blocks used by pageViewString.
		apiThread.addParameter("viewType", Integer.toString(0));
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("Episode", Integer.toString(no));
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		if (((D2App)getApplicationContext()).isLogined()) {
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		}
        apiThread.setListener(new D2Thread.OnD2APIListener() {
			
			@Override
			public void onSuccess(int returnCode, final String message, final String body, final HttpResponse response) {
				if (body != null) {
					try {
						JSONObject jsonObject = new JSONObject(body);
                        chekcRecommend =  jsonObject.optBoolean("checkRecommend", false);
                        JSONArray array = jsonObject.getJSONArray("bookLink");
						if (array != null)
						{
                            if (jsonObject.isNull("bookLink"))
                            {
                                return;
                            }

							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								NovelContent novel = new NovelContent();
								novel.contentType = obj.optInt("contentsType", 0);
								novel.no = obj.optInt("sortNum", 0);
                                novel.spacing = obj.optInt("Spacing", 0);

                                if (obj.isNull("Contents") == false)
                                {
                                    novel.url = obj.optString("Contents");
                                }
                                // Parsed the same way as in doLoadContent, into the paged list.
                                novelitemsH.add(novel);
							}
							// doSetup runs only when this response had a bookLink array.
							need_setup = true;
						}
					} catch (JSONException e) {
						((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}
			
			@Override
			public void onFail(int returnCode, final String message, final String body) {
				final String errMsg;
				// Failure codes are handled the same way as in doLoadContent.
				switch (returnCode) {
				case 11: {
					String errorMsg = "로그인이 필요합니다.";
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("확인");
                    alert.setMessage(errorMsg);
                    alert.setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                    alert.show();
					break;
				}
				case 38:
					((D2App) getApplicationContext()).logout();
					finish();
					break;
				case 52:
				case 60:
				{
					int index = ((D2App)context.getApplicationContext()).index;
					Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
					if (episode.age >= 19)
					{
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        alert.show();

					} else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("알림");
                        alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                        alert.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        alert.show();
					}
					break;
				}
				case 53:
				case 58:
                case 59:
                    need_birthday = true;
					break;
				case 56:
					errMsg = "로그인이 필요합니다.";
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("확인");
					alert.setMessage(errMsg);
					alert.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							});

					alert.show();
					break;
				case 57:
					errMsg = "로그인이 필요합니다.";
					alert = new AlertDialog.Builder(context);
					alert.setTitle("확인");
					alert.setMessage(errMsg);
					alert.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							});

					alert.show();
					break;
				case 37:
					((D2App)context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
					break;
				default:
					if (body != null) {
						final String errMsgTmp = message + "\n" + body;
						((D2App)context.getApplicationContext()).showAlert(context, "에러", errMsgTmp);
					} else {
						((D2App)context.getApplicationContext()).showAlert(context, "에러", message);
					}
					break;
				}
			}

			@Override
			public void onNetworkCheck(final String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Retry repeats only this second request; the first list is
                                // already filled.
                                doLoadContent2(contentId, no);
                            }
                        });
				
				alert.show();				
			}
			
			@Override
			public void onComplete(boolean exception, String message) {
                _cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				
				if (exception == false) {
                    // doSetup needs both lists, which are filled by this point.
                    if (need_setup) {
                        doSetup(contentId, no);
                    } else if (need_birthday) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("확인");
                        alert.setMessage("본인인증이 필요합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                int index = ((D2App) context.getApplicationContext()).index;
                                Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                                dialog.dismiss();
                                finish();
                                Intent intent = new Intent(getApplicationContext(), CertificationActivity.class);
                                Bundle b = new Bundle();
                                b.putInt("access_age", episode.age);
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        });
                        alert.show();
                    }
                } else {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
				}
			}

		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
	}

	/**
	 * Saves the birthday on the server, then reloads the same episode; failures show the message
	 * and hide the spinner.
	 */
	void setBirthday(final String birthday, final int contentId, final int no)
	{
		boolean need_auth = true;
		apiThread = new D2Thread(this, new Handler(), need_auth, D2Thread.HttpMethod.PATCH, "/api/My/BirthDay", false);
		apiThread.addParameter("birthDay", birthday);
		apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			// A successful save starts the full two-request load again for the same content and
			// episode.
			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) { doLoadContent(contentId, no); }
			
			@Override
			public void onFail(int returnCode, final String message, final String body) {
				progressBar.setVisibility(View.INVISIBLE);
				if (body != null) {
					final String errMsgTmp = message + "\n" + body;
					((D2App)context.getApplicationContext()).showAlert(context, "에러", errMsgTmp);
				} else {
					((D2App)context.getApplicationContext()).showAlert(context, "에러", message);
				}				
			}
			
			@Override
			public void onNetworkCheck(final String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                setBirthday(birthday, contentId, no);
                            }
                        });
				
				alert.show();				
			}
			
			@Override
			public void onComplete(boolean exception, String message) {
				if (exception) {
					((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
				}
			}
		});
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);		
	}

	/**
	 * Finds the bars, makes them swallow all touches so taps on them do not reach the views
	 * underneath, and hides every bar and slider with showBar false.
	 */
	void setupTouchProc()
	{
		topBar = (View)findViewById(R.id.TopBar);
		bottomBar = (RelativeLayout)findViewById(R.id.BottomBar);
		moreBar = (RelativeLayout)findViewById(R.id.MoreBar);
		
		// Returning true consumes the event on the bar itself.
		topBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return true;
			}
		});
		
		
		bottomBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return true;
			}
		});
		
		moreBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return true;
			}
		});
		
		
		// Initial hidden state; the first tap or guide() shows the bars.
		showBar = false;
		moreShowBar = false;
		topBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		moreBar.setVisibility(View.INVISIBLE);
		vSeekBar.setVisibility(View.INVISIBLE);
		seek_ui.setVisibility(View.INVISIBLE);
	}

	/**
	 * Fades the vertical slider over 200 ms and then hides it, unless the bars were shown again
	 * during the fade.
	 */
	synchronized void hideSeekBar()
	{
		if (vSeekBar.getVisibility() == View.VISIBLE)
		{
			Animation fadeSeekBar = new AlphaAnimation(1.0f, 0.0f);
			fadeSeekBar.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				// AlphaAnimation does not change visibility, so the slider is hidden explicitly
				// when the fade ends; the post runs that step after the callback returns.
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.post(new Runnable() {
						public void run() {
							if (!showBar)
								vSeekBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});		
			fadeSeekBar.setDuration(200);

			vSeekBar.startAnimation(fadeSeekBar);
		}
	}

	/**
	 * Hides bars, slider and moreBar when they are shown; hideTopBottomBar clears showBar, so the
	 * fade-end callbacks see it false.
	 */
	void hideBar()
	{
		if (showBar)
		{	
			hideTopBottomBar();
			
			showBar = false;
			Animation fadeSeekBar = new AlphaAnimation(1.0f, 0.0f);
			fadeSeekBar.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					handler.post(new Runnable() {
						public void run() {
							if (showBar == false) 
								vSeekBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});		
			fadeSeekBar.setDuration(200);
			
			vSeekBar.startAnimation(fadeSeekBar);

			// moreBar is hidden at once; when it was open it also gets a 200 ms fade.
			if (moreShowBar)
			{
				moreBar.setVisibility(View.INVISIBLE);
				Animation fadeMoreBar = new AlphaAnimation(1.0f, 0.0f);
				fadeMoreBar.setDuration(200);
				moreBar.startAnimation(fadeMoreBar);
			}
			else
				moreBar.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Fades the top and bottom bars over 200 ms and hides them at the end, unless showBar was set
     * true again meanwhile.
     */
    void hideTopBottomBar() {
        if(showBar) {
            showBar = false;
            Animation ani1 = new AlphaAnimation(1.0f,0.0f);
            ani1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation argo) {
                }

                @Override
                public void onAnimationRepeat(Animation argo) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The post runs after the animation callback returns; checking showBar lets a
                    // quick re-show win over the pending hide.
                    handler.post(new Runnable() {
                        public void run() {
                            if (!showBar)
                                topBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            ani1.setDuration(200);
            Animation ani2 = new AlphaAnimation(1.0f, 0.0f);
            ani2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation argo) {
                }

                @Override
                public void onAnimationRepeat(Animation argo) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!showBar)
                                bottomBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            ani2.setDuration(200);
            topBar.startAnimation(ani1);
            bottomBar.startAnimation(ani2);

        }
    }

    /**
     * Toggles the bar set. Hiding fades the top and bottom bars plus seek_ui (Horizontal) or
     * vSeekBar (Normal). Showing brings back the bars, moreBar if it was open, and the slider for
     * the current mode.
     */
    void procBar() {
        // Clearing showBar first lets each fade-end callback hide its view only if the bars were
        // not shown again.
        if(showBar) {
            showBar = false;
            Animation ani1 = new AlphaAnimation(1.0f,0.0f);
            ani1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation argo) {
                }

                @Override
                public void onAnimationRepeat(Animation argo) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!showBar)
                                topBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            Animation ani2 = new AlphaAnimation(1.0f, 0.0f);
            ani2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation argo) {
                }

                @Override
                public void onAnimationRepeat(Animation argo) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    handler.post(new Runnable() {
                        public void run() {
                            if(!showBar)
                                bottomBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            // Horizontal mode hides the page slider, Normal mode the vertical one.
            if(viewMode== ViewMode.Horizontal) {

                //seek_ui
                Animation ani3 = new AlphaAnimation(1.0f,0.0f);
                ani3.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation argo) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation argo) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        handler.post(new Runnable() {
                            public void run() {
                                if(!showBar)
                                {
                                    seek_ui.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                });
                ani3.setDuration(200);
                seek_ui.startAnimation(ani3);
            }
            else {
                //vertical slider
                Animation ani4 = new AlphaAnimation(1.0f,0.0f);
                ani4.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation argo) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation argo) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        handler.post(new Runnable() {
                            public void run() {
                                if(!showBar)
                                {
                                    vSeekBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                });
                ani4.setDuration(200);
                vSeekBar.startAnimation(ani4);
            }

            if(moreShowBar) {
                moreBar.setVisibility(View.INVISIBLE);
                Animation ani3 = new AlphaAnimation(1.0f,0.0f);
                ani3.setDuration(200);

                moreBar.startAnimation(ani3);
            } else {
                moreBar.setVisibility(View.INVISIBLE);
            }

            ani1.setDuration(200);
            ani2.setDuration(200);
            topBar.startAnimation(ani1);
            bottomBar.startAnimation(ani2);
        } else {
            // Show branch: views become visible at once and fade in over 200 ms.
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            showBar = true;
            Animation ani1 = new AlphaAnimation(0.0f,1.0f);
            Animation ani2 = new AlphaAnimation(0.0f,1.0f);
            // moreBar returns only if the user had opened it before the bars were hidden.
            if(moreShowBar) {
                moreBar.setVisibility(View.VISIBLE);
                Animation ani5 = new AlphaAnimation(0.0f,1.0f);
                ani5.setDuration(200);

                moreBar.startAnimation(ani5);
            } else {
                moreBar.setVisibility(View.INVISIBLE);
            }
            //VERTICAL SLIDER
            if(vSeekBar.getVisibility() == View.INVISIBLE && viewMode== ViewMode.Normal)
            {
                // In Normal mode the vertical slider fades in only when it is currently INVISIBLE,
                // so an already visible slider does not flicker.
                vSeekBar.setVisibility(View.VISIBLE);
                //vertical slider
                Animation ani3 = new AlphaAnimation(0.0f,1.0f);
                ani3.setDuration(200);
                vSeekBar.startAnimation(ani3);
            }
            else if(viewMode== ViewMode.Horizontal)
            {
                //HORIZONTAL SLIDER
                seek_ui.setVisibility(View.VISIBLE);
                // In Horizontal mode the page slider is always shown with the bars.
                Animation ani3 = new AlphaAnimation(0.0f,1.0f);
                ani3.setDuration(200);
                seek_ui.startAnimation(ani3);
            }

            ani1.setDuration(200);
            ani2.setDuration(200);
            topBar.startAnimation(ani1);
            bottomBar.startAnimation(ani2);
        }
    }

    /**
     * Opens or closes moreBar and swaps the button icon; moreShowBar records the choice for
     * procBar and hideBar.
     */
    public void onMoreBar() {
        if(moreBar.getVisibility()==View.VISIBLE) {
            moreShowBar = false;
            ((ImageView) findViewById(R.id.btn_more)).setImageResource(R.drawable.view_more);
            moreBar.setVisibility(View.INVISIBLE);
        } else {
            moreShowBar = true;
            ((ImageView) findViewById(R.id.btn_more)).setImageResource(R.drawable.view_close);
            moreBar.setVisibility(View.VISIBLE);
        }
    }

// -- banner
    @Override
    public void onBanner(BannerItem bannerItem) {
        // Hides the second cover, passes the banner to D2Util.onBanner, then finishes when the
        // banner has no address or its address is "[VIEW]".
        progressBar2.setVisibility(View.INVISIBLE);
        _cover2.setVisibility(View.INVISIBLE);
        D2Util.onBanner(this, bannerItem);
        if (bannerItem.url == null) {
            finish();
        } else if(bannerItem.url.equals("[VIEW]")) {
            finish();
        }
    }

    @Override
    public void onNextView()
    {
        // The tail's "next" button uses the same checks as the arrow and the pull gesture.
        this.onNext();
    }

    /**
     * Toggles the user's recommendation for the current episode; logged-out users get the login
     * dialog.
     */
    @Override
    public void onLike() {
        if(((D2App)getApplicationContext()).isLogined()) {
            final int contentId = ((D2App) context.getApplicationContext()).contentId;
            final int index = ((D2App) context.getApplicationContext()).index;
            final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
            final int no = episode.no;
            // Uses its own local thread, so onDestroy does not stop this request.
            D2Thread _apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.POST, "/api/My/Recommend", true);
            _apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            _apiThread.addParameter("Episode", Integer.toString(no));
            _apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
            _apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String msg) {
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
                public void onComplete(boolean _bError, String error_msg) {
                    if (_bError) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "Exception", error_msg);
                    }
                }
                @Override
                public void onSuccess(int result, String message, String body, HttpResponse response) {
                    String toast_str = episode.episodeTitle;
                    // A message of "OK" means the episode is now recommended and adds one to the
                    // count; any other success message removes the recommendation and subtracts
                    // one.
                    if(message.equals("OK")) {
                        episode.like++;
                        toast_str += "을(를) 추천했습니다.";
                        chekcRecommend = true;
                        ((ImageView)findViewById(R.id.btn_like)).setImageResource(R.drawable.view_recomm_on);
                    }
                    else {
                        episode.like--;
                        toast_str += " 추천을 취소했습니다.";
                        chekcRecommend = false;
                        ((ImageView)findViewById(R.id.btn_like)).setImageResource(R.drawable.view_recomm);
                    }
                    Toast toast =  Toast.makeText(getApplicationContext(), toast_str , Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, (int)D2Util.dipToPixels(context, 70.0f));
                    toast.show();
                    TextView like_text = (TextView)findViewById(R.id.like_text);
                    like_text.setText(Integer.toString(episode.like));
                }
                // Failures are ignored; the count and icon stay as they were.
                @Override
                public void onFail(int result, String message, String body) {
                }
            });
            _apiThread.start();
        }
        else {
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener() {
                @Override
                public void onPositive() {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent, 77);
                }
                @Override
                public void onNegative() {
                }
                @Override
                public void onDialogBanner(BannerItem bi) {}
            });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Opens certification with the episode's age and index under request code 88; onActivityResult
     * continues with the same index.
     */
    void doCertification(int index) {
        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
        Intent it = new Intent(getApplicationContext(), CertificationActivity.class);
        Bundle b = new Bundle();
        b.putInt("access_age", episode.age);
        b.putInt("episode_index", index);
        it.putExtras(b);
        startActivityForResult(it, 88);
    }

    // 77: login, 88: certification, others: SNS login/posting
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results: 88 is certification, 77 is login, anything else goes to snsManager with
        // callbacks that show the post result.
        super.onActivityResult(requestCode, resultCode, data);
        // After certification the second cover is hidden first; on RESULT_OK with an index, an
        // owned episode loads and any other goes to the buy dialog.
        if(requestCode==88) {
            progressBar2.setVisibility(View.INVISIBLE);
            _cover2.setVisibility(View.INVISIBLE);
            if (resultCode == Activity.RESULT_OK) {
                int _index = data.getExtras().getInt("episode_index", -1);
                if (_index != -1) {
                    int _contentId = ((D2App) context.getApplicationContext()).contentId;
                    Episode episode = ((D2App) context.getApplicationContext()).episodes.get(_index);
                    // got means owned; such an episode is made current and loaded without another
                    // purchase check.
                    if (episode.got) {
                        ((D2App) context.getApplicationContext()).index = _index;
                        progressBar2.setVisibility(View.VISIBLE);
                        _cover2.setVisibility(View.VISIBLE);
                        doLoadContent(_contentId, episode.no);
                    } else {
                        _showBuyDialog(_contentId, _index);
                    }
                }
            }
        }
        else if(requestCode==77) {
            // After login with an episode index, _doLoadContent refreshes the episode list and
            // then decides whether to certify, buy or load.
            if (resultCode == Activity.RESULT_OK) {
                int index = data.getExtras().getInt("episode_index", -1);
                if(index!=-1) {
                    int _contentId = ((D2App) context.getApplicationContext()).contentId;
                    if (((D2App) getApplicationContext()).isLogined()) {
                        _doLoadContent(_contentId, index);
                    }
                }
                else {
                    int _contentId = ((D2App) context.getApplicationContext()).contentId;
                    if (((D2App) getApplicationContext()).isLogined()) {
                        // Without an index the login came from a favorite, like or bookmark
                        // prompt; doLoadContent3 only refreshes episode data and bars, and carries
                        // the -1 into its retry only.
                        doLoadContent3(_contentId, index);
                    }
                }
            }
        }
        else { //snsManager
            // Social sharing results arrive here and end in the same completion or error alert.
            snsManager.onActivityResult(requestCode, resultCode, data, new SNSManager.SNSCallback() {
                @Override
                public void onComplete() {
                    _onCompletePost();
                }
                @Override
                public void onError(String error) {
                    _onErrorPost(error);
                }
            });
        }
    }

    /**
     * Posts a link for the content: name is content title, subtitle and a fixed tagline, with the
     * content description and thumbnail.
     */
    @Override
    public void onFacebook() {
        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String name = content.contentTitle + " " + episode.subTitle + " : 북뷰어 - 캐릭터에 빠지다.";
        String caption = "viewer.example";
        String description = content.desc;
        String imageUrl = content.thumbnail;
        snsManager.postFacebook(1, ((D2App) context.getApplicationContext()).contentId, name, caption, description, imageUrl, new SNSManager.SNSCallback() {
            @Override
            public void onComplete() {
                _onCompletePost();
            }
            @Override
            public void onError(String error) {
                _onErrorPost(error);
            }
        });

    }

    /**
     * Posts "title - subtitle" as a plain message.
     */
    @Override
    public void onTwitter() {
        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String msg = content.contentTitle + " - " + episode.subTitle;
        snsManager.postTwitter(msg);
    }

    /**
     * Builds "writer[/artist] 작가의 title subtitle …" and posts it with the largest available
     * thumbnail.
     */
    @Override
    public void onKakao() {
        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String str = content.writer;
        // The artist is appended only when present, separated by "/".
        if(content.artist!=null) str+="/" + content.artist;
        str += " 작가의 " + content.contentTitle + " " + episode.subTitle + " 감상하러 가기!";
        // Integer arithmetic gives 280/4*3 = 210 by 408/4*3 = 306 for thumbnailB, and 648/4*3 =
        // 486 by 706 for thumbnail. Nothing is posted when both are null.
        if(content.thumbnailB!=null)
            snsManager.postKakao(str, content.thumbnailB, 280/4*3, 408/4*3);
        else if(content.thumbnail!=null)
            snsManager.postKakao(str, content.thumbnail, 648/4*3, 706);
    }

    /**
     * Posts the same name and description without an image; results go to the shared alerts.
     */
    @Override
    public void onKakaoStory() {
        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String name = content.contentTitle + " " + episode.subTitle + " : 북뷰어 - 캐릭터에 빠지다.";
        String description = content.desc;
        snsManager.postKakaoStroy(name, description, null, new SNSManager.SNSCallback() {
            @Override
            public void onComplete() {
                _onCompletePost();
            }
            @Override
            public void onError(String error) {
                _onErrorPost(error);
            }
        });
    }

    /**
     * Confirms that a post succeeded.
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
     * Reports a failed post with the error text on a second line.
     */
    void _onErrorPost(String error) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");

        alert.setMessage("포스트를 완료하지 못했습니다.\n" + error);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

	// 서버에서 에피소드 데이터를 다시 받아 상단, 하단바를 갱신
	void doLoadContent3(final int contentId, final int next_index)
	{
		// Reloads the content's episode list, merges ownership, bookmark, rent and coupon fields
		// into the Episode objects already in memory, and refreshes the bars for the current
		// episode. It does not navigate.
		int _index = ((D2App)context.getApplicationContext()).index;
		Episode _episode = ((D2App)context.getApplicationContext()).episodes.get(_index);
		// The package flag of the current episode selects which list the server returns: "1" for
		// package, "0" otherwise.
		String p = "0"; if(_episode.isPackage) p = "1";

		// Cleared before the request so onComplete refreshes the bars only when this response was
		// merged.
		_job_success = false;

		boolean use_cipher = true;
		apiThread = new D2Thread(NovelViewActivity.this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
		apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("package", p);
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener()
		{
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(NovelViewActivity.this.context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doLoadContent3(contentId, next_index);
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean error, String msg)
			{
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if(error == true)
					((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);

				// setupBar rereads bookmark and neighbours from the updated Episode objects.
				if(_job_success == true)
				{
					int cur_index = ((D2App)context.getApplicationContext()).index;
					Episode cur_episode = ((D2App)context.getApplicationContext()).episodes.get(cur_index);
					setupBar(cur_episode);
				}
			}

			@Override
			public void onSuccess(int status_code, String status_msg, String body, HttpResponse res)
			{
				if(body != null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(body);
						if(jsonObject.isNull("Contents") == false)
						{
							JSONArray array = jsonObject.getJSONArray("Contents");
							if(array != null)
							{
								// Only the first element of Contents is read.
								JSONObject contentsObj = array.getJSONObject(0);
								if(contentsObj.isNull("schema_Episode") == false)
								{
									List<Episode> list = ((D2App)context.getApplicationContext()).episodes;
									// Indexes existing episodes by episode number; if two share a
									// number, the later one wins.
									HashMap<Integer, Episode> map = new HashMap<>();
									for(int j = 0; j < list.size(); j++)
									{
										Episode episode = list.get(j);
										map.put(episode.no, episode);
									}

									JSONArray _array = contentsObj.getJSONArray("schema_Episode");
									for(int i = 0; i < _array.length(); i++)
									{
										JSONObject obj = _array.getJSONObject(i);
										Episode new_episode = D2Util.episodeParse(obj, contentId);
										// Only episodes already in memory are updated; numbers
										// that are not in the list are ignored.
										if(map.containsKey(new_episode.no) == true)
										{
											Episode episode = map.get(new_episode.no);
											// The copied fields are the ones that change after
											// login or purchase; titles, prices and order stay as
											// they were.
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
					}
					catch(JSONException e)
					{
						((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}

			@Override
			public void onFail(int status_code, String status_msg, String body) {
				String errorMessage = status_msg;
				if(body != null)
					errorMessage += "\n" + body;

				((D2App)context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
			}
		});
		apiThread.start();

		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 서버에서 에피소드 데이터를 다시 받은 뒤 다음 에피소드로 이동
	void _doLoadContent(final int contentId, final int next_index)
	{
		// Same refresh and merge as doLoadContent3, then continues to the episode at next_index:
		// certification when its age needs a birthday, the buy dialog when it is unpaid, otherwise
		// a direct load. A failed merge closes the viewer.
		int _index = ((D2App)context.getApplicationContext()).index;
		Episode _episode = ((D2App)context.getApplicationContext()).episodes.get(_index);
		String p = "0"; if(_episode.isPackage) p = "1";

		// Cleared before the request; onComplete finishes the screen when it is still false.
		_job_success = false;

		boolean use_cipher = true;
		apiThread = new D2Thread(NovelViewActivity.this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
		apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
		apiThread.addParameter("comicsIdx", Integer.toString(contentId));
		apiThread.addParameter("package", p);
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener()
		{
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(NovelViewActivity.this.context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						_doLoadContent(contentId, next_index);
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean error, String msg)
			{
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if(error == true)
					((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);

				if(_job_success == true)
				{
					int cur_index = ((D2App)context.getApplicationContext()).index;
					Episode cur_episode = ((D2App)context.getApplicationContext()).episodes.get(cur_index);
					setupBar(cur_episode);
					Episode episode = ((D2App)context.getApplicationContext()).episodes.get(next_index);
					// Age comes first here, whereas onPrev and onNext check purchase first.
					if(episode.age>=15 && ((D2App)getApplicationContext()).getBirthday()==null){
						doCertification(next_index);
					}else if(episode.rent == false && episode.got == false && episode.priceCoin != 0 &&
							(episode.set_dday == false || (episode.set_dday == true && episode.dday > 0))){
						// (set_dday false or dday > 0) is the same as "not (set_dday and dday <=
						// 0)", so this matches the purchase test in onPrev and onNext.
						_showBuyDialog(contentId, next_index);
					}else {
						((D2App) context.getApplicationContext()).index = next_index;
						// The application's index is set just before loading, as in onPrev and
						// onNext.
						doLoadContent(contentId, episode.no);
					}
				}
				else {
					// Without a merged list the viewer closes.
					finish();
				}
			}

			@Override
			public void onSuccess(int status_code, String status_msg, String body, HttpResponse res)
			{
				if(body != null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(body);
						if(jsonObject.isNull("Contents") == false)
						{
							JSONArray array = jsonObject.getJSONArray("Contents");
							if(array != null)
							{
								JSONObject contentsObj = array.getJSONObject(0);
								if(contentsObj.isNull("schema_Episode") == false)
								{
									List<Episode> list = ((D2App)context.getApplicationContext()).episodes;
									HashMap<Integer, Episode> map = new HashMap<>();
									for(int j = 0; j < list.size(); j++)
									{
										Episode episode = list.get(j);
										map.put(episode.no, episode);
									}

									JSONArray _array = contentsObj.getJSONArray("schema_Episode");
									for(int i = 0; i < _array.length(); i++)
									{
										JSONObject obj = _array.getJSONObject(i);
										Episode new_episode = D2Util.episodeParse(obj, contentId);
										if(map.containsKey(new_episode.no) == true)
										{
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
					}
					catch(JSONException e)
					{
						((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
					}
				}
			}

			@Override
			public void onFail(int status_code, String status_msg, String body) {
				String errorMessage = status_msg;
				if(body != null)
					errorMessage += "\n" + body;

				((D2App)context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
			}
		});
		apiThread.start();

		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	// 현재 보기 모드(가로/세로)에 맞게 화면 구성 전환
	void toggleViewMode(boolean toInit)
	{
		// Switches the visible renderer to viewMode, stopping auto-scroll first. Before the first
		// page has loaded it only stops auto-scroll.
		if(auto_scroll){
			auto_scroll = false;
			if (objectAnimator != null) {
				objectAnimator.cancel();
			}
			timer.cancel();
			timer.purge();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Before the first page load the views stay as they are; onViewerPageLoadComplete calls
		// this again later.
		if(_loaded_data){
			ImageView imageView = (ImageView) findViewById(R.id.read_horizon);
			// Horizontal shows the paged view and page slider and hides the scroll view and
			// vertical slider; the icon shows the other mode.
			if (viewMode == ViewMode.Horizontal) {
				pageWebView.setVisibility(View.VISIBLE);
				seek_ui.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.INVISIBLE);
				vSeekBar.setVisibility(View.INVISIBLE);
				imageView.setImageResource(R.drawable.view_ico_one);

				// true keeps the page slider on screen (a user switch); false hides every bar and
				// clears showBar (after a page load).
				if(toInit){
					seek_ui.setVisibility(View.VISIBLE);
				}else{
					seek_ui.setVisibility(View.INVISIBLE);
					moreBar.setVisibility(View.INVISIBLE);
					topBar.setVisibility(View.INVISIBLE);
					bottomBar.setVisibility(View.INVISIBLE);
					showBar = false;
				}
			}else{
				// Normal hides the paged view and page slider and shows the scroll view and
				// vertical slider.
				pageWebView.setVisibility(View.INVISIBLE);
				seek_ui.setVisibility(View.INVISIBLE);
				scrollView.setVisibility(View.VISIBLE);
				vSeekBar.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.view_ico_press);
			}
		}
	}

	// 화면 터치 시 처리
	@Override
	public void onTapScreeen(int x, int y)
	{
		// Every tap on the paged view goes through the three-zone split.
		onlyPagingTabScreen(pageWebView, x, y);
	}

	// 화면을 스와이핑시켰을 경우
	@Override
	public void onSwipeScreen(boolean isLeft, int x, int duration_time)
	{
		// Swipes move the paged view by x over duration_time in the given direction.
		pageWebView.pageSwipeScroll(x, duration_time, isLeft);
	}

	// 메뉴 완전히 감추기(바로)
	@Override
	public void onHideMenu()
	{
		// Hides everything at once with no animation, so no fade-end callback is involved; showBar
		// is cleared only when the top bar was visible.
		if(topBar.getVisibility()==View.VISIBLE) showBar=false;
		topBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		moreBar.setVisibility(View.INVISIBLE);
		vSeekBar.setVisibility(View.INVISIBLE);
		seek_ui.setVisibility(View.INVISIBLE);
	}

	// 마지막 페이지: 처음엔 안내만 하고, 한 번 더 넘기면 다음 작품으로 이동
	@Override
	public boolean isEndPage()
	{
		// First hit on the last page shows a hint, disarms it and starts the 3-second re-arm; a
		// second hit before that calls onNext. Returns false in every case.
		if(show_page_guide_next==true){
			Toast toast = Toast.makeText(getApplicationContext(), "한 번 더 탭 혹은 스크롤 시 다음 작품으로 이동합니다.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, (int)D2Util.dipToPixels(context, 70));
			toast.show();
			show_page_guide_next=false;
			testStart();
		}else{
			onNext();
		}
		return false;
	}

	// 첫 페이지: 처음엔 안내만 하고, 한 번 더 넘기면 이전 작품으로 이동
	@Override
	public boolean isFirstPage()
	{
		// Same two-step rule for the first page, ending in onPrev.
		if(show_page_guide_prev==true){
			Toast toast = Toast.makeText(getApplicationContext(), "한 번 더 탭 혹은 스크롤 시 이전 작품으로 이동합니다.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, (int)D2Util.dipToPixels(context, 70));
			toast.show();
			show_page_guide_prev=false;
			testStart();
		}else{
			onPrev();
		}
		return false;
	}

	/**
	 * Always reports no side offset.
	 */
	@Override
	public boolean isSideOffset(ViewerWebView view)
	{
		D2Util.debug("isSideOffset");
		return false;
	}

	@Override
	public void onViewerTapScreen(ViewerWebView view, int index, int total)
	{
		// index is zero-based: index 4 of 10 gives 5/10 = 0.5, so the slider shows 50 and the
		// label "5/10".
		float percent = (float)(index+1)/total;
		seekBar.setProgress((int)(percent*100));
		seekText.setText((index+1)+"/"+total);
		D2Util.debug("onViewerTapScreen");
	}

	@Override
	public void onViewerSwipeScreen(ViewerWebView view, boolean isLeft)
	{
		D2Util.debug("onViewerSwipeScreen");
	}

	// 화면을 세 구역으로 나눠 왼쪽은 이전 페이지, 가운데는 메뉴, 오른쪽은 다음 페이지
	@Override
	public void onlyPagingTabScreen(ViewerWebView view, int x, int y)
	{
		D2Util.debug("onlyPagingTabScreen");
		// Thirds of deviceWidth: with 1080 px, x 0-360 goes back a page, 361-720 toggles the bars,
		// and above 720 goes forward. Before doSetup sets the width (0), every x above 0 goes
		// forward.
		if(x >= 0 && deviceWidth/3 >= x){
			Log.e("superdroid", "0~360");
			onHideMenu();
			view.pageScroll(x, 0, false);
		}else if(deviceWidth/3 < x && deviceWidth/1.5 >= x){
			Log.e("superdroid", "361~720");
			Log.e("superdroid", "메뉴 부르기");
			procBar();
		}else if(deviceWidth/1.5 < x){
			Log.e("superdroid", "721~1080");
			onHideMenu();
			view.pageScroll(x, 0, true);
		}
	}

	@Override
	public void showImagePopup(ViewerWebView view, String url)
	{
		D2Util.debug("showImagePopup");
	}

	@Override
	public void onViewerPageLoadComplete(final ViewerWebView viewerwebview, final int total, final int index)
	{
		// Starts the page slider at page 1: total 20 gives 1/20 = 0.05, so progress 5 and label
		// "1/20".
		final float progress = (float)1/total;
		seekBar.setProgress((int)(progress*100));
		seekText.setText("1/"+total);
		// A new listener is installed on every load so it captures the current total and view.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			int _progress;
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				seeked = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				_progress = progress;
				// Label during a drag: progress 50 of total 20 shows 10, and a result below 1
				// shows as 1.
				int current_page = total*progress/100;
				if(current_page<1)	current_page = 1;
				seekText.setText(current_page +"/"+total);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				Content content = ((D2App)context.getApplicationContext()).content;

				// Page on release is zero-based and clamped: total 20 at progress 50 gives 9; with
				// direction "RtoL" it is mirrored to 20 - 1 - 9 = 10.
				int page = total*_progress/100-1;
				if(page < 0)
					page = 0;
				if(page > total-1)
					page = total-1;

				if(content.direction.equals("RtoL"))
					page = total-1-page;

				viewerwebview.pageChange(page);
				seeked = true;
			}
		});

		// In Horizontal mode the view is made current, bars are hidden by toggleViewMode(false),
		// the paging hint runs unless this load came from a text-size change, and the page resets
		// to the start.
		if(viewMode == ViewMode.Horizontal)	{
			pageWebView.setVisibility(View.INVISIBLE);
			pageWebView.setVisibility(View.VISIBLE);
			toggleViewMode(false);
			vSeekBar.setVisibility(View.INVISIBLE);
			D2Util.debug("가로");
			// The flag is consumed here, so only the load right after a size change skips the
			// hint.
			if(changeTextSizeCheck==false){
				guide3();
			}else{
				changeTextSizeCheck=!changeTextSizeCheck;
			}
			pageWebView.scrollTo(0,0);
		}else{
			// toggleViewMode 내부에서 처리
			toggleViewMode(false);
			D2Util.debug("세로");
		}
		// Every paged load ends by hiding the second cover.
		progressBar2.setVisibility(View.INVISIBLE);
		_cover2.setVisibility(View.INVISIBLE);
		D2Util.debug("onViewerPageLoadComplete");
	}

	@Override
	public void onViewerPageCaptureComplete(int index, Bitmap bitmap)
	{
		D2Util.debug("onViewerPageCaptureComplete");
	}

	public int getStatusBarHeight()
	{
		// xlarge screens are treated as having no status bar and return 0.
		if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			return 0;

		int result = 0;
		// Looks up the platform's status_bar_height dimension by name; when the id is not found,
		// the result stays 0.
		int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public void testStart() {
		// Re-arms both page edge hints after 3000 ms; the task then cancels its own Timer so the
		// timer thread ends.
		final Timer timer = new Timer();
		second = new TimerTask() {
			@Override
			public void run() {
				Log.i("Test", "Timer start");
				show_page_guide_prev=true;
				show_page_guide_next=true;
				timer.cancel();
			}
		};
		// Each call creates its own Timer holding one 3000 ms task, separate from the auto-scroll
		// timer field.
		// 3초 뒤 처음/마지막 페이지 안내를 다시 허용
		timer.schedule(second,3000);
	}

	/**
	 * Asks the server for the user's favorite list and lights the favorite icon when the current
	 * content is in it; the covers are shown while the request runs.
	 */
	void doFavoriteCheck()
	{
		final int contentId = ((D2App)context.getApplicationContext()).contentId;
		boolean use_cipher = true;
		// A local thread, separate from apiThread, so onDestroy does not stop this request.
		D2Thread apiThread = new D2Thread(NovelViewActivity.this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/Home/FavoriteComics", true);
		if(((D2App)context.getApplicationContext()).isLogined())
		{
			apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
		}

		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
		apiThread.setListener(new D2Thread.OnD2APIListener()
		{
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(NovelViewActivity.this.context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						progressBar.setVisibility(View.INVISIBLE);
						_cover.setVisibility(View.INVISIBLE);
						doFavoriteCheck();
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean error, String msg)
			{
				progressBar.setVisibility(View.INVISIBLE);
				_cover.setVisibility(View.INVISIBLE);
				if(error == true){
					D2Util.debug("error doFavoriteCheck-----"+msg);
				}
			}

			@Override
			public void onSuccess(int status_code, String status_msg, String body, HttpResponse res)
			{
				if(body != null)
				{
					try
					{
						JSONArray array = new JSONArray(body);

						if(array != null){
							// Parses every entry and compares its index with the current
							// contentId; a match sets favo_check true, and no match leaves it
							// unchanged.
							for(int i = 0; i < array.length(); i++){
								JSONObject obj = array.getJSONObject(i);
								Comic comic = D2Util.comicParse(obj);
								if(contentId==comic.index){
									favo_check=true;
								}
							}
							ImageView btn_favo = (ImageView)findViewById(R.id.btn_favo);
							if(favo_check){
								btn_favo.setImageResource(R.drawable.view_ico_favori_on);
							}else{
								btn_favo.setImageResource(R.drawable.view_ico_favori);
							}
						}
					}
					catch(JSONException e)
					{
						D2Util.debug("json Exception doFavoriteCheck-----"+e.toString());
					}
				}
			}

			@Override
			public void onFail(int status_code, String status_msg, String body) {
				// Code 37 (empty result) is ignored silently; other failures are only logged.
				if(status_code!=37) {
					String errorMessage = status_msg;
					if (body != null)
						errorMessage += "\n" + body;

					D2Util.debug("error doFavoriteCheck-----" + errorMessage);
				}
			}
		});
		apiThread.start();

		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

    // 즐겨찾기 상태를 전환한다.
    void doFavoriteContentData() {
        // Toggles the current content as a favorite on the server; on success it flips favo_check
        // and the icon, because the server call is a toggle.
        int contentId = ((D2App) context.getApplicationContext()).contentId;
        D2Thread apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.PATCH,
                "/api/My/Favorite", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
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
                if (exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }

                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        // The body is parsed only to check that it is valid JSON; nothing from it
                        // is used.
                        new JSONObject(body);
                    } catch (JSONException e) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }

                ImageView btn_favo = (ImageView) findViewById(R.id.btn_favo);
                // The local state flips whatever the body contained, as long as the server
                // reported success.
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
                if (body != null) {
                    message += "\n" + body;
                }

                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);

                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Full-screen translucent dialog with share buttons, a close area and the content's image. Its
     * onCreate also resets the activity's ticket fields.
     */
    private class ShareCustomDialog extends Dialog {
        private View.OnClickListener mLeftClickListener;
        private View.OnClickListener mRightClickListener;

        public ShareCustomDialog(Context context) {
            // Uses a translucent theme with no title bar; onCreate then dims the activity behind
            // it.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        public ShareCustomDialog(Context context, String title,
                                 View.OnClickListener singleListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            this.mLeftClickListener = singleListener;
        }

        public ShareCustomDialog(Context context, String title,
                                 String content, View.OnClickListener leftListener,
                                 View.OnClickListener rightListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            // Dims the activity behind the dialog to 80%.
            lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lpWindow.dimAmount = 0.8f;
            getWindow().setAttributes(lpWindow);
            setContentView(R.layout.dialog_share);

            ImageView share_rectangle = (ImageView) findViewById(R.id.facebook_share);
            share_rectangle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NovelViewActivity.this.onFacebook();
                }
            });
            ImageView share_rectangle1 = (ImageView) findViewById(R.id.twitter_share);
            share_rectangle1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NovelViewActivity.this.onTwitter();
                }
            });
            ImageView share_rectangle2 = (ImageView) findViewById(R.id.kakaotalk_share);
            share_rectangle2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NovelViewActivity.this.onKakao();
                }
            });

            // Resets the activity's ticket fields to -1, so doBuyContent's 14-day branch (freeTime
            // 1800000 and ticketCheck 0) cannot run until the free-ticket requests set them again.
            ticketCheck = -1;
            ticketTime = -1;
            freeTime = -1;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.share_end);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareCustomDialog.this.dismiss();

                }
            });

            // The image is 0.475 times the screen width high and the screen width minus 20 dp
            // wide: 1080 px at density 3 gives 513 by 1020.
            int width = ((D2App) NovelViewActivity.this.getApplicationContext()).screenWidth;
            float ratio = 0.475f;
            int height = (int) (width * ratio);
            width = width - (int) D2Util.dipToPixels(NovelViewActivity.this.context, 20.0f);

            ImageView info_image = (ImageView) findViewById(R.id.info_image);
            ImageViewTag tag = new ImageViewTag();
            info_image.setTag(tag);
            tag.width = width;
            tag.height = height;

            Content content = ((D2App) NovelViewActivity.this.context.getApplicationContext()).content;
            String imageUrl = content.thumbnailD;
            tag.setLoadUrl(imageUrl);
            info_image.setVisibility(View.INVISIBLE);

            // Downloads the thumbnail into the image view; the view starts INVISIBLE and the tag
            // carries the target size and address.
            DownloadManager.doDownload(handler, imageUrl, info_image, false);
        }

        private void setContent(String content) {

        }

        private void setClickListener(View.OnClickListener left, View.OnClickListener right) {

        }

        private void setLayout() {

        }
    }

    void doSettingWaitingFreeTicket(final Runnable positive, final Runnable nagative) {
        boolean use_cipher = true;
        int contentId = ((D2App) context.getApplicationContext()).contentId;
        // First step of the waiting free-ticket flow: reads whether a ticket is unused and its
        // time, then chains to doShowFreeDay with the same Runnables.
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET,
                "/api/ComicsList/SettingWaitingFreeTicket", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        if (((D2App) context.getApplicationContext()).isLogined())
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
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

                if (exception) {
                    D2Util.debug("error doSettingWaitingFreeTicket-----" + message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                D2Util.debug("onSuccess doSettingWaitingFreeTicket-----" + returnCode + "/" + message + "/" + body + "/");

                try {
                    if (body != null) {

                        JSONObject obj = new JSONObject(body);

                        // 기다무 쿠폰 사용 여부 (1 : 사용, 0 : 미사용).
                        if (!obj.isNull("TICKET_IS_USE")) {
                            // "0" (unused) sets ticketCheck 0 and "1" (used) sets 1; any other
                            // value leaves ticketCheck unchanged.
                            if (obj.optString("TICKET_IS_USE").equalsIgnoreCase("0")) {
                                D2Util.debug("doSettingWaitingFreeTicket - 티켓미사용");
                                ticketCheck = 0;
                            } else if (obj.optString("TICKET_IS_USE").equalsIgnoreCase("1")) {
                                D2Util.debug("doSettingWaitingFreeTicket - 티켓사용");
                                ticketCheck = 1;
                            }
                        }

                        // TICKET_TIME is read as seconds with -1 when missing; doShowFreeDay
                        // multiplies it by 1000.
                        ticketTime = obj.optInt("TICKET_TIME", -1);

                        // The flow continues only when the body is non-null; a null body posts
                        // neither Runnable and only hides the cover in onComplete.
                        doShowFreeDay(positive, nagative);
                    }

                } catch (JSONException e) {
                    D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e.toString());
                    // A parse error or server failure falls back to the negative Runnable, which
                    // in _showBuyDialog goes to checkBuy.
                    handler.post(nagative);
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                if (body != null) {
                    message += "\n" + body;
                }

                D2Util.debug("error doSettingWaitingFreeTicket-----" + message);
                handler.post(nagative);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    // 기다무 무료 시간을 계산한다.
    void doShowFreeDay(final Runnable positive, final Runnable nagative) {
        // Sets freeTime and posts positive. For an unused ticket, freeTime is ticketTime in
        // milliseconds; for a used ticket, it is server time minus the start date. Any other
        // ticketCheck posts negative.
        boolean use_cipher = true;
        int contentId = ((D2App) context.getApplicationContext()).contentId;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET,
                "/api/ComicsList/ShowFreeDay", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        if (((D2App) context.getApplicationContext()).isLogined())
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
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

                if (exception) {
                    D2Util.debug("error doShowFreeDay-----" + message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                D2Util.debug("onSuccess doShowFreeDay-----" + returnCode + "/" + message + "/" + body + "/");

                if (ticketCheck == 0) {
                    // ticketTime * 1000 is computed in int and then widened to long, so it stays
                    // exact only up to about 2147483 seconds; 86400 gives 86400000 ms.
                    freeTime = ticketTime * 1000;
                    handler.post(positive);
                } else if (ticketCheck == 1) {
                    // Both dates come as "yyyy-MM-dd'T'HH:mm:ss"; replacing T with a space fits
                    // the pattern below, and two days apart gives freeTime 172800000 ms.
                    try {
                        if (body != null) {
                            JSONObject obj = new JSONObject(body);
                            if (!obj.isNull("COMICS_START_DATE") && !obj.isNull("CURRENT_DATETIME")) {
                                try {
                                    // 기다무 시작일
                                    String d1 = obj.optString("COMICS_START_DATE");
                                    // 기다무 현재시각(서버시간)
                                    String d2 = obj.optString("CURRENT_DATETIME");
                                    d1 = d1.replace("T", " ");
                                    d2 = d2.replace("T", " ");

                                    // Both dates are parsed in the device's default time zone, so
                                    // the difference does not depend on which zone that is.
                                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date comicsStartDate = sdFormat.parse(d1);
                                    Date currentDateTime = sdFormat.parse(d2);

                                    // 기다무 시작 후 경과시간
                                    freeTime = currentDateTime.getTime() - comicsStartDate.getTime();

                                    D2Util.debug("doShowFreeDay1 기다무시작시간 - " + sdFormat.format(comicsStartDate) + "/" + (currentDateTime.getTime() - comicsStartDate.getTime()) / 1000);

                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // positive is posted even when a date could not be parsed; freeTime
                            // then keeps its earlier value.
                            handler.post(positive);
                        }
                    } catch (JSONException e) {
                        D2Util.debug("json Exception doShowFreeDay-----" + e.toString());
                        handler.post(nagative);
                    }
                } else {
                    handler.post(nagative);
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                if (returnCode == 39) {
                    D2Util.debug("error doShowFreeDay-----" + (body != null ? message + "\n" + body : message));
                }

                // Every failure code posts negative; 39 is also logged.
                handler.post(nagative);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Spends a waiting free ticket on the episode: RESULT "UseFreeTicketOK" (any case) posts
     * positive, any other RESULT posts negative, and a failure posts negative. The handler
     * argument hides the field of the same name.
     */
    void doUseWaitingFreeTicket(Handler handler, final int contentId, final Episode episode, final Runnable positive, final Runnable nagative) {
        boolean use_cipher = true;

        D2Thread apiThread = null;
        apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.PATCH,
                "/api/Coupon/UseWaitingFreeTicket", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("episodeIdx", Integer.toString(episode.no));

        if (((D2App) context.getApplicationContext()).isLogined())
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        doUseWaitingFreeTicket(handler, contentId, episode, positive, nagative);
                    }

                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                D2Util.debug("onSuccess doUseWaitingFreeTicket-----" + returnCode + "/" + message + "/" + body + "/");
                if (body != null) {
                    try {
                        JSONObject obj = new JSONObject(body);
                        // A missing RESULT, a null body or a parse error posts neither Runnable,
                        // so the dialog flow stops with the cover hidden.
                        if (!obj.isNull("RESULT")) {
                            if (obj.optString("RESULT").equalsIgnoreCase("UseFreeTicketOK")) { // 성공 코드
                                handler.post(positive);
                            } else {
                                handler.post(nagative);
                            }
                        }
                    } catch (JSONException e) {
                        D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                D2Util.debug("onFail doUseWaitingFreeTicket-----" + returnCode + "/" + message + "/" + body + "/");

                handler.post(nagative);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for the 14-day free-ticket grant after a first purchase; the positive Runnable shows
     * the grant alert and the negative one just loads, and every path ends in one of them.
     */
    void doFreeTicket14Days(final Runnable positive, final Runnable nagative) {
        boolean use_cipher = true;

        D2Thread apiThread = null;
        // Local thread with its own cover; onComplete hides the cover whatever the result.
        apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET,
                "/api/ComicsList/FreeTicket14Days", true);
        apiThread.addParameter("comicsIdx", Integer.toString(((D2App) context.getApplicationContext()).contentId));
        if (((D2App) context.getApplicationContext()).isLogined())
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);

                        doFreeTicket14Days(positive, nagative);
                    }

                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if (exception) {
                    D2Util.debug("error doFreeTicket14Days-----" + message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                D2Util.debug("onSuccess doFreeTicket14Days-----" + returnCode + "/" + message + "/" + body + "/");

                if (body != null) {
                    try {
                        JSONObject obj = new JSONObject(body);

                        if (!obj.isNull("RESULT")) {

                            String d1 = obj.optString("RESULT");
                            D2Util.debug("doFreeTicket14Days/" + d1);
                            // Only "14" posts positive. Any other RESULT value, or a missing
                            // RESULT, posts negative.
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
                } else {
                    handler.post(nagative);
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                // Code 39 is logged; every failure posts negative, so the purchased episode still
                // loads.
                if (returnCode == 39) {
                    D2Util.debug("error doFreeTicket14Days-----" + (body != null ? message + "\n" + body : message));
                }

                handler.post(nagative);
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }
}
