package com.zennonia.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165272;
    }

    public static final class raw {
        private raw() {}

        public static int ytdlp = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int Theme_ZennoNia = 2131624202;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131755008;

        public static int network_security_config = 2131755009;
    }
}
