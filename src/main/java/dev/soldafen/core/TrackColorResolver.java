package dev.soldafen.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves a track's artwork color off the main thread, reporting at most twice
 * per track: the cached color or a stable fallback immediately, then the artwork
 * color once the single background worker has picked it.
 * Colors are cached per track in a small LRU map.
 */
final class TrackColorResolver {
    interface Callback {
        void onColorResolved(String sourceTag, int color, boolean fromArtwork);
    }

    private static final class ColorEntry {
        final int color;
        final boolean fromArtwork;
        final int bitmapIdentity;

        ColorEntry(int color, boolean fromArtwork, int bitmapIdentity) {
            this.color = color;
            this.fromArtwork = fromArtwork;
            this.bitmapIdentity = bitmapIdentity;
        }
    }

    private static final int MAX_ENTRIES = 64;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One daemon worker runs picks one at a time in submission order and does not keep the process
     * alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "soldafen-color-picker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Access order makes get() a write, so reads also hold the class lock; beyond 64 entries the
     * least recently used one is evicted.
     */
    private static final Map<String, ColorEntry> CACHE = new LinkedHashMap<String, ColorEntry>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ColorEntry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private TrackColorResolver() {
    }

    /** Synchronous cache-only lookup; a null, empty or uncached sourceTag returns 0. */
    static synchronized int cached(String sourceTag) {
        if (sourceTag == null || sourceTag.isEmpty()) return 0;
        ColorEntry entry = CACHE.get(sourceTag);
        return entry == null ? 0 : entry.color;
    }

    /**
     * Fast path: a cached result is reported synchronously and alone when there is
     * no usable bitmap or it was picked from the same bitmap. Otherwise the cached
     * color (or the fallback, if nothing is cached) is reported first, and the
     * color picked from the artwork is posted to the main thread afterwards.
     */
    static void resolve(String sourceTag, Bitmap bitmap, Callback callback) {
        if (callback == null || sourceTag == null || sourceTag.isEmpty()) return;
        boolean usable = bitmap != null && !bitmap.isRecycled()
                && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
        // Only the bitmap object's identity is compared, not its pixels; 0 stands for no usable
        // bitmap.
        int bitmapIdentity = usable ? System.identityHashCode(bitmap) : 0;
        ColorEntry cached;
        synchronized (TrackColorResolver.class) {
            cached = CACHE.get(sourceTag);
        }
        if (cached != null) {
            // A cached fallback never matches, so any usable bitmap still gets picked.
            if (!usable || (cached.fromArtwork && cached.bitmapIdentity == bitmapIdentity)) {
                callback.onColorResolved(sourceTag, cached.color, cached.fromArtwork);
                return;
            }
            // Cached color + different usable artwork: report the cached color, then pick again.
            callback.onColorResolved(sourceTag, cached.color, cached.fromArtwork);
        } else {
            int fallback = ArtworkColorPicker.fallbackFor(sourceTag);
            if (!usable) {
                synchronized (TrackColorResolver.class) {
                    // Cached as not from artwork, so a later usable bitmap for this tag is still
                    // picked.
                    CACHE.put(sourceTag, new ColorEntry(fallback, false, 0));
                }
                callback.onColorResolved(sourceTag, fallback, false);
                return;
            }
            callback.onColorResolved(sourceTag, fallback, false);
        }
        EXECUTOR.execute(() -> {
            // The bitmap can be recycled while queued; then nothing is cached and no second report
            // is sent.
            if (bitmap.isRecycled()) return;
            int color = ArtworkColorPicker.pick(bitmap, sourceTag);
            synchronized (TrackColorResolver.class) {
                CACHE.put(sourceTag, new ColorEntry(color, true, bitmapIdentity));
            }
            // This second report always arrives on the main thread; the first one runs on the
            // caller's thread.
            MAIN.post(() -> callback.onColorResolved(sourceTag, color, true));
        });
    }
}
