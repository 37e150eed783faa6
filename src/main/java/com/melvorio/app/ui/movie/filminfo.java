/*
 * Shows a film's information in a pull-to-refresh list; hotfilm opens it with the chosen film_id
 * as the "id" extra. The id is posted to the filminfo endpoint by loadMovieTask on start and by
 * loadMovieRefresh on each pull-down. The first load appends the reply and sets the header title
 * from "film_info.film_name". A refresh clears filminfoData, adds the new object and closes the
 * header through onStopLoad. The adapter also receives the screen width.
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
import com.melvorio.app.adapter.movieFilminfoAdapter;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class filminfo extends BaseActivity implements XListView.IXListViewListener {

	private String id;
	private XListView filminfoListView;
	private movieFilminfoAdapter filminfoAdapter;
	/**
	 * The adapter holds this same list, so every change is made in place and followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> filminfoData = new ArrayList<JSONObject>();

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.m_filminfo, null);
		setContentView(view);
		init();
	}

	private void init() {
		// Needs an intent with extras; with none, getExtras() returns null and init throws.
		id = this.getIntent().getExtras().getString("id");
		// 获取屏幕尺寸
		WindowManager wm = this.getWindowManager();
		// Safe to start before the list and adapter exist here, as onPostExecute can only run on
		// the main thread once onCreate has returned.
		new loadMovieTask().execute();
		filminfoListView = (XListView) findViewById(R.id.movie_filminfo_List);
		filminfoListView.setPullLoadEnable(false);
		filminfoAdapter = new movieFilminfoAdapter(filminfoData, this);
		filminfoListView.setAdapter(filminfoAdapter);
		filminfoListView.setXListViewListener(this);
		filminfoListView.setDivider(null);
		// The adapter gets the default display's width in pixels.
		filminfoAdapter.winWidth(wm.getDefaultDisplay().getWidth());

		findViewById(R.id.back_m_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {filminfo.this.finish();}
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
	 * Ends both the refresh and load-more states and labels the list with the current time.
	 */
	private void onStopLoad(){
        filminfoListView.stopRefresh();
        filminfoListView.stopLoadMore();
        String text = Assist.formatDateTime(System.currentTimeMillis());
        filminfoListView.setRefreshTime(text);
	}
	
	private class loadMovieRefresh extends AsyncTask<Void, Void, String> {
		private JSONObject result;

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> movieParams = new ArrayList<NameValuePair>();
			movieParams.add(new BasicNameValuePair("id", id));
			return Assist.postData("https://api.app.example//movie/filminfo", movieParams);
		}

		@Override
		protected void onPostExecute(String _data) {
			try{
				 // An empty reply ends the refresh immediately. A null reply ends it, then throws
				 // at the equals call below, and the catch ends it again.
				 if(_data ==null||"".equals(_data)){
					 onStopLoad();
				 }
				 // The list is emptied before the new object goes in, leaving one item after
				 // success and none after an empty reply.
				 filminfoData.clear();
				 
				if(!_data.equals("")){
					result = new JSONObject(_data);
					filminfoData.add(result); 
					// The header closes 500 ms after a good parse, through handler on the main
					// thread.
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
			// Runs on every path, including after the catch, so the adapter always sees the latest
			// list.
			filminfoAdapter.notifyDataSetChanged();
		}
	}

	private class loadMovieTask extends AsyncTask<Void, Void, String> {
		private JSONObject result;
		@Override
		protected void onPreExecute() {
			// The dialog shown here is closed by loddingDismiss after the catch, so it closes on
			// failures too.
			loddingShow("正在加载中...");
			}
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> movieParams = new ArrayList<NameValuePair>();
			movieParams.add(new BasicNameValuePair("id", id));
			return Assist.postData("https://api.app.example//movie/filminfo", movieParams);
		}
		@Override
		protected void onPostExecute(String _data) {
			try{
				 if(_data !=null||!"".equals(_data)){}
				// The first load appends to whatever the list holds. A null reply throws here and
				// goes to the catch.
				if(!_data.equals("")){
					result = new JSONObject(_data);
					filminfoData.add(result); 
					// get throws if "film_info" is missing, and the cast throws if it is not an
					// object. The catch then replaces the rest of this block; the adapter update and
					// loddingDismiss follow the catch.
					JSONObject   filmInfo = (JSONObject)result.get("film_info");  
					String filmName =   filmInfo.getString("film_name");     
			  		TextView titleTextView = (TextView) (filminfo.this).findViewById(R.id.m_head_title);
			  		titleTextView.setText(filmName) ;
					String text = Assist.formatDateTime(System.currentTimeMillis());
					filminfoListView.setRefreshTime(text); 
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			filminfoAdapter.notifyDataSetChanged();
			loddingDismiss();
		}
	}
}
