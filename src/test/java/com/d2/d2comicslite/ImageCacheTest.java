/*
 * Opens the main screen's grid tab and waits until the first thumbnail's URL is in the disk cache.
 * It then downloads the same URL directly and compares that bitmap with what the cache returns at
 * three requested sizes. Finally it checks that a URL which was never loaded is absent.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The image cache as the app's image loading fills it: what a list downloaded is kept as
 * the served bytes and read back decoded to the asked size.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest extends BrowseJobTest {

	@Test
	public void aDownloadedThumbnailIsKeptAndReadBackScaledToTheAskedSize() throws Exception {
		MainActivity main = toMain();
		click(main, R.id.m2);
		ViewGroup grid = main.findViewById(R.id.gridView);
		// Waits until the first cell exists and its tag names a URL starting with http, because
		// the test later downloads that same URL directly.
		waitUntil("a thumbnail", () -> grid.getChildCount() > 0 && shownUrl(grid).startsWith("http"));
		String url = shownUrl(grid);
		ImageCache cache = DownloadManager.getImageCache();
		// Asking for 0 by 0 only tests that an entry exists; the grid fills the disk cache in the
		// background, so the test polls.
		waitUntil("the cache", () -> cache.getBitmapFromDiskCache(url, 0, 0) != null);

		Bitmap served;
		try (InputStream in = new URL(url).openStream()) {
			served = BitmapFactory.decodeStream(in);
		}
		// decoded by halving while it stays at least as large as asked
		Bitmap full = cache.getBitmapFromDiskCache(url, served.getWidth(), served.getHeight());
		// If the served image is 200 wide, asking for 66 decodes at 100 (100 is still at least 66,
		// but 50 is not). Asking for 40 (the fifth, next line) decodes at 50, a quarter.
		Bitmap half = cache.getBitmapFromDiskCache(url, served.getWidth() / 3, served.getHeight() / 3);
		Bitmap quarter = cache.getBitmapFromDiskCache(url, served.getWidth() / 5, served.getHeight() / 5);
		assertEquals(served.getWidth(), full.getWidth());
		assertEquals(served.getWidth() / 2, half.getWidth());
		assertEquals(served.getHeight() / 2, half.getHeight());
		assertEquals(served.getWidth() / 4, quarter.getWidth());
		// In the half-size bitmap, each pixel stands for the served pixel at twice its
		// coordinates. This holds at the top and down to the bottom row.
		assertEquals(served.getPixel(4, 4), half.getPixel(2, 2));
		assertEquals(served.getPixel(4, served.getHeight() - 2), half.getPixel(2, half.getHeight() - 1));
		// A URL the grid never loaded gets null rather than some other cached image.
		assertNull(cache.getBitmapFromDiskCache(url.replace(".png", "_x.png"), 10, 10));
	}

	private static String shownUrl(ViewGroup grid) {
		ImageView image = grid.getChildAt(0).findViewById(R.id.imageView);
		return ((ImageViewTag) image.getTag()).getCurrentUrl();
	}
}
