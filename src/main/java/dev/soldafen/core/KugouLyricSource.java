/*
 * Looks up lyrics in three HTTP steps. search turns a query into candidates keyed by song hash.
 * fetch asks for that hash's lyric candidates and downloads the first one. decodeKrc removes the
 * Base64, XOR and zlib layers, and parseKrc splits the text into timed original rows and
 * translation rows. Every request goes through the shared transport with the same JSON Accept
 * header, and a non-OK answer at any step throws IOException with the label and status.
 */
package dev.soldafen.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kugou's public lyrics API: the song search, then the lyrics search by the song's hash and the
 * download of the first candidate in KRC, whose language tag carries the translation.
 */
final class KugouLyricSource implements PlatformLyricSource {
    static final String ID = "kugou";
    static final String LABEL = "酷狗音乐";
    private static final String SEARCH_ENDPOINT =
            "https://mobilecdn.kugou.com/api/v3/search/song";
    private static final String LYRIC_SEARCH_ENDPOINT =
            "https://krcs.kugou.com/search";
    private static final String DOWNLOAD_ENDPOINT =
            "https://lyrics.kugou.com/download";
    private static final Map<String, String> HEADERS = PlatformHttpTransport.headers(
            "Accept", "application/json");
    /** A KRC file is "krc1", then zlib data XOR-ed with this 16-byte key (the format's own). */
    private static final byte[] KRC_KEY = {64, 71, 97, 119, 94, 50, 116, 71, 81, 54, 49, 45,
            (byte) 206, (byte) 210, 110, 105};
    /** "[start,duration]" then the line's words, each after its "<offset,duration,0>". */
    private static final Pattern KRC_LINE = Pattern.compile("^\\[(\\d+),(\\d+)](.*)$");
    private static final Pattern KRC_WORD_TAG = Pattern.compile("<\\d+,\\d+,\\d+>");
    private static final Pattern LANGUAGE_TAG = Pattern.compile("^\\[language:([^\\]]*)]$");
    /** In the language tag, type 0 is a romanisation and type 1 a translation. */
    private static final int TYPE_TRANSLATION = 1;

    private final PlatformHttpTransport.Transport transport;

    KugouLyricSource(PlatformHttpTransport.Transport transport) {
        this.transport = transport;
    }

    @Override
    public String id() { return ID; }

    @Override
    public String label() { return LABEL; }

    @Override
    public List<PlatformRecordingMatcher.Candidate> search(String query, int limit) throws Exception {
        // A limit below 1 is raised to 1, so pagesize is never zero or negative; a limit of 0 asks
        // for pagesize=1.
        String url = SEARCH_ENDPOINT + "?format=json&keyword=" + NeteaseLyricSource.encode(query)
                + "&page=1&pagesize=" + Math.max(1, limit) + "&showtype=1";
        PlatformHttpTransport.Response response = transport.get(url, HEADERS);
        if (!response.ok()) throw new IOException(LABEL + " search failed (" + response.status + ")");
        // A body without "data" or without "info" gives an empty list, not an error.
        JSONObject data = new JSONObject(response.body).optJSONObject("data");
        JSONArray info = data == null ? null : data.optJSONArray("info");
        List<PlatformRecordingMatcher.Candidate> found = new ArrayList<>();
        for (int i = 0; info != null && i < info.length(); i++) {
            JSONObject song = info.optJSONObject(i);
            // The hash is the key of the lyrics search; songs without one are skipped.
            String hash = song == null ? "" : song.optString("hash", "");
            if (hash.isEmpty()) continue;
            // duration is in seconds.
            found.add(new PlatformRecordingMatcher.Candidate(hash,
                    song.optString("songname", ""), song.optString("singername", ""),
                    song.optString("album_name", ""), song.optLong("duration", 0L) * 1000L));
        }
        // Songs without a hash are skipped, so the list can hold fewer entries than the server
        // sent. A song lasting 215 seconds gets a duration of 215000 ms.
        return found;
    }

    /** No lyrics candidate for the hash gives a document without rows. */
    @Override
    public PlatformLyricDocument fetch(String candidateId) throws Exception {
        // candidateId is a hash taken from search, and it is also the id passed on to parseKrc.
        PlatformHttpTransport.Response found = transport.get(LYRIC_SEARCH_ENDPOINT
                + "?ver=1&man=yes&client=mobi&hash=" + NeteaseLyricSource.encode(candidateId), HEADERS);
        if (!found.ok()) throw new IOException(LABEL + " lyric search failed (" + found.status + ")");
        JSONArray candidates = new JSONObject(found.body).optJSONArray("candidates");
        // Only the first lyric candidate is used; an empty or missing array gives null here.
        JSONObject first = candidates == null ? null : candidates.optJSONObject(0);
        // Parsing the empty text leaves a single blank line, which matches neither pattern, so
        // both row lists stay empty and romanised stays false.
        if (first == null) return parseKrc(candidateId, "");
        // A missing id or accesskey is sent as an empty parameter, and the server's answer decides
        // the result.
        PlatformHttpTransport.Response lyric = transport.get(DOWNLOAD_ENDPOINT
                + "?ver=1&client=pc&id=" + NeteaseLyricSource.encode(first.optString("id", ""))
                + "&accesskey=" + NeteaseLyricSource.encode(first.optString("accesskey", ""))
                + "&fmt=krc&charset=utf8", HEADERS);
        if (!lyric.ok()) throw new IOException(LABEL + " lyric failed (" + lyric.status + ")");
        // A missing "content" decodes to zero bytes, which fails the "krc1" check, so decodeKrc
        // throws "not KRC".
        return parseKrc(candidateId, decodeKrc(new JSONObject(lyric.body).optString("content", "")));
    }

    /** The KRC text inside a download's Base64 content. */
    static String decodeKrc(String content) throws IOException {
        byte[] raw;
        try {
            // A null content counts as empty, and surrounding whitespace is trimmed before
            // decoding.
            raw = Base64.getDecoder().decode(content == null ? "" : content.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException(LABEL + " lyric is not Base64");
        }
        if (raw.length < 4 || !"krc1".equals(new String(raw, 0, 4, StandardCharsets.US_ASCII))) {
            throw new IOException(LABEL + " lyric is not KRC");
        }
        byte[] packed = new byte[raw.length - 4];
        // The key repeats every 16 bytes, so packed byte 17 is XOR-ed with key byte 1. The
        // four-byte header is not XOR-ed.
        for (int i = 0; i < packed.length; i++) packed[i] = (byte) (raw[i + 4] ^ KRC_KEY[i % KRC_KEY.length]);
        Inflater inflater = new Inflater();
        inflater.setInput(packed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(chunk);
                // When the stream ends early, inflate returns 0 and asks for more input. The loop
                // then stops and keeps what it has already inflated, instead of spinning forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(chunk, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException(LABEL + " lyric is damaged");
        } finally {
            inflater.end();
        }
        String text = out.toString(StandardCharsets.UTF_8.name());
        // A leading byte-order mark is removed so the first line's tag can match the anchored
        // patterns.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /**
     * Rows of a KRC text: one original row per timed line (its words joined), and the language
     * tag's translation rows on the same start times, the i-th entry for the i-th timed line.
     */
    static PlatformLyricDocument parseKrc(String candidateId, String krc) throws Exception {
        List<PlatformLyricRow> originals = new ArrayList<>();
        JSONArray languages = null;
        // Lines split on LF or CRLF, and each line is trimmed before matching.
        for (String line : krc.split("\\r?\\n")) {
            String trimmed = line.trim();
            Matcher tag = LANGUAGE_TAG.matcher(trimmed);
            if (tag.matches()) {
                // The tag's value is Base64 JSON. A later language tag replaces the array from an
                // earlier one.
                String json = new String(Base64.getDecoder().decode(tag.group(1).trim()), StandardCharsets.UTF_8);
                languages = new JSONObject(json).optJSONArray("content");
                continue;
            }
            Matcher timed = KRC_LINE.matcher(trimmed);
            if (timed.matches()) {
                // Group 1 is the start in ms and the duration in group 2 is not used. For example,
                // "[1000,2500]<0,500,0>Hel<500,400,0>lo" becomes a row at 1000 with the text
                // "Hello".
                originals.add(new PlatformLyricRow(Long.parseLong(timed.group(1)),
                        KRC_WORD_TAG.matcher(timed.group(3)).replaceAll("")));
            }
        }
        List<PlatformLyricRow> translations = new ArrayList<>();
        boolean romanised = false;
        for (int i = 0; languages != null && i < languages.length(); i++) {
            JSONObject language = languages.optJSONObject(i);
            JSONArray rows = language == null ? null : language.optJSONArray("lyricContent");
            if (rows == null) continue;
            // An entry with no type reads as -1 and is treated like a romanisation. romanised
            // becomes true only when such an entry has at least one row.
            if (language.optInt("type", -1) != TYPE_TRANSLATION) {
                romanised = romanised || rows.length() > 0;
                continue;
            }
            // Translation rows pair with original rows by index. With 3 translation rows and 2
            // original lines, only 2 rows are made; with fewer translation rows, the later
            // originals get none.
            for (int row = 0; row < rows.length() && row < originals.size(); row++) {
                JSONArray words = rows.optJSONArray(row);
                StringBuilder text = new StringBuilder();
                // The word pieces are joined with no separator. A row that is not an array gives
                // empty text at that original's start time.
                for (int word = 0; words != null && word < words.length(); word++) text.append(words.optString(word, ""));
                translations.add(new PlatformLyricRow(originals.get(row).startTimeMs, text.toString()));
            }
        }
        // The originals and the translations each go through LyricAdBlockFilter.strip on their
        // own, using the row's start time and text.
        return new PlatformLyricDocument(ID, LABEL, candidateId, "", "", "", 0L,
                LyricAdBlockFilter.strip(originals, row -> row.startTimeMs, row -> row.text),
                LyricAdBlockFilter.strip(translations, row -> row.startTimeMs, row -> row.text),
                romanised);
    }
}
