package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubserver.Data;

/**
 * The detail jobs on PublicDetailActivity. The viewers' back button (onHome) is the only start of this screen: it is
 * opened from there, on the paged viewer the side menu's 이어보기 opens (see detailFromViewer).
 */
public class PublicDetailActivityTest extends DetailTestBase {

	/** 이어보기 opens the last read episode; buying takes the price; coins spent elsewhere are refused by the server. */
	@Test
	public void publicDetailContinuesAndBuys() {
		home();
		ActivityController<PublicDetailActivity> c = detailFromViewer(PublicViewActivity.class, PublicDetailActivity.class, "user@example.com", 401, 4);
		PublicDetailActivity d = c.get();
		click(d, R.id.button_continue);
		read(c, PublicViewActivity.class, 401, 1);

		tapEpisode(d, 3);
		ok("3코인을 차감합니다.");
		read(c, PublicViewActivity.class, 401, 3);
		Data.User u = user("user@example.com");
		assertNotNull(u.owned(401, 3));
		assertEquals(27, u.eventCoin);
		u.coin = 0;
		u.eventCoin = 0;
		tapEpisode(d, 2);
		ok("3코인을 차감합니다.");
		ok("코인이 부족합니다.");
		assertNull(u.owned(401, 2));
	}

	/** On the paged detail screen the server asks for the birthday of a rated episode; entered inline, the purchase goes on. */
	@Test
	public void birthdayEnteredInlineLetsARatedEpisodeBeBought() {
		Data.User u = user("reader@example.com");
		u.birthday = "1990-01-05";		// on record at the log-in, lost since
		home();
		ActivityController<PublicDetailActivity> c = detailFromViewer(PublicViewActivity.class, PublicDetailActivity.class, "reader@example.com", 402, 4);
		u.birthday = null;
		tapEpisode(c.get(), 3);
		ok("2코인을 차감합니다.");
		waitUntil("birthday popup", () -> texts(c.get()).contains("생년월일 입력"));
		enterBirthday(c.get());
		ok("변경이 불가하오니");
		ok("인증이 완료되었습니다.");
		read(c, PublicViewActivity.class, 402, 3);
		assertEquals("1990-01-05", u.birthday);
		assertNotNull(u.owned(402, 3));
	}
}
