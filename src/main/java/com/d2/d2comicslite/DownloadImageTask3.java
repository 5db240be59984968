/*
 * Downloads one image off the UI thread and decodes it, halving the size until neither side is
 * larger than the texture limit. On the UI thread, the first image sizes the manager's ImageView
 * to the image's aspect ratio, and then the image is shown. After showing it, the task posts the
 * caller's runnable on the given handler, so the caller can chain its next step after each image
 * appears. When the download is skipped or fails, the runnable is not posted.
 */
package com.d2.d2comicslite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloadImageTask3 extends AsyncTask<String, Void, Bitmap> {

    private WeakReference imageManagerReference;
    /**
     * Default limit, used unless DownloadManager provides a positive value.
     */
    int MAX_TEXTURE_SIZE = 4096;
    Runnable runnable;
    Handler handler;
    
	public DownloadImageTask3(WebToonViewActivity.ImageManager imageManager, Runnable runnable, Handler handler) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
		imageManagerReference = new WeakReference(imageManager);
		this.handler = handler;
		this.runnable = runnable;
		if( DownloadManager.MAX_TEXTURE_SIZE > 0 )
			MAX_TEXTURE_SIZE = DownloadManager.MAX_TEXTURE_SIZE;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		String urldisplay = urls[0];
		Bitmap mIcon11 = null;
		
		try {
			WebToonViewActivity.ImageManager imageManager = (WebToonViewActivity.ImageManager)imageManagerReference.get();
			// Skips the work when the manager is gone or its called flag is false; in that case
			// the runnable is not posted either.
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
				while( (Math.max(options.outHeight,  options.outWidth) + inSampleSize - 1) / inSampleSize > MAX_TEXTURE_SIZE )
					inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			D2Util.debug("decodeStream inSampleSize:" + inSampleSize);
			mIcon11 = BitmapFactory.decodeByteArray(datas, 0, datas.length, options);
			
		} catch (IOException e) {
			D2Util.debug("DownloadImageTask2 IOException:" + e.getMessage());
		}
		
		return mIcon11;
	}

	protected void onPostExecute(Bitmap result) {
		if( result != null ) {
			WebToonViewActivity.ImageManager imageManager = (WebToonViewActivity.ImageManager)imageManagerReference.get();
			if( imageManager != null ) {
				ImageView imageView = imageManager.imageView;
				
				// A ratio of 0 marks an image that has not been sized yet, so only the first image
				// sets the height. A later image keeps the view's existing layout.
				if( imageManager.ratio == 0.0f ) {
					int render_width = imageView.getWidth();
					float src_width = result.getWidth();
					float src_height = result.getHeight();
					int render_height = (int)(render_width * (src_height / src_width));
					
					imageManager.ratio = src_height / src_width;
					imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, render_height));
				}
				imageView.setImageBitmap(result);
				// The runnable is posted only after the bitmap is set, so code it runs sees the
				// image already in place.
				handler.post(runnable);
			}
		}
	}
}
