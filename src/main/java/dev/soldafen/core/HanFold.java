package dev.soldafen.core;

import android.icu.text.Transliterator;
import android.os.Build;

/** Folds Traditional Chinese to Simplified with the platform's ICU "Hant-Hans" transliterator. */
final class HanFold {
    private static Transliterator transliterator;

    private HanFold() {
    }

    /**
     * The Simplified form of text; the same instance when nothing changes (text without Han
     * characters skips the transliterator). Null gives "". The platform has the transliterator from
     * API 29; before that the text is kept as it is.
     */
    static String toSimplified(String text) {
        if (text == null) return "";
        if (ChineseLyricText.hanCount(text) == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return text;
        String folded;
        // One shared transliterator, built on first use; ICU does not promise that it is
        // thread-safe.
        synchronized (HanFold.class) {
            if (transliterator == null) transliterator = Transliterator.getInstance("Hant-Hans");
            folded = transliterator.transliterate(text);
        }
        return folded.equals(text) ? text : folded;
    }
}
