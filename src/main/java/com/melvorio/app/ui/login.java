/*
 * Provides the password login screen and the entry point to the two other sign-in paths. The
 * background task posts the typed phone and password and parses the JSON reply. On success it
 * stores the session in static fields of MelvorioApplication, records it through DataUtil and
 * finishes with the result code RESULT_CODE and a "back" extra. The phone-code login screen and
 * the register screen are started with request code 2, and their successful outcomes are passed
 * back to this screen's caller.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//登陆页面
public class login extends BaseActivity{
    /**
     * Value 1 tells the caller that this screen answered. loginQuery returns 2 and merber returns
     * 3, so a shared onActivityResult can tell the three apart.
     */
    public static final int RESULT_CODE = 1;
    private LinearLayout ReturnMymain;
    private Button doGeneralLoginBtn;
    private LinearLayout generalLoginFrame;
    private EditText  generalUsername,generalPassword;
    private Button registerBtn;
    private Button generalLoginBtn;
    private LinearLayout noAccountLoginFrame;
    private Button noAccountLoginBtn;
    private Button getSafeCodeBtn;
    private String regsafecode;
    private Button noAccountloginBtn;
    private MelvorioApplication appContext;
    private EditText phone_number,safe_code;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login);
        appContext = (MelvorioApplication) getApplication();
        Intent intent = getIntent();
        // When the caller passes "detail" as source, the button for the phone-code login is hidden
        // below.
        String source = intent.getExtras().getString("source");
        //普通登陆
        generalUsername = (EditText) findViewById(R.id.generalUsername);
        generalPassword = (EditText) findViewById(R.id.generalPassword);

        generalLoginFrame = (LinearLayout) findViewById(R.id.generalLoginFrame);
        noAccountLoginFrame = (LinearLayout) findViewById(R.id.noAccountLoginFrame);
        noAccountLoginBtn = (Button) findViewById(R.id.noAccountLoginBtn);
        noAccountLoginBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                gotologinquery();
            }
        });
        if ("detail".equals(source)) {
            noAccountLoginBtn.setVisibility(View.GONE);
        }
        // Prefills the phone field from the static MelvorioApplication.temp_member.
        generalUsername.setText(MelvorioApplication.temp_member);
        registerBtn = (Button) findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                gotoreg();
            }
        });
        doGeneralLoginBtn = (Button) findViewById(R.id.doGeneralLoginBtn);
        doGeneralLoginBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The button is made unclickable before the task starts, so repeated taps cannot
                // send a second request. onPostExecute makes it clickable again whatever the
                // reply.
                loddingShowIsload("登录中...");
                doGeneralLoginBtn.setClickable(false);
                new generalLoginTask().execute();
            }
        });
        ReturnMymain = (LinearLayout)findViewById(R.id.backLoginleft);
        ReturnMymain.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The back area always answers "cancel" with result code 1.
                redirectToMainOfme("cancel");
            }
        });
        findViewById(R.id.xInput).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                generalUsername.setText("");
            }
        });
    }
    //帐号 密码 错误提示
    private void loginErrTips(String msg){
        // Only the server codes "empty" and "errpasswd" map to fixed messages. Any other result
        // string is shown as it is.
        if("empty".equals(msg))Assist.ToastMsg(getBaseContext(), "请先填写帐号和密码");
        else if ("errpasswd".equals(msg))Assist.ToastMsg(getBaseContext(), "密码错误");
        else Assist.ToastMsg(getBaseContext(), msg);
    }


    /**
     * Every exit through here uses this screen's RESULT_CODE. Only the "back" extra carries the
     * outcome.
     */
    private void redirectToMainOfme(String backResult){
        Intent intent = new Intent();
        intent.putExtra("back", backResult);
        setResult(RESULT_CODE, intent);
        this.finish();
    }
    private void gotologinquery(){
        Intent newintent = new Intent();
        newintent.setClass(this,loginQuery.class);
        newintent.putExtra("source", "login");
        // Both child screens use request code 2. onActivityResult tells them apart by the result
        // code they return.
        startActivityForResult(newintent, 2);
    }
    private void gotoreg(){
        Intent newintent = new Intent();
        newintent.setClass(this,register.class);
        newintent.putExtra("source", "login");
        startActivityForResult(newintent, 2);
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==2){
            // A success from loginQuery is passed on with loginQuery.RESULT_CODE, not with 1. For
            // example, the child returns 2 with back "success", and this screen then finishes with
            // 2 and back "success".
            if(resultCode==loginQuery.RESULT_CODE)if(data.getExtras().getString("back").equals("success")){
                Intent intent = new Intent();
                intent.putExtra("back", "success");
                setResult(loginQuery.RESULT_CODE, intent);
                this.finish();
            }
            // A register reply of "reg_ok" becomes result code 1 with back "success".
            if(resultCode==register.RESULT_CODE)if(data.getExtras().getString("back").equals("reg_ok")){
                redirectToMainOfme("success");
            }
        }
    }


    private class generalLoginTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
            List<NameValuePair> getparams = new ArrayList<NameValuePair>();
            // The EditText contents are read on the worker thread when the task runs, not when the
            // button is tapped.
            getparams.add(new BasicNameValuePair("phone", generalUsername.getText().toString()));
            getparams.add(new BasicNameValuePair("password", generalPassword.getText().toString()));
			String response = Assist.postData("https://api.app.example//member/phonelogin",getparams);
			JSONObject result = new JSONObject();
            // An empty or unparseable reply leaves an empty JSONObject. getString("result") then
            // throws in onPostExecute, the exception is caught, and no toast is shown.
            try { if(!response.equals("")) result = new JSONObject(response); } catch (JSONException e) { }
			return result;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
            // The dialog is dismissed and the button re-enabled before parsing, so the UI is
            // restored even on the exception path.
            loddingDismiss();
            doGeneralLoginBtn.setClickable(true);
			try {
                String _data = result.getString("result");//1.result success
                if("success".equals(_data)){
                    String save_code = result.getString("save_code");
                    String uid = result.getString("uid");
                    String username = result.getString("username");
                    // The session lives in static fields. noAccountRegister=false marks this as an
                    // account login, unlike loginQuery, which sets it to true.
                    MelvorioApplication.safe_code=save_code;
                    MelvorioApplication.loginUid=uid;
                    MelvorioApplication.member=username;
                    MelvorioApplication.login=true;
                    MelvorioApplication.noAccountRegister=false;
                    MelvorioApplication.isloadingmyindex=true;
                    // This is called only after all the static fields are set, so it sees the new
                    // session.
                    DataUtil.recordlogininfo(login.this);
                    redirectToMainOfme("success");
                }else{
                    loginErrTips(_data);
                }
			} catch (Exception e) { e.printStackTrace();}
		}
    }

}
