package ru.ixromex.client;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034163;
        private color() {}
    }

    public static final class drawable {
        public static int ic_cloud_download = 2131165271;
        public static int ic_duty_notice = 2131165272;
        public static int ic_launcher_foreground = 2131165273;
        public static int pik_sklad_logo = 2131165286;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class raw {
        public static int beep = 2131558400;
        public static int duty_alert = 2131558401;
        private raw() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131820544;
        public static int update_file_paths = 2131820545;
        private xml() {}
    }
}
