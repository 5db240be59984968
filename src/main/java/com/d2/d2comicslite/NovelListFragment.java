/*
 * Shows a grid of novels under one banner image, with two tabs that change the list's sort order.
 * onCreateView sizes the banner and tab buttons, builds the grid, and starts
 * doLoadNovelBannerContents. That request parses a banner into bannerItem, and its onComplete then
 * starts doLoadContents2 and calls setupBanner. doLoadContents2 refills the shared gridItems list,
 * resizes the grid to fit every row and notifies ToonGridAdapter, whose cells open DetailActivity
 * when tapped. onDestroyView stops thumbnail downloads and nulls the views, and the load methods
 * and their callbacks check for those nulls before doing any work.
 */
package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AbsListView;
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
import java.util.Random;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovelListFragment extends Fragment {

    /**
     * Reset to null at the start of each banner request and filled only by a successful parse, so
     * setupBanner hides the banner when a request yields nothing usable.
     */
    BannerItem bannerItem;

    /**
     * _today and cur_day are read only by doLoadContents, where a cur_day of 0 or 8 is replaced by
     * _today before it is sent as updateDay.
     */
    int _today = 1;
    int cur_day = 1;
    /**
     * True while the first tab (d9) is selected; doLoadContents2 turns true into nSortBy 0 and
     * false into nSortBy 3.
     */
    boolean tab_check = true;

    ImageView _cover;
    GridView gridView;
    ScrollView scrollView;
    ImageView today_image;
    int cur_day_btn;
    /**
     * The same list object backs ToonGridAdapter, so callbacks change it in place and the adapter
     * sees the new contents after notifyDataSetChanged.
     */
    List<Comic> gridItems;
    ToonGridAdapter toonGridAdapter = null;
    /**
     * The adapter registers every thumbnail ImageView it inflates here, so clearImage can stop
     * that view's download thread and recycle its bitmap.
     */
    List<ImageView> imageViewList = new ArrayList<ImageView>();
    /**
     * Holds the two tab TextViews in a fixed order, index 0 for d9 and index 1 for d10;
     * TabItemOnClickListener relies on this order when it swaps their backgrounds.
     */
    List<TextView> btnList2 = new ArrayList<TextView>();
    ProgressBar progressBar;

    // constructor
    public NovelListFragment() {
        // The handler is created once here and passed to every D2Thread and DownloadManager call
        // this fragment makes.
        handler = new Handler();
        gridItems = new ArrayList<Comic>();
    }

    void tabSelected(int position) {
        // cur_day_btn is set to 0 in onCreateView and never changed, so position 0 reloads nothing
        // and any other position reloads the banner and then the list.
        if (cur_day_btn != position){
            doLoadNovelBannerContents(getActivity());
        }
    }


    Handler handler;


    // Shows the loaded banner image, or hides the banner when there is none
    public void setupBanner() {
        if (bannerItem == null) {
            today_image.setVisibility(View.INVISIBLE);
        }
        else {
            // When the banner has no image URL nothing changes, and the view keeps whatever
            // visibility it already had.
            if (bannerItem.imageUrl != null) {
                // The tag was created in onCreateView with the banner's pixel size; the new URL is
                // recorded on it before the download starts.
                ImageViewTag tag = (ImageViewTag)today_image.getTag();
                tag.setLoadUrl(bannerItem.imageUrl);
                // Visibility, alpha and any running animation are reset so the view starts hidden
                // and transparent each time a new image is requested.
                today_image.setVisibility(View.INVISIBLE);
                today_image.setAlpha(0.0f);
                today_image.clearAnimation();
                DownloadManager.doDownload(handler, bannerItem.imageUrl, today_image, true);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        view = inflater.inflate(R.layout.fragment_novel_list, container, false);


        _cover = (ImageView) view.findViewById(R.id.UserNotAction);
        // The cover and the progress bar start hidden; each request method shows them when it
        // starts, and its onComplete hides them again.
        _cover.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) view.findViewById(R.id.loading);
        progressBar.setVisibility(View.INVISIBLE);


        // The adapter wraps gridItems itself, so later in-place changes to that list need only
        // notifyDataSetChanged.
        toonGridAdapter = new ToonGridAdapter(getActivity(), gridItems);
        gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setAdapter(toonGridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });


        // calcuAndSetGridViewHeight gives the grid an explicit height and then scrolls this view
        // to the top; the btn_etc button scrolls it back to the top as well.
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);


        View btn_up = (View) view.findViewById(R.id.btn_etc);
        btn_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(0, 0);
            }
        });

        ImageView backButton = (ImageView) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });


        ImageView searchButton = (ImageView) view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), SearchActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
            }
        });

        // Size the banner image to the screen width
        today_image = (ImageView) view.findViewById(R.id.imageView);

        // The width is the screen width minus an 11 dp margin on each side, and the height comes
        // from a fixed ratio; on a 1080-pixel screen at 3 pixels per dp this gives 1080 - 66 =
        // 1014 wide and (int)(1014 × 0.6213018) = 630 high.
        int banner_width = ((D2App) getActivity().getApplicationContext()).screenWidth - ((int) D2Util.dipToPixels(getActivity(), 11)*2);
        float ratio = 0.6213018f;
        int banner_height = (int) (banner_width*ratio);
        // MATCH_PARENT with the same 11 dp side margins gives banner_width when the parent spans
        // the screen, while the height is fixed at banner_height.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, banner_height);
        relativeParams.setMargins((int)D2Util.dipToPixels(getActivity(),11), 0, (int)D2Util.dipToPixels(getActivity(),11), 0);
        today_image.setLayoutParams(relativeParams);

        // The banner's target pixel size is stored on its tag, next to the load URL that
        // setupBanner sets later.
        ImageViewTag tag = new ImageViewTag();
        today_image.setTag(tag);
        tag.width = banner_width;
        tag.height = banner_height;


        today_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap before a banner has loaded, or after a failed load, does nothing because
                // bannerItem is null then.
                if(bannerItem != null){
                    D2Util.onBanner(getActivity(), bannerItem);
                }
            }
        });



        ImageView noimage = (ImageView) view.findViewById(R.id.noimage);
        // The placeholder image reuses the banner's layout params, so it takes the same size and
        // margins.
        noimage.setLayoutParams(relativeParams);

        // Each tab button is half of the screen width minus 22 dp, and its height comes from a
        // fixed ratio; at 1080 pixels and 3 pixels per dp, h1 = (1080 - 66) × 0.5 = 507 and s1 =
        // (int)(507 × 0.15264188) = 77.
        int h1 = (int) (((((D2App) getActivity().getApplicationContext()).screenWidth - (int) D2Util.dipToPixels(getActivity(), 22)) * 0.5f));
        int s1 = (int) (h1 * 0.15264188f);

        // Both tab buttons share this single params object.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(h1, s1);

        cur_day_btn = 0;
        // btnList2 outlives the view and is read by index, so it is cleared first; otherwise a
        // recreated view would keep the buttons of the earlier view at indexes 0 and 1.
        btnList2.clear();

        TextView btn = (TextView) view.findViewById(R.id.d9);
        btn.setLayoutParams(layoutParams);
        btn.setOnClickListener(new TabItemOnClickListener());
        btnList2.add(btn);

        TextView btn3 = (TextView) view.findViewById(R.id.d10);
        btn3.setLayoutParams(layoutParams);
        btn3.setOnClickListener(new TabItemOnClickListener());
        btnList2.add(btn3);


        // Loads the banner, then the novel list
        doLoadNovelBannerContents(getActivity());


        // The view is returned while the banner request is still running; its callbacks fill the
        // banner and the grid later.
        return view;
    }



    /**
     * For each registered thumbnail, interrupts the download thread recorded on its tag, then
     * detaches and recycles its bitmap.
     */
    void clearImage() {
        D2Util.debug("UpdateFragment - clearImage");
        for (int i=0; i<imageViewList.size(); i++) {
            ImageView imageView = imageViewList.get(i);
            ImageViewTag tag = (ImageViewTag) imageView.getTag();
            if (tag != null) {
                Thread thread = tag.getThread();
                if (thread != null) thread.interrupt();
            }
            Drawable drawable = imageView.getDrawable();
            if (drawable!=null && drawable instanceof BitmapDrawable) {
                // The view drops the bitmap before recycle is called, so it does not keep drawing
                // a bitmap that has been recycled.
                imageView.setImageBitmap(null);
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if (bitmap != null) bitmap.recycle();
                D2Util.debug("UpdateFragment : bitmap release");
            }
        }
    }



    @Override
    public void onDestroyView() {

        // Stop image downloads and release bitmaps
        clearImage();
        // Emptied after clearImage so the next view's adapter starts registering fresh ImageViews.
        imageViewList.clear();

        // The load methods and callbacks test these fields to skip work once the view is gone:
        // doLoadContents2 and its onSuccess check gridView, while the banner loaders and their
        // callbacks check today_image.
        toonGridAdapter = null;
        gridView.setAdapter(null);
        gridView = null;
        today_image = null;


        super.onDestroyView();
        // System.gc is only a request, and the runtime may ignore it.
        System.gc();

        D2Util.debug("UpdateFragment - onDestroyView");
    }





    private void selectItem(int position) {

        // position indexes gridItems directly, the same list the adapter's getItem reads.
        Comic comic = gridItems.get(position);
        ((D2App)getActivity().getApplicationContext()).contentId = comic.index;

        // The content id goes both onto the application object and into the intent extras under
        // "contentId".
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        Bundle b = new Bundle();
        b.putInt("contentId", comic.index);
        intent.putExtras(b);

        startActivity(intent);
        // Uses the same transition pair as the search button.
        getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
    }


    void doLoadContents(final Context context) {
        if (today_image == null) return;


        bannerItem = null;

        String isAdult = "false";


        // Example: a cur_day of 8 with _today 1 sends updateDay 1, while a cur_day of 3 sends 3.
        int update_day = cur_day;
        if (cur_day == 0 || cur_day == 8) update_day = _today;



        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/Banner/DailyRecommendBanner", true);
        apiThread.addParameter("updateDay", Integer.toString(update_day));
        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("isAdult", isAdult);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String error) {
                // A network-check callback retries at once by calling this method again with the
                // same context.
                doLoadContents(context);
            }

            @Override
            public void onComplete(boolean exception, String errorMessage) {
                // Hiding the loader here is undone right away, because doLoadContents2 shows it
                // again at its end; it stays visible until the list request completes.
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                doLoadContents2(context);

                // setupBanner reads bannerItem as onSuccess left it; since it was set to null
                // before the request, a failed or unparsable response hides the banner.
                if (today_image != null) {
                    setupBanner();
                }

                if (exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
                }
            }

            @Override
            public void onSuccess(int homeType, String url, String s, HttpResponse response) {
                if (s != null) {
                    ImageView today_image = NovelListFragment.this.today_image;
                    try {
                        if (today_image != null) {
                            JSONObject obj = new JSONObject(s);

                            bannerItem = new BannerItem();
                            // Fields that are absent or JSON null keep their BannerItem defaults,
                            // and linkIdx falls back to 0.
                            if (!obj.isNull("linkUrl")) {
                                bannerItem.url = obj.optString("linkUrl");
                            }

                            bannerItem.index = obj.optInt("linkIdx", 0);

                            if (!obj.isNull("imagePath")) {
                                bannerItem.imageUrl = obj.optString("imagePath");
                            }

                            // An Alarm of 2 or 3 sets the up tag whatever the date is; a missing
                            // Alarm reads as 0.
                            int alarm = obj.optInt("Alarm", 0);
                            Date reg_date = null;

                            if (!obj.isNull("regDate")) {
                                try {
                                    String d = obj.optString("regDate");
                                    // Only the date is parsed, so the time is local midnight of
                                    // that day; when parsing fails, reg_date stays null and only
                                    // Alarm can set the tag.
                                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    reg_date = sdFormat.parse(d);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Marked as updated when the alarm says so or within 48 hours of registration
                            boolean exist_up_tag = false;
                            if (alarm == 2 || alarm == 3) {
                                exist_up_tag = true;
                            } else {
                                if (reg_date != null) {
                                    Calendar rightNow = Calendar.getInstance();

                                    Calendar expireCalendar = Calendar.getInstance();
                                    expireCalendar.setTime(reg_date);
                                    expireCalendar.add(Calendar.HOUR_OF_DAY, 48);

                                    Calendar regCalendar = Calendar.getInstance();
                                    regCalendar.setTime(reg_date);
                                    // The window includes both ends, from regDate's midnight up to
                                    // 48 hours later; 30 hours after that midnight sets the tag,
                                    // while 49 hours after, or any time before it, does not.
                                    if (expireCalendar.compareTo(rightNow) >= 0 && (rightNow.compareTo(regCalendar) >= 0)) {
                                        exist_up_tag = true;
                                    }

                                }
                            }

                            bannerItem.upContent = exist_up_tag;
                        }
                    } catch (JSONException e) {
                        ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int homeType, String url, String s) {
                // Shows the URL, plus the response text when there is one, except when homeType is
                // 37.
                if (homeType != 37) {
                    String errorMsg = (s != null) ? url + "\n" + s : url;
                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "\uc5d0\ub7ec", errorMsg);
                }
            }
        });
        // The request runs on its own thread; the cover and the progress bar are shown right after
        // it starts, and the callbacks hide them again.
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    // Loads the novel banner, then the novel list
    void doLoadNovelBannerContents(final Context context) {
        // Returning early while today_image is null keeps this from running before onCreateView
        // assigns the banner view or after onDestroyView clears it; that is why onCreateView calls
        // it last.
        if (today_image == null) return;

        bannerItem = null;

        String isAdult = "false";

        boolean use_cipher = true;
        // Unlike doLoadContents, this request sends no updateDay.
        D2Thread apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/Banner/NovelSubBanner", true);
        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("isAdult", isAdult);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String error) {
                // As in doLoadContents, a network-check callback retries at once.
                doLoadNovelBannerContents(context);
            }

            @Override
            public void onComplete(boolean exception, String errorMessage) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                // Each banner attempt, successful or not, ends by loading the list, so a tab click
                // refreshes both.
                doLoadContents2(context);

                if (today_image != null) {
                    setupBanner();
                }

                if (exception) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
                }
            }

            @Override
            public void onSuccess(int homeType, String url, String s, HttpResponse response) {
                D2Util.debug("\uc18c\uc124\ubc30\ub1080");

                if (s != null) {
                    ImageView today_image = NovelListFragment.this.today_image;
                    try {
                        if (today_image != null) {
                            // The body must be a JSON array of banners; anything else throws
                            // JSONException, which is reported below and leaves bannerItem null.
                            JSONArray arr = new JSONArray(s);


                            if (arr != null) {
                                // Index of the best banner found so far.
                                int temp = 0;

                                // Pick the banner with the highest display order, ties broken at random
                                for (int i = 0; i < arr.length(); i++) {

                                    JSONObject tmp_obj = arr.getJSONObject(i);
                                    D2Util.debug("\uc18c\uc124\ubc30\ub1081"+tmp_obj);

                                    // Example with DISPLAYORDER values [2, 5, 5]: index 0 is taken
                                    // first, index 1 replaces it because 5 > 2, and at index 2 the
                                    // tie is settled by a random boolean. A missing DISPLAYORDER
                                    // counts as 0.
                                    if(i>0){
                                        JSONObject tmp_obj2 = arr.getJSONObject(temp);
                                        if (tmp_obj.optInt("DISPLAYORDER", 0) > tmp_obj2.optInt("DISPLAYORDER", 0)) {
                                            temp = i;
                                        } else if (tmp_obj.optInt("DISPLAYORDER", 0) == tmp_obj2.optInt("DISPLAYORDER", 0)) {

                                            Random rand = new Random();
                                            D2Util.debug("\ub79c\ub364"+rand.nextBoolean());
                                            if (rand.nextBoolean()) temp = i;
                                        }
                                    }else{
                                        temp = i;
                                    }

                                }

                                // For an empty array the loop does not run, temp stays 0, and
                                // getJSONObject(0) throws JSONException; the catch then shows an
                                // alert and bannerItem stays null.
                                JSONObject obj = arr.getJSONObject(temp);

                                bannerItem = new BannerItem();
                                if (!obj.isNull("linkUrl")) {
                                    bannerItem.url = obj.optString("linkUrl");
                                }

                                // This endpoint gives the link target in LINK_OPTION1 and
                                // LINK_OPTION2, stored as index and option; both default to 0.
                                bannerItem.index = obj.optInt("LINK_OPTION1", 0);
                                bannerItem.option = obj.optInt("LINK_OPTION2", 0);

                                if (!obj.isNull("imagePath")) {
                                    bannerItem.imageUrl = obj.optString("imagePath");
                                }


                                D2Util.debug("\uc18c\uc124\ubc30\ub1082");


                            }

                            D2Util.debug("\uc18c\uc124\ubc30\ub1083");



                        }
                    } catch (JSONException e) {
                        ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            @Override
            public void onFail(int homeType, String url, String s) {
                // Also skips the alert once the fragment is detached and getActivity returns null.
                if (homeType != 37 && getActivity() != null) {
                    String errorMsg = (s != null) ? url + "\n" + s : url;
                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "\uc5d0\ub7ec", errorMsg);
                }
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }




    /**
     * Requests the novel list with the current tab's sort order; the onComplete of each banner
     * loader calls it.
     */
    void doLoadContents2(final Context context) {
        if (gridView == null) return;

                gridItems.clear();

        String isAdult = "false";

        int nSortBy;
        if (tab_check==true) {
            nSortBy = 0;
        }else{
            nSortBy = 3;
        }

        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList", true);
        apiThread.addParameter("comicsType", "3");

        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("isAdult", isAdult);

        // nSortBy2 is fixed at 1 for both tabs.
        apiThread.addParameter("nSortBy", Integer.toString(nSortBy));
        apiThread.addParameter("nSortBy2", "1");



        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String error) {

                // Unlike the banner loaders, a network failure here asks the user first and
                // retries only when the positive button is pressed. The dialog is built on the
                // context passed in, so that context must be an activity that is still showing.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("\uc54c\ub9bc");
                alert.setMessage("\ub124\ud2b8\uc6cc\ud06c \ud658\uacbd\uc774 \uc6d0\ud65c\ud558\uc9c0 \ubabb\ud569\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.");
                alert.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {

                    @Override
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

                // On success the adapter is notified, so the grid rebuilds from gridItems as
                // onSuccess filled it; on an exception only an alert is shown.
                if (!exception) {
                    if (toonGridAdapter != null) toonGridAdapter.notifyDataSetChanged();
                    if (gridView != null) {
                    }

                } else {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", errorMessage);
                }
            }

            @Override
            public void onSuccess(int homeType, String url, String s, HttpResponse response) {
                if (s != null) {
                    if (gridView != null) {
                try {
                    // The list is rebuilt from scratch on each response, so no items from the
                    // previous tab remain.
                    gridItems.clear();

                    JSONObject jsonObject = new JSONObject(s);
                    // A missing or non-array Contents makes getJSONArray throw JSONException,
                    // which the catch reports, and gridItems stays empty.
                    JSONArray array = jsonObject.getJSONArray("Contents");
                    if (array != null && !jsonObject.isNull("Contents")) {
                        for (int i = 0; i < array.length(); i++) {

                            JSONObject obj = array.getJSONObject(i);
                            // Each element is converted by D2Util.comicParse in response order,
                            // and that order becomes the grid order.
                            Comic comic = D2Util.comicParse(obj);
                            gridItems.add(comic);
                        }
                    }

                    // Resize the grid to fit all rows
                    calcuAndSetGridViewHeight();

                } catch (JSONException e) {
                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                }
                    }
                }
            }

            @Override
            public void onFail(int homeType, String url, String s) {
                if (homeType != 37) {
                    String errorMsg = (s != null) ? url + "\n" + s : url;
                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "\uc5d0\ub7ec", errorMsg);
                }
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }



    /**
     * Binds Comic items to grid cells. It keeps the list reference it was given, the fragment's
     * gridItems, so getCount follows that list directly, and getItemId returns the position.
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

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;

            try {
                // Sizing, tag creation and registration in imageViewList happen only when a new
                // cell is inflated; recycled cells keep all three.
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.update_grid_item, null);


                    int screenWidth = ((D2App) getActivity().getApplicationContext()).screenWidth;

                    int columnWidth;


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        columnWidth = ((GridView)parent).getColumnWidth();
                    } else {
                        // getColumnWidth is not available before API 16, so compute it
                        int lPad = ((GridView)parent).getPaddingLeft();
                        int rPad = ((GridView)parent).getPaddingRight();
                        int cols = ((GridView)parent).getNumColumns();
                        int width = ((GridView)parent).getWidth();
                        // Example: a grid 1080 pixels wide at 3 pixels per dp, with no padding and
                        // 3 columns, gives (1080 - 30) / 3 = 350.
                        columnWidth = (width - ((int) D2Util.dipToPixels(getActivity(), 5)*2) - lPad - rPad) /cols;
                    }

                    // The cell is the square image plus 50 dp for text, so at 350 pixels and 3
                    // pixels per dp it is 350 + 150 = 500 high.
                    int columnHeight = columnWidth + (int) D2Util.dipToPixels(getActivity(), 50);
                    view.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnHeight));

                    RelativeLayout image_container = (RelativeLayout) view.findViewById(R.id.image_container);
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(columnWidth, columnWidth);
                    image_container.setLayoutParams(linearParams);


                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

                    ImageViewTag tag = new ImageViewTag();
                    imageView.setTag(tag);
                    // The thumbnail's target size is square, matching the square image container.
                    tag.width = columnWidth;
                    tag.height = columnWidth;

                    // Registered so clearImage can stop this view's download and free its bitmap
                    // in onDestroyView.
                    imageViewList.add(imageView);
                }

                // Title
                TextView textView = (TextView) view.findViewById(R.id.Title);
                // The text fields are rebound on every call, recycled cells included.
                textView.setText(items.get(position).comicTitle);

                // Writer and artist
                TextView textView1 = (TextView) view.findViewById(R.id.Author);
                textView1.setText(items.get(position).writer + " | "+ items.get(position).artist);

                // Age rating tag for 15+ and 19+
                ImageView tag_age = (ImageView) view.findViewById(R.id.tag_age);
                // Age 19 or more shows the 19 image, 15 to 18 shows the 15 image, and below 15 the
                // tag is hidden; for example, age 17 shows tag_15_2.
                if(items.get(position).age>=15){
                    tag_age.setVisibility(View.VISIBLE);
                    if (items.get(position).age>=19) {
                        tag_age.setImageResource(R.drawable.tag_19_2);
                    }else{
                        tag_age.setImageResource(R.drawable.tag_15_2);
                    }
                }
                else {
                    tag_age.setVisibility(View.INVISIBLE);
                }

                ImageView tag_novel = (ImageView) view.findViewById(R.id.tag_novel);
                // Only items whose type is 3 show the novel tag.
                if(items.get(position).type==3) {
                    tag_novel.setVisibility(View.VISIBLE);
                }
                else {
                    tag_novel.setVisibility(View.INVISIBLE);
                }


                // Thumbnail, downloaded only when the URL changed
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

                // With a null thumbnailRank the image is left as it is, so a recycled cell keeps
                // its previous picture.
                if (items.get(position).thumbnailRank != null) {
                    String imageUrl = items.get(position).thumbnailRank;
                    ImageViewTag tag = (ImageViewTag) imageView.getTag();
                    // Comparing with the URL stored on the tag keeps a download from restarting
                    // when a cell is bound again to the same thumbnail, such as after
                    // notifyDataSetChanged.
                    if (!tag.getLoadUrl().equals(imageUrl)) {
                        tag.setLoadUrl(imageUrl);

                        imageView.setVisibility(View.INVISIBLE);
                        imageView.setAlpha(0.0f);
                        imageView.clearAnimation();
                        DownloadManager.doDownload(handler, imageUrl, imageView, true);
                    }
                }

            } catch (Exception e) {
                ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", e.getMessage());
            }

            return view;
        }
    }

    private class TabItemOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Each branch marks its own button on and the other off, sets tab_check, and reloads
            // the banner; the banner's onComplete then reloads the list with the new sort. Tapping
            // the tab that is already selected reloads too.
            switch (v.getId()) {
                case R.id.d9:{
                    TextView b9 = btnList2.get(0);

                    tab_check = true;
                    b9.setBackgroundResource(R.drawable.menu_btn_on);
                    TextView b10 = btnList2.get(1);
                    b10.setBackgroundResource(R.drawable.menu_btn_off);
                    doLoadNovelBannerContents(getActivity());


                    break;
                }
                case R.id.d10:{

                    TextView b10 = btnList2.get(1);
                    tab_check = false;
                    b10.setBackgroundResource(R.drawable.menu_btn_on);
                    TextView b9 = btnList2.get(0);
                    b9.setBackgroundResource(R.drawable.menu_btn_off);
                    doLoadNovelBannerContents(getActivity());
                    break;

                }

            }
        }
    }


    /**
     * Computes an explicit pixel height for the grid from the item count, so that every row fits
     * within that height.
     */
    void calcuAndSetGridViewHeight() {
        int columnWidth;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnWidth = ((GridView) gridView).getColumnWidth();
        } else {
            // getColumnWidth is not available before API 16, so compute it
            int lPad = ((GridView) gridView).getPaddingLeft();
            int rPad = ((GridView) gridView).getPaddingRight();
            int cols = ((GridView) gridView).getNumColumns();
            int width = ((GridView) gridView).getWidth();
            columnWidth = (width - ((int) D2Util.dipToPixels(getActivity(), 5) * 2) - lPad - rPad) / cols;
        }

        // Each row is the column width plus 50 dp of text and 5 dp of spacing; at 350 pixels and 3
        // pixels per dp that is 350 + 150 + 15 = 515.
        int columnHeight = columnWidth + (int) D2Util.dipToPixels(getActivity(), 50) + (int) D2Util.dipToPixels(getActivity(), 5);

        // Three columns per row
        int height = ((gridItems.size() + 2) / 3) * columnHeight + ((GridView) gridView).getPaddingTop() + ((GridView) gridView).getPaddingBottom();
        // (n + 2) / 3 rounds up, so 7 items give 3 rows, 6 give 2 and 0 give 0; one 5 dp spacing
        // is then subtracted. Example with 7 items, 515 per row and no padding: 3 × 515 - 15 =
        // 1530.
        height = height - (int) D2Util.dipToPixels(getActivity(), 5);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // The margins are 11 dp on each side and 12 dp at the top and bottom.
        linearParams.setMargins((int) D2Util.dipToPixels(getActivity(), 11), (int) D2Util.dipToPixels(getActivity(), 12), (int) D2Util.dipToPixels(getActivity(), 11), (int) D2Util.dipToPixels(getActivity(), 12));
        gridView.setLayoutParams(linearParams);

        // Scroll back to the top
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers the scroll until the current callback has returned, so it runs
                // after the height change has been requested.
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }


}
