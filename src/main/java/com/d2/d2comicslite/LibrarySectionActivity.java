/*
 * Shows the user's library as six shelves, each fetched from /api/My/MyBookShelf in turn and
 * listed by its own MyAdapter. onCreate binds the six section views and recycler views, sizes them
 * from the screen width, then starts doMyBookShelf2 at shelf 1; each finished request starts the
 * next shelf until cover_count reaches 6. Comics are kept in libraryItemLists keyed by shelf 1 to
 * 6, while library_sections and mRecyclerViews are 0-based, hence every key-1. One comic across
 * all shelves is selected at a time via listItemKey, listItemPos and its isBorder flag;
 * setDetailView fills that shelf's detail panel, and tapping the selected comic again opens
 * DetailActivity.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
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

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibrarySectionActivity extends Activity{
    LinearLayout favoriteContainer;
    HorizontalScrollView main_favo_content;
    RelativeLayout main_favo_title;
    ProgressBar progressBar;
    /**
     * Cells and comics for the favorites strip built by doMyBookShelf; the two lists are filled
     * together, so a cell's index also indexes its comic.
     */
    List<LibraryItemLayout> favoriteLayouts = new ArrayList<LibraryItemLayout>();
    List<Comic> favoriteComics = new ArrayList<Comic>();
    Handler handler;
    /**
     * Parsed comics per shelf, keyed by the shelf number sent as bookShelfType (1 to 6); each
     * successful response replaces that shelf's list.
     */
    HashMap<Integer, ArrayList<Comic>> libraryItemLists = new HashMap<>();
    /**
     * One adapter per shelf under the same keys as libraryItemLists, created only for shelves
     * whose response held at least one comic.
     */
    HashMap<Integer, MyAdapter> libraryAdapter = new HashMap<>();
    Context context = this;
    /**
     * Recycler views in shelf order, so index 0 belongs to shelf 1.
     */
    List<FamiliarRecyclerView> mRecyclerViews = new ArrayList<>();
    /**
     * Root views of the six shelf sections, added in onCreate in shelf order so position i holds
     * shelf i+1.
     */
    List<View> library_sections = new ArrayList<>();
    ScrollView scrollView;
    LayoutInflater vi;
    /**
     * Counts started bookshelf requests: doMyBookShelf2 adds one per start, a network retry takes
     * one back, and the chain stops when it reads 6.
     */
    int cover_count;
    private ImageView _cover;
    /**
     * Set once the first non-empty shelf arrives, so only that shelf's first comic is selected
     * automatically.
     */
    boolean listItemCheck;
    /**
     * Shelf number (1-based) and list position of the selected comic; position -1 means nothing is
     * selected yet.
     */
    int listItemKey;
    int listItemPos;
    /**
     * Screen width read from D2App, the base for the banner, the detail panel and the scroll
     * offsets.
     */
    int banner_width;
    int key = 1;
    int favisibility;
    /**
     * Memory cache handed to the Picasso instance built in onCreate and emptied in onDestroy.
     */
    private LruCache picassoLruCache;
    private Picasso picasso;
    private MyAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_section);
        D2Util.debug("LibrarySectionActivity - onCreate");
        // Created on the UI thread before any request, because every D2Thread is given this
        // handler.
        handler = new Handler();
        picassoLruCache = new LruCache(context);
        picasso = new Picasso.Builder(context).memoryCache(picassoLruCache).build();
        favisibility = -1;
        ImageView imageView = (ImageView)findViewById(R.id.NaviBack);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listItemKey = 1;
        listItemPos = -1;
        listItemCheck = false;
        // Sections must be added in shelf order before the recycler views below are looked up
        // inside them.
        library_sections.add(findViewById(R.id.library_section01));
        library_sections.add(findViewById(R.id.library_section02));
        library_sections.add(findViewById(R.id.library_section03));
        library_sections.add(findViewById(R.id.library_section04));
        library_sections.add(findViewById(R.id.library_section05));
        library_sections.add(findViewById(R.id.library_section06));
        mRecyclerViews.add((FamiliarRecyclerView)library_sections.get(0).findViewById(R.id.mRecyclerView));
        mRecyclerViews.add((FamiliarRecyclerView)library_sections.get(1).findViewById(R.id.mRecyclerView));
        mRecyclerViews.add((FamiliarRecyclerView)library_sections.get(2).findViewById(R.id.mRecyclerView));
        mRecyclerViews.add((FamiliarRecyclerView)library_sections.get(3).findViewById(R.id.mRecyclerView));
        mRecyclerViews.add((FamiliarRecyclerView)library_sections.get(4).findViewById(R.id.mRecyclerView));
        mRecyclerViews.add((FamiliarRecyclerView)library_sections.get(5).findViewById(R.id.mRecyclerView));
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        try{
            _cover = (ImageView)findViewById(R.id._cover);
            progressBar = (ProgressBar)findViewById(R.id._loading);
            cover_count = 0;
            // Everything from here to the inflater sits in one try block: an exception shows an
            // alert, but the shelf loading after the block still starts.
            banner_width = ((D2App) getApplicationContext()).screenWidth;
            ImageView library_banner = (ImageView) findViewById(R.id.library_banner);
            // Banner height is a fixed fraction of the screen width, e.g. a 1080 px screen gives
            // (int)(1080*0.1574074) = 170 px.
            float ratio=0.1574074f;
            int point_height = (int)(banner_width*ratio);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, point_height);
            lParams.setMargins(0,0,0,0);
            library_banner.setLayoutParams(lParams);
            // Detail panel height is width*2970/4800, e.g. 1080 px gives 668 px; scrollToView
            // recomputes the same value to offset its scroll.
            ratio=2970f/4800f;
            point_height = (int)(banner_width*ratio);
            lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, point_height);
            // Titles are matched to sections by position, so this array must follow the section
            // order above.
            String []  title= {"내가 보고 있는 작품","내 선호 작품","내가 구매한 작품","내가 보고 있는 소설","내가 보고 있는 만화","내 쿠폰 작품"};
            for (int i=0; i < 6; i++) {
                RelativeLayout library_section = (RelativeLayout)library_sections.get(i).findViewById(R.id.library_detail);
                library_section.setLayoutParams(lParams);
                TextView textView = (TextView)library_sections.get(i).findViewById(R.id.library_section_title);
                textView.setText(title[i]);
            }
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }catch (Exception e){
            ((D2App) getApplicationContext()).showAlert(this, "Exception", e.getMessage());
        }
        // Starts the chain at shelf 1; each shelf's onComplete requests the next one.
        doMyBookShelf2(context, 1);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the bitmaps held in this screen's Picasso memory cache.
        picassoLruCache.clear();
    }
    /**
     * Records the chosen comic id both on the application object and as the contentId extra before
     * starting DetailActivity.
     */
    void toDetailActivity(int comic_index){
        ((D2App)getApplicationContext()).contentId = comic_index;
        Intent intent = new Intent(this, DetailActivity.class);
        Bundle b = new Bundle();
        b.putInt("contentId", comic_index);
        intent.putExtras(b);
        startActivity(intent);
        overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
    }
    /**
     * Fills the detail panel of shelf key with the comic at pos in that shelf's list and makes the
     * panel visible. key is 1-based and must already have a list in libraryItemLists; the panel's
     * click listener opens DetailActivity for the comic captured here.
     */
    void setDetailView(int key, int pos){
        final Comic comic = libraryItemLists.get(key).get(pos);
        RelativeLayout library_section = (RelativeLayout)library_sections.get(key-1).findViewById(R.id.library_detail);
        library_section.setVisibility(View.VISIBLE);
        library_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(comic != null) {
                    toDetailActivity(comic.index);
                }
            }
        });
        ImageView detail_ImageView = (ImageView)library_sections.get(key-1).findViewById(R.id.title_image);
        ImageView waiting_image = (ImageView)library_sections.get(key-1).findViewById(R.id.waiting_image);

        // Chooses a waiting-ticket badge by ticketTime band. The badge is shown for 1800 and above
        // and hidden for 0 to 1799; a negative value matches no band, keeping the default drawable
        // and leaving visibility as it was. For example ticketTime 5000 lands in 3600 to 10799 and
        // picks waiting_ticket_1h.
        int res= R.drawable.waiting_ticket_30m_off;
        if(comic.ticketTime>=1800){ waiting_image.setVisibility(View.VISIBLE); }
        if(comic.ticketTime>=0 && comic.ticketTime<1800){
            res = R.drawable.waiting_ticket_30m_off;
            waiting_image.setVisibility(View.INVISIBLE);
        }else if(comic.ticketTime>=1800 && comic.ticketTime<3600){
            res = R.drawable.waiting_ticket_30m;
        }else if(comic.ticketTime>=3600 && comic.ticketTime<10800){
            res = R.drawable.waiting_ticket_1h;
        }else if(comic.ticketTime>=10800 && comic.ticketTime<43200){
            res = R.drawable.waiting_ticket_3h;
        }else if(comic.ticketTime>=43200 && comic.ticketTime<86400){
            res = R.drawable.waiting_ticket_12h;
        }else if(comic.ticketTime>=86400 && comic.ticketTime<172800){
            res = R.drawable.waiting_ticket_1d;
        }else if(comic.ticketTime>=172800 && comic.ticketTime<259200){
            res = R.drawable.waiting_ticket_2d;
        }else if(comic.ticketTime>=259200 && comic.ticketTime<604800){
            res = R.drawable.waiting_ticket_3d;
        }else if(comic.ticketTime>=604800 && comic.ticketTime<1209600){
            res = R.drawable.waiting_ticket_7d;
        }else if(comic.ticketTime>=1209600){
            res = R.drawable.waiting_ticket_14d;
        }
        // Only the left 66.5% of the badge bitmap is shown, e.g. a 200 px wide drawable is cropped
        // to 133 px.
        Bitmap ori_img = BitmapFactory.decodeResource(getResources(), res);
        Bitmap bm1 = Bitmap.createBitmap(ori_img, 0, 0,(int)(ori_img.getWidth() * 0.665f), ori_img.getHeight());
        waiting_image.setImageBitmap(bm1);
        // The large thumbnail bypasses both memory and disk caches and is not stored, so each call
        // fetches it again; the noimage drawable covers loading and errors.
        picasso.with(context).load(comic.thumbnailK).placeholder(R.drawable.noimage_home_webtoon)
                .error(R.drawable.noimage_home_webtoon).fit()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(detail_ImageView);

        // Each event flag sets its own badge to VISIBLE or INVISIBLE, so the panel keeps its
        // layout whichever flags are set.
        ImageView sale_event_image =(ImageView)library_sections.get(key-1).findViewById(R.id.sale_event_image);
        if(comic.isDiscountEvent){
            sale_event_image.setVisibility(View.VISIBLE);
        }else{
            sale_event_image.setVisibility(View.INVISIBLE);
        }
        sale_event_image =(ImageView)library_sections.get(key-1).findViewById(R.id.n_event_image);
        if(comic.isPackageEvent){
            sale_event_image.setVisibility(View.VISIBLE);
        }else{
            sale_event_image.setVisibility(View.INVISIBLE);
        }
        sale_event_image =(ImageView)library_sections.get(key-1).findViewById(R.id.coupon_event_image);
        if(comic.isCouponEvent){
            sale_event_image.setVisibility(View.VISIBLE);
        }else{
            sale_event_image.setVisibility(View.INVISIBLE);
        }
        sale_event_image =(ImageView)library_sections.get(key-1).findViewById(R.id.prom_event_image);
        if(comic.isPromotionEvent){
            sale_event_image.setVisibility(View.VISIBLE);
        }else{
            sale_event_image.setVisibility(View.INVISIBLE);
        }

        TextView comic_text = (TextView) library_sections.get(key-1).findViewById(R.id.comic_title);
        comic_text.setText(comic.comicTitle);
        TextView comic_text1 = (TextView) library_sections.get(key-1).findViewById(R.id.comic_author);
        comic_text1.setText("원작:"+comic.writer+" | "+"작화:"+comic.artist);
        TextView comic_text2 = (TextView) library_sections.get(key-1).findViewById(R.id.comic_count);
        comic_text2.setText(" "+comic.episodeCount2+"편 ");
        TextView comic_text3 = (TextView) library_sections.get(key-1).findViewById(R.id.comic_desc);
        comic_text3.setText(comic.contents);
        TextView comic_text4 = (TextView) library_sections.get(key-1).findViewById(R.id.comic_complete);
        D2Util.debug("날짜"+comic.reg_date+"/"+comic.isComplete);
        // Completed comics get the blue completion label; otherwise the same TextView shows NEW
        // when alarm is 2 or 3 or reg_date falls inside a 48-hour window.
        if(comic.isComplete){ // 완결 태그
            comic_text4.setTextColor(Color.parseColor("#59C3E1"));
            comic_text4.setText("완결");
            comic_text4.setVisibility(View.VISIBLE);
        }else{
            comic_text4.setVisibility(View.INVISIBLE);
            boolean exist_up_tag = false;
            if(comic.alarm == 2 || comic.alarm == 3){//up태그
                exist_up_tag = true;
            }else {
                if (comic.reg_date != null) { // new 태그
                    // The window runs from reg_date to reg_date plus 48 hours, both ends
                    // inclusive. For reg_date Monday 10:00, Wednesday 09:00 is inside and
                    // Wednesday 11:00 is not; a reg_date later than now also fails.
                    Calendar rightNow = Calendar.getInstance();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(comic.reg_date);
                    calendar.add(Calendar.HOUR_OF_DAY, 48);
                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.setTime(comic.reg_date);
                    if (calendar.compareTo(rightNow) >= 0 && rightNow.compareTo(calendar2) >= 0) {
                        exist_up_tag = true;
                    }
                }
            }
            // With no tag the label stays INVISIBLE from the branch above, keeping its space in
            // the layout.
            if(exist_up_tag){
                comic_text4.setTextColor(Color.parseColor("#aacf52"));
                comic_text4.setText("NEW");
                comic_text4.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Scrolls so the detail panel just opened comes into view; index is the shelf that was
     * selected before the click.
     */
    public void scrollToView(final int index , final View view, final ScrollView scrollView) {
        scrollToView(view, scrollView, 0, index);
    }
    /**
     * Climbs from view up through its parents, adding each getTop, until it reaches scrollView or
     * a view with no parent; count then holds the view's offset inside the scroll content.
     */
    public void scrollToView(final View view, final ScrollView scrollView, int count, final int index) {
        if (view == null || view == scrollView) {
            if(scrollView == null){
                return;
            }
            final int it = count;
            Handler handler = new Handler();
            // The scroll itself is posted to run 100 ms later rather than at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // point_height is the detail panel height and point_height2 a header allowance
                    // of width*320/4800 plus 20 dp. With a 1080 px screen and 20 dp as 60 px,
                    // these are 668 and 72+60 = 132.
                    float ratio=2970f/4800f;
                    int point_height = (int)(banner_width*ratio);
                    ratio=320f/4800f;
                    int point_height2 = (int)(banner_width*ratio)+(int) D2Util.dipToPixels(context, 20);
                    RelativeLayout layout = (RelativeLayout)library_sections.get(listItemKey-1).findViewById(R.id.library_detail);
                    // If the previously selected shelf lies above the new one, its panel was just
                    // set GONE, but the offset was summed from tops laid out before that change,
                    // so the panel height is taken off as well. An offset of 3000 scrolls to
                    // 3000-668-132 = 2200 in that case, otherwise to 2868.
                    if(index < listItemKey){
                        scrollView.smoothScrollTo(0,it-point_height-point_height2);
                    }else {
                        scrollView.smoothScrollTo(0,it-point_height2);
                    }
                }
            }, 100);
        }else {
            int i = count + view.getTop();
            scrollToView((View)view.getParent(), scrollView, i, index);
        }
    }
    /**
     * Loads shelf type 1 into the favorites strip. Logged-out users get the strip and its title
     * hidden and no request; otherwise the old cells and comics are cleared first so the rebuilt
     * lists start at index 0.
     */
    void doMyBookShelf(final Context context) {
        if (!((D2App) context.getApplicationContext()).isLogined()) {
            main_favo_content.setVisibility(View.GONE);
            main_favo_title.setVisibility(View.GONE);
        } else {
            favoriteContainer.removeAllViews();
            favoriteLayouts.clear();
            favoriteComics.clear();
            final String isAdult = "false";
            final boolean use_cipher;
            use_cipher = true;
            D2Thread apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/My/MyBookShelf", true);
            // The session cookie is attached only while logged in.
            if(((D2App)context.getApplicationContext()).isLogined()) {
                apiThread.setCookie(((D2App)context.getApplicationContext()).getCookie());
            }
            apiThread.addParameter("isAdult", isAdult);
            apiThread.addParameter("bookShelfType", "1");
            apiThread.addParameter("requestType", ((D2App)context.getApplicationContext()).requestType);
            apiThread.setListener(new D2Thread.OnD2APIListener(){
                @Override
                public void onNetworkCheck(String message) {
                    // A network check retries the whole load; the decrement offsets the increment
                    // the retry makes.
                    cover_count--;
                    doMyBookShelf(context);
                }

                @Override
                public void onComplete(boolean exception, String message) {
                    // Hides the overlay once no request is counted; the clamp keeps extra
                    // completions from leaving the count below zero.
                    cover_count--;
                    if(cover_count <= 0){
                        cover_count = 0;
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                    }
                    if(exception){
                        ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                    }
                }

                @Override
                public void onSuccess(int returnCode, String message, String body, HttpResponse response) {

                    try {
                        if(body != null){ // 성공
                            final JSONArray array = new JSONArray(body);
                            if(array != null) {
                                main_favo_content.setVisibility(View.VISIBLE);
                                main_favo_title.setVisibility(View.VISIBLE);
                                for (int i = 0; i < array.length(); i++) {
                                    // Each array entry produces five cells, each paired with a
                                    // newly parsed Comic, so favoriteLayouts and favoriteComics
                                    // grow in step and share indexes.
                                    for (int j = 0; j < 5; j++) {
                                        // Cell width fits about 2.6 cells across after 10 dp on
                                        // each side, e.g. 1080 px with 30 px margins gives
                                        // (1080-60)/2.6 = 392 px.
                                        float item_width = (((D2App) context.getApplicationContext()).screenWidth - (int) D2Util.dipToPixels(context, 10) * 2) / 2.6f;
                                        final LibraryItemLayout cell01 = (LibraryItemLayout) vi.inflate(R.layout.library_item, null);
                                        favoriteContainer.addView(cell01);
                                        cell01.setupSize((int) item_width, context); // 폭지정(비율유지)
                                        favoriteLayouts.add(cell01);
                                        cell01.setOnClickListener(favoItemOnClickListener);
                                        JSONObject obj = array.getJSONObject(i);
                                        Comic comic = D2Util.comicParse(obj);
                                        favoriteComics.add(comic);
                                    }
                                }
                            }
                            D2Util.debug("Thread갯수"+Thread.activeCount());
                            // Gives each cell its list index, which the click listener uses to
                            // find its comic and layout, then binds the comic to the cell.
                            for (int i = 0; i < favoriteComics.size(); i++) {
                                LibraryItemLayout updateItem = favoriteLayouts.get(i);
                                if(updateItem == null){
                                    return;
                                }
                                updateItem.index = i;
                                updateItem.setup(handler, context, favoriteComics.get(i));
                            }
                        }
                    } catch (JSONException e) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }// end onSuccess
                @Override
                public void onFail(int returnCode, String message, String body) {
                    // An alert is shown for every return code except 37; the strip is hidden on
                    // any failure.
                    if(returnCode != 37){
                        String s = message;
                        if(body != null){
                            s += "\n"+body;
                        }
                        ((D2App)context.getApplicationContext()).showAlert(context, "에러", s);
                    }
                    main_favo_content.setVisibility(View.GONE);
                    main_favo_title.setVisibility(View.GONE);
                }// end onFail
            });
            apiThread.start();
            cover_count++;
            // The overlay shows while requests are outstanding and is hidden again by onComplete.
            progressBar.setVisibility(View.VISIBLE);
            _cover.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Toggles the selection border of the tapped favorites cell, found through the index stored on
     * the cell; nothing happens while favoriteComics is empty.
     */
    View.OnClickListener favoItemOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) { //내선호 각 항목별 클릭이벤트
            if (favoriteComics.size() > 0) {
                Comic comic = favoriteComics.get(((LibraryItemLayout) v).index);
                LibraryItemLayout libraryItem = favoriteLayouts.get(((LibraryItemLayout) v).index);
                if(libraryItem._library_border.getVisibility() == View.VISIBLE){
                    libraryItem.setBorderVisibility(false);
                }else{
                    libraryItem.setBorderVisibility(true);
                }
            }
        }
    };
    /**
     * Last raw touch position, updated on every event so each move scrolls only by the distance
     * since the previous event.
     */
    private int mx, my;
    // 터치 이동량만큼 뷰를 스크롤한다.
    View.OnTouchListener touchHandler = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mx = (int) event.getRawX();
                    my = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    // The delta is previous minus current, so dragging the finger 30 px right
                    // gives deltaX -30 and scrolls the view the opposite way. Returning false lets
                    // other handlers still receive the event.
                    int deltaX = mx - x;
                    int deltaY = my - y;
                    v.scrollBy(deltaX, deltaY);
                    D2Util.debug("확인" + mx + "/" + my);
                    mx = x;
                    my = y;
                    return false;
                default:
                    mx = (int) event.getRawX();
                    my = (int) event.getRawY();
                    break;
            }
            mx = (int) event.getRawX();
            my = (int) event.getRawY();
            return false;
        }
    };
    /**
     * Requests shelf number index, sent as bookShelfType, and fills its section. index must be 1
     * to 6 because it selects mRecyclerViews.get(index-1) and library_sections.get(index-1); the
     * chain stays in range because onComplete stops advancing once cover_count is 6.
     */
    void doMyBookShelf2(final Context context, final int index) { // index 번 책장을 불러오고 다음 책장을 이어서 불러온다
        final String isAdult = "false";
        final boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/My/MyBookShelf", true);
        if(((D2App)context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App)context.getApplicationContext()).getCookie());
        }
        apiThread.addParameter("isAdult", isAdult);
        apiThread.addParameter("bookShelfType", ""+index);
        apiThread.addParameter("requestType", ((D2App)context.getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener(){
            @Override
            public void onNetworkCheck(String message) {
                // Retries the same shelf; the decrement cancels the increment the retry will make,
                // so the count stays at one per shelf.
                cover_count--;
                doMyBookShelf2(context, index);
            }
            @Override
            public void onComplete(boolean exception, String message) {
                // Without an exception cover_count equals the number of shelves started, so
                // reaching 6 ends the chain and hides the overlay, and below 6 the next shelf is
                // requested. An exception resets the count, hides the overlay and does not
                // advance, so later shelves are not requested.
                if(!exception){
                    if(cover_count == 6){
                        cover_count = 0;
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                    }else{
                        doMyBookShelf2(context, index+1);
                    }
                }
                else{
                    cover_count = 0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                if(body != null) {
                    try {// 성공
                        final JSONArray array = new JSONArray(body);
                        FamiliarRecyclerView mRecyclerView = mRecyclerViews.get(index-1);
                        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(50));
                        if(array != null) {
                            // A fresh list replaces any earlier one for this shelf; each JSON
                            // entry is parsed into one Comic in response order.
                            libraryItemLists.put(index, new ArrayList<Comic>());
                            List<Comic> list = libraryItemLists.get(index);
                            for (int i = 0; i < array.length(); i++) {
                                for (int j = 0; j < 1; j++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    Comic comic = D2Util.comicParse(obj);
                                    list.add(comic);
                                }
                            }
                            if(array.length() > 0) {
                                // Only the first shelf with comics claims the initial selection:
                                // its first comic gets the detail panel and the border flag, set
                                // before the adapter below first binds.
                                if (!listItemCheck) {
                                    listItemCheck = true;
                                    listItemKey = index;
                                    listItemPos = 0;
                                    setDetailView(listItemKey, listItemPos);
                                    libraryItemLists.get(listItemKey).get(listItemPos).isBorder = true;
                                }
                                library_sections.get(index-1).setVisibility(View.VISIBLE);
                                // Handles three cases: a comic in another shelf moves both the
                                // selection and the open panel there, tapping the already selected
                                // comic opens its detail page, and another comic in the same shelf
                                // just moves the border and refreshes the panel.
                                mRecyclerView.setOnItemClickListener(new FamiliarRecyclerView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(FamiliarRecyclerView familiarRecyclerView, View view, int position) {
                                        Comic comic = libraryItemLists.get(index).get(position);
                                        if(listItemKey != index){
                                            Comic prevComic = libraryItemLists.get(listItemKey).get(listItemPos);
                                            prevComic.isBorder = false;
                                            comic.isBorder = true;
                                            // Both adapters rebind only the changed rows, so their
                                            // borders follow the isBorder flags set just above.
                                            libraryAdapter.get(index).notifyItemChanged(position);
                                            libraryAdapter.get(listItemKey).notifyItemChanged(listItemPos);
                                            RelativeLayout layout = (RelativeLayout)library_sections.get(listItemKey-1).findViewById(R.id.library_detail);
                                            layout.setVisibility(View.GONE);
                                            layout = (RelativeLayout)library_sections.get(index-1).findViewById(R.id.library_detail);
                                            // The old key is kept so scrollToView can tell whether
                                            // the previous panel sat above the new one.
                                            int tempKey = listItemKey;
                                            listItemKey = index;
                                            listItemPos = position;
                                            setDetailView(listItemKey, listItemPos);
                                            scrollToView(tempKey, layout, scrollView);
                                        }else if(listItemKey == index && listItemPos == position){ // 같은 번호 클릭
                                            if(comic != null) {
                                                toDetailActivity(comic.index);
                                            }
                                        }else if(listItemKey == index && listItemPos != position){ // 리스트의 borderitem 변경
                                            Comic prevComic = libraryItemLists.get(listItemKey).get(listItemPos);
                                            prevComic.isBorder = false;
                                            comic.isBorder = true;
                                            libraryAdapter.get(index).notifyItemChanged(position);
                                            libraryAdapter.get(listItemKey).notifyItemChanged(listItemPos);
                                            listItemKey = index;
                                            listItemPos = position;
                                            setDetailView(listItemKey, listItemPos);
                                        }
                                    }
                                });
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        switch (newState) {
                                            case RecyclerView.SCROLL_STATE_IDLE: // 스크롤을 멈춘 상태
                                                break;
                                            case RecyclerView.SCROLL_STATE_DRAGGING: // 스크롤을 드래그하는 상태
                                                break;
                                            case RecyclerView.SCROLL_STATE_SETTLING: // 스크롤을 놓은 상태 (손가락을 RecyclerView에서 뗀 상태)
                                                break;
                                        }
                                    }
                                });
                                // setHasStableIds is called before setAdapter, since RecyclerView
                                // rejects that change once the adapter has observers.
                                libraryAdapter.put(index, new MyAdapter(index));
                                libraryAdapter.get(index).setHasStableIds(true);
                                mRecyclerView.setAdapter(libraryAdapter.get(index));
                            }else{
                                // Shelves that returned no comics are hidden.
                                library_sections.get(index-1).setVisibility(View.GONE);
                            }
                        }else{
                            library_sections.get(index-1).setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                // Any return code other than 37 alerts the message and body; the shelf is hidden
                // on every failure.
                if(returnCode != 37){
                    String s = message;
                    if(body != null){
                        s += "\n"+body;
                    }
                    ((D2App)context.getApplicationContext()).showAlert(context, "에러", s);
                }
                library_sections.get(index-1).setVisibility(View.GONE);
            }// end onFail
        });
        apiThread.start();
        // Counted after the start; onComplete compares this count with 6 to decide whether to
        // continue.
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }
    /**
     * Binds one shelf's comics, read live from libraryItemLists by the shelf number given at
     * construction. Sizes are computed once per adapter from the screen width: with 1080 px and 10
     * dp as 30 px, width is (1080-60)/2.5 = 408, image_size 408-21 = 387, image_height
     * (int)(1.4506173*387) = 561 and border_height 593.
     */
    class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        int index = 1;
        float item_width = (((D2App) context.getApplicationContext()).screenWidth - (int) D2Util.dipToPixels(context, 10) * 2) / 2.5f;
        int width = (int)item_width;
        int image_size = (int)item_width - (int)D2Util.dipToPixels(context, 7);
        int image_height = (int)(1.4506173f*image_size);
        int border_height = (int)(1.5329218f*image_size);
        /**
         * One LayoutParams object is shared by the image and placeholder views of every row this
         * adapter binds, so changing it changes them all.
         */
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(image_size, image_height);
        MyAdapter(int index){
            this.index = index;
        }
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(LibrarySectionActivity.this).inflate(R.layout.library_recyclerview_item, parent, false));
        }
        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            // The image is pinned to the bottom of its container, which is border_height tall, 32
            // px more than the image in the example above.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) holder._imageView.getLayoutParams();
            lp1.width = image_size;
            lp1.height = image_height;
            holder._imageView.requestLayout();

            holder._imageView.setLayoutParams(lp);
            holder.noimage.setLayoutParams(lp);

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(image_size, border_height);
            lp2.setMargins(0,0,0,0);
            holder._image_container.setLayoutParams(lp2);
            // Row height adds 48 dp to the image area, e.g. 593 + 144 = 737 px when 48 dp is 144
            // px.
            int h = border_height+(int) D2Util.dipToPixels(context, 48);
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(width, h);
            holder._container.setLayoutParams(lp3);
            Comic comic = libraryItemLists.get(index).get(position);
            holder._title.setText(comic.comicTitle);
            // Types 1 and 3 each have their own colored label; every other type, unknown values
            // included, gets the third label.
            if(comic.type == 1){
                holder._comicType.setTextColor(Color.parseColor("#006eb6"));
                holder._comicType.setText("[만화] ");
            }else if(comic.type == 3){
                holder._comicType.setTextColor(Color.parseColor("#00ac97"));
                holder._comicType.setText("[소설] ");
            }else{
                holder._comicType.setTextColor(Color.parseColor("#117e19"));
                holder._comicType.setText("[단행본] ");
            }
            // Same ticket bands as setDetailView; because rows are recycled, a negative ticketTime
            // keeps whatever badge visibility the row last had.
            int res= R.drawable.waiting_ticket_30m_off;
            if(comic.ticketTime>=1800){ holder._waiting_image.setVisibility(View.VISIBLE); }
            if(comic.ticketTime>=0 && comic.ticketTime<1800){
                res = R.drawable.waiting_ticket_30m_off;
                holder._waiting_image.setVisibility(View.INVISIBLE);
            }else if(comic.ticketTime>=1800 && comic.ticketTime<3600){
                res = R.drawable.waiting_ticket_30m;
            }else if(comic.ticketTime>=3600 && comic.ticketTime<10800){
                res = R.drawable.waiting_ticket_1h;
            }else if(comic.ticketTime>=10800 && comic.ticketTime<43200){
                res = R.drawable.waiting_ticket_3h;
            }else if(comic.ticketTime>=43200 && comic.ticketTime<86400){
                res = R.drawable.waiting_ticket_12h;
            }else if(comic.ticketTime>=86400 && comic.ticketTime<172800){
                res = R.drawable.waiting_ticket_1d;
            }else if(comic.ticketTime>=172800 && comic.ticketTime<259200){
                res = R.drawable.waiting_ticket_2d;
            }else if(comic.ticketTime>=259200 && comic.ticketTime<604800){
                res = R.drawable.waiting_ticket_3d;
            }else if(comic.ticketTime>=604800 && comic.ticketTime<1209600){
                res = R.drawable.waiting_ticket_7d;
            }else if(comic.ticketTime>=1209600){
                res = R.drawable.waiting_ticket_14d;
            }
            Bitmap ori_img = BitmapFactory.decodeResource(getResources(), res);
            Bitmap bm1 = Bitmap.createBitmap(ori_img, 0, 0,(int)(ori_img.getWidth() * 0.665f), ori_img.getHeight());
            holder._waiting_image.setImageBitmap(bm1);
            // Age 19 and above shows the 19 tag, 15 to 18 the 15 tag, and anything lower hides it.
            if(comic.age >= 15){
                holder._tag_age.setVisibility(View.VISIBLE);
                if(comic.age >= 19){
                    holder._tag_age.setImageResource(R.drawable.tag_19);
                }else{
                    holder._tag_age.setImageResource(R.drawable.tag_15);
                }
            }else{
                holder._tag_age.setVisibility(View.INVISIBLE);
            }
            holder.itemView.setTag(comic);
            // With no thumbnail, any pending load into this recycled view is cancelled and the
            // image cleared, so the previous row's picture does not remain.
            if(comic.thumbnail != null) {
                String imageUrl = comic.thumbnail;
                D2Util.debug("새로고침" + comic.comicTitle + "/" + imageUrl);
                picasso.with(context).load(imageUrl).into(holder._imageView);
            }else{
                picasso.with(context).cancelRequest(holder._imageView);
                holder._imageView.setImageDrawable(null);
            }
            boolean exist_up_tag = false;
            if(comic.index == 158){
                D2Util.debug("날짜"+comic.reg_date+"/");
            }
            // Same NEW rule as setDetailView, here toggling the tag container instead of a label.
            if(comic.alarm == 2 || comic.alarm == 3){//up태그
                exist_up_tag = true;
            }else{
                if (comic.reg_date != null) { // new 태그
                    Calendar rightNow = Calendar.getInstance();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(comic.reg_date);
                    calendar.add(Calendar.HOUR_OF_DAY, 48);
                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.setTime(comic.reg_date);
                    if(calendar.compareTo(rightNow)>=0 && rightNow.compareTo(calendar2)>=0){
                        exist_up_tag = true;
                    }
                }
            }
            if(exist_up_tag){
                holder._tag_container.setVisibility(View.VISIBLE);
            }else{
                holder._tag_container.setVisibility(View.INVISIBLE);
            }
            // The border follows comic.isBorder, which the click handler sets before notifying, so
            // rebinds keep the selection visible after recycling.
            if(comic.isBorder){
                holder._library_border.setVisibility(View.VISIBLE);
            }else{
                holder._library_border.setVisibility(View.INVISIBLE);
            }

            if(comic.isDiscountEvent){
                holder.sale_event.setVisibility(View.VISIBLE);
            }else{
                holder.sale_event.setVisibility(View.INVISIBLE);
            }
            if(comic.isPackageEvent){
                holder.new_event.setVisibility(View.VISIBLE);
            }else{
                holder.new_event.setVisibility(View.INVISIBLE);
            }
            if(comic.isCouponEvent){
                holder.coupon_event.setVisibility(View.VISIBLE);
            }else{
                holder.coupon_event.setVisibility(View.INVISIBLE);
            }
            if(comic.isPromotionEvent){
                holder.prom_event.setVisibility(View.VISIBLE);
            }else{
                holder.prom_event.setVisibility(View.INVISIBLE);
            }
        }
        @Override
        public int getItemCount() {
            int itemCount = 0;
            // The shelf's list is stored before this adapter is created, so the lookup finds it;
            // an empty list reports 0.
            if(libraryItemLists.get(index).isEmpty()) {
                itemCount = 0;
            }else{
                itemCount = libraryItemLists.get(index).size();
            }
            return itemCount;
        }

        /**
         * Ids are positions, so a row's id tracks its place in the list rather than the comic in
         * it.
         */
        public long getItemId(int position) {
            return position;
        }
    }
    /**
     * Looks up each row's child views once when the row is inflated, so every bind reuses them.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout _container;
        RelativeLayout _comic_container;
        LinearLayout _tag_container;
        RelativeLayout _image_container;
        ImageView _waiting_image;
        ImageView _imageView;
        ImageView _tag_age;
        TextView _comicType;
        TextView _title;
        LinearLayout _event_container;
        ImageView _library_border;

        ImageView noimage;
        ImageView sale_event;
        ImageView new_event;
        ImageView coupon_event;
        ImageView prom_event;

        public MyViewHolder(View itemView) {
            super(itemView);

            _tag_container = (LinearLayout) itemView.findViewById(R.id.tag_container);
            _container = (RelativeLayout) itemView.findViewById(R.id.container);
            _image_container = (RelativeLayout) itemView.findViewById(R.id.image_container);
            _comic_container = (RelativeLayout) itemView.findViewById(R.id.comic_container);
            _imageView = (ImageView) itemView.findViewById(R.id.imageView);
            _event_container = (LinearLayout) itemView.findViewById(R.id.event_container);
            _title = (TextView) itemView.findViewById(R.id.Title);
            _comicType = (TextView) itemView.findViewById(R.id.comicType);
            _waiting_image = (ImageView) itemView.findViewById(R.id.waiting_image);
            _tag_age = (ImageView) itemView.findViewById(R.id.tag_age);
            _library_border = (ImageView) itemView.findViewById(R.id.library_border);
            noimage = (ImageView) itemView.findViewById(R.id.noimage);
            sale_event = (ImageView) itemView.findViewById(R.id.sale_event);
            new_event = (ImageView) itemView.findViewById(R.id.new_event);
            coupon_event = (ImageView) itemView.findViewById(R.id.coupon_event);
            prom_event = (ImageView) itemView.findViewById(R.id.prom_event);
        }
    }

    // 라이브러리 리스트 아이템 간격
    public class RecyclerViewDecoration extends RecyclerView.ItemDecoration {
        private final int divHeight;
        /**
         * A gap of -2 dp split between neighbours: each inner edge gets half, so adjacent items
         * overlap by about 2 dp. Integer division truncates toward zero, e.g. -6/2 = -3 but -3/2 =
         * -1.
         */
        private int gapSize = (int) D2Util.dipToPixels(context, -2);
        public RecyclerViewDecoration(int divHeight) {
            this.divHeight = divHeight;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The first item gets a 7 dp left inset instead of half a gap, and the last item no
            // right gap. A view with no adapter position (-1) gets no left gap but still a right
            // one.
            int position = parent.getChildAdapterPosition(view);
            outRect.left = position > 0 ? gapSize/2 : 0;
            outRect.right = position < parent.getAdapter().getItemCount() - 1 ? gapSize/2 : 0;
            if(position == 0){
                outRect.left = (int) D2Util.dipToPixels(context, 7);
            }
        }
    }

    public void scrollBy(int x, int y)
    {
        // Scrolls the page horizontally, then vertically, as two separate calls.
        scrollView.scrollBy(x, 0);
        scrollView.scrollBy(0, y);
    }
    private static final class CustomLinearLayoutManager extends LinearLayoutManager {

        /**
         * Defaults to false, so even a vertical manager refuses vertical scrolling until
         * setEnabledVerticalScrolling(true) is called.
         */
        private boolean isEnabledVerticalScrolling = false;

        /** Constructor **/
        public CustomLinearLayoutManager(Context context) { super(context); }
        /** Constructor **/
        public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
        /** Constructor **/
        public CustomLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }
        /**
         * RecyclerView의 세로 스크롤링 허용 여부를 정의합니다.
         * @param vertical 허용 시 true, 제한 시 false
         */
        public void setEnabledVerticalScrolling(boolean vertical){
            this.isEnabledVerticalScrolling = vertical;
        }
        /** 세로축의 스크롤은 허용된 경우에만 가능합니다. */
        @Override
        public boolean canScrollVertically() {
            return isEnabledVerticalScrolling && super.canScrollVertically();
        }
    }
}
