package dev.soldafen.core;

/** Where lyrics for tracks come from; its callback hears of word-sync upgrades. */
final class LyricsRepository {
    private LyricsRepository() {}

    /** Told, on the main thread, when a word-sync upgrade for a target starts and ends. */
    interface Callback {
        void onLyricsWordSyncStarted(String key);

        /** upgradedOrNull is null when the upgrade failed or was not possible. */
        void onLyricsWordSyncFinished(String key, LyricsResult upgradedOrNull);
    }
}
