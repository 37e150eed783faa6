/*
 * Runs the cake order confirmation screen. It reads the chosen cake from the launching intent,
 * then lets the buyer pick home delivery or pickup, a delivery time, extra tableware, a receiver
 * and a payment option. It then posts the order and hands the returned order id to DataUtil for
 * payment. A logged-in buyer's name, phone and default contact are fetched first by PullData,
 * while a guest must request an SMS code through sendvaildcodeTask, and the returned safe code
 * travels with the order. Every bottom popup goes through showPopupForGoodsCate, which replaces
 * the shared goodsPopWin and, on dismiss, resets isOpenBox, hides the cover layer and redraws the
 * tableware line. SubmitOrder reads the form state when it runs, so the values set by the popups
 * and the contact result must be in place before the pay button is pressed.
 */
package com.melvorio.app.ui.cake;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.ui.BaseActivity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirm extends BaseActivity
{
	/**
	 * Dimming layer made visible whenever a popup opens and hidden again by the popup's dismiss
	 * listener.
	 */
	private RelativeLayout Coverlayer;
	
	private TextView food_head_title;
	private TextView contactName;
	private TextView contactPhone;
	private TextView contactPhone1;
	private TextView contactAddress;
	private TextView timeText;
	private EditText blessingView;
	private EditText remarkView;
	
	private LinearLayout back;
	
	private Button submitButton;
	
	private CheckBox anonymousCheckbox;
	/**
	 * Guest-only inputs, bound only when the not-logged-in layout is used and null otherwise, so
	 * code touching them must stay on the guest path.
	 */
	private EditText nologinBuyerPhone;
	private EditText nologinVerifyCode;
	private Button nologinVerifyCodeButton;
	private ImageButton nologinBuyerPhoneClear;
	
	/**
	 * Copied from the launching intent's extras in onCreate; cargoPrice and cargoSubsidy must be
	 * numeric strings because both are fed to BigDecimal for the shown total and the submitted
	 * price.
	 */
	private String cargoId;
	private String cargoCoverUrl;
	private String cargoName;
	private String cargoCategory;
	private String cargoPrice;
	private String cargoSubsidy;
	private String cargoAttr;
	private String cargoSize;
	private String cargoSizeDesc;
	
	/**
	 * Filled by PullData from the server's default contact or by resultContact from the contact
	 * screens; the receiver block is shown only when name, address, cellphone and telephone are
	 * all non-null.
	 */
	private String receiverId;
	private String receiverName;
	private String receiverAddress;
	private String receiverCellphone;
	private String receiverTelephone;
	
	//餐具弹窗
	private PopupWindow goodsPopWin;
	private RelativeLayout foodCatebtn;
	
	//支付选择
	private View zfmianpouple;
	/**
	 * Views of the payment popup inflated in onCreate; the two radio buttons are kept in step with
	 * payway by chagepayview.
	 */
	private Button zfpayBtn;
	private LinearLayout alipay_pay_3;
	private LinearLayout wxpay_pay_3;
	private RadioButton alipay_pay_rai;
	private RadioButton wxpay_pay_rai;
	
	/**
	 * Format for the tableware line; %d receives tableWareDefault plus tableWareAdd, so a default
	 * of 2 with 3 added shows 5 sets.
	 */
	private String accessoryText = "餐具*%d套(纸碟+叉子),蜡烛*1包";
	/**
	 * Included set count, also the lowest value the picker allows; the picker allows at most 20
	 * above it.
	 */
	private int tableWareDefault = 1;
	/**
	 * Hours needed to make the cake, added to the current hour when working out the earliest
	 * delivery hour.
	 */
	private int makeTime = 0;
	/**
	 * Extra sets beyond the default, from 0 to 20, changed only by the tableware popup's confirm
	 * button and sent as tablewareAdd.
	 */
	private int tableWareAdd = 0;
	/**
	 * Code returned by a successful SMS request and sent back with a guest order.
	 */
	private String verifySafeCode = "";
	/**
	 * Seconds value taken from the time wheel; it stays 0 if no time is confirmed, and 0 is then
	 * sent as is.
	 */
	private long deliveryTime = 0;
	/**
	 * True while no popup opened by the submit or tableware button is showing; cleared before
	 * opening and restored by the dismiss listener, so a second tap cannot stack popups.
	 */
	private boolean  isOpenBox=true;
	/**
	 * Member serial filled by PullData; while it is empty, the receiver button opens ContactEdit
	 * instead of ContactActivity.
	 */
	private String member_sn="";
	/**
	 * Mirrors anonymousCheckbox when it is toggled through its surrounding area.
	 */
	private boolean  isCheck=false;
	/**
	 * Chosen payment option, 1 or 2, passed to DataUtil.sureorderforpay; option 2 also shows a
	 * waiting loader once the order is made.
	 */
	private int payway=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras must be present; getInt yields 0 when tableWareDefault or makeTime is
		// missing.
		Bundle bundle = getIntent().getExtras();
		cargoId = bundle.getString("cargoId");
		cargoCoverUrl =bundle.getString("cargoCoverUrl");
		cargoName =bundle.getString("cargoName");
		cargoCategory = bundle.getString("cargoCategory");
		cargoPrice =bundle.getString("cargoPrice");
		cargoSubsidy=bundle.getString("cargoSubsidy");
		cargoAttr =bundle.getString("cargoAttr");
		cargoSize =bundle.getString("cargoSize");
		cargoSizeDesc = bundle.getString("cargoSizeDesc");
		tableWareDefault = bundle.getInt("tableWareDefault");
		makeTime = bundle.getInt("makeTime");

		// Login state is loaded before the layout is chosen, since the logged-in and guest layouts
		// carry different views.
		if(!MelvorioApplication.isIsloadlogininfo()) MelvorioApplication.loadlogininfo(this);
		if (MelvorioApplication.login) {
			setContentView(R.layout.cake_order_confirm_login);
		}else {
			setContentView(R.layout.cake_order_confirm_nologin);
			nologinBuyerPhone=(EditText) findViewById(R.id.cake_confirmorder_nologin_buyerphone);
			nologinBuyerPhoneClear=(ImageButton) findViewById(R.id.cake_confirmorder_nologin_buyerphone_clear);
			nologinVerifyCode=(EditText) findViewById(R.id.cake_confirmorder_nologin_verifycode);
			nologinVerifyCodeButton=(Button) findViewById(R.id.cake_confirmorder_nologin_verifycode_button);
			nologinVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loddingShowIsload("正在获取验证码...");
					// The button stays unclickable until the request returns, which blocks
					// duplicate SMS requests.
					nologinVerifyCodeButton.setClickable(false);
					new sendvaildcodeTask().execute();
				}
			});
			nologinBuyerPhoneClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nologinBuyerPhone.setText("");
				}
			});

		}
		
		blessingView = (EditText)this.findViewById(R.id.cake_orderconfirm_blessing);
		remarkView = (EditText)this.findViewById(R.id.cake_orderconfirm_remark);
		
		// Draws the tableware line while tableWareAdd is still 0, so it shows the default count.
		refreshTableWareText();
		
	    back = (LinearLayout)this.findViewById(R.id.cake_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    submitButton = (Button)this.findViewById(R.id.cake_confirmorder_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Submitting only opens the payment popup; the order is sent by that popup's pay
				// button. The button is re-enabled after 2.5 seconds whether or not the popup is
				// still open.
				if(isOpenBox){
					submitButton.setEnabled(false);
					isOpenBox=false;
					showPopupForGoodsCate(zfmianpouple,submitButton,60,0,0,-1);
					timehandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							submitButton.setEnabled(true);
						}
					} , 2500);
				}
			}
		});
	    
	    food_head_title  = (TextView)	this.findViewById(R.id.cake_detail_text);
	    food_head_title.setText("订单确认");
	    RadioGroup sendWay = (RadioGroup)this.findViewById(R.id.cake_send_way_group);
	    sendWay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(RadioGroup group, int checkedId) {
	        	View sendHomeArea = OrderConfirm.this.findViewById(R.id.cake_order_receiver_area);
	        	View anonymousArea = OrderConfirm.this.findViewById(R.id.cake_order_anonymous_area);
	        	
	        	TextView giverType = (TextView) OrderConfirm.this.findViewById(R.id.cake_orderconfirm_giver);
	        	TextView giverNameView = (TextView) OrderConfirm.this.findViewById(R.id.cake_orderconfirm_giver_name);
	        	TextView giverPhoneView = (TextView) OrderConfirm.this.findViewById(R.id.cake_orderconfirm_giver_phone);
	        	TextView timeType = (TextView) OrderConfirm.this.findViewById(R.id.cake_order_time_type);
	        	
	        	// Home delivery shows the receiver and anonymous areas, and pickup hides them and
	        	// relabels the giver and time rows. SubmitOrder later checks the same radio to
	        	// choose deliveryType.
	        	if(checkedId == R.id.cake_send_way_sendhome) {
	        		sendHomeArea.setVisibility(View.VISIBLE);
	        		anonymousArea.setVisibility(View.VISIBLE);
	        		giverType.setText("赠送人");
	        		timeType.setText("送达时间");
	        	} else if(checkedId == R.id.cake_send_way_takeself) {
	        		sendHomeArea.setVisibility(View.GONE);
	        		anonymousArea.setVisibility(View.GONE);
	        		giverType.setText("取货人");
	        		timeType.setText("取货时间");
	        	}
	        }
	    });
	    
	    //时间
	    final View areabtn = this.findViewById(R.id.cake_order_deliverytime_area);
	    LayoutInflater inflater_time = getLayoutInflater();
		final View timePickerView = inflater_time.inflate(R.layout.cake_time_choose, null);
		final WheelMain	wheelMain = new WheelMain(timePickerView);
		timeText=(TextView) timePickerView.findViewById(R.id.cak_time_text);
		areabtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The earliest hour is the current hour plus one plus makeTime. With makeTime 3 at
				// 14:xx it is 18 today. When that sum is below 9 it becomes 9 today. After 18:xx,
				// or when the sum reaches 22 (for example 16:xx with makeTime 6), it rolls to 9
				// tomorrow.
				Calendar currentCal = new GregorianCalendar(Locale.CHINA);
				currentCal.get(Calendar.DAY_OF_MONTH);
				int hour_now =currentCal.get(Calendar.HOUR_OF_DAY);
				int hour_start=9;//今日可达时间的最早选择
				boolean isnext_day=false;//下单 是否需要从下一天开始算
				String title="";
				if((hour_now+1+makeTime)<9){//可选开始时间小于9
					hour_start=9;
					isnext_day=false;
				}else if(hour_now>18||(hour_now+1+makeTime)>=22){//过晚
					//下一天由9点开始算
					//日期+1
					hour_start=9;
					isnext_day=true;
				}else{//可选时间合理
					hour_start=hour_now+1+makeTime;
					isnext_day=false;
				}
				if(!isnext_day){
					SimpleDateFormat dateFormat=new SimpleDateFormat("HH:mm", Locale.CHINA);
					String dateString=dateFormat.format(currentCal.getTime());	
					title="这款蛋糕制作时间是" +makeTime+ "个小时，现在是"+dateString+"，这款蛋糕要在"+hour_start+"点之前才能完成";
				}else{
					title="这款蛋糕制作时间是" +makeTime+ "个小时，超过了今天最晚送货（取货）时间，最早送货时间为明天"+hour_start+"时";
					currentCal.add(Calendar.DAY_OF_MONTH, 1);
				}
				timeText.setText(title);
				// Only the hour is replaced, so the current minutes carry into the wheel's start;
				// Calendar months are zero-based, hence the +1 passed to the wheel.
				currentCal.set(Calendar.HOUR_OF_DAY,hour_start);//加上准备时间后开始计算
				wheelMain.initDateTimePicker(currentCal.get(Calendar.YEAR)
						, currentCal.get(Calendar.MONTH)+1
						, currentCal.get(Calendar.DAY_OF_MONTH)
						, currentCal.get(Calendar.HOUR_OF_DAY)
						, currentCal.get(Calendar.MINUTE));
				// This popup neither checks nor clears isOpenBox, but its dismiss still sets it to
				// true.
				showPopupForGoodsCate(timePickerView,areabtn,0,0,0,-1);
			}

		});
		Button dialog_btn = (Button)timePickerView.findViewById(R.id.textview_dialog_album);
		dialog_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only while a popup is open, since goodsPopWin holds whichever popup was
				// shown last.
				if(goodsPopWin.isShowing()){
					// deliveryTime is set only here; the label then shows the wheel's text in bold
					// orange.
					deliveryTime = wheelMain.getTimeInSec();
					String date = wheelMain.getTime();
					TextView text = (TextView) findViewById(R.id.cake_order_timechoose_text);
					text.getPaint().setFakeBoldText(true);// 加粗
					text.setText(date);
					text.setTextColor(0xFFFF8901); 
					goodsPopWin.dismiss();
				}
			}
		});
		
	    ImageView coverImage = (ImageView)this.findViewById(R.id.cake_confirm_cover);
	    Assist.loadImage(coverImage, cargoCoverUrl);
	    TextView nameView = (TextView) this.findViewById(R.id.cake_confirm_name);
	    nameView.setText(cargoName);
	    TextView categoryView = (TextView) this.findViewById(R.id.cake_confirm_category);
	    categoryView.setText(cargoCategory);
	    TextView sizeInfoView = (TextView) this.findViewById(R.id.cake_confirm_size_info);
	    String attrText = cargoSize;
	    if(cargoSizeDesc!=null && !"".equals(cargoSizeDesc)) {
	    	attrText += " (" + cargoSizeDesc +")";
	    }
	    sizeInfoView.setText(attrText);
	    TextView priceView = (TextView) this.findViewById(R.id.cake_confirm_price);
	    priceView.setText(cargoPrice);

		TextView priceAmountView = (TextView) this.findViewById(R.id.cake_orderConfirm_amount);
		// The shown total is price minus subsidy, so 198 and 20 give 178; BigDecimal keeps decimal
		// amounts exact before Assist.subZeroAndDot formats them.
		priceAmountView.setText(Assist.subZeroAndDot( new BigDecimal(cargoPrice).subtract(new BigDecimal(cargoSubsidy)).toString()));
	    
		//餐具
		foodCatebtn =(RelativeLayout) this.findViewById(R.id.cake_tebleware_btn);
		LayoutInflater inflater = getLayoutInflater();
		final View tablewarePopView = inflater.inflate(R.layout.cake_tableware,null); 
		final EditText tablewareNum = (EditText) tablewarePopView.findViewById(R.id.cake_tableware_num);
		final ImageView tablewareMinus = (ImageView) tablewarePopView.findViewById(R.id.cake_tableware_mimus);
		final ImageView tablewarePlus = (ImageView) tablewarePopView.findViewById(R.id.cake_tableware_plus);
		// The count stays between tableWareDefault and tableWareDefault+20. After the step, both
		// buttons' enabled state and images are recomputed from the new value; with default 1, a
		// count of 2 drops to 1 and the minus button is disabled.
		tablewareMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tb = Integer.valueOf(tablewareNum.getText().toString());
				if(tb > tableWareDefault) {
					tablewareNum.setText(String.valueOf(--tb));
				}
				tablewareMinus.setEnabled(tb>tableWareDefault);
				tablewareMinus.setImageResource(tb > tableWareDefault? R.drawable.cake_5: R.drawable.cake_3);
				tablewarePlus.setEnabled(!( tb >= tableWareDefault+20));
				tablewarePlus.setImageResource(tb < tableWareDefault + 20? R.drawable.cake_4 :R.drawable.cake_6);
			}
		});
		
		tablewarePlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tb = Integer.valueOf(tablewareNum.getText().toString());
				if( tb < tableWareDefault +20) {
					tablewareNum.setText(String.valueOf(++tb));
				}
				tablewareMinus.setEnabled(tb>tableWareDefault);
				tablewareMinus.setImageResource(tb > tableWareDefault ? R.drawable.cake_5:R.drawable.cake_3);
				tablewarePlus.setEnabled(!( tb >= tableWareDefault + 20));
				tablewarePlus.setImageResource(tb < tableWareDefault + 20 ? R.drawable.cake_4 :R.drawable.cake_6);
			}
		});

		// Touch swaps in a pressed image and returns false so the click still fires; the click
		// handler then sets the final image.
		tablewareMinus.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tablewareMinus.setImageResource(R.drawable.cake_7);
				return false;
			}
		});
		tablewarePlus.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tablewarePlus.setImageResource(R.drawable.cake_8);
				return false;
			}
		});
		
		Button tablewareConfirm = (Button) tablewarePopView.findViewById(R.id.cake_tableware_confirm);
		tablewareConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(goodsPopWin.isShowing()){
					// Stores the picked count as a difference from the default. Dismissing by
					// touching outside leaves tableWareAdd unchanged, and the dismiss listener
					// redraws the line either way.
					int tb = Integer.valueOf(tablewareNum.getText().toString());
					tableWareAdd = tb - tableWareDefault;
					goodsPopWin.dismiss();
				}
			}
		});
		
		anonymousCheckbox = (CheckBox) findViewById(R.id.cake_confirmorder_anonymous_checkbox);
		View anonymousAreaView = findViewById(R.id.cake_order_anonymous_area);
		anonymousAreaView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping anywhere in the area flips the checkbox; SubmitOrder reads the checkbox,
				// not isCheck.
				if(isCheck){
					isCheck=false;
					anonymousCheckbox.setChecked(false);
				}else{
					isCheck=true;
					anonymousCheckbox.setChecked(true);
				}
				
			}
		});
		Coverlayer=(RelativeLayout) this.findViewById(R.id.Coverlayer);
		foodCatebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is reseeded from the saved count each time it opens, so changes made
				// in a popup that was dismissed without confirming are dropped.
				if(isOpenBox){
					isOpenBox=false;
					int tb = tableWareDefault + tableWareAdd;
					tablewareNum.setText(String.valueOf(tableWareDefault + tableWareAdd));
					tablewareMinus.setEnabled(tb>tableWareDefault);
					tablewareMinus.setImageResource( tb > tableWareDefault ? R.drawable.cake_5:R.drawable.cake_3);
					tablewarePlus.setEnabled(!( tb >= tableWareDefault + 20));
					tablewarePlus.setImageResource(tb < tableWareDefault + 20 ? R.drawable.cake_4 :R.drawable.cake_6);
					showPopupForGoodsCate(tablewarePopView,foodCatebtn,0,0,0,-1);
				}
				
			}
		});
		
		//收货人信息
		contactName = (TextView)this.findViewById(R.id.contact_name);
		contactPhone = (TextView)this.findViewById(R.id.contact_phone);
		contactPhone1 = (TextView)this.findViewById(R.id.contact_phone1);
		contactAddress = (TextView)this.findViewById(R.id.contact_address);
		View receiverChooseBtn = this.findViewById(R.id.cake_confirmorder_receiverchoose);
		receiverChooseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// With no member serial, the edit screen opens prefilled with the current
				// receiver; otherwise the contact list gets only the serial and current contact
				// id. Both report back through onActivityResult.
				intent.setClass(OrderConfirm.this, member_sn.trim().equals("") ? ContactEdit.class : ContactActivity.class);
				// The uid extra carries this activity's toString, not a user id.
				bundle.putString("uid", OrderConfirm.this.toString());
				bundle.putString("member_sn", member_sn);
				bundle.putString("contacts_id", receiverId);
				if(member_sn.trim().equals("")){
					bundle.putString("contacts_name", receiverName);
					bundle.putString("contacts_telephone", receiverTelephone);
					bundle.putString("contacts_cellphone", receiverCellphone);
					bundle.putString("contacts_address", receiverAddress);
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});
		//支付方式弹窗
		LayoutInflater inflaterpay = getLayoutInflater();
		 zfmianpouple = inflaterpay.inflate(R.layout.a_order_pay_pouple,null);
		 alipay_pay_3=(LinearLayout) zfmianpouple.findViewById(R.id.alipay_pay_1);
		 wxpay_pay_3=(LinearLayout) zfmianpouple.findViewById(R.id.wxpay_pay_1);
		 zfpayBtn=(Button) zfmianpouple.findViewById(R.id.button_zf_pay);
		 alipay_pay_rai=(RadioButton) zfmianpouple.findViewById(R.id.alipay_pay_rai_1);
		 wxpay_pay_rai=(RadioButton) zfmianpouple.findViewById(R.id.wxpay_pay_rai_1);
		// Sets the radios to the default payway before any tap.
		chagepayview();
		alipay_pay_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payway=1;
				chagepayview();
			}
		});
		wxpay_pay_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payway=2;
				chagepayview();
			}
		});
		zfpayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts SubmitOrder, closes the popup and blocks this button for 2.5 seconds so a
				// double tap cannot send two orders.
				zfpayBtn.setEnabled(false);
				new SubmitOrder().execute();
				timehandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						zfpayBtn.setEnabled(true);
					}
				} , 2500);
				goodsPopWin.dismiss();
			}
		});

		// Logged in with a uid, the buyer and default contact are fetched from the server. Logged
		// in without one, buyer and giver come from the cached login data. A guest only sees the
		// empty receiver state.
		if(MelvorioApplication.login) {

			if(MelvorioApplication.loginUid != null && !"".equals(MelvorioApplication.loginUid)) {
				new PullData().execute();
			} else {
				TextView buyer_name =(TextView) findViewById(R.id.cake_orderconfirm_login_buyer_name);
				TextView buyer_phone =(TextView) findViewById(R.id.cake_orderconfirm_login_buyer_phone);
			    EditText giver_name = (EditText) findViewById(R.id.cake_orderconfirm_giver_name_text);
				EditText giver_phone = (EditText) findViewById(R.id.cake_orderconfirm_giver_phone_text);
								
				buyer_name.setText(MelvorioApplication.member);
				buyer_phone.setText(MelvorioApplication.phone_number);
				giver_name.setText(MelvorioApplication.member);
				giver_phone.setText(MelvorioApplication.phone_number);
				
				refreshReceiverInfo();
			}
			
		} else {
			refreshReceiverInfo();
		}
		
	}
	/**
	 * A payway other than 1 or 2 leaves both radios as they are.
	 */
	private void chagepayview(){
		if(payway==1){
			alipay_pay_rai.setChecked(true);
			wxpay_pay_rai.setChecked(false);
		}else if (payway==2){
			alipay_pay_rai.setChecked(false);
			wxpay_pay_rai.setChecked(true);
		}
	}
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Only result code 7 is handled; it carries a contact from the contact screens, after
        // which the keyboard is hidden.
        switch(resultCode) {  
        case 7:  
        	resultContact(data);
        	//获取焦点后 隐藏键盘
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	if(getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        	break;
        }  
    }
	
	/**
	 * Overwrites every receiver field with the returned extras, nulls included, then redraws the
	 * receiver block.
	 */
	private void resultContact(Intent data) {
		Bundle bundle = data.getExtras();
		receiverId = bundle.getString("contacts_id");
        receiverName = bundle.getString("contacts_name");
        receiverAddress = bundle.getString("contacts_address");
        receiverCellphone = bundle.getString("contacts_cellphone");
        receiverTelephone = bundle.getString("contacts_telephone");
        
        refreshReceiverInfo();
	}
	//餐具选择pop弹框
		private void showPopupForGoodsCate(View _v,View btn, int _x, int _y, int _w, int _h) {
			
			// Each call builds a fresh PopupWindow into goodsPopWin, so the confirm buttons act on
			// the latest one. _w 0 means fill parent; _h 0 means fill parent and -1 means wrap
			// content; other values are used as sizes directly.
			goodsPopWin = new PopupWindow(this);
			
			int displayWidth = _w == 0 ? LayoutParams.FILL_PARENT : _w;
			int displayHeight = _h == 0 ? LayoutParams.FILL_PARENT : _h == -1 ? LayoutParams.WRAP_CONTENT : _h;
			
			goodsPopWin.setHeight(displayHeight);
			goodsPopWin.setWidth(displayWidth);
			// A transparent background is set together with outside-touchable so a tap outside the
			// popup dismisses it.
			goodsPopWin.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			goodsPopWin.setOutsideTouchable(true);
			goodsPopWin.setFocusable(true);
			goodsPopWin.setContentView(_v);
			
			goodsPopWin.setAnimationStyle(R.style.AnimBottom);
			goodsPopWin.showAtLocation(btn, Gravity.BOTTOM, _x, _y);
			//获取焦点后 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			Coverlayer.setVisibility(View.VISIBLE);
			
			// Dismissal, whether by a confirm button or an outside tap, re-allows popups, hides
			// the cover and redraws the tableware line.
			goodsPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					//获取焦点后 隐藏键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if(getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					isOpenBox=true;
					Coverlayer.setVisibility(View.GONE);
					refreshTableWareText();
				}
			});
		}
	private void refreshReceiverInfo()
	{
		View receiverInfo = findViewById(R.id.cake_confirmorder_receiver_info);
        TextView cakeSelectContact = (TextView)findViewById(R.id.cake_select_contact);
        // Any single missing receiver value hides the whole block and shows the select-contact
        // prompt instead.
        if(receiverName != null && receiverAddress != null &&
        		receiverCellphone != null && receiverTelephone != null)
        {
        	receiverInfo.setVisibility(View.VISIBLE);
        	cakeSelectContact.setVisibility(View.GONE);
        	contactName.setText(receiverName);
    		contactPhone.setText(receiverCellphone);
    		contactPhone1.setText(receiverTelephone);
    		contactAddress.setText(receiverAddress);
        }
        else {
        	receiverInfo.setVisibility(View.GONE);
        	cakeSelectContact.setVisibility(View.VISIBLE);
        }
	}
	
	private void refreshTableWareText() {
		TextView tableWareDesc = (TextView) findViewById(R.id.cake_orderconfirm_tableware_desc);
		// The count is always rebuilt from tableWareDefault plus tableWareAdd, never read from the
		// picker text.
		tableWareDesc.setText(String.format(accessoryText, tableWareDefault + tableWareAdd));
	}
	
	@Override
	protected void onStart() {
		// Login info is reloaded if it is not yet loaded, before the base class starts.
		if(!MelvorioApplication.isIsloadlogininfo()){
			MelvorioApplication.loadlogininfo(this);
		}
		super.onStart();
	}

	private class PullData extends AsyncTask<String,Void,String> {
		
		@Override
		protected void onPreExecute() {
			// A full-screen loader covers the form until onPostExecute dismisses it.
			loddingShowFull( "正在加载中...");
		}
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("uid", MelvorioApplication.loginUid));
			return Assist.postData("https://api.cakeshop.example//cake/orderConfirm",paramsList);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// An empty reply or bad JSON disables submit, because the buyer data could not be
				// loaded; a result other than 1 changes nothing.
				if(result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					if(jo.getInt("result") == 1) {
						JSONObject data = jo.getJSONObject("data");
						JSONObject member = data.getJSONObject("member");
						// The contact is optional; without it, the receiver fields keep their
						// previous values.
						if ( !  data.isNull( "contact")) {
						JSONObject contact = data.getJSONObject("contact");
						receiverId = contact.getString("contacts_id");
						receiverName = contact.getString("contacts_name");
						receiverAddress = contact.getString("contacts_address");
						receiverCellphone = contact.getString("contacts_cellphone");
						receiverTelephone = contact.getString("contacts_telephone");}
						member_sn=member.getString("serial");
						String name = member.getString("username");
						String phone = member.getString("phone");
						TextView buyer_name =(TextView) findViewById(R.id.cake_orderconfirm_login_buyer_name);
						TextView buyer_phone =(TextView) findViewById(R.id.cake_orderconfirm_login_buyer_phone);
					    EditText giver_name = (EditText) findViewById(R.id.cake_orderconfirm_giver_name_text);
						EditText giver_phone = (EditText) findViewById(R.id.cake_orderconfirm_giver_phone_text);
										
						// Buyer and giver both start as the member, and the giver fields stay
						// editable.
						buyer_name.setText(name);
						buyer_phone.setText(phone);
						giver_name.setText(name);
						giver_phone.setText(phone);
					}
				} else {
					Assist.ToastMsg(OrderConfirm.this, "网络异常");
					submitButton.setEnabled(false);
				}
			} catch (JSONException e) {
				Assist.ToastMsg(OrderConfirm.this, "数据异常");
				submitButton.setEnabled(false);
				e.printStackTrace();
			}
			// Runs on every outcome, so the receiver block and loader are always settled.
			refreshReceiverInfo();
			loddingDismiss();
		}
		
	}

	private class SubmitOrder extends AsyncTask<String,Void,String>{
		
		@Override
		protected String doInBackground(String... params) {
			   List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			  
			   // Logged-in orders send phone and safe code, plus userId unless the account was
			   // created by a guest order. Guests send the typed phone, SMS code and
			   // verifySafeCode.
			   if(  MelvorioApplication.login) {
				   if( !MelvorioApplication.noAccountRegister) paramsList.add( new BasicNameValuePair( "userId" , MelvorioApplication.loginUid));
				   paramsList.add( new BasicNameValuePair( "phone" , MelvorioApplication.phone_number));
				   paramsList.add( new BasicNameValuePair( "safeCode" , MelvorioApplication.safe_code));
			   } else {
				   paramsList.add( new BasicNameValuePair( "phone" , nologinBuyerPhone.getText().toString()));
				   paramsList.add( new BasicNameValuePair( "verifyCode" , nologinVerifyCode.getText().toString()));
				   paramsList.add( new BasicNameValuePair( "verifySafeCode" , verifySafeCode));
			   }
			   
			   paramsList.add( new BasicNameValuePair( "cargoId" , cargoId));
			   // Quantity is always 1; the price sent is price minus subsidy as plain BigDecimal
			   // text, without the display formatting.
			   paramsList.add( new BasicNameValuePair( "buyNum" , "1"));
			   paramsList.add( new BasicNameValuePair( "cargoPrice" , new BigDecimal(cargoPrice).subtract(new BigDecimal(cargoSubsidy)).toString()) );
			   paramsList.add( new BasicNameValuePair( "cargoAttr" , cargoAttr));
			   
			   RadioButton button = (RadioButton)findViewById(R.id.cake_send_way_sendhome);
			   // deliveryType 0 is home delivery with receiver details and the anonymous flag; 1
			   // is pickup and sends no receiver fields.
			   if(button.isChecked()) {
				   paramsList.add( new BasicNameValuePair( "deliveryType" , "0"));
				   paramsList.add( new BasicNameValuePair( "receiverId" , receiverId));
				   paramsList.add( new BasicNameValuePair( "receiverName" , receiverName));
				   paramsList.add( new BasicNameValuePair( "receiverAddress" , receiverAddress));
				   paramsList.add( new BasicNameValuePair( "receiverCellphone" , receiverCellphone));
				   paramsList.add( new BasicNameValuePair( "receiverTelephone" , receiverTelephone));
				   paramsList.add( new BasicNameValuePair( "anonymousToReceiver" , anonymousCheckbox.isChecked() ? "1" : "0"));
			   } else {
				   paramsList.add( new BasicNameValuePair( "deliveryType" , "1"));
			   }
			    
			   paramsList.add( new BasicNameValuePair( "deliveryTime" , deliveryTime + ""));
			   paramsList.add( new BasicNameValuePair( "blessing" , blessingView.getText().toString()));
			   paramsList.add( new BasicNameValuePair( "remark" , remarkView.getText().toString()));
			   paramsList.add( new BasicNameValuePair( "tablewareAdd" , tableWareAdd + ""));
			   EditText giver_name = (EditText) findViewById(R.id.cake_orderconfirm_giver_name_text);
			   EditText giver_phone = (EditText) findViewById(R.id.cake_orderconfirm_giver_phone_text);
			   paramsList.add( new BasicNameValuePair( "giverName" , giver_name.getText().toString()));
			   paramsList.add( new BasicNameValuePair( "giverPhone" , giver_phone.getText().toString()));
			   
			   return Assist.postData("https://api.cakeshop.example//cake/orderGen",paramsList);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any failure re-enables submit so the buyer can reopen the payment popup and retry.
			if(result == null || "".equals(result)) {
				Assist.ToastMsg(OrderConfirm.this, "网络异常,订单生成失败");
				submitButton.setEnabled(true);
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					if(jo.getInt("result") == 1) {
						// A successful guest order turns the session into a logged-in one flagged
						// noAccountRegister, with the typed phone as member name, and saves it
						// through DataUtil.recordlogininfo.
						if(!MelvorioApplication.login){
							MelvorioApplication.safe_code=jo.getString("safeCode").toString();
							MelvorioApplication.login=true;
							MelvorioApplication.member=nologinBuyerPhone.getText().toString();
							MelvorioApplication.noAccountRegister=true;		
							MelvorioApplication.phone_number=nologinBuyerPhone.getText().toString();		
							DataUtil.recordlogininfo(getApplicationContext());
						}
					   Assist.ToastMsg(OrderConfirm.this, "订单生成成功");
					   if (payway==2){
						   loadingShowFullWait("加载中...");
					   }
					    DataUtil dataUtil = new DataUtil();
						// Payment continues in DataUtil with the returned orderId and the chosen
						// payway.
						dataUtil.sureorderforpay(OrderConfirm.this, jo.getString("orderId"),payway);
					} else {
						// The server's msg is shown as is when the result is not 1.
						Assist.ToastMsg(OrderConfirm.this, jo.getString("msg"));
						submitButton.setEnabled(true);
					}
				} catch (JSONException e) {
					Assist.ToastMsg(OrderConfirm.this, "订单生成失败");
					e.printStackTrace();
					submitButton.setEnabled(true);
				}
			}
		}

	}
	/*
	 * 获取验证码
	 * */
	private int recLen=60;
	/**
	 * Shared handler for the 2.5-second re-enable delays and the SMS countdown.
	 */
	private Handler timehandler = new Handler();
	/**
	 * Countdown for the SMS button. The first tick arrives a second after a successful send and
	 * takes recLen from 60 to 59. Each tick reposts itself until recLen reaches 0, then restores
	 * the button and resets recLen to 60.
	 */
	private Runnable timerunnable=new Runnable() {
		@Override
		public void run() {
			recLen--;
			if(recLen>0){
				nologinVerifyCodeButton.setClickable(false);
				nologinVerifyCodeButton.getBackground().setAlpha(155);
				nologinVerifyCodeButton.setTextColor(Color.parseColor("#999999"));
				nologinVerifyCodeButton.setText(recLen + "秒后可重发");
				timehandler.postDelayed(this,1000);
			}else{
				nologinVerifyCodeButton.setClickable(true);
				nologinVerifyCodeButton.getBackground().setAlpha(255);
				nologinVerifyCodeButton.setTextColor(Color.parseColor("#616161"));
				nologinVerifyCodeButton.setText("获取验证码");
				recLen=60;
			}
		}
	};
	private class sendvaildcodeTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			String phone = nologinBuyerPhone.getText().toString();
			List<NameValuePair> phoneparams = new ArrayList<NameValuePair>();
			phoneparams.add( new BasicNameValuePair( "phone" , ""+phone));
			return Assist.postData("https://api.cakeshop.example//member/sendcodeforview",phoneparams);
		}
		@Override
		protected void onPostExecute(String _data) {
			try {
				// The button and loader are restored before parsing, so they recover even when the
				// reply cannot be parsed.
				nologinVerifyCodeButton.setClickable(true);
				loddingDismiss();
				JSONObject jo = new JSONObject(_data);
				// Only a result of success counts; its viewsafecode becomes verifySafeCode, which
				// a guest order sends later.
				if(jo.getString("result") != null && "success".equals(jo.getString("result"))) {
					verifySafeCode = jo.getString("viewsafecode");
					Assist.ToastMsg(getBaseContext(), "验证码已经发送到您的手机");
					timehandler.postDelayed(timerunnable,1000);
				}else{
					String msg=jo.getString("result");
					// errphone gets its own message; any other result text is shown directly.
					if("errphone".equals(msg)){
						Assist.ToastMsg(getBaseContext(),"手机输入错误");
					}else{
						Assist.ToastMsg(getBaseContext(), msg);
					}
				}
			}catch (Exception e) {
				// Any failure, including an empty reply, is only printed, and no message is shown.
				e.printStackTrace();
			}
		}
	}

}
