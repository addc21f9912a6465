package dev.soldafen.spotify;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int xposed_description = 0x7f0a0005;

        private string() {
        }
    }

    public static final class array {
        public static int xposed_scope = 0x7f010000;

        private array() {
        }
    }
}
