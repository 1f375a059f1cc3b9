package com.ralvevik.ai;

public final class R {
    private R() {}
    public static final class drawable {
        public static int art_bolt = 0x7f040000;
        public static int art_flag = 0x7f040001;
        public static int art_globe = 0x7f040002;
        public static int art_house = 0x7f040003;
        public static int art_rocket = 0x7f040004;
        public static int art_sky = 0x7f040005;
        public static int art_ticket = 0x7f040006;
        public static int ic_stat = 0x7f04000d;
        public static int logo_mark = 0x7f04000e;
        private drawable() {}
    }
    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
}
