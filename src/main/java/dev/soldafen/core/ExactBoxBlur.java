/*
 * Blurs a packed ARGB pixel array in place with a box filter whose edges are clamped. Each pass
 * runs a horizontal sweep from the pixels into a scratch buffer, then a vertical sweep back into
 * the pixels. Repeating passes makes the result approach a smoother, Gaussian-like blur. The
 * pixels array must hold at least width * height entries, stored row by row.
 */
package dev.soldafen.core;

final class ExactBoxBlur {
    private ExactBoxBlur() {
    }

    static void blur(int[] pixels, int width, int height, int sourceRadius, int passes) {
        // Empty images, negative radii and zero passes leave the pixels untouched, so the sweeps
        // never see length 0.
        if (width <= 0 || height <= 0 || sourceRadius < 0 || passes <= 0) {
            return;
        }
        int[] temporary = new int[pixels.length];
        for (int pass = 0; pass < passes; pass++) {
            // Each pass ends with its result back in pixels, so the caller's array holds the final
            // image after any number of passes.
            pass(pixels, temporary, width, height, sourceRadius);
        }
    }

    static void pass(int[] source, int[] target, int width, int height, int sourceRadius) {
        sweep(source, target, width, height, sourceRadius, true);
        sweep(target, source, width, height, sourceRadius, false);
    }

    private static void sweep(
            int[] source,
            int[] target,
            int width,
            int height,
            int sourceRadius,
            boolean horizontal) {
        int length = horizontal ? width : height;
        int lines = horizontal ? height : width;
        int stride = horizontal ? 1 : width;
        int divisor = sourceRadius * 2 + 1;
        // Each row or column keeps running channel sums over a window of 2r+1 samples. Positions
        // past the edges repeat the edge pixel.
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * width : line;
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            // With r=1 and channel values 10,20,30, offsets -1,0,1 clamp to indices 0,0,1, giving
            // a starting sum of 40. The first output is 40/3 = 13, truncated.
            for (int offset = -sourceRadius; offset <= sourceRadius; offset++) {
                int index = Math.max(0, Math.min(length - 1, offset)) * stride + base;
                int color = source[index];
                a += color >>> 24;
                r += (color >>> 16) & 0xff;
                g += (color >>> 8) & 0xff;
                b += color & 0xff;
            }
            for (int coordinate = 0; coordinate < length; coordinate++) {
                int destination = coordinate * stride + base;
                target[destination] =
                        ((a / divisor) << 24)
                                | ((r / divisor) << 16)
                                | ((g / divisor) << 8)
                                | (b / divisor);
                // Sliding the window one step drops its leftmost sample and adds the next one. In
                // the example, 30 replaces 10, so the sum becomes 60 and the next output is 20.
                int removedIndex = Math.max(0, coordinate - sourceRadius) * stride + base;
                int addedIndex = Math.min(length - 1, coordinate + sourceRadius + 1) * stride + base;
                int removed = source[removedIndex];
                int added = source[addedIndex];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >>> 16) & 0xff) - ((removed >>> 16) & 0xff);
                g += ((added >>> 8) & 0xff) - ((removed >>> 8) & 0xff);
                b += (added & 0xff) - (removed & 0xff);
            }
        }
    }
}
