/*
 * Shows one cinema's details in a pull-to-refresh list, fetched by posting the "id" intent extra
 * to the cinemainfo endpoint. loadMovieTask runs once from init, appends the parsed reply to
 * cinemainfoData and takes the header title from its "cinemainfo.briefname". loadMovieRefresh is
 * started by a pull-down; it empties the list, adds the fresh object and then closes the refresh
 * header through onStopLoad. Both tasks share cinemainfoData with the adapter and end by notifying
 * it.
 */
package com.melvorio.app.ui.movie;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.adapter.movieCinemainfoAdapter;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class cinemainfo extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * Read once in init and sent by both tasks as the "id" POST parameter.
	 */
	private String id;
	private XListView cinamainfoListView;
	private movieCinemainfoAdapter cinemainfoAdapter;
	/**
	 * The adapter is built around this same list, so the tasks change it in place and then notify;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private ArrayList<JSONObject> cinemainfoData = new ArrayList<JSONObject>();

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.m_cinemainfo, null);
		setContentView(view);
		init();
	}

	private void init() {
		// The activity must be started with an intent that has extras, because getExtras() returns
		// null otherwise and this line throws.
		id = this.getIntent().getExtras().getString("id");
		// 获取屏幕尺寸
		WindowManager wm = this.getWindowManager();
		// Starting the task before the list view and adapter are assigned works because
		// onPostExecute runs on the main thread, which is still busy in onCreate until init
		// returns.
		new loadMovieTask().execute();
		cinamainfoListView = (XListView) findViewById(R.id.movie_cinemainfo_List);
		// Only pull-down refresh is used, which is why onLoadMore is empty.
		cinamainfoListView.setPullLoadEnable(false);
		cinemainfoAdapter = new movieCinemainfoAdapter(cinemainfoData, this);
		cinamainfoListView.setAdapter(cinemainfoAdapter);
		cinamainfoListView.setXListViewListener(this);
		cinamainfoListView.setDivider(null);
		// Gives the adapter the default display's width in pixels.
		cinemainfoAdapter.winWidth(wm.getDefaultDisplay().getWidth());

		findViewById(R.id.back_m_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {cinemainfo.this.finish();}
			});
		findViewById(R.id.m_head_logo).setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {
		new loadMovieRefresh().execute();
	}

	@Override
	public void onLoadMore() {
	}
	
	/**
	 * Closes both the refresh header and the load-more footer and stamps the current time as the
	 * last refresh time; the refresh task reaches it on every outcome.
	 */
	private void onStopLoad(){
        cinamainfoListView.stopRefresh();
        cinamainfoListView.stopLoadMore();
        String text = Assist.formatDateTime(System.currentTimeMillis());
        cinamainfoListView.setRefreshTime(text); 
	}
	 
	
	private class loadMovieRefresh extends AsyncTask<Void, Void, String> {
		private JSONObject result;
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> movieParams = new ArrayList<NameValuePair>();
			movieParams.add(new BasicNameValuePair("id", id));
			return Assist.postData("https://api.app.example//movie/cinemainfo", movieParams);
		}
		@Override
		protected void onPostExecute(String _data) {
			try{
				 // An empty reply closes the header here. A null reply closes it too, then the
				 // equals call below throws and the catch closes it a second time.
				 if(_data ==null||"".equals(_data)){
					 onStopLoad();
				 }
				 // Clearing before adding means a refresh replaces the content: one object after a
				 // good reply, an empty list after an empty one.
				 cinemainfoData.clear();
				 
				if(!_data.equals("")){
					result = new JSONObject(_data);
					cinemainfoData.add(result); 
					// After a good parse the header stays open 500 ms more, and then onStopLoad
					// runs on the main thread through handler.
					handler.postDelayed(    
							new Runnable() {
								@Override
								public void run() { 
									onStopLoad();
								}
							}, 500);
					
				}
			}catch(Exception e){
				e.printStackTrace();
				onStopLoad();
			}
			cinemainfoAdapter.notifyDataSetChanged();
		}
	}

	private class loadMovieTask extends AsyncTask<Void, Void, String> {
		private JSONObject result;
		/**
		 * Shows the loading dialog before the request; loddingDismiss in onPostExecute closes it
		 * whatever the outcome.
		 */
		@Override
		protected void onPreExecute() {loddingShow("正在加载中...");}
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> movieParams = new ArrayList<NameValuePair>();
			movieParams.add(new BasicNameValuePair("id", id));
			return Assist.postData("https://api.app.example//movie/cinemainfo", movieParams);
		}
		@Override
		protected void onPostExecute(String _data) {
			try{
				if(_data !=null||!"".equals(_data)){}
				// This first load appends without clearing. A null reply throws here and goes
				// straight to the catch.
				if(!_data.equals("")){
					result = new JSONObject(_data);
					cinemainfoData.add(result); 
					// get throws if "cinemainfo" is missing, and the cast throws if it is not an
					// object. Either way the catch below takes over and the rest of this block is
					// skipped; the adapter is still notified and the dialog dismissed after it.
					JSONObject   cinemaInfo = (JSONObject)result.get("cinemainfo");  
					String briefName =   cinemaInfo.getString("briefname");     
					TextView titleTextView = (TextView) (cinemainfo.this).findViewById(R.id.m_head_title);
					 titleTextView.setText(briefName) ;
					
					// Records the load time in the header while leaving any refresh state
					// untouched.
					String text = Assist.formatDateTime(System.currentTimeMillis());
					cinamainfoListView.setRefreshTime(text); 
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			cinemainfoAdapter.notifyDataSetChanged();
			loddingDismiss();
		}
	}
}
