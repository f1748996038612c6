package com.selrelio.adhan3;

public final class R {

    public static final class id {
        public static final int n_cd = 0x7f030000;
        public static final int n_label = 0x7f030001;
        public static final int n_name = 0x7f030002;
        public static final int n_next = 0x7f030003;
        public static final int n_time = 0x7f030004;
        public static final int pn0 = 0x7f030005;
        public static final int pn1 = 0x7f030006;
        public static final int pn2 = 0x7f030007;
        public static final int pn3 = 0x7f030008;
        public static final int pn4 = 0x7f030009;
        public static final int pt0 = 0x7f03000a;
        public static final int pt1 = 0x7f03000b;
        public static final int pt2 = 0x7f03000c;
        public static final int pt3 = 0x7f03000d;
        public static final int pt4 = 0x7f03000e;

        public static final int widget_cd = 0x7f03000f;
        public static final int widget_city = 0x7f030010;
        public static final int widget_label = 0x7f030011;
        public static final int widget_prayer = 0x7f030012;
        public static final int widget_root = 0x7f030013;
        public static final int widget_time = 0x7f030014;
    }

    public static final class drawable {
        public static final int ic_bgd_0 = 0x7f020000;
        public static final int ic_bgd_1 = 0x7f020001;
        public static final int ic_fg_0 = 0x7f020002;
        public static final int ic_fg_1 = 0x7f020003;
        public static final int ic_fg_2 = 0x7f020004;
        public static final int ic_fg_3 = 0x7f020005;
        public static final int ic_fg_4 = 0x7f020006;
        public static final int ic_fg_5 = 0x7f020007;
        public static final int ic_fg_6 = 0x7f020008;
        public static final int ic_bgd = 0x7f020009;
        public static final int ic_fg = 0x7f02000a;
        public static final int ic_stat = 0x7f02000b;
        public static final int notif_bg = 0x7f02000c;
        public static final int notif_line = 0x7f02000d;
        public static final int notif_logo = 0x7f02000e;
    }

    public static final class layout {
        public static final int notif_big = 0x7f040000;
        public static final int notif_small = 0x7f040001;
        public static final int widget_next = 0x7f040002;
    }

    public static final class xml {
        public static final int widget_info = 0x7f070000;
    }

    public static final class string {
        public static final int widget_desc = 0x7f060000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class color {
        public static final int ic_bg = 0x7f010000;
    }
}
