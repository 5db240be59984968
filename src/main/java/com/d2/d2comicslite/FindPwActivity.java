/*
 * Requests a password reset for an email address the user types in. doFind checks the input
 * locally and hides the keyboard, and _doFind sends a PATCH to /api/My/PasswordReset with eMail
 * and requestType. While the request runs, an overlay and a progress bar are shown, and onComplete
 * hides them again. Dialogs report success, failure code 34 gets its own message, and a network
 * problem offers a retry with the same address.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.apache.http.HttpResponse;

public class FindPwActivity extends Activity {

	/**
	 * Only the latest request is referenced. onDestroy stops it if it is still alive.
	 */
	private D2Thread apiThread = null;
	Context context = this;
	/**
	 * Overlay image made visible while a request is running and hidden when it completes.
	 */
	private ImageView _cover;
	ProgressBar progressBar;
	
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the image cache the screen closes immediately and without animation.
		if( DownloadManager.getImageCache() == null ) {
			this.finish();
			overridePendingTransition(0, 0);
			return;
		}
		setContentView(R.layout.activity_find_pw);
		
		_cover = (ImageView) findViewById(R.id.UserNotAction);
		_cover.setVisibility( ImageView.INVISIBLE );
		progressBar = (ProgressBar)findViewById(R.id.loading);
		progressBar.setVisibility( ProgressBar.INVISIBLE );
		
		
		ImageView back_btn = (ImageView)findViewById(R.id.NaviBack);
		back_btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v0) {
				// Hides the soft keyboard before leaving, so it does not stay open over the
				// previous screen.
				EditText email = (EditText)findViewById(R.id.editTextEmail);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
				finish();
			}
		});

	
		View find_btn = findViewById(R.id.button_find_password);
		find_btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				doFind();
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The thread is stopped only if it is still running, so a finished request is left alone.
		if( apiThread != null && apiThread.isAlive() ) {
			apiThread.doStop();
		}
	}
	
	/**
	 * An empty field and a badly formed address each show their own toast and send nothing. Only
	 * input that passes InputChecker.isValidEmail reaches _doFind.
	 */
	void doFind() {
		EditText email = (EditText)findViewById(R.id.editTextEmail);
		String s_email = email.getText().toString();
		if( s_email.length() == 0 ) {
			Toast toast = Toast.makeText(getApplicationContext(), R.string.input_error_null_id, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		if( InputChecker.isValidEmail(s_email) == false ) { 
			Toast toast = Toast.makeText(getApplicationContext(), R.string.input_error_id, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		_doFind(s_email);
	}
	
	void _doFind(final String email) {
		// Every call, including a retry, builds a new thread and overwrites apiThread.
		apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.PATCH, "/api/My/PasswordReset", false);
		apiThread.addParameter("eMail", email);
		apiThread.addParameter("requestType", ((D2App)getApplicationContext()).requestType);

		apiThread.setListener(new D2Thread.OnD2APIListener() {
			@Override
			public void onComplete(boolean ret, String err) {
				_cover.setVisibility( ImageView.INVISIBLE );
				progressBar.setVisibility( ProgressBar.INVISIBLE );
				
				// The overlay is hidden either way, and only a true ret shows err in an alert.
				if( ret ) {
					((D2App)getApplicationContext()).showAlert(context, "Exception", err);
				}
			}
			
			@Override
			public void onSuccess(int code, String server_msg, String body,
					HttpResponse response) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("확인");
				alert.setMessage("메일로 새로운 비밀번호가 전송되었습니다.");
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
				alert.show();
			}
			
			@Override
			public void onFail(int code, String server_msg, String body) {
				// Code 34 shows a fixed message about the address. Other codes show the server
				// message, with the body appended when present.
				if( code == 34 ) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("확인");
					alert.setMessage("가입한 이메일 주소가 아닙니다.");
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});
					alert.show();
				}
				else {
					if( body != null ) server_msg += "\n" + body;
					((D2App)getApplicationContext()).showAlert(context, "에러", server_msg);
				}
			}
			
			@Override
			public void onNetworkCheck(String msg) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("알림");
				alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요." );
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Retries with the same email captured by this call.
							_doFind(email);
						}
					});
				alert.show();
			}
		});
		apiThread.start();

		// Set after start; onComplete on the listener hides them again.
		_cover.setVisibility( ImageView.VISIBLE );
		progressBar.setVisibility( ProgressBar.VISIBLE );		
	}
}
