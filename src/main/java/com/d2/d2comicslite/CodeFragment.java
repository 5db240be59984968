/*
 * Lets the user redeem a promotion code: doCode validates the typed code locally, then _doCode
 * sends it to the coupon API on a D2Thread while an overlay and spinner are shown. The thread's
 * listener callbacks add any returned gifts to the application's gift list, notify the host
 * through promoCodeListener and show a coupon popup, or map server failure codes to messages.
 * onComplete hides the overlay and spinner again. promoCodeListener must be assigned before a
 * successful response with a body arrives, because onSuccess calls it without a null check.
 */
package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeFragment extends Fragment
{
	Context context;
	/**
	 * Set to null in onDestroyView; onSuccess checks it to skip clearing the text field once the
	 * view is gone.
	 */
	ViewGroup main_container;
	ImageView _cover;
	ProgressBar progressBar;
	EditText editPromo;
	/**
	 * Called after each successful response whose body parses as a JSON array, even an empty one.
	 */
	public PromoCodeListener promoCodeListener;
	private D2Thread                _apiThread = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_code, container, false);
		context = this.getActivity();
		main_container = (ViewGroup)view.findViewById(R.id.main_container);
		_cover = (ImageView)view.findViewById(R.id.UserNotAction);
		_cover.setVisibility(View.INVISIBLE);
    	progressBar = (ProgressBar)view.findViewById(R.id.loading);
    	progressBar.setVisibility(View.INVISIBLE);
    	
    	View btn = (View)view.findViewById(R.id.button_code);
    	btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	doCode();
            }
        });
    	editPromo = (EditText) view.findViewById(R.id.editTextCode);
    	// Asks the keyboard to start in English input mode.
    	editPromo.setPrivateImeOptions("defaultInputmode=english;");
    	editPromo.setTextColor(Color.parseColor("#1d1d1d"));
    	
		return view;
	}
	@Override
	public void onDestroyView() {
		main_container = null;
		super.onDestroyView();
	}	
	void doCode()
	{
		// Checks run in order and stop at the first failure: empty, then not exactly 10
		// characters, then InputChecker.isPromoCode; e.g. "ABC" gets the length toast, not the
		// format dialog.
		String promo_code = editPromo.getText().toString();
    	if( promo_code.length() == 0 )
    	{
           	Toast.makeText(getActivity().getApplicationContext(), R.string.input_error_null_promotion_code, Toast.LENGTH_SHORT).show();
            return;    		
    	}
    	else if( promo_code.length() != 10 ) 
        {
           	Toast.makeText(getActivity().getApplicationContext(), R.string.input_error_promotion_code, Toast.LENGTH_SHORT).show();
            return; 
        }
    	else if( ! InputChecker.isPromoCode(promo_code) )
        {
        	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("알림");	        					
            alert.setMessage("-를 제외한 알파벳과 숫자를 입력해 주세요.");
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				dialog.dismiss();
    			}
    		});
            alert.show();		        	
            return;
        }    		
    	
    	FragmentActivity activity = getActivity();
    	// Hides the keyboard before sending; the code is uppercased, so "abcde12345" is sent as
    	// "ABCDE12345".
    	InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(editPromo.getWindowToken(), 0);
    	_doCode(promo_code.toUpperCase());
	}
	void _doCode(final String promo_code)
	{
        // The Handler is created on the UI thread, the only thread that calls this method (the
        // button click or the retry dialog button).
        _apiThread = new D2Thread(getActivity(), new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/Coupon/PromotionCodeRegister", true);
        // Sends the stored session cookie along with the code and the app's requestType.
        _apiThread.setCookie(((D2App)context.getApplicationContext()).getCookie());        
        _apiThread.addParameter("promotionCode", promo_code);
        _apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        		        
        _apiThread.setListener(new D2Thread.OnD2APIListener() {
        	@Override
			public void onNetworkCheck(String message) {
        		// On a network problem the user is asked to retry; OK calls _doCode again with the
        		// same code, building a new D2Thread.
        		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
        				_doCode(promo_code);
        			}
        		});
                alert.show();	        		
			}
            @Override
            public void onComplete(boolean isException, String errorMessage)
            {   	                
            	// Hides the overlay and spinner shown after start; an exception's message is shown
            	// in an alert.
            	_cover.setVisibility(View.INVISIBLE);
            	progressBar.setVisibility(View.INVISIBLE);
                if(isException) {
                	((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", errorMessage);
                }
            }

            @Override
            public void onSuccess(final int responseCode, final String statusLine, final String body, final HttpResponse response)
            {
				((D2App)getActivity().getApplicationContext()).didChangedCoupon();
            	// didChangedCoupon above runs before this check, so it fires even when the body is
            	// null or not valid JSON.
            	if( body != null )
            	{
	                try
	                {
		                // Each element becomes a Gift appended to the shared gift list; a
		                // JSONException stops the loop partway, skips onGift and shows the error,
		                // keeping any gifts already added.
		                JSONArray jArray = new JSONArray(body);
		                for (int i = 0; i < jArray.length(); i++)
		                {
		                    JSONObject obj = jArray.getJSONObject(i);
		                    Gift gift = D2Util.giftParse(obj);
		                    ((D2App)context.getApplicationContext()).gifts.add(gift);
		                }
						promoCodeListener.onGift();
	                }                
	                catch (JSONException e) 
	                {                    
	                    ((D2App)getActivity().getApplicationContext()).showAlert(context, "json Exception", e.toString());
	                }             	
            	}
               // Checks the whole shared list, not just this response, so gifts still held from
               // earlier also trigger the popup.
               if( ((D2App)context.getApplicationContext()).gifts.size() > 0 )
               {
            	   if( main_container != null )
            	   {
            		   editPromo.setText("");            		   
            	   }
	            	D2Util.showCouponPopup(getActivity(), (ViewGroup)main_container, true, null);
               }
               
            }

            @Override
            public void onFail(final int responseCode, final String statusLine, final String body)
            {
            	// Server codes 91, 90 and 92 mean an invalid code, an already used code and a code
            	// outside its validity period; anything else shows the status line plus the body
            	// when present.
            	if( responseCode == 91 )
            	{
            		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("알림");
                    alert.setMessage("잘못된 프로모션코드입니다. 프로모션코드를 다시 확인해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which) {
            				dialog.dismiss();
            			}
            		});
                    alert.show();		            		
            	}
            	else if( responseCode == 90 )
            	{
            		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("알림");
                    alert.setMessage("이미 사용한 프로모션코드입니다. 프로모션코드를 다시 확인해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which) {
            				dialog.dismiss();
            			}
            		});
                    alert.show();		            		            		
            	}
            	else if( responseCode == 92 )
            	{
            		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("알림");
                    alert.setMessage("유효하지 않은 프로모션코드입니다. 사용기간을 확인해 주세요.");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which) {
            				dialog.dismiss();
            			}
            		});
                    alert.show();		            		            		
            	}
            	else
            	{
            		String msg = statusLine;
            		if( body != null ) msg += "\n" + body;
            		((D2App)getActivity().getApplicationContext()).showAlert(getActivity(), "에러", msg);            		
            	}
            }
        });
        // The overlay and spinner appear once the request has started; onComplete hides them.
        _apiThread.start();
        _cover.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
	}
	public interface PromoCodeListener 
	{
		void onGift();
	}
}
