package dev.soldafen.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/** Preference store for the app's language and AI translation settings. */
final class AiLyricsSettings {
    static final String PREFS = "ai_lyrics_settings";
    static final String UI_LANGUAGE_AUTO = "auto";

    private static final String KEY_UI_LANGUAGE = "ui_language";
    private static final String KEY_LOCAL_AI_TIER = "local_ai_tier";
    private static final String KEY_LOCAL_AI_IDLE_MINUTES = "local_ai_idle_minutes";

    static final class Snapshot {
        /** The app's UI language; "auto" follows the device. */
        final String uiLang;
        /** The Local AI model tier's id, always a known one. */
        final String localAiTier;
        /** Minutes of idleness after which Local AI frees its model; 0 means never. */
        final int localAiIdleMinutes;

        Snapshot(String uiLang, String localAiTier, int localAiIdleMinutes) {
            this.uiLang = uiLang;
            this.localAiTier = localAiTier;
            this.localAiIdleMinutes = localAiIdleMinutes;
        }

        /**
         * The language lyrics are translated into: the UI language ("auto" resolved to the
         * device's) in normalised form, else fallback. Never null.
         */
        String resolveTargetLanguage(String fallback) {
            String language = UI_LANGUAGE_AUTO.equals(uiLang)
                    ? Locale.getDefault().toLanguageTag() : uiLang;
            String normalized = normalizeLanguageCode(language);
            if (!normalized.isEmpty() && !"und".equals(normalized)) return normalized;
            return fallback == null ? "" : fallback;
        }
    }

    private final SharedPreferences prefs;

    AiLyricsSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    Snapshot snapshot() {
        String uiLang = prefs.getString(KEY_UI_LANGUAGE, UI_LANGUAGE_AUTO);
        return new Snapshot(uiLang == null || uiLang.trim().isEmpty() ? UI_LANGUAGE_AUTO : uiLang.trim(),
                localAiTier(), localAiIdleMinutes());
    }

    /** The stored Local AI tier's id; an unknown or missing one gives the default tier's. */
    String localAiTier() {
        return LocalAiModels.tier(prefs.getString(KEY_LOCAL_AI_TIER, null)).id;
    }

    void setLocalAiTier(String id) {
        prefs.edit().putString(KEY_LOCAL_AI_TIER, LocalAiModels.tier(id).id).apply();
    }

    /** The stored idle-unload minutes, always one of LocalAiModels.IDLE_UNLOAD_MINUTES. */
    int localAiIdleMinutes() {
        return LocalAiModels.idleUnloadMinutes(
                prefs.getInt(KEY_LOCAL_AI_IDLE_MINUTES, LocalAiModels.DEFAULT_IDLE_UNLOAD_MINUTES));
    }

    void setLocalAiIdleMinutes(int minutes) {
        prefs.edit().putInt(KEY_LOCAL_AI_IDLE_MINUTES, LocalAiModels.idleUnloadMinutes(minutes)).apply();
    }

    /**
     * A language tag in BCP 47 form: "zh_CN" and "zh-cn" give "zh-CN", "zh-hant" gives
     * "zh-Hant". Null or blank gives "".
     */
    static String normalizeLanguageCode(String code) {
        if (code == null || code.trim().isEmpty()) return "";
        String[] parts = code.trim().replace('_', '-').split("-");
        StringBuilder tag = new StringBuilder(parts[0].toLowerCase(Locale.ROOT));
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) continue;
            if (part.length() == 4) {
                part = part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1).toLowerCase(Locale.ROOT);
            } else if (part.length() == 2) {
                part = part.toUpperCase(Locale.ROOT);
            }
            tag.append('-').append(part);
        }
        return tag.toString();
    }
}
