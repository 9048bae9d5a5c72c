package dev.keel.android;

/** Application resource IDs for the KEEL Android app module. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int hull = 0x7f060036;

        public static int signal = 0x7f060053;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f080066;

        public static int ic_launcher_foreground = 0x7f080067;

        public static int ic_launcher_monochrome = 0x7f080068;

        public static int ic_stat_keel = 0x7f080069;

        public static int keel_emblem = 0x7f08006a;
    }

    public static final class font {
        private font() {}

        public static int jetbrains_mono_bold = 0x7f090000;

        public static int jetbrains_mono_medium = 0x7f090001;

        public static int jetbrains_mono_regular = 0x7f090002;

        public static int plex_sans_medium = 0x7f090003;

        public static int plex_sans_regular = 0x7f090004;

        public static int plex_sans_semibold = 0x7f090005;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class string {
        private string() {}

        public static int action_duplicate = 0x7f0f0000;

        public static int hosts_connect_behind = 0x7f0f0001;

        public static int hosts_edit = 0x7f0f0002;

        public static int hosts_open_sftp = 0x7f0f0003;
    }

    public static final class style {
        private style() {}

        public static int Theme_Keel = 0x7f10010e;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f120000;

        public static int file_paths = 0x7f120001;

        public static int network_security_config = 0x7f120002;
    }
}
