package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 다운로드한 이미지 원본 데이터를 디스크에 저장하고, 요청한 크기에 맞게 줄여서 읽어 준다.
 * 키는 이미지 url 이며 파일 이름으로는 url 의 MD5 값을 쓴다.
 */
public class ImageCache {

	// Max 10MB for discache
	private static final long DISK_CACHE_SIZE = 1024*1024 * 10;
	private static final int APP_VERSION = 1;
	private static final int DISK_CACHE_INDEX = 0;

	private DiskLruCache mDiskLruCache;

	/**
	 * 캐시를 만들 때 쓰는 값: 캐시 디렉토리(앱 캐시 디렉토리 아래 dir)
	 */
	public static class ImageCacheParams {
		public File diskCacheDir;

		public ImageCacheParams(Context context, String dir) {
			diskCacheDir = new File(context.getCacheDir(), dir);
		}
	}

	public ImageCache(ImageCacheParams cacheParams) {
		try {
			mDiskLruCache = DiskLruCache.open(cacheParams.diskCacheDir, APP_VERSION, 1, DISK_CACHE_SIZE);
		} catch (IOException e) {
			D2Util.debug("ImageCache open IOException:" + e.getMessage());
		}
	}

	/**
	 * 디스크 캐시에서 이미지를 읽어 width, height 에 맞게 줄인 Bitmap 을 돌려준다. 없으면 null.
	 */
	public Bitmap getBitmapFromDiskCache(String key, int width, int height) {
		if (mDiskLruCache == null)
			return null;

		byte[] datas = null;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskLruCache.get(hashKeyForDisk(key));
			if (snapshot == null)
				return null;

			InputStream in = snapshot.getInputStream(DISK_CACHE_INDEX);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			datas = out.toByteArray();
		} catch (IOException e) {
			D2Util.debug("ImageCache get IOException:" + e.getMessage());
			return null;
		} finally {
			if (snapshot != null)
				snapshot.close();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(datas, 0, datas.length, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = D2Util.calculateInSampleSize(options, width, height, DownloadManager.MAX_TEXTURE_SIZE);
		return BitmapFactory.decodeByteArray(datas, 0, datas.length, options);
	}

	/**
	 * 다운로드한 이미지 원본 데이터를 디스크 캐시에 저장한다.
	 */
	public void addBitmapToCache(String key, byte[] data) {
		if (mDiskLruCache == null || data == null)
			return;

		DiskLruCache.Editor editor = null;
		try {
			editor = mDiskLruCache.edit(hashKeyForDisk(key));
			// 같은 키를 다른 스레드가 쓰고 있는 중
			if (editor == null)
				return;

			OutputStream out = editor.newOutputStream(DISK_CACHE_INDEX);
			out.write(data);
			out.close();
			editor.commit();
			mDiskLruCache.flush();
		} catch (IOException e) {
			D2Util.debug("ImageCache add IOException:" + e.getMessage());
			try {
				if (editor != null)
					editor.abort();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * url 은 DiskLruCache 의 키([a-z0-9_-])로 쓸 수 없으므로 MD5 16진수 문자열로 바꾼다.
	 */
	static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
