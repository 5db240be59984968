package com.d2.d2comicslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The webtoon viewer, moving to a paid episode in it and its rules, the remembered paged mode, bookmark. */
public class WebToonViewerTest extends ViewerFlow {
	@Test
	public void readsWebtoonScrolledThenPaged_withTailBanners() {
		WebToonViewActivity v = openEpisode(openTitle(toMain(), "달빛 검객"), 2, WebToonViewActivity.class);
		waitUntil("first page", () -> shows(v, 2));
		assertEquals(3, v.imageManagers.size());
		assertTrue(v.dobiraLockCheck && v.imageManagers.get(2).lock);	// signed out: the episode's dobira page stays locked
		Bitmap page = bitmap(v.imageManagers.get(0).imageView);
		assertEquals(720f / 1040, (float) page.getWidth() / page.getHeight(), 0.01);	// the server's page image
		assertEquals("{LastContentsId=101, LastEpisodePackage=false, LastEpisodeId=2, LastContentsType=1}",
				app.getSharedPreferences("continue", 0).getAll().toString());
		waitUntil("tail banners", () -> v.tail.banner_container.getChildCount() == 2);

		click(v, R.id.read_horizon);
		ViewPager pager = v.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(true, app.getSharedPreferences("webtoon_viewer_type", 0).getBoolean("garo_bogi", false));
		waitUntil("paged image", () -> bitmap((ImageView) ((ViewGroup) pager.getChildAt(0)).findViewById(R.id.imageView)) != null);
	}

	@Test
	public void nextPaidEpisode_asksLoginThenOffersWaitingTicketWithPopupBanners() {
		WebToonViewActivity v = openEpisode(openTitle(toMain(), "달빛 검객"), 2, WebToonViewActivity.class);
		waitUntil("first page", () -> shows(v, 2));
		click(v, R.id.read_horizon);
		click(v, R.id.NaviNext_con);
		assertTrue(dialogText().contains("로그인이 필요합니다"));
		answer(R.id.check);
		login(v, "reader@example.com");
		awaitDialog("3화를 기다리면무료 티켓을 차감하여 보시겠습니까?");	// paged: the question shows the popup banners
		waitUntil("popup banners", () -> ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.banner_container)).getChildCount() == 2);
		answer(R.id.check);
		waitUntil("episode 3", () -> shows(v, 3));
		assertTrue(backend.owns("reader@example.com", 101, 3));
		assertEquals("출판모드를 지원하지 않습니다.", ShadowToast.getTextOfLatestToast());	// episode 3 is not paged: it scrolls
		assertEquals(View.VISIBLE, v.findViewById(R.id.scrollView).getVisibility());
	}

	/** Next episode for a signed-in reader: a coupon, a waiting ticket or coins, in that order; the age gate before any of them. */
	@Test
	public void nextEpisodeRules_noPreviousOfTheFirst_freeOpens_couponThenTicketThenCoins_couponUsed_certificationFor15() {
		MainActivity main = toMain();
		loginFromMenu(main, "reader@example.com");	// 30 coins, a free-episode coupon for this title, no birthday
		WebToonViewActivity v = openEpisode(openTitle(main, "달빛 검객"), 1, WebToonViewActivity.class);
		waitUntil("episode 1", () -> shows(v, 1));
		click(v, R.id.NaviPrev_con);
		assertEquals("첫 화 입니다.", v.toastTextView.getText().toString());
		click(v, R.id.NaviNext_con);	// free: no question
		waitUntil("episode 2", () -> shows(v, 2));

		click(v, R.id.NaviNext_con);
		awaitDialog("발급된 1회차 무료감상 쿠폰이 있습니다.");
		answer(R.id.close);
		awaitDialog("3화를 기다리면무료 티켓을 차감하여 보시겠습니까?");
		answer(R.id.close);
		awaitDialog("2코인을 차감하여 소장하시겠습니까?");
		answer(R.id.check);
		awaitDialog("첫 에피소드 결제로 인해\n14일 기다리면무료 티켓이 지급되었습니다.");	// the first bought episode of the title
		answer(AlertDialog.BUTTON_POSITIVE);
		waitUntil("episode 3", () -> shows(v, 3));
		assertTrue(backend.owns("reader@example.com", 101, 3));
		assertEquals(28, backend.user("reader@example.com").coin);
		assertEquals(28, ((D2App) app).getCoin());

		click(v, R.id.NaviNext_con);
		awaitDialog("발급된 1회차 무료감상 쿠폰이 있습니다.");
		answer(R.id.check);
		waitUntil("episode 4", () -> shows(v, 4));
		assertTrue(backend.user("reader@example.com").owned(101, 4).rent);
		assertNotNull(backend.user("reader@example.com").coupons.get(0).used);

		click(v, R.id.NaviNext_con);	// episode 5 is for 15 and up
		ShadowActivity.IntentForResult cert = shadowOf(v).getNextStartedActivityForResult();
		assertEquals(CertificationActivity.class.getName(), cert.intent.getComponent().getClassName());
		assertEquals(88, cert.requestCode);
		assertEquals(15, cert.intent.getIntExtra("access_age", 0));
	}

	/** Paged reading is remembered: the next paged episode opens paged, one that can't be paged scrolls and says so. */
	@Test
	public void pagedModeIsRemembered() {
		DetailActivity d = openTitle(toMain(), "달빛 검객");
		WebToonViewActivity first = openEpisode(d, 2, WebToonViewActivity.class);
		waitUntil("episode 2", () -> shows(first, 2));
		click(first, R.id.read_horizon);
		first.finish();

		WebToonViewActivity again = openEpisode(d, 2, WebToonViewActivity.class);
		waitUntil("episode 2 paged", () -> again.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, again.findViewById(R.id.scrollView).getVisibility());
		again.finish();

		WebToonViewActivity scrolled = openEpisode(d, 1, WebToonViewActivity.class);
		waitUntil("episode 1", () -> shows(scrolled, 1));
		assertEquals(View.VISIBLE, scrolled.findViewById(R.id.scrollView).getVisibility());
		assertEquals("출판모드를 지원하지 않습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookmark_asksLoginThenTogglesTheServersBookmark() {
		WebToonViewActivity v = openEpisode(openTitle(toMain(), "달빛 검객"), 2, WebToonViewActivity.class);
		waitUntil("first page", () -> shows(v, 2));
		click(v, R.id.bookmark);
		assertTrue(dialogText().contains("로그인이 필요합니다"));
		answer(R.id.check);
		int lists = Collections.frequency(backend.calls, "GET /api/ComicsList/Episode");
		login(v, "reader@example.com");
		// the viewer reloads the episode list for the signed-in user; the reader taps once it has
		waitUntil("list reloaded", () -> Collections.frequency(backend.calls, "GET /api/ComicsList/Episode") > lists
				&& !ReflectionHelpers.<Thread>getField(v, "apiThread").isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		click(v, R.id.bookmark);
		waitUntil("bookmark on", () -> ShadowToast.showedToast("북마크가 적용되었습니다."));
		assertTrue(backend.user("reader@example.com").bookmarks.contains("101:2"));
		assertTrue(((D2App) app).episodes.get(((D2App) app).index).bookmark);
		click(v, R.id.bookmark);
		waitUntil("bookmark off", () -> ShadowToast.showedToast("북마크가 해제되었습니다."));
		assertTrue(backend.user("reader@example.com").bookmarks.isEmpty());
	}

	/** The viewer shows the episode's first page, loaded from the server. */
	static boolean shows(WebToonViewActivity v, int no) {
		return !v.imageManagers.isEmpty() && v.imageManagers.get(0).imageUrl.contains("_e" + no + "_") && bitmap(v.imageManagers.get(0).imageView) != null;
	}

	static Bitmap bitmap(ImageView iv) {
		return iv != null && iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
	}
}
