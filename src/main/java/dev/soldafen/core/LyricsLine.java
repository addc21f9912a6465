package dev.soldafen.core;

import java.util.Collections;
import java.util.List;

/** One displayed lyric line: its timing, its text and word timings, and optional supplements. */
final class LyricsLine {
    final long startTimeMs;
    final long endTimeMs;
    /** Never null. */
    final String text;
    /** Word or syllable timings; empty for a line-synced or plain line. Never null. */
    final List<Syllable> syllables;
    /** Optional romanisation, translation and furigana of the line; null when absent. */
    final String pronunciationText;
    final String translationText;
    final String furiganaText;

    LyricsLine(long startTimeMs, long endTimeMs, String text, List<Syllable> syllables) {
        this(startTimeMs, endTimeMs, text, syllables, null, null, null);
    }

    private LyricsLine(long startTimeMs, long endTimeMs, String text, List<Syllable> syllables,
                       String pronunciationText, String translationText, String furiganaText) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.text = text == null ? "" : text;
        this.syllables = syllables == null ? Collections.emptyList() : syllables;
        this.pronunciationText = pronunciationText;
        this.translationText = translationText;
        this.furiganaText = furiganaText;
    }

    /** A copy with the three supplements replaced; timing, text and syllables are kept. */
    LyricsLine withSupplements(String pronunciation, String translation, String furigana) {
        return new LyricsLine(startTimeMs, endTimeMs, text, syllables, pronunciation, translation, furigana);
    }

    /** A timed piece of a line's text; the pieces of a line joined give its text. */
    static final class Syllable {
        final String text;
        final long startMs;
        final long endMs;
        /** The piece carries its own timing rather than the line's. */
        final boolean timed;

        Syllable(String text, long startMs, long endMs, boolean timed) {
            this.text = text == null ? "" : text;
            this.startMs = startMs;
            this.endMs = endMs;
            this.timed = timed;
        }
    }
}
