/*
 * Stand-in for androidx.palette.graphics.Palette, which no registry here serves. It keeps only the
 * members ArtworkColorPicker calls and computes them from the bitmap's own pixels: colours are
 * quantised to 5 bits a channel and counted, and each target's swatch is the most populous colour
 * inside that target's lightness and saturation band (null when no colour falls inside it).
 */
package androidx.palette.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public final class Palette {
    private final Map<Integer, Integer> counts;

    private Palette(Map<Integer, Integer> counts) {
        this.counts = counts;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    public Swatch getDominantSwatch() { return pick(0f, 1f, 0f, 1f); }

    public Swatch getVibrantSwatch() { return pick(0.3f, 0.7f, 0.35f, 1f); }

    public Swatch getDarkVibrantSwatch() { return pick(0f, 0.45f, 0.35f, 1f); }

    public Swatch getDarkMutedSwatch() { return pick(0f, 0.45f, 0f, 0.4f); }

    private Swatch pick(float minLight, float maxLight, float minSat, float maxSat) {
        int best = 0;
        int bestCount = 0;
        float[] hsl = new float[3];
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            toHsl(entry.getKey(), hsl);
            if (hsl[2] < minLight || hsl[2] > maxLight || hsl[1] < minSat || hsl[1] > maxSat) continue;
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return bestCount == 0 ? null : new Swatch(best);
    }

    private static void toHsl(int rgb, float[] out) {
        float r = Color.red(rgb) / 255f, g = Color.green(rgb) / 255f, b = Color.blue(rgb) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float light = (max + min) / 2f;
        float delta = max - min;
        out[0] = 0f;
        out[1] = delta == 0f ? 0f : delta / (1f - Math.abs(2f * light - 1f));
        out[2] = light;
    }

    public static final class Builder {
        private final Bitmap bitmap;

        Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Palette generate() {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<Integer, Integer> counts = new HashMap<>();
            for (int pixel : pixels) {
                if (Color.alpha(pixel) < 128) continue;
                // Each channel keeps its top 5 bits; the middle of the bucket stands for it.
                int quantised = Color.rgb(Color.red(pixel) & 0xF8 | 4,
                        Color.green(pixel) & 0xF8 | 4, Color.blue(pixel) & 0xF8 | 4);
                counts.merge(quantised, 1, Integer::sum);
            }
            return new Palette(counts);
        }
    }

    public static final class Swatch {
        private final int rgb;

        Swatch(int rgb) {
            this.rgb = rgb;
        }

        public int getRgb() { return rgb; }
    }
}
