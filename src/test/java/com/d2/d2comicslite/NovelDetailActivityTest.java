package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubserver.Data;

/**
 * The detail jobs on NovelDetailActivity. Nothing in the app calls the viewers' onHome, the only start of this
 * screen: it is opened from there, on the novel viewer the side menu's 이어보기 opens (see detailFromViewer).
 */
public class NovelDetailActivityTest extends DetailTestBase {

	/** The list and its sort, the trailer, Kakao Story, buying with coins and the server's refusal of a 19 episode to a teen. */
	@Test
	public void novelDetailListsSharesAndBuys() {
		home();
		ActivityController<NovelDetailActivity> c = detailFromViewer(NovelViewActivity.class, NovelDetailActivity.class, "teen@example.com", 302, 3);
		NovelDetailActivity d = c.get();
		assertEquals(List.of(3, 2, 1), nos(d));
		click(d, R.id.button_sort);
		assertEquals(List.of(1, 2, 3), nos(d));

		click(d, R.id.youtube);
		assertEquals("http://www.youtube.example/watch?v=blacktower", started().getDataString());
		waitUntil("cover image", () -> ((ImageView) d.findViewById(R.id.imageMain)).getDrawable() instanceof BitmapDrawable);
		click(d, R.id.share);
		click(d, R.id.kakaostory);
		ok("포스트를 완료하였습니다.");

		tapEpisode(d, 2);
		ok("1코인을 차감합니다.");
		read(c, NovelViewActivity.class, 302, 2);
		Data.User u = user("teen@example.com");
		assertEquals(49, u.coin);
		assertNotNull(u.owned(302, 2));
		assertEquals(49, ((D2App) app).getCoin());
		tapEpisode(d, 3);
		ok("2코인을 차감합니다.");
		ok("해당 컨텐츠는 만 15세 이상만 이용가능합니다.");
		assertNull(u.owned(302, 3));
		assertEquals(49, u.coin);
	}
}
