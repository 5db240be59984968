package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpResponse;

//Novel View
public class NovelViewActivity extends AppCompatActivity implements ViewTail2.TailListener, ViewerWebViewListener, ScreenTapListener
{
    //MODE
    enum ViewMode {
        Normal,
        Horizontal
    };

    Context context;
    private Handler handler;
    private SNSManager snsManager;

    ViewMode viewMode;
    boolean showBar = false;
    boolean moreShowBar = false;
    boolean chekcRecommend = false;

    View topBar;
    RelativeLayout bottomBar;
    RelativeLayout moreBar;
    RelativeLayout seek_ui;
    ProgressBar progressBar2;
    private ImageView _cover2;
    VerticalSeekBar vSeekBar;


    /**
     * Fades out only the top and bottom bars; the sliders and the more bar are left as they are.
     * The showBar guard makes a second call a no-op while the bars are already hidden.
     */
    void hideTopBottomBar() {
        if(showBar) {
            showBar = false;
            Animation ani1 = new AlphaAnimation(1.0f,0.0f);
            ani1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation argo) {
                }

                @Override
                public void onAnimationRepeat(Animation argo) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Hiding is posted and showBar is checked again, so a show that comes in
                    // during the 200 ms fade keeps the bar visible.
                    handler.post(new Runnable() {
                        public void run() {
                            if (!showBar)
                                topBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            ani1.setDuration(200);
            Animation ani2 = new AlphaAnimation(1.0f, 0.0f);
            ani2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation argo) {
                }

                @Override
                public void onAnimationRepeat(Animation argo) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!showBar)
                                bottomBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            ani2.setDuration(200);
            topBar.startAnimation(ani1);
            bottomBar.startAnimation(ani2);

        }
    }
    /**
     * Toggles the overlay. Hiding fades the top bar, bottom bar, more bar and the slider for the
     * current mode. Showing brings them back, with the more bar only if it was open before.
     */
    void procBar() {
        if(showBar) {
            // Cleared before the animations start, so every end callback sees the hidden state
            // unless a later show sets it again.
            showBar = false;
            Animation ani1 = new AlphaAnimation(1.0f,0.0f);
            ani1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation argo) {
                }

                @Override
                public void onAnimationRepeat(Animation argo) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!showBar)
                                topBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            Animation ani2 = new AlphaAnimation(1.0f, 0.0f);
            ani2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation argo) {
                }

                @Override
                public void onAnimationRepeat(Animation argo) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    handler.post(new Runnable() {
                        public void run() {
                            if(!showBar)
                                bottomBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            // Only the slider for the current mode is faded: seek_ui in Horizontal, vSeekBar
            // otherwise.
            if(viewMode== ViewMode.Horizontal) {

                //seek_ui
                Animation ani3 = new AlphaAnimation(1.0f,0.0f);
                ani3.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation argo) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation argo) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        handler.post(new Runnable() {
                            public void run() {
                                if(!showBar)
                                {
                                    seek_ui.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                });
                ani3.setDuration(200);
                seek_ui.startAnimation(ani3);
            }
            else {
                //vertical slider
                Animation ani4 = new AlphaAnimation(1.0f,0.0f);
                ani4.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation argo) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation argo) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        handler.post(new Runnable() {
                            public void run() {
                                if(!showBar)
                                {
                                    vSeekBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                });
                ani4.setDuration(200);
                vSeekBar.startAnimation(ani4);
            }

            // The more bar goes INVISIBLE at once in both branches. Unlike the other bars, it does
            // not wait for an end callback. moreShowBar is kept, so the next show can restore it.
            if(moreShowBar) {
                moreBar.setVisibility(View.INVISIBLE);
                Animation ani3 = new AlphaAnimation(1.0f,0.0f);
                ani3.setDuration(200);

                moreBar.startAnimation(ani3);
            } else {
                moreBar.setVisibility(View.INVISIBLE);
            }

            ani1.setDuration(200);
            ani2.setDuration(200);
            topBar.startAnimation(ani1);
            bottomBar.startAnimation(ani2);
        } else {
            // Views are made visible before the 0→1 fade starts, because an invisible view would
            // not draw the fade-in.
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            showBar = true;
            Animation ani1 = new AlphaAnimation(0.0f,1.0f);
            Animation ani2 = new AlphaAnimation(0.0f,1.0f);
            // Restores the more bar only if the user left it open through onMoreBar.
            if(moreShowBar) {
                moreBar.setVisibility(View.VISIBLE);
                Animation ani5 = new AlphaAnimation(0.0f,1.0f);
                ani5.setDuration(200);

                moreBar.startAnimation(ani5);
            } else {
                moreBar.setVisibility(View.INVISIBLE);
            }
            //VERTICAL SLIDER
            if(vSeekBar.getVisibility() == View.INVISIBLE && viewMode== ViewMode.Normal)
            {
                vSeekBar.setVisibility(View.VISIBLE);
                //vertical slider
                Animation ani3 = new AlphaAnimation(0.0f,1.0f);
                ani3.setDuration(200);
                vSeekBar.startAnimation(ani3);
            }
            else if(viewMode== ViewMode.Horizontal)
            {
                //HORIZONTAL SLIDER
                seek_ui.setVisibility(View.VISIBLE);
                Animation ani3 = new AlphaAnimation(0.0f,1.0f);
                ani3.setDuration(200);
                seek_ui.startAnimation(ani3);
            }

            ani1.setDuration(200);
            ani2.setDuration(200);
            topBar.startAnimation(ani1);
            bottomBar.startAnimation(ani2);
        }
    }

    /**
     * Toggles by the bar's actual visibility and records the result in moreShowBar, which procBar
     * reads when the overlay is shown again. The button icon switches between "more" and "close".
     */
    public void onMoreBar() {
        if(moreBar.getVisibility()==View.VISIBLE) {
            moreShowBar = false;
            ((ImageView) findViewById(R.id.btn_more)).setImageResource(R.drawable.view_more);
            moreBar.setVisibility(View.INVISIBLE);
        } else {
            moreShowBar = true;
            ((ImageView) findViewById(R.id.btn_more)).setImageResource(R.drawable.view_close);
            moreBar.setVisibility(View.VISIBLE);
        }
    }

// -- banner
    @Override
    public void onBanner(BannerItem bannerItem) {
        progressBar2.setVisibility(View.INVISIBLE);
        _cover2.setVisibility(View.INVISIBLE);
        D2Util.onBanner(this, bannerItem);
        // The null check must come before equals. A banner with no url, or the "[VIEW]" marker,
        // closes this viewer after D2Util has handled it.
        if (bannerItem.url == null) {
            finish();
        } else if(bannerItem.url.equals("[VIEW]")) {
            finish();
        }
    }

    @Override
    public void onNextView()
    {
        this.onNext();
    }


    @Override
    public void onLike() {
        // Recommending requires login. Otherwise a login dialog starts LoginActivity with request
        // code 77.
        if(((D2App)getApplicationContext()).isLogined()) {
            final int contentId = ((D2App) context.getApplicationContext()).contentId;
            final int index = ((D2App) context.getApplicationContext()).index;
            // The episode is the one at D2App.index, so the current index must be within the
            // episodes list.
            final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
            final int no = episode.no;
            D2Thread _apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.POST, "/api/My/Recommend", true);
            _apiThread.addParameter("comicsIdx", Integer.toString(contentId));
            _apiThread.addParameter("Episode", Integer.toString(no));
            _apiThread.setCookie(((D2App) getApplicationContext()).getCookie());
            _apiThread.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String msg) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // On confirm the whole request is sent again; each network failure
                            // raises a new dialog.
                            onLike();
                        }
                    });
                    alert.show();
                }
                @Override
                public void onComplete(boolean _bError, String error_msg) {
                    if (_bError) {
                        ((D2App) context.getApplicationContext()).showAlert(context, "Exception", error_msg);
                    }
                }
                @Override
                public void onSuccess(int result, String message, String body, HttpResponse response) {
                    String toast_str = episode.episodeTitle;
                    // The same endpoint toggles the recommendation. "OK" means it was added; any
                    // other message is treated as a cancel and decrements the local like count.
                    if(message.equals("OK")) {
                        episode.like++;
                        toast_str += "을(를) 추천했습니다.";
                        chekcRecommend = true;
                        ((ImageView)findViewById(R.id.btn_like)).setImageResource(R.drawable.view_recomm_on);
                    }
                    else {
                        episode.like--;
                        toast_str += " 추천을 취소했습니다.";
                        chekcRecommend = false;
                        ((ImageView)findViewById(R.id.btn_like)).setImageResource(R.drawable.view_recomm);
                    }
                    Toast toast =  Toast.makeText(getApplicationContext(), toast_str , Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, (int)D2Util.dipToPixels(context, 70.0f));
                    toast.show();
                    TextView like_text = (TextView)findViewById(R.id.like_text);
                    like_text.setText(Integer.toString(episode.like));
                }
                // Failures leave the like count, the icon and chekcRecommend unchanged.
                @Override
                public void onFail(int result, String message, String body) {
                }
            });
            _apiThread.start();
        }
        else {
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.", new CustomDialogFragment.CustomDialogFragmentListener() {
                @Override
                public void onPositive() {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent, 77);
                }
                @Override
                public void onNegative() {
                }
                @Override
                public void onDialogBanner(BannerItem bi) {}
            });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Sends the episode's age and its index to CertificationActivity with request code 88. The
     * index is expected back in the result extras.
     */
    void doCertification(int index) {
        final Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);
        Intent it = new Intent(getApplicationContext(), CertificationActivity.class);
        Bundle b = new Bundle();
        b.putInt("access_age", episode.age);
        b.putInt("episode_index", index);
        it.putExtras(b);
        startActivityForResult(it, 88);
    }

    // 77: login, 88: certification, others: SNS login/posting
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Certification result: the loading cover is hidden first and shown again only if loading
        // continues.
        if(requestCode==88) {
            progressBar2.setVisibility(View.INVISIBLE);
            _cover2.setVisibility(View.INVISIBLE);
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK result is expected to carry extras; -1 means no episode index was
                // returned.
                int _index = data.getExtras().getInt("episode_index", -1);
                if (_index != -1) {
                    int _contentId = ((D2App) context.getApplicationContext()).contentId;
                    Episode episode = ((D2App) context.getApplicationContext()).episodes.get(_index);
                    // An episode already owned (got) becomes the current index and loads.
                    // Otherwise the buy dialog is shown for it.
                    if (episode.got) {
                        ((D2App) context.getApplicationContext()).index = _index;
                        progressBar2.setVisibility(View.VISIBLE);
                        _cover2.setVisibility(View.VISIBLE);
                        doLoadContent(_contentId, episode.no);
                    } else {
                        _showBuyDialog(_contentId, _index);
                    }
                }
            }
        }
        else if(requestCode==77) {
            // Login result: the content loads only if D2App now reports a login. An index of -1
            // goes to doLoadContent3 instead of _doLoadContent.
            if (resultCode == Activity.RESULT_OK) {
                int index = data.getExtras().getInt("episode_index", -1);
                if(index!=-1) {
                    int _contentId = ((D2App) context.getApplicationContext()).contentId;
                    if (((D2App) getApplicationContext()).isLogined()) {
                        _doLoadContent(_contentId, index);
                    }
                }
                else {
                    int _contentId = ((D2App) context.getApplicationContext()).contentId;
                    if (((D2App) getApplicationContext()).isLogined()) {
                        doLoadContent3(_contentId, index);
                    }
                }
            }
        }
        else { //snsManager
            // Every request code other than 77 and 88 is passed to snsManager, which reports
            // through the same post alerts.
            snsManager.onActivityResult(requestCode, resultCode, data, new SNSManager.SNSCallback() {
                @Override
                public void onComplete() {
                    _onCompletePost();
                }
                @Override
                public void onError(String error) {
                    _onErrorPost(error);
                }
            });
        }
    }


    @Override
    public void onFacebook() {
        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        // The post title is the content title plus the episode subtitle of the current index.
        String name = content.contentTitle + " " + episode.subTitle + " : 북뷰어 - 캐릭터에 빠지다.";
        String caption = "viewer.example";
        String description = content.desc;
        String imageUrl = content.thumbnail;
        snsManager.postFacebook(1, ((D2App) context.getApplicationContext()).contentId, name, caption, description, imageUrl, new SNSManager.SNSCallback() {
            @Override
            public void onComplete() {
                _onCompletePost();
            }
            @Override
            public void onError(String error) {
                _onErrorPost(error);
            }
        });

    }

    @Override
    public void onTwitter() {
        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String msg = content.contentTitle + " - " + episode.subTitle;
        snsManager.postTwitter(msg);
    }

    @Override
    public void onKakao() {
        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        // Author text is "writer" or "writer/artist" when an artist is set.
        String str = content.writer;
        if(content.artist!=null) str+="/" + content.artist;
        str += " 작가의 " + content.contentTitle + " " + episode.subTitle + " 감상하러 가기!";
        // thumbnailB is preferred, sent at 3/4 of 280x408 with integer math (280/4*3 = 210,
        // 408/4*3 = 306). Otherwise thumbnail is sent at 486 (648/4*3) by 706. With neither image,
        // nothing is posted.
        if(content.thumbnailB!=null)
            snsManager.postKakao(str, content.thumbnailB, 280/4*3, 408/4*3);
        else if(content.thumbnail!=null)
            snsManager.postKakao(str, content.thumbnail, 648/4*3, 706);
    }

    @Override
    public void onKakaoStory() {
        Content content = ((D2App) context.getApplicationContext()).content;
        int index = ((D2App) context.getApplicationContext()).index;
        Episode episode = ((D2App) context.getApplicationContext()).episodes.get(index);

        String name = content.contentTitle + " " + episode.subTitle + " : 북뷰어 - 캐릭터에 빠지다.";
        String description = content.desc;
        snsManager.postKakaoStroy(name, description, null, new SNSManager.SNSCallback() {
            @Override
            public void onComplete() {
                _onCompletePost();
            }
            @Override
            public void onError(String error) {
                _onErrorPost(error);
            }
        });
    }

    /**
     * Confirmation alert shared by the Facebook, Kakao Story and SNS activity-result callbacks.
     */
    void _onCompletePost() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");
        alert.setMessage("포스트를 완료하였습니다.");
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * The error text from the SNS callback is appended on a new line under the fixed message.
     */
    void _onErrorPost(String error) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("확인");

        alert.setMessage("포스트를 완료하지 못했습니다.\n" + error);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

}
