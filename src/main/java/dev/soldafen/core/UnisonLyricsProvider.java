package dev.soldafen.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Parses the TTML and LRC lyrics that lyrics services serve into lines. */
final class UnisonLyricsProvider {
    private UnisonLyricsProvider() {}

    /** Parsed lines; karaoke when words carry their own timing, synced when lines do. */
    static final class ParsedLyrics {
        final List<LyricsLine> lines;
        final boolean karaoke;
        final boolean synced;

        ParsedLyrics(List<LyricsLine> lines, boolean karaoke, boolean synced) {
            this.lines = lines;
            this.karaoke = karaoke;
            this.synced = synced;
        }
    }

    /**
     * Each timed {@code <p begin end>} is a line; its timed {@code <span begin end>} children are
     * its syllables, the spaces between them kept on the syllable before. Text that is not TTML
     * gives no lines.
     */
    static ParsedLyrics parseTtmlLyrics(String ttml, long durationMs) {
        List<LyricsLine> lines = new ArrayList<>();
        boolean karaoke = false;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ttml.getBytes(StandardCharsets.UTF_8)));
            NodeList paragraphs = document.getElementsByTagNameNS("*", "p");
            for (int i = 0; i < paragraphs.getLength(); i++) {
                Element paragraph = (Element) paragraphs.item(i);
                if (!paragraph.hasAttribute("begin")) continue;
                long start = time(paragraph.getAttribute("begin"));
                long end = paragraph.hasAttribute("end") ? time(paragraph.getAttribute("end")) : start;
                List<LyricsLine.Syllable> syllables = new ArrayList<>();
                StringBuilder text = new StringBuilder();
                for (Node child = paragraph.getFirstChild(); child != null; child = child.getNextSibling()) {
                    String piece = child.getTextContent().replaceAll("\\s+", " ");
                    if (child instanceof Element && ((Element) child).hasAttribute("begin")) {
                        Element span = (Element) child;
                        syllables.add(new LyricsLine.Syllable(piece, time(span.getAttribute("begin")),
                                span.hasAttribute("end") ? time(span.getAttribute("end")) : end, true));
                    } else if (!syllables.isEmpty()) {
                        LyricsLine.Syllable last = syllables.remove(syllables.size() - 1);
                        syllables.add(new LyricsLine.Syllable(last.text + piece, last.startMs, last.endMs, true));
                    }
                    text.append(piece);
                }
                String line = text.toString().trim();
                if (line.isEmpty()) continue;
                karaoke |= !syllables.isEmpty();
                lines.add(new LyricsLine(start, Math.max(start, end), line, syllables));
            }
        } catch (Exception e) {
            return new ParsedLyrics(Collections.emptyList(), false, false);
        }
        return new ParsedLyrics(lines, karaoke, !lines.isEmpty());
    }

    /**
     * Timed LRC gives line-synced lines, LRC with no timestamps plain lines, as LocalLyricsStore
     * parses an imported file; text with no lyrics gives no lines.
     */
    static ParsedLyrics parseLrcLyrics(String lrc, long durationMs) {
        try {
            LyricsResult parsed = LocalLyricsStore.parse(lrc == null ? "" : lrc, durationMs);
            return new ParsedLyrics(parsed.lines, false, "line".equals(parsed.syncType));
        } catch (IOException noLyrics) {
            return new ParsedLyrics(Collections.emptyList(), false, false);
        }
    }

    /** A TTML clock value: "1:02.5", "00:01:02.500", "62.5s", "62500ms" or plain seconds, in ms. */
    private static long time(String value) {
        String clock = value.trim();
        if (clock.endsWith("ms")) return Math.round(Double.parseDouble(clock.substring(0, clock.length() - 2)));
        if (clock.endsWith("s")) return Math.round(Double.parseDouble(clock.substring(0, clock.length() - 1)) * 1000);
        double seconds = 0;
        for (String part : clock.split(":")) seconds = seconds * 60 + Double.parseDouble(part);
        return Math.round(seconds * 1000);
    }
}
