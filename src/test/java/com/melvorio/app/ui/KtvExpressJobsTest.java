package com.melvorio.app.ui;

import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 9, KTV and express: the KTV list and a KTV's detail, the express companies and a company's detail. */
@RunWith(RobolectricTestRunner.class)
public class KtvExpressJobsTest {
    @BeforeClass
    public static void startServer() {
        ShopServer.startForTests();
    }

    private static <T extends Activity> T open(Class<T> c, String key, String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        if (key != null) i.putExtra(key, id);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void opened(Activity from, Class<?> c, String key, String value) {
        Intent i = next(from);
        assertEquals(c.getName(), i.getComponent().getClassName());
        assertEquals(value, i.getStringExtra(key));
    }

    private static int rows(ListView l) {
        return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Runs the action and waits until the list's adapter reports new rows. */
    private static void loadOnce(ListView l, Runnable action) {
        int[] n = {-1};
        l.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                n[0] = rows(l);
            }
        });
        action.run();
        assertTrue(waitFor(() -> n[0] >= 0));
    }

    @Test
    public void ktvListPagesFiltersAndOpensVenuesAndDeals() {
        MelvorioApplication.goods_shop_id = 4121;
        KtvList a = open(KtvList.class, null, null);
        ListView l = a.findViewById(R.id.ktv_lstv);
        assertTrue(waitFor(() -> rows(l) == 10 && l.getChildCount() > 1));
        ViewGroup cats = a.findViewById(R.id.ktv_top_tuangou_container);
        assertEquals(3, cats.getChildCount());
        assertEquals("全部", text(cats.getChildAt(0), R.id.ktv_bulk_top_item_name));
        assertEquals(Color.parseColor("#e63e3a"), ((TextView) cats.getChildAt(0).findViewById(R.id.ktv_bulk_top_item_name)).getCurrentTextColor());

        View row = l.getChildAt(1 - l.getFirstVisiblePosition());
        assertEquals("好乐迪KTV(徐家汇店)", text(row, R.id.ktv_all_name));
        assertEquals(View.VISIBLE, shown(row, R.id.ktv_all_tuan_logo));
        ViewGroup deals = row.findViewById(R.id.ktv_seesin_wapper);
        assertEquals(2, deals.getChildCount());
        assertEquals("68", text(deals.getChildAt(0), R.id.ktv_session_pay));
        assertEquals("￥188", text(deals.getChildAt(0), R.id.ktv_session_pay_old));
        assertEquals("已售523", text(deals.getChildAt(0), R.id.ktv_session_num));
        assertEquals("查看其他1个优惠", text(row, R.id.ktv_seesin_text));
        row.findViewById(R.id.ktv_seesin_btn).performClick();
        assertEquals(3, deals.getChildCount());
        assertEquals(View.GONE, shown(row, R.id.ktv_seesin_btn));
        deals.getChildAt(2).performClick();
        opened(a, detail.class, "detail_id", "3075");
        row.findViewById(R.id.ktv_list_select).performClick();
        opened(a, KTVDetail.class, "om_id", "271");

        HeaderViewListAdapter h = (HeaderViewListAdapter) l.getAdapter();
        loadOnce(l, () -> h.getView(h.getCount() - 1, null, l).performClick());
        assertEquals(11, rows(l));
        loadOnce(l, () -> cats.getChildAt(2).performClick());
        assertEquals(3, rows(l));
        assertEquals(Color.parseColor("#686868"), ((TextView) cats.getChildAt(0).findViewById(R.id.ktv_bulk_top_item_name)).getCurrentTextColor());
        loadOnce(l, () -> a.findViewById(R.id.ktv_all).performClick());
        assertEquals(10, rows(l));
        assertEquals(Color.parseColor("#e63e3a"), ((TextView) cats.getChildAt(0).findViewById(R.id.ktv_bulk_top_item_name)).getCurrentTextColor());
        loadOnce(l, () -> h.getView(h.getCount() - 1, null, l).performClick());
        assertEquals(12, rows(l));
    }

    @Test
    public void ktvDetailShowsDealsIntroAndShares() {
        KTVDetail a = open(KTVDetail.class, "om_id", "271");
        View root = a.getWindow().getDecorView();
        assertTrue(waitFor(() -> "好乐迪KTV(徐家汇店)".equals(text(root, R.id.ktvDetailName))));
        assertEquals("商家详情", text(root, R.id.bigtitle));
        assertEquals("徐汇区肇嘉浜路1000号", text(root, R.id.ktvDetailAddress));
        assertEquals(View.VISIBLE, shown(root, R.id.ktvDetailTuanLogo));
        ViewGroup deals = root.findViewById(R.id.ktvDetailCargoList);
        assertEquals(2, deals.getChildCount());
        assertEquals("查看其他1个优惠", text(root, R.id.ktvDetailCargoMoreText));
        View d1 = deals.getChildAt(1);
        assertEquals("好乐迪中包夜场", text(d1, R.id.ktvDetailItemName));
        assertEquals("198", text(d1, R.id.ktvDetailItemPrice));
        assertEquals(View.GONE, shown(d1, R.id.ktvDetailItemNoAppoint));
        root.findViewById(R.id.ktvDetailCargoMore).performClick();
        assertEquals(3, deals.getChildCount());
        View d2 = deals.getChildAt(2);
        assertEquals(View.VISIBLE, shown(d2, R.id.ktvDetailItemNoAppoint));
        assertEquals(View.VISIBLE, shown(d2, R.id.ktvDetailItemNoTimelimit));
        assertEquals("", text(d2, R.id.ktvDetailItemSales));
        d2.performClick();
        opened(a, detail.class, "detail_id", "3075");

        TextView intro = root.findViewById(R.id.ktvDetailIntro);
        assertEquals(4, intro.getMaxLines());
        root.findViewById(R.id.ktvDetailIntroMore).performClick();
        assertEquals(Integer.MAX_VALUE, intro.getMaxLines());

        root.findViewById(R.id.ktvDetailPhone).performClick();
        assertEquals("tel:021-64470071", next(a).getDataString());
        root.findViewById(R.id.ktvDetailAddress).performClick();
        Intent map = next(a);
        assertEquals(PositionActivity.class.getName(), map.getComponent().getClassName());
        Position p = ((ArrayList<Position>) map.getSerializableExtra("positionList")).get(0);
        assertEquals("好乐迪KTV(徐家汇店)", p.getName());
        assertEquals(Double.parseDouble((String) ShopServer.startForTests().store().merchant("271").get("om_lat")), p.getLat(), 1e-9);

        root.findViewById(R.id.shareTv).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(View.VISIBLE, shown(root, R.id.Coverlayer));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.invite_dx_layout).performClick();
        Intent sms = next(a);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("【好乐迪KTV(徐家汇店)】徐汇区肇嘉浜路1000号，电话：021-64470071商品地址：http://shop.example/shop.php?do=merchant&omid=271",
                sms.getStringExtra("sms_body"));
        assertEquals(View.GONE, shown(root, R.id.Coverlayer));
    }

    @Test
    public void expressCompaniesAndACompanysOutlets() {
        expressList a = open(expressList.class, null, null);
        GridView g = a.findViewById(R.id.express_lstv);
        assertTrue(waitFor(() -> g.getAdapter().getCount() == 4 && g.getChildCount() == 4));
        assertEquals("快递", text(a.getWindow().getDecorView(), R.id.food_head_title));
        assertEquals("同城次日达，全国时效件", text(g.getChildAt(0), R.id.express_dri));
        assertEquals("圆通速递", text(g.getChildAt(1), R.id.express_name));
        assertEquals("全国(偏远地区除外)", text(g.getChildAt(1), R.id.express_dri));
        g.performItemClick(g.getChildAt(2), 2, 0);
        opened(a, ExpressDetail.class, "id", "3");

        ExpressDetail d = open(ExpressDetail.class, "id", "1");
        View root = d.getWindow().getDecorView();
        assertTrue(waitFor(() -> "顺丰速运".equals(text(root, R.id.e_headname))));
        assertEquals("营业时间：08:00-20:00", text(root, R.id.e_business_hour));
        ListView outlets = root.findViewById(R.id.e_outlet_listview);
        assertTrue(waitFor(() -> outlets.getChildCount() > 1));
        outlets.setSelection(2);
        assertTrue(waitFor(() -> outlets.getFirstVisiblePosition() <= 2 && outlets.getLastVisiblePosition() >= 2));
        View second = outlets.getChildAt(2 - outlets.getFirstVisiblePosition());
        assertEquals("静安区江宁路300号", text(second, R.id.outlet_item_address));
        second.findViewById(R.id.outlet_item_phone_button).performClick();
        assertEquals("tel:021-95338", next(d).getDataString());
        second.findViewById(R.id.outlet_item_address_button).performClick();
        Intent map = next(d);
        assertEquals(1, map.getIntExtra("currentIndex", -1));
        ArrayList<Position> all = (ArrayList<Position>) map.getSerializableExtra("positionList");
        assertEquals(2, all.size());
        Map<String, Object> jingan = ((List<Map<String, Object>>) ShopServer.startForTests().store().find("express", "e_id", "1").get("outlets")).get(1);
        assertEquals(Double.parseDouble((String) jingan.get("latitude")), all.get(1).getLat(), 1e-9);
        TableLayout charges = root.findViewById(R.id.e_detail_charges_table);
        assertEquals(2, charges.getChildCount());
        assertEquals(3, ((TableRow) charges.getChildAt(1)).getChildCount());
        assertEquals("4元/kg", ((TextView) ((TableRow) charges.getChildAt(1)).getChildAt(2)).getText().toString());

        View recycled = outlets.getAdapter().getView(1, second, outlets);
        assertEquals("徐汇区漕溪路200号", text(recycled, R.id.outlet_item_address));

        ExpressDetail one = open(ExpressDetail.class, "id", "2");
        View r1 = one.getWindow().getDecorView();
        assertTrue(waitFor(() -> r1.findViewById(R.id.outlet_item_address_single) != null));
        assertEquals("浦东新区浦电路100号", text(r1, R.id.outlet_item_address_single));
        TableRow note = (TableRow) ((TableLayout) r1.findViewById(R.id.e_detail_charges_table)).getChildAt(0);
        assertEquals(1, note.getChildCount());
        assertEquals(3, ((TableRow.LayoutParams) note.getChildAt(0).getLayoutParams()).span);
    }
}
