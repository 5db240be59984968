/*
 * Tests the novel viewer. An episode's text is loaded into one WebView and laid out as pages in a
 * ViewerWebView. pagesLaid drives the page-finished steps and the page script's size callback by
 * hand, because nothing runs them in this test environment. Text size and colour are saved in the
 * NovelViewPreference shared preferences and come back with the next episode. A paid next episode
 * and the like button each ask for a login before acting.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The novel viewer, a paid next episode in it, its remembered text size and colour, like. */
public class NovelViewerTest extends ViewerFlow {
	@Test
	public void readsNovelInPages_textSizeAndColourChange() throws Exception {
		NovelViewActivity v = openEpisode(openTitle(toMain(), "별의 기록"), 1, NovelViewActivity.class);
		WebView text = v.findViewById(R.id.webView);
		ViewerWebView pages = v.findViewById(R.id.pageWebView);
		waitUntil("episode text", () -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
		// The text view holds the episode's text and its illustration file.
		assertTrue(html(text).contains("밤하늘의 별들이 하나둘 켜졌다.") && html(text).contains("c301_e1_ill_720x480.png"));
		// The paged view starts at a font size of 100%.
		assertTrue(html(pages).contains("밤하늘의 별들이 하나둘 켜졌다.") && html(pages).contains("font-size:100%"));
		// The paged page's base URL is an asset, so the './file' references in it resolve against
		// the app's assets.
		assertEquals("file:///android_asset/content.html", shadowOf(pages).getLastLoadDataWithBaseURL().baseUrl);
		for (String file : new String[] { "viewer.css", "jquery.js", "viewer.js", "fastclick.js" }) {	// what the page loads from the app's assets
			assertTrue(html(pages).contains("'./" + file + "'"));
			// Opening each asset proves it exists, and closing it releases the stream.
			app.getAssets().open(file).close();
		}
		// Three pages were laid out, so the seek text reads 1/3, the paged view is shown and the
		// scroll view is hidden.
		pagesLaid(text, pages, 3);
		assertEquals("1/3", v.seekText.getText().toString());
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(View.INVISIBLE, v.scrollView.getVisibility());

		click(v, R.id.text_size_up);
		// One step up stores size index 9 and re-renders the pages at 110%.
		assertEquals(9, app.getSharedPreferences("NovelViewPreference", 0).getInt("text_size_index", -1));
		assertTrue(html(pages).contains("font-size:110%"));
		click(v, R.id.text_color_03);
		// The colour change goes to the page script as setTextColor(2), and index 2 is saved for
		// the buttons' third colour.
		assertEquals("javascript:setTextColor(2)", shadowOf(pages).getLastLoadedUrl());
		assertEquals(2, app.getSharedPreferences("NovelViewPreference", 0).getInt("text_color_index", -1));

		click(v, R.id.read_horizon);	// back to one scrolled page
		assertEquals(View.VISIBLE, v.scrollView.getVisibility());
		assertEquals(View.VISIBLE, v.tail.getVisibility());
		// The one-page mode shows the tail, which loads two banners.
		waitUntil("tail banners", () -> v.tail.banner_container.getChildCount() == 2);
	}

	@Test
	public void textSizeAndColourAreRememberedForTheNextEpisode() {
		DetailActivity d = openTitle(toMain(), "별의 기록");
		NovelViewActivity first = openEpisode(d, 1, NovelViewActivity.class);
		waitUntil("episode 1", () -> shadowOf((WebView) first.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
		// Two steps down plus the second colour are saved. The next episode must open with a font
		// size of 80% and that colour scheme.
		click(first, R.id.text_size_down);
		click(first, R.id.text_size_down);
		click(first, R.id.text_color_02);
		// The first viewer is finished, so the next episode opens from the detail screen.
		first.finish();

		NovelViewActivity next = openEpisode(d, 2, NovelViewActivity.class);
		ViewerWebView pages = next.findViewById(R.id.pageWebView);
		waitUntil("episode 2", () -> shadowOf(pages).getLastLoadDataWithBaseURL() != null);
		assertTrue(html(pages), html(pages).contains("background:#c9c2ba; color:#000000; font-size:80%"));
	}

	@Test
	public void nextPaidEpisode_asksLoginThenBuysWithCoins() {
		NovelViewActivity v = openEpisode(openTitle(toMain(), "별의 기록"), 2, NovelViewActivity.class);
		WebView text = v.findViewById(R.id.webView);
		waitUntil("episode 2", () -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
		// The episode fits on one page, so the next-episode control applies at once.
		pagesLaid(text, v.findViewById(R.id.pageWebView), 1);
		click(v, R.id.NaviNext_con);
		// The login prompt is accepted, and after the login the coin deduction is confirmed the
		// same way.
		answer(R.id.check);
		login(v, "reader@example.com");
		awaitDialog("1코인을 차감하여");
		answer(R.id.check);
		waitUntil("episode 3", () -> html(text).contains("별의 기록 3화 - 유성우"));
		assertTrue(backend.owns("reader@example.com", 301, 3));
		// The purchase costs one coin and is recorded on the backend as owned.
		assertEquals(29, backend.user("reader@example.com").coin);
	}

	@Test
	public void like_asksLoginThenRecommendsTheEpisode() {
		NovelViewActivity v = openEpisode(openTitle(toMain(), "별의 기록"), 1, NovelViewActivity.class);
		waitUntil("episode text", () -> shadowOf((WebView) v.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
		TextView likes = v.findViewById(R.id.like_text);
		assertEquals("10", likes.getText().toString());
		click(v, R.id.btn_like);
		answer(R.id.check);
		login(v, "reader@example.com");
		// The first tap only led to the login. The second recommends the episode and raises the
		// count from 10 to 11.
		click(v, R.id.btn_like);
		waitUntil("liked", () -> "1화을(를) 추천했습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("11", likes.getText().toString());
		// The backend stores the recommendation as the title and episode numbers joined by a
		// colon.
		assertTrue(backend.user("reader@example.com").recommends.contains("301:1"));
	}

	static String html(WebView w) {
		return shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	/** What the web engine and the page's own script (viewer.js getDocumentSize) report once the pages are laid out. */
	static void pagesLaid(WebView text, ViewerWebView pages, int count) {
		// The text view finishes first and the paged view second. Only after the paged view
		// finishes does the app ask its script for the document size.
		shadowOf(text).getWebViewClient().onPageFinished(text, "about:blank");
		shadowOf(pages).getWebViewClient().onPageFinished(pages, "file:///android_asset/content.html");
		assertEquals("javascript:getDocumentSize()", shadowOf(pages).getLastLoadedUrl());
		// The callback fields are separated by ####. The first is 320 per page, so 3 pages give
		// 960, and the others are passed as fixed values.
		shadowOf(pages).getWebViewClient().shouldOverrideUrlLoading(pages, "callback://doc_scroll_size####" + 320 * count + "####470####470####320");
		// Idling lets the app apply the size it received, such as updating the seek text, before
		// the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
