package com.cynorix.app;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The link to the headset's own adbd (wireless debugging on this device), signed in with
 *  the app's ADB key pair. Commands run in the order given on one background thread. */
public class AdbManager {

    public interface ConnectionCallback {
        void onConnected();
        void onDisconnected(String reason);
    }

    private static final String TAG = "AdbManager";
    private static AdbManager instance;

    public static synchronized AdbManager getInstance(Context ctx) {
        if (instance == null) instance = new AdbManager(ctx.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    private final AtomicReference<String> movement = new AtomicReference<>();
    private final AtomicReference<AdbConnection> conn = new AtomicReference<>();
    private final Object keyLock = new Object();
    private AdbCrypto crypto;
    private volatile Runnable onDrop;

    private AdbManager(Context ctx) { this.ctx = ctx; }

    public boolean isConnected() { return conn.get() != null; }

    /** runs when a live link drops (not on disconnect()) */
    public void setOnDrop(Runnable r) { onDrop = r; }

    /** Connect in the background to the endpoint that EmbeddedAdbHost saved. */
    public void connect(final ConnectionCallback cb) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                open(cb);
                cb.onConnected();
            } catch (Exception e) {
                Log.w(TAG, "connect failed", e);
                cb.onDisconnected(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }}, "adb-connect").start();
    }

    private synchronized void open(final ConnectionCallback cb) throws Exception {
        if (conn.get() != null) return;
        String endpoint = EmbeddedAdbHost.get(ctx).endpoint();
        int colon = endpoint.lastIndexOf(':');
        final AdbConnection[] self = new AdbConnection[1];
        // a socket whose reader tells when the headset end goes away
        Socket socket = new Socket() {
            @Override public InputStream getInputStream() throws IOException {
                return new FilterInputStream(super.getInputStream()) {
                    @Override public int read() throws IOException {
                        try { return seen(in.read()); } catch (IOException e) { seen(-1); throw e; }
                    }
                    @Override public int read(byte[] b, int off, int len) throws IOException {
                        try { return seen(in.read(b, off, len)); } catch (IOException e) { seen(-1); throw e; }
                    }
                    private int seen(int n) { if (n < 0) dropped(self[0], cb); return n; }
                };
            }
        };
        socket.connect(new InetSocketAddress(endpoint.substring(0, colon),
                Integer.parseInt(endpoint.substring(colon + 1))), 4000);
        socket.setTcpNoDelay(true);
        AdbConnection c = AdbConnection.create(socket, crypto());
        self[0] = c;
        try {
            if (!c.connect(12, TimeUnit.SECONDS, false)) throw new IOException("not authorised by the headset");
        } catch (Exception e) {
            try { c.close(); } catch (IOException ignored) {}
            throw e;
        }
        conn.set(c);
    }

    private void dropped(AdbConnection c, ConnectionCallback cb) {
        if (c == null || !conn.compareAndSet(c, null)) return;
        Log.w(TAG, "link dropped");
        Runnable r = onDrop;
        if (r != null) r.run();
        cb.onDisconnected("link dropped");
    }

    public void disconnect() {
        AdbConnection c = conn.getAndSet(null);
        movement.set(null);
        if (c != null) try { c.close(); } catch (IOException ignored) {}
    }

    /** Queue shell commands; they run on the headset in the order given. */
    public void executeFast(final String cmd) {
        commands.execute(new Runnable() { @Override public void run() { shell(cmd); }});
    }

    /** Queue a movement write; a newer one replaces one not sent yet. */
    public void sendMovement(String cmd) {
        if (movement.getAndSet(cmd) != null) return;   // the queued task will send the newest
        commands.execute(new Runnable() { @Override public void run() {
            String c = movement.getAndSet(null);
            if (c != null) shell(c);
        }});
    }

    /** Open a long-running shell command whose output is read from the stream. */
    AdbStream openShell(String cmd) throws IOException, InterruptedException {
        AdbConnection c = conn.get();
        if (c == null) throw new IOException("ADB not connected");
        try {
            return c.open("shell:" + cmd);
        } catch (IllegalStateException e) {   // the link closed meanwhile
            throw new IOException(e.getMessage());
        }
    }

    /** Run one command to its end. */
    private void shell(String cmd) {
        try {
            AdbStream s = openShell(cmd);
            while (!s.isClosed()) s.read();
        } catch (IOException | InterruptedException e) {
            // ended: the stream closes when the command is done
        }
    }

    /** The app's public key in ADB's format, as paired with the headset. */
    byte[] publicKey() throws IOException {
        try {
            return crypto().getAdbPublicKeyPayload();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The app's own key pair, made once and kept in its private files. */
    private AdbCrypto crypto() throws Exception {
        synchronized (keyLock) { return crypto != null ? crypto : (crypto = loadOrMakeKeys()); }
    }

    private AdbCrypto loadOrMakeKeys() throws Exception {
        AdbBase64 b64 = new AdbBase64() {
            @Override public String encodeToString(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }
        };
        File priv = new File(ctx.getFilesDir(), "adbkey"), pub = new File(ctx.getFilesDir(), "adbkey.pub");
        if (priv.exists() && pub.exists()) return AdbCrypto.loadAdbKeyPair(b64, priv, pub);
        AdbCrypto made = AdbCrypto.generateAdbKeyPair(b64);
        made.saveAdbKeyPair(priv, pub);
        return made;
    }
}
