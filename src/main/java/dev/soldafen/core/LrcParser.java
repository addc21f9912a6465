package dev.soldafen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Turns untimed lyric text into lines. */
final class LrcParser {
    private LrcParser() {}

    /** One line per non-blank text line, trimmed, untimed (start and end 0). */
    static List<LyricsLine> parsePlain(String text) {
        List<LyricsLine> lines = new ArrayList<>();
        if (text == null) return lines;
        for (String row : text.split("\\r?\\n|\\r")) {
            String trimmed = row.trim();
            if (!trimmed.isEmpty()) lines.add(new LyricsLine(0, 0, trimmed, Collections.emptyList()));
        }
        return lines;
    }
}
