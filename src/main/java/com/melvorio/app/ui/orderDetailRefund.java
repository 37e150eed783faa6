/*
 * Shows a refund form for one order. loadRefundInfoTask fetches the order's refund info off the UI
 * thread, then binds the views, lists each verification code with every code preselected, and
 * computes the refund total. Tapping a code row toggles its selection, keeps codeNum and
 * PostCodeList in step and recomputes the total. The refund button posts the selected code ids
 * through orderRefundTask; on a "success" result it opens orderDetailRefundTips and closes this
 * screen. The view fields stay null until loading finishes, so every UI setup step runs from
 * onPostExecute.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.mode.OrderInfo;
import com.melvorio.app.mode.OrderVerify;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 订单退款
 * 
 */
public class orderDetailRefund extends BaseActivity {
	private MelvorioApplication appContent;
	private Bundle bundle;
	/**
	 * Filled by loadRefundInfoTask on a background thread and read only once onPostExecute has
	 * started.
	 */
	private OrderInfo orderInfo;
	
	private TextView odr_title; 					//title
	private TextView odr_timer;						//有效期
	private LinearLayout odr_codeList;				//验证码集合
	private TextView odr_reAmount; 					//退款总金额
	private TextView odr_reExplain;					//退款说明
	private Button odr_btn;							//退款按钮
	/**
	 * Count of selected codes. The refund button refuses to submit while it is zero, and
	 * setReAmount multiplies the unit price by it.
	 */
	private int codeNum = 0;						//验证码数量
	/**
	 * Selected verify ids, each stored with a trailing comma. getPostCodeList joins them by plain
	 * concatenation, and removePostCodeList matches them by equals.
	 */
	private List<String> PostCodeList = new ArrayList<String>();	//验证码集合ID
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.a_orderdetailrefund, null);
		setContentView(view);
		
		appContent = (MelvorioApplication) getApplication(); //全局变量
		bundle = getIntent().getExtras();
		init();
		back();
	}
	
	private void init(){
		// The task's onPostExecute does all view binding, so nothing here may touch the odr_
		// fields yet.
		new loadRefundInfoTask().execute();
		TextView title = ((TextView) findViewById(R.id.om_bigtitle));
		title.setText("申请退款");
	}
	
	private void back(){
		findViewById(R.id.orderdetailbackleft).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				orderDetailRefund.this.finish();
			}
		});
	}
	
	private void setBottom(){
		//退款按钮
		odr_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(codeNum!=0){
					new orderRefundTask().execute();
				}else{
					Assist.ToastMessage(getApplicationContext(), "请至少选择一个验证码进行退款。");
				}
			}
		});
	}
	
	private void uiBinding(){
		odr_title = (TextView)findViewById(R.id.odr_title);
		odr_timer = (TextView)findViewById(R.id.odr_timer);
		odr_codeList = (LinearLayout)findViewById(R.id.odr_codeList);
		odr_reAmount = (TextView)findViewById(R.id.odr_reAmount);
		odr_reExplain = (TextView)findViewById(R.id.odr_reExplain);
		odr_btn = (Button) findViewById(R.id.odr_btn);
	}
	
	private void SetTopView(){
		odr_title.setText(this.orderInfo.getTitle());
		odr_timer.setText("有效期至" + this.orderInfo.getEffecttime());
	}
	
	
	private void setReAmount(){
		// Total is the unit price times the selected count, passed through Assist.round. For
		// example, a unit price of "12.5" with 3 codes selected gives 37.5 before rounding. A unit
		// price that does not parse throws NumberFormatException.
		float reNum = Assist.round(Float.parseFloat(this.orderInfo.getUnitPrice()) * this.codeNum);
		
		String reAmount = Assist.subZeroAndDot("" + reNum) + "元";
		String reExplain = Assist.subZeroAndDot("" + reNum) + "元将在3-10个工作日内退回到您的原支付方";
		this.odr_reAmount.setText(reAmount);
		this.odr_reExplain.setText(reExplain);
	}
	
	private void setCodeViewList(){
		List<OrderVerify> orderverifys = this.orderInfo.getOrderverify();
		for (int i = 0; i < orderverifys.size(); i++) {
			View cvlViews = LayoutInflater.from(this).inflate(R.layout.a_orderdetailrefund_item, null);
			final TextView odr_codeNum = (TextView)cvlViews.findViewById(R.id.odr_codeNum);
			final ImageView odr_codePic = (ImageView) cvlViews.findViewById(R.id.odr_codePic);
			odr_codeNum.setText(orderverifys.get(i).getPasswd());
			// The verify id is kept on the text view's tag so the row's click handler can recover
			// which id to add or remove.
			odr_codeNum.setTag(orderverifys.get(i).getId());
			addPostCodeList(orderverifys.get(i).getId());		//默认每个验证码都选中
			odr_codePic.setSelected(true);
			// Tag "1" marks a selected row and "2" a deselected one; the click handler reads this
			// tag rather than isSelected.
			odr_codePic.setTag("1");
			
			cvlViews.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					TextView this_codeNum = (TextView)v.findViewById(R.id.odr_codeNum);
					ImageView this_CodePic = (ImageView) v.findViewById(R.id.odr_codePic);
					String this_Tag = "" + this_CodePic.getTag();
					if("1".equals(this_Tag)){
						this_CodePic.setSelected(false);
						this_CodePic.setTag("2");
						// Deselecting removes the id from the post list and lowers the count.
						// Selecting again re-adds the id at the end, so the posted order follows
						// the order of taps.
						codeNum--;
						removePostCodeList("" +this_codeNum.getTag());
					}else{
						this_CodePic.setSelected(true);
						this_CodePic.setTag("1");
						codeNum++;
						addPostCodeList(""+this_codeNum.getTag());
					}
					setReAmount();
				}
			});
			odr_codeList.addView(cvlViews);
		}
	}
	private void addPostCodeList(String Key){
		this.PostCodeList.add(Key + ",");		//需要有，分割
	}
	private void removePostCodeList(String Key){
		// List.remove drops only the first equal entry, so this must build the same comma-suffixed
		// string that addPostCodeList stored.
		this.PostCodeList.remove(Key + ",");	//需要有，分割
	}
	/**
	 * Joins the selected ids into one comma-separated string. For example, ["7,","9,"] becomes
	 * "7,9," and then "7,9"; an empty list yields "".
	 */
	private String getPostCodeList(){
		String result="";
		for(int i=0;i<PostCodeList.size();i++){
			result += PostCodeList.get(i);
		}
		if(result.length()!=0){
			result = result.substring(0,result.length() - 1); //去掉最后的，号
		}
		return result;
	}
	
	private class loadRefundInfoTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			loddingShow("正在加载中...");
		}
		@Override
		protected String doInBackground(String... params) {
			String reId = bundle.getString("order_id");
			orderInfo = appContent.getOrderRefundInfo(reId);
			return "";
		}
		
		@Override
		protected void onPostExecute(String _data) {
			uiBinding();		//监听元素
			SetTopView();		//设置TOP数据
			setCodeViewList();	//设置验证码List
			// Set after setCodeViewList because every row starts selected; setReAmount below
			// depends on this count.
			codeNum = orderInfo.getOrderverify().size(); //默认全部选中
			setReAmount();		//计算退款金额
			// The refund button gets its listener only here, so taps before loading finishes do
			// nothing.
			setBottom();		//设置底部退款按钮
			
			loddingDismiss();
		}
	}
	
	private class orderRefundTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			loddingShowIsload("正在努力为您退款中...");
		}
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> orderParams = new ArrayList<NameValuePair>();

			orderParams.add(new BasicNameValuePair("save_code", "" + MelvorioApplication.safe_code));
			orderParams.add(new BasicNameValuePair("order_id", "" + orderInfo.getId()));
			orderParams.add(new BasicNameValuePair("ovids", "" + getPostCodeList()));
			// The requester is identified either by phone number or by login uid, depending on
			// whether the user registered without an account.
			if(MelvorioApplication.noAccountRegister){
				orderParams.add(new BasicNameValuePair("phone", "" + MelvorioApplication.phone_number));
			}else{
				orderParams.add(new BasicNameValuePair("uid", "" + MelvorioApplication.loginUid));
			}
			
			return Assist.postData("https://api.app.shop.example//order/applyrefund", orderParams);
		}

		@Override
		protected void onPostExecute(String _data) {
			loddingDismiss();
			// A null or empty response dismisses the dialog and leaves the form as it is, with no
			// message.
			if(_data==null || "".equals(_data)){
				return;
			}
			JSONObject resultJson;
			try {
				resultJson = new JSONObject(_data);
				if("success".equals(resultJson.getString("result"))){
					Intent intent = new Intent(orderDetailRefund.this, orderDetailRefundTips.class);
					intent.putExtra("orderDetailId", bundle.getString("order_id"));
					// The tips screen receives the original order_id under the key orderDetailId.
					// This screen then finishes, so back navigation skips the submitted form.
					orderDetailRefund.this.startActivityForResult(intent, 1);
					orderDetailRefund.this.finish();	
				}else{
					// Any result other than "success" is shown to the user verbatim as a toast.
					Assist.ToastMessage(getApplicationContext(), ""+ resultJson.getString("result"));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	protected void onStart() {
		// Login info is loaded before super.onStart, and only when MelvorioApplication reports
		// that it has not been loaded yet.
		if(!MelvorioApplication.isIsloadlogininfo()){
			MelvorioApplication.loadlogininfo(this);
		}
		super.onStart();
	}
}
