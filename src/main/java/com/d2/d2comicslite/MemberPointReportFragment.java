/*
 * Shows a paged list of the member's point history, switchable by a combo box between two kinds
 * that are sent as type 1 or 2. Each doLoadContent call requests one page of up to 30 rows from
 * /api/My/PointLog and appends the parsed rows to itemList, which ListAdapter renders directly.
 * The scroll listener and the request callbacks share current_page, last_page, _loaded and
 * progressAPI to decide when the next page may load. Choosing a combo item resets these flags and
 * clears the list before loading page 1 again.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberPointReportFragment extends Fragment {

	private D2Thread apiThread = null;
	private ImageView _cover;
	ProgressBar progressBar;
	TextView  no_result;   
	
	/**
	 * One-based page number, sent as curPage.
	 */
	int current_page;
	/**
	 * Once true, scrolling no longer requests pages. It is set by a short page, a small
	 * totalCount, missing contents, an empty list or any failure.
	 */
	boolean last_page;	
	// 중복 요청되지 않도록...
	boolean _loaded = false;
	
	ListAdapter listAdapter = null;
	private List<ImageView> imageViewList = new ArrayList<ImageView>();
	private Handler handler = new Handler();
	private ListView listView;
	private List<UserPoint> itemList = new ArrayList<UserPoint>();
	
	/**
	 * True from just before a thread starts until its onComplete, which blocks scroll-triggered
	 * loads in between.
	 */
	private boolean progressAPI = false;

	/**
	 * Zero-based combo index; doLoadContent sends it as _gubun + 1.
	 */
	int _gubun=0;
	
	public MemberPointReportFragment() {

	}

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);		
		// The adapter keeps a reference to itemList, so rows appended later appear after
		// notifyDataSetChanged without building a new adapter.
		listAdapter = new ListAdapter(activity, itemList);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_member_point_report, container, false);

		_cover=(ImageView) view.findViewById(R.id.UserNotAction); 
		_cover.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) view.findViewById(R.id.loading);
		progressBar.setVisibility(View.INVISIBLE);
		
		no_result = (TextView) view.findViewById(R.id.desc);
		no_result.setVisibility(View.INVISIBLE);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setAdapter(listAdapter);

    	listView.setOnScrollListener(new AbsListView.OnScrollListener() {
    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    		}

    		@Override
    		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    			if (((D2App)getActivity().getApplicationContext()).isLogined ()) {
    				// Fires when the last visible row reaches the item count, e.g. first 20 +
    				// visible 10 >= total 30. Clearing _loaded before loading keeps further
    				// onScroll calls from requesting the same page again.
    				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
    					if (_loaded && !last_page && progressAPI == false) {
    						current_page++;
    						_loaded = false;
    						doLoadContent();
    					}
    				}
    			}
    		}
    	});		
        
    	String[] combo_strings = {"획득","소비"};
    	ComboBox comboBox = (ComboBox) view.findViewById(R.id.ComboBox);
        comboBox.setup(_gubun, combo_strings, new ComboBox.ComboBoxItemClickListener(){					
			public void onItemClick(int position, String str){
				D2Util.debug("=======combo box========" + position + " - " + str);
				
				// Switching kind restarts from page 1 with an empty list, so rows of the two kinds
				// never mix.
				_gubun = position;
				current_page = 1;
				last_page = false;
				_loaded = false;
				itemList.clear();
				listAdapter.notifyDataSetChanged();
				doLoadContent();
			}
        });
                
		// The first page loads as soon as the view is created.
		current_page = 1;
		last_page = false;
		_loaded = false;
		doLoadContent();

		return view;
	}

	@Override
	public void onDestroyView () {
		super.onDestroyView();
		// Emptying the list and clearing _loaded lets a recreated view start from page 1.
		itemList.clear();  
		_loaded = false;
	}

	void doLoadContent() {
		apiThread = new D2Thread(getActivity(), new Handler(), true,D2Thread.HttpMethod.GET, "/api/My/PointLog", false);
		apiThread.addParameter("requestType", ((D2App) getActivity().getApplicationContext()).requestType);
		apiThread.addParameter("type", Integer.toString(_gubun+1));
		apiThread.addParameter("curPage", Integer.toString(current_page));
		// Page size 30 matches the thresholds checked in onSuccess.
		apiThread.addParameter("pageSize", Integer.toString(30));

		apiThread.setCookie(((D2App) getActivity().getApplicationContext()).getCookie());
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doLoadContent();
					}
				});
				alert.show();
			}

			@Override
			public void onComplete(boolean exception, String message) {
				progressAPI = false;
				_cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				// A result without exception marks the page loaded. If the list is still empty
				// afterwards, it shows the no-result text and stops paging.
				if (!exception) {
					_loaded = true;
					listAdapter.notifyDataSetChanged();
					if(itemList.size()==0){
						no_result.setVisibility(View.VISIBLE);
						last_page = true;
					}					
				} else {
					((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", message);			
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				if(body!=null){
					try {			
						JSONObject jsonObject = new JSONObject(body);							
						
						// 페이지 수
						int total = jsonObject.optInt("totalCount", 0);
						// A totalCount of 30 or less means this page holds everything. A missing
						// totalCount reads as 0 and also ends paging.
						if(total<=30){
							last_page = true;
						}
						
						// 포인트 내역
						JSONArray array = jsonObject.optJSONArray("Contents");
						// Missing or null Contents adds no rows and ends paging.
						if(array==null || jsonObject.isNull("Contents")){
							last_page = true;
						}else{
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);														
								UserPoint userPoint = new UserPoint();
								userPoint.point = obj.optInt("Coin", 0);
								userPoint.desc = obj.optString("detailKind");
								if(!obj.isNull("regDate")){
									// 날짜
									try {
										String d = obj.optString("regDate");
										// Only the leading yyyy-MM-dd part is parsed and written
										// back, so any time part is dropped. If parsing fails,
										// date stays null.
										SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
										Date tempDate = sdFormat.parse(d);
										userPoint.date = sdFormat.format(tempDate);
									} catch (ParseException e1) {
										e1.printStackTrace();
									}					
								}
																
								// 추가
								itemList.add(userPoint);
							}
						}
						
						// A page with fewer than 30 rows ends paging even when totalCount is
						// larger.
						if (array != null && array.length() < 30) {
							last_page = true;
						}
						_loaded = true;
						no_result.setVisibility(View.INVISIBLE);						
					} catch (JSONException e) {
						((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
					}				
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {		
				// Any failure stops paging. Code 37 shows the no-result text, 38 logs out and
				// closes the activity, 11 only closes it, and other codes show an error alert.
				last_page = true;
				if(returnCode==37){
					// 결과 없음
					no_result.setVisibility(View.VISIBLE);
				}else if(returnCode==38){
					((D2App) getActivity().getApplicationContext()).logout();
					getActivity().finish();
				}else if(returnCode==11){
					getActivity().finish();				
				}else{
					if (body != null) {
						message += "\n" + body;
					}
					((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "에러", message);					
				}								
			}
		});
		// progressAPI is set before start, so the scroll listener cannot start a second request.
		progressAPI = true;
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

	public class UserPoint {
		public String desc = null;		
		public String date = null;
		public int point = 0;
	}
		
	/**
	 * Renders the shared itemList directly, with the row position as its id.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context;
		private List<UserPoint> items;

		public ListAdapter(Context context, List<UserPoint> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return this.items.size();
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
		public View getView(final int position, View v, ViewGroup parent) {
			View view = v;
			// Recycled row views are reused, and a new one is inflated only when none is given.
			if (view == null) {
				LayoutInflater inflator = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflator.inflate(R.layout.point_list_item, parent, false);
			}

			// Rows alternate backgrounds: even positions are white and odd positions light grey.
			if(position%2==0){
				view.setBackgroundColor(Color.parseColor("#ffffff"));
			}else{
				view.setBackgroundColor(Color.parseColor("#f1f1ef"));
			}
			
			TextView point = (TextView) view.findViewById(R.id.point);
			// Points use US digit grouping plus a "P" suffix, e.g. 12345 becomes "12,345P".
			point.setText(NumberFormat.getNumberInstance(Locale.US).format(items.get(position).point)+"P");

			TextView desc = (TextView) view.findViewById(R.id.desc);
			desc.setText(items.get(position).desc);

			TextView date = (TextView) view.findViewById(R.id.date);
			date.setText(items.get(position).date);
			
			return view;
		}
	}
}
