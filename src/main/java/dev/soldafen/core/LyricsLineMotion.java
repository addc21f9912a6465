/*
 * Computes eased vertical offsets for lyric rows when the list shifts. progress maps normalised
 * time through 1 - (1 + kt)e^(-kt), rescaled to reach exactly 1 at t = 1. timing shrinks duration
 * and stagger to fit a line's length, and delay gives each row a start delay that grows
 * geometrically toward a cap. Shift holds one transition: offsetAt samples a row's offset at a
 * frame time, and finishedAt reports when the last delayed row is done.
 */
package dev.soldafen.core;

/**
 * Eases lyric row offsets with a normalised critically damped curve and a decaying
 * per-row stagger.
 */
final class LyricsLineMotion {
  static final double DURATION_MS = 560;
  static final double STIFFNESS = 7.5;
  static final double STAGGER_MS = 50;
  static final double MAX_STAGGER_MS = 260;
  static final double MIN_TOTAL_MS = 80;
  static final double SETTLE_RESERVE_MS = 24;
  static final double STAGGER_DECAY = 0.9523809523809523;

  /**
   * NORMALIZER is the raw curve at t = 1, about 0.9953 at stiffness 7.5; dividing by it makes
   * progress(1) exactly 1, so offsets end at 0 without a jump.
   */
  private static final double TAIL = Math.exp(-STIFFNESS);
  private static final double NORMALIZER =
      1 - ((1 + STIFFNESS) * TAIL);

  private LyricsLineMotion() {}

  static double progress(double t) {
    final double clamped = Math.max(0, Math.min(1, t));
    return (1 - ((1 + STIFFNESS * clamped) * Math.exp(-STIFFNESS * clamped))) / NORMALIZER;
  }

  static Timing timing(double lineDurationMs) {
    // !(x > 0) catches zero, negatives and NaN; those and infinity fall back to the full timing.
    if (!(lineDurationMs > 0) || Double.isInfinite(lineDurationMs)) {
      return new Timing(DURATION_MS, STAGGER_MS, MAX_STAGGER_MS);
    }
    // Example: a 424 ms line gives available 400, scale ≈ 0.4878, duration 273, stagger cap
    // min(126.8, 400 - 273) = 126.8, and a per-row stagger of 24.4; lines of 844 ms or more keep
    // 560/50/260.
    final double available = Math.max(MIN_TOTAL_MS, lineDurationMs - SETTLE_RESERVE_MS);
    final double scale = Math.min(1, available / (MAX_STAGGER_MS + DURATION_MS));
    final double duration = Math.max(1, Math.round(DURATION_MS * scale));
    final double stagger = Math.max(0, Math.min(
        MAX_STAGGER_MS * scale, Math.floor(available) - duration));
    return new Timing(duration, STAGGER_MS * scale, stagger);
  }

  static double delay(int rowIndex, Timing timing) {
    // Geometric sum: row n waits staggerMs·(1 + d + … + d^(n-1)); with 50 ms, row 1 waits 50 and
    // row 2 about 97.6, approaching 1050 but capped at maxStaggerMs.
    if (rowIndex <= 0 || !(timing.staggerMs > 0)) return 0;
    return Math.min(timing.maxStaggerMs,
        timing.staggerMs * (1 - Math.pow(STAGGER_DECAY, rowIndex))
            / (1 - STAGGER_DECAY));
  }

  static final class Timing {
    final double durationMs;
    final double staggerMs;
    final double maxStaggerMs;

    Timing(double durationMs, double staggerMs, double maxStaggerMs) {
      this.durationMs = durationMs;
      this.staggerMs = staggerMs;
      this.maxStaggerMs = maxStaggerMs;
    }
  }

  /** Offset sampling for one row-shift transition. */
  static final class Shift {
    final float offsetPx;
    final long startNanos;
    final Timing timing;
    final boolean cascade;
    /**
     * The only mutable field, so the cascade's reference row can move while the transition runs.
     */
    float anchorIndex;

    Shift(float offsetPx, long startNanos, Timing timing, boolean cascade, float anchorIndex) {
      this.offsetPx = offsetPx;
      this.startNanos = startNanos;
      this.timing = timing;
      this.cascade = cascade;
      this.anchorIndex = anchorIndex;
    }

    double delayMs(int rowIndex) {
      // Measured from the rounded anchor; rows at or above the anchor get 0 and start at once.
      return cascade ? delay(rowIndex - Math.round(anchorIndex), timing) : 0;
    }

    float offsetAt(int rowIndex, long frameNanos) {
      // A row holds its full offset until its delay passes, and sits at 0 once its duration is
      // over.
      final double elapsedMs = (frameNanos - startNanos) / 1_000_000.0 - delayMs(rowIndex);
      final double normalized = elapsedMs / timing.durationMs;
      if (normalized <= 0) return offsetPx;
      if (normalized >= 1) return 0;
      return (float) (offsetPx * (1 - progress(normalized)));
    }

    boolean finishedAt(long frameNanos) {
      // Waits the full stagger cap, the longest any row can be delayed, so no delayed row is still
      // moving when this reports done.
      final double staggerMs = cascade ? timing.maxStaggerMs : 0;
      return (frameNanos - startNanos) / 1_000_000.0 >= staggerMs + timing.durationMs;
    }
  }
}
