/*
 * Stores one lyrics verdict per track in private SharedPreferences, keyed by the raw track tag,
 * and also reads a verdict carried in a LyricsResult's selection policy key. Only the two known
 * verdict strings survive a read or write; any other value becomes an empty string or a removed
 * entry. A null Context leaves prefs null, so every instance call returns early or yields an empty
 * string.
 */
package dev.soldafen.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists a per-track lyrics verdict: either {@link #NO_LYRICS} or
 * {@link #INSTRUMENTAL}. Any other stored value is treated as no verdict.
 */
final class TrackLyricsVerdict {
    static final String NO_LYRICS = "no_lyrics";
    static final String INSTRUMENTAL = "instrumental";

    private static final String PREFS_NAME = "track_lyrics_verdict_v1";
    private static final String SELECTION_PREFIX = "verdict:";
    private final SharedPreferences prefs;

    TrackLyricsVerdict(Context context) {
        prefs = context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String selectionKey(String sourceTag) {
        // A null tag yields the bare prefix.
        return SELECTION_PREFIX + (sourceTag == null ? "" : sourceTag);
    }

    static String verdictOf(LyricsResult result) {
        if (result == null || result.selectionPolicyKey == null
                || !result.selectionPolicyKey.startsWith(SELECTION_PREFIX)) return "";
        // For example, "verdict:instrumental" leaves "instrumental", which passes the check below.
        String verdict = result.selectionPolicyKey.substring(SELECTION_PREFIX.length());
        return NO_LYRICS.equals(verdict) || INSTRUMENTAL.equals(verdict) ? verdict : "";
    }

    /** Records the verdict; anything other than the two known verdicts clears it. */
    void remember(String sourceTag, String verdict) {
        if (prefs == null || isEmpty(sourceTag)) return;
        if (NO_LYRICS.equals(verdict) || INSTRUMENTAL.equals(verdict)) {
            // apply() commits in memory at once and writes to disk in the background.
            prefs.edit().putString(sourceTag, verdict).apply();
        } else {
            forget(sourceTag);
        }
    }

    void forget(String sourceTag) {
        if (prefs == null || isEmpty(sourceTag)) return;
        prefs.edit().remove(sourceTag).apply();
    }

    String find(String sourceTag) {
        if (prefs == null || isEmpty(sourceTag)) return "";
        String stored = prefs.getString(sourceTag, "");
        return NO_LYRICS.equals(stored) || INSTRUMENTAL.equals(stored) ? stored : "";
    }

    private static boolean isEmpty(String value) {
        // Whitespace-only tags also count as empty, so they are never stored.
        return value == null || value.trim().isEmpty();
    }
}
