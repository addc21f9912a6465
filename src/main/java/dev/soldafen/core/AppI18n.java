package dev.soldafen.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's UI strings: one table per UI language, built once. Each table starts from the English
 * base strings below, then the per-feature tables write their own keys on top.
 */
final class AppI18n {
    /** The UI languages, in the row order of FirstUseI18n's grid. */
    static final List<String> UI_LANGUAGES = Collections.unmodifiableList(Arrays.asList(
            "ko", "en", "zh-CN", "zh-TW", "ja", "hi", "es", "fr", "ar", "fa", "de",
            "ru", "sv", "pt", "bn", "cs", "it", "th", "vi", "id", "ms", "tr"));

    /** English texts for the keys the app's screens use that no table gives, in key, text pairs. */
    private static final String[] BASE = {
            "menu.current_track", "Current track",
            "menu.providers", "Lyrics providers",
            "menu.ai", "AI",
            "menu.data", "Data",
            "menu.system", "System",
            "track.title", "Title",
            "track.artist", "Artist",
            "track.album", "Album",
            "track.duration", "Duration (seconds)",
            "track.isrc", "ISRC",
            "lyrics.find", "Find lyrics",
            "lyrics.searching", "Searching for lyrics…",
            "lyrics.none", "No lyrics found for this track.",
            "lyrics.need_track", "Enter the track's title and artist first.",
            "lyrics.word_sync", "Word sync running…",
            "lrclib.endpoint", "LRCLIB endpoint",
            "lrclib.endpoint_desc", "A server with LRCLIB's API. Leave empty for the official one.",
            "lrclib.endpoint_save", "Save endpoint",
    };

    private static volatile Map<String, Map<String, String>> tables;

    private AppI18n() {}

    /**
     * The text for key in language: the language's table, else English, else the key itself.
     * null, "" and "auto" mean the device's language.
     */
    static String t(String language, String key) {
        Map<String, Map<String, String>> all = tables();
        String text = all.get(tag(language)).get(key);
        if (text == null) text = all.get("en").get(key);
        return text == null ? key : text;
    }

    /**
     * The table tag for a language in any common form ("zh_CN", "zh-cn", "pt-BR", "ZH-hant");
     * a language with no table gives "en".
     */
    static String tag(String language) {
        Locale locale = language == null || language.isEmpty() || "auto".equalsIgnoreCase(language)
                ? Locale.getDefault() : Locale.forLanguageTag(language.replace('_', '-'));
        String code = locale.getLanguage();
        if ("zh".equals(code)) {
            String region = locale.getCountry();
            boolean traditional = "Hant".equalsIgnoreCase(locale.getScript())
                    || "TW".equals(region) || "HK".equals(region) || "MO".equals(region);
            return traditional ? "zh-TW" : "zh-CN";
        }
        if ("in".equals(code)) code = "id";
        return UI_LANGUAGES.contains(code) ? code : "en";
    }

    private static Map<String, Map<String, String>> tables() {
        Map<String, Map<String, String>> built = tables;
        if (built != null) return built;
        synchronized (AppI18n.class) {
            if (tables != null) return tables;
            built = new HashMap<>();
            for (String language : UI_LANGUAGES) {
                Map<String, String> strings = new LinkedHashMap<>();
                for (int i = 0; i + 1 < BASE.length; i += 2) strings.put(BASE[i], BASE[i + 1]);
                SettingsTranslationOverrides.apply(language, strings);
                LocalAiI18n.apply(language, strings);
                LocalLyricsI18n.apply(language, strings);
                built.put(language, strings);
            }
            // These two store read-only maps back, so they run after every writable step.
            ResearchI18n.apply(built);
            FirstUseI18n.apply(built);
            tables = built;
            return built;
        }
    }
}
