package dev.soldafen.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The translation models Local AI offers, downloaded from Hugging Face as GGUF files, and the
 * small formatting helpers its screens share.
 */
final class LocalAiModels {
    /** One downloadable model. */
    static final class Tier {
        final String id;
        final String fileName;
        /** The exact byte length of the GGUF file; a file of any other length is not this model. */
        final long sizeBytes;
        final String labelKey;
        private final String repository;

        Tier(String id, String repository, String fileName, long sizeBytes, String labelKey) {
            this.id = id;
            this.repository = repository;
            this.fileName = fileName;
            this.sizeBytes = sizeBytes;
            this.labelKey = labelKey;
        }

        /** Where the file is downloaded from. */
        String url() {
            return "https://huggingface.co/" + repository + "/resolve/main/" + fileName;
        }
    }

    private static final String REPOSITORY = "tencent/HY-MT1.5-1.8B-GGUF";

    /** The tiers, smallest first. */
    static final List<Tier> TIERS = Collections.unmodifiableList(Arrays.asList(
            new Tier("light", REPOSITORY, "HY-MT1.5-1.8B-Q4_K_M.gguf", 1_200_000L, "local_ai.tier_light"),
            new Tier("medium", REPOSITORY, "HY-MT1.5-1.8B-Q6_K.gguf", 1_800_000L, "local_ai.tier_medium"),
            new Tier("high", REPOSITORY, "HY-MT1.5-1.8B-Q8_0.gguf", 2_600_000L, "local_ai.tier_high")));
    static final Tier DEFAULT_TIER = TIERS.get(0);
    /** The idle-unload choices in minutes; 0 means never. */
    static final int[] IDLE_UNLOAD_MINUTES = {1, 5, 10, 30, 60, 0};
    static final int DEFAULT_IDLE_UNLOAD_MINUTES = 10;

    private LocalAiModels() {
    }

    /** The tier with this id; an unknown or null id gives DEFAULT_TIER. */
    static Tier tier(String id) {
        for (Tier tier : TIERS) {
            if (tier.id.equals(id)) return tier;
        }
        return DEFAULT_TIER;
    }

    /** The tier at index, clamped to the list. */
    static Tier tierAt(int index) {
        return TIERS.get(Math.max(0, Math.min(TIERS.size() - 1, index)));
    }

    /** minutes if it is one of IDLE_UNLOAD_MINUTES, else DEFAULT_IDLE_UNLOAD_MINUTES. */
    static int idleUnloadMinutes(int minutes) {
        for (int choice : IDLE_UNLOAD_MINUTES) {
            if (choice == minutes) return minutes;
        }
        return DEFAULT_IDLE_UNLOAD_MINUTES;
    }

    /**
     * template with each "{key}" replaced by the value that follows the key in keysAndValues. A
     * placeholder the template lacks changes nothing; a null value reads as "".
     */
    static String format(String template, String... keysAndValues) {
        String text = template == null ? "" : template;
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            String value = keysAndValues[i + 1];
            text = text.replace("{" + keysAndValues[i] + "}", value == null ? "" : value);
        }
        return text;
    }

    /** A size with its unit: "1.1 GB" from a gigabyte on, else "650.0 MB". */
    static String formatGigabytes(long bytes) {
        return bytes >= 1_000_000_000L
                ? String.format(Locale.ROOT, "%.1f GB", bytes / 1e9)
                : String.format(Locale.ROOT, "%.1f MB", bytes / 1e6);
    }

    /** Whole megabytes (10^6 bytes), rounded down. */
    static long megabytes(long bytes) {
        return Math.max(0, bytes) / 1_000_000L;
    }

    /** loaded as a whole percentage of total, 0 to 100; 0 when total is not positive. */
    static int percent(long loaded, long total) {
        if (total <= 0) return 0;
        return (int) Math.max(0, Math.min(100, loaded * 100 / total));
    }
}
