/*
 * Keeps the overlay's look and behaviour in the "theme" SharedPreferences file behind one
 * application-wide instance. Settings rows store through the generic stores, which put "on_",
 * "choice_" or "mod_" before the row id. The named getters read those same keys; for example,
 * index() reads "choice_st_theme". Index getters clamp what they read, so a stale or bad stored
 * index falls back to 0. Each name array lines up one to one with the value array beside it.
 */
package com.cynorix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

/** Every setting of the overlay and the main screen, kept in the app's preferences.
 *  The settings rows store under their own row id, so a setting's getter and the
 *  generic row stores read the same value. */
public class Theme {

    public static final String[] NAMES = {"Red","Crimson","Orange","Amber","Yellow","Lime","Green","Mint",
            "Cyan","Sky","Blue","Indigo","Purple","Magenta","Pink","Mono"};
    /**
     * One colour for each entry of NAMES, in the same order.
     */
    private static final int[] ACCENTS = {0xFFFF2020,0xFFDC143C,0xFFFF7A1A,0xFFFFB300,0xFFFFE03A,0xFFB6F23A,
            0xFF2FD35B,0xFF3CF2B0,0xFF22D3EE,0xFF4FB3FF,0xFF3B6BFF,0xFF6C5CFF,0xFFA24BFF,0xFFF03CF0,
            0xFFFF6FB1,0xFFE6E6EA};

    public static final String[] FONT_NAMES = {"Default","Sans","Serif","Mono","Condensed","Light","Medium"};
    /**
     * null pairs with Default; typeface() returns Typeface.DEFAULT for index 0 without looking
     * here.
     */
    private static final String[] FONT_FAMILIES = {null,"sans-serif","serif","monospace",
            "sans-serif-condensed","sans-serif-light","sans-serif-medium"};

    public static final String[] SIZE_NAMES = {"Small","Medium","Large","Huge"};
    /**
     * Paired with SIZE_H and indexed by sizeIndex(): the default, 2 (Large), gives 600 by 380.
     */
    public static final int[] SIZE_W = {440, 520, 600, 700};
    public static final int[] SIZE_H = {280, 330, 380, 440};

    /** in the order of the cases of OverlayService.show() and hideAnimated() */
    public static final String[] ANIM_NAMES = {"Zoom","Flip Up","Fade","Rise","Drop","Sweep Left","Sweep Right",
            "Scale","Tip Over","Flip Turn","Fall","Spin","Compress","Bounce","None"};
    /** in the order of the cases of OverlayService.playTransition() */
    public static final String[] TRANS_NAMES = {"Rise","Fade","Slide","Zoom","Flip Up","Flip Turn","Drop",
            "Stagger","Push","None"};
    public static final String[] SPEED_NAMES = {"Fast","Normal","Slow","Very Slow"};
    /**
     * Milliseconds for each SPEED_NAMES entry, in the same order.
     */
    private static final int[] DURATIONS = {160, 260, 380, 520};

    private static Theme instance;

    public static synchronized Theme get(Context ctx) {
        if (instance == null) instance = new Theme(ctx.getApplicationContext());
        return instance;
    }

    private final SharedPreferences prefs;

    private Theme(Context ctx) {
        prefs = ctx.getSharedPreferences("theme", Context.MODE_PRIVATE);
    }

    public static Typeface typeface(int font) {
        // An index out of range also gets the default typeface.
        if (font <= 0 || font >= FONT_FAMILIES.length) return Typeface.DEFAULT;
        return Typeface.create(FONT_FAMILIES[font], Typeface.NORMAL);
    }

    /* ----- generic per-row stores ----- */
    public boolean featureOn(String id, boolean def) { return prefs.getBoolean("on_" + id, def); }
    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * getter called right after a setter sees the new value.
     */
    public void setFeatureOn(String id, boolean on) { prefs.edit().putBoolean("on_" + id, on).apply(); }
    public int featureChoice(String id, int def) { return prefs.getInt("choice_" + id, def); }
    public void setFeatureChoice(String id, int v) { prefs.edit().putInt("choice_" + id, v).apply(); }
    public int modInt(String id, int def) { return prefs.getInt("mod_" + id, def); }
    public void setModInt(String id, int v) { prefs.edit().putInt("mod_" + id, v).apply(); }

    /* ----- colours ----- */
    public int index() { return clamp(featureChoice("st_theme", 0), NAMES.length); }
    public void setIndex(int i) { setFeatureChoice("st_theme", i); }
    public int accent() { return ACCENTS[index()]; }
    /**
     * Index 15 is "Mono", which gets its own body and sidebar colours.
     */
    public int body() { return index() == 15 ? 0xFF141417 : 0xFF0D0D0F; }
    public int sidebar() { return index() == 15 ? 0xFF1B1B1F : 0xFF111114; }

    public int font() { return clamp(featureChoice("st_font", 0), FONT_NAMES.length); }
    public void setFont(int f) { setFeatureChoice("st_font", f); }

    public int sizeIndex() { return clamp(featureChoice("st_size", 2), SIZE_NAMES.length); }
    public void setSizeIndex(int i) { setFeatureChoice("st_size", i); }

    public boolean compact() { return featureOn("st_compact", false); }
    public void setCompact(boolean on) { setFeatureOn("st_compact", on); }
    public boolean inputChips() { return featureOn("st_chips", true); }
    public void setInputChips(boolean on) { setFeatureOn("st_chips", on); }
    public boolean hintsVisible() { return featureOn("st_hints", true); }
    public boolean outlineVisible() { return featureOn("st_outline", true); }
    public void setOutlineVisible(boolean on) { setFeatureOn("st_outline", on); }
    public boolean outlineAnimated() { return featureOn("st_outline_anim", true); }
    public void setOutlineAnimated(boolean on) { setFeatureOn("st_outline_anim", on); }
    public boolean titleAnimated() { return featureOn("st_title_anim", true); }
    public void setTitleAnimated(boolean on) { setFeatureOn("st_title_anim", on); }
    public boolean coordsVisible() { return featureOn("st_coords", true); }
    public void setCoordsVisible(boolean on) { setFeatureOn("st_coords", on); }
    public boolean headTracking() { return featureOn("st_head", true); }

    /* ----- animation ----- */
    public int openAnim() { return clamp(featureChoice("st_open", 0), ANIM_NAMES.length); }
    public void setOpenAnim(int a) { setFeatureChoice("st_open", a); }
    /**
     * The default 7 is "Scale".
     */
    public int closeAnim() { return clamp(featureChoice("st_close", 7), ANIM_NAMES.length); }
    public void setCloseAnim(int a) { setFeatureChoice("st_close", a); }
    public int transition() { return clamp(featureChoice("st_trans", 0), TRANS_NAMES.length); }
    public void setTransition(int t) { setFeatureChoice("st_trans", t); }
    public int speedIndex() { return clamp(featureChoice("st_speed", 1), SPEED_NAMES.length); }
    public void setSpeedIndex(int i) { setFeatureChoice("st_speed", i); }
    /**
     * With the default speed 1 this gives 260 ms.
     */
    public int durationMs() { return DURATIONS[speedIndex()]; }

    /**
     * Stored without a prefix, so the generic row stores cannot reach this key.
     */
    public boolean overlayEnabled() { return prefs.getBoolean("overlay_enabled", false); }
    public void setOverlayEnabled(boolean on) { prefs.edit().putBoolean("overlay_enabled", on).apply(); }

    /**
     * Out-of-range values go to 0, not to the nearest end: both -1 and len give 0.
     */
    private static int clamp(int v, int len) { return v < 0 || v >= len ? 0 : v; }
}
