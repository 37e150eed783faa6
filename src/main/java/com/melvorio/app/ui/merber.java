/*
 * Shows the signed-in user's name and a partly hidden phone number, both from intent extras, and
 * returns a "back" string with RESULT_CODE. "fanhui" means the user went back, and "login_out_ok"
 * means the user chose to log out.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvorio.R;

//个人中心用户信息
public class merber extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_merber);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The source value is read and discarded.
		bundle.getString("source");
		String _name = bundle.getString("_name");
		String _phone = bundle.getString("_phone");
		TextView userinfo = (TextView) findViewById(R.id.me_userinfo);
		userinfo.setText(_name);
		TextView userphone = (TextView) findViewById(R.id.me_userphone);
		// For this exact phone value the phone row is hidden rather than shown masked.
		if("13800000000".equals(_phone)){
			userphone.setVisibility(View.GONE);
		}else{
			// 隐藏号码第4到第7位
			userphone.setText("已绑定号码："+_phone.substring(0, 3)+"****"+_phone.substring(7));
		}
		findViewById(R.id.merber_backleft).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				redirectToMainOfme("fanhui");
			}
		});
		findViewById(R.id.me_user_logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				redirectToMainOfme("login_out_ok");
			}
		});
	}
	private void redirectToMainOfme(String backResult){
		Intent intent = new Intent();
		intent.putExtra("back", backResult);
		setResult(RESULT_CODE, intent);
		this.finish();
	}
	/**
	 * Value 3 lets the caller tell this screen's result apart from login (1) and loginQuery (2).
	 */
	public static final int RESULT_CODE = 3;
}
