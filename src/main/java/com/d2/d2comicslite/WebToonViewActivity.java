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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class WebToonViewActivity extends AppCompatActivity implements ViewTail2.TailListener{
    Context context;
    Semaphore _semaphore = new Semaphore(1, true);
    Timer timer = new Timer();
    boolean reserv_timer = false;
    int ani_duration = 3000;
    static Toast scroll_toast;
    enum ViewMode {Normal, Horizontal}
    List<ImageManager> imageManagers;
    private CustomViewPagerAdapter customViewPagerAdapter;
    boolean favo_check = false;
    long freeTime;
    int cur_episode_index;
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
    int scroll_dy = 100;
    int duration = 9000;
    boolean book_mark = false;
    int sy = 0;
    SeekBar seekBar;
    NanumBarunGothicTextView seekText;
    boolean seeked = false;
    int scrolled = 0; //스크롤 총거리
    boolean show_scroll_guide_prev = false;
    boolean show_scroll_guide_next = false;
    RelativeLayout scroll_popup; //스크롤 안내팝업
    boolean enable_next = false;
    boolean enable_prev = false;
    boolean _job_success;
    boolean auto_scroll;
    List<BannerItem> bannerItems;
    int banner_height;
    int banner_height2;
    int banner_width;
    boolean chekcRecommend;
    boolean dobiraLockCheck;
    private Handler handler;
    int like;
    LinearLayout linearLayout;
    boolean next_invisible_checked;
    ObjectAnimator objectAnimator;
    ViewTail2 pager_tail;
    ProgressBar progressBar;
    String runString;
    int ticketCheck;
    int ticketTime;
    VerticalSeekBar vSeekBar;
    private CustomViewPager viewPager;
    final int loginRequestCode = 77;
    final int certificationRequestCode = 88;
    String caller = null;
    boolean first = true;
    private boolean _loaded_data = false;
    private boolean need_setup = false;
    private D2Thread apiThread = null;
    ViewTail2 tail = null;
    AlertDialog buyDialog = null;
    boolean show_guide = true;
    boolean need_birthday = false;
    boolean need_next = false;

    class AutoScrollThread extends Thread {
        /**
         * Atomics are used because these values are written from the UI thread and read by this
         * thread.
         */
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
            // doStop takes effect only after the current sleep ends, so one more doAutoScroll can
            // be posted after stopping. An interrupt only cuts the sleep short, and the loop goes
            // on while the flag is set.
            while(_isActive.get()) {
                // Scrolling touches views, so it is posted to the handler's thread instead of
                // running on this one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        doAutoScroll();
                    }
                });

                try {
                    // A new interval from setTime is used from the next sleep on.
                    sleep(_t.get());
                }
                catch(InterruptedException e) {

                }
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    void doClean() {
        // Nulling the field lets doClean run more than once, since onBackPressed, finish and
        // onDestroy all reach it.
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
        // super.onBackPressed calls finish(), which runs doClean again. tail was already nulled,
        // so its doClear runs only once.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        snsManager.onResume();
        if(auto_scroll) {
            if(viewMode==ViewMode.Normal) {
                // A cancelled Timer cannot schedule again, and onPause cancels it, so each resume
                // builds a new one.
                timer = new Timer();
                timer.schedule(new ScrollTask(), 0, ani_duration);
            }
        }

        // onPause stops the thread and clears the field. A Thread cannot be started twice, so a
        // new one is created here.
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
        // Exceptions are swallowed so that super.onDestroy always runs.
        try {
            if(apiThread!=null) {
                apiThread.doStop();
            }

            doClean();
            snsManager.onDestroy();
        }
        catch(Exception e) {

        }
        super.onDestroy();
        D2Util.debug("onDestroy");
    }

    void releaseBitmapInScrollView() {
        // Returns quietly when no managers have been built yet.
        if(imageManagers==null) return;

        if(imageManagers.isEmpty()) return;

        for(int i=0; i<imageManagers.size(); i++) {
            ImageManager v = imageManagers.get(i);
            v.clean();
        }
    }

    void reloadBitmapInScrollView() {
        visibleCheck();
    }

    void releaseBitmapInPager() {
        // Unlike the scroll view version, this has no null check and expects the adapter to be
        // set.
        for(int i=0; i<customViewPagerAdapter.views.size(); i++) {
            ImageManager v = customViewPagerAdapter.views.get(i);
            v.clean();
        }
    }

    void reloadBitmapInPager() {
        viewPager.getCurrentItem();
        D2Util.debug("reloadBitmapInPager:"+customViewPagerAdapter.views.size());
        // Reloads every pager view at the screen width, not only the current one.
        for(int i=0; i<customViewPagerAdapter.views.size(); i++) {
            ImageManager v = customViewPagerAdapter.views.get(i);
            v.loadImage(viewPager, ((D2App) getApplicationContext()).screenWidth);
        }
    }

    @Override
    public void finish() {
        doClean();
        setResult(RESULT_OK);
        super.finish();
        // Called right after super.finish() so the exit animation applies.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    class ToonContent {
        public int contentType = 1;
        public int viewType = 1;
        public int no = 0;
        public String url = null;
        public int spacing = 0;
        public int episode_index = 0;
        public boolean dobiraLock = false; //도비라 서명
    }

    void setSeekText(int position) {
        Content content = ((D2App) context.getApplicationContext()).content;
        int cur_page  = position + 1;
        if(content.direction.equals("RtoL")) {
            // Pages count backwards for right-to-left books: with 10 pages, position 0 shows 10/10
            // and position 9 shows 1/10.
            cur_page = toonitemsH.size()-1-position+1;
        }
        // Progress is the page share in percent, truncated, so page 3 of 10 gives 30. The division
        // expects toonitemsH to hold at least one item.
        float p = (float)cur_page/(float)toonitemsH.size();
        seekBar.setProgress((int) (100*p));
        seekText.setText(cur_page+"/"+toonitemsH.size());
    }
}
