/*
 * Stores lyrics text in the "local_lyrics" SharedPreferences, keyed by a track's stable key, and
 * turns LRC or plain text into timed lyric lines on load. Save and remove bump a per-key
 * generation counter under one shared lock. An import calls beginImport first and then
 * saveIfCurrent, so it is dropped if any save, remove or newer import for that key happened in
 * between. Imported bytes go through decode and then parse, which validates them before they are
 * stored.
 */
package dev.soldafen.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LocalLyricsStore {
    static final int MAX_BYTES = 1024 * 1024;
    /**
     * Minutes take 1 to 6 digits, seconds 0 to 59, and an optional 1 to 3 digit fraction after '.'
     * or ','.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("\\[(\\d{1,6}):([0-5]?\\d)(?:[.,](\\d{1,3}))?\\]");
    /**
     * Matches a whole line, in any case, in multiline mode.
     */
    private static final Pattern OFFSET = Pattern.compile("(?im)^\\s*\\[offset:([+-]?\\d{1,9})\\]\\s*$");
    private static final Pattern METADATA = Pattern.compile("(?i)^\\[(?:ar|al|ti|au|length|by|offset|re|ve):.*\\]$");
    // Per-key edit counters, used to discard imports that were superseded by a later edit.
    private static final Map<SharedPreferences, Map<String, Long>> EDIT_GENERATIONS = new WeakHashMap<>();
    private final SharedPreferences prefs;

    LocalLyricsStore(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        prefs = (appContext != null ? appContext : context).getSharedPreferences("local_lyrics", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored for the track. Otherwise the stored text is parsed again
     * on every call.
     */
    LyricsResult load(TrackSnapshot track) throws IOException {
        String text = prefs.getString(track.stableKey(), null);
        return text == null ? null : parse(text, track.durationMs);
    }

    void save(String key, String lrc) throws IOException {
        // The generation bump comes first, so an import that started earlier fails its
        // saveIfCurrent check.
        synchronized (EDIT_GENERATIONS) {
            beginImport(key);
            if (!prefs.edit().putString(key, lrc).commit()) throw new IOException("Could not save local lyrics");
        }
    }

    void remove(String key) throws IOException {
        synchronized (EDIT_GENERATIONS) {
            beginImport(key);
            if (!prefs.edit().remove(key).commit()) throw new IOException("Could not remove local lyrics");
        }
    }

    /**
     * The returned value is the token that saveIfCurrent and isCurrentImport compare against. For
     * example, two calls in a row give 1 and then 2, and only 2 stays current.
     */
    long beginImport(String key) {
        synchronized (EDIT_GENERATIONS) {
            Map<String, Long> generations = EDIT_GENERATIONS.computeIfAbsent(prefs, k -> new HashMap<>());
            long generation = generations.getOrDefault(key, 0L) + 1;
            generations.put(key, generation);
            return generation;
        }
    }

    /**
     * The check and the commit share the lock, so no edit can slip in between them.
     */
    boolean saveIfCurrent(String key, String lrc, long generation) throws IOException {
        synchronized (EDIT_GENERATIONS) {
            if (!isCurrentImport(key, generation)) return false;
            if (!prefs.edit().putString(key, lrc).commit()) throw new IOException("Could not save local lyrics");
            return true;
        }
    }

    boolean isCurrentImport(String key, long generation) {
        synchronized (EDIT_GENERATIONS) {
            Map<String, Long> generations = EDIT_GENERATIONS.get(prefs);
            return generations != null && generations.getOrDefault(key, 0L) == generation;
        }
    }

    /**
     * The returned Runnable unregisters this same callback instance.
     */
    Runnable observe(Consumer<String> listener) {
        SharedPreferences.OnSharedPreferenceChangeListener callback = (preferences, key) -> listener.accept(key);
        prefs.registerOnSharedPreferenceChangeListener(callback);
        return () -> prefs.unregisterOnSharedPreferenceChangeListener(callback);
    }

    static String decode(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) throw new IOException("Invalid lyrics file size");
        Charset charset = StandardCharsets.UTF_8;
        int offset = 0;
        // A UTF-16 byte order mark picks that charset and is skipped. Anything else is decoded as
        // UTF-8.
        if (bytes.length >= 2 && (bytes[0] & 255) == 0xFF && (bytes[1] & 255) == 0xFE) {
            charset = StandardCharsets.UTF_16LE;
            offset = 2;
        } else if (bytes.length >= 2 && (bytes[0] & 255) == 0xFE && (bytes[1] & 255) == 0xFF) {
            charset = StandardCharsets.UTF_16BE;
            offset = 2;
        }
        try {
            // newDecoder reports malformed input instead of replacing it, so bad bytes raise
            // CharacterCodingException.
            String text = charset.newDecoder().decode(ByteBuffer.wrap(bytes, offset, bytes.length - offset)).toString();
            if (text.indexOf('\0') >= 0) throw new IOException("Not a text file");
            // Drops a UTF-8 byte order mark that survives decoding.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (CharacterCodingException error) {
            throw new IOException("Use a UTF-8 or UTF-16 lyrics file", error);
        }
    }

    static LyricsResult parse(String lrc, long durationMs) throws IOException {
        long offset = 0;
        Matcher offsetMatcher = OFFSET.matcher(lrc);
        while (offsetMatcher.find()) offset = Long.parseLong(offsetMatcher.group(1));
        List<LyricsLine> timed = new ArrayList<>();
        List<String> plain = new ArrayList<>();
        for (String raw : lrc.split("\\r\\n|\\r|\\n")) {
            String trimmed = raw.trim();
            if (trimmed.isEmpty() || METADATA.matcher(trimmed).matches()) continue;
            Matcher matcher = TIMESTAMP.matcher(trimmed);
            List<Long> times = new ArrayList<>();
            int textStart = 0;
            // Only timestamps that follow one another from the start of the line count. For
            // example, in "[00:01]a[00:02]" only the first is read, and the lyric is "a[00:02]".
            while (matcher.find() && matcher.start() == textStart) {
                String fraction = matcher.group(3);
                // The fraction is padded to milliseconds: "5" and "50" give 500, and "123" gives
                // 123.
                long fractional = fraction == null ? 0 : Long.parseLong((fraction + "000").substring(0, 3));
                // For example, [01:02.50] gives 60000 + 2000 + 500 = 62500 before the offset. A
                // positive offset shows lines sooner, so it is subtracted. Negative results clamp to 0.
                long value = Long.parseLong(matcher.group(1)) * 60_000
                        + Long.parseLong(matcher.group(2)) * 1_000 + fractional - offset;
                times.add(Math.max(0, value));
                textStart = matcher.end();
            }
            if (times.isEmpty()) {
                plain.add(trimmed);
                continue;
            }
            String lyric = trimmed.substring(textStart).trim();
            // A line with several timestamps is repeated once for each timestamp.
            for (long start : times) timed.add(new LyricsLine(start, start, lyric, Collections.emptyList()));
        }
        List<LyricsLine> prepared;
        if (timed.isEmpty()) {
            // Untimed lines are used only when the file has no timed line at all. Otherwise they
            // are dropped.
            prepared = LrcParser.parsePlain(String.join("\n", plain));
        } else {
            // The sort is stable, so lines with equal times keep their file order.
            timed.sort(Comparator.comparingLong(line -> line.startTimeMs));
            prepared = new ArrayList<>();
            long nextStart = -1;
            // Walks backward so that each line ends where the next later start begins. Lines with
            // equal starts share that end. For example, starts 1000, 1000 and 5000 with duration
            // 10000 give ends 5000, 5000 and 10000.
            for (int index = timed.size() - 1; index >= 0; index--) {
                LyricsLine current = timed.get(index);
                if (index + 1 < timed.size() && timed.get(index + 1).startTimeMs > current.startTimeMs) {
                    nextStart = timed.get(index + 1).startTimeMs;
                }
                // The last group ends at the track duration if that is later than its start, or
                // otherwise 4 seconds after its start.
                long end = nextStart >= 0 ? nextStart
                        : durationMs > current.startTimeMs ? durationMs : current.startTimeMs + 4_000;
                prepared.add(new LyricsLine(current.startTimeMs, end, current.text, Collections.emptyList()));
            }
            Collections.reverse(prepared);
        }
        boolean nonEmpty = false;
        for (LyricsLine line : prepared) nonEmpty |= !line.text.isEmpty();
        if (!nonEmpty) throw new IOException("No lyrics in file");
        // A timed result is labelled line-synced and reports its line count. A plain result
        // reports "unknown" and 0.
        return new LyricsResult(prepared, timed.isEmpty() ? "Local" : "Local LRC", "", false, "", "",
                Collections.emptyList(), "local", "local", timed.isEmpty() ? "unknown" : "line",
                timed.isEmpty() ? 0 : prepared.size());
    }

}
