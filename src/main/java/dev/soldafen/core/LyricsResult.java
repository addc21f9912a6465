package dev.soldafen.core;

import java.util.Collections;
import java.util.List;

/** The lyrics a provider found for a track, with where they came from and how they are timed. */
final class LyricsResult {
    final List<LyricsLine> lines;
    final String providerLabel;
    final String detail;
    /** Word-timed lines. */
    final boolean karaoke;
    final String isrc;
    final String spotifyTrackId;
    final List<String> contributors;
    /** The id of the provider that found the lines ("lrcred", "lrclib", "local"); "" when unset. */
    final String providerId;
    /** Never null; "verdict:..." carries a TrackLyricsVerdict. */
    final String selectionPolicyKey;
    /** "word", "line" or "unknown". */
    final String syncType;
    final int syncPoints;
    final String pronunciationProviderLabel;
    final String translationProviderLabel;
    /** A placeholder shown while lyrics load; results built here never are. */
    final boolean loading;

    LyricsResult(List<LyricsLine> lines, String providerLabel, String detail, boolean karaoke,
                 String isrc, String spotifyTrackId, List<String> contributors) {
        this(lines, providerLabel, detail, karaoke, isrc, spotifyTrackId, contributors, "", "",
                "unknown", 0);
    }

    LyricsResult(List<LyricsLine> lines, String providerLabel, String detail, boolean karaoke,
                 String isrc, String spotifyTrackId, List<String> contributors, String providerId,
                 String selectionPolicyKey, String syncType, int syncPoints) {
        this(lines, providerLabel, detail, karaoke, isrc, spotifyTrackId, contributors, providerId,
                selectionPolicyKey, syncType, syncPoints, null, null);
    }

    LyricsResult(List<LyricsLine> lines, String providerLabel, String detail, boolean karaoke,
                 String isrc, String spotifyTrackId, List<String> contributors, String providerId,
                 String selectionPolicyKey, String syncType, int syncPoints,
                 String pronunciationProviderLabel, String translationProviderLabel) {
        this.lines = lines == null ? Collections.emptyList() : lines;
        this.providerLabel = providerLabel == null ? "" : providerLabel;
        this.detail = detail == null ? "" : detail;
        this.karaoke = karaoke;
        this.isrc = isrc == null ? "" : isrc;
        this.spotifyTrackId = spotifyTrackId == null ? "" : spotifyTrackId;
        this.contributors = contributors == null ? Collections.emptyList() : contributors;
        this.providerId = providerId == null ? "" : providerId;
        this.selectionPolicyKey = selectionPolicyKey == null ? "" : selectionPolicyKey;
        this.syncType = syncType == null ? "unknown" : syncType;
        this.syncPoints = syncPoints;
        this.pronunciationProviderLabel = pronunciationProviderLabel;
        this.translationProviderLabel = translationProviderLabel;
        this.loading = false;
    }

    /** This result as found by the provider with this id (the lookup stamps it). */
    LyricsResult fromProvider(String id) {
        return new LyricsResult(lines, providerLabel, detail, karaoke, isrc, spotifyTrackId, contributors,
                id, selectionPolicyKey, syncType, syncPoints,
                pronunciationProviderLabel, translationProviderLabel);
    }

    /** This result with translated in place of its lines, their translations by translationLabel. */
    LyricsResult withTranslations(List<LyricsLine> translated, String translationLabel) {
        return new LyricsResult(translated, providerLabel, detail, karaoke, isrc, spotifyTrackId, contributors,
                providerId, selectionPolicyKey, syncType, syncPoints, pronunciationProviderLabel, translationLabel);
    }
}
