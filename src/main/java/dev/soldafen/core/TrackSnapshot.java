package dev.soldafen.core;

import java.util.Locale;

/** The playing track's metadata, as the player reports it. */
final class TrackSnapshot {
    final String title;
    final String artist;
    final String album;
    final String isrc;
    final long durationMs;

    TrackSnapshot(String title, String artist, String album, String isrc, long durationMs) {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.isrc = normalizeIsrc(isrc);
        this.durationMs = durationMs;
    }

    /** Title and artist are both non-blank, so providers can search for the track. */
    boolean hasUsableMetadata() {
        return !title.trim().isEmpty() && !artist.trim().isEmpty();
    }

    /** The same text for the same title, artist and album, whatever their case or spacing. */
    String stableKey() {
        return "track:" + fold(title) + "\u001f" + fold(artist) + "\u001f" + fold(album);
    }

    private static String fold(String value) {
        return value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** An ISRC in upper case without separators, or "" when the value is not one. */
    static String normalizeIsrc(String value) {
        return LrcRedLyricsProvider.normalizeIsrc(value);
    }
}
