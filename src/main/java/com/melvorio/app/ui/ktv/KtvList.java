/*
 * Shows a paged list of KTV merchants fetched from a server, with two tabs that switch the tuan
 * filter and a category strip built from the server reply. Tab taps, category taps,
 * pull-to-refresh and load-more all go through loadData, which records whether to append and
 * starts a ktvTask. The task posts location, shop, page, page size, category and filter. Back on
 * the UI thread it rebuilds the category strip when reloadTop is set, replaces or extends
 * ktvListData, and notifies the adapter that shares that list. Fields such as reloadTop,
 * showLoading, categoryId and page are shared state that the handlers set before a load and the
 * task reads or resets.
 */
package com.melvorio.app.ui.ktv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.KtvAdapter;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KtvList extends BaseActivity {
	private RelativeLayout ktv_logo;
	/**
	 * Holds each category item currently in the strip, so a tap can turn all of them grey before
	 * marking the chosen one red; it is cleared whenever the strip is rebuilt.
	 */
	private Set<View> categoryViewSet = new HashSet<View>();
	private KtvAdapter indexAdapter;
	private XListView loadView;
	/**
	 * The adapter is given this same list object, so the screen changes only after this list is
	 * modified and notifyDataSetChanged is called.
	 */
	private ArrayList<JSONObject> ktvListData = new ArrayList<JSONObject>();
	/**
	 * Pull gestures set this to false so no loading dialog appears; every finished task sets it
	 * back to true.
	 */
	private boolean showLoading = true;
	private boolean loadMore = false;
	private boolean tuan = true;
	private int categoryId = 0;
	/**
	 * When true, the next reply also rebuilds the category strip, and onPreExecute uses
	 * loddingShow rather than loddingShowIsTop; it starts true, the two tabs set it again, and
	 * category taps leave it false.
	 */
	private boolean reloadTop = true;
	/**
	 * Last page number whose rows were shown; 0 means none yet.
	 */
	private int page = 0;
	/**
	 * Page size sent to the server and also the row count below which load-more is turned off.
	 */
	private int perpage = 10;
	private LinearLayout foodCatebtn;
	private PopupWindow goodsPopWin;
	private View goods_cate_pop;
	private boolean isOpenBox = true;
	private RelativeLayout Coverlayer;
	private TextView foodCatebtnText;
	private ListView omsDistinctListView;
	private ArrayList<HashMap<String, Object>> omsDistinctdate = new ArrayList<HashMap<String, Object>>();
	private String distance = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ktv);
		// The tuan tab starts selected, matching tuan = true, so it is drawn bold and the all tab
		// plain.
		TextView bold = (TextView)findViewById(R.id.ktv_tuangou);
		bold.getPaint().setFakeBoldText(true);
		bold.invalidate();
		TextView nobold = (TextView)findViewById(R.id.ktv_all);
		nobold.getPaint().setFakeBoldText(false);
		nobold.invalidate();
		ktv_logo = (RelativeLayout) findViewById(R.id.ktv_logo);
		ktv_logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.ktv_all).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Setting reloadTop makes the reply rebuild the category strip, and
						// resetting categoryId to 0 drops any earlier category choice before page
						// 1 is requested.
						reloadTop = true;
						tuan = false;
						categoryId = 0;
						distance = "";
						TextView bold = (TextView)findViewById(R.id.ktv_all);
						bold.getPaint().setFakeBoldText(true);
						bold.invalidate();
						TextView nobold = (TextView)findViewById(R.id.ktv_tuangou);
						nobold.getPaint().setFakeBoldText(false);
						nobold.invalidate();
						loadData(false);
					}
				});
		findViewById(R.id.ktv_tuangou).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mirrors the all tab, except that tuan = true adds tuan=1 to the request.
					reloadTop = true;
					tuan = true;
					categoryId = 0;
					distance = "";
					TextView bold = (TextView)findViewById(R.id.ktv_tuangou);
					bold.getPaint().setFakeBoldText(true);
					bold.invalidate();
					TextView nobold = (TextView)findViewById(R.id.ktv_all);
					nobold.getPaint().setFakeBoldText(false);
					nobold.invalidate();
					loadData(false);
				}
			});
		loadView = (XListView) findViewById(R.id.ktv_lstv);
		loadView.setDivider(null);
		indexAdapter = new KtvAdapter(ktvListData, this);
		loadView.setAdapter(indexAdapter);
		// Refresh reloads from page 1 and load-more asks for the next page; both turn off the
		// loading dialog first.
		loadView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				showLoading = false;
				loadData(false);
			}

			@Override
			public void onLoadMore() {
				showLoading = false;
				loadData(true);
			}
		});
		// The first load runs with the initial state: dialog shown, strip built, page 1 of the
		// tuan list.
		loadData(false);
		foodCatebtn = (LinearLayout)findViewById(R.id.ktv_Cate);
		foodCatebtnText = (TextView)findViewById(R.id.ktv_Catetext);
		goods_cate_pop = getLayoutInflater().inflate(R.layout.ktv_pop, null);
	}

	/**
	 * Opens _v as a dropdown under btn, offset by _x and _y; a width or height of 0 becomes
	 * WRAP_CONTENT.
	 */
	private void showPopupForGoodsCate(View _v, View btn, int _x, int _y,
			int _w, int _h) {
		goodsPopWin = new PopupWindow(this);
		int displayWidth = (_w == 0) ? WindowManager.LayoutParams.WRAP_CONTENT
				: _w;
		int displayHeight = (_h == 0) ? WindowManager.LayoutParams.WRAP_CONTENT
				: _h;
		goodsPopWin.setHeight(displayHeight);
		goodsPopWin.setWidth(displayWidth);
		// A background drawable together with outside-touchable and focusable lets a tap outside
		// the popup dismiss it, which runs the listener below.
		goodsPopWin.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		goodsPopWin.setOutsideTouchable(true);
		goodsPopWin.setFocusable(true);
		goodsPopWin.setContentView(_v);
		goodsPopWin.showAsDropDown(btn, _x, _y);
		Coverlayer.setVisibility(View.VISIBLE);
		goodsPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isOpenBox = true;
				foodCatebtnText.setTextColor(Color.parseColor("#686868"));
				Coverlayer.setVisibility(View.GONE);
			}
		});
	}

	private void loadData(boolean loadMore) {
		// Each task copies this field when it is made, so a later tap or pull cannot change how an
		// earlier task picks its page or whether it clears the list.
		this.loadMore = loadMore;
		if (!this.loadMore) {
			// A fresh load empties the adapter's itemStatusMap before the list is replaced;
			// appending keeps it.
			indexAdapter.itemStatusMap.clear();
		}
		new ktvTask().execute();
	}

	/**
	 * One load round trip: the request is built on a background thread and all views are updated
	 * in onPostExecute on the UI thread.
	 */
	private class ktvTask extends AsyncTask<Void, Void, String> {
		private JSONObject result;
		private boolean loadMore = KtvList.this.loadMore;
		// The page this task asks for; it becomes the list's page only once its rows are shown.
		private int page;

		@Override
		protected void onPreExecute() {
			if (showLoading) {
				if (reloadTop) {
					loddingShow("正在加载中..");
				} else {
					loddingShowIsTop("正在加载中..");
				}
			}
		}

		@Override
		protected String doInBackground(Void... v) {
			List<NameValuePair> ktvParams = new ArrayList<NameValuePair>();
			// Worked example: a fresh load ignores the stored page and sends page 1; a load-more
			// after page 2 was shown sends page 3. The stored page changes only after a successful
			// reply, so a failed load-more asks for the same page again.
			page = KtvList.this.page;
			if (!loadMore) {
				page = 0;
			}
			String client_lng = MelvorioApplication.my_client_lng;
			ktvParams.add(new BasicNameValuePair("client_lng", client_lng));
			String client_lat = MelvorioApplication.my_client_lat;
			ktvParams.add(new BasicNameValuePair("client_lat", client_lat));
			String k_v_shop_id = String.valueOf(MelvorioApplication.goods_shop_id);
			ktvParams.add(new BasicNameValuePair("shop_id", k_v_shop_id));
			String k_v_page = String.valueOf(++page);
			ktvParams.add(new BasicNameValuePair("page", k_v_page));
			String k_v_perpage = String.valueOf(perpage);
			ktvParams.add(new BasicNameValuePair("perpage", k_v_perpage));
			String categoryIdText = String.valueOf(categoryId);
			ktvParams.add(new BasicNameValuePair("cate_id", categoryIdText));
			// When tuan is false the parameter is left out entirely rather than sent as 0.
			if (tuan == true) {
				ktvParams.add(new BasicNameValuePair("tuan", "1"));
			}

			return Assist.postData("https://api.app.example//ktv/list",ktvParams);
		}

		@Override
		protected void onPostExecute(String _data) {
			try {
				// A null or empty reply skips every update. A JSON error is caught below and
				// leaves the list and page as they were, while the indicators are still stopped.
				if (_data != null && _data.equals("") == false) {
					result = new JSONObject(_data);
					JSONObject data = new JSONObject(result.getString("data"));
					// 加载上部分
					if (reloadTop) {
						// Cleared before the category list is read, so later category taps reload
						// only the merchant list and keep the strip.
						reloadTop = false;
						JSONArray categoryList = data
								.getJSONArray("categoryList");
						LinearLayout tuangouTop = (LinearLayout) findViewById(R.id.ktv_top_tuangou_container);
						tuangouTop.removeAllViews();
						categoryViewSet.clear();
						LayoutInflater lif = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						for (int i = 0; i < categoryList.length(); i++) {
							final JSONObject category = categoryList
									.getJSONObject(i);
							View topItem = lif.inflate(
									R.layout.ktv_bulk_top_item, null);
							TextView nameTv = (TextView) topItem
									.findViewById(R.id.ktv_bulk_top_item_name);
							ImageView iconIv = (ImageView) topItem
									.findViewById(R.id.ktv_bulk_top_item_icon);
							// The first category starts red with its icon shown; the others hide
							// their icon.
							if (i != 0) {
								iconIv.setVisibility(View.GONE);
							} else {
								nameTv.setTextColor(Color.parseColor("#e63e3a"));
							}
							nameTv.setText(category.getString("name"));
							topItem.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									for (View child : categoryViewSet) {
										TextView t = (TextView) child
												.findViewById(R.id.ktv_bulk_top_item_name);
										t.setTextColor(Color
												.parseColor("#686868"));
									}
									TextView t = (TextView) v
											.findViewById(R.id.ktv_bulk_top_item_name);
									t.setTextColor(Color.parseColor("#e63e3a"));
									try {
										// Selecting a category restarts the list at page 1;
										// reloadTop is false by now, so the strip keeps its views
										// and colours.
										categoryId = category.getInt("id");
										loadData(false);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							tuangouTop.addView(topItem);
							categoryViewSet.add(topItem);
						}
					}
					JSONArray merchantList = new JSONArray(data.getString("merchantList"));
					// The old rows are cleared only once the reply's list has been read, so a
					// failed fresh load leaves the previous list in place.
					if (!loadMore) {
						ktvListData.clear();
					}
					// Example: with perpage 10, a reply of 7 rows turns load-more off. A reply of
					// exactly 10 keeps it on, and the next reply, if shorter, turns it off.
					if (merchantList.length() < perpage) {
						loadView.setPullLoadEnable(false);
					} else {
						loadView.setPullLoadEnable(true);
					}
					for (int i = 0; i < merchantList.length(); i++) {
						JSONObject merchant = new JSONObject(merchantList.getString(i));
						ktvListData.add(merchant);
					}
					// The page is committed only after the rows were appended, which keeps the
					// retry behaviour described above.
					KtvList.this.page = page;
					indexAdapter.notifyDataSetChanged();
					if (!loadMore) {
						// A fresh list jumps back to its first row; appended rows keep the scroll
						// position.
						loadView.setSelection(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This Handler is created on the UI thread. After 500 ms it closes the refresh and
			// load-more indicators, whether or not the reply parsed.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onStopLoad();
				}
			}, 500);

			// The dialog is dismissed only when this load showed one, because both checks read
			// showLoading, which is reset only here.
			if (showLoading) {
				loddingDismiss();
			}
			showLoading = true;
		}
	}

	/**
	 * Closes both list indicators and stamps the current time as the last refresh time.
	 */
	private void onStopLoad() {
		loadView.stopRefresh();
		loadView.stopLoadMore();
		String time = com.melvorio.app.Assist
				.formatDateTime(System.currentTimeMillis());
		loadView.setRefreshTime(time);
	}

	/**
	 * Appends five distance options, each with a distance in metres as text and a display title.
	 * The last has an empty distance, the same value the tabs reset distance to. Each call appends
	 * again, so calling it twice would list every option twice.
	 */
	private void initomsdistance() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("distance", "500");
		map.put("title", "500米");
		omsDistinctdate.add(map);
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("distance", "1000");
		map1.put("title", "1公里");
		omsDistinctdate.add(map1);
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("distance", "2000");
		map2.put("title", "2公里");
		omsDistinctdate.add(map2);
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("distance", "5000");
		map3.put("title", "5公里");
		omsDistinctdate.add(map3);
		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("distance", "");
		map4.put("title", "全城");
		omsDistinctdate.add(map4);
	}
}
