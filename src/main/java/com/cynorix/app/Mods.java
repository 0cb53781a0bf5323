package com.cynorix.app;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mod engine. Movement mods drive the head-lock translation/rotation system
 * properties; size mods write the IPD and seat-offset system properties.
 *
 * A mod is ON/OFF only (armed). Its tuning comes from small cycle pickers. When
 * an armed mod fires comes from the mod button + the mod's mode:
 *   mode 1 TAP   = one burst on each press of the selected input
 *   mode 2 TOGGLE= a press of the input turns the behaviour on/off
 *   else         = the behaviour only runs while you HOLD the input
 * Travel is eased toward the target (interpolation), not snapped unless the
 * smoothing choice is "Instant".
 */
public class Mods implements InputWatcher.Listener {

    /* Motion tick: the loop sleeps TICK_MS between frames and integrates every
     * frame with the fixed step TICK (1/72 s). */
    private static final long TICK_MS = 14L;
    private static final float TICK = 0.013888889f;

    public static final String FLY = "fly", HOVER = "hover", GLIDE = "glide", NOCLIP = "noclip",
            SURF = "surf", SWIM = "swim", WALL_RUN = "wallrun", CLIMB_ASSIST = "climbassist",
            ZIGZAG = "zigzag", JUKE = "juke", STROBE = "strobe", WOBBLE = "wobble", VIBRATE = "vibrate",
            SPAZ = "spaz", BUNNY_HOP = "bunnyhop", SPEED_DEMON = "speeddemon", SIDE_SHIFT = "sideshift",
            LONG_ARMS = "longarms", TINY_MONKE = "tinymonke", GIANT_MONKE = "giantmonke",
            STOMP = "stomp", CHARGE = "charge", DASH = "dash", BLINK = "blink", ESCAPE = "escape",
            TAG_DODGE = "tagdodge", PHASE = "phase", LAUNCH = "launch", YEET = "yeet",
            MOONJUMP = "moonjump", LEDGE = "ledge", ORBIT = "orbit",
            UPSIDE = "upside", SPIN_Z = "spinz", SHORT = "short", TALL = "tall",
            BACKFLIP = "backflip", SIDEFLIP = "sideflip", QUAKE = "quake", RUBBER = "rubber",
            VOID_LAUNCH = "voidlaunch", TILT = "tilt", PANIC_UP = "panicup",
            HEADBANG = "headbang", SPIN_X = "spinx", SPIN_Y = "spiny", RECALL_SAVE = "recallsave",
            RECALL_GO = "recallgo", LEAN = "lean", STRAFE = "strafe",
            THIRD = "third", FRONTFLIP = "frontflip", SPIN_ALL = "spinall", AIR_BRAKE = "airbrake",
            SLOWFALL = "slowfall", TOPDOWN = "topdown",
            VEL_FLY = "velfly", STUMP_SIM = "stumpsim",
            ANCHOR = "anchor", LOWANGLE = "lowangle", GHOST_MONKE = "ghostmonke",
            SPECTATE = "spectate", T360 = "t360", AUTO_FWD = "autofwd", FREEZE_BODY = "freezebody",
            SHOULDER = "shoulder", STICK_FLY = "stickfly", UNDER_MAP = "undermap",
            SKY_BASE = "skybase";

    public static final String C_ACCEL = "c_accel", C_ARM = "c_arm", C_BLINK = "c_blink", C_CLIMB = "c_climb",
            C_DASH = "c_dash", C_HEIGHT = "c_height", C_SHAKE = "c_shake", C_SKY = "c_sky",
            C_SMOOTH = "c_smooth", C_SPEED = "c_speed", C_SPIN = "c_spin", C_STUMP = "c_stump",
            C_THIRD = "c_third", C_TILT = "c_tilt";

    // CHARGE = charge then release to dash. DASH = a tap dash. BLINK = a short
    // teleport. PHASE = a longer blink. ESCAPE = jump-up + push, for dodging.
    // TAG_DODGE = quick side-juke. LAUNCH = upward burst. MOONJUMP = big arc.
    // LEDGE = jump up onto a ledge. ORBIT = circle around the spot where it was toggled on.
    // SIDE_SHIFT = push sideways. LONG_ARMS / TINY_MONKE / GIANT_MONKE scale IPD
    // (arm reach + world size). STOMP = hard drop. RUBBER pushes out, then returns.

    /* ----- cycle option sets (labels and values share an index) ----- */
    public static final String[] SPEED_LABELS = {"Slow","Medium","Fast","Extreme","Max","Ludicrous"};
    public static final float[]  SPEED_VALUES = {1.5f,3.5f,6.0f,10.0f,16.0f,26.0f};
    public static final String[] ACCEL_LABELS = {"Gentle","Normal","Snappy","Violent"};
    public static final float[]  ACCEL_VALUES = {4f,9f,16f,28f};
    public static final String[] DASH_LABELS  = {"5 m","10 m","20 m","40 m","75 m","150 m"};
    public static final float[]  DASH_VALUES  = {5f,10f,20f,40f,75f,150f};
    public static final String[] BLINK_LABELS = {"3 m","6 m","12 m","25 m","50 m"};
    public static final float[]  BLINK_VALUES = {3f,6f,12f,25f,50f};
    public static final String[] SMOOTH_LABELS= {"Instant","Light","Normal","Heavy"};
    public static final float[]  SMOOTH_VALUES= {1f,0.55f,0.30f,0.16f};
    public static final String[] CLIMB_LABELS = {"0.5x","1x","2x","3.5x"};
    public static final float[]  CLIMB_VALUES = {0.5f,1f,2f,3.5f};
    public static final String[] SPIN_LABELS  = {"Slow","Medium","Fast","Insane"};
    public static final float[]  SPIN_VALUES  = {120f,260f,480f,900f};
    public static final String[] SHAKE_LABELS = {"Subtle","Normal","Heavy","Insane"};
    public static final float[]  SHAKE_VALUES = {0.05f,0.15f,0.32f,0.60f};
    public static final String[] TILT_LABELS  = {"10","25","45","90"};
    public static final float[]  TILT_VALUES  = {10f,25f,45f,90f};
    public static final String[] SKY_LABELS   = {"20 m","50 m","100 m","250 m","500 m"};
    public static final float[]  SKY_VALUES   = {20f,50f,100f,250f,500f};
    public static final String[] THIRD_LABELS = {"1 m","2 m","3 m","5 m"};
    public static final float[]  THIRD_VALUES = {1f,2f,3f,5f};
    public static final String[] ARM_LABELS   = {"Off","Slight","Long","Very Long","Gibbon","Insane"};
    /* eye distance written to debug.oculus.ipd for each ARM_LABELS step.
     * Index 0 is the neutral 0.064. */
    public static final float[]  ARM_IPD     = {0.064f,0.080f,0.098f,0.120f,0.150f,0.190f};
    private static final float NEUTRAL_IPD = 0.064f;
    public static final String[] HEIGHT_LABELS= {"0.25 m","0.5 m","1 m","2 m"};
    public static final float[]  HEIGHT_VALUES= {0.25f,0.5f,1f,2f};
    public static final String[] STUMP_LABELS = {"Slow","Normal","Fast","Sprint"};
    public static final float[]  STUMP_VALUES = {0.8f,1.6f,2.8f,4.5f};

    /* ----- runtime state ----- */
    private final AdbManager adb;
    private final Theme theme;
    private Listener listener;

    /**
     * Mod state lives in two places:
     *  - armed    : is this mod switched ON at all (ON/OFF only)
     *  - latched  : for TOGGLE-mode mods, whether the behaviour is currently running
     * Both start OFF on every launch (not saved to disk).
     */
    private final Map<String, Boolean> armed  = new ConcurrentHashMap<>();
    /** selected index of each cycle picker, persisted through Theme. */
    private final Map<String, Integer> choice  = new ConcurrentHashMap<>();
    private final Map<String, Boolean> latched  = new ConcurrentHashMap<>();

    /* logical position (m from calibration). tgt* -> eased -> pos* -> render. */
    private volatile float posX, posY, posZ;
    private volatile float tgtX, tgtY, tgtZ;
    private volatile float velX, velY, velZ;
    private float flipPhase; private boolean flipping = false;
    private float recallX, recallY, recallZ; private boolean hasRecall = false;
    private boolean frozen = false; private float freezeX, freezeY, freezeZ;
    private float orbitPhase, orbitCX, orbitCZ; private boolean orbitSet = false;
    private volatile boolean lTrig, rTrig, lGrip, rGrip, aBtn, bBtn, xBtn, yBtn;
    private volatile float stickLX, stickLY, stickRX, stickRY;
    private float spinX, spinY, spinZ, shakePhase;
    private volatile float rotX, rotY, rotZ;
    private float swimPhase, stumpPhase, chargeHold;
    private float phase;          // running phase for oscillating mods

    private long lastStrobe, lastJuke;
    private volatile float curIpd = NEUTRAL_IPD, curVert = 0f, curHoriz = 0f;
    private int jukeSign = 1;
    private float flipDir; private int flipAxis; // axis 0=pitch,1=yaw,2=roll
    private volatile String lastScaleCmd = "";

    private volatile boolean loopRunning = false;
    private volatile boolean headlockOn = false;
    private volatile String lastMoveCmd = "";

    public interface Listener {
        void onModsChanged();
        /** position, ~20x/sec */
        void onPosition(float x, float y, float z);
        void onNotice(String s);
    }

    public Mods(AdbManager adb, Theme theme) {
        this.adb = adb; this.theme = theme;
        loadState();
        InputWatcher.get().addListener(this);
        adb.setOnDrop(this::onAdbDisconnected);
        startWatchdog();
        startPublisher();
    }

    public void setListener(Listener l) { listener = l; }

    /** Fresh start on every launch: NOTHING is on. armed/latched are memory-only. */
    private void loadState() {
        // Every toggle mod OFF, every cycle picker restored from its saved index.
        for (int t = 0; t < Feature.tabCount(); t++)
            for (Feature f : Feature.tab(t)) {
                if (f.type == Feature.MOD_TOGGLE) { armed.put(f.id, false); latched.put(f.id, false); }
                else if (f.type == Feature.MOD_CHOICE) choice.put(f.id, theme.modInt(f.id, f.def));
            }
    }

    /* =========================================================
     *  state + config API
     * ========================================================= */

    public boolean isOn(String id) { Boolean b = armed.get(id); return b != null && b; }

    public void set(String id, boolean on) {
        armed.put(id, on);
        if (!on) { latched.put(id, false); onDisarm(id); }
        applyWorldScale();   // a disarm may have returned the size to normal
        if (on) InputWatcher.get().start(adb); else releaseIfIdle();
        changed();
    }

    /** Reset transient movement state when a mod is turned off (stops interfering). */
    private void onDisarm(String id) {
        if ("ghostmonke".equals(id) || "freezebody".equals(id)) frozen = false;
        if ("orbit".equals(id)) orbitSet = false;
        if ("velfly".equals(id) || "glide".equals(id)) { velX = velY = velZ = 0f; }
        if ("spinx".equals(id) || "spiny".equals(id) || "spinz".equals(id) || "spinall".equals(id))
            spinX = spinY = spinZ = rotX = rotY = rotZ = 0f;
    }

    public int getChoice(String id, int def) { Integer v = choice.get(id); return v != null ? v : def; }
    public void setChoice(String id, int idx) { choice.put(id, idx); theme.setModInt(id, idx); applyWorldScale(); changed(); }

    /* =========================================================
     *  input query
     * ========================================================= */

    /** 1..8 = single buttons, 9/10 = right/left stick moved, 11 = both triggers. */
    private boolean inputActive(int code) {
        switch (code) {
            case 1: return rTrig;
            case 2: return lTrig;
            case 3: return rGrip;
            case 4: return lGrip;
            case 5: return aBtn;
            case 6: return bBtn;
            case 7: return xBtn;
            case 8: return yBtn;
            case 9: return (Math.abs(stickRX)+Math.abs(stickRY)) > 0f;
            case 10: return (Math.abs(stickLX)+Math.abs(stickLY)) > 0f;
            case 11: return rTrig && lTrig;
            default: return false;
        }
    }

    public boolean firing(String id) {
        if (!isOn(id)) return false;
        Feature f = Feature.byId(id);
        if (f == null) return false;
        if (f.mode == 2) { Boolean l = latched.get(id); return l != null && l; }
        if (f.mode == 1) return false;   // one-shot, never "held"
        int sel = theme.featureChoice("st_mod_button", 1);
        if (sel == 5) sel = 12;
        return inputActive(sel);
    }

    public boolean isLatched(String id) { Boolean l = latched.get(id); return l != null && l; }

    /* =========================================================
     *  world scale (arm length + size) -- IPD system props
     * ========================================================= */
    /**
     * Apply the arm / size / pose toggles through the three Oculus system
     * properties: eye distance (ipd) plus the vertical and horizontal offsets.
     * The write is skipped when it equals the last one sent.
     */
    private void applyWorldScale() {
        float ipd = NEUTRAL_IPD;
        if (firing(LONG_ARMS)) {
            int ai = getChoice("c_arm", 2);
            if (ai < 0 || ai >= ARM_IPD.length) ai = 2;
            ipd = ARM_IPD[ai];
        }
        if (firing(TINY_MONKE)) ipd = 0.030f;
        if (firing(GIANT_MONKE)) ipd = 0.130f;
        int hi = getChoice("c_height", 1);
        if (hi < 0 || hi >= HEIGHT_VALUES.length) hi = 1;
        float vert = 0f, horiz = 0f;
        if (firing(TALL)) vert += HEIGHT_VALUES[hi];
        if (firing(SHORT)) vert -= HEIGHT_VALUES[hi];
        if (firing(LONG_ARMS)) vert += (ipd - NEUTRAL_IPD) * 4f;   // arms reach with length
        if (firing(SIDE_SHIFT)) horiz = 0.5f;
        curIpd = ipd; curVert = vert; curHoriz = horiz;
        if (!adb.isConnected()) return;   // do NOT poison the change-detect while offline
        String cmd = "setprop debug.oculus.ipd " + fmt(ipd)
                + ";setprop debug.oculus.vertOffsetMeters " + fmt(vert)
                + ";setprop debug.oculus.horizOffsetMeters " + fmt(horiz);
        if (!cmd.equals(lastScaleCmd)) { adb.executeFast(cmd); lastScaleCmd = cmd; }
    }

    public String scaleStatus() {
        return String.format(Locale.US, "ipd %.3f  world %.0f%%", curIpd, (NEUTRAL_IPD / curIpd) * 100f);
    }

    /* =========================================================
     *  InputWatcher.Listener
     * ========================================================= */

    @Override public void onStick(float lx, float ly, float rx, float ry) {
        stickLX = lx; stickLY = ly; stickRX = rx; stickRY = ry;
        if ((Math.abs(lx)+Math.abs(ly)) > 0.01f) lastInputLabel = "L Stick";
        if ((Math.abs(rx)+Math.abs(ry)) > 0.01f) lastInputLabel = "R Stick";
        if (needsFrame()) startLoop();
    }

    @Override public void onButton(String key, boolean down) {
        if ("right_trigger".equals(key)) rTrig = down;
        else if ("left_trigger".equals(key)) lTrig = down;
        else if ("right_grip".equals(key)) rGrip = down;
        else if ("left_grip".equals(key)) lGrip = down;
        else if ("a_button".equals(key)) aBtn = down;
        else if ("b_button".equals(key)) bBtn = down;
        else if ("x_button".equals(key)) xBtn = down;
        else if ("y_button".equals(key)) yBtn = down;
        else return;
        if (down) lastInputLabel = niceKey(key);
        int input = inputFor(key);
        if (down) {
            handlePress(input);
            if (rTrig && lTrig) handlePress(11);
        } else if ((!rTrig && !rGrip) && isOn(CHARGE)) {
            if (chargeHold > 0.15f) { burst(0f, 0f, -Math.min(3f, chargeHold) * 14f * soft()); chargeHold = 0; }
        }
        applyWorldScale();
        if (needsFrame()) startLoop();
        changed();
    }

    /** map a button key to its input code (0 = not a known button) */
    private int inputFor(String key) {
        if ("right_trigger".equals(key)) return 1;
        if ("left_trigger".equals(key))  return 2;
        if ("right_grip".equals(key))    return 3;
        if ("left_grip".equals(key))     return 4;
        if ("a_button".equals(key)) return 5;
        if ("b_button".equals(key)) return 6;
        if ("x_button".equals(key)) return 7;
        if ("y_button".equals(key)) return 8;
        return 0;
    }

    private String niceKey(String key) {
        int in = inputFor(key);
        return in != 0 ? Binds.label(in) : key;
    }

    private float soft() { return 1f; }

    /* =========================================================
     *  button presses -- TOGGLE latches (mode 2), TAP bursts (mode 1)
     * ========================================================= */

    private void handlePress(int input) {
        float dash = DASH_VALUES[clampI(getChoice("c_dash", 2), DASH_VALUES.length)];
        float blink = BLINK_VALUES[clampI(getChoice("c_blink", 1), BLINK_VALUES.length)];
        int sel = theme.featureChoice("st_mod_button", 1);
        if (sel == 5) sel = 12;
        for (int t = 0; t < Feature.tabCount(); t++)
            for (Feature f : Feature.tab(t)) {
                if (f.type != Feature.MOD_TOGGLE) continue;
                if (sel != input || !isOn(f.id)) continue;
                if (f.mode == 2) {
                    boolean nv = !isLatched(f.id);
                    latched.put(f.id, nv);
                    if (ORBIT.equals(f.id) && nv) { orbitCX = posX; orbitCZ = posZ; orbitPhase = 0; orbitSet = true; }
                    notice(f.name + (nv ? " on" : " off"));
                    continue;
                }
                if (f.mode != 1) continue;
                // TAP: one short burst per press
                String id = f.id;
                if (DASH.equals(id)) burst(0f, 0.0f, -dash);
                else if (BLINK.equals(id)) burst(0f, 0.0f, -blink);
                else if (PHASE.equals(id)) burst(0f, 0.0f, -blink * 1.6f);
                else if (LAUNCH.equals(id)) burst(0f, 0.8f * dash, 0f);
                else if (MOONJUMP.equals(id)) { velY = 9f; velZ = -2.5f; engage(); }
                else if (LEDGE.equals(id)) burst(0f, 2.5f, -1.4f);
                else if (YEET.equals(id)) burst(18f, 18f, -18f);
                else if (STOMP.equals(id)) burst(0f, -25f, 0f);   // hard drop
                else if (VOID_LAUNCH.equals(id)) burst(0f, 60f, -60f); // into the sky
                else if (ESCAPE.equals(id)) burst(0f, 12f, 35f);
                else if (PANIC_UP.equals(id)) burst(0f, 40f, 0f);   // bolt straight UP
                else if (TAG_DODGE.equals(id)) burst((jukeSign = -jukeSign) * 20f, 4f, 0f);
                else if (RUBBER.equals(id)) rubber(20f);
                else if (BACKFLIP.equals(id)) startFlip(0, 1f);
                else if (FRONTFLIP.equals(id)) startFlip(0, -1f);
                else if (SIDEFLIP.equals(id)) startFlip(2, 1f);
                else if (T360.equals(id)) startFlip(1, 1f);
                else if (SKY_BASE.equals(id)) burst(0f, SKY_VALUES[clampI(getChoice("c_sky",1), SKY_VALUES.length)], 0f);
                else if (UNDER_MAP.equals(id)) burst(0f, -10f, 0f);
                else if (RECALL_SAVE.equals(id)) { recallX = posX; recallY = posY; recallZ = posZ; hasRecall = true; notice("Recall point saved"); }
                else if (RECALL_GO.equals(id)) {
                    if (hasRecall) { tgtX = recallX; tgtY = recallY; tgtZ = recallZ; engage(); startLoop(); notice("Recalled"); }
                    else notice("No recall point yet");
                }
                else if (CHARGE.equals(id)) { chargeHold = 0f; /* release sends */ }
            }
    }

    /** add a displacement to the target and play a smooth ease to reach it */
    private synchronized void burst(float dx, float dy, float dz) { tgtX += dx; tgtY += dy; tgtZ += dz; engage(); startLoop(); }

    /** push out, then snap back to where you started (Rubberbanding) */
    private synchronized void rubber(final float d) {
        tgtZ -= d; engage(); startLoop();
        new Thread(new Runnable() { public void run() {
            try { Thread.sleep(280); } catch (InterruptedException ignored) {}
            synchronized (Mods.this) { tgtZ += d; }
        } }, "delta-rubber").start();
    }

    /* =========================================================
     *  the continuous loop -- eases pos->tgt + applies oscillators
     * ========================================================= */
    /** back-flip / front-flip / side-flip / 360 turn as timed pitch/yaw/roll spins. */
    private void startFlip(int axis, float dir) { flipping = true; flipAxis = axis; flipDir = dir; flipPhase = 0; engage(); startLoop(); }

    /** world-size mods write system props, not the headlock, so they never keep
     *  the frame loop running on their own. */
    private static boolean isScaleMod(String id) {
        return LONG_ARMS.equals(id) || TINY_MONKE.equals(id) || GIANT_MONKE.equals(id) ||
                TALL.equals(id) || SHORT.equals(id) || SIDE_SHIFT.equals(id);
    }

    private boolean anyHeadlockFiring() {
        for (Map.Entry<String, Boolean> e : armed.entrySet()) {
            String id = e.getKey();
            if (isScaleMod(id)) continue;            // headlock-free size mod, not a frame-loop need
            if (firing(id)) return true;
        }
        return false;
    }

    private boolean anyFiring() {
        for (Map.Entry<String, Boolean> e : armed.entrySet())
            if (e.getValue() != null && e.getValue()) { if (firing(e.getKey())) return true; }
        return false;
    }

    private boolean needsFrame() {
        if (flipping) return true;
        if (anyHeadlockFiring()) return true;     // size mods never keep the frame loop hot
        return (Math.abs(tgtX - posX) + Math.abs(tgtY - posY) + Math.abs(tgtZ - posZ)) > 0.001f;
    }

    private void startLoop() {
        synchronized (this) {
            if (loopRunning) return;
            loopRunning = true;
        }
        Thread t = new Thread(new Runnable() { public void run() { runLoop(); } }, "delta-move");
        t.setPriority(Thread.MAX_PRIORITY);
        t.setDaemon(true);
        t.start();
    }

    private void runLoop() {
        int idle = 0;
        try {
            while (adb.isConnected()) {
                if (!needsFrame()) {
                    if (++idle > 20) break;
                    try { Thread.sleep(TICK_MS); } catch (InterruptedException e) { break; }
                    continue;
                }
                idle = 0;
                step();
                try { Thread.sleep(TICK_MS); } catch (InterruptedException e) { break; }
            }
        } catch (Exception ignored) {
        } finally {
            loopRunning = false;
            releaseIfIdle();   // re-check so we never strand the body
        }
    }

    private synchronized void step() {
        float speed  = SPEED_VALUES[clampI(getChoice("c_speed", 1), SPEED_VALUES.length)];
        if (firing(SPEED_DEMON)) speed *= 2.6f;
        float smooth = SMOOTH_VALUES[clampI(getChoice("c_smooth", 2), SMOOTH_VALUES.length)];
        float accel  = ACCEL_VALUES[clampI(getChoice("c_accel", 1), ACCEL_VALUES.length)];
        float climb  = CLIMB_VALUES[clampI(getChoice("c_climb", 1), CLIMB_VALUES.length)];
        float shake  = SHAKE_VALUES[clampI(getChoice("c_shake", 1), SHAKE_VALUES.length)];
        float spinSpeed = SPIN_VALUES[clampI(getChoice("c_spin", 1), SPIN_VALUES.length)];

        phase += TICK;

        // If a body-freezing mod (ghost monke / freeze / anchor) turns on, pin the
        // position in place; rotations and view offsets still play.
        boolean armedFreeze = firing(GHOST_MONKE) || firing(FREEZE_BODY) || firing(ANCHOR);
        if (armedFreeze && !frozen) { freezeX = posX; freezeY = posY; freezeZ = posZ; frozen = true; }
        if (!armedFreeze && frozen) { frozen = false; tgtX = posX; tgtY = posY; tgtZ = posZ; }

        // STUMP SIM: right trigger walks forward, left trigger walks back; the
        // step phase drives the head bob and sway below.
        if (firing(STUMP_SIM)) {
            float sv = STUMP_VALUES[clampI(getChoice("c_stump", 1), STUMP_VALUES.length)];
            if (rTrig) { tgtZ -= sv * TICK; stumpPhase += 7.5f * TICK; }
            if (lTrig) { tgtZ += sv * 0.7f * TICK; stumpPhase += 5.5f * TICK; }
        }

        // FLY -- fast forward + lift on left trigger; HOVER -- slower forward + lift
        if (firing(FLY)) { tgtZ -= speed * 1.7f * TICK; if (lTrig) tgtY += speed * climb * TICK; }
        if (firing(HOVER)) { tgtZ -= speed * TICK; if (lTrig) tgtY += speed * climb * TICK; }
        // NOCLIP / STICK FLY -- steer with the sticks
        if (firing(NOCLIP)) { tgtZ -= speed * 1.4f * TICK; tgtX += stickRX * speed * TICK; tgtZ += stickRY * speed * TICK; }
        if (firing(STICK_FLY)) { tgtX += stickRX * speed * TICK; tgtZ += stickRY * speed * TICK; tgtY -= stickLY * speed * climb * TICK; }
        // STRAFE + AUTO FORWARD -- left stick sideways, constant forward creep
        if (firing(STRAFE)) tgtX += stickLX * speed * TICK;
        if (firing(AUTO_FWD)) tgtZ -= speed * 0.55f * TICK;
        if (firing(SLOWFALL)) tgtY -= speed * 0.18f * TICK;
        // AIR BRAKE -- bleed off all airborne velocity
        if (firing(AIR_BRAKE)) { velX *= 0.80f; velY *= 0.80f; velZ *= 0.80f; }
        if (firing(VEL_FLY)) { // velocity-based: hold builds speed, release keeps coasting (drift)
            velZ -= accel * TICK;
            if (lTrig) velY += climb * accel * TICK;
            velX = cap(velX); velY = cap(velY); velZ = cap(velZ);
            tgtX += velX * TICK; tgtY += velY * TICK; tgtZ += velZ * TICK;
        }
        if (firing(GLIDE)) { // gentle forward push with velocity decay
            velZ -= accel * 0.7f * TICK;
            velX *= 0.993f; velY *= 0.989f; velZ *= 0.993f;
            velX = cap(velX); velY = cap(velY); velZ = cap(velZ);
            tgtX += velX * TICK; tgtY += velY * TICK; tgtZ += velZ * TICK;
        }
        // CLIMB ASSIST -- vertical climb; WALL RUN -- up + forward
        if (firing(CLIMB_ASSIST)) tgtY += speed * 1.1f * TICK;
        if (firing(WALL_RUN)) { tgtY += speed * 0.7f * TICK; tgtZ -= speed * 0.9f * TICK; }
        // SURF -- forward + a gentle sine rise and fall
        if (firing(SURF)) { tgtZ -= speed * 1.5f * TICK; tgtY += (float) Math.sin(phase * 2.2f) * 0.4f * TICK; }
        // BUNNY HOP -- forward with kicking y-hops
        if (firing(BUNNY_HOP)) {
            if (tgtY < 0.05f) velY = 6f;
            velY -= 4f * TICK; tgtY += velY * TICK; if (tgtY < 0f) tgtY = 0f;
            tgtZ -= speed * 1.2f * TICK;
        }
        // SWIM -- paddle surges with sin(phase); scales with stroke
        if (firing(SWIM)) {
            swimPhase += 3.2f * TICK;
            tgtZ -= (float) Math.abs(Math.sin(swimPhase)) * speed * 0.6f * TICK;
            tgtY += (float) Math.sin(swimPhase * 2f) * speed * 0.12f * TICK;
        }
        // ZIGZAG / JUKE / STROBE -- lateral motion
        if (firing(ZIGZAG)) { tgtX += (float) Math.sin(phase * 5.5f) * speed * 0.9f * TICK; tgtZ -= speed * TICK; }
        if (firing(ORBIT) && orbitSet) {
            orbitPhase += (speed / 3.5f) * (1.6f * TICK);
            tgtX = orbitCX + (float) Math.cos(orbitPhase) * 2.5f;
            tgtZ = orbitCZ + (float) Math.sin(orbitPhase) * 2.5f;
        }
        if (firing(JUKE)) {
            long now = System.currentTimeMillis();
            if (now - lastJuke > 220) { lastJuke = now; jukeSign = -jukeSign; }
            tgtX += jukeSign * (speed * 1.6f) * TICK;
        }
        if (firing(STROBE)) {
            long now = System.currentTimeMillis();
            if (now - lastStrobe > 140) { lastStrobe = now; tgtX += (float) (Math.random() - 0.5) * 2.4f; tgtZ += (float) (Math.random() - 0.5) * 2.4f; }
        }
        // CHARGE -- accumulate while held (released into a dash on letting go)
        if (firing(CHARGE)) chargeHold += TICK;
        if (frozen) { // GHOST MONKE BODY -- position frozen
            posX = freezeX; posY = freezeY; posZ = freezeZ;
            tgtX = freezeX; tgtY = freezeY; tgtZ = freezeZ;
        } else {
        // smooth: travel to target (instant when smooth==1)
        posX += (tgtX - posX) * smooth; posY += (tgtY - posY) * smooth; posZ += (tgtZ - posZ) * smooth;
        if (Math.abs(tgtX - posX) < 0.0005f) posX = tgtX;
        if (Math.abs(tgtY - posY) < 0.0005f) posY = tgtY;
        if (Math.abs(tgtZ - posZ) < 0.0005f) posZ = tgtZ;
        }

        // oscillators that draw a trajectory every tick
        shakePhase += 1.0f;
        float vx = 0, vy = 0, vz = 0;   // shake / wobble offsets
        if (firing(SPAZ)) {
            vx += (float) Math.sin(shakePhase * 3.1f) * shake;
            vy += (float) Math.cos(shakePhase * 2.3f) * shake;
            vz += (float) Math.sin(shakePhase * 4.7f) * shake;
        }
        if (firing(WOBBLE)) { vx += (float) Math.sin(phase * 1.6f) * shake * 2.2f; vz += (float) Math.cos(phase * 1.1f) * shake * 2.2f; }
        if (firing(QUAKE)) vy += (float) Math.sin(shakePhase * 6.2f) * shake * 1.6f;
        if (firing(VIBRATE)) { vx += (float) Math.sin(shakePhase * 14f) * shake * 0.35f; vy += (float) Math.cos(shakePhase * 17f) * shake * 0.35f; }
        if (firing(STUMP_SIM) && (rTrig || lTrig)) { vy += (float) Math.abs(Math.sin(stumpPhase)) * 0.09f; vx += (float) Math.sin(stumpPhase * 0.5f) * 0.05f; }

        // SPIN / UPSIDE / TILT / LEAN / HEADBANG -- each adds to the Euler rotation
        // on top of the others, so several rotation mods can play at once.
        float rx = 0, ry = 0, rz = 0;
        boolean rotOn = false;
        if (firing(SPIN_Y) || firing(SPIN_ALL)) { spinY += spinSpeed * TICK; rotOn = true; }
        if (firing(SPIN_X) || firing(SPIN_ALL)) { spinX += spinSpeed * TICK; rotOn = true; }
        if (firing(SPIN_Z) || firing(SPIN_ALL)) { spinZ += spinSpeed * 0.7f * TICK; rotOn = true; }
        spinX = wrap(spinX); spinY = wrap(spinY); spinZ = wrap(spinZ);
        rx = spinX; ry = spinY; rz = spinZ;
        if (firing(HEADBANG)) { rx += (float) Math.sin(phase * 6.5f) * 22f; rotOn = true; }
        if (firing(UPSIDE)) { rz += 180f; rotOn = true; }
        if (firing(TILT)) { rz += TILT_VALUES[clampI(getChoice("c_tilt", 1), TILT_VALUES.length)]; rotOn = true; }
        if (firing(LEAN)) { rz += clampF(-velX * 3.5f, -35f, 35f); rx += clampF(velZ * 2f, -25f, 25f); rotOn = true; }
        if (firing(TOPDOWN)) { rx += 70f; rotOn = true; }
        if (firing(LOWANGLE)) { rx -= 25f; rotOn = true; }
        if (firing(STUMP_SIM) && (rTrig || lTrig)) { rz += (float) Math.sin(stumpPhase) * 3.5f; rotOn = true; }
        if (flipping) { // BACKFLIP / FRONTFLIP / SIDEFLIP / 360
            flipPhase += 7.5f; float a = flipDir * flipPhase;
            if (flipAxis == 0) rx += a; else if (flipAxis == 1) ry += a; else rz += a;
            if (flipPhase >= 360f) { flipping = false; flipPhase = 0; }
            rotOn = true;
        }
        rotX = rx; rotY = ry; rotZ = rz;

        // THIRD-PERSON / SHOULDER / TOPDOWN / LOWANGLE / SPECTATE: constant view
        // offsets. THIRD stands you behind by the chosen distance; SHOULDER adds
        // more distance plus a sideways and upward shift; TOPDOWN lifts the view;
        // LOWANGLE dips it; SPECTATE moves up + back.
        float ox = 0f, oy = 0f, oz = 0f;
        int ti = clampI(getChoice("c_third", 1), THIRD_VALUES.length);
        if (firing(THIRD)) oz += THIRD_VALUES[ti];
        if (firing(SHOULDER)) { ox = 0.6f; oz += THIRD_VALUES[ti] * 0.8f; oy += 0.35f; }
        if (firing(TOPDOWN)) { oy += THIRD_VALUES[ti] * 1.6f; }
        if (firing(LOWANGLE)) { oy -= 0.7f; }
        if (firing(SPECTATE)) { oy += 6f; oz += 6f; }

        engage();
        // One write per tick, skipped when nothing changed.
        StringBuilder mv = new StringBuilder(180);
        mv.append("setprop debug.oculus.headlock.translation.x ").append(fmt(posX + vx + ox));
        mv.append(";setprop debug.oculus.headlock.translation.y ").append(fmt(posY + vy + oy));
        mv.append(";setprop debug.oculus.headlock.translation.z ").append(fmt(posZ + vz + oz));
        if (rotOn) {   // only touch rotation while a rotation mod is actually firing
            mv.append(";setprop debug.oculus.headlock.rotation.x ").append(fmt(rx));
            mv.append(";setprop debug.oculus.headlock.rotation.y ").append(fmt(ry));
            mv.append(";setprop debug.oculus.headlock.rotation.z ").append(fmt(rz));
        }
        String moveCmd = mv.toString();
        if (!moveCmd.equals(lastMoveCmd)) {   // change-detect whole tick (held value -> no write)
            adb.sendMovement(moveCmd);
            lastMoveCmd = moveCmd;
        }

        // estimate velocity from the remaining travel (used by LEAN)
        velX = velX * 0.85f + (tgtX - posX) / TICK * 0.15f;
        velZ = velZ * 0.85f + (tgtZ - posZ) / TICK * 0.15f;
    }

    private static int clampI(int v, int len) { if (v < 0) return 0; if (v >= len) return len - 1; return v; }

    /** Format a float for an Android shell command. A non-finite value would print
     *  as "Infinity"/"NaN", so it is replaced with 0 and huge values are clamped. */
    private static String fmt(float v) {
        if (Float.isNaN(v) || Float.isInfinite(v)) v = 0f;
        if (v > 1e6f) v = 1e6f; else if (v < -1e6f) v = -1e6f;
        return String.format(Locale.US, "%.4f", v);
    }
    private static float wrap(float v) { while (v >= 360f) v -= 360f; while (v <= -360f) v += 360f; return v; }
    private static float clampF(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static float cap(float v) { if (v > 40f || v < -40f) return v > 0 ? 40f : -40f; return v; }

    /* =========================================================
     *  headlock engage / release
     * ========================================================= */

    private void engage() {
        if (!headlockOn) {
            headlockOn = true;
            adb.executeFast("setprop debug.oculus.headlock 1");
        }
    }

    private synchronized void releaseIfIdle() {
        if (needsFrame()) return;
        forceRelease();
    }

    /** zero everything and drop out of head-lock. Safe to call repeatedly. */
    private synchronized void forceRelease() {
        lastMoveCmd = "";
        posX = posY = posZ = 0; tgtX = tgtY = tgtZ = 0; velX = velY = velZ = 0;
        rotX = rotY = rotZ = 0; spinX = spinY = spinZ = 0; frozen = false;
        if (!adb.isConnected()) { headlockOn = false; return; }
        if (!headlockOn) return;   // already released
        adb.executeFast(
                "setprop debug.oculus.headlock.translation.x 0;"
                + "setprop debug.oculus.headlock.translation.y 0;"
                + "setprop debug.oculus.headlock.translation.z 0;"
                + "setprop debug.oculus.headlock.rotation.x 0;"
                + "setprop debug.oculus.headlock.rotation.y 0;"
                + "setprop debug.oculus.headlock.rotation.z 0;"
                + "setprop debug.oculus.headlock 0");
        headlockOn = false;
    }

    /* =========================================================
     *  watchdog + position publisher
     * ========================================================= */

    /** safety net: release a stranded headlock, restart a loop that should be running. */
    private void startWatchdog() {
        Thread t = new Thread(new Runnable() { public void run() {
            while (true) {
                try { Thread.sleep(350); } catch (InterruptedException e) { break; }
                try {
                    if (headlockOn && !loopRunning && !needsFrame()) forceRelease();
                    if (needsFrame() && !loopRunning && adb.isConnected()) startLoop();
                } catch (Exception ignored) {}
            }
        } }, "delta-watchdog");
        t.setDaemon(true);
        t.start();
    }

    private void startPublisher() {
        Thread t = new Thread(new Runnable() { public void run() {
            while (true) {
                try {
                    Listener l = listener;
                    if (l != null) l.onPosition(posX, posY, posZ);
                } catch (Exception ignored) {}
                try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            }
        } }, "delta-publisher");
        t.setDaemon(true);
        t.start();
    }

    /** zero the position only; leaves toggle states alone */
    public void resetPosition() {
        posX = posY = posZ = 0; tgtX = tgtY = tgtZ = 0; velX = velY = velZ = 0;
        rotX = rotY = rotZ = 0; spinX = spinY = spinZ = 0;
        flipping = false; flipPhase = 0; frozen = false;
        forceRelease(); changed();
    }

    /** clear the six world-scale latches and put the size system properties back
     *  to neutral. */
    public void resetWorldScale() {
        latched.put(LONG_ARMS, false); latched.put(TINY_MONKE, false); latched.put(GIANT_MONKE, false);
        latched.put(TALL, false); latched.put(SHORT, false); latched.put(SIDE_SHIFT, false);
        curIpd = NEUTRAL_IPD; curVert = 0f; curHoriz = 0f; lastScaleCmd = "";
        if (adb.isConnected()) {
            adb.executeFast("setprop debug.oculus.ipd " + fmt(NEUTRAL_IPD)
                    + ";setprop debug.oculus.vertOffsetMeters " + fmt(0f)
                    + ";setprop debug.oculus.horizOffsetMeters " + fmt(0f));
        }
        changed();
    }

    /** full reset -- inputs back to 0 AND every mod set to OFF */
    public void resetAllMods() {
        for (Map.Entry<String, Boolean> e : armed.entrySet()) e.setValue(false);
        for (Map.Entry<String, Boolean> e : latched.entrySet()) e.setValue(false);
        aBtn = bBtn = xBtn = yBtn = lGrip = rGrip = lTrig = rTrig = false;
        stickLX = stickLY = stickRX = stickRY = 0; chargeHold = 0;
        hasRecall = false; frozen = false; orbitSet = false;
        resetWorldScale();      // the world-scale latches + system size/height
        resetPosition();
    }

    /** panic: zero everything and turn every mod off */
    public void panic() {
        resetAllMods();
        notice("Everything reset");
    }

    /** Called when the ADB connection drops. Turn every mod OFF (memory only) so
     *  nothing re-fires the instant it reconnects. */
    public void onAdbDisconnected() {
        headlockOn = false; loopRunning = false;
        for (Map.Entry<String, Boolean> e : armed.entrySet()) e.setValue(false);
        changed();
    }

    /** After a reconnect: forget the size change-detect cache and re-push the
     *  current size props. */
    public void reapplyWorldScale() {
        lastScaleCmd = "";
        applyWorldScale();
    }

    public void sleepWifi(final int ms) {
        if (!adb.isConnected()) return;
        adb.executeFast("svc wifi disable");
        new Thread(new Runnable() { public void run() {
            try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
            adb.executeFast("svc wifi enable");
        } }, "delta-wifi").start();
    }

    /** current eased position */
    public float getX() { return posX; }
    public float getY() { return posY; }
    public float getZ() { return posZ; }
    public String coordString() { return String.format(Locale.US, "%.2f, %.2f, %.2f", posX, posY, posZ); }
    /** full-precision position for each axis (4 decimals) */
    public String coordStringPrecise() {
        return String.format(Locale.US, "X %.4f  Y %.4f  Z %.4f", posX, posY, posZ);
    }
    /** dominant direction of the remaining travel: Forward/Back/Left/Right/Up/Down,
     *  "Idle" when nothing is being moved, "Frozen" when the rig is held. */
    public String directionLabel() {
        if (frozen) return "Frozen";
        float dx = tgtX - posX, dy = tgtY - posY, dz = tgtZ - posZ;
        float ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (Math.max(ax, Math.max(ay, az)) < 0.002f) return "Idle";
        if (az >= ax && az >= ay) return dz < 0 ? "Forward" : "Back";
        if (ax >= ay) return dx > 0 ? "Right" : "Left";
        return dy > 0 ? "Up" : "Down";
    }

    public boolean isFrozen() { return frozen; }

    public int armedCount() {   // mods currently ON (regardless of input held)
        int n = 0;
        for (Map.Entry<String, Boolean> e : armed.entrySet()) if (e.getValue() != null && e.getValue()) n++;
        return n;
    }
    public int firingCount() {  // mods whose behaviour is running right now
        int n = 0;
        for (Map.Entry<String, Boolean> e : armed.entrySet()) if (firing(e.getKey())) n++;
        return n;
    }
    /** one-line summary: how many mods are armed and how many are firing */
    public String activeSummary() {
        int a = armedCount(), f = firingCount();
        if (a == 0) return "none armed";
        return a + " armed, " + f + " firing";
    }
    private volatile String lastInputLabel = "none";
    private volatile String firingLabel = "nothing";
    public String lastInput() { return lastInputLabel; }
    public String firingNow() {
        StringBuilder sb = new StringBuilder();
        Set<String> listed = new HashSet<>();
        for (int t = 0; t < Feature.tabCount(); t++)
            for (Feature f : Feature.tab(t))
                if (f.type == Feature.MOD_TOGGLE && firing(f.id)) {
                    if (!listed.add(f.name)) continue;
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(f.name);
                }
        return sb.length() == 0 ? "nothing" : sb.toString();
    }
    public boolean headlockActive() { return headlockOn; }

    private void notice(String s) { Listener l = listener; if (l != null) l.onNotice(s); }
    private void changed() { Listener l = listener; if (l != null) l.onModsChanged(); }
}
