/*
 * Renders a lyric excerpt into a poster bitmap and can store a finished bitmap as a PNG in the
 * shared image collection. render sizes the canvas from the chosen ratio and paints one of four
 * backgrounds. It then draws the track header, whose bottom edge sets where the lyrics start. Next
 * it shrinks a size multiplier until measureLyricsBlock reports a block that fits above the
 * footer, and draws the lines with the same spacing formulas the measurement used. Every length is
 * written for a 1080-pixel-wide canvas and multiplied by the scale s = width / 1080, and
 * saveToGallery works on any bitmap independently of render.
 */
package dev.soldafen.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static-only helper: the private constructor blocks instances, and the int constants serve as
 * enum values for Options.
 */
final class LyricPosterRenderer {

    /**
     * Background styles. drawBackground handles any value other than PAPER, FLUID or VINYL with
     * the SOLID gradient, and only PAPER switches the text to dark colors.
     */
    static final int STYLE_SOLID = 0;
    static final int STYLE_FLUID = 1;
    static final int STYLE_VINYL = 2;
    static final int STYLE_PAPER = 3;

    /**
     * Aspect ratios. dimensionsFor gives any unknown value the 3:4 height.
     */
    static final int RATIO_3_4 = 0;
    static final int RATIO_1_1 = 1;
    static final int RATIO_9_16 = 2;

    /**
     * Size modes map to multipliers of 0.84, 1.0 and 1.18, and any unknown value gets 1.0.
     */
    static final int SIZE_COMPACT = 0;
    static final int SIZE_STANDARD = 1;
    static final int SIZE_LARGE = 2;

    /**
     * Only ALIGN_CENTER changes the layout; every other value is laid out left-aligned.
     */
    static final int ALIGN_LEFT = 0;
    static final int ALIGN_CENTER = 1;

    private static final int SPOTIFY_GREEN = 0xFF1DB954;

    /**
     * Mutable settings holder read by render and its helpers; render builds a default instance
     * when null is passed.
     */
    static final class Options {
        int style = STYLE_SOLID;
        int ratio = RATIO_3_4;
        int alignment = ALIGN_LEFT;
        int sizeMode = SIZE_STANDARD;
        /**
         * render replaces a value of 0 with a fixed dark fallback, so fully transparent black
         * never reaches the background or footer.
         */
        int accentColor = 0xFF1C2D3D;
        /**
         * Read only by the FLUID background, which takes up to the first four entries and derives
         * any missing ones from the accent; null is allowed.
         */
        int[] paletteColors;
        boolean showArtwork = true;
        boolean showTranslation = true;
        boolean showPronunciation = false;
        boolean showSpotifyBadge = true;
        boolean showQuotes = true;
    }

    private LyricPosterRenderer() {}

    /**
     * The width is clamped to at least 360 and the height follows the ratio, rounded to the
     * nearest pixel. For example, RATIO_9_16 at 1080 gives 1080 x 1920, and 3:4 with a requested
     * 200 gives 360 x 480.
     */
    static int[] dimensionsFor(int ratio, int requestedWidth) {
        final int width = Math.max(360, requestedWidth);
        final int height;
        if (ratio == RATIO_1_1) {
            height = width;
        } else if (ratio == RATIO_9_16) {
            height = Math.round(width * 16f / 9f);
        } else {
            height = Math.round(width * 4f / 3f);
        }
        return new int[]{width, height};
    }

    /**
     * The drawing order matters: background first, then the header, whose returned bottom fixes
     * the lyric area, then the lyrics, and the footer last. track, artwork and lyricsLines may
     * each be null. A missing title becomes "Untitled", and a missing artist or album becomes an
     * empty string. The result is a new ARGB_8888 bitmap owned by the caller.
     */
    static Bitmap render(Context ctx, TrackSnapshot track, Bitmap artwork,
                         List<LyricsLine> lyricsLines, Options opts, int requestedWidth) {
        if (opts == null) opts = new Options();
        final int[] dims = dimensionsFor(opts.ratio, requestedWidth);
        final int w = dims[0];
        final int h = dims[1];
        // At a width of 720, s is about 0.667, so the 88-unit padding below becomes about 58.7
        // pixels.
        final float s = w / 1080f;

        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        final boolean lightTheme = opts.style == STYLE_PAPER;
        final boolean centered = opts.alignment == ALIGN_CENTER;
        final int accent = opts.accentColor == 0 ? 0xFF1D2C3A : opts.accentColor;
        drawBackground(canvas, w, h, s, opts.style, accent, opts.paletteColors);

        final int textColor = lightTheme ? 0xFF17191E : 0xFFFFFFFF;
        // The secondary and pronunciation colors carry partial alpha, so they blend into whichever
        // background was painted.
        final int secondaryColor = lightTheme ? 0xB820242B : 0xD8FFFFFF;
        final int pronunciationColor = lightTheme ? 0x8C2B3038 : 0x9EFFFFFF;

        float padding = 88f * s;
        // Square posters get a tighter header-to-lyrics gap, and 9:16 posters start the header
        // lower.
        float gap = (opts.ratio == RATIO_1_1 ? 36f : 56f) * s;
        float y = (opts.ratio == RATIO_9_16 ? 148f : 92f) * s;
        float contentWidth = w - padding * 2f;

        final String title = track == null || TextUtils.isEmpty(track.title) ? "Untitled" : track.title.trim();
        final String artist = track == null || TextUtils.isEmpty(track.artist) ? "" : track.artist.trim();
        final String album = track == null || TextUtils.isEmpty(track.album) ? "" : track.album.trim();
        y = drawTrackHeader(canvas, ctx, artwork, title, artist, padding, y, contentWidth, s, opts,
                lightTheme, centered, accent, textColor, secondaryColor);

        // Height kept clear at the bottom so the lyrics stay above the footer rule at h - 118 * s.
        // Without the badge, only a smaller margin is reserved.
        final float footerReserve = (opts.showSpotifyBadge ? 142f : 72f) * s;
        final float lyricTop = y + gap;
        // The floor of 160 * s keeps the area positive when the header is tall, even if that means
        // overlapping the footer reserve.
        final float availableHeight = Math.max(160f * s, h - lyricTop - footerReserve);

        // Counts only lines with non-blank text and sums their trimmed lengths, so short excerpts
        // start larger. For example, one line of 18 characters starts at 88, and two lines
        // totalling 40 characters start at 72.
        int visibleLines = 0;
        int totalChars = 0;
        if (lyricsLines != null) {
            for (LyricsLine line : lyricsLines) {
                if (line == null || line.text == null || line.text.trim().isEmpty()) continue;
                visibleLines++;
                totalChars += line.text.trim().length();
            }
        }
        float baseTextSize;
        if (visibleLines <= 1) {
            baseTextSize = totalChars <= 10 ? 104f : totalChars <= 24 ? 88f : 74f;
        } else if (visibleLines == 2) {
            baseTextSize = totalChars <= 30 ? 84f : 72f;
        } else if (visibleLines == 3) {
            baseTextSize = 70f;
        } else if (visibleLines == 4) {
            baseTextSize = 62f;
        } else {
            baseTextSize = 54f;
        }
        // Example: SIZE_STANDARD on a 1:1 poster gives 1.0 * 0.92 = 0.92, so a base size of 84
        // starts at about 77.3 units.
        float sizeMultiplier = opts.sizeMode == SIZE_COMPACT ? 0.84f
                : opts.sizeMode == SIZE_LARGE ? 1.18f : 1.0f;
        if (opts.ratio == RATIO_1_1) sizeMultiplier *= 0.92f;
        else if (opts.ratio == RATIO_9_16) sizeMultiplier *= 1.06f;

        final Typeface bold = AppFonts.bold(ctx);
        final Typeface semiBold = AppFonts.semiBold(ctx);
        final TextPaint lyricPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        lyricPaint.setTypeface(bold);
        lyricPaint.setColor(textColor);
        final TextPaint pronPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        pronPaint.setTypeface(semiBold);
        pronPaint.setColor(pronunciationColor);
        final TextPaint transPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        transPaint.setTypeface(semiBold);
        transPaint.setColor(secondaryColor);

        // Each StaticLayout is contentWidth wide and translated to the padding, so centering
        // happens within the content width, not the whole poster.
        final Layout.Alignment layoutAlign = centered ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
        // The quote band is added to the measured block so the fit check accounts for it.
        final float quoteReserve = opts.showQuotes ? 62f * s : 0f;
        float measuredBlock = 0f;
        // Shrink the text step by step until the lyrics block fits the available height.
        for (int attempt = 0; attempt < 9; attempt++) {
            // Each attempt resizes all three paints from the current multiplier, with floors of 24
            // and 30 units on the pronunciation and translation sizes. It also passes s *
            // sizeMultiplier so gaps and line spacing shrink with the text. The loop ends when the
            // block fits, when the multiplier is at or below 0.45, or after nine tries. Starting
            // from 1.0, the factor 0.88 reaches about 0.409 on the eighth measurement, which then
            // stops the loop. If the block still doesn't fit, the offset below clamps to 0 and the
            // block starts at lyricTop.
            final float scaledLyrics = baseTextSize * sizeMultiplier;
            lyricPaint.setTextSize(scaledLyrics * s);
            pronPaint.setTextSize(Math.max(24f, scaledLyrics * 0.44f) * s);
            transPaint.setTextSize(Math.max(30f, scaledLyrics * 0.56f) * s);
            measuredBlock = quoteReserve + measureLyricsBlock(lyricsLines, opts, lyricPaint, pronPaint,
                    transPaint, Math.round(contentWidth), s * sizeMultiplier, layoutAlign);
            if (measuredBlock <= availableHeight || sizeMultiplier <= 0.45f) break;
            sizeMultiplier *= 0.88f;
        }
        // Place the block slightly above the vertical center of the remaining space.
        y = lyricTop + Math.max(0f, (availableHeight - measuredBlock) * 0.44f);

        // The glyph sits inside the quoteReserve band with its baseline 78 * s below the block
        // top. When centered, its measured width centers it on the poster; otherwise it hangs 8 *
        // s left of the padding.
        if (opts.showQuotes) {
            final TextPaint quote = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            quote.setTypeface(Typeface.SERIF);
            quote.setFakeBoldText(true);
            quote.setTextSize(124f * s);
            quote.setColor(lightTheme ? 0x2417191E : 0x36FFFFFF);
            canvas.drawText("“", centered ? (w - quote.measureText("“")) * 0.5f : padding - 8f * s,
                    y + 78f * s, quote);
            y += quoteReserve;
        }

        // This pass must mirror measureLyricsBlock: the same blank-line skipping, trims, paints,
        // spacing and gaps, all scaled by s * sizeMultiplier. Changing one without the other makes
        // the fit check and the vertical centering disagree with what is drawn.
        if (lyricsLines != null) {
            for (int i = 0; i < lyricsLines.size(); i++) {
                LyricsLine line = lyricsLines.get(i);
                if (line == null || line.text == null || line.text.trim().isEmpty()) continue;
                if (opts.showPronunciation && line.pronunciationText != null
                        && !line.pronunciationText.trim().isEmpty()) {
                    String pronText = line.pronunciationText.trim();
                    StaticLayout pron = StaticLayout.Builder.obtain(pronText, 0, pronText.length(), pronPaint,
                            Math.round(contentWidth))
                            .setAlignment(layoutAlign).setLineSpacing(4f * s * sizeMultiplier, 1f).build();
                    canvas.save();
                    canvas.translate(padding, y);
                    pron.draw(canvas);
                    canvas.restore();
                    y += pron.getHeight() + 8f * s * sizeMultiplier;
                }
                String lineText = line.text.trim();
                StaticLayout layout = StaticLayout.Builder.obtain(lineText, 0, lineText.length(),
                        lyricPaint, Math.round(contentWidth))
                        .setAlignment(layoutAlign)
                        .setLineSpacing(12f * s * sizeMultiplier, 1.04f)
                        .build();
                canvas.save();
                canvas.translate(padding, y);
                layout.draw(canvas);
                canvas.restore();
                y += layout.getHeight();
                if (opts.showTranslation && line.translationText != null
                        && !line.translationText.trim().isEmpty()) {
                    y += 14f * s * sizeMultiplier;
                    String translated = line.translationText.trim();
                    StaticLayout translation = StaticLayout.Builder.obtain(translated, 0, translated.length(),
                            transPaint, Math.round(contentWidth))
                            .setAlignment(layoutAlign)
                            .setLineSpacing(6f * s * sizeMultiplier, 1.04f)
                            .build();
                    canvas.save();
                    canvas.translate(padding, y);
                    translation.draw(canvas);
                    canvas.restore();
                    y += translation.getHeight();
                }
                // This gap follows every line, including the last. measureLyricsBlock counts it
                // only between lines, so the trailing gap lies outside the measured block.
                y += 38f * s * sizeMultiplier;
            }
        }

        // The footer is positioned from the bottom edge h, independent of where the lyrics ended.
        if (opts.showSpotifyBadge) {
            drawSpotifyFooter(canvas, ctx, w, h, padding, s, lightTheme, accent, textColor,
                    pronunciationColor, album, title);
        }
        return bitmap;
    }

    /**
     * Draws one of three header arrangements and returns the y just below it. With artwork and
     * centered alignment, and any style but vinyl, the art is stacked above centered text.
     * Otherwise, with artwork, the art sits at x with the text beside it, centered vertically
     * against the art. Without artwork, the text alone starts at x, centered or left-aligned as
     * requested. The title is capped at two lines and the artist at one, both ellipsized at the
     * end.
     */
    private static float drawTrackHeader(Canvas canvas, Context ctx, Bitmap artwork,
                                         String title, String artist, float x, float y,
                                         float maxWidth, float s, Options opts,
                                         boolean lightTheme, boolean centered,
                                         int accent, int textColor, int secondaryColor) {
        final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTypeface(AppFonts.bold(ctx));
        titlePaint.setTextSize(42f * s);
        titlePaint.setColor(textColor);
        final TextPaint artistPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        artistPaint.setTypeface(AppFonts.semiBold(ctx));
        artistPaint.setTextSize(30f * s);
        artistPaint.setColor(secondaryColor);
        // A recycled bitmap can't be drawn, so it is treated the same as no artwork.
        final boolean hasArtwork = opts.showArtwork && artwork != null && !artwork.isRecycled();
        final float artSize = (opts.style == STYLE_VINYL ? 164f : 144f) * s;
        float textX = x;
        float textY = y;
        float textWidth = maxWidth;
        if (hasArtwork) {
            // Vinyl always takes the side layout, even when centered, because its disc extends to
            // the right of the art.
            if (centered && opts.style != STYLE_VINYL) {
                // Centered layout: artwork on top, title and artist stacked below it.
                drawArtworkCard(canvas, artwork, x + (maxWidth - artSize) * 0.5f, y, artSize, s,
                        lightTheme);
                // The text starts 24 * s below the art, and each piece's measured height pushes
                // the next piece down.
                textY = y + artSize + 24f * s;
                final StaticLayout titleLayout = StaticLayout.Builder
                        .obtain(title, 0, title.length(), titlePaint, Math.round(maxWidth))
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setMaxLines(2)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .build();
                canvas.save();
                canvas.translate(x, textY);
                titleLayout.draw(canvas);
                canvas.restore();
                float headerBottom = textY + titleLayout.getHeight();
                if (!artist.isEmpty()) {
                    final float pieceGap = 8f * s;
                    final float artistY = headerBottom + pieceGap;
                    final StaticLayout artistLayout = StaticLayout.Builder
                            .obtain(artist, 0, artist.length(), artistPaint, Math.round(maxWidth))
                            .setAlignment(Layout.Alignment.ALIGN_CENTER)
                            .setMaxLines(1)
                            .setEllipsize(TextUtils.TruncateAt.END)
                            .build();
                    canvas.save();
                    canvas.translate(x, artistY);
                    artistLayout.draw(canvas);
                    canvas.restore();
                    headerBottom = artistY + artistLayout.getHeight();
                }
                return headerBottom;
            }
            // The disc is drawn before the card, so the card covers the left part of the disc.
            if (opts.style == STYLE_VINYL) {
                drawVinylDisc(canvas, x + artSize * 0.94f, y + artSize * 0.5f, artSize * 0.47f,
                        accent, s);
            }
            drawArtworkCard(canvas, artwork, x, y, artSize, s, lightTheme);
            // With vinyl the disc reaches x + 1.41 * artSize (center 0.94, radius 0.47). Starting
            // the text at x + 1.52 * artSize + 30 * s leaves a gap of 0.11 * artSize + 30 * s.
            textX = x + artSize + (opts.style == STYLE_VINYL ? artSize * 0.52f : 0f) + 30f * s;
            // The floor of 120 * s keeps the layout width positive even when the art pushes textX
            // close to the right edge.
            textWidth = Math.max(120f * s, x + maxWidth - textX);
        }
        // Centered text alignment applies only without artwork; text beside the art is always
        // left-aligned.
        final Layout.Alignment align = hasArtwork || !centered ? Layout.Alignment.ALIGN_NORMAL
                : Layout.Alignment.ALIGN_CENTER;
        final StaticLayout titleLayout = StaticLayout.Builder
                .obtain(title, 0, title.length(), titlePaint, Math.round(textWidth))
                .setAlignment(align).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
        final StaticLayout artistLayout = artist.isEmpty() ? null : StaticLayout
                .Builder.obtain(artist, 0, artist.length(), artistPaint, Math.round(textWidth))
                .setAlignment(align).setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).build();
        // The 8 * s title-to-artist gap is counted only when an artist line exists, matching the
        // offset used when drawing it.
        final float textHeight = titleLayout.getHeight()
                + (artistLayout == null ? 0f : 8f * s + artistLayout.getHeight());
        // Example: with 144-unit art and a 100-unit text block, the title starts 22 units below y.
        // A block taller than the art is not moved up and starts at y.
        final float titleY = hasArtwork ? y + Math.max(0f, (artSize - textHeight) * 0.5f) : y;
        canvas.save();
        canvas.translate(textX, titleY);
        titleLayout.draw(canvas);
        canvas.restore();
        if (artistLayout != null) {
            canvas.save();
            canvas.translate(textX, titleY + titleLayout.getHeight() + 8f * s);
            artistLayout.draw(canvas);
            canvas.restore();
        }
        // The header bottom is the lower edge of whichever is taller, the art or the text block.
        return y + Math.max(hasArtwork ? artSize : 0f, textHeight);
    }

    /**
     * Drawn in layers. A shadow shifted 10 to 14 * s downward peeks out below the card. The art is
     * then clipped to the rounded square and scaled to fill it, since a null source rectangle maps
     * the whole bitmap onto rect. Finally a thin stroke outlines the edge, and save and restore
     * confine the clip to the artwork.
     */
    private static void drawArtworkCard(Canvas canvas, Bitmap artwork, float x, float y,
                                        float size, float s, boolean lightTheme) {
        final RectF rect = new RectF(x, y, x + size, y + size);
        final float radius = 22f * s;
        final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(lightTheme ? 0x1F000000 : 0x45000000);
        canvas.drawRoundRect(new RectF(x, y + 10f * s, x + size, y + size + 14f * s), radius, radius, shadow);
        canvas.save();
        final Path clip = new Path();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawBitmap(artwork, null, rect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
        final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(Math.max(1f, 1.6f * s));
        stroke.setColor(lightTheme ? 0x18000000 : 0x2CFFFFFF);
        canvas.drawRoundRect(rect, radius, radius, stroke);
    }

    /**
     * Lays out a divider rule across the content width at h - 118 * s, then a logo centered at h -
     * 62 * s with a bold label to its right. An optional right-aligned album name follows, and
     * every text element is vertically centered on the logo's center line.
     */
    private static void drawSpotifyFooter(Canvas canvas, Context ctx, int w, int h, float padding,
                                          float s, boolean lightTheme, int accent, int textColor,
                                          int albumColor, String album, String title) {
        final Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
        rule.setColor(lightTheme ? 0x16000000 : 0x22FFFFFF);
        final float ruleY = h - 118f * s;
        canvas.drawRect(padding, ruleY, w - padding, ruleY + Math.max(1f, 1.5f * s), rule);

        final float iconSize = 44f * s;
        final float iconCx = padding + iconSize * 0.5f;
        final float iconCy = h - 62f * s;
        // On the light theme the circle is green and the bands use the paper background color, so
        // they read as cut out. On dark themes the circle is near-white and the bands use the
        // accent darkened to 72%.
        drawSpotifyLogo(canvas, iconCx, iconCy, iconSize * 0.5f,
                lightTheme ? SPOTIFY_GREEN : 0xE8FFFFFF,
                lightTheme ? 0xFFF5F1E9 : darken(accent, 0.72f));
        final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTypeface(AppFonts.bold(ctx));
        labelPaint.setTextSize(32f * s);
        labelPaint.setColor(lightTheme ? textColor : 0xEBFFFFFF);
        final Paint.FontMetrics labelMetrics = labelPaint.getFontMetrics();
        // A baseline offset of -(ascent + descent) / 2 puts the glyphs' visual middle on iconCy.
        // Because ascent is negative, an ascent of -30 with a descent of 8 places the baseline 11
        // pixels below the center.
        canvas.drawText("Spotify", iconCx + iconSize * 0.5f + 14f * s,
                iconCy - (labelMetrics.ascent + labelMetrics.descent) * 0.5f, labelPaint);

        // The album is skipped when empty or equal to the title ignoring case. Otherwise it is
        // ellipsized to at most 52% of the content width, so it doesn't collide with the label on
        // the left.
        if (!TextUtils.isEmpty(album) && !album.equalsIgnoreCase(title)) {
            final TextPaint albumPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            albumPaint.setTypeface(AppFonts.regular(ctx));
            albumPaint.setTextSize(24f * s);
            albumPaint.setColor(albumColor);
            final CharSequence ellipsized = TextUtils.ellipsize(album, albumPaint,
                    (w - padding * 2f) * 0.52f, TextUtils.TruncateAt.END);
            final float albumWidth = albumPaint.measureText(ellipsized, 0, ellipsized.length());
            // Right-aligned album text, vertically centered on the logo.
            final Paint.FontMetrics albumMetrics = albumPaint.getFontMetrics();
            canvas.drawText(ellipsized, 0, ellipsized.length(), w - padding - albumWidth,
                    iconCy - (albumMetrics.ascent + albumMetrics.descent) * 0.5f, albumPaint);
        }
    }

    /**
     * All endpoints, control points and stroke widths are fractions of radius, so the mark scales
     * with whatever radius the footer passes in. Round caps soften the band ends, and the restore
     * undoes the rotation for later drawing.
     */
    private static void drawSpotifyLogo(Canvas canvas, float cx, float cy, float radius,
                                        int circleColor, int bandColor) {
        final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(circleColor);
        canvas.drawCircle(cx, cy, radius, circle);
        final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
        band.setStyle(Paint.Style.STROKE);
        band.setStrokeCap(Paint.Cap.ROUND);
        band.setColor(bandColor);
        canvas.save();
        // Three slightly rotated arcs of decreasing width inside the circle.
        canvas.rotate(8f, cx, cy);
        band.setStrokeWidth(radius * 0.17f);
        final Path outer = new Path();
        outer.moveTo(cx - radius * 0.52f, cy - radius * 0.24f);
        outer.quadTo(cx, cy - radius * 0.44f, cx + radius * 0.54f, cy - radius * 0.20f);
        canvas.drawPath(outer, band);
        band.setStrokeWidth(radius * 0.145f);
        final Path middle = new Path();
        middle.moveTo(cx - radius * 0.44f, cy + radius * 0.04f);
        middle.quadTo(cx, cy - radius * 0.12f, cx + radius * 0.45f, cy + radius * 0.07f);
        canvas.drawPath(middle, band);
        band.setStrokeWidth(radius * 0.125f);
        final Path inner = new Path();
        inner.moveTo(cx - radius * 0.36f, cy + radius * 0.31f);
        inner.quadTo(cx, cy + radius * 0.18f, cx + radius * 0.36f, cy + radius * 0.34f);
        canvas.drawPath(inner, band);
        canvas.restore();
    }

    /**
     * Returns the height the drawing pass in render will use for these lines, excluding the
     * trailing gap. The parameter s here is already the poster scale times the size multiplier.
     * The result is 0 for a null or empty list, and also when every line is blank.
     */
    private static float measureLyricsBlock(List<LyricsLine> lines, Options opts,
                                            TextPaint lyricPaint, TextPaint pronPaint,
                                            TextPaint transPaint, int width, float s,
                                            Layout.Alignment alignment) {
        if (lines == null || lines.isEmpty()) return 0f;
        float total = 0f;
        int drawn = 0;
        for (int i = 0; i < lines.size(); i++) {
            LyricsLine line = lines.get(i);
            if (line == null || line.text == null || line.text.trim().isEmpty()) continue;
            // The post-increment adds the 38-unit gap before every drawn line except the first.
            if (drawn++ > 0) total += 38f * s;
            if (opts.showPronunciation && line.pronunciationText != null
                    && !line.pronunciationText.trim().isEmpty()) {
                String text = line.pronunciationText.trim();
                total += StaticLayout.Builder.obtain(text, 0, text.length(), pronPaint, width)
                        .setAlignment(alignment).setLineSpacing(4f * s, 1f).build().getHeight() + 8f * s;
            }
            String text = line.text.trim();
            total += StaticLayout.Builder.obtain(text, 0, text.length(), lyricPaint, width)
                    .setAlignment(alignment).setLineSpacing(12f * s, 1.04f).build().getHeight();
            if (opts.showTranslation && line.translationText != null
                    && !line.translationText.trim().isEmpty()) {
                String translation = line.translationText.trim();
                total += 14f * s + StaticLayout.Builder.obtain(translation, 0, translation.length(),
                        transPaint, width).setAlignment(alignment).setLineSpacing(6f * s, 1.04f)
                        .build().getHeight();
            }
        }
        return total;
    }

    /**
     * Fills the whole canvas, with each style branch returning early. Any style value not matched
     * falls through to the solid gradient at the end.
     */
    private static void drawBackground(Canvas canvas, int w, int h, float s, int style,
                                       int accent, int[] paletteColors) {
        // Paper uses a flat fill, a diagonal wash between two warm tones, and a faint rounded
        // frame inset 34 * s from each edge.
        if (style == STYLE_PAPER) {
            canvas.drawColor(0xFFF5F1E9);
            final Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
            wash.setShader(new LinearGradient(0, 0, w, h, 0xFFF8F4EC, 0xFFEDE7DC,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, wash);
            final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(Math.max(1f, 2f * s));
            frame.setColor(0x16000000);
            final float inset = 34f * s;
            final RectF rect = new RectF(inset, inset, w - inset, h - inset);
            final float radius = 28f * s;
            canvas.drawRoundRect(rect, radius, radius, frame);
            return;
        }
        // Fluid darkens c1 to 50% as the base, lays four large translucent radial blobs near the
        // corners, then adds a vertical shade that grows darker toward the bottom. Without a
        // palette, c2 is the accent at 1.28, c3 the accent at 0.72, and c4 is c2 at 0.85.
        if (style == STYLE_FLUID) {
            final int c1 = paletteColors != null && paletteColors.length > 0 ? paletteColors[0] : accent;
            final int c2 = paletteColors != null && paletteColors.length > 1 ? paletteColors[1] : shiftColor(accent, 1.28f);
            final int c3 = paletteColors != null && paletteColors.length > 2 ? paletteColors[2] : shiftColor(accent, 0.72f);
            final int c4 = paletteColors != null && paletteColors.length > 3 ? paletteColors[3] : shiftColor(c2, 0.85f);
            canvas.drawColor(darken(c1, 0.50f));
            drawBlob(canvas, 0.16f * w, 0.14f * h, 0.88f * w, withAlpha(c2, 215));
            drawBlob(canvas, 0.88f * w, 0.34f * h, 0.78f * w, withAlpha(c1, 200));
            drawBlob(canvas, 0.24f * w, 0.82f * h, 0.85f * w, withAlpha(c3, 195));
            drawBlob(canvas, 0.82f * w, 0.86f * h, 0.65f * w, withAlpha(c4, 175));
            final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
            shade.setShader(new LinearGradient(0, 0, 0, h, 0x18000000, 0x52000000,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, shade);
            return;
        }
        // Vinyl uses a vertical gradient from the accent darkened to 56% down to near-black, plus
        // one faint, brightened blob near the top left.
        if (style == STYLE_VINYL) {
            final int edge = darken(accent, 0.56f);
            final Paint vertical = new Paint(Paint.ANTI_ALIAS_FLAG);
            vertical.setShader(new LinearGradient(0, 0, 0, h, edge, 0xFF0D0F13, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, vertical);
            drawBlob(canvas, w * 0.28f, h * 0.18f, w * 0.62f, withAlpha(shiftColor(accent, 1.25f), 88));
            return;
        }
        // The solid gradient runs from the top-left to a point a quarter across the bottom, so it
        // is mostly vertical with a slight slant, and a soft white glow sits near the top.
        final int top = shiftColor(accent, 1.12f);
        final int bottom = darken(accent, 0.74f);
        final Paint gradient = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradient.setShader(new LinearGradient(0, 0, w * 0.25f, h, top, bottom, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, gradient);
        drawBlob(canvas, w * 0.18f, h * 0.12f, w * 0.72f, withAlpha(0xFFFFFFFF, 24));
    }

    /**
     * The radial shader fades from the color at the center to transparent at the radius, so the
     * blob has no hard edge. The radius floor of 1 is needed because RadialGradient rejects a
     * non-positive radius.
     */
    private static void drawBlob(Canvas canvas, float cx, float cy, float radius, int color) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new RadialGradient(cx, cy, Math.max(1f, radius), color, 0x00000000,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Layered from back to front: a dark base, a diagonal sheen with two light bands, concentric
     * grooves, an accent-colored label and a center hole.
     */
    private static void drawVinylDisc(Canvas canvas, float cx, float cy, float radius,
                                      int accent, float s) {
        final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
        base.setColor(0xFF141518);
        canvas.drawCircle(cx, cy, radius, base);
        final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
        sheen.setShader(new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
                new int[]{0x00FFFFFF, 0x1EFFFFFF, 0x00FFFFFF, 0x14FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.28f, 0.50f, 0.74f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius * 0.96f, sheen);
        final Paint groove = new Paint(Paint.ANTI_ALIAS_FLAG);
        groove.setStyle(Paint.Style.STROKE);
        groove.setStrokeWidth(Math.max(1f, s * 1.3f));
        groove.setColor(0x28FFFFFF);
        // The ring fractions start at 0.42 and step by 0.085 while they stay at or below 0.94.
        // That gives seven grooves, with 0.93 the last, because the next value, 1.015, exceeds the
        // bound.
        for (float r = 0.42f; r <= 0.94f; r += 0.085f) canvas.drawCircle(cx, cy, radius * r, groove);
        final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(shiftColor(accent, 1.15f));
        canvas.drawCircle(cx, cy, radius * 0.34f, label);
        final Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
        hole.setColor(0xFF111317);
        canvas.drawCircle(cx, cy, radius * 0.085f, hole);
    }

    /**
     * Scales each RGB channel by factor, rounds and clamps to 0..255; the input alpha is dropped,
     * so the result is opaque. For example, a channel of 200 at 0.5 becomes 100.
     */
    private static int darken(int color, float factor) {
        return Color.rgb(Math.max(0, Math.min(255, Math.round(Color.red(color) * factor))),
                Math.max(0, Math.min(255, Math.round(Color.green(color) * factor))),
                Math.max(0, Math.min(255, Math.round(Color.blue(color) * factor))));
    }

    /**
     * Uses the same per-channel scaling, so factors above 1 lighten the color. Channels clamp
     * separately: 220 at 1.28 would be 281.6 and is clamped to 255, which can shift the hue when
     * channels saturate unevenly.
     */
    private static int shiftColor(int color, float factor) {
        return Color.rgb(Math.max(0, Math.min(255, Math.round(Color.red(color) * factor))),
                Math.max(0, Math.min(255, Math.round(Color.green(color) * factor))),
                Math.max(0, Math.min(255, Math.round(Color.blue(color) * factor))));
    }

    /**
     * Replaces the alpha with the clamped value and keeps the RGB channels as they are.
     */
    private static int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * Writes the bitmap as a PNG into the shared image collection and returns its content URI. On
     * API 29 and later the image goes under a Pictures subfolder and stays marked pending until
     * the write finishes, so other apps don't see a partial file. An IOException is thrown when
     * the insert or the encoding fails.
     */
    static Uri saveToGallery(Context ctx, Bitmap bitmap, TrackSnapshot track) throws IOException {
        // Each run of characters outside ASCII letters, digits, underscore, hyphen and the listed
        // CJK range becomes a single underscore. For example, "Hello, World!" becomes
        // "Hello_World_".
        final String rawTitle = track == null || TextUtils.isEmpty(track.title)
                ? "lyrics" : track.title.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5_-]+", "_");
        // The name is capped at 36 characters, and the timestamp is formatted with Locale.ROOT, so
        // its digits stay ASCII whatever the device locale is.
        final String compactTitle = rawTitle.length() > 36 ? rawTitle.substring(0, 36) : rawTitle;
        final String displayName = "Spotify_Lyrics_" + compactTitle + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date()) + ".png";
        final ContentResolver resolver = ctx.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Soldafen");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("MediaStore insert failed");
        // A null stream or a false result from compress counts as failure. In that case the
        // inserted row is deleted, so no empty entry is left behind, and the exception is
        // rethrown.
        try {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Failed to encode PNG");
                }
            }
        } catch (IOException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        // Pending is cleared only after try-with-resources has closed the stream, so the file is
        // visible only when complete.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentValues ready = new ContentValues();
            ready.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, ready, null, null);
        }
        return uri;
    }
}
