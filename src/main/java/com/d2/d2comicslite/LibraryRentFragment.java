/*
 * Shows the user's rented items as a list that is loaded 30 at a time from "/api/My/RentList" on a
 * D2Thread. The request carries the category and sort codes and the current page number. Each
 * response is parsed into RentItem objects, which are appended to the shared rentItems list;
 * BuyListAdapter draws from the same list, and the list refreshes in onComplete. Three flags
 * control paging. progressAPI marks a request in flight, _loaded marks that a page has arrived,
 * and last_page stops further requests; scrolling to the end asks for the next page only when all
 * three allow it. Every row image view is recorded so that its bitmap can be recycled when the
 * view is destroyed.
 */
package com.d2.d2comicslite;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryRentFragment extends Fragment {
	
	private ListView listView;
    private ProgressBar progressBar;
    private ImageView _cover;
    /**
     * Stays false until a page response has been parsed, so the scroll listener cannot request
     * page 2 before page 1 has arrived.
     */
    private boolean _loaded = false;
    private D2Thread apiThread = null;
    private List<RentItem> rentItems;
    private BuyListAdapter buyListAdapter;

	/**
	 * Records every row ImageView ever inflated, so clearImage can recycle their bitmaps in
	 * onDestroyView.
	 */
	private List<ImageView> imageViewList = new ArrayList<ImageView>();
	
	Handler handler;
	TextView no_contents;
	/**
	 * A 1-based page number, sent as curPage.
	 */
	int current_page;
	boolean last_page;
	/**
	 * Set just before a request thread starts and cleared in onComplete; while it is set,
	 * scrolling does not start another request, and a filter change stops the running thread.
	 */
	private boolean progressAPI;
	int _filter1 = 99;
	int _filter2 = 99;
	
	/**
	 * Needs onCreateView to have run, because rentItems and buyListAdapter are created there. It
	 * clears the shown list right away and reloads from page 1 with the new category code.
	 */
	public void setFilter1(int filter) {
		if (progressAPI) {
			apiThread.doStop();
		}
		_filter1 = filter;
		_loaded = false;
		current_page = 1;
		last_page = false;
		rentItems.clear();
		buyListAdapter.notifyDataSetChanged();
		
		doLoadContent();
	}
	
	/**
	 * Does the same reset as setFilter1, but changes the sort code instead of the category code.
	 */
	public void setFilter2(int filter) {
		if (progressAPI) {
			apiThread.doStop();
		}
		_filter2 = filter;
		_loaded = false;
		current_page = 1;
		last_page = false;
		rentItems.clear();
		buyListAdapter.notifyDataSetChanged();
		
		doLoadContent();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_library_rent, container, false);
		// Created on the UI thread; it is passed to every D2Thread and every
		// DownloadManager.doDownload call.
		handler = new Handler();
		rentItems = new ArrayList<RentItem>();
		_loaded = false;
		
		// The adapter keeps a reference to rentItems itself, so appends and clears show up after
		// notifyDataSetChanged without passing the list again.
		buyListAdapter = new BuyListAdapter(getActivity(), rentItems);
		
		_cover = (ImageView)view.findViewById(R.id.UserNotAction);
		_cover.setVisibility(View.INVISIBLE);
        
        progressBar = (ProgressBar)view.findViewById(R.id.loading);
        progressBar.setVisibility(View.INVISIBLE);
        
        listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(buyListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			selectItem(position);
    		}
    	});
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    		}
    		
    		@Override
    		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    			if ( ((D2App)getActivity().getApplicationContext()).isLogined() == true ) {
    				// Fires when the last row is visible. For example, with 30 items loaded, the
    				// first visible row at 25 and 5 rows visible, 25 + 5 ≥ 30, so page 2 is
    				// requested.
    				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
    					if (_loaded && last_page == false && progressAPI == false) {
		        			current_page++;
		        			doLoadContent();
		        		}
		        	}
    			}
			}
    	});
        
        no_contents = (TextView)view.findViewById(R.id.NoContents);
        no_contents.setVisibility(View.INVISIBLE);
        
    	// The first load of a new view always starts at page 1.
    	current_page = 1;
    	last_page = false;
    	doLoadContent();
	    				
		return view;
	}
	
	@Override
	public void onDestroyView() {
		if (apiThread != null ) {
			if (apiThread.isAlive()) {
				apiThread.interrupt();
			}
			// doStop runs even after an interrupt, so the thread is told to stop in both ways
			// before the reference is dropped.
			apiThread.doStop();
			apiThread = null;
		}
		
		_cover = null;
		progressBar = null;
		
		buyListAdapter = null;
		listView.setAdapter(null);
		listView = null;
		
		super.onDestroyView();
		// Runs after super.onDestroyView; it recycles the bitmaps of every row image view recorded
		// so far, and the list is then emptied.
		clearImage();
		imageViewList.clear();
		
		System.gc();
		
		D2Util.debug("LibraryFragment - onDestroyView");
	}
	
	/**
	 * Each bitmap is detached from its view before recycle(), so the view never tries to draw a
	 * recycled bitmap.
	 */
	void clearImage() {
		D2Util.debug("LibraryFragment - clearImage");
		
		for ( int i=0; i<imageViewList.size(); i++ ) {
			ImageView iv = imageViewList.get(i);
			Drawable draw = iv.getDrawable();
			if ( draw != null && draw instanceof BitmapDrawable ) {
				iv.setImageBitmap(null);
				
				Bitmap b = ((BitmapDrawable)draw).getBitmap();
				if ( b != null ) {
					b.recycle();
				}
				
				D2Util.debug("LibraryFragment : bitmap release");
			}
		}
	}
	
	void selectItem(int position) {
		// The list has no header rows, so a list position is also an index into rentItems.
		RentItem rentItem = rentItems.get(position);
		
		((D2App)getActivity().getApplicationContext()).contentId = rentItem.index;
		
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		Bundle b = new Bundle();
		b.putInt("contentId", rentItem.index);
		b.putInt("contentsType", rentItem.type);
		intent.putExtras(b);
		
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
	}
	
	void doLoadContent() {
		// Each call builds a new thread and overwrites apiThread, so doStop and onDestroyView act
		// only on the latest request.
		apiThread = new D2Thread(getActivity(), handler, true, D2Thread.HttpMethod.GET, "/api/My/RentList", true);
		apiThread.setCookie(((D2App)getActivity().getApplicationContext()).getCookie());
		apiThread.addParameter("comicsType", Integer.toString(_filter1));
		apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
		apiThread.addParameter("sortby", Integer.toString(_filter2));
		apiThread.addParameter("curPage", Integer.toString(current_page));
		// The page size of 30 matches the thresholds in onSuccess that decide whether this was the
		// last page.
		apiThread.addParameter("pageSize", Integer.toString(30));
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onSuccess(int statusCode, String reasonPhrase, String responseBody, HttpResponse response) {
				if (responseBody != null) {
					try {
						JSONObject jsonObject = new JSONObject(responseBody);
						int totalCount = jsonObject.optInt("totalCount", 0);
						
						// A totalCount of 30 or less fits in one page; for example, 25 sets
						// last_page after the first response.
						if (totalCount <= 30) {
							last_page = true;
						}
						
						JSONArray jsonArray = jsonObject.optJSONArray("Contents");
						// A missing or null "Contents" array also ends paging.
						if (jsonArray != null && jsonObject.isNull("Contents") == false) {
							for (int i = 0; i < jsonArray.length(); i ++) {
								JSONObject item = jsonArray.getJSONObject(i);
								RentItem rentItem = new RentItem();
								
								rentItem.index = item.optInt("fPKcomics", 0);
								rentItem.type = item.optInt("comicsType", 0);
								// The title and subtitle are joined with a space; an empty
								// subtitle leaves a trailing space.
								rentItem.itemTitle = item.optString("Title", "") + " " + item.optString("subTitle", "");
								if (item.isNull("thumbnailPath") == false) {
									rentItem.thumbnail = item.optString("thumbnailPath");
								}
								rentItem.worldFlag = item.optBoolean("WorldFlag", false);
								
								SimpleDateFormat dateFormatTmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								SimpleDateFormat dateFormatResult = null;
								Date tempDate = null;
								try {
									String a = item.optString("uptDate");
									// Replacing the 'T' separator turns a value like
									// yyyy-MM-ddTHH:mm:ss into the pattern above; if parsing
									// fails, the exception is only logged and rentDate keeps "".
									a = a.replace("T", " ");
									
									tempDate = dateFormatTmp.parse(a);
									dateFormatResult = new SimpleDateFormat("yyyy-MM-dd");
									rentItem.rentDate = dateFormatResult.format(tempDate);
								} catch(ParseException e) {
									D2Util.debug(e.getLocalizedMessage());
								}
								
								// 만료시간
								if (item.isNull("Coupon") == false) {
									JSONObject jsonObjectCoupon = item.optJSONObject("Coupon");
									if (jsonObjectCoupon.isNull("rentExpireDate") == false) {
										try {
											String a = jsonObjectCoupon.optString("rentExpireDate");
											a = a.replace("T", " ");
											
											tempDate = dateFormatTmp.parse(a);
											// The expiry time is shown as yyyy.MM.dd HH:mm with a
											// suffix added; if parsing fails, rent_expired_date
											// stays "".
											dateFormatResult = new SimpleDateFormat("yyyy.MM.dd HH:mm");
											rentItem.rent_expired_date = dateFormatResult.format(tempDate) + "까지";
										} catch(ParseException e) {
											D2Util.debug(e.getLocalizedMessage());
										}
									}
								}
								
								
								rentItems.add(rentItem);
							}
						} else {
							last_page = true;
						}
						
						// A short page is the last one; for example, 12 items on page 3 stops
						// further loads even when totalCount is larger.
						if (jsonArray != null && jsonArray.length() < 30) {
							D2Util.debug("마지막 페이지가 로드 되었다.!!!!!!!!!!!!!!!!!!!!!!");
							last_page = true;
						}
						
						_loaded = true;
						no_contents.setVisibility(View.INVISIBLE);
					} catch (JSONException e) {
						((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
					}

				}
			}
			
			@Override
			public void onFail(int reasonCode, String reasonPhrase, String responseBody) {
				// Any failure stops paging. Code 37 shows the no-contents label; any other code
				// shows an alert with the reason phrase and, if present, the response body.
				last_page = true;
				if (reasonCode == 37) {
					no_contents.setVisibility(View.VISIBLE);
				} else {
					String msg = reasonPhrase;
					if (responseBody != null) {
						msg += "\n" + responseBody;
					}
					((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);
				}
				
			}
			
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)  {
							dialog.dismiss();
							// Retrying reuses the same current_page and filters, so the failed
							// page is requested again.
							doLoadContent();
						}
					});
				alert.show();
				
			}
			
			@Override
			public void onComplete(boolean isException, String exceptionMsg) {
				// This runs after the request ends, whether it succeeded or failed. It clears the
				// in-flight flag, hides the busy views and, if there was no exception, refreshes
				// the list with the items parsed in onSuccess.
				progressAPI = false;
				_cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				
				if (isException == false) {
					_loaded = true;
					buyListAdapter.notifyDataSetChanged();
					
					// An empty list after a load shows the no-contents label and blocks further
					// page requests.
					if (rentItems.size() == 0) {
						no_contents.setVisibility(View.VISIBLE);
						last_page = true;
					}
					
				} else {
					((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", exceptionMsg);
				}
			}
		});
		
		// The flag is set before start() so that a scroll event arriving during the request sees
		// it as busy.
		progressAPI = true;
		apiThread.start();
		
		progressBar.setVisibility(View.VISIBLE);
		// The cover and the progress bar stay visible until onComplete hides them.
		_cover.setVisibility(View.VISIBLE);
	}
	
	class RentItem {
	    /**
	     * Parsing always sets index, type and itemTitle, using 0 or "" when a key is missing;
	     * thumbnail stays null when thumbnailPath is null.
	     */
	    public int index = -1;
	    public int type = 1;
	    public String itemTitle = "작품명";
	    public String thumbnail = null;
	    public boolean worldFlag = false;
	    public String rentDate = "";
	    public String rent_expired_date = "";
	}
	
	private class BuyListAdapter extends BaseAdapter {
		private Context context;
		private List<RentItem> items;
		
		public BuyListAdapter(Context context, List<RentItem> items) {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A new row view gets a tag holding a 70×102 dip target size and is recorded in
			// imageViewList; a reused convertView keeps the tag it already has.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_rent_library, null);
				
				ImageView iv = (ImageView)v.findViewById(R.id.title_image);
				
				ImageViewTag tag = new ImageViewTag();
				iv.setTag(tag);
				
				tag.width = (int)D2Util.dipToPixels(context, 70f);
				tag.height = (int)D2Util.dipToPixels(context, 102f);
				imageViewList.add(iv);
			}
			
			TextView tx;
			String text;
			
			tx = (TextView)v.findViewById(R.id.Title);
			text = items.get(position).itemTitle;
			tx.setText(text);
			
			tx = (TextView)v.findViewById(R.id.desc);
			tx.setText(items.get(position).rentDate);
			
			tx = (TextView)v.findViewById(R.id.day_left);
			tx.setText(items.get(position).rent_expired_date);
			
			ImageView imgWorld = (ImageView)v.findViewById(R.id.tagWorld);			
			if (items.get(position).worldFlag == true) {
				imgWorld.setVisibility(View.VISIBLE);
			} else {
				imgWorld.setVisibility(View.INVISIBLE);
			}
			
			ImageView iv = (ImageView)v.findViewById(R.id.title_image);
			// The tag records the URL now wanted for this view. The view is hidden, and any bitmap
			// still on it from an earlier row is recycled before DownloadManager.doDownload is
			// handed the view.
			if (items.get(position).thumbnail != null) {
				String imgUrl = items.get(position).thumbnail;

				ImageViewTag tag = (ImageViewTag)iv.getTag();
				tag.setLoadUrl(imgUrl);
				
				iv.setVisibility(View.INVISIBLE);
				
				Drawable draw = iv.getDrawable();
				if ( draw != null && draw instanceof BitmapDrawable )
				{
					iv.setImageBitmap(null);
					
					Bitmap b = ((BitmapDrawable)draw).getBitmap();
					if ( b != null ) {
						b.recycle();
					}
				}
				
				DownloadManager.doDownload(handler, imgUrl, iv, true);
			} else {
				// Without a thumbnail the image is cleared, so a reused row does not show the
				// previous item's cover.
				iv.setImageDrawable(null);
			}
			
			return v;
		}
	};
}
