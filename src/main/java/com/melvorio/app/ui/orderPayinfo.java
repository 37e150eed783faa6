/*
 * onCreate reads the product and package, makes sure login info is loaded, wires the views and
 * starts LoadInfoTask. LoadInfoTask fills the product fields, sets unitPrice and maxNum, and only
 * then enables submit. The quantity buttons and payment choice just change num and payway and
 * redraw through showNum and showPayway. submit checks the guest fields, and SureOrderTask then
 * creates the order, turns a guest into a signed-in phone buyer, stores orderId and calls pay.
 * Once orderId is set the quantity is locked, later submits go straight to pay, and payStarted
 * closes the screen when the user comes back to it.
 */
package com.melvorio.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.AppUrl;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Order confirmation and payment for a product (extra "cargo_id"), with the package chosen on
 * the detail screen (MelvorioApplication.getCargoattrchecked(): "0-{index}" or "" for none).
 * It shows the product, package and price, lets the buyer set the quantity and pick Alipay or
 * WeChat, and (for a buyer who is not signed in) takes a phone number and an SMS code. Submitting
 * creates the order on the server and pays it through DataUtil.sureorderforpay.
 */
public class orderPayinfo extends BaseActivity {

	private String cargo_id = "";
	private String attr = "";
	private float unitPrice = 0f;
	private int num = 1;
	/**
	 * Comes from the server's max_num, and an unparsable value also becomes 0.
	 */
	private int maxNum = 0; // 0: no limit
	private int payway = 1; // 1 Alipay, 2 WeChat
	/**
	 * Stays empty until a code request succeeds. SureOrderTask sends it together with the code the
	 * guest typed.
	 */
	private String viewsafecode = "";
	/** The order created by the first submit; later submits pay it again instead of making another. */
	private String orderId = null;
	private boolean payStarted = false;

	private TextView titleView, unitpriceView, attrView, numView, realpriceView, warnView, prodesView, limdesView;
	private Button numMinus, numAdd, sureBtn, codeBtn;
	private LinearLayout nologinBox;
	private EditText phoneEdit, codeEdit;
	private RadioButton alipayRadio, wxpayRadio;

	private final Handler timeHandler = new Handler();
	/**
	 * Seconds left before another code can be requested. It is reset to 60 on each successful send
	 * and counted down by countdown.
	 */
	private int recLen = 60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_order_pay);
		Bundle extras = getIntent().getExtras();
		// A missing extra or key gives an empty id, which is still posted to the server.
		cargo_id = extras == null || extras.getString("cargo_id") == null ? "" : extras.getString("cargo_id");
		attr = MelvorioApplication.getCargoattrchecked() == null ? "" : MelvorioApplication.getCargoattrchecked();
		// Login state must be loaded before initView, which reads MelvorioApplication.login to
		// decide whether the guest phone box shows.
		if (!MelvorioApplication.isIsloadlogininfo()) {
			MelvorioApplication.loadlogininfo(this);
		}
		initView();
		loddingShow("正在加载中...");
		new LoadInfoTask().execute();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Once the order went to payment it lives on in the order screens; coming back here ends this screen.
		if (payStarted) finish();
	}

	private void initView() {
		TextView top = (TextView) findViewById(R.id.om_bigtitle);
		top.setText("提交订单");
		findViewById(R.id.orderdetailbackleft).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.orderpay_title);
		unitpriceView = (TextView) findViewById(R.id.orderpay_unitprice);
		attrView = (TextView) findViewById(R.id.orderpay_attrinfo);
		numView = (TextView) findViewById(R.id.orderpay_num);
		numMinus = (Button) findViewById(R.id.orderpay_numplus);
		numAdd = (Button) findViewById(R.id.orderpay_numadd);
		realpriceView = (TextView) findViewById(R.id.orderpay_realprice);
		warnView = (TextView) findViewById(R.id.orderpay_warn);
		prodesView = (TextView) findViewById(R.id.orderpay_prodes);
		limdesView = (TextView) findViewById(R.id.orderpay_limdes);
		nologinBox = (LinearLayout) findViewById(R.id.orderpay_nologinpay);
		phoneEdit = (EditText) findViewById(R.id.orderpay_nologinphone);
		codeEdit = (EditText) findViewById(R.id.orderpay_nologincode);
		codeBtn = (Button) findViewById(R.id.orderpay_nologincodebtn);
		alipayRadio = (RadioButton) findViewById(R.id.alipay_pay_rai_1);
		wxpayRadio = (RadioButton) findViewById(R.id.wxpay_pay_rai_1);
		sureBtn = (Button) findViewById(R.id.orderpay_sure);
		sureBtn.setEnabled(false); // until the product has loaded

		// This is decided once at start. After a guest order succeeds, SureOrderTask hides the box
		// itself.
		nologinBox.setVisibility(MelvorioApplication.login ? View.GONE : View.VISIBLE);

		numMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The quantity never goes below 1.
				if (num > 1) {
					num--;
					showNum();
				}
			}
		});
		numAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// For example, with maxNum 5 and num 5 a tap shows the limit toast and num stays
				// 5. A maxNum of 0 sets no cap.
				if (maxNum > 0 && num >= maxNum) {
					Assist.ToastMsg(orderPayinfo.this, "每单最多购买" + maxNum + "份");
				} else {
					num++;
					showNum();
				}
			}
		});
		View.OnClickListener alipay = new View.OnClickListener() {
			public void onClick(View v) {
				payway = 1;
				showPayway();
			}
		};
		View.OnClickListener wxpay = new View.OnClickListener() {
			public void onClick(View v) {
				payway = 2;
				showPayway();
			}
		};
		// Both the row and its radio button choose the method, and showPayway keeps exactly one of
		// the two checked.
		findViewById(R.id.alipay_pay_1).setOnClickListener(alipay);
		alipayRadio.setOnClickListener(alipay);
		findViewById(R.id.wxpay_pay_1).setOnClickListener(wxpay);
		wxpayRadio.setOnClickListener(wxpay);
		showPayway();

		codeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The only check on the phone number is that it is 11 characters long after
				// trimming.
				if (phone().length() != 11) {
					Assist.ToastMsg(orderPayinfo.this, "请输入正确的手机号码");
					return;
				}
				// The button stays disabled during the request. SendCodeTask enables it again on
				// failure, and the countdown does so after a success.
				codeBtn.setEnabled(false);
				new SendCodeTask().execute();
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
	}

	private String phone() {
		return phoneEdit.getText().toString().trim();
	}

	private void showNum() {
		numView.setText(String.valueOf(num));
		// The total is unitPrice times num, passed through Assist.round and Assist.subZeroAndDot
		// before it is shown.
		realpriceView.setText(Assist.subZeroAndDot("" + Assist.round(unitPrice * num)) + "元");
		// Once an order exists its quantity is fixed, so both buttons stay disabled.
		numMinus.setEnabled(orderId == null && num > 1);
		numAdd.setEnabled(orderId == null);
	}

	private void showPayway() {
		alipayRadio.setChecked(payway == 1);
		wxpayRadio.setChecked(payway == 2);
	}

	private void submit() {
		if (orderId != null) { // the order exists already: only pay it
			pay();
			return;
		}
		// Only a guest is checked here. A signed-in buyer is sent with the stored credentials.
		if (!MelvorioApplication.login) {
			if (phone().length() != 11) {
				Assist.ToastMsg(this, "请输入正确的手机号码");
				return;
			}
			if (codeEdit.getText().toString().trim().length() == 0) {
				Assist.ToastMsg(this, "请输入验证码");
				return;
			}
		}
		// Submit stays disabled until SureOrderTask finishes, so a quick second tap cannot create
		// a second order.
		sureBtn.setEnabled(false);
		loddingShowIsload("正在提交订单...");
		new SureOrderTask().execute();
	}

	private void pay() {
		// payStarted is set before payment starts, so returning to this screen from the payment
		// flow closes it.
		payStarted = true;
		new DataUtil().sureorderforpay(this, orderId, payway);
	}

	/** The signed-in buyer: save_code, and uid for an account or phone for a phone-only buyer. */
	private void addCredentials(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("save_code", "" + MelvorioApplication.safe_code));
		if (MelvorioApplication.noAccountRegister) {
			params.add(new BasicNameValuePair("phone", "" + MelvorioApplication.phone_number));
		} else {
			params.add(new BasicNameValuePair("uid", "" + MelvorioApplication.loginUid));
		}
	}

	/** POST orderpayinfoUrl: cargo_id, attr → the product, package and price to confirm. */
	private class LoadInfoTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... v) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cargo_id", cargo_id));
			params.add(new BasicNameValuePair("attr", attr));
			return Assist.postData(AppUrl.orderpayinfoUrl, params);
		}

		@Override
		protected void onPostExecute(String data) {
			loddingDismiss();
			// A null or empty reply is shown as the no-network text. Submit stays disabled, so no
			// order can be made for a product that never loaded.
			if (data == null || data.length() == 0) {
				warnView.setText(getString(R.string.notnetdes));
				warnView.setVisibility(View.VISIBLE);
				return;
			}
			try {
				JSONObject jo = new JSONObject(data);
				// Any result other than success is shown to the user as it is.
				if (!"success".equals(jo.optString("result"))) {
					warnView.setText(jo.optString("result"));
					warnView.setVisibility(View.VISIBLE);
					return;
				}
				titleView.setText(jo.getString("cargo_title"));
				// A missing field or a price that is not a number throws into the catch below,
				// which leaves submit disabled.
				unitPrice = Float.parseFloat(jo.getString("price"));
				unitpriceView.setText("单价：" + Assist.subZeroAndDot(jo.getString("price")) + "元");
				String attrDes = jo.optString("attr_des", "");
				attrView.setText("套餐类型：" + attrDes);
				attrView.setVisibility(attrDes.length() == 0 ? View.GONE : View.VISIBLE);
				try {
					maxNum = Integer.parseInt(jo.optString("max_num", "0"));
				} catch (NumberFormatException e) {
					maxNum = 0;
				}
				warnView.setText("每单限购" + maxNum + "份");
				warnView.setVisibility(maxNum > 0 ? View.VISIBLE : View.GONE);
				String reserve = jo.optString("cargo_oc_reservedesc", "");
				prodesView.setText("需要" + reserve + "预约");
				prodesView.setVisibility(reserve.length() == 0 ? View.GONE : View.VISIBLE);
				String limit = jo.optString("cargo_oc_timelimit", "");
				limdesView.setText("限" + limit + "以前消费");
				// A limit that is only ":" is hidden just like an empty one.
				limdesView.setVisibility(limit.length() == 0 || ":".equals(limit) ? View.GONE : View.VISIBLE);
				showNum();
				// Submitting becomes possible only here, after every field has parsed.
				sureBtn.setEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
				warnView.setText(getString(R.string.notnetdes));
				warnView.setVisibility(View.VISIBLE);
			}
		}
	}

	/** POST orderpaysendcodeUrl: phone → {result, viewsafecode}, for a buyer who is not signed in. */
	private class SendCodeTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... v) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone", phone()));
			return Assist.postData(AppUrl.orderpaysendcodeUrl, params);
		}

		@Override
		protected void onPostExecute(String data) {
			try {
				// A null reply makes the JSONObject constructor throw, which ends in the
				// network-error toast.
				JSONObject jo = new JSONObject(data);
				if ("success".equals(jo.getString("result"))) {
					viewsafecode = jo.getString("viewsafecode");
					Assist.ToastMsg(orderPayinfo.this, "验证码已经发送到您的手机");
					recLen = 60;
					// post runs the countdown at once, and each run lowers recLen and reposts
					// itself one second later.
					timeHandler.post(countdown);
					return;
				}
				Assist.ToastMsg(orderPayinfo.this, "errphone".equals(jo.getString("result")) ? "手机输入错误" : jo.getString("result"));
			} catch (Exception e) {
				Assist.ToastMsg(orderPayinfo.this, "网络异常，请稍后再试！");
			}
			// This line is reached only when sending failed. A success returns above and leaves
			// the button to the countdown.
			codeBtn.setEnabled(true);
		}
	}

	private final Runnable countdown = new Runnable() {
		public void run() {
			// The decrement comes first, so starting from 60 the first label reads 59. The button
			// is enabled again when recLen reaches 0, about 59 seconds after the send.
			if (--recLen > 0) {
				codeBtn.setText(recLen + "秒后可重发");
				timeHandler.postDelayed(this, 1000);
			} else {
				codeBtn.setText("获取验证码");
				codeBtn.setEnabled(true);
			}
		}
	};

	/**
	 * POST sureorderUrl: cargo_id, attr, num and the buyer (signed in: save_code + uid|phone;
	 * otherwise phone, viewcode, viewsafecode) → {result, order_id[, save_code]}.
	 */
	private class SureOrderTask extends AsyncTask<Void, Void, String> {
		/**
		 * These fields are read when the task is built on the UI thread in submit, so
		 * doInBackground does not read the input views.
		 */
		private final String guestPhone = phone();
		private final String guestCode = codeEdit.getText().toString().trim();
		/**
		 * guest is captured at the same moment, so onPostExecute treats the buyer as they were at
		 * submit time.
		 */
		private final boolean guest = !MelvorioApplication.login;

		@Override
		protected String doInBackground(Void... v) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cargo_id", cargo_id));
			params.add(new BasicNameValuePair("attr", attr));
			params.add(new BasicNameValuePair("num", String.valueOf(num)));
			if (guest) {
				params.add(new BasicNameValuePair("phone", guestPhone));
				params.add(new BasicNameValuePair("viewcode", guestCode));
				params.add(new BasicNameValuePair("viewsafecode", viewsafecode));
			} else {
				addCredentials(params);
			}
			return Assist.postData(AppUrl.sureorderUrl, params);
		}

		@Override
		protected void onPostExecute(String data) {
			loddingDismiss();
			// The button is enabled again on every outcome. After a success, another tap reaches
			// submit's orderId branch and only pays.
			sureBtn.setEnabled(true);
			if (data == null || data.length() == 0) {
				Assist.ToastMsg(orderPayinfo.this, "网络异常，订单提交失败");
				return;
			}
			try {
				JSONObject jo = new JSONObject(data);
				String result = jo.getString("result");
				if (!"success".equals(result)) {
					// emptycode and errcode both become the same code message, and any other
					// result is shown as it is.
					Assist.ToastMsg(orderPayinfo.this, "emptycode".equals(result) || "errcode".equals(result)
							? "验证码为空或错误" : result);
					return;
				}
				if (guest) { // the phone is now a signed-in phone-only buyer, as after loginQuery
					MelvorioApplication.safe_code = jo.getString("save_code");
					MelvorioApplication.login = true;
					MelvorioApplication.member = guestPhone;
					MelvorioApplication.noAccountRegister = true;
					MelvorioApplication.phone_number = guestPhone;
					DataUtil.recordlogininfo(getApplicationContext());
					nologinBox.setVisibility(View.GONE);
				}
				// orderId is set before showNum so that the quantity buttons lock, and pay then
				// starts payment for this order.
				orderId = jo.getString("order_id");
				showNum();
				pay();
			} catch (Exception e) {
				e.printStackTrace();
				Assist.ToastMsg(orderPayinfo.this, "订单提交失败");
			}
		}
	}

	@Override
	protected void onDestroy() {
		// This stops the countdown so it posts no more updates to the button of a closed screen.
		timeHandler.removeCallbacks(countdown);
		super.onDestroy();
	}
}
