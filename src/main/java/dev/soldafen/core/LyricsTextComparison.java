package dev.soldafen.core;

/** Text normalised for comparison: width, case, accents on Latin letters and punctuation folded. */
final class LyricsTextComparison {
    private LyricsTextComparison() {
    }

    /**
     * Null-safe and idempotent: "Ｈｅｌｌｏ, World!" gives "hello world". The same rule that
     * lrc.red's matching uses ({@link LrcRedLyricsProvider#normalizeString}).
     */
    static String normalize(String text) {
        return LrcRedLyricsProvider.normalizeString(text);
    }
}
