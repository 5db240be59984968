package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class WebToonViewActivity extends AppCompatActivity implements ViewTail2.TailListener {

    LinearLayout linearLayout;

    ToonScrollView scrollView;
    private ImageView _cover;

    // 이미지를 overwrap 하지 않기 위해 쓰는 세마포어
    Semaphore _semaphore = new Semaphore(1, true);

    // 자동스크롤 애니메이션
    ObjectAnimator objectAnimator;

    // 자동스크롤 하는 놈들
    int ani_duration = 3000;
    /**
     * Pixels each auto-scroll step moves; each step animates over ani_duration milliseconds.
     */
    int scroll_dy;

    private Handler handler;

    boolean auto_scroll;

    private boolean _loaded_data;

    enum ViewMode {
        Normal, Horizontal
    }

    ViewMode viewMode;

    // 좌우스크롤
    private CustomViewPager viewPager;

    boolean dobiraLockCheck;


    ProgressBar progressBar;
    Context context;


    //도비라 대여권 사용 API
    void doUseWaitingFreeTicket(
            final Handler handler, final int nContentId, final Episode _episode,
            final Runnable positive, final Runnable nagative) {

        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.PATCH, "/api/Coupon/UseWaitingFreeTicket", true);
        apiThread.addParameter("comicsIdx", Integer.toString(nContentId));
        apiThread.addParameter("episodeIdx", Integer.toString(_episode.no));
        // The session cookie is sent only for logged-in users.
        if (((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);


        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retry with identical arguments; the dialog reappears on every network
                        // failure until the call gets through.
                        doUseWaitingFreeTicket(
                                handler, nContentId, _episode,
                                positive, nagative);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean error, String errorMessage) {
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, String statusMessage, String body, HttpResponse response) {
                D2Util.debug("onSuccess doUseWaitingFreeTicket-----" + statusCode + "/" + statusMessage + "/" + body + "/");
                // With no body neither positive nor nagative is posted; only onComplete hides the
                // spinner.
                if (body == null) {
                    return;
                }

                try {
                    JSONObject jsonMainNode = new JSONObject(body);

                    String code;
                    if (!jsonMainNode.isNull("RESULT")) {
                        code = jsonMainNode.optString("RESULT");
                        // Only UseFreeTicketOK, compared ignoring case, counts as success; any
                        // other RESULT value posts nagative. A missing RESULT or malformed JSON
                        // posts nothing.
                        if (code.equalsIgnoreCase("UseFreeTicketOK")) {
                            handler.post(positive);
                        } else {
                            handler.post(nagative);
                        }
                    }
                } catch (JSONException e) {
                    D2Util.debug("json Exception doUseWaitingFreeTicket-----" + e.toString());
                }
            }

            @Override
            public void onFail(int statusCode, String statusMessage, String body) {
                D2Util.debug("onFail doUseWaitingFreeTicket-----" + statusCode + "/" + statusMessage + "/" + body + "/");
                handler.post(nagative);
            }

        });
        apiThread.start();
        // The spinner and cover are shown after start and hidden again in onComplete.
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    //14일 무료권 확인 API
    void doFreeTicket14Days(
            final Runnable positive, final Runnable nagative) {

        boolean use_cipher = true;
        D2Thread apiThread = new D2Thread(this, handler, use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/FreeTicket14Days", true);

        apiThread.addParameter("comicsIdx", Integer.toString(((D2App) context.getApplicationContext()).contentId));
        if (((D2App) context.getApplicationContext()).isLogined()) {
            apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
        }
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Hide the overlay before retrying, since the new call shows it again.
                        progressBar.setVisibility(View.INVISIBLE);
                        _cover.setVisibility(View.INVISIBLE);
                        doFreeTicket14Days(positive, nagative);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean error, String errorMessage) {
                progressBar.setVisibility(View.INVISIBLE);
                _cover.setVisibility(View.INVISIBLE);
                if (error) {
                    D2Util.debug("error doFreeTicket14Days-----" + errorMessage);
                }
            }

            @Override
            public void onSuccess(int statusCode, String statusMessage, String body, HttpResponse response) {
                D2Util.debug("onSuccess doFreeTicket14Days-----" + statusCode + "/" + statusMessage + "/" + body + "/");
                // Unlike the ticket call, a null body here counts as a negative answer.
                if (body == null) {
                    handler.post(nagative);
                    return;
                }

                try {
                    JSONObject jsonMainNode = new JSONObject(body);

                    String d1;
                    if (!jsonMainNode.isNull("RESULT")) {
                        d1 = jsonMainNode.optString("RESULT");
                        D2Util.debug("doFreeTicket14Days/" + d1);
                        // Only a RESULT of "14" posts positive; any other non-null value posts
                        // neither callback, while a null RESULT posts nagative.
                        if (d1.equalsIgnoreCase("14")) {
                            handler.post(positive);
                        }
                    } else {
                        handler.post(nagative);
                    }
                } catch (JSONException e) {
                    D2Util.debug("json Exception doFreeTicket14Days-----" + e.toString());
                    // Malformed JSON is treated as a negative answer.
                    handler.post(nagative);
                }
            }

            @Override
            public void onFail(final int statusCode, final String statusMessage, final String body) {
                // Only status 39 logs the message and body; every failure posts nagative.
                if (statusCode == 39) {
                    String msg = statusMessage;
                    if (body != null) {
                        msg += "\n" + body;
                    }
                    D2Util.debug("error doFreeTicket14Days-----" + msg);
                }
                handler.post(nagative);
            }

        });
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    }

    /**
     * Background loop that posts doAutoScroll to the handler every _t milliseconds until doStop is
     * called.
     */
    class AutoScrollThread extends Thread {
        AtomicBoolean _isActive = new AtomicBoolean(true);
        /**
         * Atomic because setTime and doStop are called from other threads while run reads these
         * values.
         */
        AtomicLong _t;

        Handler handler;

        public AutoScrollThread(Handler h, long t) {
            _t = new AtomicLong(t);
            handler = h;
        }

        public void setTime(long t) {
            _t.set(t);
        }

        public void doStop() {
            _isActive.set(false);
        }

        @Override
        public void run() {
            // The flag is checked only between sleeps, so one more scroll can still be posted
            // after doStop.
            while (_isActive.get()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        doAutoScroll();
                    }
                });

                try {
                    // The period is read fresh on each pass, so setTime takes effect after the
                    // current sleep. An interrupt only cuts the sleep short; the loop keeps going
                    // until doStop.
                    sleep(_t.get());
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Reads only the dimensions of the image at url, stores its height-to-width ratio on the
     * manager, then runs the callback on the handler.
     */
    class _DownloadImageInfo extends Thread {
        BitmapFactory.Options options;
        Runnable runnable = null;
        Handler handler;
        private WeakReference imageManagerReference;
        private WeakReference imageViewReference;
        private WeakReference scrollViewReference;

        String url;

        public _DownloadImageInfo(Handler h, String url, ImageManager manager, ScrollView scrollView, ImageView target, Runnable runnable) {
            this.runnable = runnable;
            this.handler = h;
            this.url = url;

            // If active object are GCed, the resource are also to be GCed.
            imageManagerReference = new WeakReference<ImageManager>(manager);
            imageViewReference = new WeakReference<ImageView>(target);
            scrollViewReference = new WeakReference<ScrollView>(scrollView);
        }

        @Override
        public void run() {
            try {
                // Only one permit exists and the semaphore is fair, so size probes run one at a
                // time in request order. If acquire is interrupted no permit is held, which is why
                // release sits in the inner finally and not the outer one.
                WebToonViewActivity.this._semaphore.acquire();
                try {
                    options = new BitmapFactory.Options();
                    // With inJustDecodeBounds the stream is read only for its header: outWidth and
                    // outHeight are filled in and no bitmap is allocated.
                    options.inJustDecodeBounds = true;

                    URL ulrn = new URL(url);

                    HttpURLConnection con = (HttpURLConnection) ulrn.openConnection();

                    InputStream is = con.getInputStream();

                    BitmapFactory.decodeStream(is, null, options);

                    D2Util.debug("정주행 download 이미지 사이즈 계산 " + url + " - width:" + options.outWidth + " / height:" + options.outHeight);

                    // The permit is released before this runnable runs on the handler thread, so
                    // the next probe can start while this result is still pending.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final ImageManager manager = (ImageManager) imageManagerReference.get();
                            if (manager != null) {
                                // 이미지의 높이/너비 비율을 매니저에 저장한다
                                float w = options.outWidth;
                                float h = options.outHeight;
                                // Height over width, e.g. a 720 x 2160 image gives ratio 3.0;
                                // resize and getHeight then scale any width by it.
                                float ratio = h / w;
                                manager.ratio = ratio;
                            }

                            // 크기 계산이 끝나면 콜백을 실행한다.
                            if (runnable != null) handler.post(runnable);
                        }
                    });
                } catch (Exception e) {
                    D2Util.debug("DownloadImage Exception:" + e.getMessage());
                } finally {
                    WebToonViewActivity.this._semaphore.release();
                }
            } catch (InterruptedException e) {
                D2Util.debug("===================DownloadImageInfo InterruptedException==================");
            }
        }
    }

    class ScrollTask extends TimerTask {
        /**
         * The task to run should be specified in the implementation of the {@code run()}
         * method.
         */
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, but the scroll view and animator must be
            // touched on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {

                    // Auto-scroll moves only when enabled, after data has loaded and in Normal
                    // mode; otherwise the tick does nothing.
                    if (auto_scroll &&
                            _loaded_data &&
                            viewMode == ViewMode.Normal) {
                        int pos = scrollView.getScrollY();

                        // Cancel the running animation so two animators never drive scrollY at
                        // once; the new one starts from wherever the last one stopped.
                        if (objectAnimator != null)
                            objectAnimator.cancel();

                        // With the linear interpolator the speed is constant, e.g. scroll_dy 300
                        // over 3000 ms moves 100 px per second.
                        objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", new int[]{pos, pos + scroll_dy}).setDuration(ani_duration);
                        objectAnimator.setInterpolator(new LinearInterpolator());

                        objectAnimator.start();
                    }
                }
            });
        }
    }

    class CustomViewPagerAdapter extends PagerAdapter {

        private Context context;
        LayoutInflater layoutInflater;
        private List<ToonContent> items;
        public List<PagerImageView> views;

        public CustomViewPagerAdapter(Context context, List<ToonContent> items) {
            this.context = context;
            this.items = items;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.views = new ArrayList<PagerImageView>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // instantiateItem returns the inflated root itself and destroyItem casts it to
            // RelativeLayout, so the root of pager_toon must be a RelativeLayout.
            return v == ((RelativeLayout) obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Content content = ((D2App) context.getApplicationContext()).content;
            final View v = layoutInflater.inflate(R.layout.pager_toon, container, false);

            v.setTag(position);

            // 여기서 이미지 준비
            PagerImageView imageView = (PagerImageView) v.findViewById(R.id.imageView);
            RelativeLayout dobiralock = (RelativeLayout) v.findViewById(R.id.dobiraLock);
            // The lock overlay starts hidden; it is shown only for items flagged dobiraLock while
            // dobiraLockCheck is set.
            dobiralock.setVisibility(View.INVISIBLE);

            // views holds only pages currently alive in the pager; destroyItem removes each entry
            // after cleaning its image.
            views.add(imageView);

            container.addView(v);

            if (items.get(position).url != null) {
                imageView.imageUrl = items.get(position).url;

                // Pages download their image here only in Horizontal mode; otherwise the image
                // view is left empty.
                if (viewMode == ViewMode.Horizontal)
                    imageView.loadImage(viewPager, ((D2App) getApplicationContext()).screenWidth);

                if (items.get(position).dobiraLock && dobiraLockCheck) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    dobiralock.setLayoutParams(lp);
                    dobiralock.setVisibility(View.VISIBLE);
                }
            }

            D2Util.debug("instantiateItem:" + position);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            PagerImageView imageView = (PagerImageView) ((RelativeLayout) object).findViewById(R.id.imageView);
            if (imageView != null) {
                imageView.clean();
                views.remove(imageView);
            }

            container.removeView((RelativeLayout) object);
            D2Util.debug("destroyItem:" + position);
        }

        @Override
        public int getItemPosition(Object object) {

            // Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page
            // instead of keeping existing ones.
            return POSITION_NONE;
        }
    }

    /*************************************************************************************************************************
     *
     * 이미지 매니저
     *
     *************************************************************************************************************************/
    public class ImageManager {
        public String imageUrl;
        public float ratio;
        public boolean lock;
        public boolean back_run;
        public boolean called;
        public int episode_index;
        public ImageView imageView;

        public ImageManager(ImageView imageView, String url, int idx) {
            this.lock = false;
            this.back_run = false;

            this.episode_index = idx;
            this.imageUrl = url;
            this.imageView = imageView;
            this.called = false;

            ratio = 0;
        }

        public ImageManager(ImageView imageView, String url, int idx, boolean lock) {
            this.episode_index = idx;
            this.imageUrl = url;
            this.imageView = imageView;
            this.called = false;

            ratio = 0;
            this.lock = lock;
        }

        public void resize(int width) {
            // A ratio of 0 means the size probe has not finished, so the current layout is kept.
            if (ratio == 0) return;

            // e.g. ratio 1.5 at width 720 gives a height of 1080.
            int height = (int) (ratio * width);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    height);

            imageView.setLayoutParams(param);
        }

        public int getHeight(int width) {
            // Returns 0 until the ratio is known, so callers must treat 0 as an unknown height.
            int height = 0;

            if (ratio != 0) {
                height = (int) (ratio * width);
            }

            return height;
        }

        public void checkVisibleInScrollView(Rect scrollBound) {
            // Load when any part of the image is inside the visible bounds, otherwise free its
            // bitmap, so memory holds only images near the screen.
            if (imageView.getLocalVisibleRect(scrollBound)) {
                loadImage();
            } else {
                clean();
            }
        }

        void clean() {
            // Reset so loadImage downloads again when the image scrolls back into view.
            called = false;

            // 이미지 회수
            Drawable draw = imageView.getDrawable();
            if (draw != null && draw instanceof BitmapDrawable) {
                // Detach the bitmap from the view before recycling it, so the view never draws a
                // recycled bitmap.
                imageView.setImageBitmap(null);
                Bitmap b = ((BitmapDrawable) draw).getBitmap();
                if (b != null) {
                    b.recycle();
                }
            }
        }

        public void loadImage() {
            // called keeps a second download for the same image from starting while one is pending
            // or shown.
            if (!called) {
                called = true;

                // The task gets the lock flag only when this image is locked and the lock check is
                // on.
                if (lock && dobiraLockCheck) {
                    new DownloadImageTask(this, scrollView, true).execute(imageUrl);
                } else {
                    new DownloadImageTask(this, scrollView, false).execute(imageUrl);
                }
            }
        }

        public void loadImage2() {
            if (!called) {
                called = true;

                new DownloadImageTask3(this, new Runnable() {
                    @Override
                    public void run() {
                        // After the image loads, the scroll view jumps to the image's bottom edge.
                        scrollView.scrollTo(0, imageView.getBottom());
                    }
                }, handler).execute(imageUrl);
            }
        }
    }

    class ToonContent {
        public int contentType;
        public String url;
        public int spacing;

        public int viewType;
        public int episode_index;

        public boolean dobiraLock;


        public int no;

        public ToonContent() {
            contentType = 1;
            viewType = 1;
            no = 0;
            url = null;
            spacing = 0;
            episode_index = 0;
            dobiraLock = false;
        }
    }

    private class ShareCustomDialog extends Dialog {

        private View.OnClickListener mLeftClickListener;
        private View.OnClickListener mRightClickListener;


        public ShareCustomDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        public ShareCustomDialog(Context context, String title, View.OnClickListener singleListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            this.mLeftClickListener = singleListener;
        }

        public ShareCustomDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            // Dims whatever lies behind the dialog by 80 percent.
            lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lpWindow.dimAmount = 0.8f;
            getWindow().setAttributes(lpWindow);
            setContentView(R.layout.dialog_share);

            ImageView share_rectangle = (ImageView) findViewById(R.id.facebook_share);
            share_rectangle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFacebook();
                }
            });

            ImageView share_rectangle1 = (ImageView) findViewById(R.id.twitter_share);
            share_rectangle1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTwitter();
                }
            });

            ImageView share_rectangle2 = (ImageView) findViewById(R.id.kakaotalk_share);
            share_rectangle2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKakao();
                }
            });

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.share_end);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            int w = ((D2App) getApplicationContext()).screenWidth; // 모바일 스크린 크기
            float h_ratio = 0.475f; // 모바일 스크린 너비대비 높이 비율
            // The height comes from the full screen width before the margin is subtracted, e.g. w
            // 1080 gives h 513 while the image width becomes 1080 minus 20 dp in pixels.
            int h = (int) (w * h_ratio);
            int dx = (int) D2Util.dipToPixels(context, 20);
            w = w - dx;

            ImageView info_image = (ImageView) findViewById(R.id.info_image);
            ImageViewTag tag = new ImageViewTag();
            info_image.setTag(tag);

            tag.width = w;
            tag.height = h;

            Content content = ((D2App) context.getApplicationContext()).content;
            String url = content.thumbnailD;
            tag.setLoadUrl(url);

            // Kept hidden until the download fills it in.
            info_image.setVisibility(View.INVISIBLE);
            DownloadManager.doDownload(handler, url, info_image, false);
        }

        private void setLayout() {
        }

        private void setClickListener(View.OnClickListener left, View.OnClickListener right) {
        }

        private void setContent(String content) {
        }
    }
}
