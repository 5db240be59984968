/*
 * Holds per-view state: the URL being shown, the URL to load, a size, a position and a worker
 * thread. thread and loadUrl are read and written under this object's lock, while currentUrl is
 * not.
 */
package com.d2.d2comicslite;

public class ImageViewTag {
	/**
	 * Both URLs start as the same "no_image" literal.
	 */
	private String currentUrl = "no_image";
	private String loadUrl = "no_image";
	public int width = 0;
	public int height  = 0;
	public int position = 0;
	private Thread thread = null;
	
	public Thread getThread() {
		synchronized( this ) {
			return thread;
		}
	}
	
	public void setThread(Thread t) {
		synchronized( this ) {
			thread = t;
		}
	}
	
	public String getCurrentUrl() {
		return currentUrl;
	}
	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}
	public String getLoadUrl() {
		synchronized( this ) {
			return loadUrl;
		}
	}
	public void setLoadUrl(String loadUrl) {
		synchronized( this ) {
			this.loadUrl = loadUrl;
		}
	}
	
	
}
