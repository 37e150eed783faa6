/*
 * Shows a paged list of merchants and opens a merchant's screen when a row is tapped. Every loaded
 * merchant is kept as a JSONObject in one list that backs the adapter. searchMerchantData posts
 * the current page and size, then either replaces that list or appends to it. Pull-to-refresh
 * resets page to 1 and replaces the list. Load-more advances page and appends, and a failed
 * load-more steps page back so the same page is asked for again.
 */
package com.melvorio.app.ui.waimai;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WmerchantList extends BaseActivity implements XListView.IXListViewListener{
	/**
	 * Read by the adapter, the click handler and the loader, but only cleared or filled in
	 * onPostExecute on the UI thread, so the adapter never sees it half-filled.
	 */
	private ArrayList<JSONObject> merachantJsonList = new ArrayList<JSONObject>();
	private BaseAdapter merchantAdater;
	private XListView merchantView;
	private String om_id;
	private Handler handler = new Handler();
	/**
	 * Read on the background thread when the request is built, so it must be set before execute()
	 * is called, as onRefresh and onLoadMore do.
	 */
	private int page = 1 ; //当前页
	/**
	 * Also decides when load-more is turned off: a response with fewer than this many merchants is
	 * taken as the last page.
	 */
	private int size = 5 ; //每页条数
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waimai_merchant_list);
        init();
    }
    
    private void init(){
    	merchantView = (XListView)findViewById(R.id.waimai_seller_xlist);
    	merchantView.setXListViewListener(this);
    	//adater
    	createMerchantAdater();
    	merchantView.setAdapter(merchantAdater);
    	// The no-argument task marks the first load: it shows the loading dialog and replaces the
    	// list.
    	new searchMerchantData().execute();
     	//事件
    	merchantView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the list header occupies position 0
				JSONObject merachant = merachantJsonList.get(position-1);
				try {
					Intent intent=new Intent();  
					intent.setClass(WmerchantList.this, MerchantSellerList.class);     
           			Bundle bundle = new Bundle();  
           			// getString throws JSONException for a missing key; the catch below then skips
           			// opening the screen.
           			bundle.putString("om_id", merachant.getString("om_id"));
           			bundle.putString("om_viewname", merachant.getString("om_viewname"));
           			intent.putExtras(bundle);
           			startActivityForResult(intent, 88);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
    	//事件
    	findViewById(R.id.waimai_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    private void createMerchantAdater(){
		merchantAdater = new BaseAdapter() {
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return merachantJsonList.get(position);
			}
			
			@Override
			public int getCount() {
				return merachantJsonList.size();
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: the layout is inflated only when there is no convertView, and
				// each field is set again below for the new position.
				if(convertView == null) convertView = getLayoutInflater().inflate(R.layout.waimei_merchant_item, null);
				TextView sellerNameView = (TextView) convertView.findViewById(R.id.seller_name);
				TextView sellerContent = (TextView) convertView.findViewById(R.id.seller_content);
				ImageView imageView = (ImageView)convertView.findViewById(R.id.seller_image);
				TextView sellerDistance = (TextView)convertView.findViewById(R.id.seller_distance);
				TextView sellerStatuc = (TextView) convertView.findViewById(R.id.seller_stutic);
				try{
					JSONObject merchant = merachantJsonList.get(position);
					sellerNameView.setText(merchant.getString("om_viewname"));
					// A blank or whitespace-only category shows a placeholder text instead.
					if(merchant.getString("m_category")!=null&&!merchant.getString("m_category").trim().equals(""))
						sellerContent.setText(merchant.getString("m_category"));
					else
						sellerContent.setText("暂无分类");
					// With merchantmenu_num "12" and month_sell_num "30" the text is the count
					// with a suffix and full-width space, then the sold label with 30; a "0" in
					// either field leaves that part out, so two zeros give an empty string.
					String numText = merchant.getString("merchantmenu_num").equals("0")?"":(merchant.getString("merchantmenu_num")+"款　");
					numText = numText + (merchant.getString("month_sell_num").equals("0")?"":"已售"+merchant.getString("month_sell_num"));
					sellerDistance.setText(numText);
					Assist.loadImage(imageView, merchant.getString("om_logo_url"));
					// Only m_is_open equal to "1" clears the status text; any other value shows
					// the closed label.
					sellerStatuc.setText(merchant.getString("m_is_open").equals("1")?"":"休息中");
				}catch(Exception e){
				}
				return convertView;
			}
		};
    }

	@Override
	public void onRefresh() {
		// Reset before execute because doInBackground reads page.
		page = 1 ;
		new searchMerchantData(true).execute();
	}

    private void onStopLoad(){
    	merchantView.stopRefresh();
    	merchantView.stopLoadMore();
    }
    

	@Override
	public void onLoadMore() {
		// Advanced before the request; onPostExecute steps it back on failure so the next
		// load-more asks for the same page.
		page = page + 1 ;
		new searchMerchantData(false).execute();
	}
    
    private class searchMerchantData extends AsyncTask<String, Void, String> {
    	private boolean isInit;
    	private boolean isRefresh;
    	public searchMerchantData(){
    		this(true,true);
    	}
    	public searchMerchantData(boolean isRefresh){
    		this(false,isRefresh);
    	}
    	/**
    	 * isInit is true only through the no-argument constructor used for the first load;
    	 * isRefresh chooses clearing over appending.
    	 */
    	private searchMerchantData(boolean isInit,boolean isRefresh){
    		this.isInit = isInit;
    		this.isRefresh = isRefresh;
    	}
		@Override
		protected void onPreExecute() {
			if(isInit) loddingShow("正在加载中...");
		}
		
		@Override
		protected String doInBackground(String... params) {
 			List<NameValuePair> contactParams = new ArrayList<NameValuePair>();				
 			contactParams.add(new BasicNameValuePair("page", Integer.toString(page)));	
 			contactParams.add(new BasicNameValuePair("size", size+""));	
			return Assist.postData("https://api.app.market.example//waimai/list",
 					contactParams);
		}

		@Override
		protected void onPostExecute(String _data) {
			if (null != _data && !_data.equals("")) {
				try {
					// Cleared only once a non-empty response arrives, so a null or empty response
					// keeps the old rows; a response that then fails to parse has already cleared
					// them, and the catch redraws the empty list.
					if(isRefresh)merachantJsonList.clear();
					JSONArray  merchantArray = new JSONObject(_data).getJSONArray("MerchantList");
					// With size 5, a page of 3 merchants disables load-more, while a full page of
					// 5 keeps it on; if no more exist, the next request returns fewer and disables
					// it then.
					if(merchantArray.length()<size){
						merchantView.setPullLoadEnable(false);
					}else{
						merchantView.setPullLoadEnable(true);
					}
					for(int i=0;i<merchantArray.length();i++){
						merachantJsonList.add(merchantArray.getJSONObject(i));
					}
					merchantAdater.notifyDataSetChanged();
					// On success the indicators stop 100 ms after the adapter is notified; the
					// failure paths stop them at once.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							onStopLoad();
						}
					}, 100);
				} catch (JSONException e) {
					e.printStackTrace();
					merchantAdater.notifyDataSetChanged();
					onStopLoad();
					// Only load-more undoes its page step; a refresh has already set page to 1.
					if(!isRefresh) page = page - 1;
				} 
			} else {
				onStopLoad();
				if(!isRefresh) page = page - 1;
			}
			// Dismissed on every path, success or failure, but only for the first load, which is
			// the one that showed the dialog.
			if(isInit) loddingDismiss();
		}
	}
}
