package net.bradetro.boards;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_add = 0x7f050000;
        public static int ic_arrow_down = 0x7f050001;
        public static int ic_back = 0x7f050002;
        public static int ic_bookmark = 0x7f050003;
        public static int ic_bookmark_saved = 0x7f050004;
        public static int ic_eye_closed = 0x7f05000b;
        public static int ic_eye_open = 0x7f05000c;
        public static int ic_home = 0x7f05000d;
        public static int ic_launcher = 0x7f05000e;
        public static int ic_menu = 0x7f05000f;
        public static int ic_refresh = 0x7f050010;
        public static int ic_reply = 0x7f050011;
        public static int ic_star = 0x7f050012;
        public static int bradetro_launcher = 0x7f050013;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class xml {
        public static int update_file_paths = 0x7f0c0000;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }
}
