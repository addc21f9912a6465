package dev.soldafen.core;

public final class R {
    private R() {}
    public static final class color {
        public static int iv_accent = 0x7f030000;
        public static int iv_background = 0x7f030001;
        public static int iv_surface = 0x7f030002;
        public static int iv_surface_soft = 0x7f030003;
        public static int iv_text = 0x7f030004;
        public static int iv_text_secondary = 0x7f030005;

        private color() {}
    }
    public static final class drawable {
        public static int ic_chevron_down = 0x7f050002;
        public static int ic_chevron_up = 0x7f050003;
        public static int ic_heart_outline = 0x7f050004;
        public static int ic_launcher = 0x7f050005;
        public static int ic_launcher_foreground = 0x7f050006;
        public static int ic_more_horizontal = 0x7f050007;
        public static int ic_pip_next = 0x7f050008;
        public static int ic_pip_pause = 0x7f050009;
        public static int ic_pip_play = 0x7f05000a;
        public static int ic_pip_previous = 0x7f05000b;
        public static int ivlyrics_icon_background = 0x7f05000c;
        public static int ivlyrics_icon_foreground = 0x7f05000d;
        public static int ivlyrics_logo = 0x7f05000e;
        public static int ivlyrics_overlay_symbol = 0x7f05000f;
        public static int soldafen_icon_background = 0x7f050010;
        public static int soldafen_icon_foreground = 0x7f050011;
        public static int soldafen_icon_monochrome = 0x7f050012;
        public static int splash_transparent_icon = 0x7f05001f;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }
    public static final class string {
        public static int accessibility_service_description = 0x7f0a0000;
        public static int service_label_media_listener = 0x7f0a0002;
        public static int service_label_spotify_detector = 0x7f0a0003;

        private string() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int AppTheme_Splash = 0x7f0b0001;

        private style() {}
    }
    public static final class xml {
        public static int accessibility_service_config = 0x7f0d0000;

        private xml() {}
    }
}
