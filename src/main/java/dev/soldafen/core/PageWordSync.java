package dev.soldafen.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Word-level sync on the current-track page: an lrc.red line-synced result on display is handed to
 * the page's one LrcRedWordSync, which is on for every track. The page says that word sync is
 * running and then shows the karaoke lines; the upgrade is kept, so the track's next find shows it.
 */
final class PageWordSync implements LrcRedWordSync.Host, LyricsRepository.Callback {
    private static final String TAG = "WordSync";
    /** The upgraded results by track key, for each activity: kept while the app's screen lives. */
    private static final Map<Activity, Map<String, LyricsResult>> KEPT = new WeakHashMap<>();

    private final CurrentTrackPage page;
    private final LrcRedWordSync sync = new LrcRedWordSync(this, new Handler(Looper.getMainLooper()));
    private final Map<String, LyricsResult> kept;

    PageWordSync(CurrentTrackPage page) {
        this.page = page;
        synchronized (KEPT) {
            kept = KEPT.computeIfAbsent(page.activity, activity -> new ConcurrentHashMap<>());
        }
    }

    /** Remembers the lrc.red recording that a fetch for track matched. */
    void rememberRecording(TrackSnapshot track, String recordIsrc) {
        sync.rememberRecording(track.stableKey(), recordIsrc);
    }

    /** The upgrade kept for track when it upgrades base, else base. */
    LyricsResult kept(TrackSnapshot track, LyricsResult base) {
        LyricsResult upgraded = kept.get(track.stableKey());
        return LyricsTimingUpgrade.upgrades(base, upgraded) ? upgraded : base;
    }

    /** Asks for word timing of shown, the result on display for track; others are ignored. */
    void request(TrackSnapshot track, LyricsResult shown) {
        sync.request(track, track.stableKey(), shown, this, false);
    }

    void close() {
        sync.close();
    }

    @Override
    public boolean enabled(String targetKey) {
        return true;
    }

    @Override
    public void persist(String targetKey, LyricsResult result) {
        kept.put(targetKey, result);
    }

    @Override
    public void log(String targetKey, LyricsRepository.Callback callback, String message) {
        Log.i(TAG, message);
    }

    @Override
    public void onLyricsWordSyncStarted(String key) {
        if (key.equals(page.track().stableKey())) page.status(page.activity.t("lyrics.word_sync"));
    }

    @Override
    public void onLyricsWordSyncFinished(String key, LyricsResult upgradedOrNull) {
        if (!key.equals(page.track().stableKey()) || page.lyrics == null) return;
        // Karaoke timing replaces the lines' timing; their translations on display stay.
        if (LyricsTimingUpgrade.upgrades(page.lyrics, upgradedOrNull)) {
            page.showLyrics(LyricsTimingUpgrade.retime(page.lyrics, upgradedOrNull));
        }
        // The running notice gives way to the label; another feature's status stays.
        if (page.activity.t("lyrics.word_sync").equals(page.statusText())) page.status(page.lyrics.providerLabel);
    }
}
