/*
 * Loads the movie index endpoint and shows its single JSON response in a pull-to-refresh list.
 * onCreate builds the view, and init starts a first load that shows a loading dialog. A pull
 * gesture calls onRefresh, which runs a second task against the same endpoint. Both tasks fetch
 * off the main thread, then on the main thread replace the shared indexData list with the parsed
 * object and notify indexAdapter. Loading more is switched off, so onLoadMore has no work.
 */
package com.melvorio.app.ui.movie;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.adapter.movieIndexAdapter;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class index extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Backing list shared with indexAdapter; each successful load clears it and adds one parsed
	 * object, so it holds zero or one element.
	 */
	private ArrayList<JSONObject> indexData = new ArrayList<JSONObject>();
	private movieIndexAdapter indexAdapter;
	private XListView indexListView;
	/**
	 * Created with the activity on the main thread, so runnables posted here with a delay also run
	 * there.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View ll = View.inflate(this, R.layout.m_index, null);
		// 设置主界面视图
		setContentView(ll);
		init();
	}

	/**
	 * The first task starts before the list view and adapter are assigned below; this works
	 * because its onPostExecute is delivered to the main thread, which only reaches it after init
	 * returns.
	 */
	private void init() {
		// 获取数据
		new loadMovieTask().execute();
		// 下拉刷新
		indexListView = (XListView) findViewById(R.id.movie_mian_List);
		// Footer loading is off, which matches the empty onLoadMore.
		indexListView.setPullLoadEnable(false);
		indexAdapter = new movieIndexAdapter(indexData, this);
		indexListView.setAdapter(indexAdapter);
		indexListView.setXListViewListener(this);
		indexListView.setDivider(null);

		// 关闭按钮
		findViewById(R.id.back_m_left).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		TextView title = (TextView) findViewById(R.id.m_head_title);
		title.setText("电影");
	}

	@Override
	public void onRefresh() {
		// Each pull starts a new task; the refresh header stays visible until onStopLoad runs.
		new loadMovieRefresh().execute();
	}

	@Override
	public void onLoadMore() {
	}

	// 停止加载
	private void onStopLoad() {
		// Ends both header and footer animations and records the current time as the last refresh
		// time.
		indexListView.stopRefresh();
		indexListView.stopLoadMore();
		String _time = Assist.formatDateTime(System.currentTimeMillis());
		indexListView.setRefreshTime(_time);
	}

	// 重新加载数据
	private class loadMovieRefresh extends AsyncTask<Void, Void, String> {
		private JSONObject result;

		@Override
		protected String doInBackground(Void... arg0) {
			List<NameValuePair> movie = new ArrayList<NameValuePair>();
			return Assist.postData("https://api.app.example//movie/index",
					movie);
		}

		@Override
		protected void onPostExecute(String _data) {
			try {
				// An empty response closes the header at once; the list is still cleared below, so
				// the screen shows no items.
				if (_data == null || "".equals(_data)) {
					onStopLoad();
				}
				indexData.clear();
				if (!_data.equals("")) {
					result = new JSONObject(_data);
					indexData.add(result);

					// On success the header closes 500 ms later on the main thread rather than at
					// once.
					handler.postDelayed(new Runnable() {
						public void run() {
							onStopLoad();
						}
					}, 500);
				}
			} catch (Exception e) {
				// A JSON parse failure closes the header at once and leaves the list cleared.
				e.printStackTrace();
				onStopLoad();
			}
			// Runs on every path, so the adapter redraws after the clear.
			indexAdapter.notifyDataSetChanged();
		}
	}

	// 首次加载数据
	private class loadMovieTask extends AsyncTask<Void, Void, String> {
		private JSONObject result;

		protected void onPreExecute() {
			// Opens the base activity's loading dialog before the request; onPostExecute dismisses
			// it on every path.
			loddingShow("正在加载中...");
		}

		@Override
		protected String doInBackground(Void... arg0) {
			List<NameValuePair> movie = new ArrayList<NameValuePair>();
			// Posts an empty parameter list to the same endpoint the refresh task uses.
			return Assist.postData("https://api.app.example//movie/index",
					movie);
		}

		@Override
		protected void onPostExecute(String _data) {
			try 
			{
				if (_data == null || "".equals(_data)) 
				{
				}
				// Unlike the refresh task, this clears the list only once a non-empty response
				// arrives.
				if (_data != null && !_data.equals("")) 
				{
					result = new JSONObject(_data);
					indexData.clear();
					indexData.add(result);
					indexAdapter.notifyDataSetChanged();
					// 获取刷新时间
					String _time = Assist.formatDateTime(System
							.currentTimeMillis());
					indexListView.setRefreshTime(_time);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sits outside the try, so the dialog closes even when parsing throws.
			loddingDismiss();
		}
	}
}
