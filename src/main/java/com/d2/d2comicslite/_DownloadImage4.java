/*
 * Loads one image for an ImageView on a background thread and shows it through the Handler with a
 * 200 ms fade-in. When disk caching is enabled it tries the cache first; otherwise it downloads
 * the image and decodes it at a reduced size. The constructor takes the requested size from the
 * view's ImageViewTag, interrupts the loader previously registered there and puts itself in its
 * place. run holds a permit from the shared semaphore while working. It compares the tag's load
 * URL with this url both before posting and on the Handler's thread, dropping the bitmap if the
 * view has moved to another URL. Downloaded bytes are written to the disk cache afterwards.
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

public class _DownloadImage4 extends Thread{
	/**
	 * Both stay 0 when the view carries no tag; they are passed to both the cache lookup and the
	 * sample-size calculation.
	 */
	int req_width;
	int req_height;
	final String url;
	final private WeakReference<ImageView> imageViewReference;
	Bitmap bitmap=null;
	boolean do_save=false;
	boolean _use_diskcache;
	Handler handler;
	Semaphore semaphore;
	public _DownloadImage4(final Semaphore semaphore,final Handler h,final String str,final ImageView imageView,final boolean use_diskcache) {
		this.semaphore=semaphore;
		handler=h;
		url=str;
		imageViewReference = new WeakReference<ImageView>(imageView);
		bitmap=null;
		do_save=false;
		this._use_diskcache=use_diskcache;
		
		ImageViewTag _tag=(ImageViewTag)imageView.getTag();
		if(_tag!=null){
			req_width=_tag.width;
			req_height=_tag.height;
			// stop the download previously started for this view
			Thread thread=_tag.getThread();
			if(thread!=null)thread.interrupt();
			// Registering here lets a later request for the same view interrupt this thread.
			_tag.setThread(this);
		}
	}

	@Override
	public void run() {
		// Set just after acquire, so finally releases a permit only if one was taken.
		boolean acquired=false;
		try {
			semaphore.acquire();
			acquired=true;
				try {
					byte[] datas=null;
					final ImageCache imageCache=DownloadManager.getImageCache();
					// The cache result goes straight into bitmap; a non-null result means no
					// download and no write-back.
					if(_use_diskcache && imageCache!=null)bitmap=	imageCache.getBitmapFromDiskCache(url, req_width,req_height);
					if(bitmap==null) {
						datas=D2Util.getImageDataFromUrl(new URL(url));
						
						BitmapFactory.Options options=new BitmapFactory.Options();;
						// A bounds-only pass fills outWidth and outHeight without allocating
						// pixels.
						options.inJustDecodeBounds=true;
						BitmapFactory.decodeByteArray(datas,0,datas.length,options);
						
						D2Util.debug("download "+url+" - width:"+options.outWidth+" / height:"+options.outHeight);
						options.inJustDecodeBounds=false;
						// The computed factor shrinks both sides, e.g. inSampleSize 4 turns
						// 4000x2000 into 1000x500.
						options.inSampleSize=D2Util.calculateInSampleSize(options, req_width,req_height,DownloadManager.MAX_TEXTURE_SIZE);
						D2Util.debug("===DownloadImage decodeStream ("+req_width+"X"+req_height+")inSampleSize:"+options.inSampleSize);
						bitmap=BitmapFactory.decodeByteArray(datas,0,datas.length,options);
						
						if(_use_diskcache)do_save=true;
					}
					// the view has been reassigned to another url meanwhile
					final ImageView imageView = imageViewReference.get();
					if (imageView!=null) {
						ImageViewTag _tag=(ImageViewTag)imageView.getTag();
							// Avoids posting work for a view that now wants a different image.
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
									// Checked again because the tag can change between the post
									// and its execution.
									if(_tag.getLoadUrl().equals(url)){
										imageView.clearAnimation();
										Drawable previousImage=imageView.getDrawable();
												
										// Clears the view before recycling its previous bitmap, so
										// it never draws a recycled one.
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
									
										ImageViewTag tag=(ImageViewTag)imageView.getTag();
										if(tag!=null){
											tag.setCurrentUrl(url);
											// No thread remains registered once the image is
											// shown.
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
												// Undoes the setAlpha(0) above once the fade
												// completes.
												imageView.setAlpha(1.0F);
											}
			
											@Override
											public void onAnimationRepeat(Animation arg0) {
											}
										});
										
					                   
										imageView.startAnimation(ani);
									}
									else{
										if(bitmap!=null){
											bitmap.recycle();
											bitmap=null;
										}
									}
								}
							}
						}
					});
					
					// Written on the worker after posting, so it may run while the image is being
					// shown.
					if(do_save && imageCache!=null){
						imageCache.addBitmapToCache(url, datas);
					}

				} catch (Exception e) {
					D2Util.debug("DownloadImage Exception:"+e.getMessage());
				}
			//被打断
		} catch (InterruptedException e) {
			// Only semaphore.acquire() throws this here, so no permit is held and acquired stays
			// false.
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
