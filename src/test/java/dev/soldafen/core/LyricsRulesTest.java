/*
 * Checks the lyric parsers in UnisonLyricsProvider and request cancellation. TTML with timed word
 * spans gives karaoke lines, while a timed paragraph without spans gives a synced line. LRC lines
 * get their end times from the next later start, and text with no time tags comes out plain. The
 * last test blocks a lookup on a silent local socket and shows that cancelling the request ends it
 * quickly and refuses further work.
 */
package dev.soldafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LyricsRulesTest {
    @Test
    public void ttmlWordSpansGiveKaraokeLinesAndBareParagraphsSyncedOnes() {
        // Times come in three forms: "1.5s", "2000ms" and "00:00:03.000" all become milliseconds.
        // The paragraph with no times is dropped, leaving one line.
        UnisonLyricsProvider.ParsedLyrics words = UnisonLyricsProvider.parseTtmlLyrics(
                "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div><p begin=\"1.5s\" end=\"00:00:03.000\">"
                        + "<span begin=\"1.5s\" end=\"2s\">Paper</span> <span begin=\"2000ms\" end=\"3s\">boats</span>"
                        + "</p><p>untimed</p></div></body></tt>", 60_000);
        assertTrue(words.karaoke && words.synced);
        assertEquals(1, words.lines.size());
        LyricsLine line = words.lines.get(0);
        assertEquals("Paper boats", line.text);
        assertEquals(1_500, line.startTimeMs);
        assertEquals(3_000, line.endTimeMs);
        // The space between the spans stays with the first syllable, so the syllables join back
        // into the line text.
        assertEquals("Paper ", line.syllables.get(0).text);
        assertEquals(2_000, line.syllables.get(1).startMs);

        // The "0:01.0" form parses too, and a timed paragraph with no spans is synced but not
        // karaoke.
        UnisonLyricsProvider.ParsedLyrics lines = UnisonLyricsProvider.parseTtmlLyrics(
                "<tt><body><p begin=\"0:01.0\" end=\"0:04.0\">Whole line</p></body></tt>", 0);
        assertFalse(lines.karaoke);
        assertTrue(lines.synced);
    }

    @Test
    public void lrcLinesEndWhereTheNextLaterLineStartsAndUntimedTextIsPlain() {
        // The metadata tag is skipped, and a line with two time tags becomes two entries. Sorted,
        // they are twice@1000, second@5500, twice@5500 and last@60000. Each ends at the next
        // strictly later start, so both 5500 lines end at 60000; the last ends at the 70,000
        // passed in.
        UnisonLyricsProvider.ParsedLyrics synced = UnisonLyricsProvider.parseLrcLyrics(
                "[ar:Mira Stone]\n[00:05.5]second\n[00:01.00][00:05.50]twice\n[01:00]last", 70_000);
        assertTrue(synced.synced);
        assertFalse(synced.karaoke);
        List<String> got = new ArrayList<>();
        for (LyricsLine line : synced.lines) got.add(line.text + " " + line.startTimeMs + "-" + line.endTimeMs);
        assertEquals(List.of("twice 1000-5500", "second 5500-60000", "twice 5500-60000", "last 60000-70000"), got);
        // A positive offset shows the lines sooner.
        assertEquals(1500, UnisonLyricsProvider.parseLrcLyrics("[offset:+500]\n[00:02.00]soon", 0).lines.get(0).startTimeMs);

        // With no time tags the text is plain. The [ti:] tag and the blank line are skipped, and "
        // second " is trimmed, leaving two lines.
        UnisonLyricsProvider.ParsedLyrics plain = UnisonLyricsProvider.parseLrcLyrics("[ti:Song]\nfirst\n\n second ", 0);
        assertFalse(plain.synced);
        assertEquals(2, plain.lines.size());
        assertEquals("second", plain.lines.get(1).text);
    }

    @Test
    public void cancellingARequestEndsItsBlockedLookupAtOnce() throws Exception {
        // A server that takes the connection and never answers, so the lookup blocks on its read.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RequestCancellation request = new RequestCancellation();
            // Port 0 lets the system pick a free port; the backlog of one on loopback accepts the
            // connection, and nothing is ever written back.
            LrclibPlaybackStage stage = new LrclibPlaybackStage("http://127.0.0.1:" + silent.getLocalPort() + "/api");
            ExecutorService pool = Executors.newSingleThreadExecutor();
            // The lookup runs under request.call on a worker thread, so this thread stays free to
            // cancel it.
            Future<String> lookup = pool.submit(() -> request.call(() -> stage.get("/get?track_name=Quiet")));
            // shutdown does not interrupt the running task; it only lets the worker thread end
            // once the task returns.
            pool.shutdown();
            // The pause gives the lookup time to connect and block on its read before the cancel.
            Thread.sleep(300);
            long cancelledAt = System.nanoTime();
            request.cancel();
            try {
                // Waiting as long as the request's own timeout means a lookup that was not cut
                // short could still return here and hit fail.
                lookup.get(LrclibPlaybackStage.REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                fail("a cancelled lookup returned");
            } catch (ExecutionException expected) {
                // The disconnect ends the read well before the request's own timeout.
                assertTrue(System.nanoTime() - cancelledAt < TimeUnit.SECONDS.toNanos(2));
            }
            try {
                request.call(() -> "more work");
                fail("a cancelled request ran more work");
            } catch (CancellationException expected) {
                // Nothing more runs under a cancelled request.
            }
        }
    }
}
