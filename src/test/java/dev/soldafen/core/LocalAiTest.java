/*
 * Drives the whole local AI flow through the UI. It downloads the model, leaves the AI page,
 * enters a track by hand and finds its lyrics, then translates them on the device and checks the
 * translated line and the status text. It then opens the song meaning and translates it, checking
 * that each text and its translation each appear once.
 */
package dev.soldafen.core;

import static dev.soldafen.device.StandInDevice.tap;
import static dev.soldafen.device.StandInDevice.texts;
import static dev.soldafen.device.StandInDevice.type;
import static dev.soldafen.device.StandInDevice.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import dev.soldafen.device.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalAiTest {
    @Test
    public void downloadsAModelThenTranslatesTheLyricsOnTheDevice() throws Exception {
        Activity activity = StandInDevice.launch();
        View root = activity.getWindow().getDecorView();
        tap(root, "AI");
        tap(root, "Download model (1.2 MB)");
        // The test goes on only once "Test translation" is shown after the download, waiting up to
        // 20 seconds.
        waitFor(root, "Test translation", 20_000);
        activity.onBackPressed();
        // Idling the main looper lets the back navigation finish before the next tap looks for
        // "Current track".
        ShadowLooper.idleMainLooper();
        tap(root, "Current track");
        type(root, "Title", "Northern Lights");
        type(root, "Artist", "Aurora Vale");
        // The duration field takes whole seconds, here 184.
        type(root, "Duration (seconds)", "184");
        type(root, "ISRC", "USAV12400001");
        tap(root, "Find lyrics");
        waitFor(root, "Chasing the colours of a frozen sun", 20_000);
        tap(root, "Translate with Local AI");
        waitFor(root, "English: Chasing the colours of a frozen sun", 20_000);
        waitFor(root, "Translated with Local AI.", 20_000);
        // The song meaning, translated on the device too.
        tap(root, "Song meaning");
        // The meaning page heading shows the title and artist joined by a middle dot.
        waitFor(root, "Northern Lights · Aurora Vale", 20_000);
        tap(root, "Translate");
        waitFor(root, "English: The narrator hears the absent friend in everything around them.", 20_000);
        String description = "A song about two friends who drive north to see the aurora before one of them"
                + " moves away.";
        waitFor(root, "English: " + description, 20_000);
        // Translate replaces the shown meaning: each text once, its translation under it.
        assertEquals(1, Collections.frequency(texts(root), description));
        assertEquals(1, Collections.frequency(texts(root), "English: " + description));
    }
}
