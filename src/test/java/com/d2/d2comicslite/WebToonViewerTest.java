package com.d2.d2comicslite;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The webtoon viewer (E1), moving between episodes in it (E4), bookmark (E5). */
public class WebToonViewerTest extends ViewerFlow {
	@Test
	public void readsWebtoonScrolledThenPaged_withTailBanners() {
		WebToonViewActivity v = openEpisode(openTitle(toMain(), "달빛 검객"), 2, WebToonViewActivity.class);
		waitUntil("first page", () -> shows(v, 2));
		assertEquals(3, v.imageManagers.size());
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
		waitUntil("ticket offer", () -> dialogText() != null && dialogText().contains("3화를 기다리면무료 티켓"));
		waitUntil("popup banners", () -> ((ViewGroup) ShadowDialogLatest().findViewById(R.id.banner_container)).getChildCount() == 2);
		answer(R.id.check);
		waitUntil("episode 3", () -> shows(v, 3));
		assertTrue(backend.owns("reader@example.com", 101, 3));
		assertEquals("출판모드를 지원하지 않습니다.", ShadowToast.getTextOfLatestToast());	// episode 3 is not paged: it scrolls
		assertEquals(View.VISIBLE, v.findViewById(R.id.scrollView).getVisibility());
	}

	static android.app.Dialog ShadowDialogLatest() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	/** The viewer shows the episode's first page, loaded from the server. */
	static boolean shows(WebToonViewActivity v, int no) {
		return !v.imageManagers.isEmpty() && v.imageManagers.get(0).imageUrl.contains("_e" + no + "_") && bitmap(v.imageManagers.get(0).imageView) != null;
	}

	static Bitmap bitmap(ImageView iv) {
		return iv != null && iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
	}
}
