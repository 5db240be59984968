/*
 * Shows the user's library as a paged grid fetched from the "/api/My" endpoint. doLoadContent
 * starts a D2Thread for the current filters and page, and its listener appends parsed BuyItem rows
 * to buyItems, which BuyGridAdapter renders directly. Scrolling to the end of the grid requests
 * the next page, a filter change clears the list and restarts at page 1, and tapping a cell opens
 * DetailActivity. progressAPI, _loaded and last_page together gate scroll paging so it waits for
 * the running request and stops after the last page. Every ImageView the adapter inflates is kept
 * in imageViewList so onDestroyView can recycle its bitmap.
 */
package com.d2.d2comicslite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryFragment extends Fragment {
	/**
	 * True once a page has parsed or a request has finished without exception; scroll paging waits
	 * for it, and every reload resets it to false.
	 */
	private boolean _loaded = false;

	private GridView gridView;
	private BuyGridAdapter buyGridAdapter;
	private ProgressBar progressBar;
	private ImageView _cover;
	/**
	 * The request most recently started; each doLoadContent call replaces it, and the filter
	 * setters and onDestroyView stop it.
	 */
	private D2Thread apiThread = null;
	private List<BuyItem> buyItems;
	/**
	 * Set just before a request starts and cleared in onComplete; while it is true, scrolling
	 * loads nothing and a filter change stops the running thread first.
	 */
	private boolean progressAPI;
	/**
	 * Holds each ImageView the adapter inflated so clearImage can recycle their bitmaps; recycled
	 * cells are not added a second time.
	 */
	private List<ImageView> imageViewList = new ArrayList<ImageView>();
	/**
	 * 1-based page number sent as curPage; a filter change resets it to 1 and only the scroll
	 * listener increments it.
	 */
	int current_page;
	/**
	 * Set when the server reports at most 30 items in total, a page returns fewer than 30 entries,
	 * the request fails, or the list ends up empty; once set, scrolling triggers no further loads.
	 */
	boolean last_page;
	TextView no_contents;
	Handler handler;

	/**
	 * Replaces the value sent as nCategory and reloads from page 1: the running request is
	 * stopped, paging state is reset and the list is emptied, and the grid redraws once the new
	 * request completes and notifies the adapter.
	 */
	public void setFilter1(int value) {
		if ( progressAPI == true ) {
			apiThread.doStop();
		}

		_filter1 = value;
		_loaded = false;
		current_page = 1;
		last_page = false;
		buyItems.clear();
		doLoadContent();
	}

	/**
	 * Same reset-and-reload sequence as setFilter1, for the value sent as nSortBy.
	 */
	public void setFilter2(int value) {
		if ( progressAPI == true ) {
			apiThread.doStop();
		}

		_filter2 = value;
		_loaded = false;
		current_page = 1;
		last_page = false;
		buyItems.clear();
		doLoadContent();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_library, container, false);

		// The Handler is passed to every D2Thread and image download, so it must exist before the
		// first doLoadContent below.
		handler = new Handler();

		buyItems = new ArrayList<BuyItem>();
		_loaded = false;
		// The adapter wraps buyItems itself, so rows the listener appends appear after
		// notifyDataSetChanged.
		buyGridAdapter = new BuyGridAdapter(getActivity(), buyItems);

		_cover = (ImageView)view.findViewById(R.id.UserNotAction);
		_cover.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar)view.findViewById(R.id.loading);
		progressBar.setVisibility(View.INVISIBLE);

		gridView = (GridView)view.findViewById(R.id.gridView);
		gridView.setAdapter(buyGridAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selectItem(position);
			}
		});

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Logged-out users get no scroll paging at all.
				if ( ((D2App) getActivity().getApplicationContext()).isLogined() == false) {
					return;
				}

				// load the next page once the end of the grid is reached
				if (firstVisibleItem + visibleItemCount >= totalItemCount)
				{
					// These checks keep scrolling from requesting a page while one is still
					// loading, before the first page has arrived, or past the last page.
					if(_loaded == true && last_page == false)
					{
						if ( progressAPI == true ) {
							return;
						}

						current_page++;
						doLoadContent();
					}
				}
			}
		});

		no_contents = (TextView)view.findViewById(R.id.NoContents);
		no_contents.setVisibility(View.INVISIBLE);

		// The initial load starts at page 1 as soon as the view exists; progressBar, _cover and
		// no_contents are bound above because doLoadContent and its callbacks use them.
		current_page = 1;
		last_page = false;
		doLoadContent();

		return view;
	}

	@Override
	public void onDestroyView()	{
		// Stops the worker before the views are released, since its callbacks touch _cover,
		// progressBar, no_contents and the adapter.
		if ( apiThread != null ) {
			if ( apiThread.isAlive() == true ) {
				apiThread.interrupt();
			}
			apiThread.doStop();

			apiThread = null;
		}

		_cover = null;
		progressBar = null;
		buyGridAdapter = null;
		gridView.setAdapter(null);
		gridView = null;

		super.onDestroyView();
		// Then every tracked ImageView loses its bitmap, and the list is emptied so the next
		// onCreateView starts tracking afresh.
		clearImage();
		imageViewList.clear();

		System.gc();
    	D2Util.debug("LibraryFragment - onDestroyView");
	}

	/**
	 * For each tracked ImageView showing a BitmapDrawable, clears the image first and then
	 * recycles the underlying bitmap; other drawables and empty views are left alone.
	 */
	void clearImage() {
		D2Util.debug("LibraryFragment - clearImage");

    	for ( int i = 0; i < imageViewList.size(); i++ ) {
    		ImageView imageView = imageViewList.get(i);
    		Drawable drawable = imageView.getDrawable();
    		if (drawable != null && drawable instanceof BitmapDrawable) {
    	        // The view drops the bitmap before it is recycled, so it no longer refers to a
    	        // recycled bitmap.
    	        imageView.setImageBitmap(null);
    			
                BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                
                if ( bitmap != null ) {
                	bitmap.recycle();
                }
    			D2Util.debug("LibraryFragment : bitmap release");
    		}
    	}
	}

	/**
	 * The position indexes buyItems directly, matching the adapter's getItem; the item's index is
	 * stored on D2App as contentId and passed with its type as extras, followed by a slide
	 * transition.
	 */
	void selectItem(int position) {
		BuyItem item = buyItems.get(position);
		((D2App) getActivity().getApplicationContext()).contentId = item.index;

		Intent intent = new Intent(getActivity(), DetailActivity.class);
		Bundle b = new Bundle();
		b.putInt("contentId", item.index);
		b.putInt("contentsType", item.type);
		intent.putExtras(b);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
	}
	
	/**
	 * Grid adapter over buyItems: a position is both the list index and the item id, and each cell
	 * shows the title, a world tag and the thumbnailB image.
	 */
	private class BuyGridAdapter extends BaseAdapter {
		private Context context;
		private List<BuyItem> items;

		public BuyGridAdapter(Context context, List<BuyItem> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v; 
			// Only freshly inflated cells get a new ImageViewTag and are registered in
			// imageViewList; recycled cells keep the tag from their first inflation, which the
			// thumbnail code below casts and uses.
			if ( view == null ) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.grid_item_buy_library, null);
				
				int colWidth = 0;
				if(android.os.Build.VERSION.SDK_INT >= 16){
					colWidth = ((GridView)parent).getColumnWidth();
				}else{
					final int lPad = ((GridView)parent).getPaddingLeft();
					final int rPad = ((GridView)parent).getPaddingRight();
					final int cols = ((GridView)parent).getNumColumns();
					final int totalWidth = ((GridView)parent).getWidth();
					colWidth = (totalWidth - lPad - rPad ) / cols;
				}
				
				ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
				ImageViewTag tag = new ImageViewTag();
				imageView.setTag(tag);
				
				// The tag asks for a 70 by 102 dip image, converted to pixels for this context.
				tag.width = (int)D2Util.dipToPixels(context, 70);
				tag.height = (int)D2Util.dipToPixels(context, 102);
				imageViewList.add(imageView);
			}

			TextView textView = (TextView)view.findViewById(R.id.Title);
			String title = items.get(position).itemTitle;
			// Long titles are capped at 118 characters: a 120-character title keeps its first 115
			// characters plus "...", giving 118.
			if ( items.get(position).itemTitle.length() > 118 ) {
				title = items.get(position).itemTitle.substring(0, 115) + "...";
			}
			textView.setText(title);

			ImageView tagWorld = (ImageView)view.findViewById(R.id.tagWorld);
			if ( items.get(position).worldFlag == true ) {
				tagWorld.setVisibility(View.VISIBLE);
			} else {
				tagWorld.setVisibility(View.INVISIBLE);
			}

			ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
			// A cell with no thumbnailB keeps whatever image it showed before, since only this
			// branch touches the image.
			if(items.get(position).thumbnailB != null){
				final String imageUrl = items.get(position).thumbnailB;

				ImageViewTag tag = (ImageViewTag)imageView.getTag();
				// The tag records the URL now requested for this view; the old bitmap is hidden
				// and recycled before DownloadManager.doDownload fills the view again.
				tag.setLoadUrl(imageUrl);
				
		        imageView.setVisibility(View.INVISIBLE);
		        
		        Drawable drawable = imageView.getDrawable();
	    		if (drawable != null && drawable instanceof BitmapDrawable) {
	    	        imageView.setImageBitmap(null);
	    	        
	                BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
	                Bitmap bitmap = bitmapDrawable.getBitmap();
	                
	                if ( bitmap != null ) {
	                	bitmap.recycle();
	                }
	    		}
		        
				DownloadManager.doDownload(handler, imageUrl, imageView, true);
			}
			return view;
		}
	}




	/**
	 * One library row. When comicsIdx or comicsType is absent, optInt overwrites the -1 and 1
	 * defaults with 0; the title and thumbnails keep their defaults when the server sends null.
	 */
	class BuyItem
	{
		public int index = -1;
		public int type = 1;
		public String itemTitle = "작품명";
		public String thumbnail = null;
		public String thumbnailB = null;
		public boolean worldFlag = false;
	}

	/**
	 * Values sent as nCategory and nSortBy; both start at 99 until a setter changes them.
	 */
	int _filter1 = 99;
	int _filter2 = 99;

	/**
	 * Builds a GET to /api/My with the session cookie, both filters, requestType from D2App, the
	 * current page and a page size of 30, attaches the listener, then starts the thread and shows
	 * the progress bar and the _cover overlay.
	 */
	void doLoadContent() {
		boolean use_cipher = true;
		apiThread = new D2Thread(getActivity(), handler, use_cipher, D2Thread.HttpMethod.GET, "/api/My", true);
		apiThread.setCookie(((D2App) getActivity().getApplicationContext()).getCookie());
		apiThread.addParameter("nCategory", Integer.toString(_filter1));
		apiThread.addParameter("requestType", ((D2App) getActivity().getApplicationContext()).requestType);
		apiThread.addParameter("nSortBy", Integer.toString(_filter2));
		apiThread.addParameter("curPage", Integer.toString(current_page));
		apiThread.addParameter("pageSize", Integer.toString(30));

		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onSuccess(int returnCode, String returnMessage, String bodyString, HttpResponse response) {
				if ( bodyString != null ) {
					try {
						JSONObject jsonObject = new JSONObject(bodyString);

						int totalCount = jsonObject.optInt("totalCount", 0);
						// A totalCount of 30 or less means everything fits on one page; a missing
						// totalCount reads as 0 and also ends paging.
						if ( totalCount <= 30 ) {
							last_page = true;
						}

						// getJSONArray throws JSONException when "Contents" is absent or not an
						// array, which lands in the catch and shows an alert.
						JSONArray ja = jsonObject.getJSONArray("Contents");
						if ( ja != null && jsonObject.isNull("Contents") == false ) {
							for (int i=0; i<ja.length(); i++) {
								JSONObject o = ja.getJSONObject(i);

								BuyItem item = new BuyItem();

								item.index = o.optInt("comicsIdx", 0);
								item.type = o.optInt("comicsType", 0);

								if ( o.isNull("Title") == false ) {
									item.itemTitle = o.optString("Title");
								}

								if ( o.isNull("thumbnailPath") == false ) {
									item.thumbnail = o.optString("thumbnailPath");
								}

								// Without a large thumbnail, thumbnailB falls back to
								// thumbnailPath, which may itself be null.
								if ( o.isNull("thumbnailPathB") == false ) {
									item.thumbnailB = o.optString("thumbnailPathB");
								} else {
									item.thumbnailB = item.thumbnail;
								}

								item.worldFlag = o.optBoolean("WorldFlag", false);

								buyItems.add(item);
							}
						} else {
							last_page = true;
						}

						// A short page ends paging even when totalCount was larger: for example,
						// 12 entries on page 3 set last_page.
						if ( ja != null && ja.length() < 30 ) {
							D2Util.debug("마지막 페이지가 로드 되었다.!!!!!!!!!!!!!!!!!!!!!!");
							last_page = true;
						}
						_loaded = true;
						no_contents.setVisibility(View.INVISIBLE);
					} catch (JSONException e) {
						((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
					}
				}
			}

			@Override
			public void onFail(int returnCode, String returnMessage, String bodyString) {
				last_page = true;
				
				// Return code 37 shows the no_contents label instead of an alert; any other
				// failure shows an alert whose message has the body appended when one exists.
				if ( returnCode == 37 ) {
					no_contents.setVisibility(View.VISIBLE);
				} else {
					if ( bodyString != null ) {
						returnMessage = returnMessage + "\n" + bodyString;
					}
	
					((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "에러", returnMessage);
				}
			}

			@Override
			public void onNetworkCheck(String returnMessage) {
				// The dialog's confirm button retries doLoadContent with the same current_page and
				// filters.
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						doLoadContent();
					}
				});

				alert.show();	
			}

			@Override
			public void onComplete(boolean isException, String exception) {
				// Clears progressAPI and hides the overlay; without an exception it marks the load
				// done and redraws the grid, and if the list is still empty it shows no_contents
				// and ends paging.
				progressAPI = false;

				_cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);

				if ( isException == false ) {
					_loaded = true;
					buyGridAdapter.notifyDataSetChanged();

					if ( buyItems.size() == 0 ) {
						no_contents.setVisibility(View.VISIBLE);
						
						last_page = true;
					}
				} else {
					((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", exception);
				}
			} 
		});

		// Set before the thread starts so the scroll listener returns early while this request
		// runs.
		progressAPI = true;
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}
}
