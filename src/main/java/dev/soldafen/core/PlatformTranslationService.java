/*
 * Looks up Chinese translations for a track's displayed lyric lines by asking a chain of lyric
 * platforms in a configured order. lookup hashes the track, chain, settings and lines into a key.
 * It serves a memory or persisted hit when there is one; otherwise it runs resolve under a per-key
 * lock. resolve asks each platform through resolveOne, which searches, ranks, fetches and aligns a
 * recording, then fills only still-empty line slots, so earlier platforms win each line. The
 * result is an immutable Snapshot with one SourceStatus per platform consulted. A supplier of the
 * current track key lets each stage drop results for a track that is no longer current, and stale
 * results are not cached.
 */
package dev.soldafen.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its state in two caches and an in-flight map, so concurrent identical lookups are only
 * coalesced among calls on the same instance.
 */
final class PlatformTranslationService {
    private static final String CACHE_PREFS = "platform_translation_cache";
    private static final String KEY_ENTRIES = "entries";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. Persisted entries older
     * than this, or stamped in the future, are dropped when read.
     */
    private static final long CACHE_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Shared bound for the memory map and for the persisted JSON object; each layer trims itself
     * to this count on its own.
     */
    private static final int MAX_CACHE_ENTRIES = 40;
    /**
     * Maximum number of candidates requested from a platform for each search query.
     */
    private static final int SEARCH_LIMIT = 10;
    /**
     * When the matched recording's original-language rows match fewer than this
     * fraction of the rows the user is actually looking at, the match is treated
     * as a miss.
     */
    private static final double MIN_ORIGINAL_COVERAGE = 0.25d;

    static final class Snapshot {
        /**
         * One slot per displayed line, in display order; an empty string means no platform
         * supplied a translation for that line.
         */
        final List<String> lineTranslations;
        /** Per-line id of the platform that supplied that line's text. */
        final List<String> lineSources;
        final List<String> diagnostics;
        /** One entry per source the chain consulted, in the order it was consulted. */
        final List<SourceStatus> statuses;
        final String primarySourceId;
        final String providerLabel;
        /**
         * Count of non-empty slots in lineTranslations, as computed by resolve or read back from
         * the persisted entry.
         */
        final int translatedLines;
        /**
         * Displayed lines that are not blank, placeholders or credit rows, i.e. the lines a
         * translation is expected for.
         */
        final int translatableLines;
        /**
         * Set when the track changed while resolving; such a snapshot is not cached and reports
         * hasAny as false.
         */
        final boolean stale;

        Snapshot(List<String> lineTranslations, List<String> lineSources, List<String> diagnostics,
                 List<SourceStatus> statuses, String primarySourceId, String providerLabel,
                 int translatedLines, int translatableLines, boolean stale) {
            // The first three lists must be non-null, because copying a null list throws; only
            // statuses tolerates null. The copies keep later edits to the caller's lists out of
            // cached snapshots.
            this.lineTranslations = Collections.unmodifiableList(new ArrayList<>(lineTranslations));
            this.lineSources = Collections.unmodifiableList(new ArrayList<>(lineSources));
            this.diagnostics = Collections.unmodifiableList(new ArrayList<>(diagnostics));
            this.statuses = Collections.unmodifiableList(
                statuses == null ? new ArrayList<SourceStatus>() : new ArrayList<>(statuses));
            this.primarySourceId = primarySourceId == null ? "" : primarySourceId;
            this.providerLabel = providerLabel == null ? "" : providerLabel;
            this.translatedLines = translatedLines;
            this.translatableLines = translatableLines;
            this.stale = stale;
        }

        boolean hasAny() {
            // A stale snapshot counts as empty even if some lines were filled; writeCache also
            // relies on this to skip storing snapshots with nothing translated.
            return translatedLines > 0 && !stale;
        }

        boolean isTranslated(int index) {
            // Out-of-range indexes give false rather than throwing.
            return index >= 0 && index < lineTranslations.size() && !lineTranslations.get(index).isEmpty();
        }

        String sourceOf(int index) {
            return index >= 0 && index < lineSources.size() ? lineSources.get(index) : "";
        }

        /** The status recorded for one source, or null if the chain never reached it. */
        SourceStatus statusOf(String sourceId) {
            for (SourceStatus status : statuses) {
                if (status.sourceId.equals(sourceId)) {
                    return status;
                }
            }
            return null;
        }

        /**
         * Returned for a non-Chinese target, an empty chain or line list, or a cached hit for a
         * track that is no longer current; stale is false, so callers see a plain miss.
         */
        static Snapshot empty() {
            return new Snapshot(
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), "", "", 0, 0, false);
        }
    }

    /** What one platform did for the current lookup. */
    static final class SourceStatus {
        static final String STATE_OK = "ok";
        /** Reached, but the recording has no usable Chinese rows. */
        static final String STATE_NO_CHINESE = "no_chinese";
        /** Reached and ranked, but nothing cleared the acceptance threshold. */
        static final String STATE_NO_RECORDING = "no_recording";
        /** A recording was picked but its rows do not match the displayed lyrics. */
        static final String STATE_MISMATCH = "mismatch";
        /** The search itself came back empty. */
        static final String STATE_NO_RESULT = "no_result";
        /** The search or fetch request threw. */
        static final String STATE_NETWORK = "network";
        /** The user does not have this platform enabled. */
        static final String STATE_DISABLED = "disabled";

        final String sourceId;
        final String label;
        final String state;
        final String recordingTitle;
        final String recordingArtist;
        final long recordingDurationMs;
        final int translatedLines;
        final int translatableLines;
        final int contributedLines;
        /** Error message or failure reason; empty on success. */
        final String detail;

        SourceStatus(String sourceId, String label, String state, String recordingTitle,
                     String recordingArtist, long recordingDurationMs, int translatedLines,
                     int translatableLines, int contributedLines, String detail) {
            this.sourceId = sourceId == null ? "" : sourceId;
            this.label = label == null ? "" : label;
            // A null state falls back to no_result, so every status carries a defined state
            // string.
            this.state = state == null ? STATE_NO_RESULT : state;
            this.recordingTitle = recordingTitle == null ? "" : recordingTitle;
            this.recordingArtist = recordingArtist == null ? "" : recordingArtist;
            this.recordingDurationMs = recordingDurationMs;
            this.translatedLines = translatedLines;
            this.translatableLines = translatableLines;
            this.contributedLines = contributedLines;
            this.detail = detail == null ? "" : detail;
        }

        boolean matched() {
            // no_chinese counts as matched because the recording itself was found; only its
            // Chinese rows were missing.
            return STATE_OK.equals(state) || STATE_NO_CHINESE.equals(state);
        }
    }

    private final PlatformTranslationSettings settings;
    private final SharedPreferences cachePrefs;
    private final List<PlatformLyricSource> sources;
    /** May be null when there is no Android context (unit tests). */
    private final ManualLyricsPicks lyricPicks;
    /**
     * Identity of the track that is current right now; lookups for any other
     * track are treated as stale.
     *
     * Null or an empty key means unknown, and nothing is discarded in that case.
     */
    private final Supplier<String> currentTrackKey;
    /**
     * Access-ordered map, so get() also refreshes recency. Past 40 entries, the least recently
     * read entry is evicted. It is synchronized, because get() reorders it on every thread.
     */
    private final Map<String, Snapshot> memoryCache = Collections.synchronizedMap(
            new LinkedHashMap<String, Snapshot>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Snapshot> eldest) {
            return size() > MAX_CACHE_ENTRIES;
        }
    });
    /**
     * Lookups currently running, keyed by cache key, so identical calls wait
     * for one another instead of repeating the work.
     */
    private final Map<String, Object> inFlight = new LinkedHashMap<>();

    /** Production constructor. */
    PlatformTranslationService(Context context,
                               PlatformTranslationSettings settings,
                               PlatformHttpTransport.Transport transport,
                               Supplier<String> currentTrackKey) {
        this.settings = settings;
        // A null context leaves both cachePrefs and lyricPicks null, which turns off persistence
        // and saved picks; the in-memory cache still works.
        Context appContext = context == null ? null : context.getApplicationContext();
        this.cachePrefs = appContext == null
            ? null
            : appContext.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        // The built-in chain members are fixed here. Settings only decide which ids are tried and
        // in what order, and resolve skips an id with no matching source.
        this.sources = new ArrayList<>();
        sources.add(new NeteaseLyricSource(transport));
        sources.add(new QqLyricSource(transport));
        sources.add(new KugouLyricSource(transport));
        this.lyricPicks = appContext == null ? null : new ManualLyricsPicks(appContext);
        this.currentTrackKey = currentTrackKey;
    }

    /** Test constructor: injected sources, no persistence. */
    PlatformTranslationService(List<PlatformLyricSource> sources, PlatformTranslationSettings settings) {
        // A null settings argument is replaced by settings built without preferences, so later
        // settings calls need no null check.
        this.settings = settings == null ? new PlatformTranslationSettings((SharedPreferences) null) : settings;
        this.cachePrefs = null;
        this.sources = new ArrayList<>(sources);
        this.lyricPicks = null;
        this.currentTrackKey = () -> "";
    }

    /** Test constructor with an explicit track tracker. */
    PlatformTranslationService(List<PlatformLyricSource> sources, Supplier<String> currentTrackKey) {
        this.settings = new PlatformTranslationSettings((SharedPreferences) null);
        this.cachePrefs = null;
        this.sources = new ArrayList<>(sources);
        this.lyricPicks = null;
        this.currentTrackKey = currentTrackKey == null ? () -> "" : currentTrackKey;
    }

    PlatformTranslationService(List<PlatformLyricSource> sources) {
        // Uses an empty current-track key, which isStale reads as unknown, so nothing is ever
        // discarded as stale.
        this(sources, () -> "");
    }

    /**
     * Look up Chinese translations for one track's original lyrics.
     *
     * A cached result is not served when {@code trackKey} is no longer the
     * current track, and a resolved result marked stale is not cached.
     */
    Snapshot lookup(String trackKey, String title, String artist, String album, long durationMs,
                    List<String> lineOriginals, String targetLanguage, boolean forceRefresh) {
        // This gate comes first, so non-Chinese targets never touch settings, caches or the
        // network.
        if (!PlatformTranslationSettings.isChineseTarget(targetLanguage)) {
            return Snapshot.empty();
        }
        // The saved pick is moved to the front before the key is built. Changing a pick therefore
        // changes the key and never serves a result built for the old order.
        List<String> order = preferPickedLyricsSource(trackKey, settings.orderForTrack(trackKey));
        if (order.isEmpty() || lineOriginals == null || lineOriginals.isEmpty()) {
            return Snapshot.empty();
        }
        boolean mix = settings.mixSources();
        // The key folds in the manual source and the mix flag, so toggling either one gets its own
        // entry instead of reusing one built under other settings.
        String key = cacheKey(trackKey, order,
            settings.manualSource(trackKey) + "|mix=" + mix, lineOriginals);
        if (!forceRefresh) {
            Snapshot cached = memoryCache.get(key);
            if (cached == null) {
                // A persisted hit is promoted into memory so the next call skips parsing the
                // stored JSON.
                cached = readCache(key);
                if (cached != null) {
                    memoryCache.put(key, cached);
                }
            }
            if (cached != null) {
                // A cached result is not served for a track that is no longer current.
                return isStale(trackKey) ? Snapshot.empty() : cached;
            }
        }
        /*
         * One lookup per key at a time; concurrent identical calls wait here
         * instead of doing the same network work again.
         */
        Object lock;
        synchronized (inFlight) {
            // All identical calls share one lock object per key. The finally block removes it once
            // the holder finishes, unless a newer call has registered its own.
            lock = inFlight.computeIfAbsent(key, ignored -> new Object());
        }
        try {
            synchronized (lock) {
                /*
                 * Re-check: an identical call may have populated the cache
                 * while this one was blocked on the lock.
                 */
                Snapshot fresh = memoryCache.get(key);
                // forceRefresh skips this re-check too, so a forced call always resolves again
                // even if a waiting peer has just filled the cache.
                if (!forceRefresh && fresh != null) {
                    return isStale(trackKey) ? Snapshot.empty() : fresh;
                }
                Snapshot resolved = resolve(trackKey, title, artist, album, durationMs,
                    lineOriginals, order, mix);
                // Skipping stale results keeps a lookup for a track the user has left from being
                // stored under that track's key.
                if (!resolved.stale) {
                    memoryCache.put(key, resolved);
                    writeCache(key, resolved);
                }
                return resolved;
            }
        } finally {
            synchronized (inFlight) {
                inFlight.remove(key, lock);
            }
        }
    }

    private Snapshot resolve(String trackKey, String title, String artist, String album, long durationMs,
                             List<String> originals, List<String> order, boolean mix) {
        // Both lists start with one empty slot per displayed line; resolveOne fills slots in place
        // and never overwrites a filled one.
        List<String> merged = new ArrayList<>(Collections.nCopies(originals.size(), ""));
        List<String> mergedSources = new ArrayList<>(Collections.nCopies(originals.size(), ""));
        List<String> diagnostics = new ArrayList<>();
        List<SourceStatus> statuses = new ArrayList<>();
        // Insertion-ordered, so providerLabel lists contributors in chain order and ties for the
        // primary source go to the earlier platform.
        Map<String, Integer> contributed = new LinkedHashMap<>();

        for (String sourceId : order) {
            // Checked before each platform, so a track change stops further network work; the
            // stale snapshot carries only the diagnostics.
            if (isStale(trackKey)) {
                diagnostics.add("stale track, result discarded");
                return new Snapshot(Collections.<String>emptyList(), Collections.<String>emptyList(),
                    diagnostics, Collections.<SourceStatus>emptyList(), "", "", 0, 0, true);
            }
            PlatformLyricSource source = sourceById(sourceId);
            // An id with no built source is skipped without a status, so statusOf later returns
            // null for it.
            if (source == null) {
                continue;
            }
            SourceStatus status = resolveOne(source, title, artist, album, durationMs,
                originals, merged, mergedSources, diagnostics);
            statuses.add(status);
            // A platform that matched but filled no new slots is not counted here, so with mix off
            // the chain keeps going past it.
            if (status.contributedLines > 0) {
                contributed.put(sourceId, status.contributedLines);
                if (!mix) {
                    diagnostics.add("mix off: stopped after " + source.label());
                    break;
                }
            }
        }

        int translatable = 0;
        // Uses the same exclusions as the translatable count documented on Snapshot, so the ratio
        // shown to users ignores blank, placeholder and credit rows.
        for (String original : originals) {
            if (original != null && !original.trim().isEmpty()
                && !ChineseLyricText.isPlaceholder(original) && !PlatformLyricRow.isCreditRow(original)) {
                translatable++;
            }
        }
        int translated = 0;
        for (String value : merged) {
            if (!value.isEmpty()) {
                translated++;
            }
        }
        String primarySourceId = "";
        int topContribution = 0;
        for (Map.Entry<String, Integer> entry : contributed.entrySet()) {
            // Strictly greater, so ties keep the earlier platform: if the first fills 6 lines and
            // the second also 6, the first stays primary. With no contributor the id stays empty.
            if (entry.getValue() > topContribution) {
                topContribution = entry.getValue();
                primarySourceId = entry.getKey();
            }
        }
        // Staleness is checked once more after the last platform, so a track change during the
        // final request still marks the result stale.
        return new Snapshot(merged, mergedSources, diagnostics, statuses, primarySourceId,
            providerLabel(contributed.keySet()), translated, translatable, isStale(trackKey));
    }

    /**
     * Put the platform the user saved a recording for in front of the search
     * chain.
     */
    private List<String> preferPickedLyricsSource(String trackKey, List<String> order) {
        if (lyricPicks == null || order == null || order.isEmpty()
            || trackKey == null || trackKey.trim().isEmpty()) {
            return order;
        }
        return preferPickedSource(order, lyricPicks.find(trackKey));
    }

    /**
     * Insert the picked platform at the front of the chain.
     *
     * Returns the chain untouched when there is no pick or the picked platform
     * is not in the chain.
     */
    static List<String> preferPickedSource(List<String> order, String[] pick) {
        // Only pick[0], the platform id, is read here. Example: chain [a, b, c] with pick[0] c
        // gives [c, a, b]; a pick d that is absent from the chain leaves [a, b, c] unchanged.
        if (order == null || order.isEmpty() || pick == null || pick[0] == null
            || pick[0].isEmpty() || !order.contains(pick[0])) {
            return order;
        }
        List<String> reordered = new ArrayList<>(order.size());
        reordered.add(pick[0]);
        for (String sourceId : order) {
            if (!pick[0].equals(sourceId)) {
                reordered.add(sourceId);
            }
        }
        return reordered;
    }

    private SourceStatus resolveOne(PlatformLyricSource source, String title, String artist, String album,
                                    long durationMs, List<String> originals,
                                    List<String> merged, List<String> mergedSources, List<String> diagnostics) {
        String sourceId = source.id();
        String label = source.label();
        String lastFailure = "";
        PlatformRecordingMatcher.Score best = null;
        PlatformTranslationAligner.Result alignment = null;

        // Queries are tried in turn until one yields a recording whose rows cover enough displayed
        // lines; each failed query only adds a diagnostic and moves on.
        for (String query : PlatformRecordingMatcher.searchQueries(title, artist)) {
            List<PlatformRecordingMatcher.Candidate> candidates;
            try {
                candidates = source.search(query, SEARCH_LIMIT);
            } catch (Exception error) {
                diagnostics.add(label + " search \"" + query + "\" failed: " + describe(error));
                return new SourceStatus(sourceId, label, SourceStatus.STATE_NETWORK, "", "", 0L,
                    0, 0, 0, describe(error));
            }
            if (candidates.isEmpty()) {
                diagnostics.add(label + " search \"" + query + "\": no result");
                lastFailure = "no result";
                continue;
            }
            List<PlatformRecordingMatcher.Score> scores =
                PlatformRecordingMatcher.rank(title, artist, album, durationMs, candidates);
            // Reset for each query so a candidate accepted by an earlier query cannot carry over
            // into this one.
            best = null;
            // Takes the first acceptable score in the order rank returns it.
            for (PlatformRecordingMatcher.Score score : scores) {
                if (score.acceptable()) {
                    best = score;
                    break;
                }
            }
            if (best == null) {
                PlatformRecordingMatcher.Score top = scores.get(0);
                diagnostics.add(label + " search \"" + query + "\": " + candidates.size()
                    + " results, none the same recording (best " + round(top.total)
                    + (top.durationVetoed ? " duration-veto" : "") + ")");
                lastFailure = "no recording";
                continue;
            }
            PlatformLyricSource.PlatformLyricDocument document;
            try {
                document = source.fetch(best.candidate.id);
            } catch (Exception error) {
                diagnostics.add(label + " fetch \"" + best.candidate.title + "\" failed: " + describe(error));
                return new SourceStatus(sourceId, label, SourceStatus.STATE_NETWORK,
                    best.candidate.title, best.candidate.artist, best.candidate.durationMs,
                    0, 0, 0, describe(error));
            }
            alignment = PlatformTranslationAligner.align(originals, document.originalRows, document.translationRows);
            // The negated test accepts coverage at or above 0.25. Example: 5 of 20 displayed lines
            // found gives 0.25 and is accepted; 4 of 20 gives 0.20 and the next query is tried.
            if (!(alignment.originalCoverage() < MIN_ORIGINAL_COVERAGE)) {
                break;
            }
            // Too few displayed lines are found in this recording; try the next query.
            diagnostics.add(label + " picked \"" + best.candidate.title
                + "\" but its rows do not match the displayed lyrics (originals "
                + round(alignment.originalCoverage()) + ")");
            lastFailure = "mismatch";
            best = null;
            alignment = null;
        }
        // lastFailure holds only the last query's outcome. Example: a first query that mismatched
        // followed by a second with no result reports no_result; when no query ran at all it is
        // also no_result.
        if (best == null || alignment == null) {
            String state;
            if ("no result".equals(lastFailure) || lastFailure.isEmpty()) {
                state = SourceStatus.STATE_NO_RESULT;
            } else if ("no recording".equals(lastFailure)) {
                state = SourceStatus.STATE_NO_RECORDING;
            } else {
                state = SourceStatus.STATE_MISMATCH;
            }
            return new SourceStatus(sourceId, label, state, "", "", 0L, 0, 0, 0, lastFailure);
        }
        int contributed = 0;
        // Bounded by both lengths so an alignment of a different size cannot index past either
        // list.
        for (int index = 0; index < merged.size() && index < alignment.translations.size(); index++) {
            String translation = alignment.translations.get(index);
            // Filled slots are kept, so for each line the first platform in the chain that
            // translated it wins.
            if (translation.isEmpty() || !merged.get(index).isEmpty()) {
                continue;
            }
            merged.set(index, translation);
            mergedSources.set(index, sourceId);
            contributed++;
        }
        diagnostics.add(label + " picked \"" + best.candidate.title + "\" / " + best.candidate.artist
            + " score=" + round(best.total) + " delta="
            + Math.abs(durationMs - best.candidate.durationMs) + "ms translated="
            + alignment.translatedLines + "/" + alignment.translatableLines
            + " originals=" + round(alignment.originalCoverage())
            + " contributed=" + contributed);
        // The state follows the recording's own translated rows, not contributed, so a platform
        // can report ok while contributing nothing because earlier platforms already filled every
        // slot.
        boolean hasChinese = alignment.translatedLines > 0;
        return new SourceStatus(sourceId, label,
            hasChinese ? SourceStatus.STATE_OK : SourceStatus.STATE_NO_CHINESE,
            best.candidate.title, best.candidate.artist, best.candidate.durationMs,
            alignment.translatedLines, alignment.translatableLines, contributed,
            hasChinese ? "" : "found the recording, but no usable Chinese rows");
    }

    private static String describe(Exception error) {
        // Falls back to the exception's simple class name when the message is null or blank, so
        // diagnostics always name a cause.
        String message = error.getMessage() == null ? "" : error.getMessage().trim();
        return message.isEmpty() ? error.getClass().getSimpleName() : message;
    }

    private String providerLabel(Set<String> sourceIds) {
        List<String> labels = new ArrayList<>();
        for (String sourceId : sourceIds) {
            String label = PlatformTranslationSettings.label(sourceId);
            if (!label.isEmpty()) {
                labels.add(label);
            }
        }
        // Ids whose label is empty are dropped; two contributors give a label like "A + B", and
        // none gives an empty string.
        return String.join(" + ", labels);
    }

    private PlatformLyricSource sourceById(String sourceId) {
        for (PlatformLyricSource source : sources) {
            if (source.id().equals(sourceId)) {
                return source;
            }
        }
        return null;
    }

    /**
     * Reads the supplier on every call, so repeated checks within one lookup can see the track
     * change partway through.
     */
    private boolean isStale(String trackKey) {
        String current = currentTrackKey == null ? null : currentTrackKey.get();
        // Unknown means "do not discard", never "always discard".
        return current != null && !current.isEmpty() && !current.equals(trackKey);
    }

    /**
     * Fields are separated by '|' and each line ends with '\n' before hashing. Chain order
     * matters, so [a, b] and [b, a] give different keys.
     */
    static String cacheKey(String trackKey, List<String> order, String sourceSignature, List<String> originals) {
        StringBuilder builder = new StringBuilder();
        builder.append(trackKey == null ? "" : trackKey).append('|');
        builder.append(String.join(",", order)).append('|');
        builder.append(sourceSignature == null ? "" : sourceSignature).append('|');
        for (String original : originals) {
            builder.append(original == null ? "" : original).append('\n');
        }
        return sha256(builder.toString());
    }

    private Snapshot readCache(String key) {
        if (cachePrefs == null) {
            return null;
        }
        // All persisted entries live in one JSON object under a single preference key, which is
        // parsed whole on each read.
        String raw = cachePrefs.getString(KEY_ENTRIES, "");
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject entries = new JSONObject(raw);
            JSONObject entry = entries.optJSONObject(key);
            if (entry == null) {
                return null;
            }
            long age = System.currentTimeMillis() - entry.optLong("at", 0L);
            // A negative age means the stored time lies in the future, for example after the clock
            // was set back. Both that case and expiry delete the entry and rewrite the stored
            // JSON.
            if (age < 0L || age > CACHE_MAX_AGE_MS) {
                entries.remove(key);
                cachePrefs.edit().putString(KEY_ENTRIES, entries.toString()).apply();
                return null;
            }
            JSONArray lines = entry.optJSONArray("lines");
            JSONArray sources = entry.optJSONArray("sources");
            List<String> translations = new ArrayList<>();
            List<String> lineSources = new ArrayList<>();
            if (lines != null) {
                for (int index = 0; index < lines.length(); index++) {
                    translations.add(lines.optString(index, ""));
                    // Sources are read at the same indexes as lines, so a shorter or missing
                    // sources array yields empty ids rather than shifted ones.
                    lineSources.add(sources == null ? "" : sources.optString(index, ""));
                }
            }
            // Persisted snapshots carry no diagnostics or statuses, so on a disk hit statusOf
            // returns null for every platform.
            return new Snapshot(translations, lineSources, Collections.<String>emptyList(),
                Collections.<SourceStatus>emptyList(), entry.optString("primary", ""),
                entry.optString("label", ""), entry.optInt("translated", 0),
                entry.optInt("translatable", 0), false);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void writeCache(String key, Snapshot snapshot) {
        // Snapshots with no translated lines are not written, so misses are retried on the next
        // lookup instead of being remembered.
        if (cachePrefs == null || !snapshot.hasAny()) {
            return;
        }
        try {
            String raw = cachePrefs.getString(KEY_ENTRIES, "");
            JSONObject entries;
            try {
                // Stored JSON that cannot be parsed is replaced by a fresh object, which discards
                // every old entry.
                entries = raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
            } catch (Exception ignored) {
                entries = new JSONObject();
            }
            JSONObject entry = new JSONObject();
            entry.put("at", System.currentTimeMillis());
            entry.put("primary", snapshot.primarySourceId);
            entry.put("label", snapshot.providerLabel);
            entry.put("translated", snapshot.translatedLines);
            entry.put("translatable", snapshot.translatableLines);
            entry.put("lines", new JSONArray(new ArrayList<>(snapshot.lineTranslations)));
            entry.put("sources", new JSONArray(new ArrayList<>(snapshot.lineSources)));
            entries.put(key, entry);
            prune(entries);
            // apply() commits in the background, so the lookup thread does not wait on storage.
            cachePrefs.edit().putString(KEY_ENTRIES, entries.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    private static void prune(JSONObject entries) {
        if (entries.length() <= MAX_CACHE_ENTRIES) {
            return;
        }
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = entries.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        // Sorted oldest first by stored time; an entry without a time counts as 0 and goes first.
        // Example: 43 entries lose the 3 oldest, leaving 40.
        keys.sort((left, right) -> Long.compare(
            entries.optJSONObject(left) == null ? 0L : entries.optJSONObject(left).optLong("at", 0L),
            entries.optJSONObject(right) == null ? 0L : entries.optJSONObject(right).optLong("at", 0L)));
        for (int index = 0; index < keys.size() - MAX_CACHE_ENTRIES; index++) {
            entries.remove(keys.get(index));
        }
    }

    boolean platformOnly() {
        return settings != null && settings.platformOnly();
    }

    boolean stopsAtPlatform() {
        // True when only platform text is used, or when mixing is off so the chain stops at the
        // first contributing platform.
        return platformOnly() || (settings != null && !settings.mixSources());
    }

    boolean enabled() {
        return settings != null && settings.enabled();
    }

    List<String> sourceOrder() {
        // Returns the order from a settings snapshot, without the saved-pick reordering that
        // lookup applies.
        return settings == null ? Collections.<String>emptyList() : settings.snapshot().order;
    }

    void clearCache() {
        // Clears both layers; a lookup already running can still store its result afterwards.
        memoryCache.clear();
        if (cachePrefs != null) {
            cachePrefs.edit().remove(KEY_ENTRIES).apply();
        }
    }

    private static String round(double value) {
        // Locale.ROOT keeps '.' as the decimal separator in diagnostics whatever the device
        // locale; 0.256 prints as 0.26.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                // Each byte becomes two lowercase hex digits, high nibble first, giving a
                // 64-character key.
                builder.append(Character.forDigit((item >> 4) & 0xF, 16));
                builder.append(Character.forDigit(item & 0xF, 16));
            }
            return builder.toString();
        } catch (Exception ignored) {
            // If the digest is unavailable, the shorter string-hash hex is used instead, which
            // different inputs can share.
            return Integer.toHexString(value.hashCode());
        }
    }
}
