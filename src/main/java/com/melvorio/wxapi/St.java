/*
 * Activity whose share button registers the app with the WeChat SDK and sends a fixed text message
 * to WeChat through IWXAPI.sendReq. The api field is filled by regToWx inside the click handler,
 * so it stays null until the first click. The lifecycle overrides only show toasts, and the
 * IWXAPIEventHandler callbacks show a toast and log a line.
 */
package com.melvorio.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvorio.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class St extends Activity implements IWXAPIEventHandler {

	private static final String APP_ID = "YOUR_WX_APP_ID";
	private static final String text="我来了。";
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final	EditText editor = new EditText(St.this);
				editor.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				editor.setText("默认发送信息");
				// Runs on every click, so each send creates and registers a fresh IWXAPI before it
				// is used at sendReq below.
				regToWx();
				WXTextObject textObj = new WXTextObject();
				textObj.text = text;
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				// The same constant text serves as both the message body and its description.
				msg.description =text;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// A millisecond timestamp tags the request, so two clicks in the same millisecond
				// would carry the same transaction value.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				// sendReq reports whether the SDK accepted the request; the result is only logged,
				// and nothing else depends on it.
				boolean sent = api.sendReq(req);
				Log.e("", sent+"----------------");
			}
		});
	}
	//向微信注册应用
	private void regToWx() {
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
	}
	//重写生命周期
	@Override
	protected void onRestart() {
		super.onRestart();
		Toast.makeText(this,"onRestart   这里",Toast.LENGTH_LONG).show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Toast.makeText(this,"onResume  那里",Toast.LENGTH_LONG).show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no menu items but still returns true.
		return true;
	}
	//微信发送到第三方应用的请求
	@Override
	public void onReq(BaseReq req) {
		Toast.makeText(this,"什么",Toast.LENGTH_LONG).show();
		Log.e(getApplication().toString(), "---------BaseReq-----------------------");
	}
	//发送到微信请求的响应结果
	@Override
	public void onResp(BaseResp resp) {
		Toast.makeText(this,"你说",Toast.LENGTH_LONG).show();
		Log.e(getApplication().toString(), "---------onResp-----------------------");
	}
}
