/*
 * viewer.js - functions of the novel page viewer (ViewerWebView, page mode of NovelViewActivity).
 *
 * Called by the app:
 *   getDocumentSize()          ViewerWebView, when the page has finished loading
 *   setTextColor(index)        NovelViewActivity.changeTextColor (0 black on white,
 *                              1 black on #c9c2ba, 2 white on black)
 *   setTextSize(size, pad)     NovelViewActivity.changeTextSize, e.g. ("100%", "10px")
 *
 * Answer to the app: getDocumentSize navigates to
 *   callback://doc_scroll_size####<contentWidth>####<contentHeight>####<clientHeight>####<pageWidth>
 * which ViewerWebView turns into the page count (contentWidth / pageWidth) and hands to
 * ViewerWebViewListener.onViewerPageLoadComplete. Taps reach the app as clickbody://0/<x>//<y>
 * from the page's own script.
 */

var VIEWER_COLORS = [
	["#ffffff", "#000000"],
	["#c9c2ba", "#000000"],
	["#000000", "#ffffff"]
];

function getDocumentSize() {
	var doc = document.documentElement;
	var pageWidth = doc.clientWidth;
	var scrollWidth = Math.max(doc.scrollWidth, document.body ? document.body.scrollWidth : 0);
	var pages = Math.max(1, Math.round(scrollWidth / pageWidth));
	var contentWidth = pages * pageWidth;
	var contentHeight = Math.round(Math.max(doc.scrollHeight, document.body ? document.body.scrollHeight : 0));
	var clientHeight = doc.clientHeight;

	window.location = "callback://doc_scroll_size####" + contentWidth + "####" + contentHeight
		+ "####" + clientHeight + "####" + pageWidth;
}

function setTextColor(index) {
	var colors = VIEWER_COLORS[index];
	if (!colors) return;
	var doc = document.documentElement;
	doc.style.background = colors[0];
	doc.style.color = colors[1];
}

function setTextSize(size, pad) {
	document.documentElement.style.fontSize = size;
	if (document.body) document.body.style.padding = pad;
}
