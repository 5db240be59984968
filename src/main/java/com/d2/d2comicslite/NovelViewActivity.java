package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NovelViewActivity extends AppCompatActivity implements ViewTail2.TailListener, ViewerWebViewListener, ScreenTapListener {
    enum ViewMode {
        Normal,
        Horizontal
    };

    /*for toon*/
    ToonScrollView scrollView;
    LinearLayout linearLayout;
    /*for novel*/
    WebView webView;
    /*for common*/
    ViewTail2 tail;

    /***** 보여줄 정보 변수 시작 ******/
    String html;
    String innerHTML;
    String innerHTML1;
    String innerHTML2;

    class NovelContent {
        public int contentType = 1;
        public int viewType = 1;
        public int no = 0;
        public String url = null;
        public int spacing = 0;
        public NovelContent() {}
    }

    List<NovelContent> novelitems;
    List<NovelContent> novelitemsH;

    boolean _job_success;
    private ImageView _cover;
    private ImageView _cover2;
    /***** 보여줄 정보 변수 끝 ******/

    Context context;
    ViewerWebView pageWebView;
    RelativeLayout moreBar;
    ProgressBar progressBar;
    ProgressBar progressBar2;
    RelativeLayout scroll_popup;
    ImageView btnPrev;
    ImageView btnNext;
    RelativeLayout bottomBar;
    View topBar;
    boolean moreShowBar;
    static Toast scroll_toast;

    private SNSManager snsManager;

    final int loginRequestCode = 77;
    final int certificationRequestCode = 88;

    String caller = null;
    RelativeLayout seek_ui;
    VerticalSeekBar vSeekBar;
    NanumBarunGothicTextView seekText;
    SeekBar seekBar;
    RelativeLayout main_container;
    RelativeLayout guideView;
    View pagingGuide;
    TextView toastTextView;
    CheckForClickTouchListener checkForClickTouchListener;
    private Handler handler;
    boolean showBar;
    int deviceWidth;
    int deviceHeight;
    boolean chekcRecommend;
    private TimerTask second;

    Timer timer = new Timer();
    boolean auto_scroll;
    boolean reserv_timer = false;
    class ScrollTask extends TimerTask {
        public void run() {

            // Timer runs this task on its own background thread, so the scroll animation is posted
            // to the UI thread, where views may be touched.
            NovelViewActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (auto_scroll && _loaded_data) {
                        int pos = scrollView.getScrollY();
                        // Cancel any running animator first so two animators never drive scrollY
                        // at once.
                        if (objectAnimator != null) {
                            objectAnimator.cancel();
                        }

                        // Each tick animates scroll_dy pixels over 1000 ms, the same as the timer
                        // period, so scrolling looks continuous: at the default of 100 that is 100
                        // px per second.
                        objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", new int[]{pos, pos + scroll_dy}).setDuration(1000);
                        objectAnimator.setInterpolator(new LinearInterpolator());
                        objectAnimator.start();
                    }
                }
            });
        }
    }
    ObjectAnimator objectAnimator;

    boolean first = true;
    int scroll_dy = 100;

    boolean seeked = false;

    int webkit_column_width;
    int height;
    boolean book_mark = false;

    private boolean _loaded_data = false;
    private boolean need_setup = false;
    private D2Thread apiThread = null;

    int ticketTime, ticketCheck;

    /**
     * text_sizes and body_padding both have 17 entries and are read with the same text_size_index,
     * so they must keep the same length. Index 8 gives size 100 with padding 10.
     */
    int[] text_sizes = {20,30,40,50,60, 70,80,90,100,110, 120,130,140,150,160, 170,180};
    int[] body_padding = {5,6,7,8,8,9,9,10,10,11,12, 13,14,15,16,17,18};
    /**
     * This table has only 11 entries, so it cannot share text_size_index.
     */
    int[] LINE_HEIGHT_PERCENTS = {110,120,130,140,150, 160,170,180,190,200,210};

    int text_size_index = 8;
    int sy=0;

    boolean need_birthday = false;
    boolean changeTextSizeCheck;
    AlertDialog buyDialog = null;
    boolean next_invisible_checked;
    long freeTime;
    int scrolled = 0;

    boolean show_scroll_guide_prev = false;
    boolean show_scroll_guide_next = false;

    boolean show_page_guide_prev = true;
    boolean show_page_guide_next = true;

    boolean enable_next = false;
    boolean enable_prev = false;

    ViewMode viewMode;

    @Override
    protected void onResume() {
        super.onResume();
        snsManager.onResume();
        if(auto_scroll) {
            // A cancelled Timer cannot be scheduled again, and onPause cancels it, so each resume
            // needs a fresh Timer.
            timer = new Timer();
            timer.schedule(new ScrollTask(), 0, 1000);
        }

        // The favourite state is checked again on every resume, and only for a logged-in user.
        if(((D2App)context.getApplicationContext()).isLogined())
            doFavoriteCheck();
    }

    boolean favo_check = false;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        snsManager.onSaveInstanceState(outState);
    }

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
     * Nulling tail makes repeat calls do nothing; this runs from onBackPressed, finish and
     * onDestroy.
     */
    void doClean() {
        if(tail != null) {
            tail.doClear();
            tail = null;
        }
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Exceptions here are ignored so the cache clearing and super.onDestroy below still run.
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
     * Passing null starts at getCacheDir(). Only files are deleted, so directories stay in place.
     * Any exception, including a null listing, ends the walk of that directory.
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

    public void onBackPressed() {
        doClean();
        // The result is set before super so it reaches the caller.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    public void finish() {
        doClean();
        setResult(RESULT_OK);
        super.finish();
        // This runs after super.finish() so it replaces the default exit animation.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    public boolean isTablet(Context context) {
        // 4 is the value of Configuration.SCREENLAYOUT_SIZE_XLARGE.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }
}
