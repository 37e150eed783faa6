/*
 * Form for creating, editing or deleting one delivery address, opened from ContactActivity. init
 * reads the extras, binds the views, fills them according to the mode and wires the listeners. A
 * non-empty contacts_id means edit, an empty id with a member means create, and an empty member_sn
 * gives a signed-out form whose save returns the fields locally with result code 7. Signed-in
 * saves go through saveContact and deletions through deleteContact; both finish with RESULT_CODE,
 * which makes ContactActivity reload its list. checkSaveValues must pass before any save.
 */
package com.melvorio.app.ui.cake;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.AlertDialogs;
import com.melvorio.app.Assist;
import com.melvorio.app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ContactEdit extends BaseActivity {
	
	private Button savesbutton,editButton;  //保存信息，无地址时加载相应的信息
	private ImageView del_button;
	
	private Bundle bundle;         //从上一界面传过来的值
	private String uid;            //设置广播串
	private String contacts_id;    //地址对应的id
	private String member_sn;      //会员id
	private String contacts_name;//用户名称 
	private String contacts_cellphone;//手机号
	private String contacts_telephone;//电话号
	private String contacts_ifcurrent;//当前
	private String contacts_ifdefault;//默认地址
	private String contacts_address;//地址信息
	
	private RelativeLayout addressimgview;
	private RelativeLayout relaifdefaluet;
	
	private TextView nametextView;
	private TextView cellphoneView; //手机号
	private TextView telephoneView; //电话
	private TextView addresstView; //当前地址

	private CheckBox ifcurrentView; //是否为当前地址
	private CheckBox ifdefaultView; //是否为 默认地址
	private LinearLayout newcontactlayout;

	private RelativeLayout editcontactlayout;//编辑状态
	
	private boolean  isCheck = true; //checkbox 是否选中
	private boolean isCheck_defa = true;

	private LinearLayout cake_back;
	private TextView cake_detail_text;
	
	/**
	 * Result code for a successful save or delete; ContactActivity switches on it to reload the
	 * list.
	 */
	public static final int RESULT_CODE = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cake_order_goods_receipt_null);
		init();
	}
	
	private void init(){
		//接收上一界面信息
		bundle = this.getIntent().getExtras();
		uid = bundle.getString("uid");
		member_sn = bundle.getString("member_sn");
		// With no member the id is forced empty, so a signed-out form is never treated as an edit.
		contacts_id = member_sn.trim().equals("") ? "" : bundle.getString("contacts_id");
		//控件
		viewEvent();
		//set值
		setValues();
		//绑定事件
		event();
	}
	/**
	 * 控件申明
	 */
	private void viewEvent(){
		savesbutton = (Button)findViewById(R.id.savesbutton);
		editButton = (Button)findViewById(R.id.t_button);
		del_button = (ImageView) findViewById(R.id.del_button);
		
		nametextView = (TextView)findViewById(R.id.contact_name);
		cellphoneView = (TextView)findViewById(R.id.call_phome);
		telephoneView = (TextView)findViewById(R.id.call_phome1);
		addresstView = (TextView)findViewById(R.id.addresstext);
		ifdefaultView = (CheckBox)findViewById(R.id.ifdefaultbox);
		ifcurrentView = (CheckBox)findViewById(R.id.addresscheckbox);
		addressimgview = (RelativeLayout)findViewById(R.id.addressimgview);
		relaifdefaluet = (RelativeLayout)findViewById(R.id.relaifdefaluet);
		editcontactlayout = (RelativeLayout)findViewById(R.id.editcontactlayout);
		newcontactlayout = (LinearLayout)findViewById(R.id.newcontactlayout);
		cake_detail_text = (TextView)findViewById(R.id.cake_detail_text);
		cake_back = (LinearLayout)findViewById(R.id.cake_back);
	}
	/**
	 * set值
	 */
	private void setValues(){
		//新建跟编辑
		if(!contacts_id.trim().equals("")){
			// Edit mode fills the fields from the extras and hides the new-address layout.
			setViewValues();
			//编辑状态
			newcontactlayout.setVisibility(View.GONE);
			//设置默认
			contacts_ifdefault = bundle.getString("contacts_ifdefault");
			// Only the exact string "1" checks the default box.
			if(contacts_ifdefault.equals("1")){
				ifdefaultView.setChecked(true);
			}else{
				ifdefaultView.setChecked(false);
			}
		}else{
			//未登录
			if(member_sn.trim().equals("")){
				// Signed-out mode hides the edit layout and the default row but still fills the
				// fields from whatever extras were passed.
				editcontactlayout.setVisibility(View.GONE);
				findViewById(R.id.relaifdefaluet).setVisibility(View.GONE);
				setViewValues();
			}else{
				cake_detail_text.setText("新建收货地址");
				editcontactlayout.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * set控件值
	 */
	private void setViewValues(){
		// The title reads as editing in both edit and signed-out modes; the create branch sets its
		// own title.
		cake_detail_text.setText("编辑收货地址");
		contacts_name = bundle.getString("contacts_name");  
		contacts_cellphone = bundle.getString("contacts_cellphone");
		contacts_telephone = bundle.getString("contacts_telephone");
		contacts_ifcurrent = bundle.getString("contacts_ifcurrent");
		contacts_address = bundle.getString("contacts_address");
		
		nametextView.setText(contacts_name);
		cellphoneView.setText(contacts_cellphone);
		addresstView.setText(contacts_address);
		telephoneView.setText(contacts_cellphone);
		telephoneView.setText(contacts_telephone);
		// The current-address box always starts unchecked, whatever contacts_ifcurrent holds.
		ifcurrentView.setChecked(false);
	}
	/**
	 * 事件
	 */
	private void event(){
		savesbutton.setOnClickListener(new View.OnClickListener() {
			@Override  //新增地址
			public void onClick(View v) {
				if(checkSaveValues()){
					// Signed out: hide the keyboard and return the typed fields with code 7, with
					// no network request.
					if(member_sn.trim().equals("")){  //未登录
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
                        if(getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						returnRelust(7);
					}else{
						loddingShowIsload("保存中...");
						new saveContact().execute();
					}
				}
			}
		});
		
		editButton.setOnClickListener(new View.OnClickListener() { //编辑
			@Override
			public void onClick(View v) {
				if(checkSaveValues()){
					loddingShowIsload("保存中...");
					new saveContact().execute();
				}
			}
		});
		
		cake_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactEdit.this.finish();
			}
		});
		/**删除**/
		del_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only asks for confirmation; the delete request itself is started by showtMessge.
				AlertDialogs.alertDialog(ContactEdit.this, "确定删除吗？", "取消", "删除","no","resh");
			}
		});
		/**设置是否为当前地址false**/
		addressimgview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the row toggles the box by hand. Checking it puts placeholder text into
				// the address field and unchecking clears it, so that text is what gets saved or
				// returned.
				if(ifcurrentView.isChecked()){
					isCheck = false;
					ifcurrentView.setChecked(false);
					addresstView.setText("");
				}else{
					isCheck = true;
					ifcurrentView.setChecked(true);
					addresstView.setText("请帮我问对方地址");
				}
			}
		});
		/**当前地址true**/
		ifcurrentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box has already toggled itself when this runs, so only the address text is
				// synced to its new state.
				if(ifcurrentView.isChecked()){
					isCheck = true;
					addresstView.setText("请帮我问对方地址");
				}else{
					isCheck = false;
					addresstView.setText("");
				}
			}
		});
		// Toggles the default box; saveContact sends "1" or "0" from its checked state.
		relaifdefaluet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ifdefaultView.isChecked()){
					isCheck_defa = false;
					ifdefaultView.setChecked(false);
				}else{
					isCheck_defa = true;
					ifdefaultView.setChecked(true);
				}
			}
		});
	}
	/**
	 * 返回值
	 * @param resultCode
	 */
	private void returnRelust(int resultCode){
		// Reads the current view text rather than the original extras, so the caller gets the
		// edited values; contacts_id stays the original id, which is empty for a new address.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("contacts_id", contacts_id);
		bundle.putString("contacts_name", nametextView.getText().toString());
		bundle.putString("contacts_cellphone", cellphoneView.getText().toString());
		bundle.putString("contacts_telephone", telephoneView.getText().toString());
		bundle.putString("contacts_address", addresstView.getText().toString());
		intent.putExtras(bundle);
		this.setResult(resultCode, intent.setAction(uid));
		ContactEdit.this.finish();
	}
	/**
	 * 检测控件是否填写正确
     * @return 正确返回 true 
     */
	private boolean checkSaveValues(){
		boolean isTrue = true;
		// The name is checked before the cellphone; only the first failure is shown and focused.
		if("".equals(nametextView.getText().toString().trim())){
			Assist.ToastMsg(getBaseContext(), "请填写收货人");
			nametextView.requestFocus();
			isTrue = false;
		}
		else if("".equals(cellphoneView.getText().toString().trim()) || ! isMobile(cellphoneView.getText().toString())){
			Assist.ToastMsg(getBaseContext(), "请正确填写手机号码");
			cellphoneView.requestFocus();
			isTrue = false;
		}
		return isTrue;
	}
	/**
     * 验证手机号码是否有效或合法
     * @param phone 
     * @return true 合法  false 不合法
     */
    public static boolean isMobile(String phone){
    	// Accepts exactly 11 digits with a leading 1 and a second digit from 3 to 9, e.g.
    	// "13912345678" passes, while "12912345678" and any 10-digit string fail.
    	Pattern p=Pattern.compile("^[1][3-9][0-9]{9}$"); 
    	Matcher m=p.matcher(phone); 
    	return m.matches();
    }
    
	/**
	 * 删除
	 */
	public void showtMessge(){
		loddingShowIsload("删除中...");
		new deleteContact().execute();
	}
	/**
     * 删除联系人
     */
    private class deleteContact extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("member_sn", member_sn));
			// Deletes by the id given at start; the form is never in edit mode with an empty id
			// unless no member is set.
			nameValuePairs.add(new BasicNameValuePair("id", contacts_id));
			return Assist.postData("https://api.app.example//contact/delete", nameValuePairs);
		}
		@Override
		protected void onPostExecute(String response) {
			loddingDismiss();
			//结果处理
			try {
				// Any parse failure, including a null response, is swallowed, leaving the form
				// open with no message.
				JSONObject searchResponse = new JSONObject(response);
				if("1".equals(searchResponse.getString("result"))){
					Assist.ToastMsg(getBaseContext(), "删除成功");
					Intent intent = new Intent();
					// The result carries only the action and no extras; ContactActivity still
					// reloads because of the code.
					ContactEdit.this.setResult(ContactEdit.RESULT_CODE, intent.setAction(uid));
					ContactEdit.this.finish();
				}else{
					Assist.ToastMsg(getBaseContext(), "删除失败");
				}
			} catch (Exception e) {
			}
		}
	}
    /**
     * 保存联系人
     */
    private class saveContact extends AsyncTask<String, Void, String>{
    	private JSONObject saveResponse;
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("member_sn", member_sn));
			// The request for a new and an edited address differs only in this id, which is empty
			// for a new address.
			nameValuePairs.add(new BasicNameValuePair("id", contacts_id));
			nameValuePairs.add(new BasicNameValuePair("address", addresstView.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("name", nametextView.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("cellphone", cellphoneView.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("telephone", telephoneView.getText().toString()));
			// The default flag comes from the checkbox, so an unchanged edit resends the value
			// loaded from contacts_ifdefault.
			nameValuePairs.add(new BasicNameValuePair("ifdefault",ifdefaultView.isChecked() ? "1" : "0"));
			return Assist.postData("https://api.app.example//contact/update", nameValuePairs);
		}
		@Override
		protected void onPostExecute(String response) {
			loddingDismiss();
			//结果处理
			try {
				JSONObject searchResponse = new JSONObject(response);
				if("1".equals(searchResponse.getString("result"))){
					Assist.ToastMsg(getBaseContext(), "保存成功");
					// Returns the saved fields with code 4; ContactActivity keeps them and may
					// pass them on to its own caller with result 7.
					returnRelust(ContactEdit.RESULT_CODE);
				}else{
					Assist.ToastMsg(getBaseContext(), "保存失败");
				}
			} catch (Exception e) {
			}
		}
	}
}
