package dev.soldafen.core;

import android.view.View;

/** Activity host used by the shared lyrics view. */
public interface LyricsActivityHost {
  void attachRoot(View root, boolean openToLyrics);
  void close(Runnable afterClose);
  void destroy();
  void dragTo(float radiusPx);
  void settle(float radiusPx, Runnable afterSettle);
  void interruptDrag();
  /**
   * These default no-ops let hosts ignore handle presses and report that they are never closing.
   */
  default void dragHandlePressed() {}
  default void dragHandleReleased() {}
  /** True while an exit is already in flight. */
  default boolean isClosing() { return false; }
}
