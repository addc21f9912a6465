/*
 * Unit rules behind platform translations. PlatformTranslationAligner pairs translated rows with
 * the original rows by timestamp. PlatformRecordingMatcher scores candidates against a fixed track
 * and splits artist names and titles. ChineseLyricText rejects blanks, notices, credits and copies
 * of the original. HanFold maps Traditional characters to Simplified.
 */
package dev.soldafen.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformTranslationRulesTest {
    /**
     * Three original rows, at 1, 5 and 9 seconds.
     */
    private static final List<PlatformLyricRow> ORIGINAL =
            PlatformLyricRow.parseLrc("[00:01.00]Hold on\n[00:05.00]To the light\n[00:09.00]♪");
    /**
     * The displayed second line differs from the original row's text, yet it still gets the
     * translation paired by time.
     */
    private static final List<String> LINES = asList("Hold on", "to the light!", "♪");

    @Test
    public void alignerPairsRowsByExactTimeElseNearestWithinTheWindow() {
        // Exact times pair the first two rows, and the "♪" row at 9 s has no partner, so it gets
        // an empty string. In the second case 1.80 is 0.8 s from 1.00 and pairs, while 7.00 is 2 s
        // from both 5.00 and 9.00.
        assertEquals(asList("坚持", "向着光", ""), PlatformTranslationAligner.align(LINES, ORIGINAL,
                PlatformLyricRow.parseLrc("[00:01.00]坚持\n[00:05.00]向着光")).translations);
        // No exact time: the nearest row within 1.5 s pairs, one 2 s away does not.
        assertEquals(asList("坚持", "", ""), PlatformTranslationAligner.align(LINES, ORIGINAL,
                PlatformLyricRow.parseLrc("[00:01.80]坚持\n[00:07.00]向着光")).translations);
    }

    @Test
    public void matcherAcceptsTheSameRecordingAndVetoesOtherDurationsAndVersions() {
        // Against 184,000 ms, 185,000 is 1 s off and accepted, and 215,000 is 31 s off and vetoed.
        // A "(Live)" title only 6 s off is vetoed as well, and a different title and artist is not
        // acceptable.
        assertTrue(score("Northern Lights", "Aurora Vale", 185_000).acceptable());
        PlatformRecordingMatcher.Score tooLong = score("Northern Lights", "Aurora Vale", 215_000);
        assertTrue(tooLong.durationVetoed);
        assertTrue(score("Northern Lights (Live)", "Aurora Vale", 190_000).durationVetoed);
        assertFalse(score("Southern Nights", "Someone Else", 184_000).acceptable());
    }

    private static PlatformRecordingMatcher.Score score(String title, String artist, long durationMs) {
        // Every candidate is scored against the same title, artist, album and 184,000 ms duration.
        return PlatformRecordingMatcher.score("Northern Lights", "Aurora Vale", "Polar Nights", 184_000,
                new PlatformRecordingMatcher.Candidate("1", title, artist, "Polar Nights", durationMs));
    }

    @Test
    public void artistsAndTitlesSplitOnlyBetweenWholeWords() {
        // Names with "ft" or "with" inside a word stay whole; only the separate words "feat.",
        // "ft" and "with" split off a featured artist.
        assertEquals("Taylor Swift", PlatformRecordingMatcher.primaryArtist("Taylor Swift"));
        assertEquals("Daft Punk", PlatformRecordingMatcher.primaryArtist("Daft Punk"));
        assertEquals("A", PlatformRecordingMatcher.primaryArtist("A feat. B"));
        assertEquals("A", PlatformRecordingMatcher.primaryArtist("A ft B"));
        assertEquals("A", PlatformRecordingMatcher.primaryArtist("A with B"));
        // The first search query is the title, a space and the artist.
        assertEquals("Shake It Off Taylor Swift",
                PlatformRecordingMatcher.searchQueries("Shake It Off", "Taylor Swift").get(0));
        // Both " - Live" and "(Live)" are removed, while the hyphen inside "Spider-Man" stays.
        assertEquals("Spider-Man", PlatformRecordingMatcher.searchTitle("Spider-Man - Live"));
        assertEquals("Spider-Man", PlatformRecordingMatcher.searchTitle("Spider-Man (Live)"));
    }

    @Test
    public void usableRowsAreChineseTextThatIsNeitherNoticeCreditNorTheOriginal() {
        // The first argument is the candidate row and the second is the original line it would
        // translate.
        assertTrue(ChineseLyricText.isUsable("在北极光下", "Under the northern lights"));
        assertFalse(ChineseLyricText.isUsable(" ", "Under the northern lights"));
        assertFalse(ChineseLyricText.isUsable("Under the lights", "Under the northern lights"));
        // Rows of symbols only, fixed notices and credit lines are rejected.
        assertFalse(ChineseLyricText.isUsable("♪ ♪", ""));
        assertFalse(ChineseLyricText.isUsable("纯音乐，请欣赏", ""));
        assertFalse(ChineseLyricText.isUsable("作词：林夕", ""));
        // Folded to Simplified, the Traditional row equals the original, so it counts as a copy.
        assertFalse(ChineseLyricText.isUsable("在北極光下", "在北极光下"));
    }

    @Test
    public void toSimplifiedFoldsTraditionalAndKeepsOtherText() {
        assertEquals("北极光的颜色", HanFold.toSimplified("北極光的顏色"));
        String simplified = "北极光";
        // assertSame shows that text needing no change comes back as the same instance, not a
        // copy.
        assertSame(simplified, HanFold.toSimplified(simplified));
        String latin = "Northern Lights";
        assertSame(latin, HanFold.toSimplified(latin));
    }
}
