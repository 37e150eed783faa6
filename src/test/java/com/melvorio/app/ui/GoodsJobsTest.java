/*
 * Tests product detail, buying with and without packages, members-only buying with login and
 * register, favourites, sharing and browsing history. It also covers the favourites and all-goods
 * lists and search, each under Robolectric against one ShopServer shared by the class. Before
 * every test the static login, keep-flag and history state in MelvorioApplication is reset.
 * Activities read that state globally, so one test's login would otherwise carry into the next.
 * Tests force special data or failures by editing a cargo map or the store's replies for a path,
 * and undo those edits in finally. Later results are polled with waitFor, while popups, toasts and
 * started intents are read through Robolectric shadows.
 */
package com.melvorio.app.ui;

import static com.melvorio.TestSupport.drag;
import static com.melvorio.TestSupport.latestPopup;
import static com.melvorio.TestSupport.settle;
import static com.melvorio.TestSupport.text;
import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.pullrefresh.PullToRefreshListView;
import com.melvorio.app.ui.so.so;
import com.melvorio.app.view.XListView;
import com.melvorio.stub.ShopServer;
import com.melvorio.weibo.WBShare;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Goods: product detail, history, favourites, the all-goods list and search. */
@RunWith(RobolectricTestRunner.class)
public class GoodsJobsTest {
    /**
     * Shared by every test; tests change its cargos, favourites and replies directly.
     */
    private static ShopServer server;

    @BeforeClass
    public static void startServer() {
        server = ShopServer.startForTests();
    }

    /**
     * Runs before each test so that every test starts logged out, with the keep flag off and an
     * empty history string.
     */
    @Before
    public void loggedOutWithoutHistory() {
        MelvorioApplication.login = false;
        MelvorioApplication.noAccountRegister = false;
        MelvorioApplication.loginUid = "";
        MelvorioApplication.safe_code = "";
        MelvorioApplication.setIsloadlogininfo(true);
        MelvorioApplication.setCargokeepflag(false);
        MelvorioApplication.setCargohistorystr("");
    }

    /**
     * Ready means either the buy view or the sold-out view is visible; waiting on both covers
     * items in either state.
     */
    private static detail openDetail(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), detail.class)
                .putExtra("detail_id", id).putExtra("shareIMG", "");
        detail d = Robolectric.buildActivity(detail.class, i).setup().get();
        View buy = d.findViewById(R.id.cargobuy_weixiajia), off = d.findViewById(R.id.cargobuy_xiajia);
        assertTrue(waitFor(() -> buy.getVisibility() == View.VISIBLE || off.getVisibility() == View.VISIBLE));
        return d;
    }

    @Test
    public void detailShowsPricesTitleAndItsPage() {
        // Cargo 3001 has a price range and a discount note; 3002 has a single price, shows its
        // original price under yuanjia instead of yuanjiaHX, and hides paixialijian.
        detail d = openDetail("3001");
        assertEquals("美食", text(d, R.id.bigtitle));
        assertEquals("128-238", text(d, R.id.textjiage));
        assertEquals("198.00元", text(d, R.id.yuanjiaHX));
        assertEquals("拍下立减5元", text(d, R.id.paixialijian));
        assertEquals("file:///android_asset/detail.html",
                shadowOf((WebView) d.findViewById(R.id.detailWv)).getLastLoadedUrl());
        assertEquals("3001", d.getDetailId());

        detail plain = openDetail("3002");
        assertEquals("168", text(plain, R.id.textjiage));
        assertEquals("258.00元", text(plain, R.id.yuanjia));
        assertEquals(View.GONE, plain.findViewById(R.id.paixialijian).getVisibility());
    }

    @Test
    public void buyingAProductWithPackagesNeedsAChoice() {
        detail d = openDetail("3001");
        // Cargo 3001 has packages, so buying opens the attribute popup; confirming before a pick
        // shows a toast and starts nothing.
        d.findViewById(R.id.cargobuy).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        View v = pop.getContentView();
        assertEquals("套餐", text(v, R.id.cargoattr_des));
        v.findViewById(R.id.cargoatrr_sure_btn).performClick();
        assertEquals("请先选套餐", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d).getNextStartedActivity());

        GridView grid = v.findViewById(R.id.cargoatrrview);
        assertEquals("四人餐", grid.getAdapter().getItem(1));
        // Picking item 1 (四人餐) sets the popup price to 238, the top of the 128-238 range;
        // confirming opens orderPayinfo and closes the popup, and the application-wide checked
        // value becomes 0-1, whose second part follows the grid position.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals("238", text(v, R.id.cargoattr_price));
        v.findViewById(R.id.cargoatrr_sure_btn).performClick();
        Intent pay = shadowOf(d).getNextStartedActivity();
        assertEquals(orderPayinfo.class.getName(), pay.getComponent().getClassName());
        assertEquals("3001", pay.getStringExtra("cargo_id"));
        assertEquals("0-1", MelvorioApplication.getCargoattrchecked());
        assertFalse(pop.isShowing());
    }

    @Test
    public void aPackageChosenForOneProductIsNotTakenForTheNext() {
        detail first = openDetail("3001");
        first.findViewById(R.id.cargobuy).performClick();
        View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        GridView grid = v.findViewById(R.id.cargoatrrview);
        // This pick leaves 0-0 in the application-wide field; opening 3012 must not reuse it, so
        // confirming there without a new pick is refused.
        grid.performItemClick(null, 0, 0);
        assertEquals("0-0", MelvorioApplication.getCargoattrchecked());

        detail next = openDetail("3012");
        next.findViewById(R.id.cargobuy).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.cargoatrr_sure_btn).performClick();
        assertEquals("请先选套餐", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void buyingAProductWithoutPackagesOpensThePaymentAtOnce() {
        detail d = openDetail("3002");
        // Without packages no popup appears, payment opens at once and the checked value stays
        // empty.
        d.findViewById(R.id.cargobuy).performClick();
        Intent pay = shadowOf(d).getNextStartedActivity();
        assertEquals(orderPayinfo.class.getName(), pay.getComponent().getClassName());
        assertEquals("3002", pay.getStringExtra("cargo_id"));
        assertEquals("", MelvorioApplication.getCargoattrchecked());
    }

    @Test
    public void aSoldOutProductShowsXiajiaAndNoBuy() {
        Map<String, Object> cargo = server.store().cargo("3013");
        // Setting cargo_state to 1 in the store's own map marks 3013 sold out for this test only;
        // removing the key in finally brings back its normal state.
        cargo.put("cargo_state", "1");
        try {
            detail d = openDetail("3013");
            assertEquals(View.VISIBLE, d.findViewById(R.id.cargobuy_xiajia).getVisibility());
            assertEquals(View.GONE, d.findViewById(R.id.cargobuy_weixiajia).getVisibility());
            // Buying a sold-out item starts nothing and opens no popup.
            d.findViewById(R.id.cargobuy).performClick();
            assertNull(shadowOf(d).getNextStartedActivity());
            assertNull(latestPopup());
        } finally {
            cargo.remove("cargo_state");
        }
    }

    private static login logIn(Intent toLogin) {
        // Fills in fixed credentials and logs in; the login activity finishing is the sign of
        // success, and the caller then passes its result back with receiveResult.
        login l = Robolectric.buildActivity(login.class, toLogin).setup().get();
        ((EditText) l.findViewById(R.id.generalUsername)).setText("13800138000");
        ((EditText) l.findViewById(R.id.generalPassword)).setText("123456");
        l.findViewById(R.id.doGeneralLoginBtn).performClick();
        assertTrue(waitFor(l::isFinishing));
        return l;
    }

    @Test
    public void aMembersOnlyProductAsksALoggedOutOrTemporaryUserToLogIn() {
        Map<String, Object> cargo = server.store().cargo("3003");
        // With isonlysellmember set to 1, buying shows a login popup instead of payment.
        cargo.put("isonlysellmember", "1");
        try {
            detail d = openDetail("3003");
            d.findViewById(R.id.cargobuy).performClick();
            View pop = latestPopup().getContentView();
            assertEquals("该商品需要登录才能购买\n请先登录或注册优品汇帐号", text(pop, R.id.mainloginTips));
            // Going to register and backing out returns a result that starts nothing and leaves
            // the popup closed.
            pop.findViewById(R.id.register_main_openBtn).performClick();
            Intent toRegister = shadowOf(d).getNextStartedActivity();
            assertEquals(register.class.getName(), toRegister.getComponent().getClassName());
            register r = Robolectric.buildActivity(register.class, toRegister).setup().get();
            r.findViewById(R.id.backRegisterleft).performClick();
            shadowOf(d).receiveResult(toRegister, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
            assertNull(shadowOf(d).getNextStartedActivity());
            assertFalse(latestPopup().isShowing());

            // A user marked logged in but with noAccountRegister set is still asked to log in; the
            // login intent carries source detail, and the result of a finished login sends the
            // purchase straight on to orderPayinfo.
            MelvorioApplication.login = true;
            MelvorioApplication.noAccountRegister = true;
            d.findViewById(R.id.cargobuy).performClick();
            latestPopup().getContentView().findViewById(R.id.mainNologinPopBtn).performClick();
            Intent toLogin = shadowOf(d).getNextStartedActivity();
            assertEquals("detail", toLogin.getStringExtra("source"));
            login l = logIn(toLogin);
            shadowOf(d).receiveResult(toLogin, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
            Intent pay = shadowOf(d).getNextStartedActivity();
            assertEquals(orderPayinfo.class.getName(), pay.getComponent().getClassName());

            // after that login the heart keeps the product without asking again
            ImageView heart = d.findViewById(R.id.collectionPic);
            // The flag is polled but not asserted; remove returning true proves the keep reached
            // the store for member 10001 and also clears it for later tests.
            waitFor(() -> MelvorioApplication.isCargokeepflag());
            d.findViewById(R.id.collection).performClick();
            assertTrue(waitFor(heart::isSelected));
            assertNull(shadowOf(d).getNextStartedActivity());
            assertTrue(server.store().favourites.get("10001").remove("3003"));
        } finally {
            cargo.remove("isonlysellmember");
        }
    }

    private static void logInAsMember() {
        // Sets the static login fields directly, using the safe code the store holds for member
        // 10001, without going through the login screen.
        MelvorioApplication.login = true;
        MelvorioApplication.loginUid = "10001";
        MelvorioApplication.safe_code = (String) server.store().memberByUid("10001").get("safe_code");
    }

    @Test
    public void theHeartKeepsAndUnkeepsAfterLoggingIn() {
        detail d = openDetail("3004");
        // While logged out, the heart opens login; once its result arrives the keep goes ahead,
        // selecting the heart and adding 3004 to the favourites of member 10001.
        d.findViewById(R.id.collection).performClick();
        Intent toLogin = shadowOf(d).getNextStartedActivity();
        assertEquals(login.class.getName(), toLogin.getComponent().getClassName());
        login l = logIn(toLogin);
        shadowOf(d).receiveResult(toLogin, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());

        ImageView heart = d.findViewById(R.id.collectionPic);
        assertTrue(waitFor(heart::isSelected));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().favourites.get("10001").contains("3004"));
        // A second tap unkeeps the product, unselects the heart and removes it from the store.
        d.findViewById(R.id.collection).performClick();
        assertTrue(waitFor(() -> !heart.isSelected()));
        assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
        assertFalse(server.store().favourites.get("10001").contains("3004"));
        assertFalse(server.store().plainPaths.contains("/baobei/keepcargo") || server.store().plainPaths.contains("/baobei/canclekeepcargo"));
    }

    @Test
    public void theSharePopSharesBySmsWeiboQqAndWechat() {
        detail d = openDetail("3001");
        View share = d.findViewById(R.id.shareTv);
        // The popup content view is fetched once and reused after each reopening of the share
        // popup.
        share.performClick();
        View pop = latestPopup().getContentView();
        pop.findViewById(R.id.invite_dx_layout).performClick();
        Intent sms = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("【蜀香火锅双人套餐】牛油锅底+8样荤素商品地址：http://mall.example/item/3001.html",
                sms.getStringExtra("sms_body"));

        share.performClick();
        pop.findViewById(R.id.invite_wb_layout).performClick();
        Intent wb = shadowOf(d).getNextStartedActivity();
        assertEquals(WBShare.class.getName(), wb.getComponent().getClassName());
        // Weibo gets the cargo's 310x310 picture URL even though shareIMG was passed empty.
        assertEquals("http://pic.mall.example/attach/cargo/3001.310x310.jpg", wb.getStringExtra("wbsharePicurl"));

        share.performClick();
        pop.findViewById(R.id.invite_qq_layout).performClick();
        // The QQ success toast is polled for because it comes later; WeChat only has to close the
        // popup without the not-installed toast.
        assertTrue(waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast())));
        share.performClick();
        pop.findViewById(R.id.invite_wx_layout).performClick();
        assertFalse(latestPopup().isShowing());
        assertFalse("没安装微信或微信版本太低不支持分享。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theHistoryKeepsTheLast16IdsWithAViewedOneMovedToTheEnd() {
        // Sixteen ids fill the history; opening 3001 drops the oldest, 4000, and appends 3001, so
        // the length stays 16.
        String[] ids = new String[16];
        for (int i = 0; i < 16; i++) {
            ids[i] = String.valueOf(4000 + i);
        }
        Assist.writeCache(RuntimeEnvironment.getApplication(), "cargohistory", String.join(",", ids));
        openDetail("3001");
        assertEquals(String.join(",", Arrays.copyOfRange(ids, 1, 16)) + ",3001",
                Assist.readCache(RuntimeEnvironment.getApplication(), "cargohistory"));
        // Viewing 4005, already in the list, moves it to the end instead of adding it twice: 4001
        // stays first, 3001 shifts to index 14 and 4005 ends at 15.
        Intent again = new Intent(RuntimeEnvironment.getApplication(), detail.class).putExtra("detail_id", "4005");
        Robolectric.buildActivity(detail.class, again).setup();
        String[] now = Assist.readCache(RuntimeEnvironment.getApplication(), "cargohistory").split(",");
        assertEquals(16, now.length);
        assertEquals("4001", now[0]);
        assertEquals("3001", now[14]);
        assertEquals("4005", now[15]);
    }

    @Test
    public void theHistoryListsViewedProductsAndOpensThem() {
        // With no history the empty hint is shown; a pull-down refresh leaves it visible, checked
        // after settle(500).
        cargoHistory empty = Robolectric.buildActivity(cargoHistory.class).setup().get();
        assertTrue(waitFor(() -> "亲，先去看一下商品再进来吧！".equals(text(empty, R.id.cargohistory_nothing))));
        drag(empty.findViewById(R.id.cargohistory_all_pullList), 50, 450);
        settle(500);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.cargohistory_nothing).getVisibility());

        // Two details viewed in turn fill the history, and the list shows them in viewing order,
        // so row 1 is 3041.
        openDetail("3002");
        openDetail("3041");
        cargoHistory h = Robolectric.buildActivity(cargoHistory.class).setup().get();
        ListView list = ((PullToRefreshListView) h.findViewById(R.id.cargohistory_all_pullList)).getRefreshableView();
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("车净标准洗车", text(row, R.id.cargo_wap_title));
        assertEquals(View.GONE, h.findViewById(R.id.cargohistory_pb_container).getVisibility());
        list.performItemClick(row, 1, 1);
        Intent open = shadowOf(h).getNextStartedActivity();
        assertEquals(detail.class.getName(), open.getComponent().getClassName());
        assertEquals("3041", open.getStringExtra("detail_id"));
    }

    @Test
    public void favouritesPageRefreshAndOpenDetail() {
        logInAsMember();
        // Twelve favourites are loaded 10 at a time; the first load shows 10, and position 11, the
        // last row, opens 3001, the first id in the set.
        LinkedHashSet<String> kept = new LinkedHashSet<>(Arrays.asList("3001", "3002", "3003", "3004", "3005",
                "3011", "3012", "3013", "3021", "3022", "3023", "3031"));
        synchronized (server.store()) {
            server.store().favourites.put("10001", kept);
        }
        collect c = Robolectric.buildActivity(collect.class).setup().get();
        PullToRefreshListView pull = c.findViewById(R.id.collect_all_pullList);
        ListView list = pull.getRefreshableView();
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 10));
        assertEquals("悦足堂60分钟足疗", text(list.getAdapter().getView(0, null, list), R.id.cargo_wap_title));

        // Selecting row 9 and waiting until it is the last visible row puts the list at its end,
        // so the upward drag from y 400 to 50 loads the remaining 2.
        list.setSelection(9);
        waitFor(() -> list.getLastVisiblePosition() == 9);
        drag(pull, 400, 50);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 12));

        list.performItemClick(null, 11, 11);
        assertEquals("3001", shadowOf(c).getNextStartedActivity().getStringExtra("detail_id"));
        // a pull down starts the paging again from page 2
        list.setSelection(0);
        // The list must be at the top for the downward drag to refresh; the count falls back to
        // 10, and the next load-more again reaches 12, so no page is skipped.
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        drag(pull, 50, 450);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 10));
        list.setSelection(9);
        waitFor(() -> list.getLastVisiblePosition() == 9);
        drag(pull, 400, 50);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 12));

        synchronized (server.store()) {
            // Clearing the very set the store holds empties the favourites, so the next refresh
            // gives zero rows and the empty hint.
            kept.clear();
        }
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        drag(pull, 50, 450);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 0));
        assertEquals("亲，您没收藏哦！", text(c, R.id.collect_nothing));
        assertEquals(View.VISIBLE, c.findViewById(R.id.collect_nothing).getVisibility());

        // Replying oops for the keep list makes a new collect show the notnetdes text in the same
        // empty view.
        server.store().replies.put("/baobei/cargokeeplist", "oops");
        try {
            collect broken = Robolectric.buildActivity(collect.class).setup().get();
            assertTrue(waitFor(() -> broken.findViewById(R.id.collect_nothing).getVisibility() == View.VISIBLE));
            assertEquals(broken.getString(R.string.notnetdes), text(broken, R.id.collect_nothing));
        } finally {
            server.store().replies.remove("/baobei/cargokeeplist");
        }
    }

    @Test
    public void theAllGoodsListShowsEveryProductAndToastsATap() {
        goodsList g = Robolectric.buildActivity(goodsList.class).setup().get();
        PullToRefreshListView pull = g.findViewById(R.id.goods_all_pullList);
        ListView list = pull.getRefreshableView();
        // Every cargo in the store loads at once; tapping position 0 toasts its title with index =
        // 1.
        int all = server.store().list("cargos").size();
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == all));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("蜀香火锅双人套餐", text(row, R.id.cargo_wap_title));
        assertEquals("￥198", text(row, R.id.cargo_price));
        list.performItemClick(row, 0, 0);
        assertEquals("蜀香火锅双人套餐, index = 1", ShadowToast.getTextOfLatestToast());
        drag(pull, 50, 450);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == all));

        // a first load that finds nothing, then a pull down that finds the goods
        goodsList empty;
        // An empty reply for /baobei makes the first load show goodsList_nothing; the reply is
        // removed before the pull, so the refresh gets every product and hides the progress
        // container.
        server.store().replies.put("/baobei", "");
        try {
            empty = Robolectric.buildActivity(goodsList.class).setup().get();
            assertTrue(waitFor(() -> empty.findViewById(R.id.goodsList_nothing).getVisibility() == View.VISIBLE));
        } finally {
            server.store().replies.remove("/baobei");
        }
        PullToRefreshListView again = empty.findViewById(R.id.goods_all_pullList);
        drag(again, 50, 450);
        assertTrue(waitFor(() -> again.getRefreshableView().getAdapter() != null
                && again.getRefreshableView().getAdapter().getCount() == all));
        assertEquals(View.GONE, empty.findViewById(R.id.goodsList_pb_container).getVisibility());
    }

    /**
     * Counts only the search results, without the header and footer views the XListView adds.
     */
    private static int results(XListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void searchCountsWhileTypingAndLimitsTheLength() {
        so s = Robolectric.buildActivity(so.class).setup().get();
        EditText input = s.findViewById(R.id.soEditText);
        // Typing shows the count bar with the keyword straight away; the 2个结果 count text is polled
        // because it arrives later.
        input.append("火锅");
        assertEquals(View.VISIBLE, s.findViewById(R.id.s_count).getVisibility());
        assertEquals("火锅", text(s, R.id.s_count_key));
        assertTrue(waitFor(() -> "2个结果".equals(text(s, R.id.s_count_text))));

        input.setText("");
        // Ten characters are accepted; the eleventh is refused with a toast, and the text stays 10
        // long.
        input.append("1234567890");
        input.append("1");
        assertEquals("你输入的字数已经超过了限制！", ShadowToast.getTextOfLatestToast());
        assertEquals("1234567890", input.getText().toString());
    }

    @Test
    public void searchListsPagesRelatedGoodsAndOpensDetail() {
        so s = Robolectric.buildActivity(so.class).setup().get();
        EditText input = s.findViewById(R.id.soEditText);
        XListView list = s.findViewById(R.id.so_list);
        input.append("火锅");
        s.findViewById(R.id.soBtn).performClick();
        assertTrue(waitFor(() -> results(list) == 2));
        assertEquals(View.VISIBLE, list.getVisibility());
        // In the full adapter, position 0 is the pull header and 1 is the tips header seen below,
        // so position 2 is the first result, 3001, opened with FLAG_ACTIVITY_CLEAR_TOP.
        list.performItemClick(null, 2, 2);
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals("3001", open.getStringExtra("detail_id"));
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        input.setText("");
        input.append("无此商品");
        // A keyword that matches nothing brings 10 recommended goods under a tip naming the
        // keyword, and the footer loads 10 more.
        s.findViewById(R.id.s_count_click).performClick();
        assertTrue(waitFor(() -> results(list) == 10));
        LinearLayout header = (LinearLayout) list.getAdapter().getView(1, null, list);
        assertEquals("为您推荐与“无此商品”相关团购", text(header, R.id.s_soKeyTips));
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        assertTrue(waitFor(() -> results(list) == 20));
    }

    @Test
    public void aNewSearchPagesFromTheStartAndAFailedOneClosesItsDialog() {
        so s = Robolectric.buildActivity(so.class).setup().get();
        XListView list = s.findViewById(R.id.so_list);
        ((EditText) s.findViewById(R.id.soEditText)).append("无此商品");
        View search = s.findViewById(R.id.soBtn);
        search.performClick();
        assertTrue(waitFor(() -> results(list) == 10));
        for (int n = 20; n <= 30; n += 10) {
            // rows copies n because the lambda needs an effectively final value; two footer clicks
            // take the results to 20 and then 30.
            int rows = n;
            list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
            assertTrue(waitFor(() -> results(list) == rows));
        }
        // A new search starts again at 10 rows and the next page gives 20, so paging restarts from
        // the first page.
        search.performClick();
        assertTrue(waitFor(() -> results(list) == 10));
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        assertTrue(waitFor(() -> results(list) == 20));
        try {
            // An empty reply and an unparsable one must each leave the latest dialog closed; after
            // both, the result adapter is empty and the full adapter count equals the ListView
            // count.
            for (String reply : new String[]{"", "oops"}) {
                server.store().replies.put("/search/o2osearch", reply);
                search.performClick();
                assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
            }
            assertEquals(0, results(list));
            assertEquals(list.getAdapter().getCount(), list.getCount());
        } finally {
            server.store().replies.remove("/search/o2osearch");
        }
    }

    @Test
    public void aFailedOrEmptyRefreshOfTheResultsStopsItsHeader() {
        so s = Robolectric.buildActivity(so.class).setup().get();
        XListView list = s.findViewById(R.id.so_list);
        ((EditText) s.findViewById(R.id.soEditText)).append("火锅");
        s.findViewById(R.id.soBtn).performClick();
        assertTrue(waitFor(() -> results(list) == 2));
        View header = list.getAdapter().getView(0, null, list);
        String idle = s.getString(R.string.xlistview_header_hint_normal);
        try {
            // A failed refresh returns the header to its normal hint and keeps the two results.
            server.store().replies.put("/search/o2osearch", "oops");
            drag(list, 50, 450);
            assertTrue(waitFor(() -> idle.equals(text(header, R.id.xlistview_header_hint_textview))));
            assertEquals(2, results(list));
            // An empty cargo array clears the results; the observer shows the adapter announced
            // the change instead of leaving old rows in place.
            server.store().replies.put("/search/o2osearch", "{\"cargo\":[],\"total\":\"0\"}");
            boolean[] told = {false};
            list.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    told[0] = true;
                }
            });
            drag(list, 50, 450);
            assertTrue(waitFor(() -> idle.equals(text(header, R.id.xlistview_header_hint_textview))));
            assertEquals(0, results(list));
            assertTrue(told[0]);
        } finally {
            server.store().replies.remove("/search/o2osearch");
        }
    }

    @Test
    public void searchKeywordsAreKeptAcrossStartsUntilCleared() {
        // Keywords outlive the activity: the first instance is destroyed after searching, the
        // second lists the keyword as one history row that searches when tapped, and clearing
        // empties the list and hides its section.
        ActivityController<so> first = Robolectric.buildActivity(so.class).setup();
        ((EditText) first.get().findViewById(R.id.soEditText)).append("洗车");
        first.get().findViewById(R.id.soBtn).performClick();
        first.pause().stop().destroy();

        ActivityController<so> second = Robolectric.buildActivity(so.class).setup();
        so again = second.get();
        LinearLayout rows = again.findViewById(R.id.s_history_list);
        assertEquals(1, rows.getChildCount());
        assertEquals("洗车", text(rows.getChildAt(0), R.id.s_history_title));
        rows.getChildAt(0).performClick();
        assertTrue(waitFor(() -> results(again.findViewById(R.id.so_list)) > 0));
        again.findViewById(R.id.s_history_clear).performClick();
        assertEquals(0, rows.getChildCount());
        assertEquals(View.GONE, again.findViewById(R.id.s_history_linear).getVisibility());
        second.pause().stop().destroy();

        // A third instance starts with no rows, so clearing is kept across starts as well.
        ActivityController<so> third = Robolectric.buildActivity(so.class).setup();
        assertEquals(0, ((LinearLayout) third.get().findViewById(R.id.s_history_list)).getChildCount());
    }
}
