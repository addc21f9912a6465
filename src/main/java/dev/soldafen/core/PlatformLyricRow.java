/*
 * Parses LRC text into timed lyric rows and tests text for credit lines. parseLrc drops blank
 * lines and whole-line header tags, reads the run of time tags at the start of each remaining
 * line, and emits one row per tag, each sharing that line's text. The rows then go through
 * LyricAdBlockFilter.strip, which is given each row's start time and text. toMillis and parse turn
 * the tag digits into milliseconds.
 */
package dev.soldafen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Timed lyric row parsed from LRC-formatted text.
 */
final class PlatformLyricRow {
    /**
     * One time tag has 1 to 3 digit minutes, 1 to 2 digit seconds and an optional 1 to 3 digit
     * fraction after a dot or colon, so [01:02] and [1:2:345] both match.
     */
    private static final Pattern TIME_TAG_PATTERN =
            Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    /**
     * A line holding only one header tag such as [ti:...] or [offset:...], in any letter case, is
     * skipped instead of becoming a row.
     */
    private static final Pattern METADATA_TAG_PATTERN =
            Pattern.compile("^\\s*\\[(?:ti|ar|al|by|offset|re|ve|length|kana|au):[^]]*]\\s*$",
                    Pattern.CASE_INSENSITIVE);

    final long startTimeMs;
    final String text;

    /**
     * Negative times clamp to zero, and null text becomes empty, so hasText is false for null or
     * whitespace-only text.
     */
    PlatformLyricRow(long startTimeMs, String text) {
        this.startTimeMs = Math.max(0L, startTimeMs);
        this.text = text == null ? "" : text.trim();
    }

    boolean hasText() {
        return !text.isEmpty();
    }

    static List<PlatformLyricRow> parseLrc(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<PlatformLyricRow> rows = new ArrayList<>();
        for (String line : raw.split("\\r?\\n")) {
            if (line.trim().isEmpty() || METADATA_TAG_PATTERN.matcher(line).matches()) {
                continue;
            }
            Matcher matcher = TIME_TAG_PATTERN.matcher(line);
            List<Long> starts = new ArrayList<>(2);
            int textStart = 0;
            // Only tags packed together from the very start of the line count. "[00:01][00:05]la"
            // gives two starts, a tag later in the text stays part of the text, and spaces before
            // the first tag leave no starts, so the line is dropped.
            while (matcher.find() && matcher.start() == textStart) {
                starts.add(toMillis(matcher.group(1), matcher.group(2), matcher.group(3)));
                textStart = matcher.end();
            }
            if (starts.isEmpty()) {
                continue;
            }
            String text = line.substring(textStart).trim();
            // Rows are added in line order and are not sorted here.
            for (long startMs : starts) {
                rows.add(new PlatformLyricRow(startMs, text));
            }
        }
        return LyricAdBlockFilter.strip(rows,
                row -> row.startTimeMs, row -> row.text);
    }

    /**
     * Null and blank input give false. Otherwise prefixes are matched on the
     * Locale.ROOT-lowercased text, so the English prefixes ignore case, while the phrases may
     * appear anywhere in the trimmed text.
     */
    static boolean isCreditRow(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        return lower.startsWith("\u4f5c\u8bcd")
                || lower.startsWith("\u4f5c\u66f2")
                || lower.startsWith("\u7f16\u66f2")
                || lower.startsWith("\u5236\u4f5c\u4eba")
                || lower.startsWith("\u8bcd\uff1a")
                || lower.startsWith("\u66f2\uff1a")
                || lower.startsWith("\u8bcd:")
                || lower.startsWith("\u66f2:")
                || lower.startsWith("op\uff1a")
                || lower.startsWith("op:")
                || lower.startsWith("\u51fa\u54c1")
                || lower.startsWith("\u76d1\u5236")
                || lower.startsWith("\u6df7\u97f3")
                || lower.startsWith("\u6bcd\u5e26")
                || lower.startsWith("lyrics by")
                || lower.startsWith("composed by")
                || lower.startsWith("produced by")
                || lower.startsWith("written by")
                || lower.startsWith("arranged by")
                || lower.startsWith("mixed by")
                || trimmed.contains("\u4eab\u6709\u672c\u7ffb\u8bd1\u4f5c\u54c1")
                || trimmed.contains("\u7ffb\u8bd1\u4f5c\u54c1\u8457\u4f5c\u6743")
                || trimmed.contains("\u672c\u6b4c\u66f2\u6b4c\u8bcd\u7ffb\u8bd1")
                || trimmed.contains("\u4ee5\u4e0b\u6b4c\u8bcd\u7ffb\u8bd1");
    }

    /**
     * The fraction's digit count sets its scale: [01:02.5] gives 60000 + 2000 + 500 = 62500,
     * [01:02.34] gives 62340, and three digits are read as milliseconds.
     */
    private static long toMillis(String minutes, String seconds, String fraction) {
        long value = parse(minutes) * 60_000L + parse(seconds) * 1000L;
        if (fraction == null || fraction.isEmpty()) {
            return value;
        }
        if (fraction.length() == 1) {
            return value + parse(fraction) * 100L;
        }
        if (fraction.length() == 2) {
            return value + parse(fraction) * 10L;
        }
        return value + parse(fraction.substring(0, 3));
    }

    /**
     * Text that is not a valid long counts as zero.
     */
    private static long parse(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }
}
