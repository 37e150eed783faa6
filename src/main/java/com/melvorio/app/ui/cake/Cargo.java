/*
 * Shows one cake's detail page. onCreate wires the back and buy buttons and a list whose rows are
 * price options, then starts PullData to post cargoId to the server. When the reply arrives on the
 * UI thread, PullData stores the cargo and merchant JSON in fields, fills priceList and the text
 * views, and loads a local HTML page into a WebView that reads the poster URLs back through
 * getPosterUrls over the "melvorio" bridge. Row taps change selected, which the adapter uses to
 * check a radio button and the buy button uses to pick the price option sent to OrderConfirm.
 */
package com.melvorio.app.ui.cake;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.amap.PositionActivity;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.mode.Position;
import com.melvorio.app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情
 * 
 */
public class Cargo extends BaseActivity {
	private ListView listview;
	private String cargoId;
	/**
	 * Index into priceList of the chosen price option; it starts at 0, so the first rule is
	 * preselected once prices arrive.
	 */
	private int selected = 0;
	private Button buy;
	/**
	 * Null until PullData gets a reply whose result is 1; the buy handler and getPosterUrls both
	 * read it.
	 */
	private JSONObject cargo;
	private JSONObject merchant;
	private BaseAdapter adapter;
	/**
	 * Each map holds the keys attr, size, desc, price, xprice and default_tableware, filled once
	 * in server order, so an adapter position is also an index into this list.
	 */
	private List<Map<String, String>> priceList = new ArrayList<Map<String, String>>();
    private WebView adwebview; 
	private TextView food_head_title;
	private MelvorioApplication appContent;
    private LinearLayout back;
    /**
     * Appended to the app's files directory to form the WebView database path.
     */
    private static final String APP_CACAHE_DIRNAME = "/webcache";  //缓存路径
    ArrayList<View> navTopViewList = new ArrayList<View>();

	/**
	 * Adapter and listeners are attached before PullData starts, and appContent is set after
	 * execute but still before onPostExecute, because that callback runs on the main thread only
	 * after onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cake_cargo);

		back = (LinearLayout) findViewById(R.id.cake_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
        
		food_head_title = (TextView) findViewById(R.id.cake_detail_text);
		food_head_title.setText("蛋糕详情");
		
		buy = (Button) findViewById(R.id.cake_cargo_buy);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A missing JSON key or an empty priceList (selected 0 with no rows) lands in the
				// catch, and no activity is started.
				try {
					Intent intent = new Intent(Cargo.this, OrderConfirm.class);
					intent.putExtra("cargoId", cargoId);
					intent.putExtra("cargoCoverUrl", cargo.getString("cargo_cover_url"));
					intent.putExtra("cargoName", cargo.getString("cargo_basic_title"));
					intent.putExtra("cargoCategory", cargo.getString("categoryName"));
					intent.putExtra("cargoSubsidy", cargo.getString("cargo_subsidy"));
					Map<String, String> priceMap = priceList.get(selected);
					intent.putExtra("cargoAttr", priceMap.get("attr"));
					intent.putExtra("cargoPrice", priceMap.get("price"));
					intent.putExtra("cargoSize", priceMap.get("size"));
					intent.putExtra("cargoSizeDesc", priceMap.get("desc"));
					// A non-numeric or missing default_tableware makes Integer.valueOf throw
					// NumberFormatException, so the extra falls back to 0.
					int tableWareDefault = 0;
					try {
						tableWareDefault = Integer.valueOf(priceMap.get("default_tableware"));
					} catch (NumberFormatException e) {}
					intent.putExtra("tableWareDefault", tableWareDefault);
					intent.putExtra("makeTime", cargo.getInt("cargo_b2b2c_make_time"));
					startActivity(intent);
				} catch (JSONException | IndexOutOfBoundsException e) {
					e.printStackTrace();
				}	
			}
		});
		
		// Final so the adapter can capture it; it shows the price of the selected option.
		final TextView amount = (TextView) findViewById(R.id.cake_cargo_amount);
		
		listview = (ListView) findViewById(R.id.cake_cargo_listview);
		
		// Header and footer are added before setAdapter, so the list wraps the adapter and the
		// header takes position 0, which shifts every price row down by one position.
		listview.setDivider(null);
		listview.addHeaderView(getLayoutInflater().inflate(R.layout.cake_cargo_listview_header, null));
		listview.addFooterView(getLayoutInflater().inflate(R.layout.cake_cargo_listview_footer, null));
		
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so every view property below is set again on each bind.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.cake_cargo_listview_item, null);
				}
				Map<String, String> priceMap = priceList.get(position);
				RadioButton radio = (RadioButton) convertView.findViewById(R.id.cake_cargo_listview_item_radio);
				// Only the selected row is checked, so notifyDataSetChanged is enough to move the
				// check mark.
				radio.setChecked(selected == position);
				
				TextView size = (TextView) convertView.findViewById(R.id.cake_cargo_listview_item_size);
				size.setText(priceMap.get("size"));
				TextView desc = (TextView) convertView.findViewById(R.id.cake_cargo_listview_item_desc);
				desc.setText(priceMap.get("desc"));
				
				

				TextView price = (TextView) convertView.findViewById(R.id.cake_cargo_listview_item_price);
				price.setText("￥" + priceMap.get("price"));
				TextView xprice = (TextView) convertView.findViewById(R.id.cake_cargo_listview_item_xprice);
				xprice.setText("￥" + priceMap.get("xprice"));
				// The crossed-out price is the original price_x value.
				xprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				
				// The total is refreshed on every bind: with three rules and selected 2, any
				// redraw shows the third rule's price. With no rules getView never runs and the
				// layout's text stays.
				Map<String, String> selectedPriceMap = priceList.get(selected);
				amount.setText(selectedPriceMap.get("price"));
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				// The id equals the position, and onItemClick uses it directly as the priceList
				// index.
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return priceList.get(position);
			}
			
			@Override
			public int getCount() {
				return priceList.size();
			}
		};
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 头部和底部视图的id为-1，不是价格项
				if (id < 0) {
					return;
				}
				// The id is used rather than position because the header shifts positions: tapping
				// the first price row gives position 1 but id 0.
				selected = (int) id;
				adapter.notifyDataSetChanged();
				
			}
		});
		// The launching intent must carry a "cargoId" extra; it is sent with the request and
		// passed on to OrderConfirm.
		cargoId = getIntent().getExtras().getString("cargoId");
		
		new PullData().execute();
		
		appContent = (MelvorioApplication)getApplication();
	}
	

    
    /**
     * Sets up the poster WebView with JavaScript and DOM storage, picks a cache mode from
     * connectivity, and exposes this activity as "melvorio" so the loaded page can call
     * getPosterUrls. It needs appContent to be set.
     */
    private void adwebviewshow(String URL) {

		adwebview = (WebView) findViewById(R.id.cake_deail_AdWv);
		// The height is set to the screen width, so a 1080-pixel-wide screen gets a 1080 by 1080
		// poster area.
		adwebview.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
		WebSettings webSettings = adwebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		adwebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Online, the page loads according to its cache headers; offline, cached content is used
		// first.
		if (appContent.isNetworkConnected()) {
			adwebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);// 根据cache-control决定是否从网络上取数据。
		} else {
			adwebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 没网，则从本地获取，即离线加载
		}
		adwebview.getSettings().setDomStorageEnabled(true);
		adwebview.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
		adwebview.getSettings().setDatabasePath(cacheDirPath);
        adwebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); 
        // Only methods marked @JavascriptInterface, such as getPosterUrls, can be called from the
        // page.
        adwebview.addJavascriptInterface(this, "melvorio");
        adwebview.loadUrl(URL);

	}
	/**
	 * The page loaded in adwebview calls this through the "melvorio" bridge. It always returns a
	 * JSON array string; a missing key yields "[]", so the page never gets an unparseable value.
	 */
	@JavascriptInterface
	public String getPosterUrls() {
		String posterUrls = "";
		try {
			// 网络类型为1时加载原图
			if (appContent.getNetworkType() == 1) {
				posterUrls = cargo.getJSONArray("posterUrlsOrigin").toString();
			} else {
				posterUrls = cargo.getJSONArray("posterUrls").toString();
			}
		} catch (JSONException e) {
			posterUrls = new JSONArray().toString();
		}
		return posterUrls;
	}
		
	/**
	 * 地址定位
	 * 
	 * @param p
	 */
	private void addressLocation(Position p) {
		// PositionActivity takes a list and a start index, so the single merchant position is
		// wrapped in a one-item list at index 0.
		ArrayList<Position> positionList = new ArrayList<Position>();
		positionList.add(p);
		Intent intent = new Intent(this, PositionActivity.class);
		intent.putExtra("positionList", positionList);
		intent.putExtra("currentIndex", 0);
		startActivity(intent);
	}
	
	/**
	 * Shows a loading indicator, posts cargoId off the UI thread, then parses the reply and fills
	 * the screen on the UI thread.
	 */
	private class PullData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			loddingShow("正在加载中...");
		}
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("cargoId", cargoId));
			return Assist.postData("https://api.app.cakeshop.example//cake/cargo", paramsList);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty reply is treated as a network failure, and buy is hidden so no order
			// can start without data.
			if (null == result || "".equals(result)) {
				buy.setVisibility(View.INVISIBLE);
				Assist.ToastMsg(Cargo.this, "网络异常");
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// A result of 1 means success; any other value shows the server's msg.
					if (jo.getInt("result") == 1) {
						JSONObject data = jo.getJSONObject("data");
						cargo = data.getJSONObject("cargo");
						merchant = data.getJSONObject("merchant");
	
	
					// Works as a presence check: a missing posterUrls array throws JSONException
					// and sends the whole reply to the data-error branch.
					cargo.getJSONArray("posterUrls");
					adwebviewshow("file:///android_asset/cake_imgs.html");
					
						// Each price rule becomes one list row; price and price_x go through
						// Assist.subZeroAndDot before display.
						JSONArray prices = cargo.getJSONArray("price_rules");
						for (int i = 0; i < prices.length(); i++) {
							JSONObject price = prices.getJSONObject(i);
							Map<String, String> priceMap = new HashMap<String, String>();
							priceMap.put("attr", price.getString("attr"));
							priceMap.put("size", price.getString("item_name"));
							priceMap.put("desc", price.getString("item_desc"));
							priceMap.put("price", Assist.subZeroAndDot(price.getString("price")));
							priceMap.put("xprice", Assist.subZeroAndDot(price.getString("price_x")));
							priceMap.put("default_tableware", price.getString("default_tableware"));
							priceList.add(priceMap);
						}
						// Redraws the list; selected is still 0, so the first rule is checked and
						// its price fills the total.
						adapter.notifyDataSetChanged();
	
						TextView cargoName = (TextView) findViewById(R.id.cake_cargo_name);
						TextView cargoCategory = (TextView) findViewById(R.id.cake_cargo_category);
						TextView cargoRemain = (TextView) findViewById(R.id.cake_cargo_remain);
						TextView cargoSold = (TextView) findViewById(R.id.cake_cargo_sold);
						TextView merchantName = (TextView) findViewById(R.id.cake_cargo_merchant_name);
						TextView merchantBusinessHours = (TextView) findViewById(R.id.cake_cargo_merchant_business_hours);
						TextView merchantAddress = (TextView) findViewById(R.id.cake_cargo_merchant_address);
						TextView cargoBuyNotes = (TextView) findViewById(R.id.cake_cargo_buynotes);
						LinearLayout cargoBuyNotesArea = (LinearLayout) findViewById(R.id.liner_cake_cargo_buynotes);
						TextView cargoDetails = (TextView) findViewById(R.id.cake_cargo_details);
						TextView merchantSnA = (TextView) findViewById(R.id.cake_cargo_merchant_standards_accessories);
						TextView merchantSendService = (TextView) findViewById(R.id.cake_cargo_merchant_send_service);
						ImageView merchantSendMap = (ImageView) findViewById(R.id.cake_cargo_merchant_send_map);
	
						cargoName.setText(cargo.getString("cargo_basic_title"));
						cargoCategory.setText(cargo.getString("categoryName"));
						// A missing or non-numeric count stays 0, which leaves the sold text
						// blank; "12" shows as 已售12.
						int salesCount = 0;
						try {
							salesCount = Integer.parseInt(cargo.getString("cargo_paid_num"));
						} catch (NumberFormatException e) {}
						cargoSold.setText(salesCount > 0 ? "已售" + salesCount : "");
						int remaningCount = 0;
						try {
							remaningCount = Integer.parseInt(cargo.getString("cargo_stock"));
						} catch (NumberFormatException e) {}
						// Stock of zero or less hides the remaining count entirely instead of
						// showing 还剩0.
						if (remaningCount > 0) {
							cargoRemain.setText("还剩" + remaningCount);
						} else {
							cargoRemain.setVisibility(View.GONE);
						}
						// The buy-notes block is shown only when the notes are non-blank after
						// trimming.
						if (null != cargo.get("cargo_buy_notes") && !"".equals(cargo.getString("cargo_buy_notes").trim())) {
							cargoBuyNotes.setText(cargo.getString("cargo_buy_notes"));
							cargoBuyNotesArea.setVisibility(View.VISIBLE);
						} else {
							cargoBuyNotesArea.setVisibility(View.GONE);
						}
	
					adwebviewshow("file:///android_asset/cake_imgs.html");
    		    	adwebview = (WebView)findViewById(R.id.cake_deail_AdWv);
	    	        // While a finger is down or moving on the WebView, the list is told not to
	    	        // intercept, so swipes reach the page; on ACTION_UP the list may intercept
	    	        // again. Returning false lets the WebView still handle the event.
	    	        adwebview.setOnTouchListener(new WebView.OnTouchListener(){
				       @Override
				        public boolean onTouch(View v, MotionEvent event) {
				    	if(event.getAction()==MotionEvent.ACTION_UP){
				    		listview.requestDisallowInterceptTouchEvent(false);
				    	}else{
				    		listview.requestDisallowInterceptTouchEvent(true);
				    	}
				    	return false;
				    	}
		            });
					merchantName.setText(merchant.getString("name"));
					merchantBusinessHours.setText(merchant.getString("business_hours"));
					merchantAddress.setText(merchant.getString("address"));
	
					cargoDetails.setText(cargo.getString("cargo_intro"));
	
					// Standards and accessories are joined with no separator.
					merchantSnA.setText(merchant.getString("standards") + merchant.getString("accessories"));
					// The send-service row is hidden when the value is JSON null or empty.
					if (!merchant.isNull("send_service") && !"".equals(merchant.getString("send_service"))) {
						merchantSendService.setText(merchant.getString("send_service"));
					} else {
						merchantSendService.setVisibility(View.GONE);
					}
					
					Assist.loadImage(merchantSendMap, merchant.getString("send_map"));
					
					LinearLayout addressButton = (LinearLayout) findViewById(R.id.cake_cargo_merchant_location);
					addressButton.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							try {
								// Non-numeric coordinates fall back to 0. A missing lon, lat, name
								// or address throws, and the outer catch shows a toast instead of
								// opening the map.
								double lon = 0 ;
								double lat = 0 ;
								
								try {
									lon = Double.parseDouble(merchant.getString("lon"));
								} catch (NumberFormatException e) {}
								
								try {
									lat = Double.parseDouble(merchant.getString("lat"));
								} catch (NumberFormatException e) {}
								
								Cargo.this.addressLocation(new Position(merchant.getString("name"), merchant.getString("address"), lon, lat));
							} catch (Exception e) {
								Assist.ToastMsg(Cargo.this, "地理位置信息未提供");
							}
							
						}
					});
	
					ImageView phone = (ImageView) findViewById(R.id.cake_cargo_merchant_phone);
					phone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// A missing phone key shows a toast instead of dialing.
								Assist.phoneCall(Cargo.this, merchant.getString("phone"));
							} catch (JSONException e) {
								Assist.ToastMsg(Cargo.this, "电话号码错误");
							}
						}
					});
					
					} else {
						// Buy is hidden because cargo and priceList were not filled for a failed
						// result.
						buy.setVisibility(View.INVISIBLE);
						Assist.ToastMsg(Cargo.this, jo.getString("msg"));
					}
					
				} catch (JSONException e) {
					// A JSON error can occur after part of the screen is already filled; buy is
					// hidden so no order starts from incomplete data.
					buy.setVisibility(View.INVISIBLE);
					Assist.ToastMsg(Cargo.this, "数据异常");
					e.printStackTrace();
				}
			}
			
			// Runs after success and after each handled failure branch, closing the indicator
			// opened in onPreExecute.
			loddingDismiss();
		}
	}
}
