package dev.soldafen.core;

import java.util.Locale;

/** Text tests for Chinese translation rows: scripts, placeholders and whether a row is usable. */
final class ChineseLyricText {
    private ChineseLyricText() {
    }

    /** Lower case in Locale.ROOT; null gives "". */
    static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }

    /** The number of Han code points; null gives 0. */
    static int hanCount(String text) {
        int count = 0;
        for (int at = 0; text != null && at < text.length(); ) {
            int code = text.codePointAt(at);
            at += Character.charCount(code);
            if (Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN) count++;
        }
        return count;
    }

    /** Whether the text holds any hiragana or katakana; null gives false. */
    static boolean hasKana(String text) {
        for (int at = 0; text != null && at < text.length(); ) {
            int code = text.codePointAt(at);
            at += Character.charCount(code);
            Character.UnicodeScript script = Character.UnicodeScript.of(code);
            if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) return true;
        }
        return false;
    }

    /**
     * A non-blank line that stands in for lyrics rather than being one: only symbols or notes
     * ("♪ ♪", "..."), an instrumental tag or a no-lyrics notice. Blank gives false.
     */
    static boolean isPlaceholder(String text) {
        String value = text == null ? "" : text.trim();
        return !value.isEmpty() && InstrumentalDetector.isNotice(value);
    }

    /** The number of code points that are not whitespace; null gives 0. */
    static int nonSpaceLength(String text) {
        int count = 0;
        for (int at = 0; text != null && at < text.length(); ) {
            int code = text.codePointAt(at);
            at += Character.charCount(code);
            if (!Character.isWhitespace(code)) count++;
        }
        return count;
    }

    /**
     * A Chinese translation row worth showing under original: non-blank with Han text, not a
     * placeholder or credit row, and not the original itself (in either Chinese script).
     */
    static boolean isUsable(String candidate, String original) {
        String value = candidate == null ? "" : candidate.trim();
        if (value.isEmpty() || hanCount(value) == 0 || isPlaceholder(value) || PlatformLyricRow.isCreditRow(value)) {
            return false;
        }
        String folded = HanFold.toSimplified(LyricsTextComparison.normalize(value));
        return !folded.equals(HanFold.toSimplified(LyricsTextComparison.normalize(original)));
    }
}
