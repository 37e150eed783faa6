/*
 * Shows a pull-to-refresh list of orders fetched from a server endpoint, filtered by a status
 * value and a type value that come from the launching intent and can be changed with tab buttons.
 * init reads the extras and uses order_key to pick one of four setups; each sets the title, may
 * show a tab bar, marks the starting tab and starts loadOrderCateTask. Tab clicks rewrite
 * order_show_status and order_truetype, reset the loading panel and start a new first-page load.
 * Pull-to-refresh and load-more both run refreshOrderTask, which uses the shared isloadnext flag
 * to choose between replacing the rows and appending a page. Tapping a row opens a detail screen
 * chosen by that row's type, and a returned result code of 1 reloads the list.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.orderAdapter;
import com.melvorio.app.ui.cake.OrderDetail;
import com.melvorio.app.ui.waimai.WmOrderDetails;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the XListView listener in init, so the list's pull gestures call onRefresh and
 * onLoadMore here; every task and callback below reads and writes this instance's fields.
 */
public class order extends BaseActivity implements XListView.IXListViewListener {

    private TextView order_title;
    private XListView orderListView;
    /**
     * Rows shown by the list; the field is never reassigned, only cleared and appended to, and the
     * adapter built from it is notified after each change.
     */
    private ArrayList<JSONObject> orderListData = new ArrayList<JSONObject>();
    private orderAdapter orderAdapter;
    private LinearLayout orderbackleft;
    private LinearLayout order_button_top;
    private LinearLayout order_pb_container;
    private ProgressBar order_pb_load;
    private TextView order_nothing;
    private MelvorioApplication appContent;
    /**
     * True only during a load-more; refreshOrderTask reads it in both doInBackground and
     * onPostExecute to decide whether to send a page number and whether to append or replace rows.
     * onLoadMore sets it, while onRefresh and onActivityResult clear it.
     */
    private boolean isloadnext = false;
    /**
     * Next page number to request on load-more. It starts at 2 because the first load sends no
     * page parameter, is reset to 2 after every full load, and goes up by one after each non-empty
     * load-more.
     */
    private int page = 2;
    /**
     * Sent as the "status" parameter on every request; an empty string is sent as an empty value
     * when nothing set it.
     */
    private String order_show_status = "";
    private String order_truetype = "";
    /**
     * Read only once in init; a missing value or one other than "1" to "4" runs no setup, so no
     * title is set, no tab bar shows and no initial load starts.
     */
    private String order_key = "";
    private Handler handler = new Handler();
    /**
     * Formatted time of the last finished load, passed to the list's setRefreshTime; refreshed
     * each time a task completes.
     */
    private String TimeText = Assist.formatDateTime(System.currentTimeMillis());

    public void onCreate(Bundle savedInstanceState) {
        appContent = (MelvorioApplication) getApplication();
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.a_order_list, null);
        setContentView(view);
        init();
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();

        // Each extra overrides its default only when present, so a missing key keeps the empty
        // string.
        if (bundle != null && bundle.getString("order_show_status") != null) {
            order_show_status = bundle.getString("order_show_status");
        }

        if (bundle != null && bundle.getString("order_truetype") != null) {
            order_truetype = bundle.getString("order_truetype");
        }

        if (bundle != null && bundle.getString("order_key") != null) {
            order_key = bundle.getString("order_key");
        }

        // Must be looked up before the setup methods below, since each of them sets the title
        // text.
        order_title = (TextView) findViewById(R.id.order_bigtitle);

        // The setup methods start a load before orderListView and the progress views are assigned
        // further down. This works because the task's onPostExecute is delivered through the main
        // thread's queue, which cannot run until init and onCreate have returned.
        if ("1".equals(order_key)) {
            DaiFuKuan();
        } else if ("2".equals(order_key)) {
            TuiKuan();
        } else if ("3".equals(order_key)) {
            Shiwu();
        } else if ("4".equals(order_key)) {
            o2o();
        }

        order_button_top = (LinearLayout) findViewById(R.id.order_button_top);

        orderbackleft = (LinearLayout) findViewById(R.id.orderbackleft);
        orderListView = (XListView) findViewById(R.id.order_all_pullList);
        // Load-more starts enabled; each finished load turns it off when fewer than 10 rows come
        // back.
        orderListView.setPullLoadEnable(true);
        orderAdapter = new orderAdapter(orderListData,this);
        orderListView.setAdapter(orderAdapter);
        orderListView.setDivider(null);
        orderListView.setXListViewListener(this);

        order_pb_container = (LinearLayout) findViewById(R.id.order_pb_container);
        order_pb_load = (ProgressBar) findViewById(R.id.order_pb_load);
        order_nothing = (TextView) findViewById(R.id.order_nothing);

        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // The click position is shifted down by one before indexing orderListData, so
                    // position 1 maps to the first row. A missing key in the row throws
                    // JSONException, which is caught and ignored, so the tap then does nothing.
                    JSONObject orderjo = orderListData.get(position - 1);
                    // This local shadows the field, so the detail screen is chosen from the row's
                    // own type rather than from the current tab filter.
                    String order_truetype = orderjo.getString("order_truetype");
                    String order_id = orderjo.getString("order_id");
                    Intent intent;
                    // Type "3" opens OrderDetail with "orderId", type "4" opens WmOrderDetails
                    // with "order_id" plus the row's order_oc_omid as "om_id", and any other type
                    // opens orderDetail with "order_detail_id". Each target expects its own extra
                    // names.
                    if ("3".equals(order_truetype)) {
                        intent = new Intent(order.this, OrderDetail.class);
                        intent.putExtra("orderId", order_id);
                    } else if ("4".equals(order_truetype)) {
                        String om_id = orderjo.getString("order_oc_omid");
                        intent = new Intent(order.this, WmOrderDetails.class);
                        intent.putExtra("order_id", order_id);
                        intent.putExtra("om_id", om_id);
                    } else {
                        intent = new Intent(order.this, orderDetail.class);
                        intent.putExtra("order_detail_id", order_id);
                    }
                    // onActivityResult checks only the result code, not this request code.
                    startActivityForResult(intent, 1);
                } catch (JSONException e) {
                }
            }
        });

        orderbackleft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                order.this.finish();
            }
        });
    }

    /**
     * Shows no tab bar; the single load uses whatever status and type came in the extras.
     */
    private void DaiFuKuan() {
        order_title.setText("待付款订单");
        loddingShow("正在加载中...");
        new loadOrderCateTask().execute();
    }

    // 退款订单
    private void TuiKuan() {
        order_title.setText("退款订单");
        findViewById(R.id.order_toptab_tuikuan).setVisibility(View.VISIBLE);
        // The starting tab follows the incoming status: "8" selects order_yituikuan and any other
        // value selects order_daituikuan. These tabs change only the status, to "8" or "7"; the
        // type stays as the extras set it.
        if ("8".equals(order_show_status)) {
            findViewById(R.id.order_yituikuan).setSelected(true);
        } else {
            findViewById(R.id.order_daituikuan).setSelected(true);
        }
        loddingShow("正在加载中...");
        new loadOrderCateTask().execute();
        findViewById(R.id.order_yituikuan).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Every tab handler keeps the same order: clear the group's selection,
                        // select the clicked view, set the filter fields, show the panel, then
                        // start the task. The fields must be set before execute because
                        // doInBackground reads them.
                        TuiKuan_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "8";
                        // Shows the spinner and hides any leftover message from the previous tab.
                        loadbefore();
                        Log.v("xh", order_show_status);
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
        findViewById(R.id.order_daituikuan).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TuiKuan_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "7";
                        loadbefore();
                        Log.v("xh", order_show_status);
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
    }

    // 清除退款标签选中状态
    private void TuiKuan_kill_Selected() {
        findViewById(R.id.order_yituikuan).setSelected(false);
        findViewById(R.id.order_daituikuan).setSelected(false);
    }

    // O2O团购处理
    private void o2o() {
        order_title.setText("我的团购订单");
        findViewById(R.id.order_toptab_o2o).setVisibility(View.VISIBLE);
        // Only status "1" selects its own tab at start; any other incoming value, including "0",
        // "2" or "3", which have tabs of their own, selects order_all_o2o.
        if ("1".equals(order_show_status)) {
            findViewById(R.id.order_weixiaofei_o2o).setSelected(true);
        } else {
            findViewById(R.id.order_all_o2o).setSelected(true);
        }
        loddingShow("正在加载中...");
        new loadOrderCateTask().execute();
        findViewById(R.id.order_all_o2o).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        o2o_kill_Selected();
                        v.setSelected(true);
                        // The first tab sends an empty status, while the others send "0", "1", "3"
                        // or "2".
                        order_show_status = "";
                        // Every tab in this group forces the type to "2", whatever the extras
                        // gave, but the initial load above still uses the type from the extras.
                        order_truetype = "2";
                        loadbefore();
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
        findViewById(R.id.order_daifukuan_o2o).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        o2o_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "0";
                        order_truetype = "2";
                        loadbefore();
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
        findViewById(R.id.order_weixiaofei_o2o).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        o2o_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "1";
                        order_truetype = "2";
                        loadbefore();
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
        findViewById(R.id.order_yixiaofei_o2o).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        o2o_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "3";
                        order_truetype = "2";
                        loadbefore();
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
        findViewById(R.id.order_tuikuan_o2o).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        o2o_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "2";
                        order_truetype = "2";
                        loadbefore();
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
    }

    // O2O团购处理
    private void o2o_kill_Selected() {
        // Clears all five tabs so exactly one is selected after the click handler selects the
        // tapped view.
        findViewById(R.id.order_all_o2o).setSelected(false);
        findViewById(R.id.order_daifukuan_o2o).setSelected(false);
        findViewById(R.id.order_weixiaofei_o2o).setSelected(false);
        findViewById(R.id.order_yixiaofei_o2o).setSelected(false);
        findViewById(R.id.order_tuikuan_o2o).setSelected(false);
    }

    // B2C商城实务
    private void Shiwu() {
        order_title.setText("我的实物订单");
        findViewById(R.id.order_toptab_shiwu).setVisibility(View.VISIBLE);
        // Only status "6" selects order_daishouhuo_b2c at start; any other value selects
        // order_all_b2c.
        if ("6".equals(order_show_status)) {
            findViewById(R.id.order_daishouhuo_b2c).setSelected(true);
        } else {
            findViewById(R.id.order_all_b2c).setSelected(true);
        }
        loddingShow("正在加载中...");
        new loadOrderCateTask().execute();
        findViewById(R.id.order_all_b2c).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Shiwu_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "";
                        // Every tab in this group forces the type to "1", while the statuses sent
                        // are "", "0", "5", "6" and "2".
                        order_truetype = "1";
                        loadbefore();
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
        findViewById(R.id.order_daifukuan_b2c).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Shiwu_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "0";
                        order_truetype = "1";
                        loadbefore();
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
        findViewById(R.id.order_daifahuo_b2c).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Shiwu_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "5";
                        order_truetype = "1";
                        loadbefore();
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
        findViewById(R.id.order_daishouhuo_b2c).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Shiwu_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "6";
                        order_truetype = "1";
                        loadbefore();
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
        findViewById(R.id.order_tuikuan_b2c).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Shiwu_kill_Selected();
                        v.setSelected(true);
                        order_show_status = "2";
                        order_truetype = "1";
                        loadbefore();
                        loddingShowIsTop("正在加载中...");
                        new loadOrderCateTask().execute();
                    }
                });
    }

    // B2C商城实务 处理
    private void Shiwu_kill_Selected() {
        // Clears all five tabs in this group, as o2o_kill_Selected does for the other bar.
        findViewById(R.id.order_all_b2c).setSelected(false);
        findViewById(R.id.order_daifukuan_b2c).setSelected(false);
        findViewById(R.id.order_daifahuo_b2c).setSelected(false);
        findViewById(R.id.order_daishouhuo_b2c).setSelected(false);
        findViewById(R.id.order_tuikuan_b2c).setSelected(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reload only on result code 1. Clearing isloadnext makes refreshOrderTask fetch the first
        // page and replace the rows.
        if (resultCode == 1) {
            isloadnext = false;
            loddingShow("正在加载中...");
            new refreshOrderTask().execute();
        }
    }

    // 转去登录
    private void gotologin() {
        // Opens main with "screenindex" set to "2".
        Intent intent = new Intent(order.this, main.class);
        intent.putExtra("screenindex", "2");
        startActivity(intent);
    }

    /**
     * The panel has three states: loadbefore shows the container with the spinner, the message
     * methods show the container with text in place of the spinner, and loadafter hides all three
     * views.
     */
    private void ordernotnetshow() {
        order_pb_container.setVisibility(View.VISIBLE);
        order_pb_load.setVisibility(View.GONE);
        order_nothing.setText(R.string.notnetdes);
        order_nothing.setVisibility(View.VISIBLE);
    }

    private void ordernotdata(String msg) {
        order_pb_container.setVisibility(View.VISIBLE);
        order_pb_load.setVisibility(View.GONE);
        order_nothing.setText(msg);
        order_nothing.setVisibility(View.VISIBLE);
    }

    private void loadbefore() {
        order_pb_container.setVisibility(View.VISIBLE);
        order_pb_load.setVisibility(View.VISIBLE);
        order_nothing.setVisibility(View.GONE);
    }

    private void loadafter() {
        order_pb_container.setVisibility(View.GONE);
        order_pb_load.setVisibility(View.GONE);
        order_nothing.setVisibility(View.GONE);
    }

    private void loadafternodata() {
        order_pb_container.setVisibility(View.VISIBLE);
        order_pb_load.setVisibility(View.GONE);
        // Used when a full load returns an empty list, as opposed to ordernotnetshow for a failed
        // or unparsable response.
        order_nothing.setText("亲，暂时没有订单~~");
        order_nothing.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        // Login details are loaded only if not yet loaded, before super.onStart, so the fields the
        // tasks read are filled first.
        if (!MelvorioApplication.isIsloadlogininfo()) {
            MelvorioApplication.loadlogininfo(this);
        }
        super.onStart();
    }

    // 加载数据
    private class loadOrderCateTask extends AsyncTask<Void, Void, String> {

        private JSONObject _no;

        @Override
        protected String doInBackground(Void... params) {
            // There is no return after gotologin, so the request below is still built and sent.
            if (!MelvorioApplication.login) {
                gotologin();
            }
            List<NameValuePair> orderParams = new ArrayList<NameValuePair>();
            // The parameters are save_code from safe_code, status and truetype, then either phone
            // or uid depending on noAccountRegister. No page is sent, so this task always gets the
            // first page.
            orderParams.add(new BasicNameValuePair("save_code", ""
                    + MelvorioApplication.safe_code));
            orderParams
                    .add(new BasicNameValuePair("status", "" + order_show_status));
            orderParams.add(new BasicNameValuePair("truetype", ""
                    + order_truetype));
            if (MelvorioApplication.noAccountRegister) {
                orderParams.add(new BasicNameValuePair("phone", ""
                        + MelvorioApplication.phone_number));
            } else {
                orderParams.add(new BasicNameValuePair("uid", ""
                        + MelvorioApplication.loginUid));
            }
            return Assist.postData(
                    "https://api.app.shop.example//order/orderlist", orderParams);
        }

        @Override
        protected void onPostExecute(String _data) {

            try {
                // The pull indicators are stopped first, on every outcome.
                onStopLoad();
                if (_data == null || "".equals(_data)) {
                    ordernotnetshow();
                }

                // The body must be a JSON object whose "orderlist" holds an array, and each
                // element is parsed again into its own JSONObject. Any parse failure lands in the
                // catch below and shows the no-network panel. For example, {"orderlist":[{},{}]}
                // yields two rows.
                if (_data != null && !_data.equals("")) {
                    _no = new JSONObject(_data);
                    JSONArray orderlist = new JSONArray(
                            _no.getString("orderlist"));
                    orderListData.clear();
                    for (int i = 0; i < orderlist.length(); i++) {
                        JSONObject orderItem = new JSONObject(orderlist.getString(i));
                        orderListData.add(orderItem);
                    }
                    // The first page was just loaded, so the next load-more asks for page 2.
                    page = 2;
                    if (orderlist.length() == 0) {
                        loadafternodata();
                    } else {
                        loadafter();
                    }
                    // Fewer than 10 rows counts as the last page: 7 rows turn load-more off, while
                    // 10 leave it on.
                    if (orderlist.length() < 10) {
                        orderListView.setPullLoadEnable(false);
                    } else {
                        orderListView.setPullLoadEnable(true);
                    }
                    TimeText = Assist.formatDateTime(System.currentTimeMillis());
                    orderListView.setRefreshTime(TimeText);
                    orderAdapter.notifyDataSetChanged();
                }
                // Runs on both the null and the parsed path, so the dialog started by loddingShow
                // or loddingShowIsTop always closes.
                loddingDismiss();
            } catch (Exception e) {
                e.printStackTrace();
                ordernotnetshow();
                loddingDismiss();
            }
        }
    }

    // 刷新或加载下一页
    private class refreshOrderTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            if (!MelvorioApplication.login) {
                gotologin();
            }
            List<NameValuePair> orderParams = new ArrayList<NameValuePair>();
            orderParams.add(new BasicNameValuePair("save_code", ""
                    + MelvorioApplication.safe_code));
            orderParams
                    .add(new BasicNameValuePair("status", "" + order_show_status));
            orderParams.add(new BasicNameValuePair("truetype", ""
                    + order_truetype));
            if (MelvorioApplication.noAccountRegister) {
                orderParams.add(new BasicNameValuePair("phone", ""
                        + MelvorioApplication.phone_number));
            } else {
                orderParams.add(new BasicNameValuePair("uid", ""
                        + MelvorioApplication.loginUid));
            }
            // The page number is sent only on load-more; a refresh asks for the first page.
            if (isloadnext) {
                orderParams.add(new BasicNameValuePair("page", "" + page));
            }
            return Assist.postData(
                    "https://api.app.shop.example//order/orderlist", orderParams);
        }

        @Override
        protected void onPostExecute(String _data) {
            TimeText = Assist.formatDateTime(System.currentTimeMillis());
            if (!isloadnext) {// 刷新
                try {
                    // On an empty response a refresh clears the rows, shows the no-network panel
                    // and closes the dialog itself, then returns early, skipping the shared
                    // loddingDismiss at the end.
                    if (_data == null || "".equals(_data)) {
                        onStopLoad();
                        orderListData.clear();
                        orderAdapter.notifyDataSetChanged();
                        ordernotnetshow();
                        loddingDismiss();
                        return;
                    }
                    JSONObject _no = new JSONObject(_data);
                    JSONArray orderlist = new JSONArray(
                            _no.getString("orderlist"));
                    int len = orderlist.length();
                    orderListData.clear();
                    for (int i = 0; i < orderlist.length(); i++) {
                        JSONObject orderItem = new JSONObject(orderlist.getString(i));
                        orderListData.add(orderItem);
                    }
                    // Same 10-row last-page rule as the first load.
                    if (len < 10) {
                        orderListView.setPullLoadEnable(false);
                    } else {
                        orderListView.setPullLoadEnable(true);
                    }
                    page = 2;
                    if (len == 0) {
                        loadafternodata();
                    } else {
                        orderAdapter.notifyDataSetChanged();
                        orderListView.setRefreshTime(TimeText);
                        loadafter();
                    }

                    // The indicators stop 800 ms later via the handler rather than at once.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            onStopLoad();
                        }
                    }, 800);
                    // Runs on every parsed refresh, which also covers the empty case where the
                    // cleared list has to be shown.
                    orderAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    onStopLoad();
                }
            } else {// 加载更多
                try {
                    // With no return here, control goes on to the parse below; parsing null or
                    // empty input throws, and the catch stops the indicators.
                    if (_data == null || "".equals(_data)) {
                        onStopLoad();
                        orderListData.clear();
                        orderAdapter.notifyDataSetChanged();
                        ordernotnetshow();
                    }
                    JSONObject _no = new JSONObject(_data);
                    JSONArray orderlist = new JSONArray(
                            _no.getString("orderlist"));
                    int len = orderlist.length();
                    // Load-more appends without clearing, so rows build up across pages.
                    for (int i = 0; i < orderlist.length(); i++) {
                        JSONObject orderItem = new JSONObject(orderlist.getString(i));
                        orderListData.add(orderItem);
                    }
                    // page advances only after a non-empty page. For example, with page 2, 10 new
                    // rows make it 3 and keep load-more on, 4 new rows make it 3 and turn
                    // load-more off, and 0 rows leave it at 2, turn load-more off and hide the
                    // panel.
                    if (len != 0) {
                        onStopLoad();
                        orderAdapter.notifyDataSetChanged();
                        page = page + 1;
                        if (len < 10) {
                            orderListView.setPullLoadEnable(false);
                        } else {
                            orderListView.setPullLoadEnable(true);
                        }
                    } else {
                        onStopLoad();
                        orderListView.setPullLoadEnable(false);
                        loadafter();

                    }
                    orderListView.setRefreshTime(TimeText);
                } catch (Exception e) {
                    e.printStackTrace();
                    onStopLoad();
                }
            }
            // Closes the dialog for both branches; the early return in the refresh branch has
            // already done so.
            loddingDismiss();
        }

    }

    /**
     * Both indicators are stopped because the same task serves refresh and load-more, and either
     * may be showing.
     */
    private void onStopLoad() {
        orderListView.stopRefresh();
        orderListView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        // The flag must be set before execute, since doInBackground reads it. Unlike tab switches,
        // no loading dialog is shown; the list's own indicator covers it.
        isloadnext = false;
        new refreshOrderTask().execute();
    }

    @Override
    public void onLoadMore() {
        // Makes refreshOrderTask send the current page and append the rows it gets back.
        isloadnext = true;
        new refreshOrderTask().execute();
    }

}
