/*
 * Drives the food listing activity, its category screen, the merchant detail page and the merchant
 * map under Robolectric, against one ShopServer shared by the whole class. Each test builds a real
 * activity and clicks its views or popups. It then polls with waitFor until the list adapter or a
 * view reaches the expected state. The helpers form the usual path: set the shop id and build
 * food, unwrap the header adapter, then compare the row titles in order. A test that adds data to
 * the server's store removes it again in finally, so later tests see the original data.
 */
package com.melvorio.app.ui;

import static com.melvorio.TestSupport.drag;
import static com.melvorio.TestSupport.latestPopup;
import static com.melvorio.TestSupport.text;
import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.melvorio.R;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.ui.so.so;
import com.melvorio.app.view.XListView;
import com.melvorio.stub.ShopServer;
import com.melvorio.weibo.WBShare;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service listing, food categories, merchant detail and the merchant map. */
@RunWith(RobolectricTestRunner.class)
public class FoodJobsTest {
    /**
     * Shared by every test in the class; tests read and change its store directly, so anything a
     * test adds must be taken out before it ends.
     */
    private static ShopServer server;

    /**
     * Runs once before the first test, so all tests share one server instance and whatever its
     * store holds at that moment.
     */
    @BeforeClass
    public static void startServer() {
        server = ShopServer.startForTests();
    }

    /** main sets the shop id, then opens food with no extras. */
    private static food openFood(int shopId) {
        // The activity is built with no intent extras, so this static field is the only way the
        // shop id is given; it must be set before buildActivity and stays set for any later food.
        MelvorioApplication.goods_shop_id = shopId;
        food f = Robolectric.buildActivity(food.class).setup().get();
        // Ready means ombtn has its click listener and the first load has ended, either in at
        // least one row or in a visible food_nothing view; waiting on the count alone would fail
        // for a shop whose list is empty.
        assertTrue(waitFor(() -> f.findViewById(R.id.ombtn).hasOnClickListeners()
                && (rows(f).getCount() > 0 || f.findViewById(R.id.food_nothing).getVisibility() == View.VISIBLE)));
        return f;
    }

    /**
     * The XListView wraps its data adapter in a HeaderViewListAdapter that adds header and footer
     * views; unwrapping it gives only the data rows, so counts and positions here leave those
     * views out.
     */
    private static ListAdapter rows(food f) {
        XListView list = f.findViewById(R.id.food_all_pullList);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Builds each row's view with no recycled view and no parent, and reads its cargo_wap_title,
     * giving the titles in adapter order.
     */
    private static List<String> titles(food f) {
        ListAdapter a = rows(f);
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            l.add(text(a.getView(i, null, null), R.id.cargo_wap_title));
        }
        return l;
    }

    /**
     * List.equals compares order as well as content, so the same titles in a different order count
     * as a different result; the sort checks rely on this.
     */
    private static boolean showing(food f, String... expected) {
        return titles(f).equals(Arrays.asList(expected));
    }

    @Test
    public void eachShopGetsItsTitleAndHeader() {
        food meishi = openFood(3792);
        assertEquals("美食", text(meishi, R.id.food_head_title));
        // The nav bar stays hidden for this shop until a category is picked.
        assertEquals(View.GONE, meishi.findViewById(R.id.food__top_nav).getVisibility());
        GridView grid = meishi.findViewById(R.id.food_topcates_gw);
        // The grid of top categories fills after setup returns, so its count is polled; this
        // server returns 4 categories for shop 3792.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 4));
        assertEquals("火锅", text(grid.getAdapter().getView(0, null, grid), R.id.cates_title));
        // Picking position 0 sets the category label, reveals the nav bar and reloads the list
        // with only that category's two items.
        grid.performItemClick(null, 0, 0);
        assertEquals("火锅", text(meishi, R.id.foodCateText));
        assertEquals(View.VISIBLE, meishi.findViewById(R.id.food__top_nav).getVisibility());
        assertTrue(waitFor(() -> showing(meishi, "蜀香火锅双人套餐", "蜀香火锅底料礼盒")));

        food liren = openFood(4119);
        assertEquals("丽人", text(liren, R.id.food_head_title));
        assertEquals(View.GONE, liren.findViewById(R.id.food__top_nav).getVisibility());
        // For this shop a fixed view, liren_hz, picks the category; the reload finds nothing, so
        // food_nothing is shown.
        liren.findViewById(R.id.liren_hz).performClick();
        assertEquals("汗蒸", text(liren, R.id.foodCateText));
        assertEquals(View.VISIBLE, liren.findViewById(R.id.food__top_nav).getVisibility());
        assertTrue(waitFor(() -> liren.findViewById(R.id.food_nothing).getVisibility() == View.VISIBLE));
        // Dragging from y 50 to y 450 pulls the list down far enough to start a refresh, and the
        // header switches to the loading hint at once.
        drag(liren.findViewById(R.id.food_all_pullList), 50, 450);
        String refreshing = liren.getString(R.string.xlistview_header_hint_loading);
        assertEquals(refreshing, text(liren, R.id.xlistview_header_hint_textview));
        // The progress container going away marks the end of the load, but the header returns to
        // its normal hint only after a delay, so the main looper is advanced one second before
        // that hint is checked.
        assertTrue(waitFor(() -> liren.findViewById(R.id.food_pb_container).getVisibility() == View.GONE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(liren.getString(R.string.xlistview_header_hint_normal), text(liren, R.id.xlistview_header_hint_textview));

        food yule = openFood(4297);
        assertEquals("休闲娱乐", text(yule, R.id.food_head_title));
        yule.findViewById(R.id.yule_px).performClick();
        assertEquals("培训", text(yule, R.id.foodCateText));

        // Each entry holds the shop id, the header title, the category label and the ombtn label;
        // unlike the shops above, these open with the nav bar already visible and exactly three
        // rows.
        String[][] plain = {{"1987", "酒店", "全部酒店", "酒店"}, {"4120", "洗车", "全部洗车", "商家"}, {"3913", "景点", "全部分类", "商家"}};
        for (String[] p : plain) {
            food f = openFood(Integer.parseInt(p[0]));
            assertEquals(p[1], text(f, R.id.food_head_title));
            assertEquals(p[2], text(f, R.id.foodCateText));
            assertEquals(p[3], text(f, R.id.ombtnText));
            assertEquals(View.VISIBLE, f.findViewById(R.id.food__top_nav).getVisibility());
            assertEquals(3, rows(f).getCount());
        }
    }

    @Test
    public void eachPopReloadsTheListWithTheParamsItSets() {
        food f = openFood(1987);
        // foodCate opens a popup of child categories with item counts; row 1 reads 经济型酒店 with
        // count 2, which matches the two rows the list shows after it is picked.
        f.findViewById(R.id.foodCate).performClick();
        ListView cates = latestPopup().getContentView().findViewById(R.id.goodsCateChildsListView);
        assertEquals("经济型酒店", text(cates.getAdapter().getView(1, null, cates), R.id.tv));
        assertEquals("2", text(cates.getAdapter().getView(1, null, cates), R.id.num));
        cates.performItemClick(null, 1, 1);
        // Picking a child closes the popup and reloads the list with that category.
        assertFalse(latestPopup().isShowing());
        assertEquals("经济型酒店", text(f, R.id.foodCateText));
        assertTrue(waitFor(() -> showing(f, "如家大床房一晚", "如家钟点房4小时")));

        // ombtn opens a second popup whose grid has two entries; picking one only has to set a
        // non-empty label, since no fixed text is expected.
        f.findViewById(R.id.ombtn).performClick();
        GridView oms = latestPopup().getContentView().findViewById(R.id.omview);
        assertTrue(waitFor(() -> oms.getAdapter().getCount() == 2));
        oms.performItemClick(null, 1, 1);
        assertTrue(text(f, R.id.ombtnText).length() > 0);

        f.findViewById(R.id.sortbtn).performClick();
        // The content view is captured once and reused after each reopening of sortbtn, so the
        // popup must show the same view every time.
        View sort = latestPopup().getContentView();
        // good_sort_3 plus the confirm button sorts by lowest price, which reverses the two rows;
        // good_sort_4 brings back the first order, and the good_sort_cb1 checkbox filters the list
        // down to one row.
        sort.findViewById(R.id.good_sort_3).performClick();
        sort.findViewById(R.id.good_sortcm_new_btn).performClick();
        assertEquals("价格最低", text(f, R.id.sortbtnText));
        assertTrue(waitFor(() -> showing(f, "如家钟点房4小时", "如家大床房一晚")));

        f.findViewById(R.id.sortbtn).performClick();
        sort.findViewById(R.id.good_sort_4).performClick();
        sort.findViewById(R.id.good_sortcm_new_btn).performClick();
        assertTrue(waitFor(() -> showing(f, "如家大床房一晚", "如家钟点房4小时")));

        f.findViewById(R.id.sortbtn).performClick();
        sort.findViewById(R.id.good_sort_cb1).performClick();
        sort.findViewById(R.id.good_sortcm_new_btn).performClick();
        assertTrue(waitFor(() -> showing(f, "如家钟点房4小时")));

        // Going back to child 0 resets the sort label to its default and shows all three rows, so
        // a category change drops the sort and the filter chosen before it.
        f.findViewById(R.id.foodCate).performClick();
        cates.performItemClick(null, 0, 0);
        assertEquals("排序筛选", text(f, R.id.sortbtnText));
        assertTrue(waitFor(() -> showing(f, "如家大床房一晚", "锦江商务双床房", "如家钟点房4小时")));
    }

    @Test
    public void theListRefreshesLoadsMoreAndOpensDetailAndSearch() {
        // Eight copies of cargo 3041 with new ids and titles are appended to the store's cargos
        // list so that shop 4120 has enough rows to page; each copy is a new LinkedHashMap, so the
        // top-level map of 3041 itself is not changed.
        List<Map<String, Object>> cargos = server.store().list("cargos");
        List<Map<String, Object>> added = new ArrayList<Map<String, Object>>();
        for (int i = 1; i <= 8; i++) {
            Map<String, Object> c = new LinkedHashMap<String, Object>(server.store().cargo("3041"));
            c.put("cargo_id", "98" + i);
            c.put("cargo_wap_title", "洗车券" + i);
            added.add(c);
        }
        // The list is changed while holding the store's monitor, here and again in finally.
        synchronized (server.store()) {
            cargos.addAll(added);
        }
        try {
            food f = openFood(4120);
            XListView list = f.findViewById(R.id.food_all_pullList);
            // The first page holds 10 of the 11 rows (3 + 8) the shop now has; the last item of
            // the full adapter is the load-more footer, and clicking it fetches the 11th.
            assertEquals(10, rows(f).getCount());
            View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
            footer.performClick();
            assertTrue(waitFor(() -> rows(f).getCount() == 11));

            // A pull-down refresh reloads from the first page and drops back to 10 rows.
            drag(list, 50, 450);
            assertTrue(waitFor(() -> rows(f).getCount() == 10));

            // Positions given to performItemClick include the list's header view, so 2 is the
            // second data row; here it opens detail for cargo 3041 with FLAG_ACTIVITY_CLEAR_TOP
            // set.
            list.performItemClick(null, 2, 2);
            Intent open = shadowOf(f).getNextStartedActivity();
            assertEquals(detail.class.getName(), open.getComponent().getClassName());
            assertEquals("3041", open.getStringExtra("detail_id"));
            assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

            f.findViewById(R.id.s_gotoso_LinearLayout).performClick();
            assertEquals(so.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
        } finally {
            synchronized (server.store()) {
                // Removing the equal maps undoes the append even when an assertion has failed,
                // leaving cargos as the other tests expect.
                cargos.removeAll(added);
            }
        }
    }

    @Test
    public void aFoodCategoryTapReturnsItToFood() {
        food f = openFood(3792);
        // food is started for a result so that the answer from foodCates can be handed back; the
        // captured intent is then used to build foodCates.
        f.startActivityForResult(new Intent(f, foodCates.class), 1);
        Intent toCates = shadowOf(f).getNextStartedActivity();
        foodCates c = Robolectric.buildActivity(foodCates.class, toCates).setup().get();
        assertEquals("美食分类", text(c, R.id.food_head_title));
        GridView grid = c.findViewById(R.id.food_cates_gw);
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 4));
        // Tapping grid item 2 finishes foodCates with RESULT_CODE; passing that code and intent to
        // food through receiveResult makes food take 西餐 as its category and reload one row.
        grid.performItemClick(null, 2, 2);
        assertTrue(c.isFinishing());
        assertEquals(foodCates.RESULT_CODE, shadowOf(c).getResultCode());
        shadowOf(f).receiveResult(toCates, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("西餐", text(f, R.id.foodCateText));
        assertTrue(waitFor(() -> showing(f, "蓝橡树牛排单人餐")));
    }

    @Test
    public void merchantDetailShowsItsPageSharesAndOpensMapAndProducts() throws Exception {
        // The extras carry the merchant id, which getOmDetailId echoes, the shop id and an empty
        // shareIMG.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), sellersDetail.class)
                .putExtra("om_detail_id", "201").putExtra("shop_id", "3792").putExtra("shareIMG", "");
        sellersDetail s = Robolectric.buildActivity(sellersDetail.class, i).setup().get();
        assertEquals("餐厅详情", text(s, R.id.om_bigtitle));
        assertEquals("file:///android_asset/sellers_detail.html",
                shadowOf((WebView) s.findViewById(R.id.sellers_detailWv)).getLastLoadedUrl());
        // Opening the asset shows that sellers_detail.html exists, because an exception here would
        // fail the test.
        s.getAssets().open("sellers_detail.html").close();
        assertEquals("201", s.getOmDetailId());

        // initshareData is called directly with a name, a link, an empty image and an address; the
        // share click listener is polled for, but the poll's result is not asserted.
        s.initshareData("蜀香火锅(徐汇店)", "http://mall.example/shop.php?omid=201", "", "徐汇区天钥桥路100号");
        waitFor(() -> s.findViewById(R.id.shareTv).hasOnClickListeners());
        s.findViewById(R.id.shareTv).performClick();
        latestPopup().getContentView().findViewById(R.id.invite_dx_layout).performClick();
        Intent sms = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS body is built from the values given to initshareData: the name in 【】, then the
        // address, a fixed label and the link.
        assertEquals("【蜀香火锅(徐汇店)】徐汇区天钥桥路100号店铺详情：http://mall.example/shop.php?omid=201", sms.getStringExtra("sms_body"));
        s.findViewById(R.id.shareTv).performClick();
        latestPopup().getContentView().findViewById(R.id.invite_wb_layout).performClick();
        Intent wb = shadowOf(s).getNextStartedActivity();
        assertEquals(WBShare.class.getName(), wb.getComponent().getClassName());
        assertEquals("http://mall.example/shop.php?omid=201", wb.getStringExtra("wbshareUrl"));
        s.findViewById(R.id.shareTv).performClick();
        // The WeChat entry only has to close the popup; no started activity is checked for it.
        latestPopup().getContentView().findViewById(R.id.invite_wx_layout).performClick();
        assertFalse(latestPopup().isShowing());

        // showMap sends its coordinates on as extras to OmMapActivity, and showDetail opens detail
        // with the given cargo id.
        s.showMap("39.8980", "116.3906", "蜀香火锅(徐汇店)", "徐汇区天钥桥路100号");
        Intent map = shadowOf(s).getNextStartedActivity();
        assertEquals(OmMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("39.8980", map.getStringExtra("om_lat"));
        s.showDetail("3001", "http://img.shop.example/img/f1.jpg");
        assertEquals("3001", shadowOf(s).getNextStartedActivity().getStringExtra("detail_id"));
    }

    private static OmMapActivity openMap(String lat, String lng) {
        // Coordinates go in as strings under the om_ extras, together with the name and the
        // address.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OmMapActivity.class).putExtra("om_lat", lat)
                .putExtra("om_lng", lng).putExtra("om_viewname", "蜀香火锅(徐汇店)").putExtra("om_address", "徐汇区天钥桥路100号");
        return Robolectric.buildActivity(OmMapActivity.class, i).setup().get();
    }

    @Test
    public void theMapCentresOnTheMerchantOrTheFixedPointWithItsWindow() {
        OmMapActivity in = openMap("39.8980", "116.3906");
        LatLng at = ((MapView) in.findViewById(R.id.bmapView)).getMap().getMapStatus().target;
        // The centre is compared within 1e-4 because the strings are parsed into doubles.
        assertEquals(39.898, at.latitude, 1e-4);
        assertEquals(116.3906, at.longitude, 1e-4);
        assertEquals("蜀香火锅(徐汇店)", text(in, R.id.ommaptitle));
        assertEquals("徐汇区天钥桥路100号", text(in, R.id.ommapaddressdes));
        in.findViewById(R.id.ommapback).performClick();
        assertTrue(in.isFinishing());

        // For "0","0" the map centres on a fixed point instead, checked within 1e-6, while the
        // title still comes from the extras.
        OmMapActivity out = openMap("0", "0");
        at = ((MapView) out.findViewById(R.id.bmapView)).getMap().getMapStatus().target;
        assertEquals(21.45445, at.latitude, 1e-6);
        assertEquals(109.144451, at.longitude, 1e-6);
        assertEquals("蜀香火锅(徐汇店)", text(out, R.id.ommaptitle));
    }
}
