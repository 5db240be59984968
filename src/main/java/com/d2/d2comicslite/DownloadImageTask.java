/*
 * Downloads one image off the UI thread and decodes it, halving the size until neither side is
 * larger than the texture limit. When lock is set, it also draws a dark gradient over the image.
 * On the UI thread, the first image sizes the manager's ImageView to the image's aspect ratio, and
 * when back_run is set it shifts the ScrollView by the change in height. The manager and the
 * scroll view are held through weak references, so the task does not keep them in memory.
 */
package com.d2.d2comicslite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private WeakReference scrollViewReference;
    private WeakReference imageManagerReference;
    /**
     * Default limit, used unless DownloadManager provides a positive value.
     */
    int MAX_TEXTURE_SIZE = 4096;
    boolean lock = false;
    
	public DownloadImageTask(WebToonViewActivity.ImageManager imageManager, ScrollView scrollView, boolean lock) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
		imageManagerReference = new WeakReference(imageManager);
		scrollViewReference = new WeakReference(scrollView);
		if( DownloadManager.MAX_TEXTURE_SIZE > 0 )
			MAX_TEXTURE_SIZE = DownloadManager.MAX_TEXTURE_SIZE;
		this.lock = lock;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		String urldisplay = urls[0];
		Bitmap mIcon11 = null;
		Bitmap mIcon12 = null;
		try {
			WebToonViewActivity.ImageManager imageManager = (WebToonViewActivity.ImageManager)imageManagerReference.get();
			// Skips the download when the manager is gone or its called flag is false;
			// onPostExecute then receives null and does nothing.
			if( imageManager == null || imageManager.called == false )
				return null;
			
			URL url = new URL(urldisplay);

			byte [] datas = D2Util.getImageDataFromUrl(url);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the width and height without allocating pixels, so the
			// sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(datas, 0, datas.length, options);

			int inSampleSize = 1;
			String [] bits = urldisplay.split("/");
			String lastOne = bits[bits.length - 1];
			D2Util.debug("download " + lastOne + " - width:" + options.outWidth + " / height:" + options.outHeight + "(MAX_TEXTURE_SIZE:" + MAX_TEXTURE_SIZE + ")");
			if( options.outHeight > MAX_TEXTURE_SIZE || options.outWidth > MAX_TEXTURE_SIZE ) {
				// Doubles until the larger side fits, since the decoder uses powers of two. For
				// example, 9000x1000 with a 4096 limit gives 4.
				while( (Math.max(options.outHeight,  options.outWidth) + inSampleSize - 1) / inSampleSize > MAX_TEXTURE_SIZE )
					inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			D2Util.debug("decodeStream inSampleSize:" + inSampleSize);
			mIcon11 = BitmapFactory.decodeByteArray(datas, 0, datas.length, options);
			if( lock && mIcon11 != null ) {
				// draw the image darkened by a vertical gradient
				mIcon12 = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mIcon12);
				Paint paint = new Paint();
				// The first three stops are opaque black, so the top half of the image is fully
				// covered. Below the middle, alpha falls to 194 at three quarters and 181 at the
				// bottom, which lets part of the image show through.
				int [] colors = { Color.argb(255, 0, 0, 0), Color.argb(255, 0, 0, 0), Color.argb(255, 0, 0, 0), Color.argb(194, 0, 0, 0), Color.argb(181, 0, 0, 0) };
				float [] posit = { 0.0f, 0.3f, 0.5f, 0.75f, 1.0f };
				Shader shader = new LinearGradient(0, 0, 0, options.outHeight, colors, posit, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				canvas.drawBitmap(mIcon11, 0, 0, null);
				canvas.drawRect(0, 0, options.outWidth, options.outHeight, paint);
				
			}
			
		} catch (IOException e) {
			D2Util.debug("DownloadImageTask2 IOException:" + e.getMessage());
		}
		
		// With lock, the overlaid bitmap is returned, which stays null if decoding failed;
		// otherwise the plain decode is returned.
		if( lock )
			return mIcon12;
		else
			return mIcon11;
	}

	protected void onPostExecute(Bitmap result) {
		if( result != null ) {
			WebToonViewActivity.ImageManager imageManager = (WebToonViewActivity.ImageManager)imageManagerReference.get();
			if( imageManager != null ) {
				ImageView imageView = imageManager.imageView;
				
				// A ratio of 0 marks an image that has not been sized yet, so the view height is
				// set only once. For example, a view 1080 wide and an 800x2400 image give a ratio
				// of 3 and a height of 3240.
				if( imageManager.ratio == 0.0f ) {
					int render_width = imageView.getWidth();
					float src_width = result.getWidth();
					float src_height = result.getHeight();
					int render_height = (int)(render_width * (src_height / src_width));
					
					imageManager.ratio = src_height / src_width;
					int diff_height = 0;
					int old_height = imageView.getHeight();
					imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, render_height));

					if( imageManager.back_run ) {
						// Scrolling by the growth in height keeps the content below in the same
						// place on screen. For example, a height change from 100 to 3240 scrolls
						// down by 3140.
						diff_height = render_height - old_height;
						ScrollView scrollView = (ScrollView)scrollViewReference.get();
						if( scrollView != null ) {
							scrollView.scrollTo(0, scrollView.getScrollY() + diff_height);
						}
					}
					
				}
				imageView.setImageBitmap(result);
				
			}
		}
	}
}
