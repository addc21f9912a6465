/*
 * Two Robolectric tests open a track through FindLyricsTest.openTrack, tap the "Song meaning"
 * label and read the shown texts with the StandInDevice helpers. The first checks that an
 * annotation appears directly after the lyric line it quotes and that other meaning texts are
 * present. It then taps "Song meanings from Genius" and checks that reopening the meaning shows
 * the off message. The second checks the message shown for a track with no meaning.
 */
package dev.soldafen.core;

import static dev.soldafen.core.FindLyricsTest.openTrack;
import static dev.soldafen.device.StandInDevice.tap;
import static dev.soldafen.device.StandInDevice.texts;
import static dev.soldafen.device.StandInDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongMeaningTest {
    @Test
    public void annotationsLandOnTheLinesTheyQuoteAndTheSwitchTurnsThemOff() throws Exception {
        View root = openTrack("Northern Lights", "Aurora Vale", "184", "USAV12400001");
        waitFor(root, "Chasing the colours of a frozen sun", 20_000);
        tap(root, "Song meaning");
        // Waits for the "title · artist" text built from the values passed to openTrack above.
        waitFor(root, "Northern Lights · Aurora Vale", 20_000);
        List<String> texts = texts(root);
        String line = "Every star is calling out your name";
        // indexOf(line) + 1 picks the text right after the quoted lyric, so the body must directly
        // follow it; if the lyric is missing, indexOf gives -1 and the first text is compared
        // instead.
        assertEquals("The narrator hears the absent friend in everything around them.",
                texts.get(texts.indexOf(line) + 1));
        // The whole text list is the failure message, so a failing run shows what was on screen.
        assertTrue(texts.toString(), texts.containsAll(List.of(
                "A song about two friends who drive north to see the aurora before one of them moves away.",
                "Not on these lines", "“Somewhere the radio plays our song”")));

        tap(root, "Song meanings from Genius");
        tap(root, "Song meaning");
        waitFor(root, "Song meanings are off.", 1_000);
    }

    @Test
    public void aSongGeniusDoesNotKnowHasTheEmptyMeaning() throws Exception {
        View root = openTrack("Paper Boats", "The Harbour Lights", "201", "GBHL12300042");
        waitFor(root, "We fold our wishes into paper boats", 20_000);
        tap(root, "Song meaning");
        waitFor(root, "Genius has no meaning for this song.", 20_000);
    }
}
