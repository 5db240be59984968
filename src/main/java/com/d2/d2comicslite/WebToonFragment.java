/*
 * Shows a grid of comics fetched from the server's ComicsList API and lets the user change the
 * sort order or open a comic. onCreateView builds the grid on an adapter that shares the gridItems
 * list, and calls doLoadContent unless the last successful load was within 100 seconds.
 * doLoadContent stops any running D2Thread, empties the list and starts a GET request. onSuccess
 * appends parsed comics to the list, and onComplete hides the loading views, shows the empty-state
 * view and refreshes the grid and count. Grid cells keep their ImageViews in imageViewList, so
 * onDestroyView can interrupt their downloads and recycle their bitmaps.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebToonFragment extends Fragment {

	/**
	 * Set in onAttach from the host activity; attaching to an activity that does not implement
	 * MainStateListener throws a ClassCastException.
	 */
	private MainStateListener mainStateListener;

	/**
	 * Set by newInstance through ContentsFilter.valueOf, which throws IllegalArgumentException for
	 * a name that matches no constant.
	 */
	public ContentsFilter contentsFilter;
	/**
	 * Sent as nSortBy; onCreateView resets it to 0, so requests made after a view is built send 0.
	 */
	int _filter1 = 1;
	/**
	 * Sent as nSortBy2 and kept in the range 1..3, one more than the combo box index; the
	 * constructor starts it at 1 (the first sort choice).
	 */
	int _filter2 = 2;
	private int position;
	/**
	 * The request in flight, or null; onComplete and onDestroyView set it back to null.
	 */
	private D2Thread apiThread = null;

	private ImageView _cover;
	private ProgressBar progressBar;
	ToonGridAdapter toonGridAdapter = null;
	private GridView gridView;
	TextView countLabel;
	
	/**
	 * Filled only when getView inflates a new cell, so a cell the GridView recycles is listed once
	 * however many items it shows.
	 */
	private List<ImageView> imageViewList = new ArrayList<ImageView>(); // bitmap release
	
	/**
	 * Indexed directly by update_date values 1..7, with 1 as Sunday; slot 0 is never read because
	 * getView accepts only 1..7. For example update_date1 = 2 selects tag_mon.
	 */
	private int[] day_res = new int[] {0, 
			R.drawable.tag_sun, 
			R.drawable.tag_mon, 
			R.drawable.tag_tue, 
			R.drawable.tag_wed, 
			R.drawable.tag_thu,
			R.drawable.tag_fri,
			R.drawable.tag_sat };	// 일요일 시작
	
	View notExistContents;
	/**
	 * Posts the delayed frame-colour reset after a tap and is passed to DownloadManager for
	 * thumbnail downloads.
	 */
	private Handler handler = new Handler();
	/**
	 * Shared by reference with ToonGridAdapter, so clearing or adding here changes what the grid
	 * shows once it is notified.
	 */
	private List<Comic> gridItems = new ArrayList<Comic>();

	public WebToonFragment() {
		_filter2 = 1;
		isActive = false;
		need_image = false;
		// With load_time at 0 the elapsed time in onCreateView equals the current epoch millis,
		// far above 100 seconds, so the first view load always requests data.
		load_time = 0;
	}

	public static WebToonFragment newInstance(String param) {
		D2Util.debug("WebToonFragment - newInstance :" + param);
		WebToonFragment fragment = new WebToonFragment();
		fragment.contentsFilter = ContentsFilter.valueOf(param);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		D2Util.debug("WebToonFragment - onAttach");

		try {
			mainStateListener = (MainStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MenuStateListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		D2Util.debug("WebToonFragment - onCreate");
	}

	/**
	 * Set to false in the constructor; no other shown code reads or changes it.
	 */
	boolean isActive;
	boolean need_image;
	/**
	 * Time of the last load that finished without exception while the adapter existed;
	 * onCreateView uses it to skip reloading when the view is rebuilt soon after.
	 */
	long load_time;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		need_image = false;
		
		// 웹툰 프래그먼트
		View view = inflater.inflate(
				R.layout.fragment_web_toon, container,
				false);

		try {

			// The cover and progress bar stay hidden until doLoadContent starts a request, and
			// onComplete hides them again.
			_cover = (ImageView) view.findViewById(R.id.UserNotAction);
			_cover.setVisibility(View.INVISIBLE);
			progressBar = (ProgressBar) view.findViewById(R.id.loading);
			progressBar.setVisibility(View.INVISIBLE);

			// Because the adapter wraps the retained gridItems, a view rebuilt without reloading
			// still shows the previous results at once.
			toonGridAdapter = new ToonGridAdapter(getActivity(), gridItems);
			gridView = (GridView) view.findViewById(R.id.gridView);
			gridView.setAdapter(toonGridAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					final View v = view;
					View frame = view.findViewById(R.id.frame);
					// Highlights the tapped cell's frame, then resets it to grey after 500 ms on
					// the same View object that was tapped.
					frame.setBackgroundColor(Color.parseColor("#e9cb00"));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							View frame = v.findViewById(R.id.frame);
							frame.setBackgroundColor(Color.parseColor("#cccccc"));
						}
					}, 500);
					selectItem(position);
				}
			});
			gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

			countLabel = (TextView) view.findViewById(R.id.count);
			// Shows the size of the retained list, which is 0 on first creation and the previous
			// count when the view is rebuilt.
			countLabel.setText("" + gridItems.size());

			notExistContents = view.findViewById(R.id.no_result);
			notExistContents.setVisibility(View.INVISIBLE);

			_filter1 = 0;
			String[] combo_strings = { "인기순", "최신순", "조회순" };
			ComboBox comboBox = (ComboBox) view.findViewById(R.id.ComboBox);
			// Preselects index _filter2 - 1, so _filter2 = 2 shows the second string; the listener
			// reloads only when the choice differs from the current one, mapping index 0..2 to
			// 1..3.
			comboBox.setup(_filter2 - 1, combo_strings,
					new ComboBox.ComboBoxItemClickListener() {
						@Override
						public void onItemClick(int position, String str) {

							D2Util.debug("=======combo box========" + position
									+ " - " + str);
							if (_filter2 != position + 1) {
								_filter2 = position + 1; // 1,2,3 의 값을 가지도록
															// 수정한다.
								doLoadContent();
							}
						}
					});

			long dtime;
			// Example: rebuilding the view 30 s after a load gives 30000, not above 100000, so no
			// request is made and the kept list is shown; a failed or never-finished load leaves
			// load_time unchanged, so a reload may follow.
			dtime = System.currentTimeMillis() - load_time;
			D2Util.debug("duration:"+dtime);
			if (dtime > 100 * 1000) // 100 sec
				doLoadContent();
			
			D2Util.debug("WebToonFragment - onCreateView");

		} catch (Exception e) {
			D2Util.debug(e.toString());
			((D2App) getActivity().getApplicationContext()).showAlert(getActivity(),
					"Exception", e.getMessage());
		}

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		D2Util.debug("WebToonFragment - onActivityCreated");

	}

	@Override
	public void onStart() {
		super.onStart();

		D2Util.debug("WebToonFragment - onStart");

	}


	/**
	 * Restarts downloads for the visible cells only; child index is position minus the first
	 * visible position, so with positions 6..11 visible it reads children 0..5. Cells whose tag
	 * holds "no_image" are left as they are.
	 */
	void loadImage() {

		int offset;

		offset = gridView.getFirstVisiblePosition();

		View prevView;
		for (int i = gridView.getFirstVisiblePosition(); i <= gridView
				.getLastVisiblePosition(); i++) {
			
			prevView = (View) gridView.getChildAt(i - offset);
			ImageView imageView = (ImageView) prevView.findViewById(R.id.imageView);
			ImageViewTag tag = (ImageViewTag) imageView.getTag();
			if (!tag.getCurrentUrl().equals("no_image")) {
				String url = tag.getCurrentUrl();
				tag.setLoadUrl(url);
				imageView.setVisibility(View.INVISIBLE);
				DownloadManager.doDownload(handler, url, imageView, false);	// use_resize = false
			}
		}

	}

	/**
	 * For every tracked ImageView it interrupts the tag's download thread if one exists, then
	 * detaches and recycles its bitmap; the image is cleared from the view before recycling so the
	 * view no longer references that bitmap.
	 */
	void clearImage() {
		D2Util.debug("WebToonFragment - clearImage");
		for (int i = 0; i < imageViewList.size(); i++) {
			ImageView imageView = imageViewList.get(i);
			ImageViewTag _tag = (ImageViewTag) imageView.getTag();
			Thread thread;
			if (_tag != null && (thread = _tag.getThread()) != null) {
				thread.interrupt();
			}
			Drawable drawable = imageView.getDrawable();
			if (drawable != null && drawable instanceof BitmapDrawable) {
                imageView.setImageBitmap(null);
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null)
					bitmap.recycle();
				D2Util.debug("WebToonFragment : bitmap release");
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		D2Util.debug("WebToonFragment onResume");

	}

	@Override
	public void onPause() {
		super.onPause();
		D2Util.debug("WebToonFragment onPause");

		System.gc();
	}

	@Override
	public void onDestroyView() {
		// The request is stopped before the views are dropped, because onComplete reads _cover,
		// progressBar and notExistContents directly.
		if (apiThread != null) {
			if (apiThread.isAlive())
				apiThread.interrupt();
			
			apiThread.doStop();
			apiThread = null;
		}
		
		need_image = false;

		_cover = null;
		progressBar = null;
		toonGridAdapter = null;
		// Detaches the adapter from the grid before the grid reference is dropped.
		gridView.setAdapter(null);
		gridView = null;
		
		super.onDestroyView();

		// Runs after the views are torn down; emptying imageViewList afterwards lets the next
		// view's cells start a fresh list.
		clearImage();
		imageViewList.clear();	

		System.gc();

		D2Util.debug("WebToonFragment - onDestroyView");

	}

	
	/**
	 * Binds Comic items to grid cells; the list it holds is the fragment's gridItems.
	 */
	private class ToonGridAdapter extends BaseAdapter {
		private Context mContext;
		private List<Comic> items;

		public ToonGridAdapter(Context context, List<Comic> items) {
			this.mContext = context;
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

		/**
		 * Sizes and tags a cell only when inflating it; a recycled cell keeps its size and
		 * ImageViewTag and only has its contents rebound.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			if (view == null) {
				LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.grid_item, null);

				int columnWidth;
				// Before API 16 the column width is derived by hand: a 720 px grid with 10 px
				// padding on each side and 3 columns gives (720 - 20) / 3 = 233 px.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					columnWidth = ((GridView) parent).getColumnWidth();
				} else {
					int lPad = ((GridView) parent).getPaddingLeft();
					int rPad = ((GridView) parent).getPaddingRight();
					int cols = ((GridView) parent).getNumColumns();
					columnWidth = (((GridView) parent).getWidth() - lPad - rPad) / cols; 
				}

				// Image height is width times this ratio: with a 233 px column and 12 dp = 24 px,
				// iw = 209 and ih = (int)(209 * 1.4506173) = 303.
				float ratio = 1.4506173f;
				int iw = columnWidth - (int)D2Util.dipToPixels(getActivity(), 12f); // 이미지 width
				int ih = (int) (iw * ratio);							// 이미지 height 
				RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.image_container);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(iw, ih);
				relativeLayout.setLayoutParams(params2);
				
				ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
				ImageViewTag tag = new ImageViewTag();
				imageView.setTag(tag);
				// The target size is stored on the tag for later downloads into this view.
				tag.width = iw;
				tag.height = ih;
				
				imageViewList.add(imageView);	// bitmap release
			}
			
			// set title
			TextView textView = (TextView) view.findViewById(R.id.Title);
			textView.setText(items.get(position).comicTitle);

			// set artist
			TextView textView1 = (TextView) view.findViewById(R.id.Author);
			String txt;
			txt = items.get(position).writer;
			if (items.get(position).artist != null) {
				// For example writer "A" and artist "B" give "A | B"; with no artist only the
				// writer is shown.
				txt = txt + " | " + items.get(position).artist;	// 작가 + 그림 작가
			}
			textView1.setText(txt);

			// set 15 tag
			ImageView tag15 = (ImageView) view.findViewById(R.id.tag15);
			// Age 19 or more shows the 19 badge, 15 to 18 the 15 badge, anything lower hides it.
			if (items.get(position).age >= 15) {
				tag15.setVisibility(View.VISIBLE);
				if (items.get(position).age >= 19) {
					tag15.setImageResource(R.drawable.tag_age19);
				} else {
					tag15.setImageResource(R.drawable.tag_age15);
				}
			} else
				tag15.setVisibility(View.INVISIBLE);

			// set week tag
			LinearLayout tag_container = (LinearLayout) view.findViewById(R.id.tag_container);
			// Required because a recycled cell still holds the previous item's tag images.
			tag_container.removeAllViews();
			LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutparams.gravity = Gravity.CENTER_VERTICAL;
			// Values 1..7 show a weekday tag and 99 shows the every-day tag; any other value adds
			// nothing.
			if (items.get(position).update_date1 > 0 && items.get(position).update_date1 < 8) {
				ImageView ud1 = new ImageView(getActivity());
				ud1.setImageResource(day_res[items.get(position).update_date1]);
				layoutparams.setMargins(0, 0, 0, 0);
				ud1.setLayoutParams(layoutparams);
				tag_container.addView(ud1);
			} else if (items.get(position).update_date1 == 99) {
				ImageView ud1 = new ImageView(getActivity());
				ud1.setImageResource(R.drawable.tagbg_everyday);
				layoutparams.setMargins(0, 0, 0, 0);
				ud1.setLayoutParams(layoutparams);
				tag_container.addView(ud1);
			}
			if (items.get(position).update_date2 > 0 && items.get(position).update_date2 < 8) {
				ImageView ud2 = new ImageView(getActivity());
				ud2.setImageResource(day_res[items.get(position).update_date2]);
				layoutparams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutparams.gravity = Gravity.CENTER_VERTICAL;
				// The 2 dp gap is added whenever update_date1 is nonzero, including values such as
				// 99 or ones outside 1..7.
				if (items.get(position).update_date1 != 0)
					layoutparams.setMargins((int)D2Util.dipToPixels(getActivity(), 2f), 0, 0, 0);
				else
					layoutparams.setMargins(0, 0, 0, 0);
				ud2.setLayoutParams(layoutparams);
				tag_container.addView(ud2);
			}

			// set new / 1:new, 2:up, 3:both(up+new)
			boolean exist_new_tag = false;
			// alarm 1 or 3 forces the new tag; otherwise it appears only when episodeCount is
			// exactly 1, so alarm 2 with one episode still shows it.
			if (items.get(position).alarm != 1 && items.get(position).alarm != 3) {
				if (items.get(position).episodeCount == 1) // 첫화이면 new tag
															// 표시
					exist_new_tag = true;
			} else
				exist_new_tag = true;
			if (exist_new_tag) {
				ImageView tag_new = new ImageView(getActivity());
				tag_new.setImageResource(R.drawable.tag_new);
				LinearLayout.LayoutParams layoutparams1;
				layoutparams1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutparams1.gravity = Gravity.CENTER_VERTICAL;
				layoutparams1.setMargins((int)D2Util.dipToPixels(getActivity(), 2f), 0, 0, 0);
				tag_new.setLayoutParams(layoutparams1);
				tag_container.addView(tag_new);
			}

			// set comple tag
			if (items.get(position).complete) {
				ImageView tag_complete = new ImageView(getActivity());
				tag_complete.setImageResource(R.drawable.tagbg_complete02);
				LinearLayout.LayoutParams layoutparams1;
				layoutparams1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutparams1.gravity = Gravity.CENTER_VERTICAL;
				layoutparams1.setMargins((int)D2Util.dipToPixels(getActivity(), 2f), 0, 0, 0);
				tag_complete.setLayoutParams(layoutparams1);
				tag_container.addView(tag_complete);
			}

			// set event tag
			if (items.get(position).event == 1) {
				ImageView tag_event = new ImageView(getActivity());
				LinearLayout.LayoutParams layoutparams1;
				layoutparams1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutparams1.gravity = Gravity.CENTER_VERTICAL;
				layoutparams1.setMargins((int)D2Util.dipToPixels(getActivity(), 2f), 0, 0, 0);
				tag_event.setLayoutParams(layoutparams1);
				tag_event.setImageResource(R.drawable.tagbg_event02); // 이벤트
																		// 표지
				tag_container.addView(tag_event);
			}

			// set up tag
			boolean exist_up_tag = false;
			// alarm 2 or 3 forces the up tag; otherwise it needs reg_date <= now <= reg_date + 48
			// h. Registered Monday 10:00, it shows at Wednesday 09:00 (47 h) but not at 11:00 (49
			// h), and a future reg_date fails the second comparison.
			if (items.get(position).alarm != 2 && items.get(position).alarm != 3) {
				if (items.get(position).reg_date != null) {
					// 현재 시간의 calender 확보
					Calendar rightNow = Calendar.getInstance();
					// Contents 날짜 기준 저장
					Calendar cal = Calendar.getInstance();
					cal.setTime(items.get(position).reg_date);
					cal.add(Calendar.HOUR_OF_DAY, 48);

					Calendar calendar = Calendar.getInstance();
					calendar.setTime(items.get(position).reg_date);

					if (cal.compareTo(rightNow) >= 0 && rightNow.compareTo(calendar) >= 0) {
						// 자료 등록 날짜 이후 48시간 이내
						exist_up_tag = true;
					}
				}
			} else
				exist_up_tag = true;
			if (exist_up_tag) {
				ImageView tag_up = new ImageView(getActivity());
				LinearLayout.LayoutParams layoutparams1;
				layoutparams1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutparams1.gravity = Gravity.CENTER_VERTICAL;
				layoutparams1.setMargins((int)D2Util.dipToPixels(getActivity(), 2f), 0, 0, 0);
				tag_up.setLayoutParams(layoutparams1);
				tag_up.setImageResource(R.drawable.tag_up);
				tag_container.addView(tag_up);
			}

			// set world tag
			ImageView tagWorld = (ImageView) view.findViewById(R.id.tagWorld);
			if (items.get(position).worldFlag)
				tagWorld.setVisibility(View.VISIBLE);
			else
				tagWorld.setVisibility(View.INVISIBLE);

			// set image
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			// The view is hidden and its old bitmap detached and recycled before a resized
			// download is requested for the new URL.
			if (items.get(position).thumbnail != null) {
				String url = items.get(position).thumbnail;
				ImageViewTag tag = (ImageViewTag) imageView.getTag();
				tag.setLoadUrl(url);
				imageView.setVisibility(View.INVISIBLE);
				
	            Drawable drawable = imageView.getDrawable();
	            if (drawable != null && drawable instanceof BitmapDrawable) {
	                imageView.setImageBitmap(null);
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if (bitmap != null)
						bitmap.recycle();
	            }
				DownloadManager.doDownload(handler, url, imageView, true);
			}
			
			return view;
		}
	}

	/**
	 * The comic index goes both into the application object and into the intent extras, with
	 * contentsType 1, before DetailActivity opens with a slide transition.
	 */
	private void selectItem(int position) {

		Comic item = gridItems.get(position);
		D2App application = ((D2App) getActivity().getApplicationContext());
		application.contentId = item.index;
		
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("contentId", item.index);
		bundle.putInt("contentsType", 1);
		intent.putExtras(bundle);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
	}

	/**
	 * Sends a request for comicsType 1 sorted by _filter1 and _filter2; any earlier request is
	 * interrupted and stopped first.
	 */
	void doLoadContent() {

		int comicsType = 1;
		String ApiURI = "/api/ComicsList";
		boolean use_api_key;

		if (apiThread != null) {
			if (apiThread.isAlive())
				apiThread.interrupt();
			
			apiThread.doStop();
		}
		
		// The adapter shares this list, so clearing it empties the grid contents before the new
		// request. The grid is notified at once so it does not keep the old count.
		gridItems.clear();
		if (toonGridAdapter != null)
			toonGridAdapter.notifyDataSetChanged();

		use_api_key = true;
		apiThread = new D2Thread(getActivity(), new Handler(), use_api_key, D2Thread.HttpMethod.GET, ApiURI, true);
		apiThread.addParameter("comicsType", Integer.toString(comicsType));
		apiThread.addParameter("requestType", ((D2App) getActivity().getApplicationContext()).requestType);
		apiThread.addParameter("nSortBy", Integer.toString(_filter1));
		apiThread.addParameter("nSortBy2", Integer.toString(_filter2));
		apiThread.setListener(new D2Thread.OnD2APIListener() {
			
			@Override
			public void onNetworkCheck(String msg) {
				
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
			public void onComplete(boolean exception, String error) {
				
				apiThread = null;
				
				_cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				if (gridItems.size() > 0)
					notExistContents.setVisibility(View.INVISIBLE);
				else
					notExistContents.setVisibility(View.VISIBLE);
				if (!exception) {
					if (toonGridAdapter != null) {
						
						// Only this branch updates load_time, so an error leaves the next
						// onCreateView free to reload.
						load_time = System.currentTimeMillis();
						toonGridAdapter.notifyDataSetChanged();
					}

					countLabel.setText("" + gridItems.size());
					
				} else {
					((D2App) getActivity().getApplicationContext()).showAlert(getActivity(),
							"Exception", error);
				}
			}

			@Override
			public void onSuccess(int returnCode, String succMessage,
					String res, HttpResponse h) {

				if (res != null) {
					try {
						JSONObject jObject = new JSONObject(res);
						JSONArray jArray = jObject.getJSONArray("Contents");
						if (jArray != null) {
							if (jObject.isNull("Contents") == false) {
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject object = jArray.getJSONObject(i);
									Comic comic = D2Util.comicParse(object);
									gridItems.add(comic);
								}
							}
						}
					} catch (JSONException e) {
						((D2App) getActivity().getApplicationContext()).showAlert(getActivity(),
								"json Exception", e.toString());
					}
				}
			}

			@Override
			public void onFail(int returnCode, String failMsg, String res) {

				// A return code of 0x25 produces no alert; other failures show the message,
				// followed by the response body when there is one.
				if (returnCode != 0x25) {
					String fail_message;
					if (res != null)
						fail_message = failMsg + "\n" + res;
					else
						fail_message = failMsg;
					((D2App) getActivity().getApplicationContext()).showAlert(getActivity(),
							"에러", fail_message);
				}
			}

		});
		apiThread.start();

		// The progress bar and cover are shown after the thread has started.
		progressBar.setVisibility(View.VISIBLE);
		_cover.setVisibility(View.VISIBLE);
	}

}
