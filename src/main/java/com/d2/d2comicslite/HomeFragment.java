/*
 * Builds and runs the home screen: a top banner with three linked pagers that advances on its own,
 * novel, event and review banners, a row of this week's updates, a favorites row for logged-in
 * users, recommend sections defined by the server, and a variable number of ranking rows.
 * onCreateView wires the views and starts several D2Thread requests. Each request raises
 * cover_count when it starts and lowers it in onComplete, so the loading cover and spinner hide
 * only once the count falls to zero. Each listener parses its JSON and binds the results to
 * inflated cell layouts, and taps lead to toDetailActivity or D2Util.onBanner. The banner timer
 * starts in onResume and stops in onPause, in onStop or while the banner is dragged, and
 * onDestroyView releases listeners, layouts and the per-view Picasso.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for logout and coupon changes so the coupon badge and the favorites row follow the login
 * state, and takes rank taps for the fixed rank lists through onClickRankLayout.
 */
public class HomeFragment extends Fragment implements D2App.LogoutListener, D2App.CopuonListener, RankLayout.RankOnClickListener {
    private D2Thread apiThread2 = null;
    /**
     * Full-screen cover shown together with progressBar while any request is pending; both are
     * hidden when cover_count reaches zero.
     */
    private ImageView _cover;

    /**
     * Memory cache for the picasso field below. Both are created per view in onCreateView and
     * released in onDestroyView, so rank layouts must not use picasso after the view is gone.
     */
    private LruCache picassoLruCache;
    private Picasso picasso;

    ProgressBar progressBar;
    ScrollView scrollView;
    LayoutInflater vi;

    /**
     * Pager container that holds all three adapters. It is set to null in onDestroyView, which is
     * why the timer task, the arrow buttons and finishUpdate test it for null before moving pages.
     */
    Banner banner;
    /**
     * The three adapters share D2App.bannerItems and differ only by their check value: 2 for main
     * images, 1 for right slide images, 3 for navigation text. They are built in onCreate, so they
     * outlive each view and are released only in onDestroy.
     */
    BannerViewPagerAdapter bannerViewPagerAdapter = null;
    BannerViewPagerAdapter rightBannerViewPagerAdapter = null;
    BannerViewPagerAdapter textBannerViewPagerAdapter = null;

    /**
     * Gate for the arrow buttons: btn_Rolling is false for 800 ms after a tap, and btnRollingTimer
     * switches it back on from its own thread.
     */
    Timer btnRollingTimer;
    boolean btn_Rolling = true;

    /**
     * Number of requests that have started but whose onComplete has not yet run. When it drops to
     * zero or below, it is clamped to 0 and the cover is hidden.
     */
    int cover_count = 0;
    RelativeLayout coupon_counter;
    TextView counter;

    ImageView banner_bg;

    /**
     * The four novel image views in the order novel01 to novel04. List index i matches both
     * onNovel(i) and novelItems.get(i).
     */
    List<ImageView> novel_banners = new ArrayList<ImageView>();

    BannerItem premiumItem = null;

    ImageView point_shop_banner;

    BannerItem premiumItem15 = null;
    ImageView event_banner;
    ImageView review_banner;
    BannerItem eventItem;
    BannerItem reviewItem;

    /**
     * Cells of the update row; the cell at index i shows updateComics.get(i) and has index == i.
     * The list is emptied in onDestroyView and refilled from one cell in onCreateView.
     */
    List<UpdateItemLayout> updateLayouts = new ArrayList<UpdateItemLayout>();
    List<UpdateItemLayout> favoriteLayouts = new ArrayList<UpdateItemLayout>();
    /**
     * Ranking rows in the order they appear in rankContainer. Nine are built in onCreateView, and
     * addRankLayouts hides some or adds more to match the server count.
     */
    List<RankLayout> rankLayouts = new ArrayList<RankLayout>();

    LinearLayout updateContainer;
    RelativeLayout updateContainerTen;
    LinearLayout favoriteContainer;
    RelativeLayout main_favo_title;
    HorizontalScrollView main_favo_content;
    LinearLayout rankContainer;

    /**
     * doLoadRankContents sends its request and binds its result only while all four of these
     * fields are non-null.
     */
    RankLayout rank01;
    RankLayout rank02;
    RankLayout rank03;
    RankLayout rank04;

    List<RelativeLayout> main_section_title_container;
    List<LinearLayout> section_container;
    List<TextView> section_title;

    /**
     * Lists behind onClickRankLayout: rank index 1 to 4 selects rankList01 to rankList04.
     */
    List<Comic> rankList01 = new ArrayList<Comic>();
    List<Comic> rankList02 = new ArrayList<Comic>();
    List<Comic> rankList03 = new ArrayList<Comic>();
    List<Comic> rankList04 = new ArrayList<Comic>();

    /**
     * Size passed to every banner image download. It is set in onCreateView from the screen width;
     * the height is about 0.567 of the width.
     */
    int banner_width;
    int banner_height;

    /**
     * Keyed by the "pos" value of each entry in the ComicsRankData response: rankLists holds that
     * entry's comics and rankTypes its numeric type. addRankLayouts reads keys 1 to count, so
     * layout i shows key i + 1.
     */
    HashMap<Integer, ArrayList<Comic>> rankLists = new HashMap<Integer, ArrayList<Comic>>();
    HashMap<Integer, Integer> rankTypes = new HashMap<Integer, Integer>();

    /**
     * Banner items of type "A" from BottomBannerList, in response order. Only the first four get
     * an image view.
     */
    List<BannerItem> novelItems = new ArrayList<BannerItem>();

    List<ImageView> imageViewList = new ArrayList<ImageView>();


    /**
     * Finds the tapped cell's comic through the cell's own index field, so each binding loop must
     * keep updateLayouts.get(i).index == i.
     */
    View.OnClickListener updateItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A cell can be tapped before any data arrives; without this check, get on the empty
            // list would throw.
            if (updateComics.size() > 0) {
                UpdateItemLayout cell = (UpdateItemLayout)view;
                Comic comic = updateComics.get(cell.index);
                if (comic != null) {
                    toDetailActivity(comic.index);
                }
            }
        }
    };

    /**
     * Same lookup as the update listener, but over favoriteComics and favoriteLayouts, whose
     * indices doFavoriteContents keeps aligned.
     */
    View.OnClickListener favoItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (favoriteComics.size() > 0) {
                UpdateItemLayout cell = (UpdateItemLayout)view;
                Comic comic = favoriteComics.get(cell.index);
                if (comic != null) {
                    toDetailActivity(comic.index);
                }
            }
        }
    };

    /**
     * Created with the fragment on the thread that builds it. Timer tasks post their view changes
     * through it, and it is passed to D2Thread and the download helpers for their callbacks.
     */
    Handler handler = new Handler();
    /**
     * Non-null exactly while auto-rolling runs: rolling sets it and rollingStop clears it. Callers
     * test it so they neither start a second timer nor cancel a null one.
     */
    Timer bannerTimer = null;

    /**
     * Comics of the current update day, bound to updateLayouts by index. The list is kept across
     * view recreation, so a new view can rebind without another request.
     */
    List<Comic> updateComics = new ArrayList<Comic>();
    List<Comic> favoriteComics = new ArrayList<Comic>();

    /**
     * Number of entries in the last ComicsRankData response; it is reset to 0 before each request
     * and passed to addRankLayouts in onComplete.
     */
    int rank_count;
    /**
     * -1 means the day has not been fetched yet. It is set from "dayNum" in getCurrentDay and kept
     * for the life of the fragment, so later views skip the day request.
     */
    int cur_day = -1;

    boolean isActive = false;


    public HomeFragment() {
        D2Util.debug("HomeFragment - HomeFragment");
    }

    // Advances the top banner every 4 seconds.
    void rolling() {
        // Schedules a step every 4000 ms after a first wait of 4000 ms. The task runs on the
        // Timer's thread, so the page change is posted to handler. Callers start it only when
        // bannerTimer is null, because the field keeps just the newest timer.
        bannerTimer = new Timer();
        bannerTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        // With exactly one banner item the page never moves, since every position
                        // shows the same item.
                        if (banner != null && ((D2App)getActivity().getApplicationContext()).bannerItems.size() != 1)
                        {
                            int position = banner.getCurrentItem();
                            position++;
                            // The adapter reports Integer.MAX_VALUE pages, so that value is not a
                            // valid position. Example: from MAX_VALUE - 1 the step gives
                            // MAX_VALUE, which becomes 0.
                            if (position == Integer.MAX_VALUE) {
                                position = 0;
                            }

                            banner.setCurrentItem(position);
                        }
                    }
                });
            }
        }, 4000, 4000);
    }

    /**
     * Requires bannerTimer to be non-null. cancel stops future runs, purge drops the cancelled
     * task from the queue, and setting the field to null tells the other callers that rolling has
     * stopped.
     */
    void rollingStop() {
        bannerTimer.cancel();
        bannerTimer.purge();
        bannerTimer = null;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        D2Util.debug("HomeFragment - onAttach");
    }

    /**
     * The banner adapters are built here once per fragment instance, from the banner items the app
     * holds at this moment, and each new view reuses them in onCreateView.
     */
    @Override
    public void	onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        D2Util.debug("HomeFragment - onCreate");

        // The same item list is given to all three adapters, so page N of each pager shows the
        // same banner item.
        textBannerViewPagerAdapter = new BannerViewPagerAdapter(getActivity(), ((D2App) getActivity().getApplicationContext()).bannerItems, 3);
        bannerViewPagerAdapter = new BannerViewPagerAdapter(getActivity(), ((D2App)getActivity().getApplicationContext()).bannerItems, 2);
        rightBannerViewPagerAdapter = new BannerViewPagerAdapter(getActivity(), ((D2App)getActivity().getApplicationContext()).bannerItems, 1);

    }


    /**
     * getIdentifier returns 0 when the system has no such dimension, so the method returns 0 in
     * that case and the pixel size otherwise.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Stores the comic index both in the app-wide contentId and in the "contentId" extra, then
     * starts DetailActivity with a slide from the right.
     */
    void toDetailActivity(int comic_index) {
        ((D2App)getActivity().getApplicationContext()).contentId = comic_index;

        Intent intent = new Intent(getActivity(), DetailActivity.class);
        Bundle b = new Bundle();
        b.putInt("contentId", comic_index);
        intent.putExtras(b);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.out_to_left , R.anim.in_from_right);
    }

    /**
     * index 1 to 4 selects one of the four rank lists; other values do nothing. A position beyond
     * the list throws inside the try and the catch ignores the tap.
     */
    @Override
    public void onClickRankLayout(int index, int position) {

        try {

            if (index == 1) {
                if (rankList01.size() > 0) {
                    Comic comic = rankList01.get(position);
                    if (comic != null) {
                        toDetailActivity(comic.index);
                    }
                }
            }
            else if (index == 2) {
                if (rankList02.size() > 0) {
                    Comic comic = rankList02.get(position);
                    if (comic != null) {
                        toDetailActivity(comic.index);
                    }
                }
            }
            else if (index == 3) {
                if (rankList03.size() > 0) {
                    Comic comic = rankList03.get(position);
                    if (comic != null) {
                        toDetailActivity(comic.index);
                    }
                }
            }
            else if (index == 4) {
                if (rankList04.size() > 0) {
                    Comic comic = rankList04.get(position);
                    if (comic != null) {
                        toDetailActivity(comic.index);
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Called from the novel banner taps with positions 0 to 3. If fewer items have been loaded,
     * get throws and the catch ignores the tap.
     */
    void onNovel(int position) {
        try {
            BannerItem item = novelItems.get(position);
            if (item != null) {
                D2Util.onBanner(getActivity(), item);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * eventItem stays null until BottomBannerList returns a "B" entry, so a tap before then does
     * nothing.
     */
    void onEventBanner() {
        if (eventItem != null) {
            D2Util.onBanner(getActivity(), eventItem);
        }
    }

    /**
     * reviewItem is filled from a "C" entry of BottomBannerList; a tap before then does nothing.
     */
    void onReviewBanner() {
        if (reviewItem != null) {
            D2Util.onBanner(getActivity(), reviewItem);
        }
    }

    /**
     * Casts the host to MainActivity, so this fragment works only inside that activity.
     */
    void onPointShop() {
        ((MainActivity)getActivity()).pointShop();
    }


    /**
     * Posted through handler so the badge and favorites changes run on the handler's thread.
     * doFavoriteContents then sees the logged-out state and hides the favorites row.
     */
    @Override
    public void onLogout() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                counter.setText("0");
                coupon_counter.setVisibility(View.INVISIBLE);
                doFavoriteContents(getActivity());
            }
        });
    }

    /**
     * Runs on the calling thread without posting. When logged in, the badge shows the number of
     * coupons the app holds.
     */
    @Override
    public void onCouponChanged() {

        if (((D2App)getActivity().getApplicationContext()).isLogined()) {
            coupon_counter.setVisibility(View.VISIBLE);
            List<Coupon> list = ((D2App)getActivity().getApplicationContext()).coupons;
            counter.setText("" + list.size());
        }
        else {
            counter.setText("0");
            coupon_counter.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {

        // Registers this fragment as MainActivity's current fragment before any view work, so the
        // host can reach it even if the setup below fails part way.
        need_image = false;
        ((MainActivity)getActivity()).cur_fragment = HomeFragment.this;

        // A Picasso instance with its own memory cache is made per view. It is passed to the rank
        // layouts, and its cache is cleared and the instance shut down in onDestroyView.
        picassoLruCache = new LruCache(getActivity());
        // The default Picasso instance is not used; this one is tied to picassoLruCache, and rank
        // layouts receive it in setup.
        picasso = new Picasso.Builder(getActivity())
                .memoryCache(picassoLruCache).build();

        ((D2App)getActivity().getApplicationContext()).addLogoutListener(this);
        ((D2App)getActivity().getApplicationContext()).addListener(this);

        // Inflated without attaching; the view is returned even when the setup below throws.
        View view = inflater.inflate(R.layout.fragment_home,container,false);
        // Any exception during setup shows an alert with its message, and the view is returned in
        // whatever state it reached.
        try {
            _cover = (ImageView) view.findViewById(R.id._cover);
            progressBar = (ProgressBar)view.findViewById(R.id._loading);

            // The count starts from zero for each new view; each request started below adds one as
            // it begins.
            cover_count = 0;

            scrollView = (ScrollView) view.findViewById(R.id.scrollView);

            ImageView btnSearch = (ImageView)view.findViewById(R.id.btn_search);
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), SearchActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.out_to_left , R.anim.in_from_right);
                }
            });

            // Banner is told the real item count, while its adapters report Integer.MAX_VALUE
            // pages and map each page back with a modulo.
            int banner_count = ((D2App)getActivity().getApplicationContext()).bannerItems.size();
            banner = (Banner)view.findViewById(R.id.pager_container);
            banner.setContentsCount(getActivity(), banner_count);
            banner.setAdapter(bannerViewPagerAdapter);
            banner.setRightAdapter(rightBannerViewPagerAdapter);
            banner.setTextAdapter(textBannerViewPagerAdapter);

            // Example: with 5 items the pager starts at page 5000, and 5000 % 5 = 0 in
            // instantiateItem, so item 0 shows first with 5000 pages available to the left. With
            // no items the start is page 0.
            D2Util.debug("banner cur item position:");
            // Start far into the virtual page range so the banner can scroll both ways.
            banner.setCurrentItem(banner_count * 1000);

            // Dragging stops the timer, and lifting or cancelling the touch restarts it, so the
            // banner never jumps during a swipe. Returning false lets the pager handle the touch
            // as usual.
            banner.setViewPagerOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    {
                        D2Util.debug("ACTION_DOWN");
                    }
                    else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
                    {
                        D2Util.debug("ACTION_MOVE---------");

                        if (bannerTimer != null) {
                            rollingStop();
                        }
                    }
                    else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    {
                        D2Util.debug("ACTION_UP");
                        if (bannerTimer == null) {
                            rolling();
                        }
                    }

                    return false;
                }

            });


            // Moves one page forward at once and restarts the timer, so the next automatic step
            // comes a full 4 s after the tap.
            ImageView btnNext = (ImageView)view.findViewById(R.id.btn_navi_next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                if (btn_Rolling)
                {

                    if (banner != null && ((D2App)getActivity().getApplicationContext()).bannerItems.size() != 1) {
                        int position = banner.getCurrentItem();
                        position++;
                        if (position == Integer.MAX_VALUE) {
                            position = 0;
                        }

                        banner.setCurrentItem(position);
                    }

                    if (bannerTimer != null) {
                        rollingStop();
                    }

                    // rollingStop has just cleared bannerTimer, so this always starts a fresh
                    // timer.
                    if (bannerTimer == null) {
                        rolling();
                    }

                            // Taps are ignored until the 800 ms timer sets the flag back; the flag
                            // is written from the timer's thread.
                            btn_Rolling = false;
                    // Block repeated taps for a short moment.
                    btnRollingTimer = new Timer();
                    btnRollingTimer.schedule( new TimerTask() {
                        @Override
                        public void run() {

                            btn_Rolling = true;
                        }
                    }, 800);
                }
            }
            });


        // Mirror of the next button: one page back, restart the timer, then block taps for 800 ms.
        ImageView btnPrev = (ImageView)view.findViewById(R.id.btn_navi_prev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (btn_Rolling) {

                    if (banner != null && ((D2App) getActivity().getApplicationContext()).bannerItems.size() != 1) {
                        // Starting near 1000 times the item count leaves that many full cycles of
                        // room to step back before position 0.
                        int position = banner.getCurrentItem();
                        position--;
                        if (position == Integer.MAX_VALUE) {
                            position = 0;
                        }

                        banner.setCurrentItem(position);
                    }

                    if (bannerTimer != null) {
                        rollingStop();
                    }

                    if (bannerTimer == null) {
                        rolling();
                    }

                    btn_Rolling = false;

                    btnRollingTimer = new Timer();
                    btnRollingTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            btn_Rolling = true;
                        }
                    }, 800);
                }
            }
        });

            // Example: for a screen width of 1000 px, banner_height = (int)(1000 * 0.56666666) =
            // 566.
            banner_width = ((D2App)getActivity().getApplicationContext()).screenWidth;
            float ratio = 0.56666666f;
            banner_height = (int)(banner_width * ratio);

            // The banner view itself fills its parent; banner_height is used only as the download
            // size of the pager images.
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relativeParams.setMargins(0, 0, 0, 0);
            banner.setLayoutParams(relativeParams);

            banner_bg = (ImageView)view.findViewById(R.id.banner_bg);
            // Example: for width 1000 the background height is (int)(1000 * 0.46296296) = 462.
            ratio = 0.46296296f;
            int bannerbg_height = (int)( banner_width * ratio);

            // The tag carries the target size and URL for DownloadManager. The image loads only
            // when the app has a bannerBg URL; otherwise the view keeps its layout image.
            ImageViewTag tag = new ImageViewTag();
            banner_bg.setTag(tag);
            tag.width = banner_width;
            tag.height = bannerbg_height;

            if (((D2App)getActivity().getApplicationContext()).bannerBg != null) {
                String imageUrl = ((D2App) getActivity().getApplicationContext()).bannerBg;
                tag.setLoadUrl(imageUrl);
                DownloadManager.doDownload2(handler, imageUrl, banner_bg, tag.width, tag.height, true);
            }

            point_shop_banner = (ImageView)view.findViewById(R.id.point_shop_banner);
            // Example: for width 1000 the point shop banner is (int)(1000 * 0.1537037) = 153 px
            // high, with a 5 dp top margin.
            ratio = 0.1537037f;
            int point_height = (int)( banner_width * ratio);

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,point_height);
            lParams.setMargins(0, (int) D2Util.dipToPixels(getActivity(), 5), 0, 0);
            point_shop_banner.setLayoutParams(lParams);
            point_shop_banner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    onPointShop();
                }
            });

            // Two novel banners per row inside a 12dp side margin.
            int novel_banner_width = ((D2App)getActivity().getApplicationContext()).screenWidth - (int)D2Util.dipToPixels(getActivity(),12) * 2;
            // Example: width 1000 with dipToPixels giving 24 for 12 dp and 2 for 1 dp: 1000 - 48 =
            // 952, halved to 476, minus 2 gives 474.
            novel_banner_width = novel_banner_width / 2;
            novel_banner_width = novel_banner_width - (int)D2Util.dipToPixels(getActivity(),1);

            ratio = 0.50988144f;
            // Continuing the example, the height is (int)(474 * 0.50988144) = 241.
            int novel_banner_height = (int)(novel_banner_width * ratio);

            ImageView novel_banner = (ImageView)view.findViewById(R.id.novel01);
            novel_banner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onNovel(0);
                }

            });

            // One LayoutParams object is shared by all four novel banners, so they always have the
            // same size.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(novel_banner_width,novel_banner_height);
            novel_banner.setLayoutParams(linearParams);

            // Each novel view's tag records the size that doLoadNovels later passes to
            // doDownload2.
            ImageViewTag tag1 = new ImageViewTag();
            novel_banner.setTag(tag1);
            tag1.width = novel_banner_width;
            tag1.height = novel_banner_height;
            // Added in display order, so novel_banners.get(i) is the view that calls onNovel(i).
            novel_banners.add(novel_banner);


            novel_banner = (ImageView)view.findViewById(R.id.novel02);
            novel_banner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onNovel(1);
                }

            });
            novel_banner.setLayoutParams(linearParams);

            tag1 = new ImageViewTag();
            novel_banner.setTag(tag1);
            tag1.width = novel_banner_width;
            tag1.height = novel_banner_height;
            novel_banners.add(novel_banner);

            novel_banner = (ImageView)view.findViewById(R.id.novel03);
            novel_banner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onNovel(2);
                }

            });
            novel_banner.setLayoutParams(linearParams);

            tag1 = new ImageViewTag();
            novel_banner.setTag(tag1);
            tag1.width = novel_banner_width;
            tag1.height = novel_banner_height;
            novel_banners.add(novel_banner);

            novel_banner = (ImageView)view.findViewById(R.id.novel04);
            novel_banner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onNovel(3);
                }

            });
            novel_banner.setLayoutParams(linearParams);

            tag1 = new ImageViewTag();
            novel_banner.setTag(tag1);
            tag1.width = novel_banner_width;
            tag1.height = novel_banner_height;
            novel_banners.add(novel_banner);


            event_banner = (ImageView)view.findViewById(R.id.event_banner);
            // Example: with the same 952 px content width, the event banner is (int)(952 *
            // 0.17984189) = 171 px high.
            int event_banner_width = ((D2App)getActivity().getApplicationContext()).screenWidth - (int)D2Util.dipToPixels(getActivity(), 12) * 2;
            ratio = 0.17984189f;
            int event_banner_height = (int)(event_banner_width * ratio);
            RelativeLayout.LayoutParams relativeParams1 = new RelativeLayout.LayoutParams(event_banner_width, event_banner_height);
            event_banner.setLayoutParams(relativeParams1);

            ImageViewTag eventTag = new ImageViewTag();
            event_banner.setTag(eventTag);
            eventTag.width = event_banner_width;
            eventTag.height = event_banner_height;

            event_banner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onEventBanner();
                }

            });


            review_banner = (ImageView)view.findViewById(R.id.review_banner);
            // The review banner shares the event width; for 952 px its height is (int)(952 *
            // 0.3972332) = 378.
            int review_banner_width = event_banner_width;
            ratio = 0.3972332f;
            int review_banner_height = (int)(review_banner_width * ratio);
            RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(review_banner_width,review_banner_height);
            review_banner.setLayoutParams(relativeParams2);

            ImageViewTag reviewTag = new ImageViewTag();
            review_banner.setTag(reviewTag);
            reviewTag.width = review_banner_width;
            reviewTag.height = review_banner_height;

            review_banner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onReviewBanner();
                }

            });

            // Badge with the coupon count. It stays INVISIBLE rather than GONE when logged out, so
            // the layout keeps its space.
            coupon_counter = (RelativeLayout)view.findViewById(R.id.coupon_container);
            counter = (TextView)view.findViewById(R.id.coupon_count);

            if (((D2App)getActivity().getApplicationContext()).isLogined()) {
                coupon_counter.setVisibility(View.VISIBLE);
                List<Coupon> list = ((D2App)getActivity().getApplicationContext()).coupons;
                counter.setText("" + list.size());
            }
            else {
                coupon_counter.setVisibility(View.INVISIBLE);
            }

            // Sets MemberActivity's static cur_tab to 3 before starting it; a tap while logged out
            // does nothing.
            coupon_counter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (((D2App)getActivity().getApplicationContext()).isLogined()) {
                        MemberActivity.cur_tab = 3;
                        Intent intent = new Intent(getActivity().getApplicationContext(), MemberActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.out_to_left , R.anim.in_from_right);
                    }
                }
            });

            // Replaces this fragment in MainActivity with a new UpdateFragment.
            View more = view.findViewById(R.id.more_update);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((MainActivity)getActivity()).replaceFragment(new UpdateFragment(), false);
                }
            });

            more = view.findViewById(R.id.more_rank);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The full ranking screen needs the rank types, so the tap is ignored until
                    // ComicsRankData has filled rankTypes.
                    if (rankTypes.size() > 0) {
                        ((MainActivity)getActivity()).replaceFragment(RankFragment.newInstance(rankTypes), false);
                    }
                }
            });

            more = view.findViewById(R.id.more_favo);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Logged-in users go straight to the library; others go to login with a
                    // "redirect" extra naming the screen to open afterwards.
                    if (((D2App)getActivity().getApplicationContext()).isLogined()) {

                        Intent intent = new Intent(getActivity().getApplicationContext(), LibrarySectionActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.out_to_left , R.anim.in_from_right);
                    }
                    else {

                        Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                        Bundle b = new Bundle();
                        b.putString("redirect", "LibrarySectionActivity");
                        intent.putExtras(b);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.out_to_left , R.anim.in_from_right);
                    }
                }
            });

            more = view.findViewById(R.id.more_novel);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)getActivity()).replaceFragment(new NovelListFragment(), false);
                }
            });

            View toTop = view.findViewById(R.id.to_top);
            toTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scrollView.smoothScrollTo(0,0);
                }
            });

            // Kept in a field because the request callbacks inflate cells long after this method
            // returns.
            vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            updateContainerTen = (RelativeLayout)view.findViewById(R.id.update_container_ten);

            updateContainer = (LinearLayout)view.findViewById(R.id.update_container);
            // Cleared so the container holds only cells added by this code, in the same order as
            // updateLayouts.
            updateContainer.removeAllViews();

            // Example: width 1000 with 10 dp as 20 px gives (1000 - 40) / 3 = 320 px per cell.
            float item_width = ((D2App)getActivity().getApplicationContext()).screenWidth - (int)D2Util.dipToPixels(getActivity(),10) * 2;
            item_width = item_width / 3;

            // Only the first update cell is built here; one cell is added for each further comic
            // when the comics are bound.
            UpdateItemLayout cell01 = (UpdateItemLayout)vi.inflate(R.layout.main_update_item, null);
            // updateLayouts was emptied in onDestroyView, so this cell is always index 0 for the
            // new view.
            updateContainer.addView(cell01);
            cell01.setupSize((int)item_width, getActivity());
            updateLayouts.add(cell01);
            cell01.setOnClickListener(updateItemOnClickListener);


            favoriteContainer = (LinearLayout)view.findViewById(R.id.favo_container);
            favoriteContainer.removeAllViews();

            main_favo_title = (RelativeLayout)view.findViewById(R.id.main_favo_title);
            main_favo_content = (HorizontalScrollView)view.findViewById(R.id.main_favo_content);

            rankContainer = (LinearLayout)view.findViewById(R.id.rank_container);
            rankContainer.removeAllViews();

            // Nine rank rows are built up front with default setup. Once ComicsRankData completes,
            // addRankLayouts hides the extra rows or adds missing ones and binds each row to its
            // list.
            for (int i=0; i<9; i++) {

                RankLayout rankLayout = (RankLayout) vi.inflate(R.layout.main_rank01, null);
                rankLayouts.add(rankLayout);
                rankContainer.addView(rankLayout);
                rankLayout.setup();
            }

            // These requests run at the same time; each one keeps the cover up until its own
            // onComplete.
            doRecommendSectionBanner(getActivity(), view);
            doLoadNovels(getActivity());

            // On the first view, getCurrentDay fetches the day and then loads updates. A recreated
            // view rebinds the comics it already holds, and requests them again only when none
            // were kept.
            if (cur_day == -1) {
                getCurrentDay();
            } else {
                if (updateComics.size() == 0) {
                    doLoadUpdateContents(getActivity());
                }
                else {
                    // Only one cell exists at this point, so a cell is inflated for each further
                    // kept comic before binding it with index i.
                    for (int i=0; i<updateComics.size(); i++) {

                        if (i >= updateLayouts.size()) {
                            UpdateItemLayout cell = (UpdateItemLayout)vi.inflate(R.layout.main_update_item, null);
                            updateContainer.addView(cell);
                            cell.setupSize((int)item_width, getActivity());
                            updateLayouts.add(cell);
                            cell.setOnClickListener(updateItemOnClickListener);
                        }

                        UpdateItemLayout updateItem = updateLayouts.get(i);
                        if (updateItem == null) {
                            break;
                        }
                        updateItem.index = i;
                        updateItem.setup(handler, getActivity(), updateComics.get(i));
                    }
                }
            }


            // Rank data is requested again for every new view, because rankLists and rankTypes are
            // cleared first.
            doLoadRankDataContents(getActivity());

            // Starts downloads for pages 0, 1 and the last page of the main and right pagers; the
            // text pager has no images.
            bannerViewPagerAdapter.loadImage();
            rightBannerViewPagerAdapter.loadImage();

            // Hides the cover when no request is pending at this point.
            if (cover_count <= 0) {

                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            D2Util.debug("HomeFragment - onCreateView");

        } catch (Exception e) {
            ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(),"Exception",e.getMessage());
        }

        return view;
    }

    /**
     * Only forwards to the base class; visibility changes have no effect here.
     */
    @Override
    public void setUserVisibleHint(boolean paramBoolean) {

        super.setUserVisibleHint(paramBoolean);
    }

    @Override
    public void	onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        D2Util.debug("HomeFragment - onActivityCreated");
    }

    /**
     * Favorites are requested again on every start, so the row follows logins and logouts made in
     * other screens. The badge is refreshed for the same reason.
     */
    @Override
    public void	onStart() {

        super.onStart();

        doFavoriteContents(getActivity());

        ((MainActivity)getActivity()).back_fragment = this;

        if (((D2App)getActivity().getApplicationContext()).isLogined()) {
            coupon_counter.setVisibility(View.VISIBLE);
            List<Coupon> list = ((D2App)getActivity().getApplicationContext()).coupons;
            counter.setText("" + list.size());
        }
        else {
            coupon_counter.setVisibility(View.INVISIBLE);
        }

        D2Util.debug("HomeFragment - onStart");
    }

    /**
     * Rolling starts here and stops in onPause, so the timer runs only while the fragment is
     * resumed.
     */
    @Override
    public void	onResume() {

        super.onResume();

        D2Util.debug("============================================HomeFragment - onResume");

        rolling();
    }

    /**
     * Reloads the main pager's images and every listed image whose tag URL is not "no_image". Each
     * view is hidden before its download starts.
     */
    void loadImage() {

        D2Util.debug("HomeFragment - loadImage");
        bannerViewPagerAdapter.loadImage();

        for (int i=0; i<imageViewList.size(); i++) {

            ImageView imageView = imageViewList.get(i);
            ImageViewTag tag = (ImageViewTag)imageView.getTag();
            if (!tag.getCurrentUrl().equals("no_image")) {
                String imageUrl = tag.getCurrentUrl();

                tag.setLoadUrl(imageUrl);
                imageView.setVisibility(View.INVISIBLE);

                DownloadManager.doDownload(handler, imageUrl, imageView, false);
            }
        }
    }



    /**
     * Interrupts pending download threads and recycles the bitmaps. The bitmap is taken off the
     * view first, because drawing a recycled bitmap throws; loadImage must run before these views
     * are shown again.
     */
    void clearImage() {
        D2Util.debug("HomeFragment - clearImage");

        bannerViewPagerAdapter.clearImage();
        rightBannerViewPagerAdapter.clearImage();

        for (int i=0; i<imageViewList.size(); i++) {

            ImageView imageView = imageViewList.get(i);
            ImageViewTag tag = (ImageViewTag)imageView.getTag();
            if (tag != null) {
                Thread thread = tag.getThread();
                if (thread != null) {
                    thread.interrupt();
                }
            }

            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                imageView.setImageBitmap(null);
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                D2Util.debug("HomeFragment : bitmap release");
            }
        }
    }

    boolean need_image = false;

    /**
     * Stops rolling whenever the fragment leaves the foreground; the null check avoids calling
     * rollingStop on a stopped timer.
     */
    @Override
    public void	onPause() {

        super.onPause();

        if (bannerTimer != null) {
            rollingStop();
        }

        D2Util.debug("HomeFragment - onPause");
    }


    @Override
    public void onSaveInstanceState(Bundle arg0) {

        super.onSaveInstanceState(arg0);
        D2Util.debug("HomeFragment - onSaveInstanceState");
    }


    /**
     * Stops rolling here as well, in case the timer was started again between onPause and onStop.
     */
    @Override
    public void	onStop() {

        super.onStop();

        if (bannerTimer != null) {
            rollingStop();
        }
        D2Util.debug("HomeFragment - onStop");
    }


    /**
     * Listeners are removed first so logout or coupon callbacks no longer reach views of this
     * dying layout. The lists are cleared so the next onCreateView starts again from one update
     * cell and nine rank rows.
     */
    @Override
    public void	onDestroyView() {

        ((D2App)getActivity().getApplicationContext()).removeLogoutListener(this);
        ((D2App)getActivity().getApplicationContext()).removeListener(this);

        // Detaches the adapter so its cached pages leave this view's pager. banner is then nulled,
        // which the timer and finishUpdate test for.
        banner.setAdapter(null);
        banner = null;

        scrollView = null;

        // This memory cache and its Picasso were made for the view in onCreateView, so they are
        // emptied and shut down along with the view.
        picassoLruCache.clear();
        picasso.shutdown();
        updateLayouts.clear();
        favoriteLayouts.clear();

        rank01 = null;
        rank02 = null;
        rank03 = null;
        rankLayouts.clear();

        novel_banners.clear();

        need_image = false;

        imageViewList.clear();

        super.onDestroyView();

        // Only a hint to the runtime to collect the released views and bitmaps.
        System.gc();

        D2Util.debug("HomeFragment - onDestroyView");

    }


    /**
     * The adapters are released here, not in onDestroyView, because onCreate builds them once per
     * fragment and every view reuses them.
     */
    @Override
    public void	onDestroy() {

        super.onDestroy();
        D2Util.debug("HomeFragment - onDestroy");

        bannerViewPagerAdapter = null;
        rightBannerViewPagerAdapter = null;
        textBannerViewPagerAdapter = null;
    }


    @Override
    public void	onDetach() {

        super.onDetach();
        D2Util.debug("HomeFragment - onDetach");
    }


    /**
     * Fetches one rank list, selected by listMode = index. The request is sent only when all four
     * rank fields are set. The matching list is cleared first: 0 → rankList01, 1 → rankList02, 2
     * and 3 → rankList03, 4 → rankList04.
     */
    void doLoadRankContents(Context context, final int index) {

        if (!(rank01 == null || rank02 == null || rank03 == null || rank04 == null)) {

            if (index == 0) {
                rankList01.clear();
            }
            else if (index == 1) {
                rankList02.clear();
            }
            else if (index == 2) {
                rankList03.clear();
            }
            else if (index == 3) {
                rankList03.clear();
            }
            else if (index == 4) {
                rankList04.clear();
            }

            String isAdult = "false";

            boolean use_cipher = true;

            D2Thread apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET,
                    "/api/ComicsList/ComicsRankList", true);

            // listMode carries the index as text, such as "2".
            apiThread.addParameter("listMode", "" + index);
            apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
            apiThread.addParameter("isAdult", isAdult);
            apiThread.addParameter("limitCount", "true");

            apiThread.setListener(new D2Thread.OnD2APIListener() {

                // The same request is sent again. Its count is undone here because the retry adds
                // its own, so one pending entry remains.
                @Override
                public void onNetworkCheck(String msg) {

                    cover_count--;
                    doLoadRankContents(context, index);
                }

                // The last request to finish hides the cover; the count is clamped so extra
                // decrements cannot push it below zero.
                @Override
                public void onComplete(boolean exception, String msg) {

                    cover_count--;

                    if (cover_count <= 0) {
                        cover_count = 0;
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                    }

                    if (exception) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                    }
                }

                @Override
                public void onSuccess(int code, String msg, String body, HttpResponse response) {

                    if (body != null) {

                        // Checked again because the rank fields can change between sending the
                        // request and this callback.
                        if (rank01 == null || rank02 == null || rank03 == null || rank04 == null)
                        {
                            return;
                        }

                        List<Comic> list = null;

                        try {

                            if (index == 0) {
                                list = rankList01;
                            }
                            else if (index == 1) {
                                list = rankList02;
                            }
                            else if (index == 2) {
                                list = rankList03;
                            }
                            else if (index == 3) {
                                list = rankList03;
                            }
                            else if (index == 4) {
                                list = rankList04;
                            }

                            JSONObject jsonObject = new JSONObject(body);

                            // A missing or non-array "Contents" makes getJSONArray throw, and the
                            // catch below shows a "json Exception" alert.
                            JSONArray array = jsonObject.getJSONArray("Contents");
                            if (array != null) {
                                if (!jsonObject.isNull("Contents")) {

                                    for (int i = 0; i < array.length(); i++) {

                                        JSONObject obj = array.getJSONObject(i);
                                        Comic comic = D2Util.comicParse(obj);
                                        list.add(comic);
                                    }
                                }
                            }


                            // The filled list is bound to the rank layout chosen by the same index
                            // mapping, using the per-view picasso.
                            if (index == 0) {
                                rank01.setup(handler, list, context, picasso);
                            }
                            else if (index == 1) {
                                rank02.setup(handler, list, context, picasso);
                            }
                            else if (index == 2) {
                                rank03.setup(handler, list, context, picasso);
                            }
                            else if (index == 3) {
                                rank03.setup(handler, list, context, picasso);
                            }
                            else if (index == 4) {
                                rank04.setup(handler, list, context, picasso);
                            }
                        }catch (JSONException e){
                            ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                        }
                    }
                }

                // Failures with code 37 end silently; any other failure shows an alert, with the
                // body appended when there is one.
                @Override
                public void onFail(int code, String msg, String body) {

                    if (code == 37) return;

                    if (body != null) msg = msg + "\n" + body;
                    ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
                }
            });
            apiThread.start();

            cover_count++;
            progressBar.setVisibility(View.VISIBLE);
            _cover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the first update cell, which onCreateView builds, and cur_day from getCurrentDay. It
     * empties updateComics at once, so taps during the request find no comic.
     */
    void doLoadUpdateContents(Context context) {

        if (updateLayouts.size() == 0) {
            return;
        }

        updateComics.clear();

        String isAdult = "false";

        boolean use_cipher = true;

        D2Thread apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET,
                "/api/ComicsList/ComicsWeekList", false);

        apiThread.addParameter("listMode", "0");
        // Example: with cur_day 3, updateDay is sent as "3".
        apiThread.addParameter("updateDay", "" + cur_day);
        apiThread.addParameter("comicsType", "99");
        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("isAdult", isAdult);

        apiThread.setListener(new D2Thread.OnD2APIListener() {

            // Retries with the same context. Its count is removed here because the retry counts
            // itself again.
            @Override
            public void onNetworkCheck(String msg) {

                cover_count--;
                doLoadUpdateContents(context);
            }

            @Override
            public void onComplete(boolean exception, String msg) {

                cover_count--;

                if (cover_count <= 0) {
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if (exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }
            }

            // If the view was destroyed meanwhile, updateLayouts is empty and the response is
            // dropped.
            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {

                if (body != null) {

                    if (updateLayouts.size() == 0) {
                        return;
                    }

                    try {

                        JSONObject jsonObject = new JSONObject(body);
                        JSONArray array = jsonObject.getJSONArray("Contents");
                        if (array != null) {

                            if (!jsonObject.isNull("Contents")) {

                                // Cells are created in the same loop that fills updateComics, so
                                // one cell exists for each comic when binding begins.
                                for (int i = 0; i < array.length(); i++) {

                                    // The first cell already exists; add one cell per further item.
                                    if (i != 0) {
                                        float item_width = ((D2App)getActivity().getApplicationContext()).screenWidth - (int)D2Util.dipToPixels(getActivity(),10) * 2;
                                        item_width = item_width / 3;

                                        final UpdateItemLayout cell01 = (UpdateItemLayout) vi.inflate(R.layout.main_update_item, null);
                                        handler.post(new Runnable() {
                                            @Override

                                            public void run() {

                                                // Only adding the cell to the container is posted;
                                                // the cell is sized and listed right away, so
                                                // updateLayouts grows in step with updateComics.
                                                updateContainer.addView(cell01);
                                            }

                                        });

                                        cell01.setupSize((int) item_width, getActivity());
                                        updateLayouts.add(cell01);
                                        cell01.setOnClickListener(updateItemOnClickListener);
                                    }

                                    JSONObject obj = array.getJSONObject(i);
                                    Comic comic = D2Util.comicParse(obj);

                                    updateComics.add(comic);
                                }
                            }
                        }

                        // Binds each comic to the cell with the same index, and sets index so
                        // updateItemOnClickListener can resolve taps.
                        for (int i=0; i<updateComics.size(); i++) {

                            UpdateItemLayout updateItem = updateLayouts.get(i);
                            if (updateItem == null) {
                                break;
                            }
                            updateItem.index = i;
                            updateItem.setup(handler, getActivity(), updateComics.get(i));
                        }

                        float item_width = ((D2App)getActivity().getApplicationContext()).screenWidth - (int)D2Util.dipToPixels(getActivity(),10) * 2;
                        item_width = item_width / 3;
                        // Example with item_width 320 and 5 dp as 10 px and 48 dp as 96 px:
                        // tenHeight = 320 - 10 + 96 = 406, tenHeight2 = (int)(310 * 1.3675214) =
                        // 423.
                        int tenHeight = (int)item_width - (int)D2Util.dipToPixels(getActivity(),5) + (int)D2Util.dipToPixels(getActivity(),48);
                        int tenHeight2 = (int)(((int)item_width - (int)D2Util.dipToPixels(getActivity(),5)) * 1.3675214f);

                        // On small screens, overlay an extra cell for comics whose update_date1 is above 9.
                        for (int i=updateComics.size(); i>0; i--) {

                            // Example: with item_width 320, tenWidth = (int)(320 * 1.2110091) =
                            // 387.
                            int tenWidth = (int)(item_width * 1.2110091f);

                            int screenType = getResources().getConfiguration().smallestScreenWidthDp;
                            boolean is_smallScreen = false;
                            // smallestScreenWidthDp of 600 or less counts as a small screen;
                            // larger screens get no overlay cells.
                            if (screenType <= 600) {
                                is_smallScreen = true;
                            }
                            if (i <= updateComics.size() && is_smallScreen) {
                                // i runs from updateComics.size() down to 1, so comic i - 1 is the
                                // item in column i - 1 of the row.
                                Comic comic = updateComics.get(i - 1);

                                if (comic.update_date1 > 9) {

                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // Places the overlay over its column. Example: item_width 320,
                                    // 0.5 dp as 1 px and 10 dp as 20 px; for i = 3, left = 321 * 2
                                    // + 20 = 662.
                                    int left = ((int) (item_width + (int) D2Util.dipToPixels(getActivity(), 0.5f))) * (i - 1) + (int) D2Util.dipToPixels(getActivity(), 10);

                                    lp.setMargins(left, (int) D2Util.dipToPixels(getActivity(), 1), 0, 0);

                                    final TenCellCustomLayout cell01 = (TenCellCustomLayout) vi.inflate(R.layout.main_update_ten_item, null);
                                    handler.post(new Runnable() {
                                        @Override

                                        public void run() {

                                            updateContainerTen.addView(cell01);
                                        }

                                    });

                                    // Adding the overlay to updateContainerTen is posted, while
                                    // size, position and binding happen now, before it is
                                    // attached.
                                    cell01.setupSize(tenWidth, tenHeight2, getActivity());
                                    cell01.setLayoutParams(lp);
                                    cell01.setup(getActivity(), comic, 1);
                                }
                            }
                        }
                    }catch (JSONException e){
                        ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {

                if (code == 37) return;

                if (body != null) msg = msg + "\n" + body;
                ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
            }
        });
        apiThread.start();

        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }


    /**
     * Loads the bottom banners: type "A" entries fill novelItems and up to four novel views, "B"
     * sets the event banner and "C" sets the review banner. Nothing is sent when the novel views
     * are not built.
     */
    void doLoadNovels(Context context) {

        if (novel_banners.size() == 0) {
            return;
        }

        novelItems.clear();

        String isAdult = "false";

        boolean use_cipher = true;

        // Uses a new Handler made on the calling thread instead of the handler field.
        D2Thread apiThread = new D2Thread(getActivity(), new Handler(), use_cipher, D2Thread.HttpMethod.GET,
                "/api/Banner/BottomBannerList", false);

        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("isAdult", isAdult);

        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String msg) {

                cover_count--;

                doLoadNovels(context);
            }

            @Override
            public void onComplete(boolean exception, String msg) {

                cover_count--;

                if (cover_count <= 0) {

                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if (exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {

                if (body != null) {

                    if (novel_banners.size() == 0) {
                        return;
                    }

                    try {

                        // The body is a top-level JSON array; a body that is not an array throws
                        // into the catch.
                        JSONArray array = new JSONArray(body);
                        if (array != null) {

                            for (int i = 0; i < array.length(); i++) {

                                JSONObject obj = array.getJSONObject(i);

                                // "A": novel banner, "B": event banner, "C": review banner
                                if (!obj.isNull("bannerType")) {
                                    // optString returns "" for a missing value, so unknown types
                                    // match no branch and are skipped.
                                    String bannerType = obj.optString("bannerType");

                                    if (bannerType.equals("A")) {
                                        BannerItem item = new BannerItem();

                                        if (!obj.isNull("linkUrl")) {
                                            item.url = obj.optString("linkUrl");
                                        }
                                        // linkIdx1 defaults to 0 when missing; D2Util.onBanner
                                        // receives it as the item index.
                                        item.index = obj.optInt("linkIdx1", 0);

                                        if (!obj.isNull("imagePath")) {
                                            item.imageUrl = obj.optString("imagePath");
                                        }

                                        novelItems.add(item);
                                    } else if (bannerType.equals("B")) {
                                        // A later "B" entry replaces an earlier one, so only the
                                        // last event banner is kept and its image is downloaded at
                                        // once.
                                        eventItem = new BannerItem();

                                        if (!obj.isNull("linkUrl")) {
                                            eventItem.url = obj.optString("linkUrl");
                                        }
                                        eventItem.index = obj.optInt("linkIdx1", 0);

                                        if (!obj.isNull("imagePath")) {
                                            eventItem.imageUrl = obj.optString("imagePath");

                                            ImageViewTag tag = (ImageViewTag)event_banner.getTag();
                                            tag.setLoadUrl(eventItem.imageUrl);
                                            DownloadManager.doDownload2(handler, eventItem.imageUrl, event_banner, tag.width, tag.height, true);
                                        }
                                    } else if (bannerType.equals("C")) {
                                        reviewItem = new BannerItem();

                                        if (!obj.isNull("linkUrl")) {
                                            reviewItem.url = obj.optString("linkUrl");
                                        }
                                        reviewItem.index = obj.optInt("linkIdx1", 0);

                                        if (!obj.isNull("imagePath")) {
                                            reviewItem.imageUrl = obj.optString("imagePath");

                                            ImageViewTag tag = (ImageViewTag)review_banner.getTag();
                                            tag.setLoadUrl(reviewItem.imageUrl);
                                            DownloadManager.doDownload2(handler, reviewItem.imageUrl, review_banner, tag.width, tag.height, true);
                                        }
                                    }
                                }
                            }

                            // At most four novel items are shown, one per view. With fewer items
                            // the remaining views get no image, and their taps fall into onNovel's
                            // catch.
                            for (int i = 0; i < novelItems.size(); i++) {

                                if (i > 3) {
                                    break;
                                }

                                BannerItem item = novelItems.get(i);
                                ImageView imageView = novel_banners.get(i);

                                String imageUrl = item.imageUrl;

                                ImageViewTag tag = (ImageViewTag)imageView.getTag();
                                tag.setLoadUrl(imageUrl);
                                DownloadManager.doDownload2(handler, imageUrl, imageView,tag.width, tag.height, true);
                            }
                        }
                    } catch (JSONException e) {
                        ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {

                if (code == 37) return;

                if (body != null) msg = msg + "\n" + body;
                ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
            }
        });
        apiThread.start();

        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }


    /**
     * Fetches the current update day and stores it in cur_day (default 1 when "dayNum" is
     * missing). doLoadUpdateContents depends on cur_day, so it is started from onComplete when no
     * exception occurred.
     */
    void getCurrentDay() {

        boolean use_cipher = true;

        D2Thread apiThread = new D2Thread(getActivity(), handler, use_cipher, D2Thread.HttpMethod.GET,
                "/api/CheckState/Day", false);

        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String msg) {

                cover_count--;

                // Retries with no context argument; it reads getActivity() again when the retry
                // starts.
                getCurrentDay();
            }

            @Override
            public void onComplete(boolean exception, String msg) {

                cover_count--;

                if (cover_count <= 0) {

                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if (!exception) {
                    doLoadUpdateContents(getActivity());
                }
                else {
                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", msg);
                }
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {

                if (body != null) {

                    try {

                        JSONObject jsonObject = new JSONObject(body);
                        cur_day = jsonObject.optInt("dayNum", 1);
                    } catch (JSONException e) {
                        ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            // Unlike the other requests, every failure code here shows an alert.
            @Override
            public void onFail(int code, String msg, String body) {
                if (body != null) msg = msg + "\n" + body;
                ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
            }
        });
        apiThread.start();

        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the favorites row. When logged out it only hides the title and the row. Otherwise
     * it clears the cells, the layouts and the comics before the request, so a failed request
     * leaves an empty, hidden row.
     */
    void doFavoriteContents(Context context) {

        if (!((D2App)getActivity().getApplicationContext()).isLogined()) {
            main_favo_content.setVisibility(View.GONE);
            main_favo_title.setVisibility(View.GONE);

            return;
        }

        favoriteContainer.removeAllViews();
        favoriteLayouts.clear();
        favoriteComics.clear();

        boolean use_cipher = true;

        D2Thread apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET,
                "/api/Home/FavoriteComics", false);

        if (((D2App)context.getApplicationContext()).isLogined()) {
            // The request carries the login cookie, and the server returns this user's favorites.
            apiThread.setCookie(((D2App)getActivity().getApplicationContext()).getCookie());
        }

        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String msg) {

                cover_count--;

                doFavoriteContents(context);
            }

            @Override
            public void onComplete(boolean exception, String msg) {

                cover_count--;

                if (cover_count <= 0) {

                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if (exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {

                if (body != null) {

                    try {

                        JSONArray array = new JSONArray(body);
                        if (array != null) {

                            // The row is shown for any successful array, even an empty one; it
                            // then has no cells.
                            main_favo_content.setVisibility(View.VISIBLE);
                            main_favo_title.setVisibility(View.VISIBLE);

                            for (int i=0; i<array.length(); i++) {

                                float item_width = ((D2App)getActivity().getApplicationContext()).screenWidth - (int)D2Util.dipToPixels(getActivity(),10) * 2;
                                item_width = item_width / 3;

                                final UpdateItemLayout cell01 = (UpdateItemLayout)vi.inflate(R.layout.main_update_item, null);
                                // Cells are added directly here rather than posted, together with
                                // the comic at the same index.
                                favoriteContainer.addView(cell01);

                                cell01.setupSize((int)item_width, getActivity());
                                favoriteLayouts.add(cell01);
                                cell01.setOnClickListener(favoItemOnClickListener);

                                JSONObject obj = array.getJSONObject(i);
                                Comic comic = D2Util.comicParse(obj);
                                favoriteComics.add(comic);
                            }
                        }

                        // Binds comic i to favorite cell i and records i for
                        // favoItemOnClickListener.
                        for (int i=0; i<favoriteComics.size(); i++) {

                            UpdateItemLayout updateItem = favoriteLayouts.get(i);
                            if (updateItem == null) {
                                break;
                            }
                            updateItem.index = i;
                            updateItem.setup(handler, getActivity(), favoriteComics.get(i));
                        }
                    } catch (JSONException e) {
                        ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            // On any failure the row is hidden; code 37 skips only the alert.
            @Override
            public void onFail(int code, String msg, String body) {

                if (code != 37) {
                    if (body != null) msg = msg + "\n" + body;
                    ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
                }

                main_favo_content.setVisibility(View.GONE);
                main_favo_title.setVisibility(View.GONE);
            }
        });
        apiThread.start();

        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the recommend sections from the server into the numbered section containers of the
     * given root view. isAdult is sent as "0" here, while the other requests send "false".
     */
    void doRecommendSectionBanner(Context context, View view) {

        String isAdult = "0";

        boolean use_cipher = true;

        // The last constructor argument is true here, as in the two rank requests, and false in
        // the other requests.
        D2Thread apiThread = new D2Thread(getActivity(), new Handler(), use_cipher, D2Thread.HttpMethod.GET,
                "/api/Banner/RecommendSectionBanner", true);

        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("isAdult", isAdult);

        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String msg) {

                cover_count--;

                doRecommendSectionBanner(context, view);
            }

            @Override
            public void onComplete(boolean exception, String msg) {

                cover_count--;

                if (cover_count <= 0) {

                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if (exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {

                if (body != null) {

                    try {

                        JSONArray array = new JSONArray(body);
                        if (array != null) {

                            // The outer loop runs exactly once, so each section is built one time.
                            for (int k = 0; k < 1; k++) {

                                for (int i=0; i<array.length(); i++) {

                                    JSONObject obj = array.getJSONObject(i);
                                    final SectionItem item = D2Util.sectionParse(obj);

                                    // Only sections 1 to 8 have a container in the layout.
                                    if (item.section_no <= 0 || item.section_no >= 9) {
                                        // Example: section_no 3 fills the container with id
                                        // section_container3 and the background drawable md_bg_3;
                                        // 0 or 9 is skipped.
                                        continue;
                                    }

                                    float item_width;

                                    Resources res = context.getResources();
                                    LinearLayout main_section_container_item = (LinearLayout)vi.inflate(R.layout.main_section_container_item,null);

                                    // The title is drawn with a synthetic bold through the paint
                                    // flag, added to the flags already set.
                                    TextView	section_text = (TextView) main_section_container_item.findViewById(R.id.section_title);
                                    section_text.setText(item.title);
                                    section_text.setPaintFlags(section_text.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                                    section_text.setVisibility(View.VISIBLE);

                                    LinearLayout sectionContainer = (LinearLayout)main_section_container_item.findViewById(R.id.section_container);
                                    sectionContainer.setVisibility(View.VISIBLE);

                                    // The id is looked up by name at runtime, so a layout without
                                    // that numbered id makes findViewById return null.
                                    LinearLayout section_main_Container = (LinearLayout)view.findViewById(res.getIdentifier("section_container" + item.section_no,"id", context.getPackageName()));
                                    section_main_Container.setVisibility(View.VISIBLE);

                                    //파일명으로 리소스아이디 얻기
                                    ImageView md_bg = (ImageView) main_section_container_item.findViewById(R.id.md_bg);
                                    md_bg.setImageResource(res.getIdentifier("md_bg_" + item.section_no, "drawable", context.getPackageName()));

                                    // Type 0 shows three cells for items 1 to 3; any other type
                                    // shows one cell for item 1, sized by setupSize2.
                                    if (item.banner_type == 0) {

                                        // Example: for a screen width of 1000, each cell gets
                                        // (int)(1000 / 3.0f) = 333 px.
                                        item_width = ((D2App) context.getApplicationContext()).screenWidth / 3.0f;

                                        final SectionItemLayout cell01 = (SectionItemLayout) vi.inflate(R.layout.main_section_item, null);
                                        sectionContainer.addView(cell01);
                                        cell01.setupSize((int) item_width, context);
                                        cell01.setup(handler, context, item.subTitle1, item.subText1, item.imageUrl1);

                                        final SectionItemLayout cell02 = (SectionItemLayout) vi.inflate(R.layout.main_section_item, null);
                                        sectionContainer.addView(cell02);
                                        cell02.setupSize((int) item_width, context);
                                        cell02.setup(handler, context, item.subTitle2, item.subText2, item.imageUrl2);

                                        final SectionItemLayout cell03 = (SectionItemLayout) vi.inflate(R.layout.main_section_item, null);
                                        sectionContainer.addView(cell03);
                                        cell03.setupSize((int) item_width, context);
                                        cell03.setup(handler, context, item.subTitle3, item.subText3, item.imageUrl3);

                                        cell01.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                // Each tap builds a new BannerItem from the captured
                                                // section's link fields, with the app link as url,
                                                // the episode index as option and the link as index.
                                                BannerItem banneritem = new BannerItem();
                                                banneritem.url = item.app_link1;
                                                banneritem.option = item.episodeidx1;
                                                banneritem.index = item.link1;
                                                D2Util.onBanner(getActivity(), banneritem);
                                            }
                                        });

                                        cell02.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                BannerItem banneritem = new BannerItem();
                                                banneritem.url = item.app_link2;
                                                banneritem.option = item.episodeidx2;
                                                banneritem.index = item.link2;
                                                D2Util.onBanner(getActivity(), banneritem);
                                            }
                                        });

                                        cell03.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                BannerItem banneritem = new BannerItem();
                                                banneritem.url = item.app_link3;
                                                banneritem.option = item.episodeidx3;
                                                banneritem.index = item.link3;
                                                D2Util.onBanner(getActivity(), banneritem);
                                            }
                                        });
                                    }
                                    else {

                                        item_width = ((D2App) context.getApplicationContext()).screenWidth / 3.0f;

                                        final SectionItemLayout cell01 = (SectionItemLayout) vi.inflate(R.layout.main_section_item, null);
                                        sectionContainer.addView(cell01);
                                        cell01.setupSize2((int) item_width, context);
                                        cell01.setup(handler, context, item.subTitle1, item.subText1, item.imageUrl1);

                                        cell01.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                BannerItem banneritem = new BannerItem();
                                                banneritem.url = item.app_link1;
                                                banneritem.option = item.episodeidx1;
                                                banneritem.index = item.link1;
                                                D2Util.onBanner(getActivity(), banneritem);
                                            }
                                        });
                                    }

                                    // The section card is appended, so repeated section numbers in
                                    // one response stack several cards in one container.
                                    section_main_Container.addView(main_section_container_item);
                                }
                            }
                        }
                    }catch (JSONException e){
                        ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {

                if (code == 37) return;

                if (body != null) msg = msg + "\n" + body;
                ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
            }
        });
        apiThread.start();

        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    // Hides surplus rank layouts or inflates missing ones, then binds each rank list.
    void addRankLayouts(int count) {

        // A count of zero or less, such as after a failed parse, leaves every rank row as it is.
        if (count <= 0) {
            return;
        }

        if (count < rankLayouts.size()) {
            // Example: 9 rows and count 6 hide rows 8, 7 and 6 (GONE); count 11 inflates 2 more
            // rows.
            int layoutCount = rankLayouts.size() - count;
            for (int i = 0; i < layoutCount; i++) {
                rankLayouts.get(rankLayouts.size() - 1 - i).setVisibility(View.GONE);
            }
        }
        else if (count > rankLayouts.size()) {
            int layoutCount = count - rankLayouts.size();
            for (int i = 0; i < layoutCount; i++) {
                final RankLayout rankLayout = (RankLayout) vi.inflate(R.layout.main_rank01, null);
                rankLayouts.add(rankLayout);
                // The rows are listed at once but added to the container and set up in a posted
                // task, so the binding loop below can reach them before they are attached.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rankContainer.addView(rankLayout);
                        rankLayout.setup();
                    }
                });
            }
        }

        for (int i = 0; i < count; i++) {

            RankLayout rankLayout = rankLayouts.get(i);
            // Row i shows rank key i + 1, matching the 1-based "pos" values keyed in rankLists and
            // rankTypes.
            final int key = i + 1;

            // A row whose key is missing from rankTypes keeps its previous listener and content.
            if (rankTypes.get(key) != null) {
                rankLayout.setRankOnClickListener(new RankLayout.RankOnClickListener() {
                    @Override
                    public void onClickRankLayout(int index, int position) {
                        try {
                            // Each row's listener captures its own key, so a tap at position p
                            // opens comic p of that rank's list; bad positions throw into the
                            // ignoring catch.
                            if (rankLists.get(key).size() > 0) {
                                Comic comic = rankLists.get(key).get(position);
                                if (comic != null) {
                                    toDetailActivity(comic.index);
                                }
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }, rankTypes.get(key).intValue());
                rankLayout.setup(handler, rankLists.get(Integer.valueOf(key)), getActivity(), picasso);
            }
        }
    }

    /**
     * Loads every rank list in one request. Both maps and rank_count are reset first; onSuccess
     * fills them by "pos", and onComplete calls addRankLayouts with the entry count when no
     * exception occurred.
     */
    void doLoadRankDataContents(Context context) {

        rankLists.clear();
        rankTypes.clear();

        String isAdult = "false";

        rank_count = 0;

        boolean use_cipher = true;

        D2Thread apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET,
                "/api/ComicsList/ComicsRankData", true);

        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("isAdult", isAdult);

        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String msg) {

                cover_count--;

                // Retries with the same context; the retry clears the maps again and counts itself
                // anew.
                doLoadRankDataContents(context);
            }

            @Override
            public void onComplete(boolean exception, String msg) {

                cover_count--;

                if (cover_count <= 0) {

                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }

                if (!exception) {
                    // Runs after the maps are filled, so the rows are bound with rank_count
                    // entries; if parsing failed, rank_count is still 0 and nothing changes.
                    addRankLayouts(rank_count);
                }
                else {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", msg);
                }
            }

            @Override
            public void onSuccess(int code, String msg, String body, HttpResponse response) {

                if (body != null) {

                    try {

                        JSONObject jsonObject = new JSONObject(body);
                        jsonObject.optInt("count", 0);

                        JSONArray rankArray = jsonObject.getJSONArray("Ranks");
                        if (rankArray != null && !jsonObject.isNull("Ranks")) {

                            for (int i = 0; i < rankArray.length(); i++) {

                                JSONObject obj = rankArray.getJSONObject(i);
                                // A missing "pos" becomes key 0, and addRankLayouts never reads
                                // key 0.
                                int key = obj.optInt("pos", 0);
                                D2Util.debug("rankdata" + obj);

                                String rankCode = "";
                                if (!obj.isNull("code")) {
                                    rankCode = obj.optString("code");
                                }

                                // Map the rank code to its rank type; unknown codes count as "view".
                                int value;
                                // The match ignores case, so "BEST" and "best" both give 2.
                                if (rankCode.equalsIgnoreCase("new")) {
                                    value = 1;
                                }
                                else if (rankCode.equalsIgnoreCase("best")) {
                                    value = 2;
                                }
                                else if (rankCode.equalsIgnoreCase("view")) {
                                    value = 3;
                                }
                                else if (rankCode.equalsIgnoreCase("novel")) {
                                    value = 4;
                                }
                                else if (rankCode.equalsIgnoreCase("action")) {
                                    value = 5;
                                }
                                else if (rankCode.equalsIgnoreCase("romance")) {
                                    value = 6;
                                }
                                else if (rankCode.equalsIgnoreCase("humor")) {
                                    value = 7;
                                }
                                else if (rankCode.equalsIgnoreCase("complete")) {
                                    value = 8;
                                }
                                else {
                                    value = 3;
                                }

                                // A repeated pos replaces the earlier type and starts a new empty
                                // list for that key.
                                rankTypes.put(key, value);
                                rankLists.put(key, new ArrayList<Comic>());
                                List<Comic> list = rankLists.get(key);

                                JSONArray array = obj.getJSONArray("Contents");
                                if (array != null && !obj.isNull("Contents")) {
                                    for (int j = 0; j < array.length(); j++) {
                                        JSONObject obj2 = array.getJSONObject(j);
                                        Comic comic = D2Util.comicParse(obj2);
                                        list.add(comic);
                                    }
                                }
                            }

                            // Counts every entry, including one with a missing or repeated pos.
                            rank_count = rankArray.length();
                        }
                    } catch (JSONException e) {
                        ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int code, String msg, String body) {

                if (code == 37) return;

                if (body != null) msg = msg + "\n" + body;
                ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
            }
        });
        apiThread.start();

        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }


    /**
     * Pager adapter that looks endless: getCount is Integer.MAX_VALUE, and each page position maps
     * to a prebuilt view by position % views.size(). finishUpdate moves the outer banner, so this
     * inner class reads and drives the fragment's banner field.
     */
    public class BannerViewPagerAdapter extends PagerAdapter {

        Context _context;
        public List<RelativeLayout> views = null;
        public List<BannerItem> items = null;
        int _check;
        int _count;

        // check: 1 = right slide image, 2 = main image, 3 = navigation text
        public BannerViewPagerAdapter(Context context, List<BannerItem> list, int check) {
            // Builds one page per item. Text pages hide the image and show navi_Text; image pages
            // hide the text and open the item tagged on the image when tapped.
            _context = context;
            views = new ArrayList<RelativeLayout>();
            items = list;
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < list.size(); i++) {
                RelativeLayout v = (RelativeLayout) layoutInflater.inflate(R.layout.banner_imageview, null, false);
                ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                TextView navi = (TextView) v.findViewById(R.id.naviText);
                if (check == 3) {
                    imageView.setVisibility(View.GONE);
                    navi.setTag(list.get(i));
                    navi.setText(list.get(i).navi_Text);
                }
                else{
                    navi.setVisibility(View.GONE);
                    imageView.setTag(list.get(i));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BannerItem item = (BannerItem) view.getTag();
                            D2Util.onBanner(getActivity(), item);
                        }
                    });
                }
                views.add(v);
            }

            _check = check;
            // Integer.MAX_VALUE pages let the banner start far from 0 and step in either
            // direction.
            _count = Integer.MAX_VALUE;
        }


        /**
         * When items has grown, new pages are inflated for the extra items, then every image is
         * tagged again with items.get(i % items.size()) and given the banner tap listener.
         * Navigation text is not refreshed here.
         */
        public void reset() {

            int diff = items.size() - views.size();

            if (diff > 0) {
                for (int i = 0; i < diff; i++) {
                    LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout v = (RelativeLayout) layoutInflater.inflate(R.layout.banner_imageview, null, false);
                    views.add(v);
                }
            }

            for (int i = 0; i < views.size(); i++) {

                RelativeLayout relativeLayout = (RelativeLayout) views.get(i);

                if (relativeLayout != null) {

                    int pos = i % items.size();

                    ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.imageView);
                    imageView.setTag(items.get(pos));
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            BannerItem item = (BannerItem) v.getTag();
                            D2Util.onBanner(getActivity(), item);
                        }
                    });
                }
            }

        }


        public void loadImage() {

            for (int i = 0; i < views.size(); i++) {

                RelativeLayout relativeLayout = (RelativeLayout) views.get(i);

                if (relativeLayout != null) {

                    ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.imageView);

                    // Software layer and FIT_XY are applied to every page, including those whose
                    // image is not downloaded here.
                    imageView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    int pos = i % items.size();

                    // Only the first two pages and the last page are loaded up front.
                    if (i == 0 || i == 1 || i == views.size() - 1) {

                        // Example: with 5 items, pages 0, 1 and 4 are downloaded. check 1 uses the
                        // right slide URL and check 2 the main URL; check 3 downloads nothing.
                        if (_check == 1) {

                            if (items.get(pos).rightSlideImageUrl != null) {
                                String imageUrl = items.get(pos).rightSlideImageUrl;
                                DownloadManager.doDownload2(handler, imageUrl, imageView, banner_width, banner_height, true);
                            }
                        } else if (_check == 2) {
                            if (items.get(pos).imageUrl != null) {
                                String imageUrl = items.get(pos).imageUrl;
                                DownloadManager.doDownload2(handler, imageUrl, imageView, banner_width, banner_height, true);
                            }
                        }
                    }
                }
            }
        }



        /**
         * Takes each bitmap off its view before recycling it, so the view never draws a recycled
         * bitmap.
         */
        public void clearImage() {

            for (int i = 0; i < views.size(); i++) {

                ImageView imageView = (ImageView) views.get(i).findViewById(R.id.imageView);

                Drawable drawable = imageView.getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable){
                    imageView.setImageBitmap(null);
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
        }


        // Checks only the first page; reloads the images if its bitmap is gone.
        public boolean checkImage() {

            // Returns true only when a reload started: the first page holds a BitmapDrawable with
            // a null bitmap. It returns false with no pages, with no drawable or with a bitmap
            // present.
            boolean result = false;

            if (views.size() > 0) {
                ImageView imageView = (ImageView)views.get(0).findViewById(R.id.imageView);
                Drawable drawable = imageView.getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap == null) {
                        loadImage();
                        result = true;
                    }
                }
            }

            return result;
        }

        /**
         * The fixed count keeps the pager from reaching an end; positions are reduced to item
         * indices elsewhere.
         */
        @Override
        public int getCount() {
            return _count;
        }


        /**
         * instantiateItem returns the page view itself as its key, so the check is a plain
         * identity test.
         */
        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == ((RelativeLayout) obj);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // With no pages, an empty page is inflated for each position and never cached.
            RelativeLayout view = null;


            if (views.size() > 0) {

                // Example: with 3 pages, position 5001 maps to page 5001 % 3 = 0.
                int pos = position % views.size();

                view = views.get(pos);

                if (view == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = (RelativeLayout) layoutInflater.inflate(R.layout.banner_imageview, null, false);
                    views.add(view);
                }
            }
            else {
                LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (RelativeLayout) layoutInflater.inflate(R.layout.banner_imageview, null, false);
            }

            // The cached page is still attached elsewhere, so build a fresh one.
            if (view.getParent() != null) {

                // A view can belong to only one parent. With few items, two nearby positions map
                // to the same cached page (with 2 items, 5000 and 5002 both give page 0), so a new
                // uncached page is built for the second one.
                D2Util.debug(" view.getParent() != null");

                LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (RelativeLayout) layoutInflater.inflate(R.layout.banner_imageview, null, false);

                int pos = position % views.size();
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                // The new page is bound like a cached one: banner tap for images, navigation text
                // for check 3, then an image download at the banner size.
                imageView.setTag(items.get(pos));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        BannerItem item = (BannerItem) v.getTag();
                        D2Util.onBanner(getActivity(), item);
                    }
                });

                TextView navi = (TextView) view.findViewById(R.id.naviText);

                if (_check == 3) {
                    imageView.setVisibility(View.GONE);
                    navi.setTag(items.get(pos));
                    navi.setText(items.get(pos).navi_Text);
                }

                // check 1 loads the right slide image; any other check, including 3 with its
                // hidden image, loads the main image URL.
                if (_check == 1) {

                    String imageUrl = items.get(pos).rightSlideImageUrl;
                    DownloadManager.doDownload2(handler, imageUrl, imageView, banner_width, banner_height, true);
                }
                else {

                    String imageUrl = items.get(pos).imageUrl;
                    DownloadManager.doDownload2(handler, imageUrl, imageView, banner_width, banner_height, true);
                }
            }

            // The container gets either the cached page or the newly built one, and that same view
            // is returned as the key.
            container.addView(view);

            return view;
        }

        /**
         * After each update pass the banner is set again to its current page, with MAX_VALUE
         * wrapped to 0. This is skipped for a single item or once the banner has been released.
         */
        @Override
        public void finishUpdate(ViewGroup container) {

            if (banner != null && ((D2App)getActivity().getApplicationContext()).bannerItems.size() != 1) {
                int position = banner.getCurrentItem();
                if (position == Integer.MAX_VALUE) {
                    position = 0;
                }

                banner.setCurrentItem(position);
            }
        }


        /**
         * Only removes the page from the container; cached pages stay in views for reuse.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {

            container.removeView((RelativeLayout) obj);
        }
    }
}
