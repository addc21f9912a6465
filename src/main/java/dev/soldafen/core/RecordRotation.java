/*
 * Turns a record angle forward from timestamps at a clamped speed percentage, and adds static
 * helpers that simplify titles and decide whether a track change animates; advance keeps the last
 * time between calls.
 */
package dev.soldafen.core;

final class RecordRotation {
    static final String SPEED_KEY = "vinyl_rotation_speed_percent";
    static final String CHANGE_KEY = "vinyl_track_change_animations";
    static final String SIMPLE_TITLE_KEY = "vinyl_simplified_title";

    private long lastTimeMs = -1L;
    private double degrees;
    private int speedPercent = 100;

    /**
     * Clamps to 25..200, so 10 becomes 25 and 500 becomes 200.
     */
    static int speed(int value) {
        return Math.max(25, Math.min(200, value));
    }

    void setSpeed(int percent) {
        speedPercent = speed(percent);
    }

    /**
     * The first call only stores the time. At 100% the disc turns 0.009 degrees per ms, 9 per
     * second, one turn per 40 s; when rotate is false the time still updates, so resuming adds no
     * jump.
     */
    double advance(long nowMs, boolean rotate) {
        if (lastTimeMs >= 0L && rotate) {
            long elapsed = Math.max(0L, nowMs - lastTimeMs);
            degrees = (degrees + elapsed * 0.009 * speedPercent / 100.0) % 360.0;
        }
        lastTimeMs = nowMs;
        return degrees;
    }

    static String displayTitle(String title, boolean simplify) {
        String safe = title == null ? "" : title.trim();
        if (!simplify) return safe;
        // Strip bracketed and dash-suffixed qualifiers such as "feat.", "remastered", "live" or "remix"
        String cleaned = safe
                .replaceAll("(?i)\\s*[\\[(](?:feat\\.?|ft\\.?|with|remaster(?:ed)?|live|radio edit|[^\\])]*?\\bversion|[^\\])]*?\\bremix)\\b[^\\])]*[\\])]", "")
                .replaceAll("(?i)\\s+-\\s+(?:\\d{4}\\s+)?(?:remaster(?:ed)?|live|radio edit|.*?\\bversion|.*?\\bremix)\\b.*$", "")
                .trim();
        // Falls back to the trimmed title when stripping would leave nothing.
        return cleaned.isEmpty() ? safe : cleaned;
    }

    static boolean animateTrackChange(boolean enabled, boolean viewChanged,
            boolean confirmedTrackChanged, boolean uiActive, boolean rotationVisible) {
        return enabled && viewChanged && confirmedTrackChanged && uiActive && rotationVisible;
    }
}
