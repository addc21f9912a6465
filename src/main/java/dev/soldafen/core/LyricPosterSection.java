package dev.soldafen.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * The current-track page's poster controls: the track's artwork (the stand-in for the player's
 * album art), which colours the page's accent through TrackColorResolver, and "Lyric poster",
 * which opens LyricPosterDialog on the displayed lyrics.
 */
final class LyricPosterSection {
    /** The artwork's longest side is decoded down to about this many pixels, as the poster uses it. */
    private static final int ARTWORK_SIDE = 1080;
    private final CurrentTrackPage page;
    private final LinearLayout row;
    private final ImageView thumbnail;
    private Button poster;
    private Bitmap artwork;

    private LyricPosterSection(CurrentTrackPage page) {
        this.page = page;
        SettingsKit kit = page.kit;
        row = kit.horizontal();
        row.setPadding(0, kit.dp(8), 0, 0);
        thumbnail = new ImageView(page.activity);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setVisibility(View.GONE);
        LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(kit.dp(48), kit.dp(48));
        thumbLp.rightMargin = kit.dp(8);
        row.addView(thumbnail, thumbLp);
        Button choose = kit.button(page.activity.t("poster.artwork"), SettingsKit.BUTTON_NORMAL, null);
        choose.setOnClickListener(v -> page.activity.startForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                data -> setArtwork(data.getData())));
        LinearLayout.LayoutParams chooseLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        chooseLp.rightMargin = kit.dp(8);
        row.addView(choose, chooseLp);
        addPosterButton(kit);
    }

    static View build(CurrentTrackPage page) {
        return new LyricPosterSection(page).row;
    }

    /** Replaces the poster button with one drawn by kit, so its fill is kit's accent. */
    private void addPosterButton(SettingsKit kit) {
        if (poster != null) row.removeView(poster);
        poster = kit.button(page.activity.t("poster.open"), SettingsKit.BUTTON_PRIMARY, null);
        poster.setOnClickListener(v -> {
            // Saving before API 29 writes to shared storage, which needs the storage permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && page.activity.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                page.activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            LyricPosterDialog.show(page.activity, page.kit, page.activity.uiLanguage, page.track(), artwork,
                    page.lyrics, 0);
        });
        row.addView(poster, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Reads the picked image as the track's artwork, at most about ARTWORK_SIDE pixels a side, and
     * resolves the track's colour from it.
     */
    private void setArtwork(Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= ARTWORK_SIDE) {
                options.inSampleSize *= 2;
            }
            bitmap = decode(uri, options);
        } catch (IOException | SecurityException ignored) {
            // Reported below as an unreadable image.
        }
        if (bitmap == null) {
            page.status(page.activity.t("poster.artwork_failed"));
            return;
        }
        artwork = bitmap;
        thumbnail.setImageBitmap(bitmap);
        thumbnail.setVisibility(View.VISIBLE);
        // The first report (cached or fallback colour) comes at once, the artwork's own later.
        TrackColorResolver.resolve(page.track().stableKey(), bitmap, (tag, color, fromArtwork) -> {
            // A colour for a track no longer on the page is dropped.
            if (tag.equals(page.track().stableKey())) addPosterButton(new SettingsKit(page.activity, page.kit.p.withAccent(color)));
        });
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = page.activity.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        }
    }
}
