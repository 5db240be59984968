/*
 * Shares comic content to Facebook, Twitter, KakaoTalk and KakaoStory from a host Activity and
 * reports Facebook and KakaoStory outcomes through SNSCallback. Those two flows are guarded by
 * isRunning, so a new request is dropped while one is in flight, and the stored callback field is
 * what every asynchronous handler calls. The Activity must forward onActivityResult so the shared
 * CallbackManager can deliver the Facebook share result, and that call also clears the flag.
 * KakaoStory runs as a chain: session setup, a story-user check, a link-info fetch, then a post,
 * each step started from the previous step's success handler, with failures reported by
 * MyStoryHttpResponseHandler.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.APIErrorResult;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.AuthType;
import com.kakao.BasicKakaoStoryPostParamBuilder;
import com.kakao.ErrorCode;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoStoryCheckUser;
import com.kakao.KakaoStoryHttpResponseHandler;
import com.kakao.KakaoStoryLinkInfo;
import com.kakao.KakaoStoryService;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.kakao.LinkKakaoStoryPostParamBuilder;
import com.kakao.LogoutResponseCallback;
import com.kakao.MyStoryInfo;
import com.kakao.NoteKakaoStoryPostParamBuilder;
import com.kakao.PhotoKakaoStoryPostParamBuilder;
import com.kakao.Session;
import com.kakao.SessionCallback;
import com.kakao.UserManagement;
import com.kakao.exception.KakaoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SNSManager {
    /**
     * 공유하기 성공하면 콜백이 호출되는 콜백 인터페이스
     */
    public interface SNSCallback {
        /**
         * 성공
         */
        void onComplete();

        /**
         * 실패
         *
         * @param errorMessage
         */
        void onError(String errorMessage);
    }

    /**
     * activity shows the share dialog and starts intents; context holds the same object and
     * supplies the application context and the cache directory.
     */
    private Activity activity;
    private Context context;
    /**
     * Created once per manager and shared by every ShareDialog registered in _onFacebook; it only
     * delivers results when onActivityResult feeds it.
     */
    private CallbackManager callbackManager;

    // 동작중인지 여부를 나타냄
    private boolean isRunning = false;

    /**
     * Set only when a guarded request is accepted, so a dropped request never replaces the
     * callback of the running one; every anonymous handler below reads this field rather than a
     * method parameter.
     */
    private SNSCallback callback = null;

    public SNSManager(final Activity activity) {
        this.activity = activity;
        this.context = activity;
        isRunning = false;

        callbackManager = CallbackManager.Factory.create();
        D2Util.debug("");
    }

    /**
     * These lifecycle hooks have empty bodies, so forwarding Activity lifecycle calls to them
     * changes nothing.
     */
    public void onCreate(Bundle savedInstanceState) {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    /**
     * Passing the result to callbackManager is what makes the FacebookCallback registered in
     * _onFacebook run. isRunning is then cleared whatever the outcome, including a cancelled
     * share, where onCancel itself does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, final SNSCallback callback) {
        D2Util.debug("requestCode:" + requestCode + "/resultCode:" + resultCode);

        callbackManager.onActivityResult(requestCode, resultCode, data);
        isRunning = false;
        return;
    }

    public void postFacebook(int contentsType,
                             int contentsIndex,
                             String name,
                             String caption,
                             String description,
                             String imageUrl,
                             SNSCallback callback) {
        D2Util.debug("contentsIndex:"+contentsIndex);
        // While a share is running, the call returns without storing or ever calling the new
        // callback.
        if (!isRunning) {
            isRunning = true;

            this.callback = callback;
            _onFacebook(contentsType, contentsIndex, name, caption, description, imageUrl);
        }
    }

    void _onFacebook(int contentsType,
                     int contentsIndex,
                     String name,
                     String caption,
                     String description,
                     String imageUrl
    ) {
        // 컨텐츠 종류별 상세 페이지 주소를 공유함
        String link = "http://www.webcomics.example";
        // contentsType 0, 1 and 2 select WebToon, Novel and Publication, and any other value falls
        // back to WebToon. For example, contentsType 1 with contentsIndex 42 appends
        // "/Novel/ComicDetail?comicsIdx=42" to the site address.
        switch (contentsType) {
            case 0: //WebToon:
                link += "/WebToon";     //웹툰
                break;
            case 1: // Novel:
                link += "/Novel";       //소설
                break;
            case 2: // Publication:
                link += "/Publication"; //책
                break;
            default:
                link += "/WebToon";
                break;
        }
        link += "/ComicDetail?comicsIdx=" + contentsIndex;
        D2Util.debug("link:"+link);

        // A new dialog is made per share but registered on the shared callbackManager, so its
        // result arrives only through onActivityResult.
        ShareDialog shareDialog = new ShareDialog(activity);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // callback here is the field set in postFacebook, because _onFacebook has no
                // callback parameter of its own.
                callback.onComplete();
            }

            // A cancel reports nothing to the caller; the running flag is cleared later in
            // onActivityResult.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                callback.onError(error.getMessage());
            }
        });

        // If the dialog cannot show link content, no dialog appears and neither callback method
        // runs.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .build();

            shareDialog.show(linkContent);
        }
    }
    /**
     * Opens the tweet intent address in whatever app handles ACTION_VIEW. The message is
     * URL-encoded as UTF-8, for example "a b" becomes "a+b", while the site link is appended
     * unencoded. This path neither checks isRunning nor reports to any callback.
     */
    public void postTwitter(String msg)
    {
        try
        {
            String strLink = "http://www.webcomics.example";
            String strEncoded = String.format("http://twitter.com/intent/tweet?text=%s&url=%s", URLEncoder.encode(msg, "utf-8"), strLink);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strEncoded));
            activity.startActivity(intent);
        }
        catch(UnsupportedEncodingException e)
        {
            // Java guarantees UTF-8 support, so this catch exists only to satisfy the checked
            // exception.
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------
    // 카카오톡 릴레이 정보
    private KakaoLink kakaoLink;
    /**
     * Both Kakao link fields are replaced on every postKakao call.
     */
    private KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder;
    // 카카오스토리 포스팅 시 사용하는 실행/마켓 파라미터
    private final String execParam = "place=1111";
    /**
     * execParam and marketParam are attached to both the Android and iOS targets of every
     * KakaoStory post in requestPost.
     */
    private final String marketParam = "referrer=kakaostory";

    /**
     * Builds a KakaoTalk message with the title text, an image shown at the given width and
     * height, and a button linking to the app. It is not guarded by isRunning and reports no
     * result.
     */
    public void postKakao(String title, String imageUrl, int width, int height) {
        try {
            kakaoLink = KakaoLink.getKakaoLink(this.context.getApplicationContext());
            kakaoTalkLinkMessageBuilder =kakaoLink.createKakaoTalkLinkMessageBuilder();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            kakaoTalkLinkMessageBuilder.addText(title);

            kakaoTalkLinkMessageBuilder.addImage(imageUrl, width, height);
            // The Android action carries both an execute and a market parameter, while the iOS
            // action carries only the execute parameter.
            kakaoTalkLinkMessageBuilder.addAppLink("바로가기"
                    , new AppActionBuilder()
                            .addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
                                    .setExecuteParam("execparamkey1=1111")
                                    .setMarketParam("referrer=kakaotalklink")
                                    .build())
                            .addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder()
                                    .setExecuteParam("execparamkey1=1111")

                                    .build())
                            .build());

            // Sending opens KakaoTalk from the activity. A KakaoParameterException from any
            // builder step lands in the catch below and is only printed.
            kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), activity);
        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs its outcome; it is used when the account turns out not to be a KakaoStory user.
     */
    private void doLogoutKakao() {
        UserManagement.requestLogout(new LogoutResponseCallback() {
            @Override
            protected void onSuccess(final long userId) {
                D2Util.debug("logout success");
            }

            @Override
            protected void onFailure(final APIErrorResult errorResult) {
                D2Util.debug("logout fail");
            }
        });
    }

    // kakao story -----------------------------------------------------

    // post kakao story
    public void postKakaoStroy(
            final String name,
            final String description,
            final Bitmap bitmap,
            final SNSCallback callback) {
        // The name, description and bitmap are kept in fields because the session and story
        // requests finish asynchronously and read them later.
        if (!isRunning) {
            isRunning = true;
            _name = name;
            _description = description;
            _bitmap = bitmap;
            this.callback = callback;

            // The one SessionCallback serves every branch: the open() request in the final branch
            // also ends in onSessionOpened or onSessionClosed, and an open session continues with
            // the story-user check.
            if (Session.initializeSession(activity, new SessionCallback() {
                @Override
                public void onSessionOpened() {
                    D2Util.debug("onSessionOpened");
                    _isStoryUser();
                }

                @Override
                public void onSessionClosed(final KakaoException exception) {
                    D2Util.debug("onSessionClosed");

                    isRunning = false;
                    // A user-cancelled login clears the flag silently; any other close reason is
                    // reported through the callback.
                    if (!exception.isCancledOperation()) {
                        callback.onError(exception.getMessage());
                    }
                }
            })) {
                /**
                 * 세션을 갱신 중인 경우 갱신이 끝날때 까지 대기한다
                 */
                D2Util.debug("initializeSession - 세션 갱신중");
            } else if (Session.getCurrentSession().isOpened()) {
                /**
                 * 세션이 열린 경우 바로 api를 요청하는 부분을 구현한다.
                 */
                D2Util.debug("Session.getCurrentSession().isOpened()");

                // With an already open session, no login is needed, so the chain starts at once.
                _isStoryUser();
            } else {
                /**
                 * 세션이 닫힌경우 새션을 열도록 요청한다.
                 * 요청 결과는 세션 콜백의 onSessionOpened, onSessionClosed 중의 한 함수로 전달된다.
                 */
                D2Util.debug("카카오 로그인이 필요하다.");
                Session.getCurrentSession().open(AuthType.KAKAO_TALK);
            }
        }
    }
    /**
     * _name and _description are joined by a newline to form the story text in requestPostLink and
     * uploadImage.
     */
    private String _name;
    private String _description;
    private String _imageUrl;
    private int _contentsType;
    private int _contentsIndex;
    private String _caption;
    /**
     * Written to a temporary PNG by uploadImage and set to null once the upload succeeds, fails or
     * throws.
     */
    Bitmap _bitmap;

    // 카카오스토리 사용자인지 확인한 뒤 링크 정보를 요청함
    void _isStoryUser() {
        // Only success is handled here; a closed session, a non-story user or another failure goes
        // to the MyStoryHttpResponseHandler overrides.
        KakaoStoryService.requestIsStoryUser(new MyStoryHttpResponseHandler<KakaoStoryCheckUser>() {
            @Override
            protected void onHttpSuccess(KakaoStoryCheckUser result) {
                getLinkInfo();
            }
        });
    }

    private void getLinkInfo() {
        // Fetches link info for the site address; a valid result is posted as a link story,
        // otherwise the caller gets an empty error message and the flag is cleared.
        KakaoStoryService.requestGetLinkInfo(new MyStoryHttpResponseHandler<KakaoStoryLinkInfo>() {
            @Override
            protected void onHttpSuccess(KakaoStoryLinkInfo result) {
                if (result != null && result.isValidResult()) {
                    requestPostLink(result);
                } else {
                    callback.onError("");
                    isRunning = false;
                }
            }
        }, "http://www.webcomics.example");
    }
    /**
     * Writes _bitmap to a cache file, uploads it as a one-file list and posts the returned image
     * paths as a photo story. Each outcome deletes the file and drops the bitmap inside finally,
     * so cleanup still happens if the callback throws.
     */
    private void uploadImage() {
        try {
            List<File> files = new ArrayList<File>();
            final File file1 = new File(writeStoryImage(_bitmap));
            files.add(file1);

            KakaoStoryService.requestMultiUpload(new MyStoryHttpResponseHandler<String[]>() {
                @Override
                protected void onHttpSuccess(String[] result) {
                    try {
                        // With a null or empty upload result, no photo post is made.
                        if (result != null && result.length != 0) {
                            requestPostPhoto(result, _name + "\n" + _description);
                        }
                    } finally {
                        deleteTempFiles();
                        _bitmap = null;
                    }
                }

                @Override
                protected void onHttpSessionClosedFailure(final APIErrorResult errorResult) {
                    try {
                        // The base handler reports the error and clears isRunning before finally
                        // does the cleanup.
                        super.onHttpSessionClosedFailure(errorResult);
                    } finally {
                        deleteTempFiles();
                        _bitmap = null;
                    }
                }

                @Override
                protected void onNotKakaoStoryUser() {
                    try {
                        super.onNotKakaoStoryUser();
                    } finally {
                        deleteTempFiles();
                        _bitmap = null;
                    }
                }

                @Override
                protected void onFailure(final APIErrorResult errorResult) {
                    try {
                        super.onFailure(errorResult);
                    } finally {
                        deleteTempFiles();
                        _bitmap = null;
                    }
                }

                private void deleteTempFiles() {
                    if (file1 != null)
                        file1.delete();
                }

            }, files);

        } catch (Exception e) {
            // Any exception thrown while preparing or starting the upload drops the bitmap
            // reference; the callback is not called here.
            _bitmap = null;
        }
    }	
    /**
     * Subclasses supply only onHttpSuccess. The three failure paths report through the shared
     * callback field and clear isRunning so that another share can start.
     */
    private abstract class MyStoryHttpResponseHandler<T> extends KakaoStoryHttpResponseHandler<T> {

        @Override
        protected void onHttpSessionClosedFailure(final APIErrorResult errorResult) {
            callback.onError(errorResult.getErrorMessage());

            isRunning = false;
        }

        @Override
        protected void onNotKakaoStoryUser() {
            callback.onError("카카오 스토리 유저가 아닙니다.");
            // Besides reporting, this also logs the account out of Kakao.
            doLogoutKakao();

            isRunning = false;
        }

        @Override
        protected void onFailure(final APIErrorResult errorResult) {
            // Three known error codes get fixed Korean messages; any other code passes the
            // server's message through.
            if (errorResult.getErrorCode() == ErrorCode.NOT_REGISTERED_USER_CODE) {
                callback.onError("가입되지 않은 사용자입니다.");
            }
            else if (errorResult.getErrorCode() == ErrorCode.EXCEED_LIMIT_CODE) {
                callback.onError("허용된 요청 회수가 초과되었습니다. - 30,000건/일");
            } else if (errorResult.getErrorCode() == ErrorCode.KAKAO_MAINTENANCE_CODE) {
                callback.onError("카카오서비스가 점검중입니다.");
            } else {
                callback.onError(errorResult.getErrorMessage());
            }

            isRunning = false;
        }
    }

    private void requestPostLink(KakaoStoryLinkInfo linkInfo) {
        LinkKakaoStoryPostParamBuilder paramBuilder = new LinkKakaoStoryPostParamBuilder(linkInfo);
        paramBuilder.setContent(_name + "\n" +_description);
        requestPost(KakaoStoryService.StoryType.LINK, paramBuilder);
    }
    /**
     * Every story type receives the same execute and market parameters for both platforms.
     * Building can throw KakaoParameterException, which is reported with its code and message and
     * clears the flag.
     */
    private void requestPost(KakaoStoryService.StoryType storyType, BasicKakaoStoryPostParamBuilder paramBuilder) {
        paramBuilder
                .setAndroidExecuteParam(execParam)
                .setIOSExecuteParam(execParam)
                .setAndroidMarketParam(marketParam)
                .setIOSMarketParam(marketParam);
        try {
            Bundle params = paramBuilder.build();

            KakaoStoryService.requestPost(storyType, new MyStoryHttpResponseHandler<MyStoryInfo>() {
                @Override
                protected void onHttpSuccess(MyStoryInfo result) {
                    // The post counts as a success only when the returned story has an id;
                    // otherwise an empty error message is sent. The flag is cleared in either
                    // case.
                    if (result.getId() != null) {
                        callback.onComplete();
                    } else {
                        callback.onError("");
                    }

                    isRunning = false;
                }
            }, params);

        } catch (KakaoParameterException e) {
            callback.onError("파라미터에 문제 발생:" + "(" + e.getCode() + ")" + e.getMessage());
            isRunning = false;
        }
    }
    /**
     * uploadedImages are the paths the server returned from requestMultiUpload.
     */
    private void requestPostPhoto(String[] uploadedImages, final String storyContent) {
        PhotoKakaoStoryPostParamBuilder paramBuilder = new PhotoKakaoStoryPostParamBuilder(uploadedImages);
        paramBuilder.setContent(storyContent);
        requestPost(KakaoStoryService.StoryType.PHOTO, paramBuilder);
    }
    /**
     * Posts plain text as a note story through the same requestPost parameters and handler.
     */
    void requestPostText(String text) {
        NoteKakaoStoryPostParamBuilder paramBuilder = new NoteKakaoStoryPostParamBuilder(text);
        requestPost(KakaoStoryService.StoryType.NOTE, paramBuilder);
    }

    /**
     * Compresses the bitmap to PNG in memory, then copies it in 1024-byte chunks to
     * cache/story/temp_<current millis>.png and returns that absolute path. The directory is
     * created when missing, and an IOException from writing reaches the caller.
     */
    private String writeStoryImage(Bitmap bitmap) throws IOException {
        InputStream ins = null;
        FileOutputStream fos = null;

        try {
            ByteArrayOutputStream bos = null;
            bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);

            byte[] bitmapdata = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
            ins = bs;

            String extension = ".png";

            File diskCacheDir = new File(context.getCacheDir(), "story");
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }

            String outputFileName = diskCacheDir.getAbsolutePath() + File.separator + "temp_" + System.currentTimeMillis() + extension;

            fos = new FileOutputStream(outputFileName);

            byte[] buffer = new byte[1024];
            int len;
            while ((len = ins.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            return outputFileName;
        } finally {
            // Close errors are swallowed so they cannot replace the returned path or an exception
            // already thrown.
            try {
                if (ins != null) {
                    ins.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (Throwable e) {
                // ignore
            }
        }
    }
    /**
     * Returns the extension with its dot, lowercased in the default locale, and ignores any query
     * string. For "a/b.JPG?x=1", firstParam is 7, the dot before it is at 3, so the result is
     * ".jpg". With no dot, a dot at index 0 or a dot as the last character, such as "file.", it
     * returns null.
     */
    public static String getExtension(String uri) {
        String ext = null;
        int firstParam = uri.indexOf("?");
        int i = firstParam < 0 ? uri.lastIndexOf('.') : uri.lastIndexOf('.', firstParam);

        if (i > 0 && i < uri.length() - 1) {
            Locale curLocale = Locale.getDefault();
            if (firstParam < 0) {
                ext = uri.substring(i).toLowerCase(curLocale);
            } else {
                ext = uri.substring(i, firstParam).toLowerCase(curLocale);
            }
        }
        return ext;
    }
}
