package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends AppCompatActivity {

    public class ViewTypeHolder {
        public ImageView       imageTitle;
        public TextView        title;
        public TextView        desc;
        public TextView        date;
        public TextView        coin_package;
        public LinearLayout    tag_container;
        public int             index;
    }

    private ListView               listView;
    private ProgressBar            progressBar;
    private View                   header;
    private List<Episode>          packageItems, normalItems;
    private List<Promotion>        promotionItems;
    private List<Episode>          listItems;
    private EpisodeAdapter         episodeAdapter;
    private Content                content;
    private Handler                handler;
    private boolean                progressAPI;
    private ImageView              _cover;
    private SNSManager             snsManager;
    RelativeLayout                 sns_container;
    RelativeLayout                 guideView, main_container;

    private List<ImageView>        imageViewList;

    int                            contentId;
    int                            contentsType;
    Context                        context;
    int                            cover_count;
    int                            epidx;
    long                           freeTime;
    RelativeLayout                 gauge_con;
    LinearLayout                   show_free_day_con;
    int                            ticketCheck;
    int                            ticketTime;
    View                           world_link;
    boolean                        sort_recent;
    boolean                        favo_check;
    int                            ct_cnt;
    boolean                        show_sns;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the image cache this screen cannot run, so it closes at once with no transition,
        // before any layout is set or any field below is initialised.
        if(DownloadManager.getImageCache() == null)
        {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        imageViewList = new ArrayList<ImageView>();

        snsManager = new SNSManager(this);

        snsManager.onCreate(savedInstanceState);


        setContentView(R.layout.activity_detail);

        cover_count = 0;
        // -1 marks ticketCheck, ticketTime and freeTime as not yet known.
        ticketCheck = -1;
        ticketTime = -1;
        freeTime = -1;

        context = this;
        handler = new Handler();
        progressAPI = false;
        listItems    = new ArrayList<Episode>();
        normalItems  = new ArrayList<Episode>();
        packageItems = new ArrayList<Episode>();
        promotionItems = new ArrayList<Promotion>();

        Bundle b = getIntent().getExtras();

        // The intent must carry extras; missing int keys read as 0 from the Bundle.
        contentId = b.getInt("contentId");
        contentsType = b.getInt("contentsType");
        epidx = b.getInt("epidx");

        TextView title = (TextView) findViewById(R.id.TopTitle);
        title.setText("");
        title.setVisibility(View.INVISIBLE);

        ImageView back = (ImageView) findViewById(R.id.NaviBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });


        //// 알람
        ImageView btn2 = (ImageView)findViewById(R.id.alarm);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                D2Util.debug("푸시");
                if(((D2App)context.getApplicationContext()).isLogined()) {

                    // Only the "alarm_push" tag goes straight to doAlarmContentData. Any other tag
                    // first shows a dialog, and its OK button calls doAlarmData.
                    if(D2Util.getBelnoVexAlarmTag().equals("alarm_push"))
                    {
                        doAlarmContentData();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("알람설정 확인").setMessage("서비스를 이용하려면 설정에서 푸시알람을 ON으로 하여주십시오.").setCancelable(false).setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                        doAlarmData();
                                    }
                                });

                        AlertDialog dialog = builder.create();

                        dialog.show();
                    }
                }
                else showLoginAlert();
            }
        });
        // The alarm button is removed from layout, so its listener runs only if something shows it
        // again.
        btn2.setVisibility(View.GONE);


        //// 링크
        ImageView btn = (ImageView)findViewById(R.id.youtube);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(content != null)
                {

                    // Only a non-empty movie_url is handed to ACTION_VIEW.
                    if (content.movie_url != null && content.movie_url.length()>0)
                    {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(content.movie_url)));
                    }

                }
            }
        });
        btn.setVisibility(View.INVISIBLE);

        /// SNS
        show_sns  = false;
        sns_container  = (RelativeLayout)findViewById(R.id.sns_container);
        sns_container.setVisibility(View.INVISIBLE);

        ImageView btnShare = (ImageView)findViewById(R.id.share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the share panel between visible and invisible.
                show_sns = !show_sns;
                if(show_sns) {
                    sns_container.setVisibility(View.VISIBLE);
                }
                else {
                    sns_container.setVisibility(View.INVISIBLE);
                }
            }
        });
        btnShare.setVisibility(View.INVISIBLE);

        ImageView btn1 = (ImageView)findViewById(R.id.facebook);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFacebook();
            }
        });

        ImageView btn3 = (ImageView)findViewById(R.id.twitter);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTwitter();
            }
        });

        ImageView btn4 = (ImageView)findViewById(R.id.kakaotalk);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onKakao();
            }
        });

        _cover = (ImageView)findViewById(R.id.UserNotAction);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        // The cover and spinner start visible while the first load runs.
        _cover.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        ImageView toTop = (ImageView)findViewById(R.id.btn_top);
        toTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the header, so this scrolls to the very top.
                listView.setSelection(0);
            }
        });


        listView = (ListView) findViewById(R.id.listView);

        LayoutInflater layoutInflater =  getLayoutInflater();
        // The header is inflated with no parent, so its own layout params are replaced below.
        header = layoutInflater.inflate(R.layout.detail_list_item_header3, null, false);

        ViewTypeHolder viewTypeHolder = new ViewTypeHolder();
        // Index 0 marks this holder as the header's.
        viewTypeHolder.index = 0;
        header.setTag(viewTypeHolder);

        // The header band is 47.5% of the screen width. For example, 1080 px gives 513 px. The
        // background image is the screen width less 20 dp; at density 3 that is 1080 - 60 = 1020
        // px.
        int height = (int) (((D2App) getApplicationContext()).screenWidth * 0.475f);
        int width = ((D2App) getApplicationContext()).screenWidth - (int)D2Util.dipToPixels(context, 20);

        RelativeLayout bg_top = (RelativeLayout)header.findViewById(R.id.bg_top);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        bg_top.setLayoutParams(layoutParams);

        ImageView imageView = (ImageView)header.findViewById(R.id.image_bg);
        ImageViewTag tag = new ImageViewTag();
        imageView.setTag(tag);
        // The tag is attached before its size is set. It is the same object, so setting the size
        // afterwards still reaches the view.
        tag.width = width;
        tag.height = height;


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideImageButton();
            }
        });

        imageView = (ImageView)header.findViewById(R.id.imageMain);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        // The cover thumbnail size is fixed at 70 by 102 dp.
        tag.width = (int)D2Util.dipToPixels(context, 70);
        tag.height = (int)D2Util.dipToPixels(context, 102);


        // The header is added before setAdapter further down, which older ListView versions
        // require. It takes list position 0, so item clicks and setSelection(0) count it.
        listView.addHeaderView(header);

        // The link sits 60% down the header band plus 52 dp. For example, 513 * 0.6 = 307, plus
        // 156 at density 3, gives 463 px.
        int topmargin = (int)(height*0.6f) + (int)D2Util.dipToPixels(context, 52);

        world_link = findViewById(R.id.link_container);
        RelativeLayout.LayoutParams w_params = (RelativeLayout.LayoutParams) world_link.getLayoutParams();
        w_params.setMargins(0, topmargin, (int)D2Util.dipToPixels(context, 35), 0);
        world_link.setLayoutParams(w_params);

        world_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // It only opens when the content names a positive world_link. The new screen keeps
                // the same contentsType and epidx.
                if(content != null && content.world_link > 0)
                {
                    Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("contentId", content.world_link);
                    b.putInt("contentsType", contentsType);
                    b.putInt("epidx", epidx);
                    intent.putExtras(b);
                    startActivity(intent);
                    overridePendingTransition(R.anim.out_to_left,
                            R.anim.in_from_right);
                }
            }
        });
        world_link.setVisibility(View.INVISIBLE);

        View btn_close = findViewById(R.id.btn_close);

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                world_link.setVisibility(View.INVISIBLE);
            }
        });



        ImageView ageView = (ImageView)header.findViewById(R.id.age_all);
        ageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(content != null)
                {
                    D2Util.debug("연령" + content.relatedComicIdx_allVersion);
                    // The link must be positive and must differ from the content being shown, so
                    // tapping the current age version does not reopen this screen.
                    if(content.relatedComicIdx_allVersion > 0 && content.relatedComicIdx_allVersion != content.index)
                    {
                        Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("contentId", content.relatedComicIdx_allVersion);
                        b.putInt("contentsType", contentsType);
                        b.putInt("epidx", epidx);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(R.anim.out_to_left,
                                R.anim.in_from_right);
                    }
                }
            }
        });
        ageView = (ImageView)header.findViewById(R.id.age_15);
        ageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(content != null)
                {
                    D2Util.debug("연령" + content.relatedComicIdx_15Version);
                    if(content.relatedComicIdx_15Version > 0 && content.relatedComicIdx_15Version != content.index)
                    {
                        Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("contentId", content.relatedComicIdx_15Version);
                        b.putInt("contentsType", contentsType);
                        b.putInt("epidx", epidx);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(R.anim.out_to_left,
                                R.anim.in_from_right);
                    }
                }
            }
        });
        ageView = (ImageView)header.findViewById(R.id.age_19);
        ageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(content != null)
                {
                    D2Util.debug("연령" + content.relatedComicIdx_19Version);
                    if(content.relatedComicIdx_19Version > 0 && content.relatedComicIdx_19Version != content.index)
                    {
                        Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("contentId", content.relatedComicIdx_19Version);
                        b.putInt("contentsType", contentsType);
                        b.putInt("epidx", epidx);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(R.anim.out_to_left,
                                R.anim.in_from_right);
                    }
                }
            }
        });

        View btn_first = header.findViewById(R.id.button_first);
        btn_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nothing to open while the episode list is empty
                if(listItems.isEmpty()) {
                    return;
                }
                Episode episode;
                // With sort_recent the list runs in reverse, so the first episode sits at the end.
                if(sort_recent) {
                    episode = listItems.get(listItems.size() - 1);
                }
                else {
                    episode = listItems.get(0);
                }
                check(episode);
            }
        });
        View btn_con = header.findViewById(R.id.btn_continue);
        btn_con.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewContinue();
            }
        });

        ImageView btn_favo = (ImageView)header.findViewById(R.id.btn_favo);
        // At this point favo_check still holds its field default of false, because nothing in
        // onCreate sets it first, so the off icon is shown.
        if(favo_check){
            btn_favo.setImageResource(R.drawable.lnb_04_on);
        }
        else btn_favo.setImageResource(R.drawable.lnb_04);
        btn_favo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((D2App)context.getApplicationContext()).isLogined())
                {
                    doFavoriteContentData();
                }
                else showLoginAlert();
            }
        });


        ImageView imageView2 = (ImageView)header.findViewById(R.id.detail);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewContentDesc();
            }
        });

        {
            ImageView imageView3 = (ImageView) header.findViewById(R.id.info_share);
            imageView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareCustomDialog dialog = new ShareCustomDialog(DetailActivity.this.context);
                    dialog.show();
                }
            });
        }

        gauge_con = (RelativeLayout)header.findViewById(R.id.gauge);
        show_free_day_con = (LinearLayout)header.findViewById(R.id.show_free_day_con);
        // The free-day strip is a quarter of the screen width, for example 270 px on a 1080 px
        // screen.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(((D2App) getApplicationContext()).screenWidth * 0.25f));
        show_free_day_con.setLayoutParams(lp);



        // Logged-out users get neither the gauge nor the free-day strip. Only logged-in users
        // trigger the purchase count request.
        if(!((D2App)context.getApplicationContext()).isLogined()) {

            gauge_con.setVisibility(View.GONE);
            show_free_day_con.setVisibility(View.GONE);
        }
        else {
            doGetPurchaseEpisodeCount();
        }

        {
            gauge_con.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPurchaseBatchCheck();
                }
            });
        }

        TextView textView4 = (TextView)header.findViewById(R.id.Title);
        textView4.setText("");
        TextView textView5 = (TextView)header.findViewById(R.id.Author);
        textView5.setText("");


        episodeAdapter = new EpisodeAdapter(this, listItems);
        listView.setAdapter(episodeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the header, so rows map to listItems at i - 1. For example, a
                // click at i = 3 opens listItems.get(2).
                if(i > 0)
                {
                    Episode episode = listItems.get(i - 1);
                    check(episode);
                }
            }
        });
        // The header stays invisible here; nothing in onCreate makes it visible.
        header.setVisibility(View.INVISIBLE);


        doPromotionListLoad();

        // Logged-in users go through _getLast first. Otherwise the content loads directly.
        if(((D2App)context.getApplicationContext()).isLogined()) {
            _getLast(contentId);
        }
        else doLoadContent(contentId);



    }

    boolean next_invisible_checked;

    /**
     * This toggles the detail button between visible and invisible.
     */
    void hideImageButton()
    {
        ImageView view = (ImageView)header.findViewById(R.id.info_share);
        ImageView imageView2 = (ImageView)header.findViewById(R.id.detail);
        if(imageView2.getVisibility() == View.VISIBLE)
        {
            imageView2.setVisibility(View.INVISIBLE);
        }
        else {
            imageView2.setVisibility(View.VISIBLE);
        }

        RelativeLayout ct_ctn_btn = (RelativeLayout) header.findViewById(R.id.ct_ctn_btn);
        // ct_ctn_btn is shown only when it is currently INVISIBLE, contentsType is 3 and ct_cnt is
        // not -1. Every other case, including VISIBLE or GONE, sets it INVISIBLE.
        if(ct_ctn_btn.getVisibility() == View.INVISIBLE && contentsType == 3 && ct_cnt != -1)
            ct_ctn_btn.setVisibility(View.VISIBLE);
        else ct_ctn_btn.setVisibility(View.INVISIBLE);
    }



    /**
     * This shows the overlay while the "detail_guide_toon" preference in "Guide" is true, and true
     * is also the default on first run.
     */
    void guide()
    {
        SharedPreferences prefs = getSharedPreferences("Guide", 0);

        boolean visible = prefs.getBoolean("detail_guide_toon", true);
        if(visible)
        {
            // The checkbox starts ticked, so closing the guide without touching it hides the guide
            // from then on.
            next_invisible_checked = true;

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            guideView = (RelativeLayout)inflater.inflate(R.layout.guide_detail, null, false);

            ImageView g2 = (ImageView)guideView.findViewById(R.id.g2);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The arrow sits just below the header band, using the same 47.5% width factor plus 52
            // dp.
            int top = (int) (((D2App) getApplicationContext()).screenWidth * 0.475f) + (int)D2Util.dipToPixels(context, 52);
            lp.setMargins(0, top, 0, 0);
            g2.setLayoutParams(lp);

            ImageView check = (ImageView)guideView.findViewById(R.id.checkVisible);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    next_invisible_checked = !next_invisible_checked;
                    ImageView check = (ImageView)guideView.findViewById(R.id.checkVisible);
                    if(next_invisible_checked)
                        check.setImageResource(R.drawable.checkboxon);
                    else check.setImageResource(R.drawable.checkboxoff);
                }
            });

            ImageView btnClose = (ImageView)guideView.findViewById(R.id.btn_close_guide);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Animation ani = new AlphaAnimation(1f, 0f);
                    ani.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation)
                        {
                        }
                        public void onAnimationRepeat(Animation animation) {
                        }
                        public void onAnimationEnd(Animation animation) {

                            // Removal is posted as a later message, so the view is not taken out
                            // of the hierarchy from inside its own animation callback.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences prefs = getSharedPreferences("Guide", 0);
                                    SharedPreferences.Editor edit = prefs.edit();

                                    if(next_invisible_checked) {
                                        edit.putBoolean("detail_guide_toon", false);
                                    }
                                    else edit.putBoolean("detail_guide_toon", true);
                                    // commit writes synchronously, so the choice is stored before
                                    // the overlay is removed.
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
                }
            });

            // main_container is only assigned here, and the close handler above depends on it
            // being set by the time it runs.
            main_container = (RelativeLayout)findViewById(R.id.main);
            main_container.addView(guideView);

            Animation ani = new AlphaAnimation(0f, 1f);
            ani.setDuration(500);
            guideView.startAnimation(ani);
        }

    }


    void viewContentDesc()
    {
        // The info dialog opens only once content has loaded.
        if(content != null)
        {
            InfoCustomDialog dialog = new InfoCustomDialog(context);
            dialog.show();
        }
    }

}
