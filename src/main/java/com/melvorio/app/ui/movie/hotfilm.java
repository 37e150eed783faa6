/*
 * Lists the films showing today or tomorrow, loaded from the hotshowfilm endpoint into
 * hotfilmData, which the adapter reads. isTomorrow decides whether both loadHotfilmTask and
 * loadHotfilmRefresh send "isnextday=1". The today and tomorrow buttons set that flag, mark
 * themselves selected and reload. Tapping a row opens filminfo with the row's film_id, and the
 * footer button opens nextshowfilms. Each load clears hotfilmData and refills it from the reply's
 * "film_infos" array.
 */
package com.melvorio.app.ui.movie;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.adapter.movieHotfilmAdapter;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class hotfilm extends BaseActivity implements XListView.IXListViewListener{

	private XListView hotfilmListView;
	private movieHotfilmAdapter hotfilmAdapter;
	private ArrayList<JSONObject> hotfilmData = new ArrayList<JSONObject>();
	/**
	 * Set on the main thread by the day buttons and read in doInBackground, so a later refresh
	 * keeps asking for the day last chosen.
	 */
	private boolean isTomorrow = false;

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.m_hotfilm, null);
		setContentView(view);
		init();
	}

	private void init() {
		// Started before the list is set up, which is possible because onPostExecute cannot run
		// until onCreate returns on the main thread.
		new loadHotfilmTask().execute();
		
		hotfilmListView = (XListView) findViewById(R.id.movie_hotfilm_List);
		hotfilmListView.setPullLoadEnable(false);// 不允许上滑加载
		hotfilmAdapter = new movieHotfilmAdapter(hotfilmData, this);
		hotfilmListView.setAdapter(hotfilmAdapter);
		hotfilmListView.setXListViewListener(this);
		hotfilmListView.setDivider(null);

		View hotfilmListViewFooter = LayoutInflater.from(this).inflate(
				R.layout.m_hotfilm_listview_footer, null);
		// The footer holds R.id.m_nextshowfilms_btn, whose click handler is set below.
		hotfilmListView.addFooterView(hotfilmListViewFooter);

		hotfilmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// The list position runs one ahead of the data index, so position 1 reads
						// hotfilmData index 0. A position whose index falls outside the list makes
						// get throw, and the catch ignores the click.
						JSONObject film = hotfilmData.get(position - 1);
						goFilms(film.getString("film_id"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		findViewById(R.id.m_head_logo).setVisibility(View.GONE);
		((TextView) findViewById(R.id.m_head_title)).setText("热映电影");
		// Today is the default, matching isTomorrow's initial false.
		findViewById(R.id.m_hotfilm_today).setSelected(true);
		
		findViewById(R.id.back_m_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {hotfilm.this.finish();}
			});
		
		findViewById(R.id.m_hotfilm_today).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing both buttons before selecting the tapped one keeps exactly one of them
				// marked.
				hotfilm.this.clean_Selected();
				v.setSelected(true);
				isTomorrow  = false;
				// Each tap starts a full load with the loading dialog, and that load replaces the
				// list.
				new loadHotfilmTask().execute();
			}});
		
		// Same steps as the today button, with the flag set so the request carries "isnextday=1".
		findViewById(R.id.m_hotfilm_tomorrow).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hotfilm.this.clean_Selected();
				v.setSelected(true);
				isTomorrow  = true;
				new loadHotfilmTask().execute();
			}});
		
		findViewById(R.id.m_nextshowfilms_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(hotfilm.this, nextshowfilms.class);
				hotfilm.this.startActivity(intent);
			}});
	}
	
	//跳转到影片信息
	private void goFilms(String filmId) {
		Intent intent = new Intent(this, filminfo.class);
		intent.putExtra("id", filmId);
		startActivity(intent);
	}
	
	//清空状态
	private void clean_Selected(){
		findViewById(R.id.m_hotfilm_today).setSelected(false);
		findViewById(R.id.m_hotfilm_tomorrow).setSelected(false);
	}

	@Override
	public void onRefresh() {
		new loadHotfilmRefresh().execute();
	}

	@Override
	public void onLoadMore() {
	}
	
	private void onStopLoad(){
        hotfilmListView.stopRefresh();
        hotfilmListView.stopLoadMore();
        String text = Assist.formatDateTime(System.currentTimeMillis());
        hotfilmListView.setRefreshTime(text);
	}
	
	private class loadHotfilmRefresh extends AsyncTask<Void, Void, String> {
		private JSONObject result;
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> movieParams = new ArrayList<NameValuePair>();
			// With isTomorrow false no parameter is sent at all.
			if (isTomorrow){movieParams.add(new BasicNameValuePair("isnextday", "1"));}
			return Assist.postData("https://api.app.example//movie/hotshowfilm", movieParams);
		}

		@Override
		protected void onPostExecute(String _data) {
			try{
				 // A null reply closes the header here, and then the equals call below throws, so
				 // the catch closes it again.
				 if(_data ==null||"".equals(_data)){
					 onStopLoad();
				 }
				 // Cleared before parsing, so a reply that fails to parse leaves the list empty.
				 hotfilmData.clear();
				 
				if(!_data.equals("")){
					result = new JSONObject(_data);
					// getString returns the array's JSON text, and that text is parsed again into
					// a JSONArray.
					JSONArray hotfilmArray = new JSONArray(result.getString("film_infos"));
							for (int i = 0; i < hotfilmArray.length(); i++) {
								// Each element is read as text and re-parsed, so every entry in
								// hotfilmData is a separate JSONObject; an element that is not an
								// object throws and ends the loop.
								JSONObject hotfilmArray_key = new JSONObject(hotfilmArray.getString(i));
								hotfilmData.add(hotfilmArray_key);    
							}
							// The refresh header closes 1500 ms later.
							handler.postDelayed(    
									new Runnable() {
										@Override
										public void run() { 
											onStopLoad();
										}
									}, 1500);
				}
			}catch(Exception e){
				e.printStackTrace();
				onStopLoad();
			}
			hotfilmAdapter.notifyDataSetChanged();
		}
	}
	
	private class loadHotfilmTask extends AsyncTask<Void, Void, String> {
		private JSONObject result;
		@Override
		protected void onPreExecute() {
			// Uses loddingShowIsTop, and loddingDismiss at the end of onPostExecute closes it
			// whatever the result.
			loddingShowIsTop("正在加载中...");
			}
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> movieParams = new ArrayList<NameValuePair>();
			if (isTomorrow){
				movieParams.add(new BasicNameValuePair("isnextday", "1"));
			}
			return Assist.postData("https://api.app.example//movie/hotshowfilm", movieParams);
		}
		@Override
		protected void onPostExecute(String _data) {
			try{
				 if(_data !=null||!"".equals(_data)){}
				 hotfilmData.clear();
				 // Turns stack-from-bottom on if it is off and then off again, so the list always
				 // ends with it off.
				 if(!hotfilmListView.isStackFromBottom()){hotfilmListView.setStackFromBottom(true);}
				 hotfilmListView.setStackFromBottom(false);
				 
				// A null reply throws at this equals call; the list is already cleared, so the
				// cleared list is what the adapter shows.
				if(!_data.equals("")){
					result = new JSONObject(_data);
					// A missing "film_infos" throws here, after the list was cleared; the adapter
					// is still notified and the dialog dismissed after the catch.
					JSONArray hotfilmArray = new JSONArray(result.getString("film_infos"));
							for (int i = 0; i < hotfilmArray.length(); i++) {
								JSONObject hotfilmArray_key = new JSONObject(hotfilmArray.getString(i));
								hotfilmData.add(hotfilmArray_key); 
							} 
							String text = Assist.formatDateTime(System.currentTimeMillis());
							// Only the refresh label is updated, since this load may run while no
							// pull-down is active.
							hotfilmListView.setRefreshTime(text);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			hotfilmAdapter.notifyDataSetChanged();
			loddingDismiss();
		}
	}
}
