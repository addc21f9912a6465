package dev.soldafen.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One remembered lyric source per key.
 *
 * <p>Only the source id and the candidate id are stored, joined by a NUL
 * separator, in a separate preference file.</p>
 */
final class ManualLyricsPicks {
    private static final String PREFS_NAME = "manual_lyrics_picks_v1";

    private static final String SEPARATOR = "\u0000";

    private final SharedPreferences prefs;

    ManualLyricsPicks(Context context) {
        prefs = context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    void remember(String key, String sourceId, String candidateId) {
        if (prefs == null || key == null || key.trim().isEmpty()) return;
        if (sourceId == null || sourceId.trim().isEmpty() ||
                candidateId == null || candidateId.trim().isEmpty()) {
            forget(key);
            return;
        }
        prefs.edit().putString(key, sourceId + SEPARATOR + candidateId).apply();
    }

    void forget(String key) {
        if (prefs == null || key == null || key.trim().isEmpty()) return;
        prefs.edit().remove(key).apply();
    }

    /** Returns [sourceId, candidateId], or null when no pick exists. */
    String[] find(String key) {
        if (prefs == null || key == null || key.trim().isEmpty()) return null;
        String stored = prefs.getString(key, "");
        if (stored == null || stored.isEmpty()) return null;
        int separator = stored.indexOf(SEPARATOR);
        if (separator <= 0 || separator == stored.length() - 1) return null;
        return new String[]{ stored.substring(0, separator), stored.substring(separator + 1) };
    }
}
