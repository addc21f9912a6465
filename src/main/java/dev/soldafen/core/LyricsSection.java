package dev.soldafen.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "Find lyrics" on the current-track page: the enabled providers of LyricsProviderSettings run in
 * the user's order through one ProviderLookupWindow under a RequestCancellation, and the first
 * result with lines is shown. A new search cancels the running one. An lrc.red line-synced result
 * goes on to word sync; "Import lyrics file" and "Remove" sit below.
 */
final class LyricsSection {
    private static final String TAG = "Lyrics";
    /** Lookups run at once: the one awaited and the next in line. */
    private static final int LOOKAHEAD = 2;
    private static final ExecutorService SEARCHES = daemon(1);
    private static final ExecutorService LOOKUPS = daemon(LOOKAHEAD);

    private final CurrentTrackPage page;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LyricsProviderSettings settings;
    private final LocalLyricsStore localLyrics;
    private final TrackLyricsVerdict verdicts;
    private final PageWordSync wordSync;
    /** The running search; written on the main thread, read by lookups on the pool. */
    private volatile RequestCancellation request;

    private LyricsSection(CurrentTrackPage page) {
        this.page = page;
        settings = new LyricsProviderSettings(page.activity);
        localLyrics = new LocalLyricsStore(page.activity);
        verdicts = new TrackLyricsVerdict(page.activity);
        wordSync = new PageWordSync(page);
    }

    static View build(CurrentTrackPage page) {
        LyricsSection section = new LyricsSection(page);
        LinearLayout actions = page.kit.vertical();
        actions.addView(page.kit.button(page.activity.t("lyrics.find"), SettingsKit.BUTTON_PRIMARY, null));
        actions.getChildAt(0).setOnClickListener(view -> section.find(page.activity.t("lyrics.searching")));
        actions.addView(LocalLyricsImport.build(page, section.localLyrics, section::find));
        // The page's word sync ends when its views leave the screen.
        actions.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {}

            @Override
            public void onViewDetachedFromWindow(View view) {
                section.wordSync.close();
            }
        });
        return actions;
    }

    private static ExecutorService daemon(int threads) {
        return Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new Thread(task, "lyrics-lookup");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Looks for the track's lyrics, saying status while it looks. */
    private void find(String status) {
        TrackSnapshot track = page.track();
        if (!track.hasUsableMetadata()) {
            page.status(page.activity.t("lyrics.need_track"));
            return;
        }
        if (request != null) request.cancel();
        RequestCancellation current = request = new RequestCancellation();
        page.status(status);
        SEARCHES.execute(() -> {
            LyricsResult found = null;
            boolean failed = false;
            try {
                found = current.call(() -> lookup(track, current));
            } catch (CancellationException cancelled) {
                return;
            } catch (Exception e) {
                Log.w(TAG, "lyrics lookup failed", e);
                failed = true;
            }
            LyricsResult result = found;
            boolean unanswered = failed;
            main.post(() -> {
                if (current != request) return;
                if (result == null && unanswered) {
                    // Not every provider could be asked, so the track is not known to have none.
                    page.showLyrics(null);
                    page.status(page.activity.t("lyrics.failed"));
                } else if (result == null) {
                    verdicts.remember(track.stableKey(), TrackLyricsVerdict.NO_LYRICS);
                    page.showLyrics(null);
                    page.status(page.activity.t("lyrics.none"));
                } else {
                    verdicts.forget(track.stableKey());
                    page.showLyrics(result);
                    page.status(result.providerLabel);
                    wordSync.request(track, result);
                }
            });
        });
    }

    /**
     * The first enabled provider's result that has lines; null when every provider answered with
     * none. When none had lyrics and a provider failed, its failure is thrown.
     */
    private LyricsResult lookup(TrackSnapshot track, RequestCancellation current) throws Exception {
        Exception failure = null;
        List<LyricsProviderSettings.ProviderConfig> providers = settings.enabledProviders();
        ProviderLookupWindow<LyricsResult> window = new ProviderLookupWindow<>(providers, LOOKUPS, LOOKAHEAD,
                () -> current != request, provider -> load(provider.provider, track));
        try {
            for (LyricsProviderSettings.ProviderConfig provider : providers) {
                LyricsResult result;
                try {
                    result = window.await(provider);
                } catch (CancellationException e) {
                    throw e;
                } catch (Exception e) {
                    Log.w(TAG, provider.provider.label + " failed", e);
                    if (failure == null) failure = e;
                    continue;
                }
                if (result != null && !result.lines.isEmpty()) return result;
            }
            if (failure != null) throw failure;
            return null;
        } finally {
            window.cancel();
        }
    }

    private LyricsResult load(LyricsProviderSettings.Provider provider, TrackSnapshot track) throws Exception {
        switch (provider) {
            case LOCAL:
                return localLyrics.load(track);
            case LRCRED:
                LrcRedLyricsProvider.Fetched fetched = LrcRedLyricsProvider.fetch(track, track.isrc,
                        track.stableKey(), text -> Log.i(TAG, text));
                if (fetched == null) return null;
                wordSync.rememberRecording(track, fetched.recordIsrc);
                return wordSync.kept(track, fetched.result.fromProvider(provider.id));
            default:
                return lrclib(track);
        }
    }

    /** LRCLIB's record for the track (exact get, then search), parsed; null when it has none. */
    private LyricsResult lrclib(TrackSnapshot track) throws Exception {
        String endpoint = settings.lrclibEndpoint();
        LrclibPlaybackStage stage = new LrclibPlaybackStage(endpoint.isEmpty() ? LrclibEndpoint.OFFICIAL : endpoint);
        String names = "track_name=" + encode(track.title) + "&artist_name=" + encode(track.artist);
        String body = stage.get("/get?" + names + "&album_name=" + encode(track.album)
                + (track.durationMs > 0 ? "&duration=" + track.durationMs / 1000 : ""));
        JSONObject record = body.trim().startsWith("{") ? new JSONObject(body) : null;
        if (record == null) {
            String hits = stage.get("/search?" + names);
            JSONArray list = hits.trim().startsWith("[") ? new JSONArray(hits) : new JSONArray();
            // The first hit by the track's artist.
            for (int i = 0; record == null && i < list.length(); i++) {
                JSONObject hit = list.optJSONObject(i);
                if (hit != null && LrcRedLyricsProvider.sameArtist(hit.optString("artistName", ""), track.artist)) {
                    record = hit;
                }
            }
        }
        if (record == null) return null;
        String synced = record.optString("syncedLyrics", "");
        UnisonLyricsProvider.ParsedLyrics parsed = UnisonLyricsProvider.parseLrcLyrics(
                synced.isEmpty() ? record.optString("plainLyrics", "") : synced, track.durationMs);
        return new LyricsResult(parsed.lines, parsed.synced ? "LRCLIB synced" : "LRCLIB", "Lyrics from LRCLIB.",
                false, track.isrc, "", Collections.emptyList(), "lrclib", "lrclib",
                parsed.synced ? "line" : "unknown", parsed.synced ? parsed.lines.size() : 0);
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value.trim(), "UTF-8");
    }
}
