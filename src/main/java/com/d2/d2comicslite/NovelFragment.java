/*
 * Shows one filtered list of comics fetched from the "/api/ComicsList" endpoint, with
 * pull-to-refresh, per-row tags for coupons, events, new, up and completed titles, and thumbnail
 * downloads. newInstance stores the type, filters, position and count listener, and onCreateView
 * then builds the views and registers with D2App for coupon changes. onCreateView calls
 * doLoadContent only if more than 100 seconds have passed since the last successful load.
 * doLoadContent stops any earlier request, clears novelList and starts a D2Thread, whose onSuccess
 * appends parsed rows and whose onComplete updates the empty-state views, refresh state, adapter
 * and count listener. novelList is the same list the adapter reads. imageViewList gathers every
 * inflated thumbnail view so onDestroyView can interrupt its download threads and recycle its
 * bitmaps.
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

/**
 * Registers itself with D2App in onCreateView and unregisters in onDestroyView, so onCouponChanged
 * only runs while a view exists.
 */
public class NovelFragment extends Fragment implements D2App.CopuonListener {

    /**
     * Receives (_position, number of rows) after each successful load, and also when onCreateView
     * reuses a list loaded earlier.
     */
    ContentsCountListener countListener;

    public interface ContentsCountListener {
        public abstract void onSetCount(int index, int count);
    }

    PullRefreshLayout layout;

    /**
     * Sent unchanged as the "comicsType" request parameter.
     */
    String comicsType = "1";
    /**
     * _filter1 indexes the nSortBy array in doLoadContent, so it must stay in 0..2; the value 2
     * also selects notExistContents2 as the empty view. These initial values are overwritten first
     * by the constructor and then by newInstance.
     */
    int _filter1 = 1;
    /**
     * Sent as the integer "nSortBy2" parameter and changed through setFilter.
     */
    int _filter2 = 2;
    /**
     * Index reported back to countListener so the listener can tell which list the count belongs
     * to.
     */
    private int _position;
    /**
     * Posts the delayed refresh and is handed to DownloadManager for thumbnail loads.
     */
    private Handler handler = new Handler();

    /**
     * Request in flight; onComplete sets it to null, and doLoadContent and onDestroyView stop it
     * if it is still set.
     */
    private D2Thread apiThread = null;
    private ListView listView;
    ListAdapter listAdapter = null;

    /**
     * Collects each thumbnail view when it is first inflated, which lets clearImage reach views
     * the list has scrolled away.
     */
    private List<ImageView> imageViewList = new ArrayList<ImageView>();
    private int[] day_res = { 0, R.drawable.tag_sun, R.drawable.tag_mon, R.drawable.tag_tue, R.drawable.tag_wed, R.drawable.tag_thu, R.drawable.tag_fri, R.drawable.tag_sat, };

    /**
     * True from the delayed refresh run until onComplete. While it is set, doLoadContent hides the
     * progress bar and cover, and further pull gestures are ignored.
     */
    boolean refreshing = false;
    ProgressBar progressBar;
    /**
     * Empty-state view shown when no rows load and _filter1 is not 2.
     */
    View notExistContents;
    /**
     * Empty-state view shown instead when no rows load and _filter1 is 2.
     */
    View notExistContents2;

    /**
     * Shown only during a pull-to-refresh load and hidden in onComplete.
     */
    View refreshCover;

    /**
     * Shown together with progressBar during a load that is not a refresh.
     */
    private ImageView _cover;


    public void setContentsCountListener(ContentsCountListener listener) {
        countListener = listener;
    }

    /**
     * Setting load_time to 0 makes the elapsed time in the first onCreateView far above 100
     * seconds, so the first view always loads from the server.
     */
    public NovelFragment() {
        handler = new Handler();
        novelList = new ArrayList<>();
        _filter1 = 0;
        _filter2 = 1;
        isActive = false;
        need_image = false;
        load_time = 0;
    }

    /**
     * Rebuilds the tag strip of one row in a fixed order: coupon, event, new, up, complete. Each
     * tag after the coupon gets a 3 dp left margin. The coupon check also prunes expired coupons
     * from D2App, so drawing a row changes shared state.
     */
    @SuppressWarnings("ResourceAsColor")
    void setupItemTag(View view, final int position) {
        Comic comicsInfo = novelList.get(position);
        LinearLayout tag_container = (LinearLayout)view.findViewById(R.id.tag_container);
        tag_container.removeAllViews();

        boolean exist_coupon_tag = false;
        // couponMap is keyed by the comic index as a string, e.g. index 42 looks up "42".
        Coupon coupon = ((D2App)getActivity().getApplicationContext()).couponMap.get(""+comicsInfo.index);
        if( coupon !=null && !coupon.used ) {
            // A container holds child coupons. The loop stops at the first child that is unexpired
            // and unused; expired children seen before that point are collected in temp and
            // removed after the loop, not during it, because removing inside the for-each would
            // throw ConcurrentModificationException.
            if( coupon.is_container ) {
                List<Coupon> temp = new ArrayList<Coupon>();
                for( Coupon c : coupon.list ) {
                    if( D2Util.isExpired(c.expired_date)) {
                        temp.add(c);
                        continue;
                    }
                    if( !c.used ) {
                        exist_coupon_tag = true;
                        break;
                    }
                }
                // Drops each expired child both from its container and from the app-wide coupons
                // list.
                for( Coupon c : temp ) {
                    coupon.list.remove(c);
                    ((D2App)getActivity().getApplicationContext()).coupons.remove(c);
                    D2Util.debug( "==================쿠폰 만료================ ");
                }
                temp.clear();

                // 상위 쿠폰을 가지고 있고 최종적으로 리스트가 1개면 하위 쿠폰으로 바꿔버린다
                if( coupon.list.size() == 0 ) {
                    ((D2App)getActivity().getApplicationContext()).couponMap.remove(""+comicsInfo.index);
                }
                else if( coupon.list.size() == 1 ) {
                    // With exactly one child left, the map entry is replaced by that child, so
                    // later calls take the single-coupon branch; with none left, the entry is
                    // removed and no coupon tag is shown on later calls.
                    Coupon c = coupon.list.get(0);
                    ((D2App)getActivity().getApplicationContext()).couponMap.remove(""+comicsInfo.index);
                    ((D2App)getActivity().getApplicationContext()).couponMap.put(""+comicsInfo.index, c);
                }
            }
            else {
                // A single expired coupon is removed from both app collections and gives no tag;
                // an unexpired, unused one gives the tag.
                if( D2Util.isExpired(coupon.expired_date)) {
                    ((D2App)getActivity().getApplicationContext()).coupons.remove(coupon);
                    ((D2App)getActivity().getApplicationContext()).couponMap.remove(""+comicsInfo.index);
                    D2Util.debug( "==================쿠폰 만료================ ");
                }
                else {
                    if( !coupon.used ) {
                        exist_coupon_tag = true;
                    }
                }
            }
        }

        if( exist_coupon_tag ) {
            //쿠폰이 있으면
            ImageView tag_coupon = new ImageView(getActivity());
            //쿠폰 이미지 추가
            tag_coupon.setImageResource(R.drawable.coupon_list);
            tag_container.addView(tag_coupon);
        }

        if( comicsInfo.event == 1 ) {
            // 이벤트 표시
            ImageView tag_event = new ImageView(getActivity());
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutparams.setMargins((int)D2Util.dipToPixels(getActivity(), 3), 0, 0, 0);
            tag_event.setLayoutParams(layoutparams);
            tag_event.setImageResource(R.drawable.tagbg_event02);
            tag_container.addView(tag_event);
        }

        // alarm 1 or 3 marks new and alarm 2 or 3 marks up, so 3 shows both. Only when alarm is
        // neither 1 nor 3 does an episode count of exactly 1 mark the row as new.
        boolean exist_new_tag = false;
        // new 표시
        if( comicsInfo.alarm == 1 || comicsInfo.alarm == 3 ) {
            exist_new_tag = true;
        }
        else {
            //새 에피소드
            if( comicsInfo.episodeCount == 1 ) {
                exist_new_tag = true;
            }
        }
        if( exist_new_tag ) {
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutparams.setMargins((int)D2Util.dipToPixels(getActivity(), 3), 0, 0, 0);
            ImageView tag_new = new ImageView(getActivity());
            tag_new.setLayoutParams(layoutparams);
            tag_new.setImageResource(R.drawable.tag_new);
            tag_container.addView(tag_new);
        }

        boolean exist_up_tag = false;
        // UP 표시
        if( comicsInfo.alarm == 2 || comicsInfo.alarm == 3 ) {
            exist_up_tag = true;
        }
        else {
            // 등록 후 48시간 이내면 UP 표시
            if( comicsInfo.reg_date != null ) {
                // The window runs from reg_date to reg_date plus 48 hours, both ends included. For
                // example, registered Monday 10:00: now Wednesday 09:59 shows UP, Wednesday 10:01
                // does not, and a reg_date later than now also does not. "today" holds reg_date
                // itself.
                Calendar rightNow = Calendar.getInstance();
                Calendar limit = Calendar.getInstance();
                limit.setTime(comicsInfo.reg_date);
                limit.add(Calendar.HOUR_OF_DAY, 2*24);//48

                Calendar today = Calendar.getInstance();
                today.setTime(comicsInfo.reg_date);

                if( limit.compareTo(rightNow) >=0 && rightNow.compareTo(today) >= 0 ) {
                    exist_up_tag = true;
                }
            }
        }

        if( exist_up_tag ) {
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutparams.setMargins((int)D2Util.dipToPixels(getActivity(), 3), 0, 0, 0);
            ImageView tag_up = new ImageView(getActivity());
            tag_up.setLayoutParams(layoutparams);
            tag_up.setImageResource(R.drawable.tag_up);
            tag_container.addView(tag_up);
        }

        // 완결 표시
        if( comicsInfo.complete ) {

            ImageView tag_complete = new ImageView(getActivity());
            tag_complete.setImageResource(R.drawable.tagbg_complete02);
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutparams.setMargins((int)D2Util.dipToPixels(getActivity(), 3), 0, 0, 0);
            tag_complete.setLayoutParams(layoutparams);
            tag_container.addView(tag_complete);
        }

    }

    /**
     * Redraws tags only for rows on screen. getChildAt takes an index among visible children, so
     * the adapter position i is shifted by the first visible position; e.g. first visible 5 and i
     * = 7 gives child 2.
     */
    @Override
    public void onCouponChanged() {
        // 쿠폰이 바뀌면 보이는 항목들의 태그를 다시 그린다
        if( listView != null ) {
            int offset = listView.getFirstVisiblePosition();
            for (int i=listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition();i++) {
                View v = listView.getChildAt(i - offset);
                setupItemTag(v, i);
            }
        }
    }

    // 상위 프래그먼트에서 필터 기능 설정하면 여기에 반영되도록
    public void setFilter(int filter) {
        // Reloads only for a new value while a view exists; otherwise the value is only stored and
        // used by the next doLoadContent.
        if( _filter2 != filter ) {
            _filter2 = filter;
            if( listView != null ) {
                doLoadContent();
            }
        }
    }


    /**
     * Fields are set directly on the new instance rather than through arguments, and the count
     * listener is stored as given.
     */
    public static NovelFragment newInstance(String comicsType, int filter1, int filter2, int posi, ContentsCountListener listener) {
        NovelFragment fragment = new NovelFragment();
        fragment.comicsType = comicsType;
        fragment._filter1 = filter1;
        fragment._filter2 = filter2;
        fragment._position = posi;
        fragment.setContentsCountListener(listener);

        return fragment;
    }

    /**
     * Shared with ListAdapter by reference. It lives on the fragment rather than the view, so rows
     * survive onDestroyView and can be reused by the next onCreateView.
     */
    private List<Comic> novelList;

    boolean isActive;
    boolean need_image;
    /**
     * Time in milliseconds of the last successful load, used by onCreateView to skip reloading
     * within 100 seconds.
     */
    long load_time;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Any exception thrown while wiring the views is shown as an alert, and the inflated view is
	 * still returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        need_image =false;
		View view = inflater.inflate(R.layout.fragment_novel, container, false);
        ((D2App)getActivity().getApplicationContext()).addListener(NovelFragment.this);

        try {
            notExistContents = view.findViewById(R.id.no_result);
            notExistContents.setVisibility(View.INVISIBLE);
            notExistContents2 = view.findViewById(R.id.no_result_complete);
            notExistContents2.setVisibility(View.INVISIBLE);

            _cover = (ImageView)view.findViewById(R.id.UserNotAction);
            _cover.setVisibility(View.INVISIBLE);
            progressBar = (ProgressBar)view.findViewById(R.id.loading);
            progressBar.setVisibility(View.INVISIBLE);


            listAdapter = new ListAdapter(getActivity(), novelList);
            listView = (ListView) view.findViewById(R.id.novel_list);
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectItem(position);
                }
            });

            refreshing = false;
            refreshCover = view.findViewById(R.id.refreshCover);
            refreshCover.setVisibility(View.INVISIBLE);

            layout = (PullRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
            layout.setRefreshStyle(1);
            // A pull waits one second before loading. listView is checked again inside the
            // Runnable because the view may have been destroyed during that second.
            layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if( !refreshing ) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if( listView == null ) {
                                    return;
                                }
                                refreshing = true;
                                refreshCover.setVisibility(View.VISIBLE);
                                doLoadContent();
                            }
                        }, 1000);
                    }
                }
            });

            // 1000*100 ms is 100 seconds. For example, a view recreated 60 seconds after the last
            // load keeps the cached rows and only restores the empty-state views and the count;
            // one recreated after 120 seconds reloads.
            long dtime = System.currentTimeMillis() - load_time;
            D2Util.debug( "duration:"+dtime );
            if( dtime > 1000*100 ) {
                doLoadContent();
            }
            else {
                if (novelList.size() > 0) {
                    notExistContents.setVisibility(View.INVISIBLE);
                    notExistContents2.setVisibility(View.INVISIBLE);
                } else {
                    if ( _filter1 == 2 ) {

                        notExistContents.setVisibility(View.INVISIBLE);
                        notExistContents2.setVisibility(View.VISIBLE);

                    } else {
                        notExistContents.setVisibility(View.VISIBLE);
                        notExistContents2.setVisibility(View.INVISIBLE);
                    }
                }
                if( countListener !=null ) {
                    countListener.onSetCount(_position, novelList.size());
                }
            }
        }
        catch(Exception e) {
            ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", e.getMessage());
        }
		return view;
	}

    /**
     * Restarts downloads for the rows on screen using each tag's current URL, skipping rows whose
     * tag holds the "no_image" marker set by getView. The image stays invisible until the download
     * replaces it.
     */
    void loadImage() {
        int offset = listView.getFirstVisiblePosition();
        for (int i=listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition();i++) {
            View v = listView.getChildAt(i - offset);
            ImageView imageView = (ImageView)v.findViewById(R.id.title_image);
            ImageViewTag tag = (ImageViewTag) imageView.getTag();
            if( !tag.getCurrentUrl().equals("no_image") ) {
                String imageUrl = tag.getCurrentUrl();
                tag.setLoadUrl(imageUrl);
                imageView.setVisibility(View.INVISIBLE);
                DownloadManager.doDownload(handler, imageUrl, imageView, false);
            }
        }
    }

    /**
     * Walks every thumbnail view ever inflated, interrupts its download thread if the tag has one,
     * and recycles its bitmap. The view is detached from the bitmap first so it never draws a
     * recycled bitmap.
     */
    void clearImage() {
        D2Util.debug( "NovelFragment - clearImage" );
        for( int i=0; i<imageViewList.size(); i++ ) {
            ImageView imageView = imageViewList.get(i);
            ImageViewTag _tag = (ImageViewTag) imageView.getTag();
            if( _tag != null ) {
                Thread thread = _tag.getThread();
                if (thread != null) {
                    thread.interrupt();
                }
            }
            // image의 bitmap이미지 해제해주자
            Drawable drawable = imageView.getDrawable();
            if( drawable != null && drawable instanceof BitmapDrawable) {
                imageView.setImageBitmap(null);
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if( bitmap != null ) {
                    bitmap.recycle();
                }
                D2Util.debug( "NovelFragment : bitmap release");
            }
        }
    }

    /**
     * Unregisters from coupon events, stops the request and drops view references. novelList and
     * load_time are kept for the next onCreateView.
     */
    @Override
	public void onDestroyView() {

        ((D2App)getActivity().getApplicationContext()).removeListener(NovelFragment.this);

		if(apiThread != null) {
			if( apiThread.isAlive() ) {
				apiThread.interrupt();
			}
			// doStop runs even when the thread is no longer alive, and the reference is cleared so
			// no later call stops it again.
			apiThread.doStop();
			apiThread = null;
		}

        need_image = false;
        _cover = null;
        progressBar = null;
        listAdapter = null;
        listView.setAdapter(null);
        listView = null;
		super.onDestroyView();

        clearImage();
        imageViewList.clear();

        System.gc();

        D2Util.debug( "NovelFragment - onDestroyView" );
	}

	/**
	 * Stores the chosen comic's index in D2App as well as in the intent extras, then opens
	 * DetailActivity with the id, type and title and a slide transition.
	 */
	private void selectItem(int position) {

		Comic comicsInfo = novelList.get(position);
        ((D2App)getActivity().getApplicationContext()).contentId = comicsInfo.index;

		Intent intent = new Intent(getActivity(), DetailActivity.class);
		Bundle args = new Bundle();
		args.putInt("contentId", comicsInfo.index);
		args.putInt("contentsType", comicsInfo.type);
		args.putString("title",  comicsInfo.comicTitle);
		intent.putExtras(args);
		this.startActivity(intent);
		getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
	}


	/**
	 * Interrupts and stops any earlier request before clearing novelList, since that request's
	 * onSuccess would otherwise append into the new list. novelList is the same object the adapter
	 * reads, so clearing it empties the adapter's data too. The adapter is notified right after the
	 * clear and again in onComplete.
	 */
	void doLoadContent() {
		// 진행중인 쓰레드 작업이 있으면 취소 시킨다.
		if(apiThread != null) {
			if( apiThread.isAlive() ) {
				apiThread.interrupt();
			}
			apiThread.doStop();
		}
		novelList.clear();
		if( listAdapter != null ) {
			listAdapter.notifyDataSetChanged();
		}

        // Maps _filter1 0, 1, 2 to the server values "0", "1", "3"; e.g. _filter1 = 2 sends "3".
        // Any other index throws ArrayIndexOutOfBoundsException.
        String[] nSortBy = {
                "0",
                "1",
                "3",
        };

        boolean use_cipher = true;
		// Every load builds a new D2Thread; a D2Thread is never reused after it is stopped.
		apiThread = new D2Thread(getActivity(), new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList", true);
		apiThread.addParameter("comicsType", comicsType);
        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("nSortBy", nSortBy[_filter1]);
        apiThread.addParameter("nSortBy2", Integer.toString(_filter2));

		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onNetworkCheck(String message) {
				// The OK button retries the whole load by calling doLoadContent again.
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

            // Runs after the request ends, whether it succeeded or failed. Setting apiThread to
            // null means the next doLoadContent has nothing to stop. Empty-state views follow the
            // same rule as in onCreateView.
            @Override
            public void onComplete(boolean exception, String message) {
                apiThread = null;
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                if( novelList.size() > 0 ) {
                    notExistContents.setVisibility(View.INVISIBLE);
                    notExistContents2.setVisibility(View.INVISIBLE);
                }
                else {
                    if( _filter1 == 2 ) {
                        notExistContents.setVisibility(View.INVISIBLE);
                        notExistContents2.setVisibility(View.VISIBLE);
                    }
                    else {
                        notExistContents.setVisibility(View.VISIBLE);
                        notExistContents2.setVisibility(View.INVISIBLE);
                    }
                }

                // Ends a pull-to-refresh by clearing the flag, hiding its cover and stopping the
                // layout's spinner.
                if( refreshing ) {
                    refreshing = false;
                    refreshCover.setVisibility(View.INVISIBLE);
                    layout.setRefreshing(false);
                }

                // load_time is updated only on success while the adapter exists, so a failed or
                // detached load makes the next onCreateView fetch again.
                if( !exception ) { //정상 처리
                    if( listAdapter != null ) {
                        load_time = System.currentTimeMillis();
                        listAdapter.notifyDataSetChanged(); //어답터 새롭게 호출
                    }
                    if( countListener !=null ) {
                        countListener.onSetCount(_position, novelList.size());
                    }
                }
                else {
                	((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", message);
                }

            }

			// Appends one Comic per element of the "Contents" array; emptying the list is left to
			// doLoadContent. getJSONArray throws JSONException if the key is missing or not an
			// array, and that error is shown as an alert.
			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				try {
					if(body != null) {
						JSONObject obj = new JSONObject(body);
						JSONArray jarray = obj.getJSONArray("Contents");
						if( jarray != null && !obj.isNull("Contents") ) {
							for(int i=0; i<jarray.length(); i++){
								JSONObject jObjectItem = jarray.getJSONObject(i);
								Comic comicsInfo = D2Util.comicParse(jObjectItem);
								novelList.add(comicsInfo);
							}
						}
					}
				} catch (JSONException e) {
					((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				// A returnCode of 37 produces no alert; any other failure shows the message,
				// followed by the body on a new line when there is one.
				if( returnCode != 37 ) {
					String detail = message;
					if(body != null) {
						detail += "\n"+body;
					}
					((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", detail);
				}
			}
		});
		apiThread.start();

		// A pull-to-refresh load already shows refreshCover, so the progress bar and cover are
		// used only for other loads.
		if( !refreshing ) {
			progressBar.setVisibility(View.VISIBLE);
			_cover.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Reads the same list object as the fragment, so clearing or appending to novelList changes
	 * what getCount reports until the next notify.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context = null;
	    private List<Comic> items = null;
	    
	    public ListAdapter(Context context, List<Comic> items) {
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
            // Positions double as ids, so ids are not stable when the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An ImageViewTag is created only when a row is inflated; recycled rows keep their
            // tag, and imageViewList grows by one per inflation, not per bind.
            View pView = convertView;
            if( pView == null ) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                pView = vi.inflate(R.layout.novel_list_item, null);

                ImageView imageView = (ImageView)pView.findViewById(R.id.title_image);
                ImageViewTag tag = new ImageViewTag();
                imageView.setTag(tag);
                // Target thumbnail size of 70 by 102 dp, converted to pixels for the current
                // screen.
                tag.width = (int)D2Util.dipToPixels(getActivity(), 70);
                tag.height = (int)D2Util.dipToPixels(getActivity(), 102);

                imageViewList.add(imageView);
            }

            TextView Title = (TextView)pView.findViewById(R.id.Title);
            Title.setText(items.get(position).comicTitle);

            TextView Author = (TextView)pView.findViewById(R.id.Author);
            String writer = items.get(position).writer;
            // The artist is appended after " | " only when present, e.g. writer "A" and artist "B"
            // give "A | B".
            if( items.get(position).artist != null ) {
                writer += " | "+items.get(position).artist;
            }
            Author.setText(writer);

            TextView desc = (TextView)pView.findViewById(R.id.desc);
            String _desc = items.get(position).contents;
            desc.setText(_desc);

            ImageView tag15 = (ImageView)pView.findViewById(R.id.tag15);
            // Age 19 or more shows the 19 badge and 15 to 18 shows the 15 badge; e.g. 17 shows the
            // 15 badge and 12 hides the view.
            if( items.get(position).age >= 15 ) {
                tag15.setVisibility(View.VISIBLE);
                if( items.get(position).age >= 19 ) {
                    tag15.setImageResource(R.drawable.tag_age19);
                }
                else {
                    tag15.setImageResource(R.drawable.tag_age15);
                }
            }
            else {
                tag15.setVisibility(View.INVISIBLE);
            }

            LinearLayout day_container = (LinearLayout)pView.findViewById(R.id.day_container);
            day_container.removeAllViews();
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setupItemTag(pView, position);


            ImageView tagWorld = (ImageView)pView.findViewById(R.id.tagWorld);
            if( items.get(position).worldFlag ) {
                tagWorld.setVisibility(View.VISIBLE);
            }
            else {
                tagWorld.setVisibility(View.INVISIBLE);
            }

            // The tag records the URL to load and the image stays invisible until DownloadManager
            // fills it.
            if( items.get(position).thumbnailB != null ) {
                ImageView imageView = (ImageView)pView.findViewById(R.id.title_image);
                String imageUrl = items.get(position).thumbnailB;
                ImageViewTag tag = (ImageViewTag)imageView.getTag();
                tag.setLoadUrl(imageUrl);
                imageView.setVisibility(View.INVISIBLE);
             	DownloadManager.doDownload(handler, imageUrl, imageView, true);
            }
            else {
                ImageView imageView = (ImageView)pView.findViewById(R.id.title_image);
                ImageViewTag tag = (ImageViewTag)imageView.getTag();
                // "no_image" marks a row without a thumbnail, and loadImage skips rows with that
                // marker; the drawable is cleared so a recycled row does not keep another title's
                // picture.
                tag.setLoadUrl("no_image");
                imageView.setImageDrawable(null);
            }

            return pView;
        }
	}

}
