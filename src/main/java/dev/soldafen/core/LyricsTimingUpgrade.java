/*
 * Provides static helpers that replace a non-karaoke LRCRED lyrics result with karaoke-timed lines
 * whose texts match it line for line. canUpgrade gates both upgradedBase, which builds the
 * upgraded result from karaoke lines, and upgrades, which tests whether a finished candidate is
 * such an upgrade. retime then puts karaoke timing onto a current result while keeping each line's
 * pronunciation, translation and furigana by index.
 */
package dev.soldafen.core;

import java.util.ArrayList;
import java.util.List;

final class LyricsTimingUpgrade {
    private LyricsTimingUpgrade() {
    }

    static LyricsResult upgradedBase(LyricsResult base, List<LyricsLine> karaokeLines) {
        // A null return means no upgrade applies, so the caller keeps the base.
        if (!canUpgrade(base) || karaokeLines == null || karaokeLines.size() != base.lines.size()) {
            return null;
        }
        // Matching texts ensure only the timing changes.
        if (!LrcRedLyricsProvider.sameLineTexts(base.lines, karaokeLines)) {
            return null;
        }
        // The line list is copied, the label is fixed, and karaoke is forced true, while every
        // other field comes from base.
        return new LyricsResult(new ArrayList<>(karaokeLines), "lrc.red karaoke", base.detail, true,
                base.isrc, base.spotifyTrackId, base.contributors, base.providerId, base.selectionPolicyKey,
                base.syncType, base.syncPoints, base.pronunciationProviderLabel, base.translationProviderLabel);
    }

    static boolean canUpgrade(LyricsResult base) {
        // Only finished, non-empty, non-karaoke results from the LRCRED provider qualify.
        return base != null && !base.karaoke && !base.loading && !base.lines.isEmpty() && LyricsProviderSettings.Provider.LRCRED.id.equals(base.providerId);
    }

    static boolean upgrades(LyricsResult base, LyricsResult candidate) {
        // Provider and selection policy must match too, so a karaoke result from another selection
        // never counts.
        return canUpgrade(base) && candidate != null && candidate.karaoke && base.providerId.equals(candidate.providerId)
                && base.selectionPolicyKey.equals(candidate.selectionPolicyKey)
                && base.lines.size() == candidate.lines.size()
                && LrcRedLyricsProvider.sameLineTexts(base.lines, candidate.lines);
    }

    static LyricsResult retime(LyricsResult current, LyricsResult karaokeBase) {
        if (karaokeBase == null) {
            return current;
        }
        // With differing counts the supplements can't be paired by index, so karaokeBase is
        // returned without them.
        if (current == null || current.lines.size() != karaokeBase.lines.size()) {
            return karaokeBase;
        }
        List<LyricsLine> lines = new ArrayList<>();
        for (int i = 0; i < karaokeBase.lines.size(); i++) {
            LyricsLine currentLine = current.lines.get(i);
            lines.add(karaokeBase.lines.get(i).withSupplements(currentLine.pronunciationText,
                    currentLine.translationText, currentLine.furiganaText));
        }
        // Detail, contributors and supplement provider labels stay from current, and the rest
        // comes from karaokeBase.
        return new LyricsResult(lines, karaokeBase.providerLabel, current.detail, karaokeBase.karaoke,
                karaokeBase.isrc, karaokeBase.spotifyTrackId, current.contributors, karaokeBase.providerId,
                karaokeBase.selectionPolicyKey, karaokeBase.syncType, karaokeBase.syncPoints,
                current.pronunciationProviderLabel, current.translationProviderLabel);
    }
}
