/*
 * Maps translated lyric text onto the original lyric lines in two stages. First, pairTranslations
 * attaches each translation row to a primary row by start time, using exact matches, then
 * same-index pairs, then the nearest time. Then align runs a dynamic program that matches the
 * translatable lyric lines against the primary rows' own text by similarity. The best path is
 * traced backwards, and apply copies each matched row's translation onto line indexes, splitting
 * merged text by line length when two lines share one row. Result carries the per-line
 * translations plus counts used for coverage ratios.
 */
package dev.soldafen.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs platform translation rows with the original lyric rows by start time and maps them onto the lyric lines.
 */
final class PlatformTranslationAligner {
    /**
     * Largest start-time gap, inclusive, accepted by positional and nearest-time pairing; rows
     * 1500 ms apart still pair, 1501 ms apart do not.
     */
    private static final long TRANSLATION_TIME_WINDOW_MS = 1_500L;
    /**
     * A one-to-one step below this similarity is not offered at all, so many weak matches cannot
     * add up to outscore skipping.
     */
    private static final double MIN_PAIR_SCORE = 0.45d;
    /**
     * Grouped steps (one line to two rows, two lines to one row) need a higher similarity than
     * single pairs before they are offered.
     */
    private static final double MIN_GROUP_SCORE = 0.50d;
    /**
     * Step codes stored in the backtrack table: BASE_ONLY skips a lyric line unmapped, ROW_ONLY
     * skips a primary row, and the rest are the three matching moves.
     */
    private static final byte STEP_BASE_ONLY = 0;
    private static final byte STEP_ROW_ONLY = 1;
    private static final byte STEP_ONE_ONE = 2;
    private static final byte STEP_ONE_TWO = 3;
    private static final byte STEP_TWO_ONE = 4;

    private PlatformTranslationAligner() {
    }

    /**
     * Returns a translation list with exactly one entry per primaryLines element; lines that get
     * no translation keep an empty string.
     */
    static Result align(List<String> primaryLines, List<PlatformLyricRow> primaryRows, List<PlatformLyricRow> translationRows) {
        List<String> safePrimary = primaryLines == null ? new ArrayList<>() : primaryLines;
        // Prefilling with empty strings keeps indexes aligned with primaryLines, and the final
        // count treats empty entries as untranslated.
        List<String> translations = new ArrayList<>(safePrimary.size());
        for (int index = 0; index < safePrimary.size(); index++) {
            translations.add("");
        }
        List<PlatformLyricRow> safePrimaryRows = primaryRows == null ? new ArrayList<>() : primaryRows;
        if (safePrimary.isEmpty() || safePrimaryRows.isEmpty()) {
            return new Result(translations, 0, 0, 0);
        }

        // Only non-blank lines that are neither placeholders nor credit rows take part in
        // matching, so the DP indexes refer into this list, not into primaryLines.
        List<Integer> translatableIndexes = new ArrayList<>();
        for (int index = 0; index < safePrimary.size(); index++) {
            if (isTranslatable(safePrimary.get(index))) {
                translatableIndexes.add(index);
            }
        }
        if (translatableIndexes.isEmpty()) {
            return new Result(translations, 0, 0, 0);
        }

        // The DP compares lyric lines with the primary rows' original text; a row's translation
        // reaches the line only through this per-row array, whose entries may be null.
        String[] translationByPrimaryRow = pairTranslations(safePrimaryRows, translationRows);
        int sourceCount = translatableIndexes.size();
        int rowCount = safePrimaryRows.size();
        // Dynamic programming over lines and rows, allowing 1:1, 1:2 and 2:1 groupings.
        double[][] scores = new double[sourceCount + 1][rowCount + 1];
        // scores[i][j] holds the best total similarity for the first i translatable lines against
        // the first j rows, and steps[i][j] records the move that produced it; row and column 0
        // stay at score zero.
        byte[][] steps = new byte[sourceCount + 1][rowCount + 1];
        for (int sourceIndex = 1; sourceIndex <= sourceCount; sourceIndex++) {
            scores[sourceIndex][0] = 0d;
            steps[sourceIndex][0] = STEP_BASE_ONLY;
        }
        for (int rowIndex = 1; rowIndex <= rowCount; rowIndex++) {
            scores[0][rowIndex] = 0d;
            steps[0][rowIndex] = STEP_ROW_ONLY;
        }
        for (int sourceIndex = 1; sourceIndex <= sourceCount; sourceIndex++) {
            String currentSourceText = safePrimary.get(translatableIndexes.get(sourceIndex - 1));
            for (int rowIndex = 1; rowIndex <= rowCount; rowIndex++) {
                // Both skip moves carry a score forward unchanged; all comparisons are strict, so
                // on a tie the earlier choice wins and BASE_ONLY is preferred.
                double bestScore = scores[sourceIndex - 1][rowIndex];
                byte bestStep = STEP_BASE_ONLY;
                double rowStepScore = scores[sourceIndex][rowIndex - 1];
                if (rowStepScore > bestScore) {
                    bestScore = rowStepScore;
                    bestStep = STEP_ROW_ONLY;
                }

                // For example, with scores[i-1][j-1] = 1.2 and a similarity of 0.8, the one-to-one
                // candidate is 2.0 and replaces any smaller skip score.
                double oneToOne = pairScore(currentSourceText, safePrimaryRows.get(rowIndex - 1));
                if (oneToOne >= MIN_PAIR_SCORE) {
                    double oneToOneScore = scores[sourceIndex - 1][rowIndex - 1] + oneToOne;
                    if (oneToOneScore > bestScore) {
                        bestScore = oneToOneScore;
                        bestStep = STEP_ONE_ONE;
                    }
                }
                if (rowIndex >= 2) {
                    // Tests whether this line spans two consecutive rows, scoring it against their
                    // texts joined by one space.
                    double oneToTwo = scoreAgainst(currentSourceText, join(safePrimaryRows.get(rowIndex - 2), safePrimaryRows.get(rowIndex - 1)));
                    if (oneToTwo >= MIN_GROUP_SCORE) {
                        double oneToTwoScore = scores[sourceIndex - 1][rowIndex - 2] + oneToTwo;
                        if (oneToTwoScore > bestScore) {
                            bestScore = oneToTwoScore;
                            bestStep = STEP_ONE_TWO;
                        }
                    }
                }
                if (sourceIndex >= 2) {
                    // Joins this line with the previous translatable line, which may not be
                    // adjacent in primaryLines if blank or credit lines lie between, and scores
                    // the pair against one row.
                    String twoSourceText = joinText(safePrimary.get(translatableIndexes.get(sourceIndex - 2)), currentSourceText);
                    double twoToOne = scoreAgainst(twoSourceText, safePrimaryRows.get(rowIndex - 1).text);
                    if (twoToOne >= MIN_GROUP_SCORE) {
                        double twoToOneScore = scores[sourceIndex - 2][rowIndex - 1] + twoToOne;
                        if (twoToOneScore > bestScore) {
                            bestScore = twoToOneScore;
                            bestStep = STEP_TWO_ONE;
                        }
                    }
                }
                scores[sourceIndex][rowIndex] = bestScore;
                steps[sourceIndex][rowIndex] = bestStep;
            }
        }

        // Backtracks from the bottom-right cell; once either index reaches zero, only the matching
        // skip move is possible, so the loop always ends at (0, 0).
        int sourceIndex = sourceCount;
        int rowIndex = rowCount;
        int mappedLines = 0;
        while (sourceIndex > 0 || rowIndex > 0) {
            byte step;
            if (sourceIndex == 0) {
                step = STEP_ROW_ONLY;
            } else if (rowIndex == 0) {
                step = STEP_BASE_ONLY;
            } else {
                step = steps[sourceIndex][rowIndex];
            }
            if (step == STEP_ONE_ONE) {
                apply(translations, translatableIndexes, sourceIndex - 1, sourceIndex - 1, translationByPrimaryRow, rowIndex - 1, rowIndex - 1, safePrimary);
                // mappedLines counts lines covered by a match even when apply finds no translation
                // text, so originalCoverage can exceed coverage.
                mappedLines++;
                sourceIndex--;
                rowIndex--;
            } else if (step == STEP_ONE_TWO) {
                apply(translations, translatableIndexes, sourceIndex - 1, sourceIndex - 1, translationByPrimaryRow, rowIndex - 2, rowIndex - 1, safePrimary);
                mappedLines++;
                sourceIndex--;
                rowIndex -= 2;
            } else if (step == STEP_TWO_ONE) {
                apply(translations, translatableIndexes, sourceIndex - 2, sourceIndex - 1, translationByPrimaryRow, rowIndex - 1, rowIndex - 1, safePrimary);
                mappedLines += 2;
                sourceIndex -= 2;
                rowIndex--;
            } else if (step == STEP_BASE_ONLY) {
                sourceIndex--;
            } else {
                rowIndex--;
            }
        }
        // Counts entries that apply actually filled; apply writes only trimmed non-blank text, but
        // a weighted split can still leave a segment empty.
        int translated = 0;
        for (String translation : translations) {
            if (!translation.isEmpty()) {
                translated++;
            }
        }
        return new Result(translations, translated, translatableIndexes.size(), mappedLines);
    }

    /**
     * Collects the trimmed, non-blank translations of rows rowStart..rowEnd and writes them onto
     * lines sourceStart..sourceEnd; if no row has text, those lines stay empty.
     */
    private static void apply(List<String> translations, List<Integer> sourceIndexes, int sourceStart, int sourceEnd, String[] translationByPrimaryRow, int rowStart, int rowEnd, List<String> primaryLines) {
        List<String> groupTranslations = new ArrayList<>();
        for (int rowIndex = rowStart; rowIndex <= rowEnd; rowIndex++) {
            String value = translationByPrimaryRow[rowIndex];
            if (value != null && !value.trim().isEmpty()) {
                groupTranslations.add(value.trim());
            }
        }
        if (groupTranslations.isEmpty()) {
            return;
        }
        int lineCount = sourceEnd - sourceStart + 1;
        if (lineCount == 1) {
            // A single line receives every collected translation, joined by spaces; in the
            // one-to-two case this merges both rows' text.
            translations.set(sourceIndexes.get(sourceStart), String.join(" ", groupTranslations));
            return;
        }
        String merged = String.join(" ", groupTranslations);
        List<Integer> weights = new ArrayList<>(lineCount);
        for (int sourceIndex = sourceStart; sourceIndex <= sourceEnd; sourceIndex++) {
            // Each line's weight is its non-space character count, at least 1, so the merged
            // translation is split in proportion to the original lines' lengths.
            weights.add(Math.max(1, ChineseLyricText.nonSpaceLength(primaryLines.get(sourceIndexes.get(sourceIndex)))));
        }
        List<String> segments = splitByWeight(merged, weights);
        for (int index = 0; index < lineCount; index++) {
            translations.set(sourceIndexes.get(sourceStart + index), segments.get(index));
        }
    }

    /**
     * Returns an array indexed like primaryRows, where null means no translation. Exact-time
     * pairing runs first; only when it pairs nothing does the code try positional pairing, then
     * nearest-time pairing.
     */
    static String[] pairTranslations(List<PlatformLyricRow> primaryRows, List<PlatformLyricRow> translationRows) {
        String[] translations = new String[primaryRows.size()];
        if (translationRows == null || translationRows.isEmpty()) {
            return translations;
        }
        boolean[] used = new boolean[translationRows.size()];
        int exact = pairByExactTime(primaryRows, translationRows, used, translations);
        if (exact <= 0) {
            // Positional pairing is kept only when both lists have the same size and at least 60%
            // of rows pair; for example, 10 rows need 6 pairs, because 6*10 >= 10*6.
            if (translationRows.size() == primaryRows.size() && pairByPosition(primaryRows, translationRows, translations) * 10 >= primaryRows.size() * 6) {
                return translations;
            }
            // Discards any partial positional pairs. The used flags set during exact-time pairing
            // remain, so translation rows consumed there with unusable text stay excluded.
            clear(translations);
            pairByNearestTime(primaryRows, translationRows, used, translations);
        }
        return translations;
    }

    /**
     * For each primary row, the first unused translation row with the same start time is consumed
     * even if its text fails isUsable, and the search stops there. Each translation row therefore
     * serves at most one primary row.
     */
    private static int pairByExactTime(List<PlatformLyricRow> primaryRows, List<PlatformLyricRow> translationRows, boolean[] used, String[] translations) {
        int paired = 0;
        for (int primaryIndex = 0; primaryIndex < primaryRows.size(); primaryIndex++) {
            for (int index = 0; index < translationRows.size(); index++) {
                if (used[index] || translationRows.get(index).startTimeMs != primaryRows.get(primaryIndex).startTimeMs) {
                    continue;
                }
                used[index] = true;
                if (ChineseLyricText.isUsable(translationRows.get(index).text, primaryRows.get(primaryIndex).text)) {
                    translations[primaryIndex] = translationRows.get(index).text.trim();
                    paired++;
                }
                break;
            }
        }
        return paired;
    }

    /**
     * Requires both lists to be at least primaryRows.size() long, which the caller ensures by
     * checking equal sizes; rows pair index by index within the time window.
     */
    private static int pairByPosition(List<PlatformLyricRow> primaryRows, List<PlatformLyricRow> translationRows, String[] translations) {
        int paired = 0;
        for (int index = 0; index < primaryRows.size(); index++) {
            if (Math.abs(primaryRows.get(index).startTimeMs - translationRows.get(index).startTimeMs) <= TRANSLATION_TIME_WINDOW_MS
                    && ChineseLyricText.isUsable(translationRows.get(index).text, primaryRows.get(index).text)) {
                translations[index] = translationRows.get(index).text.trim();
                paired++;
            }
        }
        return paired;
    }

    /**
     * Greedy in primary-row order: each row takes the nearest unused translation row, and ties
     * keep the lower index because of the strict comparison. A row inside the window is consumed
     * even when its text is unusable.
     */
    private static void pairByNearestTime(List<PlatformLyricRow> primaryRows, List<PlatformLyricRow> translationRows, boolean[] used, String[] translations) {
        for (int primaryIndex = 0; primaryIndex < primaryRows.size(); primaryIndex++) {
            long targetTime = primaryRows.get(primaryIndex).startTimeMs;
            int best = -1;
            long bestDistance = Long.MAX_VALUE;
            for (int index = 0; index < translationRows.size(); index++) {
                if (used[index]) {
                    continue;
                }
                long distance = Math.abs(translationRows.get(index).startTimeMs - targetTime);
                if (distance < bestDistance) {
                    best = index;
                    bestDistance = distance;
                }
            }
            if (best >= 0 && bestDistance <= TRANSLATION_TIME_WINDOW_MS) {
                used[best] = true;
                if (ChineseLyricText.isUsable(translationRows.get(best).text, primaryRows.get(primaryIndex).text)) {
                    translations[primaryIndex] = translationRows.get(best).text.trim();
                }
            }
        }
    }

    private static void clear(String[] translations) {
        for (int index = 0; index < translations.length; index++) {
            translations[index] = null;
        }
    }

    /**
     * Null or whitespace-only text counts as blank and is excluded along with placeholders and
     * credit rows.
     */
    private static boolean isTranslatable(String text) {
        String value = text == null ? "" : text.trim();
        return !value.isEmpty()
                && !ChineseLyricText.isPlaceholder(value)
                && !PlatformLyricRow.isCreditRow(value);
    }

    /**
     * A null or textless row scores 0, which is below MIN_PAIR_SCORE, so no one-to-one step is
     * offered for it.
     */
    private static double pairScore(String primaryText, PlatformLyricRow row) {
        return row == null || !row.hasText()
                ? 0d
                : scoreAgainst(primaryText, row.text);
    }

    /**
     * Text that is blank on either side scores 0 without calling the similarity function.
     */
    private static double scoreAgainst(String primaryText, String candidateText) {
        String normalizedPrimary = primaryText == null ? "" : primaryText.trim();
        String normalizedCandidate = candidateText == null ? "" : candidateText.trim();
        if (normalizedPrimary.isEmpty() || normalizedCandidate.isEmpty()) {
            return 0d;
        }
        return PlatformRecordingMatcher.textualSimilarity(normalizedPrimary, normalizedCandidate);
    }

    private static String join(PlatformLyricRow first, PlatformLyricRow second) {
        return joinText(first == null ? "" : first.text, second == null ? "" : second.text);
    }

    /**
     * Trims both parts and inserts a space only when both are non-empty, so a missing side adds no
     * stray spaces.
     */
    private static String joinText(String first, String second) {
        String left = first == null ? "" : first.trim();
        String right = second == null ? "" : second.trim();
        if (left.isEmpty()) {
            return right;
        }
        if (right.isEmpty()) {
            return left;
        }
        return left + " " + right;
    }

    /**
     * Cuts text into exactly weights.size() segments by character position, in proportion to the
     * weights, each at least 1. Each non-final cut leaves at least one character for every later
     * segment when the text is long enough. For example, length 10 with weights [3, 2] gives a
     * total of 5 and a target of round(10*3/5) = 6, so the segments are characters 0..5 and the
     * trimmed rest; cuts can fall mid-word.
     */
    static List<String> splitByWeight(String value, List<Integer> weights) {
        List<String> segments = new ArrayList<>();
        String text = value == null ? "" : value.trim();
        if (weights == null || weights.isEmpty()) {
            segments.add(text);
            return segments;
        }
        int totalWeight = 0;
        for (Integer weight : weights) {
            totalWeight += Math.max(1, weight);
        }
        int length = text.length();
        int start = 0;
        for (int index = 0; index < weights.size(); index++) {
            int remaining = weights.size() - index - 1;
            if (remaining == 0) {
                segments.add(text.substring(start).trim());
                break;
            }
            int minEnd = start + 1;
            int maxEnd = length - remaining;
            int target = start + Math.max(1, (int) Math.round((double) length * Math.max(1, weights.get(index)) / totalWeight));
            int end = Math.min(maxEnd, Math.max(minEnd, target));
            // When the text is shorter than the segment count, maxEnd can fall to or below start;
            // the end is then clamped so substring stays in range, and later segments come out
            // empty.
            if (end <= start) {
                end = Math.min(length, start + 1);
            }
            segments.add(text.substring(start, end).trim());
            start = end;
        }
        while (segments.size() < weights.size()) {
            segments.add("");
        }
        return segments;
    }

    /**
     * Holds the per-line translations, the count of lines actually translated, the count of
     * translatable lines, and the count of lines covered by a DP match.
     */
    static final class Result {
        final List<String> translations;
        final int translatedLines;
        final int translatableLines;
        final int mappedLines;

        Result(List<String> translations, int translatedLines, int translatableLines, int mappedLines) {
            this.translations = translations;
            this.translatedLines = translatedLines;
            this.translatableLines = translatableLines;
            this.mappedLines = mappedLines;
        }

        boolean hasAny() {
            return translatedLines > 0;
        }

        double coverage() {
            // The share of translatable lines that received text; for example, 8 translated of 10
            // translatable gives 0.8. It is 0 when nothing was translatable.
            return translatableLines == 0 ? 0d : translatedLines / (double) translatableLines;
        }

        double originalCoverage() {
            // The share of translatable lines matched to some row, whether or not that row had
            // translation text.
            return translatableLines == 0 ? 0d : mappedLines / (double) translatableLines;
        }
    }
}
