/*
 * Shows a ranking screen with three parts: a top-ten block in SubRankLayout, an expandable
 * three-column grid of the entries after the tenth, and a horizontal carousel of rank categories
 * fetched from the server. onCreateView wires the tab bar, the more button and the grid, then
 * starts two D2Thread requests. doLoadContents fills rankItems and gridItems from one ranking
 * list. doLoadRankDataContents fills rankTypes, builds the carousel and reloads the list for the
 * category in slot 1. Tab clicks, the more button and carousel selection all end in
 * doLoadContents, while cur_tab holds the listMode in use and expend tracks whether the grid is
 * open. onDestroyView stops the requests and the timer and nulls the views that the later
 * callbacks test before touching the layout.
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
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.d2.d2comicslite.carousellayoutmanager.CarouselLayoutManager;
import com.d2.d2comicslite.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.d2.d2comicslite.carousellayoutmanager.CenterScrollListener;
import com.d2.d2comicslite.carousellayoutmanager.DefaultChildSelectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankFragment extends Fragment {
    /**
     * The ranking-list request; doLoadContents stops any previous one before replacing it, and its
     * onComplete sets this back to null.
     */
    private D2Thread apiThread = null;
    /**
     * The category request; it is kept here only so onDestroyView can stop it, because
     * doLoadRankDataContents builds it in a local variable.
     */
    private D2Thread rankDataThread = null;

    ToonGridAdapter toonGridAdapter = null;
    /**
     * Every thumbnail ImageView inflated by ToonGridAdapter, so clearImage can interrupt its
     * download and recycle its bitmap.
     */
    List<ImageView> imageViewList = new ArrayList<ImageView>();

    /**
     * Shown together with progressBar when a request starts; hidden by the list request's
     * onComplete and by the category request's onComplete when it has no error.
     */
    ImageView _cover;
    ProgressBar progressBar;

    /**
     * True while the grid is sized open by the more button; a tab or carousel change sets it back
     * to false and shrinks the grid to height 0.
     */
    boolean expend;
    ScrollView scrollView;
    SubRankLayout rankLayout;
    GridView gridView;
    RankTab rankTab;
    TextView btn_text;
    ImageView btn_arrow;
    View btn_more;

    /**
     * Holds the listMode sent to the server, not the tab position: positions 0 and 1 pass through,
     * higher ones are shifted up by one, so the value 2 is never produced.
     */
    int cur_tab = 1;

    /**
     * Keyed by the server's pos field, read as 1-based, with a category code from 1 to 8 as the
     * value. The map given to newInstance is this same object, which doLoadRankDataContents clears
     * and refills.
     */
    HashMap<Integer,Integer> rankTypes = new HashMap<>();

    /**
     * Hands the map to the fragment through a field rather than a Bundle, and sets the handler and
     * both lists directly.
     */
    public static RankFragment newInstance(HashMap<Integer,Integer> rankTypes) {
        RankFragment pageFragment = new RankFragment();
        pageFragment.rankTypes = rankTypes;
        pageFragment.handler = new Handler();
        pageFragment.gridItems = new ArrayList<Comic>();
        pageFragment.rankItems = new ArrayList<Comic>();
        return pageFragment;
    }

    /**
     * Makes loadrank skip its first call; see loadrank.
     */
    boolean check = false;
    Handler handler = new Handler();

    /**
     * gridItems is the same list object the grid adapter reads, so clearing or filling it here
     * changes what the grid shows at its next refresh; rankItems holds the first ten entries of a
     * response for rankLayout.
     */
    List<Comic> gridItems = new ArrayList<Comic>();
    List<Comic> rankItems = new ArrayList<Comic>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank, container, false);

        // The cover and spinner start hidden; doLoadContents shows them as soon as it starts a
        // request.
        _cover = view.findViewById(R.id.UserNotAction);
        _cover.setVisibility(View.INVISIBLE);

        progressBar = view.findViewById(R.id.loading);
        progressBar.setVisibility(View.INVISIBLE);

        ImageView backButton = view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onBackPressed();
            }
        });

        ImageView searchButton = view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), SearchActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
            }
        });

        scrollView = view.findViewById(R.id.scrollView);

        // The grid starts collapsed; MoreOnClickListener opens it.
        expend = false;
        btn_more = view.findViewById(R.id.btn_etc);
        btn_more.setOnClickListener(new RankFragment.MoreOnClickListener());
        btn_text = view.findViewById(R.id.btn_text);
        btn_arrow = view.findViewById(R.id.btn_arrow);

        // The adapter gets gridItems itself, not a copy, so doLoadContents fills the grid's data
        // without handing the list over again.
        toonGridAdapter = new ToonGridAdapter(getActivity(), gridItems);
        gridView = view.findViewById(R.id.gridView);
        gridView.setAdapter(toonGridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectGridItem(position);
            }
        });

        rankTab = view.findViewById(R.id.rank_tab);
        rankTab.setTabClickListener(new RankTab.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                // Maps tab position to listMode: 0 and 1 stay the same, tab 2 sends 3 and tab 3
                // sends 4.
                cur_tab = position;
                if(position>=2)
                    cur_tab = position+1;
                else if(position==3)
                    cur_tab = 4;

                // rankLayout gets the raw tab position, while the request gets the shifted
                // listMode.
                rankLayout.setupTab(position);
                doLoadContents(getActivity(), cur_tab, true);

                // Collapses an open grid: height 0 leaves only the 45dp bottom margin, and the
                // more button gets back its expand listener, label and arrow.
                if(expend) {
                    expend = false;
                    RelativeLayout.LayoutParams linearParams =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                    linearParams.setMargins(0, 0, 0, (int)D2Util.dipToPixels(getActivity(), 45.f));
                    gridView.setLayoutParams(linearParams);

                    btn_more.setOnClickListener(new RankFragment.MoreOnClickListener());
                    btn_text.setText("더보기");
                    btn_arrow.setImageResource(R.drawable.sub_btn_more);
                }
            }
        });

        rankLayout = view.findViewById(R.id.rank_layout);
        rankLayout.setRankOnClickListener(new SubRankLayout.RankOnClickListener() {
            @Override
            public void onClickRankLayout(int position) {
                // Taps are ignored while rankItems is empty, which is the case from the clear in
                // doLoadContents until its response is parsed.
                if(rankItems.size() > 0) {
                    selectItem(position);
                }
            }
        });
        rankLayout.setup();

        // 1등 작품 큰그림 사이즈
        ImageView a_rank_img01 = view.findViewById(R.id.a_rank_img01);
        // The first-place image is the screen width minus 11dp on each side, and its height is
        // that width times the fixed ratio. At 1080px and density 3 this gives a width of 1014 and
        // a height of 593.
        int _width = ((D2App) getActivity().getApplicationContext()).screenWidth - (int)D2Util.dipToPixels(getActivity(), 11.f)*2;
        float ratio = 0.5850746f;
        int _height = (int)(_width*ratio);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, _height);
        a_rank_img01.setLayoutParams(relativeParams);

        // Selects tab 1 and loads its list at once, without waiting for the category request,
        // which may later reload it for slot 1.
        rankTab.selectTab(cur_tab);
        rankLayout.setupTab(cur_tab);
        doLoadContents(getActivity(), cur_tab, true);

        // The code sets no layout manager or adapter on the carousel until the category request
        // succeeds.
        recyclerView = view.findViewById(R.id.recyclerView);
        doLoadRankDataContents(getActivity());

        return view;
    }

    /**
     * For each registered thumbnail, interrupts the download thread kept in its ImageViewTag, then
     * detaches and recycles the bitmap.
     */
    void clearImage() {
        D2Util.debug("UpdateFragment - clearImage");
        for (int i=0; i<imageViewList.size(); i++) {
            ImageView imageView = imageViewList.get(i);

            ImageViewTag imageViewTag = (ImageViewTag)imageView.getTag();
            if (imageViewTag != null) {
                Thread thread = imageViewTag.getThread();
                if (thread != null) {
                    thread.interrupt();
                }
            }

            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    // The view is cleared before the bitmap is recycled, so this view is not left
                    // drawing a recycled bitmap.
                    imageView.setImageBitmap(null);

                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                    D2Util.debug("UpdateFragment : bitmap release");
                }
            }
        }
    }

    /**
     * Stops both requests and the debounce timer first. It then nulls the grid, its adapter and
     * rankLayout, which doLoadContents, its callbacks and loadrank's posted task test so that late
     * work returns early.
     */
    @Override
    public void onDestroyView() {
        if (apiThread != null) {
            if (apiThread.isAlive() == true)
                apiThread.interrupt();
            apiThread.doStop();
            apiThread = null;
        }
        if (rankDataThread != null) {
            if (rankDataThread.isAlive() == true)
                rankDataThread.interrupt();
            rankDataThread.doStop();
            rankDataThread = null;
        }
        if (rankTimer != null) {
            rankTimer.cancel();
            rankTimer = null;
        }

        // Thumbnails are released before the list is emptied, because clearImage walks
        // imageViewList.
        clearImage();
        imageViewList.clear();

        toonGridAdapter = null;
        gridView.setAdapter(null);
        gridView = null;

        rankLayout = null;

        super.onDestroyView();
        System.gc();
        D2Util.debug("UpdateFragment - onDestroyView");
    }


    /**
     * Opens DetailActivity for the ranked entry at position, passing its index both on
     * D2App.contentId and as the contentId extra. Any exception is swallowed so the tap does
     * nothing, for example a position past the end after a reload cleared the list.
     */
    private void selectItem(int position) {
        try {
            Comic item = rankItems.get(position);
            ((D2App) getActivity().getApplicationContext()).contentId = item.index;
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            Bundle b = new Bundle();
            b.putInt("contentId", item.index);
            intent.putExtras(b);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
        } catch (Exception e) {
        }
    }

    /**
     * Same as selectItem but reads gridItems, whose index 0 is the eleventh entry of the response.
     */
    private void selectGridItem(int position) {
        try {
            Comic item = gridItems.get(position);
            ((D2App) getActivity().getApplicationContext()).contentId = item.index;
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            Bundle b = new Bundle();
            b.putInt("contentId", item.index);
            intent.putExtras(b);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
        } catch (Exception e) {
        }
    }


    /**
     * Loads one ranking list for listMode index; limit only decides whether onComplete also
     * resizes and refreshes the grid.
     */
    void doLoadContents(final Context context, final int index, final boolean limit) {
        // Returns once the view has been destroyed, since onDestroyView nulls both fields.
        if(rankLayout == null)
            return;
        if(gridView == null)
            return;

        // Stops and drops any running request before a new one starts, so apiThread refers only to
        // the latest.
        if (apiThread != null) {
            if (apiThread.isAlive() == true) {
                apiThread.interrupt();
            }

            apiThread.doStop();
            apiThread = null;
        }

        // Both lists are cleared before the request; rankLayout and the grid are refreshed only in
        // onComplete.
        rankItems.clear();
        gridItems.clear();

        String isAdult = "false";
        //request parameter
        String limitCount = "false";
        if(limit == true)
            limitCount = "false";

        boolean use_cipher = true;
        apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/ComicsRankList", true);
        apiThread.addParameter("listMode", ""+index);
        apiThread.addParameter("requestType", ((D2App) getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("isAdult", isAdult);
        apiThread.addParameter("limitCount", limitCount);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            public void onNetworkCheck(String description) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                final String msg = "네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.";
                alert.setMessage(msg);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Retries with the same listMode and limit after the user confirms the
                        // dialog.
                        doLoadContents(context, index, limit);
                    }
                });
                alert.show();
            }

            public void onComplete(boolean bError, String message) {
                // Clearing the field here means a later doLoadContents finds nothing to stop.
                apiThread = null;
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);

                // rankLayout is rebuilt from rankItems after every successful load. The grid is
                // resized and refreshed only for an unlimited load, which only the more button
                // asks for.
                if (bError == false) {
                    if(rankLayout != null) {
                        rankLayout.setup(handler, rankItems);
                    }
                    if(limit == false) {
                        if(gridView != null) {
                            calcuAndSetGridViewHeight();
                            if (toonGridAdapter != null)
                                toonGridAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            public void onSuccess(int resultCode, String description, String responseData, HttpResponse response) {
                if (responseData != null) {
                    try {
                        // Drops the response if the view was destroyed while waiting for it.
                        if(gridView == null)
                            return;

                        JSONObject jsonObject = new JSONObject(responseData);

                        if (jsonObject.isNull("Contents") == false) {
                            JSONArray contentsArray = jsonObject.getJSONArray("Contents");
                            // Entries 0 to 9 go to rankItems and the rest go to gridItems. With 25
                            // entries, rankItems gets 10 and gridItems gets 15; with 6 entries,
                            // gridItems stays empty.
                            for(int i=0; i<contentsArray.length() && i<=9; i++) {
                                JSONObject object = contentsArray.getJSONObject(i);

                                Comic item = D2Util.comicParse(object);
                                D2Util.debug(item.comicTitle + "");

                                rankItems.add(item);
                            }
                            for(int i=10; i<contentsArray.length(); i++) {
                                JSONObject object = contentsArray.getJSONObject(i);

                                Comic item = D2Util.comicParse(object);
                                D2Util.debug(item.comicTitle + "");

                                gridItems.add(item);
                            }
                        }

                    } catch (JSONException e) {
                        ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            public void onFail(int resultCode, String description, String responseData) {
                // Result code 37 gets no alert; every other failure shows the description, plus
                // the response body when there is one.
                if (resultCode != 37) {
                    String message;
                    if (responseData != null)
                        message = description + "\n" + responseData;
                    else
                        message = description;
                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "에러", message);

                }
            }
        });
        apiThread.start();

        // Shown after start and hidden again by onComplete.
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes the grid to the full height of all its rows, so every cell is laid out inside the
     * ScrollView, and keeps the current scroll position across the resize.
     */
    void calcuAndSetGridViewHeight() {
        int columnWidth = 0;

        // getColumnWidth needs API 16. Older devices derive the column width from the grid width
        // minus two 5dp gaps and both paddings, divided by the column count.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnWidth = gridView.getColumnWidth();
        } else {
            int lPad = gridView.getPaddingLeft();
            int rPad = gridView.getPaddingRight();
            int horizontalSpace = (int)D2Util.dipToPixels(getActivity(), 5);
            int cols = gridView.getNumColumns();
            int wid = gridView.getWidth();
            columnWidth = ((wid-(horizontalSpace*2))-lPad-rPad)/cols;
        }
        // 정방향. 셀 높이에 세로 간격을 포함한다.
        int columnHeight = columnWidth + (int)D2Util.dipToPixels(getActivity(), 50) + (int)D2Util.dipToPixels(getActivity(), 5);
        // columnHeight above is the square image, plus 50dp of text, plus one 5dp row gap.
        int verticalSpacing = (int)D2Util.dipToPixels(getActivity(), 5);

        // 화면의 모든 그리드 영역을 채우고 있는 셀의 개수를 계산한다.
        int count = gridItems.size();

        // 3열 기준 줄 수 (올림)
        int itemLineCount = (count+2)/3;

        // The line count assumes 3 columns, rounded up. Example: 7 items with a column width of
        // 300px at density 2 give a columnHeight of 300+100+10 = 410 and three lines. The height
        // is then 3*410 plus both paddings, minus 10, which removes the gap counted under the last
        // row.
        int height = itemLineCount*columnHeight+gridView.getPaddingTop()+gridView.getPaddingBottom();

        height -= verticalSpacing;

        D2Util.debug("count:" + count);
        D2Util.debug("columnHeight:" + columnHeight);
        D2Util.debug("height:" + height);

        /* 스크롤뷰 안에 그리드가 다 찾다면, 보이는 화면이 height 값임
           이 높이를 scrollview에서 스크롤한 y값을 가지고 있어야함. */
        final int pos = scrollView.getScrollY();

        // Uses the same 45dp bottom margin as the collapsed layout, so only the height changes.
        RelativeLayout.LayoutParams linearParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        linearParams.setMargins(0, 0, 0, (int)D2Util.dipToPixels(getActivity(), 45.f));
        gridView.setLayoutParams(linearParams);

        /* 조절한 뒤에 기존의 y 값을 넣음으로써 쿠션없이 자연스럽게 조절되게 함. */
        scrollView.post(new Runnable() {
            public void run() {
                // Posted so the scroll is restored after the new height is laid out; pos was read
                // before the height changed.
                scrollView.smoothScrollTo(0, pos);
            }
        });
    }



    /**
     * Opens the grid: it relabels the button, swaps in a listener that only scrolls to the top,
     * and reloads the current listMode with limit false so onComplete sizes the grid. A tab or
     * carousel change later restores this listener.
     */
    private class MoreOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            expend = true;
            btn_text.setText("맨위로");
            btn_arrow.setImageResource(R.drawable.sub_btn_up);
            // While the grid is open, the more button only scrolls back to the top and loads
            // nothing.
            btn_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scrollView.smoothScrollTo(0, 0);
                }
            });

            doLoadContents(getActivity(), cur_tab, false);
        }
    }

    /**
     * Adapter over the shared gridItems list. Cells are sized and tagged once, when first
     * inflated, and recycled views keep that size and their ImageViewTag.
     */
    private class ToonGridAdapter extends BaseAdapter {
        private Context mContext;
        private List<Comic> items;

        public ToonGridAdapter(Context context, List<Comic> _items) {
            mContext      = context;
            items = _items;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            try {
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.update_grid_item, null);

                    int screenWidth = ((D2App) getActivity().getApplicationContext()).screenWidth;

                    // Done only for newly inflated cells: the column width is found the same way
                    // as in calcuAndSetGridViewHeight.
                    int columnWidth = 0;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        columnWidth = ((GridView) parent).getColumnWidth();
                    } else {
                        int lPad = ((GridView) parent).getPaddingLeft();
                        int rPad = ((GridView) parent).getPaddingRight();
                        int horizontalSpace = (int)D2Util.dipToPixels(getActivity(), 5);
                        int cols = ((GridView) parent).getNumColumns();
                        int wid = ((GridView) parent).getWidth();
                        columnWidth = ((wid-(horizontalSpace*2))-lPad-rPad)/cols;
                    }


                    // A cell is the column width plus 50dp of text, with a square image area. No
                    // 5dp is added here, unlike calcuAndSetGridViewHeight, where that 5dp stands
                    // for the row gap.
                    int columnHeight = columnWidth + (int)D2Util.dipToPixels(getActivity(), 50);
                    v.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnHeight));

                    RelativeLayout image_container = v.findViewById(R.id.image_container);
                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(columnWidth, columnWidth);
                    image_container.setLayoutParams(containerParams);

                    ImageView imageView = v.findViewById(R.id.imageView);
                    ImageViewTag imageViewTag = new ImageViewTag();
                    imageView.setTag(imageViewTag);

                    imageViewTag.width =columnWidth;
                    imageViewTag.height= columnWidth;

                    // Only inflation adds entries, so the list grows with the number of cells
                    // created, not with the positions shown.
                    imageViewList.add(imageView);
                }

                TextView titleView = v.findViewById(R.id.Title);
                titleView.setText(items.get(position).comicTitle);

                TextView writerView = v.findViewById(R.id.Author);
                writerView.setText(items.get(position).writer + " | " + items.get(position).artist);


                //15세 아이콘
                ImageView c_tag_15 = v.findViewById(R.id.tag_age);
                // Age 19 and up shows the 19 badge, 15 to 18 the 15 badge, and below 15 no badge.
                if(items.get(position).age >= 15) {
                    c_tag_15.setVisibility(View.VISIBLE);
                    if(items.get(position).age >= 19) {
                        c_tag_15.setImageResource(R.drawable.tag_19_2);
                    }
                    else {
                        c_tag_15.setImageResource(R.drawable.tag_15_2);
                    }
                }
                else {
                    c_tag_15.setVisibility(View.INVISIBLE);
                }

                //novel 아이콘
                ImageView tag_novel = v.findViewById(R.id.tag_novel);
                // Type 3 shows the novel tag; every other type hides it.
                if(items.get(position).type == 3) {
                    tag_novel.setVisibility(View.VISIBLE);
                }
                else {
                    tag_novel.setVisibility(View.INVISIBLE);
                }



                ImageView imageView = v.findViewById(R.id.imageView);
                // A recycled view keeps its tag's last URL, so a download starts only when the URL
                // differs, and the image is hidden and made transparent first. A null
                // thumbnailRank leaves whatever image the recycled view already had.
                if(items.get(position).thumbnailRank != null) {
                    String imageUrl = items.get(position).thumbnailRank;

                    ImageViewTag imageViewTag = (ImageViewTag) imageView.getTag();
                    String loadUrl = imageViewTag.getLoadUrl();

                    if (loadUrl.equals(imageUrl) == false) {
                        imageViewTag.setLoadUrl(imageUrl);

                        imageView.setVisibility(View.INVISIBLE);
                        imageView.setAlpha(0.f);
                        imageView.clearAnimation();

                        DownloadManager.doDownload(handler, imageUrl, imageView, true);
                    }
                }
            }
            catch (Exception e) {
                ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", e.getMessage());
            }

            return v;
        }
    }


    //recyclerview
    RecyclerView recyclerView;
    /**
     * Built in the category request's onComplete; they stay null if that request fails or returns
     * no entries.
     */
    CarouselLayoutManager layoutManager;
    TestAdapter adapter;
    /**
     * Debounce timer for carousel-driven loads; loadrank replaces it and onDestroyView cancels it.
     */
    Timer rankTimer;


    /**
     * Wires the carousel: it zooms after layout, centres on scroll, and registers a center-item
     * click listener that does nothing. Its selection listener highlights the centered cell and
     * hands that cell's category to loadrank.
     */
    private void initRecyclerView(RecyclerView recyclerView, CarouselLayoutManager layoutManager, TestAdapter adapter) {
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        recyclerView.setLayoutManager(layoutManager);
        // we expect only fixed sized item for now
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // enable center post scrolling
        recyclerView.addOnScrollListener(new CenterScrollListener());

        // enable center post touching on item and item click listener
        DefaultChildSelectionListener.initCenterItemListener(new DefaultChildSelectionListener.OnCenterItemClickListener() {
            @Override
            public void onCenterItemClicked(@NonNull final RecyclerView recyclerView,
                                            @NonNull final CarouselLayoutManager carouselLayoutManager,
                                            @NonNull final View v) {
            }
        }, recyclerView, layoutManager);

        layoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener() {

            @Override
            public void onCenterItemChanged(final int adapterPosition) {
                // -1 means no cell is centered, and then nothing changes.
                if (-1 != adapterPosition) {
                    final TestViewHolder cholder = (TestViewHolder)recyclerView.findViewHolderForAdapterPosition(adapterPosition);
                    // Only the centered cell's two neighbours are reset to off. For cell 0 they
                    // are the last cell and cell 1; for the last cell, the one before it and cell
                    // 0.
                    if (adapterPosition == 0) {
                        final TestViewHolder holder_end = (TestViewHolder)recyclerView.findViewHolderForAdapterPosition(adapter.getItemCount()-1);
                        if(holder_end.itemView != null)
                            holder_end.itemView.setBackgroundResource(R.drawable.ranking_off);

                        final TestViewHolder holder = (TestViewHolder)recyclerView.findViewHolderForAdapterPosition(1);
                        if(holder.itemView != null)
                            holder.itemView.setBackgroundResource(R.drawable.ranking_off);
                    }
                    else if (adapterPosition == adapter.getItemCount()-1) {
                        final TestViewHolder holder_back = (TestViewHolder)recyclerView.findViewHolderForAdapterPosition(adapter.getItemCount()-2);
                        if(holder_back.itemView != null)
                            holder_back.itemView.setBackgroundResource(R.drawable.ranking_off);

                        final TestViewHolder holder = (TestViewHolder)recyclerView.findViewHolderForAdapterPosition(0);
                        if(holder.itemView != null)
                            holder.itemView.setBackgroundResource(R.drawable.ranking_off);
                    }
                    else {
                        final TestViewHolder holder_before = (TestViewHolder)recyclerView.findViewHolderForAdapterPosition(adapterPosition-1);
                        if(holder_before.itemView != null)
                            holder_before.itemView.setBackgroundResource(R.drawable.ranking_off);

                        final TestViewHolder holder = (TestViewHolder)recyclerView.findViewHolderForAdapterPosition(adapterPosition + 1);
                        if(holder.itemView != null)
                            holder.itemView.setBackgroundResource(R.drawable.ranking_off);
                    }

                    cholder.itemView.setBackgroundResource(R.drawable.ranking__on);
                    // Adapter position p reads rankTypes key p+1, the same slot the adapter's
                    // label uses; its code from 1 to 8 goes to loadrank as index.
                    int listMode = rankTypes.get(adapterPosition+1);
                    loadrank(getActivity(),listMode, true);
                }

            }
        });
    }

    /**
     * Debounces carousel loads: each call cancels the pending timer and schedules a new one 500ms
     * out, so only the last selection within that window loads. The very first call only sets
     * check and loads nothing, leaving the list that doLoadRankDataContents started for slot 1.
     */
    void loadrank(final Context context, final int index, final boolean limit){
        if(check){
            if(rankTimer != null){
                rankTimer.cancel();
                rankTimer = null;
            }
            rankTimer = new Timer();
            rankTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer's own thread, so the view work is posted to
                    // handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (rankLayout == null || gridView == null)
                                return;

                            // Same shift as a tab click: code 1 gives listMode 0, code 2 gives 1,
                            // code 3 gives 3 and code 8 gives 8, while rankLayout gets the
                            // unshifted value.
                            int listmode = index - 1;
                            rankLayout.setupTab(listmode);
                            if(listmode>1)
                                listmode++;

                            cur_tab = listmode;

                            doLoadContents(context, listmode,limit);

                            // Collapses an open grid exactly as a tab click does.
                            if(expend) {
                                expend = false;
                                RelativeLayout.LayoutParams linearParams =
                                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                                linearParams.setMargins(0, 0, 0, (int)D2Util.dipToPixels(getActivity(), 45.f));
                                gridView.setLayoutParams(linearParams);

                                btn_more.setOnClickListener(new MoreOnClickListener());
                                btn_text.setText("더보기");
                                btn_arrow.setImageResource(R.drawable.sub_btn_more);
                            }
                        }
                    });
                }
            }, 500);
        }
        // Only the first call reaches here with check false.
        if(!check) {
            check = true;
        }

    }



    /**
     * Loads the carousel categories. onSuccess turns each Ranks entry into a rankTypes entry from
     * pos to code number. On success, onComplete builds the carousel and reloads the list for slot
     * 1.
     */
    void doLoadRankDataContents(final Context context) {
        // Emptied first so that a retry does not keep entries from a previous response.
        rankTypes.clear();

        String isAdult = "true";

        //request parameter
        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(context, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/ComicsRankData", true);
        // Kept in the field only for onDestroyView; the local variable shadows the list request's
        // apiThread field.
        rankDataThread = apiThread;


        apiThread.addParameter("requestType", ((D2App) getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("isAdult", isAdult);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            public void onNetworkCheck(String description) {
                // A network problem retries at once, with no dialog, unlike doLoadContents.
                doLoadRankDataContents(context);
            }

            public void onComplete(boolean bError, String message) {
                if (bError == false) {
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);

                    // With no entries, the carousel stays unset and the list loaded in
                    // onCreateView stays on screen.
                    if (rankTypes.size() > 0) {
                        // Carousel cells are a third of the screen wide and screenWidth/2.4/4
                        // high; at 1080px that is 360 by 112 after the int cast in the adapter.
                        adapter = new TestAdapter(rankTypes, ((D2App) getActivity().getApplicationContext()).screenWidth/3f, ((D2App) getActivity().getApplicationContext()).screenWidth/2.4f/4f);


                        layoutManager = new CarouselLayoutManager(LinearLayoutManager.HORIZONTAL, true);
                        initRecyclerView(recyclerView, layoutManager, adapter);

                        // Reads the code for slot 1 and shifts it like a tab click, so code 3
                        // gives listMode 3.
                        int listmode = rankTypes.get(1) - 1;
                        rankLayout.setupTab(listmode);
                        if (listmode > 1)
                            listmode++;

                        cur_tab = listmode;

                        doLoadContents(getActivity(), listmode, true);
                    }
                } else {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            public void onSuccess(int resultCode, String description, String responseData, HttpResponse response) {
                if (responseData != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        JSONArray rankArray  = jsonObject.getJSONArray("Ranks");
                        if(rankArray!=null) {
                            if (jsonObject.isNull("Ranks") == false) {
                                for(int i=0; i<rankArray.length(); i++) {
                                    JSONObject object = rankArray.getJSONObject(i);
                                    // A missing pos counts as 0, and a later entry with the same
                                    // pos replaces an earlier one.
                                    int yoil = object.optInt("pos", 0);
                                    D2Util.debug("rankdata"+object);
                                    String code = "";
                                    int typeValue =0;
                                    if(object.isNull("code") == false)
                                        code = object.optString("code");

                                    // Codes are matched without regard to case and mapped to 1 to
                                    // 8; an absent or unknown code counts as 3.
                                    if(code.equalsIgnoreCase("new")){
                                        typeValue = 1;
                                    }
                                    else if (code.equalsIgnoreCase("best")){
                                        typeValue = 2;
                                    }
                                    else if(code.equalsIgnoreCase("view")){
                                        typeValue = 3;
                                    }
                                    else if(code.equalsIgnoreCase("novel")){
                                        typeValue = 4;
                                    }
                                    else if(code.equalsIgnoreCase("action")){
                                        typeValue = 5;
                                    }
                                    else if(code.equalsIgnoreCase("romance")){
                                        typeValue = 6;
                                    }
                                    else if(code.equalsIgnoreCase("humor")){
                                        typeValue = 7;
                                    }
                                    else if(code.equalsIgnoreCase("complete")){
                                        typeValue = 8;
                                    }
                                    else {
                                        typeValue = 3;
                                    }

                                    rankTypes.put(yoil, typeValue);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }
                }
            }

            public void onFail(int resultCode, String description, String responseData) {
                // Same failure handling as in doLoadContents: code 37 is silent.
                if (resultCode != 37) {
                    String message;
                    if (responseData != null)
                        message = description + "\n" + responseData;
                    else
                        message = description;
                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "에러", message);

                }
            }
        });
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }


    /**
     * Holds the single label view of a carousel cell.
     */
    private static class TestViewHolder extends RecyclerView.ViewHolder {
        final TextView cItem1;

        TestViewHolder(final View itemView) {
            super(itemView);
            cItem1 = (TextView) itemView.findViewById(R.id.c_item_1);
        }
    }



    /**
     * Carousel adapter with one cell per rankTypes entry; cell p shows the category label for slot
     * p+1.
     */
    private static final class TestAdapter extends RecyclerView.Adapter<TestViewHolder> {

        private final Random mRandom = new Random();

        private int mItemsCount = 10;
        private float _width=0, _height=0; // 이미지 사이즈
        /**
         * Indexed directly by a category code from 1 to 8, as produced in onSuccess.
         */
        String[] category = {"GT BEST", "최신 인기", "GT BEST", "인기 조회", "소설BEST", "액션 BEST", "연애 BEST", "개그 BEST", "완결 BEST",
                "완결 BEST", "완결 BEST", "완결 BEST", "완결 BEST", "완결 BEST", "완결 BEST",};

        private final int[] mColors;
        private final int[] mPosition;

        HashMap<Integer,Integer> rankTypes;

        TestAdapter() {
            mColors = new int[mItemsCount];
            mPosition = new int[rankTypes.size()];
            for (int i = 0; mItemsCount > i; i++) {
            }
        }

        /**
         * Keeps a reference to the fragment's map, not a copy, so getItemCount follows later
         * changes to it.
         */
        TestAdapter(HashMap<Integer,Integer> rankTypes, float w, float h) {
            this.rankTypes = rankTypes;
            mColors = new int[mItemsCount];
            mPosition = new int[rankTypes.size()];
            D2Util.debug("랭크타입"+rankTypes.size());

            for (int i = 0; rankTypes.size() > i; i++) {
                mPosition[i] = i;
            }

            _width = w;
            _height = h;
        }

        @Override
        public TestViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_item_view, parent, false);
            return new TestViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final TestViewHolder holder, final int position) {
            // Keys must run from 1 to getItemCount(), because position p reads key p+1 and uses
            // its code as the label index.
            holder.cItem1.setText(String.valueOf(category[rankTypes.get(position+1)]));

            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int) _width, (int) _height);
            holder.itemView.setLayoutParams(relativeParams);

            // Every bind resets the cell to the off background; onCenterItemChanged sets the on
            // background for the centered cell.
            holder.itemView.setBackgroundResource(R.drawable.ranking_off);
        }

        @Override
        public int getItemCount() {
            return rankTypes.size();
        }
    }

}
