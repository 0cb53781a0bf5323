/*
 * Reads the headset's input events as text lines from one `getevent -l` shell stream on a daemon
 * thread, and turns button and stick lines into listener calls. It keeps the set of held buttons,
 * so each one can be released when the stream ends. A generation counter, guarded by the object's
 * monitor together with running and stream, lets reset() retire a reader: a reader whose
 * generation is stale neither stores its stream nor releases buttons. relearn() drops the device
 * filter until an A press and an X press have named the controllers' devices.
 */
package com.cynorix.app;

import com.tananaev.adblib.AdbStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The headset's controllers, read from a long-running `getevent -l` over ADB. */
public class InputWatcher {

    public interface Listener {
        void onButton(String key, boolean down);
        void onStick(float lx, float ly, float rx, float ry);
    }

    private static final InputWatcher INSTANCE = new InputWatcher();
    public static InputWatcher get() { return INSTANCE; }

    /**
     * Stick values closer to zero than this are reported as 0.
     */
    private static final float DEAD_ZONE = 0.08f;

    /**
     * Copy-on-write, so listeners can be added or removed while the reader thread is delivering
     * events.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keys currently down, by the names keyName gives, so releaseAll can send an up for each.
     */
    private final Set<String> held = new HashSet<>();
    /** lx, ly, rx, ry */
    private final float[] axes = new float[4];
    private boolean running;
    /**
     * Raised by reset() and by a reader that ends, so a thread holding an older value knows it is
     * no longer the current reader.
     */
    private int generation;
    private AdbStream stream;
    /** the controllers' devices; null while every device counts */
    private Set<String> devices;
    private boolean learning;
    private String learnA, learnX;

    private InputWatcher() {}

    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /** Open the event stream once; a later call does nothing while it runs. */
    public void start(final AdbManager adb) {
        final int gen;
        synchronized (this) {
            if (running || adb == null || !adb.isConnected()) return;
            running = true;
            // The reader thread keeps this snapshot and compares it with generation to see whether
            // it is still current.
            gen = generation;
        }
        // A daemon thread, so the reader never keeps the process alive.
        Thread t = new Thread(new Runnable() { @Override public void run() { read(adb, gen); }}, "input-watcher");
        t.setDaemon(true);
        t.start();
    }

    /** Close the stream and release each held button; the next start opens it anew. */
    public void reset() {
        AdbStream s;
        synchronized (this) {
            generation++;
            running = false;
            s = stream;
            stream = null;
        }
        close(s);
        releaseAll();
    }

    /** Forget the controllers: the devices of the next A press and X press become the only ones. */
    public synchronized void relearn() {
        devices = null;
        learnA = learnX = null;
        learning = true;
    }

    private void read(AdbManager adb, int gen) {
        AdbStream s = null;
        try {
            s = adb.openShell("getevent -l");
            synchronized (this) {
                // reset() ran while the shell was opening, so this reader is stale: it returns,
                // and the finally block only closes its stream.
                if (gen != generation) return;
                stream = s;
            }
            // The builder outlives each chunk, so a line split across two reads is joined before
            // it is handled.
            StringBuilder line = new StringBuilder();
            while (true) {
                byte[] chunk = s.read();
                if (chunk == null) continue;
                for (char ch : new String(chunk, StandardCharsets.UTF_8).toCharArray()) {
                    if (ch == '\n') { handle(line.toString().trim()); line.setLength(0); }
                    else line.append(ch);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the stream ended: the link dropped, getevent stopped or reset() closed it
        } finally {
            boolean current;
            synchronized (this) {
                current = gen == generation;
                // Only the current reader clears the state and raises the generation, so the next
                // start() opens a fresh reader.
                if (current) { running = false; stream = null; generation++; }
            }
            close(s);
            // A stale reader skips this because reset() has already released the buttons.
            if (current) releaseAll();
        }
    }

    /** one line: "/dev/input/event3: EV_KEY BTN_TR2 DOWN" or "/dev/input/event3: EV_ABS ABS_RX 00004000" */
    private void handle(String line) {
        String[] p = line.split("\\s+");
        // Skips any line whose first field is not a device path ending in ':'.
        if (p.length < 4 || !p[0].endsWith(":")) return;
        String device = p[0].substring(0, p[0].length() - 1);
        if ("EV_KEY".equals(p[1])) {
            String key = keyName(p[2]);
            if (key == null) return;
            boolean down = "DOWN".equals(p[3]);
            if (!down && !"UP".equals(p[3])) return;
            synchronized (this) {
                if (down && learning) {
                    if ("a_button".equals(key)) learnA = device;
                    if ("x_button".equals(key)) learnX = device;
                    // Once both presses are seen, the set holds one or two paths: one if A and X
                    // came from the same device.
                    if (learnA != null && learnX != null) {
                        devices = new HashSet<>();
                        devices.add(learnA);
                        devices.add(learnX);
                        learning = false;
                    }
                } else if (devices != null && !devices.contains(device)) return;
                if (down) held.add(key); else held.remove(key);
            }
            for (Listener l : listeners) l.onButton(key, down);
        } else if ("EV_ABS".equals(p[1])) {
            int axis = axisIndex(p[2]);
            if (axis < 0) return;
            float v;
            // The cast keeps the low 16 bits as a signed value: "0000c000" gives -16384, about
            // -0.5, and "00004000" gives 16384 / 32767, about 0.5.
            try { v = (short) Long.parseLong(p[3], 16) / 32767f; } catch (NumberFormatException e) { return; }
            // -32768 gives about -1.00003, which is clamped to -1.
            if (v > 1f) v = 1f; else if (v < -1f) v = -1f;
            // For example 0x0800 = 2048 gives 0.0625, which becomes 0.
            if (Math.abs(v) < DEAD_ZONE) v = 0f;
            float lx, ly, rx, ry;
            synchronized (this) {
                if (devices != null && !devices.contains(device)) return;
                // An unchanged axis makes no call, so repeated values inside the dead zone stay
                // quiet.
                if (axes[axis] == v) return;
                axes[axis] = v;
                // Snapshot taken under the lock, so listeners get all four axes consistently and
                // are called outside it.
                lx = axes[0]; ly = axes[1]; rx = axes[2]; ry = axes[3];
            }
            for (Listener l : listeners) l.onStick(lx, ly, rx, ry);
        }
    }

    private static String keyName(String code) {
        switch (code) {
            case "BTN_A": return "a_button";
            case "BTN_B": return "b_button";
            case "BTN_X": return "x_button";
            case "BTN_Y": return "y_button";
            case "BTN_TR2": return "right_trigger";
            case "BTN_TL2": return "left_trigger";
            case "BTN_TR": return "right_grip";
            case "BTN_TL": return "left_grip";
            default: return null;
        }
    }

    private static int axisIndex(String code) {
        switch (code) {
            case "ABS_X": return 0;
            case "ABS_Y": return 1;
            case "ABS_RX": return 2;
            case "ABS_RY": return 3;
            default: return -1;
        }
    }

    private void releaseAll() {
        List<String> keys;
        // held is copied and cleared under the lock, so the up events are sent without holding it.
        synchronized (this) { keys = new ArrayList<>(held); held.clear(); }
        for (String k : keys) for (Listener l : listeners) l.onButton(k, false);
    }

    private static void close(AdbStream s) {
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }
}
