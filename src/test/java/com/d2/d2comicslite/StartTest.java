package com.d2.d2comicslite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, and the README's start command: SplashActivity from the launcher, walking on by
 * itself as a new user sees it (first run: the guide; a second start: the cover popup), to the main
 * screen with the home tab. Each screen reached is saved as target/screens/NN-Name.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTest {
	private int shot;

	@Test
	public void firstRunShowsGuideThenHomeWithServerTitles_secondStartShowsCoverPopup() throws Exception {
		save(launch());
		FirstGuideActivity guide = follow(FirstGuideActivity.class);
		save(guide);
		click(guide, R.id.btn_start);
		MainActivity main = follow(MainActivity.class);
		waitUntil("home titles", () -> showsServerTitles(main));
		Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
		assertTrue(home instanceof HomeFragment);
		assertFalse(((D2App) app).bannerItems.isEmpty());
		save(main);

		// the app is started again from the launcher: no guide now, the cover popup leads to home
		main.finish();
		save(launch());
		PopupActivity popup = follow(PopupActivity.class);
		save(popup);
		click(popup, R.id.button_close);
		MainActivity again = follow(MainActivity.class);
		waitUntil("home titles", () -> showsServerTitles(again));
		save(again);
	}

	private boolean showsServerTitles(Activity a) {
		List<String> shown = texts(a);
		return backend.data.comics.stream().anyMatch(c -> shown.contains(c.title));
	}

	private void save(Activity a) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File out = new File("target/screens/" + String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
		out.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(out)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		List<String> shown = texts(a);
		System.out.println("reached " + a.getClass().getSimpleName() + " -> " + out + " " + shown.subList(0, Math.min(8, shown.size())));
	}
}
