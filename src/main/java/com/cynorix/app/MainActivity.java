package com.cynorix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    private static final int REQ_OVERLAY = 1001;

    private final Handler ui = new Handler(Looper.getMainLooper());
    Theme theme;
    private AdbManager adb;

    private Button btnOverlay;
    private TextView overlayHint, adbStatus, featureLine;

    private TextView overlayTitle, overlayState;
    private FrameLayout switchHolder;
    private ToggleSwitch overlaySwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        theme = Theme.get(this);
        adb = AdbManager.getInstance(this);
        host = EmbeddedAdbHost.get(this);

        btnOverlay = findViewById(R.id.btnOverlay);
        overlayHint = findViewById(R.id.overlayHint);
        adbStatus = findViewById(R.id.adbStatus);
        featureLine = findViewById(R.id.featureLine);
        overlayTitle = findViewById(R.id.overlayTitle);
        overlayState = findViewById(R.id.overlayState);
        switchHolder = findViewById(R.id.overlaySwitchHolder);

        Typeface f = Theme.typeface(theme.font());
        btnOverlay.setTypeface(f);
        overlayHint.setTypeface(f);
        adbStatus.setTypeface(f);
        featureLine.setTypeface(f);
        overlayTitle.setTypeface(f);
        overlayState.setTypeface(f);

        featureLine.setText(Feature.featureCount() + " features  \u00b7  " + Feature.tabCount() + " tabs");
        featureLine.setTextColor(theme.accent());

        // the overlay on/off switch, starting from the saved state
        overlaySwitch = new ToggleSwitch(this, theme.accent());
        overlaySwitch.forceState(theme.overlayEnabled());
        overlaySwitch.setOnToggle(new ToggleSwitch.OnToggle() {
            @Override public void onToggle(boolean on) { setOverlayEnabled(on); }
        });
        switchHolder.addView(overlaySwitch);

        // tapping anywhere on the card also flips it
        findViewById(R.id.overlayCard).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { overlaySwitch.setChecked(!overlaySwitch.isChecked(), true); }
        });

        btnOverlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestPermission(); }
        });

        // One-hand open mode: switch between mixed and single mode, and pick
        // which controller is used
        findViewById(com.stripes.stripesadb.R.id.oneHandHand).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean single = !theme.featureOn("st_onehand", false);
                theme.setFeatureOn("st_onehand", single);
                ((Button)v).setText(single ? "OPEN MODE: SINGLE" : "OPEN MODE: MIXED");
            }
        });
        findViewById(com.stripes.stripesadb.R.id.oneHandToggle).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int hand = theme.featureChoice("st_onehand_hand", 0) ^ 1;
                theme.setFeatureChoice("st_onehand_hand", hand);
                ((Button)v).setText(hand != 0 ? "OPEN CONTROLLER: RIGHT" : "OPEN CONTROLLER: LEFT");
            }
        });

        // Tap the ADB status text to reconnect when disconnected.
        adbStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adb.isConnected()) connectAdb();
            }
        });

        refreshHostPanel();
        refresh();
        connectAdb();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        // If the overlay is enabled, restart its service when it isn't running
        if (theme.overlayEnabled() && Settings.canDrawOverlays(this)
                && OverlayService.instance == null) startOverlayService();
    }

    private void setOverlayEnabled(boolean on) {
        if (on && !Settings.canDrawOverlays(this)) {
            overlaySwitch.forceState(false);
            toast("Grant the overlay permission first");
            requestPermission();
            return;
        }
        theme.setOverlayEnabled(on);
        if (on) { startOverlayService(); toast("Overlay on \u00b7 LT + RT"); }
        else    { stopOverlayService();  toast("Overlay off"); }
        refresh();
    }

    private void refresh() {
        boolean granted = Settings.canDrawOverlays(this);
        boolean on = theme.overlayEnabled();
        int accent = theme.accent();

        if (overlaySwitch != null) {
            // keep the switch in sync with the saved state
            if (overlaySwitch.isChecked() != on) overlaySwitch.forceState(on);
        }

        if (!granted)      { overlayState.setText("Permission needed"); overlayState.setTextColor(0xFFFF6B6B); }
        else if (on)       { overlayState.setText("Running"); overlayState.setTextColor(accent); }
        else               { overlayState.setText("Stopped"); overlayState.setTextColor(0xFF7C7C86); }

        overlayHint.setText(!granted ? "Grant the permission to use the overlay"
                : on ? "SELECT AN OPEN MODE BELOW" : "Switch the overlay on to use it");
        btnOverlay.setVisibility(granted ? View.GONE : View.VISIBLE);
    }

    private void requestPermission() {
        if (Settings.canDrawOverlays(this)) { refresh(); return; }
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())), REQ_OVERLAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_OVERLAY) {
            if (Settings.canDrawOverlays(this)) {
                theme.setOverlayEnabled(true);
                startOverlayService();
                toast("Overlay on \u00b7 LT + RT");
            } else toast("Overlay permission denied");
            refresh();
        }
    }

    private void connectAdb() {
        setStatus("ADB: connecting...", 0xFF8A8A90);
        adb.connect(new AdbManager.ConnectionCallback() {
            @Override public void onConnected() {
                ui.post(new Runnable() { @Override public void run() {
                    setStatus("ADB: connected", theme.accent());
                    // Connected: start the input watcher
                    InputWatcher.get().start(adb);
                }});
            }
            @Override public void onDisconnected(final String reason) {
                ui.post(new Runnable() { @Override public void run() { setStatus("ADB: awaiting pairing", 0xFFFF6B6B); }});
            }
        });
    }

    private void setStatus(String text, int color) {
        if (adbStatus != null) { adbStatus.setText(text); adbStatus.setTextColor(color); }
    }

    private void startOverlayService() {
        Intent i = new Intent(this, OverlayService.class);
        try { startForegroundService(i); } catch (Exception e) { startService(i); }
    }
    private void stopOverlayService() {
        OverlayService instance = OverlayService.instance;
        if (instance != null) instance.shutdown();
        try { stopService(new Intent(this, OverlayService.class)); } catch (Exception ignored) {}
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }


    private static final String HOST_PREFS = "embedded_adb_state";
    private static final String HOST_CONNECTED_KEY = "connected_v2";
    private EmbeddedAdbHost host;

    private boolean hostPaired() {
        return getSharedPreferences(HOST_PREFS, MODE_PRIVATE).getBoolean(HOST_CONNECTED_KEY, false);
    }

    private String inputText(String idName) {
        int id = getResources().getIdentifier(idName, "id", getPackageName());
        EditText e = findViewById(id);
        return e.getText().toString().trim();
    }

    private void refreshHostPanel() {
        boolean paired = hostPaired();
        findViewById(getResources().getIdentifier("adbSetupPanel", "id", getPackageName()))
                .setVisibility(paired ? View.GONE : View.VISIBLE);
        findViewById(getResources().getIdentifier("adbHostManage", "id", getPackageName()))
                .setVisibility(paired ? View.VISIBLE : View.GONE);
    }

    private void setHostPaired(boolean value) {
        getSharedPreferences(HOST_PREFS, MODE_PRIVATE).edit().putBoolean(HOST_CONNECTED_KEY, value).apply();
        refreshHostPanel();
    }

    public void onOpenSettings(View ignored) {
        try {
            Intent i = new Intent(Settings.ACTION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            toast("Unable to open Android Settings");
        }
    }

    public void onOpenWirelessDebugging(View ignored) {
        try {
            startActivity(new Intent("android.settings.WIRELESS_DEBUGGING_SETTINGS"));
        } catch (Exception ignoredAgain) {
            startActivity(new Intent("android.settings.DEVELOPMENT_SETTINGS"));
        }
    }

    public void onPairEmbedded(View ignored) {
        String pair = inputText("adbPairPort");
        String code = inputText("adbPairCode");
        if (pair.length() == 0 || code.length() == 0) { toast("Enter the pairing port and code first"); return; }
        String endpoint = "127.0.0.1:" + pair;
        host.pair(endpoint, code);
        setStatus("Pairing submitted \u00b7 enter debug port to finalize", 0xFFFF2020);
    }

    public void onFinalizeConnection(View ignored) {
        String debug = inputText("adbDebugPort");
        if (debug.length() == 0) { toast("Enter the Wireless Debugging port first"); return; }
        host.finalizeConnect(debug);
        setStatus("ADB: finalizing connection...", 0xFFFF2020);
    }

    public void onConnectEmbedded(View ignored) {
        String debug = inputText("adbConnectPort");
        if (debug.length() == 0) debug = "5555";
        String endpoint = "127.0.0.1:" + debug;
        host.connect(endpoint);
        setHostPaired(true);
        setStatus("Embedded ADB: connection requested", 0xFFFF2020);
    }

    public void onShowEmbeddedSetup(View ignored) {
        setHostPaired(false);
    }

}
