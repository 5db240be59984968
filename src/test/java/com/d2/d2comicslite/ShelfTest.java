package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

/** G1 the bookshelf: MainActivity's m4 tab, logged out, leads through LoginActivity to LibrarySectionActivity. */
public class ShelfTest extends AppTest {

	@Test
	public void tabM4LogsInThenShowsTheUsersShelves_tapSelectsThenOpensDetail() {
		MainActivity main = toMain();
		click(main, R.id.m4);
		signIn(follow(LoginActivity.class), "user@example.com", "abc123");
		LibrarySectionActivity shelf = follow(LibrarySectionActivity.class);
		waitUntil("six shelves", () -> shelf.libraryItemLists.size() == 3 && shelf.cover_count == 0);

		// favourites (2), purchased (1) and coupon titles (2; the expired coupon's title is left out) are shown,
		// the empty shelves (nothing read yet) are hidden
		assertEquals(List.of("내 선호 작품", "[만화] ", "달빛 검객", "[소설] ", "별의 기록"), texts(shelf.library_sections.get(1)).subList(0, 5));
		assertTrue(texts(shelf.library_sections.get(2)).contains("우리 반 연애사"));
		assertTrue(texts(shelf.library_sections.get(5)).containsAll(List.of("달빛 검객", "고전 만화집")));
		assertEquals(View.GONE, shelf.library_sections.get(0).getVisibility());
		assertEquals(View.GONE, shelf.library_sections.get(3).getVisibility());

		// the second favourite: a first tap shows it in the shelf's panel, a second opens its detail screen
		shelf.mRecyclerViews.get(1).getChildAt(1).performClick();
		TextView panelTitle = shelf.library_sections.get(1).findViewById(R.id.comic_title);
		assertEquals("별의 기록", panelTitle.getText().toString());
		shelf.mRecyclerViews.get(1).getChildAt(1).performClick();
		assertEquals(301, follow(DetailActivity.class).getIntent().getIntExtra("contentId", 0));
	}
}
