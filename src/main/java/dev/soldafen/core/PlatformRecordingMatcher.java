package dev.soldafen.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Scores platform search candidates against a recording's title, artist, album and duration. */
final class PlatformRecordingMatcher {
    static final double MIN_ACCEPT_SCORE = 0.62;

    static final long MAX_DURATION_DELTA_MS = 25_000L;
    private static final long STRICT_DURATION_TOLERANCE_MS = 5_000L;

    private static final Set<String> STRICT_VERSION_TAGS = new LinkedHashSet<>(Arrays.asList(
            "live", "remix", "cover", "acoustic", "instrumental", "inst",
            "karaoke", "off vocal", "a cappella", "acapella", "demo", "session",
            "unplugged", "orchestral", "piano",
            "现场", "现场版", "演唱会", "翻唱", "伴奏", "纯音乐", "钢琴", "钢琴版",
            "ライブ", "カバー", "インスト", "歌ってみた", "オルゴール", "ピアノ"));

    private static final Set<String> VERSION_TAGS = new LinkedHashSet<>(Arrays.asList(
            "live", "remaster", "remastered", "acoustic", "instrumental", "inst",
            "remix", "demo", "cover", "karaoke", "off vocal", "a cappella", "acapella",
            "edit", "reprise", "mono", "stereo", "session", "unplugged", "orchestral",
            "piano", "8d", "sped up", "slowed",
            "现场", "现场版", "演唱会", "重制", "重置", "重錄", "重录", "翻唱", "伴奏", "纯音乐",
            "钢琴", "钢琴版", "加速", "降速",
            "ライブ", "リマスター", "カバー", "インスト", "歌ってみた", "オルゴール", "ピアノ"));

    private static final String[] ARTIST_SEPARATORS = {"/", "、", "&", ",", "，", ";", "；",
            "×", " x "};
    /**
     * The separators that are words split only where they stand whole: "A feat. B" and "A with B"
     * split, "Taylor Swift" and "Daft Punk" stay whole.
     */
    private static final Pattern ARTIST_WORD_SEPARATORS =
            Pattern.compile("(?<![\\p{L}\\p{N}])(?:feat\\.?|ft\\.?|with(?= ))(?![\\p{L}\\p{N}])");

    private PlatformRecordingMatcher() {
    }

    /** Title without a trailing version suffix or version parenthetical. */
    static String searchTitle(final String title) {
        final String normalized = normalizeQuotes(title).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        final int tail = versionTailIndex(normalized);
        String base = tail > 0 ? normalized.substring(0, tail).trim() : normalized;
        base = stripVersionParenthetical(base);
        return base.isEmpty() ? normalizeQuotes(title).trim() : base;
    }

    /** Earliest separator whose tail looks like a version, so "A - B - live" trims the whole tail. */
    private static int versionTailIndex(final String title) {
        final String[] separators = {" - ", " – ", " — ", "-"};
        int best = -1;
        for (String separator : separators) {
            int at = title.indexOf(separator);
            while (at > 0) {
                String tail = title.substring(at + separator.length());
                // A hyphen between two letters or digits is inside a word, as in "Spider-Man".
                boolean inWord = "-".equals(separator) && Character.isLetterOrDigit(title.charAt(at - 1))
                        && at + 1 < title.length() && Character.isLetterOrDigit(title.charAt(at + 1));
                if (!inWord && (!versionTags(tail).isEmpty() || looksLikeVersionTail(tail))) {
                    if (best < 0 || at < best) {
                        best = at;
                    }
                    break;
                }
                at = title.indexOf(separator, at + 1);
            }
        }
        return best;
    }

    private static boolean looksLikeVersionTail(final String tail) {
        final String text = ChineseLyricText.lower(tail);
        return text.startsWith("live")
                || text.startsWith("remaster")
                || text.startsWith("remastered")
                || text.startsWith("digital remaster")
                || text.startsWith("stereo mix")
                || text.startsWith("mono mix")
                || text.startsWith("single version")
                || text.startsWith("album version")
                || text.startsWith("radio edit")
                || text.startsWith("extended")
                || text.startsWith("from the")
                || text.startsWith("original motion picture")
                || text.matches("^\\d{4}\\s+.*");
    }

    private static String stripVersionParenthetical(final String text) {
        String current = text.trim();
        while (true) {
            boolean changed = false;
            int end = current.length() - 1;
            while (end >= 0 && Character.isWhitespace(current.charAt(end))) {
                end--;
            }
            if (end < 1) {
                break;
            }
            char close = current.charAt(end);
            char open = close == ')' ? '(' : close == '）' ? '（' : close == ']' ? '[' : 0;
            if (open == 0) {
                break;
            }
            int depth = 0;
            int at = end;
            while (at >= 0) {
                char c = current.charAt(at);
                if (c == close) {
                    depth++;
                } else if (c == open) {
                    depth--;
                    if (depth == 0) {
                        break;
                    }
                }
                at--;
            }
            if (at < 0) {
                break;
            }
            String inner = current.substring(at + 1, end);
            if (!versionTags(inner).isEmpty() || looksLikeVersionTail(inner)) {
                String base = current.substring(0, at).trim();
                if (!base.isEmpty()) {
                    current = base;
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
        return current;
    }

    static String normalizeQuotes(final String text) {
        if (text == null) {
            return "";
        }
        return text.replace('‘', '\'').replace('’', '\'')
                .replace('“', '"').replace('”', '"')
                .replace('\u00A0', ' ');
    }

    /** First artist token, or the trimmed input when there is none. */
    static String primaryArtist(final String artist) {
        List<String> tokens = artistTokens(artist);
        if (tokens.isEmpty()) {
            return normalizeQuotes(artist).trim();
        }
        return tokens.get(0);
    }

    static List<String> searchQueries(final String title, final String artist) {
        final String song = searchTitle(title);
        final String fullArtist = normalizeQuotes(artist).trim();
        final String primary = primaryArtist(artist);
        final List<String> queries = new ArrayList<>();
        addQuery(queries, song, primary);
        if (!fullArtist.isEmpty() && !fullArtist.equalsIgnoreCase(primary)) {
            addQuery(queries, song, fullArtist);
        }
        final String simplified = HanFold.toSimplified(song);
        if (!simplified.equals(song)) {
            addQuery(queries, simplified, primary);
            addQuery(queries, simplified, "");
        }
        final String particleFolded = foldParticleNo(song);
        if (!particleFolded.equals(song)) {
            addQuery(queries, particleFolded, primary);
            addQuery(queries, particleFolded, "");
        }
        addQuery(queries, song, "");
        return queries;
    }

    static String foldParticleNo(final String text) {
        return text != null && text.indexOf('ノ') >= 0 ? text.replace('ノ', 'の') : text;
    }

    private static void addQuery(final List<String> queries, final String title, final String artist) {
        final String query = (title + " " + artist).trim().replaceAll("\\s+", " ");
        if (!query.isEmpty() && !queries.contains(query)) {
            queries.add(query);
        }
    }

    static List<Score> rank(final String title,
                            final String artist,
                            final String album,
                            final long durationMs,
                            final List<Candidate> candidates) {
        List<Score> scores = new ArrayList<>();
        if (candidates == null) {
            return scores;
        }
        for (Candidate candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            scores.add(score(title, artist, album, durationMs, candidate));
        }
        scores.sort((first, second) -> Double.compare(second.total, first.total));
        return scores;
    }

    static Score score(final String title,
                       final String artist,
                       final String album,
                       final long durationMs,
                       final Candidate candidate) {
        final boolean hasQueryAlbum = !album.isEmpty();
        final boolean hasCandidateAlbum = !candidate.album.isEmpty();

        double titleScore = titleSimilarity(title, candidate.title);
        double artistScore = artistSimilarity(artist, candidate.artist);
        double albumScore = hasQueryAlbum && hasCandidateAlbum
                ? textualSimilarity(baseTitle(album), baseTitle(candidate.album))
                : 0.0;

        final boolean hasDuration = durationMs > 0 && candidate.durationMs > 0;
        final long delta = hasDuration ? Math.abs(durationMs - candidate.durationMs) : 0;
        boolean vetoed = hasDuration && delta > MAX_DURATION_DELTA_MS;

        if (!vetoed && hasDuration && delta > STRICT_DURATION_TOLERANCE_MS
                && strictVersionTagsDiffer(queryText(title, album),
                        candidate.title + " " + candidate.album)) {
            vetoed = true;
        }

        double durationScore = hasDuration ? durationScore(delta) : 0.5;
        if (hasDuration && delta <= STRICT_DURATION_TOLERANCE_MS
                && sameSearchTitle(title, candidate.title)
                && !strictVersionTagsDiffer(queryText(title, album),
                        candidate.title + " " + candidate.album)) {
            titleScore = Math.max(titleScore, 1.0);
            artistScore = Math.max(artistScore, 0.55);
        }

        double total = 0.46 * titleScore
                + 0.30 * artistScore
                + 0.19 * durationScore
                + 0.05 * albumScore;
        total -= tagPenalty(title + " " + album, candidate.title + " " + candidate.album);
        boolean missingArtist = artistTokens(artist).isEmpty();
        if (titleScore < 0.55 || (!missingArtist && artistScore < 0.4)) {
            total = Math.min(total, 0.30);
        }
        total = Math.max(0.0, Math.min(1.0, total));
        return new Score(candidate, total, vetoed);
    }

    private static String queryText(final String title, final String album) {
        return (title == null ? "" : title) + " " + (album == null ? "" : album);
    }

    private static boolean strictVersionTagsDiffer(final String left, final String right) {
        Set<String> leftTags = versionTags(left);
        Set<String> rightTags = versionTags(right);
        for (String tag : rightTags) {
            if (STRICT_VERSION_TAGS.contains(tag) && !leftTags.contains(tag)) {
                return true;
            }
        }
        for (String tag : leftTags) {
            if (STRICT_VERSION_TAGS.contains(tag) && !rightTags.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    static double tagPenalty(final String query, final String candidate) {
        Set<String> queryTags = versionTags(query);
        Set<String> candidateTags = versionTags(candidate);
        if (queryTags.isEmpty() && candidateTags.isEmpty()) {
            return 0.0;
        }
        double penalty = 0.0;
        for (String tag : candidateTags) {
            if (!queryTags.contains(tag)) {
                penalty += 0.12;
            }
        }
        for (String tag : queryTags) {
            if (!candidateTags.contains(tag)) {
                penalty += 0.16;
            }
        }
        return Math.min(0.45, penalty);
    }

    static Set<String> versionTags(final String text) {
        Set<String> found = new LinkedHashSet<>();
        String lower = ChineseLyricText.lower(text);
        if (lower.isEmpty()) {
            return found;
        }
        for (String tag : VERSION_TAGS) {
            if (containsToken(lower, tag)) {
                found.add(tag);
            }
        }
        return found;
    }

    private static boolean containsToken(final String text, final String token) {
        int at = text.indexOf(token);
        while (at >= 0) {
            final int end = at + token.length();
            boolean leftBreak = at - 1 < 0
                    || !Character.isLetterOrDigit(text.codePointBefore(at));
            boolean rightBreak = end >= text.length()
                    || !Character.isLetterOrDigit(text.codePointAt(end));
            if ((leftBreak && rightBreak) || isCjk(token)) {
                return true;
            }
            at = text.indexOf(token, at + 1);
        }
        return false;
    }

    private static boolean isCjk(final String text) {
        return ChineseLyricText.hanCount(text) > 0 || ChineseLyricText.hasKana(text);
    }

    private static boolean sameSearchTitle(final String left, final String right) {
        String leftTitle = squashed(searchTitle(left));
        String rightTitle = squashed(searchTitle(right));
        return !leftTitle.isEmpty() && leftTitle.equals(rightTitle);
    }

    /** Strips bracketed text; falls back to the trimmed input when nothing is left. */
    static String baseTitle(final String text) {
        String value = text == null ? "" : text;
        final StringBuilder base = new StringBuilder(value.length());
        int round = 0;
        int square = 0;
        int at = 0;
        while (at < value.length()) {
            final int code = value.codePointAt(at);
            at += Character.charCount(code);
            if (code == '（' || code == '(') {
                round++;
            } else if (code == '）' || code == ')') {
                round = Math.max(0, round - 1);
            } else if (code == '《' || code == '【' || code == '[') {
                square++;
            } else if (code == '》' || code == '】' || code == ']') {
                square = Math.max(0, square - 1);
            } else if (round == 0 && square == 0) {
                base.appendCodePoint(code);
            }
        }
        final String out = base.toString().trim();
        return out.isEmpty() ? (text == null ? "" : text.trim()) : out;
    }

    static double titleSimilarity(final String query, final String candidate) {
        final String queryBase = baseTitle(query);
        final String candidateBase = baseTitle(candidate);
        double score = Math.max(textualSimilarity(queryBase, candidateBase),
                textualSimilarity(query, candidate));
        if (score < 0.75 && !queryBase.isEmpty() && !candidateBase.isEmpty()
                && (ChineseLyricText.lower(candidate).contains(ChineseLyricText.lower(queryBase))
                || ChineseLyricText.lower(query).contains(ChineseLyricText.lower(candidateBase)))) {
            score = Math.max(score, 0.85);
        }
        return score;
    }

    static double artistSimilarity(final String queryArtist, final String candidateArtist) {
        final List<String> queryTokens = artistTokens(queryArtist);
        final List<String> candidateTokens = artistTokens(candidateArtist);
        if (queryTokens.isEmpty() || candidateTokens.isEmpty()) {
            return 0.0;
        }
        double best = 0.0;
        for (String queryToken : queryTokens) {
            for (String candidateToken : candidateTokens) {
                best = Math.max(best, textualSimilarity(queryToken, candidateToken));
            }
        }
        if (best < 1.0) {
            for (String queryToken : queryTokens) {
                for (String candidateToken : candidateTokens) {
                    final String queryLower = ChineseLyricText.lower(queryToken);
                    final String candidateLower = ChineseLyricText.lower(candidateToken);
                    if ((queryLower.length() >= 2 && candidateLower.contains(queryLower))
                            || (candidateLower.length() >= 2 && queryLower.contains(candidateLower))) {
                        best = Math.max(best, 0.86);
                    }
                }
            }
        }
        return best;
    }

    static List<String> artistTokens(final String artist) {
        final String trimmed = artist == null ? "" : artist.trim();
        final List<String> tokens = new ArrayList<>();
        if (trimmed.isEmpty()) {
            return tokens;
        }
        String normalized = baseTitle(trimmed);
        for (String separator : ARTIST_SEPARATORS) {
            normalized = normalized.replace(separator, "\u0001");
        }
        normalized = ARTIST_WORD_SEPARATORS.matcher(normalized).replaceAll("\u0001");
        for (String part : normalized.split("\u0001")) {
            String token = part.trim();
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /** Dice coefficient over character bigrams of the squashed texts. */
    static double textualSimilarity(final String first, final String second) {
        String left = squashed(first);
        String right = squashed(second);
        if (left.isEmpty() || right.isEmpty()) {
            return 0.0;
        }
        if (left.equals(right)) {
            return 1.0;
        }
        if (left.length() == 1 || right.length() == 1) {
            return left.equals(right) ? 1.0 : 0.0;
        }
        final Map<String, Integer> bigrams = new HashMap<>();
        for (int index = 0; index + 1 < left.length(); index++) {
            bigrams.merge(left.substring(index, index + 2), 1, Integer::sum);
        }
        int overlap = 0;
        for (int index = 0; index + 1 < right.length(); index++) {
            String pair = right.substring(index, index + 2);
            Integer count = bigrams.get(pair);
            if (count != null && count > 0) {
                bigrams.put(pair, count - 1);
                overlap++;
            }
        }
        return (2.0 * overlap) / ((left.length() - 1) + (right.length() - 1));
    }

    private static String squashed(final String text) {
        final String normalized = HanFold.toSimplified(LyricsTextComparison.normalize(text));
        final StringBuilder out = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            final char c = foldKana(normalized.charAt(i));
            if (!Character.isWhitespace(c)) {
                out.append(c);
            }
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    private static double durationScore(final long delta) {
        if (delta <= 3_000) {
            return 1.0;
        }
        if (delta <= 8_000) {
            return 0.78;
        }
        if (delta <= 15_000) {
            return 0.50;
        }
        return 0.15;
    }

    /** Maps katakana to the matching hiragana. */
    private static char foldKana(final char c) {
        return c >= 'ァ' && c <= 'ヶ' ? (char) (c - 0x60) : c;
    }

    static final class Candidate {
        final String id;
        final String title;
        final String artist;
        final String album;
        final long durationMs;

        Candidate(final String id,
                  final String title,
                  final String artist,
                  final String album,
                  final long durationMs) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
            this.album = album == null ? "" : album;
            this.durationMs = Math.max(0, durationMs);
        }
    }

    static final class Score {
        final Candidate candidate;
        final double total;
        final boolean durationVetoed;

        Score(final Candidate candidate, final double total, final boolean durationVetoed) {
            this.candidate = candidate;
            this.total = total;
            this.durationVetoed = durationVetoed;
        }

        boolean acceptable() {
            return !durationVetoed && total >= MIN_ACCEPT_SCORE;
        }
    }
}
