/*
 * Alternates a welcome greeting between Korean and the other language every 3.5 seconds while
 * active, until the user picks a language. setActive starts or stops the cycle, and
 * interactWithLanguage ends it for good and fixes the language. At most one callback is pending at
 * a time, and each run flips the language, renders it animated and schedules the next one. Timing
 * and drawing are supplied by the injected Scheduler and Renderer.
 */
package dev.soldafen.core;

final class WelcomeGreetingRotation {
  static final long INTERVAL_MS = 3500L;

  interface Renderer {
    void show(boolean korean, boolean animated);
  }

  interface Scheduler {
    void postDelayed(Runnable runnable, long delayMs);

    void removeCallbacks(Runnable runnable);
  }

  private final Scheduler scheduler;
  private final Renderer renderer;

  private boolean active;
  private boolean languageInteracted;
  private boolean korean;
  private Runnable pending;

  WelcomeGreetingRotation(boolean initialKorean, boolean initiallyInteracted,
      Scheduler scheduler, Renderer renderer) {
    korean = initialKorean;
    languageInteracted = initiallyInteracted;
    this.scheduler = scheduler;
    this.renderer = renderer;
  }

  boolean isKorean() {
    return korean;
  }

  boolean hasLanguageInteraction() {
    return languageInteracted;
  }

  void setActive(boolean active) {
    // Repeating the current value returns early, so a running cycle is not restarted or
    // re-rendered.
    if (this.active == active) return;
    this.active = active;
    cancelPending();
    // Going inactive, or already having a chosen language, renders the current language without
    // animation and starts no timer.
    if (!this.active || languageInteracted) {
      renderer.show(korean, false);
    } else {
      schedule();
    }
  }

  void interactWithLanguage(String languageCode) {
    languageInteracted = true;
    // Any code other than "ko" selects the non-Korean greeting, so "en" or null both give korean =
    // false.
    korean = "ko".equals(languageCode);
    cancelPending();
    renderer.show(korean, false);
  }

  private void schedule() {
    Runnable scheduled = new Runnable() {
      @Override
      public void run() {
        // Ignore stale callbacks that were replaced or cancelled.
        if (pending != this || !active || languageInteracted) return;
        pending = null;
        korean = !korean;
        renderer.show(korean, true);
        schedule();
      }
    };
    // pending is set before posting so the callback can later confirm it is still the current one.
    pending = scheduled;
    scheduler.postDelayed(scheduled, INTERVAL_MS);
  }

  private void cancelPending() {
    if (pending != null) {
      scheduler.removeCallbacks(pending);
    }
    pending = null;
  }
}
