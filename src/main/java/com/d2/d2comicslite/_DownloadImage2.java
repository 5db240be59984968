/*
 * Fetches one image from the disk cache or the network, decodes it for a size the caller supplies,
 * and posts it straight to an ImageView through the Handler. Unlike the tag-based loaders, it
 * neither registers itself on the view nor checks whether the view was reassigned, and it shows
 * the bitmap without a fade. The shared semaphore bounds concurrent work. Its permit is released
 * in the inner finally, which is reached only after acquire succeeds.
 */
package com.d2.d2comicslite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.Semaphore;

public class _DownloadImage2 extends Thread{
	int _reqWidth;
	int _reqHeight;
	final String url;
	final private WeakReference<ImageView> imageViewReference;
	Bitmap bitmap=null;
	boolean do_save=false;
	boolean _use_diskcache;
	Handler handler;
	Semaphore semaphore;
	public _DownloadImage2(final Semaphore semaphore,final Handler h,final String str,final ImageView imageView,int _reqWidth,int _reqHeight,final boolean use_diskcache) {
		this.semaphore=semaphore;
		handler=h;
		url=str;
		this._reqWidth=_reqWidth;
		this._reqHeight=_reqHeight;
		imageViewReference = new WeakReference<ImageView>(imageView);
		bitmap=null;
		do_save=false;
		this._use_diskcache=use_diskcache;
	}

	@Override
	public void run() {
		try {
			semaphore.acquire();
				try {
					byte[] datas=null;
					final ImageCache imageCache=DownloadManager.getImageCache();
					// A cache hit leaves bitmap non-null, which skips both the download and the
					// write-back below.
					if(_use_diskcache && imageCache!=null)bitmap=	imageCache.getBitmapFromDiskCache(url,_reqWidth,_reqHeight);
					if(bitmap==null) {
						datas=D2Util.getImageDataFromUrl(new URL(url));
						
						BitmapFactory.Options options=new BitmapFactory.Options();
						options.inJustDecodeBounds=true;
						BitmapFactory.decodeByteArray(datas,0,datas.length,options);
						
						String[] bits=url.split("/");
						String s=bits[bits.length-1];
						D2Util.debug("download2 "+url+" - width:"+options.outWidth+" / height:"+options.outHeight);
						options.inJustDecodeBounds=false;
						// The decode target comes from the constructor arguments rather than from
						// a view tag.
						options.inSampleSize=D2Util.calculateInSampleSize(options, _reqWidth,_reqHeight,DownloadManager.MAX_TEXTURE_SIZE);
						D2Util.debug("===DownloadImage2 decodeStream ("+_reqWidth+"X"+_reqHeight+")inSampleSize:"+options.inSampleSize);
						bitmap=BitmapFactory.decodeByteArray(datas,0,datas.length,options);
	
						if(_use_diskcache)do_save=true;
					}
				
					handler.post(new Runnable() {
						@Override
						public void run() {
							final ImageView imageView = imageViewReference.get();
							if (imageView!=null) {
								// The bitmap is shown regardless of what the view now displays;
								// the weak reference only avoids touching a collected view.
								imageView.setImageBitmap(bitmap);
							}
						}
					});
					
					if(do_save && imageCache!=null){
						imageCache.addBitmapToCache(url, datas);
					}

				} catch (IOException e) {
					D2Util.debug("DownloadImage IOException:"+e.getMessage());
				}
				finally{
					semaphore.release();
				}
			//被打断
		} catch (InterruptedException e) {
			// An interrupt while waiting for a permit is only logged; no permit was taken, so none
			// is released.
			D2Util.debug("===================DownloadImage InterruptedException==================");
		}
	}
}
