/*
 * Drives the app's lyrics search end to end through its screens: tap, type, find and waitFor act
 * on the decor view, and StandInWeb.start() returns the base URL of a local server that launch
 * points the LRCLIB endpoint at. Each test opens the current-track page, enters a track, taps Find
 * lyrics and waits for the provider label or message it expects, covering search without ISRC, a
 * remembered no-lyrics verdict, endpoint checks, provider order, word-sync upgrades and imported
 * files.
 */
package dev.soldafen.core;

import static dev.soldafen.device.StandInDevice.find;
import static dev.soldafen.device.StandInDevice.tap;
import static dev.soldafen.device.StandInDevice.texts;
import static dev.soldafen.device.StandInDevice.type;
import static dev.soldafen.device.StandInDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import dev.soldafen.device.StandInDevice;
import dev.soldafen.device.StandInWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindLyricsTest {
    /**
     * Shown while a find runs; waitGone treats its disappearance as the end of the find.
     */
    private static final String SEARCHING = "Searching for lyrics…";

    /** Launches the app with LRCLIB on its custom endpoint, as the providers page sets it. */
    private static Activity launch() throws Exception {
        Activity activity = StandInDevice.launch();
        // The base URL plus /lrclib.net/api sends LRCLIB requests to the local server.
        new LyricsProviderSettings(activity).setLrclibEndpoint(StandInWeb.start() + "/lrclib.net/api");
        return activity;
    }

    /** Launches the app, then opens the track as below. */
    static View openTrack(String title, String artist, String seconds, String isrc) throws Exception {
        return openTrack(launch(), title, artist, seconds, isrc);
    }

    /** From the home, opens the current-track page, enters the track and taps "Find lyrics". */
    private static View openTrack(Activity activity, String title, String artist, String seconds, String isrc) {
        View root = activity.getWindow().getDecorView();
        tap(root, "Current track");
        type(root, "Title", title);
        type(root, "Artist", artist);
        type(root, "Duration (seconds)", seconds);
        // An empty isrc leaves the ISRC field untouched, so the track is looked up without one.
        if (!isrc.isEmpty()) type(root, "ISRC", isrc);
        tap(root, "Find lyrics");
        return root;
    }

    /** Runs the main looper until nothing under root says text. */
    private static void waitGone(View root, String text) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the main looper on each pass so posted UI
        // updates run; the text is looked up again before each pass, and a wait past the deadline
        // ends in an AssertionError.
        for (long end = System.currentTimeMillis() + 20_000; find(root, text) != null; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still showing " + text);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The smallest view around the one saying label that also holds text. */
    private static View around(View root, String label, String text) {
        View view = find(root, label);
        while (find(view, text) == null) view = (View) view.getParent();
        return view;
    }

    @Test
    public void aTrackWithoutIsrcIsFoundOnLrcRedBySearchAsWordTimedTtml() throws Exception {
        View root = openTrack(launch(), "Paper Boats", "The Harbour Lights", "201", "");
        // Without an ISRC the track is found by search, and the word-timed result shows as lrc.red
        // karaoke.
        waitFor(root, "lrc.red karaoke", 20_000);
        assertTrue(texts(root).contains("One of them will reach the open sea"));
    }

    @Test
    public void aTrackNoProviderHasIsRememberedAsHavingNone() throws Exception {
        View root = openTrack(launch(), "Static Bloom", "Nobody Sings", "240", "USNS12400777");
        waitFor(root, "No lyrics found for this track.", 20_000);
        // The duration of 240 s is given in milliseconds; the verdict store must hold NO_LYRICS
        // under this snapshot's stable key.
        TrackSnapshot track = new TrackSnapshot("Static Bloom", "Nobody Sings", "", "", 240_000);
        assertEquals(TrackLyricsVerdict.NO_LYRICS,
                new TrackLyricsVerdict(root.getContext()).find(track.stableKey()));
    }

    @Test
    public void lrclibAnswersOnTheEndpointSetWhenLrcRedHasNone() throws Exception {
        Activity activity = StandInDevice.launch();
        View root = activity.getWindow().getDecorView();
        tap(root, "Lyrics providers");
        // The endpoint field is found by the bracketed official endpoint it shows.
        TextView endpoint = (TextView) find(root, "[" + LrclibEndpoint.OFFICIAL + "]");
        endpoint.setText("ftp://lrclib.example/api");
        tap(root, "Save endpoint");
        // An ftp URL is refused on save with this message.
        assertTrue(texts(root).contains("Invalid LRCLIB endpoint"));
        endpoint.setText(StandInWeb.start() + "/lrclib.net/api/");
        tap(root, "Save endpoint");
        // Saving drops the trailing slash that was typed.
        assertEquals(StandInWeb.start() + "/lrclib.net/api", endpoint.getText().toString());
        // Back to the home, where openTrack starts by tapping Current track.
        activity.onBackPressed();
        openTrack(activity, "Quiet Hours", "Mira Stone", "176", "");
        waitFor(root, "LRCLIB synced", 20_000);
        assertTrue(texts(root).contains("In the quiet hours I am free"));
    }

    @Test
    public void providersAreTriedInTheOrderSetOnTheProvidersPage() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        tap(root, "Lyrics providers");
        // Moves LRCLIB up one place, which puts it above lrc.red as the next assertion checks.
        tap(around(root, "LRCLIB", "Move Up"), "Move Up");
        List<String> shown = texts(root);
        assertTrue(shown.indexOf("LRCLIB") < shown.indexOf("lrc.red"));
        activity.onBackPressed();
        openTrack(activity, "Northern Lights", "Aurora Vale", "184", "USAV12400001");
        // With LRCLIB first, this track comes from LRCLIB, even though lrc.red has it too, as the
        // word-sync test shows.
        waitFor(root, "LRCLIB synced", 20_000);
    }

    @Test
    public void wordSyncUpgradesLrcRedLinesAndTheNextFindKeepsThem() throws Exception {
        Activity activity = launch();
        View root = openTrack(activity, "Northern Lights", "Aurora Vale", "184", "USAV12400001");
        waitFor(root, "lrc.red karaoke", 20_000);
        assertTrue(texts(root).contains("Chasing the colours of a frozen sun"));
        assertTrue(ShadowLog.getLogsForTag("WordSync").stream()
                .anyMatch(log -> log.msg.equals("word sync: generating for USAV12400001")));
        // The next find, on the page opened again, shows the upgrade at once.
        activity.onBackPressed();
        root = openTrack(activity, "Northern Lights", "Aurora Vale", "184", "USAV12400001");
        // Waiting only until the search message is gone, and not with waitFor, checks that the
        // upgraded lines appear as soon as the find ends.
        waitGone(root, SEARCHING);
        assertTrue(texts(root).contains("lrc.red karaoke"));
        // No lrc.red synced label means the word-timed upgrade was kept instead of the line-timed
        // lyrics.
        assertFalse(texts(root).contains("lrc.red synced"));
    }

    @Test
    public void anImportedFileIsShownAndFoundFirstUntilRemoved() throws Exception {
        Activity activity = launch();
        View root = openTrack(activity, "Quiet Hours", "Mira Stone", "176", "");
        waitFor(root, "LRCLIB synced", 20_000);
        Uri file = Uri.parse("content://com.android.externalstorage.documents/document/quiet.lrc");
        // Registers the LRC content that the content resolver returns for this URI when the app
        // reads the picked file.
        shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(
                "[ti:Quiet Hours]\n[00:07.50]My own kettle song\n[00:13.00]My own promises"
                        .getBytes(StandardCharsets.UTF_8)));
        tap(root, "Import lyrics file");
        // The import opens the system document picker; its result is delivered back with the file
        // URI as data.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        waitFor(root, "Local lyrics saved.", 20_000);
        assertTrue(texts(root).containsAll(List.of("Local LRC", "My own kettle song", "My own promises")));
        // A new find still shows the imported lines, because the local file is tried first.
        tap(root, "Find lyrics");
        waitGone(root, SEARCHING);
        assertTrue(texts(root).contains("My own kettle song"));
        tap(root, "Remove local lyrics for this track");
        // After removal, the find falls back to LRCLIB.
        waitFor(root, "LRCLIB synced", 20_000);
        assertFalse(texts(root).contains("My own kettle song"));
    }
}
