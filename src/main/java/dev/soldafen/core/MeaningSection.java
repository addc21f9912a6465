/*
 * Builds the "Song meaning" section and fills it on demand. load takes the text of each displayed
 * lyric line, asks the activity's shared SongMeaningService for the track's meaning, and posts the
 * answer to the main thread, where show lays out the description, the annotations under their
 * lines, and the annotations that match no line. translate runs the service's translation on its
 * own daemon thread and calls show again with the translated texts. Both paths capture the track's
 * stableKey and drop their answer when the page has moved to another track.
 */
package dev.soldafen.core;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The current-track page's "Song meaning": Genius's description and annotations of the track,
 * each annotation under the displayed line it quotes. The switch of LyricsPageSettings gates it.
 */
final class MeaningSection {
    /** One service per activity, shut down when the activity is destroyed. */
    private static final Map<Activity, SongMeaningService> SERVICES = new WeakHashMap<>();

    private final CurrentTrackPage page;
    private final LyricsPageSettings settings;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * load is handed to SectionViews as this section's loader, so SectionViews decides when the
     * content is filled.
     */
    private final SectionViews views;
    private final LinearLayout content;

    private MeaningSection(CurrentTrackPage page) {
        this.page = page;
        SettingsActivity activity = page.activity;
        settings = new LyricsPageSettings(activity);
        Switch enabled = page.kit.toggle(activity.t("meaning.enabled"), null);
        enabled.setChecked(settings.meaningsEnabled());
        // Flipping the switch only saves the setting; the content changes the next time load runs
        // and reads meaningsEnabled again.
        enabled.setOnCheckedChangeListener((view, on) -> settings.setMeaningsEnabled(on));
        views = new SectionViews(page, "meaning.title", this::load);
        // Index 0 places the switch above everything SectionViews has already put in its root.
        views.root.addView(enabled, 0);
        content = views.content;
    }

    static View build(CurrentTrackPage page) {
        return new MeaningSection(page).views.root;
    }

    /**
     * Finds or creates the activity's service under the class lock, so two sections on one
     * activity share a single service.
     */
    private static synchronized SongMeaningService service(Activity activity) {
        SongMeaningService service = SERVICES.get(activity);
        if (service != null) return service;
        // The service gets the application context rather than the activity, so it does not hold
        // the activity that is the map's weak key.
        SongMeaningService created = new SongMeaningService(activity.getApplicationContext(), PlatformHttpTransport.http());
        SERVICES.put(activity, created);
        // Each new service registers its own listener, which ignores every activity but its own
        // and unregisters itself after shutting the service down, so it acts once.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed != activity) return;
                created.shutdown();
                // The destroy callback runs outside the synchronized service method, so it takes
                // the same class lock before touching the map.
                synchronized (MeaningSection.class) {
                    SERVICES.remove(activity);
                }
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }

            @Override public void onActivityCreated(Activity a, Bundle state) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
        });
        return created;
    }

    private void load() {
        SettingsActivity activity = page.activity;
        content.removeAllViews();
        if (!settings.meaningsEnabled()) {
            views.say(activity.t("meaning.off"));
            return;
        }
        // Meanings follow the lyrics the page is showing now, not a fresh lookup; without shown
        // lines there is nothing to place annotations on.
        LyricsResult shown = page.lyrics;
        if (shown == null || shown.lines.isEmpty()) {
            views.say(activity.t("meaning.no_lyrics"));
            return;
        }
        TrackSnapshot track = page.track();
        // Entry i of lines is the text of shown.lines entry i, and show relies on that index when
        // it asks for the annotations on line i.
        List<String> lines = new ArrayList<>();
        for (LyricsLine line : shown.lines) lines.add(line.text);
        views.say(activity.t("meaning.loading"));
        // main.post moves the answer onto the main thread, since show changes views.
        service(activity).load(track.stableKey(), track.title, track.artist, lines, false,
                (requestId, meaning, error) -> main.post(() -> {
                    // A meaning for a track no longer on the page is dropped.
                    if (requestId.equals(page.track().stableKey())) show(lines, meaning, error, null);
                }));
    }

    /**
     * Translates the description and annotations on the device (Local AI) into the translation
     * target, then shows them again with each translation under its original.
     */
    private void translate(List<String> lines, SongMeaning meaning) {
        SettingsActivity activity = page.activity;
        AiLyricsSettings.Snapshot aiSettings = new AiLyricsSettings(activity).snapshot();
        String target = aiSettings.resolveTargetLanguage("en");
        // The key is read before the worker starts, so an answer that arrives after the track
        // changed is not drawn over the new track.
        String key = page.track().stableKey();
        views.say(activity.t("meaning.translating"));
        Thread worker = new Thread(() -> {
            try {
                SongMeaningService.MeaningTranslation translation = service(activity).translate(meaning, target,
                        "local-ai", (texts, language) -> LocalAiProvider.translate(activity, aiSettings, texts, language, null));
                main.post(() -> {
                    if (key.equals(page.track().stableKey())) show(lines, meaning, null, translation);
                });
            } catch (Exception error) {
                // A superseded request ends silently, leaving whatever the section shows now.
                if (LocalAiProvider.isSuperseded(error)) return;
                main.post(() -> views.say(LocalAiProvider.userMessage(error, aiSettings.uiLang)));
            }
        }, "meaning-translate");
        worker.setDaemon(true);
        worker.start();
    }

    /** Shows meaning on lines; translation, when not null, puts each translated text under its original. */
    private void show(List<String> lines, SongMeaning meaning, String error,
                      SongMeaningService.MeaningTranslation translation) {
        SettingsActivity activity = page.activity;
        SettingsKit kit = page.kit;
        content.removeAllViews();
        if (error != null) {
            views.say(String.format(activity.t("meaning.error"), error));
            return;
        }
        if (meaning.isEmpty()) {
            views.say(activity.t("meaning.none"));
            return;
        }
        views.say(meaning.title + " · " + meaning.artist);
        Button source = kit.actionRow(meaning.sourceLabel, meaning.url, SettingsKit.ACTION_LINK);
        source.setOnClickListener(view -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(meaning.url)));
            } catch (ActivityNotFoundException ignored) {
                // No browser: the link stays on screen.
            }
        });
        content.addView(source);
        // The button stays after a translation; tapping it again translates the original meaning
        // afresh.
        Button translate = kit.button(activity.t("meaning.translate"), SettingsKit.BUTTON_NORMAL, null);
        translate.setOnClickListener(view -> translate(lines, meaning));
        content.addView(translate);
        if (meaning.hasDescription()) {
            content.addView(kit.rowDescription(meaning.description));
            if (translation != null) addTranslation(translation.description);
        }
        // Each line with at least one annotation gets its text as a label, followed by the
        // annotations whose run ends on it.
        for (int i = 0; i < lines.size(); i++) {
            if (!meaning.hasAnnotationOnLine(i)) continue;
            content.addView(kit.rowLabel(lines.get(i)));
            // An annotation on several lines shows once, after the last line of each run it covers.
            for (SongAnnotation annotation : meaning.annotationsForLine(i)) {
                if (annotation.lineIndexes.contains(i + 1)) continue;
                content.addView(kit.rowDescription(annotation.body));
                if (translation != null) addTranslation(translation.bodyFor(annotation));
            }
        }
        // Annotations that match no displayed line are listed last, each headed by the quoted
        // fragment it annotates.
        if (meaning.unplacedAnnotations.isEmpty()) return;
        content.addView(kit.groupLabel(activity.t("meaning.unplaced")));
        for (SongAnnotation annotation : meaning.unplacedAnnotations) {
            content.addView(kit.rowLabel("“" + annotation.fragment + "”"));
            content.addView(kit.rowDescription(annotation.body));
            if (translation != null) addTranslation(translation.bodyFor(annotation));
        }
    }

    private void addTranslation(String text) {
        // An empty text adds no row, so that item shows only its original.
        if (!text.isEmpty()) content.addView(page.kit.rowDescription(text));
    }
}
