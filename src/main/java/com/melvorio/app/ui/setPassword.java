/*
 * Final registration step. It posts the phone number, registration code and safety code held in
 * MelvorioApplication's static fields, together with the typed password, to the phone-registration
 * endpoint. On "success" the response's save_code, uid and username become the app's login state,
 * which is then persisted through DataUtil.recordlogininfo before the main screen opens. Three
 * known error codes each show a toast; any other value shows nothing. melvorio_regcode must
 * already have been stored by veriCode.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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

public class setPassword extends BaseActivity {

    private MelvorioApplication appContext;
    private EditText me_password;

    private Button registerBtn;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = View.inflate(this, R.layout.a_login_password, null);
		setContentView(v);
        this.appContext = ((MelvorioApplication)getApplication());
        registerBtn=((Button)findViewById(R.id.registerBtn));
        me_password=(EditText)findViewById(R.id.me_password);
        registerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            // Each tap starts a new request off the UI thread; the reply is handled in
	            // onPostExecute.
	            new setPasswordTask().execute();
				
			}
		});		
	}
    /**  
     * 保存token密码  
     */
   private class setPasswordTask extends AsyncTask<Void,Void,JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... args) {
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("phone", MelvorioApplication.melvorio_phone));
		    params.add(new BasicNameValuePair("regcode", MelvorioApplication.melvorio_regcode));
		    params.add(new BasicNameValuePair("regsafecode", MelvorioApplication.melvorio_regsafecode));
		    params.add(new BasicNameValuePair("password", me_password.getText().toString()));	           
		    String response=Assist.postData(
					"https://api.shop.example//member/phoneuserreg", params);
		    // If the response is empty or not valid JSON, result stays an empty object.
		    // getString("result") then throws in onPostExecute, and that exception is caught, so
		    // nothing is shown.
		    JSONObject result = new JSONObject();
			try {
				if(!response.equals("")){
					 result = new JSONObject(response);
				}
				
			} catch (JSONException e) {

			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				String _data = result.getString("result");
				if ("success".equals(_data)) {
					System.out.println("成功");
					MelvorioApplication.safe_code = result.getString("save_code");
					MelvorioApplication.loginUid = result.getString("uid");
					MelvorioApplication.member = result.getString("username");
					MelvorioApplication.login=true;
					MelvorioApplication.noAccountRegister=false;
					// 使在myindex中重新读取用户信息
					MelvorioApplication.isloadingmyindex = true;

					// Called only after every static login field above has been assigned.
					DataUtil.recordlogininfo(setPassword.this);
					
					redirectToMain();// 直接转向首页

				} else if ("errpassword".equals(_data)) {
					Assist.ToastMessage(setPassword.this, "非法密码");
				}else if ("errsafecode".equals(_data)) {
					Assist.ToastMessage(setPassword.this, "非法认证");
				}else if ("emptycode".equals(_data)) {
					Assist.ToastMessage(setPassword.this, "非法数");
				}
				
				// Reached for any result value, including unrecognised ones, but skipped if
				// reading "result" threw.
				closeKeyborad();
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
   }
   /**
    * Hides the soft keyboard using the window token of the view that currently has focus.
    */
   private void closeKeyborad() {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}	
	private void redirectToMain(){
		Intent intent = new Intent(this, main.class);
		startActivity(intent);
		
	}	   
   
}
