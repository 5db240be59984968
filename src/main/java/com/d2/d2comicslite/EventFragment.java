/*
 * Fetches one page of events of the kind set by event_type from "/api/Event/List" through
 * D2Thread, parses the JSON array into EventItems, and lays them out as tiles in two columns.
 * onCreateView hides every view and calls doLoadContent, which shows the progress bar and cover
 * and starts the request. onSuccess replaces eventItems and may open a pushed event once.
 * onComplete hides the indicators and calls setup, which builds tiles from whatever eventItems
 * holds at that moment. onDestroyView releases the tile bitmaps collected in imageViewList.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class EventFragment extends Fragment{

	private ImageView _cover;
	private boolean progressAPI = false;
	private D2Thread apiThread = null;
	private boolean _loaded = false;
	private ProgressBar progressBar;
	private View no_event;
	public int event_type = 1;
	/**
	 * Only the first page of up to 50 events is ever requested.
	 */
	int cur_page = 1;
	int page_size = 50;
	private Handler handler = new Handler();
	
	class EventItem{
		public int no = 0;
		public String eventTitle = null;
		public String eventDate = null;
		public String imageUrl = null;
		public String eventUrl = null;
		public boolean need_login = false;
	}	
	/**
	 * Compared with each response item's eventIdx to find the event to open automatically.
	 */
	public int push_no;
	/**
	 * Position in eventItems of the pushed event, or -1 when none matched.
	 */
	int index_no = -1;
	/**
	 * Set once the pushed event is handled, so later reloads of this fragment do not reopen it.
	 */
	private boolean push_handled = false;

	List<EventItem> eventItems;
	LinearLayout left_container;
	LinearLayout right_container;
	private List<ImageView> imageViewList;
	public EventFragment(){
		progressAPI = false;		
		_loaded = false;
		imageViewList = new ArrayList<>();
		eventItems = new ArrayList<EventItem>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// Every view starts hidden; setup and the load calls decide what becomes visible.
		View view = inflater.inflate(R.layout.fragment_event,container, false);
		
		_cover = (ImageView)view.findViewById(R.id.UserNotAction);
		_cover.setVisibility(View.INVISIBLE);
		
		progressBar = (ProgressBar)view.findViewById(R.id.loading);
		progressBar.setVisibility(View.INVISIBLE);
		
		no_event = (View)view.findViewById(R.id.no_event);
		no_event.setVisibility(View.INVISIBLE);
		
		left_container = (LinearLayout)view.findViewById(R.id.container_left);
		left_container.setVisibility(View.INVISIBLE);

		right_container = (LinearLayout)view.findViewById(R.id.container_right);
		right_container.setVisibility(View.INVISIBLE);
		
		// 이벤트 목록 로드
		doLoadContent();

		return view;
	}
	
	@Override
	public void onDestroyView() { // View 가 사라질 때 (프래그먼트 전환시에도)
		super.onDestroyView();
		try {
			for(int i=0;i<imageViewList.size();i++) {
				ImageView imageview = imageViewList.get(i);
				// Image views that never received a drawable are skipped.
				Drawable drawable = imageview.getDrawable();
				if (drawable == null) continue;;
				if (drawable instanceof BitmapDrawable) { // drawable 이 BitmapDrawable 이면,
					imageview.setImageBitmap(null); // imageview 에서 연결 끊기.
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					if(bitmap!=null) {
						bitmap.recycle(); // 강제 메모리 해제
					}
					D2Util.debug("EventFragment : bitmap release");
				}
			}
			// Emptying the list lets the next setup track only the views it creates.
			imageViewList.clear();
		} catch (Exception ignored) {
		}
		System.gc();
	}
	
	void setup(){
		try {
			// Zero items shows only the empty notice; one item shows only the left column; two or
			// more show both.
			if(eventItems.size() == 0){
				left_container.setVisibility(View.INVISIBLE);
				right_container.setVisibility(View.INVISIBLE);
				no_event.setVisibility(View.VISIBLE);
			}else if(eventItems.size() == 1){
				left_container.setVisibility(View.VISIBLE);
			}else{
				left_container.setVisibility(View.VISIBLE);
				right_container.setVisibility(View.VISIBLE);
			}
			
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view;
			for(int i = 0;  i < eventItems.size() ; i++){
				// Tiles alternate columns by index: with 5 items, indices 0, 2 and 4 go left and 1
				// and 3 go right.
				if(i % 2 == 0){
					view = inflater.inflate(R.layout.event_item, left_container,false);
					left_container.addView(view);
				}else{
					view = inflater.inflate(R.layout.event_item, right_container,false);
					right_container.addView(view);
				}
				TextView textView = (TextView)view.findViewById(R.id.Title);
				textView.setText(eventItems.get(i).eventTitle);
				
				TextView dateTextView = (TextView)view.findViewById(R.id.date);
				dateTextView.setText(eventItems.get(i).eventDate);

				ImageView imageView = (ImageView)view.findViewById(R.id.image);
				
				// The tag carries the fixed target size, 162 by 235 dp converted to pixels, and
				// the load URL on the view itself.
				ImageViewTag t = new ImageViewTag();
				imageView.setTag(t);
				t.width = (int)D2Util.dipToPixels(getActivity(), 162); // 고정 크기
				t.height = (int)D2Util.dipToPixels(getActivity(), 235);
				// Every tile image is recorded so onDestroyView can recycle its bitmap.
				imageViewList.add(imageView);
				
				if(eventItems.get(i).imageUrl != null){
					
					String tumbileName = eventItems.get(i).imageUrl;
					ImageViewTag t1 = (ImageViewTag)imageView.getTag();
					t1.setLoadUrl(tumbileName);
					
					imageView.setVisibility(View.INVISIBLE);
					// The disk cache is not used for event images, and the Handler is bound to the
					// calling thread's looper.
					DownloadManager.doDownload(new Handler(), tumbileName, imageView, false);
				}
				
				// The click handler reads the item back from the view tag instead of capturing the
				// loop index.
				view.setTag(eventItems.get(i));
				
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						EventItem event = (EventItem)v.getTag();
						
						// A login-only event tapped while logged out shows a confirm dialog
						// instead; OK starts LoginActivity, Cancel just closes it, and the event
						// is not opened by this tap either way.
						if(event.need_login){
							if(!((D2App)(getActivity().getApplicationContext())).isLogined()){
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("로그인 확인")
								.setMessage("이벤트를 확인하려면 로그인이 필요합니다.")
								.setCancelable(false)
								.setPositiveButton("확인",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										
										Intent intent = new Intent(getActivity().getApplicationContext(),LoginActivity.class);
										startActivity(intent);
									}
								})
								.setNegativeButton("취소",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();
								
								return;
							}
						}
						// Tiles whose item has no link URL ignore taps.
						if(event.eventUrl!= null){
							Intent intent = new Intent(getActivity().getApplicationContext(),EventViewActivity.class);
							Bundle b = new Bundle();
							b.putString("event", event.eventTitle);
							b.putString("url", event.eventUrl);
							intent.putExtras(b);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.out_to_left,R.anim.in_from_right);
						}
					}
				});
				
			}
			
		} catch (Exception ignored) {
		}

	}
	
	void doLoadContent() {
		boolean use_cipher = true;
		
		// Each call builds a new D2Thread, so a retry sends a fresh request rather than restarting
		// the old one.
		apiThread = new D2Thread(getActivity(), new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/Event/List", true);
		
		apiThread.addParameter("requestType", ((D2App)(getActivity().getApplicationContext())).requestType);
		apiThread.addParameter("viewType", Integer.toString(event_type));
		apiThread.addParameter("curPage", Integer.toString(cur_page));
		apiThread.addParameter("pageSize", Integer.toString(page_size));

		apiThread.setListener(new D2Thread.OnD2APIListener() {
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
				alert.setPositiveButton("확인",	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Retry repeats the whole load, including showing the progress bar and
						// cover again.
						doLoadContent(); // 재시도
					}
				});
				alert.show();
			}
			public void onComplete(boolean exception, String message) {

				progressAPI = false;
				_cover.setVisibility(View.INVISIBLE);;
				progressBar.setVisibility(View.INVISIBLE);
				setup();
				if(exception) {					
					((D2App)(getActivity().getApplicationContext())).showAlert(getActivity(), "Exception", message);
				}
			}
			public void onSuccess(int returnCode, String message, String response, HttpResponse re) {
				// A null response leaves the previous items and index_no as they were.
				if(response!=null) {
					eventItems.clear();
					index_no = -1;
					try {
						JSONArray arrayRes = new JSONArray(response);
						for (int i = 0; i < arrayRes.length(); i++) {
							JSONObject json_item = arrayRes.getJSONObject(i);
							EventItem item = new EventItem();
							// Keeps the last matching position. It stays -1 when nothing
							// matches or the pushed event has already been opened.
							if (!push_handled && (push_no ==(json_item.optInt("eventIdx")))) {
								D2Util.debug(i+"이벤트넘버"+ json_item.optString("eventIdx"));
								index_no = i;
							}

							// no is the position in this response, not the server's eventIdx.
							item.no = i;
							item.eventTitle = json_item.optString("Title","");
							// A date range is set only when both dates are present and both parse;
							// otherwise eventDate stays null and the tile shows no date.
							if(!json_item.isNull("startDate") && !json_item.isNull("endDate")){
								try {
									String dateText1 = json_item.optString("startDate");
									// parse reads a leading yyyy-MM-dd and ignores any text after
									// it, so re-formatting drops trailing parts such as a time.
									SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
									Date tempDate = sdFormat.parse(dateText1);
									
									String dateText2 =json_item.optString("endDate");
									Date tempDate2 = sdFormat.parse(dateText2);
									
									item.eventDate = sdFormat.format(tempDate) + "~" + sdFormat.format(tempDate2);
								} catch (ParseException e1) {
									e1.printStackTrace();
								}
							}
							// A missing key gives null rather than an empty string, so the tile
							// then starts no download.
							item.imageUrl = json_item.optString("appImageUrl",null);
							item.eventUrl = json_item.optString("appLinkUrl",null);
							item.need_login = json_item.optBoolean("loginChk",false);
							eventItems.add(item);
						}
						_loaded = true;
					} catch (JSONException e) {
						((D2App)(getActivity().getApplicationContext())).showAlert(getActivity(), "json Exception", e.toString());
					}
					if(index_no > -1){
						EventItem event = eventItems.get(index_no);
						// Marked handled before the login check, so a pushed event that met the
						// login dialog is not offered again on a later reload.
						push_handled = true;

						if(event.need_login){
							if(!((D2App)(getActivity().getApplicationContext())).isLogined()){
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("로그인 확인")
								.setMessage("이벤트를 확인하려면 로그인이 필요합니다.")
								.setCancelable(false)
								.setPositiveButton("확인",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();

										Intent intent = new Intent(getActivity().getApplicationContext(),LoginActivity.class);
										startActivity(intent);
									}
								})
								.setNegativeButton("취소",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();

								// Returning here skips opening the event; the user reaches it
								// again only by tapping its tile.
								return;
							}
						}
						if(event.eventUrl!= null){
							Intent intent = new Intent(getActivity().getApplicationContext(),EventViewActivity.class);
							Bundle b = new Bundle();
							b.putString("event", event.eventTitle);
							b.putString("url", event.eventUrl);
							D2Util.debug("이벤트"+ event.eventUrl);
							intent.putExtras(b);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.out_to_left,R.anim.in_from_right);
						}
					}
				}
			}
			public void onFail(int returnCode, String message, String response) {
				// Code 37 is dropped without any alert; any other failure shows an alert with the
				// response body appended when there is one.
				if(returnCode != 37) {
					if(response!=null) { message += "\n" + response; }
					((D2App)(getActivity().getApplicationContext())).showAlert(getActivity(), "에러", message);
				}
			}
		});
		// The progress bar and cover are shown after the thread starts and stay until onComplete
		// hides them.
		progressAPI = true;
		apiThread.start();
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}
	
}
