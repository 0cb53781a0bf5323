package com.cynorix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import adbpairing.PairingClient;

/** Wireless-debugging setup on the headset itself: pairs the app's key with the pairing
 *  port, and saves the debug endpoint that AdbManager connects to. The steps run in the
 *  background, one after another. */
public class EmbeddedAdbHost {

    private static final String TAG = "EmbeddedAdbHost";
    /** the preferences that MainActivity keeps its setup panel state in */
    private static final String PREFS = "embedded_adb_state";
    private static final String KEY_ENDPOINT = "endpoint";
    private static EmbeddedAdbHost instance;

    public static synchronized EmbeddedAdbHost get(Context ctx) {
        if (instance == null) instance = new EmbeddedAdbHost(ctx.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final ExecutorService work = Executors.newSingleThreadExecutor();

    private EmbeddedAdbHost(Context ctx) { this.ctx = ctx; }

    private SharedPreferences prefs() { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /** host:port of the headset's adbd */
    String endpoint() { return prefs().getString(KEY_ENDPOINT, "127.0.0.1:5555"); }

    public void pair(final String endpoint, final String code) {
        work.execute(new Runnable() { @Override public void run() {
            try {
                int colon = endpoint.lastIndexOf(':');
                PairingClient.pair(endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1)),
                        code, AdbManager.getInstance(ctx).publicKey());
                Log.i(TAG, "paired with " + endpoint);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "pairing with " + endpoint + " failed: " + e.getMessage());
            }
        }});
    }

    /** the debug port shown under Wireless debugging, on this device */
    public void finalizeConnect(String port) { connect("127.0.0.1:" + port); }

    public void connect(final String endpoint) {
        prefs().edit().putString(KEY_ENDPOINT, endpoint).apply();
        work.execute(new Runnable() { @Override public void run() {
            final AdbManager adb = AdbManager.getInstance(ctx);
            adb.disconnect();
            adb.connect(new AdbManager.ConnectionCallback() {
                @Override public void onConnected() { InputWatcher.get().start(adb); }
                @Override public void onDisconnected(String reason) { Log.w(TAG, "connect to " + endpoint + ": " + reason); }
            });
        }});
    }
}
