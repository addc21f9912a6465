package dev.soldafen.core;

import static dev.soldafen.device.StandInDevice.tap;
import static dev.soldafen.device.StandInDevice.texts;
import static dev.soldafen.device.StandInDevice.type;
import static dev.soldafen.device.StandInDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import dev.soldafen.device.StandInDevice;
import dev.soldafen.device.StandInWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindLyricsTest {
    static View openTrack(String title, String artist, String seconds, String isrc) throws Exception {
        View root = StandInDevice.launch().getWindow().getDecorView();
        // LRCLIB through its custom endpoint, as the providers page sets it.
        new LyricsProviderSettings(root.getContext()).setLrclibEndpoint(StandInWeb.start() + "/lrclib.net/api");
        tap(root, "Current track");
        type(root, "Title", title);
        type(root, "Artist", artist);
        type(root, "Duration (seconds)", seconds);
        if (!isrc.isEmpty()) type(root, "ISRC", isrc);
        tap(root, "Find lyrics");
        return root;
    }

    @Test
    public void findsLrcRedLyricsByIsrc() throws Exception {
        View root = openTrack("Northern Lights", "Aurora Vale", "184", "USAV12400001");
        waitFor(root, "lrc.red synced", 20_000);
        assertTrue(texts(root).contains("Chasing the colours of a frozen sun"));
    }

    @Test
    public void aTrackNoProviderHasIsRememberedAsHavingNone() throws Exception {
        View root = openTrack("Static Bloom", "Nobody Sings", "240", "USNS12400777");
        waitFor(root, "No lyrics found for this track.", 20_000);
        TrackSnapshot track = new TrackSnapshot("Static Bloom", "Nobody Sings", "", "", 240_000);
        assertEquals(TrackLyricsVerdict.NO_LYRICS,
                new TrackLyricsVerdict(root.getContext()).find(track.stableKey()));
    }
}
