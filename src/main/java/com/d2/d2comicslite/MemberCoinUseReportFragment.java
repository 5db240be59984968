/*
 * Shows a member's coin history as a paged list in one of two modes, chosen by a combo box and
 * held in gubun: mode 1 loads "/api/My/BuyLog" and any other value loads "/api/My/CoinLog".
 * onCreateView resets paging and calls doLoadContent, which sends the request to the loader for
 * the current mode. Each loader sends a GET request for 30 records, parses the JSON reply into
 * UsedCoin objects and appends them to itemList. itemList is the same list object the adapter
 * reads, so notifyDataSetChanged in onComplete redraws it. Scrolling to the end asks for the next
 * page, gated by the shared flags _loaded, last_page and progressAPI, and onDestroyView frees the
 * bitmaps of every row image the adapter created.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberCoinUseReportFragment extends Fragment {
    /**
     * Holds the most recent request; each load replaces it with a new thread object.
     */
    private D2Thread				apiThread		= null;
    private ListView				listView;
    ProgressBar                     progressBar;
    /**
     * Full-screen cover made visible when a request starts and hidden in onComplete.
     */
    private ImageView               _cover;
    /**
     * loading이 다되었을때 true
     */
    boolean							_loaded			= false;

    /**
     * Built in onAttach around itemList and handed to the list view in onCreateView.
     */
    ListAdapter						listAdapter		= null;
    /**
     * Every row ImageView the adapter inflates is recorded here, so onDestroyView can recycle
     * their bitmaps.
     */
    private List<ImageView>			imageViewList	= new ArrayList<ImageView>();
    /**
     * Passed to DownloadManager.doDownload for each row thumbnail.
     */
    private Handler					handler			= new Handler();
    /**
     * Both loaders append to this list, and a combo change clears it; the adapter holds the same
     * reference rather than a copy.
     */
    private List<UsedCoin>            itemList        = new ArrayList<UsedCoin>();

    /**
     * 현재 페이지
     */
    int								current_page;
    /**
     * 마지막페이지임
     */
    boolean							last_page;
    /**
     * Made visible on failure status 37 or when a completed load leaves itemList empty; hidden
     * after a parsed reply.
     */
    TextView						no_result;
    private boolean					progressAPI		= false;    //api가 진행중이면 true 완료되면 false
    /**
     * 1 selects the BuyLog loader and the use_container row layout; any other value selects
     * CoinLog and get_container. The combo box stores the clicked position here.
     */
    int gubun = 1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The adapter must exist before onCreateView runs, because onCreateView passes it to
        // setAdapter; the activity serves as the inflater context.
        listAdapter = new ListAdapter(activity, itemList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member_coin_use_report, container, false);

        _cover = (ImageView) view.findViewById(R.id.UserNotAction);
        // The cover, progress bar and empty message start hidden, and the loaders toggle them.
        _cover.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) view.findViewById(R.id.loading);
        progressBar.setVisibility(View.INVISIBLE);

        no_result = (TextView) view.findViewById(R.id.desc);
        no_result.setVisibility(View.INVISIBLE);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Only logged-in users trigger next-page loads; the application object is cast to
                // D2App to ask.
                boolean is_login = ((D2App) getActivity().getApplicationContext()).isLogined();
                if (is_login) {
                    // The end is reached when the last visible index meets the total, e.g. first
                    // 20 + visible 10 >= total 30. An empty list also passes, because 0 >= 0.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        // onScroll fires many times per gesture. These three flags make one event
                        // start at most one request: none while a page is unprocessed or in
                        // flight, and none once the last page is known.
                        if (_loaded && !last_page && !progressAPI) {
                            // 목록 끝에 닿으면 다음 페이지를 불러온다.
                            current_page++;
                            D2Util.debug("다음 페이지 로딩 호출...............................");
                            // Cleared before the call so the next scroll events are rejected until
                            // onSuccess or onComplete sets it again.
                            _loaded = false;
                            doLoadContent();
                        }
                    }
                }
            }
        });

        // Combo positions 0 and 1 become the gubun value directly.
        String[] combo_strings = new String[]{"획득", "소비"};
        ComboBox comboBox = (ComboBox) view.findViewById(R.id.ComboBox);
        comboBox.setup(gubun, combo_strings, new ComboBox.ComboBoxItemClickListener() {
            @Override
            public void onItemClick(int position, String label) {
                D2Util.debug("=======combo box========"+position+" - "+label);
                // Switching mode restarts at page 1 and clears the rows before loading, so rows
                // from the other mode are not drawn with the new layout.
                gubun = position;
                current_page = 1;
                last_page = false;
                _loaded = false;
                itemList.clear();
                listAdapter.notifyDataSetChanged();

                doLoadContent();
            }
        });

        // The first page loads as soon as the view is created.
        current_page = 1;
        last_page = false;
        _loaded = false;
        doLoadContent();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 데이타 지우고
        itemList.clear();
        // Cleared so no next-page load starts until a fresh view finishes its first page.
        _loaded = false;

        //이미지가 있으면 비트맵 release
        for (int i = 0; i < imageViewList.size(); i++) {
            ImageView imgTemp = imageViewList.get(i);
            Drawable drawable = imgTemp.getDrawable();

            // Only BitmapDrawable images are freed. The view is detached from the bitmap before
            // recycle, so it never draws a recycled bitmap.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                imgTemp.setImageBitmap(null);
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap imgBitmap = bitmapDrawable.getBitmap();
                if (imgBitmap != null)
                    imgBitmap.recycle();

                D2Util.debug("WebToonFragment : bitmap release");
            }
        }
        // Cleared so the views of this destroyed layout are not released twice. Rows inflated for
        // the next view register again.
        imageViewList.clear();

        // gc 호출...
        System.gc();
    }

    void doLoadContent() {
        if(gubun == 1)
            _doLoadContent1();
        else
            _doLoadContent2();
    }

    void _doLoadContent1() {
        boolean use_cipher = true;
        // GET request to the BuyLog endpoint with cipher enabled. Page number, a fixed page size
        // of 30, requestType and the session cookie are attached below.
        apiThread = new D2Thread(getActivity(), new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/My/BuyLog", false);
        apiThread.addParameter("requestType", ((D2App) getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("curPage", Integer.toString(current_page));
        apiThread.addParameter("pageSize", Integer.toString(30));
        apiThread.setCookie(((D2App) getActivity().getApplicationContext()).getCookie());

        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String errorMessage) {
                // Shows a dialog whose confirm button dismisses it and calls doLoadContent again
                // for the same current_page.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doLoadContent();
                    }
                });
                alert.show();
            }

            @Override
            public void onSuccess(int statusCode, String successMessage, String body, HttpResponse response) {
                // A null body appends nothing and leaves the flags for onComplete.
                if (body != null) {

                    try {
                        // A totalCount of at most 30 fits in one page. A missing totalCount
                        // defaults to 0 and also marks the last page.
                        JSONObject jsonObject = new JSONObject(body);
                        // total count 정보를 가져온다.
                        if (jsonObject.optInt("totalCount", 0) <= 30)
                            last_page = true;

                        // getJSONArray throws JSONException when "Contents" is absent or not an
                        // array, which lands in the catch below.
                        JSONArray jsonArray = jsonObject.getJSONArray("Contents");
                        if (jsonArray != null && jsonObject.isNull("Contents") == false) {
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject obj = jsonArray.getJSONObject(i);

                                // Each record becomes one UsedCoin with its package flag and Cash
                                // amount. Missing values default to false and 0.
                                UsedCoin item = new UsedCoin();
                                item.isPackage = obj.optBoolean("Package", false);
                                item.coin = obj.optInt("Cash", 0) ;

                                // The caption is "Title - episodeTitle" only when Title exists.
                                // Without Title, episodeTitle is ignored and caption stays null.
                                if (obj.isNull("Title") == false) {
                                    item.caption = obj.optString("Title");
                                    if (obj.isNull("episodeTitle") == false) {
                                        item.caption += " - " + obj.optString("episodeTitle");
                                    }
                                }
                                if (obj.isNull("thumbnailPath") == false) {
                                    item.thumbnail = obj.optString("thumbnailPath");
                                }
                                // thumbnailC falls back to thumbnail. Both stay null when neither
                                // path is given, and the adapter then shows no image.
                                if (obj.isNull("thumbnailPathC") == false) {
                                    item.thumbnailC = obj.optString("thumbnailPathC");
                                } else
                                    item.thumbnailC = item.thumbnail;

                                // Parsing with "yyyy-MM-dd" and formatting back keeps only year,
                                // month and day, since parse ignores trailing text such as a time.
                                // An unparsable value leaves date null.
                                if (obj.isNull("regDate") == false) {
                                    try {
                                        String d = obj.optString("regDate");
                                        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        Date tempDate = sdFormat.parse(d);
                                        item.date = sdFormat.format(tempDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                }
                                itemList.add(item);

                            }
                        } else {
                            last_page = true;
                        }

                        // 데이타가 최대 페이지 수보다 작으면 맨 마지막 페이지임 .
                        if (jsonArray != null && jsonArray.length() < 30) {
                            // 맨 마지막 페이지임.
                            D2Util.debug("마지막 페이지가 로드 되었다.!!!!!!!!!!!!!!!!!!!!!!");
                            last_page = true;
                        }

                        // Allows the scroll listener to request the next page once progressAPI is
                        // also cleared.
                        _loaded = true;

                        // 리스트가 있다는 이야기므로, no result를 감추어 준다.
                        no_result.setVisibility(View.INVISIBLE);

                    } catch (JSONException e) {
                        // The fragment may be detached when the reply arrives, so the alert is
                        // skipped without an activity.
                        if (getActivity() != null)
                            ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception",
                                    e.toString());
                    }

                }
            }

            @Override
            public void onFail(int statusCode, String errorMessage, String body) {
                // Any failure stops further scroll loads until a combo change resets last_page.
                last_page = true;
                if (getActivity() == null)
                    return;

                // Status 37 shows the empty message, 38 logs out and closes the activity, 11 only
                // closes it. Any other status shows an alert, with the body appended when present.
                if (statusCode == 37) {
                    no_result.setVisibility(View.VISIBLE);
                } else if (statusCode == 38) {
                    //*****************************************************************
                    // 로그 아웃 처리
                    //*****************************************************************  	
                    ((D2App) getActivity().getApplicationContext()).logout();
                    getActivity().finish();

                } else if (statusCode == 11) {
                    getActivity().finish();
                } else {
                    if (body != null) {
                        errorMessage = errorMessage + "\n" + body;
                    }

                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "에러", errorMessage);
                }
            }

            @Override
            public void onComplete(boolean exception, String errorMessage) {
                // Runs at the end of the request, whether it succeeded or not. It releases the
                // in-flight flag and hides the cover and progress bar.
                progressAPI = false;
                _cover.setVisibility(View.INVISIBLE);

                progressBar.setVisibility(View.INVISIBLE);
                if (!exception) {
                    // Also runs after onFail, but last_page is already true then, so no further
                    // page is requested.
                    _loaded = true;           //데이타를 덧붙이기 위해서는 반드시 이값을 true로 해주어야한다.
                    listAdapter.notifyDataSetChanged();

                    // 만일 데이타가 하나도 없으면 에러 처리를 한다.
                    if (itemList.size() == 0) {
                        no_result.setVisibility(View.VISIBLE);
                        last_page = true;
                    }

                } else if (getActivity() != null) {
                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", errorMessage);
                }
            }
        });

        // API call을 한다.
        progressAPI = true;          //api 진행시작을 해서 progress bar 를 이용하여, 데이타 로딩 중을 표시함
        apiThread.start();

        // Progress and cover appear after the thread is started.
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    void _doLoadContent2() {
        boolean use_cipher = true;
        // Same request and paging protocol as _doLoadContent1, against the CoinLog endpoint.
        // Records carry only an amount, a caption and a date.
        apiThread = new D2Thread(getActivity(), new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/My/CoinLog", false);
        apiThread.addParameter("requestType", ((D2App) getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("curPage", Integer.toString(current_page));
        apiThread.addParameter("pageSize", Integer.toString(30));
        apiThread.setCookie(((D2App) getActivity().getApplicationContext()).getCookie());

        apiThread.setListener(new D2Thread.OnD2APIListener() {

            @Override
            public void onNetworkCheck(String errorMessage) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Unlike the BuyLog dialog, this retry calls this loader directly rather
                        // than dispatching on gubun.
                        _doLoadContent2();
                    }
                });
                alert.show();
            }

            @Override
            public void onSuccess(int statusCode, String successMessage, String body, HttpResponse response) {
                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // total count 정보를 가져온다.
                        if (jsonObject.optInt("totalCount", 0) <= 30)
                            last_page = true;

                        JSONArray jsonArray = jsonObject.getJSONArray("Contents");
                        if (jsonArray != null && jsonObject.isNull("Contents") == false) {
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject obj = jsonArray.getJSONObject(i);

                                UsedCoin item = new UsedCoin();
                                // The amount comes from "Coin" here, not "Cash". The caption is
                                // taken whole from "detailKind", with no thumbnail or package
                                // flag.
                                item.coin = obj.optInt("Coin", 0) ;
                                item.caption = obj.optString("detailKind");

                                // Same date trimming as the BuyLog loader: only year-month-day is
                                // kept.
                                if (obj.isNull("regDate") == false) {
                                    try {
                                        String d = obj.optString("regDate");
                                        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        Date tempDate = sdFormat.parse(d);
                                        item.date = sdFormat.format(tempDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                }
                                itemList.add(item);

                            }
                        } else {
                            last_page = true;
                        }

                        // 데이타가 최대 페이지 수보다 작으면 맨 마지막 페이지임 .
                        if (jsonArray != null && jsonArray.length() < 30) {
                            // 맨 마지막 페이지임.
                            D2Util.debug("마지막 페이지가 로드 되었다.!!!!!!!!!!!!!!!!!!!!!!");
                            last_page = true;
                        }

                        _loaded = true;

                        // 리스트가 있다는 이야기므로, no result를 감추어 준다.
                        no_result.setVisibility(View.INVISIBLE);

                    } catch (JSONException e) {
                        ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception",
                                e.toString());
                    }

                }
            }

            @Override
            public void onFail(int statusCode, String errorMessage, String body) {
                // Same status handling as the BuyLog listener, with no check for a detached
                // activity.
                last_page = true;

                if (statusCode == 37) {
                    no_result.setVisibility(View.VISIBLE);
                } else if (statusCode == 38) {
                    //*****************************************************************
                    // 로그 아웃 처리
                    //*****************************************************************
                    ((D2App) getActivity().getApplicationContext()).logout();
                    getActivity().finish();

                } else if (statusCode == 11) {
                    getActivity().finish();
                } else {
                    if (body != null) {
                        errorMessage = errorMessage + "\n" + body;
                    }

                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "에러", errorMessage);
                }
            }

            @Override
            public void onComplete(boolean exception, String errorMessage) {
                // Same completion handling as the BuyLog listener: flags cleared, adapter
                // refreshed, and the empty list shown as no result.
                progressAPI = false;
                _cover.setVisibility(View.INVISIBLE);

                progressBar.setVisibility(View.INVISIBLE);
                if (!exception) {
                    _loaded = true;           //데이타를 덧붙이기 위해서는 반드시 이값을 true로 해주어야한다.
                    listAdapter.notifyDataSetChanged();

                    // 만일 데이타가 하나도 없으면 에러 처리를 한다.
                    if (itemList.size() == 0) {
                        no_result.setVisibility(View.VISIBLE);
                        last_page = true;
                    }

                } else {
                    ((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", errorMessage);
                }
            }
        });

        // API call을 한다.
        progressAPI = true;          //api 진행시작을 해서 progress bar 를 이용하여, 데이타 로딩 중을 표시함
        apiThread.start();

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * 코인 사용 내역 데이타
     */
    public class UsedCoin {
        /**
         * Selects the package background behind the coin amount in mode 1.
         */
        public boolean  isPackage = false;  // 패키지 여부
        public String    caption = null;         // 제목
        public String    thumbnail = null;         // 이미지 url
        /**
         * The image the adapter loads; filled from thumbnailPathC, or from thumbnail when that is
         * null.
         */
        public String    thumbnailC = null;         // 이미지 url
        /**
         * Either "yyyy-MM-dd" text or null when regDate is missing or unparsable.
         */
        public String    date = null;         // 날짜
        public int  coin = 0;         // 코인
    }

    /**
     * 리스트 어댑터
     */
    private class ListAdapter extends BaseAdapter {
        private Context             context  = null;
        private List<UsedCoin>      items = null;

        public ListAdapter(Context c, List<UsedCoin> list) {
            context = c;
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
            // Row ids are just positions, so they shift when the list is cleared and refilled.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A row is inflated only when no recycled view is offered. Its image gets an
            // ImageViewTag sized to 66dp square and is recorded for release in onDestroyView.
            if (v == null) {
                // inflate
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.coin_use_list_item, parent, false);

                ImageView item_image = (ImageView) v.findViewById(R.id.ItemImage);

                ImageViewTag imageViewTag = new ImageViewTag();
                item_image.setTag(imageViewTag);

                imageViewTag.width = (int) D2Util.dipToPixels(context, 66);
                imageViewTag.height = (int) D2Util.dipToPixels(context, 66);

                imageViewList.add(item_image);
            }

            // 한 줄 걸러 배경색을 번갈아 준다.
            if (position % 2 == 0) {
                v.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                v.setBackgroundColor(Color.parseColor("#f1f1ef"));
            }

            View use_container = (View) v.findViewById(R.id.use_container);
            View get_container = (View) v.findViewById(R.id.get_container);

            // gubun is read at draw time, so every row follows the current mode and only the
            // matching container is visible.
            if(gubun == 1) {
                use_container.setVisibility(View.VISIBLE);
                get_container.setVisibility(View.INVISIBLE);

                TextView titleTextView = (TextView) v.findViewById(R.id.Title);
                titleTextView.setText(items.get(position).caption);

                TextView coinTextView = (TextView) v.findViewById(R.id.coin);
                coinTextView.setText(String.valueOf(items.get(position).coin));

                TextView dateTextView = (TextView) v.findViewById(R.id.date);
                dateTextView.setText(items.get(position).date);

                ImageView coinBGImageView = (ImageView) v.findViewById(R.id.coin_bg);
                // Package purchases get a separate tag background behind the coin count.
                if(items.get(position).isPackage)
                    coinBGImageView.setImageResource(R.drawable.tagbg_coin_package);
                else
                    coinBGImageView.setImageResource(R.drawable.tagbg_coin);

                ImageView webtoonImageView = (ImageView) v.findViewById(R.id.ItemImage);
                // The row's image URL is stored in its tag, the view is hidden, and its old bitmap
                // is recycled before the download starts.
                if (items.get(position).thumbnailC != null) {
                    String imagePath = items.get(position).thumbnailC;
                    ImageViewTag imageViewTag = (ImageViewTag) webtoonImageView.getTag();
                    imageViewTag.setLoadUrl(imagePath);

                    webtoonImageView.setVisibility(View.INVISIBLE);

                    // image view 초기화
                    {
                        // A recycled row still shows the previous row's bitmap. It is detached and
                        // recycled here so the old image is not shown and its memory is freed.
                        Drawable drawable = webtoonImageView.getDrawable();
                        if (drawable != null && drawable instanceof BitmapDrawable) {
                            webtoonImageView.setImageBitmap(null);

                            // 이미지가 BitmapDrawable인 경우로 한정하고, 그런 경우만이 메모리를 해지한다.
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                            Bitmap imgBitmap = bitmapDrawable.getBitmap();
                            if (imgBitmap != null)
                                imgBitmap.recycle();
                        }
                    }

                    DownloadManager.doDownload(handler, imagePath, webtoonImageView, true);
                } else {
                    ((ImageViewTag) webtoonImageView.getTag()).setLoadUrl("no_image");
                    webtoonImageView.setImageDrawable(null);
                }
            } else {
                use_container.setVisibility(View.INVISIBLE);
                get_container.setVisibility(View.VISIBLE);

                TextView titleTextView = (TextView) v.findViewById(R.id.Title2);
                titleTextView.setText(items.get(position).caption);

                TextView title_coinTextView = (TextView) v.findViewById(R.id.title_coin);
                // The amount is shown with a colon prefix and the coin suffix, e.g. coin 5 gives "
                // : 5코인".
                title_coinTextView.setText(" : " + String.valueOf(items.get(position).coin) + "코인");

                TextView date2TextView = (TextView) v.findViewById(R.id.date2);
                date2TextView.setText(items.get(position).date);

            }
            return v;
        }

    }

}
