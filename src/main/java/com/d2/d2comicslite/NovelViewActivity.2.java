package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class NovelViewActivity extends AppCompatActivity implements ViewTail2.TailListener, ViewerWebViewListener, ScreenTapListener {

    enum ViewMode {
        Normal,
        Horizontal
    }

    ToonScrollView scrollView;
    private ImageView _cover, _cover2;
    private ProgressBar progressBar, progressBar2;
    boolean reserv_timer, first, auto_scroll;
    Timer timer;
    WebView webView;
    ViewerWebView pageWebView;
    CheckForClickTouchListener checkForClickTouchListener;
    ViewMode viewMode;
    Context context;
    LinearLayout linearLayout;
    boolean book_mark, favo_check;
    ViewTail2 tail;
    private boolean _loaded_data;
    VerticalSeekBar vSeekBar;
    SeekBar seekBar;
    NanumBarunGothicTextView seekText;

    private Handler handler;
    String html, innerHTML, innerHTML1, innerHTML2;
    int text_size_index;
    List<NovelContent> novelitems;
    List<NovelContent> novelitemsH;
    RelativeLayout seek_ui;
    TextView toastTextView;
    View pagingGuide;
    RelativeLayout scroll_popup;
    private SNSManager snsManager;
    ObjectAnimator objectAnimator;
    boolean changeTextSizeCheck;
    String caller;
    boolean showBar, moreShowBar;

    RelativeLayout moreBar;

    boolean show_scroll_guide_prev, show_scroll_guide_next, enable_next, enable_prev;
    int sy, scrolled;

    static Toast scroll_toast;

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.e("superdroid", "튕기기");
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DownloadManager.getImageCache() == null) {
            super.finish();
            overridePendingTransition(0, 0);
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        changeTextSizeCheck = false;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            caller = b.getString("caller", null);
        }

        snsManager = new SNSManager(this);
        snsManager.onCreate(savedInstanceState);

        viewMode = ViewMode.Horizontal;
        setContentView(R.layout.activity_novel_view);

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
        GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
        checkForClickTouchListener = new CheckForClickTouchListener(gestureDetector);
        checkForClickTouchListener.setSceenTapListener(this);

        pageWebView = (ViewerWebView) findViewById(R.id.pageWebView);
        pageWebView.setViewerWebViewListener(this);
        pageWebView.setOnTouchListener(checkForClickTouchListener);

        linearLayout = (LinearLayout) findViewById(R.id.MainLL);
        LayoutInflater layoutInflater = getLayoutInflater();
        tail = (ViewTail2) layoutInflater.inflate(R.layout.view_tail2, linearLayout, false);
        linearLayout.addView(tail);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());

        WebSettings set = webView.getSettings();
        set.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                D2Util.debug("your current url when webpage loading.. finish" + url);
                if (tail != null) {
                    tail.setVisibility(View.VISIBLE);
                }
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

        vSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            Runnable hideRunnable = null;
            int _progress;

            @Override
            public void onProgressChanged(SeekBar s, int p, boolean from_user) {
                _progress = p;
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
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
                if (hideRunnable != null) {
                    handler.removeCallbacks(hideRunnable);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                D2Util.debug("====================onStopTrackingTouch:" + _progress);

                float r = 0.01f * _progress;
                int y = (int) (linearLayout.getBottom() * r);
                if (y < 0) y = 0;
                scrollView.smoothScrollTo(0, y);


                hideRunnable = new Runnable() {
                    public void run() {
                        hideSeekBar();
                    }
                };
                handler.postDelayed(hideRunnable, 4000);
            }

        });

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


        SharedPreferences prefs = getSharedPreferences("NovelViewPreference", MODE_PRIVATE);
        text_size_index = prefs.getInt("text_size_index", 8);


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

        pagingGuide = findViewById(R.id.paging_guide);
        pagingGuide.setVisibility(View.INVISIBLE);


        ImageView btn = (ImageView) findViewById(R.id.NaviBack);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        scroll_popup = (RelativeLayout) findViewById(R.id.scroll_popup);
        btn = (ImageView) findViewById(R.id.close_popup);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                scroll_popup.setVisibility(View.INVISIBLE);
            }
        });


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
        btn = (ImageView) findViewById(R.id.btn_favo);
        {
            if (favo_check) {
                btn.setImageResource(R.drawable.view_ico_favori_on);
            } else {
                btn.setImageResource(R.drawable.view_ico_favori);
            }


        }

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
        btn = (ImageView) findViewById(R.id.btn_share);
        btn.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                ShareCustomDialog dialog = new ShareCustomDialog(context);
                dialog.show();
            }
        });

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


        NovelTextSearch novel_text_search = (NovelTextSearch) findViewById(R.id.search_popup);
        novel_text_search.setup(new NovelTextSearch.NovelTextSearchListener() {

            @Override
            public void onComplete(EditText et, View lay, String search_txt) {
                InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                immhide.hideSoftInputFromWindow(et.getWindowToken(), 0);
                lay.setVisibility(View.INVISIBLE);
                boolean find = false;

                String search = search_txt;
                makeStyle();
                innerHTML += innerHTML1;
                html = "";
                // Rebuild the page, highlighting every match of the search text in red
                for (int i = 0; i < novelitems.size(); i++) {
                    NovelContent novel = novelitems.get(i);
                    if (novel.contentType == 0) {
                        String[] array = novel.url.split(Pattern.quote(search), -1);
                        int len = array.length;
                        if (len == 1)
                            html += array[0];
                        else {
                            find = true;
                            for (int j = 0; j < len; j++) {
                                html += array[j];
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
                        if (novel.url != null)
                            html += "<IMG SRC=\"" + novel.url + "\" width='100%'>";
                        if (novel.spacing > 0) {
                            for (int j = 0; j < novel.spacing; j++) {
                                html += "<br />";
                            }
                        }
                    }
                }
                innerHTML += html.replaceAll("(\r\n|\n)", "<br />&nbsp;&nbsp;&nbsp;");
                innerHTML += innerHTML2;

                webView.loadDataWithBaseURL("", innerHTML, "text/html", "UTF-8", "");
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

            @Override
            public void onCancel(EditText et, View lay) {
                InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                immhide.hideSoftInputFromWindow(et.getWindowToken(), 0);
                lay.setVisibility(View.INVISIBLE);

            }
        });
        novel_text_search.setVisibility(View.INVISIBLE);

        novelitems = new ArrayList<NovelContent>();
        novelitemsH = new ArrayList<NovelContent>();

        scrollView = (ToonScrollView) findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            float _sy;
            int d = ((D2App)getApplicationContext()).screenHeight/4;
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (ev.getActionMasked() == 0) // ACTION_DOWN
                {
                    D2Util.debug("scrollView ACTION_DOWN  ---  d:"+d);

                    reserv_timer=false;
                    if (auto_scroll) {
                        auto_scroll = false;
                        if (objectAnimator != null)
                            objectAnimator.cancel();

                        timer.cancel();
                        timer.purge();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    _sy = ev.getY(0);

                } else if (ev.getActionMasked() == 2) // ACTION_MOVE
                {
                    D2Util.debug("scrollView ACTION_MOVE");

                } else if (ev.getActionMasked() == 1) // ACTION_UP
                {
                    D2Util.debug("scrollView ACTION_UP");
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
                    dy =ev.getY(0) - _sy;


                    D2Util.debug("========================dy:"+dy+"/sy:"+_sy+"/d:"+d);

                    if(dy>d){
                        if(scrollView.getScrollY()==0) {
                            scrolled = 1;
                            onPrev();
                        }
                    }else if(dy<-d){
                        View view2 = scrollView.getChildAt(0);
                        if(view2.getBottom()-(scrollView.getHeight()+scrollView.getScrollY()) <= 10){
                            scrolled = 2;
                            onNext();
                        }
                    }

                }
                return false;
            }

        });
        scrollView.setScrollViewListener(new ToonScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ToonScrollView scroll_view, int x, int y, int oldx, int oldy) {
                if (_loaded_data) {
                    float r = (float) y / (float) (linearLayout.getBottom() - scroll_view.getHeight());
                    vSeekBar.setProgress((int) (100 * r));
                    D2Util.debug("스크롤" + (int) (100 * r) + "/" + r + "/" + (float) y + "/" + (float) linearLayout.getBottom() + "/" + scroll_view.getHeight() + "/" + y);

                    if (Math.abs(sy - y) > 50)
                        sy = y;
                    if (auto_scroll && reserv_timer && Math.abs(y - oldy) < 5) {
                        reserv_timer = false;
                        timer = new Timer();
                        timer.schedule(new ScrollTask(), 100, 1000);
                    }

                    if (enable_next) {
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
        setupTouchProc();

        _cover = (ImageView) findViewById(R.id.Cover);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        _cover2 = (ImageView) findViewById(R.id.Cover2);
        progressBar2 = (ProgressBar) findViewById(R.id.loading2);
        progressBar2.setVisibility(View.VISIBLE);
        _cover2.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        doLoadContent(contentId, no);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true; //disable long click listener
            }
        });
        webView.setLongClickable(false);

    }

    class ScrollTask extends TimerTask {

        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (auto_scroll && _loaded_data) {
                        int pos = scrollView.getScrollY();

                        if (objectAnimator != null)
                            objectAnimator.cancel();

                        objectAnimator = ObjectAnimator
                                .ofInt(scrollView, "scrollY", pos, pos + scroll_dy)
                                .setDuration(1000); //millis
                        objectAnimator.setInterpolator(new LinearInterpolator());
                        objectAnimator.start();
                    }
                }
            });
        }

    }

    class NovelContent {
        public NovelContent() {
            contentType = 1;
            viewType = 1;
            no = 0;
            url = null;
            spacing = 0;
        }

        public int contentType, viewType, no, spacing;
        public String url;
    }
}
