/*
 * Drives the KTV and express screens under Robolectric against the stub shop server and checks
 * each screen against the same records it reads from the server's store. Each test opens an
 * activity with an intent, waits for its asynchronous load, then compares the shown views with
 * expected values computed from store data through the v, price, venues, deals and label helpers.
 * Taps are simulated with performClick, and started activities are read back from the shadow
 * queue. The KTV tests set the application's static shop id and client position before opening the
 * list, because the counts they expect filter on shop 4121.
 */
package com.melvorio.app.ui;

import static com.melvorio.TestSupport.later;
import static com.melvorio.TestSupport.opened;
import static com.melvorio.TestSupport.shown;
import static com.melvorio.TestSupport.text;
import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.amap.PositionActivity;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.mode.Position;
import com.melvorio.app.ui.express.ExpressDetail;
import com.melvorio.app.ui.express.expressList;
import com.melvorio.app.ui.ktv.KTVDetail;
import com.melvorio.app.ui.ktv.KtvList;
import com.melvorio.stub.ShopServer;
import com.melvorio.stub.Store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** KTV and express: the KTV list and a KTV's detail, the express companies and a company's detail. */
@RunWith(RobolectricTestRunner.class)
public class KtvExpressJobsTest {
    @BeforeClass
    public static void startServer() {
        ShopServer.startForTests();
    }

    /**
     * Builds the activity through setup(), so it is already created, started and resumed when
     * returned; a null key leaves the intent without extras.
     */
    private static <T extends Activity> T open(Class<T> c, String key, String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        if (key != null) i.putExtra(key, id);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * The shadow hands back the oldest activity start not yet read and removes it, so two calls in
     * a row return two successive intents.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Counts only the wrapped adapter's rows, so header and footer views are never part of the
     * totals compared with store counts.
     */
    private static int rows(ListView l) {
        return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Runs the action and waits until the list's adapter reports new rows. */
    private static void loadOnce(ListView l, Runnable action) {
        // A one-element array lets the listener write the count; -1 means no change has been seen
        // yet, and each call makes a fresh array so an observer left from an earlier call cannot
        // satisfy this wait.
        int[] n = {-1};
        // The observer is registered before the action runs, so a change that fires quickly is
        // still caught.
        l.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                n[0] = rows(l);
            }
        });
        action.run();
        assertTrue(waitFor(() -> n[0] >= 0));
    }

    /** Waits until the background work queued so far has ended, then lets the main looper run what it posted. */
    private static void drain(boolean idle) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countDown runs only after every task
        // queued before it, including a screen load started on that executor; the assert fails the
        // test if that takes more than ten seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // With idle false only the background side is awaited; the caller then changes the stubbed
        // reply before the result is handled on the main thread.
        if (idle) later(600);
    }

    private static Store store() {
        return ShopServer.startForTests().store();
    }

    private static String v(Map<String, Object> m, String k) {
        return String.valueOf(m.get(k));
    }

    /** A price as the screens show it: "68.00" gives "68". */
    private static String price(Map<String, Object> m, String k) {
        // stripTrailingZeros alone would turn "70.00" into 7E+1; toPlainString gives "70" again.
        return new BigDecimal(v(m, k)).stripTrailingZeros().toPlainString();
    }

    /** KTVs of the shop in the store, of one category (null: all), only group-buy ones when tuan. */
    private static int venues(String cate, boolean tuan) {
        int n = 0;
        for (Map<String, Object> m : store().list("merchants"))
            if (v(m, "shop_id").equals("4121") && (cate == null || v(m, "cate_id").equals(cate)) && (!tuan || v(m, "isteambuy").equals("1"))) n++;
        return n;
    }

    private static List<Map<String, Object>> deals(String omId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : store().list("cargos")) if (v(c, "om_id").equals(omId)) l.add(c);
        return l;
    }

    /**
     * A flag of "0" means the label is shown and any other value hides it.
     */
    private static int label(Map<String, Object> deal, String k) {
        return v(deal, k).equals("0") ? View.VISIBLE : View.GONE;
    }

    @Test
    public void ktvListPagesFiltersAndOpensVenuesAndDeals() {
        Map<String, Object> ktv = store().merchant("271");
        List<Map<String, Object>> offers = deals("271");
        MelvorioApplication.goods_shop_id = 4121;
        // The client position is set to the venue's own coordinates, so its row is expected to
        // show a zero distance.
        MelvorioApplication.my_client_lat = v(ktv, "om_lat");
        MelvorioApplication.my_client_lng = v(ktv, "om_lng");
        KtvList a = open(KtvList.class, null, null);
        ListView l = a.findViewById(R.id.ktv_lstv);
        int tuan = venues(null, true), all = venues(null, false);
        // The first page holds at most ten rows, and only group-buy venues appear at first; at
        // least two children must exist before row 1 can be read.
        assertTrue(waitFor(() -> rows(l) == Math.min(tuan, 10) && l.getChildCount() > 1));
        ViewGroup cats = a.findViewById(R.id.ktv_top_tuangou_container);
        List<Map<String, Object>> cates = (List<Map<String, Object>>) store().find("shops", "shop_id", "4121").get("categorys");
        // One tab more than there are categories, because child 0 is the extra all-categories tab
        // shown first in its first color.
        assertEquals(cates.size() + 1, cats.getChildCount());
        assertEquals("全部", text(cats.getChildAt(0), R.id.ktv_bulk_top_item_name));
        assertEquals(Color.parseColor("#e63e3a"), ((TextView) cats.getChildAt(0).findViewById(R.id.ktv_bulk_top_item_name)).getCurrentTextColor());

        // ListView children cover only the visible range, so adapter position 1 becomes a child
        // index by subtracting the first visible position.
        View row = l.getChildAt(1 - l.getFirstVisiblePosition());
        assertEquals(v(ktv, "om_viewname"), text(row, R.id.ktv_all_name));
        assertEquals("0米", text(row, R.id.ktv_all_distance));
        assertEquals(View.VISIBLE, shown(row, R.id.ktv_all_tuan_logo));
        ViewGroup deals = row.findViewById(R.id.ktv_seesin_wapper);
        // Only two deals are shown at first; the more text counts the rest, and clicking the
        // button adds every offer and hides the button.
        assertEquals(2, deals.getChildCount());
        assertEquals(price(offers.get(0), "cargo_privilege"), text(deals.getChildAt(0), R.id.ktv_session_pay));
        assertEquals("￥" + price(offers.get(0), "cargo_price"), text(deals.getChildAt(0), R.id.ktv_session_pay_old));
        assertEquals("已售" + v(offers.get(0), "cargo_paid_num"), text(deals.getChildAt(0), R.id.ktv_session_num));
        assertEquals("查看其他" + (offers.size() - 2) + "个优惠", text(row, R.id.ktv_seesin_text));
        row.findViewById(R.id.ktv_seesin_btn).performClick();
        assertEquals(offers.size(), deals.getChildCount());
        assertEquals(View.GONE, shown(row, R.id.ktv_seesin_btn));
        deals.getChildAt(2).performClick();
        opened(a, detail.class, "detail_id", v(offers.get(2), "cargo_id"));
        row.findViewById(R.id.ktv_list_select).performClick();
        opened(a, KTVDetail.class, "om_id", "271");

        HeaderViewListAdapter h = (HeaderViewListAdapter) l.getAdapter();
        // The last position of the wrapping adapter lies past the data rows; clicking it loads the
        // next page, so rows grow to at most 20.
        loadOnce(l, () -> h.getView(h.getCount() - 1, null, l).performClick());
        assertEquals(Math.min(tuan, 20), rows(l));
        // Child 2 is category index 1 because child 0 is the all tab; picking it resets paging to
        // one page and changes the all tab's text color.
        loadOnce(l, () -> cats.getChildAt(2).performClick());
        assertEquals(Math.min(venues(v(cates.get(1), "id"), true), 10), rows(l));
        assertEquals(Color.parseColor("#686868"), ((TextView) cats.getChildAt(0).findViewById(R.id.ktv_bulk_top_item_name)).getCurrentTextColor());
        // The all view drops the group-buy filter, so counts now use every venue of the shop, and
        // the all tab returns to its first color.
        loadOnce(l, () -> a.findViewById(R.id.ktv_all).performClick());
        assertEquals(Math.min(all, 10), rows(l));
        assertEquals(Color.parseColor("#e63e3a"), ((TextView) cats.getChildAt(0).findViewById(R.id.ktv_bulk_top_item_name)).getCurrentTextColor());
        loadOnce(l, () -> h.getView(h.getCount() - 1, null, l).performClick());
        assertEquals(Math.min(all, 20), rows(l));
    }

    @Test
    public void ktvListKeepsItsRowsAndPageWhenALoadFails() throws Exception {
        MelvorioApplication.goods_shop_id = 4121;
        KtvList a = open(KtvList.class, null, null);
        ListView l = a.findViewById(R.id.ktv_lstv);
        int tuan = venues(null, true);
        assertTrue(waitFor(() -> rows(l) == Math.min(tuan, 10)));
        HeaderViewListAdapter h = (HeaderViewListAdapter) l.getAdapter();
        View all = ((ViewGroup) a.findViewById(R.id.ktv_top_tuangou_container)).getChildAt(0);
        try {
            // The stubbed reply for the list path is replaced with a body that is not valid data,
            // so the reload fails and the first page must stay.
            store().replies.put("/ktv/list", "oops");
            all.performClick();
            drain(true);
            assertEquals(Math.min(tuan, 10), rows(l));

            store().replies.remove("/ktv/list");
            // Loads page two with normal replies; drain(false) waits only for the fetch, so the
            // empty reply set next applies to the following tab click.
            h.getView(h.getCount() - 1, null, l).performClick();
            drain(false);
            store().replies.put("/ktv/list", "");
            all.performClick();
            drain(true);
            // The failed reload with an empty reply leaves both pages in place, 20 rows at most.
            assertEquals(Math.min(tuan, 20), rows(l));

            store().replies.remove("/ktv/list");
            // A good reload brings the list back to one page before the next-page failure is
            // tried.
            loadOnce(l, () -> all.performClick());
            store().replies.put("/ktv/list", "");
            h.getView(h.getCount() - 1, null, l).performClick();
            drain(true);
            store().replies.remove("/ktv/list");
            loadOnce(l, () -> h.getView(h.getCount() - 1, null, l).performClick());
            // A failed next-page load followed by a good one ends with exactly two pages of rows.
            assertEquals(Math.min(tuan, 20), rows(l));
        } finally {
            // The override is removed even when an assert fails, so later tests reading the same
            // store get normal list replies.
            store().replies.remove("/ktv/list");
        }
    }

    @Test
    public void ktvDetailShowsDealsIntroAndShares() {
        Map<String, Object> ktv = store().merchant("271");
        List<Map<String, Object>> offers = deals("271");
        String name = v(ktv, "om_viewname"), phone = v(ktv, "om_phone");
        KTVDetail a = open(KTVDetail.class, "om_id", "271");
        View root = a.getWindow().getDecorView();
        // The name appearing marks the end of the detail load; the other fields are read only
        // after it.
        assertTrue(waitFor(() -> name.equals(text(root, R.id.ktvDetailName))));
        assertEquals("商家详情", text(root, R.id.bigtitle));
        assertEquals(v(ktv, "om_address"), text(root, R.id.ktvDetailAddress));
        assertEquals(View.VISIBLE, shown(root, R.id.ktvDetailTuanLogo));
        ViewGroup deals = root.findViewById(R.id.ktvDetailCargoList);
        assertEquals(2, deals.getChildCount());
        assertEquals("查看其他" + (offers.size() - 2) + "个优惠", text(root, R.id.ktvDetailCargoMoreText));
        View d1 = deals.getChildAt(1);
        assertEquals(v(offers.get(1), "cargo_wap_title"), text(d1, R.id.ktvDetailItemName));
        assertEquals(price(offers.get(1), "cargo_privilege"), text(d1, R.id.ktvDetailItemPrice));
        // label(offers.get(1), "cargo_oc_ifreserve") returns VISIBLE for a "0" flag, which is what
        // the no-appointment tag is compared with.
        assertEquals(label(offers.get(1), "cargo_oc_ifreserve"), shown(d1, R.id.ktvDetailItemNoAppoint));
        root.findViewById(R.id.ktvDetailCargoMore).performClick();
        assertEquals(offers.size(), deals.getChildCount());
        View d2 = deals.getChildAt(2);
        assertEquals(label(offers.get(2), "cargo_oc_ifreserve"), shown(d2, R.id.ktvDetailItemNoAppoint));
        assertEquals(label(offers.get(2), "cargo_oc_iftimelimit"), shown(d2, R.id.ktvDetailItemNoTimelimit));
        int sold = Integer.parseInt(v(offers.get(2), "cargo_paid_num"));
        // A sold count of zero leaves the sales text empty instead of showing the prefix with 0.
        assertEquals(sold > 0 ? "已售" + sold : "", text(d2, R.id.ktvDetailItemSales));
        d2.performClick();
        opened(a, detail.class, "detail_id", v(offers.get(2), "cargo_id"));

        TextView intro = root.findViewById(R.id.ktvDetailIntro);
        // The intro starts clipped to four lines and is unlimited after the more button.
        assertEquals(4, intro.getMaxLines());
        root.findViewById(R.id.ktvDetailIntroMore).performClick();
        assertEquals(Integer.MAX_VALUE, intro.getMaxLines());

        root.findViewById(R.id.ktvDetailPhone).performClick();
        assertEquals("tel:" + phone, next(a).getDataString());
        root.findViewById(R.id.ktvDetailAddress).performClick();
        Intent map = next(a);
        assertEquals(PositionActivity.class.getName(), map.getComponent().getClassName());
        // The map screen receives a list of positions; the first carries the venue's name and
        // coordinates, compared within 1e-9.
        Position p = ((ArrayList<Position>) map.getSerializableExtra("positionList")).get(0);
        assertEquals(name, p.getName());
        assertEquals(Double.parseDouble(v(ktv, "om_lat")), p.getLat(), 1e-9);
        assertEquals(Double.parseDouble(v(ktv, "om_lng")), p.getLng(), 1e-9);

        root.findViewById(R.id.shareTv).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // The cover layer is shown while the share popup is open and is hidden again once the SMS
        // option is picked.
        assertEquals(View.VISIBLE, shown(root, R.id.Coverlayer));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.invite_dx_layout).performClick();
        Intent sms = next(a);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS body joins name, address, phone and the merchant link for om id 271 in this
        // exact order.
        assertEquals("【" + name + "】" + v(ktv, "om_address") + "，电话：" + phone + "商品地址：http://shop.example/shop.php?do=merchant&omid=271",
                sms.getStringExtra("sms_body"));
        assertEquals(View.GONE, shown(root, R.id.Coverlayer));
    }

    @Test
    public void expressCompaniesAndACompanysOutlets() {
        List<Map<String, Object>> cos = store().list("express");
        expressList a = open(expressList.class, null, null);
        GridView g = a.findViewById(R.id.express_lstv);
        // The grid is padded to an even number of cells, two per row: five companies give (5 + 1)
        // / 2 * 2 = 6 cells.
        int cells = (cos.size() + 1) / 2 * 2;
        assertTrue(waitFor(() -> g.getAdapter().getCount() == cells && g.getChildCount() >= 3));
        assertEquals("快递", text(a.getWindow().getDecorView(), R.id.food_head_title));
        for (int i = 0; i < 2; i++) {
            Map<String, Object> e = cos.get(i);
            assertEquals(v(e, "name"), text(g.getChildAt(i), R.id.express_name));
            // A company with more than one outlet shows its intro; otherwise the short scope
            // description is expected.
            assertEquals(v(e, ((List<?>) e.get("outlets")).size() > 1 ? "intro" : "scope_desc_short"), text(g.getChildAt(i), R.id.express_dri));
        }
        // Clicking grid position 2 opens the detail for the third company's e_id.
        g.performItemClick(g.getChildAt(2), 2, 0);
        opened(a, ExpressDetail.class, "id", v(cos.get(2), "e_id"));

        Map<String, Object> co = store().find("express", "e_id", "1");
        List<Map<String, Object>> spots = (List<Map<String, Object>>) co.get("outlets");
        List<Map<String, Object>> fees = (List<Map<String, Object>>) co.get("charges");
        ExpressDetail d = open(ExpressDetail.class, "id", "1");
        View root = d.getWindow().getDecorView();
        assertTrue(waitFor(() -> v(co, "name").equals(text(root, R.id.e_headname))));
        assertEquals("营业时间：" + v(co, "business_hours"), text(root, R.id.e_business_hour));
        ListView outlets = root.findViewById(R.id.e_outlet_listview);
        assertTrue(waitFor(() -> outlets.getChildCount() > 1));
        outlets.setSelection(2);
        // setSelection only scrolls, so the wait makes sure position 2 is laid out before its
        // child is read.
        assertTrue(waitFor(() -> outlets.getFirstVisiblePosition() <= 2 && outlets.getLastVisiblePosition() >= 2));
        View second = outlets.getChildAt(2 - outlets.getFirstVisiblePosition());
        // List positions run one ahead of outlet indexes: position 2 shows outlet 1, and the map
        // intent's currentIndex is also 1.
        assertEquals(v(spots.get(1), "address"), text(second, R.id.outlet_item_address));
        second.findViewById(R.id.outlet_item_phone_button).performClick();
        assertEquals("tel:" + v(spots.get(1), "phone"), next(d).getDataString());
        second.findViewById(R.id.outlet_item_address_button).performClick();
        Intent map = next(d);
        assertEquals(1, map.getIntExtra("currentIndex", -1));
        ArrayList<Position> all = (ArrayList<Position>) map.getSerializableExtra("positionList");
        // Every outlet is passed to the map, not only the tapped one, so the map can place the
        // current index among them.
        assertEquals(spots.size(), all.size());
        assertEquals(Double.parseDouble(v(spots.get(1), "latitude")), all.get(1).getLat(), 1e-9);
        TableLayout charges = root.findViewById(R.id.e_detail_charges_table);
        // The charges table has one row per fee, and the last row's third cell holds the exceed
        // value.
        assertEquals(fees.size(), charges.getChildCount());
        TableRow last = (TableRow) charges.getChildAt(fees.size() - 1);
        assertEquals(3, last.getChildCount());
        assertEquals(v(fees.get(fees.size() - 1), "exceed"), ((TextView) last.getChildAt(2)).getText().toString());

        // Passing the position 2 view back as convertView for position 1 checks that a reused view
        // is filled with outlet 0's address instead of keeping the old one.
        View recycled = outlets.getAdapter().getView(1, second, outlets);
        assertEquals(v(spots.get(0), "address"), text(recycled, R.id.outlet_item_address));

        Map<String, Object> co2 = store().find("express", "e_id", "2");
        ExpressDetail one = open(ExpressDetail.class, "id", "2");
        View r1 = one.getWindow().getDecorView();
        // A company with a single outlet uses a separate address view, which appears only once its
        // data has loaded.
        assertTrue(waitFor(() -> r1.findViewById(R.id.outlet_item_address_single) != null));
        assertEquals(v(((List<Map<String, Object>>) co2.get("outlets")).get(0), "address"), text(r1, R.id.outlet_item_address_single));
        TableRow note = (TableRow) ((TableLayout) r1.findViewById(R.id.e_detail_charges_table)).getChildAt(0);
        assertEquals(1, note.getChildCount());
        // Here the first charges row holds one cell spanning all three columns instead of three
        // cells.
        assertEquals(3, ((TableRow.LayoutParams) note.getChildAt(0).getLayoutParams()).span);
    }
}
