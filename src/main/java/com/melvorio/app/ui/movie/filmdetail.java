/*
 * Shows one film's detail page in a pull-to-refresh list, loaded by posting the "id" intent extra
 * to the filmdetail endpoint. init starts loadMovieTask, which appends the reply object to
 * filmdetailData and sets the header title from "film_info.film_name". A pull-down runs
 * loadMovieRefresh, which replaces the list's content with the new object and closes the refresh
 * header via onStopLoad. The adapter reads filmdetailData directly, so each task calls
 * notifyDataSetChanged after changing it.
 */
package com.melvorio.app.ui.movie;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.adapter.movieFilmdetailAdapter;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class filmdetail extends BaseActivity implements XListView.IXListViewListener {
	
	private String id;
	private XListView filmdetailListView;
	private movieFilmdetailAdapter filmdetailAdapter;
	/**
	 * The list is shared by reference with filmdetailAdapter, so it is emptied and filled in place
	 * rather than reassigned.
	 */
	private ArrayList<JSONObject> filmdetailData = new ArrayList<JSONObject>();

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.m_filmdetail, null);
		setContentView(view);
		init();
	}

	private void init() {
		// Throws if the starting intent carries no extras, since getExtras() then returns null.
		id = this.getIntent().getExtras().getString("id");
		// The task is fired before filmdetailListView and the adapter are set, which works because
		// its onPostExecute waits for the main thread to finish onCreate.
		new loadMovieTask().execute();
		filmdetailListView = (XListView) findViewById(R.id.movie_filmdetail_List);
		// Pull-up loading stays off, so the empty onLoadMore is never needed.
		filmdetailListView.setPullLoadEnable(false);
		filmdetailAdapter = new movieFilmdetailAdapter(filmdetailData, this);
		filmdetailListView.setAdapter(filmdetailAdapter);
		filmdetailListView.setXListViewListener(this);
		filmdetailListView.setDivider(null);
		findViewById(R.id.back_m_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {filmdetail.this.finish();}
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
	 * Stops both header and footer animations and writes the current time as the last refresh
	 * label.
	 */
	private void onStopLoad(){
        filmdetailListView.stopRefresh();
        filmdetailListView.stopLoadMore();
        String text = Assist.formatDateTime(System.currentTimeMillis());
        filmdetailListView.setRefreshTime(text);
	}
	
	/**下拉刷新**/
	
	/**RefreshList**/
	private class loadMovieRefresh extends AsyncTask<Void, Void, String> {
		private JSONObject result;
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> movieParams = new ArrayList<NameValuePair>();
			movieParams.add(new BasicNameValuePair("id", id));
			return Assist.postData("https://api.app.example//movie/filmdetail", movieParams);
		}
		@Override
		protected void onPostExecute(String _data) {
			try{
				 // An empty reply stops the refresh right away; a null one stops it and then makes
				 // the equals call below throw, so the catch stops it again.
				 if(_data ==null||"".equals(_data)){
					 onStopLoad();
				 }
				 // After this clear, the list holds only what this reply supplies: one object, or
				 // nothing.
				 filmdetailData.clear();
				 
				if(!_data.equals("")){
					result = new JSONObject(_data);
					filmdetailData.add(result); 
					// A successful reply keeps the header spinning for 500 ms before handler runs
					// onStopLoad on the main thread.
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
			// Reached after success and after the catch alike, so the view always matches the
			// current list.
			filmdetailAdapter.notifyDataSetChanged();
		}
	}
	
	private class loadMovieTask extends AsyncTask<Void, Void, String> {
		private JSONObject result;
		@Override
		protected void onPreExecute() {
			// Paired with loddingDismiss at the end of onPostExecute, which runs even when parsing
			// fails.
			loddingShow("正在加载中...");
			}
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> movieParams = new ArrayList<NameValuePair>();
			movieParams.add(new BasicNameValuePair("id", id));
			return Assist.postData("https://api.app.example//movie/filmdetail", movieParams);
		}
		@Override
		protected void onPostExecute(String _data) {
			try{
				 if(_data !=null||!"".equals(_data)){}
				// The initial load adds to the list without clearing it first; a null reply throws
				// at this equals call and lands in the catch.
				if(!_data.equals("")){
					result = new JSONObject(_data);
					filmdetailData.add(result); 
					// get throws if "film_info" is missing, and the cast throws if it is not an
					// object. Control then jumps to the catch, skipping the title; the adapter
					// update and loddingDismiss follow the catch.
					JSONObject   filmInfo = (JSONObject)result.get("film_info");  
					String filmName =   filmInfo.getString("film_name");     
			  		TextView titleTextView = (TextView) (filmdetail.this).findViewById(R.id.m_head_title);
			  		titleTextView.setText(filmName) ;
					
					String text = Assist.formatDateTime(System.currentTimeMillis());
					// Only the refresh-time label is updated here, since no pull-down refresh is
					// running on the first load.
					filmdetailListView.setRefreshTime(text); 
					}
			}catch(Exception e){
				e.printStackTrace();
				
			}
			filmdetailAdapter.notifyDataSetChanged();
			loddingDismiss();
		}
	}
}
