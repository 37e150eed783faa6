/*
 * Shows one takeaway order. init builds the item list adapter and a confirmation popup, then
 * searchDetails posts the order_id to the detail endpoint and fills the header, address, totals
 * and item rows from the JSON reply. wmUserOrderStatus then maps the numeric woe_status to a
 * status text, an image and a set of buttons, and wires the phone, pay, cancel and confirm-receipt
 * buttons. Cancel and confirm-receipt share one popup, and the isCancel flag set by the tapped
 * button decides what OperateTakeGoods sends and how the screen changes on success. Countdown and
 * waiting-time tickers reschedule themselves on the shared handler, which onDestroy clears.
 */
package com.melvorio.app.ui.waimai;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WmOrderDetails extends BaseActivity{
	
	/**
	 * Order id taken from the launching intent and sent with both the detail request and the
	 * cancel or receipt request.
	 */
	private String order_id="";
	private String om_id="";
	private LinearLayout bottomenu;     //底部菜单
	private LinearLayout stateWapper;
	private LinearLayout stateWapper1;  //二个按钮
	/**
	 * Item rows shown by orderAdapter; searchDetails appends each element of the wmorder array and
	 * then notifies the adapter.
	 */
	private List<JSONObject> searchJson= new ArrayList<JSONObject>();
	private BaseAdapter orderAdapter;
	private Button confirmNoButton;
	private Button cancelButton;
	private Button paymetnButton;
	private Button configOkButton;
	private Button phoneButton;
	private ListView listView;
	/**
	 * Minutes an unpaid order stays open; the status 0 branch and MyRunnable count down from this
	 * value.
	 */
	private final long  CLOSE_MINUTES = 30;//默认半小时后关闭交易
	private View confirmPopView;			   //确认弹窗内容
	private PopupWindow goodsPopWin;               //确认弹窗
	/**
	 * Set by the last tapped button: true for cancel (the default), false for confirm receipt.
	 * OperateTakeGoods reads it both when posting and when updating the screen on success.
	 */
	private boolean isCancel=true;
	private boolean isOpenBox=true;
	private TextView confirmText=null;
	/**
	 * Shown while the confirmation popup is open and hidden again by the popup's dismiss listener.
	 */
	private RelativeLayout Coverlayer;//background coverlayer
	private ImageView mImageView;//订单状态图片
	private TextView statusView;  //订单状态值
	private String om_viewname="";    //商家名
	private TextView orderwaitTime;
	private TextView wmOrderpayInfo;
	private TextView wmOrderpayPcise;
	private LinearLayout wmOrderpayWap;
	private String uid="";
	/**
	 * Main-thread handler shared by the delayed loading dismiss and both minute tickers, so
	 * onDestroy can cancel all of them at once.
	 */
	private Handler handler=new Handler();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onDestroy() {
		// Dropping every pending callback stops the self-rescheduling tickers, which would
		// otherwise keep posting and writing to views after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void init() {
		setContentView(R.layout.waimai_my_order_detail);
		//get order id and uid
		Intent it=getIntent();
		this.order_id=it.getStringExtra("order_id");
		this.uid=it.getStringExtra("uid");
		// The adapter must exist before the list is bound; it reads searchJson, which stays empty
		// until searchDetails finishes.
		createAdpater();  listView=(ListView) this.findViewById(R.id.waimai_order_listview);
		listView.setAdapter(orderAdapter);
		// Runs asynchronously, so the views looked up in its onPostExecute, such as statusView and
		// the buttons, stay null until after this method returns.
		new searchDetails().execute();//load data
		LinearLayout headBack=(LinearLayout)this.findViewById(R.id.cake_back);
		TextView nameView=(TextView)this.findViewById(R.id.cake_detail_text);
		// om_viewname still holds its initial value here; onPostExecute writes the real merchant
		// name once the reply arrives.
		nameView.setText(om_viewname);
		headBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Coverlayer=(RelativeLayout)this.findViewById(R.id.Coverlayer);
		// Inflated once and reused as the content of every confirmation popup, for both cancel and
		// confirm receipt.
		confirmPopView = this.getLayoutInflater().inflate(
				R.layout.waimai_my_orderware, null);
			
		confirmText=(TextView)confirmPopView.findViewById(R.id.waimai_orderdetail_confirm_text);
		confirmNoButton=(Button)confirmPopView.findViewById(R.id.waimai_orderdetail_confirm_no);
		confirmNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// goodsPopWin is created by showPopupForGoodsCate, so this button can only be
				// tapped after a popup has been shown.
				goodsPopWin.dismiss();
			}
		});
		
		Button confirmOkButton=(Button)confirmPopView.findViewById(R.id.waimai_orderdetail_confirm_yes);
		confirmOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OperateTakeGoods reads isCancel when it runs, so the flag set by whichever
				// button opened this popup decides whether the order is cancelled or marked
				// received.
				new OperateTakeGoods().execute();
				goodsPopWin.dismiss();
			 
			}
		});
		
		}
	
	
	
	/**
	 * Row views are recycled through convertView. Each row shows the item's title, quantity and
	 * privilege price from its JSON object, and a missing key is only logged, so that row keeps
	 * whatever text the recycled view already had.
	 */
	private void createAdpater() {
		orderAdapter=new BaseAdapter(){
			@Override
			public int getCount() {
				return searchJson.size();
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
			public View getView(int position, View convertView, ViewGroup parent) {
				try {
					if(convertView==null){
						convertView=getLayoutInflater().inflate(R.layout.waimai_pay_success_item,null);
					}
					JSONObject jo=searchJson.get(position);
					TextView ware_name=(TextView)convertView.findViewById(R.id.maiwai_pay_item_name);//商品名
					ware_name.setText(jo.getString("wmo_cargo_title"));
					TextView order_num=(TextView)convertView.findViewById(R.id.maiwai_pay_item_num);//商品数量
					order_num.setText(jo.getString("wmo_order_num"));
					TextView order_price=(TextView)convertView.findViewById(R.id.maiwai_pay_item__price);//商品价格
					order_price.setText(jo.getString("wmo_cargo_privilege"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return convertView;
			}};
		
	}
	/**
	 * 确认收货或取消订单
	 */
	private class OperateTakeGoods extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			loddingShowIsload("操作中");
		}

		@Override
		protected String doInBackground(String... params) {
			String re=null;
			// When the user is not logged in, no request is made and null is returned, so
			// onPostExecute goes straight to dismissing the loader.
			if (MelvorioApplication.login) {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("safeCode", MelvorioApplication.safe_code));
				nvps.add(new BasicNameValuePair("userId", MelvorioApplication.loginUid));
				nvps.add(new BasicNameValuePair("nrcellphone", MelvorioApplication.phone_number));
				nvps.add(new BasicNameValuePair("order_id", order_id));
				// Sent as the text true or false, taken from the flag set by the button that
				// opened the popup.
				nvps.add(new BasicNameValuePair("isCancel", Boolean.toString(isCancel)));
				re= Assist.postData("https://api.app.example//waimai/waimaiorderSuccess", nvps);
			}else {
				Assist.ToastMsg(WmOrderDetails.this, "请登陆后操作");
			}
			return re;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (null != result && !result.equals("")) {
				try {
					JSONObject re=new JSONObject(result);
					// Only a result of 1 counts as success; any other value shows the failure
					// toast and leaves the screen unchanged.
					if(re.getInt("result")==1){
						Assist.ToastMsg(WmOrderDetails.this, "操作成功");
						if(isCancel){ 
							mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_7));
							statusView.setText("交易关闭");
							orderwaitTime.setText("");
						}else{
							statusView.setText("交易完成");
							mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_9));
						}
						// After either outcome no further action is offered, so the payment-time
						// row and the bottom menu are hidden.
						wmOrderpayWap.setVisibility(View.GONE);
						bottomenu.setVisibility(View.GONE);
					}else{
						Assist.ToastMsg(WmOrderDetails.this, "操作失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			// Runs on every path, including a null result or a parse error, so the loading dialog
			// is always closed.
			loddingDismiss();
		}
	}
	
	/**
	 * 查询详情
	 */
	private class searchDetails extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			loddingShow("正在加载中...");
		}

		@Override
		protected String doInBackground(String... params) {
			String re=null;
			if (MelvorioApplication.login) {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("safeCode", MelvorioApplication.safe_code));
				nvps.add(new BasicNameValuePair("userId", MelvorioApplication.loginUid));
				nvps.add(new BasicNameValuePair("nrcellphone", MelvorioApplication.phone_number));
				nvps.add(new BasicNameValuePair("order_id", order_id));
				re= Assist.postData("https://api.app.example//waimai/detailOrder", nvps);
			}else {
				Assist.ToastMsg(WmOrderDetails.this, "请登陆后查询");
			}
			return re;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Expects res (order summary), wmorder (item array given as a string), woeinfo
				// (status and accept time) and viewname. Any missing key or bad number throws into
				// the catch below, which skips every step after the failing one, including the
				// adapter refresh.
				JSONObject resultJson=new JSONObject(result);
				JSONObject jo=resultJson.getJSONObject("res");
				JSONArray ja=new JSONArray(resultJson.getString("wmorder"));
				for(int i=0;i<ja.length();i++){
					searchJson.add((JSONObject)ja.get(i));
				}
				JSONObject woeinfo=resultJson.getJSONObject("woeinfo");
				om_viewname =resultJson.getString("viewname");
				((TextView)findViewById(R.id.cake_detail_text)).setText(om_viewname);
				TextView prices=(TextView)findViewById(R.id.orderpay_realprice);//订单价格
				TextView realnum=(TextView)findViewById(R.id.orderpay_realnum);//商品数量
				realnum.setText(new StringBuilder(jo.getString("order_num")).append("份").toString());
				prices.setText("￥"+jo.getString("order_price"));
				TextView phoneView=(TextView)findViewById(R.id.orderpay_phone);
				phoneView.setText(jo.getString("order_contacts_cellphone"));
				TextView addressView=(TextView)findViewById(R.id.orderpay_address);
				addressView.setText(jo.getString("order_contacts_address")); 
				TextView buyTimeView=(TextView)findViewById(R.id.orderpay_success_time);
				buyTimeView.setText(jo.getString("order_ordertime")); 
				// woe_status arrives as a string and is parsed to int; it selects the branch in
				// wmUserOrderStatus.
				int status=Integer.parseInt(woeinfo.getString("woe_status"));
				
				TextView ordersnView=(TextView)findViewById(R.id.orderpay_order_id);
				ordersnView.setText(jo.getString("order_sn")); 
				TextView merchantName=(TextView)findViewById(R.id.waimai_order_merchant_name);
				merchantName.setText(om_viewname); 
				mImageView=(ImageView)findViewById(R.id.wm_order_status_img);
				statusView=(TextView)findViewById(R.id.orderpay_title);
				
				TextView pricesBottom=(TextView)findViewById(R.id.wm_text_orderpay_realpricbottom);
				TextView realnumBottom=(TextView)findViewById(R.id.wm_text_orderpay_realnum);
				pricesBottom.setText(jo.getString("order_price"));
				realnumBottom.setText(new StringBuilder(jo.getString("order_num")).append("份 ").toString());
				
				// These views are bound here rather than in init, so the popup, ticker and status
				// code can use them only after a successful load.
				bottomenu =(LinearLayout)findViewById(R.id.wm_lin_botmenu);
				stateWapper=(LinearLayout)findViewById(R.id.wm_lin_state);
				stateWapper1=(LinearLayout)findViewById(R.id.wm_lin_state_2);//取消和付款
				configOkButton=(Button) findViewById(R.id.wm_btn_takeGoods);  //确认收货
				phoneButton=(Button) findViewById(R.id.wm_btn_order_phone);//联系
				cancelButton=(Button) findViewById(R.id.wm_btn_cancel);    //取消
				paymetnButton=(Button)findViewById(R.id.wm_btn_payment);   //付款
				orderwaitTime=(TextView)findViewById(R.id.orderpay_tiems);
				wmOrderpayInfo=(TextView)findViewById(R.id.wm_orderpay_info);
				wmOrderpayPcise=(TextView)findViewById(R.id.wm_orderpay_tiems_pcise);
				wmOrderpayWap=(LinearLayout)findViewById(R.id.wm_orderpay_tiems_wap);
				wmOrderpayPcise.setText("￥"+jo.getString("order_price"));
				// Status handling must follow the bindings above, because every branch writes to
				// those view fields.
				wmUserOrderStatus(status,jo,woeinfo.getLong("woe_accept_time"));
				orderAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				System.out.println(e);
			}
			// The loader closes two seconds later through the shared handler, so onDestroy can
			// cancel it if the activity finishes first.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					loddingDismiss();
				}
			}, 2000);
		}

		/**
		 * A width of 0 becomes FILL_PARENT; a height of 0 becomes FILL_PARENT and -1 becomes
		 * WRAP_CONTENT. Callers pass LayoutParams.FILL_PARENT, which is -1, for both, so the width
		 * stays -1 (fill) while the height is mapped to WRAP_CONTENT.
		 */
		private void showPopupForGoodsCate(View mPanelView, View parentView,
				int offsetX, int offsetY, int width, int height) {
			goodsPopWin = new PopupWindow(WmOrderDetails.this);
			int h,w;
			if (width == 0) {
				w = LayoutParams.FILL_PARENT;
			} else {
				w = width;
			}
			if (height == 0) {
				h = LayoutParams.FILL_PARENT;
			} else {
				if (height == -1) {
					h = LayoutParams.WRAP_CONTENT;
				} else {
					h = height;
				}
			}
			goodsPopWin.setHeight(h);
			goodsPopWin.setWidth(w);
			// A transparent background drawable together with outside-touchable lets a tap outside
			// the popup dismiss it.
			goodsPopWin.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			goodsPopWin.setOutsideTouchable(true);
			goodsPopWin.setFocusable(true);
			goodsPopWin.setContentView(mPanelView);
			goodsPopWin.setAnimationStyle(R.style.AnimBottom);
			goodsPopWin.showAtLocation(parentView, Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL, offsetX, offsetY);
			// The cover layer dims the page while the popup is up; the dismiss listener hides it
			// again however the popup closes.
			Coverlayer.setVisibility(RelativeLayout.VISIBLE);
			goodsPopWin.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					isOpenBox =true;
					Coverlayer.setVisibility(RelativeLayout.GONE);
				}
			});

		}

		/**
		 * 判断订单状态
		 * @throws JSONException 
		 */
		private void wmUserOrderStatus(int status,final JSONObject jo,Long  woeAcceptTime) throws JSONException{
			// The phone and confirm-receipt listeners are set for every status; the switch below
			// then decides which of those buttons are visible.
			phoneButton.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View v) {
					try {
						Assist.phoneCall(WmOrderDetails.this, jo.getString("order_contacts_cellphone"));
					} catch (JSONException e) {
						Assist.ToastMsg(WmOrderDetails.this, "电话错误");
					}
				}
			});
			
			configOkButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is set before the popup opens, so the popup's yes button sends a
					// receipt confirmation.
					isCancel=false;
					confirmText.setText("确认外卖已到手？");
					confirmNoButton.setText("取消");
					showPopupForGoodsCate(confirmPopView,cancelButton,0,0,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);	
				}
			}); 
			
			// Statuses 0 to 4 cover the order flow, 5 completion, 6 and 7 refunds, and 8 a closed
			// order; any other value leaves the layout defaults.
			switch(status){
			/////////////////////////////订单流程状态///////////////////////////////////////////////
			case 0: 
				statusView.setText("等待付款");
				try {
					long orderTimeMills=jo.getLong("order_ordertime_sec")*1000;
					Calendar myCalendar = new GregorianCalendar(Locale.CHINA);
					long nowTimeMills= myCalendar.getTimeInMillis();
					// Integer division floors the elapsed minutes. For example, an order placed 12
					// minutes 50 seconds ago gives 30 - 12 = 18 minutes left.
					long surplus_time=CLOSE_MINUTES-(nowTimeMills-orderTimeMills)/(1000*60);
					if(surplus_time>0){
						orderwaitTime.setText(new StringBuilder().append(surplus_time).append("分钟内未支付，订单将自动关闭").toString());
						// Starts MyRunnable at once; it redraws the same text and then repeats
						// once a minute.
						handler.post(new MyRunnable(orderTimeMills));
					}else{
						orderwaitTime.setText("支付超时，订单将自动关闭");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				orderwaitTime.setTextColor(getResources().getColor(R.color.c_red));
				mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_8));
				bottomenu.setVisibility(View.VISIBLE);
				stateWapper.setVisibility(View.GONE);
				stateWapper1.setVisibility(View.VISIBLE);
				// Cancel is wired only in the unpaid state; it reuses the shared popup with
				// isCancel set to true.
				cancelButton.setOnClickListener(new OnClickListener() { 
					@Override
					public void onClick(View v) {
						isCancel=true;
						confirmText.setText("确认要取消订单？");
						showPopupForGoodsCate(confirmPopView,cancelButton,0,0,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					}
				});
				paymetnButton.setOnClickListener(new OnClickListener() {//支付
					@Override
					public void onClick(View v) {
						try {
							DataUtil dataUtil=new DataUtil();
							// Payment is handed to DataUtil with the order_id read from the reply,
							// not the one from the intent.
							dataUtil.sureorderforpay(WmOrderDetails.this, jo.getString("order_id"));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				break;
			
			case 1:
				bottomenu.setVisibility(View.VISIBLE);
				stateWapper1.setVisibility(View.GONE);
				stateWapper.setVisibility(View.VISIBLE);//设置为联系按钮
				// Paid but not yet accepted: only the contact button remains in the bottom menu.
				configOkButton.setVisibility(View.GONE);
				wmOrderpayWap.setVisibility(View.GONE);
				statusView.setText("付款成功");    
				mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_12));
				break;
			case 2:
				bottomenu.setVisibility(View.VISIBLE);
				stateWapper.setVisibility(View.VISIBLE);
				stateWapper1.setVisibility(View.GONE);
				confirmNoButton.setText("取消");
				// Status 2 takes the accept time from woeinfo, passed in by the caller; statuses 3
				// and 4 read woe_accept_time from the res object instead.
				reftime(woeAcceptTime);
				orderwaitTime.setTextColor(getResources().getColor(R.color.c_gray_99));
				statusView.setText("制作派送中"); 
				mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_10));
				break;
			case 3:
				bottomenu.setVisibility(View.VISIBLE);
				stateWapper.setVisibility(View.VISIBLE);
				stateWapper1.setVisibility(View.GONE);
				reftime(jo.getLong("woe_accept_time"));
				statusView.setText("制作派送中");
				mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_10));
				break;
			case 4:
				bottomenu.setVisibility(View.VISIBLE);
				stateWapper.setVisibility(View.VISIBLE);
				stateWapper1.setVisibility(View.GONE);
				reftime(jo.getLong("woe_accept_time"));
				statusView.setText("制作派送中");
				mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_10));
				break;
			case 5:
				// A completed order needs no countdown, so the payment-time row is hidden.
				wmOrderpayWap.setVisibility(View.GONE);
				statusView.setText("交易完成");
				mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_9));
				break;
			///////////////////////////////////////退款相关状态/////////////////////////
			case 6:
				// Refund states show the order price again next to the refund note.
				wmOrderpayPcise.setVisibility(View.VISIBLE);
				wmOrderpayInfo.setVisibility(View.VISIBLE);
				orderwaitTime.setText("原路退回您的原支付方");
				statusView.setText("退款中");
				mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_6));
				break;
			case 7:
				wmOrderpayPcise.setVisibility(View.VISIBLE);
				orderwaitTime.setText("原路退回您的原支付方");
				statusView.setText("已退款");
				mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_11));
				break;
			case 8:
				wmOrderpayWap.setVisibility(View.GONE);
				mImageView.setImageDrawable(getResources().getDrawable(R.drawable.wm_7));
				statusView.setText("交易关闭"); 
				orderwaitTime.setText("");
				break;
			}
		}
		
		
		/**
		 * 刷新等待时间
		 * @param woe_accept_time
		 */
		private void reftime (Long woe_accept_time){
			// The accept time arrives in seconds and is scaled to milliseconds so it can be
			// compared with the clock.
			long orderTime= woe_accept_time*1000;
			Calendar myCalendar = new GregorianCalendar(Locale.CHINA);
			long nowTime= myCalendar.getTimeInMillis();
			// Counts whole elapsed minutes; for example, an order accepted 5 minutes 40 seconds
			// ago gives 5.
			long wait_time=(nowTime-orderTime)/(1000*60);
			if(wait_time>0){
				orderwaitTime.setText("已等待:"+wait_time+"分钟");
				// The ticker starts only when at least one full minute has passed; under a minute
				// the text stays at zero and is not refreshed.
				handler.post(new MyRunnableAdd(orderTime));
			}else{
				orderwaitTime.setText("已等待: 0分钟");
			}
		}
		
		
		private class MyRunnableAdd implements Runnable{
			
			/**
			 * Accept time in milliseconds; each rescheduled copy carries it forward, so elapsed
			 * time is always measured from the same point.
			 */
			private long payTime;
			
			public MyRunnableAdd(long payTime) {
				super();
				this.payTime = payTime;
			}
			@Override
			public void run() {
				Calendar myCalendar = new GregorianCalendar(Locale.CHINA);
				long nowTimeMills= myCalendar.getTimeInMillis();
				long wait_time=(nowTimeMills-payTime)/(1000*60);
				orderwaitTime.setText("已等待："+wait_time+"分钟");
				// Each run posts a fresh copy one minute later on handler, so the waiting count
				// keeps climbing until the activity is destroyed.
				handler.postDelayed(new MyRunnableAdd(payTime), 1000*60);
			}
		}
		
		private class MyRunnable implements Runnable{
			/**
			 * Order time in milliseconds, passed unchanged to each rescheduled copy so the
			 * countdown keeps the same origin.
			 */
			private long orderTime;
			public MyRunnable(long orderTime) {
				super();
				this.orderTime = orderTime;
			}

			@Override
			public void run() {
				Calendar myCalendar = new GregorianCalendar(Locale.CHINA);
				long nowTimeMills= myCalendar.getTimeInMillis();
				long timemil=nowTimeMills-orderTime;
				// The limit is 30 * 60000 = 1800000 ms. Once past it the countdown stops
				// rescheduling and the pay button is disabled.
				if(timemil>(CLOSE_MINUTES*1000*60)){
					orderwaitTime.setText("支付超时，订单将自动关闭");
					paymetnButton.setEnabled(false);
				}else{
					// Example: 29.5 minutes elapsed floors to 29, giving 30 - 29 = 1 minute
					// remaining.
					long surplus_time=CLOSE_MINUTES-timemil/(1000*60);
					orderwaitTime.setText(new StringBuilder().append(surplus_time).append("分钟内未支付，订单将自动关闭").toString());
					// Reschedules itself one minute later. The chain only ends when the limit
					// above is passed or the activity is destroyed.
					handler.postDelayed(new MyRunnable(orderTime), 1000*60);
				}
			 
			}
			
		}
	}

}
