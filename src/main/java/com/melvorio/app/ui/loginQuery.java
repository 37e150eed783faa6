/*
 * Logs in with a phone number and a code sent by SMS, without a password. getCodeTask posts the
 * phone, keeps the "viewsafecode" from a successful reply in regsafecode, and starts a 60-second
 * countdown on the request button. noAccountloginTask then posts the phone, that kept value and
 * the code the user typed. On success it marks the session as a no-account login in
 * MelvorioApplication statics, records it and finishes with RESULT_CODE. regsafecode stays null
 * until a code request has succeeded, so the order of the two buttons matters.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

//根据手机号 登陆
public class loginQuery extends BaseActivity {

    /**
     * login passes this value on to its own caller when this screen reports success.
     */
    public static final int RESULT_CODE = 2;
    private LinearLayout ReturnLogin;
    private Button getSafeCodeBtn;
    private String regsafecode;
    private Button noAccountloginBtn;
    private MelvorioApplication appContext;
    private EditText phone_number,safe_code;
    /**
     * Seconds left in the resend countdown. The runnable puts it back to 60 when the countdown
     * ends, so each new countdown starts fresh.
     */
    private int recLen = 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.a_login_query, null);
        setContentView(view);

        appContext = (MelvorioApplication) getApplication();
        ReturnLogin = (LinearLayout)findViewById(R.id.backLoginqueryleft);
        ReturnLogin.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                redirectToMainOfme("cancel");
            }
        });
        noAccountloginBtn = (Button) findViewById(R.id.noAccountloginBtn);
        getSafeCodeBtn = (Button) findViewById(R.id.getSafeCodeBtn);
        phone_number = (EditText) findViewById(R.id.phone_number);
        safe_code = (EditText) findViewById(R.id.safe_code);

        getSafeCodeBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                loddingShowIsload("正在获取验证码...");
                // Disabled while the request runs. The countdown keeps it disabled afterwards.
                getSafeCodeBtn.setClickable(false);
                new getCodeTask().execute();
            }
        });

        noAccountloginBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                loddingShowIsload("正在登录中");
                noAccountloginBtn.setClickable(false);
                new noAccountloginTask().execute();
            }
        });
        findViewById(R.id.xInput).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                phone_number.setText("");
            }
        });
    }

    //手机 验证码 错误提示
    private void getCodeErrTips(String msg){
        // Only "errphone" maps to a fixed message. Any other code is appended to a
        // contact-the-administrator prompt.
        if("errphone".equals(msg))Assist.ToastMsg(getBaseContext(), "手机输入错误");
        else Assist.ToastMsg(getBaseContext()," 请联系管理员："+msg);
    }
    //手机 安全码 错误提示
    private void loginErrTips(String msg){
        // "emptycode" and "err" map to fixed messages. Other codes are appended to the
        // administrator prompt.
        if("emptycode".equals(msg))Assist.ToastMsg(getBaseContext(), "验证码为空或错误");
        else if ("err".equals(msg))Assist.ToastMsg(getBaseContext(), "验证码错误");
        else Assist.ToastMsg(getBaseContext(), " 请联系管理员："+msg);
    }

    private void redirectToMainOfme(String backResult){
        Intent intent = new Intent();
        intent.putExtra("back", backResult);
        setResult(RESULT_CODE, intent);
        this.finish();
    }

    /**
     * The Handler binds to the looper of the thread that builds the activity, so the runnable
     * changes the button on that thread.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {

        public void run() {
            // The count drops before it is shown. The first tick, one second after success, shows
            // 59. The 60th tick reaches 0 and restores the button instead of posting again.
            recLen--;
            if (recLen > 0) {
                // Disabling on every tick matters because onPostExecute made the button clickable
                // again just before the countdown began.
                getSafeCodeBtn.setClickable(false);
                // Alpha 155 dims the button during the countdown, and 255 restores it to fully
                // opaque.
                getSafeCodeBtn.getBackground().setAlpha(155);
                getSafeCodeBtn.setTextColor(Color.parseColor("#999999"));
                getSafeCodeBtn.setText(recLen+"秒后可重发");
                handler.postDelayed(this, 1000);
            } else {
                getSafeCodeBtn.setClickable(true);
                getSafeCodeBtn.getBackground().setAlpha(255);
                getSafeCodeBtn.setTextColor(Color.parseColor("#616161"));
                getSafeCodeBtn.setText("获取验证码");
                recLen = 60;
            }
        }
    };



    //获取 安全码
    private class getCodeTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... args) {
            List<NameValuePair> getparams = new ArrayList<NameValuePair>();
            getparams.add(new BasicNameValuePair("phone", phone_number.getText().toString()));
            String response = Assist.postData("https://api.app.example//member/sendcodeforview",getparams);
            JSONObject result = new JSONObject();
            try { if(!response.equals("")) result = new JSONObject(response); } catch (JSONException e) { }
            return result;
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            loddingDismiss();
            // Re-enabled for every outcome. On success the countdown disables it again at its
            // first tick.
            getSafeCodeBtn.setClickable(true);
            try {
                String _data = result.getString("result");//1.result success
                if("success".equals(_data)){
                    // Kept for noAccountloginTask, which sends it back to the server next to the
                    // code the user typed.
                    regsafecode = result.getString("viewsafecode");
                    Assist.ToastMsg(getBaseContext(), "验证码已经发送到您的手机");
                    //60秒倒计时
                    handler.postDelayed(runnable, 1000);
                }else{
                    getCodeErrTips(_data);
                }

            } catch (Exception e) { e.printStackTrace();}
        }
    }
    //临时登陆
    private class noAccountloginTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... args) {
            List<NameValuePair> getparams = new ArrayList<NameValuePair>();
            getparams.add(new BasicNameValuePair("phone", phone_number.getText().toString()));
            // regsafecode is null here if no code request has succeeded yet in this screen.
            getparams.add(new BasicNameValuePair("viewsafecode", regsafecode));
            getparams.add(new BasicNameValuePair("viewcode", safe_code.getText().toString()));
            // As in login, an empty or unparseable reply gives an empty object, and the missing
            // "result" key is caught in onPostExecute.
            String response = Assist.postData("https://api.app.example//member/noreglogin",getparams);
            JSONObject result = new JSONObject();
            try { if(!response.equals("")) result = new JSONObject(response); } catch (JSONException e) { }
            return result;
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            noAccountloginBtn.setClickable(true);
            loddingDismiss();
            try {
                String _data = result.getString("result");//1.result success
                if("success".equals(_data)){
                    String save_code = result.getString("save_code");
                    MelvorioApplication.safe_code=save_code;
                    MelvorioApplication.login=true;
                    // With no account name, the typed phone is used both as the member name and as
                    // phone_number.
                    MelvorioApplication.member=phone_number.getText().toString();
                    // true marks a no-account login. The password login in login sets it to false.
                    MelvorioApplication.noAccountRegister=true;
                    MelvorioApplication.phone_number=phone_number.getText().toString();
                    Assist.ToastMsg(getBaseContext(), "登录成功");
                    DataUtil.recordlogininfo(loginQuery.this);
                    redirectToMainOfme("success");
                }else{
                    loginErrTips(_data);
                }
            } catch (Exception e) { e.printStackTrace();}
        }

    }

}
