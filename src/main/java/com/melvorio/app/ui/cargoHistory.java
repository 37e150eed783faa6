/*
 * Shows the user's product browsing history as a pull-to-refresh list. readhistoryinfo makes sure
 * the global history string is filled, from the "cargohistory" cache if it is empty.
 * loadcargohistoryTask then posts that string as "ids" and rebuilds cargohistoryListData, a list
 * shared with the adapter, from the returned JSON array. Pull-down and pull-up run
 * refreshcargohistoryTask, which fetches nothing and only ends the gesture's indicator. Tapping a
 * row opens the detail screen for that product.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.cargohistoryAdapter;
import com.melvorio.app.pullrefresh.PullToRefreshBase;
import com.melvorio.app.pullrefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cargoHistory extends BaseActivity {
	private LinearLayout back_cargohistory_left;
	private TextView cargohistory_head_title;
	private PullToRefreshListView cargohistoryPullList;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat( "MM-dd HH:mm");
	private LinearLayout cargohistory_pb_container;//进度条布局
	private ProgressBar cargohistory_pb_load;//进度条
	private TextView cargohistory_nothing;//无数据显示
	private cargohistoryAdapter cargohistoryAdapter;//adapter
	private ArrayList<JSONObject> cargohistoryListData = new ArrayList<JSONObject>();							
	private ListView cargohistoryListView;	
	/**
	 * Set by the pull listener just before refreshcargohistoryTask starts, and read in its
	 * onPostExecute to choose which indicator to complete. If two pulls overlap, both tasks see
	 * the later value.
	 */
	private boolean isloadnext=false;//是否加载下一页
	private int page=2;//加载页码
	
	private MelvorioApplication appContent;					
					
					
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appContent = (MelvorioApplication) getApplication();
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.a_cargohistory_list, null);
		setContentView(view);
	    init();
	}

	public void init(){
		cargohistory_head_title = (TextView) findViewById(R.id.order_bigtitle);
		back_cargohistory_left = (LinearLayout) findViewById(R.id.orderbackleft);
		cargohistory_head_title.setText("浏览记录");
		back_cargohistory_left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The back control starts the main screen instead of finishing this one.
				Intent intent=new Intent(getApplicationContext(),main.class);
				startActivity(intent);
			}
			
		});
		
		// Must run before loadcargohistoryTask at the end of init, because the task reads the
		// global history string to build its "ids" parameter.
		readhistoryinfo();
		
		
		
		/***浏览记录列表***/
		cargohistoryPullList=(PullToRefreshListView)findViewById(R.id.cargohistory_all_pullList);
		cargohistoryPullList.setPullLoadEnabled(true);
		cargohistoryListView=cargohistoryPullList.getRefreshableView();
		cargohistoryListView.setDivider(null);
		cargohistoryAdapter=new cargohistoryAdapter(cargohistoryListData,this);
		cargohistoryListView.setAdapter(cargohistoryAdapter);
		
		//容器布局
		cargohistory_pb_container = (LinearLayout) findViewById(R.id.cargohistory_pb_container);
		cargohistory_pb_load = (ProgressBar)findViewById(R.id.cargohistory_pb_load);
		cargohistory_nothing = (TextView)findViewById(R.id.cargohistory_nothing);
		
		
		new loadcargohistoryTask().execute();

		//下拉刷新、上拉加载
		 cargohistoryPullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isloadnext=false;//下拉刷新
				new refreshcargohistoryTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isloadnext=true;//加载下一页
				new refreshcargohistoryTask().execute();
			}
		});  	
		//列表跳转
		 cargohistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long id) {
						try {
							Intent intent =new Intent(cargoHistory.this,detail.class);
							// Rows map one-to-one onto cargohistoryListData by position. A row
							// missing "cargo_id" or "cargo_cover_url" throws JSONException, and
							// then nothing opens.
							intent.putExtra("detail_id", cargohistoryListData.get(position).getString("cargo_id"));				
							intent.putExtra("shareIMG", cargohistoryListData.get(position).getString("cargo_cover_url"));	
							startActivity(intent);			
						} catch (JSONException e) {
						}
				}
			});		
	}
	
	//读取商品浏览记录
	private void readhistoryinfo() {
		String  str = null ;
		// The global string wins when it is non-empty. Otherwise it is reloaded from the cache,
		// and writing it back means later reads skip the cache.
		if(MelvorioApplication.getCargohistorystr() == null || "".equals(MelvorioApplication.getCargohistorystr())){//全局变量为空
			str = Assist.readCache(this, "cargohistory");
		}else{
			str = MelvorioApplication.getCargohistorystr();
		}
		MelvorioApplication.setCargohistorystr(str);
	}
	
	
	private void gotologin() {
		Intent intent=new Intent(this,main.class);
		intent.putExtra("screenindex", "2");
		startActivity(intent);
	}
	
	
	
	
			
				/**网络错误提示布局**/
				private void cargohistorynotnetshow(){
					cargohistory_pb_container.setVisibility(View.VISIBLE);
					cargohistory_pb_load.setVisibility(View.GONE);
					cargohistory_nothing.setText(R.string.notnetdes);
					cargohistory_nothing.setVisibility(View.VISIBLE);
				}
				private void cargohistorynotdata(String msg){
					cargohistory_pb_container.setVisibility(View.VISIBLE);
					cargohistory_pb_load.setVisibility(View.GONE);
					cargohistory_nothing.setText(msg);
					cargohistory_nothing.setVisibility(View.VISIBLE);
				}
				/**数据加载前布局**/
				private void loadbefore(){
					cargohistory_pb_container.setVisibility(View.VISIBLE);
					cargohistory_pb_load.setVisibility(View.VISIBLE);
					cargohistory_nothing.setVisibility(View.GONE);
				}
				/**数据加载后布局**/
				private void loadafter(){
					cargohistory_pb_container.setVisibility(View.GONE);
					cargohistory_pb_load.setVisibility(View.GONE);
					cargohistory_nothing.setVisibility(View.GONE);
				}
				private void loadafternodata(){
					cargohistory_pb_container.setVisibility(View.VISIBLE);
					cargohistory_pb_load.setVisibility(View.GONE);
					cargohistory_nothing.setText("亲，先去看一下商品再进来吧！");
					cargohistory_nothing.setVisibility(View.VISIBLE);
				}	
				
		/**加载浏览记录列表**/
		private class loadcargohistoryTask extends AsyncTask<Void, Void, String> {
			private JSONObject _no;
			@Override
			protected String doInBackground(Void... params) {
				List<NameValuePair> cargohistoryParams = new ArrayList<NameValuePair>();
				// 添加需要提交数据
				if(MelvorioApplication.getCargohistorystr() != null && !"".equals(MelvorioApplication.getCargohistorystr())){//全局变量不为空
					// With no history the request goes out with no parameters at all.
					cargohistoryParams.add(new BasicNameValuePair("ids", MelvorioApplication.getCargohistorystr()+""));
				}

				return Assist.postData("https://api.shop.example//baobei/cargohistory", cargohistoryParams);							
			}

			@Override
			protected void onPostExecute(String _data) {
				if (_data != null && !"".equals(_data)) {
					try {
						
						if (!_data.equals("")) {
							JSONArray cargohistorylist = new JSONArray(_data);
							// The list is cleared only after the array has parsed. A malformed
							// reply therefore leaves the old rows in place, while a bad element
							// partway through leaves a partly refilled list with no adapter
							// notification.
							cargohistoryListData.clear();
							
							for (int i = 0; i < cargohistorylist.length(); i++) {
								// Each element is turned back into text and parsed again, so every
								// element must itself be a JSON object.
								JSONObject cargoItem = new JSONObject(cargohistorylist.getString(i));
								cargohistoryListData.add(cargoItem);
							}
							
							// An empty array shows the "view some products first" hint rather than
							// an empty list.
							if(cargohistorylist.length()==0){
								loadafternodata();
							}else{
								loadafter();
							}
							
							cargohistoryAdapter.notifyDataSetChanged();	
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {//错误提示
					cargohistorynotnetshow();
				}

			}
		}
		
		/**刷新浏览记录列表**/
		private class refreshcargohistoryTask extends AsyncTask<Void, Void, String> {
			@Override
			protected String doInBackground(Void... params) {
				// Returns at once; the task only serves to finish the refresh gesture on the main
				// thread.
				return "";
			}

			@Override
			protected void onPostExecute(String _data) {
				if (!isloadnext) {
					try {
						cargohistoryPullList.onPullDownRefreshComplete();
					} catch (Exception e) {
						e.printStackTrace();
						cargohistoryPullList.onPullDownRefreshComplete();				
					}
				}else {
					try {
						cargohistoryPullList.onPullUpRefreshComplete();
					} catch (Exception e) {
						e.printStackTrace();
						cargohistoryPullList.onPullUpRefreshComplete();
					}
				}
				
		}
}
		@Override
		protected void onStart() {
			// Login info is loaded once per process, before super.onStart, so it is ready whenever
			// this screen becomes visible.
			if (!MelvorioApplication.isIsloadlogininfo()) { //初始化登陆信息
				MelvorioApplication.loadlogininfo(cargoHistory.this);
			}
			
			super.onStart();
		}
}
