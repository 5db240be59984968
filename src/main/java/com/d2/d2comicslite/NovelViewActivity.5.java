package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;

import org.apache.http.HttpResponse;

public class NovelViewActivity extends AppCompatActivity implements ViewTail2.TailListener,  ViewerWebViewListener, ScreenTapListener {

    private ImageView _cover;
    Context context;
    ProgressBar progressBar;
    boolean book_mark;
    ViewTail2 tail;
    View pagingGuide;
    boolean enable_next;
    boolean enable_prev;
    // 웹뷰
    WebView webView;
    ToonScrollView scrollView;
    VerticalSeekBar vSeekBar;
    String innerHTML;
    String html;
    String innerHTML1;
    String innerHTML2;
    List<NovelContent> novelitems;
    List<NovelContent> novelitemsH;
    boolean chekcRecommend;
    int webkit_column_width;
    int text_size_index;
    int deviceHeight;
    int deviceWidth;
    int height;
    //페이지뷰
    ViewerWebView pageWebView;
    static Toast scroll_toast;
    TextView toastTextView;
    int scrolled;
    boolean show_scroll_guide_prev;
    boolean show_scroll_guide_next;



    /**
     * Bookmarking needs a login. Without one, a login dialog opens instead and the request is
     * never sent. This method is also the retry entry point after a network failure.
     */
    void toggleBookmark() {
        if(((D2App)getApplicationContext()).isLogined()) {
            int contentId = ((D2App)context.getApplicationContext()).contentId;
            int index = ((D2App)context.getApplicationContext()).index;
            int no = ((D2App)context.getApplicationContext()).episodes.get(index).no;

            // The PATCH carries no on/off value, so the server toggles. The local state is flipped
            // only when the reply reports success.
            D2Thread apiThread2 = new D2Thread(NovelViewActivity.this, new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/ComicsList/Episode/BookMark",true);
            apiThread2.addParameter("comicsIdx",Integer.toString(contentId));
            apiThread2.addParameter("episodeIdx",Integer.toString(no));
            apiThread2.setCookie(((D2App)getApplicationContext()).getCookie());
            apiThread2.setListener(new D2Thread.OnD2APIListener() {
                @Override
                public void onNetworkCheck(String msg) {
                    AlertDialog.Builder alert  = new AlertDialog.Builder(context);
                    alert.setTitle("알림");
                    alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The retry runs the whole method again, so it builds a fresh request
                            // and re-checks the login.
                            toggleBookmark();
                        }
                    });
                    alert.show();
                }

                @Override
                public void onComplete(boolean is_exception, String e) {
                    if(is_exception) {
                        ((D2App)context.getApplicationContext()).showAlert(context,  "Exception", e);
                    }
                }

                @Override
                public void onSuccess(int code, String resultMessage, String json, HttpResponse response) {
                    // The flip happens only here, so a failed or unanswered request leaves the
                    // icon and the episode unchanged.
                    book_mark = !book_mark;

                    ImageView imageView = (ImageView) findViewById(R.id.bookmark);

                    if(book_mark) {
                        imageView.setImageResource(R.drawable.view_ico_bookmark_on);
                        Toast centerToast = Toast.makeText(getApplicationContext(), "북마크가 적용되었습니다.", Toast.LENGTH_SHORT);
                        centerToast.setGravity(Gravity.TOP,  0,  (int)D2Util.dipToPixels(context, 65.0F));  // 뷰어 상탭바 하단에 맞춘다.65dp
                        centerToast.show();
                    } else {
                        imageView.setImageResource(R.drawable.view_ico_bookmark);
                        Toast centerToast = Toast.makeText(getApplicationContext(), "북마크가 해제되었습니다.", Toast.LENGTH_SHORT);
                        centerToast.setGravity(Gravity.TOP,  0,  (int)D2Util.dipToPixels(context, 65.0F));  // 뷰어 상탭바 하단에 맞춘다.65dp
                        centerToast.show();
                    }

                    // The new state is written back to the shared episode so that setupBar shows
                    // it the next time this episode is set up.
                    int index = ((D2App)context.getApplicationContext()).index;
                    Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);
                    episode.bookmark = book_mark;
                }

                @Override
                public void onFail(int code, String resultMessage, String json) {
                    switch (code) {
                        case 11: {
                            ((D2App)context.getApplicationContext()).showAlert(context,  "주의", "개발자에게 함수호출시 로그인이 필요하다고 알려주세요!");
                        }
                        break;

                        case 37: {
                            ((D2App)context.getApplicationContext()).showAlert(context, "에러", "결과값이 없다.");
                        }
                        break;

                        case 38: {
                            ((D2App)context.getApplicationContext()).showAlert(context,"에러 - 세션이 만료되었어요!.", "cookie:" + ((D2App) getApplicationContext()).getCookie());
                        }
                        break;

                        default: {
                            // Unknown codes show the server message, plus the raw JSON body when
                            // one came back.
                            if(json != null) {
                                resultMessage = resultMessage + "\n" + json;
                            }
                            ((D2App)context.getApplicationContext()).showAlert(context,   "에러", resultMessage);
                        }
                        break;
                    }
                }
            });
            apiThread2.start();
        } else {
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(false, "로그인 확인", "서비스를 이용하려면 로그인이 필요합니다.",new CustomDialogFragment.CustomDialogFragmentListener() {
                @Override
                public void onPositive() {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    // Request code 77 identifies the login screen's result when it returns to this
                    // activity.
                    startActivityForResult(intent, 77);
                }

                @Override
                public void onNegative() {
                    // 아무처리도 안함.
                }

                @Override
                public void onDialogBanner(BannerItem bannerItem) {
                    // 배너는 안씀.
                }
            });
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Splits the view's text into rows that fit a fixed width of 1080 px in the view's own paint
     * and joins the rows with "+". For example, 25 characters where 10 fit per row become "10
     * chars+10 chars+5 chars".
     */
    private void applyNewLineCharacter(TextView tv) {
        // View 영역에 Text가 다 들어오지 않을 경우,
        Paint paint = tv.getPaint();
        String text = (String) tv.getText();

        // The width is fixed in pixels. The view's real width is not used.
        int contentWidth = 1080;
        int indexForBreakText = paint.breakText(text, true, contentWidth, null);

        // index 0 부터 지정 length 만큼의 String 값을 리턴
        String substringForBreakText = text.substring(0, indexForBreakText);

        int row = 1;
        // The loop ends once breakText fits all of the remaining text.
        while (true) {
            // 다 추출된 경우,
            if (text.length() == indexForBreakText) {
                break;
            }

            // 잘린 index 값 부터 substring 재시작
            text = text.substring(indexForBreakText);
            indexForBreakText = paint.breakText(text, true, contentWidth, null);

            // Rows after the first are appended with a "+" in front, so the first row never gets
            // one.
            substringForBreakText += "+" + text.substring(0, indexForBreakText);
            row++;
        }
        tv.setText(substringForBreakText);
    }

    /**
     * Reuses the shared static toast and its text view, so a new message replaces the old one
     * rather than stacking.
     */
    void showToast(String msg, int g, int xOffset, int yOffset) {
        toastTextView.setText(msg);
        scroll_toast.setGravity(g, xOffset, yOffset);
        scroll_toast.show();
    }

    class NovelContent {
        public int contentType = 1;  // 이미지, 텍스트 등등 뭔가를 구분하기 위함. 0 텍스트 1 이미지
        public int viewType = 1;
        public int no = 0;
        /**
         * For text items (contentType 0) this field holds the text itself, not a link. Both
         * builders HTML-encode it and insert it as body text.
         */
        public String url = null;
        /**
         * The number of "<br />" lines added after the item. Zero or less adds none.
         */
        public int spacing = 0;

        public NovelContent() {}
    }

    /**
     * Rebuilds innerHTML from scratch with an open head and style block. Callers must append the
     * rest afterwards. text_size_index must be a valid index into both text_sizes and
     * body_padding.
     */
    void makeStyle() {
        SharedPreferences mPref = getSharedPreferences("NovelViewPreference", 0);
        int text_color_index = mPref.getInt("text_color_index", 0);    // 0 : blk on white, 1: black on org, 2: white on black

        String b_color = "#ffffff";
        String t_color = "#000000";

        // Any index other than 0, 1 or 2 keeps the white-on-black-text defaults.
        switch (text_color_index) {
            case 0 : b_color = "#ffffff"; t_color = "#000000"; break;
            case 1 : b_color = "#c9c2ba"; t_color = "#000000"; break;
            case 2 : b_color = "#000000"; t_color = "#ffffff"; break;
        }

        innerHTML = "<HTML>";
        innerHTML += "<head>";
        innerHTML += "<style type=\"text/css\">";
        innerHTML += "@import url(http://fonts.googleapis.com/earlyaccess/nanumgothic.css);";
        innerHTML += "body {";
        innerHTML += "  background-color: " + b_color + ";";
        innerHTML += "  font-size: " + text_sizes[text_size_index] + "%;";
        innerHTML += "  line-height:1.5em;";
        innerHTML += "  margin:0px; padding:" + body_padding[text_size_index] + "px;";
        innerHTML += "}";
        innerHTML += "div {";
        innerHTML += "  color: " + t_color + ";";
        innerHTML += "  text-align: justify;";
        innerHTML += "}";
        innerHTML += "img {";
        innerHTML += "  margin:10px 0px;";
        innerHTML += "}";
        innerHTML += "p {";
        innerHTML += "  margin:0px; padding:0px;";
        innerHTML += "}";
        innerHTML += "</style>";
    }

    int[] text_sizes;
    int[] body_padding;
    int[] LINE_HEIGHT_PERCENTS;

    //뷰포트 계산 방법
    void doSetup(int contentId, int no) {
        // Shows the progress bar and cover and rewinds scroll and seek bar before loading.
        // pageViewString hides the progress bar and cover again once its markup is built.
        Content content = ((D2App) context.getApplicationContext()).content;

        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
        scrollView.smoothScrollTo(0,0);
        vSeekBar.setProgress(0);

        /****************************뷰포트계산**************************/
        DisplayMetrics metrics = new DisplayMetrics();

        int status = 0;
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        deviceWidth = metrics.widthPixels;
        deviceHeight = (metrics.heightPixels);
        status = getStatusBarHeight();
        // The status bar is taken off the usable height. For example, 1920 px minus 72 px gives
        // 1848 px.
        deviceHeight = (metrics.heightPixels - status);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts to dp, rounding up. For example, 1080 px at density 3.0 is 360 dp, and 1848 px
        // at density 3.0 is 616 dp. These dp values size the page-view columns.
        int dipWidth = (int)(Math.ceil(deviceWidth / metrics.density));
        int dipHeight = (int)(Math.ceil(deviceHeight / metrics.density));

        D2Util.debug("deviceWidth:"+deviceWidth + "deviceHeight:" +deviceHeight
                +"dipWidth:"+dipWidth+"dipHeight:"+dipHeight+"dipWidth실제값"+deviceWidth/metrics.density+"dipHeight실제값"+deviceHeight/metrics.density);

        height = dipHeight;
        webkit_column_width = dipWidth;

        int index = ((D2App)context.getApplicationContext()).index;
        Episode episode = ((D2App)context.getApplicationContext()).episodes.get(index);

        //최신화 처리
        SharedPreferences pref = getSharedPreferences("continue",0);
        SharedPreferences.Editor e = pref.edit();
        e.putInt("LastContentsId",contentId);
        e.putInt("LastEpisodeId",no);
        // Type 3 is the same value passed to tail.setContentType below.
        e.putInt("LastContentsType",3);
        e.putBoolean("LastEpisodePackage",episode.isPackage);
        e.commit();

        makeStyle();
        // makeStyle must run first because it resets innerHTML. innerHTML1 and innerHTML2 then
        // close and wrap the document.
        innerHTML += innerHTML1;



        // The two leading non-breaking spaces indent the first paragraph. Every replacement below
        // adds the same indent after a line break.
        html = "&nbsp;&nbsp;";
        for (int i = 0; i < novelitems.size(); i++) {
            NovelContent nContent = novelitems.get(i);
            if (nContent.contentType == 0) {
                // 텍스트
                if (nContent.url != null) {
                    // htmlEncode leaves CR and LF as they are, so the newline replacements below
                    // still find them after encoding.
                    html += TextUtils.htmlEncode(nContent.url);
                }
                if (nContent.spacing > 0) {
                    // 이미지와 이미지 사이에 여백이 필요하다면
                    for (int j = 0; j < nContent.spacing; j++) {
                        html += "<br />";
                    }
                }
            } else if (nContent.contentType == 1) {
                // 이미지
                if (nContent.url != null) {
                    html += "<IMG SRC=\"" + TextUtils.htmlEncode(nContent.url) + "\" width='100%'>";
                }
                if (nContent.spacing > 0) {
                    // 이미지와 이미지 사이에 여백이 필요하다면
                    for (int j = 0; j < nContent.spacing; j++) {
                        html += "<br />";
                    }
                }
            }
        }

        // The order matters. Triple breaks are replaced before double breaks, and double before
        // single. Otherwise a longer run would be split by the shorter pattern. For example,
        // "\r\n\r\n\r\n" becomes three "<br />" and one indent.
        html = html.replaceAll("\r\n\r\n\r\n","<br /><br /><br />&nbsp;&nbsp;");
        html = html.replaceAll("\r\n\r\n","<br /><br />&nbsp;&nbsp;");
        // The single-newline replacement goes only into innerHTML. The html field keeps the text
        // with just the triple and double replacements applied.
        innerHTML += html.replaceAll("(\r\n|\n)","<br /><p style=\"height:7px;\"></p>&nbsp;&nbsp;");
        innerHTML += innerHTML2;

        webView.loadDataWithBaseURL("",
                innerHTML, "text/html", "UTF-8", "");
        D2Util.debug("출력innerHTML"+innerHTML);
        D2Util.debug("출력html"+html);
        D2Util.debug("출력innerHTML1"+innerHTML1);
        D2Util.debug("출력innerHTML2."+innerHTML2);

        // The asset base URL lets the page's relative ./viewer.css, ./jquery.js, ./viewer.js and
        // ./fastclick.js load from the app's assets.
        pageWebView.loadDataWithBaseURL(
                "file:///android_asset/content.html",   // baseURL
                pageViewString(""),  // data
                "text/html",    // mimeType
                "utf-8",        // encoding
                "file:///android_asset/"    // history URL. null if you don't want to update history.
        );

        //다음편 처리
        if (episode.next == -1) {
            // A next value of -1 means there is no next episode.
            tail.showNextViewButton(false);
        } else {
            tail.showNextViewButton(true);
        }
        tail.setListener(this);
        tail.setContentType(3);
        tail.doLoadBanner(((D2App) getApplicationContext()).requestType, contentId, no);

        // 추천하기
        ImageView imageView = (ImageView)findViewById(R.id.btn_like);
        if (chekcRecommend) {
            imageView.setImageResource(R.drawable.view_recomm_on);
        } else {
            imageView.setImageResource(R.drawable.view_recomm);
        }
        // 추천수
        TextView like_text = (TextView) findViewById(R.id.like_text);
        like_text.setText(Integer.toString(episode.like));


        TextView title = (TextView) findViewById(R.id.Title);
        title.setText(episode.episodeTitle);

        TextView title1 = (TextView) findViewById(R.id.No);
        title1.setText(episode.subTitle);

        LinearLayout title_container = (LinearLayout) findViewById(R.id.title_container);
        title_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Resets the bookmark icon and the prev/next flags for this episode. The scroll-guide
        // state is reset just below.
        setupBar(episode);
        ((ImageView)pagingGuide).setImageResource(R.drawable.btn_hand_left);
        scrolled = 0;
        show_scroll_guide_next = true;
        show_scroll_guide_prev = true;
    }

    public String pageViewString(String content) {
        // This overwrites the shared html field. It must run after the scroll view's markup has
        // been built in doSetup.
        html = "";

        for (int i = 0; i < novelitemsH.size(); i++) {
            NovelContent nContent = novelitemsH.get(i);
            if (nContent.contentType == 0) {
                // 텍스트
                if (nContent.url != null) {
                    // Each text item gets its own padded block instead of a leading indent.
                    html +=  "<div style='padding: 32px 32px 32px 32px;'>";
                    html += TextUtils.htmlEncode(nContent.url);
                    html +=  "</div>";
                }
                if (nContent.spacing > 0) {
                    // 이미지와 이미지 사이에 여백이 필요하다면
                    for (int j = 0; j < nContent.spacing; j++) {
                        html += "<br />";
                    }
                }
            } else if (nContent.contentType == 1) {
                // 이미지
                if (nContent.url != null) {
                    // Each image is wrapped in a one-page layer sized to the column width and
                    // height worked out in doSetup.
                    html +=  "<div class=\"layer\" width=" +  webkit_column_width + "px height=" +  height + "px>";
                    html +=  "<IMG class=\"imgH\" SRC=\"" + TextUtils.htmlEncode(nContent.url) + "\" width='100%' style='max-width: " + webkit_column_width + "px; height: auto; '>";
                    html +=  "</div>";
                }
                if (nContent.spacing > 0) {
                    for (int j = 0; j < nContent.spacing; j++) {
                    }
                }
            }
        }

        html = html.replaceAll("\r\n\r\n\r\n","<br /><br /><br />&nbsp;&nbsp;");
        html = html.replaceAll("\r\n\r\n","<br /><br />&nbsp;&nbsp;");
        html = html.replaceAll("(\r\n|\n)","<br /><p style=\"height:7px;\"></p>&nbsp;&nbsp;");

        SharedPreferences mPref = getSharedPreferences("NovelViewPreference", 0);
        int text_color_index = mPref.getInt("text_color_index", 0);    // 0 : blk on white, 1: black on org, 2: white on black

        int b_color = 0xffffff;
        int t_color = 0x000000;

        switch (text_color_index) {
            case 0 : b_color = 0xffffff; t_color = 0x000000; break;
            case 1 : b_color = 0xc9c2ba; t_color = 0x000000; break;
            case 2 : b_color = 0x000000; t_color = 0xffffff; break;
        }

        int pos = ((D2App)context.getApplicationContext()).index;
        Episode episode = ((D2App)context.getApplicationContext()).episodes.get(pos);

        // A nonzero garo_view forces a white background. The text color still follows the chosen
        // scheme.
        if(episode.garo_view != 0){
            b_color = 0xffffff;
        }


        // The body is split into columns one screen wide (webkit_column_width) and one screen
        // high, which is what makes horizontal paging work. %06x zero-pads the colors, so 0xc9c2ba
        // becomes "#c9c2ba" and 0 becomes "#000000". %d%% prints a literal percent, so 100 becomes
        // "100%". LINE_HEIGHT_PERCENTS needs at least six entries.
        String body = String.format("'margin : 0px; padding: 0px; height: %dpx; -webkit-column-gap: 0px; -webkit-column-width: %dpx; background:#%06x; color:#%06x; " +
                        "font-size:%d%%; line-height:%d%%;'",
                height,     // body screen height
                webkit_column_width,       // body screen width
                b_color,    // body background color
                t_color,    // body text color
                text_sizes[text_size_index],
                LINE_HEIGHT_PERCENTS[5]
        );

        String str = html;

        // Loading is marked finished as soon as the markup string is built, not when the page
        // finishes rendering.
        progressBar.setVisibility(View.INVISIBLE);
        _cover.setVisibility(View.INVISIBLE);

        return  "<html style="+body+"><head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>\n" +
                "<link href='./viewer.css' type='text/css' rel='stylesheet'/>\n"+
                "<script type='text/javascript' src='./jquery.js'></script>\n"+
                "<script type='text/javascript' src='./viewer.js'></script>\n"+
                "<script type='text/javascript' src='./fastclick.js'></script>\n"+
                "<script type='text/javascript'>\n" +
                "$(function() {\n" +
                "   FastClick.attach(document.getElementById('body_div'));\n" +
                "});\n"+
                "var clickTime;\n"+
                "var touchendTime;\n"+
                "function onload() {\n" +
                "   var imgLength = $('.imgH').length;\n"+
                "   for(var i=0; i<imgLength; i++){\n"+
                "       var padding = ((document.documentElement.scrollHeight - $('.imgH')[i].height))/2;\n"+
                "       document.getElementsByClassName('imgH')[i].style.padding = padding+'px 0px';\n"+
                "       if(padding < 0){\n"+
                "           var heightP = (document.documentElement.scrollHeight / $('.imgH')[i].height);\n"+
                "           document.getElementsByClassName('imgH')[i].style.maxWidth = (heightP*document.body.clientWidth)+'px';\n"+
                "           var widthPadding = (document.body.clientWidth - (heightP*document.body.clientWidth)) /2\n"+
                "           document.getElementsByClassName('imgH')[i].style.padding = '0px '+widthPadding+'px';\n"+
                "       }\n"+
                "   }\n"+

                "   console.log('onload called');\n"+
                "   document.getElementById('body_div').addEventListener('touchend', function(e){\n"+
                "       touchendTime = Date.now();\n"+
                "       var timeGap = touchendTime - clickTime;\n"+
                "       console.log('!!!!!!!!!!time gap = ' + timeGap);\n" +
                "    }, false);\n"+

                "   document.getElementById('body_div').addEventListener('click', function(e){\n"+
                "   clickTime = Date.now();\n"+
                "       if( e.target.nodeName == 'IMG' ) {\n"+
                "       } else {\n"+
                "           window.location = 'clickbody://0/' + e.pageX + '//' + e.pageY;\n"+
                "       }\n"+
                "    }, false);\n"+
                "};\n" +
                "</script>\n" +
                "<style type='text/css'> body { -webkit-touch-callout: none; -webkit-user-select: none;} </style>\n" +
                "</head><body class='draft-main draft-font-size-normal' onLoad='onload();' style='margin:0px 0px; '>\n" +
                "<div id='body_div'>\n" +
                "<div style='padding: 0px 0px;'>\n" +
                "<div class='box' style='padding: 0px 0px;'>\n"+
                str+
                "</div>\n" +
                "</div>\n" +
                "</div>\n\n" +
                "</body></html>\n";
    }

    void setupBar(Episode episode) {
        enable_next = false;
        enable_prev = false;

        // Bookmark 처리
        book_mark = episode.bookmark;
        ImageView imageView = (ImageView) findViewById(R.id.bookmark);
        if (book_mark) {
            imageView.setImageResource(R.drawable.view_ico_bookmark_on);
        } else {
            imageView.setImageResource(R.drawable.view_ico_bookmark);
        }


        // A value of -1 means there is no neighbouring episode on that side, so the flag stays
        // false.
        if (episode.prev != -1) {
            enable_prev = true;
        }
        if (episode.next != -1) {
            enable_next = true;
        }
    }

}
