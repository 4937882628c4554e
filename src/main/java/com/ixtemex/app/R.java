package com.ixtemex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int aven_splash_mark = 2131230800;
        public static int ixtemex_splash_mark = 2131230801;
        public static int splash = 2131230864;
        public static int ic_notification = 2131230843;
        public static int ic_notification_ixtemex = 2131230844;
        public static int ic_launcher_background = 2131230841;
        public static int ic_launcher_foreground = 2131230842;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;

        private mipmap() {}
    }

    public static final class color {
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int colorAccent = 2131099696;
        public static int ic_launcher_background = 2131099720;
        public static int neegyWindowBackground = 2131099733;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int title_activity_main = 2131689561;
        public static int package_name = 2131689556;
        public static int custom_url_scheme = 2131689530;
        public static int default_web_client_id = 2131689532;
        public static int project_id = 2131689557;
        public static int gcm_defaultSenderId = 2131689544;
        public static int google_api_key = 2131689548;
        public static int google_app_id = 2131689549;
        public static int google_crash_reporting_api_key = 2131689550;
        public static int google_storage_bucket = 2131689551;
        public static int task_tracking_service_description = 2131689560;

        private string() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {}
    }

    public static final class raw {
        public static int mic_start = 2131623939;
        public static int mic_stop = 2131623940;
        public static int message_send = 2131623938;
        public static int message_receive = 2131623937;
        public static int notificationsoundaven = 2131623941;

        private raw() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;

        private xml() {}
    }
}
