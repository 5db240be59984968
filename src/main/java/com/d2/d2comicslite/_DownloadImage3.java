/*
 * Loads one image for an ImageView like the tag-based loaders, but decodes it at twice the tag's
 * size and also sets the view's layout height from the image's shape. For portrait images it
 * computes the height that keeps the aspect ratio at the stored screen width; other shapes keep
 * the stored screen height. The worker records the shape in image_size_set and the height in
 * screenHeight. The Runnable posted to the Handler's thread then applies them, together with the
 * bitmap, a fade-in and the tag update. Constructors interrupt the view's previous loader and
 * register this one; the shared semaphore caps concurrent loaders, and a view reassigned to
 * another URL drops the result.
 */
package com.d2.d2comicslite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.Semaphore;

public class _DownloadImage3 extends Thread{
	int req_width;
	int req_height;
	final String url;
	/**
	 * screenWidth is used to scale portrait heights; screenHeight is overwritten for portrait
	 * images and becomes the layout height applied to the view.
	 */
	int screenWidth;
	int screenHeight;
	final private WeakReference<ImageView> imageViewReference;
	Bitmap bitmap=null;
	boolean do_save=false;
	boolean _use_diskcache;
	Handler handler;
	Semaphore semaphore;
	/**
	 * 0 is landscape, 1 is portrait and 2 is square; the field's default of 0 also covers a cache
	 * hit whose bitmap is not portrait.
	 */
	int image_size_set;
	
	public _DownloadImage3(final Semaphore semaphore,final Handler h,final String str,final ImageView imageView, int screenWidth, int screenHeight,final boolean use_diskcache) {
		
		this.semaphore=semaphore;
		this.screenWidth=screenWidth;
		this.screenHeight=screenHeight;
		handler=h;
		url=str;
		imageViewReference = new WeakReference<ImageView>(imageView);
		bitmap=null;
		do_save=false;
		this._use_diskcache=use_diskcache;
		
		ImageViewTag _tag=(ImageViewTag)imageView.getTag();
		if(_tag!=null){
			// Decodes at double the tag size, e.g. a 300x400 tag asks for 600x800.
			req_width=_tag.width*2;
			req_height=_tag.height*2;
			// stop the download previously started for this view
			Thread thread=_tag.getThread();
			if(thread!=null)thread.interrupt();
			_tag.setThread(this);
		}
	}
	
	/**
	 * With this constructor screenWidth and screenHeight are the display's size.
	 */
	public _DownloadImage3(final Semaphore semaphore,final Handler h,final String str,final ImageView imageView,final boolean use_diskcache) {
		
		this.semaphore=semaphore;
		// Display metrics are read once here, so later changes to the display do not update these
		// values.
		this.screenWidth=imageView.getResources().getDisplayMetrics().widthPixels;
		this.screenHeight=imageView.getResources().getDisplayMetrics().heightPixels;
		
		handler=h;
		url=str;
		imageViewReference = new WeakReference<ImageView>(imageView);
		bitmap=null;
		do_save=false;
		this._use_diskcache=use_diskcache;
		
		ImageViewTag _tag=(ImageViewTag)imageView.getTag();
		if(_tag!=null){
			req_width=_tag.width*2;
			req_height=_tag.height*2;
			// stop the download previously started for this view
			Thread thread=_tag.getThread();
			if(thread!=null)thread.interrupt();
			_tag.setThread(this);
		}
	}

	@Override
	public void run() {
		// Tracks whether a permit was taken, so finally never releases one this thread did not
		// acquire.
		boolean acquired=false;
		try {
			semaphore.acquire();
			acquired=true;
				try {
					byte[] datas=null;

					final ImageCache imageCache=DownloadManager.getImageCache();
					// A cache hit skips the bounds pass, so the shape is taken from the cached bitmap.
					if(_use_diskcache && imageCache!=null)bitmap=	imageCache.getBitmapFromDiskCache(url,req_width,req_height);
					if(bitmap!=null && bitmap.getWidth()<bitmap.getHeight()){
						image_size_set=1;
						screenHeight = (int) ((float)screenWidth/(float)bitmap.getWidth() * bitmap.getHeight());
					}
					if(bitmap==null) {
						datas=D2Util.getImageDataFromUrl(new URL(url));
						BitmapFactory.Options options=new BitmapFactory.Options();;
						options.inJustDecodeBounds=true;
						BitmapFactory.decodeByteArray(datas,0,datas.length,options);
						
						D2Util.debug("download3 "+url+" - width:"+options.outWidth+" / height:"+options.outHeight);
						
						// landscape, portrait or square; portrait images get a height scaled to the screen width
						if(options.outWidth>options.outHeight){
							image_size_set=0;
						}
						else if(options.outWidth<options.outHeight){
							image_size_set=1;
							// Example: screenWidth 1080 and an 800x1200 image give 1080/800*1200 =
							// 1620. Float division keeps the ratio; integer division 1080/800
							// would give 1 and a height of 1200.
							screenHeight = (int) ((float)screenWidth/(float)options.outWidth * options.outHeight);
						}
						else{
							// Square images keep the stored screen height, as landscape ones do.
							image_size_set=2;
						}
						
						
						options.inJustDecodeBounds=false;
						// The requested size, not screenHeight, drives downsampling; screenHeight
						// only sizes the view.
						options.inSampleSize=D2Util.calculateInSampleSize(options, req_width,req_height,DownloadManager.MAX_TEXTURE_SIZE);
						D2Util.debug("===DownloadImage3 decodeStream ("+req_width+"X"+req_height+")inSampleSize:"+options.inSampleSize);

						bitmap=BitmapFactory.decodeByteArray(datas,0,datas.length,options);
						
						if(_use_diskcache)do_save=true;
					}
					// the view has been reassigned to another url meanwhile
					final ImageView imageView = imageViewReference.get();
					if (imageView!=null) {
						ImageViewTag _tag=(ImageViewTag)imageView.getTag();
							// If the tag now names another URL, the bitmap is recycled and nothing
							// is posted or cached.
							if(_tag!=null && !_tag.getLoadUrl().equals(url)){
								bitmap.recycle();
								bitmap=null;
								return;
							}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							ImageView imageView = imageViewReference.get();
							if (imageView!=null) {
								ImageViewTag _tag=(ImageViewTag)imageView.getTag();
								if(_tag!=null){
									// Checked again on the Handler's thread, since the view may be
									// reassigned between the post and its execution.
									if(_tag.getLoadUrl().equals(url)){
										imageView.clearAnimation();
										Drawable previousImage=imageView.getDrawable();
												
										// Detaches the old bitmap from the view before recycling
										// it, so the view never draws a recycled bitmap.
										imageView.setImageBitmap(null);
										if (previousImage != null) {
											if (previousImage instanceof BitmapDrawable) {
												Bitmap previousBitmap = ((BitmapDrawable) previousImage).getBitmap();
												if (previousBitmap != null) {
													previousBitmap.recycle();
												}
											}
											previousImage.setCallback(null);
										}
										
										imageView.setVisibility(View.VISIBLE);
										imageView.setAlpha(0.0F);
										
										imageView.setImageBitmap(bitmap);
										
										// Every branch applies the same screenHeight, and the
										// layout width is left unchanged.
										if(image_size_set==0){
											imageView.getLayoutParams().height = screenHeight;
											D2Util.debug("가로1"+screenWidth);
											D2Util.debug("세로1"+screenHeight);
										}else if(image_size_set==1){
											imageView.getLayoutParams().height = screenHeight;
											D2Util.debug("가로1"+screenWidth);
											D2Util.debug("세로1"+screenHeight);
										}else if(image_size_set==2){
											imageView.getLayoutParams().height = screenHeight;
										}
										// Needed so the changed layout height takes effect.
										imageView.requestLayout();
											
										ImageViewTag tag=(ImageViewTag)imageView.getTag();
										if(tag!=null){
											tag.setCurrentUrl(url);
											// Clearing the thread leaves nothing for the next
											// loader of this view to interrupt.
											tag.setThread(null);
										}
	
										// fade in
										Animation ani = new AlphaAnimation(0.0f, 1.0F);
										ani.setDuration(200);
										ani.setAnimationListener(new Animation.AnimationListener() {
			
											@Override
											public void onAnimationStart(Animation arg0) {
											}
			
											@Override
											public void onAnimationEnd(Animation arg0) {
												// Restores the alpha that was set to 0 before the
												// fade, so the view stays visible.
												imageView.setAlpha(1.0F);
											}
			
											@Override
											public void onAnimationRepeat(Animation arg0) {
											}
										});
										
					                   
										imageView.startAnimation(ani);
									}
									else{
										// The view moved to another URL after the post, so the
										// bitmap is recycled instead of shown.
										if(bitmap!=null){
											bitmap.recycle();
											bitmap=null;
										}
									}
								}
							}
						}
					});
					
					if(do_save && imageCache!=null){
						// Caches the downloaded bytes only when the image came from the network.
						imageCache.addBitmapToCache(url, datas);
					}

				} catch (Exception e) {
					// Failures are logged and the image is not shown; the permit is still released
					// in finally.
					D2Util.debug("DownloadImage3 Exception:"+e.getMessage());
				}
			//被打断
		} catch (InterruptedException e) {
			// Reached only while waiting for a permit, so acquired is false and nothing is
			// released.
			if(bitmap!=null){
				bitmap.recycle();
				bitmap=null;
			}
		}
		finally{
			if(acquired)semaphore.release();
		}
	}
}
