/*
 * Removes suggestion blocks from a timed line list. A block is a line whose trimmed, lowercased
 * text equals a marker phrase, plus up to eight following title-like lines. A title-like line is
 * non-empty, at most 32 characters and free of the listed punctuation. A blank line, a lyric-like
 * line, or a line more than 3 s after the marker ends the block. strip cuts the first block it
 * finds and recurses on the shortened list, so later markers are removed too.
 */
package dev.soldafen.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/** Removes suggestion blocks that start at a marker line from a line timeline. */
final class LyricAdBlockFilter {
  private static final int MAX_BLOCK_LINES = 8;
  private static final long BLOCK_WINDOW_MS = 3000L;
  private static final int MAX_TITLE_LENGTH = 32;
  private static final String[] MARKERS = new String[]{
    "you might also like",
    "你可能也喜欢",
    "你可能也會喜歡",
    "你也可能喜欢",
    "おすすめの曲",
  };
  private static final String PUNCTUATION = ",.!?;:，。！？；：、\"“”";

  private LyricAdBlockFilter() {}

  static boolean isMarker(String text) {
    // Root-locale lowercasing matters only for the Latin marker; the CJK markers have no case.
    final String normalized = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    if (normalized.isEmpty()) return false;
    for (String marker : MARKERS) if (normalized.equals(marker)) return true;
    return false;
  }

  static boolean looksLikeLyric(String text) {
    final String value = text == null ? "" : text.trim();
    if (value.isEmpty()) return false;
    if (value.length() > MAX_TITLE_LENGTH) return true;
    for (int i = 0; i < value.length(); i++) if (PUNCTUATION.indexOf(value.charAt(i)) >= 0) return true;
    return false;
  }

  static <T> List<T> strip(
      List<T> lines, ToLongFunction<T> timeMs, Function<T, String> text) {
    List<T> current = lines;
    // Null or single-line lists come back unchanged, even when the lone line is a marker.
    if (current == null || current.size() < 2) return current;
    for (int i = 0; i < current.size(); i++) {
      if (!isMarker(text.apply(current.get(i)))) continue;
      final long markerMs = timeMs.applyAsLong(current.get(i));
      int end = i + 1;
      // The condition end - i <= 8 allows at most eight title lines after the marker.
      while (end < current.size() && end - i <= MAX_BLOCK_LINES) {
        final String candidateText = text.apply(current.get(end));
        final long candidateMs = timeMs.applyAsLong(current.get(end));
        // Times of 0 or less are treated as unknown, so the window applies only when both times
        // are positive; a marker at 60000 and a candidate at 63500 differ by 3500 > 3000, which
        // ends the block.
        if (looksLikeLyric(candidateText)
            || (markerMs > 0 && candidateMs > 0 && candidateMs - markerMs > BLOCK_WINDOW_MS)
            || candidateText == null
            || candidateText.trim().isEmpty()) break;
        end++;
      }
      // Drops the marker and the titles in [i, end) into a new list, leaving the caller's list
      // untouched.
      List<T> filtered = new ArrayList<>(current.size() - (end - i));
      filtered.addAll(current.subList(0, i));
      filtered.addAll(current.subList(end, current.size()));
      // Each pass removes at least the marker, so the recursion depth is bounded by the number of
      // markers.
      return strip(filtered, timeMs, text);
    }
    return current;
  }
}
