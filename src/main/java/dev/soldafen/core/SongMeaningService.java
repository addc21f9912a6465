/*
 * Looks up annotations that explain a song's lyrics on a background thread, caches them, maps them
 * onto the lyric lines being shown, and translates their text. load hands the work to a single
 * worker thread, which runs loadBlocking. loadBlocking checks the preferences cache, keyed by
 * request and lyrics. On a miss it walks the matcher's search queries, scores each result list
 * with chooseRecording, fetches annotations for accepted hits, stores non-empty results and passes
 * them through place. translate sends the description and annotation bodies as one batch and
 * consults a second cache, kept as one JSON object in the same preferences file under a
 * sixty-entry cap.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns one Genius annotation workflow: search, choose the recording, fetch
 * its annotations, cache the raw result, place annotations onto the current
 * lyric lines and translate the free text.
 */
final class SongMeaningService {
    private static final String CACHE_PREFS = "song_meaning_cache";
    /**
     * Upper bound on keys in the shared translations JSON object; writeTranslation evicts entries
     * with the smallest timestamps once adding one pushes the count past this.
     */
    private static final int MAX_TRANSLATION_ENTRIES = 60;
    /**
     * Seven days in milliseconds (604,800,000); both cache readers treat older entries, and
     * entries stamped in the future, as misses.
     */
    private static final long CACHE_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * One worker thread, so queued load requests run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    private final GeniusClient client;
    private final SharedPreferences cachePrefs;
    private final SharedPreferences translationPrefs;
    /**
     * Written by shutdown on the caller's thread and read inside worker tasks, hence volatile.
     */
    private volatile boolean shutdown;

    SongMeaningService(Context context, PlatformHttpTransport.Transport transport) {
        this.client = new GeniusClient(transport);
        // A null context leaves both preference fields null, which turns every cache read into a
        // miss and every cache write into a no-op.
        Context app = context == null ? null : context.getApplicationContext();
        this.cachePrefs = app == null ? null
                : app.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        // Both caches share one preferences file. Meanings are stored under "entry:" plus a hash;
        // translations all live in one JSON string under TRANSLATIONS_KEY.
        this.translationPrefs = this.cachePrefs;
    }

    /** Cache-less constructor. */
    SongMeaningService(PlatformHttpTransport.Transport transport) {
        this.client = new GeniusClient(transport);
        // With no preferences, readCache, writeCache, readTranslation and writeTranslation all
        // return at their first check.
        this.cachePrefs = null;
        this.translationPrefs = null;
    }

    interface Listener {
        /**
         * Called on the worker thread, not the caller's. On failure meaning is SongMeaning.EMPTY
         * and errorMessage is set; on success errorMessage is null, even when the meaning is
         * empty.
         */
        void onMeaning(String requestId, SongMeaning meaning, String errorMessage);
    }

    void load(String requestId, String title, String artist, List<String> lines,
              boolean forceRefresh, Listener listener) {
        // Calls made after shutdown are dropped before reaching the stopped executor, and the
        // listener is not called.
        if (shutdown) {
            return;
        }
        executor.execute(() -> {
            SongMeaning meaning = SongMeaning.EMPTY;
            String error = null;
            try {
                meaning = loadBlocking(requestId, title, artist, lines, forceRefresh);
            } catch (Exception e) {
                // Exceptions without a message are reported by their simple class name, so
                // errorMessage is non-null whenever something was thrown.
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            // Checked again after the work, because shutdown may have happened while the lookup
            // ran; no callback is delivered then.
            if (shutdown) {
                return;
            }
            listener.onMeaning(requestId, meaning, error);
        });
    }

    /**
     * Blocking workflow.
     *
     * Empty results are returned but never cached. Queries are tried in the
     * order given by the matcher; the first acceptable hit is kept for
     * logging, and the first hit with a non-empty meaning wins.
     */
    SongMeaning loadBlocking(String requestId, String title, String artist,
                             List<String> lines, boolean forceRefresh) throws Exception {
        // The key covers the lyrics as well, so the same request with changed lines misses the
        // cache and is fetched again.
        String key = cacheKey(requestId, lines);
        // forceRefresh skips only the read; a non-empty fresh result still overwrites the cached
        // entry below.
        if (!forceRefresh) {
            SongMeaning cached = readCache(key);
            if (cached != null) {
                // Cached entries hold annotations without line positions, so they are placed
                // against the current lines on every read.
                return place(cached, lines);
            }
        }
        SongMeaning meaning = SongMeaning.EMPTY;
        GeniusClient.Hit chosen = null;
        String lastQuery = "";
        // Each query costs one search and, for an accepted hit, one fetch; the loop stops at the
        // first non-empty meaning, so later queries are never searched.
        for (String query : PlatformRecordingMatcher.searchQueries(title, artist)) {
            lastQuery = query;
            GeniusClient.Hit hit = chooseRecording(client.search(query), title, artist);
            if (hit == null) {
                continue;
            }
            if (chosen == null) {
                // Remember the first query that names a real recording,
                // even when it later yields no annotations.
                chosen = hit;
            }
            meaning = client.fetch(hit.id, GeniusClient.LABEL);
            if (!meaning.isEmpty()) {
                // Replaces the remembered first hit, so the kept recording is the one whose
                // annotations are returned.
                chosen = hit;
                break;
            }
        }
        // This is null only when no query produced an acceptable hit; lastQuery then holds the last
        // query tried.
        if (chosen == null) {
            PlatformTranslationSettings.log("genius: no acceptable hit for \"" + lastQuery + "\"");
            return SongMeaning.EMPTY;
        }
        if (meaning.isEmpty()) {
            PlatformTranslationSettings.log("genius: every hit for \""
                    + lastQuery + "\" is empty; kept " + chosen.title);
        }
        if (!meaning.isEmpty()) {
            writeCache(key, meaning);
        }
        return place(meaning, lines);
    }

    /** Best-scoring acceptable title/artist match; earlier hits win ties. */
    static GeniusClient.Hit chooseRecording(List<GeniusClient.Hit> hits,
                                            String title, String artist) {
        if (hits == null || hits.isEmpty()) {
            return null;
        }
        GeniusClient.Hit best = null;
        double bestScore = 0;
        for (GeniusClient.Hit hit : hits) {
            double titleScore = PlatformRecordingMatcher.titleSimilarity(title, hit.title);
            double artistScore = PlatformRecordingMatcher.artistSimilarity(artist, hit.artist);
            // Title weighs 65% and artist 35%: a title similarity of 0.8 and an artist similarity
            // of 0.5 give 0.52 + 0.175 = 0.695.
            double score = titleScore * 0.65 + artistScore * 0.35;
            String lowerTitle = ChineseLyricText.lower(hit.title);
            if (lowerTitle.contains("translation")
                    || lowerTitle.contains("romanized")
                    || lowerTitle.contains("romanisation")) {
                // Translation or romanized pages lose 0.35, so the 0.695 example drops to 0.345;
                // matching runs on the lowercased title, so case does not matter.
                score -= 0.35;
            }
            // Titles carrying version tags are slightly penalised.
            if (!PlatformRecordingMatcher.versionTags(hit.title).isEmpty()) {
                score -= 0.08;
            }
            /* Both title and artist must reach a minimum similarity. */
            if (titleScore < 0.6 || artistScore < 0.4) {
                continue;
            }
            if (score > bestScore) {
                bestScore = score;
                best = hit;
            }
        }
        // Null when no hit in the list passed both gates.
        return best;
    }

    /**
     * Remaps every annotation, placed or not, onto the given lines, so a meaning built or cached
     * against other lines is re-placed; metadata is copied unchanged, and null or empty input
     * yields SongMeaning.EMPTY.
     */
    static SongMeaning place(SongMeaning meaning, List<String> lines) {
        if (meaning == null || meaning.isEmpty()) {
            return SongMeaning.EMPTY;
        }
        AnnotationLineMapper.Result result =
                AnnotationLineMapper.map(lines, meaning.allAnnotations());
        return new SongMeaning(meaning.songId, meaning.title, meaning.artist,
                meaning.url, meaning.description, result.placed, result.unplaced,
                meaning.sourceLabel);
    }

    interface FreeTextTranslator {
        /** Returns one translation for each input text, in the same order. */
        List<String> translate(List<String> texts, String targetLanguage) throws Exception;
    }

    /**
     * Translated text for one meaning: the description plus a map from each annotation's cacheKey
     * to its translated body.
     */
    static final class MeaningTranslation {
        final String description;
        final Map<String, String> bodies;

        MeaningTranslation(String description, Map<String, String> bodies) {
            this.description = description == null ? "" : description;
            // Copied into an unmodifiable map, so later changes to the caller's map do not reach
            // this object; insertion order is kept for serialising.
            this.bodies = Collections.unmodifiableMap(new LinkedHashMap<>(bodies));
        }

        String bodyFor(SongAnnotation annotation) {
            String translated = bodies.get(annotation.cacheKey());
            // Annotations missing from the map read as an empty string rather than null.
            return translated == null ? "" : translated;
        }

        boolean isEmpty() {
            // A map whose bodies are all empty strings still counts as non-empty because it has
            // keys; only a blank description with no keys is empty, and such results are not
            // written to the cache.
            return description.trim().isEmpty() && bodies.isEmpty();
        }
    }

    MeaningTranslation translate(SongMeaning meaning, String targetLanguage,
                                 FreeTextTranslator translator) throws Exception {
        // Passes an empty provider, so these results share cache entries with any other call that
        // passes an empty provider.
        return translate(meaning, targetLanguage, "", translator);
    }

    /**
     * @param provider distinguishes the engines that translate the same
     * sentence differently (their outputs must not overwrite one another).
     */
    MeaningTranslation translate(SongMeaning meaning, String targetLanguage,
                                 String provider,
                                 FreeTextTranslator translator) throws Exception {
        if (meaning == null || meaning.isEmpty() || translator == null) {
            return new MeaningTranslation("", Collections.emptyMap());
        }
        List<SongAnnotation> annotations = meaning.allAnnotations();
        /* Description first, then every annotation body in order. */
        List<String> inputs = new ArrayList<>();
        if (meaning.hasDescription()) {
            inputs.add(meaning.description);
        }
        for (SongAnnotation annotation : annotations) {
            inputs.add(annotation.body);
        }
        // With no description and no annotations there is nothing to send, so neither the cache
        // nor the translator is consulted.
        if (inputs.isEmpty()) {
            return new MeaningTranslation("", Collections.emptyMap());
        }
        // The cache is checked only after the inputs are built, so even a cache hit needs a
        // non-empty meaning and a non-null translator.
        String cacheKey = translationKey(meaning, targetLanguage, provider);
        MeaningTranslation cached = readTranslation(cacheKey);
        if (cached != null) {
            return cached;
        }
        List<String> translated = translator.translate(inputs, targetLanguage);
        // A result of the wrong length cannot be matched back to the inputs, so an empty
        // translation is returned and nothing is cached; the next call asks the translator again.
        if (translated == null || translated.size() != inputs.size()) {
            return new MeaningTranslation("", Collections.emptyMap());
        }
        int cursor = 0;
        // cursor follows the input order: with a description and three annotations, index 0 is the
        // description and indices 1 to 3 are the bodies; without a description the bodies start at
        // 0.
        String description = meaning.hasDescription() ? safe(translated.get(cursor++)) : "";
        Map<String, String> bodies = new LinkedHashMap<>();
        for (SongAnnotation annotation : annotations) {
            // Annotations that share a cacheKey keep only the last translated body.
            bodies.put(annotation.cacheKey(), safe(translated.get(cursor++)));
        }
        MeaningTranslation result = new MeaningTranslation(description, bodies);
        writeTranslation(cacheKey, result);
        return result;
    }

    private static String safe(String value) {
        // Null entries become empty strings and surrounding whitespace is trimmed.
        return value == null ? "" : value.trim();
    }

    private SongMeaning readCache(String key) {
        if (cachePrefs == null) {
            return null;
        }
        try {
            String stored = cachePrefs.getString("entry:" + key, "");
            if (stored == null || stored.isEmpty()) {
                return null;
            }
            JSONObject object = new JSONObject(stored);
            // A missing timestamp reads as 0, which makes the age huge, so such entries count as
            // expired.
            long age = System.currentTimeMillis() - object.optLong("at", 0);
            if (age < 0 || age > CACHE_MAX_AGE_MS) {
                return null;
            }
            List<SongAnnotation> annotations = new ArrayList<>();
            JSONArray array = object.optJSONArray("annotations");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        // Missing fields fall back to empty strings, false and zero, matching the
                        // fields writeCache stores.
                        annotations.add(new SongAnnotation(
                                item.optString("id", ""), item.optString("fragment", ""),
                                item.optString("body", ""), item.optString("url", ""),
                                item.optBoolean("description", false),
                                item.optInt("votes", 0),
                                item.optString("classification", "")));
                    }
                }
            }
            // Stored annotations go into the unplaced slot with an empty placed list; place
            // rebuilds both lists from the current lines.
            return new SongMeaning(object.optString("songId", ""),
                    object.optString("title", ""), object.optString("artist", ""),
                    object.optString("url", ""), object.optString("description", ""),
                    Collections.emptyList(), annotations,
                    object.optString("sourceLabel", "Genius"));
        } catch (Exception e) {
            // Malformed JSON or any other failure is treated as a cache miss.
            return null;
        }
    }

    private void writeCache(String key, SongMeaning meaning) {
        if (cachePrefs == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            // The write time drives the seven-day expiry check in readCache.
            object.put("at", System.currentTimeMillis());
            object.put("songId", meaning.songId);
            object.put("title", meaning.title);
            object.put("artist", meaning.artist);
            object.put("url", meaning.url);
            object.put("description", meaning.description);
            object.put("sourceLabel", meaning.sourceLabel);
            JSONArray array = new JSONArray();
            for (SongAnnotation annotation : meaning.allAnnotations()) {
                array.put(new JSONObject()
                        .put("id", annotation.id)
                        .put("fragment", annotation.fragment)
                        .put("body", annotation.body)
                        .put("url", annotation.url)
                        .put("description", annotation.description)
                        .put("votes", annotation.votes)
                        .put("classification", annotation.classification));
            }
            object.put("annotations", array);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            cachePrefs.edit().putString("entry:" + key, object.toString()).apply();
        } catch (Exception ignored) {
            /* Caching is an optimization. */
        }
    }

    private MeaningTranslation readTranslation(String key) {
        if (translationPrefs == null) {
            return null;
        }
        try {
            // All translations share one JSON string, so each read parses the whole object to find
            // one key.
            String stored = translationPrefs.getString(TRANSLATIONS_KEY, "");
            if (stored == null || stored.isEmpty()) {
                return null;
            }
            JSONObject translations = new JSONObject(stored);
            JSONObject object = translations.optJSONObject(key);
            if (object == null) {
                return null;
            }
            long age = System.currentTimeMillis() - object.optLong("at", 0);
            if (age < 0 || age > CACHE_MAX_AGE_MS) {
                translations.remove(key);
                return null;
            }
            Map<String, String> bodies = new LinkedHashMap<>();
            JSONObject storedBodies = object.optJSONObject("bodies");
            if (storedBodies != null) {
                Iterator<String> keys = storedBodies.keys();
                while (keys.hasNext()) {
                    String annotationKey = keys.next();
                    // Keys are annotation cacheKeys as written by writeTranslation, so bodyFor
                    // finds them after a reload.
                    bodies.put(annotationKey, storedBodies.optString(annotationKey, ""));
                }
            }
            return new MeaningTranslation(object.optString("description", ""), bodies);
        } catch (Exception e) {
            // Any parse failure counts as a miss, which sends translate to the translator again.
            return null;
        }
    }

    private void writeTranslation(String key, MeaningTranslation translation) {
        // Empty translations are not stored, so a later call retries the translator.
        if (translationPrefs == null || translation.isEmpty()) {
            return;
        }
        try {
            String stored = translationPrefs.getString(TRANSLATIONS_KEY, "");
            JSONObject translations;
            try {
                if (stored != null && !stored.isEmpty()) {
                    translations = new JSONObject(stored);
                } else {
                    translations = new JSONObject();
                }
            } catch (Exception e) {
                // A corrupt stored value is replaced by a fresh object, which drops every earlier
                // translation on this write.
                translations = new JSONObject();
            }
            JSONObject bodies = new JSONObject();
            for (Map.Entry<String, String> entry : translation.bodies.entrySet()) {
                bodies.put(entry.getKey(), entry.getValue());
            }
            translations.put(key, new JSONObject()
                    .put("at", System.currentTimeMillis())
                    .put("description", translation.description)
                    .put("bodies", bodies));
            // Evict the oldest entries until the cap is respected.
            while (translations.length() > MAX_TRANSLATION_ENTRIES) {
                // Adding the sixty-first entry triggers one pass that removes the single oldest;
                // the loop also trims a larger stored object down to sixty.
                String oldest = null;
                long oldestAt = Long.MAX_VALUE;
                Iterator<String> keys = translations.keys();
                while (keys.hasNext()) {
                    String candidate = keys.next();
                    JSONObject entry = translations.optJSONObject(candidate);
                    // Non-object entries and entries without a timestamp count as time 0 and go
                    // first; on equal times the first key seen is removed.
                    long at = entry == null ? 0 : entry.optLong("at", 0);
                    if (at < oldestAt) {
                        oldestAt = at;
                        oldest = candidate;
                    }
                }
                // Ends the loop when every timestamp is Long.MAX_VALUE, since then no candidate is
                // strictly smaller and nothing could be removed.
                if (oldest == null) {
                    break;
                }
                translations.remove(oldest);
            }
            translationPrefs.edit().putString(TRANSLATIONS_KEY, translations.toString()).apply();
        } catch (Exception ignored) {
            /* Fresh translations are still returned to the caller. */
        }
    }

    /**
     * The single preferences key whose JSON object maps translation keys to their entries.
     */
    private static final String TRANSLATIONS_KEY = "translations";

    void shutdown() {
        // Set before stopping the executor, so a task that finishes during shutdownNow sees the
        // flag and skips its callback; shutdownNow also interrupts a running task and discards
        // queued ones.
        shutdown = true;
        executor.shutdownNow();
    }

    private static String cacheKey(String requestId, List<String> lines) {
        // Bump the version prefix to invalidate earlier cached entries.
        StringBuilder builder = new StringBuilder("v2|").append(requestId == null ? "" : requestId).append('|');
        if (lines != null) {
            for (String line : lines) {
                // Each line is squashed before hashing, so lines that squash to the same text
                // share a key; a newline ends each line in the key text.
                builder.append(AnnotationLineMapper.squash(line)).append('\n');
            }
        }
        return sha256(builder.toString());
    }

    private static String translationKey(SongMeaning meaning, String targetLanguage,
                                         String provider) {
        // Lowercasing the language with Locale.ROOT makes 'EN' and 'en' share an entry whatever
        // the device locale; the description and every annotation key are included, so changed
        // text gets a new entry.
        StringBuilder builder = new StringBuilder()
                .append(meaning.songId).append('|')
                .append(targetLanguage == null ? "" : targetLanguage.toLowerCase(Locale.ROOT)).append('|')
                /* Engines translate one sentence differently; their outputs
                 * must never overwrite one another. */
                .append(provider == null ? "" : provider).append('|')
                .append(meaning.description).append('|');
        for (SongAnnotation annotation : meaning.allAnnotations()) {
            builder.append(annotation.cacheKey()).append('\n');
        }
        return sha256(builder.toString());
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // Each byte becomes two lowercase hex digits, high nibble first, giving a 64-character
            // key.
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                builder.append(Character.forDigit((b >> 4) & 0xf, 16));
                builder.append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (Exception e) {
            // Used if SHA-256 is unavailable: a short hex hash of the string, which collides far
            // more easily.
            return Integer.toHexString(value.hashCode());
        }
    }
}
