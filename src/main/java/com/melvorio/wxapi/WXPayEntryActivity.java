/*
 * Receives the WeChat payment result, reports it to the order server, and then opens a success or
 * detail screen for the order. onCreate and onNewIntent hand the launching intent to
 * IWXAPI.handleIntent, which calls onResp. onResp sets isonlyqueryinfo and starts sureOrdPayTask,
 * which posts the order id held in WxTempArgs plus account or guest credentials. onPostExecute
 * parses the JSON reply and picks gotoordersucess or gotoorderdetail, and the activity finishes
 * itself in both paths and when the reply cannot be parsed.
 */
package com.melvorio.wxapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.common.WxTempArgs;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.ui.cake.OrderDetail;
import com.melvorio.app.ui.cake.Success;
import com.melvorio.app.ui.orderDetail;
import com.melvorio.app.ui.orderPaysuccess;
import com.melvorio.app.ui.waimai.WmOrderDetails;
import com.melvorio.app.ui.waimai.WmPaySuccess;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
		
    private IWXAPI api;
    private TextView wxpay_result;
    /**
     * Sent as "0" after a successful payment and "1" otherwise; onResp writes it before starting
     * the task, which reads it on the background thread.
     */
    private String isonlyqueryinfo="0";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent when this activity instance is
		// reused.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}
	/**
	 * 微信客户端调起支付成功或者失败后，返回调用应用的调用接口
	 */
	@Override
	public void onResp(BaseResp resp) {
		loddingShowFull("加载中。。。");
		 // Type 5 is the response type treated as payment; any other type, or a nonzero errCode,
		 // sets the flag to "1".
		 if (resp.getType() == 5) {// 微信支付
				if(resp.errCode==0){
					//支付成功
					isonlyqueryinfo="0";
				}else{
					//用户放弃支付或支付失败
					isonlyqueryinfo="1";
				}
			}else{
				isonlyqueryinfo="1";	
			}
		new sureOrdPayTask().execute();
	}
	private class sureOrdPayTask extends
	AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> orderparams = new ArrayList<NameValuePair>();
			orderparams.add(new BasicNameValuePair("order_id", WxTempArgs.getOrder_id()));
			// Only when login is true and noAccountRegister is false is uid sent; in every other
			// case phone is sent. Both branches send save_code from safe_code.
			if(MelvorioApplication.login && !MelvorioApplication.noAccountRegister){
				orderparams.add(new BasicNameValuePair("save_code",
						""+MelvorioApplication.safe_code));
				orderparams.add(new BasicNameValuePair("uid",
						""+MelvorioApplication.loginUid));
			}else{//游客
				orderparams.add(new BasicNameValuePair("save_code",
						""+MelvorioApplication.safe_code));
				orderparams.add(new BasicNameValuePair("phone",
						""+MelvorioApplication.phone_number));
			}
			// The parameter is added only for "1"; after a successful payment it is left out
			// entirely.
			if("1".equals(isonlyqueryinfo)){
				orderparams.add(new BasicNameValuePair("isonlyqueryinfo",
						isonlyqueryinfo));
			}
			String _data = Assist
					.postData(
							 "https://api.app.example//order/disposeOrderAfterPay",
							orderparams);

			return _data;
		}
		@Override
		protected void onPostExecute(String _data) {
			try {
				// A null or non-JSON reply, or a missing result, order_id or order_truetype key,
				// throws into the catch, which just finishes the activity.
				JSONObject jo = new JSONObject(_data);
				if ("success".equals(jo.getString("result"))) {
					String order_id = jo.getString("order_id");
					String order_truetype = jo.getString("order_truetype");
					gotoordersucess(order_id,order_truetype);
				}else{
					String order_id = jo.getString("order_id");
					String order_truetype = jo.getString("order_truetype");
					gotoorderdetail(order_id,order_truetype);
				}
			}catch(Exception e){
				finish();
			}
		}	
	}
	//跳转到订单成功页面
	private void gotoordersucess(String order_id, String order_truetype) {
		Intent intent = new Intent();
		// order_truetype "3" and "4" choose dedicated screens that take the extra key orderId; any
		// other value falls back to orderPaysuccess with key order_id.
		if ("3".equals(order_truetype)) {
			intent.setClass(WXPayEntryActivity.this, Success.class);
			intent.putExtra("orderId", order_id);
		} else if("4".equals(order_truetype)){
			intent.setClass(WXPayEntryActivity.this, WmPaySuccess.class);
			intent.putExtra("orderId", order_id);
		}else{
			intent.setClass(WXPayEntryActivity.this, orderPaysuccess.class);
			intent.putExtra("order_id", order_id);
		}
		finish();
		startActivity(intent);
	}
	//跳转到订单详情页
	private void gotoorderdetail(String order_id, String order_truetype) {
		Intent intent = new Intent();
		// Extra keys differ per target: orderId for "3", order_id for "4", and order_detail_id
		// otherwise.
		if ("3".equals(order_truetype)) {
			intent.setClass(WXPayEntryActivity.this, OrderDetail.class);
			intent.putExtra("orderId", order_id);
			finish();
		} else if("4".equals(order_truetype)){
			intent.setClass(WXPayEntryActivity.this, WmOrderDetails.class);
			intent.putExtra("order_id", order_id);
			finish();
		}else {
			intent.setClass(WXPayEntryActivity.this, orderDetail.class);
			intent.putExtra("order_detail_id", order_id);// 跳转至订单详情
			finish();
		}
		startActivity(intent);
	}
}
