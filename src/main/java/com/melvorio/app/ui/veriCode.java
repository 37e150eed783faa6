/*
 * Checks the SMS registration code. It posts the phone number, the typed code and the stored
 * safety code to the validation endpoint. On "success" it opens setPassword; any other result
 * shows a single toast. The typed code is saved to MelvorioApplication.melvorio_regcode before the
 * request, so setPassword can send it again.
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
import com.melvorio.app.MelvorioApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class veriCode extends BaseActivity {

    private MelvorioApplication appContext;
    private EditText veri_code;
    private Button registerBtn;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = View.inflate(this, R.layout.a_veri_code, null);
		setContentView(v);
        this.appContext = ((MelvorioApplication)getApplication());
        registerBtn=((Button)findViewById(R.id.registerBtn));
        veri_code=(EditText)findViewById(R.id.veri_code);
        registerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            // The request runs off the UI thread; the reply is handled in onPostExecute.
	            new veriTask().execute();
				
			}
		});		
	}
    /**
     * 校验注册验证码
     */
    private class veriTask extends AsyncTask<Void,Void,JSONObject>{

	@Override
	protected JSONObject doInBackground(Void... args) {
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    // The code is saved even when validation later fails, and the next attempt overwrites it.
	    MelvorioApplication.melvorio_regcode=veri_code.getText().toString();
	    params.add(new BasicNameValuePair("phone", MelvorioApplication.melvorio_phone));
	    params.add(new BasicNameValuePair("regcode", veri_code.getText().toString()));
	    params.add(new BasicNameValuePair("regsafecode", MelvorioApplication.melvorio_regsafecode));	    
	    String response=Assist.postData(
				"https://api.shop.example//member/validregcode", params);
	    // An empty or unparsable response leaves an empty object, so getString throws in
	    // onPostExecute, the exception is caught, and no toast appears.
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
				redirectTosetPassword();// 直接转向密码界面
			} else {
				Assist.ToastMessage(veriCode.this, "非法验证");
			}

			closeKeyborad();
			
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	private void closeKeyborad() {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}   
   
}
    /**
     * This screen is not finished, so pressing back from setPassword returns here.
     */
    private void redirectTosetPassword(){
		Intent intent = new Intent(this, setPassword.class);
		startActivity(intent);
		
	} 
}
