/*
 * Shows one merchant's menu as a category column beside a cakes list, both filled by a single
 * request that sends the merchantId passed in the starting intent. After loading, each categoryId
 * is mapped to the index of its first cake. Tapping a category scrolls the cakes list to that
 * index, and touching the cakes list reads the category of the top visible cake to move the
 * highlight. categoryIdAnchor is the highlight state both lists share; an empty value means the
 * first category is highlighted.
 */
package com.melvorio.app.ui.cake;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantU extends BaseActivity {

	private LinearLayout back;

	private TextView food_head_title;

	private String merchantId;
	private String merchantName;

	private ListView categoryListView;
	private XListView cargoListView;

	private BaseAdapter categoryAdapter;
	private BaseAdapter cargoAdapter;

	/**
	 * Both arrays start empty so the adapters report no rows before data arrives; PullMerchantData
	 * swaps in new arrays, and the adapters read these fields on every call, so they pick up the
	 * new arrays.
	 */
	private JSONArray categoryList = new JSONArray();
	private JSONArray cargoList = new JSONArray();

	/**
	 * Id of the highlighted category; empty means none has been chosen yet, and the first row is
	 * highlighted instead.
	 */
	private String categoryIdAnchor = "";
	/**
	 * Maps a categoryId to the cargoList index of the first cake in that category; it is rebuilt
	 * on every load.
	 */
	private Map<String, Integer> firstCargoOfCategoryMap = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cake_merchant);

		// The activity requires both extras; getExtras returns null when the intent carries none,
		// and this line then throws.
		merchantId = getIntent().getExtras().getString("merchantId");
		merchantName = getIntent().getExtras().getString("merchantName");

		back = (LinearLayout) findViewById(R.id.cake_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MerchantU.this.finish();
			}
		});

		food_head_title = (TextView) findViewById(R.id.cake_detail_text);
		food_head_title.setText(merchantName);
		// 分类
		categoryListView = (ListView) this.findViewById(R.id.cake_category_listview);

		// 商品
		cargoListView = (XListView) this.findViewById(R.id.cake_cargo_listview);

		// 分类适配
		categoryAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return categoryList.length();
			}

			@Override
			public Object getItem(int position) {
				// An index out of range is swallowed, so callers get null instead of an exception.
				JSONObject object = null;
				try {
					object = categoryList.getJSONObject(position);
				} catch (JSONException e) {
				}
				return object;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.cake_category_item, null);
				}
				try {
					JSONObject category = categoryList.getJSONObject(position);
					TextView categoryName = (TextView) convertView.findViewById(R.id.cake_category_name);
					TextView categoryQuantity = (TextView) convertView.findViewById(R.id.cake_category_quantity);
					View lineView = convertView.findViewById(R.id.cake_category_line);
					categoryName.setText(category.getString("name"));
					categoryQuantity.setText(category.getString("count"));
					LinearLayout categoryRow = (LinearLayout) convertView.findViewById(R.id.cake_category_w);
					// Highlights one row: row 0 when no anchor is set, otherwise the row whose id
					// equals the anchor. For example, with the anchor "7", only the category with
					// id "7" is drawn white with its line shown.
					if (("".equals(categoryIdAnchor) && position == 0) || categoryIdAnchor.equals(category.getString("id"))) {
						categoryName.setTextColor(Color.parseColor("#333333"));
						categoryRow.setBackgroundColor(Color.WHITE);
						lineView.setVisibility(View.VISIBLE);
					} else {
						categoryName.setTextColor(Color.parseColor("#949494"));
						categoryRow.setBackgroundColor(Color.parseColor("#f0efed"));
						lineView.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return convertView;
			}
		};

		// 分类列表（左侧）点击时
		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The highlight is redrawn only when the category actually changes, but the
					// scroll below runs on every tap, so tapping the current category scrolls back
					// to its first cake.
					String categoryId = categoryList.getJSONObject(position).getString("id");
					// 如果点击的分类与当前的分类相同则不管
					if (!categoryId.equals(categoryIdAnchor)) {
						// 将分类id设置为新的分类
						categoryIdAnchor = categoryId;
						// 刷新分类化描点
						categoryAdapter.notifyDataSetChanged();
					}
					// 获取该分类下第一个cargo在cargoList中的位置，此处该位置为索引值
					if (firstCargoOfCategoryMap.containsKey(categoryId)) {
						// List positions are one ahead of cargoList indices, matching the one-row
						// shift the click and touch handlers subtract; a first cake at index 4
						// scrolls to position 5.
						cargoListView.setSelection(firstCargoOfCategoryMap.get(categoryId) + 1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		categoryListView.setAdapter(categoryAdapter);

		// 商品列表适配
		cargoAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return cargoList.length();
			}

			@Override
			public Object getItem(int position) {
				JSONObject object = null;
				try {
					object = cargoList.getJSONObject(position);
				} catch (JSONException e) {
				}
				return object;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.cake_merchant_cargo_item, null);
				}
				try {
					JSONObject cargo = cargoList.getJSONObject(position);

					ImageView cargoLogo = (ImageView) convertView.findViewById(R.id.cake_merchant_cargo_imageview);
					TextView cargoName = (TextView) convertView.findViewById(R.id.cake_merchant_cargo_name);
					TextView cargoPrice = (TextView) convertView.findViewById(R.id.cake_merchant_cargo_price);
					TextView cargoPriceX = (TextView) convertView.findViewById(R.id.cake_merchant_cargo_price_x);
					TextView cargoSold = (TextView) convertView.findViewById(R.id.cake_merchant_cargo_sold);
					TextView cargoRemain = (TextView) convertView.findViewById(R.id.cake_merchant_cargo_remain);
					Assist.loadImage(cargoLogo, cargo.getString("coverUrl"));
					cargoName.setText(cargo.getString("title"));
					cargoPrice.setText(cargo.getString("price"));
					cargoPriceX.setText("￥" + cargo.getString("price_x"));
					// Draws the compare price struck through.
					cargoPriceX.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

					// 是否已售
					int salesQuantity = cargo.getInt("salesQuantity");
					// The sold count is shown only when it is positive and is hidden otherwise,
					// because recycled rows keep whatever visibility they had before.
					if (salesQuantity > 0) {
						cargoSold.setText("已售" + salesQuantity);
						cargoSold.setVisibility(View.VISIBLE);
					} else {
						cargoSold.setVisibility(View.GONE);
					}
					// 还有多少
					int stockQuantity = 0;
					cargoRemain.setText(stockQuantity > 0 ? "还剩" + stockQuantity : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return convertView;
			}
		};

		// 商品点击进入详情
		cargoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Subtracts one to turn the list position into a cargoList index; a click on
					// position 0 asks for index -1, which throws JSONException and is only logged.
					String cargoId = cargoList.getJSONObject(position - 1).getString("cargoId");
					Intent intent = new Intent(MerchantU.this, Cargo.class);
					intent.putExtra("cargoId", cargoId);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// 商品列表
		cargoListView.setAdapter(cargoAdapter);
		cargoListView.setXListViewListener(new XListView.IXListViewListener() {
			// 下拉刷新
			@Override
			public void onRefresh() {
				// A refresh reloads everything with isInit false, so no loading dialog appears and
				// the pull spinner is stopped when the load ends.
				new PullMerchantData(false).execute();
			}

			// 上拉更多
			@Override
			public void onLoadMore() {
			}
		});
		// listview里对上下滑动更改分类
		cargoListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Runs on every touch event, before the scroll, and sets the anchor to the
					// category of the top visible cake. For example, with first visible position 3
					// it reads cargoList index 2. At position 0 the index is -1, the exception is
					// logged, and the anchor stays as it was. Returning false lets the list keep
					// scrolling.
					String categoryId = cargoList.getJSONObject(cargoListView.getFirstVisiblePosition() - 1).getString("categoryId");
					if (!categoryId.equals(categoryIdAnchor)) {
						categoryIdAnchor = categoryId;
						categoryAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}
		});

		// The initial load shows the loading dialog.
		new PullMerchantData().execute();
	}

	// 加载商品列表的异步类
	private class PullMerchantData extends AsyncTask<String, Void, String> {

		/**
		 * True for the first load, false for pull-to-refresh; it selects the dialog or the
		 * spinner, both on start and on finish.
		 */
		private boolean isInit = true;

		public PullMerchantData(boolean isInit) {
			this.isInit = isInit;
		}

		public PullMerchantData() {
			this(true);
		}

		/**
		 * Clears the anchor before each load so the highlight returns to the first category.
		 */
		@Override
		protected void onPreExecute() {
			// 初始化分类化描点
			categoryIdAnchor = "";
			// 如果是非下拉刷新则显示加载中
			if (isInit) {
				// 界面显示加载中
				loddingShow("正在加载中...");
			}
		}

		/**
		 * Sends only merchantId; the response holds both the categories and the cakes.
		 */
		@Override
		protected String doInBackground(String... params) {
			// 参数对象
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			// 品牌id
			paramList.add(new BasicNameValuePair("merchantId", merchantId));
			// 请求分类与商品列表
			return Assist.postData("https://api.shop.example//cake/dataMerchant", paramList);
		}

		/**
		 * A null or empty body gives a network message; a result other than 1 or bad JSON gives a
		 * data message and leaves the old arrays and map in place.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 如果请求成功
			if (result != null && !"".equals(result)) {
				try {
					JSONObject jo = new JSONObject(result);
					// 如果获取数据正常
					if (jo.getInt("result") == 1) {
						// 取回数据
						JSONObject data = jo.getJSONObject("data");
						// 分类列表
						categoryList = data.getJSONArray("categoryList");
						// 商品列表
						cargoList = data.getJSONArray("cargoList");
						// 初始化第一商品位置
						firstCargoOfCategoryMap = new HashMap<String, Integer>();
						// 遍历商品列表
						for (int i = 0; i < cargoList.length(); i++) {
							// 取回每个商品的分类id
							String categoryId = cargoList.getJSONObject(i).getString("categoryId");
							// 如果当前分类的第一商品不存在则存起来
							if (!firstCargoOfCategoryMap.containsKey(categoryId)) {
								// Only the first index seen for each category is kept; for
								// example, categoryIds [a, a, b, a] give {a: 0, b: 2}.
								firstCargoOfCategoryMap.put(categoryId, i);
							}
						}
						// 通知分类列表更新
						categoryAdapter.notifyDataSetChanged();
						// 通知商品列表更新
						cargoAdapter.notifyDataSetChanged();
					} else {
						// 界面显示数据异常
						Assist.ToastMsg(MerchantU.this, "数据异常");
					}
				} catch (JSONException e) {
					// 界面显示数据异常
					Assist.ToastMsg(MerchantU.this, "数据异常");
				}
			} else {
				// 界面显示网络异常
				Assist.ToastMsg(MerchantU.this, "网络异常");
			}
			// 如果是非下拉刷新则隐藏加载中的信息
			if (isInit) {
				// 界面加载中的信息取消
				loddingDismiss();
			} else {
				// 如果有下拉刷新需要停止
				cargoListView.stopRefresh();
			}
		}
	}
}
