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
        List<String> texts = new ArrayList<>();
        for (LyricsLine line : shown.lines) texts.add(line.text);
        page.status(page.activity.t("local_ai.translating"));
        // Its own thread, so that a newer request can supersede this one in the runtime.
        Thread worker = new Thread(() -> {
            try {
                LocalAiProvider.translate(page.activity, settings, texts, target, (index, text) -> main.post(() -> {
                    // A line lands on the lyrics on display while they are still these lines (a
                    // word-sync upgrade keeps them); other lyrics drop it.
                    LyricsResult current = page.lyrics;
                    if (!page.shows(shown)) return;
                    List<LyricsLine> lines = new ArrayList<>(current.lines);
                    LyricsLine line = lines.get(index);
                    lines.set(index, line.withSupplements(line.pronunciationText, text, line.furiganaText));
                    page.showLyrics(current.withTranslations(lines, page.activity.t("local_ai.title")));
                }));
                main.post(() -> {
                    if (page.shows(shown)) page.status(page.activity.t("local_ai.translated"));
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
