/*
 * Loads the movie nextshowfilms endpoint and shows its single JSON response in a pull-to-refresh
 * list. onCreate builds the view, and init starts a first load behind a loading dialog. A pull
 * gesture calls onRefresh, which runs a second task against the same endpoint. Each task fetches
 * off the main thread, then on the main thread replaces the shared nextshowfilmsData list with the
 * parsed object. onStopLoad closes the refresh header and stamps the time. Loading more is
 * switched off, so onLoadMore has no work.
 */
package com.melvorio.app.ui.movie;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.adapter.movieNextshowfilmsAdapter;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class nextshowfilms extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Backing list shared with the adapter; each load clears it first, and a successful parse adds
	 * one object, so it holds zero or one element.
	 */
	private ArrayList<JSONObject> nextshowfilmsData = new ArrayList<JSONObject>();
	private movieNextshowfilmsAdapter nextshowfilmsAdapter;
	private XListView nextshowfilmsListView;
	/**
	 * Created on the main thread, so its delayed runnables run there too.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View ll = View.inflate(this, R.layout.m_nextshowfilms, null);
		setContentView(ll);
		init();
	}

	/**
	 * The task starts before the list view and adapter are assigned below; its onPostExecute only
	 * runs on the main thread after init returns, by which time both exist.
	 */
	private void init() {
		// 获取数据
		new loadnextshowfilmsTask().execute();
		// 下拉刷新
		nextshowfilmsListView = (XListView) findViewById(R.id.movie_nextshowfilms_List);
		// Footer loading is off, which matches the empty onLoadMore.
		nextshowfilmsListView.setPullLoadEnable(false);
		nextshowfilmsAdapter = new movieNextshowfilmsAdapter(nextshowfilmsData, this);
		nextshowfilmsListView.setAdapter(nextshowfilmsAdapter);
		nextshowfilmsListView.setXListViewListener(this);
		nextshowfilmsListView.setDivider(null);

		// 隐藏标志
		findViewById(R.id.m_head_logo).setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.m_head_title);
		title.setText("即将上映");

		// 关闭按钮
		findViewById(R.id.back_m_left).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

	}

	@Override
	public void onRefresh() {
		// Each pull starts a new task; the refresh header stays visible until onStopLoad runs.
		new loadnextshowfilmsRefresh().execute();
	}

	@Override
	public void onLoadMore() {
	}

	// 停止加载
	private void onStopLoad() {
		// Stops header and footer animations and shows the current time as the last refresh time.
		nextshowfilmsListView.stopRefresh();
		nextshowfilmsListView.stopLoadMore();
		String _time = Assist.formatDateTime(System.currentTimeMillis());
		nextshowfilmsListView.setRefreshTime(_time);
	}

	// 重新加载数据
	private class loadnextshowfilmsRefresh extends AsyncTask<Void, Void, String> {
		private JSONObject result;

		@Override
		protected String doInBackground(Void... arg0) {
			List<NameValuePair> movie = new ArrayList<NameValuePair>();
			return Assist.postData("https://api.app.example//movie/nextshowfilms", movie);
		}

		@Override
		protected void onPostExecute(String _data) {
			try {
				// An empty response closes the header immediately; the clear below still runs,
				// leaving no items.
				if (_data == null || "".equals(_data)) {
					onStopLoad();
				}
				nextshowfilmsData.clear();
				if (!_data.equals("")) {
					result = new JSONObject(_data);
					nextshowfilmsData.add(result);

					// After a successful parse the header closes 500 ms later on the main thread.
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
			// Reached on every path, so the adapter redraws after the clear.
			nextshowfilmsAdapter.notifyDataSetChanged();
		}
	}

	// 首次加载数据
	private class loadnextshowfilmsTask extends AsyncTask<Void, Void, String> {
		private JSONObject result;

		protected void onPreExecute() {
			// Opens the base activity's loading dialog before the request; onPostExecute always
			// dismisses it.
			loddingShow("正在加载中...");
		}

		@Override
		protected String doInBackground(Void... arg0) {
			List<NameValuePair> movie = new ArrayList<NameValuePair>();
			// Sends an empty parameter list to the same endpoint the refresh task uses.
			return Assist.postData("https://api.app.example//movie/nextshowfilms",
					movie);
		}

		@Override
		protected void onPostExecute(String _data) {
			try {
				if (_data == null || "".equals(_data)) {
				}
				// The list is cleared before the response is checked, so an empty first load also
				// leaves it empty.
				nextshowfilmsData.clear();
				if (_data != null && !_data.equals("")) {
					result = new JSONObject(_data);
					nextshowfilmsData.add(result);
					nextshowfilmsAdapter.notifyDataSetChanged();
					// 获取刷新时间
					String _time = Assist.formatDateTime(System
							.currentTimeMillis());
					// Records the time of this first successful load as the list's refresh time.
					nextshowfilmsListView.setRefreshTime(_time);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Outside the try, so the dialog closes even when parsing throws.
			loddingDismiss();
		}
	}
}
