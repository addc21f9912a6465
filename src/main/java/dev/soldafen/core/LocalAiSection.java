package dev.soldafen.core;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * "Translate with Local AI" on the current-track page: translates the displayed lines on the
 * device into the target language, showing each line's translation as it arrives.
 */
final class LocalAiSection {
    private final CurrentTrackPage page;
    private final Handler main = new Handler(Looper.getMainLooper());

    private LocalAiSection(CurrentTrackPage page) {
        this.page = page;
    }

    static View build(CurrentTrackPage page) {
        LocalAiSection section = new LocalAiSection(page);
        View button = page.kit.button(page.activity.t("local_ai.translate_lines"), SettingsKit.BUTTON_NORMAL, null);
        button.setOnClickListener(view -> section.translate());
        return button;
    }

    private void translate() {
        LyricsResult shown = page.lyrics;
        if (shown == null || shown.lines.isEmpty()) {
            page.status(page.activity.t("local_ai.no_lyrics"));
            return;
        }
        AiLyricsSettings.Snapshot settings = new AiLyricsSettings(page.activity).snapshot();
        String target = settings.resolveTargetLanguage("en");
        List<LyricsLine> lines = new ArrayList<>(shown.lines);
        List<String> texts = new ArrayList<>();
        for (LyricsLine line : lines) texts.add(line.text);
        // The result on display; lines for lyrics no longer displayed are dropped.
        LyricsResult[] latest = {shown};
        page.status(page.activity.t("local_ai.translating"));
        // Its own thread, so that a newer request can supersede this one in the runtime.
        Thread worker = new Thread(() -> {
            try {
                LocalAiProvider.translate(page.activity, settings, texts, target, (index, text) -> main.post(() -> {
                    if (page.lyrics != latest[0]) return;
                    LyricsLine line = lines.get(index);
                    lines.set(index, line.withSupplements(line.pronunciationText, text, line.furiganaText));
                    latest[0] = new LyricsResult(new ArrayList<>(lines), shown.providerLabel, shown.detail,
                            shown.karaoke, shown.isrc, shown.spotifyTrackId, shown.contributors, shown.providerId,
                            shown.selectionPolicyKey, shown.syncType, shown.syncPoints,
                            shown.pronunciationProviderLabel, page.activity.t("local_ai.title"));
                    page.showLyrics(latest[0]);
                }));
                main.post(() -> {
                    if (page.lyrics == latest[0]) page.status(page.activity.t("local_ai.translated"));
                });
            } catch (Exception error) {
                if (LocalAiProvider.isSuperseded(error)) return;
                main.post(() -> page.status(LocalAiProvider.userMessage(error, settings.uiLang)));
            }
        }, "Local AI translate");
        worker.setDaemon(true);
        worker.start();
    }
}
