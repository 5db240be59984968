/*
 * Tests reopening the last-read episode from the main screen's drawer, and the novel and paged
 * detail screens reached from a viewer opened that way. detailFromContinuedViewer reads episode 1
 * while logged in, waits until the "continue" preferences record it, closes the viewer and detail
 * screen, continues from the menu, and leaves that viewer by its home button into the title's
 * detail screen. continueFromMenu finds the menu row by its text and waits for the drawer to
 * close, because the row's command runs only then.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;

/** Continue reading from the menu; the novel and paged detail screens. */
public class ContinueAndDetailTest extends ViewerFlow {
	@Test
	public void continueFromMenu_asksLoginThenOpensTheLastReadEpisode() {
		MainActivity main = toMain();
		// This episode is read while logged out; the menu's continue row then asks for a login.
		DetailActivity d = openTitle(main, "달빛 검객");
		WebToonViewActivity read = openEpisode(d, 2, WebToonViewActivity.class);
		waitUntil("episode 2", () -> WebToonViewerTest.shows(read, 2));
		read.finish();
		d.finish();

		continueFromMenu(main);
		waitUntil("login question", () -> drawn(main) && dialogText() != null && dialogText().contains("로그인이 필요합니다"));
		answer(AlertDialog.BUTTON_POSITIVE);
		login(main, "reader@example.com");
		WebToonViewActivity v = follow(WebToonViewActivity.class);
		// A viewer opened from the menu has no caller.
		assertNull(v.caller);
		waitUntil("episode 2 again", () -> WebToonViewerTest.shows(v, 2));
		// The app's current content ends up as the title read, 101.
		assertEquals(101, ((D2App) app).contentId);
	}

	@Test
	public void novelDetailScreen_fromTheViewersHome_listsTheServersEpisodesAndOpensTheViewer() {
		NovelDetailActivity d = detailFromContinuedViewer("별의 기록", NovelViewActivity.class,
				v -> shadowOf((android.webkit.WebView) v.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null, NovelDetailActivity.class);
		assertTrue(texts(d).containsAll(java.util.Arrays.asList("별의 기록", "별을 기록하는 천문대 소녀의 로맨스 소설.", "4화")));
		// The list holds one header row before the episodes.
		assertEquals(1 + 4, ((ListView) d.findViewById(R.id.listView)).getAdapter().getCount());	// the header and the four episodes
		NovelViewActivity v = openEpisode(d, 2, NovelViewActivity.class);
		// Opened from the detail screen, the viewer's caller is "Detail".
		assertEquals("Detail", v.caller);
		waitUntil("episode 2 text", () -> shadowOf((android.webkit.WebView) v.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
		assertTrue(NovelViewerTest.html(v.findViewById(R.id.webView)).contains("별의 기록 2화 - 첫 관측"));
	}

	@Test
	public void publicDetailScreen_fromTheViewersHome_buysAPaidEpisodeWithCoins() {
		PublicDetailActivity d = detailFromContinuedViewer("고전 만화집", PublicViewActivity.class,
				v -> PublicViewerTest.page(v.findViewById(R.id.pager)) != null, PublicDetailActivity.class);
		tapEpisode(d, 2);
		waitUntil("buy question", () -> dialogText() != null && dialogText().contains("3코인을 차감합니다."));
		answer(AlertDialog.BUTTON_POSITIVE);
		PublicViewActivity v = follow(PublicViewActivity.class);
		assertEquals("Detail", v.caller);
		assertTrue(backend.owns("reader@example.com", 401, 2));
		// The 3-coin charge leaves 27 on the server and in the app, so the reader started with 30.
		assertEquals(27, backend.user("reader@example.com").coin);
		assertEquals(27, ((D2App) app).getCoin());
	}

	/**
	 * Reads the title's first episode, continues it from the menu (a viewer with no caller) and leaves that
	 * viewer by its home button, which opens the title's own detail screen.
	 */
	<T extends Activity> T detailFromContinuedViewer(String title, Class<? extends Activity> viewer, java.util.function.Predicate<Activity> shown, Class<T> screen) {
		MainActivity main = toMain();
		loginFromMenu(main, "reader@example.com");
		DetailActivity detail = openTitle(main, title);
		Activity read = openEpisode(detail, 1, viewer);
		// Without this wait the continue row could find no recorded episode.
		waitUntil("the reading recorded", () -> app.getSharedPreferences("continue", 0).getInt("LastEpisodeId", -1) == 1);
		read.finish();
		detail.finish();
		continueFromMenu(main);
		Activity v = follow(viewer);
		waitUntil("the episode shown", () -> shown.test(v));
		click(v, R.id.NaviBack);
		T d = follow(screen);
		ListView list = d.findViewById(R.id.listView);
		// More than two rows means the header plus at least two episodes, so the server's list has
		// arrived.
		waitUntil("episodes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return d;
	}

	/** The menu's 이어보기 (continue reading). */
	void continueFromMenu(MainActivity main) {
		click(main, R.id.m5);	// the menu slides in
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		waitUntil("menu", () -> drawn(main) && drawer.isDrawerOpen(GravityCompat.START));
		ListView menu = main.findViewById(R.id.right_drawer);
		int row = 0;
		while (!texts(menu.getAdapter().getView(row, null, menu)).contains("이어보기")) row++;
		menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
		waitUntil("menu closed", () -> drawn(main) && !drawer.isDrawerOpen(GravityCompat.START));	// the row's command runs then
	}
}
