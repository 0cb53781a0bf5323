/*
 * Exercises the overlay service end to end. Before each test, the overlay is enabled with the
 * permission granted, the ADB manager connects to a shared headset process, and the service is
 * created and started. A listener then counts every button event the input watcher delivers.
 * Controller input is made by appending event lines to the headset, and the counter shows when a
 * line has passed through getevent into the app. Tests open the window with the trigger-and-grip
 * chord and navigate by tapping visible texts. They check results in headset property files, the
 * command log, Theme values, toasts and view state.
 */
package com.cynorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class OverlayServiceTest extends AppTest {

    /**
     * Shared by all tests in the class and stopped once after them; resetSingletons leaves it
     * running.
     */
    static HeadsetProcess headset;

    @BeforeClass public static void startHeadset() throws Exception { headset = new HeadsetProcess(true); }
    @AfterClass public static void stopHeadset() { headset.stop(); }

    private OverlayService service;
    /**
     * Incremented on each onButton from the watcher. Tests read it before writing an event, then
     * wait for it to grow.
     */
    private final AtomicInteger inputs = new AtomicInteger();

    @Before
    public void startService() throws Exception {
        // The endpoint and overlay flag are set before connect and the service start so both read
        // them.
        endpoint(headset.port);
        ShadowSettings.setCanDrawOverlays(true);
        Theme.get(app()).setOverlayEnabled(true);
        connect();
        // create followed by startCommand with flags 0 and start id 1 runs the service's start
        // path once.
        ServiceController<OverlayService> c = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        service = c.get();
        InputWatcher.get().addListener(new InputWatcher.Listener() {
            @Override public void onButton(String key, boolean down) { inputs.incrementAndGet(); }
            @Override public void onStick(float lx, float ly, float rx, float ry) {}
        });
        // Blocks until events are flowing, so later key presses are not written before getevent is
        // reading.
        sync();
    }

    /** getevent streams only what is written after it starts: write until a line comes through */
    private void sync() throws Exception {
        int before = inputs.get();
        // Up to 100 writes, 100 ms apart, which is about ten seconds. A B release is used because
        // it still counts as a button event.
        for (int i = 0; i < 100 && inputs.get() == before; i++) {
            headset.event("event3", "EV_KEY BTN_B UP");
            Thread.sleep(100);
        }
        assertTrue("controller stream", inputs.get() > before);
    }

    private void connect() {
        AdbManager adb = AdbManager.getInstance(app());
        adb.connect(new AdbManager.ConnectionCallback() {
            @Override public void onConnected() {}
            @Override public void onDisconnected(String reason) {}
        });
        // The callback does nothing; readiness is polled through isConnected instead.
        waitFor("ADB", adb::isConnected);
    }

    /** a controller key from the stand-in, through the app's input watcher */
    private void key(String device, String code, boolean down) throws Exception {
        // Reading the count first and waiting for it to rise means each call returns only after
        // the watcher saw this key. This keeps consecutive keys in order.
        int before = inputs.get();
        headset.event(device, "EV_KEY " + code + (down ? " DOWN" : " UP"));
        waitFor(code, () -> inputs.get() > before);
    }

    private void key(String code, boolean down) throws Exception { key("event3", code, down); }

    private void chord(boolean down) throws Exception {
        // Both triggers and both grips go down or up one at a time on event3.
        for (String k : new String[]{"BTN_TL2", "BTN_TR2", "BTN_TL", "BTN_TR"}) key(k, down);
    }

    private View window() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists added views in order; the last one is taken as the overlay, or null
        // when none is attached.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private View open() throws Exception {
        chord(true);
        waitFor("window", () -> window() != null);
        // Released only after the window appears, so the next chord starts with all four keys up.
        chord(false);
        return window();
    }

    private String prop(String name) { return headset.prop(name); }

    private void waitProp(String name, String value) {
        waitFor(name + " = " + value, () -> value.equals(prop(name)));
    }

    /**
     * Expects the label's parent row to hold the value as its second child. For example,
     * info(root, "ADB") gives "connected" while linked.
     */
    private static String info(View root, String name) {
        TextView label = findText(root, name);
        View row = (View) label.getParent();
        return ((TextView) ((android.view.ViewGroup) row).getChildAt(1)).getText().toString();
    }

    private static ToggleSwitch switchOf(View root, String name) {
        View row = rowOf(root, name);
        // The switch is the first child of the clickable row's second child.
        return (ToggleSwitch) ((android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(1)).getChildAt(0);
    }

    @Test
    public void serviceStartsInForegroundAndTheChordOpensAndClosesTheWindow() throws Exception {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The foreground notification carries the app title, and there is no window until the
        // chord.
        assertEquals("STRIPESADB", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(window());
        View root = open();
        assertTrue(root.isAttachedToWindow());

        // The same chord closes the window again.
        chord(true);
        waitFor("closed", () -> window() == null);
        chord(false);

        // single mode, right controller: its trigger and grip alone
        Theme.get(app()).setFeatureOn("st_onehand", true);
        Theme.get(app()).setFeatureChoice("st_onehand_hand", 1);
        // With the right controller chosen, the left trigger and grip must not open the window.
        key("BTN_TL2", true);
        key("BTN_TL", true);
        assertNull(window());
        key("BTN_TR2", true);
        key("BTN_TR", true);
        waitFor("opened by one side", () -> window() != null);
    }

    @Test
    public void tabsShowTheirRowsAndCount() throws Exception {
        View root = open();
        for (int t = 0; t < 5; t++) {
            // The label counts rows that are neither SECTION nor INFO. A tab of 12 features with 2
            // sections and 1 info row shows "9 options".
            tap(root, Feature.TAB_NAMES[t]);
            int options = 0;
            for (Feature f : Feature.tab(t)) if (f.type != Feature.SECTION && f.type != Feature.INFO) options++;
            assertNotNull(findText(root, options + " options"));
        }
        tap(root, "Overpowered");
        assertNotNull(findText(root, "Force Rejoin"));
        assertNull(findText(root, "Void Launch"));   // hidden by Feature.isRemoved
    }

    @Test
    public void propertyRowsSaveAndSendSetprop() throws Exception {
        View root = open();
        tap(root, "Overpowered");
        // A property toggle writes 1 when on and 0 when off to the headset, and stores the feature
        // flag.
        tap(root, "Pause Guardian");
        waitProp("debug.oculus.guardian_pause", "1");
        assertTrue(Theme.get(app()).featureOn("op_guardian", false));
        tap(root, "Pause Guardian");
        waitProp("debug.oculus.guardian_pause", "0");
        // Bright is a choice row; selecting it stores index 2 and writes colorScale 1.7.
        tap(root, "Bright");
        waitProp("debug.oculus.colorScale", "1.7");
        assertEquals(2, Theme.get(app()).featureChoice("op_bright", 1));

        tap(root, "NEW");
        tap(root, "Pull Mod (Legit, Average)");
        // The pull mod is sent as one script that starts by setting headlock to 1, and it leaves
        // headlock and its z translation at 0.
        waitFor("pull script", () -> headset.commands().stream().anyMatch(c -> c.startsWith("setprop debug.oculus.headlock 1; i=1;")));
        waitProp("debug.oculus.headlock", "0");
        waitProp("debug.oculus.headlock.translation.z", "0");

        // no hotkey: a property row is refused and Settings is shown
        tap(root, "Settings");
        // Choosing Disabled as the hotkey leaves none selected. Tab transition is a Settings row,
        // so finding it shows the tab switched.
        tap(root, "Disabled");
        tap(root, "Overpowered");
        tap(root, "Pause Guardian");
        assertEquals("Please select a hotkey first", ShadowToast.getTextOfLatestToast());
        assertNotNull(findText(root, "Tab transition"));
        assertFalse(Theme.get(app()).featureOn("op_guardian", false));
    }

    @Test
    public void actionsRunOnTheHeadsetAndForceStopNeedsTwoTaps() throws Exception {
        View root = open();
        tap(root, "Overpowered");
        // One command stops the app, waits a second and relaunches it through monkey.
        tap(root, "Force Rejoin");
        waitFor("rejoin", () -> headset.commands().contains("am force-stop com.AnotherAxiom.GorillaTag; sleep 1; "
                + "monkey -p com.AnotherAxiom.GorillaTag -c android.intent.category.LAUNCHER 1"));
        // Only commands after this point are checked, so the rejoin's own force-stop is not
        // counted.
        int before = headset.commands().size();
        // The first tap only arms the action and shows a toast; the second tap sends it.
        tap(root, "Force Stop  (tap twice)");
        assertEquals("Tap again to confirm", ShadowToast.getTextOfLatestToast());
        tap(root, "Force Stop  (tap twice)");
        waitFor("force stop", () -> headset.commands().subList(before, headset.commands().size())
                .contains("am force-stop com.AnotherAxiom.GorillaTag"));

        tap(root, "NEW");
        tap(root, "0% Battery");
        // Battery rows write the level file: 0, then 100, then the largest int for infinite.
        waitFor("battery 0", () -> "0".equals(headset.file("battery_level")));
        tap(root, "Instant Battery Recharge");
        waitFor("battery 100", () -> "100".equals(headset.file("battery_level")));
        tap(root, "Infinite Battery");
        waitFor("battery infinite", () -> "2147483647".equals(headset.file("battery_level")));

        // With the link down, actions show a toast instead of sending.
        AdbManager.getInstance(app()).disconnect();
        tap(root, "0% Battery");
        assertEquals("ADB not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modsFireFromTheModButton() throws Exception {
        View root = open();
        // hold: moves while the button is held, released after
        tap(root, "Fly");
        // The right trigger is the default mod button. While it is down, headlock is 1 and the z
        // translation goes negative.
        key("BTN_TR2", true);
        waitProp("debug.oculus.headlock", "1");
        waitFor("flying", () -> String.valueOf(prop("debug.oculus.headlock.translation.z")).startsWith("-"));
        tap(root, "Settings");
        assertEquals("Fly", info(root, "Firing now"));
        assertEquals("ON (mod firing)", info(root, "Headlock"));
        key("BTN_TR2", false);
        waitProp("debug.oculus.headlock", "0");
        // The value is written with four decimals, so ".0000" is removed before comparing with
        // "0".
        assertEquals("0", prop("debug.oculus.headlock.translation.z").replace(".0000", ""));

        // the mod button chosen in Settings
        tap(root, "Left Trigger");
        key("BTN_TR2", true);
        key("BTN_TR2", false);
        // With the left trigger as mod button, right trigger presses fire nothing and headlock
        // stays 0.
        assertEquals("0", prop("debug.oculus.headlock"));

        // press: one dash a press, eased to the dash distance
        tap(root, "Movement");
        tap(root, "Fly");
        tap(root, "Dash");
        key("BTN_TL2", true);
        // Matched by substring because the dash value appears inside a longer command.
        waitFor("dash", () -> headset.commands().stream().anyMatch(c -> c.contains("translation.z -19.99")));
        key("BTN_TL2", false);

        // latch: size mods write the ipd and offsets, on and off per press
        tap(root, "Player");
        tap(root, "Tiny Monke");
        tap(root, "Taller");
        key("BTN_TL2", true);
        // Both size mods are armed. The first press writes ipd 0.0300 and vertical offset 0.5000,
        // and the second press restores 0.0640 and 0.0000.
        waitProp("debug.oculus.ipd", "0.0300");
        waitProp("debug.oculus.vertOffsetMeters", "0.5000");
        key("BTN_TL2", false);
        key("BTN_TL2", true);
        waitProp("debug.oculus.ipd", "0.0640");
        waitProp("debug.oculus.vertOffsetMeters", "0.0000");

        // tuning pickers persist
        tap(root, "Movement");
        tap(root, "Fast");
        // Fast is stored as choice 2 of c_speed, whose default is 1.
        assertEquals(2, Theme.get(app()).modInt("c_speed", 1));
    }

    @Test
    public void sticksSteerScaledWithADeadZone() throws Exception {
        View root = open();
        tap(root, "Stick Strafe");
        key("BTN_TR2", true);
        headset.event("event3", "EV_ABS ABS_X ffffc000");   // -0.5
        // With the mod button held, a negative left-stick X moves the x translation negative.
        waitFor("strafing left", () -> String.valueOf(prop("debug.oculus.headlock.translation.x")).startsWith("-"));
        tap(root, "Settings");
        assertEquals("L Stick", info(root, "Last input"));
        // The stick is centred before the next steps.
        headset.event("event3", "EV_ABS ABS_X 00000000");
        key("BTN_X", true);
        headset.event("event3", "EV_ABS ABS_RY 00000800");   // inside the dead zone
        key("BTN_X", false);
        // The small RY value is below the dead zone, so the last input shown is the X key, not the
        // right stick.
        waitFor("ticker", () -> "X".equals(info(root, "Last input")));
        // A larger RY value passes the dead zone. The X release after it is a counted event, so
        // when that wait returns the RY line has been read.
        headset.event("event3", "EV_ABS ABS_RY 00002000");
        key("BTN_X", false);
        waitFor("right stick", () -> "R Stick".equals(info(root, "Last input")));
    }

    @Test
    public void liveStatusShowsConnectionAndLastInput() throws Exception {
        View root = open();
        tap(root, "Settings");
        // Both the ADB info row and the header line with the filled dot show the link state.
        waitFor("status", () -> "connected".equals(info(root, "ADB")));
        assertNotNull(findText(root, "\u25cf connected"));
        key("BTN_X", true);
        waitFor("last input", () -> "X".equals(info(root, "Last input")));
        // With no movement yet, the yaw, pitch and roll text stays at zeros and the activity shows
        // Idle.
        assertNotNull(findText(root, "y 0  p 0  r 0"));
        assertNotNull(findText(root, "Idle"));
    }

    @Test
    public void settingsAreSavedAndAppliedLive() throws Exception {
        View root = open();
        tap(root, "Settings");
        tap(root, "Blue");
        // Blue is theme index 10 and recolours the title at once.
        assertEquals(10, Theme.get(app()).index());
        assertEquals(0xFF3B6BFF, findText(root, "STRIPESADB").getCurrentTextColor());
        tap(root, "Serif");
        assertEquals(Typeface.create("serif", Typeface.NORMAL), Ui.FONT);
        tap(root, "Small");
        // Small sets the window width to the first entry of Theme.SIZE_W, converted from dp.
        assertEquals(Ui.dp(app(), Theme.SIZE_W[0]), root.getLayoutParams().width);
        tap(root, "Show outline");
        assertFalse(Theme.get(app()).outlineVisible());
        tap(root, "Show coordinates");
        // Hiding the coordinates sets their view to GONE rather than removing it.
        assertEquals(View.GONE, findText(root, "0.00, 0.00, 0.00").getVisibility());
        tap(root, "Compact rows");
        assertTrue(Ui.COMPACT);
        tap(root, "Bounce");
        tap(root, "Stagger");
        tap(root, "Slow");
        // saved: a new process reads them back
        clear(Theme.class, "instance", null);
        Theme t = Theme.get(app());
        assertEquals(10, t.index());
        assertEquals(2, t.font());
        assertEquals(0, t.sizeIndex());
        assertTrue(t.compact());
        // Bounce, Stagger and Slow are stored as open animation 13, transition 7 and 380 ms.
        assertEquals(13, t.openAnim());
        assertEquals(7, t.transition());
        assertEquals(380, t.durationMs());
    }

    @Test
    public void networkBlipsAndPulse() throws Exception {
        View root = open();
        tap(root, "Overpowered");
        int before = headset.commands().size();
        tap(root, "Micro Blip 250ms");
        // The blip must be exactly a wifi disable followed by an enable, with no other command
        // between them.
        waitFor("blip", () -> headset.commands().subList(before, headset.commands().size())
                .equals(List.of("svc wifi disable", "svc wifi enable")));
        tap(root, "Pulse Mode 10x");
        assertEquals("Pulse mode on", ShadowToast.getTextOfLatestToast());
        waitFor("pulsing", () -> "pulsing".equals(info(root, "Pulse")));
        tap(root, "Stop Pulsing");
        assertEquals("Pulse stopped", ShadowToast.getTextOfLatestToast());
        waitFor("idle", () -> "idle".equals(info(root, "Pulse")));
        // After stopping, the last command sent leaves wifi enabled.
        waitFor("wifi back", () -> "svc wifi enable".equals(headset.commands().get(headset.commands().size() - 1)));
    }

    @Test
    public void resetsAndTools() throws Exception {
        View root = open();
        tap(root, "Overpowered");
        tap(root, "Pause Guardian");
        waitProp("debug.oculus.guardian_pause", "1");
        tap(root, "Player");
        tap(root, "Giant Monke");
        tap(root, "Settings");

        // reconnect re-sends every active property and the world scale
        int before = headset.commands().size();
        tap(root, "Reconnect ADB");
        waitFor("reapplied", () -> headset.commands().subList(before, headset.commands().size()).stream()
                .anyMatch(c -> c.contains("setprop debug.oculus.guardian_pause 1")));
        waitFor("scale", () -> headset.commands().subList(before, headset.commands().size()).stream()
                .anyMatch(c -> c.startsWith("setprop debug.oculus.ipd 0.0640")));

        // Waits for events to flow again after the reconnect before the next key is sent.
        sync();
        tap(root, "Disarm All Mods");
        assertEquals("All mods disarmed", ShadowToast.getTextOfLatestToast());
        tap(root, "Player");
        // Disarm All clears the Giant Monke switch armed earlier.
        assertFalse(switchOf(root, "Giant Monke").isChecked());
        tap(root, "Settings");

        tap(root, "Full Reset");
        // Full Reset writes the properties back to 0 and 1.0, and clears the stored flags.
        waitProp("debug.oculus.guardian_pause", "0");
        waitProp("debug.oculus.colorScale", "1.0");
        assertFalse(Theme.get(app()).featureOn("op_guardian", false));

        // relearn: the devices of the next A and X presses are the only controllers
        tap(root, "Relearn Controllers");
        assertEquals("Press A then X", ShadowToast.getTextOfLatestToast());
        key("event5", "BTN_A", true);
        key("event6", "BTN_X", true);
        int seen = inputs.get();
        // event3 is no longer a controller, so this Y press is not counted, while the event6 Y
        // release is. The count rises by exactly one.
        headset.event("event3", "EV_KEY BTN_Y DOWN");
        key("event6", "BTN_Y", false);
        assertEquals(seen + 1, inputs.get());

        tap(root, "Turn Off Overlay");
        // Turning the overlay off stops the service itself, clears the flag and removes the
        // window.
        waitFor("stopped", () -> shadowOf(service).isStoppedBySelf());
        assertFalse(Theme.get(app()).overlayEnabled());
        assertNull(window());
    }

    @Test
    public void coordinatesTapCopiesThem() throws Exception {
        View root = open();
        // Tapping the coordinate text copies it to the clipboard and confirms with a toast.
        tap(root, "0.00, 0.00, 0.00");
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0.00, 0.00, 0.00", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied 0.00, 0.00, 0.00", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void droppedLinkTurnsEveryModOff() throws Exception {
        // A separate headset, so killing it drops only this test's link, and the shared one stays
        // up.
        HeadsetProcess other = new HeadsetProcess(true);
        try {
            AdbManager.getInstance(app()).disconnect();
            endpoint(other.port);
            connect();
            // The window is shown directly rather than by chord.
            service.show();
            View root = window();
            tap(root, "Fly");
            waitFor("input watcher", () -> other.commands().contains("getevent -l"));
            // Killing the headset process drops the ADB link.
            other.stop();
            waitFor("offline", () -> !AdbManager.getInstance(app()).isConnected());
            tap(root, "Movement");
            // Fly was armed before the drop and is off afterwards.
            assertFalse(switchOf(root, "Fly").isChecked());
            tap(root, "Settings");
            assertEquals("offline", info(root, "ADB"));
            assertNotNull(findText(root, "\u25cb offline"));
        } finally {
            other.stop();
        }
    }
}
