/*
 * Shows the detail screen for one courier, chosen by the "id" extra on the launching Intent.
 * PullExpressDetailData fetches the record in the background and passes the reply to setUI on the
 * UI thread. setUI fills the header text, builds an outlet list with dial and map buttons, and
 * builds a charges table. onCreate attaches the list's header and footer before setUI sets the
 * adapter. Each map button turns every outlet into a Position and hands the list, plus the tapped
 * index, to PositionActivity.
 */
package com.melvorio.app.ui.express;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.amap.PositionActivity;
import com.melvorio.app.Assist;
import com.melvorio.app.mode.Position;
import com.melvorio.app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressDetail extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e_express_detail);
		// The back area only closes this screen; nothing is returned to the caller.
		LinearLayout back = (LinearLayout) findViewById(R.id.e_detail_back);
		back.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 finish();
	         }
	     });
		
		ListView outletsListView = (ListView) findViewById(R.id.e_outlet_listview);
		outletsListView.setDivider(null);
		LayoutInflater lif = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = lif.inflate(R.layout.e_express_detail_header, null);
		// The header and footer go on here, before setUI calls setAdapter, because older Android
		// versions reject addHeaderView after an adapter is set. Passing false makes them
		// unselectable, so taps on them start nothing.
		outletsListView.addHeaderView(headerView, null, false);
		View footerView = lif.inflate(R.layout.e_express_detail_footer, null);
		outletsListView.addFooterView(footerView, null, false);
		
		// Precondition: the Intent carries a String "id" extra, as expressList supplies from an
		// entry's "e_id".
		Bundle extrasBundle = getIntent().getExtras();  
        String id = extrasBundle.getString("id");
		new PullExpressDetailData().execute(id);
	}
	
	/**
     * 加载PullExpressDetailData数据
     */
    
    private class PullExpressDetailData extends AsyncTask<String, Void, String> {
    	
    	@Override
        protected void onPreExecute() {
    		// This loading indicator stays up until onPostExecute has run setUI, so it covers both
    		// the fetch and the building of the views.
    		loddingShowIsbotton("正在加载中...");
        }
 
        @Override
        protected String doInBackground(String... params) {
        	String id = params[0];
            // The id is appended to the path as it is, with no encoding, and the call sends no
            // parameters.
            return Assist.postData("https://api.shop-app.example//express/detail/" +id, null);
        }
 
        @Override
        protected void onPostExecute(String data) {
            
        	// onPostExecute runs on the UI thread, which is why setUI can touch views here and not
        	// in doInBackground.
        	setUI(data);
        	loddingDismiss();
        }
    }
    
    /**
     * Every lookup uses getString or getJSONObject, which throw JSONException when a key is
     * missing. The catch below then ends the method, so views filled before the missing key keep
     * their new values and later sections stay as the layout left them.
     */
    private void setUI(String data){
    	try {
			JSONObject detail = new JSONObject(data);
			String result = detail.getString("result");
			if("success".equals(result)){
				ImageView avatar = (ImageView) findViewById(R.id.e_detail_avatar);
				TextView headName = (TextView) findViewById(R.id.e_headname);
				TextView name = (TextView) findViewById(R.id.e_name);
				TextView intro = (TextView) findViewById(R.id.e_intro);
				TextView business_hour = (TextView) findViewById(R.id.e_business_hour);
				TextView business_scope = (TextView) findViewById(R.id.e_business_scope);
				
				JSONObject detailData = detail.getJSONObject("data");
				Assist.loadImage(avatar, detailData.getString("avatar_url"));
				headName.setText(detailData.getString("name"));
				// The same name fills both the header title and the body name field.
				name.setText(detailData.getString("name"));
				intro.setText(detailData.getString("scope_desc_short"));
				business_hour.setText("营业时间：" + detailData.getString("business_hours"));
				business_scope.setText(detailData.getString("scope_desc"));
				
				ListView outletsListView = (ListView) findViewById(R.id.e_outlet_listview);
				outletsListView.setDivider(null);
				// Each outlet is copied into a map with six string keys. If one outlet lacks any
				// key, the throw stops the whole method, including the charges table.
				JSONArray outletsData = detailData.getJSONArray("outlets");
				final List<Map<String,String>> outletsList = new ArrayList<Map<String,String>>();
				int size = outletsData.length();
				for(int i = 0; i < outletsData.length(); i++){
					JSONObject o = outletsData.getJSONObject(i);
					Map<String, String> m = new HashMap<String, String>();
					m.put("name_short", o.getString("name_short"));
					m.put("name", o.getString("name"));
					m.put("phone", o.getString("phone"));
					m.put("address", o.getString("address"));
					m.put("longitude", o.getString("longitude"));
					m.put("latitude", o.getString("latitude"));
					outletsList.add(m);
				}
				
				// With zero outlets no adapter is set, so the list shows only its header and
				// footer.
				if (size >= 1) {
					outletsListView.setAdapter(new BaseAdapter() {
						
						@Override
						public View getView(final int position, View convertView, ViewGroup parent) {
								// The row layout depends on the total count, not on the row. Three
								// outlets give three rows of e_express_detail_outlet_item; exactly
								// one outlet gives one row of e_express_detail_outlet_item_single.
								if (outletsList.size() > 1) {
									LayoutInflater inflater = LayoutInflater.from(ExpressDetail.this);
									// A new row is inflated on every call, and the recycled
									// convertView is not reused.
									convertView = inflater.inflate(R.layout.e_express_detail_outlet_item, null);
									TextView phone = (TextView) convertView.findViewById(R.id.outlet_item_phone);
									ImageButton phone_button = (ImageButton) convertView.findViewById(R.id.outlet_item_phone_button);
									TextView address = (TextView) convertView.findViewById(R.id.outlet_item_address);
									ImageButton address_button = (ImageButton) convertView.findViewById(R.id.outlet_item_address_button);
									// The position here is the adapter's own index, because
									// ListView shifts positions past the header view. So
									// outletsList.get(position) matches the tapped row.
									final Map<String, String> outlet = outletsList.get(position);
									phone.setText(outlet.get("phone"));
									address.setText(outlet.get("address"));
									phone_button.setTag(position);
									address_button.setTag(position);
									phone_button.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											// Each row's click handler captures its own outlet, so
											// it dials that row's number.
											phoneCall(outlet.get("phone"));
										}
									});
									address_button.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
									    	// The map always gets every outlet, not just the
									    	// tapped one. Latitude and longitude are parsed only
									    	// at click time, so a non-numeric value throws
									    	// NumberFormatException inside this handler.
									    	int size = outletsList.size();
									    	ArrayList<Position> positionList = new ArrayList<Position>();
									    	for(int i = 0 ; i < size; i++){
									    		Map<String, String> m = outletsList.get(i);
									    		Position p = new Position();
									    		p.setName(m.get("name"));
									    		p.setAddress(m.get("address"));
									    		double lat =Double.parseDouble(m.get("latitude"));
									    		double lng =Double.parseDouble(m.get("longitude"));
									    		p.setLat(lat);
									    		p.setLng(lng);
									    		positionList.add(p);
									    	}
									    	// The tapped position becomes currentIndex, which
									    	// picks this outlet within the full list.
									    	addressLocation(positionList, position);
										}
									});
								} else {
									LinearLayout layout=(LinearLayout)findViewById(R.id.e_express_detail_header);
									LayoutInflater inflater = LayoutInflater.from(ExpressDetail.this);
									convertView = inflater.inflate(R.layout.e_express_detail_outlet_item_single, null);
									TextView phone = (TextView) convertView.findViewById(R.id.outlet_item_phone_single);
									ImageButton phone_button = (ImageButton) convertView.findViewById(R.id.outlet_item_phone_button_single);
									TextView address = (TextView) convertView.findViewById(R.id.outlet_item_address_single);
									ImageButton address_button = (ImageButton) convertView.findViewById(R.id.outlet_item_address_button_single);
									final Map<String, String> outlet = outletsList.get(position);
									phone.setText(outlet.get("phone"));
									address.setText(outlet.get("address"));
									phone_button.setTag(position);
									address_button.setTag(position);
									phone_button.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											phoneCall(outlet.get("phone"));
										}
									});
									address_button.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
									    	int size = outletsList.size();
									    	ArrayList<Position> positionList = new ArrayList<Position>();
									    	for(int i = 0 ; i < size; i++){
									    		Map<String, String> m = outletsList.get(i);
									    		Position p = new Position();
									    		p.setName(m.get("name"));
									    		p.setAddress(m.get("address"));
									    		double lat =Double.parseDouble(m.get("latitude"));
									    		double lng =Double.parseDouble(m.get("longitude"));
									    		p.setLat(lat);
									    		p.setLng(lng);
									    		positionList.add(p);
									    	}
									    	addressLocation(positionList, position);
										}
									});
								}
							return convertView;
						}
						
						@Override
						public long getItemId(int position) {
							// Item ids are the positions themselves, so they are not stable if the
							// list changes.
							return position;
						}
						
						@Override
						public Object getItem(int position) {
							return outletsList.get(position);
						}
						
						@Override
						public int getCount() {
							return outletsList.size();
						}
					});
				}
				
				TableLayout chargeTl = (TableLayout)findViewById(R.id.e_detail_charges_table);
				// A charge entry that has a "desc" key becomes a one-cell note row. Any other
				// entry becomes a three-cell row of "area", "base" and "exceed".
				JSONArray chargesData = detailData.getJSONArray("charges");
				int chargeSize = chargesData.length();
				for(int i = 0; i < chargeSize; i++){
					JSONObject o = chargesData.getJSONObject(i);
					if(o.has("desc")){
						//表格第一行说明
						TableRow tr = new TableRow(this);
						TextView descTv = new TextView(this);
						descTv.setPadding(4, 9, 4, 9);
						descTv.setTextColor(Color.rgb(119,119,119));
						descTv.setBackgroundColor(Color.rgb(255,255,255));
						descTv.setText(o.getString("desc"));
						descTv.setTextSize(15);
						TableRow.LayoutParams lp= new TableRow.LayoutParams();
						// A span of 3 covers the three columns used by data rows, so the note runs
						// the full table width.
						lp.span = 3;
						lp.weight = 1;
						lp.width=TableRow.LayoutParams.FILL_PARENT;
						lp.setMargins(1, 0, 1, 1);
						tr.addView(descTv, lp);
						chargeTl.addView(tr);
					} else {
						TableRow.LayoutParams lp= new TableRow.LayoutParams();
						lp.setMargins(1, 0, 1, 1);
						// Only the area cell has a weight, so it takes the space left after the
						// base and exceed cells.
						lp.weight = 1;
						lp.width=TableRow.LayoutParams.WRAP_CONTENT;
						lp.height = TableRow.LayoutParams.FILL_PARENT;
						//新建一行作为一个TableRow
						TableRow tr = new TableRow(this);
						TextView areaTv = new TextView(this);
						areaTv.setPadding(4, 6, 4, 6);
						areaTv.setTextColor(Color.rgb(119,119,119));
						areaTv.setBackgroundColor(Color.rgb(255,255,255));
						areaTv.setText(o.getString("area"));
						areaTv.setTextSize(15);
						//添加这列到表格的这行中
						tr.addView(areaTv, lp);
						//新建一列组件
						TextView baseTv = new TextView(this);
						baseTv.setPadding(4, 6, 4, 6);
						baseTv.setTextColor(Color.rgb(119,119,119));
						baseTv.setBackgroundColor(Color.rgb(255,255,255));
						baseTv.setText(o.getString("base"));
						baseTv.setTextSize(15);
						//添加这列到表格的这行中
						TableRow.LayoutParams baseParams = new TableRow.LayoutParams();
						baseParams.setMargins(0, 0, 0, 1);
						// Base and exceed are fixed at 90 pixels wide. The 1-pixel gaps beside the
						// base cell come from the area cell's right margin and the exceed cell's
						// left margin, since base itself has no side margins.
						baseParams.width=90;
						baseParams.height = TableRow.LayoutParams.FILL_PARENT;
						tr.addView(baseTv, baseParams);
						//新建一列组件
						TextView exceedTv = new TextView(this);
						exceedTv.setPadding(4, 6, 4, 6);
						exceedTv.setTextColor(Color.rgb(119,119,119));
						exceedTv.setBackgroundColor(Color.rgb(255,255,255));
						exceedTv.setText(o.getString("exceed"));
						exceedTv.setTextSize(15);
						TableRow.LayoutParams exceedParams = new TableRow.LayoutParams();
						exceedParams.setMargins(1, 0, 1, 1);
						exceedParams.height = TableRow.LayoutParams.FILL_PARENT;
						exceedParams.width=90;
						tr.addView(exceedTv, exceedParams);
						//添加这行到表格
						TableRow.LayoutParams rowParams = new TableRow.LayoutParams();
						rowParams.height = TableRow.LayoutParams.WRAP_CONTENT;
						chargeTl.addView(tr, rowParams);
					}
				}
			} else {
				// A non-success result is only logged, so the layout's default content stays on
				// screen.
				Log.e("ceshi", "ceeeeeeeshi名字读取错误");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    private void phoneCall(String phoneNo) {
    	// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
    	// the user.
    	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo));
		startActivity(intent);
    }
    
    @JavascriptInterface
    private void addressLocation(ArrayList<Position> positionList, int currentIndex){
    	Intent intent = new Intent(this, PositionActivity.class);
    	// An ArrayList goes through the Serializable overload of putExtra. PositionActivity reads
    	// it under the "positionList" key, and the tapped index under "currentIndex".
    	intent.putExtra("positionList", positionList);
    	intent.putExtra("currentIndex", currentIndex);
    	startActivity(intent);
    }
    
}
