/*
 * Draws one of four small toolbar glyphs, picked by the type constant given at construction, from
 * vector paths in a 24x24 unit space scaled to the drawable's bounds. One Paint is reused for
 * every draw, so each branch sets its own style, and alpha or colour-filter changes persist across
 * draws.
 */
package dev.soldafen.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class LyricsToolbarIcon extends Drawable {
    static final int CHEVRON_DOWN = 0;
    static final int MORE = 1;
    static final int BULB = 2;
    static final int TUNE = 3;

    private final int type;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chevron = new Path();
    private final Path shape = new Path();

    LyricsToolbarIcon(int type) {
        this.type = type;
        // Near-opaque white, whose alpha byte setAlpha later replaces.
        paint.setColor(0xEDFFFFFF);
        // Width is in viewport units, so it scales too: 48px bounds give a 4.4px stroke.
        paint.setStrokeWidth(2.2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The chevron is built once here, while shape is rebuilt on each BULB or TUNE draw.
        chevron.moveTo(5f, 9f);
        chevron.lineTo(12f, 16f);
        chevron.lineTo(19f, 9f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Restoring to this count keeps the translate and scale from leaking into the caller's
        // canvas.
        int save = canvas.save();
        // Paths are drawn in a 24x24 viewport scaled to the bounds.
        canvas.translate(bounds.left, bounds.top);
        // X and y scale separately, so 48x24 bounds give factors 2 and 1 and stretch the glyph.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        // Three filled dots at y 5.5, 12 and 18.5, radius 2.
        if (type == MORE) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(12f, 5.5f, 2f, paint);
            canvas.drawCircle(12f, 12f, 2f, paint);
            canvas.drawCircle(12f, 18.5f, 2f, paint);
        } else if (type == BULB) {
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            shape.reset();
            // EVEN_ODD makes the third contour, lying inside the second, a hole, leaving an
            // outlined bulb.
            shape.setFillType(Path.FillType.EVEN_ODD);
            // First contour: the base cap spanning x 9 to 15 and y 20 to 22, with rounded bottom
            // corners.
            shape.moveTo(9f, 21f);
            shape.cubicTo(9f, 21.55f, 9.45f, 22f, 10f, 22f);
            shape.lineTo(14f, 22f);
            shape.cubicTo(14.55f, 22f, 15f, 21.55f, 15f, 21f);
            shape.lineTo(15f, 20f);
            shape.lineTo(9f, 20f);
            shape.close();
            // Second contour: the outer bulb with its neck down to y 18.
            shape.moveTo(12f, 2f);
            shape.cubicTo(8.14f, 2f, 5f, 5.14f, 5f, 9f);
            shape.cubicTo(5f, 11.38f, 6.19f, 13.47f, 8f, 14.74f);
            shape.lineTo(8f, 17f);
            shape.cubicTo(8f, 17.55f, 8.45f, 18f, 9f, 18f);
            shape.lineTo(15f, 18f);
            shape.cubicTo(15.55f, 18f, 16f, 17.55f, 16f, 17f);
            shape.lineTo(16f, 14.74f);
            shape.cubicTo(17.81f, 13.47f, 19f, 11.38f, 19f, 9f);
            shape.cubicTo(19f, 5.14f, 15.86f, 2f, 12f, 2f);
            shape.close();
            // Third contour: the inner cut-out.
            shape.moveTo(14.85f, 13.1f);
            shape.lineTo(14f, 13.7f);
            shape.lineTo(14f, 16f);
            shape.lineTo(10f, 16f);
            shape.lineTo(10f, 13.7f);
            shape.lineTo(9.15f, 13.1f);
            shape.cubicTo(7.8f, 12.16f, 7f, 10.63f, 7f, 9f);
            shape.cubicTo(7f, 6.24f, 9.24f, 4f, 12f, 4f);
            shape.cubicTo(14.76f, 4f, 17f, 6.24f, 17f, 9f);
            shape.cubicTo(17f, 10.63f, 16.2f, 12.16f, 14.85f, 13.1f);
            shape.close();
            canvas.drawPath(shape, paint);
        } else if (type == TUNE) {
            // Lines are stroked first, then filled knobs at differing x positions are drawn over
            // them.
            paint.setStyle(Paint.Style.STROKE);
            shape.reset();
            shape.moveTo(4f, 7f);
            shape.lineTo(20f, 7f);
            shape.moveTo(4f, 12f);
            shape.lineTo(20f, 12f);
            shape.moveTo(4f, 17f);
            shape.lineTo(20f, 17f);
            canvas.drawPath(shape, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(9f, 7f, 2.1f, paint);
            canvas.drawCircle(16f, 12f, 2.1f, paint);
            canvas.drawCircle(11f, 17f, 2.1f, paint);
        } else {
            // Reached by CHEVRON_DOWN and by any unknown type.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(chevron, paint);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // Invalidating makes the host redraw with the new alpha.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only glyph pixels are painted, so the rest stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Matching the 24-unit viewport gives a 1:1 scale at intrinsic size.
        return 24;
    }

    @Override
    public int getIntrinsicHeight() {
        return 24;
    }
}
