/*
 * Shows a list of notices fetched from the server and opens a detail screen for the one the user
 * taps. onCreate binds the list view to an adapter that reads itemList, then doLoadContent starts
 * a D2Thread request. The request's listener parses the JSON array into NoticeItem objects,
 * appends them to itemList and refreshes the adapter. A cover image and spinner stay visible from
 * the request start until onComplete. When the launching intent carries an "idx" extra matching a
 * notice's PK, that notice's detail screen is opened automatically once the list is read.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class NoticeActivity extends Activity {
    Context context;
    Handler handler;
    ProgressBar progressBar;
    private ImageView _cover;
    /**
     * Most recent request thread, kept so finish and onDestroy can call doStop on it; a retry
     * replaces it with a new thread.
     */
    private D2Thread apiThread = null;
    private ListView listView;
    private NoticeAdapter noticeAdapter;
    private List<NoticeItem> itemList = new ArrayList<NoticeItem>();
	/**
	 * Position in itemList of the notice whose PK equals the intent's "idx" extra; while it stays
	 * -1 no automatic detail launch happens.
	 */
	int pushlink = -1;
    
    @Override
    public void finish () {
    	if (apiThread != null) apiThread.doStop();
    	
    	super.finish();
      overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }	
    
    @Override
    protected void onDestroy () {
        if (apiThread != null) apiThread.doStop();
        super.onDestroy();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without an image cache the screen closes at once with no transition animation, before
        // any layout or request is set up.
        if (DownloadManager.getImageCache() == null) {
        	finish();
          overridePendingTransition(0, 0);
          return;
        }
        
       	setContentView(R.layout.activity_notice);

       	context = this;
       	handler = new Handler();
       	
       	_cover = (ImageView) findViewById(R.id.Cover);
       	
       	progressBar = (ProgressBar)findViewById(R.id.loading);

       	ImageView imageView = (ImageView)findViewById(R.id.NaviBack);
       	imageView.setOnClickListener( new View.OnClickListener() {
   			public void onClick(View v) {
		          finish();
   			}
   		});

      listView = (ListView) findViewById(R.id.listView);
      noticeAdapter = new NoticeAdapter(this, itemList);
      listView.setAdapter(noticeAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override 
          public void onItemClick(AdapterView<?> a, View v, int position, long id) {
          	NoticeItem noticeItem = (NoticeItem) itemList.get(position);

          	Intent intent = new Intent( getApplicationContext(), NoticeViewActivity.class);
      		Bundle b = new Bundle();
      			// The detail screen uses index to fetch the notice body and uses title as its
      			// initial heading.
      			b.putInt("index", noticeItem.index);
      			b.putString("title", noticeItem.noticeTitle);
      			intent.putExtras(b);
      		startActivity(intent);
      		overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
          }
      });

        doLoadContent();
    }

    /**
     * Builds a GET request for the notice list with fixed noticeType 0 and viewType 1 plus the
     * app's requestType, registers the listener, starts the thread and then shows the loading
     * cover. The network-check dialog calls this method again, so each retry creates and starts a
     * fresh thread.
     */
    void doLoadContent() {
    	boolean use_cipher = true;
    	apiThread = new D2Thread(this, new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/Notice", true);
    	apiThread.addParameter("noticeType", "0");
      apiThread.addParameter("viewType", "1");
    	apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);
        apiThread.setListener( new D2Thread.OnD2APIListener() {        	
			@Override
			public void onNetworkCheck(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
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
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
            	if ( body == null ) return;
            	
            	try {
					JSONArray array = new JSONArray(body);
          // Extras of the launching intent, read once and reused below both to match the "idx"
          // value and to carry index and title to the detail screen.
          Bundle b = getIntent().getExtras();
          if (array != null) {
            for (int i = 0; i < array.length(); i++) {
              JSONObject obj = array.getJSONObject(i);
              NoticeItem item = new NoticeItem();
              
              // A missing PK becomes 0, which never triggers the automatic launch because that
              // check requires idx to be above 0.
              item.index = obj.optInt("PK", 0);
              
              if (!obj.isNull("Title")) {
                item.noticeTitle = obj.optString("Title");
              }
              
              if (!obj.isNull("regDate")) {
                try {
                  String d = obj.optString("regDate");
                  // Parsing with yyyy-MM-dd reads only the leading year-month-day, and formatting
                  // drops anything after it, so a timestamp with a time part is shown as a bare
                  // date. On ParseException regDate stays null and the row shows no date.
                  SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
                  Date tempDate = sdFormat.parse(d);
                  item.regDate = sdFormat.format(tempDate);
                } catch (ParseException ex) {
                  ex.printStackTrace();
                }
              }
              
              // If several items share the same PK, the last one wins, since pushlink is
              // overwritten on each match.
              if (b != null && b.getInt("idx") > 0 && b.getInt("idx") == item.index){
                pushlink = i;
                D2Util.debug("인덱스값받아옴"+i);   
              }
              
              // Items are appended, so rows from earlier successful loads stay in the list.
              itemList.add(item);
            }
            noticeAdapter.notifyDataSetChanged();	     
          }

          // Runs only after the whole array has been added to itemList, so pushlink points at an
          // item that is already in the list.
          if (pushlink >= 0 && b!=null && b.getInt("idx") > 0) {
            NoticeItem noticeItem = (NoticeItem) itemList.get(pushlink);
            
            Intent intent = new Intent( getApplicationContext(), NoticeViewActivity.class);
            // The intent's own extras bundle, still holding idx, gets index and title added and is
            // passed to the detail screen; unlike a tap, this launch sets no transition animation.
            b.putInt("index", noticeItem.index);
            b.putString("title", noticeItem.noticeTitle);
            intent.putExtras(b);
            startActivity(intent);			         
          }

				} catch (JSONException e) {
					((D2App)getApplicationContext()).showAlert(context, "json Exception", e.toString());
				}
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
           // Return code 37 ends here with no alert; every other failure shows the message,
           // followed by the body on a new line when one was sent.
           if ( returnCode == 37 ) {
           	return;
           }
           
           String s;
           if ( body != null ) {
        	   s = message + "\n" + body;
           }
           else {
        	   s = message;
           }

           ((D2App)getApplicationContext()).showAlert(context, "에러", s);
			}

			@Override
			public void onComplete(boolean exception, String message) {
				// Hides the cover and spinner that doLoadContent showed; when the exception flag
				// is set, an alert with the message is also shown.
				_cover.setVisibility(View.INVISIBLE);				
				progressBar.setVisibility(View.INVISIBLE);
				
				if ( exception ) {
					((D2App)getApplicationContext()).showAlert(context, "Exception", message);
				}
			}
        });
        apiThread.start();
        _cover.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    class NoticeItem {
        public int index = 0;
        public String noticeTitle = null;
        public String contents = null;
        public String regDate = null;
    }
    
 // 리스트뷰 어댑터 =================================================================
    private class NoticeAdapter extends BaseAdapter {
        private Context context;
        /**
         * The same list object as the activity's itemList, so calling notifyDataSetChanged after
         * appending is enough to show new rows.
         */
        private List<NoticeItem> items;

        public NoticeAdapter(Context context, List<NoticeItem> list)
        {
            this.context = context;
            items = list;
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
        public View getView(int position, View v, ViewGroup arg2) {
            View view = v;
            // Reuses a recycled row when the list view supplies one and inflates notice_item
            // otherwise; in both cases the title and date fields are rewritten, so no stale values
            // remain.
            if (view == null) {
                LayoutInflater inflater = 
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.notice_item, null);
            }

            TextView textView = (TextView)view.findViewById(R.id.Title);
            textView.setText(items.get(position).noticeTitle);

            TextView textView1 = (TextView)view.findViewById(R.id.date);
            textView1.setText(items.get(position).regDate);
            D2Util.debug("date:"+items.get(position).regDate);

            return view;
        }
    }
}
