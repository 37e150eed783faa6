/*
 * Shows the user's saved items in a pull-to-refresh list that loads more items in pages when
 * pulled up. init sets up the views and starts loadcollectTask. That task posts save_code and uid
 * and, when a JSON array comes back, replaces collectListData with its items. Pull gestures then
 * run refreshcollectTask. The isloadnext flag, set just before execute, decides whether that task
 * sends a page number and whether it replaces or appends the items. The list, its adapter and page
 * are shared by both tasks and the item click handler. The helper methods switch the progress
 * container between spinner, message and hidden.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.collectAdapter;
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

public class collect extends BaseActivity {

	private LinearLayout back_collect_left;
	private TextView collect_head_title;
	/** Item条目的Adapter当中的ListView */
	private ListView collectListView;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/** 数据集合的Adapter */
	private collectAdapter collectAdapter;
	/** 用于保存收藏列表的数据集合 */
	private ArrayList<JSONObject> collectListData = new ArrayList<JSONObject>();
	private MelvorioApplication appContent;
	private TextView collect_nothing;
	private ProgressBar collect_pb_load;
	private PullToRefreshListView collectPullList;
	/**
	 * True while a pull-up is being handled. refreshcollectTask reads it twice: once when building
	 * the request and again when handling the reply. It must therefore not change while that task
	 * is running.
	 */
	private boolean isloadnext = false;
	/** loading数据的容器，当首次加载和刷新Header数据的时候容器可见，平时不可见 */
	private LinearLayout collect_pb_container;
	/**
	 * This is the page number sent on the next pull-up. It starts at 2 because the first load
	 * sends no page number. It goes up only when a pull-up returns items: a non-empty page 2 moves
	 * it to 3, while an empty answer leaves it at 2, so the same page is asked for again. A
	 * pull-down reloads the first page and sets it back to 2.
	 */
	private int page = 2;

	/** 此Activity在各种状态下的初始化 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appContent = (MelvorioApplication) this.getApplication();
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(collect.this);
		View view = inflater.inflate(R.layout.a_collect_list, null);
		setContentView(view);
		init();
	}

	/** 此Activity页面的初始化 */
	public void init() {
		collect_head_title = (TextView) findViewById(R.id.order_bigtitle);
		back_collect_left = (LinearLayout) findViewById(R.id.orderbackleft);
		collect_head_title.setText("收藏");
		back_collect_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), main.class);
				startActivity(intent);
			}
		});

		collectPullList = (PullToRefreshListView) findViewById(R.id.collect_all_pullList);
		collectPullList.setPullLoadEnabled(true);

		// getRefreshableView returns the inner ListView, so the divider, the adapter and item
		// clicks are set on it rather than on the pull wrapper.
		collectListView = collectPullList.getRefreshableView();
		collectListView.setDivider(null);
		// 数据集合的Adapter
		collectAdapter = new collectAdapter(collectListData, this);
		collectListView.setAdapter(collectAdapter);
		collect_pb_container = (LinearLayout) findViewById(R.id.collect_pb_container);
		collect_pb_load = (ProgressBar) findViewById(R.id.collect_pb_load);
		collect_nothing = (TextView) findViewById(R.id.collect_nothing);

		// The first load uses the task that never sends a page number. It runs before the refresh
		// listener is attached.
		new loadcollectTask().execute();

		collectPullList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 下拉刷新操作
						isloadnext = false;
						new refreshcollectTask().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 上拉加载下一页
						isloadnext = true;
						new refreshcollectTask().execute();
					}
				});

		/** 在Item中添加"点击事件" */
		collectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes collectListData directly, which matches because the adapter was
				// built on that same list. A missing cargo_id or cargo_cover_url throws
				// JSONException, and the tap then does nothing.
				try {
					Intent intent = new Intent(collect.this, detail.class);
					String cargoId = collectListData.get(position).getString(
							"cargo_id");
					intent.putExtra("detail_id", cargoId);
					intent.putExtra("shareIMG",
							collectListData.get(position)
									.getString("cargo_cover_url"));
					startActivity(intent);
				} catch (JSONException e) {
				}
			}
		});
	}

	/** 未登录情况下的跳转动作 */
	private void gotologin() {
		Intent intent = new Intent(collect.this, main.class);
		// screenindex is put as the String "2", not an int, so the receiving screen has to read it
		// as a string extra.
		intent.putExtra("screenindex", "2");
		this.startActivity(intent);
	}

	/** 在网络异常的情况下的操作。显示自定义提示字样，隐藏进度条 */
	private void collectnotnetshow() {
		collect_pb_container.setVisibility(View.VISIBLE);
		collect_pb_load.setVisibility(View.GONE);
		collect_nothing.setText(R.string.notnetdes);
		collect_nothing.setVisibility(View.VISIBLE);

	}

	/** 显示自定义提示字样，隐藏进度条 */
	private void collectnotdata(String msg) {
		// Same display as collectnotnetshow, but with a message passed in; refreshcollectTask uses
		// it when a pull-down returns an empty list.
		collect_pb_container.setVisibility(View.VISIBLE);
		collect_pb_load.setVisibility(View.GONE);
		collect_nothing.setText(msg);
		collect_nothing.setVisibility(View.VISIBLE);
	}

	/** 在加载数据前调用此方法，显示旋转的进度条 */
	private void loadbefore() {
		collect_pb_container.setVisibility(View.VISIBLE);
		collect_pb_load.setVisibility(View.VISIBLE);
		collect_nothing.setVisibility(View.GONE);
	}

	/** 在加载数据后调用此方法，隐藏旋转的进度条和自定义的提示字样 */
	private void loadafter() {
		// Hiding the whole container lets the list show through. refreshcollectTask calls this
		// after every reply, except when a pull-down got no data or an empty list.
		collect_pb_container.setVisibility(View.GONE);
		collect_pb_load.setVisibility(View.GONE);
		collect_nothing.setVisibility(View.GONE);
	}

	/** 没有收藏数据时调用此方法，显示自定义提示字符串 */
	private void loadafternodata() {
		collect_pb_container.setVisibility(View.VISIBLE);
		collect_pb_load.setVisibility(View.GONE);
		collect_nothing.setText("亲，您没收藏哦！");
		collect_nothing.setVisibility(View.VISIBLE);
	}

	private class loadcollectTask extends AsyncTask<Void, Void, String> {

		private JSONObject _no;

		@Override
		protected String doInBackground(Void... params) {
			// 生成Post的参数
			List<NameValuePair> collectParams = new ArrayList<NameValuePair>();
			// When the user is not logged in, the redirect starts but the task carries on. The
			// post still goes out unless noAccountRegister is set.
			if (!MelvorioApplication.login) {
				gotologin();
			}
			// 构建参数save_code
			collectParams.add(new BasicNameValuePair("save_code", ""
					+ MelvorioApplication.safe_code));
			String _data = null;
			// With noAccountRegister set, no request is made and _data stays null. onPostExecute
			// then shows the network-error text.
			if (MelvorioApplication.noAccountRegister) {
				gotologin();
			} else {
				// 构建参数uid
				collectParams.add(new BasicNameValuePair("uid", ""
						+ MelvorioApplication.loginUid));
				// 进行Http请求（Post 数据）
				_data = Assist
						.postData(
								"https://api.shop.example//baobei/cargokeeplist",
								collectParams);
			}
			return _data;
		}

		@Override
		protected void onPostExecute(String _data) {
			// 解析结果
			try {
				// A null or empty reply counts as a network failure. A reply that isn't a JSON
				// array throws JSONException and shows the same text through the catch.
				if (_data != null && !"".equals(_data)) {
					if (!_data.equals("")) {
						// 解析结果
						JSONArray collectlist = new JSONArray(_data);
						collectListData.clear();
						JSONObject collectItem;
						for (int i = 0; i < collectlist.length(); i++) {
							// Each element is read as a string and parsed again, so every element
							// must be a JSON object. One bad element sends the whole load to the
							// catch.
							collectItem = new JSONObject(collectlist.getString(i));
							collectListData.add(collectItem);
						}

						// 没有数据就显示提示字样，有数据就去除提示
						if (collectlist.length() == 0) {
							loadafternodata();
						} else {
							loadafter();
						}
						// 向adapter中通知数据更新
						collectAdapter.notifyDataSetChanged();

						return;
					}
				} else {
					collectnotnetshow();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				collectnotnetshow();
			}

		}

	}

	// 刷新视图的task
	private class refreshcollectTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// 生成Post的参数
			List<NameValuePair> collectParams = new ArrayList<NameValuePair>();
			String _data = null;
			if (!MelvorioApplication.login) {
				gotologin();
			}
			if (!MelvorioApplication.login) {
				gotologin();
			}
			// 构建参数save_code
			collectParams.add(new BasicNameValuePair("save_code", ""
					+ MelvorioApplication.safe_code));

			if (MelvorioApplication.noAccountRegister) {
				gotologin();
			} else {
				// 构建参数uid
				collectParams.add(new BasicNameValuePair("uid", ""
						+ MelvorioApplication.loginUid));
				// 加载下一页时带上页码
				if (isloadnext) {
					// Only pull-ups send page. A pull-down therefore asks for the same first page
					// that loadcollectTask loaded.
					collectParams.add(new BasicNameValuePair("page", page + ""));

				}
				// 进行Http请求（Post 数据）
				_data = Assist
						.postData(
								"https://api.shop.example//baobei/cargokeeplist",
								collectParams);
			}

			return _data;
		}

		@Override
		protected void onPostExecute(String _data) {
			// isloadnext is read here on the UI thread after the request has finished, so it must
			// still hold the value it had when the task started.
			if (!isloadnext) {
				// 解析结果
				try {
					// With no reply, the pull header animation stops and the network-error text
					// shows. The list is left as it was and loadafter is skipped.
					if (_data == null || "".equals(_data)) {
						collectPullList.onPullDownRefreshComplete();
						collectnotnetshow();
						return;
					}
					JSONArray collectlist = new JSONArray(_data);
					int len = collectlist.length();
					collectListData.clear();
					JSONObject collectItem;
					for (int i = 0; i < collectlist.length(); i++) {
						collectItem = new JSONObject(collectlist.getString(i));
						collectListData.add(collectItem);
					}
					// Any successful pull-down parse resets page to 2, even when the list comes
					// back empty.
					page = 2;
					if (len == 0) {
						collectPullList.onPullDownRefreshComplete();
						// After the list is cleared, the adapter is notified so the old rows
						// disappear behind the "no favourites" message.
						collectnotdata("亲，您没收藏哦！");
						collectAdapter.notifyDataSetChanged();
						return;
					} else {
						// 刷新完成
						collectPullList.onPullDownRefreshComplete();
						String label = Assist.formatDateTime(System
								.currentTimeMillis());
						collectPullList.setLastUpdatedLabel(label);
						// 更新adapter数组
						collectAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
					collectPullList.onPullDownRefreshComplete();
				}
			} else {
				try {
					if (_data == null || "".equals(_data)) {
						collectPullList.onPullUpRefreshComplete();

					}
					JSONArray collectlist = new JSONArray(_data);
					int len = collectlist.length();
					// Pull-up items are added after the existing ones; nothing checks them for
					// duplicates.
					for (int i = 0; i < collectlist.length(); i++) {
						JSONObject collectItem = new JSONObject(
								collectlist.getString(i));
						collectListData.add(collectItem);
					}
					if (len == 0) {
						// 刷新完成
						collectPullList.onPullUpRefreshComplete();
					} else {
						// 刷新完成
						collectPullList.onPullUpRefreshComplete();
						String label = Assist.formatDateTime(System
								.currentTimeMillis());
						collectPullList.setLastUpdatedLabel(label);
						page++;
					}
					collectAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
					collectPullList.onPullUpRefreshComplete();
				}

			}
			// 刷新完成后隐藏等待图标
			loadafter();
		}
	}

	// 启动时确保已加载登录信息
	@Override
	protected void onStart() {
		// Until isIsloadlogininfo reports true, loadlogininfo runs on every start, before
		// super.onStart.
		if (!MelvorioApplication.isIsloadlogininfo()) {
			MelvorioApplication.loadlogininfo(collect.this);
		}
		super.onStart();
	}
}
