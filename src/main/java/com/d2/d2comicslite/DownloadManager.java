/*
 * Static entry points that start image downloads into ImageViews, plus a process-wide image cache
 * set up once through the application object. doDownload, doDownload2 and doDownload3 each start a
 * new helper thread per call, while doDownload4 submits its helper to a fixed pool of six threads.
 * Every helper receives the same four-permit semaphore. initDiskCache must run before
 * getImageCache can return anything but null.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class DownloadManager {

	// Max 10MB for discache
	private static final long DISK_CACHE_SIZE = 1024*1024 * 10;  
	private static final String DISK_CACHE_SUBDIR = "thumbnails";
	
	private DiskLruCache mDiskLruCache;
	private final Object mDiskCacheLock = new Object();
	private boolean mDiskCacheStarting = true;
	
	/**
	 * Static and shared by all callers; stays null until initDiskCache gets a non-null result from
	 * the application, and getImageCache only logs while it is null.
	 */
	private static ImageCache imageCache = null;

	// Only four downloads at a time can be processed.
    static final int numberOfPermits = 4;
    /**
     * Fair mode hands permits to waiting threads in arrival order.
     */
    public static Semaphore semaphore = new Semaphore(numberOfPermits, true);
    /**
     * Six pool threads serve only doDownload4.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(6);
 
    // Maximum texture size of image
    public static int MAX_TEXTURE_SIZE = 4096;
    
	public static void doDownload(Handler h, String url, ImageView imageView, boolean use_diskcache) {
		new _DownloadImage(semaphore, h, url, imageView, use_diskcache).start();
	}
	public static void doDownload2(Handler h, String url, ImageView imageView, int reqWidth, int reqHeight, boolean use_diskcache) {
		new _DownloadImage2(semaphore, h, url, imageView, reqWidth, reqHeight, use_diskcache).start();
	}
	public static void doDownload3(Handler h, String url, ImageView imageView, int reqWidth, int reqHeight, boolean use_diskcache) {
		new _DownloadImage3(semaphore, h, url, imageView, reqWidth, reqHeight, use_diskcache).start();
	}
	public static void doDownload4(Handler h, String url, ImageView imageView, boolean use_diskcache) {
		_DownloadImage4 t = new _DownloadImage4(semaphore, h, url, imageView, use_diskcache); 
		executorService.submit(t);
	}
	
	public static ImageCache getImageCache() {
		if(imageCache==null) {
			D2Util.debug("ImageCache null==================================================");
		}
		return imageCache;
	}
	
	public static void initDiskCache(Context context) {
		// If the application returns null, the next call tries again.
		if(imageCache==null) {
			imageCache = ((D2App)context.getApplicationContext()).initDiskCache(context);
		}
	}
	
}
