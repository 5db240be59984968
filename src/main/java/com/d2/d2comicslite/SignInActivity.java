/*
 * Each sign-up tap runs doSignIn, which checks the fields and only then hands the email and
 * password to _doSignIn. _doSignIn builds one D2Thread for the request, attaches a listener for
 * its outcomes and starts it. progressSign and the progress bar are shared state: set when the
 * request starts, cleared by the network-check and complete callbacks or by onPause. While
 * progressSign is set, the back and sign-up buttons do nothing. A successful sign-up ends in
 * goLogin, which stores the email and replaces this screen with the login screen.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.apache.http.HttpResponse;

/**
 * 이메일 회원가입 화면. 이메일, 비밀번호, 비밀번호 확인을 로그인 화면과 같은 규칙으로 검사하고
 * POST /api/Regist 로 가입한 뒤, 가입한 이메일을 채운 로그인 화면으로 넘어간다.
 */
public class SignInActivity extends Activity {

    /**
     * The latest request thread; it is not set back to null when the request ends, so onPause
     * calls doStop whenever a request has ever been started on this screen.
     */
    private D2Thread apiThread = null;
    Context context = this;
    ProgressBar progressBar;
    /**
     * True from the moment a request starts until a listener callback or onPause clears it; both
     * button handlers return early while it is true.
     */
    private boolean progressSign = false;

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the one in goLogin, so leaving this screen always plays
        // the same slide animation.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);

        progressBar = (ProgressBar) findViewById(R.id.loading);
        progressBar.setVisibility(View.INVISIBLE);

        View back = findViewById(R.id.NaviBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is ignored while a request is running, so the screen can't close
                // mid-request.
                if (progressSign == true)
                    return;

                hideKeyboard();
                finish();
            }
        });

        View btn = findViewById(R.id.button_sign);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressSign == true)
                    return;

                doSignIn();
            }
        });

        // 비밀번호는 로그인 화면과 같이 영문, 숫자만 입력
        StringFilter stringFilter = new StringFilter(this);
        // Only the two password fields get this filter; the email field accepts any characters and
        // is checked only when the button is pressed.
        InputFilter[] allowAlphanumeric = {stringFilter.allowAlphanumeric};
        ((EditText) findViewById(R.id.editTextPw)).setFilters(allowAlphanumeric);
        ((EditText) findViewById(R.id.editTextPwConfirm)).setFilters(allowAlphanumeric);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the running request when the screen is paused and resets the flag and spinner, so
        // the buttons respond again after the screen returns.
        if (apiThread != null) {
            apiThread.doStop();
            progressSign = false;
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    void showToast(int resId) {
        Toast toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 100);
        toast.show();
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for each of the three fields, whichever one has focus.
        imm.hideSoftInputFromWindow(findViewById(R.id.editTextId).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.editTextPw).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.editTextPwConfirm).getWindowToken(), 0);
    }

    /**
     * The checks run in a fixed order and the first one that fails shows its toast and returns, so
     * the user sees one message at a time; for example, an empty email and an empty password give
     * only input_error_null_id.
     */
    void doSignIn() {
        EditText editTextId = (EditText) findViewById(R.id.editTextId);
        String id = editTextId.getText().toString();
        if (id.length() == 0) {
            showToast(R.string.input_error_null_id);
            return;
        }

        if (InputChecker.isValidEmail(id) == false) {
            showToast(R.string.input_error_id);
            return;
        }

        EditText editTextPw = (EditText) findViewById(R.id.editTextPw);
        String pw = editTextPw.getText().toString();
        if (pw.length() == 0) {
            showToast(R.string.input_error_null_pw);
            return;
        }

        if (InputChecker.isValidPw(pw) == false) {
            showToast(R.string.input_error_pw);
            return;
        }

        EditText editTextPwConfirm = (EditText) findViewById(R.id.editTextPwConfirm);
        // The confirmation is compared exactly and only after the password itself passed, so an
        // invalid password is reported before any mismatch.
        if (pw.equals(editTextPwConfirm.getText().toString()) == false) {
            showToast(R.string.input_error_pw_confirm);
            return;
        }

        hideKeyboard();

        // Reached only when every check above passed.
        _doSignIn(id, pw);
    }

    /**
     * 회원가입 요청. 파라미터는 이메일 로그인(/api/Login)과 같은 이름으로 보낸다.
     */
    void _doSignIn(final String id, final String pw) {
        apiThread = new D2Thread(this, new Handler(), true, D2Thread.HttpMethod.POST, "/api/Regist", true);
        apiThread.addParameter("email", id);
        apiThread.addParameter("password", pw);
        apiThread.addParameter("userType", "D");
        apiThread.addParameter("deviceId", D2Util.getDeviceSerialNumber());
        // requestType is read from the application object at the moment of each request.
        apiThread.addParameter("requestType", ((D2App) getApplicationContext()).requestType);
        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String message) {
                // The request is over, so the flag and spinner are cleared before the dialog is
                // shown.
                progressSign = false;
                progressBar.setVisibility(View.INVISIBLE);

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("네트워크 환경이 원활하지 못합니다. 다시 시도해 주세요.");
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retrying calls _doSignIn again with the same email and password, which
                        // builds a new D2Thread and replaces apiThread.
                        _doSignIn(id, pw);
                    }
                });
                alert.show();
            }

            @Override
            public void onComplete(boolean exception, String message) {
                progressSign = false;
                progressBar.setVisibility(View.INVISIBLE);

                // Only exceptional completions show an alert; a normal completion just clears the
                // progress state.
                if (exception == true) {
                    ((D2App) context.getApplicationContext()).showAlert(context, "Exception", message);
                }
            }

            @Override
            public void onSuccess(int returnCode, String message, String body, HttpResponse response) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("회원가입 완료");
                alert.setMessage("회원가입이 완료되었습니다.\n로그인해 주세요.");
                // The dialog can't be cancelled, so the only way out is OK, which leads to
                // goLogin.
                alert.setCancelable(false);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goLogin(id);
                    }
                });
                alert.show();
            }

            @Override
            public void onFail(int returnCode, String message, String body) {
                // By default the server's message is shown; each return code listed in the switch
                // swaps it for fixed text, and any other code keeps the server's message.
                String resultMessage = message;
                switch (returnCode) {
                    case 33 :
                        resultMessage = "탈퇴 회원입니다.";
                        break;
                    case 71 :
                        resultMessage = "코믹GT 서비스 계정으로 가입한 회원입니다.";
                        break;
                    case 72 :
                        resultMessage = "네이버 계정으로 가입한 회원입니다.";
                        break;
                    case 73 :
                        resultMessage = "페이스북 계정으로 가입한 회원입니다.";
                        break;
                    case 74 :
                        resultMessage = "구글 계정으로 가입한 회원입니다.";
                        break;
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("회원가입 실패");
                alert.setMessage(resultMessage);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });

        // The flag is set before the thread starts, so a second tap that arrives while the thread
        // is starting is already ignored.
        progressSign = true;
        apiThread.start();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 로그인 화면으로 넘어간다. LoginActivity 는 저장된 이메일(IdPw key_user_id)을 입력칸에 채우므로
     * 가입한 이메일을 저장해 둔다. 아래에 있던 로그인 화면은 CLEAR_TOP 으로 새로 연다.
     */
    void goLogin(String id) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = getSharedPreferences("IdPw", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("save_email", true);
        editor.putString("key_user_id", id);
        // commit writes synchronously, so the values are saved before LoginActivity is started
        // below.
        editor.commit();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Goes through the overridden finish, so the exit animation plays here too.
        finish();
    }
}
