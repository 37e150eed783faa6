/*
 * Shows the summary after a takeaway order is paid. The order id from the launching Intent is
 * posted to the success endpoint, and the reply's total price and item rows fill the screen. The
 * adapter is attached empty in init and refreshed once the background request has appended the
 * rows. A button opens SearchOrderList.
 */
package com.melvorio.app.ui.waimai;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WmPaySuccess extends BaseActivity {
	
	private String orderId;
	
	private BaseAdapter wmAdatper;
	
	/**
	 * Row objects from the reply's data array, appended on each successful load.
	 */
	private ArrayList<JSONObject> searchList = new ArrayList<JSONObject>();
	
	private String price = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init() {
		setContentView(R.layout.waimai_pay_success);
		orderId=this.getIntent().getStringExtra("orderId");
		ListView listView=(ListView)findViewById(R.id.waimai_pay_success_listview);
		createAdatper();
		listView.setAdapter(wmAdatper);
		
		new SearchData().execute();
		
		Button orderlist = (Button)findViewById(R.id.waimai_read_order_button);
		orderlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(WmPaySuccess.this,SearchOrderList.class);
				startActivity(intent);
			}
		});		
	}
	
	private void createAdatper() {
		// Each row shows the title, "X" plus the quantity and "￥" plus the price, all read as
		// strings; a missing key stops filling that row at that field.
		wmAdatper=new BaseAdapter(){
			@Override
			public Object getItem(int position) {
				return searchList.get(position);
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public int getCount() {
				return searchList.size();
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null){
					convertView=getLayoutInflater().inflate(R.layout.waimai_pay_success_item,null);
				}			
				JSONObject jo = searchList.get(position);
				
				TextView name = (TextView)convertView.findViewById(R.id.maiwai_pay_item_name);
				TextView num = (TextView)convertView.findViewById(R.id.maiwai_pay_item_num);
				TextView price = (TextView)convertView.findViewById(R.id.maiwai_pay_item__price);
				try {
					name.setText(jo.getString("wmo_cargo_title"));
					num.setText("X"+jo.getString("wmo_order_num"));
					price.setText("￥"+jo.getString("wmo_cargo_price"));
				} catch (JSONException e) {
					e.printStackTrace();
				}				
				return convertView;
			}	
		};
	}
	
	private class SearchData extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			loddingShowFull("正在加载中...");
		};
		
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("order_id", orderId));
			result = Assist.postData("https://api.app.market.example//waimai/success", paramsList);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				// Both "data" and "price" are JSON text inside the reply and are parsed a second
				// time. The total is set before the rows, so a failure while reading rows can
				// leave the total shown with a partial list. The loading view is dismissed either
				// way.
				JSONObject _no = new JSONObject(result);
				JSONArray ja = new JSONArray(_no.getString("data"));
				
				JSONObject js = new JSONObject(_no.getString("price"));
				price = js.getString("order_price");
				TextView pricetxView = (TextView)findViewById(R.id.waimai_seller_success_price);
				pricetxView.setText("￥"+price);
				
				for (int i = 0; i < ja.length(); i++) {
					searchList.add((JSONObject)ja.get(i));
				}
				wmAdatper.notifyDataSetChanged();
				
			} catch(Exception e ){
				System.out.println(e);
			}
			loddingDismiss();
		}
	}
}
