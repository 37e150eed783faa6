/*
 * Helpers shared by the Robolectric tests: polling loops that idle the main looper while real
 * threads do background work, shortcuts that build Activities and read or drive their views, and a
 * sign-in that writes MelvorioApplication's static session fields directly. waitFor is the core.
 * settle and next build on it, so every wait both runs queued main-thread work and checks its
 * condition in real time, with a ten-second default cap.
 */
package com.melvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvorio.app.MelvorioApplication;
import com.melvorio.stub.ShopServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Waits for the app's background work (AsyncTasks, threads talking to the stand-in server) and runs the main looper meanwhile;
 *  opens screens and reads, types into, taps and drags their views as the tests do. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Idles the main looper until the condition holds or ten seconds pass; returns whether it holds. */
    public static boolean waitFor(Callable<Boolean> condition) {
        return waitFor(10000, condition);
    }

    /** Idles the main looper until the condition holds or the milliseconds pass; returns whether it holds. */
    public static boolean waitFor(long millis, Callable<Boolean> condition) {
        // The deadline is wall-clock time, not the looper's clock, because the background threads
        // run in real time; idle() only runs main-looper tasks that are already due.
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // Boolean.TRUE.equals treats a null result from the condition as false instead of
                // failing on unboxing.
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                // The 20 ms sleep gives background threads time to post results. With zero or
                // negative millis the loop never runs and false comes back without the condition
                // being checked.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupted sleep, becomes an AssertionError,
            // so the test fails here and callers need not declare checked exceptions.
            throw new AssertionError(e);
        }
        return false;
    }

    /** Lets queued work settle for the given time while idling the main looper. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition only watches the clock, so the looper keeps idling for the whole period;
        // periods over ten seconds stop at ten because waitFor's default cap applies and its false
        // result is ignored.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** Lets the main looper's clock run on (delayed posts, layout frames, countdowns). */
    public static void later(long ms) {
        // Unlike waitFor, this moves the looper's own clock forward by ms and runs whatever falls
        // due, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Creates, starts and resumes the Activity with the intent. */
    public static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** An intent for the screen, without extras. */
    public static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    /** The next Activity a starts, waiting for its background work. */
    public static Intent next(Activity a) {
        Intent[] got = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the lambda keeps the one it
        // pops in got[0]; asking again after the wait would give the next start or null. The
        // one-element array is needed because a lambda cannot assign a local variable.
        assertTrue(waitFor(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null));
        return got[0];
    }

    /** The next Activity a starts, waiting for its background work; it must be the expected screen. */
    public static Intent next(Activity a, Class<?> expected) {
        Intent i = next(a);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Asserts that from has just started screen c, with value as its extra key (key null: no extra checked). */
    public static void opened(Activity from, Class<?> c, String key, String value) {
        // This reads the started-activity queue at once, with no wait, so it suits starts that
        // happen synchronously inside a click.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        if (key != null) assertEquals(value, i.getStringExtra(key));
    }

    /** The text of the TextView with this id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id inside v. */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Types s into the text field with this id. */
    public static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** The visibility of the view with this id inside v. */
    public static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    /** The list's own adapter, without its header and footer rows. */
    public static ListAdapter rows(ListView l) {
        ListAdapter a = l.getAdapter();
        // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter;
        // unwrapping it gives positions that start at the first data item.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The row the user sees for adapter item i (after the list's header rows). */
    public static View row(ListView l, int i) {
        // This builds a fresh row from the adapter with no view to recycle, so it is not the child
        // the list has on screen.
        return rows(l).getView(i, null, l);
    }

    /** Taps the row of adapter item i. */
    public static void tapRow(ListView l, int i) {
        // The click position counts header rows while i counts data items: with one header, item 0
        // is list position 1, and its id is read from the list's adapter at that position.
        int p = i + l.getHeaderViewsCount();
        l.performItemClick(row(l, i), p, l.getAdapter().getItemId(p));
    }

    /** The popup window shown last. */
    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The content of the popup window shown last, which must be showing. */
    public static View popup() {
        PopupWindow p = latestPopup();
        // Fails if the last popup has been dismissed, so a test never reads content from a closed
        // popup.
        assertTrue(p.isShowing());
        return p.getContentView();
    }

    /** A finger drag on the view from y=from to y=to, as a pull down (to > from) or up. */
    public static void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // All events share down time t. The 20 moves are 10 ms apart and step evenly, e.g. from
        // 100 to 300 each move adds 10 px. The up comes at t+300, after the last move at t+200,
        // always at x=10.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, from + (to - from) * i / 20, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, to, 0));
    }

    /** Signs in as the stand-in's seeded member 10001 (melvorio, 13800138000), session already read. */
    public static void signInSeededMember(ShopServer server) {
        // Sets the static session fields directly instead of going through the login screen; the
        // safe code is read from the server's store for uid 10001, so requests that send it match
        // what the server holds.
        MelvorioApplication.login = true;
        MelvorioApplication.noAccountRegister = false;
        MelvorioApplication.loginUid = "10001";
        MelvorioApplication.member = "melvorio";
        MelvorioApplication.phone_number = "13800138000";
        MelvorioApplication.safe_code = (String) server.store().memberByUid("10001").get("safe_code");
        MelvorioApplication.setIsloadlogininfo(true);
    }
}
