/*
 * Holds process-wide session and user state: the session cookie, login and withdrawal flags,
 * profile fields, coin and point balances, coupons, gifts, banners, current content and episodes,
 * and screen size. onCreate sets the defaults, restores the cookie from the private "Cookie"
 * preferences, configures the image loader, and caps downloaded image size to the screen width.
 * logout and reStart reset the account fields. logout also persists a cleared cookie and notifies
 * logout listeners, then coupon listeners. Low-memory callbacks are passed on to Glide.
 */
package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class D2App extends MultiDexApplication {

    /**
     * While false, showAlert shows nothing and returns false.
     */
    private boolean show_debug_dialog = false;
    /**
     * Application 생성주기 동안 가질수 있는 imageCache
     */
    ImageCache imageCache = null;
    /**
     * Display size in pixels, captured once in onCreate.
     */
    public int screenWidth;
    public int screenHeight;
    public String bannerBg;
    public List<BannerItem> bannerItems;
    public boolean reload_episode;
    /*
    이벤트 회원 키값입니다
     */
    public String eventUserIdx;
    private String cookie;
    private String email;
    /**
     * Stays null until setBirthday is called, which makes both age checks return false.
     */
    private String birthday = null;
    private String userType = null;
    private int coin;
    public int contentId;
    public int index;
    public Content content;
    public List<Episode> episodes = null;
    private int event_coin;
    private int point;
    /**
     * Created in onCreate, so adding or removing listeners assumes onCreate has run; the same
     * holds for logoutListenerList.
     */
    private List<CopuonListener> listeners;
    List<LogoutListener> logoutListenerList;
    private boolean login_flag;
    public HashMap<String, Coupon> couponIdMap = new HashMap<String, Coupon>();
    public HashMap<String, Coupon> couponMap = new HashMap<String, Coupon>();
    /**
     * Unlike the two coupon maps and gifts, this list is not cleared by logout.
     */
    public List<Coupon> coupons = new ArrayList<>();
    public List<Gift> gifts;
    private boolean withdraw;
    public boolean launched = false;
    public String requestType = "1";
    public String regid;
    public String host = "api.comics-app.example";
    public String web_host = "http://www.comics-app.example";

    public void addListener(CopuonListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CopuonListener listener) {
        listeners.remove(listener);
    }

    public void addLogoutListener(LogoutListener logoutListener) {
        logoutListenerList.add(logoutListener);
    }

    public void removeLogoutListener(LogoutListener logoutListener) {
        logoutListenerList.remove(logoutListener);
    }

    @Override
    public void onCreate() {
        D2Util.debug("D2App Application onCreate()");
        super.onCreate();
        D2Util.setBaseContext(this);
        regid = null;
        // The event key and email start as the literal "undefined", the same placeholder the
        // cookie uses.
        eventUserIdx ="undefined";
        launched = false;
        listeners = new ArrayList<CopuonListener>();
        logoutListenerList = new ArrayList<LogoutListener>();
        email = "undefined";
        coin = 0;
        event_coin = 0;
        point = 0;

        SharedPreferences shared = getSharedPreferences("Cookie",MODE_PRIVATE);
        // "undefined" marks that there is no session; logout writes the same value back.
        String cookie = shared.getString("sessionId","undefined");
        this.cookie = cookie;
        // Starts logged out even when a saved cookie exists; login must be called to set the flag.
        this.login_flag = false;
        this.withdraw = false;
        this.contentId = -1;
        // Universal Image Loader caches neither in memory nor on disk by default.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        // Static cap on image size shared across the app, set to the screen width in pixels.
        DownloadImageTask2.MAX_IMAGE_SIZE = this.screenWidth;

        D2Util.debug("width:" + this.screenWidth);
        D2Util.debug("height:" + this.screenHeight);
        this.bannerBg = null;
        this.bannerItems = new ArrayList<>();

        this.gifts = new ArrayList<>();
        this.reload_episode = false;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        D2Util.debug("onConfigurationChanged");
    }

    /**
     * This is called when the overall system is running low on memory,
     * and would like actively running processes to tighten their belts.
     * While the exact point at which this will be called is not defined,
     * generally it will happen around the time all background processes have been killed,
     * that is before reaching the point of killing processes hosting service components.
     *
     * Clears Glide's memory cache.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's whole memory cache; onTrimMemory instead lets Glide trim according to the
        // level.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }

    public void didChangedCoupon() {
        // This is a for-each over an ArrayList, so a listener that adds or removes listeners
        // during onCouponChanged causes a ConcurrentModificationException.
        for (CopuonListener listener : listeners) {
            listener.onCouponChanged();
        }
    }

    /**
     * Resets the same account fields as logout but reloads the cookie from preferences instead of
     * clearing it. It leaves coupons and gifts alone, notifies no listeners, and starts the app's
     * launch activity.
     */
    public void reStart() {
        this.login_flag = false;
        this.withdraw = false;
        this.email = "undefined";
        this.coin = 0;
        this.point = 0;
        birthday = null;
        SharedPreferences shared = getSharedPreferences("Cookie",MODE_PRIVATE);
        cookie = shared.getString("sessionId","undefined");
        ((D2App) getApplicationContext()).launched = false;
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        startActivity(mStartActivity);
    }

    /**
     * Creates the "thumbnails" cache on the first call only; later calls return that instance and
     * ignore their context. getImageCache returns null until this has run.
     */
    public ImageCache initDiskCache(Context context) {
        if (imageCache == null) {
            imageCache = new ImageCache(new ImageCache.ImageCacheParams(context, "thumbnails"));
        }
        return imageCache;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public void setCookie(String _value) {
        D2Util.debug("cookie updated");
        cookie = _value;
        SharedPreferences shared = getSharedPreferences("Cookie",MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("sessionId",this.cookie);
        // commit writes synchronously, so the cookie is stored before this returns.
        editor.commit();
    }

    public String getCookie() {
        return this.cookie;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * True once today reaches the birthday plus 14 years. The parsed birthday is at midnight, so
     * the check already passes on the anniversary itself. A null or unparsable birthday gives
     * false, and parse errors are only printed.
     */
    public boolean isAceess15() {
        boolean access = false;
        if (this.birthday != null) {
            try {
                Calendar today = Calendar.getInstance();
                Calendar cld = Calendar.getInstance();

                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdFormat.parse(this.birthday);
                cld.setTime(date);
                cld.add(Calendar.YEAR,14);
                if (today.getTimeInMillis() >= cld.getTimeInMillis()) access = true;
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return access;
    }

    public boolean isAceess19() {
        boolean access = false;
        if (this.birthday != null) {
            try {
                Calendar today = Calendar.getInstance();
                Calendar cld = Calendar.getInstance();

                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdFormat.parse(this.birthday);
                cld.setTime(date);

                // Setting the same year, month and day keeps the parsed midnight time, so the
                // result equals adding 19 years directly to the birthday.
                int year = cld.get(Calendar.YEAR);
                int month = cld.get(Calendar.MONTH);
                int day = cld.get(Calendar.DAY_OF_MONTH);
                cld.set(year,month,day);
                cld.add(Calendar.YEAR,19);
                D2Util.debug("연령" + cld.toString());
                if (today.getTimeInMillis() >= cld.getTimeInMillis()) access = true;
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return access;
    }

    public void setBirthday(String _value) {
        this.birthday = _value;
    }

    public String getBirthday() {
        return this.birthday;
    }

    public void setUserType(String _value) {
        this.userType = _value;
    }

    public String getUserType() {
        return this.userType;
    }

    public void setCoin(int _value) {
        this.coin = _value;
    }

    public int getCoin() {
        return this.coin;
    }

    /**
     * Subtracts without a lower bound, so the balance goes below zero if _value exceeds it;
     * event_coin and point are untouched.
     */
    public void useCoin(int _value) {
        this.coin -= _value;
    }

    public void setEventCoin(int _value) {
        this.event_coin = _value;
    }

    public int getEventCoin() {
        return this.event_coin;
    }

    public void setPoint(int _value) {
        this.point = _value;
    }

    public int getPoint() {
        return this.point;
    }

    public void doWithdraw() {
        this.withdraw = true;
    }

    public boolean isWithdraw() {
        return this.withdraw;
    }

    public boolean isLogined() {
        return login_flag;
    }

    /**
     * Sets only the flag and user type; email, coins and birthday come from their own setters.
     */
    public void login(String _userType) {
        this.login_flag = true;
        this.userType = _userType;
    }

    /**
     * State is cleared before notifying, so logout listeners and then coupon listeners see empty
     * coupon maps, zero balances and the "undefined" cookie. eventUserIdx, event_coin and the
     * coupons list keep their values.
     */
    public void logout() {
        this.reload_episode = false;
        this.gifts.clear();
        this.couponMap.clear();
        this.couponIdMap.clear();
        this.login_flag = false;
        this.withdraw = false;
        this.email = "undefined";
        this.coin = 0;
        this.point = 0;
        this.birthday = null;
        // Goes through setCookie so the "undefined" value is also written to preferences.
        this.setCookie("undefined");
        for (int i = 0; i < logoutListenerList.size(); i++) {
            LogoutListener logoutListener = logoutListenerList.get(i);
            logoutListener.onLogout();
        }
        this.didChangedCoupon();
    }

    public interface CopuonListener {
        public void onCouponChanged();
    }

    public interface LogoutListener {
        public void onLogout();
    }


    /**
     * The return value tells callers whether a dialog was attempted; any exception while building
     * or showing it is swallowed.
     */
    public boolean showAlert(Context context, String title, String message) {
        if (show_debug_dialog) {
            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            } catch (Exception ex) {
            }
        }
        return show_debug_dialog;
    }
}
