/*
 * Shows one merchant's product categories beside a paged list of that merchant's products.
 * onCreate reads the merchant id and name from the launching intent and binds two adapters to the
 * shared categoryList and cargoList. It then starts PullMerchantData, which fills both lists and
 * makes the first category the selected one. Tapping a category, pulling to refresh or scrolling
 * to load more runs PullCargoData, which reads the shared categoryId and cargoPage fields to fetch
 * one page and then either replaces or extends cargoList. Tapping a product opens Cargo with that
 * product's id.
 */
package com.melvorio.app.ui.cake;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Merchant extends BaseActivity {
	private TextView food_head_title;
	private LinearLayout back;

	private ListView categoryListView;
	private XListView cargoListView;

	private List<JSONObject> categoryList = new ArrayList<JSONObject>();
	private List<JSONObject> cargoList = new ArrayList<JSONObject>();

	private String merchantId;
	private String merchantName = "";
	/**
	 * Stays empty until the merchant response arrives. getView compares it against each row's
	 * bmi_id to pick the highlighted row, and PullCargoData sends it as the category filter.
	 */
	private String categoryId = "";
	/**
	 * One-based page number shared by every PullCargoData run: a refresh resets it to 1 and each
	 * load-more adds one before the request is built.
	 */
	private int cargoPage = 1;

	private BaseAdapter categoryAdapter, cargoAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cake_merchant);
		// getExtras() is dereferenced directly, so the starting intent must carry extras holding
		// both merchantId and merchantName.
		merchantId = this.getIntent().getExtras().getString("merchantId");
		merchantName = this.getIntent().getExtras().getString("merchantName");
		
		back = (LinearLayout) findViewById(R.id.cake_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		food_head_title = (TextView) findViewById(R.id.cake_detail_text);
		food_head_title.setText(merchantName);

		categoryListView = (ListView) findViewById(R.id.cake_category_listview);
		cargoListView = (XListView) findViewById(R.id.cake_cargo_listview);

		// 分类adapter
		categoryAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused as they are, so every branch below must reset colour,
				// background and line visibility; otherwise a row could keep the previous row's
				// highlight.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.cake_category_item, null);
				}
				try {
					// 获取位置分类对象
					final JSONObject category = categoryList.get(position);
					TextView categoryName = (TextView) convertView
							.findViewById(R.id.cake_category_name);
					TextView categoryQuantity = (TextView) convertView
							.findViewById(R.id.cake_category_quantity);
					View lineView = convertView
							.findViewById(R.id.cake_category_line);

					category.getString("bmi_name");

					// 设置分类名称
					categoryName.setText(category.getString("bmi_name"));

					// 设置数量
					categoryQuantity.setText(category.getString("count"));
					
					LinearLayout categoryRow = (LinearLayout) convertView.findViewById(R.id.cake_category_w);

					Log.d("text", categoryId);
					Log.d("text", category.getString("bmi_id"));
					// The row whose bmi_id equals categoryId gets dark text, a white background
					// and a visible line. For example, with categoryId "7", only the row with
					// bmi_id "7" is highlighted and every other row is greyed.
					if (categoryId.equals(category.getString("bmi_id"))) {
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

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return categoryList.get(position);
			}

			@Override
			public int getCount() {
				return categoryList.size();
			}
		};
		
		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				JSONObject category = categoryList.get(position);
				try {
					// categoryId is set before invalidateViews so the repaint moves the highlight,
					// and before the task starts so the request filters by the new category;
					// PullCargoData(false) resets to page 1 and replaces the list.
					categoryId = category.getString("bmi_id");
					categoryListView.invalidateViews();
					loddingShowIsload("正在加载..");
					new PullCargoData().execute();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		categoryListView.setAdapter(categoryAdapter);

		// 商品adapter
		cargoAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.cake_merchant_cargo_item, null);
				}
				try {
					JSONObject cargo = cargoList.get(position);

					ImageView cargoLogo = (ImageView) convertView
							.findViewById(R.id.cake_merchant_cargo_imageview);
					TextView cargoName = (TextView) convertView
							.findViewById(R.id.cake_merchant_cargo_name);
					TextView cargoPrice = (TextView) convertView
							.findViewById(R.id.cake_merchant_cargo_price);
					TextView cargoPriceX = (TextView) convertView
							.findViewById(R.id.cake_merchant_cargo_price_x);
					TextView cargoSold = (TextView) convertView
							.findViewById(R.id.cake_merchant_cargo_sold);
					TextView cargoRemain = (TextView) convertView
							.findViewById(R.id.cake_merchant_cargo_remain);

					Assist.loadImage(cargoLogo,
							cargo.getString("cargo_cover_url"));
					cargoName.setText(cargo.getString("cargo_basic_title"));
					cargoPrice.setText(cargo.getString("price"));
					// price_x is shown with a currency sign and struck through, next to the plain
					// price.
					cargoPriceX.setText("￥" + cargo.getString("price_x"));
					cargoPriceX.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);// 画删除线
					int sold = 0;
					// A missing number leaves sold at 0, which hides the label. For example, "12"
					// shows "已售12", while "" or "abc" hides it; a missing key instead throws
					// JSONException and skips the rest of this row's binding.
					try {
						// 已售
						sold = Integer.parseInt(cargo.getString("cargo_paid_num"));
					} catch (NumberFormatException e) {
					}
					if (sold > 0) {
						cargoSold.setText("已售" + sold);
						cargoSold.setVisibility(View.VISIBLE);
					} else {
						cargoSold.setVisibility(View.GONE);
					}
					int remain = 0;
					try {
						// 还剩
						remain = Integer.parseInt(cargo.getString("cargo_stock"));
					} catch (NumberFormatException e) {
					}
					// Stock of zero or an unparseable stock value shows empty text rather than
					// hiding the view.
					cargoRemain.setText(remain > 0 ? "还剩"+remain : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return cargoList.get(position);
			}

			@Override
			public int getCount() {
				return cargoList.size();
			}
		};

		cargoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The id argument comes from getItemId, which returns the adapter position, so it
				// is used directly as the index into cargoList.
				JSONObject object = cargoList.get((int) id);
				try {
					String cargoId = object.getString("cargo_id");
					Intent intent = new Intent(Merchant.this, Cargo.class);
					intent.putExtra("cargoId", cargoId);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		cargoListView.setAdapter(cargoAdapter);
		// A pull-down refresh reloads page 1 and replaces the list; load-more fetches the next
		// page and appends to it.
		cargoListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				new PullCargoData().execute();
			}
			@Override
			public void onLoadMore() {
				new PullCargoData(true).execute();
			}
		});

		// First load; the cargo list is filled here from the merchant response, not by
		// PullCargoData.
		new PullMerchantData().execute();
	}

	/**
	 * 拉取商户数据
	 * 
	 */
	private class PullMerchantData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			loddingShow("正在加载中...");
		}

		// 后台处理
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> merchantParams = new ArrayList<NameValuePair>();
			merchantParams.add(new BasicNameValuePair("merchantId", merchantId));

			String data = Assist.postData("https://api.app.example//cake/merchant", merchantParams);

			return data;
		}

		// 拉取后
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null or empty response skips parsing but still reaches loddingDismiss, so the
			// dialog shown in onPreExecute is always closed.
			if (result != null && !"".equals(result)) {

				try {
					JSONObject jo = new JSONObject(result);
					// Only a result code of 1 is processed; any other code leaves both lists
					// unchanged.
					if (jo.getInt("result") == 1) {
						// 获取分类和商品列表
						JSONObject data = jo.getJSONObject("data");
						JSONArray categoryList = data
								.getJSONArray("categoryList");
						JSONArray cargoList = data.getJSONArray("cargoList");

						// Categories are appended without clearing first, and the first element's
						// bmi_id becomes the selected categoryId, which the later notify uses to
						// highlight that row.
						for (int i = 0; i < categoryList.length(); i++) {
							Merchant.this.categoryList.add(categoryList
									.getJSONObject(i));
							if (i == 0) {
								categoryId = categoryList.getJSONObject(i)
										.getString("bmi_id");
							}
						}
						Merchant.this.categoryAdapter.notifyDataSetChanged();

						int contentSize = cargoList.length();
						for (int i = 0; i < contentSize; i++) {
							Merchant.this.cargoList
									.add(cargoList.getJSONObject(i));
						}
						// 如果不少于10条就需要加载更多
						if (contentSize >= 10) {
							cargoListView.setPullLoadEnable(true);
						} else {
							cargoListView.setPullLoadEnable(false);
						}

						Merchant.this.cargoAdapter.notifyDataSetInvalidated();

						// With no products, the list area is swapped for the empty-state view. The
						// two views are never swapped back here, and PullCargoData does not touch
						// them.
						if (contentSize <= 0) {
							findViewById(R.id.cake_merchant_have_cargo)
									.setVisibility(View.GONE);
							findViewById(R.id.cake_merchant_no_cargo)
									.setVisibility(View.VISIBLE);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			loddingDismiss();
		}
	}

	/**
	 * 拉取商品数据
	 *
	 */
	private class PullCargoData extends AsyncTask<String, Void, String> {
		// 判断是否加载更多
		private boolean more = false;

		public PullCargoData() {
			this(false);
		}

		public PullCargoData(boolean more) {
			super();
			this.more = more;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 后台处理
		@Override
		protected String doInBackground(String... params) {
			// The page counter is changed on the background thread before the request is built.
			// For example, two load-mores after a refresh send pages 2 and then 3. The counter
			// advances even if the request later fails.
			if (more) {// 加载下一页
				cargoPage++;
			} else {
				cargoPage = 1;
			}

			List<NameValuePair> cargoParams = new ArrayList<NameValuePair>();
			cargoParams.add(new BasicNameValuePair("merchantId", merchantId));
			cargoParams.add(new BasicNameValuePair("categoryId", categoryId));
			cargoParams.add(new BasicNameValuePair("page", cargoPage+""));

			return Assist.postData("https://api.app.example//cake/cargoMerchant", cargoParams);
		}

		// 拉取后
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && !"".equals(result)) {
				try {
					JSONObject jo = new JSONObject(result);
					if (jo.getInt("result") == 1) {// 请求成功
						// Clearing happens only after a successful parse, so a failed refresh
						// keeps the old items on screen.
						if (!more) {// 如果不是加载更多，就清空原来数据
							cargoList.clear();
						}
						JSONArray data = jo.getJSONArray("data");
						int contentSize = data.length();
						for (int i = 0; i < contentSize; i++) {
							cargoList.add(data.getJSONObject(i));
						}
						// 如果不少于10条就需要加载更多
						if (contentSize >= 10) {
							cargoListView.setPullLoadEnable(true);
						} else {
							cargoListView.setPullLoadEnable(false);
						}
						cargoAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 刷新完成,隐藏PullToRefresh
			if (more) {// 加载更多
				cargoListView.stopLoadMore();
			} else {
				cargoListView.stopRefresh();
			}
			// 刷新列表时间
			String text = Assist.formatDateTime(System.currentTimeMillis());
			cargoListView.setRefreshTime(text);
			// Closes the dialog opened by a category tap; for refresh and load-more runs no dialog
			// was opened through this path.
			loddingDismiss();
		}
	}
}
