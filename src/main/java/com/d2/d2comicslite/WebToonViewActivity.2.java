package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

// 웹툰 뷰어 화면
public class WebToonViewActivity extends AppCompatActivity implements ViewTail2.TailListener {
    static Toast scroll_toast;
    Context context;
    List<BannerItem> bannerItems;
    int banner_width;
    int banner_height;
    int banner_height2;
    List<ToonContent> toonitems;
    List<ToonContent> toonitemsTemp;
    List<ToonContent> toonitemsH;
    List<ToonContent> toonitemsHTemp;
    List<ImageManager> imageManagers;
    TextView toastTextView;
    ToonScrollView scrollView;
    ProgressBar progressBar;
    ViewMode viewMode;
    String runString;
    boolean enable_prev;
    boolean enable_next;
    boolean dobiraLockCheck;
    long freeTime;
    int ticketCheck;
    int ticketTime;
    NanumBarunGothicTextView seekText;
    SeekBar seekBar;
    RelativeLayout seek_ui;
    VerticalSeekBar vSeekBar;
    View pagingGuide;
    String caller;
    String title;
    String subTitle;
    boolean book_mark;
    private ImageView _cover;
    private boolean _loaded_data;
    RelativeLayout moreBar;
    LinearLayout linearLayout;

    // 1: 이전화로 이동, 2: 다음화로 이동
    int scrolled;

    boolean auto_scroll;
    int ani_duration = 3000;
    Timer timer = new Timer();
    boolean reserv_timer = false;

    boolean show_guide;
    boolean show_scroll_guide_prev;
    boolean show_scroll_guide_next;
    int sy;
    boolean seeked;

    private CustomViewPagerAdapter customViewPagerAdapter;
    private CustomViewPager viewPager;

    // 하단에 대한 탭을 처리한다.
    ViewTail2 tail;

    private SNSManager snsManager;

    // 팝업메뉴 제어
    boolean showBar;
    ObjectAnimator objectAnimator;
    private Handler handler;

    // 더보기 메뉴 관련
    boolean moreShowBar;
    RelativeLayout scroll_popup;
    boolean favo_check;

    enum ViewMode {
        Normal,
        Horizontal
    }

    // ---------------------------------------------------------------	OVERRIDE
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static 객체가 더이상 없다면 액티비티를 띄우지 않고 바로 이전 Activity로 돌린다.
        if (DownloadManager.getImageCache() == null)
        {
            // The activity closes before setContentView, so none of the view fields are set on
            // this path.
            super.finish();
            overridePendingTransition(0, 0);
        } else {
            D2Util.debug("onCreate");
            // 뷰어의 스크린샷이 찍히지 않도록 한다.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            Bundle b = getIntent().getExtras();
            if (b != null)
                caller = b.getString("caller", null);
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
            LayoutInflater inflater = getLayoutInflater();
            @SuppressLint("InflateParams") View toastLayout = inflater.inflate(R.layout.toast_layout,
                    (ViewGroup) findViewById(R.id.toast_layout_root));
            toastTextView = (TextView) toastLayout.findViewById(R.id.text);
            toastTextView.setText("This is a custom toast");
            scroll_toast.setView(toastLayout);

            handler = new Handler();

            context = this;
            viewMode = ViewMode.Normal;
            runString = null;
            dobiraLockCheck = false;
            // 자동 스크롤 불능!
            auto_scroll = false;
            tail = null;

            // The width is the screen width minus 20 dp.
            banner_width = ((D2App) getApplicationContext()).screenWidth - (int) D2Util.dipToPixels(context, 20);
            // Banner sizes scale with the usable width. For example, a width of 1000 px gives
            // heights of 397 and 177.
            banner_height = (int) (banner_width * 0.39722222f);
            banner_height2 = (int) (banner_width * 0.17777778f);
            bannerItems = new ArrayList<>();

            getLayoutInflater();
            // 타이틀, 회차 설정
            int contentId = 0;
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
                ImageView bookmark = (ImageView) findViewById(R.id.bookmark);
                if (book_mark) {
                    bookmark.setImageResource(R.drawable.view_ico_bookmark_on);
                } else {
                    bookmark.setImageResource(R.drawable.view_ico_bookmark);
                }
            } else {
                ((D2App) context.getApplicationContext()).showAlert(this, "WebToonViewActivity", "개발자에게 Activity 호출시 Bundle을 잘못 넘겼다고 알려주세요!");
                // finish() only schedules closing. The setup below still runs, with contentId and
                // no left at 0.
                finish();
            }

            // 셀렉트바 관련 초기화
            seek_ui = (RelativeLayout) findViewById(R.id.SeekUI);
            seek_ui.setVisibility(View.INVISIBLE);
            seekBar = (SeekBar) findViewById(R.id.seekBar);
            seekText = (NanumBarunGothicTextView) findViewById(R.id.pos);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int _progress;

                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // page = max * prog / 100;
                    _progress = progress;
                    // Integer math rounds down, so low progress gives 0, which is raised to 1.
                    // With 10 pages and progress 35 this shows "3/10".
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
                    // This is the page number from onProgressChanged minus one, clamped to valid
                    // indexes. With 10 pages and progress 35: 10*35/100-1 = 2, the index of page
                    // "3/10".
                    int cur_page = (toonitemsH.size() * _progress) / 100 - 1;
                    if (cur_page < 0)
                        cur_page = 0;
                    if (cur_page > toonitemsH.size() - 1)
                        cur_page = toonitemsH.size() - 1;

                    // Right-to-left content keeps its pages in reverse, so the index is mirrored.
                    // For example, 2 becomes 10-1-2 = 7.
                    if (content.direction.equals("RtoL")) {
                        cur_page = toonitemsH.size()-1- cur_page;
                    }
                    viewPager.setCurrentItem(cur_page);
                    seeked = true;
                }
            });

            vSeekBar = (VerticalSeekBar) findViewById(R.id.vSeekBar);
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
                    // This drops a pending hide from the previous drag so the bar stays up while
                    // it is being dragged.
                    if (hideRunnable != null)
                        handler.removeCallbacks(hideRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    D2Util.debug("====================onStopTrackingTouch:" + _progress);
                    float r = _progress * 0.01f;
                    // This maps progress to a fraction of the content height. For example, 40 with
                    // bottom 20000 scrolls to 8000.
                    int y = (int)(r * linearLayout.getBottom());
                    if (y < 0)
                        y = 0;
                    scrollView.smoothScrollTo(0, y);

                    hideRunnable = new Runnable() {
                        @Override
                        public void run() {
                            hideSeekBar();
                        }
                    };
                    // The bar hides 4 s after release. The runnable is kept so the next touch
                    // start can remove it before it fires mid-drag.
                    handler.postDelayed(hideRunnable, 4000);
                }
            });

            // ----------------------------------------
            // 페이징 가이드, 뒤로 가기
            // ----------------------------------------
            pagingGuide = findViewById(R.id.paging_guide);
            pagingGuide.setVisibility(View.INVISIBLE);

            ImageView navi_prev = (ImageView) findViewById(R.id.NaviBack);
            navi_prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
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
            if (favo_check) {
                btn_favo.setImageResource(R.drawable.view_ico_favori_on);
            } else {
                btn_favo.setImageResource(R.drawable.view_ico_favori);
            }

            btn_favo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((D2App)context.getApplicationContext()).isLogined()) {
                        doFavoriteContentData();
                    } else {
                        CustomDialogFragment dialog = CustomDialogFragment.newInstance(
                                false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.",
                                new CustomDialogFragment.CustomDialogFragmentListener() {
                                    @Override
                                    public void onPositive() {
                                        Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                                        // Request code 77 marks the login result when it returns
                                        // to this activity.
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
                    // garo_view 0 blocks horizontal mode and shows a toast 70 dp below the top.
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
            // The button stays hidden to match auto_scroll being off.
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
            viewPager = (CustomViewPager) findViewById(R.id.pager);
            viewPager.setVisibility(View.INVISIBLE);
            // This keeps two pages on each side of the current one alive.
            viewPager.setOffscreenPageLimit(2);
            // The adapter is given this same list object, so pages added to toonitemsH are the
            // ones it shows.
            customViewPagerAdapter = new CustomViewPagerAdapter(this, toonitemsH);
            viewPager.setAdapter(customViewPagerAdapter);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    Content content = ((D2App) context.getApplicationContext()).content;
                    // seeked is set by the page seek bar, so the page change caused by a seek
                    // skips updating the bar and hiding the bars. Each page selection clears it.
                    if (seeked)
                        seeked = false;
                    else
                    {
                        int cur_page = position + 1;
                        // Pages are stored in reverse for right-to-left content, so the shown page
                        // number counts from the far end. With 10 pages and position 7, cur_page =
                        // 10-1-7+1 = 3 and progress = 30.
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
            toonitemsTemp = new ArrayList<>();
            imageManagers = new ArrayList<>();

            linearLayout = (LinearLayout) findViewById(R.id.MainLL);
            scrollView = (ToonScrollView) findViewById(R.id.scrollView);
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                float _sy;
                // This is a quarter of the screen height. For example, 1920 px gives a 480 px drag
                // needed to change episode.
                int d = ((D2App)getApplicationContext()).screenHeight / 4;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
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
                        _sy = event.getY(0);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // 움직이지 않았고 스크롤 모드이면
                        float dy = Math.abs(event.getY(0) - _sy);

                        // A move under 10 px counts as a tap and toggles the bars. A move over 50
                        // px counts as a scroll and hides them. Moves in between do neither.
                        if (viewMode == ViewMode.Normal &&  dy < 10.0f) {
                            procBar();
                        }
                        D2Util.debug("d:" + d + "/dy:" + dy);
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
                            // This counts as the bottom when no more than 10 px of content is left
                            // below the visible area.
                            if (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()) <= 10) {
                                // next!
                                scrolled = 2;
                                onNext();
                            }
                        }
                    }
                    // Returning false lets the ScrollView keep handling the event, so normal
                    // scrolling still works.
                    return false;
                }
            });

            scrollView.setScrollViewListener(new ToonScrollView.ScrollViewListener() {
                @Override
                public void onScrollChanged(ToonScrollView scrollView, int x, int y, int oldx, int oldy) {
                    if (_loaded_data) {
                        // This maps the scroll offset to 0..100 over the scrollable range. For
                        // example, y = 5000 with bottom 11000 and height 1000 gives 50.
                        float r = (float) y / (linearLayout.getBottom() - scrollView.getHeight());
                        vSeekBar.setProgress((int) (r * 100.0f));
                        // visibleCheck runs only after the offset has moved more than 50 px from
                        // the last check, not on every scroll step.
                        if (Math.abs(sy - y) > 50) {
                            sy = y;
                            visibleCheck();
                        }
                        // 자동 스크롤 재시작 예약 처리
                        if (auto_scroll && viewMode == ViewMode.Normal && reserv_timer && Math.abs(y - oldy) < 5) {
                            // start 예약
                            reserv_timer = false;
                            // A cancelled java.util.Timer cannot schedule again, and the touch
                            // handler cancels it, so a new Timer must be made before each restart.
                            // The first ScrollTask runs after 100 ms, then every ani_duration ms
                            // (3000 by default).
                            timer = new Timer();
                            timer.schedule(new ScrollTask(), 100, ani_duration);
                        }

                        if (enable_next) {
                            // 끝 근처에서 아래로 더 움직이면 -> 다음 회차
                            int diff = linearLayout.getBottom() - (scrollView.getHeight() + y);
                            // The next-episode toast shows once within 30 px of the end. It is
                            // armed again only after the view moves more than 150 px away, so
                            // small scrolls near the end don't repeat it.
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
                            // The previous-episode toast needs both the top edge (y < 10) and an
                            // upward move. It is armed again once y passes 150.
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

            progressBar = (ProgressBar) findViewById(R.id.loading);

            setupTouchProc();

            show_guide = false;
            // The guide is shown 1 s after setup, on the main thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    guide();
                }
            }, 1000);

            // contentId and no are 0 here unless episodes was set.
            doEpisodeDobiraLock(contentId, no);
        }
    }
}
