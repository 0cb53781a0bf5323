package com.cynorix.app;

public final class R {
    public static final class id {
        public static final int adbStatus = 0x7f020000;
        public static final int brand = 0x7f020001;
        public static final int btnOverlay = 0x7f020002;
        public static final int featureLine = 0x7f020003;
        public static final int overlayCard = 0x7f020004;
        public static final int overlayHint = 0x7f020005;
        public static final int overlayState = 0x7f020006;
        public static final int overlaySwitchHolder = 0x7f020007;
        public static final int overlayTitle = 0x7f020008;
    }

    public static final class drawable {
        public static final int btn_outline = 0x7f010000;
        public static final int ic_arms = 0x7f010001;
        public static final int ic_camera = 0x7f010002;
        public static final int ic_delta = 0x7f010003;
        public static final int ic_eye = 0x7f010004;
        public static final int ic_gauge = 0x7f010005;
        public static final int ic_launcher = 0x7f010006;
        public static final int ic_map = 0x7f010007;
        public static final int ic_misc = 0x7f010008;
        public static final int ic_move = 0x7f010009;
        public static final int ic_net = 0x7f01000a;
        public static final int ic_players = 0x7f01000b;
        public static final int ic_rig = 0x7f01000c;
        public static final int ic_settings = 0x7f01000d;
        public static final int ic_stump = 0x7f01000e;
        public static final int ic_zap = 0x7f01000f;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }

    public static final class style {
        public static final int StripesTheme = 0x7f040000;
    }
}
