package com.cynorix.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** One row in the menu.
 *
 * Kinds:
 *   TOGGLE_PROP  a debug.oculus.* property switched between two values
 *   CHOICE_PROP  one property, several selectable values
 *   ACTION       a shell command fired once
 *   MOD_TOGGLE   a mod run by the mod button (hold, press or latch)
 *   MOD_CHOICE   a tuning value for the mods
 *   SECTION, INFO  headers and read-only status rows
 *   UI_*         settings of the overlay itself */
public class Feature {
    public static final int TOGGLE_PROP = 0;
    private static final String GT = "com.AnotherAxiom.GorillaTag";
    public static final int CHOICE_PROP = 1;
    public static final int ACTION  = 2;
    public static final int MOD_TOGGLE = 3;
    public static final int MOD_CHOICE = 4;
    public static final int SECTION = 5;
    public static final int INFO    = 6;
    public static final int UI_TOGGLE = 7;
    public static final int UI_CHOICE = 8;
    public static final int UI_ACTION = 9;

    public static final String[] TAB_NAMES = {"Movement","Player","Overpowered","Settings","NEW"};

    public final int type;
    public final String id, name, what;
    public String prop;
    public String onVal, offVal;
    public String cmd;
    public String[] labels, values;
    public boolean confirm = false;
    public int def = 0;
    public boolean defOn = false;
    /** input button of a mod row */
    public int input = 1;
    /** 0 hold, 1 press, 2 latch */
    public int mode = 0;
    /** text shown under the name; mod rows also describe how they are used */
    public String hint() {
        if (type == MOD_TOGGLE) return Binds.usage(mode, input, what);
        return what;
    }

    private Feature(int t, String id, String n, String w) {
        type = t; this.id = id; name = n; what = w;
    }

    static Feature sec(String n) { return new Feature(SECTION, "sec_"+n, n, ""); }
    static Feature prop(String id, String n, String w, String p, String on, String off) {
        Feature f = new Feature(TOGGLE_PROP, id, n, w);
        f.prop = p; f.onVal = on; f.offVal = off; return f;
    }
    static Feature propOn(String id, String n, String w, String p) {
        return prop(id, n, w, p, "1", "0");
    }
    static Feature choice(String id, String n, String w, String p,
                          String[] l, String[] v, int def) {
        Feature f = new Feature(CHOICE_PROP, id, n, w);
        f.prop = p; f.labels = l; f.values = v; f.def = def; return f;
    }
    static Feature act(String id, String n, String w, String c) {
        Feature f = new Feature(ACTION, id, n, w); f.cmd = c; return f;
    }
    static Feature actC(String id, String n, String w, String c) {
        Feature f = act(id, n, w, c); f.confirm = true; return f;
    }
    /* Every mod shares the one mod button, so the button passed in is not used. */
    static Feature hold(String id, String n, String w, int b) {
        Feature f = new Feature(MOD_TOGGLE, id, n, w); f.input = 1; f.mode = 0; return f;
    }

    /** The press twin of hold. */
    static Feature press(String id, String n, String w, int b) {
        Feature f = new Feature(MOD_TOGGLE, id, n, w); f.input = 1; f.mode = 1; return f;
    }

    static Feature latch(String id, String n, String w, int b) {
        Feature f = new Feature(MOD_TOGGLE, id, n, w); f.input = 1; f.mode = 2; return f;
    }
    static Feature modChoice(String id, String n, String w, String[] labels, int def) {
        Feature f = new Feature(MOD_CHOICE, id, n, w);
        f.labels = labels; f.def = def; return f;
    }
    static Feature info(String id, String n) { return new Feature(INFO, id, n, ""); }
    static Feature uiTog(String id, String n, String w, boolean d) {
        Feature f = new Feature(UI_TOGGLE, id, n, w); f.defOn = d; return f;
    }
    static Feature uiCho(String id, String n, String w, String[] l, int d) {
        Feature f = new Feature(UI_CHOICE, id, n, w); f.labels = l; f.def = d; return f;
    }
    static Feature uiAct(String id, String n, String w) {
        return new Feature(UI_ACTION, id, n, w);
    }

    /** number of tabs */
    public static int tabCount() {
        return TABS.size();
    }

    /** total unique features, sections and info rows excluded */
    public static int featureCount() {
        HashSet<String> all = new HashSet<>();
        for (int i = 0; i < TABS.size(); i++)
            for (Feature f : TABS.get(i))
                if (f.type != SECTION && f.type != INFO) all.add(f.id);
        return all.size();
    }
    /** all rows, an id shown in several tabs counts once per tab */
    public static int rowCount() {
        int n = 0;
        for (int i = 0; i < TABS.size(); i++)
            for (Feature f : TABS.get(i))
                if (f.type != SECTION && f.type != INFO) n++;
        return n;
    }
    public static Feature byId(String id) {
        for (int i = 0; i < TABS.size(); i++)
            for (Feature f : TABS.get(i))
                if (f.id.equals(id)) return f;
        return null;
    }

    /* all tabs, built once at class load */
    private static final List<List<Feature>> TABS = new ArrayList<>();
    static {
        TABS.add(movement());
        TABS.add(player());
        TABS.add(overpowered());
        TABS.add(settings());
        TABS.add(newTab());
    }

    private static List<Feature> movement() {
        List<Feature> v = new ArrayList<>();
        v.add(sec("FLIGHT"));
        v.add(hold("fly",        "Fly", "flies you forward, add LT to climb", 1));
        v.add(hold("velfly",     "Velocity Fly", "builds speed the longer you hold", 1));
        v.add(hold("hover",      "Hover Fly", "no gravity, hangs where you stop", 1));
        v.add(hold("glide",      "Glide", "momentum keeps carrying you", 1));
        v.add(hold("noclip",     "Noclip Fly", "fly through everything", 11));
        v.add(hold("stickfly",   "Joystick Fly", "move with the stick, L stick climbs", 9));
        v.add(hold("strafe",     "Stick Strafe", "slide sideways", 10));
        v.add(hold("autofwd",    "Auto Forward", "constant forward drift", 3));
        v.add(hold("slowfall",   "Slow Fall", "sink gently instead of dropping", 4));
        v.add(hold("airbrake",   "Air Brake", "kills all your momentum", 4));

        v.add(sec("TELEPORTS AND BURSTS"));
        v.add(press("dash",       "Dash", "one long shove forward", 1));
        v.add(modChoice("c_dash", "Dash distance", "how far a dash throws you", Mods.DASH_LABELS, 2));
        v.add(press("blink",      "Blink TP", "instant hop forward", 1));
        v.add(modChoice("c_blink","Blink distance","blink and phase range", Mods.BLINK_LABELS, 1));
        v.add(press("phase",      "Phase Step", "long step through geometry", 1));
        v.add(press("launch",     "Rocket Launch", "fires you straight up", 2));
        v.add(press("moonjump",   "Moon Jump", "floaty arc with a soft landing", 1));
        v.add(press("ledge",      "Ledge Boost", "small pop to clear a ledge", 1));
        v.add(press("recallsave", "Save Recall Point", "marks where you stand", 3));
        v.add(press("recallgo",   "Return To Recall", "teleports back to your mark", 4));

        v.add(sec("CLIMBING AND TRAVERSAL"));
        v.add(hold("climbassist", "Climb Assist", "pulls you up any surface", 3));
        v.add(hold("wallrun",     "Wall Run", "runs you up and along a wall", 4));
        v.add(hold("surf",        "Surf", "smooth wave ride, good on ice", 1));
        v.add(hold("bunnyhop",    "Bunny Hop", "auto hops while moving forward", 1));
        v.add(hold("swim",        "Swim Mode", "stroke pushes, wavy travel", 1));
        v.add(hold("zigzag",      "Zig Zag Run", "weaves while you move forward", 1));
        v.add(latch("orbit",   "Orbit Spot", "circles the spot you turned it on at", 1));

        v.add(sec("TUNING"));
        v.add(modChoice("c_speed",  "Speed", "applies to every flight mod", Mods.SPEED_LABELS, 1));
        v.add(modChoice("c_accel",  "Acceleration", "how fast velocity builds", Mods.ACCEL_LABELS, 1));
        v.add(modChoice("c_climb",  "Climb rate", "vertical speed multiplier", Mods.CLIMB_LABELS, 1));
        v.add(modChoice("c_smooth", "Smoothing", "lower is snappier", Mods.SMOOTH_LABELS, 2));
        return v;
    }

    private static List<Feature> player() {
        List<Feature> v = new ArrayList<>();
        v.add(sec("LONG ARMS  (no headlock, hands keep tracking)"));
        v.add(info("pl_i_how", "Method"));
        v.add(latch("longarms",    "Long Arms", "shrinks the world so you reach further", 1));
        v.add(modChoice("c_arm",   "Arm reach", "how much longer your arms get", Mods.ARM_LABELS, 2));
        v.add(info("pl_i_scale",   "Live scale"));

        v.add(sec("BODY SIZE"));
        v.add(latch("tinymonke",  "Tiny Monke", "huge arms, tiny body", 1));
        v.add(latch("giantmonke", "Giant Monke", "big body, short reach", 1));
        v.add(latch("tall",       "Taller", "raises how high you stand", 1));
        v.add(latch("short",      "Shorter", "lowers how high you stand", 4));
        v.add(modChoice("c_height", "Height amount", "metres up or down", Mods.HEIGHT_LABELS, 1));
        v.add(latch("sideshift", "Side Shift", "offsets your body sideways", 3));

        v.add(sec("FREEZE  (headlock only while held)"));
        v.add(hold("ghostmonke", "Ghost Monke", "freezes your body and hands", 1));
        v.add(hold("freezebody", "Freeze Body", "locks you exactly in place", 2));
        v.add(hold("anchor",     "Anchor", "cannot be pushed or grabbed", 3));

        v.add(sec("CAMERA"));
        v.add(hold("third",    "Third Person", "pulls the camera behind you", 3));
        v.add(hold("shoulder", "Over Shoulder", "offset third person view", 4));
        v.add(hold("topdown",  "Top Down", "look down on the map", 1));
        v.add(hold("lowangle", "Low Angle", "camera down at floor level", 1));
        v.add(hold("spectate", "Spectate Cam", "high and back, whole lobby", 1));
        v.add(modChoice("c_third", "Camera distance", "how far back", Mods.THIRD_LABELS, 1));

        v.add(sec("FLIPS"));
        v.add(press("backflip",  "Backflip", "one clean backflip", 1));
        v.add(press("frontflip", "Frontflip", "one clean frontflip", 2));
        v.add(press("sideflip",  "Side Flip", "full sideways roll", 3));
        v.add(press("t360",      "360 Spin", "snappy full turn", 1));

        v.add(sec("SPIN AND SHAKE"));
        v.add(hold("spiny",    "Spin Bot", "spins your view around", 1));
        v.add(hold("spinx",    "Spin Pitch", "tumbles you forward", 2));
        v.add(hold("spinz",    "Barrel Roll", "rolls you sideways", 3));
        v.add(hold("spinall",  "Chaos Spin", "all three axes at once", 1));
        v.add(modChoice("c_spin", "Spin speed", "degrees per second", Mods.SPIN_LABELS, 1));

        v.add(hold("spaz",     "Spaz Rig", "violent jitter", 1));
        v.add(hold("wobble",   "Wobble", "slow drunken sway", 2));
        v.add(hold("quake",    "Earthquake", "hard vertical shaking", 4));
        v.add(hold("headbang", "Head Bang", "rhythmic nodding", 1));
        v.add(hold("vibrate",  "Micro Vibrate", "tiny fast buzz", 1));
        v.add(modChoice("c_shake", "Shake power", "how violent the shake is", Mods.SHAKE_LABELS, 1));

        v.add(hold("upside",  "Upside Down", "flips your whole view", 1));
        v.add(hold("tilt",    "Dutch Tilt", "holds a camera lean", 1));
        v.add(hold("lean",    "Auto Lean", "leans into your movement", 3));
        v.add(modChoice("c_tilt", "Tilt angle", "degrees of lean", Mods.TILT_LABELS, 1));
        return v;
    }

    private static List<Feature> overpowered() {
        List<Feature> v = new ArrayList<>();
        v.add(sec("LAUNCHES"));
        v.add(press("voidlaunch", "Void Launch", "flings you out of the map", 1));
        v.add(press("yeet",       "Yeet", "one huge diagonal launch", 2));
        v.add(press("stomp",      "Ground Stomp", "slams you straight down", 3));
        v.add(press("skybase",    "Sky Base", "parks you far above the map", 1));
        v.add(modChoice("c_sky",  "Sky height", "how high Sky Base sends you", Mods.SKY_LABELS, 1));
        v.add(press("undermap",   "Under Map", "drops you below the floor", 1));
        v.add(hold("charge",      "Charge", "hold to wind up, release to burst", 3));

        v.add(sec("TAG AND INFECTION"));
        v.add(press("tagdodge",   "Tag Dodge", "snaps you out of their reach", 1));
        v.add(press("escape",     "Panic Escape", "launches you back and up", 1));
        v.add(press("panicup",    "Panic Up", "rockets you straight out of a grab", 2));
        v.add(hold("juke",        "Juke", "constant side to side dodging", 1));
        v.add(hold("strobe",      "Strobe Step", "rapid hops, very hard to tag", 4));
        v.add(hold("speeddemon",  "Speed Demon", "everything moves far faster", 3));
        v.add(press("rubber",     "Rubberband", "snaps out then back to your spot", 1));

        v.add(sec("NETWORK  (lags them, not you)"));
        v.add(info("op_i_net", "Note"));
        v.add(uiAct("op_ping_micro", "Micro Blip 250ms", "tiny desync on their screen"));
        v.add(uiAct("op_ping_short", "Short Blip 1s", "you rubberband to others"));
        v.add(uiAct("op_ping_med",   "Medium Blip 3s", "strong desync"));
        v.add(uiAct("op_ping_long",  "Long Blip 6s", "max desync before a timeout"));
        v.add(uiAct("op_ping_pulse", "Pulse Mode 10x", "repeating blips, constant lag look"));
        v.add(uiAct("op_ping_stop",  "Stop Pulsing", "cancels pulse mode"));
        v.add(info("op_i_pulse", "Pulse"));

        v.add(sec("VISION"));
        Feature wf = propOn("op_wireframe", "Wireframe World", "see the map structure",
                "debug.oculus.distortion.wireframe");
        wf.defOn = true; v.add(wf);
        Feature depth = propOn("op_depth",  "Depth Vision",  "depth buffer instead of colour",
                "debug.oculus.showDepth");
        depth.defOn = true; v.add(depth);
        Feature nomask = propOn("op_nomask","No Lens Mask",  "full peripheral vision",
                "debug.oculus.visibilitymask.disable");
        nomask.defOn = true; v.add(nomask);
        v.add(propOn("op_grid",     "Angle Grid",
                            "measuring grid over the world", "debug.oculus.showTanAngleGrid"));
        v.add(propOn("op_guardian", "Pause Guardian",   "no boundary popup", "debug.oculus.guardian_pause"));
        v.add(choice("op_bright","Brightness",   "brighter monkes are easier to spot",
                "debug.oculus.colorScale", new String[]{"Dark","Normal","Bright","Blinding"},
                new String[]{"0.6","1.0","1.7","2.5"}, 1));

        v.add(sec("GAME"));
        v.add(act("op_launch", "Launch Gorilla Tag", "starts the game",
                "monkey -p " + GT + " -c android.intent.category.LAUNCHER 1"));
        v.add(act("op_rejoin", "Force Rejoin", "restarts the game to get a new lobby",
                "am force-stop " + GT + "; sleep 1; monkey -p " + GT
                + " -c android.intent.category.LAUNCHER 1"));
        v.add(actC("op_stop",  "Force Stop", "kills the game instantly",
                "am force-stop " + GT));
        return v;
    }

    /** the Stump Sim rows; not added to any tab */
    private static List<Feature> stump() {
        List<Feature> v = new ArrayList<>();
        v.add(sec("STUMP SIMULATOR"));
        v.add(hold("stumpsim", "Activate Stump Sim", "RT walks forward, LT walks back, with a step bob", 11));
        v.add(modChoice("c_stump", "Walk speed", "how fast you stump along", Mods.STUMP_LABELS, 1));
        v.add(info("sp_i_state", "Walking"));

        v.add(sec("COORDINATES"));
        v.add(info("sp_i_coords",  "Position"));
        v.add(info("sp_i_precise", "Precise"));
        v.add(info("sp_i_dir",     "Facing"));
        v.add(uiAct("sp_copy",         "Copy Coordinates", "copies X Y Z to the clipboard"));
        v.add(uiAct("sp_copy_precise", "Copy Precise", "four decimal places"));
        v.add(uiAct("sp_reset",        "Reset To Zero", "clears the coordinate readout"));

        v.add(sec("HELPERS"));
        v.add(hold("anchor",   "Hold Position", "stops you drifting while stumping", 3));
        v.add(hold("slowfall", "Slow Fall", "gentle descent between stumps", 4));
        return v;
    }

    private static List<Feature> settings() {
        List<Feature> v = new ArrayList<>();
        v.add(sec("MOD BUTTON"));
        v.add(uiCho("st_mod_button", "All mods button", "button used for every mod",
                new String[]{"Disabled","Right Trigger","Left Trigger","Right Grip","Left Grip","Menu"}, 1));

        v.add(sec("STATUS"));
        v.add(info("st_i_conn",     "ADB"));
        v.add(info("st_i_firing",   "Firing now"));
        v.add(info("st_i_headlock", "Headlock"));
        v.add(info("st_i_input",    "Last input"));
        v.add(info("st_i_armed",    "Mods"));

        v.add(sec("APPEARANCE"));
        v.add(uiCho("st_theme", "Theme", "accent colour", Theme.NAMES, 0));
        v.add(uiCho("st_font",  "Font", "menu typeface", Theme.FONT_NAMES, 0));
        v.add(uiCho("st_size",  "Window size", "how big the overlay is", Theme.SIZE_NAMES, 2));
        v.add(uiTog("st_compact", "Compact rows", "fits more on screen", false));
        v.add(uiTog("st_chips",   "Show input tags", "the RT / LT tag on each row", true));

        v.add(sec("ANIMATION"));
        v.add(uiCho("st_open",  "Open animation", "how the window arrives", Theme.ANIM_NAMES, 0));
        v.add(uiCho("st_close", "Close animation", "how it leaves", Theme.ANIM_NAMES, 7));
        v.add(uiCho("st_trans", "Tab transition", "between tabs", Theme.TRANS_NAMES, 0));
        v.add(uiCho("st_speed", "Animation speed", "duration", Theme.SPEED_NAMES, 1));
        v.add(uiTog("st_outline",      "Show outline", "glowing window border", true));
        v.add(uiTog("st_outline_anim", "Animate outline", "sweeps the border", true));
        v.add(uiTog("st_title_anim",   "Animate wordmark", "shimmer on the title", true));
        v.add(uiTog("st_coords",       "Show coordinates", "position in the sidebar", true));

        v.add(sec("PERFORMANCE"));
        v.add(choice("st_refresh", "Refresh rate", "90 is the sweet spot", "debug.oculus.refreshRate",
                new String[]{"60","72","80","90","120"}, new String[]{"60","72","80","90","120"}, 1));
        v.add(choice("st_texw", "Render width", "per eye", "debug.oculus.textureWidth",
                new String[]{"1024","1440","1832","2064"}, new String[]{"1024","1440","1832","2064"}, 2));
        v.add(choice("st_texh", "Render height", "per eye", "debug.oculus.textureHeight",
                new String[]{"1024","1440","1920","2096"}, new String[]{"1024","1440","1920","2096"}, 2));
        v.add(choice("st_fov", "Foveation", "blurs edges to save GPU", "debug.oculus.foveation.level",
                new String[]{"Off","Low","Med","High"}, new String[]{"0","1","2","3"}, 0));
        v.add(propOn("st_latelatch","Late Latch Pose", "lowest input lag", "debug.oculus.twPoseLateLatch"));
        v.add(propOn("st_gpu5", "Allow GPU Level 5", "unlocks the top GPU step", "debug.oculus.allowGPU5"));

        v.add(sec("RESET"));
        v.add(uiAct("st_reset_pos",   "Reset Position", "clears movement offset"));
        v.add(uiAct("st_reset_scale", "Reset World Scale", "back to normal size"));
        v.add(uiAct("st_reset_mods",  "Disarm All Mods", "turns every switch off"));
        v.add(uiAct("st_reset_all",   "Full Reset", "everything at once"));

        v.add(sec("OVERLAY"));
        v.add(uiAct("st_overlay_off", "Turn Off Overlay", "stops it until you switch it back on in the app"));
        v.add(uiAct("st_reconnect",   "Reconnect ADB", "re-opens the local socket"));
        v.add(uiAct("st_relearn",     "Relearn Controllers", "then press A and X"));

        v.add(info("st_i_count", "Features"));
        v.add(info("st_i_build", "Build"));
        return v;
    }

    /** rows kept in the tables but hidden from the tabs */
    private static boolean isRemoved(Feature f) {
        String id = f.id;
        return id != null && ("climbassist".equals(id) || "wallrun".equals(id) || "surf".equals(id)
                || "bunnyhop".equals(id) || "swim".equals(id) || "orbit".equals(id) || "longarms".equals(id)
                || "c_arm".equals(id) || !"st_gpu5".equals(id) && ("st_refresh".equals(id) || "st_texw".equals(id)
                || "st_texh".equals(id) || "st_fov".equals(id) || "st_latelatch".equals(id) || id.contains("arm")
                || id.contains("scale") || id.contains("launch") || "yeet".equals(id) || id.contains("stump")
                || id.contains("wireframe") || id.contains("depth") || id.contains("lens") || id.contains("mask")
                || id.contains("angle")));
    }

    private static List<Feature> newTab() {
        List<Feature> v = new ArrayList<>();
        v.add(prop("new_long_arms", "Long Arms", "", "debug.oculus.headlock", "1", "0"));
        v.add(act("new_battery_recharge", "Instant Battery Recharge", "", "dumpsys battery set level 100"));
        v.add(act("new_battery_zero", "0% Battery", "", "dumpsys battery set level 0"));
        v.add(act("new_battery_infinite", "Infinite Battery", "", "dumpsys battery set level 2147483647"));
        v.add(prop("new_pull_fast", "Pull Mod (Unlegit, FAST)", "", "debug.oculus.headlock", "1", "0"));
        v.add(prop("new_pull_legit", "Pull Mod (Legit, Average)", "", "debug.oculus.headlock", "1", "0"));
        return v;
    }

    /** the visible rows of one tab */
    public static List<Feature> tab(int i) {
        List<Feature> out = new ArrayList<>();
        for (Feature f : TABS.get(i))
            if (!isRemoved(f)) out.add(f);
        return out;
    }
}
