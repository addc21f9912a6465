/*
 * Serves the UI strings: t maps any language form to a table tag with tag, then looks the key up
 * with a fallback to English and then to the key itself. The tables are built lazily on the first
 * lookup, under double-checked locking, and published through a volatile field that every later
 * call shares. Building writes in a fixed order: the English base pairs, then per language the
 * settings overrides and the Local AI and local lyrics tables, and finally two passes over the
 * whole map. When several steps write the same key, the last one wins.
 */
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
            "lyrics.failed", "Some lyrics providers could not be reached. Try again later.",
            "lyrics.need_track", "Enter the track's title and artist first.",
            "platform.title", "Platform translation",
            "platform.running", "Looking for translations on NetEase, QQ Music and Kugou…",
            "platform.no_lyrics", "Find lyrics first: the translation goes under the displayed lines.",
            "platform.off", "Platform translation is off.",
            "platform.not_chinese", "The platforms translate into Chinese and the target language is %s: nothing to do.",
            "platform.none", "No platform has a Chinese translation of these lines.",
            "platform.done", "%1$d of %2$d lines translated · %3$s",
            "platform.state.ok", "%d lines used",
            "platform.state.no_chinese", "no Chinese translation",
            "platform.state.no_recording", "no matching recording",
            "platform.state.mismatch", "its lyrics differ from these",
            "platform.state.no_result", "not found",
            "platform.state.network", "network error",
            "meaning.enabled", "Song meanings from Genius",
            "meaning.translate", "Translate",
            "meaning.translating", "Translating the meaning on this device…",
            "meaning.title", "Song meaning",
            "meaning.off", "Song meanings are off.",
            "meaning.no_lyrics", "Find lyrics first: the annotations go on the displayed lines.",
            "meaning.loading", "Looking for the song's meaning on Genius…",
            "meaning.error", "Genius could not be reached: %s",
            "meaning.none", "Genius has no meaning for this song.",
            "meaning.unplaced", "Not on these lines",
            "lyrics.word_sync", "Word sync running…",
            "lrclib.endpoint", "LRCLIB endpoint",
            "lrclib.endpoint_desc", "A server with LRCLIB's API. Leave empty for the official one.",
            "lrclib.endpoint_save", "Save endpoint",
            "data.include_secrets", "Include API keys and tokens",
            "data.include_secrets_desc", "Off keeps them out of the exported file",
            "data.export", "Export settings",
            "data.import", "Import settings",
            "data.exported", "Settings exported",
            "data.export_failed", "The settings could not be exported",
            "data.summary_format", "Version %1$d · exported %2$s\n%3$d sections · %4$d entries\n%5$s",
            "data.with_secrets", "API keys and tokens included",
            "data.without_secrets", "No API keys or tokens",
            "data.cancel", "Cancel",
            "data.restore", "Restore",
            "data.close", "Close",
            "data.restored", "Settings restored",
            "data.not_backup", "This file is not a settings backup",
            "network.region", "Network region",
            "network.region_global", "Global",
            "network.region_cn", "Mainland China",
            "network.check", "Check network",
            "network.checking", "Checking…",
            "network.reachable_format", "Reachable · %d ms",
            "network.unreachable_format", "Unreachable · %d ms",
            "network.ep_netease", "NetEase Cloud Music",
            "network.ep_qq", "QQ Music",
            "network.ep_kugou", "Kugou",
            "network.ep_lrclib", "LRCLIB",
            "network.ep_lrc_red", "lrc.red",
            "network.ep_unison", "Unison",
            "network.ep_genius", "Genius",
            "network.ep_google", "Google Translate",
            "network.ep_github", "GitHub",
            "network.loss_translation", "Platform translations are unavailable",
            "network.loss_timeline", "Synced lyrics from this source are unavailable",
            "network.loss_meaning", "Song meanings are unavailable",
            "network.loss_google", "Google translation is unavailable",
            "network.loss_update", "Update checks are unavailable",
            "sing_along.button", "Sing along",
            "sing_along.state_off", "Off",
            "sing_along.state_low", "Low",
            "sing_along.state_high", "High",
            "sing_along.cancel", "Cancel",
            "sing_along.stopping", "Stopping",
            "sing_along.waiting", "Waiting for the player",
            "sing_along.version", "This Spotify version has no sing along",
            "sing_along.remote", "Not while playing on another device",
            "sing_along.no_track", "Nothing is playing",
            "sing_along.offline", "Sing along needs a connection",
            "sing_along.quality", "Not at this streaming quality",
            "sing_along.timeout", "Sing along took too long to start",
            "sing_along.mask_error", "Couldn't take the vocals out",
            "sing_along.reset_failed", "Couldn't bring the vocals back",
            "sing_along.error", "Sing along failed",
            "sing_along.unsupported_track", "No sing along for this track",
            "sing_along.unsupported_account", "No sing along for this account",
            "poster.artwork", "Artwork",
            "poster.artwork_failed", "That image could not be read",
            "poster.open", "Lyric poster",
            "local_ai.title", "Local AI",
            "local_ai.translate_lines", "Translate with Local AI",
            "local_ai.translating", "Translating on this device…",
            "local_ai.translated", "Translated with Local AI.",
            "local_ai.no_lyrics", "Find lyrics first.",
    };

    /**
     * Null until the first lookup, then the finished map of tag to table. It is volatile so that a
     * thread that reads it as non-null also sees every entry written before it was published.
     */
    private static volatile Map<String, Map<String, String>> tables;

    /**
     * Only static lookups; no instances.
     */
    private AppI18n() {}

    /**
     * The text for key in language: the language's table, else English, else the key itself.
     * null, "" and "auto" mean the device's language.
     */
    static String t(String language, String key) {
        // Only the first call takes the lock and builds; later calls read the published field.
        Map<String, Map<String, String>> all = tables();
        // tag only returns a member of UI_LANGUAGES or "en", and each member gets a table while
        // building, so this lookup finds a table.
        String text = all.get(tag(language)).get(key);
        // A key that the chosen language's table lacks takes the English text, for example a key
        // no per-feature table writes for "fa".
        if (text == null) text = all.get("en").get(key);
        // A key that no table knows shows as itself, e.g. "menu.unknown", rather than as null or
        // empty.
        return text == null ? key : text;
    }

    /**
     * The table tag for a language in any common form ("zh_CN", "zh-cn", "pt-BR", "ZH-hant");
     * a language with no table gives "en".
     */
    static String tag(String language) {
        // Locale.forLanguageTag only accepts hyphens, so "zh_CN" becomes "zh-CN" first. "AUTO"
        // counts as "auto" because the test ignores case.
        Locale locale = language == null || language.isEmpty() || "auto".equalsIgnoreCase(language)
                ? Locale.getDefault() : Locale.forLanguageTag(language.replace('_', '-'));
        // Locale normalises case, so "ZH-hant" gives language "zh" and script "Hant", and the
        // exact comparisons below still match.
        String code = locale.getLanguage();
        // Chinese has two tables, and the choice goes by script or region instead of by the
        // language code.
        if ("zh".equals(code)) {
            String region = locale.getCountry();
            // "zh-Hant", "zh-TW", "zh-HK" and "zh-MO" give "zh-TW". "zh", "zh-CN" and "zh-SG" give
            // "zh-CN".
            boolean traditional = "Hant".equalsIgnoreCase(locale.getScript())
                    || "TW".equals(region) || "HK".equals(region) || "MO".equals(region);
            return traditional ? "zh-TW" : "zh-CN";
        }
        // Locale can report Indonesian under its legacy code "in", while the table is listed as
        // "id".
        if ("in".equals(code)) code = "id";
        // Only the base language is matched, so "pt-BR" gives "pt" and "sv-FI" gives "sv". A
        // language with no table, or a tag that does not parse to a listed language, gives "en".
        return UI_LANGUAGES.contains(code) ? code : "en";
    }

    private static Map<String, Map<String, String>> tables() {
        // Reading the volatile field once into a local keeps the fast path to a single volatile
        // read.
        Map<String, Map<String, String>> built = tables;
        if (built != null) return built;
        synchronized (AppI18n.class) {
            // Another thread may have finished building while this one waited for the lock, so it
            // checks again.
            if (tables != null) return tables;
            // The new map stays local and is only published once it is complete, so no reader sees
            // a partial table.
            built = new HashMap<>();
            for (String language : UI_LANGUAGES) {
                // Each language gets its own map, so writing one language's keys never changes
                // another's. LinkedHashMap keeps the base keys in BASE order.
                Map<String, String> strings = new LinkedHashMap<>();
                // BASE holds a key at each even index and its text at the next index. The i + 1
                // bound keeps a trailing unpaired key from being read past the end.
                for (int i = 0; i + 1 < BASE.length; i += 2) strings.put(BASE[i], BASE[i + 1]);
                // Runs after the base pairs and before the other feature tables, so any of those
                // can overwrite a key it sets.
                SettingsTranslationOverrides.apply(language, strings);
                LocalAiI18n.apply(language, strings);
                LocalLyricsI18n.apply(language, strings);
                built.put(language, strings);
            }
            // These two store read-only maps back, so they run after every writable step.
            ResearchI18n.apply(built);
            FirstUseI18n.apply(built);
            // Published only after every pass has run, completing the double-checked locking.
            tables = built;
            return built;
        }
    }
}
