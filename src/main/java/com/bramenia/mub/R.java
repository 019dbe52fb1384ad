package com.bramenia.mub;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int bar=0x7f050021;
        public static int black=0x7f050022;
        public static int brand=0x7f050023;
        public static int ic_launcher_background=0x7f05006d;
        public static int kb_icon_bg=0x7f05006e;
        public static int white=0x7f050315;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background=0x7f0700a6;
        public static int ic_launcher_foreground=0x7f0700a7;
        /** Notification small icon. */
        public static int ic_stat_kb=0x7f0700b0;
    }
    public static final class id {
        private id() {}
        public static int offline=0x7f080124;
        public static int progress=0x7f080145;
        public static int retry=0x7f08014c;
        public static int root=0x7f080152;
        public static int webView=0x7f0801c9;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main=0x7f0b001c;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_foreground=0x7f0d0001;
        public static int ic_launcher_round=0x7f0d0002;
        public static int kb_launcher=0x7f0d0003;
        public static int kb_launcher_bg=0x7f0d0004;
        public static int kb_launcher_fg=0x7f0d0005;
        public static int kb_launcher_round=0x7f0d0006;
    }
    public static final class string {
        private string() {}
        public static int app_name=0x7f10001c;
        /** Android notification channel name (shown in system settings). */
        public static int channel_general=0x7f10002b;
        public static int gcm_defaultSenderId=0x7f100048;
        public static int google_api_key=0x7f100049;
        public static int google_app_id=0x7f10004a;
        public static int google_crash_reporting_api_key=0x7f10004b;
        public static int google_storage_bucket=0x7f10004c;
        public static int no_internet=0x7f1000b4;
        public static int project_id=0x7f1000ba;
        public static int retry=0x7f1000bb;
    }
    public static final class style {
        private style() {}
        public static int Theme_KalyanBets=0x7f110227;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules=0x7f130000;
        public static int data_extraction_rules=0x7f130001;
    }
}
