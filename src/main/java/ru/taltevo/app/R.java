package ru.taltevo.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_notification_icon = 0x7f04001b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_maskable = 0x7f080001;
    }

    public static final class color {
        private color() {}
        public static int accent = 0x7f020000;
        public static int bg     = 0x7f020003;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int google_app_id = 0x7f0a0022;
        public static int google_crash_reporting_api_key = 0x7f0a0023;
        public static int gcm_defaultSenderId = 0x7f0a0020;
        public static int google_storage_bucket = 0x7f0a0024;
        public static int project_id = 0x7f0a0025;
        public static int google_api_key = 0x7f0a0021;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }
}
