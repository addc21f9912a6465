/*
 * Classifies lyric lines as an instrumental tag, a "no lyrics" notice, or ordinary text. Each line
 * is first reduced to lowercase letters and digits. It is then tested for an instrumental core
 * followed by an allowed tail, and after that for a no-lyrics marker at its end. verdictOf
 * combines these per-line results over a list of candidate lines into one verdict.
 */
package dev.soldafen.core;

import java.util.List;
import java.util.Locale;

/**
 * 纯音乐/暂无歌词标签识别。
 * 普通歌词文字不会被当作通知。
 */
final class InstrumentalDetector {

    enum Verdict { NONE, INSTRUMENTAL, NO_LYRICS }

    // 核心词之后只允许出现 INSTRUMENTAL_TAILS 中的尾缀才算命中。
    private static final String[] INSTRUMENTAL_CORES = {
            // 简体、繁体、英文、日文、韩文常用写法。
            "纯音乐", "純音樂", "instrumental", "novocal", "offvocal", "backingtrack",
            "インスト", "インストゥルメンタル", "연주곡"
    };
    private static final String[] INSTRUMENTAL_TAILS = {
            "", "请欣赏", "请您欣赏", "敬请欣赏", "欣赏", "请聆听", "曲目", "version", "track"
    };

    // 规范化后的文本以这些标记结尾即视为暂无歌词。
    private static final String[] NO_LYRICS_MARKERS = {
            "暂无歌词", "暫無歌詞", "没有歌词", "沒有歌詞", "歌词暂缺", "歌詞暫缺",
            "nolyrics", "nolyric", "lyricsnotavailable", "lyricsunavailable"
    };

    private InstrumentalDetector() {
    }

    /**
     * 当前候选行的整体判定：任一非空行不是通知即返回 NONE；
     * 全部为通知时，含纯音乐标签则为 INSTRUMENTAL，否则为 NO_LYRICS。
     */
    static Verdict verdictOf(List<String> values) {
        if (values == null || values.isEmpty()) return Verdict.NONE;
        // Tracks whether any non-blank line was seen, so a list of only blank or null lines yields
        // NONE instead of NO_LYRICS.
        boolean evaluated = false;
        boolean instrumental = false;
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) continue;
            evaluated = true;
            Verdict current = noticeOf(value);
            // A single ordinary line ends the scan at once; for example ["纯音乐，请欣赏", "hello"] gives
            // NONE.
            if (current == Verdict.NONE) return Verdict.NONE;
            if (current == Verdict.INSTRUMENTAL) instrumental = true;
        }
        if (!evaluated) return Verdict.NONE;
        return instrumental ? Verdict.INSTRUMENTAL : Verdict.NO_LYRICS;
    }

    /** 只有纯音乐标签或“暂无歌词”类通知会返回 true。 */
    static boolean isNotice(String value) {
        return noticeOf(value) != Verdict.NONE;
    }

    private static Verdict noticeOf(String value) {
        String normalized = normalize(value);
        // 只含符号的非空行按纯音乐标记处理。
        if (normalized.isEmpty()) return value.trim().isEmpty() ? Verdict.NONE : Verdict.INSTRUMENTAL;
        for (String core : INSTRUMENTAL_CORES) {
            // lastIndexOf takes the final occurrence, so the tail is the shortest text after the
            // core; "Instrumental Version" becomes "instrumentalversion", whose tail "version" is
            // allowed.
            int index = normalized.lastIndexOf(core);
            if (index >= 0 && isInstrumentalTail(normalized.substring(index + core.length()))) {
                return Verdict.INSTRUMENTAL;
            }
        }
        // Markers are tested only after all cores, so a line matching both is reported as
        // INSTRUMENTAL.
        for (String marker : NO_LYRICS_MARKERS) {
            if (normalized.endsWith(marker)) return Verdict.NO_LYRICS;
        }
        return Verdict.NONE;
    }

    private static boolean isInstrumentalTail(String tail) {
        // The tail must equal an entry exactly; the empty entry accepts a core at the very end of
        // the line.
        for (String allowed : INSTRUMENTAL_TAILS) if (tail.equals(allowed)) return true;
        return false;
    }

    static String normalize(String value) {
        if (value == null) return "";
        StringBuilder result = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            // Only letters and digits are kept, so spaces, punctuation and symbols disappear; "No
            // Lyrics!" becomes "nolyrics".
            if (Character.isLetterOrDigit(codePoint)) {
                result.appendCodePoint(codePoint);
            }
        }
        // Lowercasing with Locale.ROOT keeps matching independent of the device locale.
        return result.toString().toLowerCase(Locale.ROOT);
    }
}
