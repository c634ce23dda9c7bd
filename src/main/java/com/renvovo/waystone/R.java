package com.renvovo.waystone;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 2131165188;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_bg = 2131427329;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558401;
    }
}
