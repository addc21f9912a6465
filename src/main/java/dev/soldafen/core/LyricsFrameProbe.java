/*
 * Helpers for debug frame logging. enabled allows logging only in debuggable builds where the
 * IvLyricsFrame tag is loggable at DEBUG. owner names the Activity behind a context. appendFixed
 * writes a double with fixed decimals into a StringBuilder without String.format, and log emits
 * the built message.
 */
package dev.soldafen.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.util.Log;

final class LyricsFrameProbe {
  static final String TAG = "IvLyricsFrame";

  static boolean enabled(Context context) {
    if (context == null) return false;
    final ApplicationInfo info = context.getApplicationInfo();
    return info != null
        && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
        && Log.isLoggable(TAG, Log.DEBUG);
  }

  static String owner(Context context) {
    // Walks at most 16 wrapper levels looking for the owning Activity.
    Context current = context;
    for (int depth = 0; current != null && depth < 16; depth++) {
      if (current instanceof Activity) return current.getClass().getSimpleName();
      if (!(current instanceof ContextWrapper)) break;
      final Context base = ((ContextWrapper) current).getBaseContext();
      // Stops on a wrapper whose base is itself, which would otherwise loop until the depth cap.
      if (base == current) break;
      current = base;
    }
    return "none";
  }

  static StringBuilder appendFixed(StringBuilder out, double value, int decimalDigits) {
    // NaN and infinities are appended as Double's own text.
    if (!Double.isFinite(value)) return out.append(value);
    long scale = 1;
    for (int i = 0; i < decimalDigits; i++) scale *= 10;
    // Rounds the magnitude and adds the sign separately: -1.234 with 2 digits gives 123, written
    // as -1.23, while -0.001 rounds to 0 and prints 0.00 with no sign.
    final long scaled = Math.round(Math.abs(value) * scale);
    if (value < 0 && scaled != 0) out.append('-');
    out.append(scaled / scale);
    if (decimalDigits > 0) {
      out.append('.');
      final String fraction = Long.toString(scaled % scale);
      // Left-pads the fraction, so 1.05 with 2 digits gives scaled 105 and fraction "5", written
      // as 1.05.
      for (int i = fraction.length(); i < decimalDigits; i++) out.append('0');
      out.append(fraction);
    }
    return out;
  }

  static void log(StringBuilder message) { Log.d(TAG, message.toString()); }

  private LyricsFrameProbe() {}
}
