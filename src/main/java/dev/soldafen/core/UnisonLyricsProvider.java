package dev.soldafen.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/** Parses the TTML and LRC lyrics that lyrics services serve into lines. */
final class UnisonLyricsProvider {
    private static final Pattern LRC_TIME = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    /** A line's end when nothing follows it and the duration is unknown. */
    private static final long LAST_LINE_MS = 4_000L;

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
     * Timed LRC gives line-synced lines, each ending where the next later one starts (the last at
     * durationMs); LRC with no timestamps gives plain lines.
     */
    static ParsedLyrics parseLrcLyrics(String lrc, long durationMs) {
        List<long[]> starts = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        for (String row : (lrc == null ? "" : lrc).split("\\r?\\n|\\r")) {
            Matcher matcher = LRC_TIME.matcher(row);
            int textStart = 0;
            List<Long> times = new ArrayList<>();
            while (matcher.find() && matcher.start() == textStart) {
                String fraction = matcher.group(3) == null ? "0" : (matcher.group(3) + "00").substring(0, 3);
                times.add(Long.parseLong(matcher.group(1)) * 60_000L + Long.parseLong(matcher.group(2)) * 1_000L
                        + Long.parseLong(fraction));
                textStart = matcher.end();
            }
            String text = row.substring(textStart).trim();
            if (times.isEmpty()) {
                // Tags such as [ar:...] are metadata, not lyrics.
                if (!text.isEmpty() && !text.matches("^\\[[a-zA-Z]+:.*]$")) plain.append(text).append('\n');
                continue;
            }
            for (long time : times) {
                starts.add(new long[]{time, starts.size()});
                texts.add(text);
            }
        }
        if (starts.isEmpty()) return new ParsedLyrics(LrcParser.parsePlain(plain.toString()), false, false);
        starts.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        List<LyricsLine> lines = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            long start = starts.get(i)[0];
            long end = -1;
            for (int j = i + 1; j < starts.size() && end < 0; j++) {
                if (starts.get(j)[0] > start) end = starts.get(j)[0];
            }
            if (end < 0) end = durationMs > start ? durationMs : start + LAST_LINE_MS;
            lines.add(new LyricsLine(start, end, texts.get((int) starts.get(i)[1]), Collections.emptyList()));
        }
        return new ParsedLyrics(lines, false, true);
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
