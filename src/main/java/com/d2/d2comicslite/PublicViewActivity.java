/*
 * Shows one comic episode as a set of pages in a ViewPager, and checks login, age verification,
 * coupons, a wait-for-free ticket and coin purchase before moving to another episode. Episode
 * state lives in the shared D2App object (content, episodes, index, contentId). Every navigation
 * path reads that state and updates index before it calls doLoadContent. That request fills
 * toonitemsHTemp, and when it completes, doSetup copies the pages into toonitemsH, which the
 * adapter renders. Each network call goes through a D2Thread listener: onSuccess or onFail sets
 * activity fields or flags, and onComplete acts on them. Tap zones, a seek bar and an auto-scroll
 * thread move the pager, while the top, bottom, seek and more bars fade in and out around them.
 */
package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also implements ViewTail.TailListener, so onBanner, onNextView and onLike can be
 * called from outside as well as from this activity's own buttons.
 */
public class PublicViewActivity extends AppCompatActivity implements ViewTail.TailListener {

    SeekBar seekBar;
    RelativeLayout moreBar;
    NanumBarunGothicTextView seekText;
    RelativeLayout seek_ui;
    RelativeLayout topBar;
    RelativeLayout guideView;
    RelativeLayout bottomBar;
    RelativeLayout scroll_popup;
    RelativeLayout main_container;
    /**
     * Set only in doLoadContent's onSuccess once a bookLink array has been parsed. onComplete
     * reads it to decide whether doSetup runs, and it is reset to false at the start of every
     * load.
     */
    private boolean need_setup;
    /**
     * Holds the Recommend count from the last view response. The like label shown on screen comes
     * from episode.like instead.
     */
    int like;
    /**
     * True until the first doSetup runs. It suppresses the "moved to episode" toast for the
     * episode that opened the activity, so the toast appears only after later episode changes.
     */
    boolean first = true;
    /**
     * Guards guide3 so the paging-hand hint plays at most once per activity instance, even though
     * doSetup runs again for each episode.
     */
    boolean show_guide = true;
    /**
     * Set by doLoadContent's onFail for codes 53, 58 and 59. onComplete reads it and shows the
     * identity-verification prompt when no pages were loaded.
     */
    boolean need_birthday;
    /**
     * State of the "don't show again" checkbox in the first-run guide overlay. guide() starts it
     * as true, and the close handler saves its inverse to SharedPreferences.
     */
    boolean next_invisible_checked;
    Context context;
    /**
     * The list the pager adapter renders. It is cleared and refilled only in doSetup, already in
     * display order: reversed for RtoL content.
     */
    List<ToonContent> toonitemsH;
    /**
     * Staging list that doLoadContent's onSuccess fills in server order. It is kept apart from
     * toonitemsH so the visible pages are not touched until the load has finished.
     */
    List<ToonContent> toonitemsHTemp;
    /**
     * Delay in milliseconds between auto-scroll page turns. A smaller value means faster paging,
     * and the 7000 default matches case 2 of setScrollSpeed.
     */
    int scroll_speed2 = 7000;
    /**
     * Local copy of the current episode's bookmark flag. It drives the bookmark icon and is
     * flipped only after the bookmark request succeeds.
     */
    boolean book_mark;
    /**
     * False while an episode is loading. onPrev, onNext, toggleBookmark and doAutoScroll return
     * early until doSetup sets it back to true.
     */
    private boolean _loaded_data;
    /**
     * The most recent request started by the load, buy and coupon paths. doClean stops only this
     * one; requests kept in local variables are not tracked here.
     */
    private D2Thread apiThread;
    private CustomViewPager viewPager;
    private Handler handler;
    /**
     * Created in onResume and stopped and nulled in onPause, so it exists only while the activity
     * is in the foreground.
     */
    AutoScrollThread autoScrollThread;
    /**
     * Full-screen cover shown while a request runs and hidden in each onComplete, so it blocks
     * touches on the page during network work.
     */
    private ImageView _cover;
    ProgressBar progressBar;
    String runString;
    /**
     * The optional "caller" extra. When it is null, onHome opens the detail screen after
     * finishing, instead of just returning.
     */
    String caller;
    /**
     * Whether the top, bottom and seek bars are logically shown. Fade-out callbacks check it
     * again, so a bar that is re-shown during its fade is not hidden afterward.
     */
    boolean showBar;
    /**
     * Whether the user has already recommended this episode, as reported by the view response and
     * updated by onLike. It selects the like icon.
     */
    boolean chekcRecommend;
    private CustomViewPagerAdapter customViewPagerAdapter;
    private SNSManager snsManager;
    /**
     * Elapsed waiting time in milliseconds, compared against episode_remain_time after dividing by
     * 1000. It starts at -1 and is set only by doShowFreeDay.
     */
    long freeTime;
    /**
     * -1 until the ticket settings are fetched, then 0 or 1 from TICKET_IS_USE. doShowFreeDay
     * branches on it, and it keeps its last value between calls.
     */
    int ticketCheck;
    /**
     * TICKET_TIME from the settings response, or -1 when that key is absent. It is used only when
     * ticketCheck is 0.
     */
    int ticketTime;
    /**
     * Set while the user drags the seek bar, so the onPageSelected that follows does not overwrite
     * the progress the user chose.
     */
    boolean seeked;
    /**
     * True when auto-scroll is switched on. AutoScrollThread keeps posting ticks either way, and
     * doAutoScroll ignores them while this is false.
     */
    boolean auto_scroll;
    /**
     * Whether the user opened the more bar. hideBar and procBar use it to decide whether the more
     * bar fades along with the other bars.
     */
    boolean moreShowBar;
    /**
     * Request code for LoginActivity results. onActivityResult matches it to refresh the episode
     * list after a login.
     */
    final int loginRequestCode = 77;
    /**
     * Request code for CertificationActivity results. onActivityResult matches it to continue to
     * load or buy the episode that needed verification.
     */
    final int certificationRequestCode = 88;
    AlertDialog buyDialog;
    View pagingGuide;
    /**
     * Set true in the episode-list refresh's onSuccess only when schema_Episode was parsed. Each
     * refresh's onComplete checks it, because onComplete also runs after failures.
     */
    boolean _job_success;
    /**
     * Whether this content is in the user's favorites. It is only set to true by doFavoriteCheck,
     * and it is flipped locally after a successful favorite toggle.
     */
    boolean favo_check;

    /**
     * Shared teardown used by back, finish and destroy. It stops the tracked request, frees page
     * bitmaps and stops the auto-scroll loop, but leaves autoScrollThread non-null.
     */
    void doClean(){
        if(apiThread != null) {
            apiThread.doStop();
        }
        releaseBitmapInPager();
        if(autoScrollThread !=null) {
            autoScrollThread.doStop();
        }
    }

    @Override
    public void onBackPressed() {
        // Cleanup runs before the result is set and before the superclass handles back, so no
        // request or scroll tick outlives the screen.
        doClean();
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        snsManager.onResume();
        // Only one scroll thread exists at a time. onPause nulls the field, so each resume starts
        // a fresh thread using the current scroll_speed2.
        if(autoScrollThread ==null) {
            autoScrollThread = new AutoScrollThread(handler, scroll_speed2);
            autoScrollThread.start();
        }
        // The favorite state is refreshed on every resume while logged in, so a change made on
        // another screen, or a login that just happened, updates the icon.
        if(((D2App) context.getApplicationContext()).isLogined()) {
            doFavoriteCheck();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        snsManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        snsManager.onPause();
        // The thread is nulled as well as stopped, so onResume can tell it must create a new one;
        // a stopped Thread cannot be restarted.
        if(autoScrollThread !=null) {
            autoScrollThread.doStop();
            autoScrollThread=null;
        }
    }

    @Override
    protected void onDestroy() {
        // Exceptions from cleanup and from the SNS manager are swallowed, so super.onDestroy
        // always runs.
        try {
            doClean();
            snsManager.onDestroy();
        }
        catch(Exception e) {
        }
        super.onDestroy();
        D2Util.debug("onDestroy");
    }
    /**
     * Calls clean on every image view the adapter currently tracks. The adapter adds views in
     * instantiateItem and removes them in destroyItem, so only live pages are visited.
     */
    void releaseBitmapInPager() {
        if(customViewPagerAdapter == null) return;
        for(int i = 0 ; i < customViewPagerAdapter.views.size() ; i++) {
            customViewPagerAdapter.views.get(i).clean();
        }
    }

    @Override
    public void finish() {
        doClean();
        setResult(RESULT_OK);
        super.finish();
        // The exit transition is set after super.finish, which is the order Android requires for
        // overridePendingTransition to apply to this closing.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Converts a pager index into a 1-based page number and matches the seek bar to it. For RtoL
     * the pages are stored reversed, so with 10 pages, position 2 becomes page 10-1-2+1 = 8,
     * progress (int)(0.8*100) = 80, and the text reads "8/10".
     */
    void setSeekText(int position) {
        Content content = ((D2App) context.getApplicationContext()).content;
        int cur_page = position+1;
        //RtoL이면 계산해 줘야 함
        if(content.direction.equals("RtoL")) {
            // Mirrors the index because doSetup adds RtoL pages in reverse order. The last pager
            // item is therefore reading page 1.
            cur_page = toonitemsH.size() -1 - position+1;
        }
        float p = (float)cur_page / (float)toonitemsH.size() ;
        seekBar.setProgress((int)(p*100));
        seekText.setText(cur_page + "/" + toonitemsH.size());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //이미지 캐시가 없으면 전환 효과 없이 종료
        if(DownloadManager.getImageCache() == null) {
            super.finish();
            overridePendingTransition(0, 0);
            return;
        }
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays while
        // episode pages are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        D2Util.debug("PubicVewActivity onCreate");

        Bundle b = getIntent().getExtras();
        if(b != null) {
            caller = b.getString("caller", null);
        }
        // The SNS manager must see the same lifecycle as the activity, so it is created here with
        // the saved state, and the resume, pause, save and destroy overrides forward to it.
        snsManager = new SNSManager(this);
        snsManager.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_view);
        handler = new Handler();
        context = this;
        // Resets the per-session values before any listener or request can read them; ticketCheck,
        // ticketTime and freeTime all start at -1, meaning "not fetched yet".
        runString = null;
        auto_scroll = false;
        ticketCheck = -1;
        ticketTime = -1;
        freeTime = -1;
        int contentId = 0;
        int no = 0;

        // The episode list, selected index and content id come from D2App, set by the screen that
        // opened this one. The title, subtitle and bookmark icon are filled from them before the
        // first load finishes.
        if(((D2App) context.getApplicationContext()).episodes != null) {
            Content content = ((D2App) context.getApplicationContext()).content;
            int index = ((D2App) context.getApplicationContext()).index;
            contentId = ((D2App) context.getApplicationContext()).contentId;

            Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
            no = episode.no;

            TextView title = (TextView) findViewById(R.id.Title);
            title.setText(episode.episodeTitle);
            TextView No = (TextView) findViewById(R.id.No);
            No.setText(episode.subTitle);

            book_mark = episode.bookmark;

            ImageView bookmark = (ImageView) findViewById(R.id.bookmark);
            if(book_mark)
                bookmark.setImageResource(R.drawable.view_ico_bookmark_on);
            else
                bookmark.setImageResource(R.drawable.view_ico_bookmark);

        }
        else {
            ((D2App) context.getApplicationContext()).showAlert(this, "WebToonViewActivity", "개발자에게 Activity 호출시 Bundle을 잘못 넘겼다고 알려주세요!");
            finish();
        }
        ImageView NaviBack = (ImageView) findViewById(R.id.NaviBack);
        NaviBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHome();
            }
        });


        // The paging hint starts hidden; guide3 shows it briefly after the first episode has
        // loaded.
        pagingGuide = (View)findViewById(R.id.paging_guide);
        pagingGuide.setVisibility(View.INVISIBLE);

        scroll_popup=(RelativeLayout)findViewById(R.id.scroll_popup);

        ImageView btn = (ImageView) findViewById(R.id.close_popup);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scroll_popup.setVisibility(View.INVISIBLE);
            }
        });

        // Only speed options 2 and 3 have buttons in the popup; each one switches auto-scroll on
        // at its interval.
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

        btn = (ImageView) findViewById(R.id.btn_like);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onLike();
            }
        });

        // favo_check is still false at this point, so the off icon is set here; doFavoriteCheck,
        // called from onResume, sets the real state once the favorites list arrives.
        btn = (ImageView) findViewById(R.id.btn_favo);

        if (favo_check)
        {
            btn.setImageResource(R.drawable.view_ico_favori_on);
        }
        else
        {
            btn.setImageResource(R.drawable.view_ico_favori);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users toggle the favorite on the server. Otherwise a login dialog
                // opens LoginActivity with no episode_index, which onActivityResult handles by
                // refreshing the list only.
                if (((D2App) context.getApplicationContext()).isLogined()) {
                    doFavoriteContentData();
                } else {
                    CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener() {

                        @Override
                        public void onPositive() {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivityForResult(intent, loginRequestCode);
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

        btn = (ImageView) findViewById(R.id.btn_share);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareCustomDialog dialog = new ShareCustomDialog(context);
                dialog.show();
            }
        });

        btn = (ImageView) findViewById(R.id.bookmark);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });

        btn = (ImageView) findViewById(R.id.auto_scroll);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleScroll();
            }
        });
        // The auto-scroll button is hidden, so toggleScroll and the speed popup are only reachable
        // if something makes the button visible.
        btn.setVisibility(View.INVISIBLE);

        btn = (ImageView) findViewById(R.id.btn_more);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onMoreBar();
            }
        });


        //다음화면
        RelativeLayout right_button = (RelativeLayout) findViewById(R.id.NaviNext_con);
        right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNext();
            }
        });

        //이전화면
        RelativeLayout left_button = (RelativeLayout) findViewById(R.id.NaviPrev_con);
        left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrev();
            }
        });

        // Both page lists must exist before the adapter is built, because the adapter keeps a
        // reference to toonitemsH, not a copy.
        toonitemsH = new ArrayList<ToonContent>();
        toonitemsHTemp = new ArrayList<ToonContent>();

        viewPager = (CustomViewPager)findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current one alive, so nearby images stay
        // loaded while the user swipes.
        viewPager.setOffscreenPageLimit(2);

        customViewPagerAdapter = new CustomViewPagerAdapter(this, toonitemsH);
        viewPager.setAdapter(customViewPagerAdapter);

        // The listener uses seekBar and seekText, which are assigned further down. That works
        // because page selection events only arrive after onCreate has returned.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position){
                Content content = ((D2App) context.getApplicationContext()).content;
                // A page change caused by the seek bar consumes the seeked flag here, so the
                // progress the user dragged to is not recomputed from the page.
                if(seeked) {
                    seeked = false;
                }
                else {
                    int cur_page = position+1;
                    //RtoL이면 계산해 줘야 함
                    if(content.direction.equals("RtoL")) {
                        cur_page = toonitemsH.size() -1 - position+1;
                    }
                    float p = (float)cur_page / (float)toonitemsH.size() ;

                    seekBar.setProgress((int)(p*100));
                    seekText.setText(cur_page+"/"+toonitemsH.size());

                    //새페이지 보려고 누르면 바는 닫아버려~~
                    hideBar();



                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // The seek bar, its label and the bars start hidden; procBar or guide() shows them later.
        seek_ui = (RelativeLayout)findViewById(R.id.SeekUI);
        seek_ui.setVisibility(View.INVISIBLE);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekText = (NanumBarunGothicTextView) findViewById(R.id.pos);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int _progress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _progress = progress;
                // Maps the bar's percent onto a page count using integer math. With 10 pages and
                // progress 35, 10*35/100 = 3, shown as "3/10". Values below 1 are clamped to 1, so
                // progress 0 still reads as page 1.
                int cur_page =(int)(toonitemsH.size() * progress / 100);
                if(cur_page < 1) cur_page = 1;
                seekText.setText("" + (cur_page)+ "/"+toonitemsH.size());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeked = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Content content = ((D2App) context.getApplicationContext()).content;
                // Turns the released percent into a 0-based index and clamps it to the valid
                // range. With 10 pages and progress 35, the index is 3-1 = 2, and for RtoL it is
                // mirrored to 10-1-2 = 7.
                int cur_page =(int)(toonitemsH.size() * _progress / 100) - 1;

                if(cur_page <0) cur_page = 0;
                if(cur_page > toonitemsH.size() - 1) cur_page = toonitemsH.size() -1;
                //RtoL이면 계산해 줘야 함
                if(content.direction.equals("RtoL")) {
                    cur_page = toonitemsH.size() -1 - cur_page;
                }

                viewPager.setCurrentItem(cur_page);
                // Set again after the jump, so the page-selected event that follows leaves the bar
                // where the user released it.
                seeked = true;
            }
        });

        _cover = (ImageView)findViewById(R.id.Cover);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        // Must run before the delayed guide() below, because guide() uses topBar and bottomBar,
        // which are assigned here.
        setupTouchProc();

        show_guide = true;
        // The guide overlay is delayed one second, so the layout and the first load have started
        // before it is drawn over them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              guide();
            }
        }, 1000);

        // Starts the first page request. contentId and no stay 0 when D2App had no episode list.
        doLoadContent(contentId, no);
    }

    void guide() {
        // The guide appears until the user closes it with "don't show again" checked. The
        // preference defaults to true, so a first run shows it.
        SharedPreferences prefs = getSharedPreferences("Guide", Context.MODE_PRIVATE);
        boolean visible = prefs.getBoolean("detail_guide_public_view", true);
        if(visible) {
            // The checkbox starts checked, so simply closing the guide hides it on later visits
            // unless the user unchecks it first.
            next_invisible_checked = true;

            LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            guideView = (RelativeLayout)inflater.inflate(R.layout.guide_view_public, null, false);

            ImageView check = (ImageView) guideView.findViewById(R.id.checkVisible);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next_invisible_checked = !next_invisible_checked;

                    ImageView check = (ImageView) guideView.findViewById(R.id.checkVisible);
                    if(next_invisible_checked)
                        check.setImageResource(R.drawable.checkboxon);
                    else
                        check.setImageResource(R.drawable.checkboxoff);
                }
            });

            ImageView btnClose = (ImageView)guideView.findViewById(R.id.btn_close_guide);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation ani = new AlphaAnimation(1f, 0f);
                    ani.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // The preference write and the view removal are posted to the handler,
                            // so they run after the animation callback returns rather than while
                            // the view is still animating.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences prefs = getSharedPreferences("Guide", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    //한번도 디테일 안들어 갔을때 true
                                    if(next_invisible_checked)
                                        edit.putBoolean("detail_guide_public_view", false);
                                    else
                                        edit.putBoolean("detail_guide_public_view", true);
                                    edit.commit();
                                    main_container.removeView(guideView);
                                    guideView=null;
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

            //가렸던 바 보여주자~
            main_container = (RelativeLayout)findViewById(R.id.main);
            main_container.addView(guideView);

            Animation ani = new AlphaAnimation(0f, 1f);
            ani.setDuration(500);
            guideView.startAnimation(ani);

            // The bars are forced visible under the guide, so its hints line up with real
            // controls. showBar is set so the next hideBar or procBar fades them out.
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            seek_ui.setVisibility(View.VISIBLE);
            showBar = true;

            Animation ani1 = new AlphaAnimation(0f, 1f);
            Animation ani2 = new AlphaAnimation(0f, 1f);
            Animation ani3 = new AlphaAnimation(0f, 1f);
            ani1.setDuration(500);
            ani2.setDuration(500);
            ani3.setDuration(500);
            seek_ui.startAnimation(ani1);
            topBar.startAnimation(ani2);
            bottomBar.startAnimation(ani3);

        }
    }

    /**
     * Shows the direction hand once, then fades it over 500 ms after a 1500 ms pause. The
     * visibility change at the end is posted to the handler, so it runs after the animation
     * callback returns.
     */
    void guide3() {
        if(show_guide) {
            show_guide = false;
            pagingGuide.setVisibility(View.VISIBLE);
            Animation ani = new AlphaAnimation(1f, 0f);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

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
                @Override
                public void run() {
                    pagingGuide.startAnimation(ani);
                }
            }, 1500);
        }
    }

    /**
     * Moves to the previous episode in the list, using the prev index stored on the current
     * episode, where -1 means there is none. The same checks as onNext decide between a purchase
     * check, a login dialog, identity verification or a direct load.
     */
    void onPrev(){
        if(!_loaded_data) return;


        int index = ((D2App) context.getApplicationContext()).index;
        Episode _episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        int prev = _episode.prev;
        if(prev != -1) {
            int contentId = ((D2App) context.getApplicationContext()).contentId;
            Episode episode = ((D2App) context.getApplicationContext()).episodes.get(prev);

            // An episode needs the purchase flow only when it is neither rented nor owned, has a
            // nonzero coin price, and either has no d-day setting or a positive dday. For example,
            // set_dday true with dday 0 skips to the free path.
            if (!episode.rent && !episode.got && (episode.priceCoin != 0) &&
                    (!episode.set_dday || episode.dday > 0)) {
                check(contentId, prev);
            }
            else {
                //로그인 필요여부 체크
                if (episode.needLogin && !((D2App) getApplicationContext()).isLogined()) {
                    _showLoginDialog(prev);
                } else {
                    // Episodes rated 15 or above need a stored birthday. Logged-in users are sent
                    // to verification, and everyone else is asked to log in first.
                    if ((episode.age >= 15) && (((D2App) getApplicationContext()).getBirthday() == null)) {
                        if (((D2App) getApplicationContext()).isLogined()) {
                            doCertification(prev);
                        } else {
                            _showLoginDialog(prev);
                        }
                    } else {
                        ((D2App) context.getApplicationContext()).index = prev;
                        doLoadContent(contentId, episode.no);
                    }
                }
            }
        }
    }

    /**
     * finish() runs first and cleans up this screen. The detail screen is opened only when the
     * activity was not started with a caller extra.
     */
    void onHome(){
        finish();
        if(caller == null) {
            Intent intent = new Intent(this, PublicDetailActivity.class);
            Bundle b = new Bundle();
            int contentId = ((D2App) context.getApplicationContext()).contentId;
            b.putInt("contentId", contentId);

            intent.putExtras(b);

            startActivity(intent);
            overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
        }
    }

    /**
     * Mirror of onPrev that follows the episode's next index. It is also reached from pageLeft or
     * pageRight at the edge of the pages, depending on reading direction.
     */
    void onNext(){
        if(!_loaded_data) return;

        int index = ((D2App) context.getApplicationContext()).index;
        Episode _episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        int next = _episode.next;
        if(next != -1) {
            int contentId = ((D2App) context.getApplicationContext()).contentId;
            Episode episode = ((D2App) context.getApplicationContext()).episodes.get(next);
            if (!episode.rent && !episode.got && (episode.priceCoin != 0) &&
                    (!episode.set_dday || episode.dday > 0))
            {
                check(contentId, next);
            }
            else {
                //로그인 필요여부 체크
                if (episode.needLogin && !((D2App) getApplicationContext()).isLogined()) {
                    _showLoginDialog(next);
                } else {
                    if ((episode.age >= 15) && (((D2App) getApplicationContext()).getBirthday() == null)) {
                        if (((D2App) getApplicationContext()).isLogined()) {
                            doCertification(next);
                        } else {
                            _showLoginDialog(next);
                        }
                    } else {
                        ((D2App) context.getApplicationContext()).index = next;
                        doLoadContent(contentId, episode.no);
                    }
                }
            }
        }
    }

    /**
     * Entry to the paid-episode flow. It requires login, then a birthday for 15+, then access
     * rights for 19+ or 15+, and then offers a held coupon before falling back to the buy dialog.
     * Each failed step shows its own dialog and stops there.
     */
    void check(int contentId, int index) {
        if(((D2App) getApplicationContext()).isLogined()) {
            Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

            if((episode.age >= 15)   &&  (((D2App) getApplicationContext()).getBirthday() == null)) {
                //인증 요청하자
                doCertification(index);
            }
            else {
                // The 19+ test comes first so that a 19+ episode is never allowed on 15+ access
                // alone.
                if((episode.age >= 19) && !((D2App) getApplicationContext()).isAceess19()) {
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

                }
                else if((episode.age >= 15) && !((D2App) getApplicationContext()).isAceess15()) {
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
                }
                else {
                    //보유 쿠폰 확인
                    final Coupon coupon = ((D2App) getApplicationContext()).couponIdMap.get(""+episode.coupon_id);
                    if(coupon != null)
                    {
                        D2Util.showCouponUseBannerAlert(
                                context, handler, coupon, episode.coupon_type, new Runnable() {
                            @Override
                            public void run() {
                                    doUseCoupon(contentId, episode, index);
                            }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // When the coupon offer is declined, the buy dialog
                                        // follows only for coupon_type 1; for other types the flow
                                        // ends there.
                                        if (episode.coupon_type == 1) {
                                            _showBuyDialog(contentId, index);
                                        }
                                    }
                                }, true, this);
                    }
                    else {
                        _showBuyDialog(contentId, index);
                    }
                }
            }
        }
        else {
            _showLoginDialog(index);
        }
    }

    /**
     * Uses a coupon by sending a rental PATCH (isRent true) to the billing endpoint. The cover
     * stays up until onComplete, which reloads the episode list for index when the episode ended
     * up rented.
     */
    void doUseCoupon(final int contentId, final Episode episode, final int index)
    {
        boolean use_cipher = true;
        apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Billing/Comics", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(episode.no));
        apiThread.addParameter("isRent", "true");
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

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
                        // Retrying after a network problem rebuilds the whole request with the
                        // same arguments.
                        doUseCoupon(contentId, episode, index);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                _cover.setVisibility(View.INVISIBLE);

                // episode.rent is set in onSuccess, so the refresh and continuation through
                // _doLoadContent normally happen only after a successful coupon use.
                // reload_episode tells other screens the list changed.
                if(episode.rent){
                    ((D2App) context.getApplicationContext()).reload_episode = true;
                    _doLoadContent(contentId, index );
                }

                if(exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }

            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // Each balance is updated only when the response carries it, so a missing
                        // key leaves the stored value unchanged.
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
                        if (!jsonObject.isNull("ucIdx")) {
                            int coupon_index = jsonObject.optInt("ucIdx");
                            D2Util.debug("=======ucIdx=======:" + coupon_index);
                            // The server reports which coupon it actually used. If that differs
                            // from the one offered, the episode adopts the server's id, and that
                            // coupon is marked used locally.
                            if (episode.coupon_id != coupon_index) {
                                //예외오류...앞에서 체크함에도 episode.coupon_id가 변경됨. 다른 쿠폰이 사용되었어도 다시 저장시켜줌..
                                D2Util.debug("=======episode.coupon_id=======:" + episode.coupon_id);
                                D2Util.debug("================쿠폰이 만료되거나 해서 다른 쿠폰이 쓰여진 것이다.==================");
                                episode.coupon_id = coupon_index;
                            }

                            Coupon coupon = ((D2App) getApplicationContext()).couponIdMap.get("" + coupon_index);
                            if (coupon != null) {
                                coupon.used = true;
                            }
                        }
                        ((D2App) getApplicationContext()).didChangedCoupon();
                        //만약 대여라면 유료 이용권을 사용했으므로 변경...
                        episode.rent = true;
                        episode.got = true;
                    } catch (JSONException e3) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e3.toString());
                    }
                }

            }

            @Override
            public void onFail(int code, String msg, String body) {

                // Codes 93 and 94 get notices for an already used coupon and for an expired
                // coupon; any other code shows the message with the body appended.
                switch(code)
                {
                    //사용한 쿠폰
                    case 93:
                    {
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
                    //유효기간 지난 쿠폰
                    case 94:
                    {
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
                    default:
                        if(body != null)
                            msg = msg + "\n" + body;
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", msg);
                        break;
                }
            }
        });

        apiThread.start();

        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the user to log in and passes the target episode index and its age rating to
     * LoginActivity. onActivityResult uses the returned episode_index to continue with that
     * episode.
     */
    void _showLoginDialog(int index){

        CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener() {
            @Override
            public void onPositive() {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

                Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

                Bundle b = new Bundle();
                b.putInt("episode_index", index);
                b.putInt("access_age", episode.age);
                intent.putExtras(b);
                startActivityForResult(intent, loginRequestCode);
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

    /**
     * Before the coin purchase, episodes with a positive episode_remain_time first check the
     * wait-for-free ticket. The chain is doSettingWaitingFreeTicket, then doShowFreeDay, then this
     * comparison. Every failure or refusal falls back to checkBuy.
     */
    void _showBuyDialog(final int contentId, final int index){


        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        if(episode.episode_remain_time > 0) {
            doSettingWaitingFreeTicket(new Runnable() {
                @Override
                public void run() {
                    // freeTime is in milliseconds, so it is divided by 1000 before comparing. For
                    // example, 3,600,000 ms becomes 3600, which is at least a remain time of 3000,
                    // so the free ticket is offered.
                    if((freeTime / 1000) >= episode.episode_remain_time) {
                        CustomDialogFragment dialog = CustomDialogFragment.newInstance(true, "구매확인", episode.episodeTitle + "를 기다리면무료 티켓을 차감하여 보시겠습니까?", new CustomDialogFragment.CustomDialogFragmentListener() {
                            @Override
                            public void onPositive() {
                                doUseWaitingFreeTicket(handler, contentId, episode, new Runnable() {
                                    @Override
                                    public void run() {
                                        // After the ticket is used, the episode is marked rented
                                        // and owned and made current, then loaded directly without
                                        // another purchase check.
                                        episode.rent = true;
                                        episode.got = true;
                                        episode.got = true;

                                        ((D2App) context.getApplicationContext()).index = index;
                                        doLoadContent(contentId, episode.no);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        //이어서 진행되어야하는 구매 프로세스
                                        checkBuy(episode, contentId, index);
                                    }
                                });
                            }

                            @Override
                            public void onNegative() {
                                //이어서 진행되어야하는 구매 프로세스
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
                        //이어서 진행되어야하는 구매 프로세스
                        checkBuy(episode, contentId, index);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    //이어서 진행되어야하는 구매 프로세스
                    checkBuy(episode, contentId, index);
                }
            });
        } else {
            //이어서 진행되어야하는 구매 프로세스
            checkBuy(episode, contentId, index);
        }
    }

    /**
     * Normal and event coins are added together before comparing with the price. For example, 3 +
     * 2 = 5 against a price of 6 leads to the shop prompt instead of the purchase confirmation.
     */
    void checkBuy(final Episode episode, final int contentId, final int index){
        //구매하자
        int coin = ((D2App) getApplicationContext()).getCoin();
        coin += ((D2App) getApplicationContext()).getEventCoin();
        if(coin < episode.priceCoin) {
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "코인샵이동", "보유한 코인이 부족합니다.\n코인충전하시고 다양한 작품들을 즐겁게 감상하세요~!!", new CustomDialogFragment.CustomDialogFragmentListener() {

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

                }
            });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
        else {
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(true, "구매 확인", episode.priceCoin + "코인을 차감하여 소장하시겠습니까?", new CustomDialogFragment.CustomDialogFragmentListener() {

                @Override
                public void onPositive() {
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

    /**
     * Buys the episode to keep (isRent false) with coins. On success it updates the balances,
     * marks the episode owned, makes it current and loads its pages.
     */
    void doBuyContent(final int contentId, final int index){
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
            public void onNetworkCheck(String msg) {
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
            public void onComplete(boolean exception, String msg) {
                if(exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }

            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if (!jsonObject.isNull("Coin")) {
                            int coin = jsonObject.optInt("Coin", 0);
                            ((D2App) getApplicationContext()).setCoin(coin);
                        }
                        if (!jsonObject.isNull("eventCoin")) {
                            int event_coin = jsonObject.optInt("eventCoin", 0);
                            ((D2App) getApplicationContext()).setEventCoin(event_coin);
                        }
                        if (!jsonObject.isNull("Point")) {
                            int point = jsonObject.optInt("Point", 0);
                            ((D2App) getApplicationContext()).setPoint(point);
                        }
                    } catch (JSONException e3) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e3.toString());
                    }
                }

                // The episode is marked owned and loaded even when the body is missing or fails to
                // parse, because reaching onSuccess already means the purchase went through.
                episode.got = true;

                ((D2App) context.getApplicationContext()).index = index;
                doLoadContent(contentId, episode.no);
            }

            @Override
            public void onFail(int code, String msg, String body) {
                // Each known code gets its own alert. Code 38 also opens LoginActivity. Code 47
                // loads the episode anyway, but only when showAlert returns false.
                switch (code) {
                    case 11:
                        ((D2App) context.getApplicationContext()).showAlert(context, "개발자 에러", "개발자가 API호출시 쿠키값을 서버에 보내지 않았습니다. 수정 요망.");
                        break;
                    case 37:
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("구매 확인");
                        alert.setMessage("구매를 완료하지 못했습니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }
                    break;
                    case 39:
                    {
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
                    }
                    break;
                    case 38:
                        ((D2App) context.getApplicationContext()).showAlert(context, "알림", "세션 만료");

                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        break;
                    case 47:
                        if(!((D2App) context.getApplicationContext()).showAlert(context, "개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다.")){
                            doLoadContent(contentId, episode.no);
                        }
                        break;
                    default:
                        if(body != null)
                            msg = msg + "\n" + body;
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", msg);
                        break;
                }
            }
        });

        apiThread.start();
    }

    /**
     * Called from the scroll thread through the handler. It moves one page in reading direction
     * and stops at the last page; it does not continue into the next episode.
     */
    void doAutoScroll(){
        if(auto_scroll && _loaded_data) {
            int index = viewPager.getCurrentItem();

            Content content = ((D2App) context.getApplicationContext()).content;
            if(content.direction.equals("LtoR")) {
                index++;
                if(index < viewPager.getAdapter().getCount()) {
                    viewPager.setCurrentItem(index);
                }
            }
            if(content.direction.equals("RtoL")) {
                index--;
                if(index >= 0) {
                    viewPager.setCurrentItem(index);
                }
            }
        }
    }

    /**
     * Moves one pager item left. At item 0 it leaves the episode: going back for LtoR, and forward
     * for RtoL, where the pages are stored reversed.
     */
    void pageLeft(){

        Content content = ((D2App) context.getApplicationContext()).content;
        //이전화면
        int index = viewPager.getCurrentItem() -1;
        if(index >= 0) {
            viewPager.setCurrentItem(index);
        }
        else {
            if(content.direction.equals("LtoR")) {
                onPrev();
            }
            else {
                onNext();
            }
        }

    }

    /**
     * Moves one pager item right. Past the last item it moves forward for LtoR and back for RtoL,
     * mirroring pageLeft.
     */
    void pageRight(){

        Content content = ((D2App) context.getApplicationContext()).content;

        //다음화면
        int index = viewPager.getCurrentItem() +1;
        if(index < toonitemsH.size()) {
            viewPager.setCurrentItem(index);
        }
        else {
            if(content.direction.equals("LtoR")) {
                onNext();
            }
            else {
                onPrev();
            }
        }

    }

    /**
     * Maps a speed option to a page interval in milliseconds, from 9000 for type 1 down to 3000
     * for type 4, with 7000 for any other value. It also switches auto-scroll on, which needs
     * autoScrollThread to be non-null, so it works only between onResume and onPause.
     */
    void setScrollSpeed(int type)
    {
        switch(type) {
            case 1:
                scroll_speed2 = 9000;
                break;
            case 2:
                scroll_speed2 = 7000;
                break;
            case 3:
                scroll_speed2 = 5000;
                break;
            case 4:
                scroll_speed2 = 3000;
                break;
            default:
                scroll_speed2 = 7000;
                break;
        }

        auto_scroll = true;
        ImageView btn = (ImageView) findViewById(R.id.auto_scroll);
        btn.setImageResource(R.drawable.viewicon_scroll_on);
        scroll_popup.setVisibility(View.INVISIBLE);

        // The new interval takes effect after the thread's current sleep ends, not right away.
        autoScrollThread.setTime(scroll_speed2);
    }

    /**
     * Turning auto-scroll off happens at once. Turning it on only opens the speed popup, and
     * setScrollSpeed does the rest.
     */
    void toggleScroll() {

        if(auto_scroll){
            auto_scroll = false;
            ImageView btn = (ImageView) findViewById(R.id.auto_scroll);
            btn.setImageResource(R.drawable.viewicon_scroll);
        }
        else {
            scroll_popup.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Flips the current episode's bookmark on the server. The local flag, icon and cached episode
     * are changed only after a successful reply, so the UI stays in step with the server.
     */
    void toggleBookmark() {
        if(((D2App) getApplicationContext()).isLogined()) {
            if(!_loaded_data) return;

            final int contentId = ((D2App) context.getApplicationContext()).contentId;
            int index = ((D2App) context.getApplicationContext()).index;
            int no = ((D2App) context.getApplicationContext()).episodes.get(index).no;

            boolean use_cipher = true;
            D2Thread apiThread2 = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.PATCH, "/api/ComicsList/Episode/BookMark", false);
            apiThread2.addParameter("comicsIdx", Integer.toString(contentId));
            apiThread2.addParameter("episodeIdx", Integer.toString(no));
            apiThread2.setCookie(((D2App) getApplicationContext()).getCookie());

            apiThread2.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String msg) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            toggleBookmark();
                        }
                    });
                    alert.show();
                }

                @Override
                public void onComplete(boolean exception, String msg) {
                    if(exception) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                    }
                }

                @Override
                public void onSuccess(int code, String msg, String body, HttpResponse response) {
                    // The new state is the inverse of the local flag, not a value read from the
                    // response, so it is correct only if the two were already in step.
                    book_mark = !book_mark;
                    ImageView bookmark = (ImageView) findViewById(R.id.bookmark);

                    if(book_mark) {
                        bookmark.setImageResource(R.drawable.view_ico_bookmark_on);
                        Toast toast = Toast.makeText(getApplicationContext(), "북마크가 적용되었습니다.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 65));
                        toast.show();
                    }
                    else {
                        bookmark.setImageResource(R.drawable.view_ico_bookmark);
                        Toast toast = Toast.makeText(getApplicationContext(), "북마크가 해제되었습니다.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 65));
                        toast.show();
                    }


                    //episode list
                    int index = ((D2App) context.getApplicationContext()).index;
                    Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                    // Writes the new flag back to the shared episode list, so setupBar and other
                    // screens see it.
                    episode.bookmark = book_mark;
                }

                @Override
                public void onFail(int code, String msg, String body) {
                    switch (code) {
                        case 11:
                            ((D2App) context.getApplicationContext()).showAlert(context, "주의", "개발자에게 함수호출시 로그인이 필요하다고 알려주세요!");
                            break;
                        case 37: {
                            ((D2App) context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
                        }
                        break;
                        case 38:
                            ((D2App) context.getApplicationContext()).showAlert(context, "에러 - 세션이 만료되었어요!.", "cookie:" + ((D2App) getApplicationContext()).getCookie());
                            break;
                        default:
                            if(body != null)
                                msg = msg + "\n" + body;
                            ((D2App) context.getApplicationContext()).showAlert(context, "에러", msg);
                            break;
                    }
                }
            });

            apiThread2.start();
        }
        else if(_loaded_data) {

            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener() {

                @Override
                public void onPositive() {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent, loginRequestCode);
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

    /**
     * Applies a loaded episode: it saves the resume point, rebuilds the page list in reading
     * order, resets the seek UI, updates the labels and marks data loaded. It runs only from
     * doLoadContent's onComplete, after need_setup was set.
     */
    void doSetup(int contentId, int no){
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
        Content content = ((D2App) context.getApplicationContext()).content;

        SharedPreferences prefs = getSharedPreferences("continue", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Saves the "continue reading" point under the "continue" preferences. LastContentsType 4
        // is the value written for this viewer.
        edit.putInt("LastContentsId", contentId);
        edit.putInt("LastEpisodeId", no);
        edit.putInt("LastContentsType", 4);
        edit.putBoolean("LastEpisodePackage", episode.isPackage);
        edit.commit();


        // The pages are cleared and the adapter notified before new ones are added. Because
        // getItemPosition returns POSITION_NONE, the pager drops every old page view.
        toonitemsH.clear();
        customViewPagerAdapter.notifyDataSetChanged();

        System.gc();

        ImageView btn = (ImageView) findViewById(R.id.btn_like);
        if(chekcRecommend)
        {
            btn.setImageResource(R.drawable.view_recomm_on);
        }
        else
        {
            btn.setImageResource(R.drawable.view_recomm);
        }

        TextView textt = (TextView) findViewById(R.id.like_text);
        textt.setText(Integer.toString(episode.like));

        //뷰에 셋팅하면서 총 페이지 구하기
        int go_page = 0;

        // With no pages staged, the pager is left empty at item 0 and the seek label is not
        // updated.
        if(toonitemsHTemp.size() > 0) {
            if(content.direction.equals("LtoR")) {
                for(int i = 0; i < toonitemsHTemp.size(); i++) {
                    toonitemsH.add(toonitemsHTemp.get(i));
                }
                if(runString ==null) {
                }
                go_page = 0; //페이지 이동(임시)
            }
            else {
                if(runString ==null) {
                }
                // RtoL pages are added in reverse and the pager starts on the last item. With 5
                // pages, go_page = 4, which is the first page to read.
                for(int i = toonitemsHTemp.size() -1; i >=0; i--) {
                    toonitemsH.add(toonitemsHTemp.get(i));
                }
                go_page = toonitemsH.size() -1; //페이지 이동(임시)
                if(go_page < 0) go_page =0;
            }
            seekBar.setProgress(0);
            seekText.setText("1/"+toonitemsH.size());
        }

        customViewPagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(go_page);



        TextView Title = (TextView) findViewById(R.id.Title);
        Title.setText(episode.episodeTitle);
        TextView No = (TextView) findViewById(R.id.No);
        No.setText(episode.subTitle);

        LinearLayout title_container = (LinearLayout)findViewById(R.id.title_container);
        title_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupBar(episode);

        // Set only after the pages and bars are ready, so navigation and auto-scroll stay blocked
        // until now.
        _loaded_data = true;

        // The hint hand points the way the user swipes to advance, which depends on reading
        // direction.
        if(content.direction.equals("LtoR"))
            ((ImageView)pagingGuide).setImageResource(R.drawable.btn_hand_left);
        else
            ((ImageView)pagingGuide).setImageResource(R.drawable.btn_hand_right);


        guide3();

        if(first) {
            first = false;
        }
        else {
            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 70));
            LayoutInflater inflater = getLayoutInflater();
            View layoutt = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
            TextView toastTextView = (TextView) layoutt.findViewById(R.id.text);
            toastTextView.setText(episode.episodeTitle + "로 이동되었습니다.");
            toast.setView(layoutt);
            toast.show();
        }
    }

    void setupBar(Episode episode) {
        book_mark = episode.bookmark;

        ImageView bookmark = (ImageView) findViewById(R.id.bookmark);
        if(book_mark)
            bookmark.setImageResource(R.drawable.view_ico_bookmark_on);
        else
            bookmark.setImageResource(R.drawable.view_ico_bookmark);
    }

    /**
     * Requests the page list for episode no. onSuccess stages the pages in toonitemsHTemp, onFail
     * may flag that a birthday is needed, and onComplete either calls doSetup or shows the
     * verification prompt. The cookie is sent only when logged in, so free episodes can load
     * without a session.
     */
    void doLoadContent(final int contentId, final int no) {
        // Clearing these flags first means a reply that sets neither leaves the current pages in
        // place, with no setup and no prompt.
        _loaded_data = false;

        need_birthday = false;

        need_setup = false;

        boolean use_cipher = true;
        apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode/View", false);
        apiThread.addParameter("viewType", Integer.toString(0));
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("Episode", Integer.toString(no));
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        if(((D2App) getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }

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
                        doLoadContent(contentId, no);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                // The flags read here are set in onSuccess and onFail, so this depends on D2Thread
                // calling one of those before onComplete.
                if(!exception)
                {
                    if(need_setup) {
                        doSetup(contentId, no);
                    }
                    else if(need_birthday){
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("확인");
                        alert.setMessage("본인인증이 필요합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                int index = ((D2App) context.getApplicationContext()).index;
                                final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

                                dialog.dismiss();
                                // The viewer closes before verification opens, so after
                                // verification the user comes back through the opening screen
                                // rather than here.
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
                }
                else {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }


            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        int index = ((D2App) context.getApplicationContext()).index;
                        // Each reply replaces the staged pages; they reach the pager only through
                        // doSetup.
                        toonitemsHTemp.clear();
                        JSONObject jsonObject = new JSONObject(body);

                        like = jsonObject.optInt("Recommend", 0);
                        chekcRecommend = jsonObject.optBoolean("checkRecommend", false);

                        JSONArray array = jsonObject.getJSONArray("bookLink");


                        if (array != null && !jsonObject.isNull("bookLink") ) {
                            for (int i = 0; i < array.length(); i++) {

                                JSONObject obj = array.getJSONObject(i);

                                ToonContent toon = new ToonContent();
                                // The server's requestType goes into viewType and sortNum into no.
                                // Missing fields fall back to the defaults given here.
                                toon.viewType = obj.optInt("requestType", 1);
                                toon.contentType = obj.optInt("contentType", 1);
                                toon.no = obj.optInt("sortNum", 0);
                                toon.spacing = obj.optInt("Spacing", 0);

                                if(!obj.isNull("Contents"))
                                    toon.url = obj.optString("Contents");
                                toon.episode_index = index;

                                toonitemsHTemp.add(toon);
                            }
                            //이것도 안들어가면 cancel 처리...
                            need_setup = true;
                        }
                    } catch (JSONException e3) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e3.toString());
                    }
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {
                switch (code) {
                    case 11:
                    case 56:
                    case 57:
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("확인");
                        alert.setMessage("로그인이 필요합니다.");
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        alert.show();
                    }
                    break;
                    case 37:
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
                        break;
                    // Code 38 clears the login and closes the viewer without showing a message.
                    case 38:
                        ((D2App) getApplicationContext()).logout();
                        finish();
                        break;
                    case 52:
                    case 60:
                    {
                        int index = ((D2App) context.getApplicationContext()).index;

                        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
                        // Codes 52 and 60 show the 19+ or 15+ notice that matches the episode's
                        // rating, and the viewer closes when it is dismissed.
                        if(episode.age >= 19) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("알림");
                            alert.setMessage("본 콘텐츠는 만19세 이상 성인에게 추천되는 콘텐츠입니다.");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();

                                }
                            });
                            alert.show();
                        }
                        else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("알림");
                            alert.setMessage("본 콘텐츠는 15세 이상 청소년들에게 추천되는 콘텐츠입니다.");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            alert.show();
                        }
                    }
                    break;
                    //본인인증이 필요합니다.
                    case 53:
                    case 58:
                    case 59:
                        need_birthday = true;
                        break;
                    default:
                        if(body != null)
                            msg = msg + "\n" + body;
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", msg);
                        break;
                }
            }
        });

        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Saves a birthday on the server and then reloads episode no. A failure hides the progress bar
     * and shows the error.
     */
    void setBirthday(final String birthday, final int contentId, final int no ) {

        boolean use_cipher = true;
        apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.PATCH, "/api/My/BirthDay", false);
        apiThread.addParameter("birthDay", birthday);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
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
                        setBirthday(birthday, contentId, no);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                if(exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {

                doLoadContent(contentId, no);
            }

            @Override
            public void onFail(int code, String msg, String body) {
                progressBar.setVisibility(View.INVISIBLE);

                if(body != null)
                    msg = msg + "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "에러", msg);
            }
        });

        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Wires touch handling. The bars consume their own touches so taps on them never reach the
     * pager, and the pager's custom listener turns taps and long swipes into page or episode
     * moves.
     */
    void setupTouchProc() {
        topBar = (RelativeLayout)findViewById(R.id.TopBar);
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        bottomBar= (RelativeLayout)findViewById(R.id.BottomBar);
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });



        moreBar = (RelativeLayout)findViewById(R.id.MoreBar);
        moreBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        showBar = false;
        moreShowBar=false;
        topBar.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        moreBar.setVisibility(View.INVISIBLE);

        //내부에 touch event가 있는 view들은 custom이 처리하자.

        viewPager.setCustomTouchListener(new CustomViewPager.CustomTouchListener() {
            float _sx;
            // A swipe must travel more than a third of the screen width before it can cross into
            // another episode.
            int d = ((D2App) getApplicationContext()).screenWidth /3;

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // Taps are detected from the first pointer's x at DOWN and at UP. Under 10 px of
                // movement counts as a tap.
                if(ev.getActionMasked() == MotionEvent.ACTION_DOWN){
                    _sx = ev.getX(0);
                }
                else if(ev.getActionMasked() == MotionEvent.ACTION_UP){

                    float dx = Math.abs(ev.getX(0) - _sx);
                    //스크롤 감지
                    if(dx < 10) {


                        //touch가 있을 때마다 작동
                        int width = ((D2App) getApplicationContext()).screenWidth;
                        // This tap zone is a quarter of the screen width. With width 1080, x below
                        // 270 goes left, x above 810 goes right, and the middle toggles the bars.
                        int d = width / 4;
                        int x = (int)ev.getX(0);

                        if (x < d) {
                            pageLeft();
                            //이전화면 버튼 누를 때 숨겨진 메뉴바를 보여주기보다는 숨기는 쪽.
                            hideBar();
                        } else if (width - d < x) {
                            pageRight();
                            //다음화면 버튼 누를 때 숨겨진 메뉴바를 보여주기보다는 숨기는 쪽.
                            hideBar();
                        } else {
                            procBar();
                        }


                    }
                    else if(dx > d)
                    {
                        // A long swipe changes episode only when already at the first or last
                        // pager item. pageLeft or pageRight then sees no page left in that
                        // direction and calls onPrev or onNext.
                        dx = ev.getX(0) - _sx;
                        //좌측방향
                        if(dx > 0)
                        {
                            if(viewPager.getCurrentItem() == 0)
                            {
                                D2Util.debug("정주행 ----- Left");

                                pageLeft();
                            }
                        }
                        //우측방향
                        else if(dx < 0)
                        {
                            if(viewPager.getCurrentItem() == (toonitemsH.size()-1))
                            {
                                D2Util.debug("정주행 ----- Right");

                                pageRight();
                            }
                        }
                    }

                }
                // Returning false lets the pager handle the same event, so normal swiping between
                // pages still works.
                return false;


            }
        });
    }

    /**
     * Fades the top, bottom and seek bars over 200 ms, and hides the more bar at once. Each fade
     * ends with a posted check of showBar, so a bar re-shown during the fade stays visible.
     */
    void hideBar() {
        if(showBar == false) return;

        showBar = false;

        Animation ani1 = new AlphaAnimation(1f, 0f);
        ani1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(showBar) return;
                        topBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

        ani1.setDuration(200);

        Animation ani2 = new AlphaAnimation(1f, 0f);
        ani2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(showBar) return;
                        bottomBar.setVisibility(View.INVISIBLE);
                    }
                });

            }
        });

        ani2.setDuration(200);

        topBar.startAnimation(ani1);
        bottomBar.startAnimation(ani2);

        //Seek
        Animation ani3 = new AlphaAnimation(1f, 0f);
        ani3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(showBar) return;
                        seek_ui.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

        ani3.setDuration(200);
        seek_ui.startAnimation(ani3);

        if(moreShowBar==true ) {

            moreBar.setVisibility(View.INVISIBLE);
            Animation ani4 = new AlphaAnimation(1f, 0f);
            ani4.setDuration(200);
            moreBar.startAnimation(ani4);
        }else{
            moreBar.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Toggles the bars. Showing makes them visible and fades them in; hiding fades them out with
     * the same late-visibility guard as hideBar. The more bar follows only when moreShowBar is
     * set.
     */
    void procBar() {
        Animation ani1,ani2,ani3;
        if(showBar) {
            showBar = false;
            ani1 = new AlphaAnimation(1f, 0f);
            ani1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(showBar) return;
                            topBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });

            ani2 = new AlphaAnimation(1f, 0f);
            ani2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(showBar) return;
                            bottomBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });

            //Seek
            ani3 = new AlphaAnimation(1f, 0f);
            ani3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(showBar) return;
                            seek_ui.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });


            if(moreShowBar==true ) {
                moreBar.setVisibility(View.INVISIBLE);
                Animation ani4 = new AlphaAnimation(1f, 0f);
                ani4.setDuration(200);
                moreBar.startAnimation(ani4);
            }else{
                moreBar.setVisibility(View.INVISIBLE);
            }

        }
        else {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            seek_ui.setVisibility(View.VISIBLE);
            showBar = true;

            ani1 = new AlphaAnimation(0f, 1f);
            ani2 = new AlphaAnimation(0f, 1f);
            //Seek
            ani3 = new AlphaAnimation(0f, 1f);
            if(moreShowBar==true ) {
                moreBar.setVisibility(View.VISIBLE);
                Animation ani4 = new AlphaAnimation(0f, 1f);
                ani4.setDuration(200);
                moreBar.startAnimation(ani4);

            }else{
                moreBar.setVisibility(View.INVISIBLE);
            }
        }


        // Both branches assign ani1 to ani3, so the shared duration and start calls below work for
        // showing and for hiding.
        ani1.setDuration(200);
        ani2.setDuration(200);
        ani3.setDuration(200);

        //Seek
        seek_ui.startAnimation(ani3);
        topBar.startAnimation(ani1);
        bottomBar.startAnimation(ani2);
    }

    /* 우측 하단 더보기 시 확장되는 팝업 버튼 컨트롤 구현 */
    public void onMoreBar(){
        // The more bar's current visibility decides the toggle, and moreShowBar records the choice
        // so procBar can restore it.
        if(moreBar.getVisibility() == View.VISIBLE){
            moreShowBar=false;
            ImageView more = (ImageView) findViewById(R.id.btn_more);
            more.setImageResource(R.drawable.view_more);
            moreBar.setVisibility(View.INVISIBLE);
        }else{
            moreShowBar=true;
            ImageView more = (ImageView) findViewById(R.id.btn_more);
            more.setImageResource(R.drawable.view_close);
            moreBar.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onBanner(BannerItem bannerItem){
        // A "[VIEW]" banner closes this viewer before the banner is handled. Any other banner is
        // handled with the viewer still open.
        if(bannerItem.url != null && bannerItem.url.equals("[VIEW]")) {
            finish();
        }
        D2Util.onBanner(this, bannerItem);
    }

    @Override
    public void onNextView() {
        onNext();
    }

    /**
     * Toggles a recommendation. A reply message of "OK" counts as added and raises the local like
     * count; any other success message counts as cancelled and lowers it. Failures are ignored.
     */
    @Override
    public void onLike() {
        if (((D2App) getApplicationContext()).isLogined()) {

            final int contentId = ((D2App) context.getApplicationContext()).contentId;
            int index = ((D2App) context.getApplicationContext()).index;
            final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
            final int no = episode.no;

            boolean use_cipher = true;
            D2Thread _apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.POST, "/api/My/Recommend", true);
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
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onLike();
                        }
                    });
                    alert.show();
                }

                @Override
                public void onComplete(boolean exception, String msg) {
                    if (exception) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                    }
                }

                @Override
                public void onSuccess(int code, String msg, String body, HttpResponse response) {

                    String toast_str = episode.episodeTitle;
                    if (msg.equals("OK")) {
                        episode.like++;
                        toast_str += "을(를) 추천했습니다.";
                        chekcRecommend = true;

                        ImageView btn = (ImageView) findViewById(R.id.btn_like);
                        btn.setImageResource(R.drawable.view_recomm_on);
                    } else {
                        episode.like--;
                        toast_str += " 추천을 취소했습니다.";
                        chekcRecommend = false;

                        ImageView btn = (ImageView) findViewById(R.id.btn_like);
                        btn.setImageResource(R.drawable.view_recomm);
                    }

                    Toast toast = Toast.makeText(getApplicationContext(), toast_str, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, (int) D2Util.dipToPixels(context, 70));
                    toast.show();

                    TextView textt = (TextView) findViewById(R.id.like_text);
                    textt.setText(Integer.toString(episode.like));
                }

                @Override
                public void onFail(int code, String msg, String body) {
                }
            });

            _apiThread.start();

        } else {

            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener() {

                @Override
                public void onPositive() {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent, loginRequestCode);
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

    /**
     * Opens verification for the episode at index, passing its age rating. onActivityResult
     * continues with the returned episode_index.
     */
    void doCertification(int index)
    {
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        Intent intent = new Intent(getApplicationContext(), CertificationActivity.class);

        Bundle b = new Bundle();
        b.putInt("access_age", episode.age);
        b.putInt("episode_index", index);
        intent.putExtras(b);

        startActivityForResult(intent, certificationRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a login with a target episode, the list is refreshed and the user continues with
        // it. Without a target, the list is only refreshed so the bookmark icon reflects the new
        // account.
        if(requestCode == loginRequestCode) {
            if(resultCode == RESULT_OK){
                //로그인 후 재갱신 필요 대여, 소장이 있으니까 상태가 변경됐을 수 있을 듯
                //request를 더 보내서 갱신 하자
                int index = data.getExtras().getInt("episode_index", -1);

                // A missing episode_index (-1) means the login came from a button that had no
                // target episode.
                if(index != -1) {
                    int contentId = ((D2App) context.getApplicationContext()).contentId;
                    if(((D2App) getApplicationContext()).isLogined()) {

                        _doLoadContent(contentId, index);
                    }
                }
                else {
                    int contentId = ((D2App) context.getApplicationContext()).contentId;
                    if(((D2App) getApplicationContext()).isLogined()) {
                        doLoadContent3(contentId, index);
                    }
                }

            }
        }
        else if(requestCode == certificationRequestCode) {
            if(resultCode == RESULT_OK){
                int _index = data.getExtras().getInt("episode_index", -1);

                if(_index != -1) {
                    int _contentId = ((D2App) context.getApplicationContext()).contentId;
                    Episode episode = ((D2App) context.getApplicationContext()).episodes.get(_index);
                    // After verification an owned episode loads directly, and anything else goes
                    // through the buy dialog, which itself checks the free ticket first.
                    if(episode.got) {
                        ((D2App) context.getApplicationContext()).index = _index;
                        doLoadContent(_contentId, episode.no);
                    }
                    else {
                        _showBuyDialog(_contentId, _index);
                    }
                }

            }
        }
        else {

            // Any other request code belongs to the SNS sharing flows, and their results are
            // forwarded to snsManager.
            snsManager.onActivityResult(requestCode, resultCode, data, new SNSManager.SNSCallback() {
                @Override
                public void onComplete() {
                    _onCompletePost();
                }

                @Override
                public void onError(String msg) {
                    _onErrorPost(msg);
                }
            });
        }
    }

    /**
     * Builds a share post from the content title, episode subtitle, description and thumbnail. The
     * result is shown with the shared post-complete or post-error alert.
     */
    public void onFacebook() {

        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String name = content.contentTitle + " " + episode.subTitle + " : 툰뷰어 - 캐릭터에 빠지다.";
        String caption = "toonviewer.example";
        String description =  content.desc;

        String imageUrl = content.thumbnail;

        snsManager.postFacebook(2, ((D2App) context.getApplicationContext()).contentId, name, caption, description, imageUrl, new SNSManager.SNSCallback() {
            @Override
            public void onComplete() {
                _onCompletePost();
            }

            @Override
            public void onError(String msg) {
                _onErrorPost(msg);
            }
        });
    }

    /**
     * Shares only the content title and episode subtitle as a short message.
     */
    public void onTwitter() {

        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String msg = content.contentTitle + " - " + episode.subTitle;

        snsManager.postTwitter(msg);
    }

    public void onKakao() {

        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        // The credit is the writer, plus "/artist" when an artist is set.
        String str = content.writer;
        if(content.artist != null)
            str += "/" + content.artist;
        str += " 작가의 " + content.contentTitle + " " + episode.subTitle + " 감상하러 가기!";

        // Prefers the thumbnailB image and otherwise uses thumbnail, each with its own size
        // values. When both are null nothing is posted.
        if (content.thumbnailB != null) {
            String imageUrl = content.thumbnailB;
            snsManager.postKakao(str , imageUrl, 210, 306);
        }
        else if(content.thumbnail != null) {
            String imageUrl = content.thumbnail;
            snsManager.postKakao(str , imageUrl, 486, 706);
        }
    }
    public void onKakaoStory() {

        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        // Shares with a title and description only; no image is passed.
        String name = content.contentTitle + " " + episode.subTitle +  " : 툰뷰어 - 캐릭터에 빠지다."; // title
        String description =  content.desc;  // description

        String imageUrl = null;

        snsManager.postKakaoStroy( name, description, null, new SNSManager.SNSCallback() {
            @Override
            public void onComplete() {
                _onCompletePost();
            }

            @Override
            public void onError(String msg) {
                _onErrorPost(msg);
            }
        });
    }

    void _onCompletePost(){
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
    void _onErrorPost(String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");
        alert.setMessage("포스트를 완료하지 못햇습니다.\n" + msg);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Refreshes the ownership fields of the shared episode list, then continues with next_index. A
     * 15+ episode without a birthday goes to verification, an unpaid paid episode goes to the buy
     * dialog, and anything else is loaded. If the refresh fails the viewer closes.
     */
    void _doLoadContent(final int contentId, final int next_index) {
        int _index = ((D2App) context.getApplicationContext()).index;
        Episode _episode = ((D2App) context.getApplicationContext()).episodes.get(_index);
        // The package flag of the current episode selects which list the server returns: "1" for a
        // package, "0" otherwise.
        String p = "0";
        if(_episode.isPackage) {
            p = "1";
        }
        _job_success = false;

        boolean use_cipher = true;
        apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("package", p);
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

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
                        _doLoadContent(contentId, next_index);
                    }
                });
                alert.show();
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if(!jsonObject.isNull("Contents")) {
                            JSONArray array = jsonObject.getJSONArray("Contents");
                            if(array != null) {
                                // Only the first element of Contents is read.
                                JSONObject contentsObj = array.getJSONObject(0);
                                if(!contentsObj.isNull("schema_Episode")) {
                                    //에피소드 번호로 기존 목록을 찾아 구매/대여 상태를 갱신
                                    List<Episode> list = ((D2App) context.getApplicationContext()).episodes;
                                    // Local episodes are indexed by no. If two share a number,
                                    // only the last one is updated. Server episodes with no local
                                    // match are ignored.
                                    HashMap<Integer, Episode> map = new HashMap<Integer, Episode>();
                                    for(int j = 0; j < list.size(); j++) {
                                        Episode episode = list.get(j);
                                        map.put(episode.no, episode);
                                    }

                                    JSONArray _array = contentsObj.getJSONArray("schema_Episode");
                                    for(int i = 0; i < _array.length(); i++) {
                                        JSONObject obj = _array.getJSONObject(i);
                                        Episode new_episode = D2Util.episodeParse(obj, contentId);
                                        if(map.containsKey(new_episode.no)) {
                                            Episode episode = map.get(new_episode.no);
                                            // Only purchase, rental, bookmark and coupon fields
                                            // are copied, so titles, prices and list order stay as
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
                    } catch (JSONException e3) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e3.toString());
                    }
                }
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if(exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }

                // onComplete runs after every outcome, so the flag tells a usable refresh apart
                // from a failed one before the flow continues.
                if(_job_success) {
                    int cur_index = ((D2App) context.getApplicationContext()).index;
                    Episode cur_episode = ((D2App) context.getApplicationContext()).episodes.get(cur_index);
                    setupBar(cur_episode);

                    Episode episode = ((D2App) context.getApplicationContext()).episodes.get(next_index);
                    if((episode.age >= 15) && (((D2App) getApplicationContext()).getBirthday() == null)) {
                        doCertification(next_index);
                    }
                    else if (!episode.rent && !episode.got && (episode.priceCoin != 0) &&
                            (!episode.set_dday || episode.dday > 0)) {
                        _showBuyDialog(contentId, next_index);
                    }
                    else {
                        ((D2App) context.getApplicationContext()).index = next_index;
                        doLoadContent(contentId, episode.no);
                    }
                }
                else {
                    finish();
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {
                if(body != null)
                    msg = msg + "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
            }
        });

        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Same refresh as _doLoadContent, but it only updates the bookmark icon afterwards and never
     * navigates or closes. next_index is used only for the retry.
     */
    void doLoadContent3(final int contentId, final int next_index) {
        int _index = ((D2App) context.getApplicationContext()).index;
        Episode _episode = ((D2App) context.getApplicationContext()).episodes.get(_index);
        String p = "0";
        if(_episode.isPackage) {
            p = "1";
        }
        _job_success = false;

        boolean use_cipher = true;
        apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/Episode", false);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("package", p);
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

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
                        doLoadContent3(contentId, next_index);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                if(exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }

                if(_job_success) {
                    int cur_index = ((D2App) context.getApplicationContext()).index;
                    Episode cur_episode = ((D2App) context.getApplicationContext()).episodes.get(cur_index);
                    setupBar(cur_episode);
                }
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if(!jsonObject.isNull("Contents")) {
                            JSONArray array = jsonObject.getJSONArray("Contents");
                            if(array != null) {
                                JSONObject contentsObj = array.getJSONObject(0);
                                if(!contentsObj.isNull("schema_Episode")) {
                                    //에피소드 번호로 기존 목록을 찾아 구매/대여 상태를 갱신
                                    List<Episode> list = ((D2App) context.getApplicationContext()).episodes;
                                    HashMap<Integer, Episode> map = new HashMap<Integer, Episode>();
                                    for(int j = 0; j < list.size(); j++) {
                                        Episode episode = list.get(j);
                                        map.put(episode.no, episode);
                                    }

                                    JSONArray _array = contentsObj.getJSONArray("schema_Episode");
                                    for(int i = 0; i < _array.length(); i++) {
                                        JSONObject obj = _array.getJSONObject(i);
                                        Episode new_episode = D2Util.episodeParse(obj, contentId);
                                        if(map.containsKey(new_episode.no)) {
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
                    } catch (JSONException e3) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e3.toString());
                    }
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {
                if(body != null)
                    msg = msg + "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
            }
        });

        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the user's favorites list and sets favo_check when this content's id appears in it,
     * then updates the favorite icon. Errors are only logged, and code 37 is not logged at all.
     */
    void doFavoriteCheck() {
        final int contentId = ((D2App) context.getApplicationContext()).contentId;

        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/Home/FavoriteComics", true);
        if(((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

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
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                        doFavoriteCheck();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                if(exception) {
                    D2Util.debug("error doFavoriteCheck-----" + msg);
                }
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        // The reply is a bare JSON array of comics, each parsed with
                        // D2Util.comicParse and matched on its index.
                        JSONArray array = new JSONArray(body);
                        if(array != null) {
                            for(int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                Comic comic = D2Util.comicParse(obj);
                                if(contentId == comic.index) {
                                    favo_check = true;
                                }
                            }

                            ImageView btn_favo = (ImageView) findViewById(R.id.btn_favo);
                            if(favo_check) {
                                btn_favo.setImageResource(R.drawable.view_ico_favori_on);
                            }
                            else {
                                btn_favo.setImageResource(R.drawable.view_ico_favori);
                            }
                        }
                    } catch (JSONException e3) {
                        D2Util.debug("json Exception doFavoriteCheck-----" + e3.toString());
                    }
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {
                if(code != 37) {
                    if(body != null)
                        msg = msg + "\n" + body;
                    D2Util.debug("error doFavoriteCheck-----" + msg);
                }
            }
        });

        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles this content's favorite on the server. On success the local flag and icon flip; the
     * body is parsed only to check that it is valid JSON.
     */
    void doFavoriteContentData() {
        int contentId = ((D2App) context.getApplicationContext()).contentId;

        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.PATCH, "/api/My/Favorite", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());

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
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                        doFavoriteContentData();
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                if(exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        new JSONObject(body);
                    } catch (JSONException e3) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "json Exception", e3.toString());
                    }
                }

                ImageView btn_favo = (ImageView) findViewById(R.id.btn_favo);
                if(favo_check) {
                    favo_check = false;
                    btn_favo.setImageResource(R.drawable.view_ico_favori);
                }
                else {
                    favo_check = true;
                    btn_favo.setImageResource(R.drawable.view_ico_favori_on);
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {
                if(body != null)
                    msg = msg + "\n" + body;
                ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
            }
        });

        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * First step of the free-ticket check. It reads whether the ticket is in use and the ticket
     * time, then always chains to doShowFreeDay. JSON or request failures post the negative
     * runnable.
     */
    void doSettingWaitingFreeTicket(final Runnable positive, final Runnable nagative) {
        boolean use_cipher = true;
        int contentId = ((D2App) context.getApplicationContext()).contentId;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/SettingWaitingFreeTicket", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        if(((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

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
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                        doSettingWaitingFreeTicket(positive, nagative);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                if(exception) {
                    D2Util.debug("error doSettingWaitingFreeTicket-----" + msg);
                }
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {
                D2Util.debug("onSuccess doSettingWaitingFreeTicket-----" + code + "/" + msg + "/" + body + "/");
                try {
                    if (body != null) {
                        JSONObject obj = new JSONObject(body);
                        if(!obj.isNull("TICKET_IS_USE")) {
                            // The string is compared case-insensitively with "0" and "1". Any
                            // other value leaves ticketCheck as it was.
                            if(obj.optString("TICKET_IS_USE").equalsIgnoreCase("0")) {
                                D2Util.debug("doSettingWaitingFreeTicket - 티켓미사용");
                                ticketCheck = 0;
                            }
                            else if(obj.optString("TICKET_IS_USE").equalsIgnoreCase("1")) {
                                D2Util.debug("doSettingWaitingFreeTicket - 티켓사용");
                                ticketCheck = 1;
                            }
                        }
                        ticketTime = obj.optInt("TICKET_TIME", -1);
                        doShowFreeDay(positive, nagative);
                    }
                } catch (JSONException e3) {
                    D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e3.toString());
                    handler.post(nagative);
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {
                if(body != null)
                    msg = msg + "\n" + body;
                D2Util.debug("error doSettingWaitingFreeTicket-----" + msg);
                handler.post(nagative);
            }
        });

        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Second step. It sets freeTime and posts positive: ticketCheck 0 uses ticketTime scaled by
     * 1000, and ticketCheck 1 uses the time since COMICS_START_DATE. Any other ticketCheck, or a
     * failure, posts negative.
     */
    void doShowFreeDay(final Runnable positive, final Runnable nagative) {
        boolean use_cipher = true;
        int contentId = ((D2App) context.getApplicationContext()).contentId;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/ShowFreeDay", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        if(((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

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
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                        doShowFreeDay(positive, nagative);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                if(exception) {
                    D2Util.debug("error doShowFreeDay-----" + msg);
                }
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {
                D2Util.debug("onSuccess doShowFreeDay-----" + code + "/" + msg + "/" + body + "/");
                if(ticketCheck == 0) {
                    // ticketTime is scaled by 1000 into the millisecond unit that _showBuyDialog
                    // divides back down.
                    freeTime = ticketTime * 1000;
                    handler.post(positive);
                }
                else if(ticketCheck == 1) {
                    if (body != null) {
                        try {
                            JSONObject obj = new JSONObject(body);
                            if(!obj.isNull("COMICS_START_DATE") && !obj.isNull("CURRENT_DATETIME")) {
                                try {
                                    String d1 = obj.optString("COMICS_START_DATE");
                                    String d2 = obj.optString("CURRENT_DATETIME");
                                    // The "T" separator is replaced with a space so the text
                                    // matches the yyyy-MM-dd HH:mm:ss pattern. Then the start time
                                    // is subtracted from the server's current time, so 90 minutes
                                    // apart gives 5,400,000 ms.
                                    d1 = d1.replace("T", " ");
                                    d2 = d2.replace("T", " ");
                                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date comicsStartDate = sdFormat.parse(d1);
                                    Date currentDateTime = sdFormat.parse(d2);
                                    //기다리는 동안 지난 시간(ms)
                                    freeTime = currentDateTime.getTime() - comicsStartDate.getTime();
                                    D2Util.debug("doShowFreeDay1 기다무시작시간 - " + sdFormat.format(comicsStartDate) + "/" + (currentDateTime.getTime() - comicsStartDate.getTime()) / 1000);
                                } catch (ParseException ex) {
                                    // A parse failure leaves freeTime unchanged, and positive is
                                    // still posted below, so the comparison uses the previous
                                    // value.
                                    ex.printStackTrace();
                                }
                            }
                            handler.post(positive);
                        } catch (JSONException e3) {
                            D2Util.debug("json Exception doShowFreeDay-----" + e3.toString());
                            handler.post(nagative);
                        }
                    }
                }
                else {
                    handler.post(nagative);
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {
                if(code == 39) {
                    if(body != null)
                        msg = msg + "\n" + body;
                    D2Util.debug("error doShowFreeDay-----" + msg);
                }
                handler.post(nagative);
            }
        });

        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Spends the wait-for-free ticket on the episode. A RESULT of UseFreeTicketOK
     * (case-insensitive) posts positive, and any other RESULT or a failed request posts negative.
     */
    void doUseWaitingFreeTicket(final Handler handler, final int contentId, final Episode episode, final Runnable positive, final Runnable nagative) {
        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Coupon/UseWaitingFreeTicket", true);
        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("episodeIdx", Integer.toString(episode.no));
        if(((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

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
                        doUseWaitingFreeTicket(handler, contentId, episode, positive, nagative);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String msg) {
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {
                D2Util.debug("onSuccess doUseWaitingFreeTicket-----" + code + "/" + msg + "/" + body + "/");
                if (body != null) {
                    try {
                        JSONObject obj = new JSONObject(body);
                        if(!obj.isNull("RESULT")) {
                            if(obj.optString("RESULT").equalsIgnoreCase("UseFreeTicketOK")) {
                                handler.post(positive);
                            }
                            else {
                                handler.post(nagative);
                            }
                        }
                    } catch (JSONException e3) {
                        D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e3.toString());
                    }
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {
                D2Util.debug("onFail doUseWaitingFreeTicket-----" + code + "/" + msg + "/" + body + "/");
                handler.post(nagative);
            }
        });

        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter for the toon pages
     */
    class CustomViewPagerAdapter extends PagerAdapter
    {

        /**
         * Adapter that builds one pager_toon view per ToonContent and tracks the live image views,
         * so their bitmaps can be released.
         */
        private Context context;
        LayoutInflater layoutInflater;
        private List<ToonContent> items;
        /**
         * Image views of the pages that currently exist. releaseBitmapInPager walks it, and
         * destroyItem removes entries so cleaned views are not kept.
         */
        public List<PagerImageView> views;


        public CustomViewPagerAdapter(Context context, List<ToonContent> items)
        {
            this.context = context;
            this.items = items;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            views = new ArrayList<PagerImageView>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The object returned by instantiateItem is the inflated root, so this identity check
            // requires pager_toon's root to be a RelativeLayout.
            return view == ((RelativeLayout) o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Content content = ((D2App) context.getApplicationContext()).content;

            View itemView = layoutInflater.inflate(R.layout.pager_toon, container, false);

            // The position is stored as the view's tag.
            itemView.setTag(position);

            PagerImageView imageView = (PagerImageView) itemView.findViewById(R.id.imageView);

            views.add(imageView);

            container.addView(itemView);

            if (items.get(position).url !=null) {

                D2Util.debug("item url : " + items.get(position).url);
                imageView.imageUrl = items.get(position).url;
                // A page with no url gets an empty image view. Otherwise the image loads at screen
                // width and receives the pager as well.
                imageView.loadImage(viewPager, ((D2App) getApplicationContext()).screenWidth);

            }


            D2Util.debug("instantiateItem:" + position);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The image is cleaned before the view is removed, so its bitmap is released as soon
            // as the pager drops the page.
            PagerImageView imageView = (PagerImageView) ((RelativeLayout)object).findViewById(R.id.imageView);
            if(imageView != null) {
                imageView.clean();
                views.remove(imageView);
            }
            container.removeView((RelativeLayout)object);

            D2Util.debug("destroyItem:" + position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, which
            // doSetup relies on when it swaps episodes.
            return POSITION_NONE;
        }
    }

    /**
     * One page entry from the bookLink array, with episode_index recording which shared list entry
     * it was loaded for.
     */
    class ToonContent {
        public ToonContent() {
        }
        public int contentType = 1;
        public int viewType = 1;
        public int no;
        public String url;
        public int spacing;
        public int episode_index;
    }

    //자동 스크롤 쓰레드
    class AutoScrollThread extends Thread {
        /**
         * Atomic fields let the UI thread change the interval and stop the loop while this thread
         * sleeps.
         */
        AtomicBoolean _isActive = new AtomicBoolean(true);
        AtomicLong _t;
        Handler handler;
        public AutoScrollThread(Handler h, long t) {
            _t = new AtomicLong(t);
            handler = h;
        }
        public void setTime(long t){
            _t.set(t);
        }
        public void doStop(){
            _isActive.set(false);
        }
        /**
         * Posts one doAutoScroll to the UI handler, then sleeps for the current interval, until
         * doStop clears the flag. A stop during a sleep ends the loop when the sleep ends, and
         * interrupts are ignored.
         */
        public void run(){
            while(_isActive.get()){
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
     * Full-screen translucent share sheet whose buttons call back into the activity's share
     * methods. The header image is sized from the screen width.
     */
    private class ShareCustomDialog extends Dialog {


        private View.OnClickListener mLeftClickListener;
        private View.OnClickListener mRightClickListener;

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            // Dims the content behind the dialog to 0.8.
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

            ImageView share_rectangle_19 = (ImageView) findViewById(R.id.twitter_share);
            share_rectangle_19.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTwitter();
                }
            });

            ImageView share_square = (ImageView) findViewById(R.id.kakaotalk_share);
            share_square.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKakao();
                }
            });

            LinearLayout share_cancel = (LinearLayout) findViewById(R.id.share_end);
            share_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });


            float ratio = 0.475f;
            int width = ((D2App) getApplicationContext()).screenWidth;
            // The height is taken from the full screen width before the margin is removed. With
            // width 1080 the height is (int)(1080*0.475) = 513, and the width becomes 1080 minus
            // 20 dp in pixels.
            int height = (int)(width * ratio);

            width -=  (int)D2Util.dipToPixels(context, 20);

            ImageView image = (ImageView)findViewById(R.id.info_image);

            // The tag carries the target size and url that DownloadManager uses. The image stays
            // invisible until the download has set it.
            ImageViewTag tag = new ImageViewTag();
            image.setTag(tag);

            tag.width = width;
            tag.height = height;

            Content content = ((D2App) context.getApplicationContext()).content;

            String url = content.thumbnailD;
            tag.setLoadUrl(url);

            image.setVisibility(View.INVISIBLE);

            DownloadManager.doDownload(handler, url, image, false);
        }

        public ShareCustomDialog(Context context) {
            // 다이얼로그 배경을 투명 처리 해줍니다.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        public ShareCustomDialog(Context context, String title, View.OnClickListener singleListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);

            mLeftClickListener = singleListener;
        }


        public ShareCustomDialog(Context context, String title,
                                 String content, View.OnClickListener leftListener
                , View.OnClickListener rightListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        private void setLayout() {

        }

        private void setClickListener(View.OnClickListener left, View.OnClickListener right){

        }

        private void setContent(String content){

        }


    }
}
