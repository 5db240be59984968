/*
 * Shows the signed-in member's email and, when the application holds one, their birthday, and lets
 * a member whose user type is "D" change their password. The change button runs doChangePw, which
 * checks the three password fields in a fixed order and stops at the first problem with a toast or
 * dialog. Only when every check passes does it hide the keyboard and call changePw. changePw and
 * setBirthday each build a PATCH request on a D2Thread kept in apiThread, show a cover image and
 * spinner while it runs, and react through listener callbacks. onDestroyView stops that thread if
 * it is still running.
 */
package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpResponse;

public class MemberInfoChangeFragment extends Fragment {
    
	TextView myInfo;
	TextView birthdayTextView;
	
	RelativeLayout birthdayselector;
	
	// 비밀번호 변경 관련
	EditText editText1;
	/**
	 * New password; its text must pass InputChecker.isValidPw and equal the text of editText3.
	 */
	EditText editText2;
	/**
	 * Confirmation of the new password; it is cleared when it does not match editText2.
	 */
	EditText editText3;
 
	/**
	 * Shown over the screen together with progressBar while a request runs; onComplete hides both
	 * again.
	 */
	private ImageView _cover;
	ProgressBar progressBar;
	
	/**
	 * Holds the most recent request thread; each changePw or setBirthday call replaces it, so
	 * onDestroyView can reach only the latest one.
	 */
	private D2Thread apiThread = null;

	/**
	 * Copied from the application when onCreateView finds a stored birthday, otherwise it stays
	 * null.
	 */
	String _birthday = null;
	
	public MemberInfoChangeFragment() {

	}
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member_info_change, container, false);
        
        myInfo = (TextView) view.findViewById(R.id.my_info);
        myInfo.setText(((D2App)getActivity().getApplicationContext()).getEmail());
        
        birthdayTextView = (TextView) view.findViewById(R.id.birthday);
        birthdayselector = (RelativeLayout) view.findViewById(R.id.select_birthday);
        // With a stored birthday the value is shown and the description is only made invisible, so
        // its space stays. Without one, both the birthday row and the description are removed from
        // the container.
        if(((D2App)getActivity().getApplicationContext()).getBirthday()!=null){
        	_birthday = ((D2App)getActivity().getApplicationContext()).getBirthday();
        	birthdayTextView.setText(_birthday);
        	TextView textView3 = (TextView) view.findViewById(R.id.birthday_desc);
        	textView3.setVisibility(View.INVISIBLE);
        }else{
        	LinearLayout bcontainer = (LinearLayout) view.findViewById(R.id.container);
        	LinearLayout linearLayout5 = (LinearLayout) view.findViewById(R.id.birthday_container);
        	TextView textView3 = (TextView) view.findViewById(R.id.birthday_desc);
        	bcontainer.removeView(linearLayout5);
        	bcontainer.removeView(textView3);
        }
                
        editText1 = (EditText) view.findViewById(R.id.editTextPwOld);
        editText2 = (EditText) view.findViewById(R.id.editTextPw1);
        editText3 = (EditText) view.findViewById(R.id.editTextPw2);
        
        Button btn = (Button)view.findViewById(R.id.button_change);
        btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				doChangePw();
			}
		});

        
        _cover=(ImageView) view.findViewById(R.id.UserNotAction); 
		// Cover and spinner start hidden, and only a running request shows them.
		_cover.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) view.findViewById(R.id.loading);
		progressBar.setVisibility(View.INVISIBLE);

        // Any user type other than "D" hides the password section but keeps its space. getUserType
        // must not return null here, or equals throws.
        if(!((D2App)getActivity().getApplicationContext()).getUserType().equals("D")){
        	View pw_container = (View)view.findViewById(R.id.change_container);
        	pw_container.setVisibility(View.INVISIBLE);
        }

        return view;
    }   
    
	@Override
	public void onDestroyView () {
		super.onDestroyView();
		// Only a thread that is still alive is asked to stop; a finished request needs nothing.
		if (this.apiThread != null && this.apiThread.isAlive()) {
			this.apiThread.doStop();
		}
	}
 
    /**
     * Checks run in this order: current password non-empty, new password non-empty, new password
     * valid per InputChecker, confirmation non-empty, then new equals confirmation. For example, a
     * filled current password and an empty new one stops at the second check, so validation and
     * the match test never run.
     */
    void doChangePw(){
    	
    	String old_pw = editText1.getText().toString();
    	if(old_pw.length()==0){
    		Toast toast = Toast.makeText(getActivity().getApplicationContext(),"현재 비밀번호를 입력해 주세요.", Toast.LENGTH_SHORT);
    	    // Each toast is pinned to the top of the screen, 100 pixels down.
    	    toast.setGravity(Gravity.TOP, 0, 100);
    	    toast.show();
    		return;
    	}

    	String new_pw1 = editText2.getText().toString();
    	if(new_pw1.length()==0){
    		Toast toast = Toast.makeText(getActivity().getApplicationContext(),"새 비밀번호를 입력해 주세요.", Toast.LENGTH_SHORT);
    	    toast.setGravity(Gravity.TOP, 0, 100);
    	    toast.show();
    		return;
    	}
    	// 비밀번호 체크
        if(!InputChecker.isValidPw(new_pw1)){
    		Toast toast = Toast.makeText(getActivity(), R.string.input_error_pw, Toast.LENGTH_SHORT);
    	    toast.setGravity(Gravity.TOP, 0, 100);
    	    toast.show();
    		return;
        }   	
    	
    	String new_pw2 = editText3.getText().toString();
    	if(new_pw2.length()==0){
    		Toast toast = Toast.makeText(getActivity().getApplicationContext(),"비밀번호 확인을 입력해 주세요.", Toast.LENGTH_SHORT);
    	    toast.setGravity(Gravity.TOP, 0, 100);
    	    toast.show();
    		return;
    	}

    	if(!new_pw1.equals(new_pw2)){
    		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    		alert.setTitle("확인");
    		alert.setMessage("새로운 비밀번호 확인이 불일치합니다.");
    		// The mismatch dialog clears only the confirmation field and keeps the new password,
    		// so the user retypes just one field.
    		alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				editText3.setText("");
    				dialog.dismiss();
    			}
    		});
    		alert.show();
    		return;
    	}
    	
    	// Hides the soft keyboard for each field's window before the request starts.
    	InputMethodManager imm= (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(editText2.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(editText3.getWindowToken(), 0);
    	
    	changePw(old_pw, new_pw1);
    }
    
    /**
     * Sends the given string as birthDay to /api/My/BirthDay with the application cookie. On
     * success it stores the same value in the application and shows a toast 55 dp below the top.
     * It does not update birthdayTextView or _birthday.
     */
    void setBirthday(final String birthday){
        apiThread = new D2Thread(getActivity(), new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/My/BirthDay", false);
        apiThread.addParameter("birthDay", birthday);
        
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
						// Retrying from the network dialog calls setBirthday again with the same
						// value, which creates and stores a new thread.
						setBirthday(birthday);
					}
				});
				alert.show();	
			}

			@Override
			public void onComplete(boolean exception, String message) {
				// The cover and spinner are hidden whether or not the request raised an exception.
				_cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				if (exception) {
					((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", message);
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				// 설정완료
				((D2App) getActivity().getApplicationContext()).setBirthday(birthday);
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),"생년월일이 설정 되었습니다.", Toast.LENGTH_SHORT);
		        toast.setGravity(Gravity.TOP, 0,(int) D2Util.dipToPixels(getActivity(), 55));
	    	    toast.show();
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				if (body != null) {
					// When a response body exists, it is appended on a new line to the error
					// message.
					message += "\n" + body;
				}
				((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "에러", message);
				// 설정실패
			}
		});
		apiThread.start();
		// The cover is shown after start, and only onComplete hides it again.
		_cover.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);   	
    }
    
    /**
     * Sends the stored email, the old and new passwords and the application's requestType to
     * /api/Regist/UpdateUser with the application cookie.
     */
    void changePw(final String oldPw, final String newPw){
        apiThread = new D2Thread(getActivity(), new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/Regist/UpdateUser", false);
        apiThread.addParameter("eMail", ((D2App) getActivity().getApplicationContext()).getEmail());
        apiThread.addParameter("oldPassword", oldPw);
        apiThread.addParameter("newPassword", newPw);
        apiThread.addParameter("requestType", ((D2App) getActivity().getApplicationContext()).requestType);        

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
						// Retry resends the same old and new passwords through a fresh call.
						changePw(oldPw,newPw);
					}
				});
				alert.show();	
			}

			@Override
			public void onComplete(boolean exception, String message) {
				_cover.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				if (exception) {
					((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "Exception", message);
				}
			}

			@Override
			public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
				// 설정완료
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("확인");
				alert.setMessage("비밀번호가 변경되었습니다.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}

			@Override
			public void onFail(int returnCode, String message, String body) {
				// Return code 35 gets its own dialog, which clears the current-password field.
				// Every other failure code shows the generic error alert, with the body appended
				// when present.
				if (returnCode == 35) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle("확인");
					alert.setMessage("기존 비밀번호가 올바르지 않습니다.");
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							editText1.setText("");
						}
					});
					alert.show();
				} else {
					if (body != null) {
						message += "\n" + body;
					}
					((D2App) getActivity().getApplicationContext()).showAlert(getActivity(), "에러", message);
					// 설정실패
				}
			}
		});
		apiThread.start();
		_cover.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);   	
    }        
}
