/*
 * Exercises main's side jobs against the ShopServer: update and app downloads ending in an
 * installer intent, a fixed location feeding the merchant distance filter, a polled notice turned
 * into a notification, and the browser screen with its JavaScript bridge. It also covers the
 * sendSMS screen, the about page's referral code, exit on a second Back, and a temporary login
 * that outlives a simulated restart. newProcess clears the session statics but keeps files on
 * disk, so a test can call it midway to restart. Store values a test changes are put back in
 * finally blocks.
 */
package com.melvorio.app.ui;

import static com.melvorio.TestSupport.settle;
import static com.melvorio.TestSupport.signInSeededMember;
import static com.melvorio.TestSupport.waitFor;
import static com.melvorio.app.ui.MainJobsTest.next;
import static com.melvorio.app.ui.MainJobsTest.popup;
import static com.melvorio.app.ui.MainJobsTest.startMain;
import static com.melvorio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.baidu.location.LocationClient;
import com.melvorio.R;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.stub.ShopServer;
import com.melvorio.stub.Store;
import com.melvorio.widget.sendSMS;
import com.melvorio.widget.updateDialog;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.Map;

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
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Update, location, status-bar notice from main's polling, the browser, sendSMS, the about page, exit and the session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CoreJobsTest {
    private static ShopServer server;
    /**
     * The Robolectric application, used for system services, shadows and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = ShopServer.startForTests();
    }

    @Before
    public void freshProcess() {
        newProcess();
        // screenindex is reset only here, not in newProcess, so restarts inside a test leave it as
        // it is.
        MelvorioApplication.screenindex = 0;
    }

    /** What a restarted process has: the statics back at their start values; the files stay. */
    private static void newProcess() {
        MelvorioApplication.login = false;
        MelvorioApplication.noAccountRegister = false;
        MelvorioApplication.loginUid = "";
        MelvorioApplication.safe_code = "";
        MelvorioApplication.phone_number = "";
        // With the flag false, the next main start must restore the session from the kept files,
        // which the restart test relies on.
        MelvorioApplication.setIsloadlogininfo(false);
    }

    private static void openMore(main m) {
        ((RadioGroup) m.findViewById(R.id.main_linearlayout_footer)).getChildAt(3).performClick();
    }

    @Test
    public void updateCheckOnDemandDownloadsAndOpensTheInstaller() {
        // Version code 2 in the store makes an update available; finally sets it back to 1 for the
        // other tests.
        server.store().updateVersionCode = 2;
        try {
            // Robolectric's StatFs reports no space for a path unless stats are registered for it,
            // so the cache directory gets blocks here.
            ShadowStatFs.registerStats(app.getCacheDir(), 100000, 100000, 100000); // free space (no SD card)
            main m = startMain();
            MelvorioApplication.isupdate = true; // what the start-up check leaves; the row does nothing before it
            openMore(m);
            m.findViewById(R.id.more_update_layout).performClick();
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof updateDialog));
            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals("1.2", ((TextView) offer.findViewById(R.id.update_versionName)).getText().toString());
            offer.findViewById(R.id.update_button_ok).performClick();
            // The progress bar comes from the dialog shown after OK; when the installer intent
            // starts, it must be full, with progress equal to max.
            ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.progress);
            assertTrue(waitFor(() -> shadowOf(m).peekNextStartedActivity() != null));
            Intent install = shadowOf(m).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // ACTION_VIEW with the APK MIME type is the intent that opens the package installer.
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(progress.getMax(), progress.getProgress());
        } finally {
            server.store().updateVersionCode = 1;
        }
    }

    @Test
    public void theTwoOtherAppRowsDownloadTheirAppAndOpenTheInstaller() {
        ShadowStatFs.registerStats(app.getCacheDir(), 100000, 100000, 100000);
        main m = startMain();
        openMore(m);
        // Each row's start is removed with getNextStartedActivity, so the second wait sees only
        // the second row's intent.
        for (int row : new int[] {R.id.more_down365_layout, R.id.more_downjob_layout}) {
            m.findViewById(row).performClick();
            assertTrue(waitFor(() -> shadowOf(m).peekNextStartedActivity() != null));
            Intent install = shadowOf(m).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
        }
    }

    @Test
    public void locationReachesMainAndTheMerchantRequest() {
        Map<String, Object> unplaced = server.store().merchant("203");
        // Removing merchant 203's coordinates makes it the merchant without a distance; they are
        // restored in finally because the store is shared.
        Object lat = unplaced.remove("om_lat"), lng = unplaced.remove("om_lng");
        try {
            main m = startMain();
            // LocationClient here exposes fixed coordinates, and main must copy them into the
            // static client lat/lng as strings.
            assertEquals(String.valueOf(LocationClient.FIXED_LATITUDE), MelvorioApplication.my_client_lat);
            assertEquals(String.valueOf(LocationClient.FIXED_LONGITUDE), MelvorioApplication.my_client_lng);
            // the distance filter sends client_lat/lng: the stand-in answers with each merchant's distance;
            // a merchant without coordinates comes first, with no distance
            m.findViewById(R.id.omsdistancebtn).performClick();
            ListView distances = popup().findViewById(R.id.distanceListView);
            // Picks item 4 of the distance list by position and id 4, with no row view.
            distances.performItemClick(null, 4, 4);
            // The seller list is a PullToRefreshListView; getRefreshableView gives the inner
            // ListView whose adapter holds the merchants.
            ListView sellers = ((com.melvorio.app.pullrefresh.PullToRefreshListView) m.findViewById(R.id.seller_lstv)).getRefreshableView();
            assertTrue(waitFor(() -> {
                if (sellers.getAdapter().getCount() < 2) return false;
                View first = sellers.getAdapter().getView(0, null, sellers), second = sellers.getAdapter().getView(1, null, sellers);
                // The second row's distance must be digits followed by one of two unit words,
                // optionally after a less-than sign.
                return text(first, R.id.om_viewname).equals(unplaced.get("om_viewname")) && text(first, R.id.om_distance).isEmpty()
                        && text(second, R.id.om_distance).matches("<?\\d+(米|公里)");
            }));
        } finally {
            unplaced.put("om_lat", lat);
            unplaced.put("om_lng", lng);
        }
    }

    @Test
    public void mainPollsTheMembersNoticeAndPostsANotificationThatOpensMain() {
        signInSeededMember(server);
        // The notice is addressed to the phone that signInSeededMember set as the session's phone.
        server.store().notices.add(new Store.Notice("13800138000", "周末火锅五折"));
        startMain();
        // main asks the stand-in for notices every 60 s (real time); the notice comes once, as personal notice 0
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A 75-second real-time wait covers one full 60-second poll period with slack.
        assertTrue(waitFor(75000, () -> shadowOf(notices).getNotification(0) != null));
        Notification n = shadowOf(notices).getNotification(0);
        assertEquals("周末火锅五折", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(main.class.getName(), open.getComponent().getClassName());
        // The notification's intent reopens main with the NOTICE extra true.
        assertTrue(open.getBooleanExtra("NOTICE", false));
    }

    @Test
    public void browserShowsThePageSharesItAndOpensLinksInItself() {
        browser b = Robolectric.buildActivity(browser.class,
                new Intent(app, browser.class).putExtra("js_url", "https://api.shop.example/app")).setup().get();
        WebView page = b.findViewById(R.id.urlWv);
        assertEquals("https://api.shop.example/app", shadowOf(page).getLastLoadedUrl());
        // No page really loads in the test WebView, so the chrome client is called directly:
        // progress below 100 shows the loading dialog and 100 hides it.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 30);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The page title is copied into the mintitle view.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "客户端下载");
        assertEquals("客户端下载", text(b, R.id.mintitle));
        // a link to another site opens in the page without the bridge; back on the shop's own site it has it again
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://mall.example/item/1001.html");
        assertEquals("http://mall.example/item/1001.html", shadowOf(page).getLastLoadedUrl());
        assertNull(shadowOf(page).getJavascriptInterface("melvorio"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://api.shop.example/item/1001.html");

        // The object registered under melvorio is a browser; shareKey on it stores title, link,
        // image and text for the share popup.
        browser bridge = (browser) shadowOf(page).getJavascriptInterface("melvorio");
        bridge.shareKey("好物推荐", "http://api.shop.example/item/1001.html", "http://img.shop.example/img/g1.jpg", "限时特价");
        // Settling lets anything the bridge call posted to the main thread run before the share
        // button is tapped.
        settle(500);
        b.findViewById(R.id.shareTv).performClick();
        popup().findViewById(R.id.invite_dx_layout).performClick();
        // The SMS body puts the bracketed title first, then the text, a label and the link, in
        // exactly that order.
        assertEquals("【好物推荐】限时特价地址：http://api.shop.example/item/1001.html", shadowOf(b).getNextStartedActivity().getStringExtra("sms_body"));

        bridge.showurl("http://api.shop.example/item/1002.html", "http://img.shop.example/img/g2.jpg");
        // showurl finishes this browser and starts a new one whose js_url is the given link.
        assertTrue(b.isFinishing());
        assertEquals("http://api.shop.example/item/1002.html", next(b, browser.class).getStringExtra("js_url"));
    }

    @Test
    public void sendSmsSendsTheInvitationAndClosesOnDelivery() throws Exception {
        // a phone that can send SMS: the platform's SMS service (which splits long texts) answers with plain defaults
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (p, m, a) -> m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : m.getReturnType() == IBinder.class ? new Binder() : null));
        // The proxy registered just above answers every ISms call with 1 for int, false for
        // boolean, a new Binder for IBinder and null otherwise; it is in place before the screen
        // is built.
        sendSMS s = Robolectric.buildActivity(sendSMS.class).setup().get();
        s.findViewById(R.id.send_sms_btn).performClick();
        // With no number entered, Send shows only a toast and sends nothing.
        assertEquals("别闹，还没写号码呢？", ShadowToast.getTextOfLatestToast());
        ((EditText) s.findViewById(R.id.send_to_phone)).setText("13900001111");
        ((EditText) s.findViewById(R.id.send_to_name)).setText("小王");
        ((EditText) s.findViewById(R.id.send_my_name)).setText("小李");
        ((EditText) s.findViewById(R.id.send_to_info)).setText("MS10001");
        s.findViewById(R.id.send_sms_btn).performClick();
        // longer than one SMS: it goes as parts
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("13900001111", sent.getDestinationAddress());
        assertTrue(sent.getParts().size() > 1);
        // The parts are joined again to check the greeting built from the two names at the start,
        // and the link ending in the info field at the end.
        assertTrue(String.join("", sent.getParts()).startsWith("hi,小王，我是小李。"));
        assertTrue(String.join("", sent.getParts()).endsWith("http://shop.example/phone/app/MS10001"));
        // The first part's sent intent fires with an error code and then with RESULT_OK, each
        // giving its own toast; the screen stays open until the delivery intent fires.
        sent.getSentIntents().get(0).send(SmsManager.RESULT_ERROR_NO_SERVICE);
        settle(100);
        assertEquals("好像有发短信有问题呢？", ShadowToast.getTextOfLatestToast());
        sent.getSentIntents().get(0).send(Activity.RESULT_OK);
        settle(100);
        assertEquals("SMS 完成  success", ShadowToast.getTextOfLatestToast());
        sent.getDeliveryIntents().get(0).send();
        settle(100);
        assertTrue(s.isFinishing());
    }

    @Test
    public void aboutPageTakesAReferralCodeOnce() {
        // The permission lets the app read the device id, and the id is new on every run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("86" + System.nanoTime());
        main m = startMain();
        openMore(m);
        m.findViewById(R.id.more_about_layout).performClick();
        moreInvite about = Robolectric.buildActivity(moreInvite.class, next(m, moreInvite.class)).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.more_page_2).getVisibility());
        ((EditText) about.findViewById(R.id.appspreadinput)).setText("MS10001");
        about.findViewById(R.id.appspreadbtn).performClick();
        assertTrue(waitFor(() -> "推送成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, about.findViewById(R.id.appspreadinput).getVisibility());
        // A second about page opened with the morelayout extra must hide the button, so the code
        // counts as taken beyond the first page.
        moreInvite again = Robolectric.buildActivity(moreInvite.class, new Intent(app, moreInvite.class).putExtra("morelayout", "about")).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.appspreadbtn).getVisibility());
    }

    @Test
    public void doubleBackExits() {
        main m = startMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        // The second Back calls System.exit. A SecurityManager that permits everything but exit
        // turns it into a SecurityException carrying the status, so the JVM keeps running and the
        // test sees status 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("the second Back exits");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removing the manager in finally keeps it from affecting later tests.
            System.setSecurityManager(null);
        }
        // The activity must already be finishing before the exit call.
        assertTrue(m.isFinishing());
    }

    @Test
    public void temporaryLoginSurvivesARestartAndLogoutClearsIt() {
        // The app must have installed its own default uncaught-exception handler, whose class name
        // begins with MelvorioApplication's.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(MelvorioApplication.class.getName()));
        String phone = "13700007777";
        // The store's order for this phone is what the unpaid count of 1 checks after the restart.
        server.store().newOrder("2", phone);
        main m = startMain();
        m.findViewById(R.id.footer_content_me).performClick();
        popup().findViewById(R.id.mainNologinPopBtn2).performClick();
        ShadowActivity.IntentForResult toQuery = shadowOf(m).getNextStartedActivityForResult();
        loginQuery q = Robolectric.buildActivity(loginQuery.class, toQuery.intent).setup().get();
        ((EditText) q.findViewById(R.id.phone_number)).setText(phone);
        q.findViewById(R.id.getSafeCodeBtn).performClick();
        // Waits until the server has issued a code, then settles so the app's handling of the
        // reply runs before the code is typed.
        assertTrue(waitFor(() -> server.lastSmsCode(phone) != null));
        settle(300);
        ((EditText) q.findViewById(R.id.safe_code)).setText(server.lastSmsCode(phone));
        q.findViewById(R.id.noAccountloginBtn).performClick();
        assertTrue(waitFor(q::isFinishing));

        // Simulated restart: statics cleared, files kept; main must rebuild the temporary session
        // from what the login saved.
        newProcess();
        main again = startMain();
        assertTrue(MelvorioApplication.login && MelvorioApplication.noAccountRegister);
        again.findViewById(R.id.footer_content_me).performClick();
        // The phone shows with its middle four digits masked: 13700007777 becomes 137****7777.
        assertTrue(waitFor(() -> text(again, R.id.me_nologin_userphone).equals("137****7777")));
        assertEquals("1", text(again, R.id.me_nologin_unpaycount));
        again.findViewById(R.id.me_loginout_nologin).performClick();
        ShadowActivity.IntentForResult toMember = shadowOf(again).getNextStartedActivityForResult();
        merber page = Robolectric.buildActivity(merber.class, toMember.intent).setup().get();
        // For a temporary login the member page hides the phone row.
        assertEquals(View.GONE, page.findViewById(R.id.me_userphone).getVisibility());
        page.findViewById(R.id.me_user_logout).performClick();
        // Hands the logout result back to main as the platform would.
        shadowOf(again).receiveResult(toMember.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        // After another restart the session must not return, so logout must also have cleared the
        // saved login.
        newProcess();
        startMain();
        assertFalse(MelvorioApplication.login);
    }
}
