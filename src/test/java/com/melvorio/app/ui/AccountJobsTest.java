/*
 * Drives the login, SMS-code login, register and two-step register screens against the ShopServer.
 * It checks the result codes, result extras and MelvorioApplication session statics they leave
 * behind. Every test starts from a logged-out state set by the @Before method, so one test's login
 * does not carry into the next. SMS codes, new members, and which paths arrived over plain HTTP
 * are read straight from the server's store.
 */
package com.melvorio.app.ui;

import static com.melvorio.TestSupport.text;
import static com.melvorio.TestSupport.type;
import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.PopupWindow;

import com.melvorio.R;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.stub.ShopServer;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Accounts: login, temporary login by SMS code, register and the two-step register. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static ShopServer server;

    @BeforeClass
    public static void startServer() {
        server = ShopServer.startForTests();
    }

    @Before
    public void loggedOut() {
        MelvorioApplication.login = false;
        MelvorioApplication.noAccountRegister = false;
        MelvorioApplication.loginUid = "";
        MelvorioApplication.safe_code = "";
        MelvorioApplication.member = "";
        MelvorioApplication.temp_member = "";
        MelvorioApplication.setIsloadlogininfo(true);
    }

    private static Intent from(String source, Class<?> screen) {
        // Every screen here is opened with the source extra set to main, as if launched from the
        // main screen.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("source", source);
    }

    /** A phone number no member has yet. */
    private static String newPhone() {
        // 137 followed by nanoTime's last eight digits, zero-padded: nanoTime 123456789012 gives
        // 13756789012. Each call yields 11 digits that are unlikely to match a phone already
        // registered in the store.
        return "137" + String.format("%08d", System.nanoTime() % 100000000L);
    }

    private static void idleSeconds(int s) {
        // Advances the looper clock by whole seconds, which drives the resend countdown without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test
    public void loginWithPhoneAndPasswordReachesMainsMeTab() {
        // a name shorter than seven characters shows as stored
        Map<String, Object> member = server.store().memberByUid("10001");
        // The name is changed on the store's own member map and restored in finally, so later
        // tests see the seeded name again.
        member.put("username", "林小测");
        try {
            main m = Robolectric.buildActivity(main.class).setup().get();
            // While logged out, the me tab opens a popup whose login button starts the login
            // screen; that intent is reused below to hand the result back to main.
            m.findViewById(R.id.footer_content_me).performClick();
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            pop.getContentView().findViewById(R.id.mainNologinPopBtn).performClick();
            Intent toLogin = shadowOf(m).getNextStartedActivity();
            assertEquals(login.class.getName(), toLogin.getComponent().getClassName());

            login l = Robolectric.buildActivity(login.class, toLogin).setup().get();
            type(l, R.id.generalUsername, "13800138000");
            type(l, R.id.generalPassword, "123456");
            l.findViewById(R.id.doGeneralLoginBtn).performClick();
            assertTrue(waitFor(l::isFinishing));
            // Password login finishes with result code 1 and back=success, which main receives
            // below.
            assertEquals(1, shadowOf(l).getResultCode());
            assertEquals("success", shadowOf(l).getResultIntent().getStringExtra("back"));
            assertTrue(MelvorioApplication.login);
            assertEquals("10001", MelvorioApplication.loginUid);

            // Hands login's result back to main as the platform would; main must then load and
            // show the member's name.
            shadowOf(m).receiveResult(toLogin, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
            assertTrue(waitFor(() -> "林小测".equals(text(m, R.id.me_username))));
            // plainPaths records requests that reached the server over plain HTTP; neither the
            // login path nor the order info path may be among them.
            assertFalse(server.store().plainPaths.contains("/member/phonelogin") || server.store().plainPaths.contains("/order/baseinfo"));
        } finally {
            member.put("username", "melvorio");
        }
    }

    @Test
    public void aWrongPasswordOrUnknownPhoneShowsTheServersMessage() {
        login l = Robolectric.buildActivity(login.class, from("main", login.class)).setup().get();
        type(l, R.id.generalUsername, "13800138000");
        type(l, R.id.generalPassword, "wrong");
        l.findViewById(R.id.doGeneralLoginBtn).performClick();
        // Each failure must show the server's message as a toast; the second try keeps the wrong
        // password but uses an unregistered phone.
        assertTrue(waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
        type(l, R.id.generalUsername, "13900000000");
        l.findViewById(R.id.doGeneralLoginBtn).performClick();
        assertTrue(waitFor(() -> "该手机号尚未注册".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(l.isFinishing());
        assertFalse(MelvorioApplication.login);
    }

    @Test
    public void temporaryLoginBySmsCodeWithA60SecondCountdown() {
        String phone = newPhone();
        loginQuery q = Robolectric.buildActivity(loginQuery.class, from("main", loginQuery.class)).setup().get();
        Button getCode = q.findViewById(R.id.getSafeCodeBtn);
        type(q, R.id.phone_number, phone);
        getCode.performClick();
        assertTrue(waitFor(() -> "验证码已经发送到您的手机".equals(ShadowToast.getTextOfLatestToast())));
        // One second of looper time after sending: the button shows the countdown and stays
        // unclickable until the full 60 seconds have run.
        idleSeconds(1);
        assertEquals("59秒后可重发", getCode.getText().toString());
        assertFalse(getCode.isClickable());
        idleSeconds(59);
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isClickable());

        // lastSmsCode reads the code the server issued to this phone, so the real code is typed.
        type(q, R.id.safe_code, server.lastSmsCode(phone));
        q.findViewById(R.id.noAccountloginBtn).performClick();
        assertTrue(waitFor(q::isFinishing));
        // A temporary login finishes with result code 2, unlike password login's 1, sets
        // noAccountRegister and makes the phone the member name.
        assertEquals(2, shadowOf(q).getResultCode());
        assertEquals("success", shadowOf(q).getResultIntent().getStringExtra("back"));
        assertTrue(MelvorioApplication.login);
        assertTrue(MelvorioApplication.noAccountRegister);
        assertEquals(phone, MelvorioApplication.member);
    }

    @Test
    public void registerWithItsCodeLogsTheNewMemberIn() {
        MelvorioApplication.login = true;
        MelvorioApplication.noAccountRegister = true; // a temporary login registers
        String phone = newPhone();
        register r = Robolectric.buildActivity(register.class, from("main", register.class)).setup().get();
        Button getCode = r.findViewById(R.id.getVericodeBtn);
        type(r, R.id.phone_number, phone);
        getCode.performClick();
        assertTrue(waitFor(() -> "成功获得验证码".equals(ShadowToast.getTextOfLatestToast())));
        idleSeconds(1);
        assertEquals("59秒后可重发", getCode.getText().toString());

        type(r, R.id.veri_code, server.lastSmsCode(phone));
        type(r, R.id.me_password, "abc123");
        r.findViewById(R.id.doGeneralRegisterBtn).performClick();
        assertTrue(waitFor(r::isFinishing));
        // Registering finishes with result code 4 and back=reg_ok.
        assertEquals(4, shadowOf(r).getResultCode());
        assertEquals("reg_ok", shadowOf(r).getResultIntent().getStringExtra("back"));
        Map<String, Object> member = server.store().memberByPhone(phone);
        assertNotNull(member);
        // The app's login uid must be the one the server assigned to the new phone, read back from
        // the store, and the temporary flag must be cleared.
        assertEquals(member.get("uid"), MelvorioApplication.loginUid);
        assertTrue(MelvorioApplication.login);
        assertFalse(MelvorioApplication.noAccountRegister);
        assertFalse(server.store().plainPaths.contains("/member/sendregcode") || server.store().plainPaths.contains("/member/phoneuserreg"));
    }

    @Test
    public void twoStepRegisterChecksTheCodeThenSetsThePassword() {
        String phone = newPhone();
        register r = Robolectric.buildActivity(register.class, from("main", register.class)).setup().get();
        type(r, R.id.phone_number, phone);
        r.findViewById(R.id.getVericodeBtn).performClick();
        // The code request counts as done once the app has stored the phone in the static
        // melvorio_phone; veriCode is then built without any intent extras.
        assertTrue(waitFor(() -> phone.equals(MelvorioApplication.melvorio_phone)));

        veriCode v = Robolectric.buildActivity(veriCode.class).setup().get();
        // Picks a code that cannot be the issued one, 000000 unless the server issued exactly
        // that, then 111111, and expects it to be refused with a toast.
        type(v, R.id.veri_code, "000000".equals(server.lastSmsCode(phone)) ? "111111" : "000000");
        v.findViewById(R.id.registerBtn).performClick();
        assertTrue(waitFor(() -> "非法验证".equals(ShadowToast.getTextOfLatestToast())));
        type(v, R.id.veri_code, server.lastSmsCode(phone));
        v.findViewById(R.id.registerBtn).performClick();
        // peek leaves the intent queued, so getNextStartedActivity on the next line still returns
        // it.
        assertTrue(waitFor(() -> shadowOf(v).peekNextStartedActivity() != null));
        Intent next = shadowOf(v).getNextStartedActivity();
        assertEquals(setPassword.class.getName(), next.getComponent().getClassName());

        setPassword p = Robolectric.buildActivity(setPassword.class, next).setup().get();
        type(p, R.id.me_password, "abc123");
        p.findViewById(R.id.registerBtn).performClick();
        assertTrue(waitFor(() -> shadowOf(p).peekNextStartedActivity() != null));
        // The password step ends by starting main, and the new member must be logged in under the
        // uid the store holds.
        assertEquals(main.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(server.store().memberByPhone(phone));
        assertTrue(MelvorioApplication.login);
        assertEquals(server.store().memberByPhone(phone).get("uid"), MelvorioApplication.loginUid);
        assertFalse(server.store().plainPaths.contains("/member/validregcode") || server.store().plainPaths.contains("/member/phoneuserreg"));
    }
}
