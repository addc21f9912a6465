/*
 * Covers song meanings. AnnotationLineMapper places annotation fragments on lyric lines. It uses
 * exact matches, including matches across consecutive lines, then near matches, and it leaves
 * short ambiguous fragments unplaced. SongMeaningService.chooseRecording requires both the title
 * and the artist to match and prefers the plain version. Cached meanings are reused at six days
 * old and fetched again at eight, which the test shows by counting GET calls and rewriting the
 * cache timestamps.
 */
package dev.soldafen.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import dev.soldafen.device.StandInWeb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SongMeaningRulesTest {
    /**
     * "Oh oh" appears three times, so a fragment matching it alone has no single place.
     */
    private static final List<String> LINES = asList("Oh oh", "Under the northern lights we run",
            "Hold on to the night", "Oh oh", "Oh oh");

    /**
     * Maps one annotation and returns its line indexes, or null when it was left unplaced.
     */
    private static List<Integer> placed(String fragment) {
        AnnotationLineMapper.Result result = AnnotationLineMapper.map(LINES,
                asList(new SongAnnotation("1", fragment, "body", "", false, 0, "")));
        return result.placed.isEmpty() ? null : result.placed.get(0).lineIndexes;
    }

    @Test
    public void annotationsGoOnExactThenFuzzyMatchesAndShortAmbiguousOnesStayUnplaced() {
        assertEquals(asList(2), placed("hold on to the NIGHT!"));
        assertEquals(asList(1, 2), placed("Under the northern lights we run\nHold on to the night"));
        assertNull(placed("Oh oh"));
        assertEquals(asList(2), placed("Hold on to the nights"));
        assertNull(placed("Under a sky"));
    }

    private static GeniusClient.Hit hit(String id, String title, String artist) {
        return new GeniusClient.Hit(id, title, artist, "");
    }

    @Test
    public void chooseRecordingNeedsTitleAndArtistAndPenalisesTranslationsAndVersions() {
        // The romanized and live titles lose to the plain title. A hit with only the title or only
        // the artist matching is not chosen, so that case returns null.
        assertEquals("2", SongMeaningService.chooseRecording(asList(hit("1", "Northern Lights (Romanized)", "Aurora Vale"),
                hit("2", "Northern Lights", "Aurora Vale")), "Northern Lights", "Aurora Vale").id);
        assertEquals("4", SongMeaningService.chooseRecording(asList(hit("3", "Northern Lights (Live)", "Aurora Vale"),
                hit("4", "Northern Lights", "Aurora Vale")), "Northern Lights", "Aurora Vale").id);
        assertNull(SongMeaningService.chooseRecording(asList(hit("5", "Paper Boats", "Aurora Vale"),
                hit("6", "Northern Lights", "Someone Else")), "Northern Lights", "Aurora Vale"));
    }

    @Test
    public void cachedMeaningsExpireAfterSevenDays() throws Exception {
        StandInWeb.start();
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous transport increment the count.
        int[] calls = {0};
        PlatformHttpTransport.Transport http = PlatformHttpTransport.http();
        // Wraps the real HTTP transport to count GET calls; POST throws, so any POST would fail
        // the test.
        SongMeaningService service = new SongMeaningService(context, new PlatformHttpTransport.Transport() {
            @Override
            public PlatformHttpTransport.Response get(String url, Map<String, String> headers) throws Exception {
                calls[0]++;
                return http.get(url, headers);
            }

            @Override
            public PlatformHttpTransport.Response post(String url, Map<String, String> headers, String body) {
                throw new UnsupportedOperationException();
            }
        });
        List<String> lines = asList("Chasing the colours of a frozen sun");
        assertTrue(service.loadBlocking("key", "Northern Lights", "Aurora Vale", lines, false).hasAnnotations());
        // The number of GETs made by the first, uncached load.
        int network = calls[0];
        // At six days old the cached entry is still used, so the count does not change.
        age(context, 6);
        service.loadBlocking("key", "Northern Lights", "Aurora Vale", lines, false);
        assertEquals(network, calls[0]);
        // At eight days the entry has expired, and the reload makes the same number of GETs again,
        // doubling the count.
        age(context, 8);
        assertEquals(1, service.loadBlocking("key", "Northern Lights", "Aurora Vale", lines, false)
                .placedAnnotations.size());
        assertEquals(2 * network, calls[0]);
    }

    /** Makes every cached meaning days old. */
    private static void age(Context context, int days) throws Exception {
        // Rewrites the "at" time in every stored JSON entry of the song_meaning_cache preferences.
        SharedPreferences prefs = context.getSharedPreferences("song_meaning_cache", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            JSONObject stored = new JSONObject((String) entry.getValue());
            // The 24L makes the arithmetic long; eight days is 8 × 86,400,000 = 691,200,000 ms.
            stored.put("at", System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
            prefs.edit().putString(entry.getKey(), stored.toString()).commit();
        }
    }
}
