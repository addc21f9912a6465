/*
 * Tests how LocalAiTranslator splits lyric rows into parts, sends them as one block and maps the
 * reply back. It also tests how it falls back to one request per line. Plan splits rows on " / "
 * and keeps bracketed markers and empty rows as they are. It sends a repeated part once, so "Hold
 * on" in two rows is translated a single time. translateBlock accepts a reply only when its lines
 * match the parts one to one and the reply was not cut at the token limit.
 */
package dev.soldafen.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalAiTranslatorTest {
    /**
     * Every prompt the fake engine receives is recorded, so its size counts the requests made.
     */
    private final List<String> prompts = new ArrayList<>();

    @Test
    public void aBlockReplyMapsBackOntoTheRowsAndTheirParts() throws Exception {
        LocalAiTranslator.Plan plan = new LocalAiTranslator.Plan(
                Arrays.asList("Hold on / to the night", "[Chorus]", "", "Hold on"));
        List<String> block = plan.pendingParts();
        assertEquals(Arrays.asList("Hold on", "to the night"), block);
        // The reply's leading and trailing newlines leave exactly two lines for the two parts, so
        // the block is accepted.
        List<String> translated = LocalAiTranslator.translateBlock(
                reply("\n抓紧\n这黑夜\n", false), block, "Chinese");
        // One prompt means the block reply was used and no per-line fallback ran.
        assertEquals(1, prompts.size());
        // Putting the translations back fills every row that holds a sent part. The last row "Hold
        // on" gets its text though it was sent only once; "[Chorus]" and the empty row stay
        // unchanged.
        plan.put(block, translated);
        assertEquals(Arrays.asList("抓紧 / 这黑夜", "[Chorus]", "", "抓紧"), plan.texts());
    }

    @Test
    public void aReplyThatDoesNotLineUpFallsBackToOneRequestPerLine() throws Exception {
        List<String> block = Arrays.asList("Hold on", "to the night");
        // One line for two, then a reply cut at the token limit.
        assertEquals(Arrays.asList("Hold on!", "to the night!"),
                LocalAiTranslator.translateBlock(reply("Hold on, to the night", false), block, "French"));
        assertEquals(Arrays.asList("Hold on!", "to the night!"),
                LocalAiTranslator.translateBlock(reply("Tiens\nà la", true), block, "French"));
        // Each case makes one block request and two line requests: 2 × (1 + 2) = 6.
        assertEquals(6, prompts.size());
    }

    // Answers a block prompt with blockReply and a line prompt with the line and "!".
    private LocalAiTranslator.Engine reply(String blockReply, boolean cut) {
        return (prompt, maxOutputTokens) -> {
            prompts.add(prompt);
            String source = prompt.substring(prompt.indexOf("\n\n") + 2);
            // A source with a newline is a block prompt; a single line is answered with itself
            // plus "!" and a trailing newline, which translateBlock drops.
            return source.contains("\n") ? new LocalAiTranslator.Completion(blockReply, cut)
                    : new LocalAiTranslator.Completion(source + "!\n", false);
        };
    }
}
