/*
 * Robolectric tests that drive the cake screens against a ShopServer started once for the class,
 * so every test shares one static store. Each test starts with a member signed in, and afterwards
 * both payment classes are switched back to answer unpaid. A started activity is only recorded, so
 * each test reads the intent with next, opens the target itself, and hands results back with
 * receiveResult. Tests that change shared store data put it back in finally blocks so later tests
 * see the seeded data. cakeOrder writes orders straight into the store so the order detail screens
 * can be tested without going through checkout.
 */
package com.melvorio.app.ui.cake;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.melvorio.R;
import com.melvorio.amap.PositionActivity;
import com.melvorio.app.AlertDialogs;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.stub.ShopServer;
import com.melvorio.stub.Store;
import com.melvorio.widget.wv.WheelView;
import com.melvorio.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cake home, a brand's cakes, cake detail, the cake order, contacts, the cake order detail and success. */
@RunWith(RobolectricTestRunner.class)
public class CakeJobsTest {
    /**
     * Static and shared by every test in the class, so anything a test adds to its store stays
     * visible to the tests that run after it.
     */
    private static ShopServer server;

    @BeforeClass
    public static void startServer() {
        // Started once for the class rather than per test, which is why tests that edit replies,
        // cakes or contacts must undo their edits themselves.
        server = ShopServer.startForTests();
    }

    @Before
    public void member() {
        // Runs before every test, so the guest tests must clear the login flags themselves after
        // this sign-in.
        signInSeededMember(server);
    }

    @After
    public void payStandInsAnswerUnpaid() {
        // Both switches are static, so a test that sets one to answer paid would otherwise make
        // the payment succeed in every later test.
        PayTask.setAnswerPaid(false);
        WXAPIFactory.setAnswerPaid(false);
    }

    /**
     * Builds an order directly in the store with a fixed cake, a price of 168, a home-delivery
     * form and tablewareAdd "1". The tests below show the detail screen turning that "1" into 6
     * sets. The state argument decides which buttons the detail screen offers, such as cancel and
     * pay for "unpaid".
     */
    private static Store.Order cakeOrder(String state) {
        Store.Order x = server.store().newOrder("3", "13800138000");
        x.cargoId = "4001"; x.omId = "301"; x.title = "草莓鲜果蛋糕"; x.cover = "k1.jpg"; x.attr = "6寸";
        x.price = new BigDecimal("168"); x.state = state;
        x.form.put("deliveryType", "0"); x.form.put("receiverName", "李梅"); x.form.put("receiverAddress", "漕溪北路88号");
        x.form.put("receiverCellphone", "13800138000"); x.form.put("giverName", "小明"); x.form.put("giverPhone", "13900139000");
        x.form.put("tablewareAdd", "1"); x.form.put("blessing", "生日快乐");
        return x;
    }

    @Test
    public void amountIsPriceLessSubsidy() {
        // Each row is price, subsidy and expected amount. 188 − 10 gives 178, and 99.9 − 0.9 must
        // show as "99" with no trailing decimal. A zero subsidy leaves the price as it is. Each
        // case opens a fresh OrderConfirm.
        String[][] cases = {{"188", "10", "178"}, {"99.9", "0.9", "99"}, {"168", "0", "168"}};
        for (String[] c : cases) {
            OrderConfirm o = open(OrderConfirm.class, intent(OrderConfirm.class).putExtra("cargoId", "4002")
                    .putExtra("cargoPrice", c[0]).putExtra("cargoSubsidy", c[1]).putExtra("cargoSize", "6寸"));
            assertEquals(c[2], text(o, R.id.cake_orderConfirm_amount));
        }
    }

    @Test
    public void mobileNumberPattern() {
        // Accepted numbers have 11 digits and start with 13, 18 or 17. A second digit of 2, a
        // comma, 10 or 12 digits, and a landline with a dash are all rejected.
        assertTrue(ContactEdit.isMobile("13800138000"));
        assertTrue(ContactEdit.isMobile("18912345678"));
        assertTrue(ContactEdit.isMobile("17712345678"));
        assertFalse(ContactEdit.isMobile("12800138000"));
        assertFalse(ContactEdit.isMobile("1,800138000"));
        assertFalse(ContactEdit.isMobile("1380013800"));
        assertFalse(ContactEdit.isMobile("138001380001"));
        assertFalse(ContactEdit.isMobile("021-6400123"));
    }

    @Test
    public void cakeHomeShowsBannersLogosAndPagedCakes() {
        MerchantList home = open(MerchantList.class, intent(MerchantList.class));
        ListView list = home.findViewById(R.id.cake_outlet_listview);
        // The first page loads asynchronously, so waitFor polls until its 10 rows arrive.
        assertTrue(waitFor(() -> rows(list).getCount() == 10));
        assertEquals("生日蛋糕", text(home, R.id.food_head_title));
        assertEquals("麦香坊草莓鲜果蛋糕", text(row(list, 0), R.id.cackindeItemTitle));
        assertEquals("168", text(row(list, 0), R.id.cackindeItemPrice));
        assertEquals("已售128", text(row(list, 0), R.id.cackindeItemSold));
        // load more: the footer asks for page 2
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        assertTrue(waitFor(() -> rows(list).getCount() == 11));

        // There is one dot group per banner. Only the first dot starts selected, and paging the
        // ViewPager must move the selection to the matching dot.
        ViewGroup dots = home.findViewById(R.id.cake_yuan_w);
        assertEquals(2, dots.getChildCount());
        assertTrue(((ViewGroup) dots.getChildAt(0)).getChildAt(0).isSelected());
        ViewPager pager = home.findViewById(R.id.navTopPager);
        pager.setCurrentItem(1);
        assertTrue(waitFor(() -> ((ViewGroup) dots.getChildAt(1)).getChildAt(0).isSelected()));
        assertFalse(((ViewGroup) dots.getChildAt(0)).getChildAt(0).isSelected());
        // ViewPager creates its page views lazily, so the test waits until both pages exist before
        // clicking the second one.
        assertTrue(waitFor(() -> pager.getChildCount() == 2));
        pager.getChildAt(1).performClick();
        // A banner tap opens the detail of the cake that banner points to.
        assertEquals("4011", next(home, Cargo.class).getStringExtra("cargoId"));

        tapRow(list, 1);
        assertEquals("4002", next(home, Cargo.class).getStringExtra("cargoId"));

        // Each logo group holds brand logos. Tapping the first logo opens that brand's MerchantU
        // with its id and name.
        ViewGroup logos = home.findViewById(R.id.cake_logo_w);
        assertEquals(1, logos.getChildCount());
        logos.getChildAt(0).findViewById(R.id.cake_logo_item_1).performClick();
        Intent brand = next(home, MerchantU.class);
        assertEquals("302", brand.getStringExtra("merchantId"));
        assertEquals("诺心", brand.getStringExtra("merchantName"));
    }

    @Test
    public void brandCategoriesFollowTheCakeList() {
        // MerchantU loads the whole brand at once: the category list on one side and all six cakes
        // on the other. The first category's count reads 4.
        MerchantU m = open(MerchantU.class, intent(MerchantU.class).putExtra("merchantId", "301").putExtra("merchantName", "麦香坊"));
        ListView cats = m.findViewById(R.id.cake_category_listview);
        ListView cakes = m.findViewById(R.id.cake_cargo_listview);
        assertTrue(waitFor(() -> rows(cakes).getCount() == 6));
        assertEquals("麦香坊", text(m, R.id.cake_detail_text));
        assertEquals(2, rows(cats).getCount());
        assertEquals("4", text(row(cats, 0), R.id.cake_category_quantity));
        // cake_category_line is the highlight marker, so exactly one category row should show it.
        assertEquals(View.VISIBLE, row(cats, 0).findViewById(R.id.cake_category_line).getVisibility());
        // a category tap scrolls to its first cake and moves the highlight
        tapRow(cats, 1);
        // later advances the main looper so the smooth scroll and the highlight change can run.
        later(100);
        // The second category's first cake sits after index 1. Scrolling to it must leave the last
        // cake, index 5, on screen.
        assertTrue(cakes.getFirstVisiblePosition() > 1 && cakes.getLastVisiblePosition() >= 5);
        assertEquals(View.GONE, row(cats, 0).findViewById(R.id.cake_category_line).getVisibility());
        assertEquals(View.VISIBLE, row(cats, 1).findViewById(R.id.cake_category_line).getVisibility());
        // scrolling the list back moves the highlight back
        cakes.setSelection(1);
        later(100);
        // A move event on the cake list makes the screen work out the highlight again from the top
        // visible row. Here that row is in the first category again.
        cakes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertEquals(View.VISIBLE, row(cats, 0).findViewById(R.id.cake_category_line).getVisibility());
        tapRow(cakes, 4);
        assertEquals("4002", next(m, Cargo.class).getStringExtra("cargoId"));
        // a row that hid 已售 for a cake with no sales shows it again when reused for one with sales
        View reused = rows(cakes).getView(1, null, cakes);
        assertEquals(View.GONE, reused.findViewById(R.id.cake_merchant_cargo_sold).getVisibility());
        rows(cakes).getView(0, reused, cakes);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.cake_merchant_cargo_sold).getVisibility());

        // Merchant, the paged per-category form
        Merchant p = open(Merchant.class, intent(Merchant.class).putExtra("merchantId", "301").putExtra("merchantName", "麦香坊"));
        ListView pcakes = p.findViewById(R.id.cake_cargo_listview);
        assertTrue(waitFor(() -> rows(pcakes).getCount() == 4));
        tapRow(p.findViewById(R.id.cake_category_listview), 1);
        assertTrue(waitFor(() -> rows(pcakes).getCount() == 2));
        assertEquals("生巧克力蛋糕", text(row(pcakes, 1), R.id.cake_merchant_cargo_name));
        tapRow(pcakes, 1);
        assertEquals("4005", next(p, Cargo.class).getStringExtra("cargoId"));
        // This is the same recycling rule checked the other way: the label is forced GONE, then
        // the row is bound to a cake that has sales.
        View again = rows(pcakes).getView(0, null, pcakes);
        again.findViewById(R.id.cake_merchant_cargo_sold).setVisibility(View.GONE);
        rows(pcakes).getView(1, again, pcakes);
        assertEquals(View.VISIBLE, again.findViewById(R.id.cake_merchant_cargo_sold).getVisibility());
    }

    @Test
    public void brandWithAnEmptyCategoryOrAFullFirstPage() {
        // A canned reply for /cake/dataMerchant gives two categories, the second with count "0",
        // and a single cake. Tapping the empty category must still move the highlight even though
        // there is no cake to scroll to.
        server.store().replies.put("/cake/dataMerchant", "{\"result\":1,\"data\":{\"categoryList\":[{\"id\":\"31\",\"name\":\"水果蛋糕\",\"count\":\"1\"},"
                + "{\"id\":\"39\",\"name\":\"冰淇淋蛋糕\",\"count\":\"0\"}],\"cargoList\":[{\"cargoId\":\"4001\",\"categoryId\":\"31\",\"coverUrl\":\"\","
                + "\"title\":\"草莓鲜果蛋糕\",\"price\":\"168\",\"price_x\":\"198\",\"salesQuantity\":128}]}}");
        // This is the store's live list, not a copy. before marks where the added cakes start, so
        // finally can remove exactly those.
        List<Map<String, Object>> cakes = server.store().list("cakes");
        int before = cakes.size();
        try {
            MerchantU m = open(MerchantU.class, intent(MerchantU.class).putExtra("merchantId", "301").putExtra("merchantName", "麦香坊"));
            ListView cats = m.findViewById(R.id.cake_category_listview);
            assertTrue(waitFor(() -> rows(cats).getCount() == 2));
            tapRow(cats, 1);
            assertEquals(View.VISIBLE, row(cats, 1).findViewById(R.id.cake_category_line).getVisibility());

            // eleven cakes in the first category: the first page holds ten, load-more brings the eleventh
            for (int i = 0; i < 7; i++) {
                Map<String, Object> k = new HashMap<>(cakes.get(0));
                k.put("cargo_id", "49" + i);
                cakes.add(k);
            }
            Merchant p = open(Merchant.class, intent(Merchant.class).putExtra("merchantId", "301").putExtra("merchantName", "麦香坊"));
            ListView pcakes = p.findViewById(R.id.cake_cargo_listview);
            assertTrue(waitFor(() -> rows(pcakes).getCount() == 10));
            pcakes.getAdapter().getView(pcakes.getAdapter().getCount() - 1, null, pcakes).performClick();
            assertTrue(waitFor(() -> rows(pcakes).getCount() == 11));
        } finally {
            // The canned reply and the copied cakes are both removed even if an assertion fails,
            // so later tests see the seeded brand again.
            server.store().replies.remove("/cake/dataMerchant");
            cakes.subList(before, cakes.size()).clear();
        }
    }

    @Test
    public void cakeDetailShowsPostersRulesAndMerchantAndBuys() throws Exception {
        Cargo c = open(Cargo.class, intent(Cargo.class).putExtra("cargoId", "4001"));
        assertTrue(waitFor(() -> "草莓鲜果蛋糕".equals(text(c, R.id.cake_cargo_name))));
        WebView posters = c.findViewById(R.id.cake_deail_AdWv);
        // Posters are shown by a bundled asset page. That page's text calls
        // melvorio.getPosterUrls(), so it depends on the activity's getPosterUrls returning the
        // cover list.
        assertEquals("file:///android_asset/cake_imgs.html", shadowOf(posters).getLastLoadedUrl());
        assertTrue(c.getPosterUrls().contains("k2.jpg"));
        assertTrue(new String(c.getAssets().open("cake_imgs.html").readAllBytes(), "UTF-8").contains("melvorio.getPosterUrls()"));
        ListView rules = c.findViewById(R.id.cake_cargo_listview);
        // There are two price rules. Only scrolling to the second rule keeps the first rule's 168;
        // a tap on the second rule is what switches the amount to 238.
        assertEquals(2, rows(rules).getCount());
        rules.setSelection(1); // the user scrolls down to the price rules
        later(100);
        assertEquals("168", text(c, R.id.cake_cargo_amount));
        tapRow(rules, 1);
        later(100);
        assertEquals("238", text(c, R.id.cake_cargo_amount));
        assertEquals("麦香坊", text(c, R.id.cake_cargo_merchant_name));
        assertEquals("需提前4小时预订", text(c, R.id.cake_cargo_buynotes));

        // Tapping the location opens PositionActivity at index 0, and tapping the phone starts a
        // tel: intent with the merchant's number.
        c.findViewById(R.id.cake_cargo_merchant_location).performClick();
        Intent map = next(c, PositionActivity.class);
        assertEquals(0, map.getIntExtra("currentIndex", -1));
        c.findViewById(R.id.cake_cargo_merchant_phone).performClick();
        assertEquals("tel:021-64080301", shadowOf(c).getNextStartedActivity().getDataString());

        // Buying passes the chosen rule's price and size, the tableware default and makeTime to
        // OrderConfirm, so all of these follow the tapped rule.
        c.findViewById(R.id.cake_cargo_buy).performClick();
        Intent buy = next(c, OrderConfirm.class);
        assertEquals("238", buy.getStringExtra("cargoPrice"));
        assertEquals("8寸", buy.getStringExtra("cargoAttr"));
        assertEquals(10, buy.getIntExtra("tableWareDefault", 0));
        assertEquals(4, buy.getIntExtra("makeTime", 0));
    }

    @Test
    public void cakeWithoutPriceRulesIsNotBought() {
        // find returns the live cake map. put hands back the old rules so finally can restore
        // them.
        Map<String, Object> cake = server.store().find("cakes", "cargo_id", "4003");
        Object rules = cake.put("price_rules", new ArrayList<Object>());
        try {
            Cargo c = open(Cargo.class, intent(Cargo.class).putExtra("cargoId", "4003"));
            assertTrue(waitFor(() -> "芒果千层".equals(text(c, R.id.cake_cargo_name))));
            c.findViewById(R.id.cake_cargo_buy).performClick();
            // With an empty price rules list there is nothing to buy, so the button must start no
            // activity at all.
            assertNull(shadowOf(c).getNextStartedActivity());
        } finally {
            cake.put("price_rules", rules);
        }
    }

    @Test
    public void deliveryWheelStartsAtTheHalfHour() {
        View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.cake_time_choose, null);
        WheelMain wheel = new WheelMain(v);
        // The arguments are year, month, day, hour and minute. 12:45 rounds down to the half hour,
        // 12:30. Each time-wheel item adds 30 minutes from there: item 1 is 13:00, and item 20 is
        // 12:30 + 20 × 30 min = 22:30.
        wheel.initDateTimePicker(2030, 5, 10, 12, 45);
        assertEquals("2030年05月10日 12:30", wheel.getTime());
        ((WheelView) v.findViewById(R.id.time)).setCurrentItem(1);
        assertEquals("2030年05月10日 13:00", wheel.getTime());
        ((WheelView) v.findViewById(R.id.time)).setCurrentItem(20);
        assertEquals("2030年05月10日 22:30", wheel.getTime());
    }

    @Test
    public void guestOrdersACakeWithSmsCodeAndPays() {
        // The test clears the sign-in from @Before so the screens take the guest path with an SMS
        // code.
        MelvorioApplication.login = false;
        MelvorioApplication.loginUid = "";
        Cargo c = open(Cargo.class, intent(Cargo.class).putExtra("cargoId", "4002"));
        assertTrue(waitFor(() -> "黑森林蛋糕".equals(text(c, R.id.cake_cargo_name))));
        c.findViewById(R.id.cake_cargo_buy).performClick();
        OrderConfirm o = open(OrderConfirm.class, next(c, OrderConfirm.class));
        // This is the same price-less-subsidy amount that OrderConfirm derives in
        // amountIsPriceLessSubsidy.
        assertEquals("178", text(o, R.id.cake_orderConfirm_amount));
        // Pick-up hides the receiver area and relabels the giver and time rows for collection.
        // Switching back to home delivery shows the receiver area again.
        o.findViewById(R.id.cake_send_way_takeself).performClick();
        assertEquals(View.GONE, o.findViewById(R.id.cake_order_receiver_area).getVisibility());
        assertEquals("取货人", text(o, R.id.cake_orderconfirm_giver));
        assertEquals("取货时间", text(o, R.id.cake_order_time_type));
        o.findViewById(R.id.cake_send_way_sendhome).performClick();
        assertEquals(View.VISIBLE, o.findViewById(R.id.cake_order_receiver_area).getVisibility());

        // A guest must enter a phone and request a code. The button then counts down, reading 59
        // seconds after one second. The code typed next is the one the server last sent to that
        // phone.
        type(o, R.id.cake_confirmorder_nologin_buyerphone, "13900139001");
        o.findViewById(R.id.cake_confirmorder_nologin_verifycode_button).performClick();
        assertTrue(waitFor(() -> "验证码已经发送到您的手机".equals(ShadowToast.getTextOfLatestToast())));
        later(1000);
        assertEquals("59秒后可重发", text(o, R.id.cake_confirmorder_nologin_verifycode_button));
        type(o, R.id.cake_confirmorder_nologin_verifycode, server.lastSmsCode("13900139001"));

        // receiver: a guest edits it in ContactEdit, which returns without the server
        o.findViewById(R.id.cake_confirmorder_receiverchoose).performClick();
        Intent toEdit = next(o, ContactEdit.class);
        ContactEdit e = open(ContactEdit.class, toEdit);
        type(e, R.id.contact_name, "王芳");
        type(e, R.id.call_phome, "13700137000");
        type(e, R.id.addresstext, "徐汇区宜山路1号");
        e.findViewById(R.id.savesbutton).performClick();
        assertEquals(7, shadowOf(e).getResultCode());
        shadowOf(o).receiveResult(toEdit, 7, shadowOf(e).getResultIntent());
        assertEquals("王芳", text(o, R.id.contact_name));

        // After confirming the delivery time popup, the chosen time always falls on :00 or :30,
        // matching the wheel's half-hour steps.
        o.findViewById(R.id.cake_order_deliverytime_area).performClick();
        popup().findViewById(R.id.textview_dialog_album).performClick();
        assertTrue(text(o, R.id.cake_order_timechoose_text).matches(".* \\d\\d:[03]0"));

        // Two taps on plus add 2 sets to this cake's default, giving 7 sets, and the order form
        // records tablewareAdd "2".
        o.findViewById(R.id.cake_tebleware_btn).performClick();
        View ware = popup();
        ware.findViewById(R.id.cake_tableware_plus).performClick();
        ware.findViewById(R.id.cake_tableware_plus).performClick();
        ware.findViewById(R.id.cake_tableware_confirm).performClick();
        assertEquals("餐具*7套(纸碟+叉子),蜡烛*1包", text(o, R.id.cake_orderconfirm_tableware_desc));

        type(o, R.id.cake_orderconfirm_blessing, "生日快乐");
        // Tapping the whole anonymous row toggles the checkbox. The order form then sends it as
        // anonymousToReceiver "1".
        o.findViewById(R.id.cake_order_anonymous_area).performClick();
        assertTrue(((CheckBox) o.findViewById(R.id.cake_confirmorder_anonymous_checkbox)).isChecked());

        // The new order is appended to the store, so it lands at index before.
        int before = server.store().orders.size();
        o.findViewById(R.id.cake_confirmorder_submit).performClick();
        View pay = popup();
        // Picking WeChat and paying submits the order and starts WXPayEntryActivity. A guest
        // submit also logs the app in and sets noAccountRegister.
        pay.findViewById(R.id.wxpay_pay_1).performClick();
        pay.findViewById(R.id.button_zf_pay).performClick();
        Intent wx = next(o, WXPayEntryActivity.class);
        assertTrue(MelvorioApplication.login && MelvorioApplication.noAccountRegister);
        Store.Order made = server.store().orders.get(before);
        assertEquals("13900139001", made.phone);
        assertEquals("unpaid", made.state);
        assertEquals("178", made.form.get("cargoPrice"));
        assertEquals("王芳", made.form.get("receiverName"));
        assertEquals("2", made.form.get("tablewareAdd"));
        assertEquals("1", made.form.get("anonymousToReceiver"));
        assertEquals("生日快乐", made.form.get("blessing"));
        // The order request to /cake/orderGen must not be recorded in the store's plainPaths.
        assertFalse(server.store().plainPaths.contains("/cake/orderGen"));
        // the WeChat stand-in answers unpaid: the detail of the unpaid order opens
        next(open(WXPayEntryActivity.class, wx), OrderDetail.class);
    }

    @Test
    public void memberChoosesAndManagesContacts() {
        // This is the store's live contact list. Its size before the test is compared after adding
        // and after deleting a contact.
        List<Map<String, Object>> contacts = server.store().contacts;
        int before = contacts.size();
        OrderConfirm o = open(OrderConfirm.class, intent(OrderConfirm.class).putExtra("cargoId", "4001")
                .putExtra("cargoPrice", "168").putExtra("cargoSubsidy", "0").putExtra("cargoAttr", "6寸").putExtra("cargoSize", "6寸"));
        // For a member, OrderConfirm loads the default contact and the member's name, and the
        // receiver button opens ContactActivity with the member_sn.
        assertTrue(waitFor(() -> "李梅".equals(text(o, R.id.contact_name))));
        assertEquals("melvorio", text(o, R.id.cake_orderconfirm_login_buyer_name));
        o.findViewById(R.id.cake_confirmorder_receiverchoose).performClick();
        Intent toList = next(o, ContactActivity.class);
        assertEquals("MS10001", toList.getStringExtra("member_sn"));
        ContactActivity list = open(ContactActivity.class, toList);
        ListView rows = list.findViewById(R.id.contactxlist);
        assertTrue(waitFor(() -> rows(rows).getCount() == 1));
        assertEquals("[默认]", text(row(rows, 0), R.id.contact_default));

        // manage mode: add a contact, with the mobile-number check
        list.findViewById(R.id.orderpay_sure).performClick();
        assertEquals("添加收货地址", text(list, R.id.orderpay_sure));
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.contact_change).getVisibility());
        list.findViewById(R.id.orderpay_sure).performClick();
        Intent toAdd = next(list, ContactEdit.class);
        ContactEdit add = open(ContactEdit.class, toAdd);
        assertEquals("新建收货地址", text(add, R.id.cake_detail_text));
        type(add, R.id.contact_name, "张伟");
        // A number starting 12 fails the mobile check with a toast and stays on the screen. A
        // valid number plus the default toggle then saves.
        type(add, R.id.call_phome, "12912345678");
        type(add, R.id.addresstext, "长宁区天山路5号");
        add.findViewById(R.id.savesbutton).performClick();
        assertTrue(waitFor(() -> "请正确填写手机号码".equals(ShadowToast.getTextOfLatestToast())));
        type(add, R.id.call_phome, "13912345678");
        add.findViewById(R.id.relaifdefaluet).performClick();
        add.findViewById(R.id.savesbutton).performClick();
        assertTrue(waitFor(add::isFinishing));
        // The saved contact is appended to the store with contacts_ifdefault "1". Passing the
        // result back makes the list reload to two rows.
        assertEquals(ContactEdit.RESULT_CODE, shadowOf(add).getResultCode());
        assertEquals(before + 1, contacts.size());
        Map<String, Object> added = contacts.get(before);
        assertEquals("1", added.get("contacts_ifdefault"));
        shadowOf(list).receiveResult(toAdd, ContactEdit.RESULT_CODE, shadowOf(add).getResultIntent());
        assertTrue(waitFor(() -> rows(rows).getCount() == 2));

        // edit: the back arrow leaves, then a save changes the name, then delete with its confirm
        tapRow(rows, 1);
        Intent toEdit = next(list, ContactEdit.class);
        ContactEdit back = open(ContactEdit.class, toEdit);
        back.findViewById(R.id.cake_back).performClick();
        assertTrue(back.isFinishing());
        ContactEdit edit = open(ContactEdit.class, toEdit);
        assertEquals("张伟", text(edit, R.id.contact_name));
        type(edit, R.id.contact_name, "张伟伟");
        // Saving updates the store's contact map in place, which is why the map fetched earlier
        // now shows the new name.
        edit.findViewById(R.id.t_button).performClick();
        assertTrue(waitFor(edit::isFinishing));
        assertEquals("张伟伟", added.get("contacts_name"));
        assertFalse(server.store().plainPaths.contains("/contact/update"));
        ContactEdit del = open(ContactEdit.class, toEdit);
        // Delete asks first through AlertDialogs.showDialog, and bt2 confirms it. The store's size
        // is then back to before.
        del.findViewById(R.id.del_button).performClick();
        AlertDialogs.showDialog.findViewById(R.id.bt2).performClick();
        assertTrue(waitFor(del::isFinishing));
        assertEquals(before, contacts.size());
        // The list reloads even when the result carries no intent.
        shadowOf(list).receiveResult(toEdit, ContactEdit.RESULT_CODE, null);
        assertTrue(waitFor(() -> rows(rows).getCount() == 1));

        // back leaves manage mode; a tap chooses the contact for the order
        list.findViewById(R.id.cake_back).performClick();
        assertEquals("管理收货地址", text(list, R.id.orderpay_sure));
        // Outside manage mode, a tap returns the contact with result code 7 and its contacts_id.
        // OrderConfirm then shows that contact's full address.
        tapRow(rows, 0);
        assertEquals(7, shadowOf(list).getResultCode());
        assertEquals("1", shadowOf(list).getResultIntent().getStringExtra("contacts_id"));
        shadowOf(o).receiveResult(toList, 7, shadowOf(list).getResultIntent());
        assertEquals("上海市徐汇区漕溪北路88号", text(o, R.id.contact_address));
    }

    @Test
    public void manyContactsLoadMoreOnceAndAnEmptyRefreshEmptiesTheList() {
        List<Map<String, Object>> contacts = server.store().contacts;
        // A snapshot of the list so finally can put the seeded contacts back whatever happens.
        List<Map<String, Object>> saved = new ArrayList<>(contacts);
        try {
            // Adding 30 non-default copies to the one seeded contact gives 31 rows, all on the
            // first load.
            for (int i = 0; i < 30; i++) {
                Map<String, Object> c = new HashMap<>(saved.get(0));
                c.put("contacts_id", "c" + i);
                c.put("contacts_ifdefault", "0");
                contacts.add(c);
            }
            ContactActivity list = open(ContactActivity.class, intent(ContactActivity.class)
                    .putExtra("uid", "u").putExtra("member_sn", "MS10001").putExtra("contacts_id", "1"));
            ListView rows = list.findViewById(R.id.contactxlist);
            assertTrue(waitFor(() -> rows(rows).getCount() == 31));
            // A footer click when everything is loaded must close its progress dialog without
            // adding or duplicating rows, so the count stays 31.
            rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).performClick();
            assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
            assertEquals(31, rows(rows).getCount());
            // A pause between gestures lets the list settle before the next pull.
            later(500);

            // With the store emptied, a pull-to-refresh must leave an empty list instead of
            // keeping the old rows. Refilling the store and pulling again brings back one row.
            contacts.clear();
            drag(rows, 50, 450);
            assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && rows(rows).getCount() == 0));
            later(500);
            contacts.addAll(saved);
            drag(rows, 50, 450);
            assertTrue(waitFor(() -> rows(rows).getCount() == 1));
        } finally {
            // Restored even on failure, so later tests again see exactly the seeded contacts.
            contacts.clear();
            contacts.addAll(saved);
        }
    }

    @Test
    public void cakeOrderDetailCancelsPaysAndRefunds() {
        // The unpaid order shows the 15-minute closing note, 6 sets of tableware and the receiver
        // from the form built by cakeOrder.
        Store.Order cancel = cakeOrder("unpaid");
        OrderDetail d = open(OrderDetail.class, intent(OrderDetail.class).putExtra("orderId", cancel.id));
        assertTrue(waitFor(() -> "待付款".equals(text(d, R.id.cake_orderdetail_status))));
        assertEquals("15分钟内未支付，订单将自动关闭", text(d, R.id.cake_orderdetail_status_desc_style2_text1));
        assertEquals("6套", text(d, R.id.cake_orderdetail_tableware));
        assertEquals("李梅", text(d, R.id.cake_orderdetail_receiver_name));
        // Confirming cancel sets the store state to cancelled and starts a fresh OrderDetail for
        // the same order, which then shows 交易关闭.
        d.findViewById(R.id.cake_orderdetail_cancel).performClick();
        popup().findViewById(R.id.cake_orderdetail_confirm_yes).performClick();
        assertTrue(waitFor(() -> "cancelled".equals(cancel.state)));
        OrderDetail closed = open(OrderDetail.class, next(d, OrderDetail.class));
        assertTrue(waitFor(() -> "交易关闭".equals(text(closed, R.id.cake_orderdetail_status))));

        // pay (Alipay answered paid), Success and its two buttons, then refund
        PayTask.setAnswerPaid(true);
        Store.Order bought = cakeOrder("unpaid");
        OrderDetail u = open(OrderDetail.class, intent(OrderDetail.class).putExtra("orderId", bought.id));
        assertTrue(waitFor(() -> "待付款".equals(text(u, R.id.cake_orderdetail_status))));
        u.findViewById(R.id.cake_orderdetail_pay).performClick();
        // The popup's pay button is pressed without choosing a method. The paid answer still
        // routes through WXPayEntryActivity, which opens Success and marks the order paid.
        popup().findViewById(R.id.button_zf_pay).performClick();
        WXPayEntryActivity wx = open(WXPayEntryActivity.class, next(u, WXPayEntryActivity.class));
        Success s = open(Success.class, next(wx, Success.class));
        assertEquals("paid", bought.state);
        assertTrue(waitFor(() -> "草莓鲜果蛋糕".equals(text(s, R.id.cake_succeed_title))));
        assertEquals("餐具*6套(纸碟+叉子),蜡烛*1包", text(s, R.id.cake_succeed_tableware));
        // Success has two buttons: one goes back to the cake home, the other to this order's
        // detail.
        s.findViewById(R.id.cake_succeed_shopping).performClick();
        next(s, MerchantList.class);
        s.findViewById(R.id.cake_succeed_order).performClick();
        OrderDetail p = open(OrderDetail.class, next(s, OrderDetail.class));
        assertTrue(waitFor(() -> "已付款".equals(text(p, R.id.cake_orderdetail_status))));
        // A paid order shows the refund area. Confirming it moves the store state to refunding,
        // and the reopened detail shows 退款中.
        assertEquals(View.VISIBLE, p.findViewById(R.id.cake_orderdetail_refund_area).getVisibility());
        p.findViewById(R.id.cake_orderdetail_comeback).performClick();
        popup().findViewById(R.id.cake_orderdetail_confirm_yes).performClick();
        assertTrue(waitFor(() -> "refunding".equals(bought.state)));
        OrderDetail r = open(OrderDetail.class, next(p, OrderDetail.class));
        assertTrue(waitFor(() -> "退款中".equals(text(r, R.id.cake_orderdetail_status))));
        // None of the detail, refund or success requests may appear in the store's plainPaths.
        assertFalse(server.store().plainPaths.contains("/cake/orderDetail") || server.store().plainPaths.contains("/order/applyrefund")
                || server.store().plainPaths.contains("/cake/orderSuccess"));
    }
}
