/*
 * Adds a description plus Import and Remove buttons to the current-track page. Import first checks
 * the track's metadata and opens the system document picker. importFile then takes a generation
 * from the store for the track's key, and on a background thread it reads, decodes, parses and
 * saves the file with saveIfCurrent. The result is posted to the main thread only if the page
 * still shows that track. Remove deletes the saved lyrics and then calls find with the "removed"
 * status.
 */
package dev.soldafen.core;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * "Import lyrics file" and "Remove" on the current-track page: a file from the system picker is
 * decoded, parsed and saved for the track with LocalLyricsStore, then shown; Remove forgets it and
 * looks for the track's lyrics again.
 */
final class LocalLyricsImport {
    private static final String TAG = "LocalLyrics";
    /**
     * With a single thread, imports run one after another in the order they were submitted; the
     * daemon flag keeps this thread from holding the process open.
     */
    private static final ExecutorService READS = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "lyrics-import");
        thread.setDaemon(true);
        return thread;
    });

    private final CurrentTrackPage page;
    private final LocalLyricsStore store;
    /** Looks for the track's lyrics again, saying the given status meanwhile. */
    private final Consumer<String> find;
    /**
     * UI updates are posted here because the import work runs on the READS thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private LocalLyricsImport(CurrentTrackPage page, LocalLyricsStore store, Consumer<String> find) {
        this.page = page;
        this.store = store;
        this.find = find;
    }

    static View build(CurrentTrackPage page, LocalLyricsStore store, Consumer<String> find) {
        LocalLyricsImport section = new LocalLyricsImport(page, store, find);
        SettingsKit kit = page.kit;
        LinearLayout views = kit.vertical();
        views.addView(kit.rowDescription(page.activity.t("lyrics.local.description")),
                SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(12)));
        Button pick = kit.button(page.activity.t("lyrics.local.import"), SettingsKit.BUTTON_NORMAL, null);
        pick.setOnClickListener(view -> section.pick());
        views.addView(pick, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(8)));
        Button remove = kit.button(page.activity.t("lyrics.local.remove"), SettingsKit.BUTTON_DANGER, "trash");
        remove.setOnClickListener(view -> section.remove());
        views.addView(remove, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(8)));
        return views;
    }

    private void pick() {
        TrackSnapshot track = page.track();
        if (!track.hasUsableMetadata()) {
            page.status(page.activity.t("lyrics.need_track"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // The track is captured when the user picks, so the file is saved under that track's key
        // even if the page has moved on by the time the picker returns.
        page.activity.startForResult(intent, data -> importFile(track, data.getData()));
    }

    /** Reads the file off the main thread; a remove or import of the track since this one wins. */
    private void importFile(TrackSnapshot track, Uri uri) {
        String key = track.stableKey();
        // The generation is taken on the main thread before the read is queued. saveIfCurrent
        // later compares it with the store's current one.
        long generation = store.beginImport(key);
        ContentResolver resolver = page.activity.getContentResolver();
        READS.execute(() -> {
            LyricsResult result;
            try {
                // Parsing happens before saving, so text that makes parse throw is never saved.
                String text = LocalLyricsStore.decode(read(resolver, uri));
                result = LocalLyricsStore.parse(text, track.durationMs);
                // A save refused as stale returns quietly: no status and no display.
                if (!store.saveIfCurrent(key, text, generation)) return;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "lyrics import failed", e);
                main.post(() -> page.status(page.activity.t("lyrics.local.error")));
                return;
            }
            main.post(() -> {
                // This check runs on the main thread, so a result for a track that is no longer
                // shown is dropped.
                if (!key.equals(page.track().stableKey())) return;
                page.showLyrics(result);
                page.status(page.activity.t("lyrics.local.saved"));
            });
        });
    }

    /** The file's bytes, stopping one past what LocalLyricsStore takes, so decode refuses more. */
    private static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            // openInputStream can return null for a provider that has no stream.
            if (in == null) throw new IOException("Cannot open " + uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (out.size() <= LocalLyricsStore.MAX_BYTES && (read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    private void remove() {
        TrackSnapshot track = page.track();
        if (!track.hasUsableMetadata()) {
            page.status(page.activity.t("lyrics.need_track"));
            return;
        }
        try {
            // If removing fails, the error status is shown and the new lookup is skipped.
            store.remove(track.stableKey());
        } catch (IOException e) {
            page.status(page.activity.t("lyrics.local.error"));
            return;
        }
        find.accept(page.activity.t("lyrics.local.removed"));
    }
}
