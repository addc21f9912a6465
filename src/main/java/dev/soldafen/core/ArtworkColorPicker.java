/*
 * Derives a dark background colour from artwork so that white lyric text stays readable on it.
 * pick downsamples the bitmap, takes a Palette swatch in a fixed preference order, and darkens it
 * through readableUnderWhite. A missing input, missing swatch or thrown error instead yields a
 * stable colour hashed from a key.
 */
package dev.soldafen.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.palette.graphics.Palette;

final class ArtworkColorPicker {
    static final int LYRIC_TEXT_COLOR = 0xffffffff;
    static final int SAMPLE_GRID = 48;
    private static final float MIN_SATURATION = 0.24f;
    private static final float MAX_SATURATION = 0.66f;
    private static final float MIN_VALUE = 0.22f;
    private static final float MAX_VALUE = 0.40f;
    /**
     * This limit keeps the contrast against white text at least (1 + 0.05) / (0.14 + 0.05), about
     * 5.5.
     */
    private static final float MAX_TINT_LUMINANCE = 0.14f;
    private ArtworkColorPicker(){}
    static int pick(Bitmap bitmap, String fallbackKey) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth()<=0 || bitmap.getHeight()<=0) {
            return fallbackFor(fallbackKey);
        }
        Bitmap work = bitmap;
        try {
            // The longest side is scaled to 128 with aspect kept, so 1000x500 becomes 128x64.
            // Math.max(1, ...) stops a thin side from rounding to zero.
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (side > 128) {
                float scale = 128f / side;
                work = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            Palette palette = Palette.from(work).generate();
            Palette.Swatch swatch = palette.getDarkVibrantSwatch();
            if (swatch == null) {
                swatch = palette.getDarkMutedSwatch();
            }
            if (swatch == null) {
                swatch = palette.getDominantSwatch();
            }
            if (swatch == null) {
                swatch = palette.getVibrantSwatch();
            }
            if (swatch == null) {
                return fallbackFor(fallbackKey);
            }
            return readableUnderWhite(swatch.getRgb());
        } catch (Throwable ignored) {
            return fallbackFor(fallbackKey);
        } finally {
            // Only the scaled copy made here is recycled, never the caller's bitmap.
            if (work != bitmap && work != null && !work.isRecycled()) {
                work.recycle();
            }
        }
    }

    /**
     * Each pass blends the original colour, not the previous result, toward black in 0.05 steps.
     * Long before 80% black the luminance is under 0.14, so the result always meets the limit. For
     * example, white stops near 0.60 at about (102,102,102), luminance 0.133.
     */
    static int readableUnderWhite(int rgb) {
        double luminance = luminance(rgb);
        int color = rgb;
        float amount = 0f;
        while (luminance > MAX_TINT_LUMINANCE && amount < 0.80f) {
            amount += 0.05f;
            color = blend(rgb, Color.BLACK, amount);
            luminance = luminance(color);
        }
        // Forcing full alpha keeps the result opaque even when no blending ran.
        return color | 0xff000000;
    }

    private static int blend(int first, int second, float fraction) {
        float amount = Math.max(0f, Math.min(1f, fraction));
        int red = Math.round(Color.red(first) + (Color.red(second) - Color.red(first)) * amount);
        int green = Math.round(Color.green(first) + (Color.green(second) - Color.green(first)) * amount);
        int blue = Math.round(Color.blue(first) + (Color.blue(second) - Color.blue(first)) * amount);
        return Color.argb(255, clamp(red), clamp(green), clamp(blue));
    }

    /**
     * Hue is kept, saturation is clamped into [0.24, 0.66] and value into [0.22, 0.40]. Pure red
     * therefore becomes saturation 0.66, value 0.40.
     */
    static int readable(int red, int green, int blue) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.rgb(clamp(red), clamp(green), clamp(blue)), hsv);
        hsv[1] = clampValue(hsv[1], MIN_SATURATION, MAX_SATURATION);
        hsv[2] = clampValue(hsv[2], MIN_VALUE, MAX_VALUE);
        return Color.HSVToColor(hsv);
    }

    static int fallbackFor(String key) {
        String value = key == null ? "" : key;
        int hash = 0;
        for (int index = 0; index < value.length(); index++) {
            // By precedence this is (hash * 31 + ch) & 0x7fffffff, which keeps hash non-negative
            // so the hue falls in 0..359. A null key gives hue 0.
            hash = hash*31 + value.charAt(index) & 0x7fffffff;
        }
        return Color.HSVToColor(new float[]{hash%360, 0.32f, 0.26f});
    }

    static double luminance(int color) {
        // This is the WCAG relative luminance of linearized sRGB channels, from 0 for black to 1
        // for white.
        return channel(Color.red(color))*0.2126 + channel(Color.green(color))*0.7152
                + channel(Color.blue(color))*0.0722;
    }

    /**
     * The ratio runs from 1 to 21, and argument order does not matter.
     */
    static double contrastRatio(int first, int second) {
        return (Math.max(luminance(first), luminance(second)) + 0.05)
                / (Math.min(luminance(first), luminance(second)) + 0.05);
    }

    private static double channel(int value) {
        double component = value / 255.0;
        return component <= 0.03928 ? component / 12.92
                : Math.pow((component + 0.055) / 1.055, 2.4);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static float clampValue(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
