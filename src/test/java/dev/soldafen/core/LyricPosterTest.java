package dev.soldafen.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import dev.soldafen.device.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StandInDevice.SCREEN)
public class LyricPosterTest {
    @Test
    public void paletteKeepsTheArtworksDistinctColoursAndFallsBackWithoutIt() {
        Bitmap art = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        for (int x = 0; x < 96; x++) for (int y = 64; y < 96; y++) art.setPixel(x, y, Color.BLUE);
        assertArrayEquals(new int[]{ArtworkColorPicker.readable(255, 0, 0), ArtworkColorPicker.readable(0, 0, 255)},
                ArtworkPalette.from(art, "k"));
        assertArrayEquals(new int[]{ArtworkColorPicker.fallbackFor("k")}, ArtworkPalette.from(null, "k"));
    }

    @Test
    public void dimensionsFollowTheRatioFromAtLeast360Wide() {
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
            lines.add(new LyricsLine(0, 0, text, null));
        }
        LyricsResult lyrics = new LyricsResult(lines, "test", "", false, "", "", null);
        LyricPosterDialog.show(activity, activity.kit, "en", new TrackSnapshot("T", "A", "", "", 0), null, lyrics, 1);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> texts = StandInDevice.texts(sheet);
        // The blank line at index 1 leaves L1 selected.
        assertEquals("✓", texts.get(texts.indexOf("L1") + 1));
        StandInDevice.tap(sheet, "L1");
        assertTrue(StandInDevice.texts(sheet).contains("Lyrics (1/6)"));
        for (String text : new String[]{"L2", "L3", "L4", "L5", "L6", "L7"}) StandInDevice.tap(sheet, text);
        assertEquals("Up to 6 lines", ShadowToast.getTextOfLatestToast());
        texts = StandInDevice.texts(sheet);
        assertTrue(texts.contains("Lyrics (6/6)"));
        assertTrue(!"✓".equals(texts.get(texts.indexOf("L7") + 1)));
        StandInDevice.tap(sheet, "Reset");
        assertTrue(StandInDevice.texts(sheet).contains("Lyrics (1/6)"));
    }
}
