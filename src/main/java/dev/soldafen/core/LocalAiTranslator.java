package dev.soldafen.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds prompts for a local model, batches lines into blocks, and maps the replies back onto rows
 * whose " / "-separated parts are translated one by one.
 */
final class LocalAiTranslator {
    static final int BLOCK_MAX_CHARACTERS = 480;
    static final int BLOCK_MAX_PARTS = 8;
    private static final Map<String, String> LANGUAGE_NAMES = languageNames();
    static final int MAX_OUTPUT_TOKENS = 1536;
    static final String PART_SEPARATOR = " / ";

    static final class Completion {
        final String text;
        final boolean stoppedAtTokenLimit;
        final Performance performance;

        Completion(String text, boolean stoppedAtTokenLimit) {
            this(text, stoppedAtTokenLimit, null);
        }

        Completion(String text, boolean stoppedAtTokenLimit, Performance performance) {
            this.text = text == null ? "" : text;
            this.stoppedAtTokenLimit = stoppedAtTokenLimit;
            this.performance = performance;
        }
    }

    /** Splits rows into separator-delimited parts and tracks the translation of each distinct part. */
    static final class Plan {
        private final List<String[]> rows = new ArrayList<>();
        private final Map<String, String> translations = new HashMap<>();
        private final List<String> pending = new ArrayList<>();
        private final boolean[] reported;

        Plan(List<String> lines) {
            for (String row : lines) {
                // Line breaks become spaces because blocks are joined with newlines and replies
                // are split on newlines. The -1 limit keeps trailing empty parts, so text() emits
                // the same number of separators.
                String[] parts = (row == null ? "" : row.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ')).split(LocalAiTranslator.PART_SEPARATOR, -1);
                rows.add(parts);
                for (String part : parts) {
                    String trimmed = LocalAiTranslator.trim(part);
                    // Each distinct trimmed part is queued once. Blank parts and bracket markers
                    // are never sent.
                    if (LocalAiTranslator.isTranslatable(part) && !translations.containsKey(trimmed)) {
                        translations.put(trimmed, null);
                        pending.add(trimmed);
                    }
                }
            }
            reported = new boolean[rows.size()];
        }

        List<String> pendingParts() {
            return Collections.unmodifiableList(pending);
        }

        /**
         * Both lists run in parallel by index. A null translation leaves its part pending, so rows
         * that use it stay not ready.
         */
        void put(List<String> parts, List<String> translated) {
            for (int i = 0; i < parts.size(); i++) {
                translations.put(parts.get(i), translated.get(i));
            }
        }

        int size() {
            return rows.size();
        }

        boolean isReady(int index) {
            for (String part : rows.get(index)) {
                if (LocalAiTranslator.isTranslatable(part) && translations.get(LocalAiTranslator.trim(part)) == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A part not yet translated becomes empty. Markers are copied untrimmed, and blank parts
         * add nothing, but their separators are still kept.
         */
        String text(int index) {
            StringBuilder sb = new StringBuilder();
            String[] parts = rows.get(index);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    sb.append(LocalAiTranslator.PART_SEPARATOR);
                }
                String part = parts[i];
                if (LocalAiTranslator.isTranslatable(part)) {
                    String translated = translations.get(LocalAiTranslator.trim(part));
                    if (translated == null) {
                        translated = "";
                    }
                    sb.append(translated);
                } else if (!LocalAiTranslator.trim(part).isEmpty()) {
                    sb.append(part);
                }
            }
            return sb.toString();
        }

        List<String> texts() {
            List<String> texts = new ArrayList<>(rows.size());
            for (int textIndex = 0; textIndex < rows.size(); textIndex++) {
                texts.add(text(textIndex));
            }
            return texts;
        }

        /**
         * Each row is returned at most once across calls, so a listener sees every line only once.
         */
        List<Integer> takeReadyRows() {
            List<Integer> ready = new ArrayList<>();
            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                if (!reported[rowIndex] && isReady(rowIndex)) {
                    reported[rowIndex] = true;
                    ready.add(rowIndex);
                }
            }
            return ready;
        }

        List<Integer> reportedRows() {
            ArrayList<Integer> out = new ArrayList<>();
            for (int rowIndex = 0; rowIndex < reported.length; rowIndex++) {
                if (reported[rowIndex]) {
                    out.add(rowIndex);
                }
            }
            return out;
        }
    }

    interface Engine {
        Completion complete(String prompt, int maxOutputTokens) throws Exception;
    }

    static final class Performance {
        final long tokens;
        final double seconds;

        Performance(long tokens, double seconds) {
            this.tokens = tokens;
            this.seconds = seconds;
        }

        /**
         * Returns null for zero tokens or for non-positive or non-finite time. For example, 120
         * tokens in 4.0 s gives 30.0.
         */
        Double tokensPerSecond() {
            if (tokens <= 0 || !Double.isFinite(seconds) || seconds <= 0) {
                return null;
            }
            double perSecond = tokens / seconds;
            return Double.isFinite(perSecond) ? perSecond : null;
        }
    }

    interface LineListener {
        void onLine(int lineIndex, String translatedLine);
    }

    private LocalAiTranslator() {
    }

    static String languageName(String targetLanguage) {
        // Null or blank means "en". "zh_TW" is normalized to "zh-tw".
        String language = targetLanguage == null || targetLanguage.trim().isEmpty() ? "en" : targetLanguage.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        String name = LANGUAGE_NAMES.get(language);
        int hyphen = language.indexOf('-');
        // An unknown regional tag falls back to its primary subtag, so "pt-BR" gives "Portuguese".
        // Returns null when neither is known.
        return name == null && hyphen > 0 ? LANGUAGE_NAMES.get(language.substring(0, hyphen)) : name;
    }

    static String blockPrompt(List<String> sourceLines, String languageName) {
        return "Please accurately translate the following text into " + languageName + ".\nYou must retain the exact same number of delimiters in the translation. Strictly do not omit, escape, or translate these symbols, and pay close attention to their placement.\n\n" + String.join("\n", sourceLines);
    }

    static String linePrompt(String sourceLine, String languageName) {
        return "Translate the following text into " + languageName + ". Note that you should only output the translated result without any additional explanation:\n\n" + sourceLine;
    }

    /**
     * Allows three tokens per source character plus 48. For example, 100 chars gives 348. Any
     * source of 496 chars or more hits the 1536 cap.
     */
    static int outputBudget(String source) {
        return Math.min(MAX_OUTPUT_TOKENS, (source == null ? 0 : source.length()) * 3 + 48);
    }

    static List<List<String>> buildBlocks(List<String> lines) {
        ArrayList<List<String>> blocks = new ArrayList<>();
        ArrayList<String> current = new ArrayList<>();
        int currentChars = 0;
        for (String line : lines) {
            // Each line counts its length plus 1 for the joining newline. With 100-char lines, the
            // fifth would reach 504 > 480, so blocks hold four. A single line over 480 still forms
            // its own block. Lines must not be null.
            if (!current.isEmpty() && (current.size() >= BLOCK_MAX_PARTS || currentChars + line.length() > BLOCK_MAX_CHARACTERS)) {
                blocks.add(Collections.unmodifiableList(current));
                current = new ArrayList<>();
                currentChars = 0;
            }
            current.add(line);
            currentChars += line.length() + 1;
        }
        if (!current.isEmpty()) blocks.add(Collections.unmodifiableList(current));
        return Collections.unmodifiableList(blocks);
    }

    static List<String> translateBlock(Engine engine, List<String> block, String languageName) throws Exception {
        // A one-line block goes straight to the per-line prompt.
        if (block.size() > 1) {
            Completion completion = engine.complete(blockPrompt(block, languageName), outputBudget(String.join("\n", block)));
            String normalized = completion.text.replace("\r\n", "\n").replace('\r', '\n');
            String[] resultLines = trim(normalized).split("\n", -1);
            ArrayList<String> translations = new ArrayList<>(resultLines.length);
            // A block reply is accepted only if it was not truncated, has exactly one line per
            // source line and contains no empty line.
            boolean aligned = !completion.stoppedAtTokenLimit && resultLines.length == block.size();
            for (String part : resultLines) {
                String trimmed = trim(part);
                aligned = aligned & !trimmed.isEmpty();
                translations.add(trimmed);
            }
            if (aligned) {
                return translations;
            }
        }
        // Fall back to one request per line when the block result does not line up.
        ArrayList<String> fallback = new ArrayList<>(block.size());
        for (String line : block) {
            // A multi-line reply is folded into one line. An empty reply aborts the whole block.
            String translated = singleLine(engine.complete(linePrompt(line, languageName), outputBudget(line)).text);
            if (translated.isEmpty()) throw new java.io.IOException("[Local AI] The model returned an empty line.");
            fallback.add(translated);
        }
        return fallback;
    }

    static boolean isTranslatable(String part) {
        String trimmed = trim(part);
        return !trimmed.isEmpty() && !isMarker(trimmed);
    }

    private static boolean isMarker(String text) {
        // A marker is text wrapped in '[' and ']'. "[]" also counts.
        if (text.length() < 2 || text.charAt(0) != '[' || text.charAt(text.length() - 1) != ']') return false;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            // Rejects LF, CR, U+2028 and U+2029, so a marker never spans lines.
            if (character == '\n' || character == '\r' || character == '\u2028' || character == '\u2029') return false;
        }
        return true;
    }

    /**
     * Strips more than String.trim does: BOM and Unicode space separators too. Null gives "".
     */
    static String trim(String input) {
        if (input == null) return "";
        int start = 0;
        int end = input.length();
        while (start < end && isWhitespace(input.charAt(start))) start++;
        while (end > start && isWhitespace(input.charAt(end - 1))) end--;
        return input.substring(start, end);
    }

    private static boolean isWhitespace(char c) {
        return c == '\t' || c == '\n' || c == '\u000b' || c == '\f' || c == '\r' || c == ' ' || c == '\ufeff'
                || Character.isSpaceChar(c);
    }

    private static String singleLine(String text) {
        StringBuilder line = new StringBuilder();
        for (String part : text.split("\n", -1)) {
            String trimmed = trim(part);
            if (!trimmed.isEmpty()) {
                if (line.length() > 0) line.append(' ');
                line.append(trimmed);
            }
        }
        return line.toString();
    }

    /**
     * Keys are lower-case and hyphenated to match the normalization in languageName.
     */
    private static Map<String, String> languageNames() {
        String[][] values = {
                {"ko", "Korean"}, {"en", "English"}, {"ja", "Japanese"}, {"zh", "Chinese"}, {"zh-cn", "Chinese"}, {"zh-hans", "Chinese"}, {"zh-sg", "Chinese"},
                {"zh-tw", "Traditional Chinese"}, {"zh-hk", "Traditional Chinese"}, {"zh-hant", "Traditional Chinese"}, {"es", "Spanish"}, {"fr", "French"}, {"de", "German"},
                {"it", "Italian"}, {"ru", "Russian"}, {"pt", "Portuguese"}, {"hi", "Hindi"}, {"ar", "Arabic"}, {"fa", "Persian"}, {"bn", "Bengali"},
                {"cs", "Czech"}, {"th", "Thai"}, {"tr", "Turkish"}, {"vi", "Vietnamese"}, {"id", "Indonesian"}, {"ms", "Malay"}, {"pl", "Polish"}, {"nl", "Dutch"},
                {"uk", "Ukrainian"}, {"he", "Hebrew"}, {"tl", "Filipino"}, {"fil", "Filipino"}, {"km", "Khmer"}, {"my", "Burmese"}, {"gu", "Gujarati"}, {"ur", "Urdu"},
                {"te", "Telugu"}, {"mr", "Marathi"}, {"ta", "Tamil"}, {"bo", "Tibetan"}, {"kk", "Kazakh"}, {"mn", "Mongolian"}, {"ug", "Uyghur"}, {"yue", "Cantonese"}
        };
        HashMap<String, String> names = new HashMap<>();
        for (String[] value : values) names.put(value[0], value[1]);
        return Collections.unmodifiableMap(names);
    }
}
