package com.d2.d2comicslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

/** The novel viewer (E2). */
public class NovelViewerTest extends ViewerFlow {
	@Test
	public void readsNovelInPages_textSizeAndColourChange() {
		NovelViewActivity v = openEpisode(openTitle(toMain(), "별의 기록"), 1, NovelViewActivity.class);
		WebView text = v.findViewById(R.id.webView);
		ViewerWebView pages = v.findViewById(R.id.pageWebView);
		waitUntil("episode text", () -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
		assertTrue(html(text).contains("밤하늘의 별들이 하나둘 켜졌다.") && html(text).contains("c301_e1_ill_720x480.png"));
		assertTrue(html(pages).contains("밤하늘의 별들이 하나둘 켜졌다.") && html(pages).contains("font-size:100%"));
		pagesLaid(text, pages, 3);
		assertEquals("1/3", v.seekText.getText().toString());
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(View.INVISIBLE, v.scrollView.getVisibility());

		click(v, R.id.text_size_up);
		assertEquals(9, app.getSharedPreferences("NovelViewPreference", 0).getInt("text_size_index", -1));
		assertTrue(html(pages).contains("font-size:110%"));
		click(v, R.id.text_color_03);
		assertEquals("javascript:setTextColor(2)", shadowOf(pages).getLastLoadedUrl());
		assertEquals(2, app.getSharedPreferences("NovelViewPreference", 0).getInt("text_color_index", -1));

		click(v, R.id.read_horizon);	// back to one scrolled page
		assertEquals(View.VISIBLE, v.scrollView.getVisibility());
		System.out.println("TAIL " + v.tail.banner_container.getChildCount() + " " + v.tail.getVisibility());
	}

	static String html(WebView w) {
		return shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	/** What the web engine and the page's own script (viewer.js getDocumentSize) report once the pages are laid out. */
	static void pagesLaid(WebView text, ViewerWebView pages, int count) {
		shadowOf(text).getWebViewClient().onPageFinished(text, "about:blank");
		shadowOf(pages).getWebViewClient().onPageFinished(pages, "file:///android_asset/content.html");
		assertEquals("javascript:getDocumentSize()", shadowOf(pages).getLastLoadedUrl());
		shadowOf(pages).getWebViewClient().shouldOverrideUrlLoading(pages, "callback://doc_scroll_size####" + 320 * count + "####470####470####320");
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
