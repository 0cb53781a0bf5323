package com.cynorix.app;

/** Names of the controller inputs, and the usage hint of a mod row. */
public final class Binds {

    /** input codes of Mods.inputActive; 12 is the menu button */
    private static final String[] LABELS = {"", "RT", "LT", "RG", "LG", "A", "B", "X", "Y",
            "R Stick", "L Stick", "LT+RT", "Menu"};

    private Binds() {}

    public static String label(int code) {
        return code > 0 && code < LABELS.length ? LABELS[code] : "";
    }

    /** how a mod row fires (0 hold, 1 press, 2 latch) and what it does; every mod
     *  shares the one mod button chosen in Settings */
    public static String usage(int mode, int input, String what) {
        String how = mode == 1 ? "press the mod button" : mode == 2 ? "press the mod button to turn on / off"
                : "hold the mod button";
        return how + " \u00b7 " + what;
    }
}
