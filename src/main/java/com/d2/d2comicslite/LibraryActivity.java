/*
 * Shows the user's library as a paged grid loaded from "/api/My". doLoadContent starts a
 * background GET with the category code, sort code, page number and a page size of 30. Its
 * listener appends parsed items to buyItems, refreshes the adapter, which shares that list, and
 * sets last_page when fewer than a full page arrives. Scrolling to the end loads the next page,
 * and changing either combo box stops any running request and restarts from page 1. A one-time
 * guide overlay is shown a second after creation, and the tracked cell bitmaps are recycled on
 * destroy.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryActivity extends Activity {
    /**
     * Becomes true once a response has been handled; infinite scrolling waits for it.
     */
    private boolean _loaded = false;
    /**
     * Category code sent as nCategory; 99 is the first combo entry.
     */
    int _filter1;
    /**
     * Sort code sent as nSortBy; 99 is the first combo entry.
     */
    int _filter2;
    ContentsFilter contentsFilter;
    /**
     * Made visible together with the progress bar while a request runs, and hidden in onComplete.
     */
    private ImageView _cover;

    private GridView gridView;
    private BuyGridAdapter buyGridAdapter;
    private List<BuyItem> buyItems;
    /**
     * Set once no further page should be requested: short page, totalCount of 30 or less, no
     * Contents, empty list, or any failure. Only a combo change clears it.
     */
    boolean last_page;
    /**
     * True from just before a request starts until its onComplete, so onScroll and the combo boxes
     * can tell a request is in flight.
     */
    private boolean progressAPI;
    TextView no_contents;


    /**
     * One-based page number sent as curPage.
     */
    int current_page;

    private ProgressBar progressBar;

    Context context;
    Handler handler;

    /**
     * Every newly inflated cell image view is added here so clearImage can recycle their bitmaps;
     * recycled cells are not added again.
     */
    private List<ImageView> imageViewList = new ArrayList();


    /**
     * Holds the most recently started request; each doLoadContent call replaces it.
     */
    private D2Thread apiThread = null;

    @Override
    public void finish() {
        // Asks the latest request thread to stop before the activity closes.
        if (apiThread != null) {
            apiThread.doStop();
        }

        super.finish();
        // Slides out in the opposite direction to the transition selectItem uses when opening a
        // detail screen.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    @Override
    public void onBackPressed() {
        if (apiThread != null) {
            apiThread.doStop();
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The request is stopped first; bitmaps are recycled after the platform teardown.
        if (apiThread != null) apiThread.doStop();
        super.onDestroy();
        clearImage();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an image cache the activity closes right away, before any view is set up, and
        // the zero transition replaces the slide set in finish().
        if (DownloadManager.getImageCache()==null) {
            finish();
            overridePendingTransition(0,0);
            return;
        }

        setContentView(R.layout.activity_library);

        context = this;
        handler = new Handler();

        buyItems = new ArrayList<BuyItem>();
        _loaded = false;

        // 닫기
        ImageView btnClose = (ImageView) findViewById(R.id.NaviBack);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        buyGridAdapter = new BuyGridAdapter(this, buyItems);

        _cover = (ImageView) findViewById(R.id.UserNotAction);
        _cover.setVisibility(View.INVISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        progressBar.setVisibility(View.INVISIBLE);

        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(buyGridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging only happens for a logged-in user.
                if (((D2App) getApplicationContext()).isLogined() == false) {
                    return;
                }

                // True once the last cell is on screen; e.g. first visible 24, visible count 6,
                // total 30 gives 30 >= 30. onScroll fires repeatedly, so progressAPI stops
                // duplicate requests.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    if (_loaded && !last_page && !progressAPI) {
                        // The page is advanced before the request so curPage names the new page.
                        current_page++;
                        doLoadContent();
                    }
                }
            }
        });

        // Maps combo index to category code: 0 to 99, 1 to 1, 2 to 3, 3 to 4.
        _filter1 = 99;
        {
            String arr[] = {"전 체", "만 화", "소 설", "단행본"};
            ComboBox combo = (ComboBox) findViewById(R.id.ComboBoxCategory);
            combo.setup(0, arr, new ComboBox.ComboBoxItemClickListener() {
                public void onItemClick(int index, String text) {
                    switch (index) {
                        case 0:
                            _filter1 = 99;
                            break;
                        case 1:
                            _filter1 = 1;
                            break;
                        case 2:
                            _filter1 = 3;
                            break;
                        case 3:
                            _filter1 = 4;
                            break;
                    }
                    D2Util.debug("=======카테고리 combo box========:" + index + " - " + text);

                    // A request already in flight is stopped before the list is cleared and
                    // reloaded.
                    if (progressAPI)
                        apiThread.doStop();

                    // Resets paging, empties the grid at once, then loads page 1 with the new
                    // filter.
                    current_page = 1;
                    last_page = false;
                    buyItems.clear();
                    buyGridAdapter.notifyDataSetChanged();
                    doLoadContent();
                }
            });
        }

        // Maps combo index to sort code: 0 to 99, 1 to 98, 2 to 95, 3 to 96.
        _filter2 = 99;
        {
            String arr[] = {"날짜(내림차순)", "날짜(오름차순)", "제목(내림차순)", "제목(오름차순)"};
            ComboBox combo = (ComboBox) findViewById(R.id.ComboBoxSort);
            combo.setup(0, arr, new ComboBox.ComboBoxItemClickListener() {
                public void onItemClick(int index, String text) {
                    switch (index) {
                        case 0:
                            _filter2 = 99;
                            break;
                        case 1:
                            _filter2 = 98;
                            break;
                        case 2:
                            _filter2 = 95;
                            break;
                        case 3:
                            _filter2 = 96;
                            break;
                    }
                    D2Util.debug("=======정렬 combo box========:" + index + " - " + text);

                    if (progressAPI)
                        apiThread.doStop();

                    current_page = 1;
                    last_page = false;
                    buyItems.clear();
                    buyGridAdapter.notifyDataSetChanged();
                    doLoadContent();
                }
            });
        }

        // The first load uses page 1 and the default codes 99 for both filters.
        current_page = 1;
        last_page = false;
        no_contents = (TextView) findViewById(R.id.NoContents);
        no_contents.setVisibility(View.INVISIBLE);
        doLoadContent();

        // The guide is shown one second after creation.
        handler.postDelayed(new Runnable() {
            public void run() {
                guide();
            }
        }, 1000);
    }

    RelativeLayout guideView;
    RelativeLayout main_container;
    boolean next_invisible_checked;

    /**
     * Shows the guide overlay when the "detail_guide_library" flag in the "Guide" preferences is
     * true, which is the default. The overlay is added to the main container and fades in over 500
     * ms. Closing it fades it out and saves the checkbox choice.
     */
    void guide() {
        SharedPreferences pref = getSharedPreferences("Guide", 0);
        boolean visible = pref.getBoolean("detail_guide_library", true);
        if (visible == true) {
            // The "hide next time" box starts checked, so closing without touching it hides the
            // guide from then on.
            next_invisible_checked = true;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            guideView = (RelativeLayout) inflater.inflate(R.layout.guide_library, null, false);

            ImageView btnCheck = (ImageView) guideView.findViewById(R.id.checkVisible);
            btnCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    next_invisible_checked = !next_invisible_checked;
                    ImageView btnCheck = (ImageView) guideView.findViewById(R.id.checkVisible);
                    if (next_invisible_checked)
                        btnCheck.setImageResource(R.drawable.checkboxon);
                    else
                        btnCheck.setImageResource(R.drawable.checkboxoff);
                }
            });

            ImageView btnClose = (ImageView) guideView.findViewById(R.id.btn_close_guide);
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Animation ani = new AlphaAnimation(1, 0);
                    ani.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            // Removal is posted to the handler rather than done inside the
                            // animation callback of the view being removed.
                            handler.post(new Runnable() {
                                public void run() {
                                    SharedPreferences pref = getSharedPreferences("Guide", 0);
                                    SharedPreferences.Editor edit = pref.edit();
                                    // A checked box stores false, meaning the guide will not show
                                    // again; an unchecked box stores true.
                                    if (next_invisible_checked)
                                        edit.putBoolean("detail_guide_library", false);
                                    else
                                        edit.putBoolean("detail_guide_library", true);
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

            main_container = (RelativeLayout) findViewById(R.id.main);
            main_container.addView(guideView);

            final Animation ani = new AlphaAnimation(0, 1);
            ani.setDuration(500);
            guideView.startAnimation(ani);
        }
    }

    /**
     * For each tracked image view, the bitmap is first detached from the view and then recycled,
     * so the view never draws a recycled bitmap.
     */
    void clearImage() {
        D2Util.debug("LibraryActivity - clearImage");
        for (int i = 0; i < imageViewList.size(); i++) {
            final ImageView imageView = imageViewList.get(i);
            final Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                imageView.setImageBitmap(null);
                Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                if (bmp != null) {

                    bmp.recycle();

                }
                D2Util.debug("LibraryActivity : bitmap release");
            }
        }
    }

    /**
     * Records the chosen item's index app-wide in contentId and also passes it, with its type, as
     * extras to DetailActivity.
     */
    void selectItem(int position) {
        final BuyItem item = buyItems.get(position);
        ((D2App) getApplicationContext()).contentId = item.index;

        Intent intent = new Intent(this, DetailActivity.class);
        Bundle b = new Bundle();
        b.putInt("contentId", item.index);
        b.putInt("contentsType", item.type);
        intent.putExtras(b);
        startActivity(intent);
        overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
    }


    void doLoadContent() {
        // A new request object is built on each call with the current filters and page, so
        // repeated calls never reuse an old thread.
        apiThread = new D2Thread(context, handler, true, D2Thread.HttpMethod.GET, "/api/My", true);
        apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        apiThread.addParameter("nCategory", Integer.toString(_filter1));
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.addParameter("nSortBy", Integer.toString(_filter2));

        apiThread.addParameter("curPage", Integer.toString(current_page));
        // Page size 30 matches the 30-item checks in onSuccess that decide last_page.
        apiThread.addParameter("pageSize", Integer.toString(30));

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            // Shows a network notice whose confirm button retries with the same page and filters.
            public void onNetworkCheck(String returnBody) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        dialog.dismiss();
                        doLoadContent();
                    }
                });
                alert.show();
            }

            // Clears the in-flight flag and loading cover. On success, an empty list after the
            // refresh shows the no-contents label and stops paging.
            public void onComplete(boolean isException, String exception) {
                progressAPI = false;
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                if (isException == false) {
                    _loaded = true;
                    buyGridAdapter.notifyDataSetChanged();

                    if (buyItems.size() == 0) {
                        no_contents.setVisibility(View.VISIBLE);
                        last_page = true;
                    }
                } else {
                    ((D2App) getApplicationContext()).showAlert(
                            context, "Exception", exception);
                }
            }

            // Does nothing when the body is null. Otherwise each entry in Contents becomes a
            // BuyItem appended to buyItems, and the grid refresh happens in onComplete.
            public void onSuccess(int code, String ret, String returnBody, HttpResponse response) {
                if (returnBody != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(returnBody);

                        int totalCount = jsonObject.optInt("totalCount", 0);
                        // A total of 30 or less fits on the first page, so no further page is
                        // requested.
                        if (totalCount <= 30) {
                            last_page = true;
                        }

                        // getJSONArray throws JSONException when Contents is missing or not an
                        // array; the catch below shows it as an alert.
                        JSONArray jsonArray = jsonObject.getJSONArray("Contents");
                        if (jsonArray != null && jsonObject.isNull("Contents") == false) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                BuyItem item = new BuyItem();
                                item.index = object.optInt("comicsIdx", 0);
                                item.type = object.optInt("comicsType", 0);
                                if (object.isNull("Title") == false)
                                    item.itemTitle = object.optString("Title");
                                if (object.isNull("thumbnailPath") == false)
                                    item.thumbnail = object.optString("thumbnailPath");
                                // Falls back to the small thumbnail, which may itself be null; the
                                // adapter then shows no image.
                                if (object.isNull("thumbnailPathB") == false)
                                    item.thumbnailB = object.optString("thumbnailPathB");
                                else
                                    item.thumbnailB = item.thumbnail;
                                item.worldFlag = object.optBoolean("WorldFlag", false);
                                buyItems.add(item);
                            }
                        } else {
                            last_page = true;
                        }

                        // A short page ends paging; e.g. totalCount 45 gives 30 items on page 1
                        // and 15 on page 2, and 15 < 30 sets last_page.
                        if (jsonArray != null && jsonArray.length() < 30) {
                            D2Util.debug("마지막 페이지가 로드 되었다.!!!!!!!!!!!!!!!!!!!!!!");
                            last_page = true;
                        }

                        _loaded = true;
                        no_contents.setVisibility(View.INVISIBLE);

                    } catch (JSONException e) {
                        ((D2App) getApplicationContext()).showAlert(context, "json Exception", e.toString());
                    }
                }
            }

            // Any failure stops paging. Code 37 shows the empty label, 38 and 11 close the
            // activity, and other codes show ret plus message in an alert.
            public void onFail(int failCode, String ret, String message) {
                last_page = true;

                if (failCode == 37) {
                    no_contents.setVisibility(View.VISIBLE);
                } else if (failCode == 38) {
                    finish();
                } else if (failCode == 11) {
                    finish();
                } else {
                    String ex = "";
                    if (message != null) ex = ret + "\n" + message;
                    else ex = ret;

                    ((D2App) getApplicationContext()).showAlert(context, "에러", ex);
                }
            }
        });
        // Set before the thread starts so onScroll already sees a request in flight.
        progressAPI = true;
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * One library entry parsed from the response; the defaults are index -1, type 1 and a
     * placeholder title.
     */
    class BuyItem {
        public int index;
        public int type;
        public String itemTitle;
        public String thumbnail;
        public String thumbnailB;
        public boolean worldFlag;

        public BuyItem() {
            this.index = -1;
            this.type = 1;
            this.itemTitle = "작품명";
            this.thumbnail = null;
            this.thumbnailB = null;
            this.worldFlag = false;
        }
    }

    /**
     * Backed by the same list object as buyItems, so notifyDataSetChanged is enough to show
     * appended or cleared items.
     */
    private class BuyGridAdapter extends BaseAdapter {
        private Context context;
        private List<BuyItem> items;

        public BuyGridAdapter(Context context, List<BuyItem> items) {
            this.context = context;
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new cell is inflated only when no recycled view is given. Its image view gets an
         * ImageViewTag with a 70 by 102 dp target size and is tracked in imageViewList.
         */
        public View getView(int position, View convertView, final ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.grid_item_buy_library, null);

                int colWidth = 0;
                if (Build.VERSION.SDK_INT >= 16)
                    colWidth = ((GridView) parent).getColumnWidth();
                else {
                    int lPad = ((GridView) parent).getPaddingLeft();
                    int rPad = ((GridView) parent).getPaddingRight();
                    int cols = ((GridView) parent).getNumColumns();
                    int w = ((GridView) parent).getWidth();
                    colWidth = (w - lPad - rPad) / cols;
                }

                ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
                ImageViewTag target = new ImageViewTag();
                imageView.setTag(target);

                target.width = (int) D2Util.dipToPixels(context, 70);
                target.height = (int) D2Util.dipToPixels(context, 102);

                imageViewList.add(imageView);
            }

            TextView textD2 = (TextView)v.findViewById(R.id.Title);
            String conv = items.get(position).itemTitle;
            // Titles longer than 118 characters become the first 115 plus "...", so a
            // 200-character title is shown as 118 characters.
            if (items.get(position).itemTitle.length() > 118) {
                conv = items.get(position).itemTitle.substring(0,115);
                conv += "...";
            }

            textD2.setText(conv);

            ImageView tagWorld = (ImageView)v.findViewById(R.id.tagWorld);
            if (items.get(position).worldFlag)
                tagWorld.setVisibility(View.VISIBLE);
            else
                tagWorld.setVisibility(View.INVISIBLE);

            ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
            // The cell is hidden and its old bitmap detached and recycled before DownloadManager
            // loads the new URL into it.
            if (items.get(position).thumbnailB != null) {
                final String loadingUrl = items.get(position).thumbnailB;
                final ImageViewTag tag = (ImageViewTag)imageView.getTag();
                tag.setLoadUrl(loadingUrl);

                imageView.setVisibility(View.INVISIBLE);
                final Drawable drawable = imageView.getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    imageView.setImageBitmap(null);
                    Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }

                DownloadManager.doDownload(handler, loadingUrl, imageView, true);
            } else {
                ((ImageViewTag)imageView.getTag()).setLoadUrl("");
                imageView.setImageBitmap(null);
                imageView.setVisibility(View.INVISIBLE);
            }
            return v;
        }
    }
}
