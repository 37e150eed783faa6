/*
 * Shows the result of a completed purchase. loadSuccessInfoTask fetches the order's success info
 * by order_id in the background, then uiBinding fills the views. The screen offers two exits: one
 * opens orderDetail for the same order and the other simply closes. View contents and click
 * listeners are set only after loading, so both controls do nothing until then.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.mode.OrderSuessfulInfo;

/**
 * 支付结果成功页面
 * 
 * 
 *
 */
public class orderPaysuccess extends BaseActivity {
	private MelvorioApplication appContent;
	private OrderSuessfulInfo successInfo;
	private Bundle bundle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.a_order_pay_success, null);
		setContentView(view);
		
		this.appContent = (MelvorioApplication) getApplication(); //全局变量
		this.bundle = getIntent().getExtras();
		init();
	}
	
	private void init(){
		new loadSuccessInfoTask().execute();
		// The header logo is made INVISIBLE rather than GONE, so it still takes up its space in
		// the layout.
		findViewById(R.id.om_head_logo).setVisibility(View.INVISIBLE);
		TextView title = ((TextView) findViewById(R.id.om_bigtitle));
		title.setText("购买成功");
	}
	
	private void uiBinding(){
		TextView opspw = (TextView)findViewById(R.id.opspw);
		opspw.setText(successInfo.getPasswd());
		
		TextView opspwnum = (TextView)findViewById(R.id.opspwnum);
		opspwnum.setText("验证码（共" + successInfo.getNum() + "份）");
		
		TextView opstitle = (TextView)findViewById(R.id.opstitle);
		opstitle.setText(successInfo.getTitle());
		
		TextView opsjg = (TextView)findViewById(R.id.opsjg);
		opsjg.setText(successInfo.getPrice() + "元");
		
		TextView opstc = (TextView)findViewById(R.id.opstc);
		opstc.setText(successInfo.getAttrdes());
		
		TextView opsprodes = (TextView)findViewById(R.id.opsprodes);
		// An orange HTML-formatted label is prefixed to the description. The whole row is hidden
		// below when the description is exactly "".
		opsprodes.setText(Html.fromHtml("<font color=\"#ff8a01\">需要预约  </font>" + 
				successInfo.getReservedesc()));
		opsprodes.setVisibility("".equals(successInfo.getReservedesc()) ? View.GONE : View.VISIBLE);
		
		TextView opslimdes = (TextView)findViewById(R.id.opslimdes);
		opslimdes.setText(Html.fromHtml("<font color=\"#ff8a01\">限时消费  </font>" + 
				successInfo.getTimelimit()));
		// Same hide rule as the reservation row: an empty time-limit string removes the row with
		// GONE.
		opslimdes.setVisibility("".equals(successInfo.getTimelimit()) ? View.GONE : View.VISIBLE);
		
		TextView opsvd = (TextView)findViewById(R.id.opsvd);
		opsvd.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				gotoorderdetail();
			}
		});
		
		TextView opsbc = (TextView)findViewById(R.id.opsbc);
		opsbc.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				orderPaysuccess.this.finish();
			}
		});
	}
	
	private void gotoorderdetail(){
		Intent intent = new Intent();
		intent.setClass(orderPaysuccess.this,orderDetail.class);
		// The order id received as order_id is forwarded under the key order_detail_id. This
		// screen is not finished, so it stays on the back stack.
		intent.putExtra("order_detail_id", bundle.getString("order_id"));
		orderPaysuccess.this.startActivity(intent);
	}

	
	private class loadSuccessInfoTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			loddingShow("正在加载中...");
		}
		@Override
		protected String doInBackground(String... params) {
			String reId = bundle.getString("order_id");
			// Runs off the UI thread; successInfo is used only in onPostExecute, which runs after
			// this returns.
			successInfo = appContent.getOrderSuessfulInfo(reId);
			return "";
		}
		
		@Override
		protected void onPostExecute(String _data) {
			// Every view and listener is set here, after successInfo is available.
			uiBinding();		//监听元素
			loddingDismiss();
		}
	}
	
	@Override
	protected void onStart() {
		if(!MelvorioApplication.isIsloadlogininfo()){
			MelvorioApplication.loadlogininfo(this);
		}
		super.onStart();
	}
}
