/*
 * Shows the logged-in user's takeout orders in a paged pull-to-refresh list and lets them act on
 * each order according to its status. The searchData task posts the login credentials with page
 * and size, appends the returned JSON objects to searchList and notifies the anonymous adapter.
 * onRefresh resets to page one and clears the list; onLoadMore advances the page. The adapter
 * renders each order and, from its woe_status code, shows a pay, call or confirm-receipt control.
 * Confirming opens a popup whose yes button stores the order id in order_id and runs takeGoods,
 * which reloads the list on success, while tapping a row opens WmOrderDetails with the order and
 * merchant ids.
 */
package com.melvorio.app.ui.waimai;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外卖订单
 */
public class SearchOrderList extends BaseActivity implements XListView.IXListViewListener {

	private XListView xListView;

	/**
	 * Built in createAdapter, which init calls before attaching it to xListView; it reads
	 * searchList directly, so every change to that list must be followed by notifyDataSetChanged.
	 */
	private BaseAdapter orderAdapter;
	/**
	 * Page size: it is sent as perpage, and a reply shorter than this turns off pull-to-load-more.
	 */
	private int size = 10;
	/**
	 * One-based page number sent with each request; onLoadMore increments it before fetching, and
	 * a failed parse on load-more decrements it back.
	 */
	private int page = 1;

	private RelativeLayout Coverlayer;
	/**
	 * Orders in display order; searchData appends to it and clears it only on a refresh.
	 */
	private ArrayList<JSONObject> searchList = new ArrayList<JSONObject>();
	/**
	 * Created on the UI thread, so the delayed stop-loading runnable posted from onPostExecute
	 * runs there.
	 */
	private Handler handler = new Handler();
	private View confirmPopView;
	// PopupWindow窗口
	private PopupWindow goodsPopWin;
	// 取消
	private Button confirmNoButton;
	// 确认收货的订单号
	private String order_id = "";
	private boolean isOpenBox = true;
	private TextView confirmText = null;
	/**
	 * Points at the status TextView of the row most recently bound in getView; wmUserOrderStatus
	 * colours this field, so it must be assigned before that method is called.
	 */
	TextView statusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init sets the content view, so the title bar lookups below depend on it running first.
		init();
		LinearLayout headBack = (LinearLayout) findViewById(R.id.cake_back);
		TextView titlebar = (TextView) findViewById(R.id.cake_detail_text);
		titlebar.setText("我的外卖订单");
		headBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void init() {
		setContentView(R.layout.waimai_my_order);
		createAdapter();
		xListView = (XListView) findViewById(R.id.wanmei_order_xlist);
		xListView.setAdapter(orderAdapter);
		xListView.setXListViewListener(this);
		// The indicator is closed in searchData.onPostExecute once the first page arrives or
		// fails.
		loddingShow("正在加载中...");
		new searchData().execute();
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A missing order_id or merchantinfo key makes org.json throw JSONException,
				// caught below, so no detail screen opens for that row.
				try {
					// 列表头部占一个位置
					JSONObject itemChange = searchList.get(position - 1);
					Intent intent = new Intent();
					intent.putExtra("order_id",
							itemChange.getString("order_id"));
					intent.putExtra(
							"om_viewname",
							itemChange.getJSONObject("merchantinfo") != null ? itemChange
									.getJSONObject("merchantinfo")
									.getString("om_viewname") : "");

					intent.putExtra("om_id", itemChange
							.getJSONObject("merchantinfo") != null ? itemChange
							.getJSONObject("merchantinfo").getString("om_id")
							: "");
					intent.setClass(SearchOrderList.this,
							WmOrderDetails.class);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		// 弹出窗前的遮罩
		Coverlayer = (RelativeLayout) findViewById(R.id.Coverlayer);
		// 外卖确认框
		confirmPopView = getLayoutInflater().inflate(
				R.layout.waimai_my_orderware, null);
		// The popup view is inflated once and reused for every confirmation; its text and yes
		// handler are set again each time a row's receipt button is clicked.
		confirmText = (TextView) confirmPopView
				.findViewById(R.id.waimai_orderdetail_confirm_text);
		confirmNoButton = (Button) confirmPopView
				.findViewById(R.id.waimai_orderdetail_confirm_no);
		// Cancel only dismisses; the dismiss listener then hides the cover layer.
		confirmNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goodsPopWin.dismiss();
			}
		});

	}

	private void createAdapter() {
		orderAdapter = new BaseAdapter() {
			@Override
			public View getView(final int position, View v, ViewGroup parent) {
				// Recycled rows keep the previous order's visibilities and listeners, which is why
				// every status branch below sets all three action controls.
				if (v == null) {
					v = getLayoutInflater().inflate(
							R.layout.waimai_my_order_item, null);
				}
				try {
					final JSONObject jo = searchList.get(position);// 该位置的 json

					TextView timeView = (TextView) v
							.findViewById(R.id.waimai_order_time);// 下单时间
					timeView.setText(jo.getString("order_ordertime"));

					// Assigned here because the wmUserOrderStatus call further down colours this
					// field.
					statusView = (TextView) v.findViewById(R.id.wm_item_statucs);// 状态

					TextView closeTime = (TextView) v
							.findViewById(R.id.waimai_order_title);// 下单标题

					// The server sends the literal string false when there is no close time, and
					// that is shown as an empty title.
					closeTime
							.setText(jo.getString("order_closetime").equals(
									"false") ? "" : jo
									.getString("order_closetime"));

					final JSONObject merchantinfo = jo
							.getJSONObject("merchantinfo");// 商铺信息
					TextView name = (TextView) v
							.findViewById(R.id.waimai_order_titlename);// 商铺名称
					name.setText(merchantinfo.getString("om_viewname"));

					TextView prices = (TextView) v.findViewById(R.id.om_address);// 订单总价

					prices.setText("￥" + jo.getString("order_price"));

					ImageView imageView = (ImageView) v
							.findViewById(R.id.waimai_order_images);// 商铺图片

					Assist.loadImage(imageView,
							merchantinfo.getString("om_logo_url"));

					final JSONObject wmOrderExt = jo
							.getJSONObject("wm_order_ext");// 订单状态

					statusView.setText(wmUserOrderStatus(Integer
							.parseInt(wmOrderExt.getString("woe_status"))));

					final LinearLayout topayView = (LinearLayout) v
							.findViewById(R.id.waimai_order_pay_layout);

					final TextView orderClickToPay = (TextView) v
							.findViewById(R.id.waimai_order_pay_success);// 去付款
					final TextView btnPhone = (TextView) v
							.findViewById(R.id.waimai_call_ihpone);// 催单
					final TextView btnTakeGoods = (TextView) v
							.findViewById(R.id.waimai_take_goods);// 确定收货
					// Codes follow wmUserOrderStatus: 0 awaiting payment, 1 paid, 2 to 4 being
					// made or delivered, others get no action; for example 3 shows only the
					// confirm-receipt button.
					int num = Integer.parseInt(wmOrderExt
							.getString("woe_status"));
					// 待付款
					if (num == 0) {
						btnPhone.setVisibility(View.GONE);
						btnTakeGoods.setVisibility(View.GONE);
						closeTime.setVisibility(View.VISIBLE);
						topayView.setVisibility(View.VISIBLE);
					} else if (num == 1) {
						// 已付款可催单
						btnPhone.setVisibility(View.VISIBLE);
						topayView.setVisibility(View.GONE);
						btnTakeGoods.setVisibility(View.GONE);
						btnPhone.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {

									Assist.phoneCall(SearchOrderList.this,
											merchantinfo.getString("m_phone"));
								} catch (JSONException e) {
									Assist.ToastMsg(SearchOrderList.this,
											"电话错误");
								}

							}
						});
					} else if (num == 2 || num == 3 || num == 4) {
						// 制作派送中 可确定收货
						btnTakeGoods.setVisibility(View.VISIBLE);// 显示确定收货

						topayView.setVisibility(View.GONE);
						btnPhone.setVisibility(View.GONE);

						// The yes handler is replaced on every click so that it captures this
						// row's jo; order_id is a shared field read by takeGoods, so it is set
						// just before the task starts.
						btnTakeGoods.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								confirmText.setText("确认外卖已到手？");
								confirmNoButton.setText("取消");
								// Offsets 0,0 centre the popup; width -1 passes through unchanged
								// and equals MATCH_PARENT, while height -1 becomes WRAP_CONTENT.
								showPopupForGoodsCate(confirmPopView,
										btnTakeGoods, 0, 0, -1, -1);
						confirmPopView.findViewById(
								R.id.waimai_orderdetail_confirm_yes)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										goodsPopWin.dismiss();
										try {

											order_id = jo
													.getString("order_id");
											new takeGoods().execute();
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
								});
							}
						});
					} else {
						topayView.setVisibility(View.GONE);
						btnPhone.setVisibility(View.GONE);
						btnTakeGoods.setVisibility(View.GONE);
					}
					// 点击付款按钮
					orderClickToPay.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								if (Integer.parseInt(wmOrderExt
										.getString("woe_status")) == 0) {
									DataUtil dataUtil = new DataUtil();
									dataUtil.sureorderforpay(
											SearchOrderList.this,
											jo.getString("order_id"));
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				return v;

			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {

				return searchList.size();
			}
		};
	}

	/**
	 * Maps a status code to its label and also recolours the statusView field: red for awaiting
	 * payment and refunding, green for paid through completed, grey for refunded and closed. Codes
	 * outside 0 to 8 return an empty string and leave the colour unchanged.
	 */
	private String wmUserOrderStatus(int status) {
		String returnStatus = "";
		switch (status) {
		case 0:
			statusView.setTextColor(getResources()
					.getColor(R.color.c_red));
			returnStatus = "等待付款";
			break;
		case 1:
			statusView.setTextColor(getResources().getColor(
					R.color.c_green));
			returnStatus = "已经付款";
			break;
		case 2:
		case 3:
		case 4:
			statusView.setTextColor(getResources().getColor(
					R.color.c_green));
			returnStatus = "制作派送中";
			break;
		case 5:
			statusView.setTextColor(getResources().getColor(
					R.color.c_green));
			returnStatus = "交易成功";
			break;
		case 6:
			statusView.setTextColor(getResources().getColor(
					R.color.c_red));
			returnStatus = "退款中";
			break;
		case 7:
			statusView.setTextColor(getResources().getColor(
					R.color.c_gray_99));
			returnStatus = "已退款";
			break;
		case 8:
			statusView.setTextColor(getResources().getColor(
					R.color.c_gray_99));
			returnStatus = "交易关闭";
			break;
		}
		return returnStatus;
	}

	/**
	 * Fetches the current page; isRefresh decides whether existing rows are dropped before the new
	 * ones are added.
	 */
	private class searchData extends AsyncTask<String, Void, String> {

		private boolean isRefresh;

		/**
		 * The no-argument form appends and is used for the first load and for load-more.
		 */
		public searchData() {
			this(false);
		}

		public searchData(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		protected void onPreExecute() {
		}

		protected String doInBackground(String... params) {
			String response = null;
			try {
				// Without a login no request is made and null is returned, so onPostExecute leaves
				// the list as it is.
				if (MelvorioApplication.login) {
					List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
					paramsList.add(new BasicNameValuePair("safeCode",
							MelvorioApplication.safe_code));
					paramsList.add(new BasicNameValuePair("userId",
							MelvorioApplication.loginUid));
					paramsList.add(new BasicNameValuePair("nrcellphone",
							MelvorioApplication.phone_number));
					paramsList.add(new BasicNameValuePair("perpage", size + ""));
					paramsList.add(new BasicNameValuePair("page", page + ""));
					response = Assist.postData(
							"https://api.orders.example//waimai/findOrder",
							paramsList);
				} else {
					Assist.ToastMsg(SearchOrderList.this, "请登陆后查询");
				}
			} catch (Exception e) {
				System.out.print(e);
			}
			return response;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (null != result) {
				// The list is cleared only after the reply has arrived, so the old rows stay
				// visible during the refresh.
				if (isRefresh)
					searchList.clear();
				try {
					JSONObject resultObject = new JSONObject(result);
					JSONArray data = resultObject.getJSONArray("data");
					// With size 10, a page of 7 orders disables further loading, while exactly 10
					// keeps it on even when no more exist.
					if (data.length() < size) {
						xListView.setPullLoadEnable(false);
					} else {
						xListView.setPullLoadEnable(true);
					}
					for (int i = 0; i < data.length(); i++) {
						searchList.add((JSONObject) data.get(i));
					}
					orderAdapter.notifyDataSetChanged();
					// Stopping the header and footer animations waits 100 ms after the data change
					// is posted.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onStopLoad();
						}
					}, 100);

				} catch (JSONException e) {
					e.printStackTrace();
					orderAdapter.notifyDataSetChanged();
					onStopLoad();
					// Undoes onLoadMore's increment so the next load-more requests the same page
					// again.
					if (!isRefresh)
						page--;
				}

			}
			// Runs whether or not a reply came, closing the indicator shown in init.
			loddingDismiss();
		}
	}

	// 点击确定是否已经送达
	private class takeGoods extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			loddingShowIsload("操作中");
		}

		protected String doInBackground(String... params) {
			String response = null;
			// Sends the order_id field set by the popup's yes handler, so the task must be started
			// only after that assignment.
			if (MelvorioApplication.login) {
				List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
				paramsList.add(new BasicNameValuePair("safeCode",
						MelvorioApplication.safe_code));
				paramsList.add(new BasicNameValuePair("userId",
						MelvorioApplication.loginUid));
				paramsList.add(new BasicNameValuePair("nrcellphone",
						MelvorioApplication.phone_number));
				paramsList.add(new BasicNameValuePair("order_id", order_id));
				response = Assist
						.postData(
								"https://api.orders.example//waimai/waimaiorderSuccess",
								paramsList);

			} else {
				Assist.ToastMsg(SearchOrderList.this, "请登陆后操作");
			}
			return response;
		}

		protected void onPostExecute(String result) {
			// A null or empty reply is ignored apart from closing the indicator.
			if (null != result && !result.equals("")) {
				try {
					JSONObject resultObject = new JSONObject(result);
					int result_success = resultObject.getInt("result");
					// A result of 1 means the server accepted the receipt; the list is then
					// reloaded from page one so the order shows its new status.
					if (result_success == 1) {

						Assist.ToastMsg(SearchOrderList.this, "操作成功");
						onRefresh();
					} else {
						Assist.ToastMsg(SearchOrderList.this, "操作失败");
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			loddingDismiss();

		}

	}

	/**
	 * 显示弹出窗口
	 */
	private void showPopupForGoodsCate(View contentView, View anchor,
			int offset_x, int offset_y, int width, int height) {
		// 实例化一个PopupWindow
		goodsPopWin = new PopupWindow(this);
		// 0 and -1 act as sentinels: 0 maps either size to MATCH_PARENT and -1 maps height to
		// WRAP_CONTENT; other values are used as given.
		if (width == 0) {
			width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		if (height == 0) {
			height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (height == -1) {
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		goodsPopWin.setHeight(height);
		goodsPopWin.setWidth(width);
		// A transparent background is set so the outside-touch and focus settings can dismiss the
		// popup on a touch outside or a back press.
		goodsPopWin.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		goodsPopWin.setOutsideTouchable(true);
		goodsPopWin.setFocusable(true);
		goodsPopWin.setContentView(contentView);
		goodsPopWin.setAnimationStyle(R.style.AnimBottom);
		goodsPopWin.showAtLocation(anchor, Gravity.CENTER, offset_x,
				offset_y);

		// The cover dims the list while the popup is open and is hidden again only by the dismiss
		// listener.
		Coverlayer.setVisibility(View.VISIBLE);
		// 弹出窗口消失时恢复标志位并隐藏遮罩
		goodsPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				isOpenBox = true;
				Coverlayer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Ends both the pull-refresh header and the load-more footer, since either one may have
	 * started the fetch.
	 */
	private void onStopLoad() {
		xListView.stopRefresh();
		xListView.stopLoadMore();
	}

	private String randomPhone(List list) {
		Random random = new Random(list.size());
		return list.get(random.nextInt()).toString();
	}

	@Override
	public void onRefresh() {
		// Resets to the first page; the true flag makes the task clear searchList before adding
		// the reply.
		page = 1;
		new searchData(true).execute();

	}

	@Override
	public void onLoadMore() {
		// Incremented before the request; searchData's parse-failure path decrements it again.
		page++;
		new searchData().execute();
	}

}
