/*
 * Lists the "guess you like" goods from the application object in a pull-to-refresh list. init
 * starts initGoodsListTask, which calls guessYouLikeData in the background and copies the array
 * into goodsListData. That task builds the adapter only when items came back. A pull-down runs
 * refreshGoodsListTask, which replaces the items and creates the adapter if the first load left
 * none. mIsStart and mCurIndex carry paging state between gestures, although init turns pull-up
 * loading off. Tapping an item shows a toast with its cargo_wap_title and its position counted
 * from one.
 */
package com.melvorio.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvorio.R;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.guessYouLikeAdapter;
import com.melvorio.app.pullrefresh.PullToRefreshBase;
import com.melvorio.app.pullrefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * goodsListactivity
 */

public class goodsList extends BaseActivity {

	private ListView goodsListView;
	private ArrayList<JSONObject> goodsListData;
	private guessYouLikeAdapter _goodsListAdapter;
	// 上拉或下拉加载的视图
	private PullToRefreshListView goodsPullList;

	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private int mCurIndex = 0;
	/**
	 * Set before each refreshGoodsListTask starts: true for a pull-down, which replaces the items,
	 * and false for a pull-up, which appends them.
	 */
	private boolean mIsStart = true;
	private MelvorioApplication appContent;
	private static final int mLoadDataCount = 100;

	private TextView goodsList_nothing;

	private ProgressBar goodsList_pb_load;

	/** loading数据的容器，当首次加载和刷新Header数据的时候容器可见，平时不可见 */
	private LinearLayout goodsList_pb_container;

	/** 此Activity在各种状态下的初始化 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appContent = (MelvorioApplication) this.getApplication();
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(goodsList.this);
		View view = inflater.inflate(R.layout.a_goods_list, null);
		setContentView(view);
		init();
	}

	/** 此Activity页面的初始化 */
	public void init() {
		goodsPullList = (PullToRefreshListView) findViewById(R.id.goods_all_pullList);
		// Pull-up and scroll loading are both off, so in practice only a pull-down starts
		// refreshGoodsListTask.
		goodsPullList.setPullLoadEnabled(false);
		goodsPullList.setScrollLoadEnabled(false);
		// 初始化用于展示商品列表的ListView并设置上下拉
		goodsListView = goodsPullList.getRefreshableView();
		// 设定商品列表的加载最大数目
		mCurIndex = mLoadDataCount;
		goodsList_pb_container = (LinearLayout) findViewById(R.id.goodsList_pb_container);
		goodsList_pb_load = (ProgressBar) findViewById(R.id.goodsList_pb_load);
		goodsList_nothing = (TextView) findViewById(R.id.goodsList_nothing);
		goodsListView.setDivider(null);
		goodsListData = new ArrayList<JSONObject>();
		// 加载数据
		new initGoodsListTask().execute();
		// 在Item中添加"点击事件"
		goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// If cargo_wap_title is missing, str stays empty, so the toast still appears but
				// blank.
				String str = "";
				try {
					str = goodsListData.get(position).getString(
							"cargo_wap_title")
							+ ", index = " + (position + 1);
				} catch (JSONException e) {
				}
				Toast.makeText(goodsList.this, str, Toast.LENGTH_SHORT).show();

			}
		});
		goodsPullList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 下拉刷新操作
						mIsStart = true;
						new refreshGoodsListTask().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 上拉加载更多
						mIsStart = false;
						new refreshGoodsListTask().execute();
					}
				});
		// Puts the opening time in the header before any data has arrived.
		String label = formatDateTime(System.currentTimeMillis());
		goodsPullList.setLastUpdatedLabel(label);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label instead of a formatted epoch time.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	// 加载初始化数据时请用的
	private class initGoodsListTask extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(Void... params) {
			// A null return is shown as a network failure in onPostExecute.
			return appContent.guessYouLikeData();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (null != result) {
				int len = result.length();
				for (int i = 0; i < len; i++) {
					try {
						// An element that isn't an object is logged and skipped; the other
						// elements are still added.
						goodsListData.add(result.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// An empty array hides the spinner, shows goodsList_nothing with its layout text,
				// and sets no adapter.
				if (len == 0) {
					goodsList_pb_load.setVisibility(View.GONE);
					goodsList_nothing.setVisibility(View.VISIBLE);
					return;
				}
				// 有数据就刷新列表
				// 适配数据
				_goodsListAdapter = new guessYouLikeAdapter(goodsListData,
						goodsList.this);
				// The adapter is built on goodsListData itself, so later refreshes only need
				// notifyDataSetChanged.
				goodsListView.setAdapter(_goodsListAdapter);
				_goodsListAdapter.notifyDataSetChanged();
				// 刷新完成后将提示字样和旋转的图片隐藏掉
				goodsList_pb_container.setVisibility(View.GONE);

			} else {
				// 加载失败
				goodsList_nothing.setText(R.string.notnetdes);
				goodsList_pb_load.setVisibility(View.GONE);
				goodsList_nothing.setVisibility(View.VISIBLE);
			}

		}
	}

	// 刷新视图的task
	private class refreshGoodsListTask extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(Void... params) {
			return appContent.guessYouLikeData();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (result == null) {
				// 加载失败
				goodsList_nothing.setText(R.string.notnetdes);
				goodsList_pb_load.setVisibility(View.GONE);
				goodsList_nothing.setVisibility(View.VISIBLE);
				// Ending the pull-down animation lets the user pull again after a failure.
				goodsPullList.onPullDownRefreshComplete();
			} else {
				boolean hasMoreData = true;
				if (mIsStart) {
					// 首次加载或者刷新
					goodsListData.clear();
					for (int i = 0; i < result.length(); i++) {
						try {
							goodsListData.add(result.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// 加载更多
					int start = mCurIndex;
					int end = start + mLoadDataCount;
					if (end >= result.length()) {
						end = result.length();
						hasMoreData = false;
					}
					for (int i = 0; i < result.length(); i++) {
						try {
							goodsListData.add(result.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					mCurIndex = end;
				}
				// The first load creates no adapter when it fails or finds nothing.
				if (_goodsListAdapter == null) {
					_goodsListAdapter = new guessYouLikeAdapter(goodsListData,
							goodsList.this);
					goodsListView.setAdapter(_goodsListAdapter);
				}
				_goodsListAdapter.notifyDataSetChanged();
				goodsList_pb_container.setVisibility(View.GONE);

				// Both completion calls are made, so the header or the footer is reset, whichever
				// gesture started the task.
				goodsPullList.onPullDownRefreshComplete();
				goodsPullList.onPullUpRefreshComplete();
				// A pull-down always leaves hasMoreData true. Only a load-more pass that reaches
				// the end of the result sets it false.
				goodsPullList.setHasMoreData(hasMoreData);
				String label = formatDateTime(System.currentTimeMillis());
				goodsPullList.setLastUpdatedLabel(label);
			}
		}
	}

}
