/*
 * Phone-number registration done in two requests. vericodeTask sends the typed phone to request a
 * code; on success it stores that phone and the returned regsafecode in MelvorioApplication
 * statics and starts a 60-second resend countdown on the button. setPasswordTask then posts the
 * stored phone, the typed code, the stored regsafecode and the password. On "success" it writes
 * the returned login state into MelvorioApplication, records it through DataUtil, and returns
 * "reg_ok" to the caller. Both tasks map server result strings to toasts.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 * 
 */
public class register extends BaseActivity {
	/**
	 * Result code passed to setResult along with a "back" extra, which is either "back" or
	 * "reg_ok".
	 */
	public static final int RESULT_CODE = 4;
	private MelvorioApplication appContext;
	private EditText phone_number,veri_code,me_password;
	private Button getVericodeBtn,registerBtn;
	private CustomProgressDialog progressDialog = null;
	private LinearLayout backRegisterleft;
	private String source;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.a_register, null);
		setContentView(view);
		
		appContext = (MelvorioApplication) getApplication(); //全局变量
		Intent intent = getIntent(); 
		Bundle bundle = intent.getExtras(); 
		// The caller must start this screen with extras; without a bundle this line throws.
		this.source = bundle.getString("source");
		
		getVericodeBtn = (Button)this.findViewById(R.id.getVericodeBtn);
		phone_number = (EditText)this.findViewById(R.id.phone_number);
		me_password = (EditText)this.findViewById(R.id.me_password);
		registerBtn = (Button)this.findViewById(R.id.doGeneralRegisterBtn);
		veri_code = (EditText)this.findViewById(R.id.veri_code);
		backRegisterleft = (LinearLayout) this.findViewById(R.id.backRegisterleft);

		//点击获取验证码
		this.getVericodeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loddingShowIsload("正在加载中...");
				// The button stays blocked until the task's onPostExecute re-enables it, so only
				// one code request is in flight at a time.
				getVericodeBtn.setClickable(false);
				new vericodeTask().execute();
			}
		});
		
		this.registerBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loddingShowIsload("正在加载中...");
				// The register request uses the phone stored by a successful code request, not the
				// current text of phone_number.
				new setPasswordTask().execute();
			}
		});
		
		this.backRegisterleft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				redirectBack("back");
			}
		});
		
		findViewById(R.id.xInput).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				phone_number.setText("");
			}
		});
	}
	
	/**
	 * 关闭软键盘
	 */
	private void closeKeyborad() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(this.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void redirectToMain(){
		Intent intent = new Intent(this,main.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Returns RESULT_CODE to the starting activity, with the given value under "back", and then
	 * closes.
	 */
	private void redirectBack(String value){
		Intent intent = new Intent();
		intent.putExtra("back", value);
		setResult(RESULT_CODE, intent);
		this.finish();
	}

	/**
	 * 获取验证码
	 * 
	 */
	private class vericodeTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			requestParams.add(new BasicNameValuePair("phone", phone_number.getText().toString()));
			String response = Assist.postData("https://api.app.shop.example//member/sendregcode", requestParams);
			// An empty or unparsable response leaves this empty object. getString("result") in
			// onPostExecute then throws and is caught, so no toast is shown and the keyboard stays
			// open.
			JSONObject result = new JSONObject();
			try {
				if (!response.equals("")) {
					result = new JSONObject(response);
				}
			} catch (JSONException e) {
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			loddingDismiss();
			getVericodeBtn.setClickable(true);
			try {
				String _data = result.getString("result");
				if ("phone_not_true".equals(_data)) {
					Assist.ToastMessage(register.this, "请输入正确的手机号码");
				} else if ("phone_is_exist".equals(_data)) {
					Assist.ToastMessage(register.this, "已经存在,请换另外一个手机号码");
				}else if ("phone_not_input".equals(_data)) {
					Assist.ToastMessage(register.this, "请正确填写手机号码");
				}else {
					// Any result value not matched above counts as success and must carry
					// regsafecode; if it is missing, the exception skips the rest of this block.
					String _regsafecode = result.getString("regsafecode");
					// 在Application中存储信息
					MelvorioApplication.melvorio_phone = phone_number.getText().toString();
					MelvorioApplication.melvorio_regsafecode = _regsafecode;
					
					Assist.ToastMessage(register.this, "成功获得验证码");
					
					// The first tick runs one second later. The button was re-enabled just above,
					// and the runnable disables it again on that tick.
					handler.postDelayed(runnable, 1000); // 60s倒计时提示
				}
				closeKeyborad();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	

	/**
	 * 验证码验证
	 * 
	 */
	private class setPasswordTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... paramse) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone",
					MelvorioApplication.melvorio_phone));
			params.add(new BasicNameValuePair("regcode", veri_code.getText()
					.toString()));
			params.add(new BasicNameValuePair("regsafecode",
					MelvorioApplication.melvorio_regsafecode));
			params.add(new BasicNameValuePair("password", me_password.getText()
					.toString()));
			String response = Assist.postData("https://api.app.shop.example//member/phoneuserreg",params);

			JSONObject result = new JSONObject();
			try {
				if (!response.equals("")) {
					result = new JSONObject(response);
				}
			} catch (JSONException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				loddingDismiss();
				String _data = result.getString("result");
				if ("success".equals(_data)) {
					System.out.println("成功");
					// The response's save_code, uid and username become the app-wide login state.
					// noAccountRegister is cleared so that later requests identify the user by
					// loginUid.
					MelvorioApplication.safe_code = result.getString("save_code");
					MelvorioApplication.loginUid = result.getString("uid");
					MelvorioApplication.member = result.getString("username");
					MelvorioApplication.login = true; // true 标识为登录
					MelvorioApplication.noAccountRegister = false;
					MelvorioApplication.isloadingmyindex = true; // true 需要重新加载
					
					// Recorded through DataUtil before redirectBack reports "reg_ok" and closes
					// the screen.
					DataUtil.recordlogininfo(register.this);
					redirectBack("reg_ok");
				} else if ("errpassword".equals(_data)) {
					Assist.ToastMessage(register.this, "非法密码");
				} else if ("errsafecode".equals(_data)) {
					Assist.ToastMessage(register.this, "非法认证");
				} else if ("emptycode".equals(_data)) {
					Assist.ToastMessage(register.this, "输入错误，请检查。");
				} else if ("phone_is_exist".equals(_data)) {
					Assist.ToastMessage(register.this, "该号码已注册");
				}
				else {
					Assist.ToastMessage(register.this, "注册失败！");
				}
				closeKeyborad();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 计时器
	 */
	private int recLen = 60;
	/**
	 * Created while the activity is constructed on the UI thread, so the runnables posted here run
	 * on that thread and may update the button.
	 */
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			// recLen counts remaining seconds and is decremented before the check. Ticks one to 59
			// show 59 down to 1 and repost; the 60th tick reaches 0, restores the button and
			// resets recLen to 60, so the next code request counts down again from the start.
			recLen--;
			if (recLen > 0) {
				// Disabled again on every tick so the button stays blocked for the whole
				// countdown.
				getVericodeBtn.setClickable(false);
				getVericodeBtn.getBackground().setAlpha(155);
				getVericodeBtn.setTextColor(Color.parseColor("#999999"));
				getVericodeBtn.setText(recLen + "秒后可重发");
				handler.postDelayed(this, 1000);
			} else {
				getVericodeBtn.setClickable(true);
				getVericodeBtn.getBackground().setAlpha(255);
				getVericodeBtn.setTextColor(Color.parseColor("#616161"));
				getVericodeBtn.setText("获取验证码");
				recLen = 60;
			}

		}
	};
}
