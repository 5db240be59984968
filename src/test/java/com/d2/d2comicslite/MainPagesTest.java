package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

import org.junit.Test;

/**
 * The list pages nothing in the app starts, started inside the activity that hosts them: MainActivity, whose
 * CustomViewPagerAdapter makes them (1 weekday pager, 3 novels pager, 5 webtoons, 6 published comics), shown in
 * its fragment place. Their lists come from /api/ComicsList.
 */
public class MainPagesTest extends AppTest {

	@Test
	public void weekdayPager_completedTabListsOnlyCompletedTitles_pullToRefreshLoadsAgain() {
		MainActivity main = ShelfTest.startToMain(this);
		DayPagerFragment pager = (DayPagerFragment) show(main, 1);
		tab(pager.tab, "완결");
		waitUntil("completed titles", () -> pager.dayFragments[8] != null && "2".equals(pager.countLabel.getText().toString()));
		View page = pager.dayFragments[8].getView();
		assertTrue(texts(page).containsAll(List.of("웃음 배달부", "검은 탑")));
		assertFalse(texts(page).contains("달빛 검객"));
		assertEquals("완결작(", pager.preCountLabel.getText().toString());

		// the server completes another title; pulling the list down loads it again
		backend.data.comicMap.get(101).complete = true;
		pull(main, page.findViewById(R.id.swipeRefreshLayout));
		waitUntil("refreshed list", () -> "3".equals(pager.countLabel.getText().toString()) && !pager.dayFragments[8].refreshing);
		assertTrue(texts(page).contains("달빛 검객"));
	}

	@Test
	public void novelPager_allAndCompletedTabs_tapOpensTheNovel() {
		MainActivity main = ShelfTest.startToMain(this);
		NovelPagerFragment pager = (NovelPagerFragment) show(main, 3);
		waitUntil("novels", () -> "2".equals(pager.countLabel.getText().toString()));
		assertTrue(texts(pager.fragments[0].getView()).containsAll(List.of("별의 기록", "검은 탑")));
		tab(pager.tab, "완결");
		waitUntil("completed novels", () -> "1".equals(pager.countLabel.getText().toString()));
		View completed = pager.fragments[2].getView();
		assertTrue(texts(completed).contains("검은 탑"));
		assertFalse(texts(completed).contains("별의 기록"));
		tapRow(completed.findViewById(R.id.novel_list), "검은 탑");
		assertEquals(302, follow(DetailActivity.class).getIntent().getIntExtra("contentId", 0));
	}

	@Test
	public void webtoonGridAndPublishedList_popularFirst_tapOpensTheTitle() {
		MainActivity main = ShelfTest.startToMain(this);
		WebToonFragment webtoons = (WebToonFragment) show(main, 5);
		waitUntil("webtoons", () -> "3".equals(webtoons.countLabel.getText().toString()));
		List<String> shown = texts(webtoons.getView());
		assertTrue(shown.indexOf("우리 반 연애사") < shown.indexOf("달빛 검객") && shown.indexOf("달빛 검객") < shown.indexOf("웃음 배달부"));
		assertFalse(shown.contains("별의 기록"));

		PublicFragment published = (PublicFragment) show(main, 6);
		waitUntil("published comics", () -> "2".equals(published.countLabel.getText().toString()));
		shown = texts(published.getView());
		assertTrue(shown.indexOf("탐정 노트") < shown.indexOf("고전 만화집"));
		tapRow(published.getView().findViewById(R.id.public_list), "고전 만화집");
		assertEquals(401, follow(DetailActivity.class).getIntent().getIntExtra("contentId", 0));
	}

	/** The page MainActivity's CustomViewPagerAdapter makes for this position, shown in the fragment place. */
	static Fragment show(MainActivity main, int position) {
		Fragment page = main.new CustomViewPagerAdapter().getItem(position);
		main.replaceFragment(page, false);
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	static void tab(ViewGroup tabs, String name) {
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (texts(tabs.getChildAt(i)).contains(name))
				tabs.getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tapRow(AdapterView<?> list, String title) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(title))
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
	}

	/** A finger pulls the list down from its top by 400 px and lets go. */
	static void pull(MainActivity main, View layout) {
		int[] at = new int[2];
		layout.getLocationInWindow(at);
		float x = at[0] + layout.getWidth() / 2f, y = at[1] + 10;
		long t = SystemClock.uptimeMillis();
		float[] ys = { y, y + 50, y + 400, y + 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++)
			main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], x, ys[i], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
