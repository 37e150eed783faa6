package com.melvorio.app.ui;

import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.melvorio.R;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.stub.ShopServer;
import com.melvorio.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 7: buying, the order list, order detail, refunds, pay success and the pay results. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    private static ShopServer server;

    @BeforeClass
    public static void startServer() {
        server = ShopServer.startForTests();
    }

    @Before
    public void loggedIn() {
        MelvorioApplication.login = true;
        MelvorioApplication.noAccountRegister = false;
        MelvorioApplication.loginUid = "10001";
        MelvorioApplication.safe_code = (String) server.store().memberByUid("10001").get("safe_code");
        MelvorioApplication.setIsloadlogininfo(true);
        MelvorioApplication.setCargoattrchecked("");
    }

    @After
    public void payStandInsAnswerUnpaid() {
        PayTask.setAnswerPaid(false);
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Intent intent(Class<?> c, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra(key, value);
    }

    /** The next Activity a starts, waiting for its background work. */
    private static Intent next(Activity a) {
        Intent[] got = new Intent[1];
        assertTrue(waitFor(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null));
        return got[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** detail → buy → orderPayinfo → submit → pay stand-in → WXPayEntryActivity → the screen it opens. */
    private static Activity buy(String cargoId) {
        detail d = open(detail.class, intent(detail.class, "detail_id", cargoId).putExtra("shareIMG", ""));
        View buy = d.findViewById(R.id.cargobuy_weixiajia);
        assertTrue(waitFor(() -> buy.getVisibility() == View.VISIBLE));
        d.findViewById(R.id.cargobuy).performClick();
        Intent toPay = next(d);
        assertEquals(orderPayinfo.class.getName(), toPay.getComponent().getClassName());
        orderPayinfo pay = open(orderPayinfo.class, toPay);
        View sure = pay.findViewById(R.id.orderpay_sure);
        assertTrue(waitFor(sure::isEnabled));
        sure.performClick();
        Intent result = next(pay);
        assertEquals(WXPayEntryActivity.class.getName(), result.getComponent().getClassName());
        WXPayEntryActivity wx = open(WXPayEntryActivity.class, result);
        Intent shown = next(wx);
        return open((Class<? extends Activity>) classOf(shown), shown);
    }

    private static Class<?> classOf(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void buyingEndsUnpaidUnlessThePayStandInAnswersPaid() {
        Activity unpaid = buy("3002");
        assertTrue(unpaid instanceof orderDetail);
        View block = unpaid.findViewById(R.id.order_detail_nopaydes);
        assertTrue(waitFor(() -> block.getVisibility() == View.VISIBLE));
        System.out.println(text(unpaid, R.id.order_detail_privilege));

        PayTask.setAnswerPaid(true);
        Activity paid = buy("3002");
        assertTrue(paid instanceof orderPaysuccess);
        assertTrue(waitFor(() -> text(paid, R.id.opspwnum).length() > 0));
        System.out.println(text(paid, R.id.opspwnum) + " " + text(paid, R.id.opstitle) + " " + text(paid, R.id.opsjg));
    }
}
