/*
 * Drives MainActivity under Robolectric against one headset process shared by the class, which
 * trusts any key. A second process that demands pairing serves the wireless debugging test. Each
 * test points the endpoint at a port, launches the launcher activity and waits until the ADB
 * status leaves "connecting...". It then checks texts, toasts, recorded service starts and stops,
 * and stored Theme values after clicks. Views are found by resource name at runtime, and
 * Robolectric's shadow settings control whether the overlay permission counts as granted.
 */
package com.cynorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    /**
     * Shared by every test in the class; resetSingletons clears app state after each test but
     * leaves this process running.
     */
    static HeadsetProcess headset;

    @BeforeClass public static void startHeadset() throws Exception { headset = new HeadsetProcess(true); }
    @AfterClass public static void stopHeadset() { headset.stop(); }

    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        // setup runs create, start and resume. The wait then lets the first connection attempt
        // settle, success or failure, before a test reads the status.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity a = controller.get();
        waitFor("ADB attempt", () -> !text(a, "adbStatus").equals("ADB: connecting..."));
        return a;
    }

    private static String text(Activity a, String id) {
        // Looks the id up by its resource name, such as "adbStatus", and returns the shown text as
        // a String.
        return ((TextView) a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()))).getText().toString();
    }

    private static View view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    /**
     * Takes the next service start recorded by the shadow application, or null when none is left,
     * so each call consumes one start.
     */
    private static Intent nextService() { return shadowOf(app()).getNextStartedService(); }

    @Test
    public void launchShowsFeaturesOverlayStateAndConnectsAdb() {
        endpoint(headset.port);
        MainActivity a = launch();
        // Expects the count from Feature and five tabs, joined by a middle dot with two spaces on
        // each side.
        assertEquals(Feature.featureCount() + " features  \u00b7  5 tabs", text(a, "featureLine"));
        // Robolectric reports no overlay permission until the shadow setting is changed, so the
        // card asks for it and shows the grant button.
        assertEquals("Permission needed", text(a, "overlayState"));
        assertEquals("Grant the permission to use the overlay", text(a, "overlayHint"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnOverlay).getVisibility());
        waitFor("ADB connected", () -> text(a, "adbStatus").equals("ADB: connected"));
        // connected starts the input watcher on the headset
        waitFor("getevent", () -> headset.commands().contains("getevent -l"));
    }

    @Test
    public void overlayPermissionGrantedTurnsOnAndRefusedSaysSo() {
        endpoint(headset.port);
        MainActivity a = launch();
        a.findViewById(R.id.btnOverlay).performClick();
        // The button requests the permission with startActivityForResult. The intent is kept so
        // both a refusal and a grant can be delivered for it.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());

        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("Overlay permission denied", ShadowToast.getTextOfLatestToast());
        // No service start follows a refusal.
        assertNull(nextService());

        // The permission is granted in the shadow before the OK result is delivered.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals("Overlay on \u00b7 LT + RT", ShadowToast.getTextOfLatestToast());
        assertTrue(Theme.get(a).overlayEnabled());
        assertEquals(OverlayService.class.getName(), nextService().getComponent().getClassName());
        assertEquals("Running", text(a, "overlayState"));
        // Once the overlay is running, the grant button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btnOverlay).getVisibility());
    }

    @Test
    public void overlaySwitchAsksFirstThenStartsAndStopsTheService() {
        endpoint(headset.port);
        MainActivity a = launch();
        View card = a.findViewById(R.id.overlayCard);
        // Without the permission, a card click only toasts, requests it again, and leaves the
        // overlay flag off.
        card.performClick();
        assertEquals("Grant the overlay permission first", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertFalse(Theme.get(a).overlayEnabled());

        ShadowSettings.setCanDrawOverlays(true);
        // With the permission, the first click turns the flag on and starts the service, and the
        // next click turns it off and stops it.
        card.performClick();
        assertTrue(Theme.get(a).overlayEnabled());
        assertEquals(OverlayService.class.getName(), nextService().getComponent().getClassName());

        card.performClick();
        assertFalse(Theme.get(a).overlayEnabled());
        assertEquals("Overlay off", ShadowToast.getTextOfLatestToast());
        assertEquals(OverlayService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals("Stopped", text(a, "overlayState"));

        // on but not running: onResume starts it again
        Theme.get(a).setOverlayEnabled(true);
        // pause and resume replay the lifecycle on the same activity; the start recorded here is
        // what nextService returns.
        controller.pause().resume();
        assertEquals(OverlayService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void openModeButtonsFlipModeAndController() {
        endpoint(headset.port);
        MainActivity a = launch();
        // mode is the view named oneHandHand and hand the one named oneHandToggle, as the text
        // assertions on each show.
        View mode = view(a, "oneHandHand"), hand = view(a, "oneHandToggle");
        mode.performClick();
        assertEquals("OPEN MODE: SINGLE", ((TextView) mode).getText().toString());
        // The defaults passed to featureOn are the opposite of the expected values, here and on
        // the last line. Each check therefore passes only if a value was really stored.
        assertTrue(Theme.get(a).featureOn("st_onehand", false));
        hand.performClick();
        assertEquals("OPEN CONTROLLER: RIGHT", ((TextView) hand).getText().toString());
        // Choice 1 shows RIGHT. A second click on each view goes back to MIXED and LEFT.
        assertEquals(1, Theme.get(a).featureChoice("st_onehand_hand", 0));
        mode.performClick();
        hand.performClick();
        assertEquals("OPEN MODE: MIXED", ((TextView) mode).getText().toString());
        assertEquals("OPEN CONTROLLER: LEFT", ((TextView) hand).getText().toString());
        assertFalse(Theme.get(a).featureOn("st_onehand", true));
    }

    @Test
    public void adbStatusTapReconnects() {
        endpoint(1);   // nothing listens there
        MainActivity a = launch();
        // A refused connection leaves the status at "awaiting pairing".
        waitFor("failure shown", () -> text(a, "adbStatus").equals("ADB: awaiting pairing"));
        endpoint(headset.port);
        // The status line is clickable and retries with the endpoint now stored, the shared
        // headset's port.
        view(a, "adbStatus").performClick();
        waitFor("ADB connected", () -> text(a, "adbStatus").equals("ADB: connected"));
        assertTrue(AdbManager.getInstance(a).isConnected());
    }

    private static void type(Activity a, String id, String s) { ((EditText) view(a, id)).setText(s); }

    @Test
    public void wirelessDebuggingSetupPairsFinalizesAndConnects() throws Exception {
        // This process refuses unknown keys until paired and is not shared, so it is stopped in
        // finally.
        HeadsetProcess locked = new HeadsetProcess(false);
        try {
            endpoint(1);
            MainActivity a = launch();
            // Handlers are called directly with a null View. With the port fields still empty,
            // each one only shows a toast.
            a.onPairEmbedded(null);
            assertEquals("Enter the pairing port and code first", ShadowToast.getTextOfLatestToast());
            a.onFinalizeConnection(null);
            assertEquals("Enter the Wireless Debugging port first", ShadowToast.getTextOfLatestToast());

            // a wrong code is refused, and the unpaired key with it
            type(a, "adbPairPort", "" + locked.pairPort);
            type(a, "adbPairCode", "111111");
            a.onPairEmbedded(null);
            type(a, "adbDebugPort", "" + locked.port);
            a.onFinalizeConnection(null);
            // Pairing with the wrong code fails, so the key stays unknown and the ADB link is
            // refused.
            waitFor("refusal", () -> locked.output.contains("adb: refused an unknown key"));
            assertTrue(locked.output.contains("pairing refused: wrong code"));
            assertFalse(AdbManager.getInstance(a).isConnected());

            type(a, "adbPairCode", HeadsetProcess.CODE);
            a.onPairEmbedded(null);
            // Pairing alone does not connect; finalizing with the debug port opens the link.
            assertEquals("Pairing submitted \u00b7 enter debug port to finalize", text(a, "adbStatus"));
            a.onFinalizeConnection(null);
            waitFor("paired link", () -> AdbManager.getInstance(a).isConnected());
            // A link opened this way also starts the input watcher, which shows as getevent on
            // this headset.
            waitFor("input watcher", () -> locked.commands().contains("getevent -l"));

            // connect swaps the setup panel for the manage panel, whose button brings it back
            type(a, "adbConnectPort", "" + locked.port);
            // adbConnectPort is a separate field from adbDebugPort and feeds the connect handler.
            a.onConnectEmbedded(null);
            assertEquals(View.GONE, view(a, "adbSetupPanel").getVisibility());
            assertEquals(View.VISIBLE, view(a, "adbHostManage").getVisibility());
            a.onShowEmbeddedSetup(null);
            assertEquals(View.VISIBLE, view(a, "adbSetupPanel").getVisibility());
            assertEquals(View.GONE, view(a, "adbHostManage").getVisibility());

            a.onOpenWirelessDebugging(null);
            // The Wireless Debugging settings action is checked as a literal string, next to the
            // general Settings action.
            assertEquals("android.settings.WIRELESS_DEBUGGING_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
            a.onOpenSettings(null);
            assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        } finally {
            locked.stop();
        }
    }
}
