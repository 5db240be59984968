/*
 * Keyword search screen that lists matching comics. doSearch checks the text and hides the
 * keyboard. doLoadContent then starts a D2Thread GET with requestType and keyWord, clears the
 * current results and shows the spinner and cover view. onSuccess parses the response's "Contents"
 * array into Comic objects and appends them to itemList, which ListAdapter shares. onComplete
 * hides the spinner, refreshes the list and toggles the no-result image. Tapping a row opens
 * DetailActivity. Every inflated row image is kept so onDestroy can recycle its bitmap, and the
 * request thread is stopped on back, finish and destroy.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {
    /**
     * Holds the most recent request only; doLoadContent overwrites it, so the stop calls reach
     * just the newest thread.
     */
    private D2Thread _thread = null;
    Context context;
    private Handler handler;
    private ImageView _cover;
    ProgressBar progressBar;

    boolean _loaded = false;

    ListAdapter listAdapter = null;
    private List<Comic> itemList;
    private ListView listView;
    ImageView not_result;
    /**
     * Gains one entry per inflated row view, not per list position, because recycled rows reuse
     * their ImageView.
     */
    private List<ImageView> imageViewList = new ArrayList<ImageView>();

    @Override
    public void onBackPressed() {

        // Stops any running request before the default back handling closes the screen.
        if (_thread != null) {
            _thread.doStop();
        }

        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Every close that goes through finish stops the request and plays the slide-right
        // transition.
        if (_thread != null) {
            _thread.doStop();
        }
        super.finish();
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    @Override
    protected void onDestroy() {

        // Exceptions are swallowed so that super.onDestroy is always reached.
        try {
            if (_thread != null) {
                _thread.doStop();
            }

            for (int i = 0; i < imageViewList.size(); i++) {
                ImageView imageView = imageViewList.get(i);
                Drawable d = imageView.getDrawable();
                // Only bitmap drawables are released. The view is cleared before recycle so it no
                // longer draws the recycled bitmap.
                if (d != null && d instanceof BitmapDrawable) {
                    imageView.setImageBitmap(null);
                    BitmapDrawable bm = (BitmapDrawable) d;
                    Bitmap bitmap = bm.getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    D2Util.debug("SearchActivity - onDestroy : bitmap release");
                }
            }
            imageViewList.clear();
        } catch (Exception e) {

        }

        super.onDestroy();
        // Requests a collection after the bitmaps have been recycled.
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * True from just before a request starts until onComplete runs.
     */
    private boolean progressAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without DownloadManager's image cache the screen closes with no animation, before any
        // view or listener is set up.
        if (DownloadManager.getImageCache() == null) {
            finish();
            overridePendingTransition(0, 0);
        } else {
            setContentView(R.layout.activity_search);

            context = this;
            handler = new Handler();

            _cover = (ImageView) findViewById(R.id.UserNotAction);
            _cover.setVisibility(View.INVISIBLE);
            progressBar = (ProgressBar) findViewById(R.id.loading);

            progressBar.setVisibility(View.INVISIBLE);

            itemList = new ArrayList<Comic>();
            // The adapter keeps the same list object as itemList, so items appended in onSuccess
            // appear after notifyDataSetChanged.
            listAdapter = new ListAdapter(this, itemList);
            listView = (ListView) findViewById(R.id.listView);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectItem(position);
                }
            });

            not_result = (ImageView) findViewById(R.id.no_result);
            not_result.setVisibility(View.INVISIBLE);

            ImageView navBack = (ImageView) findViewById(R.id.NaviBack);
            navBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The keyboard is hidden before closing so it does not stay open over the
                    // previous screen.
                    EditText et = (EditText) findViewById(R.id.search);
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                    finish();
                }
            });

            ImageView btnSearch = (ImageView) findViewById(R.id.BtnSearch);
            btnSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    doSearch();
                }
            });

            ImageView btnReset = (ImageView) findViewById(R.id.BtnReset);
            btnReset.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doReseet();
                }
            });
        }
    }

    /**
     * Clears only the text; the results already in the list stay.
     */
    void doReseet() {
        EditText et = (EditText) findViewById(R.id.search);
        et.setText("");
    }

    void doSearch() {
        final EditText et = (EditText) findViewById(R.id.search);

        final String keyWord = et.getText().toString();

        // An empty field shows a toast near the top and sends no request. A keyword of only spaces
        // has a non-zero length, so it is sent.
        if (keyWord.length() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), "텍스트를 입력하세요.", Toast.LENGTH_SHORT);
            // 위치 조정
            toast.setGravity(Gravity.TOP, 0, 100);
            // Toast 보이기
            toast.show();
        } else {

            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

            doLoadContent(keyWord);
        }
    }

    private void selectItem(int position) {
        // position indexes itemList directly, matching the adapter's getItem.
        Comic _item = itemList.get(position);

        ((D2App) getApplicationContext()).contentId = _item.index;
        // The chosen comic's index is also stored on D2App.contentId, and the bundle carries both
        // index and type.
        Intent intent = new Intent(this, DetailActivity.class);

        Bundle bd = new Bundle();
        bd.putInt("contentId", _item.index);
        bd.putInt("contentsType", _item.type);
        intent.putExtras(bd);

        startActivity(intent);
        overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
    }

    void doLoadContent(final String keyWord) {

        // A new thread is built for each search, including each retry from the network alert.
        _thread =
                new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/Search", true);

        _thread.addParameter("requestType",
                ((D2App) getApplicationContext()).requestType);
        _thread.addParameter("keyWord", keyWord);

        _thread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {

                // On a network problem an alert is shown; its OK button reruns the same search,
                // which clears the list again.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        doLoadContent(keyWord);
                    }
                });
                alert.show();


            }

            @Override
            public void onComplete(boolean exception, String data) {

                // When there is no exception the list is refreshed and the no-result image follows
                // the list size. For example, zero parsed items shows the image.
                progressAPI = false;

                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                if (!exception) {

                    _loaded = true;

                    listAdapter.notifyDataSetChanged();
                    if (itemList.size() == 0) {
                        not_result.setVisibility(View.VISIBLE);
                    } else {
                        not_result.setVisibility(View.INVISIBLE);
                    }

                } else {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", data);
                }

            }

            @Override
            public void onSuccess(int statusCode, String successMSG, String respStr,
                                  HttpResponse response) {

                // A null body adds nothing, so onComplete would show the no-result image.
                if (respStr != null) {
                    try {

                        JSONObject json = new JSONObject(respStr);
                        // totalCount is only logged; the list size comes from the array itself.
                        int total = json.optInt("totalCount", 0);
                        Log.e("====== 작품수 ========", total + "개");
                        // getJSONArray throws JSONException when "Contents" is missing or not an
                        // array, and the catch below turns that into an alert.
                        JSONArray array = json.getJSONArray("Contents");
                        if (array != null && !json.isNull("Contents")) {
                            for (int idx = 0; idx < array.length(); idx++) {
                                JSONObject cjson = array.getJSONObject(idx);
                                Comic item = new Comic();

                                // Missing numbers default to 0, except accessAge, which defaults
                                // to 1.
                                item.index = cjson.optInt("comicsIdx", 0);

                                item.type = cjson.optInt("comicsType", 0);
                                item.event = cjson.optInt("eventFlag", 0);
                                item.alarm = cjson.optInt("Alarm", 0);
                                item.age = cjson.optInt("accessAge", 1);
                                item.category = cjson.optInt("Category", 0);

                                // Each isNull check leaves the Comic field at its default when the
                                // key is missing or JSON null, rather than storing the text "null"
                                // that optString returns for JSON null.
                                if (!cjson.isNull("Title")) {
                                    item.comicTitle = cjson.optString("Title");
                                }

                                if (!cjson.isNull("Contents")) {
                                    item.contents = cjson.optString("Contents");
                                }

                                item.readCount = cjson.optInt("readCount", 0);

                                item.recommandCount = cjson.optInt("recommendCount", 0);

                                if (!cjson.isNull("Writer")) {
                                    item.writer = cjson.optString("Writer");
                                }

                                if (!cjson.isNull("Artist")) {
                                    item.artist = cjson.optString("Artist");

                                }

                                if (!cjson.isNull("thumbnailPath")) {
                                    item.thumbnail = cjson.optString("thumbnailPath");
                                }

                                // thumbnailC falls back to thumbnail, which is still the default
                                // when thumbnailPath was also null; in that case getView clears
                                // the row image.
                                if (!cjson.isNull("thumbnailPathC")) {
                                    item.thumbnailC = cjson.optString("thumbnailPathC");
                                } else {
                                    item.thumbnailC = item.thumbnail;
                                }

                                item.complete = cjson.optBoolean("Complete", false);

                                item.update_date1 = cjson.optInt("updateDay1", 0);


                                item.update_date2 = cjson.optInt("updateDay2", 0);

                                Log.e("=======title========", item.comicTitle);

                                if (item.thumbnail != null) {
                                    D2Util.debug("thumbnail:" + item.thumbnail);
                                } else {
                                    D2Util.debug("thumbnail값이 없다. !!!!!!!!!!");
                                }
                                // Items are appended to the list that doLoadContent emptied when
                                // the request began.
                                itemList.add(item);
                            }
                        }

                        _loaded = true;

                    } catch (JSONException e) {
                        ((D2App) (getApplicationContext())).showAlert(context, "json Exception",
                                e.toString());
                    }
                }
            }

            @Override
            public void onFail(int statusCode, String errorMSG, String respStr) {


                // Status 37 shows the no-result image with no alert. Any other failure shows the
                // error message, followed by the response body on a new line when one exists.
                if (statusCode != 37) {
                    if (respStr != null) {
                        errorMSG = errorMSG + "\n" + respStr;
                    }

                    ((D2App) getApplicationContext()).showAlert(context, "에러", errorMSG);
                } else {
                    not_result.setVisibility(View.VISIBLE);
                }
            }
        });

        progressAPI = true;
        // The thread is started first; the result area is then reset: the no-result image hidden,
        // spinner and cover shown, list cleared and refreshed.
        _thread.start();

        not_result.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        itemList.clear();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * List adapter over the shared itemList; each row shows a type badge, title, authors, a world
     * tag and a thumbnail.
     */
    private class ListAdapter extends BaseAdapter {

        private Context context;
        private List<Comic> items;

        public ListAdapter(Context context, List<Comic> items) {
            this.context = context;
            this.items = items;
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
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View _view, ViewGroup parent) {
            View v = _view;

            // A row view is inflated only when the list has none to recycle. Each new row image
            // gets an ImageViewTag sized 66dp square in pixels and is recorded in imageViewList.
            if (v == null) {

                LayoutInflater vi = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.search_list_item, parent, false);

                ImageView _imageView = (ImageView) v.findViewById(R.id.ItemImage);
                ImageViewTag _tag = new ImageViewTag();
                _imageView.setTag(_tag);

                _tag.width = (int) D2Util.dipToPixels(context, 66.0f);
                _tag.height = (int) D2Util.dipToPixels(context, 66.0f);

                imageViewList.add(_imageView);
            }

            // Rows alternate colours: even positions white, odd positions light gray.
            if (position % 2 == 0) {
                v.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                v.setBackgroundColor(Color.parseColor("#f1f1ef"));
            }

            ImageView content_type = (ImageView) v.findViewById(R.id.content_type);
            // Only types 1, 3 and 4 set a badge. Any other type clears the badge.
            if (items.get(position).type == 1) {
                content_type.setImageResource(R.drawable.tag_webtoon);
            } else if (items.get(position).type == 3) {
                content_type.setImageResource(R.drawable.tag_webnovel);
            } else if (items.get(position).type == 4) {
                content_type.setImageResource(R.drawable.tag_press);
            } else {
                content_type.setImageDrawable(null);
            }

            TextView title = (TextView) v.findViewById(R.id.Title);
            title.setText(items.get(position).comicTitle);

            TextView author = (TextView) v.findViewById(R.id.Author);
            String authorStr = "원작:" + items.get(position).writer;
            // The artist part is added only when an artist is present, e.g. "원작:A | 작화:B", or
            // "원작:A" when there is no artist.
            if (items.get(position).artist != null) {
                authorStr += " | 작화:" + items.get(position).artist;
            }

            author.setText(authorStr);


            ImageView world_flag = (ImageView) v.findViewById(R.id.tagWorld);
            // INVISIBLE keeps the tag's space in the row, so titles line up whether or not the tag
            // shows.
            if (items.get(position).worldFlag == true) {
                world_flag.setVisibility(View.VISIBLE);
            } else {
                world_flag.setVisibility(View.INVISIBLE);
            }

            ImageView imageView = (ImageView) v.findViewById(R.id.ItemImage);

            // With no thumbnailC the row's previous image is cleared.
            if (items.get(position).thumbnailC != null) {
                String url = items.get(position).thumbnailC;

                // The new URL is recorded on the row's tag, the view is hidden and its old bitmap
                // recycled, and only then does DownloadManager.doDownload start loading.
                ImageViewTag _tag = (ImageViewTag) imageView.getTag();
                _tag.setLoadUrl(url);
                imageView.setVisibility(View.INVISIBLE);

                Drawable d = imageView.getDrawable();
                if (d != null && d instanceof BitmapDrawable) {
                    imageView.setImageBitmap(null);
                    BitmapDrawable bm = (BitmapDrawable) d;
                    Bitmap bitmap = bm.getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }

                DownloadManager.doDownload(handler, url, imageView, false);
            } else {
                imageView.setImageBitmap(null);
            }

            return v;
        }

    }

}
