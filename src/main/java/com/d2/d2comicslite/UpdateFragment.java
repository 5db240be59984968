/*
 * Shows a weekly comic listing screen: a tab bar of day buttons, a recommended banner for the
 * chosen day, a three-column grid of comics, and extra overlay cells for some comics drawn on top
 * of the grid. When the view is created, the tab bar and banner are sized from the screen width
 * and getCurrentDay asks the server for today's day code. A successful day request leads to
 * doLoadContents, which fetches the banner and, when that request completes, calls doLoadContents2
 * to fetch the grid list. Tab taps and the "next day" tag both go through tabSelected, which runs
 * the same banner-then-grid chain again. cur_day, cur_day_btn, gridItems and bannerItem are shared
 * state that every callback reads and writes.
 */
package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment keeps two index spaces apart: day codes (cur_day, _today; 0 all, 1 Sunday through 7
 * Saturday, 8 finished, 9 the "ten" list) index res and res2, while button positions (cur_day_btn;
 * Monday first, Sunday at 7) index btnList, btn_img and btn_img_on.
 */
public class UpdateFragment extends Fragment {
    ImageView _cover;
    ScrollView scrollView;
    ProgressBar progressBar;
    ImageView today_image;
    ImageView tag_up;
    ImageView tag_day;
    ImageView tag_day2;
    LayoutInflater vi;
    GridView gridView;
    RelativeLayout updateContainerTen;

    BannerItem bannerItem;

    /**
     * Day code reported by the server as today; used in place of cur_day when the banner is
     * requested for the "all" or "finished" tabs.
     */
    int _today = 1;
    /**
     * Currently shown day code, which picks the day tag images and the updateDay parameters of
     * both list requests.
     */
    int cur_day = 1;
    /**
     * Position of the highlighted button in btnList; onCreateView sets it to 0 before any button
     * is used.
     */
    int cur_day_btn;

    /**
     * Overlay cells added to updateContainerTen on top of the grid, so that the next grid load can
     * remove them before placing new ones.
     */
    List<TenCellCustomLayout> tenCells = new ArrayList<TenCellCustomLayout>();

    ToonGridAdapter toonGridAdapter = null;
    /**
     * Every thumbnail ImageView the adapter has created, kept so clearImage can stop their
     * downloads and recycle their bitmaps.
     */
    List<ImageView> imageViewList = new ArrayList<ImageView>();

    /**
     * Day tag images indexed by day code, e.g. res[1] is the Sunday image and res[9] the "ten"
     * image; setDay rejects codes outside 0..9.
     */
    int[] res = {
            R.drawable.sub_day_all,
            R.drawable.sub_day_sun,
            R.drawable.sub_day_mon,
            R.drawable.sub_day_tue,
            R.drawable.sub_day_wed,
            R.drawable.sub_day_thu,
            R.drawable.sub_day_fri,
            R.drawable.sub_day_sat,
            R.drawable.sub_day_finish,
            R.drawable.sub_day_ten,
    };

    /**
     * Images for tag_day2, in the same day-code order as res; tapping that tag moves to the
     * following day.
     */
    int[] res2 = {
            R.drawable.sub_day_next_all,
            R.drawable.sub_day_next_sun,
            R.drawable.sub_day_next_mon,
            R.drawable.sub_day_next_tue,
            R.drawable.sub_day_next_wed,
            R.drawable.sub_day_next_thu,
            R.drawable.sub_day_next_fri,
            R.drawable.sub_day_next_sat,
            R.drawable.sub_day_next_finish,
            R.drawable.sub_day_next_ten,
    };

    /**
     * Highlighted tab images indexed by button position, not day code: position 1 is Monday and
     * position 7 is Sunday.
     */
    int[] btn_img_on = {
            R.drawable.sub_day_menu_all_on,
            R.drawable.sub_day_menu_mon_on,
            R.drawable.sub_day_menu_tue_on,
            R.drawable.sub_day_menu_wed_on,
            R.drawable.sub_day_menu_thu_on,
            R.drawable.sub_day_menu_fri_on,
            R.drawable.sub_day_menu_sat_on,
            R.drawable.sub_day_menu_sun_on,
            R.drawable.sub_day_menu_finish_on,
            R.drawable.sub_day_menu_ten_on,
    };

    /**
     * Normal tab images in the same button order as btn_img_on; exactly one button shows its
     * btn_img_on image at a time.
     */
    int[] btn_img = {
            R.drawable.sub_day_menu_all,
            R.drawable.sub_day_menu_mon,
            R.drawable.sub_day_menu_tue,
            R.drawable.sub_day_menu_wed,
            R.drawable.sub_day_menu_thu,
            R.drawable.sub_day_menu_fri,
            R.drawable.sub_day_menu_sat,
            R.drawable.sub_day_menu_sun,
            R.drawable.sub_day_menu_finish,
            R.drawable.sub_day_menu_ten,
    };

    List<ImageView> btnList = new ArrayList<ImageView>();
    /**
     * Maps button position to day code, e.g. position 1 (Monday) gives code 2 and position 7
     * (Sunday) gives code 1.
     */
    int[] _day = {0,2,3,4,5,6,7,1,8,9};

    /**
     * Routes the ten tab views d0..d9 to tabSelected with their button position; views with other
     * ids are ignored.
     */
    private class TabItemOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.d0: tabSelected(0); break;
                case R.id.d1: tabSelected(1); break;
                case R.id.d2: tabSelected(2); break;
                case R.id.d3: tabSelected(3); break;
                case R.id.d4: tabSelected(4); break;
                case R.id.d5: tabSelected(5); break;
                case R.id.d6: tabSelected(6); break;
                case R.id.d7: tabSelected(7); break;
                case R.id.d8: tabSelected(8); break;
                case R.id.d9: tabSelected(9); break;
            }
        }
    }

    /**
     * Moves the highlight from the old button to the new one, converts the position to a day code,
     * updates the day tags and reloads banner and grid. Tapping the already selected tab does
     * nothing, so no duplicate request is sent.
     */
    void tabSelected(int position) {
        if(cur_day_btn != position) {

            ImageView btn = btnList.get(cur_day_btn);
            btn.setImageResource(btn_img[cur_day_btn]);

            cur_day_btn = position;

            btn = btnList.get(cur_day_btn);
            btn.setImageResource(btn_img_on[cur_day_btn]);

            cur_day = _day[cur_day_btn];

            setDay(cur_day);

            doLoadContents(this.getActivity());
        }
    }

    /**
     * Passed to every D2Thread and to DownloadManager so that their results are handed back
     * through this Handler.
     */
    Handler handler = new Handler();

    /**
     * Comic list backing the grid; the adapter holds this same list, so clearing or filling it
     * here changes what the grid shows after notifyDataSetChanged.
     */
    List<Comic> gridItems = new ArrayList<Comic>();

    /**
     * Grid adapter that sizes each cell from the grid's column width and fills it with the title,
     * the writer and artist, age and novel tags, and a thumbnail.
     */
    private class ToonGridAdapter extends BaseAdapter {
        private Context mContext;
        private List<Comic> items;

        public ToonGridAdapter(Context context, List<Comic> list) {
            mContext = context;
            items = list;
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            try {
                if(view == null) {
                    // Sizing happens only when a new cell is inflated; recycled cells keep the
                    // size and image tag they were given here.
                    LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.update_grid_item, null);
                    int screenWidth = ((D2App)getActivity().getApplicationContext()).screenWidth;

                    int columnWidth;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        columnWidth = ((GridView) parent).getColumnWidth();
                    }
                    else {
                        // Before Jelly Bean getColumnWidth is not available, so the width is
                        // rebuilt as (grid width - 2×25dp - paddings) / columns; e.g. 1080px wide,
                        // density 3, no padding, 3 columns gives (1080 - 150) / 3 = 310.
                        int lPad = ((GridView) parent).getPaddingLeft();
                        int rPad = ((GridView) parent).getPaddingRight();
                        int cols = ((GridView) parent).getNumColumns();
                        int w = ((GridView) parent).getWidth();
                        columnWidth = (w - ((int)D2Util.dipToPixels(getActivity(), 25) * 2) - lPad - rPad) / cols;
                    }

                    int width = columnWidth;

                    // Cell height is width × 1.4529915, e.g. 300px wide gives 435px tall, leaving
                    // room under the square image for the text.
                    int height = (int)(width * 1.4529915f);

                    view.setLayoutParams(new GridView.LayoutParams(width, height));

                    // 이미지 사이즈를 재조정
                    RelativeLayout image_container = (RelativeLayout)view.findViewById(R.id.image_container);
                    // The image area is a square of the column width, and the tag records the same
                    // square size for the downloader.
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, width);
                    image_container.setLayoutParams(linearParams);

                    ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                    ImageViewTag tag = new ImageViewTag();
                    imageView.setTag(tag);
                    tag.width = width;
                    tag.height = width;

                    // Registered once per inflated cell so clearImage can release it later.
                    imageViewList.add(imageView);
                }
                float density = getResources().getDisplayMetrics().density;

                TextView textView = (TextView)view.findViewById(R.id.Title);
                textView.setText(items.get(position).comicTitle);

                TextView textView1 = (TextView)view.findViewById(R.id.Author);
                textView1.setText(items.get(position).writer + " | " + items.get(position).artist);

                ImageView tag_age = (ImageView)view.findViewById(R.id.tag_age);
                // Age 19 and above shows the 19 tag, 15 to 18 the 15 tag, and anything lower hides
                // the tag while keeping its space.
                if(items.get(position).age >= 15) {
                    tag_age.setVisibility(View.VISIBLE);
                    if(items.get(position).age >= 19) {
                        tag_age.setImageResource(R.drawable.tag_19_2);
                    }
                    else {
                        tag_age.setImageResource(R.drawable.tag_15_2);
                    }
                }
                else {
                    tag_age.setVisibility(View.INVISIBLE);
                }

                ImageView tag_novel = (ImageView)view.findViewById(R.id.tag_novel);
                // Type 3 comics get the novel tag.
                if(items.get(position).type == 3) {
                    tag_novel.setVisibility(View.VISIBLE);
                }
                else {
                    tag_novel.setVisibility(View.INVISIBLE);
                }

                ImageView imageView = (ImageView)view.findViewById(R.id.imageView);

                if(items.get(position).thumbnailRank != null) {
                    String imageUrl = items.get(position).thumbnailRank;

                    ImageViewTag tag = (ImageViewTag)imageView.getTag();
                    // A download starts only when the URL differs from the one last requested for
                    // this view, so recycled cells already showing the same thumbnail are not
                    // fetched again. The view is hidden and fully transparent until
                    // DownloadManager fills it.
                    if(!tag.getLoadUrl().equals(imageUrl)) {
                        tag.setLoadUrl(imageUrl);

                        imageView.setVisibility(View.INVISIBLE);
                        imageView.setAlpha(0f);
                        imageView.clearAnimation();
                        DownloadManager.doDownload(handler, imageUrl, imageView, true);
                    }
                }
            }
            catch(Exception e) {
                ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", e.getMessage());
            }
            return view;
        }
    }

    /**
     * Applies bannerItem to the banner area: with no banner the image is hidden; otherwise the up
     * tag follows upContent and the image is downloaded if a URL is present.
     */
    public void setupBanner() {
        if(bannerItem == null) {
            today_image.setVisibility(View.INVISIBLE);
        }
        else {
            if(bannerItem.upContent == true) {
                tag_up.setVisibility(View.VISIBLE);
            }
            else {
                tag_up.setVisibility(View.INVISIBLE);
            }

            if(bannerItem.imageUrl != null) {
                ImageViewTag tag = (ImageViewTag)today_image.getTag();
                // The load URL is always reset here, unlike the grid, so the banner image is
                // downloaded again on each call.
                tag.setLoadUrl(bannerItem.imageUrl);

                today_image.setVisibility(View.INVISIBLE);
                today_image.setAlpha(0f);
                today_image.clearAnimation();
                DownloadManager.doDownload(handler, bannerItem.imageUrl, today_image, true);
            }
        }
    }

    public UpdateFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen: finds views, wires the grid, back and search buttons, sizes the
        // banner and tab bar from the screen width, then starts the day request.
        final View view = inflater.inflate(R.layout.fragment_update, container, false);

        _cover = (ImageView)view.findViewById(R.id.UserNotAction);
        _cover.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar)view.findViewById(R.id.loading);
        progressBar.setVisibility(View.INVISIBLE);

        // The adapter shares gridItems with the loaders, so later loads only need
        // notifyDataSetChanged.
        toonGridAdapter = new ToonGridAdapter(getActivity(), gridItems);

        gridView = (GridView)view.findViewById(R.id.gridView);
        gridView.setAdapter(toonGridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectItem(position);
            }
        });

        scrollView = (ScrollView)view.findViewById(R.id.scrollView);

        ImageView imageView = (ImageView)view.findViewById(R.id.btn_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is delegated to the hosting activity, which this cast requires to be a
                // MainActivity.
                MainActivity mainActivity = (MainActivity)getActivity();
                mainActivity.onBackPressed();
            }
        });

        imageView = (ImageView)view.findViewById(R.id.btn_search);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity().getApplicationContext(), SearchActivity.class);
                UpdateFragment.this.startActivity(intent);
                getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
            }
        });

        today_image = (ImageView)view.findViewById(R.id.imageView);

        int cellWidth = 0;
        int table_margin = (int)D2Util.dipToPixels(getActivity(), 11);

        // Banner width is the screen width minus an 11dp margin on each side, and its height is
        // that width × 0.6213018; e.g. 1080px at density 3 gives 1080 - 66 = 1014 wide and 630
        // tall.
        cellWidth = ((D2App)getActivity().getApplicationContext()).screenWidth - (table_margin * 2);

        int height = (int)(cellWidth * 0.6213018f);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        relativeParams.setMargins(table_margin, 0, table_margin, 0);
        today_image.setLayoutParams(relativeParams);

        ImageViewTag tag = new ImageViewTag();
        // The tag carries the target size for DownloadManager and the last load URL that
        // setupBanner writes.
        today_image.setTag(tag);
        tag.width = cellWidth;
        tag.height = height;

        today_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until a banner has been loaded.
                if(bannerItem != null) {
                    D2Util.onBanner(getActivity(), bannerItem);
                }
            }
        });

        ImageView todayTemp = (ImageView)view.findViewById(R.id.noimage);
        // The placeholder shares the banner's layout params so both occupy the same area.
        todayTemp.setLayoutParams(relativeParams);

        tag_up = (ImageView)view.findViewById(R.id.tag_up);
        tag_day = (ImageView)view.findViewById(R.id.tag_day1);
        tag_day2 = (ImageView)view.findViewById(R.id.tag_day2);

        tag_day2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // day_move gives the following day code (all → Monday … Saturday → Sunday →
                // finished → all; ten stays ten) and btn_move turns that code into a button
                // position. E.g. cur_day 7 (Saturday) → code 1 (Sunday) → button 7.
                int[] day_move =  {2,8,3,4,5,6,7,1,0,9};
                int moved = day_move[cur_day];

                int[] btn_move =  {0,7,1,2,3,4,5,6,8,9};
                int btnIdx = btn_move[moved];

                tabSelected(btnIdx);
            }
        });

        vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        updateContainerTen = (RelativeLayout)view.findViewById(R.id.update_container_ten);

        // The tags stay hidden until the first banner request completes and doLoadContents shows
        // them.
        tag_up.setVisibility(View.INVISIBLE);
        tag_day.setVisibility(View.INVISIBLE);
        tag_day2.setVisibility(View.INVISIBLE);

        int d_width = ((D2App)getActivity().getApplicationContext()).screenWidth - (int)D2Util.dipToPixels(getActivity(), 22);

        // Tab sizes come from the screen width: square buttons of h1, a wider size s1, a small
        // offset t1, and the spacer width s2 from what remains across eight gaps. E.g. 1080px at
        // density 3: h1 = 86, s1 = 136, t1 = 8, d_width = 1014, s2 = (1014 + 8 - 602 - 272) / 8 =
        // 18.
        int h1 = (int)(((D2App)getActivity().getApplicationContext()).screenWidth * 0.07962963f);
        int s1 = (int)(h1 * 1.5813954f);
        int t1 = (int)(h1 * 0.093023255f);
        int s2 = (d_width + t1 - (h1 * 7) - (s1 * 2)) / 8;

        LinearLayout.LayoutParams imb = new LinearLayout.LayoutParams(h1, h1);
        LinearLayout.LayoutParams mb = new LinearLayout.LayoutParams(s1, h1);
        LinearLayout.LayoutParams imbT = new LinearLayout.LayoutParams(s2, h1);

        // The list is rebuilt in button order d0..d9 because tabSelected and getCurrentDay index
        // it by button position; clearing first stops a recreated view from leaving old buttons at
        // the front.
        cur_day_btn = 0;
        btnList.clear();
        ImageView btnday = (ImageView)view.findViewById(R.id.d0);
        btnday.setLayoutParams(imb);
        btnday.setOnClickListener(new TabItemOnClickListener());
        btnList.add(btnday);

        btnday = (ImageView)view.findViewById(R.id.d1);
        btnday.setLayoutParams(imb);
        btnday.setOnClickListener(new TabItemOnClickListener());
        btnList.add(btnday);

        btnday = (ImageView)view.findViewById(R.id.d2);
        btnday.setLayoutParams(imb);
        btnday.setOnClickListener(new TabItemOnClickListener());
        btnList.add(btnday);

        btnday = (ImageView)view.findViewById(R.id.d3);
        btnday.setLayoutParams(imb);
        btnday.setOnClickListener(new TabItemOnClickListener());
        btnList.add(btnday);

        btnday = (ImageView)view.findViewById(R.id.d4);
        btnday.setLayoutParams(imb);
        btnday.setOnClickListener(new TabItemOnClickListener());
        btnList.add(btnday);

        btnday = (ImageView)view.findViewById(R.id.d5);
        btnday.setLayoutParams(imb);
        btnday.setOnClickListener(new TabItemOnClickListener());
        btnList.add(btnday);

        btnday = (ImageView)view.findViewById(R.id.d6);
        btnday.setLayoutParams(imb);
        btnday.setOnClickListener(new TabItemOnClickListener());
        btnList.add(btnday);

        btnday = (ImageView)view.findViewById(R.id.d7);
        btnday.setLayoutParams(imb);
        btnday.setOnClickListener(new TabItemOnClickListener());
        btnList.add(btnday);

        btnday = (ImageView)view.findViewById(R.id.d8);
        btnday.setLayoutParams(imb);
        btnday.setOnClickListener(new TabItemOnClickListener());
        btnList.add(btnday);

        btnday = (ImageView)view.findViewById(R.id.d9);
        btnday.setLayoutParams(imb);
        btnday.setOnClickListener(new TabItemOnClickListener());
        btnList.add(btnday);

        // The nine spacers s1..s9 between buttons all get the computed s2 width.
        RelativeLayout sp = (RelativeLayout)view.findViewById(R.id.s1);
        sp.setLayoutParams(imbT);

        sp = (RelativeLayout)view.findViewById(R.id.s2);
        sp.setLayoutParams(imbT);

        sp = (RelativeLayout)view.findViewById(R.id.s3);
        sp.setLayoutParams(imbT);

        sp = (RelativeLayout)view.findViewById(R.id.s4);
        sp.setLayoutParams(imbT);

        sp = (RelativeLayout)view.findViewById(R.id.s5);
        sp.setLayoutParams(imbT);

        sp = (RelativeLayout)view.findViewById(R.id.s6);
        sp.setLayoutParams(imbT);

        sp = (RelativeLayout)view.findViewById(R.id.s7);
        sp.setLayoutParams(imbT);

        sp = (RelativeLayout)view.findViewById(R.id.s8);
        sp.setLayoutParams(imbT);

        sp = (RelativeLayout)view.findViewById(R.id.s9);
        sp.setLayoutParams(imbT);

        // Starts the day request that drives the first banner and grid load.
        getCurrentDay();

        return view;
    }

    /**
     * Interrupts any download thread stored in each thumbnail's tag, detaches its bitmap and
     * recycles it, so the memory is freed before the views go away.
     */
    void clearImage() {
        D2Util.debug("UpdateFragment - clearImage");

        for(int i=0;i<imageViewList.size();i++) {
            ImageView imageView = imageViewList.get(i);

            ImageViewTag tag = (ImageViewTag)imageView.getTag();
            if(tag != null) {
                Thread thread = tag.getThread();
                if(thread != null) {
                    thread.interrupt();
                }
            }

            Drawable drawable = imageView.getDrawable();
            if(drawable != null && drawable instanceof BitmapDrawable) {
                imageView.setImageBitmap(null);

                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if(bitmap != null) {
                    bitmap.recycle();
                }

                D2Util.debug("UpdateFragment : bitmap release");
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Bitmaps are released before the lists are cleared, since clearImage walks imageViewList.
        clearImage();

        imageViewList.clear();

        toonGridAdapter = null;

        gridView.setAdapter(null);
        // Nulling gridView and today_image makes doLoadContents, doLoadContents2 and the grid
        // callbacks skip their work when responses arrive after the view is gone.
        gridView = null;
        today_image = null;

        super.onDestroyView();

        System.gc();

        D2Util.debug("UpdateFragment - onDestroyView");
    }

    /**
     * Opens the detail screen for the tapped comic, storing its index both in the application
     * object and in the intent extras as "contentId".
     */
    private void selectItem(int position) {
        Comic comic = gridItems.get(position);
        ((D2App)getActivity().getApplicationContext()).contentId = comic.index;

        Intent intent = new Intent(getActivity(), DetailActivity.class);
        Bundle b = new Bundle();
        b.putInt("contentId", comic.index);
        intent.putExtras(b);
        startActivity(intent);

        getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
    }

    /**
     * Codes outside 0..9 are ignored, because res and res2 have ten entries.
     */
    public void setDay(int day) {
        if(day < 0 || day > 9) return;

        tag_day.setImageResource(res[day]);
        tag_day2.setImageResource(res2[day]);
    }

    /**
     * Requests today's day code, showing the progress bar and cover while it runs. A network-check
     * callback simply starts the request again.
     */
    void getCurrentDay() {
        D2Thread d2Thread = new D2Thread(getActivity(), handler, true, D2Thread.HttpMethod.GET
                , "/api/CheckState/Day", false);
        d2Thread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        d2Thread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String errorMessage) {
                getCurrentDay();
            }

            @Override
            public void onComplete(boolean exception, String errorMessage) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                // The banner and grid are loaded only when the day request finished without an
                // exception.
                if(!exception) {
                    doLoadContents(getActivity());
                }
                else {
                    ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", errorMessage);
                }
            }

            @Override
            public void onSuccess(int statusCode, String headerMessage, String bodyMessage, HttpResponse response) {
                if(bodyMessage != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(bodyMessage);
                        // A missing dayNum defaults to 1 (Sunday), which becomes both today and
                        // the shown day.
                        _today = jsonObject.optInt("dayNum", 1); // 오늘
                        cur_day = _today;

                        ImageView btn = btnList.get(cur_day_btn);
                        btn.setImageResource(btn_img[cur_day_btn]);

                        // Converts the day code to a button position, e.g. code 2 (Monday) →
                        // button 1 and code 1 (Sunday) → button 7; this table has no entry for
                        // code 9.
                        int[] _day =  {0,7,1,2,3,4,5,6,8};
                        cur_day_btn = _day[cur_day];

                        btn = btnList.get(cur_day_btn);
                        btn.setImageResource(btn_img_on[cur_day_btn]);
                    }
                    catch(JSONException e) {
                        ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int statusCode, String headerMessage, String bodyMessage) {
                // The header message is always shown, with the body appended on a new line when
                // present.
                String msg = headerMessage;
                if(bodyMessage != null) {
                    msg += "\n" + bodyMessage;
                }
                ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
            }
        });
        d2Thread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Requests the banner for cur_day, then loads the grid when that request completes. Skipped
     * when today_image is null, i.e. before onCreateView or after onDestroyView.
     */
    void doLoadContents(final Context context) {
        if(today_image != null) {
            bannerItem = null;
            String isAdult = "false";
            int update_day = cur_day;
            // The "all" and "finished" tabs ask for today's banner, and the "ten" tab (code 9)
            // sends updateDay 10; e.g. cur_day 8 with _today 3 sends 3.
            if(cur_day == 0 || cur_day == 8) update_day = _today;
            if(cur_day == 9) {
                update_day = 10;
            }
            D2Thread d2Thread = new D2Thread(context, handler, true, D2Thread.HttpMethod.GET, "/api/Banner/DailyRecommendBanner", true);
            d2Thread.addParameter("updateDay", Integer.toString(update_day));
            d2Thread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
            d2Thread.addParameter("isAdult", isAdult);
            d2Thread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String errorMessage) {
                    // On a network check the whole banner request is retried, with no limit on
                    // attempts.
                    doLoadContents(context);
                }

                @Override
                public void onComplete(boolean exception, String errorMessage) {
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                    // The grid load is chained here so that banner and grid requests run one after
                    // the other; the day tags are shown and set only if the view still exists.
                    doLoadContents2(context);
                    if(today_image != null) {
                        setupBanner();

                        tag_day.setVisibility(View.VISIBLE);
                        tag_day2.setVisibility(View.VISIBLE);
                        setDay(cur_day);
                    }
                    if(exception) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
                    }
                }

                @Override
                public void onSuccess(int statusCode, String headerMessage, String bodyMessage, HttpResponse response) {
                    if(bodyMessage != null) {
                        ImageView view = today_image;
                        try {
                            if(view != null) {
                                JSONObject jsonObject = new JSONObject(bodyMessage);
                                bannerItem = new BannerItem();

                                // Null linkUrl and imagePath leave the fields unset, so
                                // setupBanner skips the image download when imagePath is null.
                                if(!jsonObject.isNull("linkUrl")) bannerItem.url = jsonObject.optString("linkUrl");
                                bannerItem.index = jsonObject.optInt("linkIdx", 0);
                                if(!jsonObject.isNull("imagePath")) bannerItem.imageUrl = jsonObject.optString("imagePath");

                                int alarm = jsonObject.optInt("Alarm", 0);

                                Date regDate = null;

                                if(!jsonObject.isNull("regDate")) {
                                    try {
                                        String d = jsonObject.optString("regDate");
                                        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        regDate = sdFormat.parse(d);
                                    } catch (ParseException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                boolean upContent = false;

                                // Alarm 2 or 3 marks the banner as updated outright; otherwise it
                                // counts as updated only while now lies between regDate and
                                // regDate + 48 hours. E.g. regDate parsed as midnight: 30 hours
                                // later is true, 50 hours later is false.
                                if(alarm == 2 || alarm == 3) {
                                    upContent = true;
                                }
                                else {
                                    if(regDate != null) {
                                        Calendar now = Calendar.getInstance();

                                        Calendar cRegDate = Calendar.getInstance();
                                        cRegDate.setTime(regDate);
                                        cRegDate.add(Calendar.HOUR_OF_DAY, 48);

                                        Calendar pRegDate = Calendar.getInstance();
                                        pRegDate.setTime(regDate);

                                        if((cRegDate.compareTo(now) >= 0) && (now.compareTo(pRegDate) >= 0)) {
                                            upContent = true;
                                        }
                                    }
                                }

                                bannerItem.upContent = upContent;
                            }
                        }
                        catch(JSONException e) {
                            ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                        }
                    }
                }

                @Override
                public void onFail(int statusCode, String headerMessage, String bodyMessage) {
                    // Every status other than 37 is reported in an alert; status 37 is passed over
                    // silently.
                    if(statusCode != 37) {
                        String msg = headerMessage;
                        if(bodyMessage != null) {
                            msg += "\n" + bodyMessage;
                        }
                        ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
                    }
                }
            });
            d2Thread.start();

            progressBar.setVisibility(View.VISIBLE);
            _cover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the comic list for cur_day into gridItems, then resizes the grid and places overlay
     * cells. Skipped when gridView is null.
     */
    void doLoadContents2(final Context context) {
        if(gridView != null) {
            gridItems.clear();

            String isAdult = "false";
            int update_day = cur_day;
            // The "all" tab sends updateDay 99 and the "ten" tab sends 10; other codes, including
            // 8, are sent as they are. update_day2 keeps the value for the completion callback.
            if(cur_day == 0) update_day = 99;
            if(cur_day == 9) {
                update_day = 10;
            }
            final int update_day2 = update_day;
            D2Thread d2Thread = new D2Thread(context, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/ComicsWeekList", true);
            d2Thread.addParameter("listMode", "0");
            d2Thread.addParameter("updateDay", Integer.toString(update_day));
            d2Thread.addParameter("comicsType", "99");
            d2Thread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
            d2Thread.addParameter("isAdult", isAdult);
            d2Thread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String errorMessage) {
                    // Unlike the other requests, a network check here asks the user first and
                    // retries only after the confirm button is pressed.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doLoadContents2(context);
                        }
                    });
                    alert.show();
                }

                @Override
                public void onComplete(boolean exception, String errorMessage) {
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);

                    if(!exception) {
                        if(toonGridAdapter != null) {
                            // gridItems was filled in onSuccess, so the grid is redrawn before the
                            // overlays are placed over it.
                            toonGridAdapter.notifyDataSetChanged();
                        }

                        if(gridView != null) {
                        }

                        if(gridView != null) {
                            // grid columnWidth 구하기
                            int columnWidth;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                columnWidth = gridView.getColumnWidth();
                            }
                            else {
                                int lPad = gridView.getPaddingLeft();
                                int rPad = gridView.getPaddingRight();
                                int cols = gridView.getNumColumns();
                                int w = gridView.getWidth();
                                columnWidth = (w - ((int)D2Util.dipToPixels(getActivity(), 25) * 2) - lPad - rPad) / cols;
                            }

                            int devGap = (int)D2Util.dipToPixels(getActivity(), 50);
                            int width = columnWidth + devGap;

                            int height = (int)(columnWidth * 1.4529915f);

                            int py;

                            D2Util.debug("dddd/" + gridView.getPaddingLeft() + "/" + gridView.getPaddingRight() + "/" + gridView.getNumColumns() + "/" + gridView.getWidth() + "/" + columnWidth);

                            // Overlay cells from the previous load are taken out of the container
                            // before new ones are added.
                            for(int i=0;i<tenCells.size();i++) {
                                updateContainerTen.removeView(tenCells.get(i));
                            }

                            // idx is the item count rounded up to a whole row of three, and _off
                            // starts at the row count; e.g. 7 items give idx 9 and _off 3.
                            int row = gridItems.size() % 3;

                            int idx;

                            if(row == 1) {
                                idx = gridItems.size() + 2;
                            }
                            else if(row == 2) {
                                idx = gridItems.size() + 1;
                            }
                            else {
                                idx = gridItems.size();
                            }

                            int _off = idx / 3;

                            // Walks slots from last to first: a slot where i % 3 is 0 is column 2
                            // and starts a new row by lowering _off, 2 is column 1, and 1 is
                            // column 0. With 7 items, i = 9, 8, 7 share row 2 in columns 2, 1, 0,
                            // and only i = 7 (item 6) is a real comic.
                            for(int i = idx;i > 0;i--) {
                                int mok = 0;
                                int nme = i % 3;

                                if(nme == 0) {
                                    mok = 2;
                                    _off--;
                                }
                                else if(nme == 2) {
                                    mok = 1;
                                }

                                int pw = (int)(columnWidth * 1.266055f);
                                // Row top is cell height × row + 10dp plus a 5dp gap per row; the
                                // overlay is 1.266055 × the column width wide.
                                py = (int)(height * _off) + (int)D2Util.dipToPixels(getActivity(), 10);
                                py += (int)D2Util.dipToPixels(getActivity(), 5) * (_off); // row간 간격

                                Configuration config = getResources().getConfiguration();
                                int devWidth = config.smallestScreenWidthDp;
                                boolean devCheck;
                                // Overlays are placed only on devices whose smallest width is at
                                // most 600dp.
                                if(devWidth <= 600) {
                                    devCheck = true;
                                }
                                else {
                                    devCheck = false;
                                }

                                // Slots past the end of the list, the finished tab (updateDay 8)
                                // and larger screens get no overlay; otherwise only comics with
                                // update_date1 above 9 get one.
                                if(i <= gridItems.size() && update_day2 != 8 && devCheck) {
                                    Comic comic = gridItems.get(i - 1);
                                    if(comic.update_date1 > 9) {

                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        // Column left is (column width + 5dp) × column + 28dp.
                                        int px = (int)((columnWidth + (int)D2Util.dipToPixels(getActivity(), 5)) * mok) + (int)D2Util.dipToPixels(getActivity(), 28);
                                        lp.setMargins(px, py, 0, 0);

                                        TenCellCustomLayout cell01 = (TenCellCustomLayout)vi.inflate(R.layout.main_update_ten_item2, null);
                                        updateContainerTen.addView(cell01);

                                        // The cell is added to the container first and then sized,
                                        // laid out and filled with the comic.
                                        cell01.setupSize(pw, height, columnWidth, getActivity());

                                        cell01.setLayoutParams(lp);
                                        cell01.setup(getActivity(), comic);

                                        tenCells.add(cell01);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        ((D2App)context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
                    }
                }

                @Override
                public void onSuccess(int statusCode, String headerMessage, String bodyMessage, HttpResponse response) {
                    // Results are dropped when the view has been destroyed; the list is cleared
                    // again here so the grid holds only this response.
                    if(bodyMessage != null && gridView != null) {
                        try {
                            gridItems.clear();

                            JSONObject jsonObject = new JSONObject(bodyMessage);
                            JSONArray jsonArray = jsonObject.getJSONArray("Contents");

                            // A null Contents value adds no items, leaving an empty list.
                            if(jsonArray != null && !jsonObject.isNull("Contents")) {
                                for(int i=0;i<jsonArray.length();i++) {
                                    JSONObject jObject = jsonArray.getJSONObject(i);

                                    Comic comic = D2Util.comicParse(jObject);

                                    gridItems.add(comic);
                                }
                            }

                            // The grid height is fixed to fit every row, and the view scrolls back
                            // to the top.
                            calcuAndSetGridViewHeight();
                        }
                        catch(JSONException e) {
                            ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                        }
                    }
                }

                @Override
                public void onFail(int statusCode, String headerMessage, String bodyMessage) {
                    // As with the banner, status 37 is not reported.
                    if(statusCode != 37) {
                        String msg = headerMessage;
                        if(bodyMessage != null) {
                            msg += "\n" + bodyMessage;
                        }
                        ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
                    }
                }
            });
            d2Thread.start();

            progressBar.setVisibility(View.VISIBLE);
            _cover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the grid to a fixed height that fits all rows of three, then scrolls the ScrollView to
     * the top. Needs gridView and scrollView set, as they are between onCreateView and
     * onDestroyView.
     */
    void calcuAndSetGridViewHeight() {
        // grid columnWidth 구하기
        int columnWidth;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnWidth = gridView.getColumnWidth();
        }
        else {
            int lPad = gridView.getPaddingLeft();
            int rPad = gridView.getPaddingRight();
            int cols = gridView.getNumColumns();
            int w = gridView.getWidth();
            columnWidth = (w - ((int) D2Util.dipToPixels(getActivity(), 25) * 2) - lPad - rPad) / cols;
        }

        int devGap = (int)D2Util.dipToPixels(getActivity(), 50);
        int width = columnWidth + devGap + (int)D2Util.dipToPixels(getActivity(), 5);

        // Each row counts as cell height (column width × 1.4529915) plus a 5dp gap.
        int height = (int)(columnWidth * 1.4529915f) + (int)D2Util.dipToPixels(getActivity(), 5);

        // Rows round up, e.g. 7 items give (7 + 2) / 3 = 3 rows; the height adds the grid's
        // vertical padding and removes the gap after the last row.
        int n = (gridItems.size() + 2) / 3;
        int h = (height * n) + gridView.getPaddingTop() + gridView.getPaddingBottom();

        h -= (int)D2Util.dipToPixels(getActivity(), 5);

        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);

        // Margins of 31dp left and right and 12dp top and bottom are set together with the new
        // height.
        linearParams.setMargins((int)D2Util.dipToPixels(getActivity(), 31), (int)D2Util.dipToPixels(getActivity(), 12), (int)D2Util.dipToPixels(getActivity(), 31), (int)D2Util.dipToPixels(getActivity(), 12));
        gridView.setLayoutParams(linearParams);

        // Posted so that the scroll happens after the new layout params are applied.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }
}
