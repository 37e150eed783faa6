/*
 * Builds the cake storefront screen from one index request, then pages more cakes in on demand. On
 * creation, loadIndex posts to the index endpoint and fills three parts of the screen:
 * cakeListData (the list rows), merchant logo rows placed two per row, and the ad pager with one
 * indicator dot per ad. Pull-to-refresh and load-more both run loadCargo, which either replaces
 * cakeListData with page 1 or appends the next page. cargoPage records the last page applied. Taps
 * on a cake, logo or ad start Cargo or MerchantU with the id in the intent extras, and the
 * JavaScript-callable methods open the same kinds of screens.
 */
package com.melvorio.app.ui.cake;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.cakeListAdapter;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.ui.detail;
import com.melvorio.app.ui.mainNavTopPagerAdapter;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class MerchantList extends BaseActivity implements XListView.IXListViewListener,
		ViewPager.OnPageChangeListener {
	private WebView adwebview;
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	private MelvorioApplication appContent;

	/**
	 * Shared backing list handed to cakeListAdapter; both tasks change it on the UI thread and
	 * then notify the adapter, so it must be refilled or cleared in place rather than reassigned.
	 */
	private ArrayList<JSONObject> cakeListData = new ArrayList<JSONObject>();
	private cakeListAdapter indexAdapter;
	private XListView outletsListView;
	private ListView loadView;
	private TextView food_head_title;
	/**
	 * Last page number applied to the list; it starts at 1 because the index response supplies the
	 * first page, and it only moves after a successful page response.
	 */
	private int cargoPage = 1;
	private int ifshowAd = 0;
	/**
	 * Pages of the ad pager, shared by reference with mainNavTopPagerAdapter; loadIndex appends
	 * one view per ad.
	 */
	private ArrayList<View> navTopViewList = new ArrayList<View>();
	/**
	 * Holds one dot per ad, and dot i lines up with pager page i, which onPageSelected relies on.
	 */
	private LinearLayout adDotList;
	private View headerView;
	private mainNavTopPagerAdapter viewPagerAdapter;

	private LinearLayout back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cake_index_list);

		back = (LinearLayout) findViewById(R.id.back_food_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MerchantList.this.finish();
			}
		});
		food_head_title = (TextView) findViewById(R.id.food_head_title);
		food_head_title.setText("生日蛋糕");

		outletsListView = (XListView) this.findViewById(R.id.cake_outlet_listview);
		outletsListView.setDivider(null);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated into a local variable and added as a non-selectable header, so tapping it never
		// reaches the item click listener; the ad pager is looked up inside this view further
		// down.
		View headerView = mInflater.inflate(R.layout.cake_index_head, null);
		outletsListView.addHeaderView(headerView, null, false);

		// Refresh reloads page 1 and replaces the rows; load-more appends the page after
		// cargoPage.
		outletsListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				new loadCargo(false).execute();
			}

			@Override
			public void onLoadMore() {
				new loadCargo(true).execute();
			}
		});
		outletsListView.setPullLoadEnable(true);

		// Started before the adapter exists, which still works because onPostExecute runs on the
		// main thread only after onCreate has returned and indexAdapter has been assigned.
		new loadIndex().execute();
		indexAdapter = new cakeListAdapter(cakeListData, MerchantList.this);

		outletsListView.setAdapter(indexAdapter);
		outletsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id, not the position, is used as the index into cakeListData, so this
				// relies on cakeListAdapter returning the data index as the item id.
				JSONObject object = cakeListData.get((int) id);
				try {
					String cargoId = object.getString("cargo_id");
					Intent intent = new Intent(MerchantList.this, Cargo.class);
					intent.putExtra("cargoId", cargoId);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		adDotList = (LinearLayout) findViewById(R.id.cake_yuan_w);
		ViewPager navTopPager = (ViewPager) headerView.findViewById(R.id.navTopPager);
		viewPagerAdapter = new mainNavTopPagerAdapter(navTopViewList);

		navTopPager.setAdapter(viewPagerAdapter);
		navTopPager.setOnPageChangeListener(this);
		// While a finger is down or moving on the pager, the list is asked not to intercept, so
		// horizontal swipes reach the pager; on ACTION_UP the list may intercept again. Returning
		// false lets the pager still handle the event.
		navTopPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					outletsListView.requestDisallowInterceptTouchEvent(false);
				} else {
					outletsListView.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});

	}

	/**
	 * Lays merchants out two to a row and appends the rows to the logo container without clearing
	 * it. For example, 5 merchants give rows (0,1), (2,3) and (4), and the last row's second image
	 * gets no image and no click handler.
	 */
	private void loadCargoList(JSONArray merchantList) throws JSONException {
		final LinearLayout detailCargoList = (LinearLayout) this.findViewById(R.id.cake_logo_w);

		int index = 0;
		int count = merchantList.length();

		while (index < count) {
			// inflate a layout from xml page (layout name.xml,null) (那个页面, 父容器)
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View detailItem = mInflater.inflate(R.layout.cake_logo_item, null);

			// Declared final so the click listener below captures this merchant rather than the
			// loop state.
			final JSONObject merchant1 = merchantList.getJSONObject(index);

			ImageView itemImg = (ImageView) detailItem.findViewById(R.id.cake_logo_item);

			Assist.loadImage(itemImg, merchant1.getString("om_logo_url"));

			itemImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MerchantList.this, MerchantU.class);
					try {
						intent.putExtra("merchantId", merchant1.getString("om_id"));
						intent.putExtra("merchantName", merchant1.getString("om_viewname"));
						// activity switch
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(MerchantList.this, "data error!", Toast.LENGTH_SHORT).show();
					}
				}
			});

			index++;

			// The second slot is filled only if a merchant remains; index advances once more so
			// the next row starts after it.
			if (index < count) {
				final JSONObject merchant2 = merchantList.getJSONObject(index);

				ImageView itemImg1 = (ImageView) detailItem.findViewById(R.id.cake_logo_item_1);

				Assist.loadImage(itemImg1, merchant2.getString("om_logo_url"));

				itemImg1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MerchantList.this, MerchantU.class);
						try {
							intent.putExtra("merchantId", merchant2.getString("om_id"));
							intent.putExtra("merchantName", merchant2.getString("om_viewname"));
							// activity switch
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MerchantList.this, "data error!", Toast.LENGTH_SHORT).show();
						}
					}
				});
				index++;
			}
			detailCargoList.addView(detailItem);
		}

	}

	/**
	 * Callable from page script: opens the detail screen with the given id and share image.
	 */
	@JavascriptInterface
	public void showaAdDetail(String detailId, String _shareIMG) {
		Intent intent = new Intent(MerchantList.this, detail.class);
		intent.putExtra("detail_id", detailId);
		intent.putExtra("shareIMG", _shareIMG);
		startActivity(intent);
	}

	@JavascriptInterface
	public void showaAdDetailCake(String cargoId) {
		Intent intent = new Intent(MerchantList.this, Cargo.class);
		intent.putExtra("cargoId", cargoId);
		startActivity(intent);
	}

	/**
	 * Hands the string to whatever app handles ACTION_VIEW for that URI; startActivity throws
	 * ActivityNotFoundException if no app can handle it.
	 */
	@JavascriptInterface
	public void showAdUrl(String _url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(_url);
		intent.setData(content_url);
		startActivity(intent);
	}

	/**
	 * These activity-level callbacks do nothing; the list uses the anonymous listener set in
	 * onCreate.
	 */
	@Override
	public void onRefresh() {// 下拉刷新时

	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * 用来从服务端获取商品促销列表
	 */

	private class loadIndex extends AsyncTask<Void, Void, String> {
		/**
		 * Parsed top-level response, kept on the task after onPostExecute.
		 */
		private JSONObject _no;

		@Override
		protected void onPreExecute() {
			loddingShow("正在加载中..");
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> indexParams = new ArrayList<NameValuePair>();
			return Assist.postData("https://api.shop.example//cake/index", indexParams);
		}

		@Override
		protected void onPostExecute(String _data) {
			try {
				// A null response throws here and is absorbed by the catch below, so the loading
				// dialog still closes.
				if (!_data.equals("")) {
					_no = new JSONObject(_data);

					// Each field is read as a string and parsed again, which works whether the
					// server sends nested JSON or JSON encoded as a string, because getString
					// returns the text of a nested value.
					JSONObject dataObj = new JSONObject(_no.getString("data"));
					JSONArray cargoArray = new JSONArray(dataObj.getString("cargoList"));
					JSONArray merchantArray = new JSONArray(dataObj.getString("merchantList"));
					JSONArray adList = new JSONArray(dataObj.getString("adList"));

					for (int i = 0; i < cargoArray.length(); i++) {
						JSONObject cargo = new JSONObject(cargoArray.getString(i));
						cakeListData.add(cargo);
					}

					// Load-more stays enabled only if the first page had cakes.
					if (cargoArray.length() > 0) {
						outletsListView.setPullLoadEnable(true);
					} else {
						outletsListView.setPullLoadEnable(false);
					}
					indexAdapter.notifyDataSetChanged();
					loadCargoList(merchantArray);
					indexAdapter.notifyDataSetChanged();

					// With no ads the dot row is hidden and the pager keeps no pages.
					if (adList.length() <= 0) {
						adDotList.setVisibility(View.GONE);
					} else {
						for (int j = 0; j < adList.length(); j++) {
							LayoutInflater lif = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View detailItem = lif.inflate(R.layout.cake_cargoad_item, null);
							ImageView itemImg = (ImageView) detailItem.findViewById(R.id.cake_ad_img);

							final JSONObject ad = adList.getJSONObject(j);

							Assist.loadImage(itemImg, ad.getString("adUrl"));

							detailItem.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										Intent intent = new Intent(MerchantList.this, Cargo.class);
										intent.putExtra("cargoId", ad.getString("cargoId"));

										startActivity(intent);
									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(MerchantList.this, "data error!", Toast.LENGTH_SHORT).show();
									}

								}
							});

							// The page and its dot are added in the same pass, which keeps their
							// indices aligned.
							navTopViewList.add(detailItem);
							LayoutInflater dotInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View dotItem = dotInflater.inflate(R.layout.cake_cargoad_item_yuan, null);

							adDotList.addView(dotItem);

						}
						// Page 0 is shown first, so its dot starts selected; the selected state
						// sits on the first child of each dot layout.
						LinearLayout dot = (LinearLayout) adDotList.getChildAt(0);
						dot.getChildAt(0).setSelected(true);
						viewPagerAdapter.notifyDataSetChanged();
					}

				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Runs after the try/catch, so the loading indicator closes on both success and
			// failure.
			loddingDismiss();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Selects only the dot whose index equals the new page and clears every other dot.
		for (int i = 0; i < adDotList.getChildCount(); i++) {
			LinearLayout dot = (LinearLayout) adDotList.getChildAt(i);
			if (i == position) {
				dot.getChildAt(0).setSelected(true);
			} else {
				dot.getChildAt(0).setSelected(false);
			}
		}
	}

	private class loadCargo extends AsyncTask<Void, Void, String> {
		private boolean loadMore = true;

		public loadCargo(boolean loadMore) {
			this.loadMore = loadMore;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {

			List<NameValuePair> pageParams = new ArrayList<NameValuePair>();
			if (loadMore) {
				// Load-more asks for the page after the last one applied; for example, after the
				// index load cargoPage is 1, so page 2 is requested. Refresh always asks for page
				// 1.
				pageParams.add(new BasicNameValuePair("page", (cargoPage + 1) + ""));
			} else {
				pageParams.add(new BasicNameValuePair("page", 1 + ""));
			}
			return Assist.postData("https://api.shop.example//cake/cargoIndex", pageParams);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null && !result.equals("")) {
				try {
					JSONObject jo = new JSONObject(result);
					// Only a result of 1 changes state; otherwise the list and cargoPage stay as
					// they were, so the next load-more asks for the same page again.
					if (jo.getInt("result") == 1) {
						if (loadMore) {
							cargoPage = cargoPage + 1;
						} else {
							cargoPage = 1;
							// Refresh empties the list before adding, so page 1 replaces the rows
							// instead of being appended to them.
							cakeListData.clear();
						}
						JSONArray cargoList = jo.getJSONArray("data");
						int cargoSize = cargoList.length();

						for (int i = 0; i < cargoSize; i++) {
							JSONObject cargo = new JSONObject(cargoList.getString(i));
							cakeListData.add(cargo);
						}

						// An empty page turns load-more off, so scrolling to the end stops sending
						// requests.
						if (cargoSize > 0) {
							outletsListView.setPullLoadEnable(true);
						} else {
							outletsListView.setPullLoadEnable(false);
						}
						indexAdapter.notifyDataSetChanged();

					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
			}
			// The spinner for the mode that ran is stopped whatever the outcome, so the list never
			// stays stuck in loading.
			if (loadMore) {
				outletsListView.stopLoadMore();
			} else {
				outletsListView.stopRefresh();
			}
			// Stamps the list header with the time of this attempt, including failed ones.
			String text = Assist.formatDateTime(System.currentTimeMillis());
			outletsListView.setRefreshTime(text);
		}
	}
}
