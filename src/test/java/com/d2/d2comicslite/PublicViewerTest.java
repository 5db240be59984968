/*
 * Tests for the paged viewer PublicViewActivity, each starting from toMain and reaching an episode
 * through the ViewerFlow helpers that open titles and episodes, wait, click and answer dialogs,
 * against the stub backend. Image loading finishes asynchronously, so the tests poll page()
 * through waitUntil until the current page shows a bitmap. They cover page order and tap turning,
 * opening with no active network, moving to the next episode with a coupon or with too few coins,
 * favourite and share.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The paged comic viewer, too few coins for the next episode, favourite and share. */
public class PublicViewerTest extends ViewerFlow {
	@Test
	public void readsRightToLeftComic_aTapOnTheLeftTurnsThePage() {
		PublicViewActivity v = openEpisode(openTitle(toMain(), "고전 만화집"), 1, PublicViewActivity.class);
		ViewPager pager = v.findViewById(R.id.pager);
		waitUntil("first page image", () -> page(pager) != null);
		// With three pages the first page sits at index 2, so the seek text shows 1/3 while the
		// current item is 2.
		assertEquals(2, pager.getCurrentItem());	// right to left: page 1 is the rightmost
		assertTrue(v.toonitemsH.get(2).url.endsWith("c401_e1_p1_720x1040.png"));
		assertEquals("1/3", v.seekText.getText().toString());
		// Opening the episode records the reading position in the "continue" preferences even
		// though nobody is logged in.
		assertEquals("{LastContentsId=401, LastEpisodePackage=false, LastEpisodeId=1, LastContentsType=4}",
				app.getSharedPreferences("continue", 0).getAll().toString());

		// A tap at x = 5 lands near the left edge, and in this right-to-left comic it moves from
		// item 2 to item 1, so the seek text becomes 2/3.
		tapAt(pager, 5);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/3", v.seekText.getText().toString());
		waitUntil("second page image", () -> page(pager) != null);
	}

	@Test
	public void episodeOpensWhenNoNetworkIsReportedActive() {
		DetailActivity d = openTitle(toMain(), "고전 만화집");
		// A null active network makes the connectivity check report no network, so the episode
		// must still open in that case.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openEpisode(d, 1, PublicViewActivity.class);
	}

	@Test
	public void nextEpisodeWithItsCoupon_showsItsPagesAndTheMoveToast() {
		MainActivity main = toMain();
		loginFromMenu(main, "user@example.com");
		PublicViewActivity v = openEpisode(openTitle(main, "고전 만화집"), 1, PublicViewActivity.class);
		ViewPager pager = v.findViewById(R.id.pager);
		waitUntil("first page image", () -> page(pager) != null);
		click(v, R.id.NaviNext_con);
		awaitDialog("쿠폰");
		// Confirming the coupon dialog spends the coupon, so the backend then records episode 2 as
		// owned.
		answer(R.id.check);
		waitUntil("episode 2 pages", () -> v.toonitemsH.get(2).url.endsWith("c401_e2_p1_720x1040.png") && page(pager) != null);
		assertTrue(backend.owns("user@example.com", 401, 2));
		assertEquals("2화로 이동되었습니다.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void nextPaidEpisode_withTooFewCoins_leadsToTheCoinShop() {
		// Set before logging in, so the account holds 1 coin when episode 2 is tried.
		backend.user("reader@example.com").coin = 1;
		MainActivity main = toMain();
		loginFromMenu(main, "reader@example.com");
		PublicViewActivity v = openEpisode(openTitle(main, "탐정 노트"), 1, PublicViewActivity.class);
		waitUntil("first page image", () -> page(v.findViewById(R.id.pager)) != null);
		click(v, R.id.NaviNext_con);	// episode 2 costs 2 coins
		awaitDialog("보유한 코인이 부족합니다.");
		answer(R.id.check);
		assertEquals(ShopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Refusing for lack of coins must not record a purchase on the server.
		assertFalse(backend.owns("reader@example.com", 402, 2));
	}

	@Test
	public void favouriteAfterLogin_andShareToTwitter() {
		PublicViewActivity v = openEpisode(openTitle(toMain(), "고전 만화집"), 1, PublicViewActivity.class);
		waitUntil("first page image", () -> page(v.findViewById(R.id.pager)) != null);
		click(v, R.id.btn_favo);
		// The logged-out tap on the favourite button opens a dialog, and confirming it leads to
		// the login used next.
		answer(R.id.check);
		login(v, "reader@example.com");
		click(v, R.id.btn_favo);
		waitUntil("favourite", () -> backend.user("reader@example.com").favourites.contains(401));
		// favo_check turns true only after the server has answered, so it is polled rather than
		// asserted at once.
		waitUntil("heart", () -> v.favo_check);

		click(v, R.id.btn_share);
		ShadowDialog.getLatestDialog().findViewById(R.id.twitter_share).performClick();
		Intent tweet = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		// The share intent carries the title and episode label as the "text" query parameter of
		// its URL.
		assertEquals("고전 만화집 - 1권", tweet.getData().getQueryParameter("text"));
	}

	/** The shown page's image, once loaded. */
	static ImageView page(ViewPager pager) {
		// Page views are tagged with their pager position, so the tag of the current item finds
		// the page on screen.
		View p = pager.findViewWithTag(pager.getCurrentItem());
		ImageView iv = p == null ? null : p.findViewById(R.id.imageView);
		// Returns null while the view is missing or its drawable is not yet a BitmapDrawable,
		// which makes it usable as a loaded-image check.
		return iv != null && iv.getDrawable() instanceof BitmapDrawable ? iv : null;
	}

	static void tapAt(View v, float x) {
		long t = SystemClock.uptimeMillis();
		// The down and up events share the x coordinate, sit at y = 100 and are 50 ms apart, which
		// reads as a single tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
		// Running the main looper lets the handlers the tap posted finish before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
