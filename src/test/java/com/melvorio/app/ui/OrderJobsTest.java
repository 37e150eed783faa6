/*
 * Drives the order screens under Robolectric against one ShopServer started for the class. Before
 * each test a fresh member is registered and its uid and safe_code go into MelvorioApplication's
 * static login fields, so the screens fetch only that member's orders. Helpers build orders
 * straight in the server's Store, open a screen with an Intent, wait for it to load with waitFor,
 * and follow the Intent it starts with next or openNext. Pay outcomes follow the static answer
 * flags of PayTask and WXAPIFactory, which tests set and the @After method resets to unpaid.
 */
package com.melvorio.app.ui;

import static com.melvorio.TestSupport.drag;
import static com.melvorio.TestSupport.next;
import static com.melvorio.TestSupport.open;
import static com.melvorio.TestSupport.text;
import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.melvorio.R;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.orderAdapter;
import com.melvorio.app.ui.cake.OrderDetail;
import com.melvorio.app.ui.cake.Success;
import com.melvorio.app.ui.waimai.WmOrderDetails;
import com.melvorio.app.ui.waimai.WmPaySuccess;
import com.melvorio.app.view.XListView;
import com.melvorio.stub.ShopServer;
import com.melvorio.stub.Store;
import com.melvorio.wxapi.St;
import com.melvorio.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying, the order lists, order detail, refunds, pay success and the pay results. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    /**
     * Shared by every test; its store() is where tests register members, create orders, change
     * replies and read back order states and the paths it recorded.
     */
    private static ShopServer server;
    /**
     * Counts members registered so far, so each test's phone number differs from those before it.
     */
    private static int members;
    private String phone;

    @BeforeClass
    public static void startServer() {
        server = ShopServer.startForTests();
    }

    /** Each test signs in as a new member, so it sees only its own orders. */
    @Before
    public void signedInAsANewMember() {
        // The counter is incremented before it is padded to four digits, so the first test uses
        // 13700000001 and the second 13700000002.
        phone = "1370000" + String.format("%04d", ++members);
        // The Store returns the new member's uid and safe_code, which are copied below into the
        // static login fields the screens read.
        Map<String, Object> m = server.store().register(phone, "123456");
        MelvorioApplication.login = true;
        MelvorioApplication.noAccountRegister = false;
        MelvorioApplication.loginUid = (String) m.get("uid");
        MelvorioApplication.safe_code = (String) m.get("safe_code");
        MelvorioApplication.setIsloadlogininfo(true);
        // These static fields outlive a single test, so they are set anew before each one, like
        // the login fields above.
        MelvorioApplication.setCargoattrchecked("");
    }

    /**
     * Tests that set either flag to true, such as the buying and WeChat result tests, would
     * otherwise leave later payments answering paid.
     */
    @After
    public void payStandInsAnswerUnpaidAgain() {
        PayTask.setAnswerPaid(false);
        WXAPIFactory.setAnswerPaid(false);
    }

    /**
     * Builds an Intent for class c in the Robolectric application with one string extra; callers
     * chain further putExtra calls onto it.
     */
    private static Intent intent(Class<?> c, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra(key, value);
    }

    /**
     * Follows one hop: next gives the Intent that a started, and the Activity class named in its
     * component is opened with that same Intent, so its extras arrive unchanged.
     */
    private static Activity openNext(Activity a) {
        Intent i = next(a);
        try {
            return open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
        } catch (ClassNotFoundException e) {
            // A class that cannot be found fails the test as an assertion rather than a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** An unpaid order of this member, as the stand-in makes it from what orderPayinfo posts. */
    private Store.Order order(String type, String cargoId, int num) {
        // newOrder gives an unpaid order of the given type owned by this member; the lines below
        // copy the cargo's title, cover and prices into it.
        Store.Order x = server.store().newOrder(type, phone);
        // A null cargoId looks up cargo 3071 for the copied fields while x.cargoId itself stays
        // null; the cake (type 3) and takeaway (type 4) orders are made this way.
        Map<String, Object> c = server.store().cargo(cargoId == null ? "3071" : cargoId);
        x.cargoId = cargoId;
        x.omId = (String) c.get("om_id");
        x.title = (String) c.get("cargo_wap_title");
        x.cover = (String) c.get("cargo_cover_url");
        x.num = num;
        // The cargo map holds prices as strings; tests may overwrite price afterwards, as the
        // detail tests do with 128.
        x.price = new BigDecimal((String) c.get("cargo_privilege"));
        x.subsidy = new BigDecimal((String) c.get("cargo_subsidy"));
        return x;
    }

    /** Pays the order through the Alipay stand-in, told by this test to answer paid. */
    private Store.Order paid(Store.Order x) {
        // The flag is set for this one call and cleared right after, so screens opened later still
        // get unpaid answers unless the test asks otherwise.
        PayTask.setAnswerPaid(true);
        // The order is found through the quoted out_trade_no field of the pay string; the
        // assertion below checks that the Store moved it to paid.
        new PayTask(null).pay("out_trade_no=\"" + x.id + "\"", true);
        PayTask.setAnswerPaid(false);
        assertEquals("paid", x.state);
        return x;
    }

    /** detail → buy (→ the package) → orderPayinfo, loaded. */
    private static orderPayinfo payInfo(String cargoId, int pkg) {
        // cargobuy_weixiajia becomes visible only after the product has loaded, so the buy click
        // waits for it.
        detail d = open(detail.class, intent(detail.class, "detail_id", cargoId).putExtra("shareIMG", ""));
        View buy = d.findViewById(R.id.cargobuy_weixiajia);
        assertTrue(waitFor(() -> buy.getVisibility() == View.VISIBLE));
        d.findViewById(R.id.cargobuy).performClick();
        // A negative pkg skips the package popup; otherwise the pkg-th item of the latest popup's
        // grid is chosen and confirmed, e.g. pkg 1 of cargo 3001 picks the four-person package at
        // 233.
        if (pkg >= 0) {
            View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ((GridView) pop.findViewById(R.id.cargoatrrview)).performItemClick(null, pkg, pkg);
            pop.findViewById(R.id.cargoatrr_sure_btn).performClick();
        }
        orderPayinfo pay = (orderPayinfo) openNext(d);
        // The submit button is enabled once orderPayinfo has its pay info, so clicking it earlier
        // would do nothing.
        assertTrue(waitFor(() -> pay.findViewById(R.id.orderpay_sure).isEnabled()));
        return pay;
    }

    /** orderPayinfo's submit → pay stand-in → WXPayEntryActivity → the screen it opens. */
    private static Activity submit(orderPayinfo pay) {
        // Two hops follow the click: orderPayinfo starts the pay step, which leads to
        // WXPayEntryActivity, and that starts the screen returned here.
        pay.findViewById(R.id.orderpay_sure).performClick();
        return openNext(openNext(pay));
    }

    @Test
    public void buyingEndsUnpaidUnlessThePayStandInAnswersPaid() {
        orderPayinfo pay = payInfo("3001", 1);
        assertEquals("蜀香火锅双人套餐", text(pay, R.id.orderpay_title));
        assertEquals("套餐类型：四人餐", text(pay, R.id.orderpay_attrinfo));
        // Package 1 costs 238 with 5 off, so 238 − 5 = 233 here matches the privilege and subsidy
        // lines checked on the unpaid detail below.
        assertEquals("233元", text(pay, R.id.orderpay_realprice));
        Activity unpaid = submit(pay);
        assertTrue(unpaid instanceof orderDetail);
        // The unpaid path ends on orderDetail, whose order_detail_id field names the Store order
        // that submit created.
        Store.Order x = server.store().order(((orderDetail) unpaid).order_detail_id);
        assertEquals("unpaid", x.state);
        assertEquals("四人餐", x.attr);
        assertTrue(waitFor(() -> unpaid.findViewById(R.id.order_detail_nopaydes).getVisibility() == View.VISIBLE));
        assertEquals("238x1=238", text(unpaid, R.id.order_detail_privilege));
        assertEquals("拍下立减5元", text(unpaid, R.id.order_detail_subsidy));

        // From here PayTask answers paid, so the second purchase, cargo 3002 with no package, ends
        // on orderPaysuccess.
        PayTask.setAnswerPaid(true);
        Activity done = submit(payInfo("3002", -1));
        assertTrue(done instanceof orderPaysuccess);
        assertTrue(waitFor(() -> text(done, R.id.opspwnum).length() > 0));
        assertEquals("验证码（共1份）", text(done, R.id.opspwnum));
        Store.Order y = server.store().order(done.getIntent().getStringExtra("order_id"));
        assertEquals("paid", y.state);
        // Each code entry is an array whose second element is the code text shown on screen.
        assertEquals(y.codes.get(0)[1], text(done, R.id.opspw));
        assertEquals("168.00元", text(done, R.id.opsjg));
        // The Store records request paths in plainPaths; this test requires both pay-related paths
        // to be absent from it.
        assertFalse(server.store().plainPaths.contains("/order/ordersimpleinfo") || server.store().plainPaths.contains("/order/confirmpay"));
    }

    /** main's extras for one "me" tab entry. */
    private static order openList(String key, String status, String truetype) {
        // The same extras main passes: order_key picks the list, order_show_status the initial tab
        // and order_truetype the goods or group tab row.
        Intent i = intent(order.class, "order_key", key).putExtra("order_show_status", status);
        if (truetype != null) {
            i.putExtra("order_truetype", truetype);
        }
        order o = open(order.class, i);
        // The progress bar goes GONE once the first page has been handled, so rows are read only
        // after that.
        assertTrue(waitFor(() -> o.findViewById(R.id.order_pb_load).getVisibility() == View.GONE));
        return o;
    }

    private static int rows(order o) {
        XListView list = o.findViewById(R.id.order_all_pullList);
        // XListView wraps the order adapter with a header and a footer; the wrapped adapter's
        // count is the order rows alone.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static String firstStatus(order o) {
        XListView list = o.findViewById(R.id.order_all_pullList);
        // Position 0 of the outer adapter is the header, so position 1 is the first order row.
        return text(list.getAdapter().getView(1, null, list), R.id.order_status_des);
    }

    @Test
    public void theFourListsShowTheirTitlesAndTabsAndTheTabTheStatusSelects() {
        // Four orders feed every list: one unpaid group order, one paid, one paid whose first code
        // is marked refunding, and one paid goods order of type 1.
        order("2", "3003", 1);
        paid(order("2", "3003", 1));
        Store.Order refunding = paid(order("2", "3004", 1));
        // The third element of a code entry is its state; "2" is the value the refund test's
        // request sets, and the lists and the detail show it as refunding.
        refunding.codes.get(0)[2] = "2";
        paid(order("1", "3005", 1));

        order unpaid = openList("1", "0", null);
        assertEquals("待付款订单", text(unpaid, R.id.order_bigtitle));
        assertEquals(View.GONE, unpaid.findViewById(R.id.order_toptab_o2o).getVisibility());
        // The unpaid list holds just the one unpaid order; the paid ones stay out.
        assertEquals(1, rows(unpaid));

        // Status 8 selects the refunded tab, which is empty, and clicking the refunding tab loads
        // the one refunding order.
        order refund = openList("2", "8", null);
        assertEquals("退款订单", text(refund, R.id.order_bigtitle));
        assertTrue(refund.findViewById(R.id.order_yituikuan).isSelected());
        assertEquals("亲，暂时没有订单~~", text(refund, R.id.order_nothing));
        refund.findViewById(R.id.order_daituikuan).performClick();
        assertTrue(waitFor(() -> rows(refund) == 1));
        assertFalse(refund.findViewById(R.id.order_yituikuan).isSelected());
        assertEquals("退款中", firstStatus(refund));

        // Status 6 selects the to-receive tab with no rows; the paid goods order appears under the
        // to-ship tab.
        order goods = openList("3", "6", "1");
        assertEquals("我的实物订单", text(goods, R.id.order_bigtitle));
        assertEquals(View.VISIBLE, goods.findViewById(R.id.order_toptab_shiwu).getVisibility());
        assertTrue(goods.findViewById(R.id.order_daishouhuo_b2c).isSelected());
        assertEquals(0, rows(goods));
        goods.findViewById(R.id.order_daifahuo_b2c).performClick();
        assertTrue(waitFor(() -> rows(goods) == 1));
        assertEquals("待发货", firstStatus(goods));

        // Status 1 selects the unconsumed tab, where only the paid group order that is not
        // refunding counts; the all tab then lists all three group orders.
        order group = openList("4", "1", "2");
        assertEquals("我的团购订单", text(group, R.id.order_bigtitle));
        assertTrue(group.findViewById(R.id.order_weixiaofei_o2o).isSelected());
        assertEquals(1, rows(group));
        group.findViewById(R.id.order_all_o2o).performClick();
        assertTrue(waitFor(() -> rows(group) == 3));
    }

    /**
     * The last position of the outer adapter is the footer; clicking it requests the next page.
     */
    private static void loadMore(order o) {
        XListView list = o.findViewById(R.id.order_all_pullList);
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    @Test
    public void listsPageByTenRefreshAndOpenTheDetailScreenOfTheRowsType() {
        // Fourteen unpaid orders are made in this order: a cake order, a takeaway order, eleven
        // group orders and the newest group order.
        Store.Order cake = order("3", null, 1);
        Store.Order takeaway = order("4", null, 1);
        for (int i = 0; i < 11; i++) {
            order("2", "3003", 1);
        }
        Store.Order newest = order("2", "3002", 1);

        order o = openList("1", "0", null);
        XListView list = o.findViewById(R.id.order_all_pullList);
        // The first page holds 10 and loading more brings all 14; the list is newest first, so row
        // 1 is the newest and rows 13 and 14 are the takeaway and cake orders made first.
        assertEquals(10, rows(o));
        assertFalse(server.store().plainPaths.contains("/order/orderlist"));
        loadMore(o);
        assertTrue(waitFor(() -> rows(o) == 14));
        list.performItemClick(null, 1, 1);
        assertEquals(newest.id, next(o).getStringExtra("order_detail_id"));
        // Each row opens the detail screen of its own type with its own key: WmOrderDetails with
        // order_id for takeaway, OrderDetail with orderId for cake, orderDetail with
        // order_detail_id for group.
        list.performItemClick(null, 13, 13);
        Intent toTakeaway = next(o);
        assertEquals(WmOrderDetails.class.getName(), toTakeaway.getComponent().getClassName());
        assertEquals(takeaway.id, toTakeaway.getStringExtra("order_id"));
        list.performItemClick(null, 14, 14);
        Intent toCake = next(o);
        assertEquals(OrderDetail.class.getName(), toCake.getComponent().getClassName());
        assertEquals(cake.id, toCake.getStringExtra("orderId"));
        // Pulling the list down reloads from the first page, so 14 rows drop back to 10.
        drag(list, 50, 450);
        assertTrue(waitFor(() -> rows(o) == 10));

        // An empty status shows all 12 group orders, 10 on the first page plus 2 more; the unpaid
        // tab lists the same 12, since none is paid.
        order group = openList("4", "", "2");
        assertEquals(10, rows(group));
        loadMore(group);
        assertTrue(waitFor(() -> rows(group) == 12));
        group.findViewById(R.id.order_daifukuan_o2o).performClick();
        assertTrue(waitFor(() -> rows(group) == 10));
        loadMore(group);
        assertTrue(waitFor(() -> rows(group) == 12));

        // An empty reply body for the list path makes the refresh fail; the finally block removes
        // the override so later tests get normal replies.
        server.store().replies.put("/order/orderlist", "");
        try {
            drag(group.findViewById(R.id.order_all_pullList), 50, 450);
            // The failed refresh empties the rows and puts the notnetdes text in order_nothing.
            assertTrue(waitFor(() -> rows(group) == 0));
            assertEquals(group.getString(R.string.notnetdes), text(group, R.id.order_nothing));
            // back from a detail that changed the order, the refresh fails too
            group.onActivityResult(1, 1, null);
            // The reload that the result starts shows a dialog, which has to close again once the
            // reply fails.
            assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
            // A reply that is not JSON, on a freshly opened list, shows the same text and leaves
            // no dialog showing.
            server.store().replies.put("/order/orderlist", "oops");
            order broken = openList("1", "0", null);
            assertEquals(broken.getString(R.string.notnetdes), text(broken, R.id.order_nothing));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.store().replies.remove("/order/orderlist");
        }
    }

    private static View row(String json) throws Exception {
        return row(json, null);
    }

    /** The row bound to the order, in the recycled row if one is given. */
    private static View row(String json, View recycled) throws Exception {
        ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
        // A base group-style row: 12.5 a share, 3 shares, code 1234567890, three codes unconsumed.
        // json adds fields or repeats base keys, and tests that repeat order_num as 5 read 5 back,
        // so the later value is the one used.
        rows.add(new JSONObject("{order_id:'1',order_cargo_title:'t',order_price:'12.5',order_num:'3',"
                + "cargo_limit_buy_way:'3',cargo_oc_ifreserve:'0',order_cargo_cover:'',order_ifmultipart:'0',"
                + "ov_passwd:'1234567890',unconsumnum:'3',consumnum:'0',refundingnum:'0'," + json + "}"));
        // A fresh orderAdapter over the single row; passing a recycled view lets a test check that
        // a row reused from another type resets its parts.
        return new orderAdapter(rows, RuntimeEnvironment.getApplication()).getView(0, recycled, null);
    }

    private static void assertStatus(String json, String text, String colour) throws Exception {
        TextView status = row(json).findViewById(R.id.order_status_des);
        assertEquals(text, status.getText().toString());
        // Colours are compared as the int Color.parseColor gives, so the text colour must match
        // the hex string exactly.
        assertEquals(Color.parseColor(colour), status.getCurrentTextColor());
    }

    @Test
    public void orderRowsShowTheirStatusTextAndColour() throws Exception {
        View unpaid = row("order_truetype:'2',view_order_status:'0'");
        // 12.5 × 3 = 37.5 gives the total.
        assertEquals("总价：37.5元", text(unpaid, R.id.order_price));
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.order_status).getVisibility());
        assertEquals(View.GONE, unpaid.findViewById(R.id.order_vaildcode_show).getVisibility());
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.cargo_limit_buy_way).getVisibility());

        // order_truetype picks the wording, 1 goods and 2 group, while view_order_status picks the
        // state and colour; type 3 reads boe_order_status instead.
        assertStatus("order_truetype:'1',view_order_status:'1'", "待发货", "#ff8a01");
        assertStatus("order_truetype:'2',view_order_status:'1'", "未消费", "#ff8a01");
        assertEquals("1234567890", text(row("order_truetype:'2',view_order_status:'1'"), R.id.order_vaildcode));
        // Multipart orders append a share count: with order_num 5 and unconsumnum 3 the status
        // reads 3 shares.
        assertStatus("order_truetype:'2',view_order_status:'1',order_ifmultipart:'1',order_num:'5'", "未消费 3份", "#ff8a01");
        assertStatus("order_truetype:'1',view_order_status:'2'", "待发货", "#707070");
        assertStatus("order_truetype:'1',view_order_status:'3'", "待收货", "#707070");
        assertStatus("order_truetype:'1',view_order_status:'4'", "交易成功", "#82be24");
        assertStatus("order_truetype:'2',view_order_status:'4'", "已消费完", "#82be24");
        // With order_num 5 and consumnum 2 the status counts 2 shares consumed and the quantity
        // line shows 5 with 3 remaining.
        View part = row("order_truetype:'2',view_order_status:'4',order_ifmultipart:'1',order_num:'5',consumnum:'2'");
        assertEquals("已消费 2份", text(part, R.id.order_status_des));
        assertEquals("数量:5 剩余3份", text(part, R.id.order_num));
        assertEquals("退款中 1份", text(row("order_truetype:'2',view_order_status:'5',order_ifmultipart:'1',refundingnum:'1'"), R.id.order_status_des));
        assertStatus("order_truetype:'2',view_order_status:'6'", "已退款", "#e63e3a");
        assertStatus("order_truetype:'2',view_order_status:'7'", "已关闭", "#707070");
        assertStatus("order_truetype:'3',boe_order_status:'4'", "派送中", "#2B781C");
        assertEquals("规格：红", text(row("order_truetype:'3',boe_order_status:'4',order_cargo_attr:'颜色:红'"), R.id.order_num));
        assertStatus("order_truetype:'3',boe_order_status:'5'", "无法送达，待取", "#CC0000");
        // A type-3 row bound into a recycled type-2 row that showed its code must hide the code
        // area again.
        View cake = row("order_truetype:'3',boe_order_status:'4'", row("order_truetype:'2',view_order_status:'1'"));
        assertEquals(View.GONE, cake.findViewById(R.id.order_vaildcode_linear).getVisibility());
    }

    private static orderDetail openDetail(String id) {
        orderDetail d = open(orderDetail.class, intent(orderDetail.class, "order_detail_id", id));
        // Once the detail has loaded, either the unpaid or the paid section is visible, depending
        // on the order's state.
        assertTrue(waitFor(() -> d.findViewById(R.id.order_detail_nopaydes).getVisibility() == View.VISIBLE
                || d.findViewById(R.id.order_detail_paydes).getVisibility() == View.VISIBLE));
        return d;
    }

    @Test
    public void anUnpaidOrderPaysThroughThePayWayPopOrIsCancelled() {
        // Two shares at an overridden unit price of 128 give 128 × 2 = 256, and 5 off per share
        // gives 10.
        Store.Order x = order("2", "3001", 2);
        x.price = new BigDecimal("128");
        orderDetail d = openDetail(x.id);
        assertEquals(View.VISIBLE, d.findViewById(R.id.order_detail_nopaydes).getVisibility());
        assertEquals("蜀香火锅双人套餐", text(d, R.id.order_detail_wap_title));
        assertEquals("数量：2", text(d, R.id.order_detail_wap_num));
        assertEquals("128x2=256", text(d, R.id.order_detail_privilege));
        assertEquals("拍下立减10元", text(d, R.id.order_detail_subsidy));
        assertEquals("订单号：" + x.sn, text(d, R.id.order_detail_ordersn_weifukuan));

        // The pay button opens a popup with Alipay checked first; tapping the WeChat row moves the
        // check to it.
        d.findViewById(R.id.order_detail_paymoney).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(((RadioButton) pop.findViewById(R.id.alipay_pay_rai_1)).isChecked());
        pop.findViewById(R.id.wxpay_pay_1).performClick();
        assertTrue(((RadioButton) pop.findViewById(R.id.wxpay_pay_rai_1)).isChecked());
        pop.findViewById(R.id.button_zf_pay).performClick();
        // WXAPIFactory still answers unpaid, so WXPayEntryActivity leads back to this order's
        // detail and the Store order stays unpaid.
        Activity after = openNext(open(WXPayEntryActivity.class, next(d)));
        assertEquals(x.id, ((orderDetail) after).order_detail_id);
        assertEquals("unpaid", x.state);

        // Cancelling starts an Intent naming this order, finishes the screen with result code 1,
        // the same code the paging test feeds to the list's onActivityResult, and marks the Store
        // order cancelled.
        d.findViewById(R.id.order_detail_cancle).performClick();
        assertEquals(x.id, next(d).getStringExtra("order_detail_id"));
        assertTrue(d.isFinishing());
        assertEquals(1, shadowOf(d).getResultCode());
        assertEquals("cancelled", x.state);
    }

    @Test
    public void aPaidOrderShowsItsCodesMerchantAndRefund() {
        // attr and price are set before paying, so the paid detail shows the package name and 128
        // × 2 = 256.
        Store.Order x = order("2", "3001", 2);
        x.attr = "双人餐";
        x.price = new BigDecimal("128");
        paid(x);
        orderDetail d = openDetail(x.id);
        assertEquals("套餐类型：双人餐", text(d, R.id.order_detail2_attr));
        assertEquals("优惠：5.00元×2=10元", text(d, R.id.order_detail2_subsidy));
        assertEquals("256元", text(d, R.id.order_detail2_realprice));
        LinearLayout codes = d.findViewById(R.id.order_detail_code_list);
        // One code row per share; codes are numbered with two digits, so the second row reads 02.
        assertEquals(2, codes.getChildCount());
        assertEquals("验证码02：", text(codes.getChildAt(1), R.id.order_detail_code_lista));
        assertEquals(x.codes.get(1)[1], text(codes.getChildAt(1), R.id.order_detail_code_listb));
        TextView state = codes.getChildAt(1).findViewById(R.id.order_detail_code_listc);
        assertEquals("未消费", state.getText().toString());
        assertEquals("蜀香火锅(徐汇店)", text(d, R.id.order_detail_shangjia_a));

        // The call button dials the merchant's phone, and the product link opens the product with
        // its cargo id and the order's cover as shareIMG.
        d.findViewById(R.id.order_detail_shangjia_call).performClick();
        Intent dial = next(d);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:021-64010001", dial.getDataString());
        d.findViewById(R.id.order_for_detail).performClick();
        Intent product = next(d);
        assertEquals("3001", product.getStringExtra("detail_id"));
        assertEquals(x.cover, product.getStringExtra("shareIMG"));

        // The refund button opens orderDetailRefund for this order and finishes the detail.
        assertEquals(View.VISIBLE, d.findViewById(R.id.orderpay_refundbtn).getVisibility());
        d.findViewById(R.id.orderpay_refundbtn).performClick();
        Intent refund = next(d);
        assertEquals(orderDetailRefund.class.getName(), refund.getComponent().getClassName());
        assertEquals(x.id, refund.getStringExtra("order_id"));
        assertTrue(d.isFinishing());
        assertFalse(server.store().plainPaths.contains("/order/orderdetail"));
    }

    /**
     * The first code row appears only after the order has loaded, so the helper waits for it.
     */
    private static orderDetailRefund openRefund(String id) {
        orderDetailRefund r = open(orderDetailRefund.class, intent(orderDetailRefund.class, "order_id", id));
        LinearLayout codes = r.findViewById(R.id.odr_codeList);
        assertTrue(waitFor(() -> codes.getChildCount() > 0));
        return r;
    }

    @Test
    public void aRefundOfChosenCodesShowsTheTipsAndTheOrderRefunding() {
        Store.Order x = paid(order("2", "3002", 2));
        orderDetailRefund r = openRefund(x.id);
        assertEquals("海风自助晚餐", text(r, R.id.odr_title));
        LinearLayout codes = r.findViewById(R.id.odr_codeList);
        // Every code starts selected; deselecting both leaves 0, and submitting then only shows a
        // toast.
        assertTrue(codes.getChildAt(0).findViewById(R.id.odr_codePic).isSelected());
        codes.getChildAt(0).performClick();
        codes.getChildAt(1).performClick();
        assertEquals("0元", text(r, R.id.odr_reAmount));
        r.findViewById(R.id.odr_btn).performClick();
        assertEquals("请至少选择一个验证码进行退款。", ShadowToast.getTextOfLatestToast());

        // Reselecting just the second code and submitting sets only that code's state to "2" in
        // the Store and opens the tips screen while the refund screen finishes.
        codes.getChildAt(1).performClick();
        r.findViewById(R.id.odr_btn).performClick();
        Intent toTips = next(r);
        assertTrue(r.isFinishing());
        assertEquals("0", x.codes.get(0)[2]);
        assertEquals("2", x.codes.get(1)[2]);
        orderDetailRefundTips tips = open(orderDetailRefundTips.class, toTips);
        assertEquals("申请退款", text(tips, R.id.om_bigtitle));
        // The tips button opens the order detail again, where the second code now reads refunding.
        tips.findViewById(R.id.odrt_btn).performClick();
        orderDetail again = (orderDetail) openNext(tips);
        assertTrue(waitFor(() -> ((LinearLayout) again.findViewById(R.id.order_detail_code_list)).getChildCount() == 2));
        View second = ((LinearLayout) again.findViewById(R.id.order_detail_code_list)).getChildAt(1);
        assertEquals("退款中", text(second, R.id.order_detail_code_listc));
        assertFalse(server.store().plainPaths.contains("/order/applyrefund"));
    }

    @Test
    public void theRefundSumIsTheUnitPriceTimesTheChosenCodes() {
        // Three shares refund 149.7 with all codes selected, 49.9 each; deselecting the third
        // gives 2 × 49.9 = 99.8 and reselecting restores 149.7.
        Store.Order x = paid(order("2", "3004", 3));
        orderDetailRefund r = openRefund(x.id);
        assertEquals("149.7元", text(r, R.id.odr_reAmount));
        assertEquals("149.7元将在3-10个工作日内退回到您的原支付方", text(r, R.id.odr_reExplain));
        LinearLayout codes = r.findViewById(R.id.odr_codeList);
        codes.getChildAt(2).performClick();
        assertFalse(codes.getChildAt(2).findViewById(R.id.odr_codePic).isSelected());
        assertEquals("99.8元", text(r, R.id.odr_reAmount));
        codes.getChildAt(2).performClick();
        assertEquals("149.7元", text(r, R.id.odr_reAmount));

        Store.Order y = paid(order("2", "3001", 2));
        // Two shares of cargo 3001 refund 246, that is 123 a share.
        assertEquals("246元", text(openRefund(y.id), R.id.odr_reAmount));
    }

    private static orderPaysuccess openSuccess(String id) {
        orderPaysuccess s = open(orderPaysuccess.class, intent(orderPaysuccess.class, "order_id", id));
        // opspwnum gets its text only after the order has loaded, so its length tells when the
        // screen is ready.
        assertTrue(waitFor(() -> text(s, R.id.opspwnum).length() > 0));
        return s;
    }

    @Test
    public void paySuccessShowsTheOrderFromTheServerOrItsCacheOffline() {
        Store.Order x = paid(order("2", "3002", 1));
        orderPaysuccess s = openSuccess(x.id);
        assertEquals("购买成功", text(s, R.id.om_bigtitle));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.om_head_logo).getVisibility());
        assertEquals(x.codes.get(0)[1], text(s, R.id.opspw));
        assertEquals("海风自助晚餐", text(s, R.id.opstitle));
        // Cargo 3002 carries a booking note and a time limit; cargo 3003 has neither, so both
        // lines are hidden for it.
        assertEquals("需要预约 提前1天", text(s, R.id.opsprodes));
        assertEquals("限时消费 21:00", text(s, R.id.opslimdes));
        s.findViewById(R.id.opsvd).performClick();
        assertEquals(x.id, next(s).getStringExtra("order_detail_id"));
        s.findViewById(R.id.opsbc).performClick();
        assertTrue(s.isFinishing());

        orderPaysuccess plain = openSuccess(paid(order("2", "3003", 1)).id);
        assertEquals(View.GONE, plain.findViewById(R.id.opsprodes).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.opslimdes).getVisibility());

        // With no active network the screen shows what it kept from opening x earlier, so the code
        // and the price still match.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        orderPaysuccess offline = openSuccess(x.id);
        assertEquals(x.codes.get(0)[1], text(offline, R.id.opspw));
        assertEquals("168.00元", text(offline, R.id.opsjg));
    }

    /** What WeChat's stand-in delivers to WXPayEntryActivity after DataUtil starts a WeChat payment. */
    private static Intent weChatAnswer(String orderId) {
        // A bare Activity is enough to call sureorderforpay; the Intent it starts is then read
        // back with next.
        Activity payer = Robolectric.buildActivity(Activity.class).setup().get();
        new DataUtil().sureorderforpay(payer, orderId, 2);
        Intent answer = next(payer);
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        return answer;
    }

    private static Intent shownAfter(Intent answer) {
        return next(open(WXPayEntryActivity.class, answer));
    }

    @Test
    public void theWeChatResultOpensTheScreenOfTheOrdersTypeAndState() {
        // Each row holds the order type, the class expected after an unpaid answer, and the extra
        // key that carries the order id.
        String[][] unpaid = {{"2", orderDetail.class.getName(), "order_detail_id"},
                {"3", OrderDetail.class.getName(), "orderId"}, {"4", WmOrderDetails.class.getName(), "order_id"}};
        for (String[] t : unpaid) {
            // Group orders get cargo 3003; cake and takeaway orders use the default cargo lookup.
            Store.Order x = order(t[0], "2".equals(t[0]) ? "3003" : null, 1);
            Intent shown = shownAfter(weChatAnswer(x.id));
            assertEquals(t[1], shown.getComponent().getClassName());
            assertEquals(x.id, shown.getStringExtra(t[2]));
            assertEquals("unpaid", x.state);
        }
        // From here WeChat answers paid, so each type ends on its own success screen and the Store
        // order becomes paid.
        WXAPIFactory.setAnswerPaid(true);
        String[][] paid = {{"2", orderPaysuccess.class.getName(), "order_id"},
                {"3", Success.class.getName(), "orderId"}, {"4", WmPaySuccess.class.getName(), "orderId"}};
        for (String[] t : paid) {
            Store.Order x = order(t[0], "2".equals(t[0]) ? "3003" : null, 1);
            Intent shown = shownAfter(weChatAnswer(x.id));
            assertEquals(t[1], shown.getComponent().getClassName());
            assertEquals(x.id, shown.getStringExtra(t[2]));
            assertEquals("paid", x.state);
        }
    }

    @Test
    public void stAndTheUnionPayPageRunAsTheirCodeRunsThem() {
        // Setting St up shows a toast from its own lifecycle; the share click is only run, with
        // nothing checked after it.
        St st = Robolectric.buildActivity(St.class).setup().get();
        assertEquals("onResume  那里", ShadowToast.getTextOfLatestToast());
        st.findViewById(R.id.btn_share).performClick();

        Store.Order x = order("2", "3003", 1);
        Bundle b = new Bundle();
        b.putString("title", "t");
        b.putString("ordersn", x.sn);
        b.putInt("price", 99);
        b.putInt("orderefftime", 30);
        // WebPayDetail builds its page address from the bundle's title, ordersn, price and
        // orderefftime, in that order.
        WebPayDetail w = open(WebPayDetail.class, new Intent(RuntimeEnvironment.getApplication(), WebPayDetail.class).putExtras(b));
        assertEquals("https://api.shop.example//webunionpay/testpay.php?title=t&ordersn=" + x.sn + "&price=99&orderefftime=30",
                shadowOf(w.webview).getLastLoadedUrl());
        shadowOf(w.webview).getWebViewClient().shouldOverrideUrlLoading(w.webview, "http://mall.example/item/3003.html");
        assertNull(shadowOf(w.webview).getJavascriptInterface("webpaydetail"));
        // With "9999" the page finishes and opens the detail of the order whose sn was passed;
        // once the order is paid, "0000" opens orderPaysuccess for it.
        w.showpayresult("9999", x.sn, "");
        assertTrue(w.isFinishing());
        assertEquals(x.id, next(w).getStringExtra("order_detail_id"));

        paid(x);
        WebPayDetail again = open(WebPayDetail.class, new Intent(RuntimeEnvironment.getApplication(), WebPayDetail.class).putExtras(b));
        again.showpayresult("0000", x.sn, "");
        Intent shown = next(again);
        assertEquals(orderPaysuccess.class.getName(), shown.getComponent().getClassName());
        assertEquals(x.id, shown.getStringExtra("order_id"));
    }
}
