/*
 * Drives the launcher activity main from start to finish under Robolectric, against a ShopServer
 * started once per class. The server's store supplies the expected values, and its replies map
 * lets a test override what one path returns. Each test first clears the static session in
 * MelvorioApplication, then usually builds main through startMain, which waits for the home feed
 * to load. It clicks views and checks the launched Intent with next, or reads the latest popup
 * window with popup. Tests that change the store or the replies undo the change in finally,
 * because the server and its store are shared by every test in the class.
 */
package com.melvorio.app.ui;

import static com.melvorio.TestSupport.settle;
import static com.melvorio.TestSupport.text;
import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.sellerAdapter;
import com.melvorio.app.ui.cake.MerchantList;
import com.melvorio.app.ui.express.expressList;
import com.melvorio.app.ui.ktv.KtvList;
import com.melvorio.app.ui.movie.index;
import com.melvorio.app.ui.so.so;
import com.melvorio.stub.ShopServer;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The launcher main's home feed, navigation, Me and More tabs, as a user runs them against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainJobsTest {
    /**
     * Shared by every test; changes to its store or replies outlive a test unless that test undoes
     * them.
     */
    private static ShopServer server;

    @BeforeClass
    public static void startServer() {
        // Runs once before any @Before or @Test, so every test sees a server that is already
        // running.
        server = ShopServer.startForTests();
    }

    /** A fresh process: nobody signed in, the session not yet read, main on its home screen. */
    @Before
    public void freshProcess() {
        // Static fields survive from one test to the next in the same JVM. loginout clears the
        // sign-in, setIsloadlogininfo(false) marks the session as unread so main reads it again,
        // and screenindex 0 puts main back on home.
        MelvorioApplication.loginout(RuntimeEnvironment.getApplication());
        MelvorioApplication.setIsloadlogininfo(false);
        MelvorioApplication.screenindex = 0;
    }

    /**
     * Builds and sets up main, then blocks until the feed adapter reports more than two entries.
     * That count includes header and footer views, so callers get a feed with data already bound.
     * The test fails if waitFor gives up.
     */
    static main startMain() {
        main m = Robolectric.buildActivity(main.class).setup().get();
        ListView feed = m.findViewById(R.id.guess_lstv);
        assertTrue(waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 2));
        return m;
    }

    static Intent next(Activity a, Class<?> screen) {
        // Each call pops one Intent from the shadow's queue of started activities, so calls must
        // follow the clicks in the same order. A click that started nothing fails here with the
        // expected screen's name.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), i);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    static View popup() {
        // Reads whichever popup window the application showed last, so it must follow right after
        // the click that opened the popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void homeFeedShowsAdAndPagerRefreshesAndOpensDetail() {
        main m = startMain();
        ListView feed = m.findViewById(R.id.guess_lstv);
        // Data rows are the adapter count minus header and footer views, and they must match the
        // store's cargos one for one.
        int rows = feed.getAdapter().getCount() - feed.getHeaderViewsCount() - feed.getFooterViewsCount();
        assertEquals(server.store().list("cargos").size(), rows);
        assertEquals(View.VISIBLE, m.findViewById(R.id.mainAdWv_LinearLayout).getVisibility());
        WebView ad = m.findViewById(R.id.mainAdWv);
        // The https ad page loads with the "melvorio" JavaScript interface attached; the
        // plain-http test below checks the opposite case.
        assertEquals("https://api.shop.example/ad/home.html", shadowOf(ad).getLastLoadedUrl());
        assertNotNull(shadowOf(ad).getJavascriptInterface("melvorio"));

        ViewPager pager = m.findViewById(R.id.navTopPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The selected indicator follows the pager: page 0 selects navTopYuan1, and moving to page
        // 1 moves the selection to navTopYuan2.
        assertTrue(m.findViewById(R.id.navTopYuan1).isSelected());
        pager.setCurrentItem(1);
        assertTrue(m.findViewById(R.id.navTopYuan2).isSelected());
        assertFalse(m.findViewById(R.id.navTopYuan1).isSelected());

        // pull down shows what the server has now; pull up finds no further page and adds nothing
        Map<String, Object> first = server.store().list("cargos").get(0);
        // The first cargo's title is changed in the shared store, so the refreshed row can only
        // show the new text if onRefresh really fetched it again. finally puts the old title back
        // for later tests.
        String title = (String) first.get("cargo_wap_title");
        first.put("cargo_wap_title", "今日特价 " + title);
        try {
            m.onRefresh();
            assertTrue(waitFor(() -> m.findViewById(R.id.cargo_wap_title) != null
                    && ((TextView) m.findViewById(R.id.cargo_wap_title)).getText().toString().equals("今日特价 " + title)));
        } finally {
            first.put("cargo_wap_title", title);
        }
        m.onLoadMore();
        // There is no change to wait for, so a fixed settle gives any load-more reply time to
        // arrive before the row count is compared.
        settle(1000);
        assertEquals(rows, feed.getAdapter().getCount() - feed.getHeaderViewsCount() - feed.getFooterViewsCount());

        // Position 2 of the feed opens the first cargo, as the detail_id and shareIMG extras
        // checked below show.
        feed.performItemClick(null, 2, 0);
        Intent detail = next(m, detail.class);
        assertEquals(first.get("cargo_id"), detail.getStringExtra("detail_id"));
        assertEquals(first.get("cargo_cover_url"), detail.getStringExtra("shareIMG"));
    }

    @Test
    public void aMerchantRowShowsTheGroupBuyMarkOnlyForAGroupBuyMerchant() throws Exception {
        ArrayList<JSONObject> merchants = new ArrayList<JSONObject>();
        // Two merchants that differ only in isteambuy: "1" and an empty string.
        for (String teambuy : new String[] {"1", ""}) {
            merchants.add(new JSONObject("{om_viewname:'m',om_address:'a',om_shortname:'s',distance:'875',"
                    + "om_logo_url:'',isteambuy:'" + teambuy + "'}"));
        }
        sellerAdapter a = new sellerAdapter(merchants, RuntimeEnvironment.getApplication());
        View row = a.getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.om_tuan).getVisibility());
        // Row 1 is drawn into row 0's view as convertView, so this also checks that a recycled row
        // hides the mark again instead of keeping it from the earlier bind.
        assertEquals(View.GONE, a.getView(1, row, null).findViewById(R.id.om_tuan).getVisibility());
    }

    @Test
    public void navigationButtonsOpenTheirScreens() {
        main m = startMain();
        // Each entry holds the button id, the screen it must open, and the goods_shop_id it must
        // leave behind, or null when none is checked. The six food buttons open the same screen
        // and differ only in that id.
        Object[][] nav = {
                {R.id.btn_meishi, food.class, 3792}, {R.id.btn_jiudian, food.class, 1987}, {R.id.btn_liren, food.class, 4119},
                {R.id.btn_yule, food.class, 4297}, {R.id.btn_qiche, food.class, 4120}, {R.id.btn_jingdian, food.class, 3913},
                {R.id.btn_ktv, KtvList.class, 4121}, {R.id.btn_dangao, MerchantList.class, null},
                {R.id.btn_dianying, index.class, null}, {R.id.btn_kuaidi, expressList.class, null}, {R.id.goSo, so.class, null}};
        for (Object[] n : nav) {
            m.findViewById((Integer) n[0]).performClick();
            next(m, (Class<?>) n[1]);
            if (n[2] != null) {
                assertEquals(n[2], MelvorioApplication.goods_shop_id);
            }
        }
    }

    @Test
    public void meTabSignsInShowsTheSummaryAndItsRowsAndLogsOut() {
        main m = startMain();
        View me = m.findViewById(R.id.footer_content_me);
        // While signed out, tapping Me shows a popup. Each of the three buttons is reached by
        // reopening it: login query with source "main", register, and login started for a result
        // with request code 1.
        me.performClick();
        popup().findViewById(R.id.mainNologinPopBtn2).performClick();
        assertEquals("main", next(m, loginQuery.class).getStringExtra("source"));
        me.performClick();
        popup().findViewById(R.id.register_main_openBtn).performClick();
        next(m, register.class);
        me.performClick();
        popup().findViewById(R.id.mainNologinPopBtn).performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(1, toLogin.requestCode);

        // Robolectric only records the started Intent, so login is built from it by hand. Its
        // result code and Intent are then fed back to main through receiveResult, which drives
        // main's onActivityResult.
        login l = Robolectric.buildActivity(login.class, toLogin.intent).setup().get();
        ((EditText) l.findViewById(R.id.generalUsername)).setText("13800138000");
        ((EditText) l.findViewById(R.id.generalPassword)).setText("123456");
        l.findViewById(R.id.doGeneralLoginBtn).performClick();
        assertTrue(waitFor(l::isFinishing));
        shadowOf(m).receiveResult(toLogin.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        assertTrue(waitFor(() -> text(m, R.id.me_username).equals("melvorio")));
        // The phone is masked in the middle: 13800138000 shows as 138****8000.
        assertEquals("138****8000", text(m, R.id.me_userphone));
        assertEquals(View.VISIBLE, m.findViewById(R.id.me_islogin_vw).getVisibility());

        m.findViewById(R.id.me_unpay).performClick();
        Intent unpaid = next(m, order.class);
        // The unpaid row sends order_key "1" and order_show_status "0"; the o2o row sends
        // order_truetype "2".
        assertEquals("1", unpaid.getStringExtra("order_key"));
        assertEquals("0", unpaid.getStringExtra("order_show_status"));
        m.findViewById(R.id.me_o2o).performClick();
        assertEquals("2", next(m, order.class).getStringExtra("order_truetype"));
        m.findViewById(R.id.me_user_visted).performClick();
        next(m, cargoHistory.class);
        m.findViewById(R.id.me_user_collected).performClick();
        next(m, collect.class);

        // me_loginout opens the member page for a result. Logging out there and passing its result
        // back to main must clear MelvorioApplication.login and bring back the register button.
        m.findViewById(R.id.me_loginout).performClick();
        ShadowActivity.IntentForResult toMember = shadowOf(m).getNextStartedActivityForResult();
        merber page = Robolectric.buildActivity(merber.class, toMember.intent).setup().get();
        assertEquals("melvorio", text(page, R.id.me_userinfo));
        assertEquals("已绑定号码：138****8000", text(page, R.id.me_userphone));
        page.findViewById(R.id.me_user_logout).performClick();
        shadowOf(m).receiveResult(toMember.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertFalse(MelvorioApplication.login);
        assertEquals(View.VISIBLE, m.findViewById(R.id.register_main_Btn).getVisibility());
    }

    @Test
    public void moreTabSharesTheAppAndOpensAbout() {
        main m = startMain();
        RadioGroup footer = m.findViewById(R.id.main_linearlayout_footer);
        // Child 3 of the footer radio group is the tab whose head title is checked next.
        footer.getChildAt(3).performClick();
        assertEquals("更多", text(m, R.id.main_head_mintitle));
        assertEquals("当前版本v1.0版", text(m, R.id.more_homevt));

        // The invite popup is reopened before each share option, since popup() only reads the most
        // recently shown window.
        m.findViewById(R.id.more_invite_layout).performClick();
        popup().findViewById(R.id.share_dx_layout).performClick();
        Intent sms = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").endsWith("http://shop.example/app/"));

        m.findViewById(R.id.more_invite_layout).performClick();
        popup().findViewById(R.id.share_copyurl_layout).performClick();
        ClipboardManager clip = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://shop.example/app/", clip.getPrimaryClip().getItemAt(0).getText().toString());

        m.findViewById(R.id.more_invite_layout).performClick();
        popup().findViewById(R.id.share_addwx_layout).performClick();
        // The WeChat option shows a dialog rather than starting an activity, so it is read from
        // ShadowDialog and dismissed so it cannot be mistaken for a later dialog.
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertEquals(View.VISIBLE, qr.findViewById(R.id.share_for_wx).getVisibility());
        qr.dismiss();

        m.findViewById(R.id.more_about_layout).performClick();
        assertEquals("about", next(m, moreInvite.class).getStringExtra("morelayout"));
    }

    @Test
    public void anAdPageOverPlainHttpLoadsWithoutTheBridge() {
        // The /baobei reply is replaced with an empty cargo list, a plain http ad URL and isadshow
        // "1". main is built directly, not through startMain, because an empty feed would never
        // pass startMain's wait for more than two entries.
        server.store().replies.put("/baobei", "{\"cargo_list\":[],\"adurl\":\"http://api.shop.example/ad/home.html\",\"isadshow\":\"1\"}");
        try {
            main m = Robolectric.buildActivity(main.class).setup().get();
            assertTrue(waitFor(() -> m.findViewById(R.id.mainAdWv) != null));
            WebView ad = m.findViewById(R.id.mainAdWv);
            assertEquals("http://api.shop.example/ad/home.html", shadowOf(ad).getLastLoadedUrl());
            assertNull(shadowOf(ad).getJavascriptInterface("melvorio"));
        } finally {
            server.store().replies.remove("/baobei");
        }
    }

    @Test
    public void aFilterWithNoMerchantsEmptiesTheListAndSaysSo() {
        main m = startMain();
        // The seller list is wrapped in a PullToRefreshListView, and getRefreshableView returns
        // the inner ListView that holds the adapter.
        ListView sellers = ((com.melvorio.app.pullrefresh.PullToRefreshListView) m.findViewById(R.id.seller_lstv)).getRefreshableView();
        assertTrue(waitFor(() -> sellers.getAdapter().getCount() > 0));
        // From here on the merchant list path returns an empty array. Choosing the first distance
        // filter reloads from it, so the list must empty and seller_nothing must become visible.
        server.store().replies.put("/merchant/omlist", "[]");
        try {
            m.findViewById(R.id.omsdistancebtn).performClick();
            ((ListView) popup().findViewById(R.id.distanceListView)).performItemClick(null, 0, 0);
            assertTrue(waitFor(() -> sellers.getAdapter().getCount() == 0));
            assertTrue(m.findViewById(R.id.seller_nothing).isShown());
            assertEquals("暂无商家", text(m, R.id.seller_nothing));
        } finally {
            server.store().replies.remove("/merchant/omlist");
        }
    }
}
