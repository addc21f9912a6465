package dev.soldafen.core;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.SparseArray;

/**
 * The app's typefaces: the system sans family at fixed weights. No font files ship, so every
 * weight comes from the platform and is created once, then shared.
 */
final class AppFonts {
    private static final SparseArray<Typeface> CACHE = new SparseArray<>();

    private AppFonts() {}

    static Typeface regular(Context context) { return brand(context, 400); }

    static Typeface semiBold(Context context) { return brand(context, 600); }

    static Typeface bold(Context context) { return brand(context, 700); }

    /** The sans family at weight (100-900); before API 28 weights of 600 and up give bold. */
    static Typeface brand(Context context, int weight) {
        synchronized (CACHE) {
            Typeface typeface = CACHE.get(weight);
            if (typeface == null) {
                typeface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? Typeface.create(Typeface.SANS_SERIF, weight, false)
                        : Typeface.create(Typeface.SANS_SERIF, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
                CACHE.put(weight, typeface);
            }
            return typeface;
        }
    }
}
