package dev.soldafen.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A few distinct colours of a track's artwork, for the poster's Fluid background and swatch row.
 */
final class ArtworkPalette {
    /** At most this many colours come back; the Fluid background uses four. */
    static final int MAX_COLORS = 4;
    /** Colours closer than this (summed channel difference) count as one. */
    private static final int MIN_DISTANCE = 24;

    private ArtworkPalette() {}

    /**
     * Samples artwork on an ArtworkColorPicker.SAMPLE_GRID square grid, keeps its opaque pixels,
     * makes each readable with ArtworkColorPicker.readable and returns the distinct results, the
     * most frequent first. Null, recycled, empty or fully transparent artwork gives only key's
     * fallback colour. Never null or empty.
     */
    static int[] from(Bitmap artwork, String key) {
        if (artwork == null || artwork.isRecycled() || artwork.getWidth() <= 0 || artwork.getHeight() <= 0) {
            return new int[]{ArtworkColorPicker.fallbackFor(key)};
        }
        int grid = ArtworkColorPicker.SAMPLE_GRID;
        int width = artwork.getWidth();
        int height = artwork.getHeight();
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (int row = 0; row < grid; row++) {
            // Sample at the centre of each grid cell, e.g. a 96px side samples x = 1, 3, 5, ...
            int y = Math.min(height - 1, (int) ((row + 0.5f) * height / grid));
            for (int column = 0; column < grid; column++) {
                int x = Math.min(width - 1, (int) ((column + 0.5f) * width / grid));
                int pixel = artwork.getPixel(x, y);
                if (Color.alpha(pixel) != 255) continue;
                int color = ArtworkColorPicker.readable(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                counts.merge(color, 1, Integer::sum);
            }
        }
        List<Map.Entry<Integer, Integer>> ranked = new ArrayList<>(counts.entrySet());
        // A stable sort, so equally frequent colours keep their sampling order.
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        List<Integer> kept = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : ranked) {
            if (kept.size() == MAX_COLORS) break;
            boolean distinct = true;
            for (int color : kept) {
                if (distance(color, entry.getKey()) < MIN_DISTANCE) distinct = false;
            }
            if (distinct) kept.add(entry.getKey());
        }
        if (kept.isEmpty()) return new int[]{ArtworkColorPicker.fallbackFor(key)};
        int[] colors = new int[kept.size()];
        for (int i = 0; i < colors.length; i++) colors[i] = kept.get(i);
        return colors;
    }

    private static int distance(int first, int second) {
        return Math.abs(Color.red(first) - Color.red(second))
                + Math.abs(Color.green(first) - Color.green(second))
                + Math.abs(Color.blue(first) - Color.blue(second));
    }
}
