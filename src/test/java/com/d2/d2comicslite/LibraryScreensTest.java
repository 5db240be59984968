package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import stubserver.Data;

/**
 * LibraryActivity and LibraryPagerActivity (LibraryRentFragment, LibraryFragment): nothing in the app starts them,
 * so they are started from their manifest entries, by a user who logged in (m4 tab, LoginActivity).
 */
public class LibraryScreensTest extends AppTest {

	@Test
	public void libraryActivity_listsPurchasedTitlesNewestFirst_emptyCategoryShowsNoContents_tapOpensDetail() {
		buy(301, 1);
		LibraryActivity library = start(LibraryActivity.class);
		waitUntil("purchases", () -> texts(library).containsAll(List.of("별의 기록", "우리 반 연애사")));
		List<String> shown = texts(library);
		assertTrue(shown.indexOf("별의 기록") < shown.indexOf("우리 반 연애사"));

		MainPagesTest.tapRow(library.findViewById(R.id.gridView), "우리 반 연애사");
		assertEquals(102, follow(DetailActivity.class).getIntent().getIntExtra("contentId", 0));

		combo(library.findViewById(R.id.ComboBoxCategory), 3);
		waitUntil("no published comics bought", () -> library.findViewById(R.id.NoContents).getVisibility() == View.VISIBLE);
		assertFalse(texts(library).contains("별의 기록"));
	}

	@Test
	public void libraryPager_rentedTab_thenPurchasedTab() {
		Data.User u = backend.user("user@example.com");
		backend.data.rent(u, backend.data.comicMap.get(101), Data.ep(backend.data.comicMap.get(101), 2), 3, false);
		backend.data.rent(u, backend.data.comicMap.get(401), Data.ep(backend.data.comicMap.get(401), 1), 3, false);
		LibraryPagerActivity pager = start(LibraryPagerActivity.class);
		waitUntil("rentals", () -> texts(pager).stream().filter(s -> s.startsWith("달빛 검객 2화") || s.startsWith("고전 만화집 1화")).count() == 2);
		assertEquals("대여작", ((TextView) pager.findViewById(R.id.gubun)).getText().toString());

		MainPagesTest.tab(pager.findViewById(R.id.tab), "구매작품");
		waitUntil("purchases", () -> texts(pager).contains("우리 반 연애사"));
		assertEquals("구매작", ((TextView) pager.findViewById(R.id.gubun)).getText().toString());
	}

	void buy(int comic, int episode) {
		Data.Comic c = backend.data.comicMap.get(comic);
		backend.data.buy(backend.user("user@example.com"), c, Data.ep(c, episode), Data.now());
	}

	/** Logs in from the m4 tab (its bookshelf opens), then starts the screen by its manifest entry. */
	<T extends android.app.Activity> T start(Class<T> screen) {
		MainActivity main = ShelfTest.startToMain(this);
		click(main, R.id.m4);
		ShelfTest.login(follow(LoginActivity.class), "user@example.com", "abc123");
		follow(LibrarySectionActivity.class);
		main.startActivity(new Intent(main, screen));
		return follow(screen);
	}

	static void combo(View combo, int item) {
		combo.findViewById(R.id.combo_box).performClick();
		ListView list = combo.findViewById(R.id.combo_list);
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
