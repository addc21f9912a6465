/*
 * Defines a lyric provider and the document it returns. A source searches a query for up to a
 * limit of candidates and fetches one candidate's lyrics by id as a PlatformLyricDocument. That
 * document holds track metadata, original and translation rows, and flags, and verdict and
 * hasTranslation derive their answers from those rows.
 */
package dev.soldafen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementations report an id and a label, and search and fetch may throw any exception.
 */
interface PlatformLyricSource {
    String id();
    String label();

    List<PlatformRecordingMatcher.Candidate> search(String query, int limit)
            throws Exception;

    PlatformLyricDocument fetch(String candidateId) throws Exception;

    /**
     * Fixed snapshot of one fetched track. Null strings become empty and a negative duration
     * becomes zero. Both row lists are copied into unmodifiable lists, so later changes to the
     * caller's lists do not show here.
     */
    final class PlatformLyricDocument {
        final String sourceId;
        final String sourceLabel;
        final String candidateId;
        final String title;
        final String artist;
        final String album;
        final long durationMs;
        final List<PlatformLyricRow> originalRows;
        final List<PlatformLyricRow> translationRows;
        final boolean hasRomanisation;
        /**
         * When true, verdict reports INSTRUMENTAL without looking at the rows.
         */
        final boolean noLyricSignal;

        PlatformLyricDocument(String sourceId, String sourceLabel, String candidateId,
                String title, String artist, String album, long durationMs,
                List<PlatformLyricRow> originalRows,
                List<PlatformLyricRow> translationRows,
                boolean hasRomanisation) {
            // Delegates with noLyricSignal set to false.
            this(sourceId, sourceLabel, candidateId, title, artist, album,
                    durationMs, originalRows, translationRows, hasRomanisation,
                    false);
        }

        PlatformLyricDocument(String sourceId, String sourceLabel, String candidateId,
                String title, String artist, String album, long durationMs,
                List<PlatformLyricRow> originalRows,
                List<PlatformLyricRow> translationRows,
                boolean hasRomanisation, boolean noLyricSignal) {
            this.sourceId = sourceId == null ? "" : sourceId;
            this.sourceLabel = sourceLabel == null ? "" : sourceLabel;
            this.candidateId = candidateId == null ? "" : candidateId;
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
            this.album = album == null ? "" : album;
            this.durationMs = Math.max(0L, durationMs);
            this.originalRows = originalRows == null
                    ? Collections.<PlatformLyricRow>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(originalRows));
            this.translationRows = translationRows == null
                    ? Collections.<PlatformLyricRow>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(translationRows));
            this.hasRomanisation = hasRomanisation;
            this.noLyricSignal = noLyricSignal;
        }

        /**
         * Rows without text are dropped before InstrumentalDetector.verdictOf sees them, and any
         * verdict other than NONE from it wins. Otherwise an empty text list means NO_LYRICS, so a
         * document whose original rows are all blank counts as having no lyrics.
         */
        InstrumentalDetector.Verdict verdict() {
            if (noLyricSignal) {
                return InstrumentalDetector.Verdict.INSTRUMENTAL;
            }
            List<String> texts = new ArrayList<>();
            for (PlatformLyricRow row : originalRows) {
                if (row.hasText()) {
                    texts.add(row.text);
                }
            }
            InstrumentalDetector.Verdict verdict =
                    InstrumentalDetector.verdictOf(texts);
            if (verdict != InstrumentalDetector.Verdict.NONE) {
                return verdict;
            }
            if (texts.isEmpty()) {
                return InstrumentalDetector.Verdict.NO_LYRICS;
            }
            return InstrumentalDetector.Verdict.NONE;
        }

        /**
         * Returns true as soon as one translation row passes ChineseLyricText.isUsable with an
         * empty second argument, and an empty list gives false.
         */
        boolean hasTranslation() {
            for (PlatformLyricRow row : translationRows) {
                if (ChineseLyricText.isUsable(row.text, "")) {
                    return true;
                }
            }
            return false;
        }
    }
}
