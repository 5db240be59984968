/*
 * Shows one tab's list of comics for a single update day, fetched from "/api/ComicsList" on a
 * D2Thread and drawn by the inner ListAdapter. onCreateView builds the views, registers with D2App
 * for coupon changes and starts the first load. doLoadContent clears itemList, onSuccess refills
 * it, and onComplete hides the loading cover, refreshes the adapter and reports the item count
 * under _position to the ContentsCountListener. setupItemTag draws the coupon, new, UP and
 * complete tags for one row and prunes expired coupons from D2App's shared couponMap and coupons
 * list as it goes. onDestroyView stops the request, unregisters and recycles the bitmaps of every
 * thumbnail view the adapter inflated.
 */
package com.d2.d2comicslite;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.d2.d2comicslite.refreshlayout.PullRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayFragment extends Fragment implements D2App.CopuonListener
{
	/**
	 * Stays null until onCreateView and again after onDestroyView; setFilter and onComplete check
	 * it so they only touch the list while a view exists.
	 */
	ListAdapter listAdapter = null;
	private D2Thread apiThread = null;
	/**
	 * _day is the update day for the request, where 100 sends day 0 and keeps only completed
	 * comics; _position is this fragment's tab index, passed back through countListener.
	 */
	private int _day, _position;
	private ImageView _cover;
	ProgressBar progressBar;
	View notExistContents;
	private ListView listView;
	/**
	 * Every thumbnail ImageView the adapter has inflated, kept so onDestroyView can interrupt
	 * their downloads and recycle their bitmaps.
	 */
	private List<ImageView> imageViewList = new ArrayList<ImageView>();
	View refreshCover;
	/**
	 * True while a pull-to-refresh load runs; it blocks a second refresh from being queued and
	 * tells doLoadContent to leave the progress cover hidden.
	 */
	boolean refreshing = false;
	private List<Comic> itemList = new ArrayList<Comic>();
	PullRefreshLayout layout;
	Handler handler = new Handler();
	/**
	 * Set in onAttach and cleared in onDetach; doLoadContent passes it to D2Thread and the network
	 * dialog is built on it.
	 */
	Context context = null;
	boolean isActive,need_image;
	
	ContentsCountListener countListener;
	/**
	 * Receives the number of loaded comics for a tab after each load that ends without an
	 * exception.
	 */
	public interface ContentsCountListener
	{
		void onSetCount(int tabIndex,int count);
	}
	public void setContentsCountListener(ContentsCountListener listener)
	{
		this.countListener = listener;
	}
	
	/**
	 * Rows are recycled, so the tag container is emptied first and rebuilt from itemList at this
	 * position. Tags go in the order coupon, new, UP, complete; new and UP get a 3 dp left margin
	 * only when a tag precedes them.
	 */
	void setupItemTag(View view,int position)
	{
		Comic comic = itemList.get(position);
		LinearLayout tag_container = (LinearLayout)view.findViewById(R.id.tag_container);
		tag_container.removeAllViews();
		boolean exist_coupon_tag = false;
		// 쿠폰보유 여부 체크
		Coupon coupon = ((D2App)getActivity().getApplicationContext()).couponMap.get("" + comic.index);
		if(coupon != null && coupon.used == false)
		{
			// 쿠폰이 사용 된적이 없음
			if(coupon.is_container == true)
			{
				// 번들형식의 쿠폰
				List<Coupon> temp = new ArrayList<Coupon>();
				// Expired entries are gathered in temp and removed after the loop, because
				// removing from coupon.list inside this for-each would break the iteration. The
				// scan stops at the first unexpired unused coupon, so expired entries after it are
				// kept until a later call reaches them.
				for(Coupon c : coupon.list)
				{
					if(D2Util.isExpired(c.expired_date) == true)
					{
						temp.add(c);
					}
					else
					{
						if(c.used == false)
						{
							// 사용하지 않은 쿠폰이 하나라도 있다면 쿠폰 tag 생성
							exist_coupon_tag = true;
							break;
						}
					}
				}
				for(Coupon c : temp)
				{
					coupon.list.remove(c);
					((D2App)getActivity().getApplicationContext()).coupons.remove(c);
					D2Util.debug("==================쿠폰 만료================ ");
				}
				temp.clear();

				// After pruning, an empty bundle is dropped from the map and a bundle of one is
				// replaced by its single coupon, so later lookups for this comic take the
				// single-coupon branch below.
				if(coupon.list.size() == 0)
				{
					((D2App)getActivity().getApplicationContext()).couponMap.remove("" + comic.index);
				}
				else if(coupon.list.size() == 1)
				{
					Coupon c = coupon.list.get(0);
					((D2App)getActivity().getApplicationContext()).couponMap.remove("" + comic.index);
					((D2App)getActivity().getApplicationContext()).couponMap.put("" + comic.index, c);
				}
			}
			else
			{
				// An expired single coupon is removed from both the shared coupons list and the
				// map, and no coupon tag is drawn for it.
				if(D2Util.isExpired(coupon.expired_date) == true)
				{
					((D2App)getActivity().getApplicationContext()).coupons.remove(coupon);
					((D2App)getActivity().getApplicationContext()).couponMap.remove("" + comic.index);
					D2Util.debug("==================쿠폰 만료================ ");
				}
				else
				{
					if(coupon.used == false)
					{
						exist_coupon_tag = true;
					}
				}
			}
		}
		if(exist_coupon_tag == true)
		{
			// 쿠폰 tag
			ImageView tag_coupon = new ImageView(getActivity()); 
			tag_coupon.setImageResource(R.drawable.coupon_list);
			tag_container.addView(tag_coupon);
		}
		
		// 신작 tag
		boolean exist_new_tag = false;
		// The new tag shows when alarm is 1 or 3, or otherwise when the comic has exactly one
		// episode.
		if(comic.alarm ==1 || comic.alarm == 3)
		{
			exist_new_tag = true;
		}
		else
		{
			if(comic.episodeCount == 1)
			{
				exist_new_tag = true;
			}
		}
		if(exist_new_tag == true) 
		{
			// 신작 tag
			ImageView tag_new = new ImageView(getActivity()); 
			tag_new.setImageResource(R.drawable.tag_new);		
			if(exist_coupon_tag == true)
			{
				// 쿠폰 tag 가 있다면 쿠폰 tag와의 간격을 포고에 따라 조작
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int margin = (int)D2Util.dipToPixels(getActivity(), 3);
				layoutparams.setMargins(margin, 0, 0, 0);
				tag_new.setLayoutParams(layoutparams);				
			}
			tag_container.addView(tag_new);
		}

		// UP tag
		boolean exist_up_tag = false;
		// alarm 2 or 3 forces the UP tag; otherwise it shows while now lies between reg_date and
		// reg_date plus 48 hours, ends included. Example: reg_date Monday 10:00 gives the tag from
		// then until Wednesday 10:00, and none if reg_date is in the future.
		if(comic.alarm == 2 || comic.alarm == 3)
		{
			exist_up_tag = true;
		}
		else
		{
			if(comic.reg_date != null)
			{
				Calendar rightNow = Calendar.getInstance();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(comic.reg_date);
				calendar.add(Calendar.HOUR_OF_DAY,48);

				Calendar calendar2 = Calendar.getInstance();
				calendar2.setTime(comic.reg_date);

				if(calendar.compareTo(rightNow) >= 0 && rightNow.compareTo(calendar2) >= 0)
				{
					
					exist_up_tag = true;
				}
			}
		}
		if(exist_up_tag == true) 
		{
			// UP Tag
			ImageView tag_up = new ImageView(getActivity()); 
			tag_up.setImageResource(R.drawable.tag_up);		
			if(exist_coupon_tag == true || exist_new_tag == true)
			{
				// UP tag 를 생성할때는 쿠폰 tag가 있다면 쿠폰 tag와의 간격을 포고에 따라 조작
				// UP tag 를 생성할때는 신작 tag가 있다면 신작 tag와의 간격을 포고에 따라 조작
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int margin = (int)D2Util.dipToPixels(getActivity(), 3);
				layoutparams.setMargins(margin, 0, 0, 0);
				tag_up.setLayoutParams(layoutparams);				
			}
			tag_container.addView(tag_up);
		}

		// 완결 tag
		if(comic.complete == true)
		{
			// COMPLETE tag
			ImageView tag_complete = new ImageView(getActivity()); 
			// Unlike the new and UP tags, the complete tag always gets the 3 dp left margin, even
			// when it is the only tag.
			tag_complete.setImageResource(R.drawable.tagbg_complete02);		
			// 완결 tag 와 기타 다른 tag와의 간격을 포고에 따라 조작
			LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int)D2Util.dipToPixels(getActivity(), 3);
			layoutparams.setMargins(margin, 0, 0, 0);
			tag_complete.setLayoutParams(layoutparams);						
			tag_container.addView(tag_complete);
		}		
	}
	
	@Override
	public void onCouponChanged() 
	{
		// 쿠폰정보 변경 이벤트 리스너
		if(listView != null)
		{
			// getChildAt takes an index among the attached children, which start at the first
			// visible position, so i - offset maps a list position back to its row view; only
			// on-screen rows are redrawn.
			int offset = listView.getFirstVisiblePosition();
			for(int i=listView.getFirstVisiblePosition();i<=listView.getLastVisiblePosition() && i < itemList.size();i++)
			{
				View view = listView.getChildAt(i - offset);
				setupItemTag(view,i);
			}
		}
	}	
	public void setDay(int day)
	{
		this._day = day;
	}
	public void setPosition(int position)
	{
		this._position = position;
	}

	/**
	 * Starts at -1, so the first setFilter with any other value is stored. Before onCreateView has
	 * made the adapter, the value is only stored and the first load in onCreateView uses it.
	 */
	private int _filter = -1;
	public void setFilter(int filter)
	{
		D2Util.debug("DayFragment - setFilter:" + filter);
		if(_filter != filter)
		{
			_filter = filter;
			if(listAdapter != null)
			{
				D2Util.debug("DayFragment - doLoadContent call");
				doLoadContent(_filter);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		this.context = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_day, container, false);
		((D2App)getActivity().getApplicationContext()).addListener(this);
		need_image = false;
		notExistContents = view.findViewById(R.id.no_result);
		notExistContents.setVisibility(View.INVISIBLE);
		
		_cover = (ImageView) view.findViewById(R.id.UserNotAction);
		_cover.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar)view.findViewById(R.id.loading);
		progressBar.setVisibility(View.INVISIBLE);
		refreshing = false;
		refreshCover = view.findViewById(R.id.refreshCover);
		refreshCover.setVisibility(View.INVISIBLE);

		layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		layout.setRefreshStyle(3);
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener()
		{
		    @Override
		    public void onRefresh() 
		    {
		    	// A refresh already in progress ignores further pulls; the load starts one second
		    	// later, and onDestroyView removes the pending runnable from handler if the view
		    	// goes first.
		    	if(refreshing == false)
		    	{
					handler.postDelayed(new Runnable()
					{
					    public void run()
					    {
					    	refreshing = true;
					    	refreshCover.setVisibility(View.VISIBLE);
					    	doLoadContent(_filter);
					    }
					}, 1000);
		    	}
		    }
		});		

		listAdapter = new ListAdapter(getActivity(), itemList);
		listView = (ListView)view.findViewById(R.id.list);
		listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);  
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) 
			{
				selectItem(position);
			}
		});			

		// The first load uses whatever _filter holds now, which is -1 if setFilter has not been
		// called, sent as nSortBy2 "-1".
		doLoadContent(_filter);
		return view;
	}

	@Override
	public void onDestroyView() 
	{
		((D2App)getActivity().getApplicationContext()).removeListener(this);
		// Clearing handler drops any pending delayed refresh, and the request is stopped before
		// the view fields below are nulled.
		handler.removeCallbacksAndMessages(null);
		if(apiThread != null)
		{
			if(apiThread.isAlive() == true)
				apiThread.interrupt();
			apiThread.doStop();
			apiThread = null;
		}
		itemList.clear();		
		_cover = null;
		progressBar = null;
		listAdapter = null;
		listView.setAdapter(null);
		listView=  null;
		super.onDestroyView();
		// 메모리 릭 처리
		need_image = false;
		// For each tracked thumbnail the download thread held in its ImageViewTag is interrupted,
		// the view lets go of its bitmap, and only then is the bitmap recycled, so the view never
		// holds a recycled bitmap.
		for(int i=0;i<imageViewList.size();i++)
		{
			ImageView imageView = imageViewList.get(i);
			ImageViewTag _tag = (ImageViewTag)imageView.getTag();
			if(_tag != null)
			{
				Thread thread = _tag.getThread();
				if(thread != null)
					thread.interrupt();
			}
			Drawable d = imageView.getDrawable();
			if (d != null && d instanceof BitmapDrawable) 
			{
				imageView.setImageBitmap(null);
				Bitmap b = ((BitmapDrawable)d).getBitmap();
				if (b != null) 
				{
					b.recycle();
				}
				D2Util.debug("DayFragment : bitmap release");
			}
		}
		imageViewList.clear();
		System.gc();
	}
	@Override
	public void onDetach() 
	{
		super.onDetach();
		this.context = null;
	}
	
	/**
	 * Records the comic index in D2App.contentId and opens DetailActivity with contentId and
	 * contentsType extras, using the slide animations for the transition.
	 */
	private void selectItem(int position)
	{
		Comic comic = itemList.get(position);
		((D2App)getActivity().getApplicationContext()).contentId = comic.index;
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		Bundle b = new Bundle();    
		b.putInt("contentId",comic.index);
		b.putInt("contentsType", comic.type);
		intent.putExtras(b);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);					
	}
	public void doLoadContent(final int filter)
	{
		// Any earlier request is interrupted and stopped first so that only the newest load fills
		// itemList.
		if(apiThread != null)
		{
			if(apiThread.isAlive() == true)
				apiThread.interrupt();
			apiThread.doStop();
		}
		// Example: _day 100 sends updateDay "0", and onSuccess then keeps only comics whose
		// complete flag is true; any other day is sent as is and keeps every comic.
		int day = _day;
		if(day == 100)
		{
			day = 0;
		}
		// The list is emptied at once, but the adapter is only told in onComplete.
		itemList.clear();
		boolean use_cipher = true;
		apiThread =  new D2Thread(context,new Handler(),use_cipher,D2Thread.HttpMethod.GET ,"/api/ComicsList",false);
		// All parameters are sent as strings: comicsType and nSortBy are fixed, requestType comes
		// from D2App and nSortBy2 carries the filter.
		apiThread.addParameter("comicsType","99");
		apiThread.addParameter("requestType",((D2App)getActivity().getApplicationContext()).requestType);
		apiThread.addParameter("nSortBy","0");
		apiThread.addParameter("nSortBy2",Integer.toString(filter));
		apiThread.addParameter("updateDay",Integer.toString(day));
		apiThread.setListener
		(
			new D2Thread.OnD2APIListener() 
			{				
				@Override
				public void onSuccess(int returnCode, final String message, final String body, HttpResponse response) 
				{
					if(body != null)
					{
						try 
						{
							// Cleared again so the result replaces the list. A missing or null
							// "Contents" leaves it empty, which onComplete shows as the no-result
							// view; on a JSONException the comics parsed before the error stay and
							// an alert is shown.
							itemList.clear();
							JSONObject jsonObject = new JSONObject(body);
							JSONArray array = jsonObject.optJSONArray("Contents");
							if(array == null || jsonObject.isNull("Contents"))
							{
							}
							else
							{
								for (int i = 0; i < array.length(); i++)
								{
									JSONObject obj = array.getJSONObject(i);
									Comic comic = D2Util.comicParse(obj);
									
									if(_day == 100)
									{
										if(comic.complete == true)
										{
											itemList.add(comic);					
										}
									}
									else
									{
										itemList.add(comic);
									}										
								}
							}							
						} 
						catch (JSONException e)
						{
							((D2App)getActivity().getApplicationContext()).showAlert(getActivity(),"json Exception", e.toString());
						}
					}
					
				}
				@Override
				public void onFail(int returnCode, final String message, final String body)
				{
					String s = message;
					// The response body, when present, is appended to the message on its own line.
					if(body != null) s = message + "\n" + body;
					((D2App)getActivity().getApplicationContext()).showAlert(getActivity(),"에러", s);
				}
				@Override
				public void onComplete(boolean exception,final String message)
				{
					// Clearing apiThread here means the next doLoadContent has no finished request
					// to stop.
					apiThread = null;
				
					_cover.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					// The no-result view is shown exactly when the load left itemList empty.
					if(itemList.size() > 0)
					{
						notExistContents.setVisibility(View.INVISIBLE);
					}
					else
					{
						notExistContents.setVisibility(View.VISIBLE);
					}
					
					// refresh 종료
					if(refreshing == true)
					{
						refreshing = false;
						refreshCover.setVisibility(View.INVISIBLE);
						// Ends the pull-to-refresh animation and hides the refresh cover only for
						// loads started by a pull.
						layout.setRefreshing(false);
					}

					// The list was cleared when the load began, so the adapter is told either way.
					if(listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
					// The tab count is updated only when no exception was reported. The count is
					// reported under this fragment's tab index, _position.
					if(exception == false)
					{
						if(countListener != null)
						{
							countListener.onSetCount(_position,itemList.size());
						}
					}
					else
					{
						((D2App)getActivity().getApplicationContext()).showAlert(getActivity(),"Exception", message);
					}
				}
				@Override
				public void onNetworkCheck(String arg0)
				{
					// The dialog's confirm button retries with the filter this load was started
					// with, not the current _filter.
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("알림");
					alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							doLoadContent(filter);
						}
					});
					alert.show();
				}
			}
		);
		apiThread.start();
		// A pull-to-refresh load shows refreshCover instead, so the progress bar and cover appear
		// only for other loads.
		if(refreshing == false)
		{
			progressBar.setVisibility(View.VISIBLE);
			_cover.setVisibility(View.VISIBLE);
		}
	}	
	/**
	 * items is the same list object as itemList, so clearing and refilling itemList changes what
	 * the adapter shows; item ids are just positions.
	 */
	private class ListAdapter extends BaseAdapter 
	{
		private List<Comic> items;
		private Context context;
		public ListAdapter(Context context,List<Comic> items) 
		{
			this.context = context;
			this.items = items;
		}
		@Override
		public int getCount() 
		{
			return items.size();
		}
		@Override
		public Object getItem(int position) 
		{
			return items.get(position);
		}
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;
		    // A new row gets an ImageViewTag with a 70 x 102 dp target size and joins
		    // imageViewList; recycled rows keep their tag and are not added again.
		    if (view == null) 
		    {
		        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = vi.inflate(R.layout.day_list_item, null);
		        ImageView imageView = (ImageView) view.findViewById(R.id.title_image);
		        ImageViewTag tag = new ImageViewTag();
		        imageView.setTag(tag);
		        tag.width = (int) D2Util.dipToPixels(getActivity(),70);
		        tag.height= (int) D2Util.dipToPixels(getActivity(),102);                            		        
		        imageViewList.add(imageView);		        
		    }
			ImageView content_type = (ImageView)view.findViewById(R.id.content_type);
			// 재사용된 view 일 수 있으므로 먼저 표시 상태로 되돌림
			content_type.setVisibility(View.VISIBLE);
			// Type 1, 3 and 4 each get their own icon; any other type hides the icon.
			if(items.get(position).type == 1)
			{
				content_type.setImageResource(R.drawable.tag_webtoon);
			}
			else if(items.get(position).type == 3)
			{
				content_type.setImageResource(R.drawable.tag_webnovel);
			}
			else if(items.get(position).type== 4)
			{
				content_type.setImageResource(R.drawable.tag_press);
			}
			else
			{
				content_type.setVisibility(View.INVISIBLE);
			}
			TextView textView = (TextView) view.findViewById(R.id.Title);
			String title = items.get(position).comicTitle;
			textView.setText(title);
			String artist_text = items.get(position).writer;
			// Writer and artist are joined with " | " only when an artist is set.
			if(items.get(position).artist != null)
			{
				artist_text = artist_text + " | " + items.get(position).artist;
			}			
			textView = (TextView) view.findViewById(R.id.Author);
			textView.setText(artist_text);		
			textView = (TextView) view.findViewById(R.id.desc);
			String desc = items.get(position).contents;
			textView.setText(desc);		
			

			ImageView tag15 = (ImageView) view.findViewById(R.id.tag15);
			// Age 19 and over shows the 19 icon, 15 to 18 the 15 icon, and under 15 hides it.
			if (items.get(position).age >= 15) 
			{
				tag15.setVisibility(View.VISIBLE);
				if (items.get(position).age >= 19)
				{
					tag15.setImageResource(R.drawable.tag_age19);
				} 
				else 
				{
					tag15.setImageResource(R.drawable.tag_age15);
				}
			} 
			else
			{
				tag15.setVisibility(View.INVISIBLE);
			}

			setupItemTag(view, position);
            // 연재 tag
			ImageView tagWorld = (ImageView) view.findViewById(R.id.tagWorld);
			if(items.get(position).worldFlag == true)
			{
				tagWorld.setVisibility(View.VISIBLE);
			}
			else
			{
				tagWorld.setVisibility(View.INVISIBLE);
			}
			
			ImageView imageView = (ImageView) view.findViewById(R.id.title_image);
			// The row's tag gets the new URL and the image is hidden until its download lands; the
			// previous bitmap is detached and recycled before DownloadManager starts the download.
			// Without a thumbnail URL the bitmap is only cleared.
			if(items.get(position).thumbnailB != null)
			{
				String url = items.get(position).thumbnailB;
				ImageViewTag tag  = (ImageViewTag)imageView.getTag();
				{
					tag.setLoadUrl(url);
					imageView.setVisibility(View.INVISIBLE);
					// 메모리 릭 처리
					Drawable d = imageView.getDrawable();
					if (d != null && d instanceof BitmapDrawable) 
					{
						imageView.setImageBitmap(null);
						Bitmap b = ((BitmapDrawable)d).getBitmap();
						if (b != null) 
						{
							b.recycle();
						}
					}
					DownloadManager.doDownload(handler,url, imageView, true);
				}
			}
			else
			{
				imageView.setImageBitmap(null);
			}
			return view;
		}		
	}
}
