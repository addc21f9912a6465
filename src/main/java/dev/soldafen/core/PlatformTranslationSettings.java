package dev.soldafen.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Preference store for platform translation: on or off, the sources' order, mixing, manual picks. */
final class PlatformTranslationSettings {
    static final String PREFS = "platform_translation";
    /** The sources in their default order, all on. */
    static final List<String> DEFAULT_ORDER = Collections.unmodifiableList(Arrays.asList(
            NeteaseLyricSource.ID, QqLyricSource.ID, KugouLyricSource.ID));

    private static final String TAG = "PlatformTranslation";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_PLATFORM_ONLY = "platform_only";
    private static final String KEY_MIX_SOURCES = "mix_sources";
    /** Comma-separated source ids, the user's order. */
    private static final String KEY_ORDER = "order";
    /** Prefix of a source's on/off switch, e.g. "source_enabled_qq". */
    private static final String KEY_SOURCE_ENABLED = "source_enabled_";
    /** Prefix of a track's manual source, followed by the track key. */
    private static final String KEY_MANUAL = "manual_source:";

    static final class Snapshot {
        /** The enabled sources in the user's order. */
        final List<String> order;

        Snapshot(List<String> order) {
            this.order = Collections.unmodifiableList(new ArrayList<>(order));
        }
    }

    private final SharedPreferences prefs;

    /** Over prefs; null gives the defaults. */
    PlatformTranslationSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    PlatformTranslationSettings(Context context) {
        this(context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    boolean enabled() {
        return prefs == null || prefs.getBoolean(KEY_ENABLED, true);
    }

    /** Only platform text is used for the lines, no other translation. Off by default. */
    boolean platformOnly() {
        return prefs != null && prefs.getBoolean(KEY_PLATFORM_ONLY, false);
    }

    /** Later sources fill the lines earlier ones left empty. Off by default. */
    boolean mixSources() {
        return prefs != null && prefs.getBoolean(KEY_MIX_SOURCES, false);
    }

    Snapshot snapshot() {
        List<String> order = new ArrayList<>();
        String stored = prefs == null ? "" : prefs.getString(KEY_ORDER, "");
        // Unknown and repeated ids are dropped; sources the stored order lacks follow in default
        // order.
        for (String id : (stored == null ? "" : stored).split(",")) {
            if (DEFAULT_ORDER.contains(id.trim()) && !order.contains(id.trim())) order.add(id.trim());
        }
        for (String id : DEFAULT_ORDER) if (!order.contains(id)) order.add(id);
        order.removeIf(id -> prefs != null && !prefs.getBoolean(KEY_SOURCE_ENABLED + id, true));
        return new Snapshot(order);
    }

    /** Never null: the enabled sources in the user's order, the track's manual source first. */
    List<String> orderForTrack(String trackKey) {
        List<String> order = new ArrayList<>(snapshot().order);
        String manual = manualSource(trackKey);
        if (order.remove(manual)) order.add(0, manual);
        return order;
    }

    /** The source the user chose for this track, or "" when none. */
    String manualSource(String trackKey) {
        if (prefs == null || trackKey == null || trackKey.isEmpty()) return "";
        String id = prefs.getString(KEY_MANUAL + trackKey, "");
        return id == null ? "" : id.trim();
    }

    /** Whether translating into language calls for Chinese: "zh" and its regional and script forms. */
    static boolean isChineseTarget(String language) {
        String code = language == null ? "" : language.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        return code.equals("zh") || code.startsWith("zh-");
    }

    /** The source's label, or "" for an unknown id. */
    static String label(String sourceId) {
        if (NeteaseLyricSource.ID.equals(sourceId)) return NeteaseLyricSource.LABEL;
        if (QqLyricSource.ID.equals(sourceId)) return QqLyricSource.LABEL;
        if (KugouLyricSource.ID.equals(sourceId)) return KugouLyricSource.LABEL;
        return "";
    }

    /** A debug log line. */
    static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
