/*
 * Callbacks that ViewerWebView uses to report load completion, taps, page moves and reaching the
 * first or last page. The view only reads the result of onViewerPageLoadComplete and of the paging
 * callbacks when they are called.
 */
package com.d2.d2comicslite;

import android.graphics.Bitmap;

public interface ViewerWebViewListener {
	public void onViewerPageLoadComplete(ViewerWebView view, int totalPage, int clientHeight);
	public void onViewerPageCaptureComplete(int page, Bitmap bitmap);
	public void onViewerTapScreen(ViewerWebView view, int page, int totalPage);
	public void onlyPagingTabScreen(ViewerWebView view, int page ,int totalPage);
	public void onViewerSwipeScreen(ViewerWebView view, boolean onlyPaging);
	public void showImagePopup(ViewerWebView view,String identifier);
	public boolean isFirstPage();
	public boolean isEndPage();
	public boolean isSideOffset(ViewerWebView view);
}
