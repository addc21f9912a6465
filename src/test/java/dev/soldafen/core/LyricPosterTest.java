/*
 * Covers the lyric poster from the UI and its helper classes. The first test checks the toast
 * shown before lyrics exist, then picks an artwork image and waits for the poster button to take
 * the colour ArtworkColorPicker derives from it. It then opens the sheet and saves a PNG through a
 * MediaStore insert that it captures in memory. The other tests check ArtworkPalette's colours,
 * the poster dimensions per ratio, and the sheet's one-to-six line selection limits.
 */
package dev.soldafen.core;

import static dev.soldafen.device.StandInDevice.tap;
import static dev.soldafen.device.StandInDevice.texts;
import static dev.soldafen.device.StandInDevice.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import dev.soldafen.device.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes Bitmap drawing, PNG encoding and decoding do real pixel work, which
 * the colour and width checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StandInDevice.SCREEN)
public class LyricPosterTest {
    @Test
    public void posterOfTheFoundLyricsColouredFromTheArtworkSavesAPng() throws Exception {
        Activity activity = StandInDevice.launch();
        View root = activity.getWindow().getDecorView();
        tap(root, "Current track");
        type(root, "Title", "Northern Lights");
        type(root, "Artist", "Aurora Vale");
        type(root, "ISRC", "USAV12400001");
        tap(root, "Lyric poster");
        // With no lyrics loaded, tapping the poster only shows a toast.
        assertEquals("No lyrics available for poster", ShadowToast.getTextOfLatestToast());
        tap(root, "Find lyrics");
        // Word sync soon turns "lrc.red synced" into "lrc.red karaoke": wait for the lines.
        StandInDevice.waitFor(root, "Chasing the colours of a frozen sun", 20_000);

        // A 64 by 64 image of a single colour is written to the cache as a PNG, so the picker can
        // be answered with a file Uri.
        Bitmap art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        art.eraseColor(0xFF2E7D32);
        File file = new File(activity.getCacheDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(root, "Artwork");
        // Tapping Artwork opens a GET_CONTENT picker for a result, and the test answers it with
        // the saved file.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The expected colour comes from the same picker the app uses, called with an empty key.
        int artColor = ArtworkColorPicker.pick(art, "");
        View poster = StandInDevice.find(root, "Lyric poster");
        // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper. The
        // button is looked up again on each pass because its background changes once the artwork
        // has been processed.
        for (int i = 0; i < 500 && fill(poster) != artColor; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            poster = StandInDevice.find(root, "Lyric poster");
        }
        assertEquals(artColor, fill(poster));

        tap(root, "Lyric poster");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> lines = texts(sheet);
        // In the sheet a selected line's text is followed by its check mark, so the entry after
        // the line's text tells whether it is selected.
        assertEquals("✓", lines.get(lines.indexOf("Under the northern lights we run") + 1));
        assertTrue(lines.contains("Hold on to the light"));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Sets the insert id counter and registers an output stream for the Uri the save is
        // expected to write to, so the PNG bytes land in the in-memory stream.
        resolver.setNextDatabaseIdForInserts(0);
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), png);
        tap(sheet, "Save Image");
        ContentValues saved = resolver.getInsertStatements().get(0).getContentValues();
        // The display name starts with a fixed prefix followed by the title with spaces turned
        // into underscores.
        assertTrue(saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("Spotify_Lyrics_Northern_Lights_"));
        // Decoding the captured bytes proves a valid PNG was written, 1080 pixels wide.
        assertEquals(1080, BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getWidth());
    }

    /**
     * Reads the button's fill: the first layer of its RippleDrawable background is a
     * GradientDrawable whose default colour is the one set.
     */
    private static int fill(View button) {
        return ((GradientDrawable) ((RippleDrawable) button.getBackground()).getDrawable(0)).getColor().getDefaultColor();
    }

    @Test
    public void paletteKeepsTheArtworksDistinctColoursAndFallsBackWithoutIt() {
        Bitmap art = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        // Rows 64 to 95 of 96 turn blue, leaving the top two thirds red.
        for (int x = 0; x < 96; x++) for (int y = 64; y < 96; y++) art.setPixel(x, y, Color.BLUE);
        // Both distinct colours survive as their readable versions, red, the larger area, first
        // here.
        assertArrayEquals(new int[]{ArtworkColorPicker.readable(255, 0, 0), ArtworkColorPicker.readable(0, 0, 255)},
                ArtworkPalette.from(art, "k"));
        // Without artwork the palette is a single fallback colour derived from the key.
        assertArrayEquals(new int[]{ArtworkColorPicker.fallbackFor("k")}, ArtworkPalette.from(null, "k"));
    }

    @Test
    public void dimensionsFollowTheRatioFromAtLeast360Wide() {
        // At width 1080: 3:4 gives 1080 × 4/3 = 1440, 1:1 gives 1080, and 9:16 gives 1080 × 16/9 =
        // 1920. A ratio argument of 9 with width 100 gives 360 by 480: the width is lifted to 360
        // and the height is 4/3 of it.
        assertArrayEquals(new int[]{1080, 1440}, LyricPosterRenderer.dimensionsFor(LyricPosterRenderer.RATIO_3_4, 1080));
        assertArrayEquals(new int[]{1080, 1080}, LyricPosterRenderer.dimensionsFor(LyricPosterRenderer.RATIO_1_1, 1080));
        assertArrayEquals(new int[]{1080, 1920}, LyricPosterRenderer.dimensionsFor(LyricPosterRenderer.RATIO_9_16, 1080));
        assertArrayEquals(new int[]{360, 480}, LyricPosterRenderer.dimensionsFor(9, 100));
    }

    @Test
    public void selectionStartsAtTheCurrentLineAndKeepsOneToSix() throws Exception {
        SettingsActivity activity = (SettingsActivity) StandInDevice.launch();
        List<LyricsLine> lines = new ArrayList<>();
        for (String text : new String[]{"L1", " ", "L2", "L3", "L4", "L5", "L6", "L7"}) {
            // Every line has zero times, so selection here depends only on the index passed to the
            // dialog and on the text.
            lines.add(new LyricsLine(0, 0, text, null));
        }
        LyricsResult lyrics = new LyricsResult(lines, "test", "", false, "", "", null);
        LyricPosterDialog.show(activity, activity.kit, "en", new TrackSnapshot("T", "A", "", "", 0), null, lyrics, 1);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> texts = StandInDevice.texts(sheet);
        // The blank line at index 1 leaves L1 selected.
        assertEquals("✓", texts.get(texts.indexOf("L1") + 1));
        // Tapping the only selected line does not deselect it; the counter stays at one of six.
        StandInDevice.tap(sheet, "L1");
        assertTrue(StandInDevice.texts(sheet).contains("Lyrics (1/6)"));
        // L2 to L6 bring the count to six, and L7 would be the seventh, so it is refused.
        for (String text : new String[]{"L2", "L3", "L4", "L5", "L6", "L7"}) StandInDevice.tap(sheet, text);
        assertEquals("Up to 6 lines", ShadowToast.getTextOfLatestToast());
        texts = StandInDevice.texts(sheet);
        assertTrue(texts.contains("Lyrics (6/6)"));
        // The refused line carries no check mark.
        assertTrue(!"✓".equals(texts.get(texts.indexOf("L7") + 1)));
        // Reset goes back to a single selected line.
        StandInDevice.tap(sheet, "Reset");
        assertTrue(StandInDevice.texts(sheet).contains("Lyrics (1/6)"));
    }
}
