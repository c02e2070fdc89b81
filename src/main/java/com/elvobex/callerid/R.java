package com.elvobex.callerid;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int activityBackground = 2131099675;
        public static int colorPrimary = 2131099699;
        public static int iconBackground = 2131099748;
        public static int splashscreen_background = 2131100590;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131230869;
        public static int rn_edit_text_material = 2131230958;
        public static int splashscreen_logo = 2131230959;
    }

    public static final class font {
        private font() {
        }

        public static int inter_bold = 2131296256;
        public static int inter_medium = 2131296257;
        public static int inter_regular = 2131296258;
        public static int inter_semi_bold = 2131296259;
        public static int xml_inter = 2131296260;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 2131427397;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_monochrome = 2131689475;
        public static int ic_launcher_round = 2131689476;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131820573;
        public static int react_native_dev_server_ip = 2131820770;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131886093;
        public static int Theme_App_SplashScreen = 2131886682;
    }
}
