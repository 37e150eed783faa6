/*
 * Shows one order fetched from the server by the id passed in the launching intent, and lets the
 * user pay, cancel, open a refund or call the merchant. init starts initorderdetailTask, which
 * posts the login fields and order id in the background. On the UI thread it parses the reply into
 * orderdetailobj and then calls initview, initviewvalues and initOn in that order. An order_status
 * of "0" fills the unpaid panel with pay and cancel buttons; any other status fills the paid panel
 * with verification codes and merchant details. cancelorderTask posts a cancel request and, on
 * success, restarts the activity so the order reloads.
 */
package com.melvorio.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost every view field stays null until the order reply arrives, because initview binds them
 * only from onPostExecute; click handlers set earlier than that would hit null fields.
 */
public class orderDetail extends BaseActivity {

	private LinearLayout backleft;
	private LinearLayout order_detail_nopaydes;
	private LinearLayout order_detail_paydes;
	private Button order_detail_paymoney;
	private Button order_detail_cancle;
	private Button orderpay_refundbtn;
	private ImageView order_detail_cover_url;
	private TextView order_detail_wap_title;
	private TextView order_detail_wap_intro;
	private TextView order_detail_wap_num;
	private TextView order_detail_privilege;
	private TextView order_detail_price;
	private TextView order_detail_subsidy;
	private ImageView order_detail2_cover_url;
	private TextView order_detail2_wap_title;
	private TextView order_detail2_attr;
	private TextView order_detail2_num;
	private TextView order_detail2_subsidy;
	private TextView order_detail2_realprice;
	private TextView order_detail_status;
	private TextView order_detail_ordertime;
	private TextView order_detail_proorder;
	private TextView order_detail_limittime;
	private TextView order_detail_ordersn;
	private TextView order_detail_ordersn_weifukuan;
	private ImageView order_detail_policy;
	private TextView order_detail_shangjia_a;
	private TextView order_detail_shangjia_b;
	private TextView order_detail_shangjia_c;
	private TextView order_detail_vaildcode;
	private TextView order_detail_vaildcode_text;
	private TextView order_detail_validtime;
	private TextView xiadantime;
	private ImageView order_detail_shangjia_call;
	private RelativeLayout foodCatebtn;
    private LinearLayout order_detail_info;
    private View payPopView;
    protected  WebView webview;
    private LinearLayout alipay_pay_item;
    private LinearLayout wxpay_pay_item;
    private RadioButton alipay_pay_rai;
    private RadioButton wxpay_pay_rai;
    private TextView order_limit_buy_way;
    private TextView order_limit_buy_way_yfk;
    private RelativeLayout payCoverlayer;
	private Button zfpayBtn;
    
    /**
     * Created on the UI thread while the activity is built; it is used only to re-enable the pay
     * button 2500 ms after a payment is submitted.
     */
    private Handler mHandler = new Handler(); 
    /**
     * Read from the "order_detail_id" extra, sent as "order_id" in both requests, and carried into
     * the new instance by refreshorder.
     */
    public String order_detail_id = "";
    private MelvorioApplication appContent;
    /**
     * Parsed server reply; set only in initorderdetailTask.onPostExecute, and read later by every
     * click handler, so values are looked up at click time rather than copied.
     */
    private JSONObject orderdetailobj;
    private String cargo_id = "";
    private String __shareIMG = "";
    private LinearLayout order_for_detail;
    private LinearLayout order_for_detail_weifukuan;
    
    private PopupWindow payPopWin;
    private PopupWindow refundPopWin;
    private View refunded_pop;
    private View refunding_pop;
    private TextView refunding_title;
    private TextView refunding_price;
    private TextView refunding_des;
    private Button refunding_sure_btn;
    
    private LinearLayout orderdetail_pb_container;
    private Button refresh_btn;
    
    private RelativeLayout Coverlayer;
    /**
     * Cleared when the pay popup opens and set back in its onDismiss listener, so repeated taps on
     * the pay button cannot stack several popups.
     */
    private boolean isOpenBox = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.a_orderdetail, null);
		setContentView(view);
		
		appContent = (MelvorioApplication) this.getApplication();
		
		init();
		
	}
	
	@SuppressLint("JavascriptInterface")
	public void init(){
		// The launching intent must carry extras with "order_detail_id"; without any extras this
		// bundle is null and the next getString call throws.
		Bundle bundle = this.getIntent().getExtras();
		Coverlayer = (RelativeLayout) findViewById(R.id.Coverlayer);//初始化透明遮层
		order_detail_id = bundle.getString("order_detail_id");
		backleft = (LinearLayout) findViewById(R.id.orderdetailbackleft);
		backleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The loading indicator is dismissed in onPostExecute whether or not the request returned
		// data.
		loddingShow("正在加载中...");
		new initorderdetailTask().execute();
		
	}
	private void shownotnetinfo(){
	}
	//加载静态控件
	private void initview(){
		order_for_detail = (LinearLayout) findViewById(R.id.order_for_detail);
		order_for_detail_weifukuan = (LinearLayout) findViewById(R.id.order_for_detail_weifukuan);
		
		order_detail_nopaydes = (LinearLayout) findViewById(R.id.order_detail_nopaydes);
		order_detail_cover_url = (ImageView) findViewById(R.id.order_detail_cover_url);
		order_detail_wap_title = (TextView) findViewById(R.id.order_detail_wap_title);
		order_detail_wap_intro = (TextView) findViewById(R.id.order_detail_wap_intro);
		order_detail_wap_num = (TextView) findViewById(R.id.order_detail_wap_num);
		order_detail_privilege = (TextView) findViewById(R.id.order_detail_privilege);
		order_detail_price = (TextView) findViewById(R.id.order_detail_price);
		order_detail_subsidy = (TextView) findViewById(R.id.order_detail_subsidy);
		order_detail_paymoney = (Button) findViewById(R.id.order_detail_paymoney);
		order_detail_cancle = (Button) findViewById(R.id.order_detail_cancle);
		order_detail_ordersn_weifukuan = (TextView) findViewById(R.id.order_detail_ordersn_weifukuan);
		
		order_detail_paydes = (LinearLayout) findViewById(R.id.order_detail_paydes);
		order_detail2_cover_url = (ImageView) findViewById(R.id.order_detail2_cover_url);
		order_detail2_wap_title = (TextView) findViewById(R.id.order_detail2_wap_title);
		order_detail2_attr = (TextView) findViewById(R.id.order_detail2_attr);
		order_detail2_num = (TextView) findViewById(R.id.order_detail2_num);
		order_detail2_subsidy = (TextView) findViewById(R.id.order_detail2_subsidy);
		order_detail2_realprice = (TextView) findViewById(R.id.order_detail2_realprice);
		order_detail_info = (LinearLayout) findViewById(R.id.order_detail_info);
		order_detail_ordertime = (TextView) findViewById(R.id.order_detail_ordertime);
		order_detail_proorder = (TextView) findViewById(R.id.order_detail_proorder);
		order_detail_limittime = (TextView) findViewById(R.id.order_detail_limittime);
		order_detail_ordersn = (TextView) findViewById(R.id.order_detail_ordersn);
		orderpay_refundbtn = (Button) findViewById(R.id.orderpay_refundbtn);
		xiadantime = (TextView) findViewById(R.id.xiadantime);
		order_limit_buy_way = (TextView) findViewById(R.id.order_limit_buy_way);
		order_limit_buy_way_yfk = (TextView) findViewById(R.id.order_limit_buy_way_yfk);

		order_detail_shangjia_a = (TextView) findViewById(R.id.order_detail_shangjia_a);
		order_detail_shangjia_b = (TextView) findViewById(R.id.order_detail_shangjia_b);
		order_detail_shangjia_c = (TextView) findViewById(R.id.order_detail_shangjia_c);
		order_detail_shangjia_call = (ImageView) findViewById(R.id.order_detail_shangjia_call);
		
		// Looks up the same id as Coverlayer in init, so both fields refer to one overlay view.
		payCoverlayer = (RelativeLayout) findViewById(R.id.Coverlayer);
		// Inflated once and reused every time showPayPopup runs; its radio buttons are bound later
		// in initviewvalues.
		payPopView = this.getLayoutInflater().inflate(R.layout.a_order_pay_pouple, null);

		alipay_pay_item = (LinearLayout) payPopView.findViewById(R.id.alipay_pay_1);
		wxpay_pay_item = (LinearLayout) payPopView.findViewById(R.id.wxpay_pay_1);
	}
	//控件进行初始化
	private void initOn(){
		try {
			cargo_id = orderdetailobj.getString("cargo_id");
			__shareIMG = orderdetailobj.getString("order_cargo_cover");
			// Both headers open the same product page with the same extras; only the panel
			// matching the order status is made visible.
			order_for_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),detail.class);
					intent.putExtra("detail_id",cargo_id);
					intent.putExtra("shareIMG",__shareIMG);
					startActivity(intent);
				}
			});
			order_for_detail_weifukuan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),detail.class);
					intent.putExtra("detail_id",cargo_id);
					intent.putExtra("shareIMG",__shareIMG);
					startActivity(intent);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	//动态填充数据
	private void initviewvalues(){
		try {
			if("0".equals(orderdetailobj.getString("order_status"))){
				nopay();
			}else{
				havepay();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Must be bound before chagepayview, which dereferences both radio buttons.
		alipay_pay_rai = (RadioButton) payPopView.findViewById(R.id.alipay_pay_rai_1);
		wxpay_pay_rai = (RadioButton) payPopView.findViewById(R.id.wxpay_pay_rai_1);
		chagepayview();
		
		alipay_pay_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payway = 1;
				chagepayview();
			}
		});
		wxpay_pay_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payway = 2;
				chagepayview();
			}
		});
		
	    zfpayBtn = (Button) payPopView.findViewById(R.id.button_zf_pay);
		zfpayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button and re-enabling it 2500 ms later keeps a second tap from
				// submitting the order twice while sureorderforpay runs.
				zfpayBtn.setEnabled(false);
				// Only the second payment option shows the full-screen wait indicator.
				if(payway == 2){
					loadingShowFullWait("加载中...");
				}
				DataUtil datautil = new DataUtil();
				datautil.sureorderforpay(orderDetail.this, order_detail_id, payway);
				mHandler.postDelayed(new Runnable(){  
		            public void run() {   
		            	zfpayBtn.setEnabled(true);
		            }   
		        }, 2500);
				// Dismissing the popup fires its onDismiss listener, which resets isOpenBox and
				// hides the overlay.
				payPopWin.dismiss();
			}
		});
	}
	
	/**
	 * Defaults to 1; chagepayview changes the radio buttons only for 1 or 2, so any other value
	 * leaves them as they were.
	 */
	private int payway = 1;//1支付宝  2微信
	private void chagepayview(){
		if(payway == 1){
			alipay_pay_rai.setChecked(true);
			wxpay_pay_rai.setChecked(false);
		}else if(payway == 2){
			alipay_pay_rai.setChecked(false);
			wxpay_pay_rai.setChecked(true);
		}
	}
	
	
	//待支付-逻辑与填充
	private void nopay(){
		try {
			order_detail_nopaydes.setVisibility(View.VISIBLE);
			if(!"".equals(orderdetailobj.getString("order_cargo_cover"))){
				Assist.loadImage(order_detail_cover_url,orderdetailobj.getString("order_cargo_cover"));
			}
			order_detail_wap_title.setText(orderdetailobj.getString("order_cargo_title"));
			order_detail_wap_num.setText("数量："+orderdetailobj.getString("order_num"));
			order_detail_wap_intro.setText(orderdetailobj.getString("cargo_intro"));
			if(orderdetailobj.getString("cargo_limit_buy_way").equals("3")){
				order_limit_buy_way.setVisibility(View.VISIBLE);
			}else{
				order_limit_buy_way.setVisibility(View.GONE);
			}
			// order_price is multiplied by order_num and passed through Assist.round; for "12.5"
			// and "3" the product is 37.5 before rounding.
			float _order_price = Assist.round(Float.parseFloat(orderdetailobj.getString("order_price"))*Integer.parseInt(orderdetailobj.getString("order_num")));
			order_detail_privilege.setText(""+Assist.subZeroAndDot(orderdetailobj.getString("order_price"))+"x"+orderdetailobj.getString("order_num")+"="+Assist.subZeroAndDot(""+_order_price)+"");
			order_detail_price.setVisibility(View.GONE);
			// A subsidy of exactly "0" hides the line; any other value is multiplied by order_num,
			// the same way as the price.
			if("0".equals(orderdetailobj.getString("cargo_subsidy"))){
				order_detail_subsidy.setVisibility(View.GONE);
			}else{
				float _cargo_subsidy = Assist.round(Float.parseFloat(orderdetailobj.getString("cargo_subsidy"))*Integer.parseInt(orderdetailobj.getString("order_num")));
				order_detail_subsidy.setText("拍下立减"+Assist.subZeroAndDot(""+_cargo_subsidy)+"元");
			}
			order_detail_ordersn_weifukuan.setText("订单号："+orderdetailobj.getString("order_sn"));
			
			order_detail_paymoney.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						if(isOpenBox){
							isOpenBox = false;
							showPayPopup(payPopView, order_detail_paymoney, 0, 0, 0, -1);
						}
				}
			});
			order_detail_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// setResult(1) runs right after the task starts, so the caller gets result 1
					// before the server has answered and even if the cancel fails.
					new cancelorderTask().execute();
					setResult(1);
				}
			});
		} catch (Exception e) {
		}
	}
	//待消费-逻辑与填充
	private void havepay(){
		try {
			order_detail_paydes.setVisibility(View.VISIBLE);
			if(!"".equals(orderdetailobj.getString("order_cargo_cover"))){
				Assist.loadImage(order_detail2_cover_url,orderdetailobj.getString("order_cargo_cover"));
			}
			order_detail2_wap_title.setText(orderdetailobj.getString("order_cargo_title"));
			
			if(!"".equals(orderdetailobj.getString("order_cargo_attr"))){
				order_detail2_attr.setText("套餐类型："+orderdetailobj.getString("order_cargo_attr"));
			}else{
				order_detail2_attr.setVisibility(View.GONE);
			}
			order_detail2_num.setText("数量："+orderdetailobj.getString("order_num"));
			if(!"0".equals(orderdetailobj.getString("cargo_subsidy"))){
				float _cargo_subsidy = Assist.round(Float.parseFloat(orderdetailobj.getString("cargo_subsidy"))*Integer.parseInt(orderdetailobj.getString("order_num")));
				order_detail2_subsidy.setText("优惠："+orderdetailobj.getString("cargo_subsidy")+"元×"+orderdetailobj.getString("order_num")+"="+Assist.subZeroAndDot(_cargo_subsidy+"")+"元");
			}else{
				order_detail2_subsidy.setVisibility(View.GONE);
			}
			if(orderdetailobj.getString("cargo_limit_buy_way").equals("3")){
				order_limit_buy_way_yfk.setVisibility(View.VISIBLE);
			}else{
				order_limit_buy_way_yfk.setVisibility(View.GONE);
			}
			// Same total as in nopay: order_price times order_num, passed through Assist.round,
			// then formatted with subZeroAndDot.
			float all_price = Assist.round(Float.parseFloat(orderdetailobj.getString("order_price"))*Integer.parseInt(orderdetailobj.getString("order_num")));
			order_detail2_realprice.setText(Assist.subZeroAndDot(all_price+"")+"元");
			// Hidden first; it is shown further down only when order_status is "1".
			orderpay_refundbtn.setVisibility(View.GONE);
			order_detail_ordertime.setText("有效时间至" + orderdetailobj.getString("effecttime"));
			// Each entry is read as a string and parsed again into a JSONObject; every entry adds
			// one inflated row to the code list.
			JSONArray ovsData = orderdetailobj.getJSONArray("ovs");
			 LinearLayout ovsList = (LinearLayout) findViewById(R.id.order_detail_code_list);
			 int codePlus = 0;
			 for(int i = 0; i < ovsData.length(); i++){
				 View ovsViews = LayoutInflater.from(this).inflate(R.layout.a_orderdetail_code, null);
				 JSONObject ovsKey = new JSONObject(ovsData.getString(i));
				 TextView ovsText_a = (TextView) ovsViews.findViewById(R.id.order_detail_code_lista);
				 TextView ovsText_b = (TextView) ovsViews.findViewById(R.id.order_detail_code_listb);
				 TextView ovsText_c = (TextView) ovsViews.findViewById(R.id.order_detail_code_listc);
				 // Numbering starts at 1 because of the pre-increment; numbers 1 to 9 get a
				 // leading zero (01 to 09), and 10 onward are shown as they are.
				 ovsText_a.setText("验证码"+(++codePlus < 10 ? "0" + codePlus : codePlus)+"：");
				 ovsText_b.setText(Html.fromHtml("<b>"+ovsKey.getString("ov_passwd")+"</b>"));
				 // Both the status color and the status text come from the server and are wrapped
				 // in font markup before Html.fromHtml renders them.
				 ovsText_c.setText(Html.fromHtml("<font color=\""+ovsKey.getString("ov_status_color")+"\">"+ovsKey.getString("ov_statusdes")+"</font>"));
				 ovsList.addView(ovsViews);
			 }
			
			xiadantime.setText("下单时间:"+orderdetailobj.getString("order_ordertime"));

			if(!"".equals(orderdetailobj.getString("cargo_oc_reservedesc"))){
				order_detail_proorder.setText("需要"+orderdetailobj.getString("cargo_oc_reservedesc")+"预约");
				order_detail_proorder.setVisibility(View.VISIBLE);
			}
			// Skipped when the time limit is empty or is just ":", so no empty limit text is
			// shown.
			if(!"".equals(orderdetailobj.getString("cargo_oc_timelimit")) && !":".equals(orderdetailobj.getString("cargo_oc_timelimit"))){
				order_detail_limittime.setText("限"+orderdetailobj.getString("cargo_oc_timelimit")+"以前消费");
				order_detail_limittime.setVisibility(View.VISIBLE);
			}
			if("1".equals(orderdetailobj.getString("order_status"))){
				orderpay_refundbtn.setVisibility(View.VISIBLE);
			}else{
				orderpay_refundbtn.setVisibility(View.GONE);
			}
			
			orderpay_refundbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Sends the JSON "order_id", not order_detail_id, and finishes this
						// screen, so going back from the refund screen does not return here.
						Intent intent = new Intent(getApplicationContext(),orderDetailRefund.class);
						intent.putExtra("order_id",orderdetailobj.getString("order_id"));
						startActivity(intent);
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
			
			order_detail_ordersn.setText("订单号："+orderdetailobj.getString("order_sn"));
			
			order_detail_shangjia_a.setText(orderdetailobj.getString("om_viewname"));
			order_detail_shangjia_b.setText(orderdetailobj.getString("om_address"));
			order_detail_shangjia_c.setText(orderdetailobj.getString("om_phone"));
			
			// Reads "om_phone" again at click time instead of reusing the text shown above.
			order_detail_shangjia_call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						phoneCall(orderdetailobj.getString("om_phone"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//底部支付和取消弹窗
	private void showPayPopup(View _v,View btn, int _x, int _y, int _w, int _h) {
		payPopWin = new PopupWindow(this);
		int displayWidth = _w, displayHeight = _h;
        if(_w == 0){
        	displayWidth = LayoutParams.MATCH_PARENT;
        }
 
        if(_h == 0){
        	displayHeight = LayoutParams.MATCH_PARENT;
        }else{
        	if(_h == -1){
        		displayHeight = LayoutParams.WRAP_CONTENT;
        	}
        }
 
        payPopWin.setHeight(displayHeight);
        payPopWin.setWidth(displayWidth); 
 
        // A background drawable is set because on older platform versions PopupWindow needs one
        // before outside touches can dismiss it.
        payPopWin.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        payPopWin.setOutsideTouchable(true);
        payPopWin.setFocusable(true);
        payPopWin.setContentView(_v);
        payPopWin.setAnimationStyle(R.style.AnimBottom);
        payPopWin.showAtLocation(btn, Gravity.BOTTOM, _x, _y);
        // The overlay is shown together with the popup and hidden only by the dismiss listener
        // below.
        payCoverlayer.setVisibility(View.VISIBLE);
        payPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {  
            @Override  
            public void onDismiss() {
            	isOpenBox = true;
            	payCoverlayer.setVisibility(View.GONE);
            } 
		});
	}
	
	/**
	 * Reloads by finishing this instance and starting a new one with the same id, which fetches
	 * the order again instead of refreshing these views in place.
	 */
	private void refreshorder(){
		Intent intent = new Intent(this,orderDetail.class);
		intent.putExtra("order_detail_id", order_detail_id);  
		finish();
		startActivity(intent);
	}
	
	private void phoneCall(String phoneNo){
		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNo));
		startActivity(intent);
	}
	@Override
	protected void onStart(){
		// Login info is loaded before super.onStart when isIsloadlogininfo reports false, so the
		// static fields read by the tasks are filled first.
		if(!MelvorioApplication.isIsloadlogininfo()){
			MelvorioApplication.loadlogininfo(this);
		}
		super.onStart();
	}
	private void gotologin(){
	}
	//加载详情
	private class initorderdetailTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			if(!MelvorioApplication.login){//登录检测
				gotologin();
			}
			List<NameValuePair> _params = new ArrayList<NameValuePair>();
			// String concatenation turns a null static value into the text "null" instead of
			// throwing.
			_params.add(new BasicNameValuePair("save_code", ""+MelvorioApplication.safe_code));
			_params.add(new BasicNameValuePair("order_id", ""+order_detail_id));
			// The request identifies the user by phone number when noAccountRegister is set, and
			// by uid otherwise, never by both.
			if(MelvorioApplication.noAccountRegister){
				_params.add(new BasicNameValuePair("phone", ""+MelvorioApplication.phone_number));
			}else{
				_params.add(new BasicNameValuePair("uid",""+MelvorioApplication.loginUid));
			}
			return Assist.postData("https://api.app.shop.example//order/orderdetail",_params);
		}
		@Override
		protected void onPostExecute(String _data) {
			loddingDismiss();
			// A null or empty reply is treated as a failed request.
			if(_data != null && !"".equals(_data)){
				try {
					// Parsing must come first and initview must run before the other two; an
					// exception at any step skips the steps after it.
					orderdetailobj = new JSONObject(_data);
					initview();
					initviewvalues();
					initOn();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				shownotnetinfo();
			}
		}
			
	}
	/**
	 * Sends the same user fields as the detail request so the server identifies the order owner
	 * the same way.
	 */
	private class cancelorderTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			if(!MelvorioApplication.login){//登录检测
				gotologin();
			}
			List<NameValuePair> _params = new ArrayList<NameValuePair>();
			_params.add(new BasicNameValuePair("save_code", ""+MelvorioApplication.safe_code));
			_params.add(new BasicNameValuePair("order_id", ""+order_detail_id));
			if(MelvorioApplication.noAccountRegister){
				_params.add(new BasicNameValuePair("phone", ""+MelvorioApplication.phone_number));
			}else{
				_params.add(new BasicNameValuePair("uid",""+MelvorioApplication.loginUid));
			}
			return Assist.postData("https://api.app.shop.example//order/cancleorder",_params);
		}
		@Override
		protected void onPostExecute(String _data) {
			if(_data != null && !"".equals(_data)){
				try {
					JSONObject _no = new JSONObject(_data);
					// Only the exact result "success" reloads the order; any other result string
					// is shown to the user as a toast as it is.
					if("success".equals(_no.getString("result"))){
						refreshorder();
					}else{
						Assist.ToastMsg(getApplicationContext(), _no.getString("result"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				shownotnetinfo();
			}
		}
			
	}
	
}
