/*
 * Shows the takeaway order confirmation screen. The cart items, item count and total come from the
 * launching Intent's extras, and the buyer adds a contact phone and a delivery address. A
 * logged-in user with a uid gets the phone prefilled by a user-info request. A guest instead
 * requests an SMS code, and the returned view code is kept in verifySafeCode and sent back with
 * the order. Submitting validates the fields and posts the chosen items as comma-joined id:value
 * lists; on success a guest is recorded as logged in and the order id goes to DataUtil for
 * payment.
 */
package com.melvorio.app.ui.waimai;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.mode.WmOrderInfo;
import com.melvorio.app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WmOrderDetail extends BaseActivity {
	
	/**
	 * Read from the "om_id" extra and sent as the first order parameter.
	 */
	private String om_id;
	
	/**
	 * Set only from a successful user-info reply and then shown in buyPhone.
	 */
	private String phone;
	
	private TextView buyaddress;
	
	private TextView buyPhone;
	
	/**
	 * These guest views are looked up only in init's not-logged-in branch, so they stay null for a
	 * logged-in user; checkVaule and SubmitOrder read them only when login is false.
	 */
	private TextView nologinVerifyCode;
	
	private TextView nologinBuyerPhone;
	
	private Button nologincodebtn;
	
	private BaseAdapter orderAdapter;
	
	/**
	 * Replaced in init by the "mechantList" extra; the adapter and SubmitOrder both read this
	 * field each time, so replacing it is seen by both.
	 */
	private ArrayList orderList=new ArrayList();
	
	private Button submitButton;
	
	/**
	 * Filled from "viewsafecode" after a successful code request and sent with a guest order.
	 */
	private String verifySafeCode = "";
	
	private TextView payRealprice;
	
	private Bundle bundle;
	
	//定义当前订单合计价格
	private Double sumprice;
	
	private String om_viewname;
	
	private String buy_num="";
	
	private final long CLOSE_MINUTES = 15;
	
	/**
	 * Item count from the extras, shown with the 份 unit in two views.
	 */
	private int sumpriceNum = 0;
	
	/**
	 * Seconds left before the code button works again; timerunnable puts it back to 60 once it
	 * reaches zero.
	 */
	private int recLen = 60;
	
	/**
	 * Created while the activity is built on the UI thread, so timerunnable runs there and can
	 * change the button directly.
	 */
	private Handler timehandler=new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init() {
		// The layout must be set first because every findViewById below depends on it.
		setContentView(R.layout.waimai_confirm_login);
        buyPhone = (TextView)findViewById(R.id.buyphone);
		// A logged-in user skips the guest block: with a uid the contact phone is fetched,
		// otherwise the stored phone number is shown.
		if (MelvorioApplication.login) {
			LinearLayout no_login_ly = (LinearLayout)findViewById(R.id.orderpay_nologinpay);
			no_login_ly.setVisibility(View.GONE);
			if (MelvorioApplication.loginUid != null && !"".equals(MelvorioApplication.loginUid)) {
				new PullData().execute();
			} else {
				buyPhone.setText(MelvorioApplication.phone_number);
			}
			
		} else {
			 nologincodebtn = (Button)findViewById(R.id.orderpay_nologincodebtn);
			 nologinVerifyCode = (TextView)findViewById(R.id.orderpay_nologincode);
			 nologinBuyerPhone = (TextView)findViewById(R.id.orderpay_nologinphone);
			 nologincodebtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					loddingShowIsload("正在获取验证码...");
					// Blocks repeat presses until the request answers; sendvaildcodeTask makes the
					// button clickable again.
					nologincodebtn.setClickable(false);
					new sendvaildcodeTask().execute(new String[]{});
				}
			});
		}
		// The adapter is built and attached before orderList is replaced further down; it reads
		// the field lazily, so the swap only needs a refresh.
		createAdapter();
		try{
			ListView listView = (ListView) findViewById(R.id.order_listview);
			listView.setAdapter(orderAdapter);
		}catch(Exception e){
			System.out.println(e);
		}
		payRealprice = (TextView)findViewById(R.id.orderpay_realprice);
		TextView paySumprice = (TextView)findViewById(R.id.wm_text_sumpay);
		TextView sumnum = (TextView)findViewById(R.id.wm_text_sumnum);
		TextView sumnum1 = (TextView)findViewById(R.id.wm_text_sumnum_1);
		// For example, sumpriceNum 3 shows "3份" in both count views, and sumprice 25.5 shows
		// "25.5" and "￥25.5".
		bundle = this.getIntent().getExtras();
		sumprice = bundle.getDouble("sumprice");
		om_viewname = bundle.getString("om_viewname");
		sumpriceNum = bundle.getInt("sumpriceNum");
		om_id = bundle.getString("om_id");
		sumnum.setText(Integer.toString(sumpriceNum)+"份");
		sumnum1.setText(Integer.toString(sumpriceNum)+"份");
		payRealprice.setText(Double.toString(sumprice));
		paySumprice.setText("￥"+Double.toString(sumprice));
		
		buyaddress = (TextView)findViewById(R.id.buyaddress);
		orderList = this.getIntent().getStringArrayListExtra("mechantList");	
		// The ListView was attached while the list was still empty, so it must be told to redraw
		// with the passed items.
		orderAdapter.notifyDataSetChanged();
		submitButton = (Button)findViewById(R.id.orderpay_sure);	
		submitButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The order is sent only when checkVaule returns true.
				if(checkVaule())
					new SubmitOrder().execute();
			}
		});
    	LinearLayout headBack = (LinearLayout) findViewById(R.id.cake_back);
    	TextView nameView = (TextView) findViewById(R.id.cake_detail_text);
    	nameView.setText(om_viewname);
		headBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();			}
		});
	}
	
	//验证相关参数合法性
	private boolean checkVaule(){
		// Checks the fields in order and stops at the first empty one, toasting and focusing it:
		// contact phone, address, then for guests the guest phone and the code. Only when all of
		// them pass does it return true and turn the submit button red.
		boolean flag = false;
		if(buyPhone.getText().toString().trim().equals("")){
			Assist.ToastMsg(this, "请输入您的联系手机！");
			buyPhone.requestFocus();
		}else if(buyaddress.getText().toString().trim().equals("")){
			Assist.ToastMsg(this, "请输入您的外卖送货地址！");
			buyaddress.requestFocus();
		}else{
			if (!MelvorioApplication.login) {
				if (nologinBuyerPhone.getText().toString().trim().equals("")) {
					Assist.ToastMsg(this, "请输入免登录手机号码！");
					nologinBuyerPhone.requestFocus();
					return flag;
				}
				if (nologinVerifyCode.getText().toString().trim().equals("")) {
					Assist.ToastMsg(this, "请输入手机验证码！");
					nologinVerifyCode.requestFocus();
					return flag;
				}
			}
			flag = true;
			submitButton.setBackgroundResource(R.drawable.wm_buy_btn_red);			
		}		
		return flag;
	}
	
	private void createAdapter(){
		// Each row shows the item title, "X" plus its quantity and its unit price; rows are reused
		// through convertView, so every field is rewritten each time.
		orderAdapter=new BaseAdapter(){
			@Override
			public int getCount() {
				return orderList.size();
			}
			@Override
			public Object getItem(int position) {
				return null;
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				if(convertView==null){
					convertView=getLayoutInflater().inflate(R.layout.waimai_pay_success_item, null);
				}	
				WmOrderInfo orderItem=(WmOrderInfo)orderList.get(position);
				TextView item_name_txt=(TextView)convertView.findViewById(R.id.maiwai_pay_item_name);
				TextView item_sum_txt=(TextView)convertView.findViewById(R.id.maiwai_pay_item_num);
				TextView item_price_txt=(TextView)convertView.findViewById(R.id.maiwai_pay_item__price);
				item_name_txt.setText(orderItem.getCargo_title());
				item_sum_txt.setText("X"+Integer.toString(orderItem.getSeller_number()));						
				item_price_txt.setText(Double.toString(orderItem.getCargo_price()));	
				return convertView;
			}	
		};	
	}
	
	/**
	 * Fetches the logged-in user's info by uid. onPostExecute runs on the UI thread after init has
	 * returned, so submitButton is already set. A reply with a result other than 1 leaves the
	 * phone field as it is; an empty reply or bad JSON disables submitting.
	 */
	private class PullData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			loddingShowFull("正在加载中...");
		}
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("uid", MelvorioApplication.loginUid));
			result = Assist.postData("https://api.app.market.example//waimai/userinfo", paramsList);
			
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					if (jo.getInt("result") == 1) {
						JSONObject data = jo.getJSONObject("data");
						phone = data.getString("phone");
						buyPhone.setText(phone);
					}
				} else {
					Assist.ToastMsg(WmOrderDetail.this, "数据异常");
					submitButton.setEnabled(false);
				}
			} catch (JSONException e) {
				Assist.ToastMsg(WmOrderDetail.this, "网络异常");
				submitButton.setEnabled(false);
				e.printStackTrace();
			}
			loddingDismiss();
		}
	}
	
	/**
	 * The button is disabled while the request runs and enabled again on every failure path, so
	 * only one submit is in flight at a time.
	 */
	private class SubmitOrder extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute(){
			submitButton.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			try {
				List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
				paramsList.add(new BasicNameValuePair("om_id", om_id));
				
				String buy_nums = "";
				String prices = "";
				String cargo_ids = "";
				// Skips items with quantity 0 and builds three matching lists; for example item 7
				// (2 at 9.5) and item 8 (1 at 4.0) give cargo_ids "7,8", buy_nums "7:2,8:1" and
				// prices "7:9.5,8:4.0".
				for (int i = 0; i < orderList.size(); i++) {
					String numValue = "";
					String pricesValue = "";
					WmOrderInfo wmOderInfoItem = (WmOrderInfo)orderList.get(i);
					if (wmOderInfoItem.getSeller_number() != 0) {
						numValue = wmOderInfoItem.getCargo_id()+":"+wmOderInfoItem.getSeller_number();
						pricesValue = wmOderInfoItem.getCargo_id()+":"+wmOderInfoItem.getCargo_price();
						if (cargo_ids.equals("")) {
							cargo_ids = wmOderInfoItem.getCargo_id();
						} else {
							cargo_ids = cargo_ids + "," + wmOderInfoItem.getCargo_id();
						}	
						if (buy_nums.equals("")) {
							buy_nums = numValue;
						} else {
							buy_nums = buy_nums + "," + numValue;
						}
						if (prices.equals("")) {
							prices = pricesValue;
						} else {
							prices = prices + "," + pricesValue;
						}
					}
				}
				
				// Logged-in users send their uid, or their phone when registered without an
				// account, plus the stored safe code; guests send their phone, the typed code and
				// the view code from the SMS request.
				if (MelvorioApplication.login) {
					if (!MelvorioApplication.noAccountRegister) {
						paramsList.add(new BasicNameValuePair("userId", MelvorioApplication.loginUid));
					} else {
						paramsList.add(new BasicNameValuePair("nrcellphone", MelvorioApplication.phone_number));
					}
					paramsList.add(new BasicNameValuePair("safeCode", MelvorioApplication.safe_code));
				} else {
					paramsList.add(new BasicNameValuePair("nrcellphone", nologinBuyerPhone.getText().toString()));
					paramsList.add(new BasicNameValuePair("verifyCode", nologinVerifyCode.getText().toString()));
					paramsList.add(new BasicNameValuePair("verifySafeCode", verifySafeCode));
				}
				paramsList.add(new BasicNameValuePair("buy_nums", buy_nums));
				paramsList.add(new BasicNameValuePair("prices", prices));
				paramsList.add(new BasicNameValuePair("contactphone", buyPhone.getText().toString()));
				paramsList.add(new BasicNameValuePair("contactaddress", buyaddress.getText().toString()));
				paramsList.add(new BasicNameValuePair("cargo_id", cargo_ids));
				
				return Assist.postData("https://api.app.market.example//waimai/order", paramsList);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result == null || "".equals(result)) {
				Assist.ToastMsg(WmOrderDetail.this, "网络异常,订单生成失败");
				submitButton.setEnabled(true);
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					if (jo.getInt("result") == 1) {
						// A guest whose order succeeds becomes a logged-in no-account user with
						// the returned safeCode, and this is saved, so later screens take the
						// logged-in path.
						if (!MelvorioApplication.login) {
							MelvorioApplication.safe_code = jo.getString("safeCode").toString();
							MelvorioApplication.login = true;
							MelvorioApplication.member = nologinBuyerPhone.getText().toString();
							MelvorioApplication.noAccountRegister = true;
							MelvorioApplication.phone_number = nologinBuyerPhone.getText().toString();
							DataUtil.recordlogininfo(getApplicationContext());
						}
						Assist.ToastMsg(WmOrderDetail.this, "订单生成成功");
						DataUtil dataUtil = new DataUtil();
						dataUtil.sureorderforpay(WmOrderDetail.this, jo.getString("orderId"));
					} else {
						// The server's msg is shown as it is, and the button is enabled for
						// another try.
						Assist.ToastMsg(WmOrderDetail.this, jo.getString("msg"));
						submitButton.setEnabled(true);
					}
				} catch (JSONException e) {
					Assist.ToastMsg(WmOrderDetail.this, "订单生成失败");
					e.printStackTrace();
					submitButton.setEnabled(true);
				}
			}
			
			loddingDismiss();
		}
		
	}
	
	/**
	 * Requests an SMS code for the phone typed in the guest field.
	 */
	private class sendvaildcodeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String phone = nologinBuyerPhone.getText().toString();
			List<NameValuePair> phoneparams = new ArrayList<NameValuePair>();
			phoneparams.add(new BasicNameValuePair("phone", ""+phone));
			return Assist.postData("https://api.app.market.example//member/sendcodeforview", phoneparams);
		}
		@Override
		protected void onPostExecute(String _data) {
			try {
				// The button and loading view are restored before parsing, so a reply that fails
				// to parse only reaches the catch and leaves nothing blocked.
				nologincodebtn.setClickable(true);
				loddingDismiss();
				JSONObject jo = new JSONObject(_data);
				if (jo.getString("result")!=null&&"success".equals(jo.getString("result"))) {
					// Keeps the view code for the order and starts the countdown one second later.
					verifySafeCode = jo.getString("viewsafecode");
					Assist.ToastMsg(getBaseContext(),"验证码已经发送到您的手机");
					timehandler.postDelayed(timerunnable, 1000);
				} else {
					// The result value is itself the error code; "errphone" gets its own message
					// and any other value is shown raw.
					String msg = jo.getString("result");
					if("errphone".equals(msg)) {
						Assist.ToastMsg(getBaseContext(), "手机输入错误");
					} else {
						Assist.ToastMsg(getBaseContext(), msg);
					}				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Counts down the resend button once per second, then re-enables it
	private Runnable timerunnable = new Runnable() {  
        public void run() {  
        	// Decrements first, so from 60 the first tick shows "59秒后可重发"; it reschedules itself
        	// every second until the count reaches 0, then restores the button's look and resets
        	// recLen for the next send.
        	recLen--;	        	
	        if(recLen > 0){
	        	nologincodebtn.setClickable(false);
	        	nologincodebtn.getBackground().setAlpha(155);
	        	nologincodebtn.setTextColor(Color.parseColor("#999999"));
	        	nologincodebtn.setText(recLen+"秒后可重发");
		       	timehandler.postDelayed(this, 1000);  
	        }else{
	        	nologincodebtn.setClickable(true);
	        	nologincodebtn.getBackground().setAlpha(255);
	        	nologincodebtn.setTextColor(Color.parseColor("#616161"));
				nologincodebtn.setText("获取验证码");
				recLen = 60;
	        }
	    }
	};
	
}
