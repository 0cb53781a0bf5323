/*
 * Base class for the Robolectric tests. Its helpers point the app's ADB endpoint preference at a
 * loopback port, pump the main looper while polling a condition, and find or tap views by their
 * visible text. After each test it disconnects the ADB manager, resets the input watcher and
 * empties its listeners, and sets the static singletons to null by reflection. The next test then
 * builds them afresh instead of inheriting a live link or listeners.
 */
package com.cynorix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What every app test shares: singletons made anew, the endpoint setting, waiting on the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** the setting that points the app's ADB link at the stand-in */
    static void endpoint(int port) {
        app().getSharedPreferences("embedded_adb_state", Context.MODE_PRIVATE).edit()
                .putString("endpoint", "127.0.0.1:" + port).commit();
    }

    /** runs the main looper and the clock along until the condition holds */
    static void waitFor(String what, BooleanSupplier cond) {
        // The limit is 20 seconds of wall-clock time. Each round advances the paused main looper
        // by 40 ms so posted and delayed UI work runs, then checks the condition. It sleeps 20 ms
        // to give other threads time to progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            if (cond.getAsBoolean()) return;
            // An interrupt ends the loop early, and the assertion below still checks the condition
            // one last time.
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        // Fails with the description if the condition is still false at the deadline, so a slow
        // step reports which wait ran out.
        assertTrue("timed out waiting for " + what, cond.getAsBoolean());
    }

    /**
     * Depth-first search from v for the first TextView whose text equals the string exactly.
     * Returns null when nothing matches, so callers can also assert that a text is absent.
     */
    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** the tappable row that shows the text */
    static View rowOf(View root, String text) {
        View v = findText(root, text);
        assertTrue("no row " + text, v != null);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    /** taps the row that shows the text, as a finger on it would */
    static void tap(View root, String text) {
        rowOf(root, text).performClick();
        // Drains the main looper so work the click posted, such as a tab rebuild or a toast, has
        // run before the caller inspects views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets a possibly private field to null through reflection; owner is null for static fields.
     */
    static void clear(Class<?> c, String name, Object owner) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, null);
    }

    @After
    public void resetSingletons() throws Exception {
        AdbManager adb = AdbManager.getInstance(app());
        // The link is closed before the instance is cleared, so the old manager's connection does
        // not stay open behind a new one.
        adb.disconnect();
        InputWatcher w = InputWatcher.get();
        w.reset();
        // The list is emptied in place because tests add counting listeners that would otherwise
        // keep receiving events in later tests.
        Field l = InputWatcher.class.getDeclaredField("listeners");
        l.setAccessible(true);
        ((List<?>) l.get(w)).clear();
        clear(InputWatcher.class, "devices", w);
        clear(AdbManager.class, "instance", null);
        clear(Theme.class, "instance", null);
        clear(EmbeddedAdbHost.class, "instance", null);
        OverlayService.instance = null;
    }
}
