package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;

/** The home feed, the weekday list, the rankings, the novel list and the search. */
public class BrowseTest extends BrowseJobTest {

	@Test
	public void homeShowsBannersTodaysUpdatesSectionsRankingsAndFavourites() throws Exception {
		// The session cookie must be stored before the launch so the favourites load for this
		// user; it also makes toMain confirm the attendance reward dialog first.
		signedIn("user@example.com");
		MainActivity main = toMain();
		shows(main, R.id.favo_container, "달빛 검객", "별의 기록");
		shows(main, R.id.scrollView, "달빛 검객 3화 공개", "오늘의 추천", "고전 만화집", "완결 작품", "검은 탑");
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 and is used directly as an index into each comic's
		// days array; a count above zero means the title updates that day.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		for (Data.Comic c : backend.data.comics) {
			if (c.days[today] > 0)
				shows(main, R.id.update_container, c.title);
			else
				assertFalse(texts(main, R.id.update_container).contains(c.title));
		}
		// the first ranking is the newest first
		List<String> rank = texts(main, R.id.rank_container);
		// Each ranking row yields its title, then its writer line, so three texts cover the first
		// title, its writers and the second title.
		assertEquals(List.of("우리 반 연애사", "박서연 | 박서연", "별의 기록"), rank.subList(0, 3));

		((ViewGroup) main.findViewById(R.id.favo_container)).getChildAt(1).performClick();
		assertEquals(301, next(DetailActivity.class).getIntExtra("contentId", 0));
		click(main, R.id.event_banner);	// the bottom event banner opens the events
		next(EventActivity.class);
	}

	@Test
	public void homeComesBackFromAnotherTabWithAllOfTodaysUpdates() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Forces the first three titles to update today so the container holds more than two
		// children before the tab switch.
		for (Data.Comic c : backend.data.comics.subList(0, 3))
			c.days[today] = Math.max(c.days[today], 1);
		MainActivity main = toMain();
		waitUntil("today's updates", () -> ((ViewGroup) main.findViewById(R.id.update_container)).getChildCount() > 2);
		List<String> updates = texts(main, R.id.update_container);
		click(main, R.id.m2);
		waitUntil("weekday list", () -> main.findViewById(R.id.gridView) != null);
		click(main, R.id.m1);
		// Compared right after the tap, which only idles the main looper, so the update list must
		// be back in the same order without waiting on the server.
		assertEquals(updates, texts(main, R.id.update_container));
	}

	@Test
	public void weekdayListShowsTheChosenDaysTitles() {
		MainActivity main = toMain();
		click(main, R.id.m2);
		// Today's titles are waited for so the first load has ended before another day is asked
		// for.
		waitUntil("today's titles", () -> !texts(main, R.id.gridView).isEmpty());
		click(main, R.id.d1);	// 월
		shows(main, R.id.gridView, "달빛 검객", "탐정 노트");
		assertFalse(texts(main, R.id.gridView).contains("우리 반 연애사"));
		// Item 1 of the Monday grid opens title 402.
		tap(main, R.id.gridView, 1);
		assertEquals(402, next(DetailActivity.class).getIntExtra("contentId", 0));
	}

	@Test
	public void weekdayButtonsAndTheNextDayButtonAskForTheirDay() {
		MainActivity main = toMain();
		click(main, R.id.m2);
		waitUntil("today's titles", () -> !texts(main, R.id.gridView).isEmpty());
		click(main, R.id.d9);	// the "10" titles
		waitUntil("ten", () -> texts(main, R.id.gridView).equals(List.of("웃음 배달부", "최유진 | 정민호")));
		click(main, R.id.d7);	// 일: its own titles and the "10" ones
		shows(main, R.id.gridView, "검은 탑", "웃음 배달부");
		click(main, R.id.tag_day2);	// the day after 일 is 완결
		// The grid alone cannot tell which tab is active, so the tab button's image is checked.
		waitUntil("complete", () -> lit(main, R.id.d8, R.drawable.sub_day_menu_finish_on));
		assertEquals(List.of("웃음 배달부", "최유진 | 정민호", "검은 탑", "윤태오 | 윤태오"), texts(main, R.id.gridView));
		click(main, R.id.tag_day2);	// then all
		shows(main, R.id.gridView, "달빛 검객", "우리 반 연애사", "별의 기록", "탐정 노트", "고전 만화집");
		assertTrue(lit(main, R.id.d0, R.drawable.sub_day_menu_all_on));
	}

	/**
	 * True only when the button's drawable was created from exactly that resource, as read through
	 * the Robolectric shadow.
	 */
	private static boolean lit(MainActivity main, int button, int image) {
		return shadowOf(((ImageView) main.findViewById(button)).getDrawable()).getCreatedFromResId() == image;
	}

	@Test
	public void rankingsFollowTheTabsAndTheCarousel() {
		MainActivity main = toMain();
		click(main, R.id.m3);
		// the carousel's first item (pos 1, 최신 인기) loads the newest first
		waitUntil("carousel", () -> texts(main, R.id.recyclerView).contains("연애 BEST"));
		waitUntil("newest", () -> texts(main, R.id.rank_layout).subList(0, 3).equals(List.of("우리 반 연애사", "박서연 | 박서연", "별의 기록")));
		click(main, R.id.tab04);	// 소설
		waitUntil("novels", () -> texts(main, R.id.rank_layout).subList(0, 4).equals(List.of("별의 기록", "한지우 | 한지우", "검은 탑", "윤태오 | 윤태오")));
		ViewGroup carousel = main.findViewById(R.id.recyclerView);
		// Only laid-out carousel children are searched; the one showing that text is clicked.
		for (int i = 0; i < carousel.getChildCount(); i++)
			if (texts(carousel.getChildAt(i)).contains("연애 BEST"))
				carousel.getChildAt(i).performClick();
		waitUntil("romance", () -> texts(main, R.id.rank_layout).subList(0, 4).equals(List.of("우리 반 연애사", "박서연 | 박서연", "별의 기록", "한지우 | 한지우")));
		main.findViewById(R.id.rank01).performClick();
		assertEquals(102, next(DetailActivity.class).getIntExtra("contentId", 0));
	}

	@Test
	public void novelListSortsByTabAndShowsTheFirstSubBanner() {
		MainActivity main = toMain();
		shows(main, R.id.scrollView, "완결 작품");
		click(main, R.id.more_novel);
		waitUntil("novels", () -> texts(main, R.id.gridView).equals(List.of("별의 기록", "한지우 | 한지우", "검은 탑", "윤태오 | 윤태오")));
		click(main, R.id.d10);	// 완결
		waitUntil("complete novels", () -> texts(main, R.id.gridView).equals(List.of("검은 탑", "윤태오 | 윤태오")));
		View banner = main.findViewById(R.id.imageView);
		// The banner's tag records the URL it loaded, which tells which sub-banner is shown.
		waitUntil("banner", () -> ((ImageViewTag) banner.getTag()).getLoadUrl().endsWith("/bn12_novelsub_720x320.png"));
		banner.performClick();
		assertEquals(301, next(DetailActivity.class).getIntExtra("contentId", 0));
	}

	@Test
	public void searchFindsTitlesAndWritersAndChecksForAnEmptyWord() {
		MainActivity main = toMain();
		click(main, R.id.btn_search);
		SearchActivity search = follow(SearchActivity.class);
		click(search, R.id.BtnSearch);
		// An empty word shows a toast instead of searching.
		assertEquals("텍스트를 입력하세요.", ShadowToast.getTextOfLatestToast());
		((android.widget.EditText) search.findViewById(R.id.search)).setText("검");
		click(search, R.id.BtnSearch);
		// Each result gives the title, then an 원작/작화 credit line.
		waitUntil("results", () -> texts(search, R.id.listView).equals(
				List.of("달빛 검객", "원작:김하늘 | 작화:이도윤", "검은 탑", "원작:윤태오 | 작화:윤태오")));
		tap(search, R.id.listView, 1);
		assertEquals(302, next(DetailActivity.class).getIntExtra("contentId", 0));
		((android.widget.EditText) search.findViewById(R.id.search)).setText("한지우");
		click(search, R.id.BtnSearch);
		waitUntil("writer", () -> texts(search, R.id.listView).contains("별의 기록"));
		// A size of 2 means a single result: one title and its credit line.
		assertTrue(texts(search, R.id.listView).size() == 2);
	}
}
