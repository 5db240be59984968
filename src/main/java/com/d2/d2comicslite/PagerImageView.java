/*
 * An ImageView that hands its imageUrl to DownloadImageTask2 together with the ViewPager and page
 * number it belongs to, and can release the bitmap it currently shows. Callers set imageUrl before
 * calling loadImage; clean frees the bitmap memory when the page is no longer needed.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PagerImageView extends ImageView{
	public int default_width = 1080, default_height = 1920;
	/**
	 * Set from the last loadImage call that takes a locked flag; the other overload leaves it
	 * unchanged.
	 */
	public boolean lock = false;
	public String imageUrl = null;
	
	public PagerImageView(Context context) {
		super(context);
	}

	public PagerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Does nothing while imageUrl is null, so callers must assign the URL first.
	 */
	public void loadImage(ViewPager pager, int page_number) {
		if (imageUrl!=null) {
			new DownloadImageTask2(this, pager, page_number).execute(imageUrl);
		}
	}
	public void loadImage(ViewPager pager, int page_number, boolean locked) {
		// The flag is stored even when imageUrl is null and no download starts.
		lock = locked;
		if (imageUrl!=null) {
			if (locked) {
				new DownloadImageTask2(this, pager, page_number, locked).execute(imageUrl);
			} else {
				new DownloadImageTask2(this, pager, page_number, locked).execute(imageUrl);
			}
		}
	}
	
	/**
	 * Only a BitmapDrawable is released; any other drawable, or none, is left as it is.
	 */
	public void clean() {
		Drawable drawable = getDrawable();
		if (null != drawable && drawable instanceof BitmapDrawable) {
			 // The view is detached from the drawable before its bitmap is recycled, so the view
			 // never tries to draw a recycled bitmap.
			 this.setImageBitmap(null);
			 Bitmap bmp = ( (BitmapDrawable) drawable ).getBitmap();
			 if (bmp!=null) {
				 bmp.recycle();
			 }
		     
		     D2Util.debug("PagerImageView : bitmap release");
		 }
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	void init() {
		
	}
}
