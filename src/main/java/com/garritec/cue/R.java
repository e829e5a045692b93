package com.garritec.cue;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7F050021;
        public static int ic_launcher_background = 0x7F050036;
        public static int lens = 0x7F050037;
        public static int lens_dim = 0x7F050039;
        public static int lens_hot = 0x7F05003A;
        public static int lens_rule = 0x7F05003C;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_fg = 0x7F07005D;
    }

    public static final class id {
        private id() {}

        public static int box = 0x7F090041;
        public static int foot = 0x7F090055;
        public static int head = 0x7F090059;
        public static int r0 = 0x7F090075;
        public static int r1 = 0x7F090076;
        public static int r2 = 0x7F090077;
        public static int r3 = 0x7F090078;
        public static int r4 = 0x7F090079;
        public static int script = 0x7F09007F;
    }

    public static final class layout {
        private layout() {}

        public static int cue = 0x7F0C001C;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F0D0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7F0E001C;
    }

    public static final class style {
        private style() {}

        public static int Theme_Glim = 0x7F0F010A;
    }
}
