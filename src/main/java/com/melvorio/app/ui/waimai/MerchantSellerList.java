/*
 * Shows one merchant's menu as two linked lists and collects a shopping cart before opening the
 * order screen. A background task posts om_id and fills three lists from the reply: base info,
 * categories (merchantmenu) and every item (merchantCargo). The first category becomes mnc_id, and
 * putMerchntCargoList copies that category's items into putMerchantCargo for the right list. The
 * plus and minus buttons on the right update the shared counters sumNum, sumNumLeft, sumprice and
 * sumpriceNum, which drive the left badges and the OK button. OK turns every nonzero count into a
 * WmOrderInfo list for WmOrderDetail.
 */
package com.melvorio.app.ui.waimai;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.mode.WmOrderInfo;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantSellerList extends BaseActivity implements XListView.IXListViewListener {

	private List<JSONObject> wmmerchatBaseInfo = new ArrayList<JSONObject>();// 商家基本信息数组
	private List<JSONObject> merchantmenu = new ArrayList<JSONObject>(); // 左边栏目数据数组
	private List<JSONObject> merchantCargo = new ArrayList<JSONObject>(); // 总数据
	private List<JSONObject> putMerchantCargo = new ArrayList<JSONObject>(); // 右边栏目数据
	/**
	 * Quantity chosen per item, keyed by cargo_id; an entry is created at 0 only when the item's
	 * row is first drawn.
	 */
	private HashMap<String, Integer> sumNum = new HashMap<String, Integer>();
	/**
	 * Total quantity per category, keyed by mnc_id plus the suffix "left"; for example mnc_id "7"
	 * is stored under "7left".
	 */
	private HashMap<String, Integer> sumNumLeft = new HashMap<String, Integer>();
	private BaseAdapter sellerLeftAdapter; // 左边listview
	private BaseAdapter sellerRightAdapter; // 右边listview
	private TextView bulletion; // 商家公告
	private TextView deliveryArea; // 配送范围
	private Bundle bundle;
	private ListView sellerLeftView; // 导入左边listview
	private XListView sellerRightView; // 导入右边的listview
	private String om_id = "";
	private String om_viewname;
	private PopupWindow goodsPopWin;// 弹出框
	private RelativeLayout Coverlayer;// 蒙层
	private View imagePopView; // 弹出框用的view,
	private String mnc_id = ""; // 当前选中的栏目mnc_id
	private Button okButton = null;
	private boolean isOpenBox = true;
	ImageView sellerwapImage;
	TextView sellerwapTitle;
	TextView sellerwapPrice;
	private Button confirmNoButton;
	private TextView confirmText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waimai_seller_detail_list);

		// 初始化操作
		init();
		LinearLayout headBack = (LinearLayout) findViewById(R.id.cake_back);
		TextView nameView = (TextView) findViewById(R.id.cake_detail_text);
		nameView.setText(om_viewname);
		headBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MerchantSellerList.this.finish();
			}
		});
	}

	/**
	 * The order matters: extras must be read before the task that posts om_id starts, and each
	 * adapter must exist before it is attached to its list.
	 */
	private void init() {
		Coverlayer = (RelativeLayout) findViewById(R.id.Coverlayer);
		imagePopView = this.getLayoutInflater().inflate(
				R.layout.waimai_seller_img, null);
		sellerwapImage = (ImageView) imagePopView
				.findViewById(R.id.wm_sellerwap_image);
		sellerwapTitle = (TextView) imagePopView
				.findViewById(R.id.wm_sellewap_title);
		sellerwapPrice = (TextView) imagePopView
				.findViewById(R.id.wm_sellewap_pcise);
		imagePopView.findViewById(R.id.wm_sellerwap_close)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goodsPopWin.dismiss();
					}
				});

		bundle = this.getIntent().getExtras();
		// Expects the launching Intent to carry extras with om_id and om_viewname; getExtras() is
		// dereferenced directly.
		om_id = bundle.getString("om_id");
		om_viewname = bundle.getString("om_viewname");
		createSellerLeftAdater();

		sellerLeftView = (ListView) findViewById(R.id.waimai_seller_detail_left_listview);
		sellerLeftView.setAdapter(sellerLeftAdapter);

		createSellerRightAdater();
		sellerRightView = (XListView) findViewById(R.id.waimai_seller_detail_right_listview);
		sellerRightView.setAdapter(sellerRightAdapter);

		bulletion = (TextView) findViewById(R.id.waimai_detail_proclamat);
		deliveryArea = (TextView) findViewById(R.id.waimai_seller_detail_range);
		new searchViewData().execute();
		sellerLeftView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						try {
							// Switching category changes the filter key; onRefresh rebuilds the
							// right list from it, and notifying the left adapter moves the white
							// highlight to the new row.
							mnc_id = merchantmenu.get(position)
									.getString("mnc_id");
							onRefresh();
							sellerLeftAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
		getLayoutInflater()
				.inflate(R.layout.waimai_seller_detail_right_item, null);
		okButton = (Button) findViewById(R.id.waimai_seller_detail_okbutton);

		// Sets the button's initial look; sumpriceNum is still 0 here, so it starts disabled.
		changeOkButton();
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(MerchantSellerList.this, WmOrderDetail.class);
				// The totals are passed as plain values, and the chosen items go in a separate
				// extra built from all categories, not only the visible one.
				bundle.putDouble("sumprice", sumprice);
				bundle.putInt("sumpriceNum", sumpriceNum);
				bundle.putString("om_viewname", om_viewname);
				bundle.putString("om_id", om_id);
				intent.putExtra("mechantList", checkOutChangeMerchantMenu());
				intent.putExtras(bundle);
				try {
					MerchantSellerList.this
							.startActivityForResult(intent, 1);
				} catch (Exception e) {
					System.out.println(e);
				} 
			}
		});

	}

	// 中间弹出框的弹出框的设置
	@SuppressWarnings("deprecation")
	private void showPopupForGoodsCate(View contentView, View anchor,
			int offsetX, int offsetY, int width, int height) {

		// A new PopupWindow is created on every call, so goodsPopWin always refers to the most
		// recently shown one; the close button in init dismisses that one.
		goodsPopWin = new PopupWindow(this);
		int showWidth;
		int showHeight;
		// Width 0 and height 0 mean fill the parent, height -1 means wrap content, and anything
		// else is used as pixels. The image click passes -1 for both, so the width stays -1 (the
		// value of FILL_PARENT) and the height becomes WRAP_CONTENT.
		if (width == 0)
			showWidth = ViewGroup.LayoutParams.FILL_PARENT;
		else
			showWidth = width;

		if (height == 0)
			showHeight = ViewGroup.LayoutParams.FILL_PARENT;
		else if (height == -1)
			showHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		else
			showHeight = height;

		goodsPopWin.setHeight(showHeight);
		goodsPopWin.setWidth(showWidth);

		// A background drawable, even a transparent one, is set together with outside-touchable
		// and focusable so that taps outside the popup or the back key can dismiss it.
		goodsPopWin.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000"))); // 设置背景颜色为透明
		goodsPopWin.setOutsideTouchable(true);// 外部可触摸
		goodsPopWin.setFocusable(true);
		goodsPopWin.setContentView(contentView); // 设置弹出框的内容View
		goodsPopWin.setAnimationStyle(R.style.AnimBottom);
		goodsPopWin.showAtLocation(anchor, Gravity.CENTER, offsetX, offsetY);
		// The dimming layer is shown with the popup and hidden again only in the dismiss listener
		// below.
		Coverlayer.setVisibility(View.VISIBLE);

		goodsPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				isOpenBox = true;
				Coverlayer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Walks every loaded item across all categories and keeps those with a nonzero count in
	 * sumNum. Items whose row was never drawn have no sumNum entry and are skipped. For example,
	 * cargo A with count 2 yields one WmOrderInfo with seller_number 2. A JSONException on one
	 * item drops only that item, because the object is added after all its fields are read.
	 */
	private ArrayList checkOutChangeMerchantMenu() {

		ArrayList checkedOutCargo = new ArrayList();
		for (int i = 0; i < merchantCargo.size(); i++) {
			try {
				String cargoid = merchantCargo.get(i).getString("cargo_id");
				if (sumNum.get(cargoid) != null && sumNum.get(cargoid) != 0) {
					WmOrderInfo wm = new WmOrderInfo();
					wm.setCargo_id(merchantCargo.get(i)
							.getString("cargo_id"));
					wm.setCargo_price(Double.parseDouble(merchantCargo
							.get(i).getString("cargo_price")));
					wm.setCargo_title(merchantCargo.get(i).getString(
							"cargo_title"));
					wm.setMn_id(merchantCargo.get(i).getString("mn_id"));
					wm.setOm_id(merchantCargo.get(i).getString("om_id"));
					wm.setSeller_number(sumNum.get(cargoid));
					checkedOutCargo.add(wm);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return checkedOutCargo;
	}

	private double sumprice = 0.00;
	private int sumpriceNum = 0;

	/**
	 * The button is enabled and red exactly when sumpriceNum is nonzero; otherwise it gets the
	 * plain drawable and is disabled.
	 */
	private void changeOkButton() {
		if (sumpriceNum != 0) {
			okButton.setEnabled(true);
			Drawable draw = getBaseContext().getResources().getDrawable(
					R.drawable.wm_buy_btn_red);
			okButton.setBackgroundDrawable(draw);
		} else {
			Drawable draw = getBaseContext().getResources().getDrawable(
					R.drawable.wm_buy_btn);
			okButton.setBackgroundDrawable(draw);
			okButton.setEnabled(false);
		}
	}

	// 左边的列表的Adapter创建
	private void createSellerLeftAdater() {
		sellerLeftAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return merchantmenu.size();
			}

			@Override
			public Object getItem(int position) {
				return merchantmenu.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView,
					final ViewGroup parent) {
				if (convertView == null) {
					convertView = MerchantSellerList.this.getLayoutInflater()
							.inflate(R.layout.waimai_seller_detail_left_item,
									null);
				}
				// The view fields below are looked up again on every call, including recycled
				// rows, so each row shows the category at its current position.
				View border = convertView.findViewById(R.id.wamei_category_view);
				TextView sellername = (TextView) convertView
						.findViewById(R.id.waimai_name); // 获得栏目名称
				TextView sellerChangeNum = (TextView) convertView
						.findViewById(R.id.waimai_quantity); // 获得商品去数量
				LinearLayout ly = (LinearLayout) convertView
						.findViewById(R.id.wamei_category_line);

				try {

					sellername.setText(merchantmenu.get(position).getString(
							"mnc_name"));
					String mnc_idrow = merchantmenu.get(position).getString(
							"mnc_id");
					// The row whose mnc_id matches the selected one gets a white background and a
					// visible border; the others get a light grey background.
					if (mnc_idrow.equals(mnc_id)) {
						ly.setBackgroundColor(Color.parseColor("#ffffff"));
						border.setVisibility(View.VISIBLE);
					} else {
						ly.setBackgroundColor(Color.parseColor("#f8f8f8"));
						border.setVisibility(View.GONE);
					}
					// The badge shows the category total from sumNumLeft. It stays hidden when the
					// entry is missing (no row of that category drawn yet) or when the total is 0.
					if (sumNumLeft.get(mnc_idrow + "left") != null) {
						int num = sumNumLeft.get(merchantmenu.get(position)
								.getString("mnc_id") + "left");
						sellerChangeNum.setVisibility(View.VISIBLE);
						if (num == 0) {

							sellerChangeNum.setText("0");
							sellerChangeNum.setVisibility(View.GONE);

						} else {

							sellerChangeNum.setText(Integer.toString(num));
							sellerChangeNum.setVisibility(View.VISIBLE);
						}

					} else {
						sellerChangeNum.setText("");
						sellerChangeNum.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return convertView;
			}
		};
	}

	// 右边的列表的Adapter创建
	private void createSellerRightAdater() {
		sellerRightAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return putMerchantCargo.size();
			}

			@Override
			public Object getItem(int position) {
				return putMerchantCargo.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView,
					final ViewGroup parent) {
				if (convertView == null) {
					convertView = MerchantSellerList.this.getLayoutInflater()
							.inflate(R.layout.waimai_seller_detail_right_item,
									null);
				}
				try {

					ImageView sellerImage = (ImageView) convertView
							.findViewById(R.id.seller_image);
					// Rows with a non-empty cover URL show the image, and tapping it opens the
					// enlarged popup. Rows with an empty URL hide the image view, so a recycled
					// row does not keep an old picture.
					if (!putMerchantCargo.get(position)
							.getString("cargo_cover_url").equals("")) {
						sellerImage.setVisibility(View.VISIBLE);
						Assist.loadImage(sellerImage, putMerchantCargo.get(
								position).getString("cargo_cover_url"));

						sellerImage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									// The shared popup view is filled with this row's image, title
									// and price just before it is shown.
									Assist.loadImage(sellerwapImage,
											putMerchantCargo.get(position)
													.getString(
															"cargo_cover_url"));
									sellerwapTitle.setText(putMerchantCargo
											.get(position).getString(
													"cargo_title"));
									sellerwapPrice.setText(putMerchantCargo
											.get(position).getString(
													"cargo_price"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								showPopupForGoodsCate(imagePopView,
										sellerImage, 0, 0, -1, -1);

							}
						});
					} else {
						sellerImage.setVisibility(View.GONE);
					}
					String cargoIdSearch = putMerchantCargo.get(
							position).getString("cargo_id");
					String mncID = putMerchantCargo.get(position)
							.getString("mnc_id");
					// 初始化商品数量和左边栏目的数量
					if (sumNum.get(cargoIdSearch) == null) {
						sumNum.put(cargoIdSearch, 0);
					}
					if (sumNumLeft.get(mncID + "left") == null) {
						sumNumLeft.put(mncID + "left", 0);
					}

					TextView sellerName = (TextView) convertView
							.findViewById(R.id.seller_name);
					TextView salesVolume = (TextView) convertView
							.findViewById(R.id.sales_volume);
					TextView wmUnitPrice = (TextView) convertView
							.findViewById(R.id.waimai_unit_price);

					sellerName.setText(putMerchantCargo.get(position)
							.getString("cargo_title"));
					int sellNum = putMerchantCargo.get(position).getInt(
							"month_sell_num");
					// A monthly sales figure of 0 or less shows an empty label instead of the text
					// "已售0".
					if(sellNum>0){
						salesVolume.setText("已售"+sellNum);
					}else{
						salesVolume.setText("");
					}
					
					wmUnitPrice.setText(putMerchantCargo.get(position)
							.getString("cargo_price"));
					ImageView numMinus = (ImageView) convertView
							.findViewById(R.id.waimaipay_numplus);
					ImageView numAdd = (ImageView) convertView
							.findViewById(R.id.waimaipay_numadd);
					EditText numTextView = (EditText) convertView
							.findViewById(R.id.waimaipay_num);

					int num = sumNum.get(putMerchantCargo.get(position)
							.getString("cargo_id"));
					numTextView.setText(Integer.toString(num));
					// The minus button and the quantity field are INVISIBLE rather than GONE, so
					// they keep their space and the row layout does not shift when the count
					// reaches 0.
					if (num > 0) {
						numMinus.setVisibility(View.VISIBLE);
						numTextView.setVisibility(View.VISIBLE);
					} else {
						numMinus.setVisibility(View.INVISIBLE);
						numTextView.setVisibility(View.INVISIBLE);
					}
					// These are the activity's footer views for the total price and total count,
					// not views inside the row.
					final TextView detail = (TextView) findViewById(R.id.waimai_seller_detail_price);
					final TextView detailNum = (TextView) findViewById(R.id.waimai_seller_detail_null);
					// Listeners are bound again on every getView with the current position, so a
					// recycled row always changes the item it now displays.
					numMinus.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								int count = sumNum
										.get(putMerchantCargo.get(position)
												.getString("cargo_id"));
								// Nothing changes unless count is above 0. Each running total is
								// only lowered when it is positive, so none of them can go below
								// zero.
								double price = Double
										.parseDouble(putMerchantCargo.get(
												position).getString(
												"cargo_price"));
								if (sumprice > 0) {
									if (count > 0) {
										// The subtraction goes through BigDecimal built from the
										// decimal strings to avoid binary rounding. For example,
										// 0.3 minus 0.1 gives 0.2 rather than 0.19999999999999998.
										BigDecimal bd1 = new BigDecimal(
												Double.toString(sumprice));
										BigDecimal bd2 = new BigDecimal(
												Double.toString(price));
										sumprice = bd1.subtract(bd2)
												.doubleValue();
									}
								} else {
									// When sumprice is already 0 or less it is reset to exactly
									// 0.00 instead of being reduced.
									sumprice = 0.00;
								}
								detail.setText(Double.toString(sumprice) + "元");
								if (sumNumLeft.get(mncID + "left") > 0) {
									if (count > 0) {
										int sum = sumNumLeft.get(mncID + "left") - 1;

										sumNumLeft.put(mncID + "left", sum);
									}
								}

								if (sumpriceNum != 0) {
									if (count > 0) {
										sumpriceNum = sumpriceNum - 1;
									}
								}

								detailNum.setText(Integer.toString(sumpriceNum)
										+ "份");

								if (count > 0) {
									count = count - 1;
								} else {
									count = 0;
								}

								sumNum.put(putMerchantCargo.get(position)
										.getString("cargo_id"), count);
								numTextView.setText(Integer.toString(count));
								if (count > 0) {
									numMinus.setVisibility(View.VISIBLE);
									numTextView.setVisibility(View.VISIBLE);
								} else {
									numMinus.setVisibility(View.INVISIBLE);
									numTextView.setVisibility(View.INVISIBLE);
								}

								// Redraws the left badges and then re-checks whether the OK button
								// should stay enabled.
								sellerLeftAdapter.notifyDataSetChanged();
								changeOkButton();
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
					numAdd.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							try {
								int count = sumNum
										.get(putMerchantCargo.get(position)
												.getString("cargo_id"));
								// A count of 0 or less goes straight to 1; otherwise it rises by
								// one. For example, 0 becomes 1 and 3 becomes 4.
								if (count <= 0) {
									count = 1;
								} else {
									count = count + 1;
								}

								numTextView.setText(Integer.toString(count));

								if (count > 0) {
									numMinus.setVisibility(View.VISIBLE);
									numTextView.setVisibility(View.VISIBLE);
								} else {
									numMinus.setVisibility(View.INVISIBLE);
									numTextView.setVisibility(View.INVISIBLE);
								}

								sumNum.put(putMerchantCargo.get(position)
										.getString("cargo_id"), count);

								double price = Double
										.parseDouble(putMerchantCargo.get(
												position).getString(
												"cargo_price"));
								// The sum is exact in decimal: with sumprice 12.5 and price 3.3
								// the new total is 15.8.
								BigDecimal bd1 = new BigDecimal(
										Double.toString(sumprice));
								BigDecimal bd2 = new BigDecimal(
										Double.toString(price));
								sumprice = bd1.add(bd2).doubleValue();

								detail.setText(Double.toString(sumprice) + "元"); // 物品的价格
								sumpriceNum = sumpriceNum + 1; // 物品总数量
								detailNum.setText(Integer.toString(sumpriceNum)
										+ "份"); // 显示总份数

								// The category entry must already exist, because the addition
								// unboxes it; getView created it above before this listener could
								// be clicked.
								int sum = sumNumLeft.get(putMerchantCargo.get(
										position).getString("mnc_id")
										+ "left") + 1;
								sumNumLeft.put(putMerchantCargo.get(position)
										.getString("mnc_id") + "left", sum);

								sellerLeftAdapter.notifyDataSetChanged();
								changeOkButton();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e) {
					e.toString();
					e.printStackTrace();
				}
				return convertView;
			}
		};

	}

	// 数据填充
	private void putMerchntCargoList() {
		// Rebuilds the right list for the selected category. Items with a non-blank cover URL come
		// first, and items whose URL is blank after trimming come last, with the original order
		// kept inside each group. For example, [A without image, B with image, C with image]
		// becomes [B, C, A].
		putMerchantCargo.clear();
		List<JSONObject> noImageMerchantCargo = new ArrayList<JSONObject>();
		for (int i = 0; i < merchantCargo.size(); i++) {
			try {
				if (merchantCargo.get(i).getString("mnc_id").equals(mnc_id)) {
					if (merchantCargo.get(i).getString("cargo_cover_url")
							.trim().equals("")) {
						noImageMerchantCargo.add(merchantCargo.get(i));
					} else {
						putMerchantCargo.add(merchantCargo.get(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		putMerchantCargo.addAll(noImageMerchantCargo);
	}

	/**
	 * Redraws both lists and updates the OK button from the current totals.
	 */
	private void refreshAll() {
		sellerLeftAdapter.notifyDataSetChanged();
		sellerRightAdapter.notifyDataSetChanged();
		changeOkButton();
	}

	private class searchViewData extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// The loading indicator shown here is dismissed at the end of onPostExecute on every
			// path, including an empty reply or a parse error.
			loddingShow("正在加载中...");
		}

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> contactParams = new ArrayList<NameValuePair>();
			contactParams.add(new BasicNameValuePair("om_id", om_id));
			// Runs off the main thread and sends only om_id as a form field; the raw reply string
			// goes to onPostExecute.
			String result = Assist.postData("https://api.shop.example//waimai/search",
					contactParams);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty or null reply leaves all lists empty. A missing array key throws
			// JSONException, which is caught and stops parsing of the remaining arrays.
			if (result != null && !result.equals("")) {
				try {
					JSONObject response = new JSONObject(result);

					JSONArray baseInfoArray = response
							.getJSONArray("wmmerchatBaseInfo");
					for (int i = 0; i < baseInfoArray.length(); i++) {
						// The text fields are overwritten on each pass, so with several base-info
						// entries the last one is what stays on screen.
						bulletion.setText(baseInfoArray.getJSONObject(i)
								.getString("m_bulletin"));
						deliveryArea.setText(baseInfoArray.getJSONObject(i)
								.getString("m_delivery_area"));
						wmmerchatBaseInfo.add(baseInfoArray.getJSONObject(i));
					}

					JSONArray menuArray = response.getJSONArray("merchantmenu");
					for (int i = 0; i < menuArray.length(); i++) {
						// The first category becomes the initial selection, so its items are the
						// ones shown first on the right.
						if (i == 0) {
							mnc_id = menuArray.getJSONObject(i).getString(
									"mnc_id");
						}
						merchantmenu.add(menuArray.getJSONObject(i));
					}

					JSONArray cargoArray = response
							.getJSONArray("merchantCargo");
					for (int i = 0; i < cargoArray.length(); i++) {
						merchantCargo.add(cargoArray.getJSONObject(i));
					}
					if (merchantmenu.size() != 0) {
						sellerLeftAdapter.notifyDataSetChanged();
					}
					// The right list is filtered only when at least one item was loaded; otherwise
					// it stays empty.
					if (merchantCargo.size() != 0) {
						putMerchntCargoList();
						sellerRightAdapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			loddingDismiss();
		}
	}

	/**
	 * Both refresh and load more only filter the already-loaded items again; neither one fetches
	 * new data.
	 */
	@Override
	public void onRefresh() {
		putMerchntCargoList();
		sellerRightAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
		putMerchntCargoList();
		sellerRightAdapter.notifyDataSetChanged();
	}
}
