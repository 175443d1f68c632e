package hu.obtavel.halo;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_halo = 0x7f010002;
        public static int banner = 0x7f010000;
        public static int ic_ertesites = 0x7f010001;
    }

    public static final class xml {
        private xml() {}
        public static int halozat = 0x7f030000;
    }
}
