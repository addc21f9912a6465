/*
 * Searches a music service for songs and fetches their lyrics through an injected HTTP transport.
 * search turns the JSONP search reply into matcher candidates keyed by song mid. fetch posts to
 * the newer lyric endpoint and falls back to the legacy GET endpoint if that call fails or yields
 * no original rows. When both fail, the newer endpoint's error is preferred. Lyric text may arrive
 * plain or Base64-encoded and is decoded before LRC parsing into a PlatformLyricDocument.
 */
package dev.soldafen.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class QqLyricSource implements PlatformLyricSource {
    static final String ID = "qq";
    static final String LABEL = "QQ音乐";
    private static final String SEARCH_ENDPOINT =
        "https://c.y.qq.com/soso/fcgi-bin/client_search_cp";
    private static final String LYRIC_ENDPOINT =
        "https://u.y.qq.com/cgi-bin/musicu.fcg";
    private static final String LEGACY_LYRIC_ENDPOINT =
        "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg";
    private static final Map<String, String> SEARCH_HEADERS = PlatformHttpTransport.headers(
        "Referer", "https://y.qq.com/",
        "Accept", "application/json"
    );
    private static final Map<String, String> LYRIC_HEADERS = PlatformHttpTransport.headers(
        "Referer", "https://y.qq.com/portal/player.html",
        "Origin", "https://y.qq.com",
        "Content-Type", "application/json"
    );

    private final PlatformHttpTransport.Transport transport;

    QqLyricSource(PlatformHttpTransport.Transport transport) {
        this.transport = transport;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String label() {
        return LABEL;
    }

    @Override
    public List<PlatformRecordingMatcher.Candidate> search(String keyword, int limit) throws Exception {
        // The page size is clamped to at least 1, so a limit of 0 or less still asks for one
        // result.
        String url = SEARCH_ENDPOINT + "?p=1&n=" + Math.max(1, limit)
            + "&w=" + encode(keyword) + "&format=json";
        PlatformHttpTransport.Response response = transport.get(url, SEARCH_HEADERS);
        if (!response.ok()) {
            throw new IOException("QQ音乐 search failed (" + response.status + ")");
        }
        // Any missing level of data.song.list yields an empty list rather than an error, though
        // malformed JSON still throws from the parser.
        JSONObject data = new JSONObject(PlatformHttpTransport.stripJsonp(response.body))
            .optJSONObject("data");
        JSONObject song = data == null ? null : data.optJSONObject("song");
        JSONArray list = song == null ? null : song.optJSONArray("list");
        List<PlatformRecordingMatcher.Candidate> results = new ArrayList<>();
        if (list == null) {
            return results;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Both field names are accepted, and entries without any mid are skipped.
            String mid = item.optString("mid", item.optString("songmid", ""));
            if (mid.isEmpty()) {
                continue;
            }
            // The interval is multiplied by 1000, so 215 becomes 215000, and a missing interval
            // gives 0.
            results.add(new PlatformRecordingMatcher.Candidate(
                mid,
                item.optString("name", item.optString("songname", "")),
                singers(item.optJSONArray("singer")),
                item.optString("albumname", ""),
                item.optLong("interval", 0L) * 1000L
            ));
        }
        return results;
    }

    @Override
    public PlatformLyricDocument fetch(String songMid) throws Exception {
        // Falls back to the legacy endpoint when the newer one fails or returns no rows.
        Exception modern = null;
        try {
            PlatformLyricDocument document = fetchPlayLyricInfo(songMid);
            // An empty document also falls through, but no error is kept then, so the legacy call
            // reports its own problems.
            if (document != null && !document.originalRows.isEmpty()) {
                return document;
            }
        } catch (Exception e) {
            modern = e;
        }
        return fetchLegacyLyric(songMid, modern);
    }

    private PlatformLyricDocument fetchLegacyLyric(String songMid, Exception modern) throws Exception {
        String url = LEGACY_LYRIC_ENDPOINT + "?songmid=" + encode(songMid)
            + "&format=json&nobase64=1&g_tk=5381&loginUin=0&hostUin=0"
            + "&platform=yqq&needNewCode=0";
        PlatformHttpTransport.Response response;
        try {
            response = transport.get(url, LYRIC_HEADERS);
        } catch (Exception e) {
            // When the newer endpoint already threw, its error wins over the legacy one, so
            // callers see the first cause.
            throw modern == null ? e : modern;
        }
        if (!response.ok()) {
            throw modern == null
                ? new IOException("QQ音乐 lyric failed (" + response.status + ")")
                : modern;
        }
        JSONObject data = new JSONObject(PlatformHttpTransport.stripJsonp(response.body));
        // Although the URL asks for no Base64, each field still passes through plainOrBase64 in
        // case it arrives encoded.
        String lyric = plainOrBase64(data.optString("lyric", ""));
        String trans = plainOrBase64(data.optString("trans", ""));
        String roma = plainOrBase64(data.optString("roma", ""));
        if (lyric.trim().isEmpty() && trans.trim().isEmpty()) {
            throw modern == null
                ? new IOException("QQ音乐 lyric response is empty")
                : modern;
        }
        // The legacy reply carries no song or singer name, so those fields stay empty, and the
        // last argument is true only when the roma text is non-blank.
        return new PlatformLyricDocument(
            ID,
            LABEL,
            songMid,
            "",
            "",
            "",
            0,
            PlatformLyricRow.parseLrc(lyric),
            PlatformLyricRow.parseLrc(trans),
            !roma.trim().isEmpty()
        );
    }

    /** Text containing LRC brackets is kept as is; anything else is treated as Base64. */
    private static String plainOrBase64(String raw) {
        String value = raw == null ? "" : raw.trim();
        // For example "[00:01.00]hello" is returned as is, while a value without any bracket goes
        // to decode, which returns it unchanged if it is not valid Base64.
        return value.isEmpty() || value.contains("[") ? value : decode(value);
    }

    private PlatformLyricDocument fetchPlayLyricInfo(String songMid) throws Exception {
        JSONObject param = new JSONObject()
            .put("songMID", songMid)
            .put("songID", 0)
            .put("trans", 1)
            .put("roma", 1)
            .put("type", 1);
        // The body wraps one module call under req_1, the same key read back from the reply below.
        JSONObject req = new JSONObject().put("req_1", new JSONObject()
            .put("module", "music.musichallSong.PlayLyricInfo")
            .put("method", "GetPlayLyricInfo")
            .put("param", param));
        PlatformHttpTransport.Response response = transport.post(LYRIC_ENDPOINT, LYRIC_HEADERS, req.toString());
        if (!response.ok()) {
            throw new IOException("QQ音乐 lyric failed (" + response.status + ")");
        }
        JSONObject root = new JSONObject(PlatformHttpTransport.stripJsonp(response.body));
        JSONObject block = root.optJSONObject("req_1");
        JSONObject data = block == null ? null : block.optJSONObject("data");
        if (data == null) {
            throw new IOException("QQ音乐 lyric response has no data block");
        }
        // Every field goes through decode unconditionally; plain LRC text contains '[', which the
        // Base64 decoder rejects, so such text comes back unchanged.
        String lrc = decode(data.optString("lyric", ""));
        String tlyric = decode(data.optString("trans", ""));
        String rlyric = decode(data.optString("roma", ""));
        return new PlatformLyricDocument(
            ID,
            LABEL,
            songMid,
            data.optString("songName", ""),
            data.optString("singerName", ""),
            "",
            0,
            PlatformLyricRow.parseLrc(lrc),
            PlatformLyricRow.parseLrc(tlyric),
            !rlyric.trim().isEmpty()
        );
    }

    private static String singers(JSONArray singer) {
        if (singer == null) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < singer.length(); i++) {
            JSONObject item = singer.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String name = item.optString("name", "").trim();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        // Blank names and non-object entries are skipped, so two singers give "A / B" and none
        // give an empty string.
        return String.join(" / ", names);
    }

    private static String decode(String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        try {
            // Decoding uses the trimmed text, but on invalid input the untrimmed original is
            // returned.
            byte[] decoded = Base64.getDecoder().decode(trimmed);
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return raw;
        }
    }

    private static String encode(String value) {
        try {
            // Form encoding turns spaces into '+', while a literal plus is already escaped as %2B,
            // so the replacement only rewrites spaces: "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this branch only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
