/*
 * Runs the bank-card payment step for an order: a WebView built in code loads the payment page
 * with the title, order number, price and validity taken from the intent, and exposes this
 * activity to page script as "webpaydetail". When the page reports a result through showpayresult,
 * sureorderTask posts the order number and transaction id with the user's credentials to the
 * server and closes this screen. The server's reply then picks what opens next: the
 * payment-success screen, or an order-detail screen chosen by the order type.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.ui.cake.OrderDetail;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WebPayDetail extends BaseActivity {

	protected WebView webview;
	
     @Override
     public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    Bundle bundle=getIntent().getExtras();
    String title=bundle.getString("title");
    String ordersn=bundle.getString("ordersn");
    // Bundle.getInt yields 0 when the extra is absent, so a missing price or validity is sent as
    // 0.
    int price=bundle.getInt("price");
    int orderefftime=bundle.getInt("orderefftime");
    webview = new WebView(this);
    webview.getSettings().setJavaScriptEnabled(true);
    // Registers this activity under the name "webpaydetail", so page script can call the
    // @JavascriptInterface methods below.
    webview.addJavascriptInterface(this, "webpaydetail");
    webview.setWebViewClient(new WebViewClient() {
    		@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 在点击请求的是链接是才会调用，重写此方法返回true表明 点击链接由自己处理，而不是新开Android的系统browser中响应该链接。
                Assist.bridgeOwnPage(view, WebPayDetail.this, "webpaydetail", url);
                // Each link is first handed to Assist.bridgeOwnPage with the same interface name,
                // then loaded in this WebView.
                view.loadUrl(url);
                return true ;
            }
    
    });
    webview.loadUrl("https://api.shop.example//webunionpay/testpay.php?title="+title+"&ordersn="+ordersn+"&price="+price+"&orderefftime="+orderefftime);
    setContentView(webview);
     }
     
     
     @JavascriptInterface//网银支付完成回调控制
  	public void showpayresult(String respCode,String ordersn,String transId) {
  		Intent intent =new Intent();
  		
  		if("0000".equals(respCode)){
  			//支付完成，确认后台是否接收到请求
  			new sureorderTask().execute(ordersn,transId);
  			WebPayDetail.this.finish();
  		}else{
  			new sureorderTask().execute(ordersn,transId);
  			WebPayDetail.this.finish();
  		}
  	}


	private class sureorderTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String ordersn = params[0];
			String transId = params[1];
			List<NameValuePair> orderparams = new ArrayList<NameValuePair>();
			orderparams.add(new BasicNameValuePair("ordersn", ordersn));
			orderparams.add(new BasicNameValuePair("transId", transId));
			// A logged-in account that is not a no-account registration is identified by uid; any
			// other user is identified by phone number. save_code is sent in both cases, and the +
			// "" turns a null value into the text "null".
			if (MelvorioApplication.login && !MelvorioApplication.noAccountRegister) {
				orderparams.add(new BasicNameValuePair("save_code", MelvorioApplication.safe_code + ""));
				orderparams.add(new BasicNameValuePair("uid", MelvorioApplication.loginUid + ""));
			} else {
				orderparams.add(new BasicNameValuePair("save_code", MelvorioApplication.safe_code + ""));
				orderparams.add(new BasicNameValuePair("phone", MelvorioApplication.phone_number + ""));
			}
			return Assist.postData("https://api.shop.example//order/sureorderpay", orderparams);
		}

		@Override
		protected void onPostExecute(String _data) {
			if (_data == null) {
				"".equals(_data);
			}
			try {
				// All three keys are read before the branch, so even a successful reply must carry
				// order_truetype. Any parse failure or missing key falls into the empty catch, and
				// then no next screen opens.
				JSONObject jo = new JSONObject(_data);													
				String result = jo.getString("result");
				String order_id = jo.getString("order_id");
				String order_truetype = jo.getString("order_truetype");
				if ("success".equals(result)) {
					gotoorderPaysuccess(order_id);
				}else {
					showorderdetail(order_truetype, order_id);
				}
			} catch (Exception e) {
			}
		}
	}	
		
	@JavascriptInterface
	public void showorderdetail(String order_truetype,String surepay_order_id) {
		Intent intent=new Intent();
		// Type "3" opens OrderDetail with the extra "orderId"; any other value opens orderDetail
		// with "order_detail_id".
		if ("3".equals(order_truetype)) {//云蛋订单
			intent.setClass(WebPayDetail.this, OrderDetail.class);
			intent.putExtra("orderId", surepay_order_id);
			WebPayDetail.this.finish();
		}else {//普通益品订单
			intent.setClass(WebPayDetail.this, orderDetail.class);
			intent.putExtra("order_detail_id",surepay_order_id);
			WebPayDetail.this.finish();
		}
		startActivity(intent);
	}		
		
	private void gotoorderPaysuccess(String order_id) {
		Intent intent=new Intent();
		intent.setClass(WebPayDetail.this, orderPaysuccess.class);
		intent.putExtra("order_id", order_id);
		WebPayDetail.this.finish();
		startActivity(intent);
	}	
     
}
