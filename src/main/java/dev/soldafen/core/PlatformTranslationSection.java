/*
 * Builds the current-track page section whose button looks up platform translations for the lines
 * on display and writes them into those lines. A click runs lookup on the main thread, which stops
 * early when there are no lines or the feature is off. Otherwise it records the track key in
 * currentKey and queues the network work on one shared background thread. The result is posted
 * back to the main thread. There, show checks that the same lines and track are still displayed,
 * then replaces the line translations and lists each source's state.
 */
package dev.soldafen.core;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The current-track page's "Platform translation": NetEase, QQ Music and Kugou translations of the
 * displayed lines, with the source label and what each source did.
 */
final class PlatformTranslationSection {
    /**
     * One daemon thread serves every section, so lookups run one after another and a second click
     * queues behind the first.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "platform-translation");
        thread.setDaemon(true);
        return thread;
    });

    private final CurrentTrackPage page;
    private final PlatformTranslationSettings settings;
    private final PlatformTranslationService service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SectionViews views;
    /** The key of the track the last lookup ran for; the service drops results for others. */
    private volatile String currentKey = "";

    private PlatformTranslationSection(CurrentTrackPage page) {
        this.page = page;
        SettingsActivity activity = page.activity;
        settings = new PlatformTranslationSettings(activity);
        // The supplier reads currentKey each time it is called, so the service always sees the key
        // of the latest lookup rather than this one's.
        service = new PlatformTranslationService(activity, settings, PlatformHttpTransport.http(), () -> currentKey);
        views = new SectionViews(page, "platform.title", this::lookup);
    }

    static View build(CurrentTrackPage page) {
        return new PlatformTranslationSection(page).views.root;
    }

    private void lookup() {
        SettingsActivity activity = page.activity;
        LyricsResult shown = page.lyrics;
        views.content.removeAllViews();
        if (shown == null || shown.lines.isEmpty()) {
            views.say(activity.t("platform.no_lyrics"));
            return;
        }
        if (!settings.enabled()) {
            views.say(activity.t("platform.off"));
            return;
        }
        TrackSnapshot track = page.track();
        String key = track.stableKey();
        String target = new AiLyricsSettings(activity).snapshot().resolveTargetLanguage("");
        List<String> lines = new ArrayList<>();
        // Only line text is sent, in display order, so index i of the result matches line i here.
        for (LyricsLine line : shown.lines) lines.add(line.text);
        // Set before the task is queued, so the key the service reads already names this track
        // when its work starts.
        currentKey = key;
        views.say(activity.t("platform.running"));
        EXECUTOR.execute(() -> {
            PlatformTranslationService.Snapshot found = service.lookup(key, track.title, track.artist,
                    track.album, track.durationMs, lines, target, false);
            // Views may only be touched on the main thread; key, lines and target are passed as
            // they were at click time.
            main.post(() -> show(key, shown, found, target));
        });
    }

    private void show(String key, LyricsResult shown, PlatformTranslationService.Snapshot found, String target) {
        SettingsActivity activity = page.activity;
        // A result for lines or a track no longer on display is dropped; a word-sync upgrade of
        // the same lines keeps it.
        LyricsResult current = page.lyrics;
        if (!page.shows(shown) || !key.equals(page.track().stableKey())) return;
        // Translations apply only for a Chinese target: "zh-TW" or "zh_Hans" passes, while "en" is
        // reported with the language filled into the message.
        if (!PlatformTranslationSettings.isChineseTarget(target)) {
            views.say(String.format(activity.t("platform.not_chinese"), target));
            return;
        }
        if (found.hasAny()) {
            List<LyricsLine> lines = new ArrayList<>();
            // Each line marked translated gets its translation with pronunciation and furigana
            // kept; other lines pass through unchanged.
            for (int i = 0; i < current.lines.size(); i++) {
                LyricsLine line = current.lines.get(i);
                lines.add(found.isTranslated(i)
                        ? line.withSupplements(line.pronunciationText, found.lineTranslations.get(i), line.furiganaText)
                        : line);
            }
            page.showLyrics(current.withTranslations(lines, found.providerLabel));
            views.say(String.format(activity.t("platform.done"), found.translatedLines, found.translatableLines,
                    found.providerLabel));
        } else {
            views.say(activity.t("platform.none"));
        }
        // Source rows are added under the status line even when nothing was found, and only a
        // network failure appends its detail, as "label: text (detail)".
        for (PlatformTranslationService.SourceStatus status : found.statuses) {
            // The state picks the message key, "platform.state." plus the state, and the source's
            // contributed line count fills its format.
            String what = String.format(activity.t("platform.state." + status.state), status.contributedLines);
            boolean failed = PlatformTranslationService.SourceStatus.STATE_NETWORK.equals(status.state);
            views.content.addView(page.kit.rowDescription(status.label + ": " + what
                    + (failed ? " (" + status.detail + ")" : "")));
        }
    }
}
