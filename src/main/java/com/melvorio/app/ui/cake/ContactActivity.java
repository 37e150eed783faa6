/*
 * Lists the member's saved delivery addresses in a pull-to-refresh list and hands the chosen one
 * back to the caller. SearchContactData posts member_sn, fills contactListData from the response's
 * data array and tells ContactAdapter to redraw. changeContactList rebuilds the same rows from the
 * cached searchResponse when the mode switches. The clickToContact flag picks the mode: in select
 * mode a tap ends the activity with result code 7, and in manage mode a tap opens ContactEdit.
 * Results from ContactEdit put the screen in manage mode and call onRefresh, so the list is
 * fetched again.
 */
package com.melvorio.app.ui.cake;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.adapter.ContactAdapter;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends BaseActivity implements XListView.IXListViewListener{
	
	/**
	 * Extras of the last result from ContactEdit, kept so returnEditReselust can pass them to the
	 * caller on leaving.
	 */
	private Bundle editBundle;
	
	private LinearLayout cake_back;
	
	private TextView cake_detail_text;
	
	private Button clickButton; //添加收货信息
	
	private XListView contactListView; //收货地址列表
	
	private ContactAdapter contactAdapter = null;
	
	/**
	 * Rows shared by reference with ContactAdapter, so clearing or adding here and then calling
	 * notifyDataSetChanged updates the screen; each row gets a changeImages key, "1" in manage
	 * mode and "0" in select mode.
	 */
	private ArrayList<JSONObject> contactListData = new ArrayList<JSONObject>();
	
	/**
	 * Last parsed list response, kept so a mode switch can redraw the rows without another
	 * request.
	 */
	private JSONObject searchResponse; //地址列表
	
	/**
	 * Set as the action of every result intent this activity returns.
	 */
	private String uid; //广播串号
	
	private String member_sn = "";  //当前会员卡号
	
	private String contacts_id = ""; //当前会员地址对应的id
	
	private Handler handler = new Handler();
	
	/**
	 * When true, onPostExecute clears the rows before adding new ones; onRefresh and onLoadMore
	 * both set it, while the first load in init leaves it false on an empty list.
	 */
	private boolean refContact = false; //true = 刷新列表， false = 分页加载更多
	
	private boolean clickToContact = false; //点击后进入列表管理状态
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cake_order_goods_receipt_list);
		init();
	}
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press of the call key leaves manage mode and resets the button label but does not
		// rebuild the rows.
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			 closeAddContact();
			 return true;
	    }	
		return super.onKeyLongPress(keyCode, event);
	}
	
	/**
	 * 初始化数据
	 */
	private void init(){
		//接收上一界面信息
		Bundle bundle = this.getIntent().getExtras();
		// The caller must supply these extras; contacts_id goes to the adapter and is later
		// compared in returnEditReselust.
		uid = bundle.getString("uid");
		member_sn = bundle.getString("member_sn");
		contacts_id = bundle.getString("contacts_id");
		//控件申明
		clickButton = (Button) findViewById(R.id.orderpay_sure);
		//数据加载
		loddingShowIsload("加载中...");
		// The task starts before the adapter and views are assigned, but onPostExecute runs on the
		// main thread only after init returns, so they exist by then.
		new SearchContactData().execute();
		//绑定数据
		contactAdapter = new ContactAdapter(ContactActivity.this,contactListData,contacts_id);
		contactListView = (XListView) findViewById(R.id.contactxlist);
		cake_detail_text = (TextView)findViewById(R.id.cake_detail_text);
		cake_back = (LinearLayout)findViewById(R.id.cake_back);
		
		cake_detail_text.setText("选择收货地址");
		contactListView.setAdapter(contactAdapter);
		contactListView.setXListViewListener(this);
		
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if(clickToContact){
						// Both paths read row position - 1, so a tap at position 3 uses
						// contactListData index 2.
						editContact(position);
					}else{
						returnRelust(position);
					}
				} catch (JSONException e) {
					System.out.println(e);
					e.printStackTrace();
				}
			}
		});
		
		clickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first press only switches to manage mode; later presses open ContactEdit
				// with an empty contacts_id, which ContactEdit treats as a new address.
				if(! clickToContact){
					clickToContact = true;
					clickButton.setText("添加收货信息");
					changeContactList();
				}else{
					Intent intent = new Intent();
					intent.putExtra("contacts_id","");
					intent.setClass(ContactActivity.this, ContactEdit.class);
					Bundle bundle = new Bundle();
					bundle.putString("member_sn", member_sn);
					bundle.putString("contacts_id", "");
					intent.putExtras(bundle);
					startActivityForResult(intent, 2);
				}
			}
		});
		cake_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In manage mode, back returns to select mode instead of closing; in select mode
				// it may forward the edited address before finishing.
				if(! clickToContact){
					returnEditReselust();
					ContactActivity.this.finish();
				}else{
					clickToContact = false; 
					changeContactList();
				}
			}
		});
	}
	
	
	private void editContact(int position) throws JSONException {
		Intent intent = new Intent();
		intent.setClass(this, ContactEdit.class);
		Bundle bundle = new Bundle();
		bundle.putString("uid", this.toString());
		bundle.putString("contacts_id", this.contactListData.get(position - 1).getString("contacts_id"));
		bundle.putString("member_sn", this.contactListData.get(position - 1).getString("member_sn"));
		bundle.putString("contacts_name", this.contactListData.get(position - 1).getString("contacts_name"));
		bundle.putString("contacts_cellphone", this.contactListData.get(position - 1).getString("contacts_cellphone"));
		bundle.putString("contacts_telephone", this.contactListData.get(position - 1).getString("contacts_telephone"));
		bundle.putString("contacts_ifdefault", this.contactListData.get(position - 1).getString("contacts_ifdefault"));
		bundle.putString("contacts_ifcurrent", this.contactListData.get(position - 1).getString("contacts_ifcurrent"));
		bundle.putString("contacts_address", this.contactListData.get(position - 1).getString("contacts_address"));
		intent.putExtras(bundle);
		// onActivityResult ignores request codes such as 88 and 2 and acts only on result codes.
		startActivityForResult(intent, 88);
	}
	
	private void changeContactList(){
		contactListData.clear();
		if(searchResponse != null){
        	try {
        		// The array is parsed again from its string form, so each rebuild works on fresh
        		// objects and the changeImages flag reflects only the current mode.
        		JSONArray data = new JSONArray(searchResponse.getString("data"));
				for (int i = 0; i < data.length(); i++) {
					contactListData.add(data.getJSONObject(i).put("changeImages", clickToContact ? "1":"0"));
				}
				// Labels change only if the whole array parsed; a failure leaves them unchanged
				// and the rows partly filled.
				clickButton.setText(clickToContact ? "添加收货地址" : "管理收货地址");
				cake_detail_text.setText(clickToContact ? "管理收货地址" : "选择收货地址");
			} catch (Exception e) {
			}
        	contactAdapter.notifyDataSetChanged();
        	// Paging is on only with 30 or more rows, e.g. 29 rows disable pull-to-load.
        	if(contactListData.size() < 30){
        		contactListView.setPullLoadEnable(false);
        	}else{
        		contactListView.setPullLoadEnable(true);
        	}
		}
	}
	
	private void closeAddContact(){
		clickToContact = false;
		clickButton.setText("管理收货信息");
	}
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 4 (save or delete in ContactEdit) and code 1 both switch to manage mode and
		// reload; other codes, such as 7, trigger no reload.
		if(data != null){
			editBundle = data.getExtras();
		}
		 switch (resultCode) {
             case ContactEdit.RESULT_CODE:  
            	 clickToContact = true;
            	 onRefresh();
            	 break; 
            case 1:  
            	clickToContact = true;
            	onRefresh();
   				break;	
		  }  
	}
	/**
	 * 编辑界面返回信息
	 */
	private void returnEditReselust(){
		// Forwards only when the edited id is non-empty and equals the id the caller passed in,
		// e.g. "12" and "12" give result 7 with the edited fields; otherwise no result is set
		// here.
		if(editBundle != null && ! editBundle.getString("contacts_id").trim().equals("")){
			if(editBundle.getString("contacts_id").trim().equals(this.contacts_id)){
				Intent intent = new Intent();
				intent.putExtras(editBundle);
				this.setResult(7, intent.setAction(uid));
			}
		}
	}
	/**
	 * 返回客户端 在已有地址中选择人员
	 * @param position
	 * @throws JSONException 
	 */
	private void returnRelust(int position) throws JSONException {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Returns the chosen row's fields with result code 7 and uid as the action, then finishes.
		bundle.putString("contacts_id", this.contactListData.get(position - 1).getString("contacts_id"));
		bundle.putString("contacts_name", this.contactListData.get(position - 1).getString("contacts_name"));
		bundle.putString("contacts_cellphone", this.contactListData.get(position - 1).getString("contacts_cellphone"));
		bundle.putString("contacts_telephone", this.contactListData.get(position - 1).getString("contacts_telephone"));
		bundle.putString("contacts_address", this.contactListData.get(position - 1).getString("contacts_address"));
		intent.putExtras(bundle);
		this.setResult(7, intent.setAction(uid));
        ContactActivity.this.finish();
	}
    /**
     * 停止加载
     */
    private void onStopLoad() {
    	contactListView.stopRefresh();
    	contactListView.stopLoadMore();
    }
    /**
     * 是否点击返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In manage mode, back returns to select mode; returning without calling super keeps the
        // activity open.
        if (keyCode == KeyEvent.KEYCODE_BACK && clickToContact) {
        	clickToContact = false;
        	clickButton.setText("管理收货信息");
        	changeContactList();
        	return false;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onRefresh() {
		// No loading dialog in manage mode, so reloads after ContactEdit results run without one.
		if(!clickToContact){
			loddingShowIsload("刷新中...");
		}
		refContact = true;
		new SearchContactData().execute();
	}
	@Override
	public void onLoadMore() {
		// The request carries no page parameter, so loading more fetches the whole list again and
		// replaces the rows.
		refContact = true;
		loddingShowIsload("加载中...");
		new SearchContactData().execute();
	}
	private class SearchContactData extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("member_sn", member_sn));
			return Assist.postData("https://api.app.example//contact/list", nameValuePairs);
		}
		@SuppressWarnings("finally")
		@Override
		protected void onPostExecute(String response) {
			// The dialog is dismissed first; a null or empty response leaves the rows and refresh
			// indicators as they were.
			loddingDismiss();
			//结果处理
			if(response != null && !response.equals("")){
				//上下刷新控制
				if(refContact){
					contactListData.clear();
				}
				//分析JSON信息
				try {
					searchResponse = new JSONObject(response);
					JSONArray data = new JSONArray(searchResponse.getString("data"));
					for (int i = 0; i < data.length(); i++) {
						contactListData.add(data.getJSONObject(i).put("changeImages", clickToContact ? "1":"0"));
					}
					
				} catch (Exception e) {
				}finally{
					//是否显示加载数据
		        	int listDateSize = contactListData.size();
		        	// Same 30-row paging threshold as changeContactList; it also runs when parsing
		        	// failed, using whatever rows were added.
		        	if(listDateSize < 30){
		        		contactListView.setPullLoadEnable(false);
		        	}
		        	else{
		        		contactListView.setPullLoadEnable(true);
		        	}
		        	contactListView.setSelection(0);
		        	//刷新BaseAdapter
			        	contactAdapter.notifyDataSetChanged();
			        	// The refresh and load-more indicators stop 300 ms after the list is
			        	// redrawn.
			        	handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								onStopLoad();
							}
						}, 300);
				}
	        	//刷新后更新时间
	        	String date = Assist.formatDateTime(System.currentTimeMillis());
	        	contactListView.setRefreshTime(date);      
			}
		}
	}
}
