/*
 * Shows a list of comics fetched from "/api/ComicsList" with comicsType 4, sorted by the option
 * picked in a combo box. onCreateView builds the row views around the shared pressList and starts
 * doLoadContent when the last successful load is more than 100000 ms old. doLoadContent stops any
 * earlier D2Thread, empties pressList and starts a new request: onSuccess appends parsed Comic
 * objects, and onComplete hides the loading views and refreshes the adapter. Every ImageView the
 * adapter inflates is recorded in imageViewList, so clearImage can interrupt its download thread
 * and recycle its bitmap when onDestroyView runs.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below the view references outlive onDestroyView, so pressList, the sort choice and
 * load_time carry over when the view is created again.
 */
public class PublicFragment extends Fragment {
    /**
     * Set by newInstance from the parameter name through ContentsFilter.valueOf.
     */
    ContentsFilter contentsFilter;
    private int position;
    
    private ImageView _cover;
    ProgressBar progressBar;
    TextView countLabel;
    View notExistContents;
    
    // Listener
    MainStateListener mainStateListener;

    /**
     * Sent as nSortBy; onCreateView resets it to 0 before any request is made.
     */
    int _filter1 = 1;
    /**
     * Sent as nSortBy2; this is the combo box index plus one, so 1 selects the first option.
     */
    int _filter2 = 2;

    private ListView listView;
    private Handler handler = new Handler();
    
    private D2Thread apiThread = null;
    ListAdapter listAdapter  = null;
    private List<ImageView> imageViewList = new ArrayList<ImageView>();

    /**
     * The filter is stored on the new instance directly rather than in an arguments Bundle.
     */
    public static PublicFragment newInstance(String param) {
    	PublicFragment fragment = new PublicFragment();
        fragment.contentsFilter = ContentsFilter.valueOf(param);
        return fragment;
    }

    public void loadContents(Activity activity) {
        // The cast throws ClassCastException if the activity does not implement MainStateListener.
        mainStateListener = (MainStateListener)activity;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        D2Util.debug("PublicFragment - onAttach");
        
        try {
        	mainStateListener = (MainStateListener)activity;
        } catch (ClassCastException e) {
            // The exception is rethrown with the activity's description so the failure names the
            // host activity.
            throw new ClassCastException(activity.toString() + " must implement MenuStateListener");
        }
    }
    
    public PublicFragment() {
    	handler = new Handler();
    	// pressList is created here rather than in onCreateView, so its items survive view
    	// destruction and are shown again when the view is rebuilt.
    	pressList = new ArrayList<Comic>();            
    	_filter2 = 1;

    	isActive = false;
    	
    	need_image = false;
        // With load_time at 0 the first onCreateView sees a very large duration and starts a load.
        load_time = 0;    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }    
    
    boolean isActive;
    boolean need_image;
    /**
     * The time in milliseconds of the last successful load that reached the adapter; it is set in
     * onComplete.
     */
    long load_time;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	need_image = false;
    	
    	View view = inflater.inflate(R.layout.fragment_public, container, false);
    	
    	try {
        	_cover = (ImageView)view.findViewById(R.id.UserNotAction);
        	// The cover stays hidden until doLoadContent shows it together with the progress bar
        	// during a request.
        	_cover.setVisibility(View.INVISIBLE);

        	progressBar = (ProgressBar)view.findViewById(R.id.loading);
        	progressBar.setVisibility(View.INVISIBLE);
    		
        	// The adapter holds the same pressList object, so clear and add in doLoadContent and
        	// onSuccess show up once notifyDataSetChanged is called.
        	listAdapter = new ListAdapter(getActivity(), pressList);        	
            listView = (ListView)view.findViewById(R.id.public_list);
            listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
            listView.setAdapter(listAdapter); 
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {                	
                    selectItem(position);
                }
            });    
            
            notExistContents = (View)view.findViewById(R.id.no_result);
            // The empty-state view is shown only when pressList holds no items.
            if(pressList.size() > 0)
            	notExistContents.setVisibility(View.INVISIBLE);
            else
            	notExistContents.setVisibility(View.VISIBLE);
						        	
            countLabel = (TextView)view.findViewById(R.id.count);
            countLabel.setText("" + pressList.size());

            _filter1 = 0;
            
            // There are three sort options in the combo box: by popularity, by latest and by
            // views.
            String[] combo_strings = {"인기순", "최신순", "조회순"};
            ComboBox comboBox = (ComboBox)view.findViewById(R.id.ComboBox);
            // The preselected index is _filter2 - 1, so a rebuilt view shows the sort that was
            // last requested.
            comboBox.setup(_filter2 - 1, combo_strings, new ComboBox.ComboBoxItemClickListener() {
                
                @Override
                public void onItemClick(int position, String text) {
                    D2Util.debug("=======combo box========" + position + " - " + text);
                        
                    // A reload happens only when the choice changes. For example, picking the
                    // second entry gives position 1, and if _filter2 was 1 it becomes 2 and
                    // doLoadContent runs.
                    if( _filter2 != position + 1 ) {
                        _filter2 = position + 1;
                        doLoadContent();
                    }
                }
                
            });   
            
            long duration = System.currentTimeMillis() - load_time;
            D2Util.debug("duration:" + duration);
            // Reopening the view within 100 seconds of the last successful load reuses pressList
            // without a request. With load_time 0, the duration is the current epoch time, which
            // is far above the limit.
            if(duration > 100000 ) {
            	doLoadContent();
            }
    		
    	} catch(Exception e) {
    		((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", e.getMessage());
    	}

        return view;
    }    
    
    void loadImage() {
    	
    	// getChildAt counts from the first visible row, so child i - offset is the row at adapter
    	// position i.
    	int offset = listView.getFirstVisiblePosition();
        for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition() ; i++) {
        	ImageView imageView = (ImageView)listView.getChildAt(i-offset).findViewById(R.id.title_image);
        	ImageViewTag tag = (ImageViewTag)imageView.getTag();
        	
        	// Rows whose tag URL is "no_image" are skipped. Every other visible row is hidden and
        	// its thumbnail is downloaded again.
        	if(!tag.getCurrentUrl().equals("no_image")) {
        		String imageUrl =  tag.getCurrentUrl();
        		tag.setLoadUrl(imageUrl);
        		imageView.setVisibility(View.INVISIBLE);
        		DownloadManager.doDownload(handler, imageUrl, imageView, false);
	        }
        }
    }
    
    void clearImage() {
        D2Util.debug("PublicFragment - clearImage");
        
		int i=0;
		// This walks every ImageView ever inflated by the adapter, not only the rows that are
		// visible now.
		while(i<imageViewList.size()) {
			ImageView imageView = imageViewList.get(i);
			ImageViewTag _tag = (ImageViewTag)imageView.getTag();
			if(_tag != null) {
				Thread t = _tag.getThread();
				if(t != null) {
					// This interrupts whatever thread the tag holds for the image's download.
					t.interrupt();
				}
			}

			Drawable d = imageView.getDrawable();			
			if(d != null && d instanceof BitmapDrawable) {
				// The view is detached from its bitmap before recycle, so it does not draw a
				// recycled bitmap.
				imageView.setImageBitmap(null);
		        Bitmap b = ((BitmapDrawable) d).getBitmap();
		        if (b != null) {
		        	b.recycle();
		        }    
		        D2Util.debug("PublicFragment : bitmap release");
			}
			
			i++;
		}
    }
        
    @Override
    public void onDestroyView() {
	    need_image = false;
	    
		// The running request is interrupted and stopped before the views it touches in onComplete
		// are released.
		if(apiThread != null) {
			if(apiThread.isAlive())
				apiThread.interrupt();
	    
			apiThread.doStop();
			apiThread = null;
		}
	    
		if(_cover != null)
			_cover = null;
	 
	    if(progressBar != null)
	    	progressBar = null;
	    
	    listAdapter = null;
	    // The adapter is detached from the ListView before the reference is dropped.
	    listView.setAdapter(null);
	    listView = null;
	    
        super.onDestroyView();
        
        // Bitmaps are released after super.onDestroyView. imageViewList is then emptied so the
        // next adapter starts from an empty list.
        clearImage();
        imageViewList.clear();
        
        System.gc();
        
        D2Util.debug("PublicFragment - onDestroyView");
    }

    /** Called when a list item is selected */
    private void selectItem(int position) {
    	
		// The selected item's index is stored in the app's contentId and also passed in the
		// Bundle.
		Comic i = pressList.get(position);
		((D2App)getActivity().getApplicationContext()).contentId = i.index;

		Intent intent = new Intent(getActivity(), DetailActivity.class);
		
		//create a Bundle Object
		Bundle b = new Bundle();
		b.putInt("contentId", i.index);
		// The value 4 matches the comicsType sent in doLoadContent.
		b.putInt("contentsType", 4);
		b.putString("title", i.comicTitle);
		
		//add the bundle to the intent object
		intent.putExtras(b);
		
		startActivity(intent);
		// This sets the slide animation for the switch to DetailActivity.
		getActivity().overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);	
    }
    
    /**
     * The list is shared by the adapter, the request callbacks and selectItem; only onSuccess adds
     * items to it.
     */
    private List<Comic> pressList;
    
    /**
     * Binds each Comic to a public_list_item row and rebuilds its day and status badges each time
     * the row is bound.
     */
    private class ListAdapter extends BaseAdapter {
        
        private List<Comic> items;
        private Context     context;

        public ListAdapter(Context context, List<Comic> friends) {

            this.context = context;
            // The adapter keeps a reference to the caller's list, not a copy.
            items        = friends;
        }

        @Override
        public int getCount( ) {

            return items.size( );
        }

        @Override
        public Object getItem(int position) {

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The row position doubles as the item id.
            return position;
        }

        /**
         * Indexes 1 to 7 map to Sunday through Saturday, and index 0 is never used because of the
         * range checks. For example, update_date1 = 2 picks tag_mon.
         */
        private int[] day_res = { 0 , R.drawable.tag_sun, R.drawable.tag_mon, R.drawable.tag_tue, 
        		R.drawable.tag_wed, R.drawable.tag_thu, R.drawable.tag_fri, R.drawable.tag_sat };
        
        @Override
        public View getView(int position, View v, ViewGroup parent) {

            View view = v;
            // A new row is inflated only when there is no recycled view. Each new row's image gets
            // one ImageViewTag sized 162 by 235 dp in pixels and is added to imageViewList. That
            // list therefore grows with inflated rows, not with items.
            if (view == null) {

                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.public_list_item, null);
                
                ImageView imageView = (ImageView)view.findViewById(R.id.title_image);
                
                ImageViewTag tag = new ImageViewTag();
                imageView.setTag(tag);
                
                tag.width = (int)D2Util.dipToPixels(getActivity(), 162);
                tag.height =  (int)D2Util.dipToPixels(getActivity(), 235);
                
                imageViewList.add(imageView);
            }

            TextView textView = (TextView)view.findViewById(R.id.Title);
            textView.setText(items.get(position).comicTitle);
        
            TextView author = (TextView)view.findViewById(R.id.Author);
            // The artist is appended after " | " only when it is non-null. For example, writer "A"
            // and artist "B" show as "A | B".
            String autor_str = items.get(position).writer;
            if(items.get(position).artist != null) {
                autor_str += " | " + items.get(position).artist;
            }
            author.setText(autor_str);
        
            TextView desc = (TextView)view.findViewById(R.id.desc);
            String desc_str = items.get(position).contents;
            // Text longer than 118 characters is cut to its first 115 plus "...", which gives 118.
            // A 200-character text becomes 118 characters, and one of exactly 118 characters is
            // left unchanged.
            if( items.get(position).contents.length() > 118 ) {
                desc_str = items.get(position).contents.substring(0, 115);
                desc_str += "...";
            }
            desc.setText(desc_str);
        
            ImageView tag15 = (ImageView)view.findViewById(R.id.tag15);
            
            // The badge uses the 19 image when age is 19 or more and the 15 image when age is 15
            // to 18. Below 15 the badge is hidden.
            if(items.get(position).age >= 15) {
                tag15.setVisibility(View.VISIBLE);
                if(items.get(position).age >= 19) {
                    tag15.setImageResource(R.drawable.tag_age19);
                } else {
                    tag15.setImageResource(R.drawable.tag_age15);
                }
            }
            else {
                tag15.setVisibility(View.INVISIBLE);
            }
        
            
            // day
            LinearLayout day_container = (LinearLayout)view.findViewById(R.id.day_container);
            // Recycled rows still hold the previous item's badges, so both containers are emptied
            // before new badges are added.
            day_container.removeAllViews();
            
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                
            // A value of 1 to 7 adds a weekday badge and 99 adds the everyday badge. Any other
            // value adds nothing.
            if(items.get(position).update_date1 > 0 && items.get(position).update_date1 < 8) {
                ImageView ud1 = new ImageView(getActivity());
                ud1.setImageResource(day_res[items.get(position).update_date1]);
                layoutparams.setMargins(0, 0, 0, 0);
                ud1.setLayoutParams(layoutparams);
                day_container.addView(ud1);
            }
            else if(items.get(position).update_date1 == 99) {
                ImageView ud1 = new ImageView(getActivity());
                ud1.setImageResource(R.drawable.tagbg_everyday);
                layoutparams.setMargins(0, 0, 0, 0);
                ud1.setLayoutParams(layoutparams);
                day_container.addView(ud1);
            }
                
            if(items.get(position).update_date2 > 0 && items.get(position).update_date2 < 8) {

                layoutparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                
                ImageView ud2 = new ImageView(getActivity());
                ud2.setImageResource(day_res[items.get(position).update_date2]);
                // The second day badge gets a 2 dp left gap whenever update_date1 is non-zero,
                // even if update_date1 added no badge.
                if(items.get(position).update_date1 != 0) {
                    layoutparams.setMargins((int)D2Util.dipToPixels(getActivity(), 2), 0, 0, 0);
                }
                else {
                    layoutparams.setMargins(0, 0, 0, 0);
                }
                ud2.setLayoutParams(layoutparams);
                day_container.addView(ud2);
            }
			// tag
			LinearLayout tag_container = (LinearLayout)view.findViewById(R.id.tag_container);
			tag_container.removeAllViews();
			
			// This 3 dp top margin is shared by every status badge.
			int top = (int)D2Util.dipToPixels(getActivity(), 3);
			boolean exist_new_tag = false;
			
			// The new badge appears when alarm is 1 or 3, or when the comic has exactly one
			// episode.
			if(items.get(position).alarm == 1 || items.get(position).alarm == 3) {
				exist_new_tag = true;
			}
			else if(items.get(position).episodeCount == 1) {
				exist_new_tag = true;
			}
			
			if(exist_new_tag) {
				ImageView tag_new = new ImageView(getActivity());
				LinearLayout.LayoutParams layoutparams1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutparams1.setMargins(0, top, 0, 0);
				tag_new.setLayoutParams(layoutparams1);
				tag_new.setImageResource(R.drawable.tag_new);
				
				tag_container.addView(tag_new);
			}
			
			if(items.get(position).complete) {
				ImageView tag_complete = new ImageView(getActivity());
				layoutparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// The complete badge gets a 3 dp left gap only when a new badge precedes it.
				if(exist_new_tag)
					layoutparams.setMargins((int)D2Util.dipToPixels(getActivity(), 3), top, 0, 0);
				else
					layoutparams.setMargins(0, top, 0, 0);
				
				tag_complete.setLayoutParams(layoutparams);
				tag_complete.setImageResource(R.drawable.tagbg_complete02);
				
				tag_container.addView(tag_complete);				
			}
			
			boolean exist_up_tag = false;
			// The up badge appears when alarm is 2 or 3, or otherwise when reg_date falls within
			// the last 48 hours.
			if(items.get(position).alarm == 2 || items.get(position).alarm == 3) {
				exist_up_tag = true;
			}
			else if(items.get(position).reg_date != null) {
				Calendar rightNow = Calendar.getInstance();

				Calendar cal1 = Calendar.getInstance();
				cal1.setTime(items.get(position).reg_date);					
				cal1.add(Calendar.HOUR_OF_DAY, 48);

				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(items.get(position).reg_date);
				
				// shown within 48 hours after the registration date
				if(cal1.compareTo(rightNow) >= 0 && rightNow.compareTo(cal2) >=0)
					exist_up_tag = true;
			}

			if(exist_up_tag) {
				ImageView tag_up = new ImageView(getActivity());
				layoutparams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// The left gap depends only on the new badge, not on whether a complete badge was
				// added.
				if(exist_new_tag)
					layoutparams.setMargins((int)D2Util.dipToPixels(getActivity(), 3), top, 0, 0);
				else
					layoutparams.setMargins(0, top, 0, 0);
				
				tag_up.setLayoutParams(layoutparams);
				tag_up.setImageResource(R.drawable.tag_up);
				
				tag_container.addView(tag_up);				
			}

			if(items.get(position).event == 1) {
				ImageView tag_event = new ImageView(getActivity());
				layoutparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// The event badge gets a 3 dp left gap when a new or up badge is shown.
				if(exist_new_tag || exist_up_tag)
					layoutparams.setMargins((int)D2Util.dipToPixels(getActivity(), 3), top, 0, 0);
				else
					layoutparams.setMargins(0, top, 0, 0);
				
				tag_event.setLayoutParams(layoutparams);
				tag_event.setImageResource(R.drawable.tagbg_event02);
				
				tag_container.addView(tag_event);				
			}
        
			
            ImageView tagWorld = (ImageView)view.findViewById(R.id.tagWorld);
            
            if(items.get(position).worldFlag) {
                tagWorld.setVisibility(View.VISIBLE);
            }
            else {
                tagWorld.setVisibility(View.INVISIBLE);
            }
            
            ImageView imageView = (ImageView)view.findViewById(R.id.title_image);
            
            if(items.get(position).thumbnail != null) {
                
                String imageUrl =  items.get(position).thumbnail;                
        
                ImageViewTag tag = (ImageViewTag)imageView.getTag();        
                
                // The URL to load is recorded in the tag, and the image stays hidden while the
                // download runs.
                tag.setLoadUrl(imageUrl);
                imageView.setVisibility(View.INVISIBLE);
                
                
                    Drawable d = imageView.getDrawable();
            
                    // A recycled row still shows the previous item's bitmap, so that bitmap is
                    // detached and recycled before the new download starts.
                    if(d != null && d instanceof BitmapDrawable) {
                        imageView.setImageBitmap(null);
                        
                        Bitmap b = ((BitmapDrawable) d).getBitmap();
                        
                        if (b != null) {
                            b.recycle();
                        }    
                    }
                        DownloadManager.doDownload(handler, imageUrl, imageView, true);        
            }
        
            
            
            return view;
        }
    
        
    }
    
    /**
     * Any running request is stopped, and the shared list is emptied before the new request
     * starts. The adapter is notified of the emptied list, and again in onComplete.
     */
    void doLoadContent() {
    	
        String requestApi = "/api/ComicsList";
        
        if( apiThread != null ) {
        	
            if( apiThread.isAlive() )
            	apiThread.interrupt();
            
            apiThread.doStop();
        }
        
        pressList.clear();
        if( listAdapter != null )
        	listAdapter.notifyDataSetChanged();
        
        boolean use_cipher = true;
        
        // use_cipher, the GET method and the endpoint are passed to D2Thread. The new Handler is
        // created on the calling thread.
        apiThread = new D2Thread(getActivity(), new Handler(), use_cipher, D2Thread.HttpMethod.GET, requestApi, false);
        // The request parameters are comicsType 4, the app's requestType, and the two sort values.
        apiThread.addParameter("comicsType", Integer.toString(4));
        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("nSortBy", Integer.toString(_filter1));
        apiThread.addParameter("nSortBy2", Integer.toString(_filter2));
        apiThread.setListener(new D2Thread.OnD2APIListener() {
        
            @Override
            public void onNetworkCheck(String msg) {
                // On a network problem, the alert's confirm button dismisses it and calls
                // doLoadContent again with the same sort values.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");

                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    
                public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                        doLoadContent();
                    }
                });
                alert.show();
            }

        
            public void onComplete(boolean _isException, String _msg) {
                // The reference is cleared so the next doLoadContent does not try to stop a
                // finished thread.
                apiThread = null;
        
                _cover.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                 	
	            if(pressList.size() > 0) 
	            	notExistContents.setVisibility(View.INVISIBLE);
	            else 
	            	notExistContents.setVisibility(View.VISIBLE);
	
	            if(!_isException) {

	            	if( listAdapter != null ) {
		            	
	            		// load_time is stamped only when the request raised no exception and the
	            		// adapter still exists, so only such loads start the 100-second reuse
	            		// window.
	            		load_time = System.currentTimeMillis();
	            		
	            		listAdapter.notifyDataSetChanged();
	            	}
	            	
	            	countLabel.setText(""+pressList.size());
	            	
	            }
	            else {
	                 ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", _msg);
	            }
            
            }
        
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                if( body != null ) {

                    try {                            
                        // getJSONArray throws JSONException when "Contents" is missing or is not
                        // an array. That exception is caught below and shown as an alert.
                        JSONObject jsonObject = new JSONObject(body);
                        JSONArray array = jsonObject.getJSONArray("Contents");
                        if (array != null) {
                            if(jsonObject.isNull("Contents")) {
                            	return;
                            }
                        }
                        else {
                            return;
                        }
            
                        // Each array element is parsed by D2Util.comicParse and appended to
                        // pressList. The adapter sees the new items when onComplete notifies it.
                        for(int i=0; i<array.length(); i++) {
                        	
                    		JSONObject obj = array.getJSONObject(i);
                    		Comic comic = D2Util.comicParse(obj);
                    		pressList.add(comic);
                        }
                    }
                    catch(JSONException e) {
                    	((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "json Exception", e.toString());
                    }                    
                }
        
            }
        
            public void onFail(int returnCode, String message, String body) {
                // Return code 37 ends the failure silently, with no alert.
                if( returnCode == 37 ) {
                    return;
                }
                
                // The alert shows the failure message, followed by the body on a new line when a
                // body is present.
                String msg_alert = message;
                if( body != null )
                    msg_alert += "\n" + body;

                ((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg_alert);            
            }        
        });
        
        // The progress bar and cover are shown right after the thread starts and are hidden again
        // in onComplete.
        apiThread.start();
        
        progressBar.setVisibility(View.VISIBLE);
        _cover.setVisibility(View.VISIBLE);
    
    }    
}
