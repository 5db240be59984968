package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;

/**
 * Episode viewer with a vertical scroll mode and a paged horizontal mode, auto scroll, bookmarking
 * and the tail with the next-episode button.
 */
public class WebToonViewActivity extends AppCompatActivity  implements ViewTail2.TailListener {
    enum ViewMode {
        Normal, Horizontal
    };

    View pagingGuide;
    ToonScrollView scrollView;
    TextView toastTextView;
    private CustomViewPager viewPager;
    private CustomViewPagerAdapter customViewPagerAdapter;
    VerticalSeekBar vSeekBar;
    SeekBar seekBar;
    NanumBarunGothicTextView seekText;

    LinearLayout linearLayout;
    ViewTail2 tail;
    int cur_episode_index;    // 현재 열린 에피소드 인덱스
    List<ToonContent> toonitems;
    List<ToonContent> toonitemsTemp;
    List<ToonContent> toonitemsH;
    List<ToonContent> toonitemsHTemp;
    List<ImageManager> imageManagers;
    Context context;

    /**
     * Replaced on each auto scroll start.
     */
    Timer timer = new Timer();
    AutoScrollThread autoScrollThread;
    int scrolled;
    boolean auto_scroll, reserv_timer = false;
    boolean book_mark, chekcRecommend;
    int like;
    String subTitle, runString;
    /**
     * Period in ms of the auto scroll timer task.
     */
    int ani_duration = 3000;

    // 오토 스크롤
    int scroll_dy;
    /**
     * scroll_dy and duration are set per speed in setScrollSpeed.
     */
    int duration;

    // 보기 모드
    ViewMode viewMode;
    ObjectAnimator objectAnimator;
    RelativeLayout seek_ui;
    RelativeLayout scroll_popup;

    // 기타
    boolean show_scroll_guide_next;
    boolean show_scroll_guide_prev;
    boolean enable_next;
    boolean enable_prev;
    static Toast scroll_toast;
    boolean dobiraLockCheck;
    boolean first;    // 첫통과 메세지 미 노출용
    private boolean _loaded_data;

    boolean call_auto_next;

    /**
     * Does nothing until an episode is loaded.
     */
    void toggleScroll() {
        if (!_loaded_data)
            return;

        if(auto_scroll) {
            auto_scroll = false;
            ImageView imageView = (ImageView) findViewById(R.id.auto_scroll);
            imageView.setImageResource(R.drawable.viewicon_scroll);

            // The timer and animator are only started in Normal mode, so only that mode has them
            // to stop.
            if(viewMode == ViewMode.Normal) {
                if (objectAnimator != null) {
                    objectAnimator.cancel();
                }
                timer.cancel();
                timer.purge();
            }
            Toast toast =Toast.makeText(getApplicationContext(), "자동스크롤을 사용하지 않습니다.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP , 0, (int) D2Util.dipToPixels(context, 65));
            toast.show();
            // This ends the keep-screen-on set by setScrollSpeed.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Turning on only shows the speed popup. Scrolling starts in setScrollSpeed once a
            // speed is picked.
            scroll_popup.setVisibility(View.VISIBLE);
        }
    }

    void toggleBookmark() {
        if(((D2App)getApplicationContext()).isLogined() && _loaded_data) {
            int contentId =  ((D2App)context.getApplicationContext()).contentId;
            int index =  ((D2App)context.getApplicationContext()).index;
            int no =  ((D2App)context.getApplicationContext()).episodes.get(index).no;
            boolean use_cipher = true;
            D2Thread apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.PATCH, "/api/ComicsList/Episode/BookMark", true);
            apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            apiThread.addParameter("episodeIdx", Integer.toString(no));
            apiThread.setCookie(((D2App)getApplicationContext()).getCookie());
            apiThread.setListener(new D2Thread.OnD2APIListener() {
                public void onNetworkCheck(String msg) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", (dialog, gg) -> {
                        dialog.dismiss();
                        // Confirming the network dialog retries the whole request.
                        WebToonViewActivity.this.toggleBookmark();
                    });
                    alert.show();
                }

                public void onComplete(boolean r, String m) {
                    if (r) {
                        ((D2App)context.getApplicationContext()).showAlert(context, "Exception", m);
                    }
                }

                public void onSuccess(int ret, String msg, String origin, HttpResponse response) {
                    // The request toggles the bookmark on the server, so success flips the local
                    // flag. It is written back to the shared episode so other screens see it.
                    book_mark = !book_mark;
                    ImageView imageView = (ImageView) findViewById(R.id.bookmark);
                    if (book_mark) {
                        imageView.setImageResource(R.drawable.view_ico_bookmark_on);
                        Toast toast =Toast.makeText(getApplicationContext(), "북마크가 적용되었습니다.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP , 0, (int) D2Util.dipToPixels(context, 65));
                        toast.show();
                    } else {
                        imageView.setImageResource(R.drawable.view_ico_bookmark);
                        Toast toast =Toast.makeText(getApplicationContext(), "북마크가 해제되었습니다.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP , 0, (int) D2Util.dipToPixels(context, 65));
                        toast.show();
                    }
                    int index =  ((D2App)context.getApplicationContext()).index;
                    Episode episode =  ((D2App)context.getApplicationContext()).episodes.get(index);
                    episode.bookmark = book_mark;
                }

                public void onFail(int ret, String msg, String origin) {
                    switch(ret) {
                        case 11:    // 로그인 필요
                            ((D2App)context.getApplicationContext()).showAlert(context, "주의", "개발자에게 함수호출시 로그인이 필요하다고 알려주세요!");
                            break;
                        case 37:    // 결과값이 없다.
                            ((D2App)context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
                            break;
                        case 38:    // 세션이 만료
                            ((D2App)context.getApplicationContext()).showAlert(context, "에러 - 세션이 만료되었어요!.", "cookie:" + ((D2App)getApplicationContext()).getCookie());
                            break;
                        default:
                            // Appends the origin text when the server supplied one.
                            if (origin != null)
                                msg = msg + "\n" + origin;
                            ((D2App)context.getApplicationContext()).showAlert(context, "에러", msg);
                            break;
                    }
                }
            });
            apiThread.start();
        } else {
            // 로그인을 해 주세요.
            if (!_loaded_data)
                return;
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener(){
                @Override
                public void onPositive() {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    // Request code 77 marks the return from the login screen.
                    startActivityForResult(intent, 77);
                }

                @Override
                public void onNegative() { }

                @Override
                public void onDialogBanner(BannerItem banneritem) {
                }
            });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    void setScrollSpeed(int speed) {
        D2Util.debug("speed:" + speed);
        // A fifth of the screen height, e.g. 1920 px gives 384 px. Speeds 1 and 2 share this step
        // and differ only in duration. Any other value keeps the previous scroll_dy.
        int d=  ((D2App)getApplicationContext()).screenHeight / 5;
        switch(speed) {
            case 1: scroll_dy = d; duration = 9000; break;
            case 2: scroll_dy = d; duration = 7000; break;
            case 3: scroll_dy = 3*d; duration = 5000; break;
            case 4: scroll_dy = 4*d; duration = 3000; break;
            default: duration = 7000; break;
        }
        auto_scroll = true;
        ImageView imageView = (ImageView)findViewById(R.id.auto_scroll);
        imageView.setImageResource(R.drawable.viewicon_scroll_on);

        scroll_popup.setVisibility(View.INVISIBLE);
        reserv_timer = false;
        autoScrollThread.setTime(duration);
        if(viewMode == ViewMode.Normal) {
            // A cancelled java.util.Timer cannot be scheduled again, so each start needs a new
            // Timer. ScrollTask runs every ani_duration ms (3000), while the per-speed duration
            // goes only to autoScrollThread.
            timer = new Timer();
            timer.schedule(new ScrollTask(), 0, ani_duration);
            Toast toast =Toast.makeText(getApplicationContext(), "화면을 세로로 드래그하면 자동으로 스크롤됩니다.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP , 0, (int) D2Util.dipToPixels(context, 65));
            toast.show();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void showToast(String msg, int gravity, int x, int y) {
        toastTextView.setText(msg);
        // This reuses the one static toast whose view shows toastTextView. Both must be set before
        // the first call.
        scroll_toast.setGravity(gravity, x, y);
        scroll_toast.show();
    }

    /**
     * Rebuilds both views for the episode at the app's current index and saves it as the one to
     * resume.
     */
    void doSetup(int contentId, int no) {
        int index =  ((D2App)context.getApplicationContext()).index;
        Episode episode =  ((D2App)context.getApplicationContext()).episodes.get(index);
        Content content =  ((D2App)context.getApplicationContext()).content;

        // 보던거 정보 저장
        SharedPreferences pref = getSharedPreferences("continue", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("LastContentsId", contentId);
        editor.putInt("LastEpisodeId", no);
        editor.putInt("LastContentsType", 1);
        editor.putBoolean("LastEpisodePackage", episode.isPackage);
        editor.commit();

        // Bitmaps are released while the image views are still attached. The views, both lists and
        // the adapter are cleared before the new episode's items are added.
        releaseBitmapInScrollView();
        linearLayout.removeAllViews();
        toonitems.clear();
        toonitemsH.clear();
        customViewPagerAdapter.notifyDataSetChanged();

        imageManagers.clear();

        //GC 활성화
        System.gc();

        if(tail == null) {
            LayoutInflater layoutInflater = getLayoutInflater();
            tail = (ViewTail2) layoutInflater.inflate(R.layout.view_tail2, linearLayout, false);
        }
        tail.doClear();
        // -1 marks that there is no next episode, so the tail hides its next button.
        if(episode.next == -1) {
            tail.showNextViewButton(false);
        } else {
            tail.showNextViewButton(true);
        }
        tail.setListener(this);
        tail.setContentType(1);
        tail.doLoadBanner(((D2App)getApplicationContext()).requestType, contentId, no);

        ImageView imageView = (ImageView) findViewById(R.id.btn_like);
        if  (chekcRecommend) {
            imageView.setImageResource(R.drawable.view_recomm_on);
        } else {
            imageView.setImageResource(R.drawable.view_recomm);
        }
        TextView like_text = (TextView) findViewById(R.id.like_text);
        like_text.setText(Integer.toString(episode.like));

        int go_page=0;
        if (toonitemsHTemp.size() > 0) {
            if (content.direction.equals("LtoR")) {
                for(int i=0; i<toonitemsHTemp.size(); i++) {
                    toonitemsH.add(toonitemsHTemp.get(i));
                }
                go_page = 0;
            } else {
                // 역방향: 마지막 페이지부터 시작
                for(int i= toonitemsHTemp.size() - 1; i>=0; i--) {
                    toonitemsH.add(toonitemsHTemp.get(i));
                }
                // Right-to-left content is stored reversed, so its first page is the last pager
                // item.
                go_page = toonitemsH.size() - 1;
                if (go_page < 0)
                    go_page = 0;
            }

            seekBar.setProgress(0);
            // The seek label starts at page 1 of the page count, e.g. "1/24".
            seekText.setText("1/"+ toonitemsH.size());
            // This is set when either list has items. When both are empty, it keeps its previous
            // value.
            _loaded_data = true;
        }
        customViewPagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(go_page);

        if (toonitemsTemp.size() > 0) {
            int first_index = 0;
            // The placeholder height scales 2000 px at 720 px width to the real width, e.g. 1080
            // px wide gives 3000 px. Multiplying before dividing keeps integer precision.
            int default_height = 2000 * ((D2App)getApplicationContext()).screenWidth /720;
            for(int i=0; i<toonitemsTemp.size(); i++) {
                toonitems.add(toonitemsTemp.get(i));
                if (toonitemsTemp.get(i).url != null) {
                    String imageUrl = toonitemsTemp.get(i).url;
                    ImageView imageView1 = new ImageView(this);
                    imageView1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, default_height));
                    imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
                    linearLayout.addView(imageView1);
                    ImageManager imageManager;
                    // An image is created locked only when both its own flag and dobiraLockCheck
                    // are set.
                    if(toonitemsTemp.get(i).dobiraLock && dobiraLockCheck) {
                        imageManager = new ImageManager(imageView1, imageUrl, index, true);
                    } else {
                        imageManager = new ImageManager(imageView1, imageUrl, index, false);
                    }
                    imageManagers.add(imageManager);
                }
            }
            // Moves off the top and back so the view ends at 0 through a real position change.
            scrollView.scrollTo(0, 1);
            scrollView.scrollTo(0, 0);
            vSeekBar.setProgress(0);
            imageManagers.get(first_index).loadImage();
            // This also preloads the second image. With only one image the index error is
            // swallowed.
            try {
                ImageManager im = imageManagers.get(1);
                if (im != null)
                    im.loadImage();
            } catch (Exception e) {
            }
            _loaded_data = true;
            cur_episode_index = imageManagers.get(first_index).episode_index;
        }

        // The tail is inflated once and left unattached. removeAllViews above detached it, so it
        // can be added again here as the last child, below the images.
        linearLayout.addView(tail);
        TextView title = (TextView) findViewById(R.id.Title);
        title.setText(episode.episodeTitle);
        TextView title1 = (TextView) findViewById(R.id.No);
        title1.setText(episode.subTitle);
        LinearLayout title_container = (LinearLayout) findViewById(R.id.title_container);
        title_container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebToonViewActivity.this.finish();
            }
        });

        setupBar(episode);
        call_auto_next = false;

        if (content.direction.equals("LtoR")) {
            ((ImageView)pagingGuide).setImageResource(R.drawable.btn_hand_left);
        } else {
            ((ImageView)pagingGuide).setImageResource(R.drawable.btn_hand_right);
        }

        // The first setup shows no move toast. Later calls do.
        if (first){
            first = false;
        } else {
            showToast(episode.episodeTitle + " " + episode.subTitle + "로 이동되었습니다.", Gravity.TOP, 0,(int) D2Util.dipToPixels(context, 70));
        }

        SharedPreferences prefSetting = getSharedPreferences("webtoon_viewer_type", 0);
        boolean garo_bogi = prefSetting.getBoolean("garo_bogi", false);
        // When the preference is on, the mode starts as Normal and is toggled only if the episode
        // has garo_view set. When it is off, the mode starts as Horizontal and is always toggled.
        if (garo_bogi) {
            viewMode = ViewMode.Normal;
        } else {
            viewMode = ViewMode.Horizontal;
        }
        if (episode.garo_view != 0 && garo_bogi && viewMode == ViewMode.Normal) {
            toggleViewMode(true);
            seek_ui.setVisibility(View.INVISIBLE);
        } else if (!garo_bogi && viewMode == ViewMode.Horizontal) {
            toggleViewMode(true);
        }
        if (episode.garo_view == 0 && viewMode == ViewMode.Horizontal) {
            Toast toast =Toast.makeText(getApplicationContext(), "출판모드를 지원하지 않습니다.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP , 0, (int) D2Util.dipToPixels(context, 70));
            toast.show();
            toggleViewMode(false);
        }

        scrolled = 0;
        show_scroll_guide_next = true;
        show_scroll_guide_prev = true;
    }

    /**
     * Resets the bookmark icon and the prev/next flags from the given episode.
     */
    void setupBar(Episode episode) {
        //  이전/이후 버튼 활성화 시작 ----------
        enable_next = false;
        enable_prev = false;

        book_mark = episode.bookmark;
        ImageView imageView = (ImageView) findViewById(R.id.bookmark);
        if (book_mark) {
            imageView.setImageResource(R.drawable.view_ico_bookmark_on);
        } else {
            imageView.setImageResource(R.drawable.view_ico_bookmark);
        }

        // -1 in prev or next means that neighbour does not exist, and the matching button stays
        // disabled.
        if(episode.prev != -1) {
            enable_prev = true;
        }

        if(episode.next != -1) {
            enable_next = true;
        }
        // 이전/이후 버튼 활성화 끝 ----------
    }
}
