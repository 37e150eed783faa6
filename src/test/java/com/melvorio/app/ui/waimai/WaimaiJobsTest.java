/*
 * Robolectric tests for the takeaway screens: the merchant list, menu and cart, order confirm, my
 * orders, order detail and pay success. All run against one static ShopServer shared with the
 * member signed in before each test. After each test, WeChat pay is switched back to answer
 * unpaid. takeaway and line write orders straight into the store with totals the tests can
 * predict. The detail tests also read the real clock, because that screen measures its countdown
 * and waiting time against the order's created and paidAt times.
 */
package com.melvorio.app.ui.waimai;

import static com.melvorio.TestSupport.drag;
import static com.melvorio.TestSupport.intent;
import static com.melvorio.TestSupport.later;
import static com.melvorio.TestSupport.next;
import static com.melvorio.TestSupport.open;
import static com.melvorio.TestSupport.popup;
import static com.melvorio.TestSupport.row;
import static com.melvorio.TestSupport.rows;
import static com.melvorio.TestSupport.signInSeededMember;
import static com.melvorio.TestSupport.tapRow;
import static com.melvorio.TestSupport.text;
import static com.melvorio.TestSupport.type;
import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvorio.R;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.stub.ShopServer;
import com.melvorio.stub.Store;
import com.melvorio.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Takeaway merchants, menu and cart, order confirm, my orders, order detail, pay success. */
@RunWith(RobolectricTestRunner.class)
public class WaimaiJobsTest {
    /**
     * Static and shared across tests, so orders created by one test are still listed in later
     * ones.
     */
    private static ShopServer server;

    @BeforeClass
    public static void startServer() {
        server = ShopServer.startForTests();
    }

    @Before
    public void member() {
        signInSeededMember(server);
    }

    @After
    public void payStandInAnswersUnpaid() {
        // One test makes WeChat answer paid. Resetting it here stops that leaking into later
        // tests.
        WXAPIFactory.setAnswerPaid(false);
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so status icons can be
     * compared with R.drawable ids.
     */
    private static int image(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds one order line in the store's key format. The line total is price × n at two
     * decimals, for example 12.00 × 3 gives "36.00". setScale(2) with no rounding mode requires
     * price to have at most two decimals.
     */
    private static Map<String, Object> line(String id, String title, int n, String price) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("wmo_cargo_id", id); l.put("wmo_cargo_title", title); l.put("wmo_order_num", String.valueOf(n));
        l.put("wmo_cargo_price", price); l.put("wmo_cargo_privilege", new BigDecimal(price).multiply(BigDecimal.valueOf(n)).setScale(2).toPlainString());
        return l;
    }

    /** A takeaway order of the member at 老王家面馆: 1 红烧牛肉面 plus n 葱油拌面. */
    private static Store.Order takeaway(String state, boolean shipped, int n) {
        Store.Order x = server.store().newOrder("4", "13800138000");
        x.omId = "401"; x.title = "老王家面馆 外卖"; x.cover = "m1.png"; x.state = state; x.shipped = shipped;
        // Total is 22 + 12n: n = 11 gives 154, 12 gives 166, 13 gives 178 and 14 gives 190. The
        // my-orders tests find rows by these totals.
        x.price = new BigDecimal(22 + 12 * n);
        x.lines.add(line("6001", "红烧牛肉面", 1, "22.00"));
        x.lines.add(line("6002", "葱油拌面", n, "12.00"));
        x.form.put("contactphone", "13800138000"); x.form.put("contactaddress", "漕溪北路88号");
        // Orders that are not unpaid are dated as paid five minutes ago, which the detail shows as
        // five minutes of waiting.
        if (!state.equals("unpaid")) x.paidAt = System.currentTimeMillis() - 5 * 60 * 1000;
        return x;
    }

    @Test
    public void cartTotalAndCount() {
        MerchantSellerList m = open(MerchantSellerList.class, intent(MerchantSellerList.class).putExtra("om_id", "401").putExtra("om_viewname", "老王家面馆"));
        ListView dishes = m.findViewById(R.id.waimai_seller_detail_right_listview);
        assertTrue(waitFor(() -> rows(dishes).getCount() == 2));
        View beef = row(dishes, 0), noodles = row(dishes, 1);
        // With an empty cart the OK button is disabled.
        assertFalse(m.findViewById(R.id.waimai_seller_detail_okbutton).isEnabled());
        beef.findViewById(R.id.waimaipay_numadd).performClick();
        beef.findViewById(R.id.waimaipay_numadd).performClick();
        noodles.findViewById(R.id.waimaipay_numadd).performClick();
        // Two noodles at 22 and one at 12 make 2 × 22 + 12 = 56, shown with one decimal as
        // "56.0元". After one minus on each, 22 remains, for 1 item.
        assertEquals("56.0元", text(m, R.id.waimai_seller_detail_price));
        assertEquals("3份", text(m, R.id.waimai_seller_detail_null));
        assertEquals("2", text(beef, R.id.waimaipay_num));
        beef.findViewById(R.id.waimaipay_numplus).performClick();
        noodles.findViewById(R.id.waimaipay_numplus).performClick();
        // A minus at zero is ignored, and the minus button turns INVISIBLE while that dish's count
        // is zero.
        noodles.findViewById(R.id.waimaipay_numplus).performClick(); // already 0: nothing changes
        assertEquals("22.0元", text(m, R.id.waimai_seller_detail_price));
        assertEquals("1份", text(m, R.id.waimai_seller_detail_null));
        assertEquals(View.INVISIBLE, noodles.findViewById(R.id.waimaipay_numplus).getVisibility());
        assertTrue(m.findViewById(R.id.waimai_seller_detail_okbutton).isEnabled());
    }

    @Test
    public void merchantsArePagedAndOpenTheirMenu() {
        WmerchantList w = open(WmerchantList.class, intent(WmerchantList.class));
        ListView list = w.findViewById(R.id.waimai_seller_xlist);
        // The first page has five merchants, and the load-more footer adds a sixth.
        assertTrue(waitFor(() -> rows(list).getCount() == 5));
        assertEquals("老王家面馆", text(row(list, 0), R.id.seller_name));
        // The second line shows the dish count and sales. The status text is empty for an open
        // merchant and 休息中 for one that is closed.
        assertEquals("3款　已售680", text(row(list, 0), R.id.seller_distance));
        assertEquals("", text(row(list, 0), R.id.seller_stutic));
        assertEquals("休息中", text(row(list, 2), R.id.seller_stutic));
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        assertTrue(waitFor(() -> rows(list).getCount() == 6));
        tapRow(list, 1);
        Intent menu = next(w, MerchantSellerList.class);
        assertEquals("402", menu.getStringExtra("om_id"));
        assertEquals("阿香米线", menu.getStringExtra("om_viewname"));
    }

    @Test
    public void merchantListRecoversFromFailedAndMalformedReplies() {
        WmerchantList w = open(WmerchantList.class, intent(WmerchantList.class));
        ListView list = w.findViewById(R.id.waimai_seller_xlist);
        assertTrue(waitFor(() -> rows(list).getCount() == 5));
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        try {
            // An empty reply to load-more must stop the footer's spinner and keep the list. A
            // retry with the normal reply then adds the sixth merchant.
            server.store().replies.put("/waimai/list", "");
            footer.performClick();
            assertTrue(waitFor(() -> footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility() != View.VISIBLE));
            server.store().replies.remove("/waimai/list");
            footer.performClick();
            assertTrue(waitFor(() -> rows(list).getCount() == 6));
            later(500);

            // A malformed reply to a pull-to-refresh empties the list. A following normal refresh
            // brings back the first page of five.
            server.store().replies.put("/waimai/list", "oops");
            drag(list, 50, 450);
            assertTrue(waitFor(() -> rows(list).getCount() == 0));
            later(500);
            server.store().replies.remove("/waimai/list");
            drag(list, 50, 450);
            assertTrue(waitFor(() -> rows(list).getCount() == 5));
        } finally {
            server.store().replies.remove("/waimai/list");
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void dishWithoutSalesCountStillShows() {
        // Digs into the live seed data for the second menu's first dish. Its sales count is
        // removed to test a missing field and put back in finally.
        List<Map<String, Object>> menus = (List<Map<String, Object>>) server.store().find("waimai", "om_id", "401").get("menus");
        Map<String, Object> cucumber = ((List<Map<String, Object>>) menus.get(1).get("dishes")).get(0);
        Object sold = cucumber.remove("month_sell_num");
        try {
            MerchantSellerList m = open(MerchantSellerList.class, intent(MerchantSellerList.class).putExtra("om_id", "401").putExtra("om_viewname", "老王家面馆"));
            ListView dishes = m.findViewById(R.id.waimai_seller_detail_right_listview);
            assertTrue(waitFor(() -> rows(dishes).getCount() == 2));
            // A category tap scrolls the dish list. later lets that run before the row, now bound
            // without a sales count, is read.
            tapRow(m.findViewById(R.id.waimai_seller_detail_left_listview), 1);
            later(100);
            assertEquals("凉拌黄瓜", text(row(dishes, 0), R.id.seller_name));
        } finally {
            cucumber.put("month_sell_num", sold);
        }
    }

    @Test
    public void menuBadgesPictureAndOkOpenTheOrder() {
        MerchantSellerList m = open(MerchantSellerList.class, intent(MerchantSellerList.class).putExtra("om_id", "401").putExtra("om_viewname", "老王家面馆"));
        ListView cats = m.findViewById(R.id.waimai_seller_detail_left_listview);
        ListView dishes = m.findViewById(R.id.waimai_seller_detail_right_listview);
        assertTrue(waitFor(() -> rows(dishes).getCount() == 2));
        assertEquals("老王家面馆", text(m, R.id.cake_detail_text));
        assertEquals("满30元免配送费", text(m, R.id.waimai_detail_proclamat));
        assertEquals("红烧牛肉面", text(row(dishes, 0), R.id.seller_name));
        // A dish with no picture hides its image view entirely.
        assertEquals(View.GONE, row(dishes, 1).findViewById(R.id.seller_image).getVisibility());
        row(dishes, 0).findViewById(R.id.waimaipay_numadd).performClick();
        // Each category row carries a badge counting the dishes added from it, shown only once it
        // is above zero.
        assertEquals("1", text(row(cats, 0), R.id.waimai_quantity));

        // Tapping a picture opens a large-picture popup. Closing it also hides the Coverlayer
        // dimming the menu.
        row(dishes, 0).findViewById(R.id.seller_image).performClick();
        View pic = popup();
        assertEquals("红烧牛肉面", text(pic, R.id.wm_sellewap_title));
        pic.findViewById(R.id.wm_sellerwap_close).performClick();
        assertEquals(View.GONE, m.findViewById(R.id.Coverlayer).getVisibility());

        tapRow(cats, 1);
        assertEquals("凉拌黄瓜", text(row(dishes, 0), R.id.seller_name));
        row(dishes, 0).findViewById(R.id.waimaipay_numadd).performClick();
        assertEquals(View.VISIBLE, row(cats, 1).findViewById(R.id.waimai_quantity).getVisibility());
        assertEquals("1", text(row(cats, 1), R.id.waimai_quantity));

        // OK sends the total, the item count and the chosen lines. 30.0 here is the 22 dish plus
        // the 8 left for the second one.
        m.findViewById(R.id.waimai_seller_detail_okbutton).performClick();
        Intent order = next(m, WmOrderDetail.class);
        assertEquals(30.0, order.getDoubleExtra("sumprice", 0), 0.001);
        assertEquals(2, order.getIntExtra("sumpriceNum", 0));
        assertEquals(2, ((ArrayList<?>) order.getSerializableExtra("mechantList")).size());
        WmOrderDetail confirm = open(WmOrderDetail.class, order);
        // For a member, the confirm screen loads the member's phone and lists the two lines with
        // the same total and count.
        assertTrue(waitFor(() -> "13800138000".equals(text(confirm, R.id.buyphone))));
        assertEquals(2, rows(confirm.findViewById(R.id.order_listview)).getCount());
        assertEquals("￥30.0", text(confirm, R.id.wm_text_sumpay));
        assertEquals("2份", text(confirm, R.id.wm_text_sumnum));
    }

    @Test
    public void guestConfirmsATakeawayOrderWithSmsCodeAndPays() {
        MelvorioApplication.login = false;
        MelvorioApplication.loginUid = "";
        MerchantSellerList m = open(MerchantSellerList.class, intent(MerchantSellerList.class).putExtra("om_id", "402").putExtra("om_viewname", "阿香米线"));
        ListView dishes = m.findViewById(R.id.waimai_seller_detail_right_listview);
        assertTrue(waitFor(() -> rows(dishes).getCount() == 2));
        View first = row(dishes, 0);
        first.findViewById(R.id.waimaipay_numadd).performClick();
        first.findViewById(R.id.waimaipay_numadd).performClick();
        m.findViewById(R.id.waimai_seller_detail_okbutton).performClick();
        WmOrderDetail o = open(WmOrderDetail.class, next(m, WmOrderDetail.class));
        // As a guest, the screen shows an extra section for a phone and SMS code.
        assertEquals(View.VISIBLE, o.findViewById(R.id.orderpay_nologinpay).getVisibility());
        // Submit checks fields in a fixed order, each with its own toast: contact phone, then
        // address, then the no-login phone, then the SMS code.
        String[][] checks = {{"", "请输入您的联系手机！"}, {"13700137000", "请输入您的外卖送货地址！"}};
        for (String[] c : checks) {
            type(o, R.id.buyphone, c[0]);
            o.findViewById(R.id.orderpay_sure).performClick();
            assertTrue(waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast())));
        }
        type(o, R.id.buyaddress, "徐汇区宜山路1号");
        o.findViewById(R.id.orderpay_sure).performClick();
        assertTrue(waitFor(() -> "请输入免登录手机号码！".equals(ShadowToast.getTextOfLatestToast())));
        type(o, R.id.orderpay_nologinphone, "13700137000");
        o.findViewById(R.id.orderpay_nologincodebtn).performClick();
        assertTrue(waitFor(() -> "验证码已经发送到您的手机".equals(ShadowToast.getTextOfLatestToast())));
        // After one second the code button's countdown reads 59 seconds.
        later(1000);
        assertEquals("59秒后可重发", text(o, R.id.orderpay_nologincodebtn));
        o.findViewById(R.id.orderpay_sure).performClick();
        assertTrue(waitFor(() -> "请输入手机验证码！".equals(ShadowToast.getTextOfLatestToast())));
        type(o, R.id.orderpay_nologincode, server.lastSmsCode("13700137000"));
        int before = server.store().orders.size();
        o.findViewById(R.id.orderpay_sure).performClick();
        Intent wx = next(o, WXPayEntryActivity.class);
        Store.Order made = server.store().orders.get(before);
        assertEquals("13700137000", made.phone);
        // Lines are sent as id:count and id:line total. Two of a dish priced 13.0 give
        // "6011:26.0".
        assertEquals("6011:2", made.form.get("buy_nums"));
        assertEquals("6011:26.0", made.form.get("prices"));
        assertEquals("unpaid", made.state);
        assertFalse(server.store().plainPaths.contains("/waimai/order"));
        assertTrue(MelvorioApplication.login && MelvorioApplication.noAccountRegister);
        // unpaid: WXPayEntryActivity opens the takeaway order's detail
        assertEquals(made.id, next(open(WXPayEntryActivity.class, wx), WmOrderDetails.class).getStringExtra("order_id"));
    }

    @Test
    public void myOrdersShowStatusesAndConfirmTheTappedRow() {
        // The four orders get different n so their totals differ: unpaid 154, paid 166, and
        // shipped 178 and 190. The list is reached through the pay success screen's button.
        Store.Order unpaid = takeaway("unpaid", false, 11), paid = takeaway("paid", false, 12);
        Store.Order shippedA = takeaway("paid", true, 13), shippedB = takeaway("paid", true, 14);
        WmPaySuccess done = open(WmPaySuccess.class, intent(WmPaySuccess.class).putExtra("orderId", paid.id));
        done.findViewById(R.id.waimai_read_order_button).performClick();
        SearchOrderList l = open(SearchOrderList.class, next(done, SearchOrderList.class));
        ListView list = l.findViewById(R.id.wanmei_order_xlist);
        // The list may also hold orders left in the shared store by other tests, so at least four
        // rows are expected.
        assertTrue(waitFor(() -> rows(list).getCount() >= 4));
        assertEquals("我的外卖订单", text(l, R.id.cake_detail_text));
        Map<String, Integer> at = new LinkedHashMap<>();
        View[] views = new View[rows(list).getCount()];
        // Rows are matched by the text in om_address, which carries the order total, and each row
        // view is kept for later clicks.
        for (int i = 0; i < views.length; i++) at.put(text(views[i] = row(list, i), R.id.om_address), i);
        View u = views[at.get("￥154.00")], p = views[at.get("￥166.00")], a = views[at.get("￥178.00")];
        assertEquals("等待付款", text(u, R.id.wm_item_statucs));
        assertEquals(View.VISIBLE, u.findViewById(R.id.waimai_order_pay_layout).getVisibility());
        assertEquals("已经付款", text(p, R.id.wm_item_statucs));
        assertEquals("制作派送中", text(a, R.id.wm_item_statucs));

        p.findViewById(R.id.waimai_call_ihpone).performClick();
        assertEquals("tel:021-64000401", shadowOf(l).getNextStartedActivity().getDataString());
        // 确认收货 on one shipped order, though another row is drawn after it
        row(list, at.get("￥190.00"));
        a.findViewById(R.id.waimai_take_goods).performClick();
        popup().findViewById(R.id.waimai_orderdetail_confirm_yes).performClick();
        assertTrue(waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("closed", shippedA.state);
        assertEquals("paid", shippedB.state);

        // Pay on the unpaid row starts WeChat pay, and a tap on that row opens its detail by
        // order_id.
        u.findViewById(R.id.waimai_order_pay_success).performClick();
        next(l, WXPayEntryActivity.class);
        tapRow(list, at.get("￥154.00"));
        assertEquals(unpaid.id, next(l, WmOrderDetails.class).getStringExtra("order_id"));
        assertFalse(server.store().plainPaths.contains("/waimai/findOrder"));
    }

    @Test
    public void myOrdersSurviveAFailedRefreshAndAFailedConfirm() {
        // Guarantees at least one shipped row with a confirm-receipt button.
        takeaway("paid", true, 3);
        SearchOrderList l = open(SearchOrderList.class, intent(SearchOrderList.class));
        ListView list = l.findViewById(R.id.wanmei_order_xlist);
        assertTrue(waitFor(() -> rows(list).getCount() > 0));
        int n = rows(list).getCount();
        later(500);
        try {
            // An empty reply to a refresh empties the list. After the reply is removed, a refresh
            // restores all n rows.
            server.store().replies.put("/waimai/findOrder", "");
            drag(list, 50, 450);
            assertTrue(waitFor(() -> rows(list).getCount() == 0));
            later(500);
            server.store().replies.remove("/waimai/findOrder");
            drag(list, 50, 450);
            assertTrue(waitFor(() -> rows(list).getCount() == n));

            // An empty reply to confirm receipt must still close the dialog and leave the screen
            // running.
            server.store().replies.put("/waimai/waimaiorderSuccess", "");
            View shipped = null;
            for (int i = 0; i < n && shipped == null; i++)
                if (row(list, i).findViewById(R.id.waimai_take_goods).getVisibility() == View.VISIBLE) shipped = row(list, i);
            shipped.findViewById(R.id.waimai_take_goods).performClick();
            popup().findViewById(R.id.waimai_orderdetail_confirm_yes).performClick();
            assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        } finally {
            server.store().replies.remove("/waimai/findOrder");
            server.store().replies.remove("/waimai/waimaiorderSuccess");
        }
    }

    @Test
    public void leavingAnAcceptedOrderStopsItsWaitingClock() {
        // A shipped order's detail keeps a waiting clock ticking on the main looper.
        Store.Order shipped = takeaway("paid", true, 2);
        ActivityController<WmOrderDetails> c = Robolectric.buildActivity(WmOrderDetails.class,
                intent(WmOrderDetails.class).putExtra("order_id", shipped.id)).setup();
        assertTrue(waitFor(() -> "制作派送中".equals(text(c.get(), R.id.orderpay_title))));
        // After destroy, advancing two minutes must leave no task scheduled, which
        // getNextScheduledTaskTime reports as Duration.ZERO.
        c.pause().stop().destroy();
        later(2 * 60 * 1000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void takeawayOrderDetailCountsDownCancelsAndConfirms() throws Exception {
        Store.Order unpaid = takeaway("unpaid", false, 1);
        // The order is 29 minutes 55 seconds old, so 5 seconds of the 30-minute window remain,
        // shown as under 1 minute.
        unpaid.created = System.currentTimeMillis() - 30 * 60 * 1000 + 5000;
        WmOrderDetails d = open(WmOrderDetails.class, intent(WmOrderDetails.class).putExtra("order_id", unpaid.id));
        assertTrue(waitFor(() -> "等待付款".equals(text(d, R.id.orderpay_title))));
        assertEquals("老王家面馆", text(d, R.id.cake_detail_text));
        assertEquals("1分钟内未支付，订单将自动关闭", text(d, R.id.orderpay_tiems));
        // wm_8 is shown while awaiting payment, wm_10 while shipped and wm_9 once done.
        assertEquals(R.drawable.wm_8, image(d, R.id.wm_order_status_img));
        assertEquals(2, rows(d.findViewById(R.id.waimai_order_listview)).getCount());
        // One 22 dish plus one 12 dish makes 34.00 for 2 items.
        assertEquals("￥34.00", text(d, R.id.orderpay_realprice));
        assertEquals("2份", text(d, R.id.orderpay_realnum));
        d.findViewById(R.id.wm_btn_payment).performClick();
        next(d, WXPayEntryActivity.class);
        // the 30 minutes pass: pay is no longer offered
        Thread.sleep(Math.max(0, unpaid.created + 30 * 60 * 1000 + 100 - System.currentTimeMillis()));
        later(60 * 1000);
        assertEquals("支付超时，订单将自动关闭", text(d, R.id.orderpay_tiems));
        assertFalse(d.findViewById(R.id.wm_btn_payment).isEnabled());
        d.findViewById(R.id.wm_btn_cancel).performClick();
        popup().findViewById(R.id.waimai_orderdetail_confirm_yes).performClick();
        assertTrue(waitFor(() -> "交易关闭".equals(text(d, R.id.orderpay_title))));
        assertEquals("cancelled", unpaid.state);

        Store.Order shipped = takeaway("paid", true, 2);
        WmOrderDetails s = open(WmOrderDetails.class, intent(WmOrderDetails.class).putExtra("order_id", shipped.id));
        assertTrue(waitFor(() -> "制作派送中".equals(text(s, R.id.orderpay_title))));
        // Either a full-width or an ASCII colon is accepted. The five minutes come from the paidAt
        // that takeaway sets.
        assertTrue(text(s, R.id.orderpay_tiems).matches("已等待[:：]5分钟"));
        assertEquals(R.drawable.wm_10, image(s, R.id.wm_order_status_img));
        s.findViewById(R.id.wm_btn_order_phone).performClick();
        // The phone button dials the order's contact phone, not the merchant's.
        assertEquals("tel:13800138000", shadowOf(s).getNextStartedActivity().getDataString());
        // Confirming receipt closes the order in the store and turns the title to 交易完成.
        s.findViewById(R.id.wm_btn_takeGoods).performClick();
        popup().findViewById(R.id.waimai_orderdetail_confirm_yes).performClick();
        assertTrue(waitFor(() -> "交易完成".equals(text(s, R.id.orderpay_title))));
        assertEquals(R.drawable.wm_9, image(s, R.id.wm_order_status_img));
        assertEquals("closed", shipped.state);
    }

    @Test
    public void paidOrderShowsPaySuccessWithItsButton() {
        // WeChat answers paid for this test only. @After resets it.
        WXAPIFactory.setAnswerPaid(true);
        Store.Order order = takeaway("unpaid", false, 2);
        WmOrderDetails d = open(WmOrderDetails.class, intent(WmOrderDetails.class).putExtra("order_id", order.id));
        assertTrue(waitFor(() -> "等待付款".equals(text(d, R.id.orderpay_title))));
        d.findViewById(R.id.wm_btn_payment).performClick();
        WXPayEntryActivity wx = open(WXPayEntryActivity.class, next(d, WXPayEntryActivity.class));
        WmPaySuccess ok = open(WmPaySuccess.class, next(wx, WmPaySuccess.class));
        assertEquals("paid", order.state);
        ListView items = ok.findViewById(R.id.waimai_pay_success_listview);
        assertTrue(waitFor(() -> rows(items).getCount() == 2));
        // The second line is 2 × 12.00, shown as X2 with its unit price. The total is 22 + 24 =
        // 46.00.
        assertEquals("X2", text(row(items, 1), R.id.maiwai_pay_item_num));
        assertEquals("￥12.00", text(row(items, 1), R.id.maiwai_pay_item__price));
        assertEquals("￥46.00", text(ok, R.id.waimai_seller_success_price));
        ok.findViewById(R.id.waimai_read_order_button).performClick();
        next(ok, SearchOrderList.class);
    }
}
