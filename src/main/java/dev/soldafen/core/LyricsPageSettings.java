/*
 * Stores lyrics-page options in a private SharedPreferences file and serves them as a Snapshot
 * that is built on the first read and cached until a setter runs. Each getter goes through
 * snapshot(), and each setter clears the cache under the same lock before writing with apply().
 * apply() updates the in-memory values at once, so the next read rebuilds with the new value. Side
 * padding is clamped to 0–64 dp, and a null or blank meaning engine becomes auto. A null Context
 * leaves prefs null, so reads return defaults and setters only clear the cache.
 */
package dev.soldafen.core;

import android.content.Context;
import android.content.SharedPreferences;

/** Preference store for lyrics-page controls, read through a cached immutable snapshot. */
final class LyricsPageSettings {
  /**
   * The file name and keys below locate stored values; renaming them orphans existing settings.
   */
  static final String PREFS = "lyrics_page_settings";
  static final int DEFAULT_SIDE_PADDING_DP = 24;

  private static final String KEY_SIDE_PADDING_DP = "side_padding_dp";
  private static final String KEY_MEANINGS_ENABLED = "genius_meanings_enabled";
  private static final String KEY_PLAY_BUTTON_RIGHT = "play_button_right";
  private static final String KEY_ARTWORK_SOLID = "artwork_solid_background";
  private static final String KEY_MEANING_ENGINE = "meaning_translation_engine";
  /**
   * Default engine, also substituted for null or blank values.
   */
  static final String MEANING_ENGINE_AUTO = "auto";
  static final int MIN_SIDE_PADDING_DP = 0;
  static final int MAX_SIDE_PADDING_DP = 64;

  /**
   * Immutable, so a reader can keep one without seeing later setter changes mid-use.
   */
  static final class Snapshot {
    final int sidePaddingDp;
    final boolean artworkSolidBackground;
    final boolean meaningsEnabled;
    final boolean playButtonRight;
    final String meaningTranslationEngine;

    Snapshot(int sidePaddingDp, boolean artworkSolidBackground, boolean meaningsEnabled,
             boolean playButtonRight, String meaningTranslationEngine) {
      this.sidePaddingDp = sidePaddingDp;
      this.artworkSolidBackground = artworkSolidBackground;
      this.meaningsEnabled = meaningsEnabled;
      this.playButtonRight = playButtonRight;
      this.meaningTranslationEngine = meaningTranslationEngine;
    }
  }

  private final SharedPreferences prefs;
  /**
   * Null means the next snapshot() call rebuilds from prefs.
   */
  private volatile Snapshot cached;

  LyricsPageSettings(Context context) {
    // Uses the application context, so the store does not hold onto an Activity.
    prefs = context == null ? null
        : context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Builds and setters take turns on this store, so a snapshot built from the old values is never
   * kept after a setter has cleared the cache.
   */
  synchronized Snapshot snapshot() {
    final Snapshot current = cached;
    if (current != null) return current;
    final int padding = prefs == null
        ? DEFAULT_SIDE_PADDING_DP
        : prefs.getInt(KEY_SIDE_PADDING_DP, DEFAULT_SIDE_PADDING_DP);
    // Solid background is opt-in; meanings are opt-out.
    final boolean artworkSolidBackground = prefs != null
        && prefs.getBoolean(KEY_ARTWORK_SOLID, false);
    // Defaults to true when there is no store or no stored value.
    final boolean meaningsEnabled = prefs == null || prefs.getBoolean(KEY_MEANINGS_ENABLED, true);
    final boolean playButtonRight = prefs != null && prefs.getBoolean(KEY_PLAY_BUTTON_RIGHT, false);
    final String meaningTranslationEngine =
        prefs == null ? MEANING_ENGINE_AUTO
            : prefs.getString(KEY_MEANING_ENGINE, MEANING_ENGINE_AUTO);
    // Normalises read values the same way the setter does, so a blank stored string still yields
    // auto.
    final String meaningEngine =
        meaningTranslationEngine == null || meaningTranslationEngine.trim().isEmpty()
            ? MEANING_ENGINE_AUTO : meaningTranslationEngine.trim();
    // Caches and returns the new snapshot in one step.
    return cached = new Snapshot(
        clampPadding(padding), artworkSolidBackground, meaningsEnabled, playButtonRight,
        meaningEngine);
  }

  /**
   * Example: -5 becomes 0, 80 becomes 64, and 30 stays 30.
   */
  static int clampPadding(int dp) {
    return Math.max(MIN_SIDE_PADDING_DP, Math.min(MAX_SIDE_PADDING_DP, dp));
  }

  int sidePaddingDp() { return snapshot().sidePaddingDp; }

  boolean artworkSolidBackground() { return snapshot().artworkSolidBackground; }

  boolean meaningsEnabled() { return snapshot().meaningsEnabled; }

  boolean playButtonOnTheRight() { return snapshot().playButtonRight; }

  synchronized void setPlayButtonOnTheRight(boolean value) {
    // Clears the cache before the write, with both steps under the lock, so snapshot() cannot
    // cache the old value in between.
    cached = null;
    if (prefs != null) prefs.edit().putBoolean(KEY_PLAY_BUTTON_RIGHT, value).apply();
  }

  synchronized void setSidePaddingDp(int dp) {
    cached = null;
    // Clamps on write as well as on read, so the stored value already lies in range.
    if (prefs != null) prefs.edit().putInt(KEY_SIDE_PADDING_DP, clampPadding(dp)).apply();
  }

  synchronized void setArtworkSolidBackground(boolean value) {
    cached = null;
    if (prefs != null) prefs.edit().putBoolean(KEY_ARTWORK_SOLID, value).apply();
  }

  String meaningTranslationEngine() { return snapshot().meaningTranslationEngine; }

  synchronized void setMeaningTranslationEngine(String value) {
    // Clears the cache even without a store; otherwise the setter has no effect in that case.
    cached = null;
    if (prefs != null) {
      final String normalized = value == null || value.trim().isEmpty()
          ? MEANING_ENGINE_AUTO : value.trim();
      prefs.edit().putString(KEY_MEANING_ENGINE, normalized).apply();
    }
  }

  synchronized void setMeaningsEnabled(boolean value) {
    cached = null;
    if (prefs != null) prefs.edit().putBoolean(KEY_MEANINGS_ENABLED, value).apply();
  }
}
