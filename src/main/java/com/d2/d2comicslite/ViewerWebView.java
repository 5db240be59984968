package com.d2.d2comicslite;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ViewerWebView extends WebView
{
   /**
    * Looked up by reflection on a hidden framework class. Any failure is swallowed and leaves the
    * field null.
    */
   private static Field sConfigCallback;
   int deviceWidth;
   int deviceHeight;
   float _width=0;
   int _height=0;
   int _totalPage = 0;
   int _currentPage = 0;
   String _identifier="";

   ViewerWebViewListener _listener=null;
   int _scrollType=1;

   private int _totalWidth=0;
   private int _totalHeight=0;
   private int _clientHeight =0;
   private boolean _isUse=false;
   boolean _scrollable=false;
   boolean _isRendering=false;
   private int _page;

   static
   {
      try
      {
         sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
         sConfigCallback.setAccessible(true);
      }
      catch (Exception e) {}
   }

   public ViewerWebView(Context context, AttributeSet attributeset)
   {
      super(context, attributeset);
      init(attributeset);
   }

   public ViewerWebView(Context context, AttributeSet attributeset, int defStyle)
   {
      super(context, attributeset, defStyle);

      init(attributeset);
   }

   public ViewerWebView(Context context, int scrollType)
   {
      super(context);

      init(scrollType);
   }

   /**
    * Passing zero velocity stops flings from moving the content, so page moves happen only through
    * scrollStart.
    */
   @Override
   public void flingScroll(int vx, int vy)
   {
      super.flingScroll(0, 0);
   }


   public void setScrollType(int type)
   {
      _scrollType = type;

      // Type 1 hides both scroll bars and fading edges. Other types keep the vertical ones and
      // hide only the horizontal ones.
      if(_scrollType==1)
      {
         setVerticalFadingEdgeEnabled(false);
         setVerticalScrollBarEnabled(false);
         setHorizontalFadingEdgeEnabled(false);
         setHorizontalScrollBarEnabled(false);
      }
      else
      {
         setHorizontalScrollBarEnabled(false);
         setHorizontalFadingEdgeEnabled(false);
      }
   }

   public void setIdentifier(String identifier)
   {
      _identifier = identifier;
   }

   public void setViewerWebViewListener(ViewerWebViewListener listener)
   {
      _listener = listener;
   }

   void init(int scrollType)
   {


      Log.e("test", "111212");
      getSettings().setDomStorageEnabled(true);
      setWebViewClient(new ViewerWebViewClient());
      setWebChromeClient(new ViewerWebChromeClient());

      // On Lollipop and later, type 1 draws the whole document instead of only the visible part.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP&&scrollType==1) enableSlowWholeDocumentDraw();

      // Settings are skipped in the layout editor, where the view runs without a real WebView
      // backend.
      if(!(this.isInEditMode()))
      {
         getSettings().setAppCacheEnabled(false);
         getSettings().setAppCacheMaxSize(1);
         getSettings().setJavaScriptEnabled(true);
         getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // not use cache


         getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

         setHapticFeedbackEnabled(false);

         setScrollType((scrollType));
      }
   }

   void init(AttributeSet attributeset)
   {
      init(1);
   }

   class ViewerWebViewClient extends WebViewClient
   {
      final ViewerWebView webView=ViewerWebView.this;

      @Override
      public void onPageFinished(WebView view, String url)
      {
         super.onPageFinished(view, url);
         loadUrl("javascript:getDocumentSize()");
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         super.onPageStarted(view, url, favicon);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // Returning true keeps the WebView from navigating to the custom callback and clickbody
         // schemes.
         boolean result=true;
         Log.e("superdroid", "shouldOverrideUrlLoading");
         if(url.startsWith("callback://"))
         {
            // The rest of the URL is split on "####". Index 0 is the command, and the numbers
            // follow at indexes 1 to 4.
            String[] s=url.replaceAll("callback://", "").split("####");
            Log.e("superdroid", "callback://");
            if(s[0].equals("doc_scroll_size"))
            {
               //1 => contentWidth
               //2 => contentHeight
               //3 => contentClientHeight
               //4 => MyDocWidth

               _currentPage = 0;

               deviceWidth = getContext().getResources().getDisplayMetrics().widthPixels;
               // The usable height leaves out the status bar height.
               deviceHeight = getContext().getResources().getDisplayMetrics().heightPixels - getStatusBarHeight();

               _width = Integer.parseInt(s[4]);
               _height = (int) (getContext().getResources().getDisplayMetrics().density * (getContext().getResources().getDisplayMetrics().heightPixels - getStatusBarHeight()));
               _totalWidth = Integer.parseInt(s[1]);
               _totalHeight = Integer.parseInt(s[2]);
               if(s.length > 2) _clientHeight = Integer.parseInt(s[3]);

               D2Util.debug("_totalWidth:" + _totalWidth + "_totalHeight:" + _totalHeight +"_clientHeight:" +_clientHeight  + "_width" + _width);
               // The page count comes from the document's width field and the total content width,
               // with no rounding up.
               _totalPage = calcTotalPage((int)_width, _totalWidth);

               if(_listener != null)
                  _listener.onViewerPageLoadComplete(webView, _totalPage, _clientHeight);
            }
         }
         else
         {
            Log.e("superdroid", "not!callback://");
            if(url.startsWith("clickbody://0/"))
            {
               Log.e("superdroid", "clickbody://");
               // The clickbody payload has the form "x//y", in CSS pixels. Each value is scaled by
               // density into device pixels.
               String[] pos=url.replaceAll("clickbody://0/", "").split("//");
               int page=Integer.parseInt(pos[0]);
               page=(int)(page*this.webView.getContext().getResources().getDisplayMetrics().density);
               int offsetY=Integer.parseInt(pos[1]);
               offsetY=(int)(offsetY*this.webView.getContext().getResources().getDisplayMetrics().density);
               Log.e("superdroid", "pageX:"+page+"pageY:"+offsetY);
               if(_scrollType==1)
               {
                  float widthPixels=this.webView.getContext().getResources().getDisplayMetrics().widthPixels;
                  // For example, at a width of 1080 pixels, a tap at x=2500 maps to 340 within the
                  // current screen.
                  if(page>widthPixels) page=(int)(page%widthPixels);
                  Log.e("superdroid", "widthPixels:"+widthPixels+"page:"+page);
               }

            }
            else
            {
               // Any other URL falls back to the default WebViewClient decision.
               result=super.shouldOverrideUrlLoading(view, url);
            }
         }
         return result;
      }
   }

   class ViewerWebChromeClient extends WebChromeClient
   {
      final ViewerWebView webView=ViewerWebView.this;

      @Override
      public boolean onConsoleMessage(ConsoleMessage message)
      {
         return super.onConsoleMessage(message);
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress)
      {
         super.onProgressChanged(view, newProgress);
      }
   }

   /**
    * Tries width, width+1 and width-1 in turn, and returns the first exact quotient to allow for a
    * one-pixel rounding gap. For example, totalWidth 1080 with width 361 fails twice and then
    * matches 360, giving 3. If none divide exactly, it uses integer division.
    */
   int calcTotalPage(int width, int totalWidth)
   {
      double[] dd={0, 1, -1};
      for(int i=0; i<dd.length; i++)
      {
         double t=(double)totalWidth/((double)width+dd[i]);
         if(t-(int)t==0) return (int)t;
      }
      int result=totalWidth/width;
      return result;

   }

   public int getStatusBarHeight()
   {
      int statusBarHeight=0;
      // Extra-large screens report a status bar height of 0. Other screens look up the system
      // status_bar_height dimension and stay at 0 if it is missing.
      if((getContext().getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE)
      {

      }
      else
      {
         int resourceId=getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
         if(resourceId>0) statusBarHeight=getContext().getResources().getDimensionPixelSize(resourceId);
      }
      return statusBarHeight;
   }
   public void pageChange(int nCurrentPage) {
      D2Util.debug("_totalPage:" + _totalPage + "_width:" + _width + "_totalWidth:" + _totalWidth + "_currentPage" + _currentPage);
      _currentPage = nCurrentPage;
      scrollStart();
   }
   public void pageScroll(int page, int offsetY, boolean onlyScroll)
   {
      D2Util.debug("_totalPage:" + _totalPage + "_width:" + _width + "_totalWidth:" + _totalWidth + "_currentPage" + _currentPage);
      // true moves forward one page and false moves back one. At either end, the listener is told
      // instead of scrolling. The tap callback then runs in every case.
      if(onlyScroll)
      {
   	  if((_totalPage-1)==_currentPage) 
   		  _listener.isEndPage();
   	  else
   	   {
            _currentPage++;
            scrollStart();
   	    
   	   }
      }
      else
      {
             if(_currentPage==0)
             {
      		_listener.isFirstPage();
             }
      	else
      	{
      	    _currentPage--;
      	    scrollStart();
      	}
      }
       _listener.onViewerTapScreen(this, _currentPage, _totalPage);
   }
   
   public void pageSwipeScroll(int swipeValue,int page, boolean onlyScroll)
   {
        
   	  // swipeValue is +1 or -1. At either end, scrollStart re-scrolls to the current page, which
   	  // snaps back a partial swipe, and then the listener is told.
   	  if(onlyScroll)
   	   {
   		   if(((_totalPage-1)==_currentPage)&&(swipeValue==1))
           {
        	   scrollStart();
        	   _listener.isEndPage();
           }
        else if((_currentPage==0)&&(swipeValue==-1))
        {
        	scrollStart();
        	_listener.isFirstPage();
        }
   		else
   		{
   	   			_currentPage+=swipeValue;
   	   			scrollStart();
   	   		}   	   		
   	   }
   else
   {
     // Without paging, the view just snaps back to the current page.
     scrollStart();
      }
   	_listener.onViewerTapScreen(this, _currentPage, _totalPage);
   }   
   public void scrollStart(){

   	// Any scroll range beyond the pages' own widths is spread over the pages in proportion. For
   	// example, a width of 1080, 3 pages and a range of 3300 leave 60 extra; page 2 gets 40, so the
   	// target is 2200.
   	int maxScroll = computeHorizontalScrollRange() - (deviceWidth * _totalPage);

	float toolWidth = (maxScroll * ((float)_currentPage/_totalPage));

	// Animates scrollX from its current value to the target over 200 ms.
	ObjectAnimator scrollAnimation = ObjectAnimator.ofInt(this, "scrollX", 
			
			new int[] {this.getScrollX(), (int)Math.ceil((deviceWidth * _currentPage) + toolWidth)});
	   scrollAnimation.setDuration(200);
	   scrollAnimation.start();
	   D2Util.debug("hei" + "_totalPage" + _currentPage + "_currentPage");
   	  if(((deviceWidth*_currentPage)==0)||(_currentPage!=_totalPage)){
   	   }
   }
public void showToast(boolean istrue){
	// true shows the first-page notice and false the last-page notice, both about 70 dp below the
	// top of the screen.
	if(istrue)
	{
		Toast toast = Toast.makeText(getContext(), "첫 페이지 입니다.",  Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP,0,(int) D2Util.dipToPixels(getContext(), 70));
        toast.show();
	}
	else{
		Toast toast = Toast.makeText(getContext(), "마지막 페이지 입니다.",  Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP,0,(int) D2Util.dipToPixels(getContext(), 70));
        toast.show();
	}
}
}
