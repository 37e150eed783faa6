/*
 * Drives a scrolling list of goods that can be narrowed by category, merchant, sort order and two
 * checkbox filters. The filter fields and the page counter are the shared state: every list
 * request sends the current cate_id, omid, sort, ifreserve, iftimelimit and ifsubsidy, built on
 * the UI thread and read again inside background tasks. A full load replaces the list, while
 * refresh and load-more go through the XListView callbacks. A category task fills the category and
 * merchant popups. The popup buttons are wired only after that task first succeeds. Which header
 * and labels appear depends on MelvorioApplication.goods_shop_id.
 */
package com.melvorio.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.foodAdapter;
import com.melvorio.app.adapter.foodOpenAdapter;
import com.melvorio.app.adapter.foodcatesAdapter;
import com.melvorio.app.ui.so.so;
import com.melvorio.app.view.XListView;
import com.melvorio.app.view.XListView.IXListViewListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the XListView listener in init, so pull-down calls onRefresh and pull-up calls
 * onLoadMore.
 */
public class food extends BaseActivity implements IXListViewListener {
	private MelvorioApplication appContent;
	private XListView foodListView;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private LinearLayout foodheader;
	private View goods_cate_pop;
	private View om_pop;
	private View sort_pop;
	private PopupWindow goodsPopWin;
	private PopupWindow sortPopWin;
	private PopupWindow omPopWin;
	private Button goodsortcmbtn;
	private RadioButton goodsortbtn1;
	private RadioButton goodsortbtn2;
	private RadioButton goodsortbtn3;
	private RadioButton goodsortbtn4;
	private CheckBox goodsortcb1;
	private CheckBox goodsortcb2;
	/**
	 * Label shown on the sort button after the sort popup is confirmed; each radio button
	 * overwrites it with its own text.
	 */
	private String sortTextString = "排序筛选";

	private TextView food_head_title;

	private LinearLayout back_food_left;
	
	private LinearLayout food__top_nav;

	private LinearLayout food_pb_container;
	private ProgressBar food_pb_load;
	private TextView food_nothing;
	
	private LinearLayout foodCatebtn;
	private LinearLayout ombtn;
	private LinearLayout sortbtn;
	private ImageView foodCatebtnImg;
	private ImageView ombtnImg;
	private ImageView sortbtnImg;
	private TextView foodCatebtnText;
	private TextView ombtnText;
	private TextView sortbtnText;

	private View foodChihuoHeaderView; // 吃喝 头部

	private View foodLirenHeaderView; // 丽人 头部

	private View foodYuleHeaderView; // 娱乐 头部
	
	private Handler handler;
	
	private GridView foodcatesListView;
	private ArrayList<JSONObject> foodcatesData = new ArrayList<JSONObject>();
	private foodcatesAdapter foodcatesAdapter;
	private ArrayList<JSONObject> foodListData;
	private foodAdapter foodAdapter;
	/**
	 * Rows for the category popup, each a map with "title", "num" and "id" keys, rebuilt by
	 * loadGoodsCateTask.
	 */
	private ArrayList<HashMap<String, Object>> ahGoodsChild;
	private HashMap<String, JSONObject> fcSubCate;
	/**
	 * Merchant popup rows and their source objects; ommap is keyed by the row index as a string,
	 * so a grid position maps straight back to its JSON.
	 */
	private ArrayList<HashMap<String, Object>> omviews = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, JSONObject> ommap = new HashMap<String, JSONObject>();
	private foodOpenAdapter saGoodsChild;
	private ListView goodsCateChildListView;
	/**
	 * Category source objects keyed by row index as a string, matching the order of ahGoodsChild.
	 */
	private HashMap<String, JSONObject> hmSubCate;
	private foodOpenAdapter omlistAdapter;
	private GridView omView;
	/**
	 * Filters sent with every list request; an empty string is sent as is, and "0" from a category
	 * pick is turned into "" before sending.
	 */
	private String cate_id = "";
	private String omid = "";
	private String sort = "";

	private String ifreserve = "";
	private String iftimelimit = "";
	private String ifsubsidy = "";
	/**
	 * True while the last list request was a pull-to-refresh, false for load-more; refgoodsTask
	 * reads it both before and after its request.
	 */
	private boolean mIsStart = false;
	/**
	 * Next page number for load-more. It is reset to 2 after each full or refreshed load, because
	 * those requests send no page parameter.
	 */
	private int page = 2;
	private int lastItem = 0;

	private LayoutInflater lif;

	/**
	 * Set while a background page load is running, so a second scroll-triggered load returns
	 * early.
	 */
	private boolean reffooding = false;

	private boolean isalreadyomsbtn = false; // 商家 分类 排序
												// 按钮是否已经被初始化 false为未初始化

	private boolean isalreadycatebtn = true; // 初次打开 加载 分类 商家加载完成

	/**
	 * Lets only one popup open at a time: each popup button clears it, and the popup's dismiss
	 * listener sets it again.
	 */
	private boolean isOpenBox = true; // 控制按钮点击

	private RelativeLayout Coverlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application object is read before super.onCreate; init later uses it for every list
		// request through foodData.
		appContent = (MelvorioApplication) getApplication();
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.a_food_list, null);

		setContentView(view);
		init();
	}

	/**
	 * Looks up all views, builds the three popups and the list header, and starts the category and
	 * first list loads. Views must be found before the tasks finish, because their onPostExecute
	 * methods touch these fields.
	 */
	public void init() {
		handler = new Handler();
		hmSubCate = new HashMap<String, JSONObject>();
		food_head_title = (TextView) findViewById(R.id.food_head_title);
		back_food_left = (LinearLayout) findViewById(R.id.back_food_left);
		food__top_nav = (LinearLayout) findViewById(R.id.food__top_nav);
		foodCatebtn = (LinearLayout) findViewById(R.id.foodCate);
		ombtn = (LinearLayout) findViewById(R.id.ombtn);
		sortbtn = (LinearLayout) findViewById(R.id.sortbtn);
		foodCatebtnImg = (ImageView) findViewById(R.id.foodCateImg);
		ombtnImg = (ImageView) findViewById(R.id.ombtnImg);
		sortbtnImg = (ImageView) findViewById(R.id.sortbtnImg);
		foodCatebtnText = (TextView) findViewById(R.id.foodCateText);
		ombtnText = (TextView) findViewById(R.id.ombtnText);
		sortbtnText = (TextView) findViewById(R.id.sortbtnText);

		Coverlayer = (RelativeLayout) findViewById(R.id.Coverlayer);

		// Sets the button labels and title for the current shop id before any data arrives.
		initheaderbtnview();

		back_food_left.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.s_gotoso_LinearLayout).setOnClickListener(
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(food.this,
								so.class);
						startActivity(intent);
					}
				});

		findViewById(R.id.s_gotoso).setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(food.this, so.class);
				startActivity(intent);
			}
		});

		ahGoodsChild = new ArrayList<HashMap<String, Object>>();
		// Started before the popup list exists, but its result is handled on the UI thread only
		// after init has returned, so saGoodsChild and omlistAdapter are already set.
		new loadGoodsCateTask().execute();
		goods_cate_pop = getLayoutInflater().inflate(
				R.layout.a_cate_goods_pop, null);
		goodsCateChildListView = (ListView) goods_cate_pop
				.findViewById(R.id.goodsCateChildsListView);
		saGoodsChild = new foodOpenAdapter(ahGoodsChild, this, "ct");
		goodsCateChildListView.setAdapter(saGoodsChild);
		goodsCateChildListView.setCacheColorHint(Color.TRANSPARENT);

		goodsCateChildListView
				.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						try {
							// Looks up the clicked row by its index. A missing entry gives a null
							// child, and the resulting exception is caught below, so the popup
							// stays open.
							final JSONObject child = hmSubCate.get(String
									.valueOf(position));
							showCateDate(child.getString("id"),
									child.getString("name"), position);
							goodsPopWin.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});

		om_pop = getLayoutInflater().inflate(R.layout.a_omlistparent, null);
		omView = (GridView) om_pop.findViewById(R.id.omview);
		omlistAdapter = new foodOpenAdapter(omviews, this, "ms");
		omView.setAdapter(omlistAdapter);
		omView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				try {
					// Shows the progress area and hides the empty message before the
					// merchant-filtered reload starts.
					food_pb_container.setVisibility(View.VISIBLE);
					food_pb_load.setVisibility(View.VISIBLE);
					food_nothing.setVisibility(View.GONE);
					final JSONObject child = ommap.get(String.valueOf(position));
					omid = child.getString("om_id");
					// The merchant id must parse as an int to mark the selected cell; a
					// non-numeric om_id throws, is caught, and the reload never starts.
					omlistAdapter.setSelectCtItem(Integer.parseInt(omid));
					omlistAdapter.notifyDataSetInvalidated();

					String title = child.getString("om_viewname");

					ombtnText.setText(title);

					// A merchant change starts a fresh first page, so later load-more calls start
					// again from page 2.
					page = 2;
					loddingShowIsTop("正在加载中...");
					new initFoodListTask().execute();

					// goodsPopWin holds whichever popup is open, because showPopupForGoodsCate
					// reuses that field for all three.
					goodsPopWin.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		sort_pop = getLayoutInflater().inflate(R.layout.a_goodsort, null);
		goodsortbtn1 = (RadioButton) sort_pop.findViewById(R.id.good_sort_1);
		goodsortbtn2 = (RadioButton) sort_pop.findViewById(R.id.good_sort_2);
		goodsortbtn3 = (RadioButton) sort_pop.findViewById(R.id.good_sort_3);
		goodsortbtn4 = (RadioButton) sort_pop.findViewById(R.id.good_sort_4);
		goodsortcb1 = (CheckBox) sort_pop.findViewById(R.id.good_sort_cb1);
		goodsortcb2 = (CheckBox) sort_pop.findViewById(R.id.good_sort_cb2);
		goodsortcmbtn = (Button) sort_pop
				.findViewById(R.id.good_sortcm_new_btn);
		// Confirm button: copies the radio and checkbox state into the filter fields, reloads the
		// list, then shows the chosen label.
		goodsortcmbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				initsortdata();
				initsortRadioButton();
				sortbtnText.setText(sortTextString);
			}
		});
		// Each radio button unchecks the other three by hand, so only one of them stays checked.
		goodsortbtn1.setOnClickListener(new OnClickListener() { // 按销量

					@Override
					public void onClick(View v) {
						goodsortbtn1.setChecked(true);
						goodsortbtn2.setChecked(false);
						goodsortbtn3.setChecked(false);
						goodsortbtn4.setChecked(false);
						sortTextString = "销量最高";
					}
				});
		goodsortbtn2.setOnClickListener(new OnClickListener() { // 按发布时间

					@Override
					public void onClick(View v) {
						goodsortbtn1.setChecked(false);
						goodsortbtn2.setChecked(true);
						goodsortbtn3.setChecked(false);
						goodsortbtn4.setChecked(false);
						sortTextString = "最新发布";
					}
				});
		goodsortbtn3.setOnClickListener(new OnClickListener() { // 按价格

					@Override
					public void onClick(View v) {
						goodsortbtn1.setChecked(false);
						goodsortbtn2.setChecked(false);
						goodsortbtn3.setChecked(true);
						goodsortbtn4.setChecked(false);
						sortTextString = "价格最低";
					}
				});
		goodsortbtn4.setOnClickListener(new OnClickListener() { // 按价格

					@Override
					public void onClick(View v) {
						goodsortbtn1.setChecked(false);
						goodsortbtn2.setChecked(false);
						goodsortbtn3.setChecked(false);
						goodsortbtn4.setChecked(true);
						sortTextString = "价格最高";
					}
				});

		foodListView = (XListView) findViewById(R.id.food_all_pullList);

		lif = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		foodChihuoHeaderView = lif.inflate(R.layout.a_food_chihuo_header, null);
		foodLirenHeaderView = lif.inflate(R.layout.a_food_liren_header, null);
		foodYuleHeaderView = lif.inflate(R.layout.a_food_yule_header, null);
		foodheader = new LinearLayout(this);
		// The header container is added once as a non-selectable list header and starts hidden.
		// showHeader and hideHeader later only swap its child.
		foodListView.addHeaderView(foodheader, null, false);
		foodheader.setVisibility(View.GONE);

		// Only these three shop ids get a promo header, and the tab bar is hidden while it shows.
		// The liren and yule headers also get their shortcut buttons wired.
		if (MelvorioApplication.goods_shop_id == 3792) {
			showHeader(foodChihuoHeaderView);
			food__top_nav.setVisibility(View.GONE);
		} else if (MelvorioApplication.goods_shop_id == 4119) {
			showHeader(foodLirenHeaderView);
			showHeaderbtnforliren();
			food__top_nav.setVisibility(View.GONE);
		} else if (MelvorioApplication.goods_shop_id == 4297) {
			showHeader(foodYuleHeaderView);
			showHeaderbtnforyule();
			food__top_nav.setVisibility(View.GONE);
		}

		// Gives the pull-to-refresh header a timestamp before the first refresh happens.
		String Timetext = Assist.formatDateTime(System.currentTimeMillis());
		foodListView.setRefreshTime(Timetext);

		foodListView.setDivider(null);
		foodListData = new ArrayList<JSONObject>();
		foodAdapter = new foodAdapter(foodListData, this);
		foodListView.setAdapter(foodAdapter);
		foodListView.setXListViewListener(this);

		food_pb_container = (LinearLayout) findViewById(R.id.food_pb_container);
		food_pb_load = (ProgressBar) findViewById(R.id.food_pb_load);
		food_nothing = (TextView) findViewById(R.id.food_nothing);
		// The first load sends no page parameter. initFoodListTask clears the list and fills it
		// with what comes back.
		loddingShow("正在加载中...");
		new initFoodListTask().execute();
		
		foodListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				try {
					Intent intent = new Intent(food.this, detail.class);
					// Subtracts 2 from the clicked position to reach the data index, because two
					// rows sit above the first data row; the foodheader added above is one of
					// them. Clicking a header row gives a negative index, which throws and is
					// caught.
					intent.putExtra("detail_id", foodListData.get(position - 2)
							.getString("cargo_id"));
					intent.putExtra("shareIMG", foodListData.get(position - 2)
							.getString("cargo_cover_url"));
					// CLEAR_TOP reuses an existing detail screen in the task instead of stacking
					// another one on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
		// Only this shop id gets the top category grid, filled by msHeaderLoadTask.
		if (MelvorioApplication.goods_shop_id == 3792) {
			new msHeaderLoadTask().execute();
			foodcatesListView = (GridView) findViewById(R.id.food_topcates_gw);
			foodcatesAdapter = new foodcatesAdapter(foodcatesData, this);
			foodcatesListView.setAdapter(foodcatesAdapter);
			foodcatesListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					try {
						final JSONObject child = foodcatesData.get(position);

						// A grid pick goes through the same path as a popup pick. The position
						// argument passed on is fixed at 1 and is not the grid position.
						showCateDate(child.getString("id"),
								child.getString("name"), 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Switches the list to a category. It resets every other filter and page to their defaults,
	 * reloads the category and merchant lists for the new cate_id, and reloads the goods list.
	 * _cateid must be numeric, or parseInt throws after the list state has already changed.
	 */
	private void showCateDate(String _cateid, String _catename, int position) {

		isalreadyomsbtn = false;

		food_pb_container.setVisibility(View.VISIBLE);
		food_pb_load.setVisibility(View.VISIBLE);
		food_nothing.setVisibility(View.GONE);

		Log.v("cate", cate_id);

		cate_id = _cateid;
		// "0" means all categories, so it is sent as an empty cate_id. For example, picking "0"
		// with shop id 4119 shows the liren header again and hides the tab bar.
		if ("0".equals(cate_id)) {
			cate_id = "";
		}
		// With no category, the shop's header comes back; with a category, the header is removed
		// and the tab bar is shown.
		if ("".equals(cate_id)) {
			if (MelvorioApplication.goods_shop_id == 3792) {
				showHeader(foodChihuoHeaderView);
				food__top_nav.setVisibility(View.GONE);
				loddingShow("正在加载中...");
			} else if (MelvorioApplication.goods_shop_id == 4119) {
				showHeader(foodLirenHeaderView);
				food__top_nav.setVisibility(View.GONE);
				loddingShow("正在加载中...");
			} else if (MelvorioApplication.goods_shop_id == 4297) {
				showHeader(foodYuleHeaderView);
				food__top_nav.setVisibility(View.GONE);
				loddingShow("正在加载中...");
			} else {
				loddingShowIsTop("正在加载中...");
			}
		} else {
			hideHeader();
			food__top_nav.setVisibility(View.VISIBLE);
			loddingShowIsTop("正在加载中...");
		}
		// Marks the picked row in the category popup and clears any merchant mark, since the
		// merchant filter is reset below.
		saGoodsChild.setSelectItem(Integer.parseInt(_cateid));
		saGoodsChild.notifyDataSetInvalidated();
		omlistAdapter.setSelectCtItem(-1);
		omlistAdapter.notifyDataSetInvalidated();

		initheaderbtnview();

		foodCatebtnText.setText(_catename);

		// Filters must be cleared before the tasks start, because both tasks read the fields when
		// they run.
		initemptydate();
		new loadGoodsCateTask().execute();
		new initFoodListTask().execute();

		isalreadyomsbtn = true;
	}

	private void showHeaderbtnforliren() {
		findViewById(R.id.liren_mr).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14963", "美容/美体", 1);
			}
		});
		findViewById(R.id.liren_mg).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14964", "美甲", 2);
			}
		});
		findViewById(R.id.liren_hz).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14965", "汗蒸", 3);
			}
		});
		findViewById(R.id.liren_yj).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14966", "瑜伽/舞蹈", 4);
			}
		});
	}

	private void showHeaderbtnforyule() {
		findViewById(R.id.yule_am).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14955", "足浴按摩", 1);
			}
		});
		findViewById(R.id.yule_qm).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14956", "骑马", 2);
			}
		});
		findViewById(R.id.yule_zxc).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14957", "租自行车", 3);
			}
		});
		findViewById(R.id.yule_ms).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14958", "密室逃脱", 4);
			}
		});
		findViewById(R.id.yule_sg).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14959", "手工DIY", 5);
			}
		});
		findViewById(R.id.yule_zy).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14960", "桌游", 6);
			}
		});
		findViewById(R.id.yule_px).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCateDate("14977", "培训", 7);
			}
		});
	}

	/**
	 * Puts the given view into the header container and shows it. A view is added only when the
	 * container is empty, so a different header appears only after hideHeader has removed the old
	 * one.
	 */
	private void showHeader(View view) {
		// Sets layout params when the view has none, because the view was inflated with a null
		// parent and addView needs sizing.
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		foodheader.setVisibility(View.VISIBLE);
		if (foodheader.getChildCount() <= 0) {
			foodheader.addView(view);
		}
		foodListView.postInvalidate();
	}

	/**
	 * Removes the header view so that the next showHeader call can add one again.
	 */
	private void hideHeader() {
		foodheader.removeAllViews();
		foodheader.setVisibility(View.GONE);
		foodListView.postInvalidate();
	}

	/**
	 * Serves pull-to-refresh and load-more. mIsStart decides between requesting the first page and
	 * replacing the list, or requesting the page in page and appending it.
	 */
	private class refgoodsTask extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray returnData = null;
			// The refresh request sends no page parameter, just like the initial load. Both
			// branches otherwise send the same filter set.
			if (mIsStart) {
				List<NameValuePair> foodParams = new ArrayList<NameValuePair>();
				foodParams.add(new BasicNameValuePair("cate_id", "" + cate_id));
				foodParams.add(new BasicNameValuePair("omid", "" + omid));
				foodParams.add(new BasicNameValuePair("sort", "" + sort));
				foodParams
						.add(new BasicNameValuePair("ifreserve", "" + ifreserve));
				foodParams.add(new BasicNameValuePair("iftimelimit", ""
						+ iftimelimit));
				foodParams
						.add(new BasicNameValuePair("ifsubsidy", "" + ifsubsidy));
				returnData = appContent.foodData(foodParams);
			} else {

				List<NameValuePair> foodParams = new ArrayList<NameValuePair>();
				foodParams.add(new BasicNameValuePair("cate_id", "" + cate_id));
				foodParams.add(new BasicNameValuePair("omid", "" + omid));
				foodParams.add(new BasicNameValuePair("sort", "" + sort));
				foodParams
						.add(new BasicNameValuePair("ifreserve", "" + ifreserve));
				foodParams.add(new BasicNameValuePair("iftimelimit", ""
						+ iftimelimit));
				foodParams
						.add(new BasicNameValuePair("ifsubsidy", "" + ifsubsidy));
				foodParams.add(new BasicNameValuePair("page", "" + page));
				returnData = appContent.foodData(foodParams);
			}
			return returnData;
		}

		protected void onPostExecute(JSONArray result) {
			JSONObject _no = null;
			// Refresh: a null result only stops the spinners and leaves the current list in place.
			if (mIsStart) {
				if (result == null) {
					onStopLoad();
					return;

				}
				int len = result.length();

				foodListData.clear();
				for (int i = 0; i < len; i++) {
					try {
						_no = result.getJSONObject(i);
						foodListData.add(_no);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A page shorter than 10 rows counts as the last one, so pull-up is disabled. For
				// example, 7 rows disable it and 10 rows enable it.
				if (len < 10) {
					foodListView.setPullLoadEnable(false);

				} else {
					foodListView.setPullLoadEnable(true);
				}

					foodAdapter.notifyDataSetChanged();
					// The spinners stop 800 ms after the list is redrawn, not at once.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onStopLoad();
						}
					}, 800);
				String text = Assist.formatDateTime(System.currentTimeMillis());
				foodListView.setRefreshTime(text);
				// After a refresh the next load-more asks for page 2 again.
				page = 2;

			} else {
				if (result == null) {
					onStopLoad();
					return;
				}
				int len = result.length();
				for (int i = 0; i < len; i++) {
					try {
						_no = result.getJSONObject(i);

						foodListData.add(_no);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Load-more: each non-empty page moves page forward by one. For example, a 10-row
				// page 2 sets page to 3 and keeps pull-up on. An empty page turns pull-up off
				// without changing page.
				if (len != 0) {
					onStopLoad();
					foodAdapter.notifyDataSetChanged();
					page++;
					if (len < 10) {
						foodListView.setPullLoadEnable(false);
					} else {
						foodListView.setPullLoadEnable(true);
					}
				} else {
					onStopLoad();
					foodListView.setPullLoadEnable(false);
				}
				String text = Assist.formatDateTime(System.currentTimeMillis());
				foodListView.setRefreshTime(text);
			}
			// Hides the progress area in every case except a null result, which returns above.
			food_pb_container.setVisibility(View.GONE);
		}

	}

	/**
	 * Stops both the pull-down and pull-up animations; it is called on every result path.
	 */
	private void onStopLoad() {
		foodListView.stopRefresh();
		foodListView.stopLoadMore();
	}

	public void onRefresh() {
		mIsStart = true;
		new refgoodsTask().execute();

	}

	@Override
	public void onLoadMore() {
		mIsStart = false;
		new refgoodsTask().execute();

	}

	/**
	 * Wires the three tab buttons to their popups. It is called once, after the category task
	 * first succeeds, so the tabs do nothing until then. Each button checks isOpenBox, highlights
	 * itself and opens its popup under itself.
	 */
	public void initCateCallback() {
		foodCatebtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (isOpenBox) {
					isOpenBox = false;
					foodCatebtnImg.setSelected(true);
					foodCatebtnText.setTextColor(Color.parseColor("#e63e3a"));
					// Width and height 0 mean wrap content; the merchant and sort popups pass
					// width -1, which is the value of MATCH_PARENT, so they span the full width.
					showPopupForGoodsCate(goods_cate_pop, foodCatebtn, 0, 1, 0,
							0);
				}

			}
		});

		ombtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isOpenBox) {
					isOpenBox = false;
					ombtnImg.setSelected(true);
					ombtnText.setTextColor(Color.parseColor("#e63e3a"));
					showPopupForGoodsCate(om_pop, ombtn, 0, 1, -1, 0);
				}

			}
		});

		sortbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isOpenBox) {
					isOpenBox = false;
					sortbtnImg.setSelected(true);
					sortbtnText.setTextColor(Color.parseColor("#e63e3a"));
					showPopupForGoodsCate(sort_pop, sortbtn, 0, 1, -1, 0);
				}
			}
		});
	}

	/**
	 * Clears merchant, sort and both flags and resets page to 2; cate_id is kept, because the
	 * caller sets it.
	 */
	private void initemptydate() {
		omid = "";
		sort = "";
		ifreserve = "";
		iftimelimit = "";
		ifsubsidy = "";
		page = 2;
	}

	/**
	 * Shows the loading state, reloads the first page with the current filters, and closes the
	 * sort popup.
	 */
	private void initsortRadioButton() {

		food_pb_container.setVisibility(View.VISIBLE);
		food_pb_load.setVisibility(View.VISIBLE);
		food_nothing.setVisibility(View.GONE);

		loddingShowIsTop("正在加载中...");

		new initFoodListTask().execute();
		goodsPopWin.dismiss();
	}

	/**
	 * Turns the sort controls into request values. If several radio buttons were checked, the last
	 * one tested wins, so button 4 ("5") beats button 3 ("3"). With none checked, sort stays "".
	 */
	private void initsortdata() {
		page = 2;
		sort = "";
		if (goodsortbtn1.isChecked())
			sort = "2";
		if (goodsortbtn2.isChecked())
			sort = "1";
		if (goodsortbtn3.isChecked())
			sort = "3";
		if (goodsortbtn4.isChecked())
			sort = "5";
		// Each checkbox sends "0" when checked and "" when not; ifsubsidy is not touched here.
		if (goodsortcb1.isChecked()) {
			ifreserve = "0";
		} else {
			ifreserve = "";
		}
		if (goodsortcb2.isChecked()) {
			iftimelimit = "0";
		} else {
			iftimelimit = "";
		}
	}

	// 按频道设置顶部按钮和标题文字
	private void initheaderbtnview() {
		if (MelvorioApplication.goods_shop_id == 3792) {
			foodCatebtnText.setText("全部美食");
			ombtnText.setText("餐厅");
			food_head_title.setText("美食");
		}
		if (MelvorioApplication.goods_shop_id == 1987) {
			foodCatebtnText.setText("全部酒店");
			ombtnText.setText("酒店");
			food_head_title.setText("酒店");
		}
		if (MelvorioApplication.goods_shop_id == 3913) {
			foodCatebtnText.setText("全部分类");
			ombtnText.setText("商家");
			food_head_title.setText("景点");
		}
		if (MelvorioApplication.goods_shop_id == 3914) {
			// This shop id hides the tab bar entirely and keeps the default tab labels.
			food_head_title.setText("电影");
			food__top_nav.setVisibility(View.GONE);
		}
		if (MelvorioApplication.goods_shop_id == 4297) {
			foodCatebtnText.setText("全部分类");
			ombtnText.setText("商家");
			food_head_title.setText("休闲娱乐");
		}
		if (MelvorioApplication.goods_shop_id == 4119) {
			foodCatebtnText.setText("全部分类");
			ombtnText.setText("商家");
			food_head_title.setText("丽人");
		}
		if (MelvorioApplication.goods_shop_id == 4120) {
			foodCatebtnText.setText("全部洗车");
			ombtnText.setText("商家");
			food_head_title.setText("洗车");
		}
		if (MelvorioApplication.goods_shop_id == 4121) {
			foodCatebtnText.setText("全部KTV");
			ombtnText.setText("商家");
			food_head_title.setText("KTV");
		}
		// The sort label is reset on every call, so a category change drops any sort label shown
		// before.
		sortbtnText.setText("排序筛选");
	}

	/**
	 * Loads the first page with the current filters and replaces the whole list. It serves the
	 * initial load and every filter change.
	 */
	private class initFoodListTask extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(Void... params) {
			// No page parameter is sent, the same as a refresh.
			List<NameValuePair> foodParams = new ArrayList<NameValuePair>();
			foodParams.add(new BasicNameValuePair("cate_id", "" + cate_id));
			foodParams.add(new BasicNameValuePair("omid", "" + omid));
			foodParams.add(new BasicNameValuePair("sort", "" + sort));
			foodParams.add(new BasicNameValuePair("ifreserve", "" + ifreserve));
			foodParams
					.add(new BasicNameValuePair("iftimelimit", "" + iftimelimit));
			foodParams.add(new BasicNameValuePair("ifsubsidy", "" + ifsubsidy));
			return appContent.foodData(foodParams);
		}

		protected void onPostExecute(JSONArray result) {
			loddingDismiss();
			onStopLoad();
			JSONObject _no = null;
			// The list is cleared before the null check, so a failed request leaves an empty list
			// with the network message.
			foodListData.clear();
			if (result == null) {
				food_pb_load.setVisibility(View.GONE);
				food_nothing.setText(R.string.notnetdes);
				food_nothing.setVisibility(View.VISIBLE);
				foodAdapter.notifyDataSetChanged();
				return;
			}
			int len = result.length();

			for (int i = 0; i < len; i++) {
				try {
					_no = result.getJSONObject(i);
					foodListData.add(_no);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The same 10-row rule as refresh decides whether pull-up is enabled.
			if (len < 10) {
				foodListView.setPullLoadEnable(false);
			} else {
				foodListView.setPullLoadEnable(true);
			}
			// With zero rows the container stays visible with the spinner hidden and the empty
			// text shown; otherwise the whole container hides.
			if (len == 0) {
				food_pb_load.setVisibility(View.GONE);
				food_nothing.setVisibility(View.VISIBLE);
			} else {
				food_pb_container.setVisibility(View.GONE);
			}

			foodAdapter.notifyDataSetChanged();
			// Scrolls back to the top, because the new rows replace the old ones.
			foodListView.setSelection(0);
		}
	}

	/**
	 * Fetches the top category grid once. An empty response leaves the grid as it was, and a parse
	 * error is printed and ignored.
	 */
	private class msHeaderLoadTask extends AsyncTask<Void, Void, String> {
		private JSONObject _no;

		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> cateParams = new ArrayList<NameValuePair>();
			return Assist.postData(
					"https://api.app.shop.example//order/mainiconinfo", cateParams);
		}

		protected void onPostExecute(String _data) {
			try {
				if (!_data.equals("")) {
					_no = new JSONObject(_data);
					JSONArray catelist = new JSONArray(_no.getString("categorylist"));
					foodcatesData.clear();
					for (int i = 0; i < catelist.length(); i++) {
						// Each array entry is read as a string and parsed again into its own
						// JSONObject.
						JSONObject cateItem = new JSONObject(catelist.getString(i));

						foodcatesData.add(cateItem);
					}
					foodcatesAdapter.notifyDataSetChanged();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fetches the category and merchant lists for the current shop and cate_id. It fills both
	 * popup row lists and their index maps, then wires the tab buttons on the first success.
	 */
	private class loadGoodsCateTask extends AsyncTask<Void, Void, String> {
		private JSONObject _no;

		@Override
		protected String doInBackground(Void... params) {
			String _data = "";
			if ("".equals(_data)) {
				List<NameValuePair> goodParams = new ArrayList<NameValuePair>();
				goodParams.add(new BasicNameValuePair("shop_id", ""
						+ MelvorioApplication.goods_shop_id));
				// cate_id is read when the task runs. showCateDate sets it before starting this
				// task, so the lists match the new category.
				goodParams.add(new BasicNameValuePair("cate_id", cate_id));
				_data = Assist
						.postData(
								"https://api.app.shop.example//baobei/getshopcategorylist",
								goodParams);

			}
			return _data;
		}

		@Override
		protected void onPostExecute(String _data) {
			try {
				// An empty response keeps the old rows; a JSONException partway through can leave
				// the lists partly rebuilt.
				if (!_data.equals("")) {
					_no = new JSONObject(_data);
					JSONArray catelist = new JSONArray(_no.getString("categorylist"));
					HashMap<String, Object> _hashGoods;
					ahGoodsChild.clear();
					hmSubCate.clear();
					for (int i = 0; i < catelist.length(); i++) {
						_hashGoods = new HashMap<String, Object>();
						JSONObject cateItem = new JSONObject(catelist.getString(i));
						_hashGoods.put("title", cateItem.getString("name"));
						// A count of "0" is shown as blank instead of zero.
						_hashGoods.put("num",
								"0".equals(cateItem
										.getString("inner_cate_cargo_num")) ? ""
										: cateItem.getString("inner_cate_cargo_num"));
						_hashGoods.put("id", cateItem.getString("id"));

						ahGoodsChild.add(_hashGoods);
						// The index key matches the row's position, which the popup click handler
						// uses to find the object.
						hmSubCate.put(String.valueOf(i), cateItem);

					}

					JSONArray omlist = new JSONArray(_no
							.getString("merchantlist"));
					omviews.clear();
					ommap.clear();
					for (int i = 0; i < omlist.length(); i++) {
						_hashGoods = new HashMap<String, Object>();
						JSONObject merchantItem = new JSONObject(omlist.getString(i));
						_hashGoods.put("title", merchantItem.getString("om_viewname"));
						_hashGoods.put("id", merchantItem.getString("om_id"));
						omviews.add(_hashGoods);
						ommap.put(String.valueOf(i), merchantItem);
					}
					omlistAdapter.notifyDataSetChanged();
					// Runs initCateCallback only on the first successful load; later reloads skip
					// it, so listeners are never set twice.
					if(isalreadycatebtn){
						initCateCallback();
						isalreadycatebtn = false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a new PopupWindow on each call and stores it in goodsPopWin, shows the given view
	 * under btn at offset (_x, _y), and shows the cover layer. Dismissing it resets isOpenBox, the
	 * cover and the button highlights.
	 */
	private void showPopupForGoodsCate(View _v, View btn, int _x, int _y,
			int _w, int _h) {

		goodsPopWin = new PopupWindow(this);
		int displayWidth = _w;
		int displayHeight = _h;
		// 0 is taken to mean wrap content; any other value, such as -1 for match parent, is used
		// as it is.
		if (_w == 0) {
			displayWidth = LayoutParams.WRAP_CONTENT;
		}
		if (_h == 0) {
			displayHeight = LayoutParams.WRAP_CONTENT;
		}
		goodsPopWin.setHeight(displayHeight);
		goodsPopWin.setWidth(displayWidth);
		// A transparent background together with outside-touchable and focusable lets a tap
		// outside or the back key dismiss the popup.
		goodsPopWin.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		goodsPopWin.setOutsideTouchable(true);
		goodsPopWin.setFocusable(true);
		goodsPopWin.setContentView(_v);
		goodsPopWin.showAsDropDown(btn, _x, _y);

		Coverlayer.setVisibility(View.VISIBLE);
		goodsPopWin.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				isOpenBox = true;
				Coverlayer.setVisibility(View.GONE);
				showPopupForGoodsCateMissBack();
			}
		});
	}

	/**
	 * Puts all three tab buttons back to their unselected icon and grey text, whichever popup was
	 * open.
	 */
	private void showPopupForGoodsCateMissBack() {
		ombtnImg.setSelected(false);
		ombtnText.setTextColor(Color.parseColor("#686868"));

		foodCatebtnImg.setSelected(false);
		foodCatebtnText.setTextColor(Color.parseColor("#686868"));

		sortbtnImg.setSelected(false);

		sortbtnText.setTextColor(Color.parseColor("#686868"));

	}

	@Override
	protected void onStart() {
		// Loads login info once, before the rest of start-up runs.
		if (!MelvorioApplication.isIsloadlogininfo()) {
			MelvorioApplication.loadlogininfo(this);
		}
		super.onStart();
	}

	/**
	 * Opens the category picker with request code 1; its result is handled in onActivityResult.
	 */
	private void gotoFoodCates() {
		Intent intent = new Intent();
		intent.setClass(this, foodCates.class);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result from the picker with its RESULT_CODE switches the category. The returned
		// id goes through showCateDate, so it must be numeric.
		if (requestCode == 1) {
			if (resultCode == foodCates.RESULT_CODE) {
				Bundle bundle = data.getExtras();
				String cateId = bundle.getString("id");
				String cateName = bundle.getString("name");
				showCateDate(cateId, cateName, 0);
			}
		}
	}

	/**
	 * Tracks the last visible row and starts a background page load when scrolling stops near the
	 * end.
	 */
	private class foodOnScrollListener implements OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int first, int vcount, int tcount) {
			lastItem = first + vcount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int state) {
			// Loads when the last visible row is within the last 3 adapter rows. For example, with
			// 20 rows, lastItem 17 or more triggers a load once scrolling stops.
			if (lastItem > foodAdapter.getCount() - 4
					&& state == SCROLL_STATE_IDLE) {
				mIsStart = false;
				new backgroundrefTask().execute();
			}
		}

	}

	/**
	 * Appends the next page in the background with the current filters, skipping the request when
	 * one is already running.
	 */
	private class backgroundrefTask extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(Void... params) {
			if (reffooding) {
				return null;
			}
			reffooding = true;
			List<NameValuePair> foodParams = new ArrayList<NameValuePair>();
			foodParams.add(new BasicNameValuePair("cate_id", "" + cate_id));
			foodParams.add(new BasicNameValuePair("omid", "" + omid));
			foodParams.add(new BasicNameValuePair("sort", "" + sort));
			foodParams.add(new BasicNameValuePair("ifreserve", "" + ifreserve));
			foodParams.add(new BasicNameValuePair("iftimelimit", ""
					+ iftimelimit));
			foodParams.add(new BasicNameValuePair("ifsubsidy", "" + ifsubsidy));
			foodParams.add(new BasicNameValuePair("page", "" + page));
			return appContent.foodData(foodParams);
		}

		protected void onPostExecute(JSONArray result) {
			if (result != null) {
				JSONObject _no;
				int len = result.length();
				for (int i = 0; i < len; i++) {
					try {
						_no = result.getJSONObject(i);
						foodListData.add(_no);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Only a non-empty page is drawn and advances page; an empty page leaves page
				// unchanged.
				if (len != 0) {
					foodAdapter.notifyDataSetChanged();
					page++;
				}
				String text = Assist.formatDateTime(System.currentTimeMillis());
				foodListView.setRefreshTime(text);
				reffooding = false;

			}
		}
	}
}
