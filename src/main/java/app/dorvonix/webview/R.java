package app.dorvonix.webview;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int app_background = 2131034140;

        public static int ic_launcher_background = 2131034204;

    }

    public static final class drawable {

        private drawable() {}

        public static int ic_call = 2131165438;

        public static int ic_call_end = 2131165445;

        public static int ic_launcher_background = 2131165481;

        public static int ic_launcher_foreground = 2131165482;

        public static int ic_launcher_monochrome = 2131165483;

        public static int ic_stat_lann = 2131165621;

        public static int launch_header = 2131165631;

        public static int launch_site = 2131165632;

        public static int launch_synapse = 2131165633;

        public static int launch_system = 2131165634;

    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131558400;

    }

    public static final class raw {

        private raw() {}

        public static int synapse_sound = 2131689473;

    }

    public static final class string {

        private string() {}

        public static int app_name = 2131755036;

        public static int gcm_defaultSenderId = 2131755160;

        public static int google_api_key = 2131755161;

        public static int google_app_id = 2131755162;

        public static int google_crash_reporting_api_key = 2131755163;

        public static int google_storage_bucket = 2131755164;

        public static int project_id = 2131755201;

    }

    public static final class style {

        private style() {}

        public static int Theme_Lann = 2131820865;

        public static int Theme_Lann_Player = 2131820866;

    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 2131951616;

    }

}
