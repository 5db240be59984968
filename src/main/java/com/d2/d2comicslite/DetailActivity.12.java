package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one content. It holds the episode list, the promotion list dialog and the
 * share dialog. API calls go through D2Thread and share one progress overlay.
 */
public class DetailActivity extends AppCompatActivity {
    int contentId;
    /**
     * Number of API calls in flight that keep progressBar and _cover visible. Each call adds one
     * when it starts and removes one in onComplete. The overlay hides when the count reaches zero.
     */
    int cover_count;

    Context context;
    private View header;

    private ListView listView;

    private ListView promoListView;

    private D2Thread apiThread;
    private List<ImageView> imageViewList;
    private Handler handler;
    private Content content;
    private ProgressBar progressBar;
    private ImageView _cover;
    boolean sort_recent;



    /**
     * Asks for the number of bought episodes of contentId. positive is posted only when RESULT is
     * "0". nagative is posted when RESULT is missing or null, when the body is not JSON, or when
     * there is no body. The content is reloaded after every completed call.
     */
    void doGetBuyEpisodeCnt(final int contentId, final Runnable positive , final Runnable nagative)
    {

        apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.PATCH, "/api/Billing/GetBuyEpisodeCnt", true);

        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType );

        apiThread.setCookie(((D2App)getApplicationContext()).getCookie());

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String functionName) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Takes back this call's count before retrying, because the retried call
                        // counts itself again.
                        cover_count--;
                        doGetBuyEpisodeCnt(contentId,positive,nagative);
                    }
                });
                alert.show();
            }
            @Override
            public void onComplete(boolean error, String functionName) {
                cover_count--;
                // Clamped at zero so that a surplus decrement cannot hold the overlay up during
                // later calls.
                if(cover_count<=0) {
                    cover_count=0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                doLoadContent(contentId);
                if (error) {
                    ((D2App)context.getApplicationContext()).showAlert(context, "Exception", functionName);
                }
            }

            @Override
            public void onSuccess(int code, String functionName, String message, HttpResponse response) {
                if(message!=null) {
                    try {
                        JSONObject obj = new JSONObject(message);
                        if (!obj.isNull("RESULT")) {
                            String d1 = obj.optString("RESULT");
                            D2Util.debug("doFreeTicket14Days/" + d1);
                            if (d1.equalsIgnoreCase("0")) {
                                handler.post(positive);
                            }
                        }
                        else
                            handler.post(nagative);
                    }
                    catch (JSONException err) {
                        D2Util.debug("json Exception doFreeTicket14Days-----" + err.toString());
                        handler.post(nagative);
                    }

                }else
                    handler.post(nagative);
            }

            @Override
            public void onFail(int code, String functionName, String message) {
                // Codes 11, 37, 38, 39, 52 and 53 are ignored. Code 47 reloads the content only
                // when showAlert returns false. Every other code shows functionName and message in
                // an error alert.
                switch (code) {
                    case 11:
                        break;
                    case 47:
                        if(!((D2App)context.getApplicationContext()).showAlert(context,"개발자에게 물어보세요!", "이미 구매한 항목이라고 합니다."))
                        {
                            doLoadContent(contentId);
                        }
                        break;
                    case 52:
                        break;
                    case 53:
                        break;
                    case 37:
                    case 38:
                    case 39:
                        break;
                    default:
                        String m = functionName;
                        if (message != null)
                            m += "\n" + message;
                        ((D2App) context.getApplicationContext()).showAlert(context, "에러", m);
                        break;
                }


            }
        });
        // The call is counted and the overlay shown before the thread starts.
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        apiThread.start();

    }
    /**
     * Requests the 14-day free ticket for contentId. The cookie is sent only when the user is
     * logged in. positive is posted only when RESULT is "14". nagative is posted on a missing
     * RESULT, bad JSON, an empty body, and every onFail.
     */
    void doFreeTicket14Days_Batch(final Runnable positive , final Runnable nagative)
    {
        D2Thread apiThread = new D2Thread(this, handler, true, D2Thread.HttpMethod.GET, "/api/ComicsList/FreeTicket14Days_Batch", true);

        apiThread.addParameter("comicsIdx", Integer.toString(contentId));
        if(((D2App)context.getApplicationContext()).isLogined())
            apiThread.setCookie(((D2App)getApplicationContext()).getCookie());

        apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType );

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String functionName) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        cover_count--;
                        doFreeTicket14Days_Batch(positive,nagative);
                    }
                });
                alert.show();
            }
            @Override
            public void onComplete(boolean error, String functionName) {
                cover_count--;
                if(cover_count<=0)
                {
                    cover_count=0;
                    progressBar.setVisibility(View.INVISIBLE);
                    _cover.setVisibility(View.INVISIBLE);
                }
                if (error) {
                    D2Util.debug("error doFreeTicket14Days_Batch-----" + functionName);
                }
            }

            @Override
            public void onSuccess(int code, String functionName, String message, HttpResponse response) {
                D2Util.debug("onSuccess doFreeTicket14Days_Batch-----" + code+"/"+functionName+"/"+message+"/");
                if(message!=null) {
                    try {
                        JSONObject obj = new JSONObject(message);
                        if (!obj.isNull("RESULT")) {
                            String d1 = obj.optString("RESULT");
                            D2Util.debug("doFreeTicket14Days/" + d1);
                            if (d1.equalsIgnoreCase("14")) {
                                handler.post(positive);
                            }
                        }
                        else
                            handler.post(nagative);
                    }
                    catch (JSONException err) {
                        D2Util.debug("json Exception doFreeTicket14Days-----" + err.toString());
                        handler.post(nagative);
                    }

                }else
                    handler.post(nagative);
            }

            @Override
            public void onFail(int code, String functionName, String message) {
                // Only code 39 is logged here; whatever the code, nagative is posted below.
                switch (code) {
                    case 39:
                        String m = functionName;
                        if (message != null)
                            m += "\n" + message;
                        D2Util.debug("error doFreeTicket14Days-----" + m);
                        break;
                }
                handler.post(nagative);
            }
        });
        apiThread.start();
        cover_count++;
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }
    private int[] discount_res;

    private class EpisodeAdapter extends BaseAdapter {
        private Context context;

        private List<Episode> items;

        public EpisodeAdapter(Context context, List<Episode> items) {
            super();
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewTypeHolder viewTypeHolder;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.detail_list_item4, null);
                viewTypeHolder = new ViewTypeHolder();
                viewTypeHolder.imageTitle = (ImageView) view.findViewById(R.id.imageTitle);
                viewTypeHolder.tag_container = (LinearLayout)view.findViewById(R.id.tag_container);
                viewTypeHolder.title = (TextView) view.findViewById(R.id.Title);
                viewTypeHolder.desc = (TextView) view.findViewById(R.id.episode_desc);
                viewTypeHolder.date = (TextView) view.findViewById(R.id.date);
                viewTypeHolder.coin_package = (TextView) view.findViewById(R.id.coin_package);
                view.setTag(viewTypeHolder);
                final ImageView imageView = viewTypeHolder.imageTitle;
                final ImageViewTag imageViewTag = new ImageViewTag();
                imageView.setTag(imageViewTag);
                // Target size for the downloaded thumbnail: 70 by 102 dp, converted to pixels.
                imageViewTag.width = (int)D2Util.dipToPixels(context,70);
                imageViewTag.height = (int)D2Util.dipToPixels(context,102);
                // Only freshly inflated image views are added, so imageViewList grows by one per
                // created row view, not per item shown.
                imageViewList.add(imageView);
            } else {
                viewTypeHolder = (ViewTypeHolder) view.getTag();
            }

            // Position within the ListView, counting the header views that sit above the episode
            // rows.
            viewTypeHolder.index = listView.getHeaderViewsCount() + index;
            // A recycled row still holds the tags of the item it showed before, so the container
            // is emptied before this item's tags are added.
            viewTypeHolder.tag_container.removeAllViews();

            if (sort_recent || index != items.size() - 1) {}
            if(items.get(index).reg_date != null) {
                Calendar rightNow = Calendar.getInstance();
                Calendar res_time_start = Calendar.getInstance();
                Calendar res_time_end = Calendar.getInstance();
                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // "up" tag for 48 hours after the registration date
                    res_time_start.setTime(sdFormat.parse(items.get(index).reg_date));
                    res_time_start.add(Calendar.HOUR_OF_DAY, (24 * 2));

                    res_time_end.setTime(sdFormat.parse(items.get(index).reg_date));
                    // The "up" tag shows while now is between the registration day's midnight and
                    // 48 hours later, both ends included. For reg_date on day D, that is D 00:00
                    // through D+2 00:00. Only the leading yyyy-MM-dd part is read. A string that
                    // does not parse is logged and gets no tag.
                    if((res_time_start.compareTo(rightNow)>=0)&&(rightNow.compareTo(res_time_end)>=0)) {
                        ImageView tag_up = new ImageView(context);
                        tag_up.setImageResource(R.drawable.tag_up);
                        viewTypeHolder.tag_container.addView(tag_up);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (items.get(index).isPackage) {
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                ImageView tag_sale = new ImageView(context);
                layoutparams.setMargins((int) D2Util.dipToPixels(context, 2), 0, 0, 0);
                tag_sale.setLayoutParams(layoutparams);
                // The discount rate picks a drawable in steps of five, clamped to 0..20, so
                // discount_res needs 21 entries. Integer division rounds down: 37 gives 7, 4 gives
                // 0, and 120 gives 24, which is clamped to 20.
                int res = items.get(index).discountRate/5;
                if(res<0)
                    res = 0;
                if(res>20)
                    res = 20;
                tag_sale.setImageResource(discount_res[res]);

                viewTypeHolder.tag_container.addView(tag_sale);
            }
            viewTypeHolder.coin_package.setText(String.valueOf(items.get(index).priceCoin));
            viewTypeHolder.title.setText(items.get(index).episodeTitle);
            viewTypeHolder.desc.setText(items.get(index).subTitle);
            viewTypeHolder.date.setText(items.get(index).reg_date);
            setupItemView(view,index);

            final ImageView imageView = viewTypeHolder.imageTitle;
            final ImageViewTag imageViewTag = (ImageViewTag) imageView.getTag();
            // Records which item this possibly recycled view now shows; the load URL is set in the
            // same tag below.
            imageViewTag.position = index;

            D2Util.debug("item count:"+items.size());

            if(items.get(index).thumbnail!=null) {
                // 다운로드코드
                final String imageUrl = items.get(index).thumbnail;
                imageViewTag.setLoadUrl(imageUrl);
                // The view is hidden before it is handed to DownloadManager.doDownload together
                // with the URL recorded in its tag.
                imageView.setVisibility(View.INVISIBLE);
                D2Util.debug("position:"+index+"  call :"+imageUrl);
                DownloadManager.doDownload(handler, imageUrl, imageView,false);

            }

            return view;
        }
    }
    /**
     * Child views of an episode row, kept in the row view's tag so a recycled row skips
     * findViewById. index counts header views.
     */
    public class ViewTypeHolder {
        public int index;
        public ImageView imageTitle;
        public LinearLayout tag_container;
        public TextView title;
        public TextView desc;
        public TextView date;
        public TextView coin_package;
    }
    private List<Promotion> promotionItems;
    private PromotionAdapter promotionAdapter;

    /**
     * Promotion rows in four repeating layouts. The header offset comes from the list passed to
     * the constructor, not from the activity's listView.
     */
    private class PromotionAdapter extends BaseAdapter{
        ListView promoListView;
        private Context context;
        private List<Promotion> items;

        public PromotionAdapter(Context context, List<Promotion> items, ListView lv) {
            super();
            this.context = context;
            this.promoListView = lv;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }
        @Override
        public int getViewTypeCount() {
            // Count of different layouts
            return 4;
        }
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;

            final PromotionViewTypeHolder viewTypeHolder;

            D2Util.debug("갯수" +index);
            // A new row view is inflated on every call and convertView is not reused. Each row
            // therefore starts from its layout's defaults, including rock_bg visibility.
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewTypeHolder = new PromotionViewTypeHolder();
            // Picks one of four layouts by position. The fractional part of (index+1)/4 is 0.25,
            // 0.5, 0.75 and 0 for index 0, 1, 2 and 3, which gives promotion_list_item1, 2, 3 and
            // 4. The cycle repeats from index 4. These fractions are exact in binary, so the
            // equality tests with Double.compare hold.
            double calcPosition = (double)(index+1)/(double)4;
            double calcRemainder = calcPosition - (int)calcPosition;
            D2Util.debug(calcRemainder+"갯수");

            if(Double.compare(calcRemainder, 0.75) == 0) {
                view = vi.inflate(R.layout.promotion_list_item3, null);

            }else if(Double.compare(calcRemainder, 0.25) == 0){
                view = vi.inflate(R.layout.promotion_list_item1, null);


            }else if(Double.compare(calcRemainder, 0.5) == 0){
                view = vi.inflate(R.layout.promotion_list_item2, null);


            }else if(Double.compare(calcRemainder, 0) == 0){
                view = vi.inflate(R.layout.promotion_list_item4, null);


            }


            viewTypeHolder.container = (LinearLayout) view.findViewById(R.id.container);
            viewTypeHolder.imageTitle = (ImageView) view.findViewById(R.id.imageTitle);
            viewTypeHolder.rock_bg = (ImageView) view.findViewById(R.id.rock_bg);

            viewTypeHolder.promotion_title = (TextView) view.findViewById(R.id.promotion_title);
            viewTypeHolder.promotion_subtitle = (TextView) view.findViewById(R.id.promotion_subtitle);


            final ImageView imageView = viewTypeHolder.imageTitle;
            final ImageViewTag imageViewTag = new ImageViewTag();
            imageView.setTag(imageViewTag);

            viewTypeHolder.index = this.promoListView.getHeaderViewsCount() + index;
            viewTypeHolder.promotion_title.setText(items.get(index).promotion_title);
            viewTypeHolder.promotion_subtitle.setText(items.get(index).promotion_subtitle);

            final ImageView imageView1 = viewTypeHolder.imageTitle;
            final ImageViewTag imageViewTag1 = (ImageViewTag) imageView1.getTag();
            imageViewTag1.position = index;

            D2Util.debug("item count:"+items.size());

            // The lock background is hidden when either condition check is 1 and the user is
            // logged in. Otherwise it keeps the visibility set by the layout.
            if(((items.get(index).condition1_check == 1) || (items.get(index).condition2_check == 1))
                    && ((D2App)context.getApplicationContext()).isLogined()){
                viewTypeHolder.rock_bg.setVisibility(View.INVISIBLE);
            }

            if(items.get(index).thumbnailpath!=null) {
                // 다운로드코드
                final String imageUrl = items.get(index).thumbnailpath;
                imageViewTag1.setLoadUrl(imageUrl);
                imageView1.setVisibility(View.INVISIBLE);
                D2Util.debug("position:" + index + "  call :" + imageUrl);
                DownloadManager.doDownload(handler, imageUrl, imageView1, false);

            }

            return view;
        }
    }

    public class PromotionViewTypeHolder {
        public int index;
        public LinearLayout container;
        public ImageView imageTitle;
        public ImageView rock_bg;

        public TextView promotion_title;
        public TextView promotion_subtitle;


    }


    /**
     * Share dialog on a translucent theme with the window behind dimmed to 0.8. The three share
     * icons call onFacebook, onTwitter and onKakao, and share_end dismisses the dialog.
     */
    private class ShareCustomDialog extends Dialog {
        private View.OnClickListener mLeftClickListener;
        private View.OnClickListener mRightClickListener;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lpWindow.dimAmount = 0.8f;
            getWindow().setAttributes(lpWindow);
            setContentView(R.layout.dialog_share);
            ImageView share_rectangle = (ImageView)findViewById(R.id.facebook_share);
            share_rectangle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFacebook();
                }
            });
            ImageView share_rectangle1 = (ImageView)findViewById(R.id.twitter_share);
            share_rectangle1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTwitter();
                }
            });
            ImageView share_rectangle2 = (ImageView)findViewById(R.id.kakaotalk_share);
            share_rectangle2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKakao();
                }
            });
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.share_end);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            int width = ((D2App)getApplicationContext()).screenWidth;
            // The height is taken from the full screen width before the 20 dp margin is
            // subtracted. For example, a 1080 px screen gives a height of 513 px, and at 3 px per
            // dp the width becomes 1080 - 60 = 1020.
            int height = (int)(width*0.475f);
            int width_m = (int)D2Util.dipToPixels(context,20);
            width = width - width_m;
            ImageView view = (ImageView)header.findViewById(R.id.image_bg);
            ImageView info_image = (ImageView)findViewById(R.id.info_image);


            final ImageView imageView = info_image;

            final ImageViewTag imageViewTag = new ImageViewTag();
            imageView.setTag(imageViewTag);
            imageViewTag.width = width;
            imageViewTag.height = height;
            // content must already be set when the dialog is created, since thumbnailD is read
            // here.
            final String imageUrl = content.thumbnailD;
            imageViewTag.setLoadUrl(imageUrl);
            imageView.setVisibility(View.INVISIBLE);


            DownloadManager.doDownload(handler, imageUrl, imageView,false);




        }


        public ShareCustomDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        public ShareCustomDialog(Context context,
                                      String title, String content,
                                      android.view.View.OnClickListener leftListener,
                                      android.view.View.OnClickListener rightListener) {

            //다이얼로그의 배경을 투명으로 만듭니다.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }
        public ShareCustomDialog(Context context, String title,android.view.View.OnClickListener singleListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);

            mLeftClickListener = singleListener;
        }

        private void setLayout() {


        }

        private void setContent(String description) {


        }

        private void setClickListener(View.OnClickListener leftListener, final android.view.View.OnClickListener rightListener) {

        }
    }
    /**
     * Full-screen promotion list. Each creation rebuilds the activity's promoListView and
     * promotionAdapter from promotionItems, which must be filled beforehand.
     */
    private class PromotionCustomDialog extends Dialog {
        Context context;


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_promotion_list);
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ImageView cancul = (ImageView)findViewById(R.id.NaviBack);
            cancul.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            promoListView = (ListView) findViewById(R.id.promoion_listview);
            promotionAdapter = new PromotionAdapter(context, promotionItems, promoListView);
            promoListView.setAdapter(promotionAdapter);

            promoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A logged-in user gets proCheck for the tapped promotion; anyone else gets
                    // the login prompt.
                    if((((D2App)context.getApplicationContext()).isLogined()) ) {
                        Promotion vh = promotionItems.get(position);

                        proCheck(vh);
                    }
                    else
                    {
                        showLoginAlert();
                    }
                }
            });
        }






        private void setLayout() {


        }

        private void setContent(String description) {


        }

        private void setClickListener(View.OnClickListener leftListener, final android.view.View.OnClickListener rightListener) {

        }

        public PromotionCustomDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            this.context = context;

        }

        public PromotionCustomDialog(Context context,
                                 String title, String content,
                                 android.view.View.OnClickListener leftListener,
                                 android.view.View.OnClickListener rightListener) {

            //다이얼로그의 배경을 투명으로 만듭니다.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }
        public PromotionCustomDialog(Context context, String title,android.view.View.OnClickListener singleListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }
    }
}
