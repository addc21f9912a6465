/*
 * Decides from the duration gap and similarity scores whether the lyrics belong to a different
 * recording than the one playing.
 */
package dev.soldafen.core;

final class RecordingIdentity {
    static final double SAME_ACT_SCORE = 0.60;
    static final double UNRELATED_ACT_SCORE = 0.35;
    static final double SAME_ALBUM_SCORE = 0.50;
    static final double EXACT_TITLE_SCORE = 0.98;
    static final double SAME_RECORDING_DURATION_SECONDS = 3.0;
    static final double DIFFERENT_RECORDING_DURATION_SECONDS = 6.0;

    private RecordingIdentity() {}

    static boolean isDifferentRecording(
            long playbackDurationMs,
            double lyricsDurationSeconds,
            double titleScore,
            double actScore,
            double albumScore
    ) {
        boolean hasDurations = playbackDurationMs > 0L && lyricsDurationSeconds > 0.0;
        double delta = hasDurations ? Math.abs(playbackDurationMs / 1000.0 - lyricsDurationSeconds) : -1.0;
        boolean sameAct = actScore >= SAME_ACT_SCORE;
        boolean sameAlbum = albumScore >= SAME_ALBUM_SCORE;
        boolean exactTitleWithSameDuration = hasDurations
                && titleScore >= EXACT_TITLE_SCORE
                && delta <= SAME_RECORDING_DURATION_SECONDS;
        // With no matching act, no matching album and no exact title at a close duration, the
        // result is always different.
        if (!sameAct && !sameAlbum && !exactTitleWithSameDuration) return true;
        // Otherwise it is different only with both durations known and an unrelated act; e.g. act
        // 0.2, album 0.6, 200 s vs 210 s gives delta 10 > 6, so true.
        return hasDurations
                && !sameAct
                && delta > DIFFERENT_RECORDING_DURATION_SECONDS
                && actScore < UNRELATED_ACT_SCORE;
    }
}
