package com.gallelix.embedalibrary;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher = 0x7f07006c;

        private drawable() {}
    }
    public static final class string {
        public static final int app_name = 0x7f0c002b;

        private string() {}
    }
}
