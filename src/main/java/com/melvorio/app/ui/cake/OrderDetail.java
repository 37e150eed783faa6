/*
 * Shows one cake order fetched from the server by the "orderId" extra, and lets the user cancel
 * it, apply for a refund or pay for it. PullData loads the order and fills every view. It sets
 * which actions are visible from boe_order_status and installs the click listeners that read the
 * stored data object. Cancel and refund share one confirmation popup: the button sets operate, and
 * the yes button runs CancelOrder or RefundOrder, whose success restarts the activity through
 * refreshOrder to reload. An unpaid order gets a 15-minute countdown through MyRunnable on the
 * shared handler, and once it has expired the order is cancelled automatically.
 */
package com.melvorio.app.ui.cake;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.amap.PositionActivity;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.mode.Position;
import com.melvorio.app.ui.BaseActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail extends BaseActivity {
	private static final int CANCEL = 1;
	private static final int REFUND = 2;
	private static final int PAY = 3;
	private LinearLayout back;
	private TextView food_head_title;
	private Button cancelbtn;
	private Button refundbtn;
	private PopupWindow goodsPopWin;
	private RelativeLayout Coverlayer;
	/**
	 * False while the refund or cancel confirmation popup is open, so those two buttons cannot
	 * open it twice; the dismiss listener in showPopupForGoodsCate sets it back to true.
	 */
	private boolean isOpenBox = true;
	private RelativeLayout foodCatebtn;
	private MelvorioApplication appContent;
	private LinearLayout alipay_pay_3, wxpay_pay_3;
	private Button zfpayBtn;
	private Button paybtn;
	private RadioButton alipay_pay_rai, wxpay_pay_rai;
	private View zfmianpouple;
	/**
	 * Payment method: 1 checks alipay_pay_rai and 2 checks wxpay_pay_rai, and the value goes
	 * unchanged to sureorderforpay; it starts at 1.
	 */
	private int payway = 1;

	/**
	 * Set to CANCEL or REFUND by the tapped button just before the shared confirmation popup
	 * opens, and read by the yes button to choose which task to run.
	 */
	private int operate;
	private String orderId;
	/**
	 * The "data" object of the detail response; the listeners installed in PullData read it at
	 * click time, and they exist only after a successful load.
	 */
	private JSONObject data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The "orderId" extra is required; refreshOrder passes it again when it restarts the
		// screen.
		Bundle bundle = getIntent().getExtras();
		orderId = bundle.getString("orderId");

		appContent = (MelvorioApplication) this.getApplication();
		setContentView(R.layout.cake_order_detail);

		// Started before the views are looked up, but its onPostExecute runs on the UI thread only
		// after onCreate returns, so fields such as paybtn and Coverlayer are already assigned
		// when it uses them.
		new PullData().execute();

		back = (LinearLayout) findViewById(R.id.cake_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		food_head_title = (TextView) findViewById(R.id.cake_detail_text);
		food_head_title.setText("订单详情");

		refundbtn = (Button) findViewById(R.id.cake_orderdetail_comeback);
		cancelbtn = (Button) findViewById(R.id.cake_orderdetail_cancel);
		paybtn = (Button) findViewById(R.id.cake_orderdetail_pay);

		// ============确认弹出框PopWindow===============================
		final View confirmPopView = getLayoutInflater().inflate(R.layout.cake_detail_layer, null);

		// One confirmation view serves both refund and cancel; each button swaps this text before
		// showing it.
		final TextView confirmText = (TextView) confirmPopView.findViewById(R.id.cake_orderdetail_confirm_text);
		
		confirmPopView.findViewById(R.id.cake_orderdetail_confirm_no).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goodsPopWin.dismiss();
			}
		});

		confirmPopView.findViewById(R.id.cake_orderdetail_confirm_yes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing first lets the dismiss listener reset isOpenBox; any operate value
				// other than CANCEL or REFUND runs nothing.
				goodsPopWin.dismiss();
				if (operate == CANCEL) {
					new CancelOrder().execute();
				} else if (operate == REFUND) {
					new RefundOrder().execute();
				}
			}
		});

		Coverlayer = (RelativeLayout) findViewById(R.id.Coverlayer);

		refundbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isOpenBox) {
					isOpenBox = false;
					operate = REFUND;
					confirmText.setText("确认要申请退款？");
					// The arguments (0, 0, 0, -1) give a full-width popup as tall as its content,
					// anchored to the bottom of the window.
					showPopupForGoodsCate(confirmPopView, refundbtn, 0, 0, 0, -1);
				}
			}
		});

		cancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isOpenBox) {
					isOpenBox = false;
					operate = CANCEL;
					confirmText.setText("确认要取消订单？");
					showPopupForGoodsCate(confirmPopView, cancelbtn, 0, 0, 0, -1);
				}
			}
		});

		paybtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The pay button does not check isOpenBox; instead it stays disabled for 2500 ms.
				// The zfmianpouple it shows is inflated further down in onCreate, which is before
				// any click can arrive.
				paybtn.setEnabled(false);
				showPopupForGoodsCate(zfmianpouple, paybtn, 0, 0, 0, -1);
				// =========防止多次提交===================
				handler.postDelayed(new Runnable() {
					public void run() {
						paybtn.setEnabled(true);
					}
				}, 2500);

			}
		});

		zfmianpouple = getLayoutInflater().inflate(R.layout.a_order_pay_pouple, null);

		alipay_pay_3 = (LinearLayout) zfmianpouple.findViewById(R.id.alipay_pay_1);
		wxpay_pay_3 = (LinearLayout) zfmianpouple.findViewById(R.id.wxpay_pay_1);

		zfpayBtn = (Button) zfmianpouple.findViewById(R.id.button_zf_pay);
		alipay_pay_rai = (RadioButton) zfmianpouple.findViewById(R.id.alipay_pay_rai_1);
		wxpay_pay_rai = (RadioButton) zfmianpouple.findViewById(R.id.wxpay_pay_rai_1);

		// Syncs the radio buttons with the default payway before the chooser is ever shown.
		chagepayview();
		// The whole row is the tap target; the radio buttons change only through chagepayview.
		alipay_pay_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payway = 1;
				chagepayview();
			}
		});

		wxpay_pay_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payway = 2;
				chagepayview();
			}
		});

		zfpayBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zfpayBtn.setEnabled(false);
				if (payway == 2) {
					// Only payway 2 shows the full-screen wait. For both methods, the payment
					// itself is handed to DataUtil.sureorderforpay with the order id and the
					// chosen payway.
					loadingShowFullWait("加载中...");
				}
				DataUtil dataUtil = new DataUtil();
				dataUtil.sureorderforpay(OrderDetail.this, orderId, payway);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						zfpayBtn.setEnabled(true);
					}
				}, 2500);
				// goodsPopWin here is the payment chooser popup that the pay click created.
				goodsPopWin.dismiss();
			}
		});

	}

	/**
	 * Keeps exactly one radio button checked for payway 1 or 2; any other value leaves both as
	 * they were.
	 */
	private void chagepayview() {
		if (payway == 1) {
			alipay_pay_rai.setChecked(true);
			wxpay_pay_rai.setChecked(false);
		} else if (payway == 2) {
			alipay_pay_rai.setChecked(false);
			wxpay_pay_rai.setChecked(true);
		}

	}

	/**
	 * 显示遮罩层popWindow
	 * 
	 * @param contentView
	 *            popWindow显示的视图
	 * @param btn
	 *            显示的定位按钮
	 * @param xOffset
	 *            x轴偏移
	 * @param yOffset
	 *            y轴偏移
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 */
	private void showPopupForGoodsCate(View contentView, View btn, int xOffset, int yOffset, int width, int height) {
		// Every call builds a new PopupWindow and stores it in goodsPopWin, so later dismiss calls
		// act on the most recently shown popup.
		goodsPopWin = new PopupWindow(this);
		int w, h;
		// A width of 0 maps to -1 (MATCH_PARENT), and any other width is used as given. A height
		// of 0 maps to -1, a height of -1 maps to -2 (WRAP_CONTENT), and other heights are used as
		// pixels; for example, (0, -1) gives w = -1 and h = -2.
		if (width == 0) {
			w = -1;
		} else {
			w = width;
		}
		if (height == 0) {
			h = -1;
		} else {
			if (height == -1) {
				h = -2;
			} else {
				h = height;
			}
		}
		goodsPopWin.setHeight(h);
		goodsPopWin.setWidth(w);
		// A background drawable is set so that outside touches can dismiss the window. It is fully
		// transparent, so only Coverlayer covers the page.
		goodsPopWin.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		goodsPopWin.setOutsideTouchable(true);
		goodsPopWin.setFocusable(true);
		goodsPopWin.setContentView(contentView);
		goodsPopWin.setAnimationStyle(R.style.AnimBottom);
		goodsPopWin.showAtLocation(btn, Gravity.BOTTOM, xOffset, yOffset);
		// The cover stays visible until the popup is dismissed by any route (a button, an outside
		// touch or back); the dismiss listener then hides it and resets isOpenBox.
		Coverlayer.setVisibility(View.VISIBLE);
		goodsPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				isOpenBox = true;
				Coverlayer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Rather than patching views, restarts the activity with the same orderId so that a fresh
	 * PullData reloads the whole order and its new status.
	 */
	private void refreshOrder() {
		Intent intent = new Intent(this, OrderDetail.class);
		intent.putExtra("orderId", orderId);
		finish();
		startActivity(intent);
	}

	/**
	 * Posts the refund request. The refund button stays disabled during the request and is
	 * re-enabled at the end of onPostExecute on every outcome.
	 */
	private class RefundOrder extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refundbtn.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... paramss) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// These parameter names are save_code and uid, unlike PullData's safeCode and userId;
			// phone replaces uid when noAccountRegister is set.
			params.add(new BasicNameValuePair("save_code", MelvorioApplication.safe_code + ""));
			params.add(new BasicNameValuePair("order_id", orderId + ""));

			if (MelvorioApplication.noAccountRegister) {
				params.add(new BasicNameValuePair("phone", MelvorioApplication.phone_number + ""));
			} else {
				params.add(new BasicNameValuePair("uid", MelvorioApplication.loginUid + ""));
			}
			return Assist.postData("https://api.shop.example//order/applyrefund", params);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty body counts as a network failure. Success requires the string
			// "result" to equal "success"; a missing key or malformed JSON falls into the catch.
			if (result == null || "".equals(result)) {
				Assist.ToastMessage(OrderDetail.this, "网络异常,请重试");
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					if ("success".equals(jo.getString("result"))) {
						refreshOrder();
					} else {
						Assist.ToastMessage(OrderDetail.this, "申请退款失败");
					}
				} catch (Exception e) {
					Assist.ToastMessage(OrderDetail.this, "数据请求失败");
					e.printStackTrace();
				}
			}
			refundbtn.setEnabled(true);
		}
	}

	/**
	 * Runs both after the user confirms and automatically from PullData when an unpaid order's
	 * payment window has already passed.
	 */
	private class CancelOrder extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cancelbtn.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... paramss) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("save_code", MelvorioApplication.safe_code + ""));
			params.add(new BasicNameValuePair("order_id", orderId + ""));

			if (MelvorioApplication.noAccountRegister) {
				params.add(new BasicNameValuePair("phone", MelvorioApplication.phone_number + ""));
			} else {
				params.add(new BasicNameValuePair("uid", MelvorioApplication.loginUid + ""));
			}
			// truetype "3" is sent only with the cancel request.
			params.add(new BasicNameValuePair("truetype", "3"));

			return Assist.postData("https://api.shop.example//order/cancleorder", params);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null || "".equals(result)) {
				Assist.ToastMessage(OrderDetail.this, "网络异常,请重试");
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					if ("success".equals(jo.getString("result"))) {
						refreshOrder();
					} else {
						Assist.ToastMessage(OrderDetail.this, "取消订单失败");
					}
				} catch (Exception e) {
					// Unlike RefundOrder, a parse failure here shows no message and is only
					// logged.
					e.printStackTrace();
				}
			}

			cancelbtn.setEnabled(true);
		}
	}

	/**
	 * Countdown tick for an unpaid order. It recomputes the remaining time from orderTime on each
	 * tick, so delays do not accumulate, and it stops reposting once the window has passed.
	 */
	private class MyRunnable implements Runnable {
		private long orderTime;

		public MyRunnable(long orderTime) {
			this.orderTime = orderTime;
		}

		@Override
		public void run() {
			TextView statusDescStyle2Text1 = (TextView) findViewById(R.id.cake_orderdetail_status_desc_style2_text1);
			// The current time in epoch milliseconds; the locale does not change this value.
			long nowTimeMills = new GregorianCalendar(Locale.CHINA).getTimeInMillis();
			long diff = nowTimeMills - orderTime;
			// CLOSE_MINUTES * 60 * 1000 is 900000 ms, the 15-minute payment window.
			if (diff > CLOSE_MINUTES * 60 * 1000) {
				statusDescStyle2Text1.setText("支付超时，订单将自动关闭");
				paybtn.setEnabled(false);
			} else {
				// Integer division truncates: a diff of 125000 ms gives 2 whole minutes, so the
				// text shows 13.
				long minute = CLOSE_MINUTES - diff / (60 * 1000);
				statusDescStyle2Text1.setText(minute + "分钟内未支付，订单将自动关闭");
				// Each tick posts a fresh instance carrying the same orderTime, one minute later.
				handler.postDelayed(new MyRunnable(orderTime), 60000l);
			}
		}
	}

	private class PullData extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loddingShow("正在加载中");
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// This endpoint uses the camelCase keys orderId, safeCode and userId.
			pairs.add(new BasicNameValuePair("orderId", orderId));
			pairs.add(new BasicNameValuePair("safeCode", MelvorioApplication.safe_code + ""));
			if (MelvorioApplication.noAccountRegister) {
				pairs.add(new BasicNameValuePair("phone", MelvorioApplication.phone_number + ""));
			} else {
				pairs.add(new BasicNameValuePair("userId", MelvorioApplication.loginUid + ""));
			}

			String postData = Assist.postData("https://api.shop.example//cake/orderDetail", pairs);

			return postData;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && !"".equals(result)) {
				try {
					JSONObject jo = new JSONObject(result);
					// Here success is the integer 1. Any other value shows the server's "msg"
					// text; a missing "data" or a parse error shows "数据异常".
					if (jo.getInt("result") == 1) {
						data = jo.getJSONObject("data");
						// The map, phone and cargo listeners are installed only after a successful
						// load, which guarantees that data is set when they run.
						findViewById(R.id.cake_orderdetail_addressmap).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									Intent intent = new Intent(OrderDetail.this, PositionActivity.class);
									ArrayList<Position> positionList = new ArrayList<Position>();
									// lon and lat fall back to 0 when they are not numeric. A
									// missing key throws JSONException, which the outer catch
									// reports as missing location.
									double lon = 0;
									double lat = 0;
									try {
										lon = Double.parseDouble(data.getString("lon"));
									} catch (NumberFormatException e) {
									}
									try {
										lat = Double.parseDouble(data.getString("lat"));
									} catch (NumberFormatException e) {
									}
									positionList.add(new Position(data.getString("om_shortname"), data.getString("address"), lon, lat));
									intent.putExtra("positionList", positionList);
									intent.putExtra("currentIndex", 0);
									startActivity(intent);
								} catch (Exception e) {
									Assist.ToastMsg(OrderDetail.this, "地理位置信息未提供");
								}
							}
						});

						findViewById(R.id.cake_orderdetail_phonecall).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									Assist.phoneCall(OrderDetail.this, data.getString("phone"));
								} catch (JSONException e) {
									Assist.ToastMsg(OrderDetail.this, "电话错误");
								}
							}
						});

						TextView deliveryTime = (TextView) findViewById(R.id.cake_orderdetail_delivery_time);
						TextView buyerName = (TextView) findViewById(R.id.cake_orderdetail_buyername);
						TextView buyerPhone = (TextView) findViewById(R.id.cake_orderdetail_buyerphone);
						TextView anonymous = (TextView) findViewById(R.id.cake_orderdetail_anonymous);
						TextView blessing = (TextView) findViewById(R.id.cake_orderdetail_blessing);
						TextView delieveryDemand = (TextView) findViewById(R.id.cake_orderdetail_delivery_demand);

						TextView cargoName = (TextView) findViewById(R.id.cake_orderdetail_cargo_name);
						TextView categoryName = (TextView) findViewById(R.id.cake_orderdetail_categoryname);
						TextView attrName = (TextView) findViewById(R.id.cake_orderdetail_attrname);
						TextView price = (TextView) findViewById(R.id.cake_orderdetail_price);
						TextView tableware = (TextView) findViewById(R.id.cake_orderdetail_tableware);

						TextView merchantName = (TextView) findViewById(R.id.cake_orderdetail_merchantname);
						TextView businessHour = (TextView) findViewById(R.id.cake_orderdetail_business_hour);
						TextView address = (TextView) findViewById(R.id.cake_orderdetail_address);
						TextView orderSn = (TextView) findViewById(R.id.cake_orderdetail_ordersn);
						TextView orderTime = (TextView) findViewById(R.id.cake_orderdetail_ordertime);
						TextView orderAmount = (TextView) findViewById(R.id.cake_orderdetail_amount);

						TextView deliveryTimeLabel = (TextView) findViewById(R.id.cake_orderdetail_delivery_time_label);
						TextView buerLabel = (TextView) findViewById(R.id.cake_orderdetail_buyer_label);
						// A delivery type of 0 means delivery to a receiver, so the receiver block
						// is filled. Any other value means pickup at the shop, which relabels the
						// fields and hides the receiver area.
						if (data.getInt("boe_delivery_type") == 0) {
							deliveryTimeLabel.setText("送达时间");
							buerLabel.setText("赠送人");
							TextView receiverName = (TextView) findViewById(R.id.cake_orderdetail_receiver_name);
							TextView receiverPhone = (TextView) findViewById(R.id.cake_orderdetail_receiver_phone);
							TextView receiverAddress = (TextView) findViewById(R.id.cake_orderdetail_receiver_address);
							receiverName.setText(data.getString("order_contacts_name"));
							receiverAddress.setText(data.getString("order_contacts_address"));
							receiverPhone.setText(data.getString("order_contacts_cellphone") + " " + data.getString("order_contacts_telephone"));
						} else {
							deliveryTimeLabel.setText("取货时间");
							buerLabel.setText("取货人");
							findViewById(R.id.cake_orderdetail_receiverarea).setVisibility(View.GONE);
						}
						deliveryTime.setText(data.getString("boe_delivery_time"));
						// The giver is shown only when both the giver's name and cellphone are
						// non-empty; otherwise the buyer's details are shown.
						if (data.getString("boe_giver_name").length() > 0 && data.getString("boe_giver_cellphone").length() > 0) {
							buyerName.setText(data.getString("boe_giver_name"));
							buyerPhone.setText(data.getString("boe_giver_cellphone"));
						} else {
							buyerName.setText(data.getString("order_buyer_name"));
							buyerPhone.setText(data.getString("order_buyer_cellphone"));
						}
						anonymous.setVisibility(data.getInt("boe_contact_privary") == 1 ? View.VISIBLE : View.GONE);
						blessing.setText(data.getString("boe_blessing"));
						delieveryDemand.setText(data.getString("boe_delivery_demand"));
						cargoName.setText(data.getString("cargo_basic_title"));
						categoryName.setText(data.getString("bmi_name"));
						attrName.setText(data.getString("attr_val"));
						// Unit price times quantity in BigDecimal avoids floating-point rounding:
						// "88.50" × 2 gives "177.00", keeping scale 2. The next line shows the
						// same amount without the ￥ sign.
						price.setText("￥" + new BigDecimal(data.getString("order_price")).multiply(new BigDecimal(data.getInt("order_num"))).toString());
						orderAmount.setText(new BigDecimal(data.getString("order_price")).multiply(new BigDecimal(data.getInt("order_num"))).toString());
						// Extra sets plus default sets, for example 2 + 5 gives "7套".
						tableware.setText((data.getInt("boe_tableware_num") + data.getInt("tableware_default")) + "套");
						merchantName.setText(data.getString("om_shortname"));
						businessHour.setText(data.getString("om_business_hours"));
						address.setText(data.getString("address"));
						orderSn.setText("订单号：" + data.getString("order_sn"));
						orderTime.setText(data.getString("order_ordertime"));

						TextView status = (TextView) findViewById(R.id.cake_orderdetail_status);
						View statusDescStyle1 = findViewById(R.id.cake_orderdetail_status_desc_style1);
						TextView statusDescStyle1Text1 = (TextView) findViewById(R.id.cake_orderdetail_status_desc_style1_text1);
						TextView statusDescStyle1Text2 = (TextView) findViewById(R.id.cake_orderdetail_status_desc_style1_text2);
						View statusDescStyle2 = findViewById(R.id.cake_orderdetail_status_desc_style2);
						TextView statusDescStyle2Text1 = (TextView) findViewById(R.id.cake_orderdetail_status_desc_style2_text1);
						TextView statusDescStyle2Text2 = (TextView) findViewById(R.id.cake_orderdetail_status_desc_style2_text2);

						View cancelPayOpArea = findViewById(R.id.cake_orderdetail_cancel_pay);
						View refundOpArea = findViewById(R.id.cake_orderdetail_refund_area);

						// Each status code chooses the status text and which description block is
						// visible. The cancel and pay area is made visible only for 0, and the
						// refund area only for 1 and 2.
						switch (data.getInt("boe_order_status")) {
						case 0://待付款
							status.setText("待付款");
							statusDescStyle2Text2.setVisibility(View.GONE);
							statusDescStyle1.setVisibility(View.GONE);

							// order_ordertime_sec is in seconds and is converted to milliseconds
							// to compare with the clock.
							long orderTimeMills = data.getLong("order_ordertime_sec") * 1000;
							long nowTimeMills = new GregorianCalendar(Locale.CHINA).getTimeInMillis();
							// For an order placed 14.5 minutes ago, 870000 / 60000 = 14, so 1
							// minute is left; at 15.5 minutes the result is 0 and the else branch
							// runs.
							long minute = CLOSE_MINUTES - (nowTimeMills - orderTimeMills) / (60 * 1000);
							if (minute > 0) {
								cancelPayOpArea.setVisibility(View.VISIBLE);
								statusDescStyle2Text1.setText(minute + "分钟内未支付，订单将自动关闭");
								// Posted with no delay, so MyRunnable immediately rewrites the
								// text and then ticks every minute.
								handler.post(new MyRunnable(orderTimeMills));
							} else {
								statusDescStyle2Text1.setText("支付超时，订单将自动关闭");
								paybtn.setEnabled(false);
								// Cancels the expired order automatically; on success refreshOrder
								// reloads the page with the new status.
								new CancelOrder().execute();
							}
							break;
						case 1://已付款
							status.setText("已付款");
							statusDescStyle2.setVisibility(View.GONE);
							new BigDecimal(data.getString("order_price")).multiply(new BigDecimal(data.getInt("order_num"))).toString();
							statusDescStyle1Text1.setText(Html.fromHtml(data.getString("om_shortname") + "将会在1小时内电话联系赠送人核对订单信息，请留意电话　<font color=\"#ff8a01\"><big>" + data.getString("phone")
									+ "</big></font>"));
							statusDescStyle1Text2.setText("21:00后到第二天7:00的订单，商家会在第二天08:00开始核对");

							refundOpArea.setVisibility(View.VISIBLE);
							break;
						case 2://商家已确认
							status.setText("商家已确认");
							statusDescStyle1.setVisibility(View.GONE);
							statusDescStyle2.setVisibility(View.GONE);

							refundOpArea.setVisibility(View.VISIBLE);
							break;
						case 3://制作中
							status.setText("制作中");
							statusDescStyle1.setVisibility(View.GONE);
							statusDescStyle2.setVisibility(View.GONE);
							break;
						case 4://派送中
							status.setText("派送中");
							statusDescStyle1.setVisibility(View.GONE);
							statusDescStyle2.setVisibility(View.GONE);
							break;
						case 5://无法送达，待取
							status.setText("无法送达，待取");
							statusDescStyle1.setVisibility(View.GONE);
							statusDescStyle2Text2.setVisibility(View.GONE);
							statusDescStyle2Text1.setText("蛋糕无法送达，等待赠送人到店自取");
							break;
						case 6://等待取货
							status.setText("等待取货");
							statusDescStyle1.setVisibility(View.GONE);
							statusDescStyle2.setVisibility(View.GONE);
							break;
						case 7://交易成功
							status.setText("交易成功");
							statusDescStyle1.setVisibility(View.GONE);
							statusDescStyle2.setVisibility(View.GONE);
							break;
						case 8://退款中
							status.setText("退款中");
							statusDescStyle1.setVisibility(View.GONE);
							String payAmount = new BigDecimal(data.getString("order_price")).multiply(new BigDecimal(data.getInt("order_num"))).toString();
							// The refund amount is rendered in colour through Html.fromHtml,
							// followed by the note that it returns to the original payer.
							statusDescStyle2Text1.setText(Html.fromHtml("<font color=\"#e63e3a\">￥" + payAmount + "</font>原路退回您的原支付方"));
							statusDescStyle2Text2.setText("(3-10个工作日内到账，无手续费)");
							break;
						case 9://已退款
							status.setText("已退款");
							statusDescStyle1.setVisibility(View.GONE);
							statusDescStyle2Text2.setVisibility(View.GONE);
							String payAmountStr = new BigDecimal(data.getString("order_price")).multiply(new BigDecimal(data.getInt("order_num"))).toString();
							statusDescStyle2Text1.setText(Html.fromHtml("<font color=\"#e63e3a\" fontSize=\"40\">￥" + payAmountStr + "</font>已原路退回您的原支付方"));
							break;
						case 10://交易关闭
							status.setText("交易关闭");
							statusDescStyle1.setVisibility(View.GONE);
							statusDescStyle2.setVisibility(View.GONE);
							break;
						case 11://交易成功，蛋糕无法送达
							status.setText("交易成功");
							statusDescStyle2.setVisibility(View.GONE);
							statusDescStyle1Text2.setVisibility(View.GONE);
							statusDescStyle1Text1.setText("因为联系不上收货人和买家，蛋糕超过3天已过了保质期，无法送达，视为被买家抛弃");
							break;
						// Unknown codes change only the status text and leave both description
						// blocks and the action areas as the layout defines them.
						default:
							status.setText("未知状态");
							break;
						}
						findViewById(R.id.cake_orderdetail_cargo_area).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									Intent intent = new Intent(OrderDetail.this, Cargo.class);
									intent.putExtra("cargoId", data.getString("cargo_id"));
									startActivity(intent);
								} catch (JSONException e) {
									Assist.ToastMsg(OrderDetail.this, "商品ID错误");
								}
							}
						});

					} else {
						Assist.ToastMsg(OrderDetail.this, jo.getString("msg"));
					}
				} catch (JSONException e) {
					Assist.ToastMsg(OrderDetail.this, "数据异常");
					e.printStackTrace();
				}

			} else {
				Assist.ToastMsg(OrderDetail.this, "网络异常");
			}
			// Runs in every branch, including after a caught JSONException. Views filled before an
			// exception keep their new values.
			loddingDismiss();
		}
	}

	/**
	 * The payment window in minutes, shared by the initial check in PullData and by MyRunnable.
	 */
	private final long CLOSE_MINUTES = 15l;
	/**
	 * Created when the activity is constructed on the UI thread, so the delayed button re-enables
	 * and the countdown ticks all run on the main thread.
	 */
	private Handler handler = new Handler();
}
