/*
 * Confirmation screen shown after a refund request is accepted. It keeps the order id passed as
 * orderDetailId; its button opens orderDetail for that order, and the back control just closes the
 * screen.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.MelvorioApplication;

/**
 * 申请退款
 * 
 *
 */
public class orderDetailRefundTips extends BaseActivity {
	private String orderDetailId; //传过来的订单ID
	private Bundle bundle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.a_orderdetailrefundtips, null);
		setContentView(view);
		
		this.bundle = getIntent().getExtras();
		init();
		back();
		// Assigned after init wires the button. The click listener reads the field at click time,
		// so it still sees this value.
		this.orderDetailId = bundle.getString("orderDetailId");
	}
	
	private void init(){
		TextView title = ((TextView) findViewById(R.id.om_bigtitle));
		title.setText("申请退款");
		
		findViewById(R.id.odrt_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(orderDetailRefundTips.this, orderDetail.class);
				intent.putExtra("order_detail_id", orderDetailId);
				// Started without finishing this screen, so backing out of orderDetail returns
				// here.
				orderDetailRefundTips.this.startActivityForResult(intent, 1);
			}
		});
	}
	
	private void back(){
		findViewById(R.id.orderdetailbackleft).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				orderDetailRefundTips.this.finish();
			}
		});
	}
	@Override
	protected void onStart() {
		if(!MelvorioApplication.isIsloadlogininfo()){
			MelvorioApplication.loadlogininfo(this);
		}
		super.onStart();
	}
}
