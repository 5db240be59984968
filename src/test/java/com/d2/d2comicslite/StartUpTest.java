/*
 * Tests the app's start-up through SplashActivity against a stub backend: the patch file's
 * required version and maintenance flag, the first-run guide, the cover popup and its seven-day
 * skip, notice deep links and the marketing-consent question. Most tests seed the backend or the
 * app's shared preferences, launch, then follow each started activity and answer dialogs with
 * helpers inherited from the base classes. The "Guide" and "Dobira" preference files carry state
 * from one launch to the next within a test.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.provider.Browser;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stubserver.Data;

/** Start-up jobs and the rules they rest on. */
public class StartUpTest extends BrowseJobTest {

	/**
	 * Polls until the app records a started activity; the one-element array lets the lambda hand
	 * the intent out, because a lambda may capture only effectively final locals.
	 */
	private Intent nextIntent() {
		Intent[] next = new Intent[1];
		waitUntil("an intent", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * The tests seed and read the "Guide" and "Dobira" files the start-up consults, through this
	 * private preferences lookup.
	 */
	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void aNewerNeededVersionInThePatchFileSendsToTheStore() {
		// The required version is set before launch so that the splash reads it on its first
		// check.
		backend.setPatch("android_need_patch", "1.1");
		SplashActivity splash = launch();
		ok(dialog("반드시 업데이트를 하셔야 서비스 이용이 가능합니다."));
		Intent store = nextIntent();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.d2.d2comicslite", store.getDataString());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void maintenanceFromThePatchFileAndFromReturnCode13EndsTheStart() throws Exception {
		backend.setPatch("under_maintenance", true);
		SplashActivity splash = launch();
		press(dialog("서버 점검중입니다."), DialogInterface.BUTTON_NEGATIVE);	// 확인
		assertTrue(splash.isFinishing());

		backend.setPatch("under_maintenance", false);
		backend.setMaintenance(true);	// every API call answers 13, the session check first
		// Signing in makes the start run the session check, the first API call that can answer 13.
		signedIn("user@example.com");
		launch();
		press(dialog("서버 점검중입니다."), DialogInterface.BUTTON_NEGATIVE);	// 확인 ends the app
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// After the process is killed no further screen is started.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void neededVersionIsComparedSegmentBySegment() {
		assertTrue(D2Util.needPatch("1.0", "1.1"));
		// Segments compare as numbers, not text: 9 < 10, so "1.9" needs "1.10" even though "1.9"
		// sorts after "1.10" as a string.
		assertTrue(D2Util.needPatch("1.9", "1.10"));
		assertFalse(D2Util.needPatch("1.10", "1.9"));
		assertFalse(D2Util.needPatch("1.0", "1.0"));
		// With equal leading segments, the longer required version still counts as newer.
		assertTrue(D2Util.needPatch("1.2", "1.2.0"));
		assertTrue(D2Util.needPatch("", "1.0"));	// nothing stored yet: this version's first start
	}

	@Test
	public void firstRunGuidePagesMoveTheBulletAndStartOpensHome() {
		launch();
		FirstGuideActivity guide = follow(FirstGuideActivity.class);
		ViewPager pager = guide.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		// Page index 2 lights the third bullet b3; moving to index 3 turns b3 off and b4 on.
		assertEquals(R.drawable.btn_rolling_on2, image(guide, R.id.b3));
		pager.setCurrentItem(3);
		assertEquals(R.drawable.btn_rolling_off, image(guide, R.id.b3));
		assertEquals(R.drawable.btn_rolling_on2, image(guide, R.id.b4));
		click(guide, R.id.btn_start);
		follow(MainActivity.class);
		assertTrue(guide.isFinishing());
		// The default of true makes this fail if the key was never written, so the guide must
		// store false.
		assertFalse(prefs("Guide").getBoolean("_guide", true));
	}

	private static int image(android.app.Activity a, int id) {
		// Gives the drawable resource id the ImageView was last set from, so tests compare it with
		// R.drawable ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void coverPopupShowsTheCoverPageAndItsBoxSkipsItForSevenDays() throws Exception {
		// With the guide marked seen, the start skips it and goes to the cover popup.
		prefs("Guide").edit().putBoolean("_guide", false).commit();
		launch();
		PopupActivity popup = follow(PopupActivity.class);
		String url = shadowOf((WebView) popup.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals("http://www.comics-app.example/AppCover", url);
		assertTrue(fetch(url).contains("달빛 검객 3화 공개"));
		long before = System.currentTimeMillis();
		click(popup, R.id.check);
		assertEquals(R.drawable.checkboxon, image(popup, R.id.check_box));
		assertTrue(prefs("Dobira").getBoolean("skip_popup", false));
		// A week is 7 × 86,400,000 = 604,800,000 ms; the stored time must fall between tap time
		// plus a week and now plus a week.
		long week = 7 * 86400000L, time = prefs("Dobira").getLong("time", 0);
		assertTrue(time >= before + week && time <= System.currentTimeMillis() + week);
		click(popup, R.id.button_close);
		follow(MainActivity.class);

		launch();	// the next start goes straight to home
		follow(MainActivity.class);
	}

	@Test
	public void coverPopupComesBackWhenItsWeekIsOverOrTheBoxIsUnticked() {
		prefs("Guide").edit().putBoolean("_guide", false).commit();
		// Skip is set but its deadline passed one second ago, so the popup still shows.
		prefs("Dobira").edit().putBoolean("skip_popup", true).putLong("time", System.currentTimeMillis() - 1000).commit();
		launch();
		PopupActivity popup = follow(PopupActivity.class);
		click(popup, R.id.check);
		click(popup, R.id.check);	// ticked and unticked again
		// The default of true makes a missing key fail; unticking must store false.
		assertFalse(prefs("Dobira").getBoolean("skip_popup", true));
		launch();
		follow(PopupActivity.class);
	}

	@Test
	public void deepLinkToANoticeOpensThatNotice() {
		// a link followed in a browser: the browser names itself in an extra
		opensNotice(noticeLink().putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrome"));
	}

	@Test
	public void deepLinkWithoutExtrasOpensThatNoticeToo() {
		opensNotice(noticeLink());	// a link handed on by an app that adds no extras
	}

	private static Intent noticeLink() {
		// The browsable category lets the intent match a filter meant for links opened from a
		// browser.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.comics-app.example/app?type=notice&idx=2")).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	private void opensNotice(Intent link) {
		guideAndPopupSeen();
		// Looks up which activity the manifest's filter maps this link to and names it on the
		// intent.
		link.setClassName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name);	// the manifest's link filter
		Robolectric.buildActivity(SplashActivity.class, link).setup();
		follow(MainActivity.class);
		// The splash hands the link to main, which opens the notice list and then the notice
		// numbered by idx=2.
		follow(NoticeActivity.class);
		NoticeViewActivity notice = follow(NoticeViewActivity.class);
		WebView web = notice.findViewById(R.id.webView);
		// The web view's data is recorded only once the notice body has arrived from the server.
		waitUntil("notice", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("달빛 검객이 새로 연재됩니다."));
	}

	@Test
	public void marketingConsentIsAskedOnceAndGoesToBothServers() throws Exception {
		signedIn("user@example.com");
		toMain();
		AlertDialog ask = dialog("앱전용 혜택, 실시간 세일정보 등의 유용한 정보를 받아보시겠습니까?");
		assertEquals("이벤트 소식 알림서비스", shadowOf(ask).getTitle());
		ok(ask);	// 수신동의
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The server's settingDate is compared with today's date in Seoul's time zone.
		day.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		String today = day.format(new Date());
		dialog("코믹GT " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "에 광고성 정보수신동의 처리 되었습니다.");
		Data.User u = backend.user("user@example.com");
		assertTrue(u.totalAlarm);
		assertEquals(today, u.settingDate.substring(0, 10));
		// Consent also tags the first registered push device with "advertise_push".
		assertTrue(push.devices().get(0).tags.contains("advertise_push"));

		launch();	// the next start asks no more
		follow(MainActivity.class);
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns the dialog's CharSequence title into a String for the comparison.
		assertNotEquals("이벤트 소식 알림서비스", String.valueOf(shadowOf(last).getTitle()));
	}
}
