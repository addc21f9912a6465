/*
 * Assigns each annotation the lyric line indices its fragment covers. map squashes every line
 * once, asks locate for inclusive line spans matching each fragment, then merges those spans into
 * a sorted index list attached through withLines. Annotations without spans go to the unplaced
 * list. locate tries exact matches over windows of up to four consecutive lines, and scores
 * similarity only when no exact window exists and the fragment is long enough.
 */
package dev.soldafen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps annotation fragments onto lyric line indices. Fragments are matched against contiguous line
 * windows (squashed to whitespace-free text) using the strongest evidence available: an exact match
 * outranks a fuzzy one, and an ambiguous short exact match is left unplaced instead of being pinned to
 * the first occurrence.
 */
final class AnnotationLineMapper {
    /**
     * A fragment spanning five or more lines can never match, because a window joins at most four
     * lines.
     */
    private static final int MAX_WINDOW_LINES = 4;
    private static final int MAX_PLACEMENTS = 8;
    /**
     * Fragments under 12 squashed characters get no fuzzy search. Those under 8 that match exactly
     * in three or more places are left unplaced.
     */
    private static final int MIN_FUZZY_LENGTH = 12;
    private static final int MIN_UNAMBIGUOUS_LENGTH = 8;
    private static final double FUZZY_THRESHOLD = 0.82;

    private AnnotationLineMapper() {
    }

    /**
     * Both returned lists are non-null. When either input is null or empty, nothing is placed and
     * the annotations come back as unplaced, null entries included.
     */
    static Result map(List<String> lines, List<SongAnnotation> annotations) {
        List<SongAnnotation> placed = new ArrayList<SongAnnotation>();
        List<SongAnnotation> unplaced = new ArrayList<SongAnnotation>();
        if (lines == null || lines.isEmpty() || annotations == null || annotations.isEmpty()) {
            return new Result(Collections.<SongAnnotation>emptyList(),
                    annotations == null ? Collections.<SongAnnotation>emptyList() : annotations);
        }
        List<String> squashed = new ArrayList<String>(lines.size());
        for (String line : lines) {
            squashed.add(squash(line));
        }
        for (SongAnnotation annotation : annotations) {
            // Null annotations and empty raw fragments land in neither list. A whitespace-only
            // fragment passes this check, squashes to nothing in locate, and ends up unplaced.
            if (annotation == null || annotation.fragment.isEmpty()) {
                continue;
            }
            List<int[]> spans = locate(squashed, annotation.fragment);
            if (spans.isEmpty()) {
                unplaced.add(annotation);
                continue;
            }
            // Spans can overlap, so {0,1} and {1,2} merge without duplicates into [0,1,2].
            List<Integer> indices = new ArrayList<Integer>();
            for (int[] span : spans) {
                for (int index = span[0]; index <= span[1]; index++) {
                    if (!indices.contains(index)) {
                        indices.add(index);
                    }
                }
            }
            Collections.sort(indices);
            placed.add(annotation.withLines(indices));
        }
        return new Result(placed, unplaced);
    }

    /** Spans of contiguous line windows (inclusive, over the squashed lines) matching the fragment. */
    static List<int[]> locate(List<String> squashed, String rawFragment) {
        String fragment = squash(rawFragment);
        if (fragment.isEmpty() || squashed == null || squashed.isEmpty()) {
            return Collections.emptyList();
        }
        List<int[]> exact = new ArrayList<int[]>();
        // The guard allows the list to reach MAX_PLACEMENTS + 1 spans before scanning stops.
        for (int start = 0; start < squashed.size() && exact.size() <= MAX_PLACEMENTS; start++) {
            StringBuilder window = new StringBuilder();
            for (int end = start; end < squashed.size() && end - start < MAX_WINDOW_LINES; end++) {
                window.append(squashed.get(end));
                // Appending only lengthens the window, so shorter windows keep growing. For
                // example, fragment "abcdef" against lines "abc" and "def" matches at the second
                // line, giving span {0,1}.
                if (window.length() < fragment.length()) {
                    continue;
                }
                if (window.toString().equals(fragment)) {
                    exact.add(new int[]{start, end});
                    break;
                }
                // Once the window is longer than the fragment, no later window from this start can
                // equal it.
                if (window.length() > fragment.length()) {
                    break;
                }
            }
        }
        if (!exact.isEmpty()) {
            // a short fragment found in more than two places is ambiguous; leave it unplaced
            // rather than pinning it to the first occurrence.
            if (fragment.length() < MIN_UNAMBIGUOUS_LENGTH && exact.size() > 2) {
                return Collections.emptyList();
            }
            return exact;
        }
        if (fragment.length() < MIN_FUZZY_LENGTH) {
            return Collections.emptyList();
        }
        List<int[]> fuzzy = new ArrayList<int[]>();
        // Window length is not compared here. The first window from each start that reaches
        // FUZZY_THRESHOLD is taken, so neighbouring starts may yield overlapping spans.
        for (int start = 0; start < squashed.size(); start++) {
            StringBuilder window = new StringBuilder();
            for (int end = start; end < squashed.size() && end - start < MAX_WINDOW_LINES; end++) {
                window.append(squashed.get(end));
                if (PlatformRecordingMatcher.textualSimilarity(window.toString(), fragment)
                        >= FUZZY_THRESHOLD) {
                    fuzzy.add(new int[]{start, end});
                    break;
                }
            }
            if (fuzzy.size() > MAX_PLACEMENTS) {
                return fuzzy;
            }
        }
        return fuzzy;
    }

    /** Normalized text with all whitespace removed. */
    static String squash(String text) {
        // Dropping whitespace after normalizing lets fragments match across line breaks and
        // spacing differences.
        String normalized = LyricsTextComparison.normalize(text);
        StringBuilder result = new StringBuilder(normalized.length());
        for (int index = 0; index < normalized.length(); index++) {
            char ch = normalized.charAt(index);
            if (!Character.isWhitespace(ch)) {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Both lists are copied, so later changes to the arguments do not show through.
     */
    static final class Result {
        final List<SongAnnotation> placed;
        final List<SongAnnotation> unplaced;

        Result(List<SongAnnotation> placed, List<SongAnnotation> unplaced) {
            this.placed = Collections.unmodifiableList(new ArrayList<SongAnnotation>(placed));
            this.unplaced = Collections.unmodifiableList(new ArrayList<SongAnnotation>(unplaced));
        }
    }
}
