package com.ixsaria.apscout;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f010000;
        public static int icon_bg = 0x7f010001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_bg = 0x7f020000;
        public static int ic_fg = 0x7f020001;
    }
}
