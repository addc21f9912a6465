/*
 * Finds lyrics for a track on the lrc.red service and turns them into timed lines. fetch first
 * tries an exact lookup by ISRC, then falls back to search queries built from title and artist,
 * scoring each hit by title, artist and duration. The chosen recording's ISRC then drives a TTML
 * download, with LRC as fallback, both parsed by UnisonLyricsProvider. requestWordSync is a
 * separate later POST for word-level timing of a recording returned by fetch, and
 * parseWordSyncResponse validates that reply. GET requests go through get, which registers each
 * connection with RequestCancellation; fetch rethrows CancellationException from each step, while
 * other failures fall through to the next step or a null result.
 */
package dev.soldafen.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LrcRedLyricsProvider {

    /**
     * Receives the one-line progress and failure messages that fetch writes at each step.
     */
    interface Logger {
        void write(String text);
    }

    /**
     * Attached to every LyricsResult that fetch builds.
     */
    static final String ATTRIBUTION = "Lyrics from lrc.red (https://lrc.red).";
    static final String PROJECT_URL = "https://lrc.red";

    /**
     * Read timeout for the word-sync POST, five times the 15 second timeout that plain GET
     * requests use.
     */
    static final int WORD_SYNC_TIMEOUT_MS = 75000;
    /**
     * Pairs the lyrics result with the ISRC of the record that supplied them, so a caller can
     * later pass that ISRC to requestWordSync.
     */
    static final class Fetched {

        final LyricsResult result;

        final String recordIsrc;

        Fetched(LyricsResult result, String recordIsrc) {
            this.result = result;
            // Null becomes an empty string, so callers can test isEmpty without a null check.
            this.recordIsrc = recordIsrc == null ? "" : recordIsrc;
        }
    }

    private static final String API_BASE = "https://lrc.red";

    private static final String CLIENT_ID = "Soldafen (+https://soldafen.example)";

    private static final int REQUEST_TIMEOUT_MS = 15000;

    /**
     * Two letters, three letters or digits, then seven digits; matched against already stripped
     * and upper-cased text.
     */
    private static final Pattern ISRC_PATTERN = Pattern.compile(
        "^[A-Z]{2}[A-Z0-9]{3}\\d{7}$"
    );

    /**
     * Matches inline word timestamps in angle brackets such as <01:02.50> or <1:02:03.5>, but not
     * the square-bracket line tags.
     */
    private static final Pattern ENHANCED_LRC_TAG =
        Pattern.compile("<(?:\\d{1,3}:)?\\d{1,2}:\\d{1,2}(?:[.:]\\d{1,3})?>");

    /**
     * One parenthesized or bracketed group with its leading spaces, e.g. " (Live)" or "
     * [Remastered]".
     */
    private static final Pattern TITLE_DECORATION =
        Pattern.compile("\\s*[(\\[][^)\\]]*[)\\]]");

    /**
     * Everything from the first space-dash-space to the end of the title.
     */
    private static final Pattern TITLE_DASH_SUFFIX =
        Pattern.compile("\\s+-\\s+.*$");

    /**
     * Words that mark a version of a song rather than a different song; matched case-insensitively
     * as whole words.
     */
    private static final Pattern VERSION_LABEL =
        Pattern.compile(
            "\\b(?:feat(?:uring)?|ft|version|remaster(?:ed)?|remix|mix|edit|edition|live|acoustic|mono"
                + "|stereo)\\b|\\bfrom the vault\\b",
            Pattern.CASE_INSENSITIVE
        );

    /**
     * Group 1 holds the text inside parentheses and group 2 the text inside square brackets; only
     * one is set per match.
     */
    private static final Pattern PARENTHESIZED =
        Pattern.compile("\\(([^()]*)\\)|\\[([^\\[\\]]*)\\]");

    private static final Pattern DASH_SUFFIX_CAPTURE =
        Pattern.compile("\\s+-\\s+(.+)$");

    /**
     * Splits off guests: "feat", "ft" (optional dot), "with", or a standalone x or × between
     * spaces, or any comma, semicolon or ampersand.
     */
    private static final Pattern ARTIST_LEAD_SEPARATOR =
        Pattern.compile(
            "\\s+(?:feat(?:uring)?\\.?|ft\\.?|with|[x×])\\s+|[,;&]",
            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE
        );

    /**
     * A Latin letter followed by one or more combining marks; the replacement keeps only the
     * letter.
     */
    private static final Pattern LATIN_MARKS =
        Pattern.compile("(\\p{IsLatin})\\p{M}+");

    private static final Pattern APOSTROPHES =
        Pattern.compile("['’‘`´]");

    private static final Pattern NON_WORD =
        Pattern.compile("[^\\p{L}\\p{N}\\p{M}]+");

    private static final Pattern SPACES = Pattern.compile("\\s+");

    private LrcRedLyricsProvider() {
    }

    static Fetched fetch(
        TrackSnapshot track,
        String trackIsrc,
        String requestId,
        Logger logger
    ) throws Exception {
        // Missing or unusable metadata yields null rather than an exception.
        if (track == null || !track.hasUsableMetadata()) {
            return null;
        }

        final String title = track.title.trim();
        final String artist = track.artist.trim();
        // Rounded to whole seconds, e.g. 213400 ms gives 213.4 and then 213; 0 means unknown and
        // later disables the duration score.
        final long durationSeconds = track.durationMs > 0L
            ? Math.round(track.durationMs / 1000.0)
            : 0L;

        // An explicit trackIsrc wins over the snapshot's own; a value that fails the ISRC pattern
        // normalizes to "" and skips the exact lookup.
        String isrc = normalizeIsrc(firstNonEmpty(trackIsrc, track.isrc));
        String recordIsrc = "";

        // 1. Exact ISRC lookup.
        if (!isrc.isEmpty()) {
            try {
                final HttpResult lookup = get(API_BASE + "/s/" + urlEncode(isrc) + ".json");
                final JSONObject record = lookup.ok()
                    ? parseObject(lookup.body)
                    : null;
                // A record counts as found only if it carries a title or an ISRC, so an empty JSON
                // object does not stop the search.
                if (record != null
                    && (!record.optString("title", "").isEmpty()
                        || !record.optString("isrc", "").isEmpty())) {
                    // Prefers the ISRC the record reports about itself and keeps the requested one
                    // when the record's value is invalid.
                    recordIsrc = firstNonEmpty(normalizeIsrc(record.optString("isrc", "")), isrc);
                    logger.write("lrc.red: ISRC match " + recordIsrc);
                }
            } catch (CancellationException e) {
                // Cancellation must escape; the generic catch below would otherwise turn it into a
                // silent fallback to search.
                throw e;
            } catch (Exception e) {
                // Fall back to search.
                logger.write("lrc.red: ISRC lookup failed, searching instead: " + e.getMessage());
            }
        }

        // 2. Fuzzy metadata search on title, artist and duration.
        if (recordIsrc.isEmpty()) {
            // Every hit that passes scoreSearchHit scores at least 0.84, so the first passing hit
            // always beats this start value.
            double bestScore = -1.0;
            final List<String> queries = buildSearchQueries(title, artist);
            for (final String query : queries) {
                JSONArray hits = null;
                try {
                    final HttpResult search = get(
                        API_BASE + "/search.json?q=" + urlEncode(query)
                    );
                    final JSONObject response = search.ok()
                        ? parseObject(search.body)
                        : null;
                    hits = response != null ? response.optJSONArray("hits") : null;
                } catch (CancellationException e) {
                    throw e;
                } catch (Exception e) {
                    // A failed or unreadable query is skipped and the next, broader query is
                    // tried.
                    continue;
                }
                if (hits == null) {
                    continue;
                }
                for (int index = 0; index < hits.length(); index += 1) {
                    final JSONObject hit = hits.optJSONObject(index);
                    final Double score = scoreSearchHit(hit, title, artist, durationSeconds);
                    // Strict comparison keeps the earlier hit when two hits score the same.
                    if (score != null && score > bestScore) {
                        bestScore = score;
                        recordIsrc = normalizeIsrc(hit.optString("isrc", ""));
                    }
                }
                // Stops at the first query that produced any passing hit, so later queries only
                // run when earlier ones found nothing.
                if (!recordIsrc.isEmpty()) {
                    logger.write("lrc.red: search match " + recordIsrc + " (query=" + query + ")");
                    break;
                }
            }
        }

        if (recordIsrc.isEmpty()) {
            logger.write("lrc.red: no lyrics found");
            return null;
        }

        // 3. Lyrics: TTML first, LRC as fallback.
        UnisonLyricsProvider.ParsedLyrics parsed = null;
        try {
            final HttpResult ttml = get(API_BASE + "/s/" + urlEncode(recordIsrc) + ".ttml");
            // A non-2xx status is thrown so it reaches the same log-and-fall-back path as a parse
            // failure.
            if (!ttml.ok()) {
                throw new IllegalStateException("TTML fetch failed (" + ttml.status + ")");
            }
            parsed = UnisonLyricsProvider.parseTtmlLyrics(ttml.body, track.durationMs);
            // An empty parse counts as no lyrics so that the LRC fallback still runs.
            if (parsed.lines.isEmpty()) {
                parsed = null;
            }
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            logger.write("lrc.red: TTML unavailable, trying LRC: " + e.getMessage());
        }

        if (parsed == null) {
            try {
                final HttpResult lrc = get(API_BASE + "/s/" + urlEncode(recordIsrc) + ".lrc");
                // A non-2xx LRC response leaves parsed null without a log line; the message below
                // covers it.
                if (lrc.ok()) {
                    // Inline word timestamps are removed first, so only the line timestamps reach
                    // the LRC parser.
                    parsed = UnisonLyricsProvider.parseLrcLyrics(
                        stripEnhancedLrcTags(lrc.body),
                        track.durationMs
                    );
                    if (parsed.lines.isEmpty()) {
                        parsed = null;
                    }
                }
            } catch (CancellationException e) {
                throw e;
            } catch (Exception e) {
                logger.write("lrc.red: LRC unavailable: " + e.getMessage());
            }
        }

        if (parsed == null) {
            logger.write("lrc.red: record " + recordIsrc + " has no usable lyrics");
            return null;
        }

        // Karaoke takes precedence over synced when both flags are set.
        final String kind = parsed.karaoke ? "karaoke" : (parsed.synced ? "synced" : "plain");
        logger.write("lrc.red selected: isrc=" + recordIsrc + " / type=" + kind + " / lines="
            + parsed.lines.size());
        return new Fetched(
            new LyricsResult(
                parsed.lines,
                "lrc.red " + kind,
                ATTRIBUTION,
                parsed.karaoke,
                firstNonEmpty(TrackSnapshot.normalizeIsrc(trackIsrc), recordIsrc),
                requestId == null ? "" : requestId,
                Collections.emptyList()
            ),
            recordIsrc
        );
    }

    /**
     * Asks the service to compute word timing for a recording, usually the recordIsrc from a
     * Fetched, and returns the parsed lines.
     */
    static List<LyricsLine> requestWordSync(String recordIsrc) throws Exception {
        final String normalizedIsrc = normalizeIsrc(recordIsrc);
        if (normalizedIsrc.isEmpty()) {
            throw new IllegalArgumentException("Missing lrc.red recording");
        }
        HttpURLConnection connection = (HttpURLConnection) URI.create(
            API_BASE + "/s/" + urlEncode(normalizedIsrc) + "/sync"
        ).toURL().openConnection();
        try {
            connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
            connection.setReadTimeout(WORD_SYNC_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed length 0 together with closing the output stream below sends a POST with an
            // empty body.
            connection.setFixedLengthStreamingMode(0);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Client-ID", CLIENT_ID);
            connection.setRequestProperty("User-Agent", "ivLyrics-Android");

            // Empty POST body.
            connection.getOutputStream().close();

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                // Retry-After may be seconds or an HTTP date; parseRetryAfterMs turns either into
                // a delay, 0 when absent or unreadable.
                long retryAfterMs = parseRetryAfterMs(connection.getHeaderField("Retry-After"));
                throw new HttpStatusException("Word sync failed (" + code + ")", code, retryAfterMs);
            }
            // The response id must match the requested recording, so a reply for another record is
            // rejected inside the parser.
            return parseWordSyncResponse(readBody(connection.getInputStream()), normalizedIsrc);
        } finally {
            // Runs on success and on every exception, including the HttpStatusException above.
            connection.disconnect();
        }
    }

    /**
     * Turns a word-sync reply into lines with per-word timing, throwing IllegalStateException
     * whenever the text or times are inconsistent rather than returning partial data.
     */
    static List<LyricsLine> parseWordSyncResponse(String body, String expectedRecordIsrc) {
        final JSONObject response = parseObject(body);
        // Both ids are normalized first, so "us-abc-12-34567" matches "USABC1234567".
        if (response == null
            || !normalizeIsrc(response.optString("id", ""))
                .equals(normalizeIsrc(expectedRecordIsrc))) {
            throw new IllegalStateException("Word sync recording mismatch");
        }
        final JSONObject lyrics = response.optJSONObject("lyrics");
        final String timing = lyrics == null ? ""
            : firstNonEmpty(lyrics.optString("timing", ""), lyrics.optString("sync", ""))
                .toLowerCase(Locale.ROOT);
        final JSONArray lines = lyrics == null ? null : lyrics.optJSONArray("lines");
        // Timing may be named "timing" or "sync" and must be "word" or "syllable" in any case;
        // line-level timing is refused.
        if (lines == null || !"word".equals(timing) && !"syllable".equals(timing)) {
            throw new IllegalStateException("Word sync response has no word timing");
        }

        final List<LyricsLine> parsedLines = new ArrayList<>();
        int timedWordCount = 0;
        for (int lineIndex = 0; lineIndex < lines.length(); lineIndex += 1) {
            final JSONObject jsonLine = lines.optJSONObject(lineIndex);
            // Lines without string text, or with blank text, are skipped quietly, while bad words
            // inside a kept line throw.
            if (jsonLine == null || !(jsonLine.opt("text") instanceof String)) {
                continue;
            }
            final String lineText = jsonLine.optString("text", "");
            if (lineText.trim().isEmpty()) {
                continue;
            }
            final List<LyricsLine.Syllable> syllables = new ArrayList<>();
            final List<String> wordTexts = new ArrayList<>();
            final List<long[]> wordRanges = new ArrayList<>();
            final JSONArray jsonWords = jsonLine.optJSONArray("words");
            int lineOffset = 0;
            for (int wordIndex = 0; jsonWords != null && wordIndex < jsonWords.length(); wordIndex += 1) {
                final JSONArray fragments = jsonWords.optJSONArray(wordIndex);
                if (fragments == null || fragments.length() == 0) {
                    throw new IllegalStateException("Invalid word sync fragments");
                }
                final StringBuilder wordText = new StringBuilder();
                for (int fragmentIndex = 0; fragmentIndex < fragments.length(); fragmentIndex += 1) {
                    final JSONObject fragment = fragments.optJSONObject(fragmentIndex);
                    if (fragment == null || !(fragment.opt("text") instanceof String)) {
                        throw new IllegalStateException("Invalid word sync text");
                    }
                    final long begin = milliseconds(fragment.opt("begin"));
                    final long end = milliseconds(fragment.opt("end"));
                    // Each fragment needs numeric, non-negative times with end not before begin,
                    // e.g. begin 1.2 and end 1.0 throws.
                    if (end < begin) {
                        throw new IllegalStateException("Invalid word sync range");
                    }
                    wordText.append(fragment.optString("text", ""));
                }
                // The whitespace before a word is appended to the previous word; the word
                // text must follow it exactly in the line.
                int wordStart = lineOffset;
                // Example: line " Hi there" with words "Hi" and "the"+"re"; the first word starts
                // at index 1 with separator " ", the second at 4 with separator " ".
                while (wordStart < lineText.length() && Character.isWhitespace(lineText.charAt(wordStart))) {
                    wordStart += 1;
                }
                final String separator = lineText.substring(lineOffset, wordStart);
                final String text = wordText.toString();
                if (text.isEmpty() || !lineText.startsWith(text, wordStart)) {
                    throw new IllegalStateException("Word sync text does not match its line");
                }
                // The first word keeps its leading separator and later separators join the
                // previous word, giving [" Hi ", "there"], which concatenates back to the exact
                // line text.
                if (wordTexts.isEmpty()) {
                    wordTexts.add(separator + text);
                } else {
                    final int lastIndex = wordTexts.size() - 1;
                    wordTexts.set(lastIndex, wordTexts.get(lastIndex) + separator);
                    wordTexts.add(text);
                }
                // The word spans from its first fragment's begin to its last fragment's end, even
                // if the fragments in between are out of order.
                final long fragmentWordBegin = milliseconds(fragments.optJSONObject(0).opt("begin"));
                final long fragmentWordEnd = milliseconds(fragments.optJSONObject(fragments.length() - 1).opt("end"));
                if (fragmentWordEnd < fragmentWordBegin) {
                    throw new IllegalStateException("Invalid word sync range");
                }
                wordRanges.add(new long[]{fragmentWordBegin, fragmentWordEnd});
                lineOffset = wordStart + text.length();
                timedWordCount += 1;
            }
            if (!wordTexts.isEmpty()) {
                // Only whitespace may follow the last word; it is appended so the word texts still
                // rebuild the whole line.
                final String trailing = lineText.substring(lineOffset);
                if (!trailing.trim().isEmpty()) {
                    throw new IllegalStateException("Word sync response has unmatched text");
                }
                final int lastIndex = wordTexts.size() - 1;
                wordTexts.set(lastIndex, wordTexts.get(lastIndex) + trailing);
            }
            long lineTimeMs = milliseconds(jsonLine.opt("begin"));
            final long lineEndMs = milliseconds(jsonLine.opt("end"));
            if (lineEndMs < lineTimeMs) {
                throw new IllegalStateException("Invalid word sync line range");
            }
            // Take timings from the accepted word list so text and timing cannot diverge.
            for (int index = 0; index < wordTexts.size(); index += 1) {
                syllables.add(
                    new LyricsLine.Syllable(
                            wordTexts.get(index),
                            wordRanges.get(index)[0],
                            wordRanges.get(index)[1],
                            true
                    )
                );
            }
            // A line with no words gets one syllable covering the whole line, using the line's own
            // times.
            if (syllables.isEmpty()) {
                syllables.add(
                    new LyricsLine.Syllable(lineText, lineTimeMs, lineEndMs, true)
                );
            }
            parsedLines.add(
                new LyricsLine(
                    lineTimeMs,
                    Math.max(lineTimeMs + 1L, lineEndMs),
                    lineText,
                    syllables
                )
            );
        }
        // Lines alone are not enough; at least one timed word across the whole reply is required.
        if (timedWordCount == 0) {
            throw new IllegalStateException("Word sync response has no timed words");
        }
        return parsedLines;
    }

    /**
     * True only when both lists hold the same non-blank lines in the same order after NFC and
     * trimming; two empty lists compare as false.
     */
    static boolean sameLineTexts(List<LyricsLine> expected, List<LyricsLine> actual) {
        final List<String> expectedLines = lineTexts(expected);
        final List<String> actualLines = lineTexts(actual);
        return !expectedLines.isEmpty() && expectedLines.equals(actualLines);
    }

    private static List<String> lineTexts(List<LyricsLine> lines) {
        final List<String> result = new ArrayList<>();
        // A null list counts as having no lines, and null lines or texts are dropped like blank
        // ones.
        if (lines == null) {
            return result;
        }
        for (final LyricsLine line : lines) {
            final String text = line == null || line.text == null
                ? ""
                : Normalizer.normalize(line.text, Normalizer.Form.NFC).trim();
            if (!text.isEmpty()) {
                result.add(text);
            }
        }
        return result;
    }

    // ISRC matching

    static String stripEnhancedLrcTags(String lrc) {
        // Example: "[00:01.00]<00:01.00>Hi <00:01.50>there" becomes "[00:01.00]Hi there"; null
        // becomes "".
        return ENHANCED_LRC_TAG.matcher(lrc == null ? "" : lrc).replaceAll("");
    }

    static String normalizeIsrc(String value) {
        final String normalized = value == null
            ? ""
            : value.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        return ISRC_PATTERN.matcher(normalized).matches() ? normalized : "";
    }

    // Fuzzy search

    static List<String> buildSearchQueries(String title, String artist) {
        // An empty result, e.g. a title that is only "(Intro)", falls back to the full title.
        String simplified = stripTitleDecorations(title);
        if (simplified.isEmpty()) {
            simplified = title;
        }
        final List<String> queries = new ArrayList<>();
        // Tried from most to least specific; e.g. "Willow (Live)" by "Ann" gives "Willow (Live)
        // Ann", "Willow (Live)", "Willow Ann", "Willow".
        for (final String candidate : new String[]{
            title + " " + artist,
            title,
            simplified + " " + artist,
            simplified
        }) {
            final String query = SPACES.matcher(candidate == null ? "" : candidate)
                .replaceAll(" ")
                .trim();
            // Duplicates are dropped, so an undecorated title yields only two queries.
            if (!query.isEmpty() && !queries.contains(query)) {
                queries.add(query);
            }
        }
        return queries;
    }

    static Double scoreSearchHit(
        JSONObject hit,
        String trackTitle,
        String trackArtist,
        long trackDurationSeconds
    ) {
        if (hit == null) {
            return null;
        }
        final double titleScore = titleMatchScore(hit.optString("title", ""), trackTitle);
        // A hit is rejected outright without a valid ISRC, a title match, or the same artist or
        // lead artist.
        if (normalizeIsrc(hit.optString("isrc", "")).isEmpty()
            || titleScore <= 0.0
            || !sameArtist(hit.optString("artist", ""), trackArtist)) {
            return null;
        }
        final double hitDuration = hit.optDouble("duration", 0.0);
        // Full credit at equal durations falling to zero at 30 seconds apart; 213 vs 220 seconds
        // gives 1 - 7/30, about 0.77.
        final double durationScore = trackDurationSeconds > 0L && hitDuration > 0.0
            ? Math.max(0.0, 1.0 - Math.abs(trackDurationSeconds - hitDuration) / 30.0)
            : 0.0;
        // Title 1.0 with that duration gives 0.3 + 0.6 + 0.077, about 0.98; title 0.9 with unknown
        // duration gives 0.84, the lowest passing score.
        return 0.3 + (titleScore * 0.6) + (durationScore * 0.1);
    }

    static double titleMatchScore(String hitTitle, String trackTitle) {
        // Spaces are removed after normalizing, so "Will-ow" and "Willow" compare equal.
        final String trackFull = compact(trackTitle);
        final String hitFull = compact(hitTitle);
        if (trackFull.isEmpty() || hitFull.isEmpty()) {
            return 0.0;
        }
        if (hitFull.equals(trackFull)) {
            return 1.0;
        }
        // Tolerate a differing (or missing) version label on either side, so a hit
        // titled "Willow - feat. Taylor's Version" still matches "Willow".
        final String trackStripped = compact(withoutVersionLabels(trackTitle));
        final String hitStripped = compact(withoutVersionLabels(hitTitle));
        // An empty stripped track title never matches, so a title made only of a version label
        // cannot match everything.
        if (!trackStripped.isEmpty() && hitStripped.equals(trackStripped)) {
            return 0.9;
        }
        return 0.0;
    }

    static boolean sameArtist(String hitArtist, String trackArtist) {
        final String trackNorm = normalizeString(trackArtist);
        final String hitNorm = normalizeString(hitArtist);
        if (trackNorm.isEmpty() || hitNorm.isEmpty()) {
            return false;
        }
        if (hitNorm.equals(trackNorm)) {
            return true;
        }
        // Compare the lead artists: "Artist X Guest" matches "Artist".
        final String trackLead = normalizeString(
            ARTIST_LEAD_SEPARATOR.split(trackArtist == null ? "" : trackArtist, 2)[0]
        );
        final String hitLead = normalizeString(
            ARTIST_LEAD_SEPARATOR.split(hitArtist == null ? "" : hitArtist, 2)[0]
        );
        return !trackLead.isEmpty() && trackLead.equals(hitLead);
    }

    static String normalizeString(String value) {
        // NFKC folds compatibility forms such as full-width letters before lower-casing.
        String text = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
            .toLowerCase(Locale.ROOT);
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        // Fold combining marks on Latin letters (Beyoncé -> Beyonce) without touching
        // CJK or other non-Latin scripts, where a combining mark is meaningful.
        text = Normalizer.normalize(LATIN_MARKS.matcher(text).replaceAll("$1"), Normalizer.Form.NFC);
        // Apostrophes are removed rather than turned into spaces, so "Don't" becomes "dont"; the
        // line below turns every other non-letter, non-digit run into one space.
        text = APOSTROPHES.matcher(text).replaceAll("");
        text = NON_WORD.matcher(text).replaceAll(" ");
        return SPACES.matcher(text).replaceAll(" ").trim();
    }

    private static String compact(String value) {
        return normalizeString(value).replace(" ", "");
    }

    private static String stripTitleDecorations(String title) {
        // Each bracketed group becomes a space and then the dash suffix is cut, e.g. "Song - Live
        // at Home (Demo)" becomes "Song".
        String stripped = TITLE_DECORATION.matcher(title == null ? "" : title).replaceAll(" ");
        stripped = TITLE_DASH_SUFFIX.matcher(stripped).replaceAll(" ");
        return SPACES.matcher(stripped).replaceAll(" ").trim();
    }

    private static String withoutVersionLabels(String title) {
        final String source = title == null ? "" : title;
        final Matcher matcher = PARENTHESIZED.matcher(source);
        final StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // Brackets are kept when their content has no version word, e.g. "(Interlude)"
            // survives while "(Taylor's Version)" becomes a space.
            final String inner = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            final Matcher version = VERSION_LABEL.matcher(inner == null ? "" : inner);
            // quoteReplacement keeps a "$" or backslash in the kept text from being read as a
            // group reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(
                version.find() ? " " : matcher.group()
            ));
        }
        matcher.appendTail(buffer);
        final String result = buffer.toString();
        final Matcher dash = DASH_SUFFIX_CAPTURE.matcher(result);
        // find takes the leftmost dash, so "A - B - Remix" checks "B - Remix" and returns "A".
        if (dash.find() && VERSION_LABEL.matcher(dash.group(1)).find()) {
            return result.substring(0, dash.start());
        }
        return result;
    }

    // HTTP

    private static long milliseconds(Object seconds) {
        // Times must be JSON numbers in seconds; a string such as "1.5" is refused.
        if (!(seconds instanceof Number)) {
            throw new IllegalStateException("Invalid word sync time");
        }
        final double value = ((Number) seconds).doubleValue();
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0) {
            throw new IllegalStateException("Invalid word sync time");
        }
        // Rounded to the nearest millisecond, e.g. 12.3456 seconds gives 12346.
        return Math.round(value * 1000.0);
    }

    static long parseRetryAfterMs(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        try {
            // Seconds form: "2.5" gives 2500 and a negative value gives 0.
            return Math.max(0L, Math.round(Double.parseDouble(value.trim()) * 1000.0));
        } catch (NumberFormatException ignored) {
        }
        try {
            final java.time.Instant retryAt = ZonedDateTime
                    .parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant();
            // Date form: the delay until that time, or 0 when the date has already passed;
            // anything unparseable also gives 0.
            return Math.max(0L, retryAt.toEpochMilli() - System.currentTimeMillis());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static HttpResult get(String url) throws Exception {
        // Checked before connecting so a request that has already been cancelled opens no
        // connection.
        RequestCancellation.check();
        final HttpURLConnection connection = (HttpURLConnection) URI.create(url)
            .toURL()
            .openConnection();
        // The connection stays registered only for this block, so cancellation can reach it while
        // the request is in flight.
        try (RequestCancellation.AutoCloseableConnection ignored =
                 RequestCancellation.register(connection)) {
            connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
            connection.setReadTimeout(REQUEST_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty(
                "Accept",
                "application/json, application/ttml+xml, text/plain, */*"
            );
            connection.setRequestProperty("X-Client-ID", CLIENT_ID);
            connection.setRequestProperty("User-Agent", "ivLyrics-Android");
            try {
                final int status = connection.getResponseCode();
                final InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
                return new HttpResult(status, stream == null ? "" : readBody(stream));
            } finally {
                // Runs after reading even when reading fails; if this check throws, its exception
                // replaces any from reading.
                RequestCancellation.check();
            }
        }
    }

    private static String readBody(InputStream stream) throws Exception {
        // Both streams are closed on exit, and the bytes are decoded as UTF-8 only after the whole
        // body is read.
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static JSONObject parseObject(String body) {
        // Blank text, invalid JSON, or JSON that is not an object, such as an array, all yield
        // null.
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String urlEncode(String value) {
        try {
            // URLEncoder writes spaces as "+"; these become "%20" for use in paths and queries,
            // while a literal "+" in the input is already "%2B" and stays unchanged.
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name())
                .replace("+", "%20");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the first non-blank value trimmed, or "" when all are null or blank.
     */
    private static String firstNonEmpty(String... values) {
        for (final String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    private static final class HttpResult {

        final int status;

        final String body;

        HttpResult(int status, String body) {
            this.status = status;
            // The body is never null, so callers can parse it without checking.
            this.body = body == null ? "" : body;
        }

        boolean ok() {
            return status >= 200 && status < 300;
        }
    }

    /**
     * Carries the HTTP status and the Retry-After delay in milliseconds, 0 when the server sent
     * none.
     */
    static final class HttpStatusException extends Exception {
        final int status;
        final long retryAfterMs;

        HttpStatusException(String message, int status, long retryAfterMs) {
            super(message);
            this.status = status;
            this.retryAfterMs = retryAfterMs;
        }
    }
}
