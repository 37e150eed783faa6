/*
 * Shows the goods of an order that was just placed. On start it reads the order id from the
 * launching intent and runs a background POST, and the order's cargo and merchant details that
 * come back fill the screen's views. The orderId field is shared by that request and by the button
 * that opens the order detail. Both buttons start their screen and then finish this one, while
 * back only finishes.
 */
package com.melvorio.app.ui.cake;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单生成成功 显示商品的信息
 */
public class Success extends BaseActivity {

	private LinearLayout back;

	private TextView food_head_title;
	private JSONObject cargo;

	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cake_order_succeed);
		back = (LinearLayout) findViewById(R.id.cake_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Success.this.finish();
			}
		});

		food_head_title = (TextView) findViewById(R.id.cake_detail_text);
		food_head_title.setText("购买成功");
		// The listener reads orderId at click time, so it still sees the value assigned further
		// down, after the listeners are set.
		findViewById(R.id.cake_succeed_order).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(Success.this,
								OrderDetail.class);
						intent.putExtra("orderId", orderId);
						startActivity(intent);
						finish();
					}
				});
		findViewById(R.id.cake_succeed_shopping).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Success.this,
								MerchantList.class);
						startActivity(intent);
						finish();
					}
				});
		// 展示商品信息
		orderId = getIntent().getExtras().getString("orderId");
		// Starts the load only after orderId is set. doInBackground reads the field rather than a
		// parameter, so execute() is given no arguments.
		new PullData().execute();
	}

	private class PullData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// This loading dialog is closed by loddingDismiss at the end of onPostExecute.
			loddingShow("正在加载中...");
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> paras = new ArrayList<NameValuePair>();
			paras.add(new BasicNameValuePair("orderId", orderId));
			paras.add(new BasicNameValuePair("safeCode",
					MelvorioApplication.safe_code + ""));
			// A guest who ordered without an account is identified by phone, and a logged-in user
			// by userId. Only one of the two is sent.
			if (MelvorioApplication.noAccountRegister) {
				paras.add(new BasicNameValuePair("phone",
						MelvorioApplication.phone_number + ""));
			} else {
				paras.add(new BasicNameValuePair("userId",
						MelvorioApplication.loginUid + ""));
			}
			return Assist.postData("https://api.app.cakeshop.example//cake/orderSuccess", paras);
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			Log.d("TEST", String.valueOf(result));
			try {
				// A null or empty response, or a result code other than 1, leaves the views as the
				// layout set them.
				if (null != result && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					if (jo.getInt("result") == 1) {
						JSONObject data = jo.getJSONObject("data");
						ImageView cake_succeed_img = (ImageView) findViewById(R.id.cake_succeed_img);
						TextView cake_succeed_title = (TextView) findViewById(R.id.cake_succeed_title);
						TextView cake_succeed_category = (TextView) findViewById(R.id.cake_succeed_category);
						TextView cake_succeed_price = (TextView) findViewById(R.id.cake_succeed_price);
						TextView cake_succeed_chantname = (TextView) findViewById(R.id.cake_succeed_chantname);
						TextView cake_succeed_ca = (TextView) findViewById(R.id.cake_succeed_ca);
						TextView cake_succeed_tableware = (TextView) findViewById(R.id.cake_succeed_tableware);

						Assist.loadImage(cake_succeed_img,
								data.getString("cargoCoverUrl"));
						cake_succeed_title.setText(data.getString("cargoName"));
						cake_succeed_category.setText(data
								.getString("cargoCategory"));
						cake_succeed_price
								.setText(data.getString("cargoPrice"));

						// Both server values are HTML-escaped before being put into markup.
						// Characters such as < or & in the name or phone then show literally
						// instead of being parsed as tags by Html.fromHtml.
						String prompt = TextUtils.htmlEncode(data.getString("merchantName"))
								+ "将会在1小时内电话联系赠送人核对订单信息，请留意电话　"
								+ "<font color=\"#ff8a01\"><big>"
								+ TextUtils.htmlEncode(data.getString("merchantPhone"))
								+ "</big></font>";
						cake_succeed_chantname.setText(Html.fromHtml(prompt));
						cake_succeed_ca.setText(data.getString("cargoAttrVal"));

						// The count is the default plus the added sets, e.g. 2 + 1 gives
						// "餐具*3套...". When the total is 0 or less, only the candles line is shown.
						int tableware_num = data.getInt("tablewareDefault")
								+ data.getInt("tablewareAdd");
						if (tableware_num > 0) {
							cake_succeed_tableware.setText("餐具" + "*"
									+ tableware_num + "套(纸碟+叉子),蜡烛*1包");
						} else {
							cake_succeed_tableware.setText("蜡烛*1包");
						}

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached with or without data shown, including after a caught JSONException, so the
			// loading dialog is closed in those cases.
			loddingDismiss();
		}
	}
}
