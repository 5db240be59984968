/*
 * Downloads one image off the UI thread for a PagerImageView inside a ViewPager. It decodes the
 * image scaled below the texture limit, or below MAX_IMAGE_SIZE in width, then sizes the view to
 * the given width while keeping the aspect ratio. Images that would be taller than the pager are
 * shrunk to the pager's height, and the final size is stored in the view's default_width and
 * default_height. The bitmap is recycled when the view is already gone.
 */
package com.d2.d2comicslite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloadImageTask2 extends AsyncTask<String, Void, Bitmap> {

    private WeakReference viewPagerReference;
    private WeakReference pagerImageViewReference;
    /**
     * Width limit for images that already fit the texture limit; it is shared by all instances.
     */
    static int MAX_IMAGE_SIZE = 1080;
    int MAX_TEXTURE_SIZE = 4096;
    /**
     * Target display width; by default it equals MAX_IMAGE_SIZE.
     */
    int _width = 1080;
    boolean lock = false;
    
	public DownloadImageTask2(PagerImageView imageView, ViewPager viewPager, int width) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
		pagerImageViewReference = new WeakReference(imageView);
		viewPagerReference = new WeakReference(viewPager);
		MAX_TEXTURE_SIZE = DownloadManager.MAX_TEXTURE_SIZE;
		_width = width;
	}
	
	public DownloadImageTask2(PagerImageView imageView, ViewPager viewPager, int width, boolean lock) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
		pagerImageViewReference = new WeakReference(imageView);
		viewPagerReference = new WeakReference(viewPager);
		MAX_TEXTURE_SIZE = DownloadManager.MAX_TEXTURE_SIZE;
		_width = width;
		this.lock = lock;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		String urldisplay = urls[0];
		Bitmap mIcon11 = null;
		PagerImageView pagerImageView = (PagerImageView)pagerImageViewReference.get();
		
		try {
			// No download happens when the view has already been collected.
			if( pagerImageView == null )
				return null;
			
			URL url = new URL(urldisplay);
			byte [] datas = D2Util.getImageDataFromUrl(url);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(datas, 0, datas.length, options);
			
			int inSampleSize = 1;
			String [] bits = urldisplay.split("/");
			String lastOne = bits[bits.length - 1];
			D2Util.debug("download " + lastOne + " - width:" + options.outWidth + " / height:" + options.outHeight);
			// Oversized images are halved until both sides fit the texture limit; otherwise,
			// images wider than MAX_IMAGE_SIZE are sampled down by width.
			if( options.outHeight > MAX_TEXTURE_SIZE || options.outWidth > MAX_TEXTURE_SIZE ) {
				while( (Math.max(options.outHeight,  options.outWidth) + inSampleSize - 1) / inSampleSize > MAX_TEXTURE_SIZE )
					inSampleSize *= 2;
			} else if( options.outWidth > MAX_IMAGE_SIZE ) {
				// Integer division plus one: a width of 2000 gives 2000 / 1080 = 1, plus 1 = 2. A
				// width of exactly 1080 is not above the limit, so it keeps 1.
				inSampleSize = (int)(options.outWidth / MAX_IMAGE_SIZE) + 1;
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
			PagerImageView pagerImageView = (PagerImageView)pagerImageViewReference.get();
			ViewPager viewPager = (ViewPager)viewPagerReference.get();
			if( pagerImageView != null ) {
				D2Util.debug("DownloadImageTask2 download 완료!");
				int render_width = _width;
				float src_width = result.getWidth();
				float src_height = result.getHeight();
				float ratio = src_height / src_width;
				// For example, a width of 1080 and a 1000x3000 image give a height of 3240.
				int render_height = (int)(_width * ratio);
				
				// fit into the pager height when the image is too tall
				if( render_height > viewPager.getHeight() && viewPager.getHeight() > 0 ) {
					render_height = viewPager.getHeight();
					ratio = src_width / src_height;
					render_width = (int)(render_height * ratio);
				}
				
				pagerImageView.default_width = render_width;
				pagerImageView.default_height = render_height;
				
				D2Util.debug("src width:" + src_width + "/height:" + src_height + "---resize=> width:" + render_width + "/height:" + render_height);
				pagerImageView.setLayoutParams(new RelativeLayout.LayoutParams(render_width, render_height));
				pagerImageView.setImageBitmap(result);
			} else {
				// Frees the pixels at once, since no view will display them.
				result.recycle();
			}
		}
	}
}
